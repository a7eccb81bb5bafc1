/*
 * Process-wide set of sequence numbers for messages being sent, shared through static methods.
 * synchronizedSet makes each single add, check or remove atomic across threads.
 */
package jp.co.obbetec.konnect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 送信中のメッセージのIDを保持する。
 */
class SendingMsgs {
	private static Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());

	public static void add(Long seq) {
		ids.add(seq);
	}

	public static boolean isSending(Long seq) {
		return ids.contains(seq);
	}

	public static void remove(Long seq) {
		ids.remove(seq);
	}
}
