/*
 * Base type for server notices. It adds nothing to Msg and passes every field through, so the kind
 * of notice comes only from the system code that subclasses pass in.
 */
package jp.co.obbetec.konnect;

/**
 * A notice from the server (system 1 to 5): a user joined or left, read, deleted or modified a
 * message.
 */
public abstract class SystemMsg extends Msg {
    SystemMsg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int system, int read, String originMsg, int readCount, String extra) {
        super(id, roomId, userId, body, type, data, toUsers, reMsg, system, read, originMsg, readCount, extra);
    }
}
