/*
 * Passes a response with no payload to onOK when errorCode is 0. Any other code goes to onNG with
 * that code, and the message body is ignored.
 */
package jp.co.obbetec.konnect;

import org.json.JSONObject;

abstract class KcCallback implements KcBaseCallback {
    @Override
    public void invoke(int errorCode, JSONObject message) {
        if (errorCode == 0) {
            onOK();
        } else {
            onNG(errorCode);
        }
    }

    public abstract void onOK();
}
