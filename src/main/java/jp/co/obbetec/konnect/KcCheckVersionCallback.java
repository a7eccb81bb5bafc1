/*
 * Reports the server's version string on success. WRONG_VERSION (201) also carries a version, so
 * it goes to the onNG(String) overload with that version. Any other nonzero code goes to
 * onNG(int).
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KcCheckVersionCallback implements KcBaseCallback {
    @Override
    public void invoke(int error, JSONObject message) throws JSONException {
        if (error == 0) {
            onOK(message.getString("version"));
        } else if (error == KONNECTErrors.CommonError.WRONG_VERSION) {
            onNG(message.getString("version"));
        } else {
            onNG(error);
        }
    }

    public abstract void onOK(String version);

    public abstract void onNG(String version);
}
