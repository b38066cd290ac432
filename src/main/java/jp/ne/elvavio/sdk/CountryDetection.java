package jp.ne.elvavio.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Tells whether the phone is on a network the coupon service serves: a Japanese one.
 */
public final class CountryDetection {

	public static boolean isWakuMpatible(final Context ctx) {
		final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && "jp".equalsIgnoreCase(tm.getNetworkCountryIso());
	}
}
