/*
 * Shows the preferences from activity_settings. On Lollipop and above, the SD card entry opens a
 * folder-tree picker. The chosen tree gets persistable read and write access and is stored through
 * SdCardErrorHandler. Below Lollipop that entry is removed from the screen.
 */
package video.tools.easysubtitles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import video.tools.easysubtitles.helper.SdCardErrorHandler;

public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.activity_settings);
        Preference sdCardCheckBoxPreference = findPreference("pref_sd_card_access");
        // The document-tree picker needs Lollipop, so older devices lose the entry and never get a
        // click listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            getPreferenceScreen().removePreference(sdCardCheckBoxPreference);
        else
            sdCardCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // This request code is the one onActivityResult checks to recognise the
                    // picker's answer.
                    startActivityForResult(intent,2939);
                    return true;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the picker's request is handled, and only when a folder was picked. Every result,
        // handled or not, still reaches the superclass.
        if (requestCode == 2939) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                Log.d("ES_SETTINGS_A","SD Card Permission on "+treeUri.toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Taking the persistable permission keeps read and write access to the tree
                    // across restarts. The URI is saved only after that, and a toast confirms it.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    SdCardErrorHandler.saveTreeUri(this,treeUri);
                    Toast.makeText(this, R.string.PermissionPathGiven, Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode,resultCode,resultData);
    }
}
