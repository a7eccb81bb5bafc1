/*
 * Turns a latest-messages response into Msg objects. The response sends each message field as its
 * own JSON array, and the arrays are read as parallel, indexed by position in msgIds. Four arrays
 * are required. Seven are optional; when one is absent, every message gets a default for that
 * field. The room id does not come from the response: the caller sets the roomId field before
 * invoke runs.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetLatestMsgsCallback implements KcBaseCallback {
    /**
     * Copied into every Msg built. If the caller never sets it, the messages get a null room id.
     */
    public String roomId;

    @Override
    public void invoke(int errorCode, JSONObject message) throws JSONException {
        // On a nonzero code nothing is parsed, and only onNG runs.
        if (errorCode != 0) {
            onNG(errorCode);
            return;
        }
        List<Msg> msgs = new ArrayList<Msg>();
        // Ids, user ids, bodies and system values are required. getJSONArray throws JSONException
        // when any of them is missing.
        List<String> msgIds = Util.convertJSONStringArray(message.getJSONArray("msgIds"));
        List<String> msgUserIds = Util.convertJSONStringArray(message.getJSONArray("msgUserIds"));
        List<String> msgBodies = Util.convertJSONStringArray(message.getJSONArray("msgBodies"));
        List<Integer> msgSystems = Util.convertJSONIntegerArray(message.getJSONArray("msgSystems"));
        // These stay null when the response lacks the matching array. The loop then substitutes ""
        // for strings and 0 for the read count.
        List<String> msgTypes = null;
        List<String> msgDataSets = null;
        List<String> msgToUsersSets = null;
        List<String> msgReMsgsSets = null;
        List<Integer> msgReadCounts = null;
        List<String> msgOriginMsgs = null;
        List<String> msgExtras = null;

        if (message.has("msgTypes")) {
            msgTypes = Util.convertJSONStringArray(message.getJSONArray("msgTypes"));
        }

        if (message.has("msgData")) {
            msgDataSets = Util.convertJSONStringArray(message.getJSONArray("msgData"));
        }

        if (message.has("msgToUsers")) {
            msgToUsersSets = Util.convertJSONStringArray(message.getJSONArray("msgToUsers"));
        }

        if (message.has("msgReMsgs")) {
            msgReMsgsSets = Util.convertJSONStringArray(message.getJSONArray("msgReMsgs"));
        }

        if (message.has("msgReads")) {
            msgReadCounts = Util.convertJSONIntegerArray(message.getJSONArray("msgReads"));
        }

        if (message.has("msgOriginMsgs")) {
            msgOriginMsgs = Util.convertJSONStringArray(message.getJSONArray("msgOriginMsgs"));
        }

        if (message.has("msgExtras")) {
            msgExtras = Util.convertJSONStringArray(message.getJSONArray("msgExtras"));
        }

        // Each array is indexed by the same i as msgIds. An array shorter than msgIds throws
        // IndexOutOfBoundsException. For example, with msgIds ["a","b"] and no msgTypes, both
        // messages get type "".
        for (int i = 0; i < msgIds.size(); i++) {
            msgs.add(
                    Msg.createMsg(
                            msgIds.get(i),
                            roomId,
                            msgUserIds.get(i),
                            msgBodies.get(i),
                            msgTypes == null ? "" : msgTypes.get(i),
                            msgDataSets == null ? "" : msgDataSets.get(i),
                            Util.split(msgToUsersSets == null ? "" : msgToUsersSets.get(i), ","),
                            msgReMsgsSets == null ? "" : msgReMsgsSets.get(i),
                            msgSystems.get(i),
                            msgReadCounts == null ? 0 : msgReadCounts.get(i),
                            msgOriginMsgs == null ? "" : msgOriginMsgs.get(i),
                            0,
                            msgExtras == null ? "" : msgExtras.get(i)
                    )
            );
        }

        // Called once with every built message, in msgIds order. An empty msgIds array gives an
        // empty list.
        onOK(msgs);
    }

    public abstract void onOK(List<Msg> msgs);
}
