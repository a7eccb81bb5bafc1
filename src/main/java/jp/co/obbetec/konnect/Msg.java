/*
 * Holds the fields shared by every chat message and builds the right subclass from raw values
 * through createMsg. That factory first checks the system code; only code 0 then branches on the
 * content type string. Every field is protected and set once in the constructor; only id and reMsg
 * have setters afterwards. The message date is not stored but derived from the timestamp embedded
 * in the id. isReadableMsg decides which messages count as readable content.
 */
package jp.co.obbetec.konnect;

import java.util.Arrays;

import junit.framework.Assert;

public abstract class Msg {

    /**
     * System codes 0 to 5; createMsg accepts only these and rejects any other value by throwing.
     */
    static final int SYSTEM_MSG_NONE = 0;
    static final int SYSTEM_MSG_USER_ADDED = 1;
    static final int SYSTEM_MSG_USER_REMOVED = 2;
    static final int SYSTEM_MSG_USER_READ = 3;
    static final int SYSTEM_MSG_DELETED = 4;
    static final int SYSTEM_MSG_MODIFIED = 5;
    /**
     * Content type strings, consulted by createMsg only when the system code is SYSTEM_MSG_NONE.
     */
    static final String TYPE_STAMP = "stamp";
    static final String TYPE_IMAGE = "image";
    static final String TYPE_URL = "url";
    static final String TYPE_FILE = "file";
    static final String TYPE_TEXT = "text";

    /**
     * Message is a type of 'system' if its value is not "0".<br> '0' means normal message like 'test'.
     * Value that is other than 0 means some user operation like 'a user has been removed from the room.'.
     */
    protected int system;
    protected int readCount;
    protected String id;
    protected String roomId;
    protected String userId;
    protected String body;
    protected String type;
    protected String data;
    protected String[] toUsers;
    protected String reMsg;
    protected int read;
    protected String originMsg;
    protected String extra;

    Msg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int system, int read, String originMsg, int readCount, String extra) {

        this.id = id;
        this.roomId = roomId;
        this.userId = userId;
        this.body = body;
        this.type = type;
        this.data = data;
        this.toUsers = toUsers;
        this.reMsg = reMsg;
        this.system = system;
        this.read = read;
        this.originMsg = originMsg;
        this.readCount = readCount;
        this.extra = extra;
    }

    /**
     * The result depends on the system code, and each subclass keeps only some of the arguments.
     * For example, system 3 builds a ReadMsg that keeps id, roomId, userId, originMsg and read and
     * drops the rest.
     */
    static Msg createMsg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int system, int read, String originMsg, int readCount, String extra) {

        Msg msg = null;
        if (system == SYSTEM_MSG_NONE) {

            // type must be non-null on this path, because switching on a null String throws
            // NullPointerException.
            switch (type) {
                case TYPE_STAMP:
                    msg = new StampMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
                    break;
                case TYPE_IMAGE:
                    msg = new ImageMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
                    break;
                case TYPE_URL:
                    msg = new UrlMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
                    break;
                case TYPE_FILE:
                    msg = new FileMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
                    break;
                // Any type string outside the four named ones, including an empty one, becomes a
                // TextMsg.
                default:
                    msg = new TextMsg(id, roomId, userId, body, data, toUsers, reMsg, readCount, extra);
                    break;

            }
            
        } else if (system == SYSTEM_MSG_USER_ADDED) {

            // A user-added notice keeps body but drops type, data and readCount.
            msg = new JoinedMsg(id, roomId, userId, body);

        } else if (system == SYSTEM_MSG_USER_REMOVED) {

            msg = new LeftMsg(id, roomId, userId);

        } else if (system == SYSTEM_MSG_USER_READ) {

            msg = new ReadMsg(id, roomId, userId, originMsg, read);

        } else if (system == SYSTEM_MSG_DELETED) {

            msg = new DeletedMsg(id, roomId, originMsg);

        } else if (system == SYSTEM_MSG_MODIFIED) {

            msg = new ModifiedMsg(id, roomId, body, data, toUsers, reMsg, originMsg, extra);

        } else {

            // Reached for any system code outside 0 to 5; Assert.fail throws, so the method never
            // returns null.
            Assert.fail();
            throw new RuntimeException("invalid system msg. [" + system + "]");
        }
        return msg;
    }

    /**
     * Returns 0 for a null id; otherwise it turns the id's embedded seconds into milliseconds,
     * e.g. 1,700,000,000 seconds gives 1,700,000,000,000 ms.
     */
    static long getDateFromId(String id) {

        long time = 0;
        if (null != id) {
            // Convert seconds to msec.
            time = Util.extractUnixTimeFromMongoDbId(id) * 1000L;
        }

        return time;
    }

    String getBody() {
        return body;
    }

    String getData() {
        return data;
    }

    public long getDate() {
        return Msg.getDateFromId(id);
    }

    String getExtra() {
        return extra;
    }

    /**
     * @return Message Id. This value is ObjectId defined by MongoDB automatically.
     */
    public String getId() {
        return id;
    }

    String getOriginMsg() {
        return originMsg;
    }

    String getReMsg() {
        return reMsg;
    }

    int getRead() {
        return read;
    }

    /**
     * @return Room ID.
     */
    public String getRoomId() {
        return roomId;
    }

    int getSystem() {
        return system;
    }

    String[] getToUsers() {
        return toUsers;
    }

    String getType() {
        return type;
    }

    String getUserId() {
        return userId;
    }

    /**
     * This message is that you can read.
     * @return true if you can read. false if you cannot.
     */
    boolean isReadableMsg() {
        // Readable means the message is not a UserMsg marked deleted and its system code is 0, 1
        // or 2. Read receipts, deletion notices and modification notices therefore always return
        // false, whatever their class.
        return (!(this instanceof UserMsg) || !((UserMsg)this).isDeleted())
                && (getSystem() == Msg.SYSTEM_MSG_NONE || getSystem() == Msg.SYSTEM_MSG_USER_ADDED || getSystem() == Msg.SYSTEM_MSG_USER_REMOVED);
    }

    public void setId(String id) {
        this.id = id;
    }

    void setReMsg(String reMsg) {
        this.reMsg = reMsg;
    }

    @Override
    public String toString() {
        // The date is computed from id at call time, so it follows any change made through setId.
        return "{id: " + id + ", roomId: " + roomId + ", userId: " + userId + ", body: " + body + ", type: " + type + ", data: " + data + ", toUsers: " + Arrays.toString(toUsers) + ", reMsg: " + reMsg + ", system: " + system + ", read: " + read + ", originMsg: " + originMsg + ", readCount: " + readCount + ", date: " + getDate() + ", extra: " + extra + "}";
    }
}
