package jp.co.obraria.spro.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * A broadcast receiver that records that a promo code has been redeemed.
 */
public final class PromoCodeRedemptionReceiver extends BroadcastReceiver {
    private static final String KEY = "redeemed";

    private static SharedPreferences getPreferences(Context context) {
        // The preferences file is named after this class's canonical name, so the reader, the
        // setter and the receiver all share one private store.
        return context.getSharedPreferences(PromoCodeRedemptionReceiver.class.getCanonicalName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns whether the user has redeemed a promo code in the past.
     */
    public static boolean isRedeemed(Context context) {
        // Returns false until something has stored the flag.
        return getPreferences(context).getBoolean(KEY, false);
    }

    /**
     * Sets whether the user has redeemed a promo code in the past.
     */
    public static void setRedeemed(Context context, boolean redeemed) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY, redeemed);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast delivered here sets the flag to true. The intent's action and extras are
        // not inspected.
        setRedeemed(context, true);
    }
}
