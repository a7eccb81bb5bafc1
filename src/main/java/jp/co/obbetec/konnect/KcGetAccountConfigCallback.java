/*
 * On success, builds an AccountConfig from the whole response with AccountConfig.fromJson and
 * passes it to onOK. A nonzero code goes to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcGetAccountConfigCallback implements KcBaseCallback {
    @Override
    public void invoke(int errorCode, JSONObject message) throws JSONException {
        if (errorCode == 0) {
            AccountConfig config = AccountConfig.fromJson(message);
            onOK(config);
        } else {
            onNG(errorCode);
        }
    }

    public abstract void onOK(AccountConfig config);
}
