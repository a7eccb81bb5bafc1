/*
 * On success, hands onOK the new room's id and the response's "online" flag, which onOK names
 * isPartnerOnline. Any nonzero error goes to onNG with the code.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcCreate11PrivateRoomCallback implements KcBaseCallback {
    @Override
    public void invoke(int error, JSONObject message) throws JSONException {
        if (error == 0) {
            onOK(message.getString("roomId"), message.getBoolean("online"));
        } else {
            onNG(error);
        }
    }

    public abstract void onOK(String roomId, boolean isPartnerOnline);
}
