/*
 * Checks the app's market license and answers isLicensed queries from a cached policy plus a live
 * check. The constructor decides whether licensing applies by testing for the CHECK_LICENSE
 * permission. When it does, the constructor seeds the licensed flag from the stored policy and
 * starts a LicenseChecker. The inner callback then updates that flag, a persisted failure counter
 * and a ConditionVariable that isLicensed waits on. Denials and application errors below the
 * failure threshold schedule a recheck through a Handler that calls Refresh; at the threshold a
 * denial notifies observers.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public class AmlLicenseContoller implements ILicenseCtrlActions {
	// Base64 RSA Public License key from the developer console
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuBtIqVc9lpXVmOsNvw1vBqUKo3ytC7Rp0JUmBj8LsGew8mmkJ7c7RnrpmU2RmsfKtMbBqFLsWCOtwxzPLF3xelgSk8ZBRk5LoMjritWf1Qls6Ce7LM9HX7iAQTYZAqL9I9tdcQ39Wp3dnPtqJ3GVaqzK5oYfRXN1SB70b2+xZMO6oR6cfBsEaGLpAEJf36/lqlEnAj8Vs/juiKR/+E2aiSMVIysFMKSd6RFOBtN2d2s9pct87rDjaZdZoJFskGJe9MhuF21+l4qW72QlkVOSblU82fgD8gGCvvpUEfUDgYNx9dz3rKxxsq6IfGrKJIwvw9w+EPX+jFqhvyK16j/GKQIDAQAB";

	// Generate 20 random bytes, and put them here.
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Created only when licensing applies and left null otherwise, which shutDown checks for.
	 */
	private LicenseChecker licenseChecker = null;

	private AmlLicenseCheckerCallback licenseCheckerCallback = null;
	/*
	 * Defaults to true; set from the cached policy in the constructor and
	 * updated by the license checker callback.
	 */
	private boolean licensed = true;

	/**
	 * Receives check results from the LicenseChecker and also acts as the observable that tells
	 * IAmlLicenceObserver instances about a final denial.
	 */
	private class AmlLicenseCheckerCallback implements LicenseCheckerCallback,
			IObservable<IAmlLicenceObserver> {
		protected SyncObservableDelegate<IAmlLicenceObserver> m_observableAdapter = new SyncObservableDelegate<IAmlLicenceObserver>();

		@Override
		public void allow() {
			licensed = true;
			// A success resets the persisted failure counter, so later denials start a fresh count
			// toward the threshold.
			mSettings.set(ESetting.MarketLicenseFailures, 0);
			// Releases any isLicensed caller that is waiting for the first result.
			firstCallback.open();
			Log.d("AmlLicenseCheckerCallback", "allow { licenced = true }");
		}

		@Override
		public void dontAllow() {
			licensed = false;
			mSettings.set(ESetting.MarketLicenseFailures,
					mSettings.getInt(ESetting.MarketLicenseFailures) + 1);
			firstCallback.open();

			// The counter is raised before this test. With threshold 3 and interval 60, denials
			// one and two each schedule a recheck in 60000 ms. The third denial (count 3) stops
			// rechecking and notifies observers.
			if (mSettings.getInt(ESetting.MarketLicenseFailures) < mSettings
					.getInt(ESetting.MarketLicenseFailuresTreshold)) {
				mRecheckHandler
						.postDelayed(
								mRecheckRunnable,
								mSettings
										.getInt(ESetting.MarketLicenseFailuresRecheckInterval) * 1000);

				Log.d("AmlLicenseCheckerCallback", "dontAllow - recheck scheduled in "
								+ mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval)
								+ " seconds.");
			} else {

				fireOnDontAllow();
			}

			Log.d("AmlLicenseCheckerCallback", "dontAllow { licenced = false }");
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			// Counts as a failure but leaves licensed unchanged. Unlike dontAllow, it never
			// notifies observers once the threshold is reached.
			mSettings.set(ESetting.MarketLicenseFailures,
					mSettings.getInt(ESetting.MarketLicenseFailures) + 1);
			firstCallback.open();

			if (mSettings.getInt(ESetting.MarketLicenseFailures) < mSettings
					.getInt(ESetting.MarketLicenseFailuresTreshold)) {
				mRecheckHandler
						.postDelayed(
								mRecheckRunnable,
								mSettings
										.getInt(ESetting.MarketLicenseFailuresRecheckInterval) * 1000);

				Log.d("AmlLicenseCheckerCallback",
						"applicationError - recheck scheduled in "
								+ mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval)
								+ " seconds.");
			}

			// Only logs the code; which error occurred does not change the outcome of the check.
			switch (errorCode) {
			case CHECK_IN_PROGRESS:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: CHECK_IN_PROGRESS (A previous check request is already in progress. Only one check is allowed at a time.)");
				break;
			case INVALID_PACKAGE_NAME:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: INVALID_PACKAGE_NAME (Package is not installed.)");
				break;
			case INVALID_PUBLIC_KEY:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: INVALID_PUBLIC_KEY (Supplied public key is invalid.)");
				break;
			case MISSING_PERMISSION:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: MISSING_PERMISSION (App must request com.android.vending.CHECK_LICENSE permission.)");
				break;
			case NON_MATCHING_UID:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: NON_MATCHING_UID (Requested for a package that is not the current app.)");
				break;
			case NOT_MARKET_MANAGED:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: NOT_MARKET_MANAGED (Market does not know about the package.)");
				break;
			default:
				Log.d("AmlLicenseCheckerCallback",
						"applicationError: Unknown application error code.)");
				break;

			}
		}

		@Override
		public void attachObserver(IAmlLicenceObserver observer) {
			m_observableAdapter.attachObserver(observer);
		}

		@Override
		public void detachObserver(IAmlLicenceObserver observer) {
			m_observableAdapter.detachObserver(observer);
		}

		/**
		 * Hands onDontAllow to the attached observers through the delegate.
		 */
		private void fireOnDontAllow() {
			notifyObserver(new INotificationAction<IAmlLicenceObserver>() {

				@Override
				public void execute(IAmlLicenceObserver observer) {
					observer.onDontAllow();
				}
			});
		}

		public IObservable<IAmlLicenceObserver> getObservable() {
			return this;
		}

		public void notifyObserver(
				INotificationAction<IAmlLicenceObserver> action) {
			m_observableAdapter.notifyObserver(action);
		}

	}

	private Context mContext;
	private ISettings<ESetting> mSettings;
	private boolean mIsFreeMarketApplication;

	/**
	 * Closed while no result is known. It is opened by the constructor when the cached policy
	 * already allows access, and by each of the three callbacks, so isLicensed waits at most until
	 * the first answer.
	 */
	private ConditionVariable firstCallback = new ConditionVariable();

	/**
	 * Bound to the looper of the thread that creates the controller, so rechecks run on that
	 * thread.
	 */
	private Handler mRecheckHandler = new Handler();
	private Runnable mRecheckRunnable = new Runnable() {

		@Override
		public void run() {
			Refresh();
		}
	};

	public AmlLicenseContoller(Context ctx,
			IAmlLicenceObserver obs, ISettings<ESetting> settings) {
		mContext = ctx;
		mSettings = settings;
		// Without the CHECK_LICENSE permission the app is treated as free: no checker is created
		// and isLicensed always returns true.
		mIsFreeMarketApplication = (mContext
				.checkCallingOrSelfPermission("com.android.vending.CHECK_LICENSE") != PackageManager.PERMISSION_GRANTED);

		Log.d("AmlLicenseContoller", "Constructor - free market application: " + mIsFreeMarketApplication);
		
		if (!mIsFreeMarketApplication) {

			String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			String publicKey = PUBLIC_KEY;
			// A non-empty PublicKey setting replaces the built-in key.
			if (mSettings != null) {
				if (!mSettings.getStr(ESetting.PublicKey).equals("")) {
					publicKey = mSettings.getStr(ESetting.PublicKey);
				}
			}

			ServerManagedPolicyWrapper policy = new ServerManagedPolicyWrapper(
					mContext, new AESObfuscator(SALT, ctx.getPackageName(), deviceId));
			// Seeds the flag from the locally cached policy before the server answers.
			licensed = policy.allowAccess();
			Log.d("AmlLicenseContoller", "Constructor - package:" + ctx.getPackageName() + " licensed:" + licensed);
			// The variable is opened here only when the cache says licensed. A licensed cache
			// therefore lets isLicensed return at once, while an unlicensed one makes it wait for
			// the callback.
			firstCallback.close();
			if (licensed) {
				firstCallback.open();
			}
			
			licenseChecker = new LicenseChecker(ctx, policy, publicKey);
			licenseCheckerCallback = new AmlLicenseCheckerCallback();
			licenseCheckerCallback.getObservable().attachObserver(obs);
			licenseChecker.checkAccess(licenseCheckerCallback);
		}
	}

	/**
	 * Stops the recheck handler's looper and, when a checker exists, releases its resources.
	 */
	public void shutDown() {
		mRecheckHandler.getLooper().quit();

		if (licenseChecker != null) {
			licenseChecker.onDestroy();
		}
	}

	@Override
	public boolean isLicensed(ELicenseType licenseType) {
		// Stays true for free applications.
		boolean rv = true;

		if (!mIsFreeMarketApplication) {
			// Waits up to 2000 ms for the first result; after the timeout the current flag is
			// used.
			firstCallback.block(2000);

			// Below the failure threshold a negative result is still reported as licensed, which
			// leaves room for rechecks. With threshold 3 and one failure, licensed=false still
			// returns true.
			if (!licensed
					&& mSettings.getInt(ESetting.MarketLicenseFailures) < mSettings
							.getInt(ESetting.MarketLicenseFailuresTreshold)) {
				Log.d("AmlLicenseContoller",
						"isLicensed() - not licensed but stil in failures treshold.");
			} else {
				rv = licensed;
			}
		}
		return rv;
	}

	/**
	 * Cancels any pending recheck so that at most one stays queued, then starts a new check; the
	 * callback schedules another if needed.
	 */
	public void Refresh() {
		if (!mIsFreeMarketApplication) {
			mRecheckHandler.removeCallbacks(mRecheckRunnable);
			licenseChecker.checkAccess(licenseCheckerCallback);
		}
	}

	/**
	 * This and the remaining ILicenseCtrlActions methods have no effect in this controller.
	 */
	@Override
	public void validateLicense(ELicenseType eCtrl, String key) {
	}

	@Override
	public void setUserPortionAor(String aor) {
	}

	@Override
	public void setMaximumSubscribers(int count) {	
	}

	@Override
	public void setKeySourceUrl(String url) {
	}

	@Override
	public void cancelValidation(ELicenseType type) {
	}
	
}
