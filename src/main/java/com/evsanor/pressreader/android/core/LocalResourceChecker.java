package com.evsanor.pressreader.android.core;

import android.sax.EndTextElementListener;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The back end calls that fetch what a registered service needs besides its registration: for
 * now the online token that JSON calls carry.
 */
public final class LocalResourceChecker {

    /** Online tokens by activation number: a new registration gets a new token. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private LocalResourceChecker() {
    }

    /**
     * The service's online token, asked of the server (get-online-token) the first time; null
     * without a registered service or when the server can't be reached.
     */
    public static String getOnlineToken(Service service) {
        if (service == null || TextUtils.isEmpty(service.activationNumber)) {
            return null;
        }
        String token = tokens.get(service.activationNumber);
        if (token != null) {
            return token;
        }
        final Holder<String> reply = new Holder<>();
        HttpRequestHelper request = new HttpRequestHelper("get-online-token");
        request.rootElement.getChild("token").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                reply.value = body;
            }
        });
        try {
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("LocalResourceChecker", "No online token for " + service.name, e);
            return null;
        }
        if (!TextUtils.isEmpty(reply.value)) {
            tokens.put(service.activationNumber, reply.value);
        }
        return reply.value;
    }
}
