/*
 * Downloads a file over HTTP in a background task and streams it into the caller's output stream.
 * The URL and parameters build the request. The response body is copied in 8 KiB chunks, with a
 * percentage published after each chunk. The task's result then picks onSuccess or onError on the
 * callback.
 */
package jp.co.obbetec.konnect;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

/**
 * Fetches a file with GET and writes it to out, reporting the percentage received when the size
 * is known.
 */
class DownloadEngine {
    private DownloadEngine() {
    }

    /**
     * @param fileId sent as the "id" parameter, or null when the URL names the file
     */
    static void download(Context context, final String fileId, final OutputStream out, final String url,
            final Map<String, String> params, boolean verifyCert, final KONNECT.DownloadCallback callback) {
        new ControllableAsyncTask(verifyCert) {
            @Override
            HttpUriRequest createRequest() {
                RequestBuilder builder = RequestBuilder.get(url);
                if (fileId != null) {
                    // The id goes into the caller's own params map, so that map must accept new
                    // entries.
                    params.put("id", fileId);
                }
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.addParameter(param.getKey(), param.getValue());
                }
                return builder.build();
            }

            @Override
            boolean readResponse(HttpResponse response) throws IOException {
                HttpEntity entity = response.getEntity();
                // Any status other than 200, or a reply without a body, ends in onError without
                // writing anything to out.
                if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                    return false;
                }
                long length = entity.getContentLength();
                long received = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = entity.getContent()) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        received += n;
                        // getContentLength gives a negative number when the size is unknown, and
                        // then no progress is published.
                        if (length > 0) {
                            // Long arithmetic keeps the product from overflowing; for example,
                            // 4096 bytes of 8192 gives 4096 * 100 / 8192 = 50.
                            publishProgress(received * 100 / length);
                        }
                    }
                }
                // out is flushed but never closed here; it stays the caller's to close.
                out.flush();
                return true;
            }

            @Override
            protected void onProgressUpdate(Long... percent) {
                callback.onProgress(percent[0].intValue());
            }

            @Override
            void onFinished(boolean success) {
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        }.start();
    }
}
