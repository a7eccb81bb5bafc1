/*
 * Maps each entry of a rooms reply to a Room.PushOption and passes them to onSuccess as an array,
 * in the same order as the rooms array; a nonzero code goes to onNG instead.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetPushOptionCallback implements KcBaseCallback {
    /**
     * Getting Push state of rooms
     * @param pushOptions
     */
    public abstract void onSuccess(Room.PushOption[] pushOptions);

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            List<Room.PushOption> pushOptions = new ArrayList<Room.PushOption>();

            // The rooms array is required: if it is missing, getJSONArray throws JSONException
            // before onSuccess is called.
            JSONArray rooms = response.getJSONArray("rooms");

            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);

                // A room without a usable pushStatus falls back to DISABLE's own code, so fromCode
                // maps it to DISABLE.
                int opStatusCode = room.optInt("pushStatus", Room.PushOption.DISABLE.mCode);
                pushOptions.add(Room.PushOption.fromCode(opStatusCode));
            }

            onSuccess(pushOptions.toArray(new Room.PushOption[pushOptions.size()]));
        } else {
            onNG(code);
        }
    }
}
