package jp.co.obbetec.konnect;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;

/**
 * Posts files and parameters as one multipart form. A reply with status 200 is the result; its
 * body is handed on as it is.
 */
class UploadEngine {
    private UploadEngine() {
    }

    /**
     * @param reportProgress whether the bytes sent so far are reported while sending
     */
    static KONNECT.Controller upload(final String url, final Map<String, InputStreamBody> streams, final Map<String, String> params,
            final boolean reportProgress, boolean verifyCert, final KONNECT.UploadCallback callback) {
        return new ControllableAsyncTask(verifyCert) {
            private String result;

            @Override
            HttpUriRequest createRequest() {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                for (Map.Entry<String, InputStreamBody> stream : streams.entrySet()) {
                    builder.addPart(stream.getKey(), stream.getValue());
                }
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.addTextBody(param.getKey(), param.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                }
                HttpPost post = new HttpPost(url);
                post.setEntity(new HttpEntityWrapper(builder.build()) {
                    @Override
                    public void writeTo(OutputStream out) throws IOException {
                        super.writeTo(reportProgress ? new FilterOutputStream(out) {
                            private long transferred;

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                out.write(b, off, len);
                                transferred += len;
                                publishProgress(transferred);
                            }
                        } : out);
                    }
                });
                return post;
            }

            @Override
            boolean readResponse(HttpResponse response) throws IOException {
                HttpEntity entity = response.getEntity();
                result = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                return response.getStatusLine().getStatusCode() == 200;
            }

            @Override
            protected void onProgressUpdate(Long... transferred) {
                callback.onProgress(transferred[0]);
            }

            @Override
            void onFinished(boolean success) {
                if (success) {
                    callback.onSuccess(result);
                } else {
                    callback.onError();
                }
            }

            @Override
            protected void onCancelled() {
                callback.onCancel();
            }
        }.start();
    }
}
