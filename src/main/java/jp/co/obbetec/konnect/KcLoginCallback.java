/*
 * Unpacks a login reply into session settings, blocked user ids and private rooms, and passes them
 * all to onOK in one call. A nonzero code goes to onNG, which subclasses must implement.
 * convertPrivateRooms builds each private room from its JSON object.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcLoginCallback implements KcBaseCallback {
    /**
     * Callback for logging in success
     *
     * @param version
     * @param cookie
     * @param chatEnabled
     * @param pushEnabled
     * @param domainId
     * @param permitLevel
     * @param blockeeIds
     * @param privateRooms
     */
    public abstract void onOK(String version, String cookie, boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel, List<String> blockeeIds, List<PrivateRoom> privateRooms);

    /**
     * Callback for logging in fail
     *
     * @param code The code
     */
    @Override
    public abstract void onNG(int code);

    /**
     * Keeps array order and returns an empty list for an empty array; an element that is not an
     * object throws JSONException.
     */
    private static List<PrivateRoom> convertPrivateRooms(JSONArray jsonArray) throws JSONException {
        List<PrivateRoom> privateRooms = new ArrayList<PrivateRoom>();
        for (int i = 0; i < jsonArray.length(); i++) {
            PrivateRoom privateRoom = new PrivateRoom(jsonArray.getJSONObject(i));
            privateRooms.add(privateRoom);
        }

        return privateRooms;
    }

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            // cookie, chatEnabled, pushEnabled, blockeeIds and privateRooms are required, and any
            // missing one throws before onOK runs. version and domainId may be absent and then
            // come through as empty strings, and a missing permitLevel becomes 0.
            onOK(response.optString("version"), response.getString("cookie"), response.getBoolean("chatEnabled"), response.getBoolean("pushEnabled"), response.optString("domainId"), response.optInt("permitLevel", 0), Util.convertJSONStringArray(response.getJSONArray("blockeeIds")), convertPrivateRooms(response.getJSONArray("privateRooms")));
        } else {
            onNG(code);
        }
    }
}
