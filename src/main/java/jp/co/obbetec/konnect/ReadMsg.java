/*
 * System message recording that userId read originMsg. All content fields are null and there are
 * no recipients.
 */
package jp.co.obbetec.konnect;

/**
 * 既読通知を表す通知。
 */
class ReadMsg extends SystemMsg {
	ReadMsg(String id, String roomId, String userId, String originMsg,
			int read) {
		super(id, roomId, userId, null, null, null,
				new String[0], null, Msg.SYSTEM_MSG_USER_READ, read, originMsg, 0, null);
	}

	@Override
	public String getUserId() {
		return super.getUserId();
	}
}
