/*
 * Holds, for one message, the users who read it paired with their read dates, plus the update ID
 * that came with them. The setter sorts the list in place, so the getter always returns it ordered
 * from earliest read onward.
 */
package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * メンバーごとの既読日時をまとめて管理するクラス。
 */
class MsgReadMembers {
	private String readUpdateId;
	private String messageId;
	private List<Pair<String, Date>> userIdDates;

	/**
	 * Orders pairs by read date, then by user ID, so that two reads with the same date still get a
	 * fixed order.
	 */
	private static class Cmp implements Comparator<Pair<String, Date>> {
		@Override
		public int compare(Pair<String, Date> p1, Pair<String, Date> p2) {
			int c = p1.second.compareTo(p2.second);
			if (c == 0) {
				c = p1.first.compareTo(p2.first);
			}
			return c;
		}
	}

	public String getMessageId() {
		return messageId;
	}

	public String getReadUpdateId() {
		return readUpdateId;
	}

	/**
	 * @return first = userId
	 */
	public List<Pair<String, Date>> getUserIdDates() {
		return userIdDates;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setReadUpdateId(String readUpdateId) {
		this.readUpdateId = readUpdateId;
	}

	/**
	 * @param idDateList first = ユーザID
	 */
	public void setUserIdDates(final List<Pair<String, Date>> idDateList) {
		// The caller's list is stored and sorted directly, not copied, so it must be mutable, and
		// the caller sees the new order.
		userIdDates = idDateList;
		Collections.sort(userIdDates, new Cmp());
	}
}
