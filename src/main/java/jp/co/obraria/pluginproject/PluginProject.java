/*
 * Keeps battery and signal readings that Unity can poll. Init must run first with the host
 * activity. It registers a battery-change receiver and, on the UI thread, a signal-strength
 * listener, and these update the fields the getters return. Destroy undoes both registrations and
 * relies on the activity and receiver stored by Init. Wi-Fi level is read on demand instead, and
 * the other methods return locale and time-zone text.
 */
package jp.co.obraria.pluginproject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public final class PluginProject
{

	/////////////////////////////
	// 内部列挙型
	/////////////////////////////

	enum BATTERY_STATUS
	{
		/**
		 * Ordinals 1 to 5 match BatteryManager's BATTERY_STATUS_UNKNOWN through
		 * BATTERY_STATUS_FULL, so the raw status integer stored in mStatus can be compared with
		 * these ordinals.
		 */
		BS_NONE,
		BS_UNKNOWN,		// 不明
		BS_CHARGING,	// 充電出来る状態(充電中とは限らない)
		BS_DISCHARGING,	// 放電中
		BS_NOT_CHARGING,// 充電出来ない状態(充電していない)
		BS_FULL,		// 満杯
	}

	/////////////////////////////
	// メンバー変数
	/////////////////////////////

	private Activity					mActivity				= null;
	private BroadcastReceiver			mBroadcastReceiver		= null;
	private PhoneStateListener			mPhoneStateListener		= null;
	private TelephonyManager			mTelephonyManager		= null;
	/**
	 * Holds BS_NONE (0) until the first battery broadcast, then the raw EXTRA_STATUS value.
	 */
	private int							mStatus					= BATTERY_STATUS.BS_NONE.ordinal();
	/**
	 * Raw EXTRA_LEVEL value, not divided by EXTRA_SCALE.
	 */
	private int							mLevel					= 0;
	/**
	 * Cellular level 0 to 4 from SignalStrength.getLevel; stays 0 until the first callback.
	 */
	private int							mCareerLevel			= 0;

	/////////////////////////////
	// メソッド
	/////////////////////////////

	public void Destroy()
	{
		mActivity.getApplicationContext().unregisterReceiver(mBroadcastReceiver);

		if (mTelephonyManager != null)
		{
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		mPhoneStateListener	= null;
	}

	public int GetLevel()
	{
		return mLevel;
	}

	public String GetLocaleDefaultCountry()
	{
		return Locale.getDefault().getCountry().toString();
	}

	public String GetLocaleList()
	{
		// 先ず今の端末情報出力
		Locale	l = Locale.getDefault();
		String	szLang = "getDefault:";
		szLang += "\n" + l.toString();
		szLang += "\nCountry:";
		szLang += "\n" + l.getCountry().toString();

		szLang += "\n\ngetAvailableLocales List:";
		// 利用出来るロケール一覧出力
		final Locale[] locales = Locale.getAvailableLocales();
		for (int i = 0; i < locales.length; ++i)
		{
			l = locales[i];
			szLang += "\n" + l.toString();
		}

		return szLang;
	}

	public int GetNetworkLevel(boolean isCareer)
	{
		if (isCareer)
		{
			return mCareerLevel;
		}
		else
		{
			WifiInfo	wifiInfo;
			wifiInfo = ((WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

			// Maps RSSI to 5 levels, 0 to 4: -55 dBm or stronger gives 4, and -100 dBm or weaker
			// gives 0.
			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		}
	}

	public int GetStatus()
	{
		return mStatus;
	}

	public String GetTimeZoneLongName()
	{
		String szReturn	= "";

		TimeZone	z	= TimeZone.getDefault();

		if (z != null)
		{
			// The long name is always in Japanese, and false selects the standard-time name even
			// during daylight saving.
			szReturn	= z.getDisplayName(false, TimeZone.LONG, Locale.JAPANESE);
		}

		return szReturn;
	}

	public String GetTimeZoneName()
	{
		String szReturn	= "";

		TimeZone	z	= TimeZone.getDefault();

		if (z != null)
		{
			// Uses the default locale, unlike GetTimeZoneShortName, so the two texts can differ.
			szReturn	= z.getDisplayName(false, TimeZone.SHORT);
		}

		return szReturn;
	}

	public String GetTimeZoneShortName()
	{
		String szReturn	= "";

		TimeZone	z	= TimeZone.getDefault();

		if (z != null)
		{
			szReturn	= z.getDisplayName(false, TimeZone.SHORT, Locale.JAPANESE);
		}

		return szReturn;
	}

	public void Init(Activity a)
	{
		mActivity	= a;

		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					// Missing extras default to 0, which for status is BS_NONE.
					mStatus	= intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					mLevel	= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}
			}
		};

		// The listener is created on the UI thread so its callbacks run on that looper. The work
		// is only posted, so mCareerLevel may still be 0 after Init returns.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mPhoneStateListener = new PhoneStateListener()
				{
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength)
					{
						mCareerLevel	= signalStrength.getLevel();
					}
				};

				mTelephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
				if (mTelephonyManager != null)
				{
					mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				}
			}
		});

		// レシーバーの登録
		final IntentFilter	filter	= new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once. The receiver is held by the application context until Destroy removes it.
		mActivity.getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
	}

}
