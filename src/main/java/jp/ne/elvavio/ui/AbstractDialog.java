/*
 * Base for coupon dialogs: subclasses build the Dialog in createDialog and fill the layout fields,
 * and showDialog runs onShow before showing it with a toast near the top of the screen.
 * getAndDisplayCoupon takes the next coupon from the SDK into current_coupon_displayed and
 * coupon_image. couponToEmail then checks the typed address, stores it in the SDK if it changed,
 * sends that same coupon and closes through cancel. mTerminate decides whether cancel fires
 * CallBackWhenCloseDialog, and CancelConfirmation asks the user before calling its owner's cancel.
 */
package jp.ne.elvavio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * Abstract coupon dialog.
 */
public abstract class AbstractDialog {
	protected static final String TAG = "elvavio-dialog"; /* prefix for log messages */

	protected @Nullable Dialog dialog = null;
	protected @Nullable Context context = null;
	protected Activity activity;
	/**
	 * Starts true and cancel resets it to true, so CallBackWhenCloseDialog runs only when
	 * something has set this false since the last cancel.
	 */
	protected boolean mTerminate = true;	/** check if the dialog is terminate or not */
	protected @Nullable Elvavio.Coupon current_coupon_displayed = null;
	protected @Nullable EditText editTextEmail;
	protected String emailAddress;

	protected int mainLayoutW;
	protected int mainLayoutH;
	protected int buttonAreaStartY;
	protected int buttonAreaHeight;
	protected int couponAreaStartX;
	protected int couponAreaStartY;
	protected int couponAreaWidth;
	protected int couponAreaHeight;

	protected @Nullable ImageView coupon_image;

	protected int ScreenWidth=0, ScreenHeight=0;

	public AbstractDialog(@Nullable Context ctx) {
		context = ctx;
	}

	public void report(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void report(String text, int length, int gravity, int xoff, int yoff) {
		Toast toast = Toast.makeText(context, text, length);
		toast.setGravity(gravity, xoff, yoff);
		toast.show();
	}

	/** create the dialog
	 * 
	 * @return dialog
	 */
	public abstract AbstractDialog createDialog();

	public void showDialog() {
		onShow();
		if (dialog!=null) {
			dialog.show();
			// The y offset is 30% of ScreenHeight, so a height of 1920 gives 576 pixels below the
			// top; with the default of 0 the toast sits at the top edge.
			report("やったー！HAPPY COUPONよりクーポンをゲットしました！",
					Toast.LENGTH_SHORT, Gravity.TOP, 0, (int)(ScreenHeight * 0.3));
		} else {
			Log.e(TAG, "tried to show null dialog.");
		}
	}

	public void hideDialog() {
		dialog.hide();
	}

	protected abstract float referenceLayoutWidth();
	protected abstract float referenceLayoutHeight();

	/** showDialog()から、ダイアログを表示する前に呼ばれます。 */
	public abstract void onShow();

	/** ダイアログを閉じます。終了していなかった場合はCallBackWhenCloseDialog()を呼びます。 */
	public void cancel() {
		// The dialog is cancelled before the callback runs, and the flag is reset afterwards, so a
		// second cancel without a new false does not call back again.
		dialog.cancel();
		if (!mTerminate) {
			CallBackWhenCloseDialog();
		}
		mTerminate = true;
	}
	public void CallBackWhenCloseDialog(){};

	/** 引数で指定したテキストのEMAILアドレスとしての正しさをチェックします。正しい場合：true, 正しくない場合：false
	 * 
	 * @param email checked mail address text.
	 * @return true for correct mail address, or false for incorrect mail address.
	 */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    protected Bitmap makeBitmapOfBase64(String b64encoded) {
    	// BitmapFactory returns null when the decoded bytes are not an image format it can read.
    	byte[] decodedString = Base64.decode(b64encoded, Base64.DEFAULT);
    	return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

	/** 「利用規約」をインテントで呼び出します。サーバーに用意された規約を表示します。
	 */
	protected void displayTermsOfUse() {
		displayPage("http://www.happy-coupon.example/21033299922646520214.html");
	}

	/**
	 * Display the home page.
	 */
	protected void displayHomePage() {
		displayPage("http://www.happy-coupon.example/");
	}

	/**
	 * Display a web page.
	 * 
	 * @param url Url of the page to display.
	 */
	protected void displayPage(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		activity.startActivity(i);
	}

	/**
	 * Tries to take a coupon and display it.
	 * 
	 * @return {@code false} if no coupon could be displayed.
	 */
	protected boolean getAndDisplayCoupon() {
		boolean displayed = false;
		try {
			// take may yield null, and any RuntimeException here, including one from setting the
			// image, is caught below so the method just returns false.
			current_coupon_displayed = Elvavio.take();
			if (current_coupon_displayed == null) {
				Log.w(TAG, "No current coupon fetched, so no display.");
			} else {
				Drawable couponToDisplay = current_coupon_displayed.getDrawable();
				if (couponToDisplay != null) {
					coupon_image.setImageDrawable(couponToDisplay);
					// Only a coupon with a non-null drawable counts as displayed; the coupon is
					// still kept in current_coupon_displayed for couponToEmail.
					displayed = true;
				}
			}

		} catch (RuntimeException e) {
			Log.e(TAG, "A runtime exception was thrown while executing code in a runnable", e);
		}
		return displayed;
	}

	/**
	 * Sends the displayed coupon to the entered email address.
	 */
	protected void couponToEmail() {
		if (editTextEmail != null) {
			// Check if the email is valid
			String emailAddress = null;
			try {
				emailAddress = editTextEmail.getText().toString();
			} catch (Exception e) {
				// ignored
			}
			boolean emailValid = false;
			if (emailAddress != null) {
				emailValid = isEmailValid(emailAddress);
			}
			// An empty or malformed address keeps the dialog open so the user can retry.
			if (!emailValid) {
				if (activity == null) {
					Log.e(TAG, "No activity available to send email to " + emailAddress);
				} else {
					report("利用できないメールアドレスです。");
				}
			} else {
				// The SDK email is written only when none is stored or the typed one differs,
				// avoiding a redundant set.
				if (!Elvavio.hasEmail() || (!Elvavio.getEmail().equals(emailAddress))) {
					Log.i(TAG, "Set user email to " + emailAddress);
					Elvavio.setEmail(emailAddress);
				}
				// transmit the coupon
				if (current_coupon_displayed != null) {
					try {
						current_coupon_displayed.toEmail();
						// VALUE in the message is replaced with the typed address; if toEmail
						// throws NoEmailProvidedException, no toast appears but cancel below still
						// closes the dialog.
						report("クーポンはVALUEに送られました。".replace("VALUE", emailAddress));
					} catch (Elvavio.NoEmailProvidedException e) {
					}
				}
				cancel();
			}
		}
	}

	/**
	 * Tells the user that the coupon wallet is coming soon.
	 */
	protected void reportWalletComingSoon() {
		report("クーポンウォーレットはComing Soon！");
	}

	/**
	 * Dialog fragment prompting for confirmation of the cancellation.
	 * 
	 * @see AbstractDialog#cancel()
	 */
	public static class CancelConfirmation extends DialogFragment {
		/**
		 * Must be assigned before the fragment is shown, because onCreateDialog reads
		 * owner.context and the positive button calls owner.cancel.
		 */
		public AbstractDialog owner; // static: the support FragmentManager refuses inner fragment classes
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
			builder.setMessage("クーポンを捨てますか。")
			       .setPositiveButton("はい、捨てる", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               owner.cancel();
			           }
			       })
			       .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			return builder.create();
		}
	}
}
