/*
 * Reacts to an external intent pointing at a file: it finishes at once unless the data URI uses
 * the "file" scheme. Otherwise it prepares the premium guard and hands the file path to a
 * SubtitleLoader, whose callbacks finish this activity whether loading completes or is cancelled.
 * It then adds the same path to the history.
 */
package video.tools.easysubtitles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.helper.SubtitleLoader;

/**
 * This activity is responsible to react on external intents that point to a file.
 */
public class IntentReceiveActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ES_INTENTRECEIVE_ACTIVITY", "Shared intent received");

        Intent intent = getIntent();
        if (!"file".equals(intent.getScheme())) {
            finish();
            return;
        }



        ActivityGuard premiumManager = new ActivityGuard();
        premiumManager.init(this);
        premiumManager.prepare();

        SubtitleLoader fileHandler = new SubtitleLoader(this, new SubtitleLoader.Callback() {
            @Override
            public void onLoaded() {
                finish();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });

        // Loading starts before the history entry is written; this activity stays open until a
        // loader callback finishes it.
        fileHandler.loadFile(intent.getData().getPath());

        // add to history
        MediaScanner.addFile(this,intent.getData().getPath());

    }
}
