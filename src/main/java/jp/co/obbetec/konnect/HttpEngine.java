/*
 * Sends one HTTP request in a background task and reports the raw result. The method, URL and
 * parameters build the request. The response's status and UTF-8 body are kept in the task's
 * fields, and onFinished passes them to the callback.
 */
package jp.co.obbetec.konnect;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.util.EntityUtils;

/**
 * A plain request with its parameters in the query; the callback gets the status and the body,
 * whatever the status.
 */
class HttpEngine {
    private HttpEngine() {
    }

    static void execute(final String method, final String url, final Map<String, String> params, boolean verifyCert,
            final KONNECT.HttpCallback callback) {
        new ControllableAsyncTask(verifyCert) {
            private int statusCode;
            private String body;

            @Override
            HttpUriRequest createRequest() {
                RequestBuilder builder = RequestBuilder.create(method).setUri(url);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.addParameter(param.getKey(), param.getValue());
                }
                return builder.build();
            }

            @Override
            boolean readResponse(HttpResponse response) throws IOException {
                // Every status, error statuses included, is recorded and counts as success, so the
                // caller must check statusCode itself.
                statusCode = response.getStatusLine().getStatusCode();
                // A response without an entity gives an empty body instead of null.
                body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                return true;
            }

            @Override
            void onFinished(boolean success) {
                if (success) {
                    callback.onSuccess(statusCode, body);
                } else {
                    // Reached only when the task reports failure; once a response has arrived,
                    // readResponse never reports it.
                    callback.onError();
                }
            }
        }.start();
    }
}
