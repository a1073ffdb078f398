/*
 * Shows a banner fragment in a host frame on a repeating schedule while the user is not premium.
 * The first banner appears 30 s after the cycle starts and stays 60 s, then the frame stays empty
 * 60 s before the next one. One Timer runs a check every 5 s on the UI thread, and each check
 * schedules the next, so only one chain of checks is live. The premium stream and the host's
 * lifecycle stream restart or stop that chain, and start() must run first because it creates the
 * timer.
 */
package video.tools.easysubtitles.helper;

import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.appkit.core.activity.BaseActivity;
import com.ads.banner.fragment.BannerFragment;

import io.reactivex.observers.DisposableObserver;

import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.fragments.CyclicBannerFragment;

public class CyclicAdsHelper {
	private BaseActivity fragmentHost;
	private CyclicBannerFragment adsFragment;
	private ActivityGuard subscription;
	private Timer timer;
	private TimerTask timerTask;
	private int frameId;
	/**
	 * Both are absolute wall-clock deadlines: a check with a null token resets them, and each
	 * removal moves them 60 s and 120 s ahead.
	 */
	private Date showAdTime;
	private Date removeAdTime;

	public void start(BaseActivity host, ActivityGuard subscription, int frameId) {
		this.fragmentHost = host;
		this.frameId = frameId;

		timer = new Timer();

		// Cyclic Banner
		this.subscription = subscription;
		final DisposableObserver<Integer> status = this.subscription.getStatus()
				.subscribeWith(new DisposableObserver<Integer>() {
					@Override
					public void onError(Throwable e) {
						Log.e("ES_CYCLIC_ADS_HELPER", "Premium Subscription Error", e);
					}

					@Override
					public void onNext(Integer
										 updatedSubscriptionState) {
						// Premium hides the banner; any other state asks checkAds to restart the
						// cycle, which it does only when no task is pending.
						if (updatedSubscriptionState == ActivityGuard.PREMIUM) {
							CyclicAdsHelper.this.removeAds();
						} else {
							CyclicAdsHelper.this.checkAds(null);
						}
					}

					@Override
					public void onComplete() {

					}
				});
		this.fragmentHost.getLifecycleState()
				.subscribe(
						new DisposableObserver<Integer>() {

							@Override
							public void onComplete() {
								Log.d("ES_CYCLIC_ADS_HELPER", "onComplete()");
								// The host is destroyed: the cycle ends with its timer thread.
								status.dispose();
								CyclicAdsHelper.this.timer.cancel();
							}

							@Override
							public void onError(Throwable e) {
								Log.e("ES_CYCLIC_ADS_HELPER", "onError()", e);
							}

							@Override
							public void onNext(Integer lifecycleState) {
								switch (lifecycleState) {
									case BaseActivity.STATE_STARTED:
										CyclicAdsHelper.this.checkAds(null);
										break;
									// Nulling timerTask orphans the pending task: when it fires,
									// checkAds sees a token mismatch and stops, so no checks run
									// while the host is stopped; purge() only drops cancelled
									// tasks from the queue.
									case BaseActivity.STATE_CREATED:
										CyclicAdsHelper.this.timer.purge();
										CyclicAdsHelper.this.timerTask = null;
										break;
									// Once STATE_STARTED has scheduled a task, this null call
									// fails the token test and returns early.
									case BaseActivity.STATE_RESUMED:
										CyclicAdsHelper.this.checkAds(null);
									default:
										break;
								}
							}
						}
				);
	}

	private void showAds() {
		if (adsFragment != null) {
			return;
		}
		Log.d("ES_CYCLIC_ADS_HELPER", "Display Ads");
		try {
			Log.d("ES_CYCLIC_ADS_HELPER", "Ads starting");
			Log.d("ES_CYCLIC_ADS_HELPER",
					"Ads Frame: " + frameId + " - " + adsFragment);

			adsFragment = new CyclicBannerFragment();
			adsFragment.setSubscription(subscription);
			adsFragment.setCloseButton(true, 20000);
			adsFragment.setListener(
					new BannerFragment.Listener() {
						@Override
						public void onClosed() {
							removeAds();
						}

						@Override
						public void onLoaded() {}
					});

			fragmentHost.addFragment(adsFragment, frameId, false);
		} catch (IllegalStateException e) {
			Log.e("ES_CYCLIC_ADS_HELPER", "Error launching ads fragment", e);
		}
	}

	/**
	 * The field is cleared even when the fragment manager refuses the removal, so the next showAds
	 * builds a new banner.
	 */
	private void removeAds() {
		Log.d("ES_CYCLIC_ADS_HELPER", "Remove Ads");
		if (adsFragment != null) {
			try {
				fragmentHost.removeFragment(adsFragment, frameId, false);
			} catch (IllegalStateException e) {
				// Fragment Manager unavailable
			}
			adsFragment = null;
		}
	}

	private void checkAds(TimerTask relatedTimerTask) {
		if (subscription.isPremium()) {
			timerTask = null;
			return;
		}
		// Each scheduled task passes itself as the token, so a task replaced by a newer one, or
		// cleared by premium or STATE_CREATED, ends its chain here.
		if (relatedTimerTask != timerTask) {
			return;
		}
		Date tick = new Date();
		if (relatedTimerTask == null) {
			showAdTime = new Date(tick.getTime() + 30000);
			removeAdTime = new Date(tick.getTime() + 30000 + 60000);
		}
		Log.d("ES_CYCLIC_ADS_HELPER", "Check");
		// Example from a fresh start at t=0: show at 30000 ms and remove at 90000 ms; the 5 s show
		// window from 30000 to 35000 normally catches one tick, and a tick past 90000 removes the
		// banner and sets the next show 60 s later.
		if (tick.getTime() > removeAdTime.getTime()) {
			removeAds();
			showAdTime = new Date(tick.getTime() + 60000);
			removeAdTime = new Date(tick.getTime() + 60000 + 60000);
		} else if (tick.getTime() > showAdTime.getTime() &&
				tick.getTime() - 5000 < showAdTime.getTime()) {
			showAds();
		}
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Fragment transactions run on the UI thread; `this` is the TimerTask.
				fragmentHost.runOnUiThread(() -> checkAds(this));
			}
		};
		timer.schedule(timerTask, 5000);
	}
}
