/*
 * Sends one JSON web-service call for a tag and a Service, returning the parsed JSON or null, with
 * any failure kept in the public error field. execute checks connectivity, fetches an online
 * token, builds the URL through ResourceUrl, then appends extraParams. It sends a GET when no body
 * is set, otherwise a POST carrying jsonBody (preferred) or rawBody. requestAsync wraps execute in
 * an Observable that runs on the io scheduler and turns error into onError. Callers set the body
 * fields and call appendParam before execute runs.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import static com.evsanor.pressreader.android.PressReaderApp.App;

public final class JsonWebRequest {

    /**
     * Passed to ResourceUrl.buildUrl to pick the endpoint, and prefixed to every log line and the
     * "No URL" message.
     */
    final String tag;
    /**
     * When non-null the request becomes a POST and its toString is the body; it wins over rawBody
     * if both are set.
     */
    public JsonElement jsonBody;
    public String rawBody;
    /**
     * Written by execute on each failure path; requestAsync reads it after execute returns to
     * choose between onError and onNext.
     */
    public Exception error;
    /**
     * Query-string tail built by appendParam, added to the URL only when it is non-empty.
     */
    public String extraParams;

    public JsonWebRequest(String tag) {
        this.tag = tag;
    }

    /**
     * Values are appended as given, without URL encoding; e.g.
     * appendParam("a","1").appendParam("b","2") leaves "&a=1&b=2". Returns this for chaining.
     */
    public final JsonWebRequest appendParam(String key, String value) {
        if (this.extraParams == null) {
            this.extraParams = "";
        }
        this.extraParams += "&" + key + "=" + value;
        return this;
    }

    /**
     * execute runs again for each subscription, on an io thread; if the subscriber has
     * unsubscribed by the time it finishes, nothing is emitted.
     */
    public final Observable<JsonElement> requestAsync(final Service service) {
        return Observable.create(new Observable.OnSubscribe<JsonElement>() {
            @Override
            public final void call(Subscriber<? super JsonElement> subscriber) {
                // Blocks for the whole request, up to the connect and read timeouts.
                JsonElement json = JsonWebRequest.this.execute(service);
                if (!subscriber.isUnsubscribed()) {
                    if (JsonWebRequest.this.error != null) {
                        subscriber.onError(JsonWebRequest.this.error);
                    } else {
                        subscriber.onNext(json);
                    }
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Deprecated
    public final JsonElement execute(Service service) {
        String onlineToken;
        String onlineUrl = null;
        HttpURLConnection connection = null;

        // Each early check stores an error and leaves onlineUrl null, so no connection is opened
        // and null is returned.
        if (!NetworkMonitor.isOnline()) {
            this.error = new IOException("No network connection");
        } else {
            onlineToken = LocalResourceChecker.getOnlineToken(service);
            if (TextUtils.isEmpty(onlineToken)) {
                this.error = new NullPointerException("Online token is null");
            } else {
                String requestUrl = ResourceUrl.instance.buildUrl(service, onlineToken, this.tag);
                if (TextUtils.isEmpty(requestUrl)) {
                    requestUrl = null;
                    this.error = new IOException("No URL for " + this.tag);
                }
                // Accepts extraParams with or without a leading "&": "&a=1" is appended as is,
                // while "a=1" becomes "&a=1".
                if (!TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(this.extraParams)) {
                    if (this.extraParams.startsWith("&")) {
                        requestUrl += this.extraParams;
                    } else {
                        requestUrl += "&" + this.extraParams;
                    }
                }

                onlineUrl = requestUrl;
            }
        }

        if (!TextUtils.isEmpty(onlineUrl)) {
            try {
                // Clears any error left by an earlier call now that a request will really be sent.
                this.error = null;

                URL url = new URL(onlineUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Gives 5 seconds to connect and 60 seconds for each read.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(60 * 1000);

                connection.setRequestProperty("User-Agent", String.format("PressReader/%s (Android; %s; %s)", App.config.appVersion, App.config.osVersion, App.config.deviceModel));
                // GET only when both body fields are null; any body switches to POST with a UTF-8
                // JSON content type.
                if (this.jsonBody == null && this.rawBody == null) {
                    connection.setRequestMethod("GET");
                } else {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=\"utf-8\"");

                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    if (this.jsonBody != null) {
                        writer.write(jsonBody.toString());
                    } else {
                        writer.write(rawBody);
                    }
                    // The writer is closed before the response code is read, so the whole body is
                    // flushed first.
                    writer.close();
                    os.close();
                }

                Logger.instance.debug("JSON Web-Services", tag + " [RQ]:\n" + url + "\n" + ((jsonBody != null) ? jsonBody.toString() : rawBody));
                int code = connection.getResponseCode();
                // Any 2xx code is parsed from the input stream; a parse failure is caught below
                // and stored in error.
                if (code >= 200 && code < 300) {
                    JsonElement element;
                    InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                    try {
                        element = new JsonParser().parse(reader);
                        Logger.instance.debug("JSON Web-Services", this.tag + " [RS]:\n " + code + " Content: " + element.toString());
                    } finally {
                        FileUtils.closeQuietly(reader);
                    }
                    return element;
                }

                // Non-2xx path: the error stream is read line by line and the lines are joined
                // without separators.
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        } else {
                            builder.append(line);
                        }
                    }
                    String reason = builder.toString();
                    reader.close();

                    Logger.instance.debug("JSON Web-Services", this.tag + " [RS]: " + code + ": " + reason);
                    // A JSON error body with a Message field supplies the exception text; e.g.
                    // {"Message":"Bad token"} gives IOException("Bad token"). Any other body
                    // becomes the message in full.
                    if (reason.startsWith("{")) {
                        JsonElement json = new JsonParser().parse(reason);
                        if (json.isJsonObject() && json.getAsJsonObject().has("Message")) {
                            this.error = new IOException(json.getAsJsonObject().get("Message").getAsString());
                            return null;
                        }
                    }

                    this.error = new IOException(reason);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or unparsable JSON, replaces error and
                // falls through to return null.
                e.printStackTrace();
                this.error = e;
            } finally {
                // Runs on success and on failure alike, so the connection is released even after
                // an early return of the parsed element.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached on every failure path, including a non-2xx response.
        return null;
    }
}
