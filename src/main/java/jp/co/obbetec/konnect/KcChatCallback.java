/*
 * On success, reads msgId from the response and passes it to onOK. The send time is derived from
 * the id itself through Util.extractUnixTimeFromMongoDbId, not read from a response field. Any
 * nonzero error goes to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcChatCallback implements KcBaseCallback {
    @Override
    public void invoke(int error, JSONObject message) throws JSONException {
        if (error == 0) {
            String msgId = message.getString("msgId");
            onOK(msgId, Util.extractUnixTimeFromMongoDbId(msgId));
        } else {
            onNG(error);
        }
    }

    public abstract void onOK(String msgId, int sendTime);
}
