// Stand-in for Fast Android Networking's com.androidnetworking.common.ANRequest and its PostRequestBuilder
// (not served here): sends the POST with HttpURLConnection on a background thread and answers on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ANRequest {

    private static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final Map<String, String> queryParameters;
    private final Map<String, String> bodyParameters;
    private final Map<String, String> headers;

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        queryParameters = builder.queryParameters;
        bodyParameters = builder.bodyParameters;
        headers = builder.headers;
    }

    public void getAsString(final StringRequestListener listener) {
        NETWORK.execute(() -> {
            try {
                final String body = send();
                MAIN.post(() -> listener.onResponse(body));
            } catch (final ANError error) {
                MAIN.post(() -> listener.onError(error));
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        NETWORK.execute(() -> {
            try {
                final JSONObject json = parse(send());
                MAIN.post(() -> listener.onResponse(json));
            } catch (final ANError error) {
                MAIN.post(() -> listener.onError(error));
            }
        });
    }

    private static JSONObject parse(String body) throws ANError {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ANError("parseError: " + e.getMessage(), e);
        }
    }

    private String send() throws ANError {
        HttpURLConnection connection = null;
        try {
            String query = encode(queryParameters);
            String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("POST");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] form = encode(bodyParameters).getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            int code = connection.getResponseCode();
            // Unlike the library, whose error for a non-2xx reply also records the status code and
            // response body, this stub discards both, so the listener gets no code or body to
            // inspect.
            if (code < 200 || code > 299) {
                // As in the library, an error status gives an error that carries no message.
                throw new ANError(null, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new ANError("connectionError: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        // Nothing here cancels requests by tag, so the tag is not kept.
        public PostRequestBuilder setTag(Object tag) {
            return this;
        }

        // Every request starts at once on its own pool thread, so there is no queue for a priority to order.
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
