/*
 * Builds a RoomInfo from each element of the roomsInfo array and passes the results to onOK in
 * reply order; the RoomInfo constructor parses the fields. Nonzero codes go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetRoomsInfoCallback implements KcBaseCallback {
    /**
     * Callback for getting rooms information
     * @param roomsInfo
     */
    public abstract void onOK(RoomInfo[] roomsInfo);

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            List<RoomInfo> result = new ArrayList<RoomInfo>();

            // The roomsInfo array is required: without it, JSONException is thrown here, and
            // neither onOK nor onNG runs.
            JSONArray roomsInfo = response.getJSONArray("roomsInfo");

            for (int i = 0; i < roomsInfo.length(); i++) {
                JSONObject roomInfoJson = roomsInfo.getJSONObject(i);
                RoomInfo roomInfo = new RoomInfo(roomInfoJson);
                result.add(roomInfo);
            }

            onOK(result.toArray(new RoomInfo[result.size()]));
        } else {
            onNG(code);
        }
    }
}
