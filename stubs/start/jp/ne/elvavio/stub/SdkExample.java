package jp.ne.elvavio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;

import com.telveza.framework.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.ne.elvavio.sdk.CouponActivity;
import jp.ne.elvavio.sdk.Elvavio;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The coupon SDK's public calls against the coupon service stand-in, printing what they give.
 * It runs under Robolectric (the SDK needs an Android activity) from main(); not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class SdkExample
{
	private static final String COMPANY = "telveza", APP = "skyball";

	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(SdkExample.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void Run() throws Exception
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		try
		{
			Elvavio.init(activity, COMPANY, APP, false, "landscape", 10);
			Print("init with the service stopped: done");
		}
		catch (Elvavio.InitException e)
		{
			Print("init with the service stopped: InitException");
		}
		Print("couponDialog: " + Elvavio.couponDialog(activity));

		CouponService.start();
		Elvavio.init(activity, COMPANY, APP, false, "landscape", 10);
		Print("init: done");
		Elvavio.Coupon coupon = Elvavio.Helpers.awaitFetchAndTake(10, TimeUnit.SECONDS, 1);
		Print("Helpers.awaitFetchAndTake: " + Describe(coupon) + ", countImages " + Elvavio.countImages());
		Print("take: the same coupon " + (Elvavio.take() == coupon));
		Elvavio.release(coupon);
		Print("release: take gives " + Describe(Elvavio.take()));

		Elvavio.activate(activity, COMPANY, APP, false, "landscape");
		coupon = Await(() -> Elvavio.take());
		Print("activate: keeps " + Describe(coupon));
		Elvavio.fetch(1);
		Await(() -> Elvavio.countImages() == 2);
		Print("fetch(1): countImages " + Elvavio.countImages());
		Elvavio.release(coupon);
		Elvavio.Coupon other = Elvavio.take();
		Print("release: take gives the other one " + (other != coupon));
		Elvavio.release(other);
		coupon = Await(() -> Elvavio.take());
		Print("release of the last one: the no-coupon callback fetched " + Describe(coupon) + " (" + CouponService.coupons.size() + " given by the service)");

		Print("couponDialog: " + Elvavio.couponDialog(activity));
		PrintDialog("landscape");
		ShadowDialog.getLatestDialog().dismiss();

		Print("couponActivity: " + Elvavio.couponActivity(activity));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Print("started " + intent.getComponent().getClassName());
		CouponActivity couponActivity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		PrintDialog("CouponActivity's");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.elvavio_email)).setText("player@mail.com");
		dialog.findViewById(R.id.elvavio_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Print("sent: toast \"" + ShadowToast.getTextOfLatestToast() + "\", CouponActivity finishing " + couponActivity.isFinishing());
		Await(() -> !CouponService.binds.isEmpty());
		Print("the service's binds: " + CouponService.binds);

		Elvavio.init(activity, COMPANY, APP, false, "portrait", 10);
		Elvavio.release(Elvavio.take());
		Elvavio.Helpers.awaitFetchAndTake(10, TimeUnit.SECONDS, 1);
		Print("couponDialog (portrait): " + Elvavio.couponDialog(activity));
		PrintDialog("portrait");
		ShadowDialog.getLatestDialog().dismiss();

		Print("walletInstalled: " + Elvavio.walletInstalled());
		try
		{
			Elvavio.take().toWallet();
			Print("toWallet: done");
		}
		catch (Elvavio.NoWalletInstalledException e)
		{
			Print("toWallet: NoWalletInstalledException");
		}
		Elvavio.installWallet();
		Print("installWallet: started " + shadowOf(activity).getNextStartedActivity().getData());
		Print("the service gave " + CouponService.coupons.size() + " coupons, impressions " + CouponService.impressions);
		CouponService.stop();
	}

	private static void Print(String text)
	{
		System.out.println("example: " + text);
	}

	private static String Describe(Elvavio.Coupon c)
	{
		return c == null ? "no coupon" : "a coupon with " + c.timeLeft_ms() / 1000 + " s left" + (c.hasDrawableLoaded() ? ", its image loaded" : "");
	}

	private static void PrintDialog(String name)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView image = dialog.findViewById(R.id.elvavio_coupon_image);
		Print(name + " dialog: showing " + dialog.isShowing() + ", coupon area " + image.getLayoutParams().width + "x" + image.getLayoutParams().height
			+ ", image " + (image.getDrawable() == null ? "none" : image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight())
			+ ", email \"" + ((EditText)dialog.findViewById(R.id.elvavio_email)).getText() + "\"");
	}

	private static <T> T Await(Callable<T> value) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		T v;
		while ((v = value.call()) == null || Boolean.FALSE.equals(v))
		{
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("timed out");
			Thread.sleep(20);
		}
		return v;
	}
}
