package jp.ne.elvavio.ui;

import android.app.Activity;
import android.content.Context;

import javax.annotation.Nullable;

/**
 * Coupon dialog of a portrait app: the landscape dialog's views and behaviour in a tall layout.
 */
public class DefaultPortraitCouponDialog extends DefaultLandscapeCouponDialog {

	public DefaultPortraitCouponDialog(Context ctx, Activity act, int screenWidth, int screenHeight, @Nullable String email) {
		super(ctx, act, screenWidth, screenHeight, email);
	}

	@Override
	protected float referenceLayoutWidth() {
		return 480;
	}

	@Override
	protected float referenceLayoutHeight() {
		return 800;
	}

	@Override
	protected float[] referenceAreas() {
		return new float[] { 20, 80, 440, 440, 560, 220 };
	}
}
