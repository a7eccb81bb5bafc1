/*
 * Wraps a Java-WebSocket client and forwards its open, text, binary and close events to one
 * Listener. The trust managers in effect when an instance is built decide how wss certificates are
 * checked. Each connection attempt needs a new instance, because a library client cannot connect
 * twice. disconnect closes in the background and send drops messages while closed, so callers
 * learn of a lost connection only through onDisconnect.
 */
package jp.co.obbetec.konnect;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection (ws or wss) over Java-WebSocket. Its events reach the Listener on the
 * connection's own thread.
 */
class WebSocketClient {
    private static final String TAG = "WebSocketClient";

    interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);
    }

    /**
     * When set, wss connections trust what these trust managers accept and skip the host name
     * check. Otherwise each connection trusts what the JVM's trust store holds when it is made.
     */
    private static TrustManager[] trustManagers;

    private final Listener listener;
    private final org.java_websocket.client.WebSocketClient client;

    WebSocketClient(String uri, final Listener listener, int connectTimeout) {
        this.listener = listener;
        // Copied once here, so a later setTrustManagers call leaves this connection unchanged.
        final TrustManager[] managers = trustManagers;
        client = new org.java_websocket.client.WebSocketClient(URI.create(uri), new Draft_6455(), null, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies only the bytes remaining after the buffer's position, so the listener
                // gets exactly the frame's payload.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // remote is not passed on, so the listener can't tell which side closed.
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                // A failed connection is closed right after, so onClose reports it.
                Log.w(TAG, "onError", ex);
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                if (managers == null) {
                    // The library's default here turns on the host name check; leaving it out when
                    // managers are set is what skips that check.
                    super.onSetSSLParameters(sslParameters);
                }
            }
        };
        if (uri.startsWith("wss")) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null managers array makes TLS use the platform's default trust managers.
                sslContext.init(null, managers, null);
                client.setSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // A missing TLS provider or a failed init ends here, thrown unchecked from the
                // constructor.
                throw new IllegalStateException(e);
            }
        }
    }

    static void setTrustManagers(TrustManager[] managers) {
        trustManagers = managers;
    }

    Listener getListener() {
        return listener;
    }

    void connect() {
        // Returns at once; the library connects on its own thread and reports the result through
        // onOpen or onClose.
        client.connect();
    }

    /**
     * Closes on a thread of its own, so the caller doesn't wait for the connection: its read thread
     * may be reporting a close to the listener, which waits for a lock that the caller holds.
     */
    void disconnect() {
        new Thread(client::close, TAG).start();
    }

    /**
     * A message sent while not connected is dropped; its request is answered when the close is
     * reported.
     */
    void send(String message) {
        try {
            client.send(message);
        } catch (WebsocketNotConnectedException e) {
            Log.w(TAG, "send: not connected");
        }
    }

    boolean isConnected() {
        return client.isOpen();
    }
}
