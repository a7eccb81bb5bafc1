/*
 * Receives the outcome of one request: either the full reply with its error code, or, on failure,
 * only the code.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to one request: invoke receives the reply's error code and the whole reply, onNG the
 * error code of a failed request.
 */
interface KcBaseCallback {
    void invoke(int errorCode, JSONObject message) throws JSONException;

    void onNG(int errorCode);
}
