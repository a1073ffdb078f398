/*
 * Checks the start screen's history and favourite lists, its file chooser and create dialogs, and
 * the activity that receives view intents. setUp resets premium, grants storage write permission
 * and makes a fresh temp root stored under LASTFOLDER_HISTORY; the chooser then opens there. file
 * writes a one-cue SRT body under root whatever the extension, creating folders as needed. opened
 * takes the next started intent, asserts it targets the editor and returns its FILENAME.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.*;
import com.android.vending.billing.util.IabHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import video.tools.easysubtitles.filechooser.FavoriteFolders;
import video.tools.easysubtitles.model.MediaScanner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Context app = RuntimeEnvironment.getApplication();
	File root;
	Activity main;

	@Before
	public void setUp() throws Exception {
		IabHelper.resetForTest();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		root = Files.createTempDirectory("root").toFile();
		app.getSharedPreferences("GENERAL_PREFERENCES", 0).edit().putString("LASTFOLDER_HISTORY", root.getPath()).commit();
	}

	private String file(String name) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
		return f.getPath();
	}

	private void start() {
		main = Robolectric.buildActivity(EasySubtitleActivity.class).setup().get();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		TestSupport.waitFor("idle", () -> true);
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		TestSupport.waitFor("idle", () -> true);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * A hidden section counts as empty, so an empty list and a hidden one read the same.
	 */
	private List<Object> items(int listId, int sectionId) {
		List<Object> out = new ArrayList<>();
		ListView l = main.findViewById(listId);
		if (main.findViewById(sectionId).getVisibility() == View.VISIBLE)
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				out.add(l.getAdapter().getItem(i));
		return out;
	}

	/** The chooser row of that name, as the chooser draws it; null when not listed. */
	private static View row(String name) {
		ListView l = dialog().findViewById(R.id.ListFileChooser);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (((TextView) v.findViewById(R.id.fc_filename)).getText().toString().equals(name))
				return v;
		}
		return null;
	}

	private static void tapRow(String name, int id) {
		row(name).findViewById(id).performClick();
	}

	/** The file the editor was just opened on. */
	private static String opened() {
		Intent i = TestSupport.nextStarted();
		assertEquals(SubtitleEditActivity.class.getName(), i.getComponent().getClassName());
		return new File(i.getStringExtra("FILENAME")).getPath();
	}

	@Test
	public void listsShowHistoryAndFavouritesRefreshAndClearHistory() throws Exception {
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.NoContent).getVisibility());
		assertEquals(List.of(), items(R.id.ListSubHistory, R.id.SubListHistory));
		String x = file("fav/x.srt"), y = file("fav/s/y.ass");
		file("fav/s/d/z.srt");
		file("fav/n.txt");
		FavoriteFolders.addFavoriteFolder(app, new File(root, "fav").getPath());
		MediaScanner.addFile(app, x);
		MediaScanner.addFile(app, y);
		MediaScanner.addFile(app, x);
		click(R.id.bSubListFavRefresh);
		assertEquals(List.of(x, y), items(R.id.ListSubHistory, R.id.SubListHistory));
		assertEquals(Set.of(x, y), new HashSet<>(items(R.id.ListSubFav, R.id.SubListFav)));
		assertEquals(View.GONE, main.findViewById(R.id.NoContent).getVisibility());
		click(R.id.bSubListHistoryClear);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, MediaScanner.getHistory(app).size());
		click(R.id.bSubListHistoryClear);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(), items(R.id.ListSubHistory, R.id.SubListHistory));
		assertEquals(List.of(), MediaScanner.getHistory(app));
		assertEquals(2, items(R.id.ListSubFav, R.id.SubListFav).size());
	}

	@Test
	public void chooserBrowsesStarsAndOpensSubtitleFiles() throws Exception {
		String sub = new File(root, "sub").getPath();
		List<String> names = List.of("a.srt", "b.ssa", "c.ass", "d.smi", "notes.txt");
		for (String name : names)
			file("sub/" + name);
		start();
		click(R.id.bChooseFile);
		tapRow("sub", R.id.fc_filename);
		assertNotNull(row("a.srt"));
		assertNull(row("notes.txt"));
		tapRow("..", R.id.fc_filename);
		tapRow("sub", R.id.fc_fav);
		assertEquals(List.of(sub), FavoriteFolders.getFavoriteFolders(app));
		tapRow(sub, R.id.fc_fav);
		assertEquals(List.of(), FavoriteFolders.getFavoriteFolders(app));
		tapRow("sub", R.id.fc_fav);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, items(R.id.ListSubFav, R.id.SubListFav).size());
		for (String name : names.subList(0, 4)) {
			click(R.id.bChooseFile);
			tapRow(sub, R.id.fc_filename);
			tapRow(name, R.id.fc_filename);
			assertFalse(dialog().isShowing());
			String path = new File(sub, name).getPath();
			assertEquals(path, opened());
			assertEquals(path, MediaScanner.getHistory(app).get(0));
		}
	}

	@Test
	public void tappingEntriesOpensThemAndAGoneFileLeavesTheHistory() throws Exception {
		String fav = file("f/fav.srt"), hist = file("h.srt"), gone = new File(root, "gone.srt").getPath();
		FavoriteFolders.addFavoriteFolder(app, new File(root, "f").getPath());
		MediaScanner.addFile(app, gone);
		MediaScanner.addFile(app, hist);
		start();
		((ListView) main.findViewById(R.id.ListSubHistory)).performItemClick(null, 0, 0);
		assertEquals(hist, opened());
		((ListView) main.findViewById(R.id.ListSubFav)).performItemClick(null, 0, 0);
		assertEquals(fav, opened());
		assertEquals(List.of(fav, hist, gone), MediaScanner.getHistory(app));
		((ListView) main.findViewById(R.id.ListSubHistory)).performItemClick(null, 2, 2);
		assertEquals(main.getString(R.string.MsgFileNotFound), ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.nextStarted());
		assertEquals(List.of(fav, hist), items(R.id.ListSubHistory, R.id.SubListHistory));
	}

	private void create(String name, int type) {
		click(R.id.bCreateFile);
		((EditText) dialog().findViewById(R.id.etFilename)).setText(name);
		((Spinner) dialog().findViewById(R.id.spSubtitleType)).setSelection(type);
		TestSupport.waitFor("idle", () -> true);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void createFileWritesAnEmptyFileOfTheTypeAndRefusesAnExistingName() throws Exception {
		start();
		create("new", 2);
		File f = new File(root, "new.ass");
		assertTrue(TestSupport.read(f).contains("[Events]"));
		assertEquals(f.getPath(), opened());
		assertEquals(f.getPath(), MediaScanner.getHistory(app).get(0));
		create("new", 2);
		assertEquals(main.getString(R.string.MsgErrorFileExist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void aVideoOffersANewSubtitleNamedAfterItOrAnotherFile() throws Exception {
		String movie = file("movie.mp4");
		IntentReceiveActivity r = Robolectric.buildActivity(IntentReceiveActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(movie)))).setup().get();
		assertEquals(r.getString(R.string.MsgVideoFileInstead), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("movie", ((EditText) dialog().findViewById(R.id.etFilename)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		String srt = new File(root, "movie.srt").getPath();
		assertEquals(srt, opened());
		assertTrue(r.isFinishing());
		start();
		((ListView) main.findViewById(R.id.ListSubHistory)).performItemClick(null, 1, 1);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(row("movie.srt"));
	}

	@Test
	public void viewIntentOpensAFileUriAndFinishesOnAnotherScheme() throws Exception {
		String x = file("x.srt");
		Activity r = Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(x)))).setup().get();
		assertEquals(x, opened());
		assertEquals(List.of(x), MediaScanner.getHistory(app));
		assertTrue(r.isFinishing());
		r = Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://a/x.srt"))).setup().get();
		assertTrue(r.isFinishing());
		assertNull(TestSupport.nextStarted());
		assertEquals(List.of(x), MediaScanner.getHistory(app));
	}
}
