/*
 * A URL message: the URL is stored as the data and returned by getUrl, while the body holds the
 * text shown with it.
 */
package jp.co.obbetec.konnect;

/**
 * URLを持つメッセージ。URLはdataに、添える文字は本文に入る。
 */
public class UrlMsg extends UserMsg {
    UrlMsg(String id, String roomId, String userId, String body, String url, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, roomId, userId, body, Msg.TYPE_URL, url, toUsers, reMsg, 0, 0, null, readCount, extra);
    }

    public String getUrl() {
        return getData();
    }
}
