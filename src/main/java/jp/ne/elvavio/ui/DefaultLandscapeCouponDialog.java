package jp.ne.elvavio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telveza.framework.R;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.CouponActivity;
import jp.ne.elvavio.sdk.Elvavio;

/**
 * Coupon dialog of a landscape app: the coupon's image on top; below it the email field, the
 * send and wallet buttons, the terms of use and home page buttons; a close button that asks
 * (CancelConfirmation) before discarding the coupon.
 */
public class DefaultLandscapeCouponDialog extends AbstractDialog {

	public DefaultLandscapeCouponDialog(Context ctx, Activity act, int screenWidth, int screenHeight, @Nullable String email) {
		super(ctx);
		activity = act;
		ScreenWidth = screenWidth;
		ScreenHeight = screenHeight;
		emailAddress = email;
	}

	@Override
	protected float referenceLayoutWidth() {
		return 800;
	}

	@Override
	protected float referenceLayoutHeight() {
		return 480;
	}

	/** the coupon area (x, y, width, height) and the button area (y, height) of the reference layout */
	protected float[] referenceAreas() {
		return new float[] { 100, 70, 600, 240, 320, 150 };
	}

	@Override
	public AbstractDialog createDialog() {
		// the reference layout scaled to fit 90% of the screen
		final float scale = Math.min(0.9f * ScreenWidth / referenceLayoutWidth(), 0.9f * ScreenHeight / referenceLayoutHeight());
		final float[] areas = referenceAreas();
		mainLayoutW = (int) (referenceLayoutWidth() * scale);
		mainLayoutH = (int) (referenceLayoutHeight() * scale);
		couponAreaStartX = (int) (areas[0] * scale);
		couponAreaStartY = (int) (areas[1] * scale);
		couponAreaWidth = (int) (areas[2] * scale);
		couponAreaHeight = (int) (areas[3] * scale);
		buttonAreaStartY = (int) (areas[4] * scale);
		buttonAreaHeight = (int) (areas[5] * scale);

		final View main = LayoutInflater.from(context).inflate(R.layout.elvavio_coupon_dialog, null);
		coupon_image = (ImageView) main.findViewById(R.id.elvavio_coupon_image);
		coupon_image.setLayoutParams(area(couponAreaStartX, couponAreaStartY, couponAreaWidth, couponAreaHeight));
		main.findViewById(R.id.elvavio_button_area).setLayoutParams(area(0, buttonAreaStartY, mainLayoutW, buttonAreaHeight));
		editTextEmail = (EditText) main.findViewById(R.id.elvavio_email);
		main.findViewById(R.id.elvavio_send).setOnClickListener(v -> couponToEmail());
		main.findViewById(R.id.elvavio_wallet).setOnClickListener(v -> reportWalletComingSoon());
		main.findViewById(R.id.elvavio_terms).setOnClickListener(v -> displayTermsOfUse());
		main.findViewById(R.id.elvavio_home).setOnClickListener(v -> displayHomePage());
		main.findViewById(R.id.elvavio_close).setOnClickListener(v -> confirmClose());

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(main, new ViewGroup.LayoutParams(mainLayoutW, mainLayoutH));
		dialog.setOnDismissListener(d -> finishCouponActivity());
		return this;
	}

	private static FrameLayout.LayoutParams area(int x, int y, int w, int h) {
		final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
		p.leftMargin = x;
		p.topMargin = y;
		return p;
	}

	/** Takes the coupon and fills the email; with no coupon to show there is no dialog. */
	@Override
	public void onShow() {
		if(!getAndDisplayCoupon()) {
			dialog = null;
			finishCouponActivity();
			return;
		}
		editTextEmail.setText(emailAddress);
	}

	/** "はい、捨てる" cancels with mTerminate false: the coupon is discarded (CallBackWhenCloseDialog). */
	private void confirmClose() {
		mTerminate = false;
		final CancelConfirmation confirmation = new CancelConfirmation();
		confirmation.owner = this;
		confirmation.show(((FragmentActivity) activity).getSupportFragmentManager(), "elvavio-cancel");
	}

	@Override
	public void CallBackWhenCloseDialog() {
		Elvavio.release(current_coupon_displayed);
	}

	/** a coupon activity ends with its dialog */
	private void finishCouponActivity() {
		if(activity instanceof CouponActivity) {
			activity.finish();
		}
	}
}
