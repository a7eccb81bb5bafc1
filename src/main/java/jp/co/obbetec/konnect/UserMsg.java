/*
 * Adds to a message the state held on the device: deletion and modification flags with their
 * times, whether its read was notified, the pending id and sending flag of an unsent message, and
 * the NG-word refusal. Package-private setters change these, and also the body, data, recipients
 * and extra inherited from Msg. As later events arrive, one instance is updated in place rather
 * than replaced.
 */
package jp.co.obbetec.konnect;

/**
 * A message that a user sent (system 0): text, image, stamp, URL or file. It carries the state
 * kept for it locally: deleted or modified by a later system message, read notified, and, while it
 * waits to be sent, its pending id.
 */
public abstract class UserMsg extends Msg {
    /**
     * Every flag starts false, and every time and id starts at 0, until a setter runs.
     */
    private boolean deleted;
    private long deletedAt;
    private boolean modified;
    private long modifiedAt;
    private boolean readNotified;
    private long pendingId;
    private boolean sending;
    private boolean containsNGWord;

    UserMsg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, String reMsg, int system, int read, String originMsg, int readCount, String extra) {
        super(id, roomId, userId, body, type, data, toUsers, reMsg, system, read, originMsg, readCount, extra);
    }

    /**
     * @return the sender's user id
     */
    public String getSenderId() {
        return getUserId();
    }

    @Override
    public String getExtra() {
        // Returns Msg's value unchanged.
        return super.getExtra();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public boolean isModified() {
        return modified;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public boolean isReadNotified() {
        return readNotified;
    }

    /**
     * @return the id under which the message waits to be sent (see KONNECT#getPendingMsgs)
     */
    public long getPendingId() {
        // 0 until a setter gives it an id.
        return pendingId;
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * @return true when the server refused the message for a word of its NG-word list
     */
    public boolean containsNGWord() {
        return containsNGWord;
    }

    void setBody(String body) {
        // Writes Msg's field directly, so every holder of this instance sees the new body.
        this.body = body;
    }

    void setData(String data) {
        // For a FileMsg this changes data but not the file id and name split from it at
        // construction.
        this.data = data;
    }

    void setToUsers(String[] toUsers) {
        this.toUsers = toUsers;
    }

    void setExtra(String extra) {
        this.extra = extra;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    void setReadNotified(boolean readNotified) {
        this.readNotified = readNotified;
    }

    void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    void setSending(boolean sending) {
        this.sending = sending;
    }

    void setContainsNGWord(boolean containsNGWord) {
        this.containsNGWord = containsNGWord;
    }
}
