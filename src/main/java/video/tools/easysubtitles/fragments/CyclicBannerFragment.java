package video.tools.easysubtitles.fragments;

import video.tools.easysubtitles.R;

public class CyclicBannerFragment extends com.ads.banner.fragment.BannerFragment {
    @Override
    protected void onBannerCreated() {

    }

    @Override
    protected String getAdUnitId() {
        // getString needs the fragment to be attached to a context.
        return getString(R.string.AdsUnitCyclicBanner);
    }

    @Override
    protected String getKeywords() {
        return "movies, cinema, subtitles, language, translation, dictionary, learn, subtitle editor, media, multimedia, synchronize, editor, travel, video, tools";
    }
}
