package video.tools.easysubtitles;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import translationserver.TranslationServer;
import video.tools.easysubtitles.translation.TranslationServiceActivity;

/**
 * Starts the app under Robolectric as a user would and shows what the screen holds (README: "Start the app").
 * -Dscreen=main (default): the launcher screen, the storage permission answered "allow" on the way;
 * -Dscreen=translation: the translation screen against the stand-in server on this machine;
 * -Dfile=/path/x.srt: the file handed to IntentReceiveActivity as another app would, opened in the editor.
 * The screen's texts are printed and a picture saved to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity shown;
		String file = System.getProperty("file");
		if ("translation".equals(System.getProperty("screen"))) {
			TranslationServer server = TranslationServer.start(0);
			System.setProperty("easysubtitles.server.url", server.getUrl());
			shown = Robolectric.buildActivity(TranslationServiceActivity.class).setup().get();
			TestSupport.waitFor("the languages", () -> shown.findViewById(R.id.language_origin) != null
					&& ((android.widget.Spinner) shown.findViewById(R.id.language_origin)).getAdapter() != null);
		} else if (file != null) {
			Robolectric.buildActivity(IntentReceiveActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)))).setup();
			shown = Robolectric.buildActivity(SubtitleEditActivity.class, TestSupport.nextStarted()).setup().get();
			TestSupport.waitFor("the file to load", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		} else {
			Robolectric.buildActivity(EasySubtitleActivity.class).setup();
			PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, TestSupport.nextStarted()).setup().get();
			permissions.findViewById(R.id.bGivePermissions).performClick();
			TestSupport.nextStarted(); // the system's permission question; the user answers "allow"
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissions.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					new int[] {PackageManager.PERMISSION_GRANTED});
			shown = Robolectric.buildActivity(EasySubtitleActivity.class, TestSupport.nextStarted()).setup().get();
		}
		TestSupport.waitFor("the screen", () -> true);
		File png = new File(System.getProperty("png", "target/screen.png"));
		png.getAbsoluteFile().getParentFile().mkdirs();
		TestSupport.savePng(shown, png);
		System.out.println("=== " + shown.getClass().getSimpleName() + " ===\n"
				+ TestSupport.screenText(shown.findViewById(android.R.id.content)) + "=== picture: " + png.getAbsolutePath());
	}
}
