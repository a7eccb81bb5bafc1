/*
 * Checks that a PURCHASES_UPDATED broadcast addressed to this app's own package flips
 * PromoCodeRedemptionReceiver.isRedeemed from false to true.
 */
package jp.co.obraria.spro.inappbilling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeRedemptionReceiverTest {
	@Test
	public void broadcastRecordsTheRedemption() {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(PromoCodeRedemptionReceiver.isRedeemed(app));

		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName()));
		// The broadcast reaches the receiver only when the main looper is idled.
		ShadowLooper.idleMainLooper();

		assertTrue(PromoCodeRedemptionReceiver.isRedeemed(app));
	}
}
