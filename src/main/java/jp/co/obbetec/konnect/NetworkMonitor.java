/*
 * Watches a WebSocket connection from its own handler thread. onOpen starts a check that runs
 * every 10 seconds, onRead and onWrite record activity times, and onClose stops the thread. Each
 * check disconnects when a write has gone 10 seconds with no read after it, or when nothing has
 * been read for 9 minutes. Otherwise it may send a heartbeat. All timestamp and thread fields are
 * guarded by this object's lock.
 */
package jp.co.obbetec.konnect;

import android.os.Handler;
import android.os.HandlerThread;

class NetworkMonitor {
	private static final int HEARTBEAT_TIMEOUT = 30 * 1000;
	private static final int IDLE_TIMEOUT = 9 * 60 * 1000;
	private static final int WRITE_TIMEOUT = 10 * 1000;

	private WebSocketClient wsClient;
	private long lastRead, lastWrite, lastHeartbeat;
	private HandlerThread thread;
	private Handler handler;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			synchronized (NetworkMonitor.this) {
				final long now = System.currentTimeMillis();
				// onRead sets lastWrite to -1, so this fires only for a write that is still
				// unanswered. For example, a write at 0 s with no read, checked at 12 s, gives
				// 12000 > 10000.
				if (lastWrite > 0 && now - lastWrite > WRITE_TIMEOUT) {
					disconnectOnTimeout("Write timeout");
				} else {
					// A heartbeat "h" goes out once 30 s have passed since the later of the last
					// read and the last heartbeat, so repeated heartbeats stay 30 s apart.
					if (heartBeat && (now - Math.max(lastRead, lastHeartbeat) > HEARTBEAT_TIMEOUT)) {
						Log.v("KONNECTClient", "h");
						wsClient.send("h");
						lastHeartbeat = System.currentTimeMillis();
					}
					// The heartbeat does not update lastRead, so only real reads hold off the idle
					// disconnect.
					if (now - lastRead > IDLE_TIMEOUT) {
						disconnectOnTimeout("Idle timeout");
					} else
						handler.postDelayed(this, 10 * 1000); // check every 10
					// seconds
				}
			}
		}
	};

	private boolean heartBeat;

	public NetworkMonitor(boolean heartBeat) {
		this.heartBeat = heartBeat;
	}

	private void disconnectOnTimeout(String message) {
		Log.i("KONNECTClient", "Force disconnection: " + message);
		thread.quit(); // stop NetworkMonitor
		wsClient.disconnect();
	}

	public void onClose() {
		synchronized (this) {
			if (thread != null) {
				handler.removeCallbacks(runnable);
				thread.quit(); // stop NetworkMonitor
				thread = null;
			}
		}
	}

	public void onOpen(WebSocketClient aWsClient) {
		if (aWsClient != null) {
			synchronized (this) {
				// While monitoring is running, a second onOpen is ignored and the first client is
				// kept.
				if (thread == null) {
					wsClient = aWsClient;
					lastRead = System.currentTimeMillis();
					lastWrite = -1;
					// start NetworkMonitor
					thread = new HandlerThread(
							"MobiChatClient - NetworkMonitor");
					thread.start();
					handler = new Handler(thread.getLooper());
					handler.postDelayed(runnable, 10 * 1000); 
				}
			}
		}
	}

	public void onRead() {
		synchronized (this) {
			lastRead = System.currentTimeMillis();
			lastWrite = -1;
		}
	}

	public void onWrite() {
		synchronized (this) {
			lastWrite = System.currentTimeMillis();
		}
	}
}
