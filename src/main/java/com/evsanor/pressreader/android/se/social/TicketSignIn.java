package com.evsanor.pressreader.android.se.social;

import android.os.Handler;
import android.os.Message;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistrar;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;

import java.io.IOException;

/**
 * Registers the device for the user a social network signed in, by the key the network gave
 * (register-by-key), in place of the current service, as the sign-in screen does for its own
 * social sign-ins. The sign-in screen hears on its handler: 0 to show its progress, 1 to hide it,
 * then 15 when signed in or 16 with the error (obj, or arg1 a string resource).
 */
final class TicketSignIn {
    private TicketSignIn() {
    }

    static void register(final Handler handler, final String key) {
        // Fails at once, on the caller's thread and before message 0, so the screen has no
        // progress to hide.
        if (key == null || key.length() == 0) {
            fail(handler, null, R.string.error_user_authorization);
            return;
        }
        handler.sendEmptyMessage(0);
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Social sign-in") {
            @Override
            public void run() {
                try {
                    Service current = ServiceRegistry.getCurrent();
                    if (current != null) {
                        // The current registration is dropped before the new one is made. If
                        // registerByKey then fails, the device is left with no registered service.
                        ServiceRegistrar.unregisterDevice(current, false);
                    }
                    PressReaderApp.App.getServiceRegistrar().registerByKey(null, PressReaderApp.App.config.defaultServiceName, key, PressReaderApp.App.config.clientName);
                    // On this thread, 1 always comes before 15 or 16.
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(15);
                } catch (HttpRequestHelper.ResponseException e) {
                    Logger.instance.log("TicketSignIn", "Sign-in refused", e);
                    handler.sendEmptyMessage(1);
                    // Only a refusal carries the server's message in obj. The other failures leave
                    // obj null and give only arg1.
                    fail(handler, e.getMessage(), R.string.error_user_authorization);
                } catch (IOException e) {
                    Logger.instance.log("TicketSignIn", "No connection", e);
                    handler.sendEmptyMessage(1);
                    fail(handler, null, R.string.error_connection);
                } catch (HttpRequestHelper.InvalidResponseException e) {
                    Logger.instance.log("TicketSignIn", "Bad reply", e);
                    handler.sendEmptyMessage(1);
                    fail(handler, null, R.string.error_user_authorization);
                }
            }
        });
    }

    private static void fail(Handler handler, String message, int messageRes) {
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message error = handler.obtainMessage(16);
        error.obj = message;
        error.arg1 = messageRes;
        handler.sendMessage(error);
    }
}
