/*
 * On success, converts the "roomIds" JSON array into a list of strings for onOK. A nonzero error
 * goes to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcFindPublicRoomsCallback implements KcBaseCallback {
    @Override
    public void invoke(int error, JSONObject message) throws JSONException {
        if (error == 0) {
            JSONArray roomIds = message.getJSONArray("roomIds");
            onOK(Util.convertJSONStringArray(roomIds));
        } else {
            onNG(error);
        }
    }

    public abstract void onOK(List<String> roomIds);
}
