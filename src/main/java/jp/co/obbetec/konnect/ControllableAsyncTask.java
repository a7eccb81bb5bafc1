/*
 * Runs one HTTP exchange as an AsyncTask. doInBackground builds a client and calls the subclass's
 * createRequest and readResponse on the worker thread, and onPostExecute passes the result to
 * onFinished on the main thread. The request is held in a volatile field, so cancel(), called from
 * another thread, can abort the connection as well as set AsyncTask's cancelled flag. A cancelled
 * task never reaches onFinished, because AsyncTask then calls onCancelled instead of
 * onPostExecute.
 */
package jp.co.obbetec.konnect;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * One HTTP transfer of the engines, run off the main thread and reported on it. cancel() aborts a
 * request in flight.
 */
abstract class ControllableAsyncTask extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = "ControllableAsyncTask";

    private final boolean verifyCert;
    /**
     * Null until createRequest returns, so a cancel before then only sets the flag.
     */
    private volatile HttpUriRequest request;

    ControllableAsyncTask(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    /** Builds the request, on the worker thread. */
    abstract HttpUriRequest createRequest() throws IOException;

    /** Reads the response on the worker thread and tells whether the transfer succeeded. */
    abstract boolean readResponse(HttpResponse response) throws IOException;

    /** Reports the result on the main thread, unless the task was cancelled. */
    abstract void onFinished(boolean success);

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both resources close on every path. An abort from cancel() makes execute throw an
        // IOException, which is caught below as a failure.
        try (CloseableHttpClient client = createClient()) {
            request = createRequest();
            try (CloseableHttpResponse response = client.execute(request)) {
                return readResponse(response);
            }
        } catch (IOException | GeneralSecurityException e) {
            Log.w(TAG, "transfer failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onFinished(success);
    }

    void cancel() {
        // false means the worker thread is not interrupted; aborting the request is what unblocks
        // it. Reading the field once keeps the null check and the abort on the same object.
        cancel(false);
        HttpUriRequest running = request;
        if (running != null) {
            running.abort();
        }
    }

    /** Starts the task from the main thread; the Controller cancels it. */
    KONNECT.Controller start() {
        return new KONNECT.Controller() {
            @Override
            protected ControllableAsyncTask generate() {
                // The Controller gets this very task, not a new one, so it can run only once,
                // since an AsyncTask executes a single time.
                return ControllableAsyncTask.this;
            }
        }.execute();
    }

    /**
     * Without certificate verification the server's certificate and host name are accepted as
     * they are, as KONNECTClient does for the socket. With it, the JVM's trust store decides.
     */
    private CloseableHttpClient createClient() throws GeneralSecurityException {
        // Unverified mode trusts any certificate chain and, through the flag passed to
        // TlsSocketFactory, skips the host-name check too. useSystemProperties lets JVM settings
        // such as proxies apply.
        SSLContext sslContext = verifyCert ? SSLContexts.createDefault()
                : SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
        return HttpClientBuilder.create().useSystemProperties()
                .setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory(), verifyCert)).build();
    }

    /**
     * TLS for httpclient. The platform keeps old classes of org.apache.http.conn.ssl that hide
     * httpclient's own, so its SSLConnectionSocketFactory can't be loaded there.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory;
        private final boolean verifyHostName;

        TlsSocketFactory(SSLSocketFactory factory, boolean verifyHostName) {
            this.factory = factory;
            this.verifyHostName = verifyHostName;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes on to TLS, where it serves the
            // server-name indication and the host-name check.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true means closing the TLS socket also closes the plain socket beneath it.
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            if (verifyHostName) {
                SSLParameters parameters = ssl.getSSLParameters();
                // "HTTPS" identification makes the handshake fail when the certificate doesn't
                // name the host.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
            }
            // Handshaking now makes TLS failures surface here as an IOException instead of on the
            // first write.
            ssl.startHandshake();
            return ssl;
        }
    }
}
