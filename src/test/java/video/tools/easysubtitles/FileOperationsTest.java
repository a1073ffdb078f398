/*
 * Runs the editor's save as, rename, split, merge and delete, and the main screen's merge, through
 * real dialogs. setUp grants premium unless a test resets it. It writes a.srt beside b.srt and
 * records their folder under LASTFOLDER_HISTORY, and the choosers in these tests then list both
 * files by name. idle waits until no progress dialog is showing, and every dialog action is
 * followed by it. read strips carriage returns so the expected texts can use plain newlines.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.android.vending.billing.util.IabHelper;
import video.tools.easysubtitles.filechooser.FileChooserAdapter;
import video.tools.easysubtitles.model.MediaScanner;

/** Save as, rename, split, merge, delete and the SD-card dialog, driven through the real screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
	/**
	 * Cues numbered 1, 5 and 7 at 1–2 s, 3–4 s and 5–10 s. Every written result is renumbered from
	 * 1.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nA\n\n5\n00:00:03,000 --> 00:00:04,000\nB\n\n7\n00:00:05,000 --> 00:00:10,000\nC\n\n";
	/**
	 * Cues at 1.2–2 s and 4–4.5 s. Merge mode 0 shifts them by a.srt's last end of 10 s, to 11.2 s
	 * and 14 s.
	 */
	static final String SRT2 = "1\n00:00:01,200 --> 00:00:02,000\nX\n\n2\n00:00:04,000 --> 00:00:04,500\nY\n\n";
	final Context app = RuntimeEnvironment.getApplication();
	File f, dir;

	@Before
	public void setUp() throws Exception {
		IabHelper.resetForTest();
		IabHelper.grantPurchaseForTest("premium_upgrade");
		f = TestSupport.writeFile("a.srt", SRT);
		dir = f.getParentFile();
		Files.writeString(new File(dir, "b.srt").toPath(), SRT2);
		app.getSharedPreferences("GENERAL_PREFERENCES", 0).edit().putString("LASTFOLDER_HISTORY", dir.getPath()).commit();
	}

	static void idle() {
		// The condition holds once the latest dialog is not a ProgressDialog or is no longer
		// showing.
		TestSupport.waitFor("the task", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	Activity editor(File file) {
		Activity a = Robolectric.buildActivity(SubtitleEditActivity.class,
				new Intent(app, SubtitleEditActivity.class).putExtra("FILENAME", file.getPath())).setup().get();
		idle();
		return a;
	}

	/**
	 * Returns the newest AlertDialog, which is the one the click opened.
	 */
	static AlertDialog click(Activity a, int button) {
		a.findViewById(button).performClick();
		TestSupport.waitFor("the dialog", () -> true);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * A negative position leaves the spinner alone. Rename passes spinner id 0 because it has no
	 * type to choose.
	 */
	static void type(AlertDialog d, String name, int spinner, int position) {
		((EditText) d.findViewById(R.id.etFilename)).setText(name);
		if (position >= 0)
			((Spinner) d.findViewById(spinner)).setSelection(position);
	}

	static void choose(AlertDialog d, int list, String name) {
		tap(d, list, name, R.id.fc_filename);
	}

	/** Taps the view (the name or the star) of the chooser row of that name. */
	static void tap(AlertDialog d, int list, String name, int view) {
		// Inflates each row through the adapter and clicks the given child of the row whose name
		// matches. A name not listed fails the test.
		ListView lv = d.findViewById(list);
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.fc_filename)).getText().toString().equals(name)) {
				row.findViewById(view).performClick();
				return;
			}
		}
		fail(name);
	}

	static String message() {
		TestSupport.waitFor("the dialog", () -> true);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String read(File file) throws Exception {
		return TestSupport.read(file).replace("\r", "");
	}

	@Test
	public void saveAsWritesCopyAndEditorGoesOnWithIt() throws Exception {
		Activity a = editor(f);
		AlertDialog d = click(a, R.id.bSaveAs);
		type(d, "copy", R.id.spSubtitleType, 2);
		ok(d);
		File copy = new File(dir, "copy.ass");
		String out = read(copy);
		assertTrue(out, out.contains("\nStyle: Default,") && out.contains("Dialogue: 0,0:00:05.00,0:00:10.00,Default,,0,0,0,,C"));
		copy.delete();
		// the editor goes on with the copy, whose lines have the style to name
		a.findViewById(R.id.bSubEditAddItem).performClick();
		idle();
		((EditText) a.findViewById(R.id.etSubItemText)).setText("D");
		a.findViewById(R.id.bSubEditApply).performClick();
		a.findViewById(R.id.bSave).performClick();
		idle();
		assertTrue(read(copy).contains(",Default,,0,0,0,,D\n"));
		assertEquals(SRT, read(f));
	}

	@Test
	public void saveAsExistingNameShowsError() throws Exception {
		AlertDialog d = click(editor(f), R.id.bSaveAs);
		type(d, "b", R.id.spSubtitleType, 0);
		ok(d);
		assertEquals(app.getString(R.string.MsgErrorFileExist), message());
		assertEquals(SRT2, read(new File(dir, "b.srt")));
	}

	@Test
	public void renameKeepsTypeDeletesOldAndDropsHistory() throws Exception {
		File ass = new File(dir, "a.ass");
		Files.writeString(ass.toPath(), "[Script Info]\nTitle: T\n\n[V4+ Styles]\nStyle: Big,Arial,40\n\n[Events]\n"
				+ "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\nDialogue: 0,0:00:01.00,0:00:02.00,Big,,0,0,0,,Hi\n");
		MediaScanner.addFile(app, ass.getPath());
		AlertDialog d = click(editor(ass), R.id.bRename);
		type(d, "r", 0, -1);
		ok(d);
		String out = read(new File(dir, "r.ass"));
		assertTrue(out, out.contains("Style: Big,Arial,40") && out.contains("Big,,0,0,0,,Hi"));
		assertFalse(ass.exists());
		assertFalse(MediaScanner.getHistory(app).contains(ass.getPath()));
	}

	@Test
	public void splitAtOfferedHalfTime() throws Exception {
		Activity a = editor(f);
		AlertDialog d = click(a, R.id.bSplit);
		String offered = "";
		for (int id : new int[] {R.id.etSplitTime_fh, R.id.etSplitTime_fmin, R.id.etSplitTime_fsec, R.id.etSplitTime_fms})
			offered += ((EditText) d.findViewById(id)).getText() + " ";
		assertEquals("00 00 05 000 ", offered);
		ok(d);
		assertEquals("1\n00:00:01,000 --> 00:00:02,000\nA\n\n2\n00:00:03,000 --> 00:00:04,000\nB\n\n", read(new File(f + "_part1.srt")));
		assertEquals("1\n00:00:00,000 --> 00:00:05,000\nC\n\n", read(new File(f + "_part2.srt")));
		// no line starts after 00:00:06: every line goes to part 1 and part 2 is empty
		d = click(a, R.id.bSplit);
		((EditText) d.findViewById(R.id.etSplitTime_fsec)).setText("06");
		ok(d);
		assertTrue(read(new File(f + "_part1.srt")).endsWith("B\n\n3\n00:00:05,000 --> 00:00:10,000\nC\n\n"));
		assertEquals("", read(new File(f + "_part2.srt")));
	}

	@Test
	public void mergeFromMainScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Mode 0 appends b after a, shifted 10 s. Mode 1 sorts both by start, so X at 1.2 s goes
		// between A and B. Mode 2 joins X's text onto A's cue and keeps A's timing.
		String[] expect = {"C\n\n4\n00:00:11,200 --> 00:00:12,000\nX\n\n5\n00:00:14,000 --> 00:00:14,500\nY",
				"A\n\n2\n00:00:01,200 --> 00:00:02,000\nX\n\n3\n00:00:03,000", "00:00:01,000 --> 00:00:02,000\nA\nX\n\n2\n00:00:03,000"};
		for (int t = 0; t < 3; t++) {
			Activity m = Robolectric.buildActivity(EasySubtitleActivity.class).setup().get();
			AlertDialog d = click(m, R.id.bMergeFile);
			choose(d, R.id.ListFileChooser1, "a.srt");
			choose(d, R.id.ListFileChooser2, "b.srt");
			type(d, "out" + t + ".srt", R.id.spMergeType, t);
			ok(d);
			File out = new File(dir, "out" + t + ".srt");
			assertTrue(read(out), read(out).contains(expect[t]));
			// After each merge the editor opens on the output file.
			assertEquals(out.getPath(), TestSupport.nextStarted().getStringExtra("FILENAME"));
		}
		// with no name typed nothing can be saved: the merge fails and no editor opens
		AlertDialog d = click(Robolectric.buildActivity(EasySubtitleActivity.class).setup().get(), R.id.bMergeFile);
		choose(d, R.id.ListFileChooser1, "a.srt");
		choose(d, R.id.ListFileChooser2, "b.srt");
		ok(d);
		assertEquals(app.getString(R.string.MsgFileErrorLoading), ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void mergeIntoOpenFile() throws Exception {
		// Makes a folder "s" for the chooser to star. Once starred, the chooser lists it by its
		// full path.
		String s = new File(dir, "s").getPath();
		new File(s).mkdir();
		Activity a = editor(f);
		AlertDialog d = click(a, R.id.bMerge);
		choose(d, R.id.ListFileChooser2, "b.srt");
		// the picked file stays picked as a folder is starred and unstarred; a starred folder that is gone opens nothing
		FileChooserAdapter chooser = (FileChooserAdapter) ((ListView) d.findViewById(R.id.ListFileChooser2)).getAdapter();
		tap(d, R.id.ListFileChooser2, "s", R.id.fc_fav);
		assertEquals("b.srt", chooser.getSelectedPath());
		new File(s).delete();
		choose(d, R.id.ListFileChooser2, s);
		tap(d, R.id.ListFileChooser2, s, R.id.fc_fav);
		assertEquals("b.srt", chooser.getSelectedPath());
		ok(d);
		// Saving shows the merge appended b's cues after a's last end, shifted 10 s and numbered 4
		// and 5.
		a.findViewById(R.id.bSave).performClick();
		idle();
		assertTrue(read(f).endsWith("4\n00:00:11,200 --> 00:00:12,000\nX\n\n5\n00:00:14,000 --> 00:00:14,500\nY\n\n"));
	}

	@Test
	public void mergeWithoutChosenFileSaysSo() throws Exception {
		Activity a = editor(f);
		AlertDialog d = click(a, R.id.bMerge);
		ok(d);
		assertEquals(app.getString(R.string.MsgPleaseSelectFile), ShadowToast.getTextOfLatestToast());
		// a picked file that is gone by the time of the merge is reported, not merged
		choose(d, R.id.ListFileChooser2, "b.srt");
		new File(dir, "b.srt").delete();
		ok(d);
		assertEquals(app.getString(R.string.MsgFileErrorLoading), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAfterConfirmOrSaysItCannot() throws Exception {
		Activity a = editor(f);
		AlertDialog d = click(a, R.id.bDelete);
		assertEquals(app.getString(R.string.MsgFileDeleteConfirm), message());
		ok(d);
		assertFalse(f.exists());
		assertTrue(a.isFinishing());
		Files.writeString(f.toPath(), SRT);
		a = editor(f);
		f.delete();
		ok(click(a, R.id.bDelete));
		assertEquals(app.getString(R.string.MsgSubtitleDeletedError), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void unwritableFolderShowsSdCardDialogLeadingToSettings() throws Exception {
		AlertDialog d = click(editor(f), R.id.bSaveAs);
		type(d, "a.srt/copy", R.id.spSubtitleType, 0);
		ok(d);
		assertEquals(app.getString(R.string.SDCardAccessErrorExplainL), message());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(SettingsActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertTrue(f.isFile());
	}

	@Test
	public void freeUserIsOfferedPremiumInstead() throws Exception {
		IabHelper.resetForTest();
		Activity a = editor(f);
		for (int b : new int[] {R.id.bSaveAs, R.id.bRename, R.id.bSplit, R.id.bMerge, R.id.bDelete}) {
			click(a, b);
			assertEquals(app.getString(R.string.PremiumOffer), message());
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(Robolectric.buildActivity(EasySubtitleActivity.class).setup().get(), R.id.bMergeFile);
		assertEquals(app.getString(R.string.PremiumOffer), message());
		assertEquals(2, dir.list().length);
	}
}
