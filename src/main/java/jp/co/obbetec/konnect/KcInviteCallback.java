/*
 * Decodes an invitation reply into the invited user ids and their online flags for onOK, or
 * forwards a nonzero code to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcInviteCallback implements KcBaseCallback {
    /**
     * Callback for successful invitation
     * @param userIds
     * @param onlines
     */
    public abstract void onOK(String[] userIds, boolean[] onlines);

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            String userIdsStr = response.getString("userIds");
            // userIds arrives as one comma-separated string rather than a JSON array, so it is
            // split with Util.split.
            String[] userIds = Util.split(userIdsStr, ",");

            // Online state of each user
            JSONArray onlinesArray = response.getJSONArray("onlines");

            // The flags array takes its length from onlines, whatever number of ids the split
            // produced; a non-boolean element makes getBoolean throw.
            boolean[] onlines = new boolean[onlinesArray.length()];
            for (int i = 0; i < onlinesArray.length(); i++) {
                onlines[i] = onlinesArray.getBoolean(i);
            }

            onOK(userIds, onlines);
        } else {
            onNG(code);
        }
    }
}
