/*
 * Covers start-up and settings: the storage permission round trip between the main screen and the
 * permission screen, the dark theme and line-number switches, and the SD card tree grant. Screens
 * are built fresh, and a setting tapped on one settings screen is read back by activities built
 * afterwards in the same test. tap() clicks a preference row as a user would, by finding the row
 * whose adapter item is that preference.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.vending.billing.util.IabHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
	@Before
	public void setUp() {
		IabHelper.resetForTest();
	}

	@Test
	public void withoutPermissionTheMainScreenAsksForItAndOpensOnceGranted() {
		// Without the storage permission the main screen finishes at once and starts the
		// permission screen.
		Activity main = Robolectric.buildActivity(EasySubtitleActivity.class).setup().get();
		assertTrue(main.isFinishing());
		Intent next = TestSupport.nextStarted();
		assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
		PermissionsActivity p = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
		p.findViewById(R.id.bGivePermissions).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
		// The system permission request is itself started as an activity intent, which is consumed
		// here.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", TestSupport.nextStarted().getAction());
		// a denial ("never ask again" answers at once) asks no more and stays on this screen
		p.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(TestSupport.nextStarted());
		assertFalse(p.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once granted, the permission screen finishes and starts the main screen, which now stays
		// and shows its empty view.
		p.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(p.isFinishing());
		next = TestSupport.nextStarted();
		assertEquals(EasySubtitleActivity.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(EasySubtitleActivity.class, next).setup().get();
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.NoContent).getVisibility());
	}

	/** Taps the settings row with the given key as a user would. */
	private static void tap(SettingsActivity s, String key) {
		// The row is matched by object identity with the preference; a key with no row clicks
		// nothing.
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == s.findPreference(key))
				list.performItemClick(null, i, i);
	}

	@Test
	public void darkThemeSwitchChangesTheThemeOfTheScreens() {
		// Granted so the main screen opens instead of finishing toward the permission screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(isLight(Robolectric.buildActivity(EasySubtitleActivity.class).setup().get()));
		// Each tap flips the switch, so light, then dark, then light again; each main screen reads
		// the theme when it is built.
		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "pref_theme_dark");
		assertFalse(isLight(Robolectric.buildActivity(EasySubtitleActivity.class).setup().get()));
		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "pref_theme_dark");
		assertTrue(isLight(Robolectric.buildActivity(EasySubtitleActivity.class).setup().get()));
	}

	private static boolean isLight(Activity a) {
		TypedValue v = new TypedValue();
		a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true);
		// A boolean attribute resolves to a nonzero data value when true.
		return v.data != 0;
	}

	@Test
	public void lineNumbersSwitchIsKeptAndTheEditorShowsNumbers() throws Exception {
		String file = TestSupport.writeFile("a.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n\n2\n00:00:03,000 --> 00:00:04,000\nYo\n").getPath();
		// One tap turns the switch on from its default, off.
		tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "pref_line_numbers");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_line_numbers", false));
		// the setting survives a new settings screen
		assertTrue(((android.preference.SwitchPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference("pref_line_numbers")).isChecked());
		Activity editor = Robolectric.buildActivity(SubtitleEditActivity.class,
				new Intent().putExtra("FILENAME", file)).setup().get();
		// Waits until a number view exists and the second line's text is on screen, so the list
		// has been bound.
		TestSupport.waitFor("the lines", () -> editor.findViewById(R.id.tLineNumber) != null
				&& TestSupport.screenText(editor.findViewById(android.R.id.content)).contains("Yo"));
		TextView number = editor.findViewById(R.id.tLineNumber);
		assertEquals(View.VISIBLE, number.getVisibility());
		assertEquals("1", number.getText().toString());
	}

	@Test
	public void sdCardEntryOpensTheTreePickerAndKeepsTheGrantedTree() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(s, "pref_sd_card_access");
		Intent picker = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		// A cancelled picker leaves no persisted permission.
		shadowOf(s).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertTrue(s.getContentResolver().getPersistedUriPermissions().isEmpty());
		// A returned tree is persisted as a permission and also stored as text in the default
		// preferences.
		shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree, s.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(s).getString("pref_sd_card_tree_uri", null));
	}
}
