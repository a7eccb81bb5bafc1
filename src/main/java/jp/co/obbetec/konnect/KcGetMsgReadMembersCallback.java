/*
 * Turns a read-members reply into per-message lists of readers and hands them to the abstract
 * onOK; a nonzero code goes to onNG instead. invoke walks the msgs array and then each entry's
 * userIdsAndTimestamps array. It pairs each user id with a Date built from that entry's
 * millisecond timestamp.
 */
package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetMsgReadMembersCallback implements KcBaseCallback {
    /**
     * Callback for success message read members
     * @param readUpdateId
     * @param msgReadMembers
     */
    public abstract void onOK(String readUpdateId, List<MsgReadMembers> msgReadMembers);

    @Override
    public void invoke(int code, JSONObject response) throws JSONException {
        if (code == 0) {
            // An absent readUpdateId yields null, and that same value is passed to onOK and
            // stamped onto every MsgReadMembers.
            String readUpdateId = response.optString("readUpdateId", null);

            List<MsgReadMembers> msgReadMembers = new ArrayList<MsgReadMembers>();

            JSONArray msgs = response.optJSONArray("msgs");

            // A missing msgs array is caught by the loop condition, so it gives an empty list
            // rather than an exception; an element that is not an object still makes getJSONObject
            // throw JSONException.
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
                JSONObject msg = msgs.getJSONObject(i);
                String msgId = msg.optString("id", null);
                JSONArray userIdsAndTimestamps = msg.optJSONArray("userIdsAndTimestamps");

                // A message without an id or a reader array is dropped entirely, so the result can
                // be shorter than msgs.
                if (msgId == null || userIdsAndTimestamps == null) {
                    continue;
                }

                // Read members of each message
                List<Pair<String, Date>> userIdDates = new ArrayList<Pair<String, Date>>();

                for (int j = 0; j < userIdsAndTimestamps.length(); j++) {
                    JSONObject userIdAndTimestamp = userIdsAndTimestamps.getJSONObject(j);

                    String userId = userIdAndTimestamp.optString("userId", null);
                    // Long.MAX_VALUE marks a missing timestamp, so a reader whose timestamp is
                    // absent or not numeric is skipped by the check below; for example,
                    // {"userId":"u1"} adds nothing.
                    long readTimestamp = userIdAndTimestamp.optLong("timestamp", Long.MAX_VALUE);

                    if (userId == null || readTimestamp == Long.MAX_VALUE) {
                        continue;
                    }

                    userIdDates.add(new Pair<String, Date>(userId, new Date(readTimestamp)));
                }

                MsgReadMembers member = new MsgReadMembers();
                member.setMessageId(msgId);
                member.setReadUpdateId(readUpdateId);
                member.setUserIdDates(userIdDates);

                msgReadMembers.add(member);
            }

            // Pass read users in each message array and give it to handler through callback
            onOK(readUpdateId, msgReadMembers);
        } else {
            onNG(code);
        }
    }
}
