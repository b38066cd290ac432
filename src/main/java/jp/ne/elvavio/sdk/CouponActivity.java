package jp.ne.elvavio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * An activity of its own for the coupon dialog of the SDK's orientation; it ends with the dialog
 * (the dialog finishes it when it closes).
 */
public class CouponActivity extends FragmentActivity {

	public static void launch_from_game(final Context ctx) {
		final Intent i = new Intent(ctx, CouponActivity.class);
		if(!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Elvavio.couponDialog(this)) {
			finish();
		}
	}
}
