/*
 * Wraps the Mixpanel analytics client as one shared instance. createInstance picks a token from
 * the host. If the host has no token, it installs a NullObject whose methods do nothing, so
 * callers never need to check. getInstance returns null until createInstance has run, and each
 * later createInstance call replaces the instance. Any Throwable from the library is logged and
 * swallowed, and track is posted to the main thread.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

class KONNECTMixpanel {

    private static final String TAG = KONNECTMixpanel.class.getSimpleName();
    private static KONNECTMixpanel instance = null;

    private MixpanelAPI mixPanel;

    /**
     * Leaves mixPanel null. Only NullObject uses this constructor, and it overrides flush,
     * identify and track so that the field is never read.
     */
    private KONNECTMixpanel() {
    }

    private KONNECTMixpanel(Context context, String token) {
        mixPanel = MixpanelAPI.getInstance(context, token);
    }

    // 接続先ホストに対応するMixpanelトークンを返す。該当しなければnull
    private static String getToken(final String host) {
        String token;
        if (TextUtils.equals(host, "prod-chat.example")) {
            token = "MIXPANEL_TOKEN_PLACEHOLDER_1";
        } else if (TextUtils.equals(host, "qa-chat.example")) {
            token = "MIXPANEL_TOKEN_PLACEHOLDER_2";
        } else {
            token = null;
        }
        return token;
    }

    /**
     * Synchronized on the class, like getInstance, so a thread calling getInstance sees the
     * instance this method assigns.
     */
    public static synchronized KONNECTMixpanel createInstance(final Context context, final String host) {
        String token = getToken(host);
        if (token != null) {
            Log.i(TAG, "mixpanel token found");
            instance = new KONNECTMixpanel(context, token);
        } else {
            instance = new NullObject();
        }
        return instance;
    }

    public static KONNECTMixpanel getInstance() {
        synchronized (KONNECTMixpanel.class) {
            return instance;
        }
    }

    public void flush() {
        // Throwable is caught, so an analytics failure is logged and never reaches the caller.
        try {
            mixPanel.flush();
        } catch (Throwable t) {
            Log.w(TAG, t.getMessage(), t);
        }
    }

    public void identify(final String distinctId) {
        try {
            mixPanel.identify(distinctId);
        } catch (Throwable t) {
            Log.w(TAG, t.getMessage(), t);
        }
    }

    public void track(final String eventName, final JSONObject properties) {
        // The event is posted to run on the main thread. Errors then surface in the Runnable, not
        // in the caller.
        Util.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mixPanel.track(eventName, properties);
                } catch (Throwable t) {
                    Log.w(TAG, t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Returned for hosts without a token. All three operations are empty.
     */
    private static class NullObject extends KONNECTMixpanel {
        @Override
        public void flush() {
        }

        @Override
        public void identify(final String distinctId) {
        }

        @Override
        public void track(final String eventName, final JSONObject properties) {
        }
    }
}
