package video.tools.easysubtitles;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.appkit.core.activity.BaseActivity;

/**
 * Asks for the storage permission before opening the main screen.
 */
public class PermissionsActivity extends BaseActivity  {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_permissions;
    }

    @Override
    protected void onCreateContent() {
        findViewById(R.id.bGivePermissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedIfPermitted();
            }
        });
    }

    /**
     * Acts only on API 23 and above. When the permission is missing it is requested; otherwise the
     * main screen is opened.
     */
    private void proceedIfPermitted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check the permission at runtime

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)  {

                Log.v("CPM_PERMISSIONS", "AccountsGet permission is refused");

                    // Request code 1 is not checked when the result arrives.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            } else {
                Log.v("CPM_PERMISSIONS", "AccountsGet permission is granted");
                // GO!
                startActivity(new Intent(this, EasySubtitleActivity.class));
                // Finishing removes this screen from the back stack, so Back does not return to
                // it.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the result arrays are empty when the request was interrupted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("CPM_PERMISSIONS", "Permission: " + permissions[0] + "was " + grantResults[0]);
            // Once granted the main screen opens; a denial leaves this screen, whose button asks again.
            proceedIfPermitted();
        }
    }
}
