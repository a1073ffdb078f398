package video.tools.easysubtitles.premium;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the Intent that opens the premium offer: the app's page in the market app.
 */
public class ShareIntentBuilder {
    public Intent build(ActivityGuard guard) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + guard.getActivity().getPackageName()));
    }
}
