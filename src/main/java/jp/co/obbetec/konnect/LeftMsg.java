/*
 * Represents a member-removed system message: it passes SYSTEM_MSG_USER_REMOVED to SystemMsg and
 * fills the remaining fields with fixed empty, zero or null values.
 */
package jp.co.obbetec.konnect;

public class LeftMsg extends SystemMsg {
    LeftMsg(String messageId, String roomId, String userId) {
        super(messageId, roomId, userId, null, null, null, new String[0], null, Msg.SYSTEM_MSG_USER_REMOVED, 0, null, 0, null);
    }

    @Override
    public String getUserId() {
        return super.getUserId();
    }
}
