/*
 * Implements the KONNECT listener by turning every callback into a "name:arguments" string in a
 * blocking queue, so a test can block until a given callback has arrived. Callbacks may come from
 * another thread, and the concurrent queue and the volatile lastMsg make their results visible to
 * the test thread. await runs work posted to the main looper between polls, so handlers queued
 * there can produce events. Events that don't match the awaited prefix are taken off the queue and
 * lost.
 */
package jp.co.obbetec.konnect;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Records each listener event, and what tests add, as "name:arguments", for the tests to wait on. */
public class RecordingListener implements KONNECT.Listener {
	/**
	 * Unbounded, so add never blocks and a callback never waits on the test.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	volatile Msg lastMsg;

	/**
	 * Lets a test put its own markers into the same ordered stream as the callbacks.
	 */
	public void record(String event) {
		events.add(event);
	}

	/**
	 * Waits for the next event that starts with prefix, skipping others, while running what is
	 * posted to the main thread; fails after 10 s.
	 */
	public String await(String prefix) throws InterruptedException {
		// 10000 ms deadline; each round waits at most 20 ms in poll, so about 500 rounds before
		// failing.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs what is posted to the main looper on this thread first, so callbacks delivered
			// there can add events before the poll.
			ShadowLooper.idleMainLooper();
			String e = events.poll(20, TimeUnit.MILLISECONDS);
			// A non-matching event is not put back: awaiting "msg" after a "join:r1:u1" discards
			// the join, and a later await("join") won't see it.
			if (e != null && e.startsWith(prefix)) {
				return e;
			}
		}
		throw new AssertionError("no event " + prefix);
	}

	public void onLoginSuccess(String serverVersion, boolean sendPush, boolean receivePush, List<String> blockeeIds, List<Room> rooms) {
		// Example: blockee ids [u1] and two rooms give "loginSuccess:[u1]:2", using List.toString.
		events.add("loginSuccess:" + blockeeIds + ":" + rooms.size());
	}
	public void onLoginError() { events.add("loginError"); }
	public void onWrongPassword() { events.add("wrongPassword"); }
	public void onServerMaintenance() { events.add("serverMaintenance"); }
	public void onSuspendedByAdmin() { events.add("suspendedByAdmin"); }
	public void onClose() { events.add("close"); }
	/**
	 * lastMsg is set before the event is queued, so once await returns this event, lastMsg holds
	 * this message or a later one.
	 */
	public void onMsg(Msg msg) { lastMsg = msg; events.add("msg:" + msg.getBody()); }
	public void onMsgDeleted(UserMsg msg) { lastMsg = msg; events.add("msgDeleted:" + msg.getBody()); }
	public void onMsgModified(UserMsg msg) { lastMsg = msg; events.add("msgModified:" + msg.getBody()); }
	public void onMsgRead(UserMsg msg) { lastMsg = msg; events.add("msgRead:" + msg.getBody()); }
	public void onJoin(String roomId, String userId, String message) { events.add("join:" + roomId + ":" + userId); }
	public void onLeave(String roomId, String userId) { events.add("leave:" + roomId + ":" + userId); }
	public void onRoomInfoUpdated(String roomId, RoomInfo newInfo, RoomInfo oldInfo) {
		events.add("roomInfoUpdated:" + roomId + ":" + newInfo.getName() + ":" + oldInfo.getName());
	}
	public void onRoomReadUpdateIdChanged(String roomId) { events.add("readUpdateIdChanged:" + roomId); }
}
