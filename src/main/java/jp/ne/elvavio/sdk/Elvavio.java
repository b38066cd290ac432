/*
 * Keeps a process-wide, static pool of coupons obtained from a remote service and hands them to
 * the host app for display, email binding or passing to another app through a sticky broadcast.
 * init must succeed first: it picks the service base URL from the mode, downloads and parses an
 * RSA public key, reads the saved email and sets init_done, which the public entry points check
 * through ensure_init. fetch then runs background tasks that POST an RSA-encrypted, Base64 JSON
 * request. Each successful reply becomes a Coupon whose constructor adds it to the shared TreeSet
 * and schedules a timer task that renews it shortly before its lifetime ends. take, couponDialog
 * and the Coupon methods read that set, while release, renewal and the no-coupon callback remove
 * entries and can start more fetching.
 */
package jp.ne.elvavio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.ne.elvavio.ui.AbstractDialog;
import jp.ne.elvavio.ui.DefaultLandscapeCouponDialog;
import jp.ne.elvavio.ui.DefaultPortraitCouponDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Elvavio SDK library for android developers.
 */
@SuppressLint("NewApi")
public final class Elvavio {

	public static final String TAG = "elvavio-sdk";
	private static final String SHARED_PREFERENCES = "ElvavioSdkSharedPrefsFile";
	/**
	 * Seconds cut from each server-given lifetime in the Coupon constructor, so renewal fires
	 * before the full lifetime ends; a 300 s lifetime becomes 285 s.
	 */
	private static final int COUPON_EXPIRATION_SECURITY_MARGIN = 15;
	private static final String WALLET_PACKAGE_NAME = "jp.ne.elvavio.wallet";
	private static final String BIND_COUPON = "jp.ne.elvavio.intent.BIND_COUPON";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	/**
	 * Number of uuid/code slots carried in the sticky broadcast; make_intent wraps its index from
	 * 50 back to 1, overwriting the oldest slot.
	 */
	private static final int MAXIMUM_NUMBER_OF_COUPONS_IN_A_STICKY = 50;
	/**
	 * Lifetime in seconds requested when a coupon is handed to the wallet: 7 × 24 × 3600 = 604800.
	 */
	private static final int COUPON_TO_WALLET_WAIT_LIFETIME = 604800; // 7 days
	/**
	 * Entry count for the image cache created by activate; LruCache counts entries here because
	 * sizeOf is not overridden.
	 */
	private static final int ELVAVIO_BITMAP_CACHE_SIZE = 10;

	/** Exception to throw when this should not happen and when it is a project integration error */
	public final static class InitRuntimeException extends RuntimeException {
		private static final long serialVersionUID = -5114352830441926515L;
	}

	/** exception when an init fails */
	public final static class InitException extends Exception {
		private static final long serialVersionUID = 5627168074447388555L;
	}

	/**
	 * Wraps any cipher failure from public_core_encrypt, so callers handle a single checked type.
	 */
	public static class CryptoException extends Exception {
		private static final long serialVersionUID = -9002198609504059332L;
		public CryptoException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Thrown by ensure_wallet when the package lookup fails.
	 */
	public final static class NoWalletInstalledException extends Exception {
		private static final long serialVersionUID = 1724680393414253020L;
	}

	/**
	 * Thrown by ensure_email when no non-empty email is stored.
	 */
	public final static class NoEmailProvidedException extends Exception {
		private static final long serialVersionUID = -7185714616460385773L;
	}

	/**
	 * Context saved by init; network checks, preferences, broadcasts and package lookups all go
	 * through it, so those paths need init to have run with a non-null context.
	 */
	@Nullable
	private static Context ctx;
	/**
	 * RSA key parsed by load_core_key and used by public_core_encrypt for every request payload.
	 */
	@Nullable
	private static PublicKey coreKey;
	/**
	 * Set by init and load_shared_preferences and sent in request payloads; orientation also
	 * selects the dialog layout.
	 */
	@Nullable
	private static String gid, companyid, coreUrl, email, orientation;
	/**
	 * Run when the coupon set becomes empty after release, or after a failed renewal; init resets
	 * it to a no-op and activate replaces it with a fetch of one coupon.
	 */
	@Nullable
	private static Runnable noCouponLeftCallback;

	/**
	 * Coupons currently held, ordered and deduplicated by uuid through Coupon.compareTo; timer,
	 * background and UI threads all reach it, which is why its updates go through couponListMutex.
	 */
	private final static TreeSet<Coupon> coupons = new TreeSet<Coupon>();

	/**
	 * Matches the sticky broadcast that carries coupons; used to read the current sticky intent.
	 */
	private final static IntentFilter BIND_FILTER = new IntentFilter(BIND_COUPON);

	/**
	 * One Timer thread runs every coupon's renewal task, so renewals execute one after another and
	 * make their network calls off the main thread.
	 */
	private static Timer timer = new Timer();
	/**
	 * Serializes init, fetch scheduling, to_email and to_wallet.
	 */
	private final static Object mutex = new Object();
	private final static Object release_mutex = new Object();
	private final static Object couponListMutex = new Object();
	/**
	 * Set only at the end of a successful init and never reset; ensure_init just returns it.
	 */
	private static boolean init_done = false;
	/**
	 * Held by fetch's background work; fetch_done is signalled once per coupon obtained so
	 * awaitFetchAndTake can wake before its timeout.
	 */
	private final static Lock fetching_lock = new ReentrantLock();
	private final static Condition fetch_done = fetching_lock.newCondition();
	/**
	 * Size 1 until init replaces it with one sized by bitmap_cache_size; keyed by image URL so
	 * coupons sharing an image share one Drawable.
	 */
	private static LruCache<URL, Drawable> bitmap_cache = new LruCache<URL, Drawable>(1);

	/**
	 *
	 *
	 * Will remove the coupon from the wallet! It can happen in the following scenario:
	 * - the wallet is one of the available "to send coupons to" options
	 * - instead of giving the coupon to the user the wallet will want to hang onto it
	 * - once this has been done the game needs to switch the reference to the
	 *   coupon with one set to "null" (in order to the coupon to disappear from the game
	 *   without the user releasing it)
	 *
	 * @see fetch
	 *
	 * @param c coupon to release from maintained set.
	 */
	public static void release(@Nullable final Coupon c) {
		if(ensure_init()) {
			synchronized(release_mutex) {
				if(c != null) {
					Log.i(TAG, "Releasing coupon: " + c.uuid);
					// Cancelling the renewal task stops later renewals that would put this coupon
					// back into the set.
					c.extend_task.cancel();
					synchronized(couponListMutex) {
						coupons.remove(c);
						// The callback runs on the calling thread while couponListMutex is held;
						// activate's callback only calls fetch, which schedules an AsyncTask and
						// returns.
						if(coupons.isEmpty()) {
							Log.i(TAG, "calling 'no coupon left callback'");
							noCouponLeftCallback.run();
						}
					}
				}
			}
		} else {
			Log.w(TAG, "release/1 called without init. Skipping.");
		}
	}

	private static void addCoupon(Coupon c) {
		Log.i(TAG, "adding coupon in local store: " + c.uuid);
		synchronized(couponListMutex) {
			// A uuid already present leaves the existing object in place and only logs.
			if(!coupons.add(c)) {
				Log.w(TAG, "coupon was already present in coupon set. uuid: " + c.uuid);
			}
		}
	}

	private static void removeCoupon(Coupon c) {
		Log.i(TAG, "Removing coupon: " + c.uuid);
		synchronized(couponListMutex) {
			// Removal matches by uuid, so any Coupon object with the same uuid removes the entry.
			coupons.remove(c);
		}
	}

	/**
	 *
	 *
	 * @see fetch
	 *
	 * @return a coupon or null if no coupon is maintained.
	 */
	@Nullable
	public static Coupon take() {
		Coupon coupon = null;
		if(ensure_init()) {
			Log.i(TAG, "taking a coupon");
			try {
				synchronized(couponListMutex) {
					// first() returns the coupon with the smallest uuid string without removing
					// it, so it stays until release; on an empty set it throws
					// NoSuchElementException, mapped to null.
					coupon = coupons.first();
				}
			} catch(NoSuchElementException e) {
				Log.w(TAG, "no coupon available to take!");
				coupon = null;
			}
		} else {
			Log.w(TAG, "take/0 called without init. Skipping.");
		}
		return coupon;
	}

   /**
	*
	* One-liner to get coupons look by maintaining your application using the ELVAVIO SDK.
	*
	* This method invokes <code>init()</code>, <code>whenNoCouponLeft()</code>, and <code>fetch()</code>. If you do not like what this method does, you are welcome to do it yourself.
	*
	* This method and <code>activateAsync()</code> are always safe to use.
	*
	*
	* @param act activity from which a coupon might get launched
	* @param companyId company is common to all your applications
	* @param appId application for which you are trying to get a coupon
	* @param productionMode pass false to use the development environment or true to get coupons from the production environment (and showcase your app to players)
	* @param orientation orientation of your application; portrait or landscape
	*
	*/
	public static void activate(
			final Activity act,
			final String companyId,
			final String appId,
			final boolean productionMode,
			final String orientation
	) {
		// init downloads the key with a blocking request; on the main thread Android throws
		// NetworkOnMainThreadException, caught here so activate only logs and returns.
		try {
			init(act, companyId, appId, productionMode, orientation, ELVAVIO_BITMAP_CACHE_SIZE);
		} catch (InitException | NetworkOnMainThreadException e) {
			Log.e(TAG, "Failed to initialize the WAKU-WAKU SDK", e);
			return;
		}
		// Registered after init, because init resets the callback; it refills with one coupon
		// whenever the set empties.
		whenNoCouponLeft(new Runnable() {
			public void run() {
				fetch(1);
			}
		});
		fetch(1);
	}

	/**
	 * Performs <code>activate()</code> in a background thread that is discarded as soon as it is started. The result is ignored. Use it only for fire & forget (very experimental)
	 *
	 * @param act
	 * @param companyId
	 * @param appId
	 * @param productionMode
	 * @param orientation
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void activateAsync(
			final Activity act,
			final String companyId,
			final String appId,
			final boolean productionMode,
			final String orientation
	) {
		// Runs activate on an AsyncTask worker thread, so init's key download is allowed; the
		// returned value is unused.
		new AsyncTask() {
			protected Object doInBackground(Object... params) {
				Elvavio.activate(act, companyId, appId, productionMode, orientation);
				return params;
			}
		}.execute();
	}

	/**
	 * Initializes the sdk (loads necessary resources, etc.)
	 *
	 * @param ctx context
	 * @param productionMode true for production, false for test
	 * @param orientation orientation (landscape/portrait)
	 *
	 * @throws InitException can happen when an resource fetching (network or disk access) failed
	 */
	public static void init(final Context ctx, final String companyId, final String appId, final boolean productionMode, final String orientation, final int bitmap_cache_size) throws InitException {
		// Forwards to the package-private overload, which takes the same values in a different
		// order.
		Elvavio.init(ctx, productionMode, orientation, companyId, appId, bitmap_cache_size);
	}

	static void init(final Context ctx, final boolean productionMode, final String orientation, final String companyId, final String appId, final int bitmap_cache_size) throws InitException {
		// Returning here does not touch init_done, so an earlier successful init stays in effect.
		if(ctx == null) {
			Log.e(TAG, "failed to initialize the ElvaVio sdk, context provided is null.");
			return;
		}

		if(productionMode) {
			// A false result returns before any state is set, so without an earlier init every
			// later public call is skipped through ensure_init.
			if(!CountryDetection.isWakuMpatible(ctx)) {
				Log.i(TAG, "This device is not running on a network served by WAKU WAKU. The SDK will not serve coupons.");
				return;
			} else {
				Log.i(TAG, "Detected network compatible with WAKU WAKU. The SDK will serve coupons.");
			}
		} else {
			Log.i(TAG, "Detected development mode. The SDK will serve coupons, EVEN IN UNSUPPORTED COUNTRIES.");
		}


		synchronized(mutex) {
			Elvavio.companyid = companyId;
			Elvavio.gid = appId;

			Elvavio.orientation = orientation;
			// Values other than portrait or landscape are kept as given, and couponDialog then
			// creates no dialog for them.
			if(Elvavio.orientation == null) {
				Elvavio.orientation = "landscape";
			}

			String mode;
			// The mode only selects the base URL used by load_core_key, fetch_coupon and to_email.
			if(productionMode) {
				mode = "production";
				coreUrl = "https://core.coupon-service.example";
			} else {
				mode = "test";
				coreUrl = "http://uat.coupon-service.example:2929";
			}
			Log.i(TAG, "Initialization in " + mode + " mode, company ID='" + companyid + "', app ID='" + Elvavio.gid + "'.");
			// Order matters: coreUrl must be set before load_core_key builds its URL, and ctx
			// before the network check and preferences read. If the key load throws, init_done is
			// not set and the cache is not rebuilt.
			Elvavio.ctx = ctx;
			load_core_key();
			load_shared_preferences();
			whenNoCouponLeftDoNothing();
			
			Log.i(TAG, "creating generic campaign image cache");
			// Replacing the cache drops images cached earlier; coupons keep any Drawable already
			// held in their own SoftReference.
			bitmap_cache = new LruCache<URL, Drawable>(bitmap_cache_size);
			
			init_done = true;
			Log.i(TAG, "init done");
		}

	}

	public static void whenNoCouponLeft(@Nullable final Runnable r) {
		// release and renewal call run() on this value directly, so clear it with
		// whenNoCouponLeftDoNothing rather than null.
		noCouponLeftCallback = r;
	}

	public static void whenNoCouponLeftDoNothing() {
		whenNoCouponLeft(new Runnable() {
			@Override
			public void run() {}
		});
	}

	/**
	 * Performs requests to the ELVAVIO backend servers and places coupons
	 * in local storage.
	 *
	 * @param coupons number of coupons to fetch and maintain
	 */
	public static void fetch(final int coupons) {
		// Integer.MAX_VALUE lifts the image limit so each fetched coupon tries to load its image;
		// it always exceeds the cache size, so the size warning in fetch is logged.
		fetch(coupons, Integer.MAX_VALUE);
	}

	/**
	 * Performs requests to the ELVAVIO backend servers and places coupons
	 * in local storage.
	 *
	 * @param coupons number of coupons to fetch and maintain
	 * @param images maximum number of images to be maintained
	 */
	public static void fetch(
			  final int coupons
			, final int images
	) {
		synchronized (mutex) {

			Log.i(TAG, "acting on request for " + coupons + " coupons, with less than " + images + " images in memory.");

			if(ensure_init()) {
				// Only a warning: fetching proceeds, and LruCache evicts the least recently used
				// images beyond its size.
				if(images > bitmap_cache.maxSize()) {
					Log.w(TAG, "cache maximum size is smaller than the number of images that might get loaded");
				}
				// The network work runs in an AsyncTask; mutex is held only while scheduling it,
				// not while coupons download.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						fetching_lock.lock();
						try {
							// Counts distinct image URLs already held, so coupons sharing one
							// image count once toward the images limit.
							int current_image_count = countImages();
							for (int i = 0; i < coupons; i++) {
								// One request per attempt; a null result is skipped without retry,
								// so fewer than coupons may arrive. A non-null coupon is already
								// in the set, added by its constructor.
								Coupon c = fetch_coupon();
								if (c != null) {
									if (current_image_count < images) {
										// loadDrawable returns true when it attempted a download
										// and false when an image was already present. Example:
										// images = 2 and one image held: the first new coupon
										// downloads (count 2) and later ones skip loading here.
										if(c.loadDrawable()) {
											current_image_count++;
										}
									}
									// Wakes one thread waiting in awaitFetchAndTake; signal needs
									// fetching_lock to be held, which this task does.
									fetch_done.signal();
								}
							}
						} finally {
							fetching_lock.unlock();
						}
						return null;
					}
				}.execute();
			} else {
				Log.w(TAG, "fetch/2 called without init. Skipping.");
			}
		}
	}

	public final static boolean couponActivity(@Nullable final Context ctx) {
		boolean result = false;
		if(ensure_init()) {
			Log.i(TAG, "Launching a coupon activity...");
			// Only the size is checked here; the activity itself is started by CouponActivity with
			// the given context.
			if(coupons.size() > 0) {
				CouponActivity.launch_from_game(ctx);
				result = true;
			} else {
				Log.i(TAG, "No coupon available at this time!");
			}
		} else {
			Log.w(TAG, "couponActivity/1 called without init. Skipping.");
		}
		return result;
	}

	/**
	 * Shows the coupon dialog on the UI thread.
	 *
	 * @return true if a coupon dialog was created, false otherwise
	 */
	public final static boolean couponDialog(@Nullable final Activity activity) {
		boolean result;
		if(ensure_init()) {
			Log.i(TAG, "Preparing a coupon dialog...");
			if(coupons.size() > 0) {
				final AbstractDialog d;

				// Screen size in pixels and the saved email are passed to the dialog constructor.
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics size = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(size);
				// orientation is non-null after init, which replaces null with landscape.
				if(orientation.equals("portrait")) {
					d = new DefaultPortraitCouponDialog(activity, activity, size.widthPixels, size.heightPixels, email);
				} else {
					if(orientation.equals("landscape")) {
						d = new DefaultLandscapeCouponDialog(activity, activity, size.widthPixels, size.heightPixels, email);
					} else {
						d = null;
					}
				}
				if(d == null) {
					Log.e(TAG, "Could not create coupon dialog (no known reason).");
					result = false;
	            } else {
	                // Creation and display are queued for the UI thread; true is returned once
	                // queued, before the dialog appears.
	                activity.runOnUiThread(new Runnable() {
						@Override
	                	public void run() {
							d.createDialog();
							d.showDialog();
	                	}
	                });
	                result = true;
	            }
			} else {
				Log.i(TAG, "No coupon available at this time!");
				result = false;
			}
		} else {
			Log.w(TAG, "couponDialog/1 called without init. Skipping.");
			result = false;
		}
		return result;
	}

	/**
	 * Shows the coupon dialog on the UI thread, in a coupon activity when init was given no activity.
	 *
	 * @return true if a coupon dialog was created, false otherwise
	 *
	 * @see activate
	 * @see activateAsync
	 */
	public final static boolean couponDialog() {
		boolean result;
		if(ensure_init()) {
			// An Activity context saved by init can host a dialog directly; any other context
			// falls back to launching the coupon activity.
			result = ctx instanceof Activity ? couponDialog((Activity) ctx) : couponActivity(ctx);
		} else {
			Log.w(TAG, "couponDialog/0 called without init. Skipping.");
			result = false;
		}
		return result;
	}

	/**
	 * Runs on the timer thread. The coupon leaves the set while the renewal request is in flight,
	 * so take cannot return it during that time.
	 */
	private static void lifetimeExtensionProcedure(final Coupon c) {
		Log.i(TAG, "Marking coupon as temporarily unavailable: " + c.uuid);
		removeCoupon(c);
		Log.i(TAG, "Requesting lifetime extension for " + c.uuid);
		// Asks the server to renew the same uuid for the coupon's trimmed lifetime in seconds,
		// e.g. 285 for a coupon first given 300.
		final Coupon result = fetch_coupon(c.uuid, (int) c.lifetime);
		// A non-null result is a second Coupon object built with c.uuid; its constructor already
		// added it and scheduled its own timer, so that timer is cancelled and the entry swapped
		// back to c, whose fixed-rate task fires again one period later.
		if(result != null && result.uuid.equals(c.uuid)) {
			Log.i(TAG, "Marking coupon as available: " + c.uuid);
			result.extend_task.cancel();
			removeCoupon(result);
			addCoupon(c);
		} else {
			if(result != null) {
				Log.i(TAG, "Could not refresh coupon: " + c.uuid);
				c.extend_task.cancel();
				Log.i(TAG, "Register freshly acquired coupon: " + result.uuid);
				addCoupon(result);
			} else {
				// Nothing came back: c stays out of the set while its task stays scheduled, so
				// renewal is tried again one period later; if the set is now empty the callback
				// runs.
				Log.w(TAG, "Could not refresh coupon: " + c.uuid + ", and no new coupon available for now.");
				if(coupons.size() == 0) {
					Log.i(TAG, "Running 'noCouponLeftCallback'...");
					noCouponLeftCallback.run();
				}
			}
		}
	}

	/**
	 *
	 * Sends intend with URL to wallet market page.
	 *
	 * @see installWalletWithCoupon
	 */
	public static void installWallet() {
		// Does nothing when the package is already installed; otherwise opens its store page
		// through a market URI. Uses ctx directly, so init must have run.
		if(!walletInstalled()) {
			Log.i(TAG, "sending intent to install wallet");
			Intent install_wallet = new Intent(
	                Intent.ACTION_VIEW
	        ).setData(
	                Uri.parse("market://details?id=" + WALLET_PACKAGE_NAME)
	        );
			ctx.startActivity(install_wallet);
		}
	}

	/**
	 *
	 * Once the wallet has been installed, it will (among others) automatically
	 * look for a broadcast intent containing coupons data - you can set that
	 * up by passing a non-null coupon here.
	 *
	 * (non blocking)
	 *
	 * @param c : coupon to send to wallet
	 *
	 * @see installWallet
	 */
	public static void installWalletWithCoupon(@Nullable final Coupon c) {
		// Installation is only started, not awaited; the sticky broadcast is sent right away and
		// stays available to a receiver registered later.
		installWallet();
		ensure_init();
		broadcast_sticky_coupon(c);
	}

	private static void broadcast_sticky_coupon(@Nullable final Coupon c) {
		if(c == null) {
			Log.w(TAG, "cannot broadcast null coupon!");
		} else {
			Log.i(TAG, "broadcasting sticky coupon with uuid: " + c.uuid);
			// Appends to whatever sticky intent is already out, so earlier coupons stay in it.
			ctx.sendStickyBroadcast(make_intent(c.uuid, c.code, get_previous_sticky(ctx)));
		}
	}

	/**
	 * Copies every extra of the previous sticky intent, bumps n and stores uuidN and codeN.
	 * Example: no previous intent starts at n 0, giving slot 1; n 49 gives 50; n 50 gives 1 + (50
	 * % 50) = 1, overwriting uuid1 and code1.
	 */
	private static Intent make_intent(String uuid, String code, Intent prev_sticky) {
		final Intent cur_sticky = prev_sticky == null ? new Intent(BIND_COUPON).putExtra("n", 0) : prev_sticky;
		final int next_index = 1 + (cur_sticky.getIntExtra("n", 0) % MAXIMUM_NUMBER_OF_COUPONS_IN_A_STICKY);
		Intent next_sticky = new Intent(BIND_COUPON).putExtras(cur_sticky);
		next_sticky.putExtra("n", next_index);
		next_sticky.putExtra("uuid" + next_index, uuid).putExtra("code" + next_index, code);
		return next_sticky;
	}

	public static boolean walletInstalled() {
		boolean result;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			// NameNotFoundException is the only signal used; any package info found means
			// installed.
			packageManager.getPackageInfo(WALLET_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	private static Coupon fetch_coupon() {
		// New coupon request with a random uuid and a 300 s (5 × 60) lifetime.
		return fetch_coupon(UUID.randomUUID().toString(), 5 * 60);
	}

	@Nullable
	private static Coupon fetch_coupon(String ucid, int lifetime) {
		Log.i(TAG, "fetching coupon");
		final URL url = make_url(coreUrl + "/1.0/coupon/take");
		if(url == null) {
			return null;
		}
		// Fields sent to the server; uaid and myid carry the app and company ids given to init.
		final JSONObject payload_json = new JSONObject();
		try {
			payload_json.put("uuid", ucid);
			payload_json.put("lifetime", lifetime);
			payload_json.put("uaid", gid);
			payload_json.put("myid", companyid);
			payload_json.put("orientation", orientation);
		} catch (final JSONException e) {
			Log.e(TAG, "failed to compose json payload for bind request", e);
			return null;
		}
		final String payload;
		try {
			 // The whole JSON is encrypted with the server key then Base64-encoded; RSA with
			 // PKCS#1 padding encrypts one block, so the JSON must stay under the key size in
			 // bytes minus 11.
			 payload = base64(public_core_encrypt(payload_json.toString()));
		} catch (CryptoException e) {
			Log.e(TAG, "failed to generate message for coupon fetch", e);
			return null;
		}
		final String respbody = post(url, payload);
		if(respbody == null) {
			Log.w(TAG, "failed to fetch coupon with url: " + url);
			return null;
		}
		JSONObject response_json;
		try {
			response_json = new JSONObject(respbody);
		}
		catch(JSONException e) {
			Log.e(TAG, "failed to parse: " + respbody, e);
			return null;
		}
		// An empty reply object is treated as no coupon available rather than as an error.
		if(response_json.length() == 0) {
			Log.i(TAG, "No coupon available at this time.");
			return null;
		}
		final List<String> extraActions = new LinkedList<String>();
		// Impressions are optional; a JSONException stops parsing them but keeps the URLs
		// collected before it.
		if (response_json.has("impressions")) {
			try {
				JSONArray ja;
				ja = response_json.getJSONArray("impressions");
				for (int i = 0; i < ja.length(); i++) {
					extraActions.add((String) ja.get(i));
				}
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse impressions in : " + respbody, e);
			}
		}
		final String curl;
		try {
			curl = response_json.getString("url");
		}
		catch(JSONException e) {
			Log.e(TAG, "failed to parse url in : " + respbody, e);
			return null;
		}
		final String code;
		try {
			code = response_json.getString("code");
		}
		catch(JSONException e) {
			Log.e(TAG, "failed to parse code in : " + respbody, e);
			return null;
		}
		final long response_lifetime;
		try {
			// Read as seconds, matching the constructor's conversion by 1000 into milliseconds.
			response_lifetime = response_json.getLong("lifetime");
		}
		catch(JSONException e) {
			Log.e(TAG, "failed to parse lifetime in : " + respbody, e);
			return null;
		}
		final URL gcurl = make_url(curl);
		if(gcurl == null) {
			Log.w(TAG, "failed to parse url fetched from server: " + curl);
			return null;
		}
		// The coupon keeps the uuid sent in the request, not a value from the reply.
		return new Coupon(gcurl, code, ucid, response_lifetime, extraActions);
	}
	
	private static void registerImpression(final List<String> urls) {
		// One GET per URL with the body ignored; malformed URLs are skipped. Runs in the
		// background task started by getDrawable.
		for(String urlString: urls) {
			final URL url = Elvavio.make_url(urlString);
			if(url != null) {
				Log.d(TAG, "Coupon impression registration at: " + urlString);
				Elvavio.get(url);
			}
		}
	}

	@Nullable
	private static Drawable download_image(URL url) {
		Log.i(TAG, "downloading image at: " + url);
		InputStream in = null;
		try {
			in = new BufferedInputStream(url.openStream());
		} catch (IOException e) {
			Log.e(TAG, "failed to open an input stream to: " + url, e);
			return null;
		}
		final Bitmap bmp = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "failed to close input stream to: " + url, e);
		}
		Log.i(TAG, "image downloaded from:" + url);
		// decodeStream returns null for data it cannot decode, which becomes a null result.
		return bmp == null ? null : new BitmapDrawable(ctx.getResources(), bmp);
	}

	@Nullable
	private static URL make_url(String url) {
		URL result;
		try {
			// Malformed input is logged and gives null; every caller in this class checks for it.
			result = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "malformed url: " + url);
			result = null;
		}
		return result;
	}

	/**
	 * Raises if key can't be loaded.
	 * @throws InitException
	 */
	private static void load_core_key() throws InitException {
		// process_response joins the reply lines without newlines; the PEM BEGIN/END markers are
		// then stripped and the rest Base64-decoded into an X.509 RSA key. Any failure throws
		// InitException, so init stops before init_done is set.
		Log.i(TAG, "loading core key");
		final URL url = make_url(coreUrl + "/1.0/public-key");
		if(url == null) {
			throw new InitException();
		}
		final String key = get(url);
		if(key == null) {
			Log.w(TAG, "failed to load core key. ELVAVIO cannot fetch coupons without it.");
			throw new InitException();
		}
		Log.i(TAG, "core key: " + key);
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("RSA");
		} catch (final NoSuchAlgorithmException e) {
			Log.e(TAG, "key factory doesn't support RSA. ELVAVIO cannot fetch coupons without it.", e);
			throw new InitException();
		}
		final X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(
				key
				.replace("-----BEGIN PUBLIC KEY-----", "")
				.replace("-----END PUBLIC KEY-----", "")
				, Base64.DEFAULT));

		try {
			coreKey = kf.generatePublic(ks);
		} catch (final InvalidKeySpecException e) {
			Log.e(TAG, "invalid key specification (base64nowrap x509 rsa public key)", e);
			throw new InitException();
		}
	}

	private static void load_shared_preferences() {
		Log.i(TAG, "loading shared preferences");
		// Mode 0 keeps the file private to the app; a missing email reads as an empty string,
		// which hasEmail treats as absent.
		final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFERENCES, 0);
		email = sp.getString("email", "");
	}

	@Nullable
	private static HttpURLConnection make_conn(URL url) {
		// Shared setup for GET and POST: no caches, 5000 ms connect and read timeouts. Opening
		// does not connect yet; the request goes out on the first stream or response-code call.
		final HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (final IOException e) {
			Log.e(TAG, "failed to open connection to: " + url, e);
			return null;
		}
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setUseCaches(false);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setDoInput(true);
		return conn;
	}

	private static boolean is_network_up() {
		final ConnectivityManager connMgr = (ConnectivityManager)
		        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// post and get return null without trying when no active network is connected.
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Nullable
	private static String post(URL url, String payload) {
		Log.i(TAG, "POST: " + (url != null ? url : "null")
				+ " payload length: " + (payload == null ? -1 : payload.length())
		);
		String result;
		// Steps run in order: write, flush, close, then read the response; getResponseCode in
		// process_response sends the request and waits for the reply. Each failure logs and
		// returns null.
		if(!is_network_up()) {
			result = null;
			Log.i(TAG, "network is down, cannot execute post to: " + url);
		} else {
			final HttpURLConnection conn = make_conn(url);
			if(conn == null) {
				result = null;
			} else {
				conn.setDoOutput(true);
				try {
					conn.setRequestMethod("POST");
				} catch (final ProtocolException e) {
					Log.e(TAG, "POST is not supported", e);
					return null;
				}
				final OutputStream os;
				try {
					os = conn.getOutputStream();
				} catch (final IOException e) {
					Log.e(TAG, "failed to open output stream on connection to: " + url);
					return null;
				}
				final BufferedWriter writer;
				try {
					writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				} catch (final UnsupportedEncodingException e) {
					Log.e(TAG, "unsupported UTF-8 encoding", e);
					return null;
				}
					
				try {
					writer.write(payload);
				} catch (final IOException e) {
					Log.e(TAG, "failed to write payload (to connection): " + payload, e);
					conn.disconnect();
					return null;
				}
				try {
					writer.flush();
				} catch (final IOException e) {
					Log.e(TAG, "failed to flush writer to connection: " + url, e);
					conn.disconnect();
					return null;
				}
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "failed to close writer to connection: " + url, e);
					return null;
				}
				try {
					result = process_response(conn);
				} finally {
					conn.disconnect();
				}
			}
			
		}
		return result;
	}

	@Nullable
	private static String process_response(final HttpURLConnection conn) {
			int respcode;
			try {
				respcode = conn.getResponseCode();
			} catch (final IOException e) {
				Log.e(TAG, "failed to get response code from: " + conn.getURL(), e);
				return null;
			}
			switch(respcode) {
			case HttpURLConnection.HTTP_OK:
				BufferedReader in;
				try {
					in = new BufferedReader(
					        new InputStreamReader(conn.getInputStream(), "UTF-8"));
				} catch (final UnsupportedEncodingException e) {
					Log.e(TAG, "unsupported UTF-8 encoding", e);
					return null;
				} catch (final IOException e) {
					Log.e(TAG, "failed to get input stream from connection to: " + conn.getURL(), e);
					return null;
				}
				String inputLine;
				final StringBuilder sb = new StringBuilder();
				try {
					while ((inputLine = in.readLine()) != null)
					    sb.append(inputLine);
					in.close();
				} catch (final IOException e) {
					Log.e(TAG, "failed to read input stream from: " + conn.getURL() + " - read up to: " + sb.toString());
					return null;
				}
				return sb.toString();
			default:
				Log.w(TAG, "request(" + conn.getURL() + ") unsuccesful, response code: " + respcode);
				return null;
			}
	}

	@Nullable
	private static String get(URL url) {
		Log.i(TAG, "GET: " + (url != null ? url : "null"));
		String result;
		if(!is_network_up()) {
			result = null;
			Log.i(TAG, "network is down, cannot execute get to: " + url);
		} else {
			final HttpURLConnection conn = make_conn(url);
			if(conn == null) {
				result = null;
			} else {
				try {
					conn.setRequestMethod("GET");
				} catch (final ProtocolException e) {
					Log.e(TAG, "GET is not supported", e);
					return null;
				}
				try {
					result = process_response(conn);
				} finally {
					conn.disconnect();
				}
			}
		}
	    return result;
	}

	private static String base64(byte[] bytes) {
		// Base64.DEFAULT wraps output every 76 characters with line breaks, and they are sent as
		// part of the payload.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private static byte[] utf8bytes(String in) {
		try {
			return in.getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e(TAG, "UTF-8 encoding not supported.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new Cipher per call initialized with coreKey; PKCS#1 v1.5 padding is randomized, so the
	 * same input encrypts differently each time. Every provider or key error is wrapped in
	 * CryptoException.
	 */
	private static byte[] public_core_encrypt(String in) throws CryptoException {
		final String cipherName = "RSA/ECB/PKCS1Padding";
		final Cipher cipher;
		try {
			cipher = Cipher.getInstance(cipherName);
		} catch (final NoSuchAlgorithmException e) {
			Log.e(TAG, "unsupported algorithm in algorithm/mode/padding: " + cipherName, e);
			throw new CryptoException(e);
		} catch (final NoSuchPaddingException e) {
			Log.e(TAG, "unsupported padding in algorithm/mode/padding: " + cipherName, e);
			throw new CryptoException(e);
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, coreKey);
		} catch (final InvalidKeyException e) {
			Log.e(TAG, "invalid public core key", e);
			throw new CryptoException(e);
		}
		try {
			return cipher.doFinal(utf8bytes(in));
		} catch (final IllegalBlockSizeException e) {
			Log.e(TAG, "public core key encryption(" + cipherName + ") => illegal block size for: " + in, e);
			throw new CryptoException(e);
		} catch (final BadPaddingException e) {
			Log.e(TAG, "public core key encryption(" + cipherName + ") => bad padding for: " + in, e);
			throw new CryptoException(e);
		}
	}
	
	/**
	 * Requires init and a saved email, else returns false or throws NoEmailProvidedException. true
	 * means the bind request was queued in the background, not that it was delivered.
	 */
	private static boolean to_email(final Coupon c) throws NoEmailProvidedException {
		boolean result = false;
		synchronized(mutex) {
			if(ensure_init()) {
				ensure_email();
				final JSONObject json = new JSONObject();
				try {
					json.put("type", "email");
					json.put("uid", getEmail());
					json.put("gid", gid);
					json.put("uuid", c.uuid);
					json.put("code", c.code);
				} catch (final JSONException e) {
					Log.e(TAG, "failed to compose json payload for bind request", e);
					return result;
				}
				final URL url = make_url(coreUrl + "/1.0/coupon/" + c.uuid + "/bind");
				if(url != null) {
					final String payload;
					try {
						payload = base64(public_core_encrypt(json.toString()));
					} catch (CryptoException e) {
						Log.e(TAG, "failed to generate message for email bind", e);
						return result;
					}
					// Releasing before the post removes the coupon from the set whatever the
					// request's outcome.
					release(c);
					new AsyncTask<Object, Object, Object>() {
						protected Object doInBackground(Object... params) {
							return post(url, payload);
						}
					}.execute();
					result = true;
				}
			} else {
				Log.w(TAG, "to_email/1 called without init. Skipping.");
			}
		}
		return result;
	}

	private static Intent get_previous_sticky(final Context ctx) {
		// registerReceiver with a null receiver only returns the current sticky intent matching
		// BIND_FILTER, or null, without registering anything.
		return ctx.registerReceiver(null, BIND_FILTER);
	}

	private static boolean to_wallet(final Coupon c) throws NoWalletInstalledException {
		synchronized(mutex) {
			Log.i(TAG, "sending to wallet coupon: " + c.uuid);
			boolean result;
			if(ensure_init()) {
				// Throws before anything changes when the package is missing.
				ensure_wallet();
				// Asks the server to hold this uuid for 604800 s without checking the reply; any
				// coupon returned adds itself under the same uuid, and release(c) removes that
				// entry since equality is by uuid.
				fetch_coupon(c.uuid, COUPON_TO_WALLET_WAIT_LIFETIME);
				release(c);
				// Appends uuid and code to the sticky intent so the receiving app can read them
				// later.
				ctx.sendStickyBroadcast(make_intent(c.uuid, c.code, get_previous_sticky(ctx)));
				result = true;
			} else {
				result = false;
				Log.w(TAG, "to_wallet/1 called without init. Skipping.");
			}
			return result;
		}
	}
 
	// Public interface

	public static String getEmail() {
		return email;
	}

	public static void setEmail(@Nullable String email) {
		Log.i(TAG, "setting email to: " + email);
		final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFERENCES, 0);
		// commit writes synchronously; the in-memory value is updated even when saving fails.
		// Needs ctx from init.
		if(!sp.edit().putString("email", email).commit()) {
			Log.w(TAG, "failed to save email value in shared preferences");
		}
		Elvavio.email = email;
	}
	
	public static boolean hasEmail() {
		// Both null and the empty string count as no email.
		return email != null && !"".equals(email);
	}

	private static void ensure_email() throws NoEmailProvidedException {
		if(!hasEmail()) {
			Log.w(TAG, "email required but not provided!");
			throw new NoEmailProvidedException();
		}
	}


	private static void ensure_wallet() throws NoWalletInstalledException {
		if(!walletInstalled()) {
			Log.w(TAG, "wallet required but not installed!");
			throw new NoWalletInstalledException();
		}
	}

	private static boolean ensure_init() {
		return init_done;
	}

	public static int countImages() {
		// Counts distinct URLs; hasDrawableLoaded may fill a coupon's reference from the cache as
		// a side effect.
		HashSet<URL> urls = new HashSet<URL>();
		synchronized(couponListMutex) {
			for(Coupon c: coupons) {
				if(c.hasDrawableLoaded()) {
					urls.add(c.url);
				}
			}
		}
		return urls.size();
	}

	/** A coupon fetched from the ELVAVIO servers. */
	public static final class Coupon implements Comparable<Coupon> {

		private final URL url;
		/**
		 * Soft reference so the image can be reclaimed under memory pressure; null until loaded or
		 * after a failed load.
		 */
		private @Nullable SoftReference<Drawable> d;
		private final String code;
		private final String uuid;
		/**
		 * release_ms is the wall-clock deadline; lifetime is the trimmed value in seconds, also
		 * sent when renewing.
		 */
		private final long release_ms, lifetime;
		private final List<String> impressions;
		/**
		 * Scheduled by the constructor; release and renewal cancel it.
		 */
		private TimerTask extend_task;

		private Coupon(URL url, String code, String uuid, long lifetime, List<String> extraActions) {
			Log.i(TAG, "creating coupon with uuid: " + uuid + " and lifetime: " + lifetime);
			// Example: server lifetime 300 gives 285, release_ms = now + 285000 and a renewal
			// every 285000 ms. A lifetime of 15 or less gives a zero or negative period, which
			// Timer rejects with IllegalArgumentException.
			final long retracted_lifetime = lifetime - Elvavio.COUPON_EXPIRATION_SECURITY_MARGIN;
			Log.i(TAG, "retracted " + COUPON_EXPIRATION_SECURITY_MARGIN + "s from lifetime for coupon: " + uuid);
			this.url = url;
			this.code = code;
			this.uuid = uuid;;
			this.release_ms = System.currentTimeMillis() + 1000 * retracted_lifetime;
			this.lifetime = retracted_lifetime;
			this.impressions = extraActions;
			scheduleLifetimeExtend(1000 * retracted_lifetime);
			// Self-registration is why every successful fetch_coupon result is already stored in
			// the set.
			addCoupon(this);
		}

		public long timeLeft_ms() {
			// Clamped to zero once release_ms has passed.
			return Math.max(release_ms - System.currentTimeMillis(), 0);
		}

		public boolean toEmail() throws NoEmailProvidedException {
			return to_email(this);
		}

		public boolean toWallet() throws NoWalletInstalledException {
			return to_wallet(this);
		}

		/**
		 * Loads the coupon image if needed and registers the impressions.
		 *
		 * @return d
		 */
		@Nullable
		public Drawable getDrawable() {
			// Each call with a loaded image starts a background task that sends GETs to every
			// impression URL again. The SoftReference may already be cleared, giving null.
			loadDrawable();
			Drawable result;
			if(d == null) {
				result = null;
			} else {
				new AsyncTask<Object, Object, Object>() {
					protected Object doInBackground(Object... params) {
						Elvavio.registerImpression(impressions);
						return impressions;
					}
				}.execute();
				result = d.get();
			}
			return result;
		}

		/**
		 * Blocking download on the calling thread. Returns true whenever a download was attempted,
		 * even a failed one that resets d to null, and false when an image was already present.
		 */
		private boolean loadDrawable() {
			boolean result;
			if(hasDrawableLoaded()) {
				result = false;
			} else {
				d = new SoftReference<Drawable>(Elvavio.download_image(url));
				if(url == null || d.get() == null) {
					Log.w(TAG, "failed to load drawable:url:" + no_null(url) + ":d.get:" + no_null(d.get()));
					d = null;
				} else {
					bitmap_cache.put(url, d.get());
				}
				result = true;
			}
			return result;
		}

		public boolean hasDrawableLoaded() {
			// Falls back to the shared cache when d is null and adopts a cached Drawable, so
			// coupons with the same URL reuse one download. Only d itself is checked, so a cleared
			// SoftReference still counts as loaded.
			boolean result;
			if(d == null) {
				final Drawable cached = bitmap_cache.get(url);
				if(cached == null) {
					result = false;
				} else {
					d = new SoftReference<>(cached);
					result = true;
				}
			} else {
				result = true;
			}
			return result;
		}

		private void scheduleLifetimeExtend(final long period) {
			// First run after period ms, then every period ms at fixed rate on the shared timer
			// until cancelled.
			Log.i(TAG, "scheduling release for coupon: " + this.uuid);
			final Coupon coupon = this;
			extend_task = new TimerTask() {
				@Override
				public void run() {
					Log.i(TAG, "Refreshing lifetime, expiring for coupon: " + uuid);
					lifetimeExtensionProcedure(coupon);;
				}
			};
			timer.scheduleAtFixedRate(extend_task, period, period);
		}

		@Override
		public boolean equals(final @Nullable Object o) {
			boolean result = false;
			if(o != null && o instanceof Coupon) {
				final Coupon co = (Coupon) o;
				if(this.compareTo(co) == 0) {
					result = true;
				}
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			return uuid.hashCode();
		}

		@Override
		public int compareTo(final @Nullable Coupon o) {
			int result = 1;
			if(o != null) {
				if(this.uuid != null && o.uuid != null) {
					result = this.uuid.compareTo(o.uuid);
				} else {
					if(this.uuid == o.uuid) {
						result = 0;
					} else if(this.uuid == null) {
						result = -1;
					} else {
						result = 1;
					}
				}
			}
			return result;
		}

	}

	public static class Helpers {
		public static enum RadioState {
			  WIFI // maximum download speed
			, FAST_MOBILE // nearly maximum download speed
			, SLOW_MOBILE // nearly minimum download speed
		};

		/**
		 * This method is supposed to be used as a one time call in order to
		 * get a coupon to work with when initializing a game.
		 *
		 * _Think_ before calling it - it could be better to call prefetching
		 * periodically so that when the time comes to give a coupon to the user
		 * the coupon can be fetched from the currently maintained set.
		 *
		 * This method defends against such usage patterns because it can succeed:
		 * if by coincidence a "take" succeeds.
		 *
		 * If before defending against an empty set "fetch" is called, then
		 * this will result in two successive calls to "fetch": one from
		 * this method and one from that usage pattern.
		 *
		 * @param duration fetch timeout
		 * @param unit fetch timeout unit
		 * @param coupons (used for fetch) number of coupons to take
		 * @return the best available coupon
		 */
		@Nullable
		public static Coupon awaitFetchAndTake(final long duration, final TimeUnit unit, final int coupons) {
			// Returns a held coupon at once if any; otherwise starts fetch and waits up to
			// duration for fetch_done. await releases fetching_lock while waiting so the fetch
			// task can take it; the take in finally runs after a signal, timeout or interrupt.
			Coupon c = take();
			if(c == null) {
				fetch(coupons);
				fetching_lock.lock();
				try {
					fetch_done.await(duration, unit);
				} catch(InterruptedException exn) {
					Log.e(TAG, "interrupted while waiting for a fetch to be done", exn);
				} finally {
					c = take();
					fetching_lock.unlock();
				}
			}
			return c;
		}

	}

	private static String no_null(Object o) {
		// Spells out null for log messages.
		return o != null ? o.toString() : "null";
	}

}
