/*
 * A text message: the text is the body, the type is always Msg.TYPE_TEXT, and system, read and
 * originMsg are set to 0, 0 and null.
 */
package jp.co.obbetec.konnect;

/**
 * テキストを本文とするメッセージ。
 */
public class TextMsg extends UserMsg {
    TextMsg(String id, String roomId, String userId, String body, String data, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, roomId, userId, body, Msg.TYPE_TEXT, data, toUsers, reMsg, 0, 0, null, readCount, extra);
    }

    /**
     * 本文。
     */
    public String getText() {
        return getBody();
    }
}
