package jp.co.obbetec.konnect;

/**
 * 既読通知を表す通知。
 */
class ReadMsg extends SystemMsg {
	ReadMsg(String systemId, String otherUserId, String readUpdateId, String messageId,
			int unreadCount) {
		super(systemId, otherUserId, readUpdateId, null, null, null,
				new String[0], null, 3, unreadCount, messageId, 0, null);
	}

	@Override
	public String getUserId() {
		return super.getUserId();
	}
}
