/*
 * On success, passes onOK the room id, the member ids and their online flags. userIds arrives as
 * one comma-separated string and is split into a list. onlines is a JSON boolean array.
 */
package jp.co.obbetec.konnect;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcCreateGroupPrivateRoomCallback implements KcBaseCallback {
    @Override
    public void invoke(int error, JSONObject message) throws JSONException {
        if (error == 0) {
            onOK(message.getString("roomId"),
                    Arrays.asList(Util.split(message.getString("userIds"), ",")),
                    Util.convertJSONBooleanArray(message.getJSONArray("onlines")));
        } else {
            onNG(error);
        }
    }

    public abstract void onOK(String roomId, List<String> userIds, List<Boolean> onlines);
}
