/*
 * A user message of type "stamp". The stamp code is stored in UserMsg's data slot, so getCode
 * returns getData.
 */
package jp.co.obbetec.konnect;

/**
 * スタンプを表すメッセージ。
 * 
 */
public class StampMsg extends UserMsg {
	StampMsg(String id, String roomId, String userId, String body,
			String code, String[] receivers, String reMsg,
			int receiptCount, String extra) {
		super(id, roomId, userId, body, "stamp", code,
				receivers, reMsg, 0, 0, null, receiptCount, extra);
	}

	/**
	 * @param receivers スタンプを送信する送信先。（ユーザID）
	 */
	public StampMsg(String roomId, String userId, String code,
			String body, String[] receivers, String reMsg, String extra) {
		// The public constructor is for new stamps: it passes a null ID and a receipt count of 0.
		this(null, roomId, userId, body, code, receivers, reMsg,
				0, extra);
	}

	/**
	 * スタンプのコード。
	 */
	public String getCode() {
		return super.getData();
	}
}
