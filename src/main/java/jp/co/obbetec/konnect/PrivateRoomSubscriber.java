/*
 * Fixed pairing of a room ID with one other user ID in that room. Neither value is checked, and
 * toString prints both in brace form.
 */
package jp.co.obbetec.konnect;

/**
 * チャットルームに参加したユーザを保持するクラス。
 * 
 */
class PrivateRoomSubscriber {
	private String otherUserId;
	private String roomId;

	public PrivateRoomSubscriber(String roomId, String otherUserId) {
		this.roomId = roomId;
		this.otherUserId = otherUserId;
	}

	public String getOtherUserId() {
		return otherUserId;
	}

	public String getRoomId() {
		return roomId;
	}

	@Override
	public String toString() {
		return "{roomId: " + roomId + ", otherUserId: " + otherUserId + "}";
	}
}
