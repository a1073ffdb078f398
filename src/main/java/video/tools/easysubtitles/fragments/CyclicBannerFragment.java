/*
 * A banner ad fragment that gives its base class an ad unit id and a keyword string, and removes
 * itself when it should not show.
 */
package video.tools.easysubtitles.fragments;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.premium.ActivityGuard;

public class CyclicBannerFragment extends com.ads.banner.fragment.BannerFragment {
    private ActivityGuard subscription;

    /**
     * Must be set after the fragment is created; a banner resumed without a guard removes itself.
     */
    public void setSubscription(ActivityGuard subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A banner shown to a premium user, or restored without its guard after a configuration
        // change, removes itself.
        if ((subscription == null || subscription.isPremium()) && getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    protected void onBannerCreated() {

    }

    @Override
    protected String getAdUnitId() {
        return getString(R.string.AdsUnitCyclicBanner);
    }

    @Override
    protected String getKeywords() {
        return "movies, cinema, subtitles, language, translation, dictionary, learn, subtitle editor, media, multimedia, synchronize, editor, travel, video, tools";
    }
}
