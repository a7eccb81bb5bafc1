/*
 * Reads PromoCodeRedemptionReceiver.isRedeemed, then sends the store's PURCHASES_UPDATED
 * broadcast, limited by setPackage to the app's own package. It idles the main looper so the
 * receiver gets the broadcast, then reads the flag again.
 */
package jp.co.obraria.spro.inappbilling;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The store's promo-code broadcast reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeRedemptionExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("redeemed before: " + PromoCodeRedemptionReceiver.isRedeemed(app));
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		System.out.println("redeemed after the broadcast: " + PromoCodeRedemptionReceiver.isRedeemed(app));
	}
}
