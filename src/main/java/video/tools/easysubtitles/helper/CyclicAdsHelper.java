package video.tools.easysubtitles.helper;

import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import video.tools.easysubtitles.billing.ActivityGuard;
import video.tools.easysubtitles.fragments.CyclicBannerFragment;

public class CyclicAdsHelper {
	private com.b.a.a.b fragmentHost;
	private CyclicBannerFragment adsFragment;
	private ActivityGuard subscription;
	private Timer timer;
	private TimerTask timerTask;
	private int frameId;
	private Date showAdTime;
	private Date removeAdTime;

	/**
	 * Starts the ad cycle. Checks run every 5 s on one Timer thread, each task scheduling the
	 * next.
	 */
	public void start(com.b.a.a.b host, ActivityGuard subscription, int frameId) {
		this.fragmentHost = host;
		this.frameId = frameId;

		timer = new Timer();

		// Cyclic Banner
		this.subscription = subscription;
		this.subscription.observeState()
				.a(new a.a.e.a_2<Integer>() {
					@Override
					public void a(Throwable e) {
						Log.e("ES_CYCLIC_ADS_HELPER", "Premium Subscription Error", e);
					}

					@Override
					public void a(Integer
										 updatedSubscriptionState) {
						// Premium removes any banner at once. Any other state restarts the check
						// cycle.
						if (updatedSubscriptionState == ActivityGuard.PREMIUM_STATE) {
							CyclicAdsHelper.this.removeAds();
						} else {
							CyclicAdsHelper.this.checkAds(null);
						}
					}

					@Override
					public void a() {

					}
				});
		this.fragmentHost.e()
				.a(
						new a.a.e.a_2<Integer>() {

							@Override
							public void a() {
								Log.d("ES_CYCLIC_ADS_HELPER", "onComplete()");
							}

							@Override
							public void a(Throwable e) {
								Log.e("ES_CYCLIC_ADS_HELPER", "onError()", e);
							}

							@Override
							public void a(Integer numberDialogInStack) {
								switch (numberDialogInStack) {
									case 3:
										CyclicAdsHelper.this.checkAds(null);
										break;
									case 2:
										// Clearing timerTask lets the next checkAds(null) pass the
										// guard and restart the schedule.
										CyclicAdsHelper.this.timer.purge();
										CyclicAdsHelper.this.timerTask = null;
										break;
									case 4:
										CyclicAdsHelper.this.checkAds(null);
									default:
										break;
								}
							}
						}
				);
	}

	private void showAds() {
		// Only one banner at a time. A second call while one is shown does nothing.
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
			adsFragment.a(true, 20000);
			adsFragment.a(
					new com.b.a.a.c.a_2() {
						@Override
						public void a() {
							removeAds();
						}

						@Override
						public void b() {}
					});

			fragmentHost.a(adsFragment, frameId, false);
		} catch (IllegalStateException e) {
			Log.e("ES_CYCLIC_ADS_HELPER", "Error launching ads fragment", e);
		}
	}

	private void removeAds() {
		Log.d("ES_CYCLIC_ADS_HELPER", "Remove Ads");
		if (adsFragment != null) {
			try {
				fragmentHost.b(adsFragment, frameId, false);
			} catch (IllegalStateException e) {
				// Fragment Manager unavailable
			}
			// Cleared even if removal threw, so a later showAds can create a new banner.
			adsFragment = null;
		}
	}

	private void checkAds(TimerTask relatedTimerTask) {
		// For premium users no new task is scheduled, so the cycle stops here.
		if (subscription.isPremium()) {
			timerTask = null;
			return;
		}
		// Only the task currently in the chain may continue. Outside calls start a cycle only when
		// no task is pending.
		if (timerTask != null && relatedTimerTask != timerTask) {
			return;
		}
		Date tick = new Date();
		if (relatedTimerTask == null) {
			// With a fresh start at t=0, the banner shows after 30000 and is removed after 90000.
			showAdTime = new Date(tick.getTime() + 30000);
			removeAdTime = new Date(tick.getTime() + 30000 + 60000);
		}
		Log.d("ES_CYCLIC_ADS_HELPER", "Check");
		if (tick.getTime() > removeAdTime.getTime()) {
			removeAds();
			// After each removal the banner is hidden for 60 s and then shown for 60 s.
			showAdTime = new Date(tick.getTime() + 60000);
			removeAdTime = new Date(tick.getTime() + 60000 + 60000);
		} else if (tick.getTime() > showAdTime.getTime() &&
				tick.getTime() - 5000 < showAdTime.getTime()) {
			// A banner is shown only within 5 s after showAdTime, matching the poll interval. A
			// later check skips this cycle.
			showAds();
		}
		timerTask = new TimerTask() {
			@Override
			public void run() {
				checkAds(this);
			}
		};
		timer.schedule(timerTask, 5000);
	}
}
