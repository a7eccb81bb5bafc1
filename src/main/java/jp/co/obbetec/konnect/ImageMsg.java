/*
 * Holds an image sent as a chat message, with its full-size image id and thumbnail id. The two ids
 * travel in the message's data string as "fullsizeId\nthumbnailId". getDataFromIds builds that
 * string, and the package-private constructor splits it back into the two fields. The public
 * constructor makes an outgoing message with no data, so both ids stay null until the setters fill
 * them.
 */
package jp.co.obbetec.konnect;

/**
 * <p>
 * 画像をメッセージ本文として保持するクラスです。
 * </p>
 */
public class ImageMsg extends UserMsg {

    private static final String IMAGE_MESSAGE_DATA_SEPARATOR = "\n";
    private static final String IMAGE_MESSAGE_DATA_FULLSIZE_ID = "%fullsize_id$";
    private static final String IMAGE_MESSAGE_DATA_THUMBNAIL_ID = "%thumbnail_id$";
    /**
     * Two placeholders joined by the separator. Each is replaced by a real id in getDataFromIds.
     */
    private static final String IMAGE_MESSAGE_DATA_TEMPLATE = IMAGE_MESSAGE_DATA_FULLSIZE_ID + IMAGE_MESSAGE_DATA_SEPARATOR + IMAGE_MESSAGE_DATA_THUMBNAIL_ID;

    private String imageId;
    private String thumbnailId;

    ImageMsg(String msgId, String roomId, String userId, String body, String data, String[] toUsers, String reMsg, int readCount, String extra) {
        super(msgId, roomId, userId, body, "image", data, toUsers, reMsg, 0, 0, null, readCount, extra);

        // A null or empty data string leaves both ids null.
        if (data != null && !"".equals(data)) {
            String[] idCouple = data.split(IMAGE_MESSAGE_DATA_SEPARATOR);
            // Only an exact two-part split sets the ids. For example, "abc\ndef" gives imageId
            // "abc" and thumbnailId "def". "abc\n" splits into one part, because split drops
            // trailing empty strings, so both ids stay null.
            if (idCouple.length == 2) {
                this.imageId = idCouple[0];
                this.thumbnailId = idCouple[1];
            }
        }
    }

    public ImageMsg(String roomId, String userId, String body, String[] toUsers, String reMsg, String extra) {
        // A new outgoing message has no message id, no data and a read count of 0.
        this(null, roomId, userId, body, null, toUsers, reMsg, 0, extra);
    }

    static String getDataFromIds(String fullsizeId, String thumbnailId) {
        // getDataFromIds("abc", "def") returns "abc\ndef", which the constructor parses back into
        // the same two ids.
        return IMAGE_MESSAGE_DATA_TEMPLATE.replace(IMAGE_MESSAGE_DATA_FULLSIZE_ID, fullsizeId).replace(IMAGE_MESSAGE_DATA_THUMBNAIL_ID, thumbnailId);
    }

    /**
     * <p>
     * 画像IDを返します。
     * </p>
     *
     * @return 画像ID
     */
    public String getImageId() {
        return this.imageId;
    }

    /**
     * <p>
     * サムネイルIDを返します。
     * </p>
     *
     * @return サムネイルID
     */
    public String getThumbnailId() {
        return this.thumbnailId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }
}
