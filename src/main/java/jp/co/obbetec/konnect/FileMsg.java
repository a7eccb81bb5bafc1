/*
 * A file message whose data holds the file id and the file name joined by a newline; the
 * constructor splits them out again.
 */
package jp.co.obbetec.konnect;

/**
 * アップロードしたファイルを指すメッセージ。dataはファイルID、区切り、ファイル名。
 */
public class FileMsg extends UserMsg {
    private static final String FILE_MESSAGE_DATA_SEPARATOR = "\n";

    private String fileId;
    private String filename;

    FileMsg(String id, String roomId, String userId, String body, String data, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, roomId, userId, body, Msg.TYPE_FILE, data, toUsers, reMsg, 0, 0, null, readCount, extra);

        // Both are set only when data splits into exactly two parts.
        if (data != null) {
            // The limit of 2 keeps any later newlines in the name, so "f1\na\nb" gives the id "f1"
            // and the name "a\nb". Without a newline, both stay null.
            String[] idAndName = data.split(FILE_MESSAGE_DATA_SEPARATOR, 2);
            if (idAndName.length == 2) {
                fileId = idAndName[0];
                filename = idAndName[1];
            }
        }
    }

    /**
     * For example, ("f1", "a.pdf") gives "f1\na.pdf", which the constructor splits back.
     */
    static String getDataFromIdFilename(String fileId, String filename) {
        // A null argument becomes the text "null" in the result.
        return fileId + FILE_MESSAGE_DATA_SEPARATOR + filename;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFilename() {
        return filename;
    }
}
