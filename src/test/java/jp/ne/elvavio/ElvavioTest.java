/*
 * Robolectric tests that run the coupon SDK against the local CouponService, which records the
 * coupons it hands out, each take of a uuid and each email bind. SetUp starts the service, builds
 * an activity, initializes the SDK and drains any coupon still held, and TearDown stops the
 * service. Each test sets CouponService.stock (and lifetime where needed) before asking the SDK to
 * fetch, then polls with Await, because fetches, image loads and binds finish on other threads.
 * The rest checks the coupon dialog, the confirmation on close, the email rule and country
 * detection.
 */
package jp.ne.elvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.telveza.framework.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.ne.elvavio.sdk.CountryDetection;
import jp.ne.elvavio.sdk.CouponActivity;
import jp.ne.elvavio.sdk.Elvavio;
import jp.ne.elvavio.stub.CouponService;
import jp.ne.elvavio.ui.AbstractDialog;
import jp.ne.elvavio.ui.DefaultLandscapeCouponDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The coupon SDK against the coupon service stand-in (jdk.net.hosts.file=stubs/hosts, set by the pom)
@RunWith(RobolectricTestRunner.class)
public class ElvavioTest
{
	/**
	 * Passed to every init and activate; EMAIL is the one address the dialog test and the email
	 * rule both treat as valid.
	 */
	private static final String COMPANY = "telveza", APP = "skyball", EMAIL = "player@mail.com";
	private FragmentActivity activity;

	@Before
	public void SetUp() throws Exception
	{
		// Started before init, so any request the SDK makes from init finds the service running.
		CouponService.start();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// No coupon left from another test
		Elvavio.init(activity, COMPANY, APP, false, "landscape", 10);
		// Drains until take gives null, releasing each coupon so that no test sees one left from
		// an earlier test.
		for (Elvavio.Coupon c; (c = Elvavio.take()) != null; )
			Elvavio.release(c);
	}

	@After
	public void TearDown()
	{
		CouponService.stop();
	}

	/**
	 * Polls every 20 ms for up to 10 s; both null and Boolean.FALSE mean "not yet", so it serves
	 * conditions such as countImages() == 1 as well as results such as take(). It returns the
	 * first other value and fails the test once the deadline has passed.
	 */
	private static <T> T Await(Callable<T> value) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		T v;
		while ((v = value.call()) == null || Boolean.FALSE.equals(v))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return v;
	}

	// activate fetches a coupon, take gives it, release drops it and the no-coupon callback fetches another
	@Test
	public void ActivateFetchTakeRelease() throws Exception
	{
		CouponService.stock = 1;
		Elvavio.activate(activity, COMPANY, APP, false, "landscape");
		Elvavio.Coupon first = Elvavio.Helpers.awaitFetchAndTake(10, TimeUnit.SECONDS, 1);
		assertNotNull(first);
		// take does not hand the coupon over for good: it returns the same object again until
		// release.
		assertSame(first, Elvavio.take());
		Await(() -> Elvavio.countImages() == 1);
		assertEquals(1, CouponService.coupons.size());

		// The stock is refilled before release, so the fetch from the no-coupon callback gets a
		// coupon; the service then holds 2.
		CouponService.stock = 1;
		Elvavio.release(first);
		Elvavio.Coupon second = Await(() -> Elvavio.take());
		assertNotEquals(first, second);
		assertEquals(2, CouponService.coupons.size());
		Await(() -> second.hasDrawableLoaded());
	}

	// A coupon's lifetime is extended (a take of its uuid) each lifetime less 15 s, the same coupon
	// kept; once released it is no longer extended nor maintained again
	@Test
	public void LifetimeExtendedUntilReleased() throws Exception
	{
		CouponService.stock = 1;
		// With a 16 s lifetime the extension comes each 16 - 15 = 1 s, so three takes of the uuid
		// arrive well within Await's 10 s.
		CouponService.lifetime = 16;
		Elvavio.activate(activity, COMPANY, APP, false, "landscape");
		Elvavio.Coupon coupon = Await(() -> Elvavio.take());
		String uuid = CouponService.coupons.keySet().iterator().next();
		Await(() -> Collections.frequency(CouponService.takes, uuid) >= 3);
		// A margin after the third extension, to show the same coupon is still held.
		Thread.sleep(200);
		assertSame(coupon, Elvavio.take());
		Elvavio.release(coupon);
		// The count at release; 2.5 s later, more than two 1 s periods, an unchanged count proves
		// the extensions stopped.
		int takes = Collections.frequency(CouponService.takes, uuid);
		Thread.sleep(2500);
		assertNull(Elvavio.take());
		assertEquals(takes, Collections.frequency(CouponService.takes, uuid));
	}

	// Each coupon sent to the wallet is added to the sticky broadcast the wallet reads
	@Test
	public void CouponsSentToTheWalletAllStayInItsBroadcast() throws Exception
	{
		PackageInfo wallet = new PackageInfo();
		wallet.packageName = "jp.ne.elvavio.wallet";
		// The wallet package is installed on the shadow package manager before any toWallet call.
		shadowOf(activity.getPackageManager()).installPackage(wallet);
		CouponService.stock = 3;
		Elvavio.fetch(3);
		for (int i = 0; i < 3; i++)
			assertTrue(Await(() -> Elvavio.take()).toWallet());
		// With a null receiver, registerReceiver returns the current sticky intent for the filter;
		// "n" holds the count and uuid1 to uuid3 the uuids, which must equal the service's three
		// coupons.
		Intent sticky = activity.registerReceiver(null, new IntentFilter("jp.ne.elvavio.intent.BIND_COUPON"));
		assertEquals(3, sticky.getIntExtra("n", 0));
		assertEquals(CouponService.coupons.keySet(), new HashSet<String>(Arrays.asList(
				sticky.getStringExtra("uuid1"), sticky.getStringExtra("uuid2"), sticky.getStringExtra("uuid3"))));
	}

	// Initialized with the application's context, the dialog opens in the coupon activity
	@Test
	public void CouponDialogWithoutAnActivityOpensTheCouponActivity() throws Exception
	{
		// Initialized again with the application context instead of the activity, so couponDialog
		// has no activity to show a dialog in.
		Elvavio.init(activity.getApplicationContext(), COMPANY, APP, false, "landscape", 10);
		CouponService.stock = 1;
		Elvavio.fetch(1);
		Await(() -> Elvavio.take());
		assertTrue(Elvavio.couponDialog());
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), started.getComponent().getClassName());
	}

	// The coupon dialog refuses an invalid email, sends the coupon to a valid one (bind)
	@Test
	public void CouponDialogSendsTheCouponToAValidEmail() throws Exception
	{
		CouponService.stock = 1;
		Elvavio.activate(activity, COMPANY, APP, false, "landscape");
		Elvavio.setEmail("old@mail.com");
		Await(() -> Elvavio.countImages() == 1);
		assertTrue(Elvavio.couponDialog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(((ImageView)dialog.findViewById(R.id.elvavio_coupon_image)).getDrawable());
		EditText email = dialog.findViewById(R.id.elvavio_email);
		assertEquals("old@mail.com", email.getText().toString());

		// "player@mail" has no dot in its domain, so isEmailValid rejects it and the dialog stays
		// open.
		email.setText("player@mail");
		dialog.findViewById(R.id.elvavio_send).performClick();
		assertEquals("利用できないメールアドレスです。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		email.setText(EMAIL);
		dialog.findViewById(R.id.elvavio_send).performClick();
		assertEquals("クーポンは" + EMAIL + "に送られました。", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals(EMAIL, Elvavio.getEmail());
		String uuid = CouponService.coupons.keySet().iterator().next();
		// The bind reaches the service from another thread, so the test waits for it.
		Await(() -> EMAIL.equals(CouponService.binds.get(uuid)));
	}

	@Test
	public void EmailRule()
	{
		assertTrue(AbstractDialog.isEmailValid(EMAIL));
		// Dots, hyphens and underscores are accepted in both parts, and the domain may have
		// several labels.
		assertTrue(AbstractDialog.isEmailValid("a.b-c_d@x-y.co.jp"));
		assertFalse(AbstractDialog.isEmailValid("player"));
		assertFalse(AbstractDialog.isEmailValid("player@mail"));
		// A space and a one-letter last label (".c") are rejected.
		assertFalse(AbstractDialog.isEmailValid("player @mail.com"));
		assertFalse(AbstractDialog.isEmailValid("player@mail.c"));
	}

	// The dialog's close button asks; "はい、捨てる" closes it and runs the close callback once
	private static class Probe extends DefaultLandscapeCouponDialog
	{
		/**
		 * How many times the close callback has run.
		 */
		int closed;

		Probe(Activity activity)
		{
			super(activity, activity, 800, 480, "");
		}

		@Override
		public void CallBackWhenCloseDialog()
		{
			closed++;
		}

		Dialog Shown()
		{
			dialog.show();
			return dialog;
		}
	}

	@Test
	public void CancelConfirmationYesCancelsOnce()
	{
		Probe probe = new Probe(activity);
		probe.createDialog();
		Dialog dialog = probe.Shown();
		dialog.findViewById(R.id.elvavio_close).performClick();
		// Runs the posted work on the main looper so the confirmation is shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("クーポンを捨てますか。", shadowOf(confirmation).getMessage());
		assertEquals(0, probe.closed);
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, probe.closed);
		// A later cancel must not run the callback again, so the count stays at 1.
		probe.cancel();
		assertEquals(1, probe.closed);
	}

	@Test
	public void CountryDetectionServesJapaneseNetworks()
	{
		TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// "jp" passes isWakuMpatible and "fr" does not.
		shadowOf(telephony).setNetworkCountryIso("jp");
		assertTrue(CountryDetection.isWakuMpatible(activity));
		shadowOf(telephony).setNetworkCountryIso("fr");
		assertFalse(CountryDetection.isWakuMpatible(activity));
	}
}
