/*
 * Converts the users array of a reply into OtherUserInfo objects, one per element and in order,
 * and passes them to onOK as an array; any nonzero code is routed to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcOtherUserInfoCallback implements KcBaseCallback {
    /**
     * Callback for getting users information
     *
     * @param otherUserInfos
     */
    public abstract void onOK(OtherUserInfo[] otherUserInfos);

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            List<OtherUserInfo> otherUsers = new ArrayList<OtherUserInfo>();

            // The users array is required: a reply without it throws JSONException, while an empty
            // array gives onOK a zero-length array.
            JSONArray users = response.getJSONArray("users");

            for (int i = 0; i < users.length(); i++) {
                JSONObject userJson = users.getJSONObject(i);
                otherUsers.add(new OtherUserInfo(userJson));
            }

            onOK(otherUsers.toArray(new OtherUserInfo[otherUsers.size()]));
        } else {
            onNG(code);
        }
    }
}
