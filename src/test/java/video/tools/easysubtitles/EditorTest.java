/*
 * Drives the subtitle editor screen from end to end under Robolectric. Each test opens a real file
 * through open, clicks buttons, types into fields and taps list rows, then checks the loaded
 * subtitle, the selection, toasts and dialogs. The helpers share the activity a and the file f
 * that open sets, so open must run first in every test. field reads or replaces private activity
 * state by reflection; the tests use it to fetch the subtitle and selection and to swap in a fake
 * player. Each input helper ends with a waitFor call on an always-true condition before the next
 * check.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static video.tools.easysubtitles.TestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;
import com.android.vending.billing.util.IabHelper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleSelection;

/**
 * A 2000dp-high screen gives the list room to lay out every row; tap can only click rows whose
 * view holder exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EditorTest {
	/**
	 * Three cues at 1–2 s, 5–6 s and 9–10 s, so times() starts out as "1000-2000 5000-6000
	 * 9000-10000".
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:05,000 --> 00:00:06,000\nWorld\n\n3\n00:00:09,000 --> 00:00:10,000\nBye\n";
	/**
	 * Two styles (Default, Top) and two dialogue lines. The tests address the styles as subtitle
	 * indexes 0 and 1 and Hello and World as 2 and 3.
	 */
	static final String ASS = "[Script Info]\nTitle: T\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize\nStyle: Default,Arial,20\nStyle: Top,Arial,20\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
			+ "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hello\nDialogue: 0,0:00:05.00,0:00:06.00,Default,,0,0,0,,World\n";
	/**
	 * Start hour, minute, second and millisecond, then the same four for the end, in the order the
	 * value arrays in the tests follow.
	 */
	static final int[] TIMES = {R.id.etSubItem_sh, R.id.etSubItem_smin, R.id.etSubItem_ssec, R.id.etSubItem_sms, R.id.etSubItem_eh, R.id.etSubItem_emin, R.id.etSubItem_esec, R.id.etSubItem_ems};
	SubtitleEditActivity a;
	File f;

	@Before
	public void reset() {
		// Clears any premium grant so each test starts as a free user; open grants it again when
		// asked.
		IabHelper.resetForTest();
	}

	/**
	 * Writes the file, starts the editor with its path in the FILENAME extra, and returns only
	 * once the list has a row, that is, once loading is done.
	 */
	private void open(String name, String text, boolean premium) throws Exception {
		// The grant is made before the activity is built.
		if (premium)
			IabHelper.grantPurchaseForTest("premium_upgrade");
		f = writeFile(name, text);
		a = Robolectric.buildActivity(SubtitleEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubtitleEditActivity.class).putExtra("FILENAME", f.getPath())).setup().get();
		waitFor("lines", () -> list().getAdapter().getItemCount() > 0);
	}

	private RecyclerView list() {
		return (RecyclerView) a.findViewById(R.id.rvSubtitleLines);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name, Object... set) {
		try {
			Field x = SubtitleEditActivity.class.getDeclaredField(name);
			x.setAccessible(true);
			if (set.length > 0)
				x.set(a, set[0]);
			return (T) x.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Subtitle sub() {
		return field("subtitle");
	}

	private SubtitleSelection sel() {
		return field("selection");
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		waitFor("idle", () -> true);
	}

	private void type(int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Taps rows in the order given, which matters in range mode. Before each click it waits until
	 * that row has a view holder.
	 */
	private void tap(int... lines) {
		for (int i : lines) {
			waitFor("row", () -> list().findViewHolderForAdapterPosition(i) != null);
			list().findViewHolderForAdapterPosition(i).itemView.performClick();
		}
		waitFor("idle", () -> true);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Start time plus text, for example "00:00:03,500 New".
	 */
	private String line(int i) {
		return sub().get(i).getStartString() + " " + sub().get(i).getText();
	}

	@Test
	public void opensAndReloadsInChosenEncoding() throws Exception {
		// Line numbers are switched on before open, so each row begins with its cue number
		// ("2\n...").
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_line_numbers", true).commit();
		open("a.srt", SRT, false);
		assertTrue(screenText(list()).contains("2\n00:00:05,000\n - \n00:00:06,000\nWorld"));
		// Rewrites the file with "Café" in ISO-8859-1 bytes. Choosing encoding position 5 of the
		// 31 must reload it so the é shows, and the subtitle records 5 as its encoding.
		Files.write(f.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nCaf\u00e9\n".getBytes("ISO-8859-1"));
		Spinner sp = (Spinner) a.findViewById(R.id.spChooseEncoding);
		assertEquals(31, sp.getCount());
		sp.setSelection(5);
		waitFor("reload", () -> screenText(list()).contains("Caf\u00e9"));
		assertEquals(5, sub().getEncoding());
	}

	@Test
	public void addsTimedLineInOrderFromPlayerTime() throws Exception {
		open("a.srt", SRT, false);
		// The fake player reports 3723456 ms, which is 1 h 2 min 3 s 456 ms. That is why the new
		// line's hour field shows "01".
		field("player", (video.tools.easysubtitles.player.Player) () -> 3723456L);
		click(R.id.bSubEditAddItem);
		assertEquals("01", ((TextView) a.findViewById(R.id.etSubItem_sh)).getText().toString());
		// Retimes the new line to 00:00:03,500–00:00:04,000. Sorted by start, it lands between the
		// 1 s and 5 s cues at index 1, and the size grows from 3 to 4.
		String[] t = {"00", "00", "03", "500", "00", "00", "04", "0"};
		for (int i = 0; i < 8; i++)
			type(TIMES[i], t[i]);
		type(R.id.etSubItemText, "New");
		click(R.id.bSubEditApply);
		assertEquals("00:00:03,500 New", line(1));
		assertEquals(4, sub().size());
		// An SRT file has no style lines, so the choice of line type stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.LineTypeRadioGroup).getVisibility());
	}

	@Test
	public void addsStyleLineOnAssForPremiumOnly() throws Exception {
		open("a.ass", ASS, false);
		click(R.id.bSubEditAddItem);
		assertFalse(a.findViewById(R.id.spSubItemStyle).isEnabled());
		((RadioButton) a.findViewById(R.id.LineTypeStyle)).setChecked(true);
		assertTrue(((RadioButton) a.findViewById(R.id.LineTypeDialog)).isChecked());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		a.finish();
		reset();
		open("b.ass", ASS, true);
		click(R.id.bSubEditAddItem);
		((RadioButton) a.findViewById(R.id.LineTypeStyle)).setChecked(true);
		type(R.id.etSubItemText, "Low,Arial,10");
		click(R.id.bSubEditApply);
		assertEquals(3, sub().getStyles().size());
		assertEquals("Low", sub().get(2).getName());
	}

	@Test
	public void modifiesTheOneSelectedLine() throws Exception {
		open("a.ass", ASS, true);
		click(R.id.bSubEditModifyLine);
		assertEquals(a.getString(R.string.MsgMultiSelectSingle), toast());
		assertEquals(View.GONE, a.findViewById(R.id.LineEditWrapper).getVisibility());
		tap(3);
		assertEquals("05", ((TextView) a.findViewById(R.id.etSubItem_ssec)).getText().toString());
		assertEquals("World", ((TextView) a.findViewById(R.id.etSubItemText)).getText().toString());
		((Spinner) a.findViewById(R.id.spSubItemStyle)).setSelection(1);
		type(R.id.etSubItemText, "Earth");
		type(R.id.etSubItem_ssec, "07");
		click(R.id.bSubEditApply);
		assertEquals("00:00:07,000 Earth", line(3));
		assertEquals("Top", sub().get(3).getName());
	}

	@Test
	public void multiSelectModesResetAndDelete() throws Exception {
		open("a.srt", SRT, true);
		click(R.id.bSubEditMultiSelect);
		tap(0, 2);
		assertEquals("[0, 2]", sel().getSelectedLines().toString());
		click(R.id.bSubEditModifyLine);
		assertEquals(a.getString(R.string.MsgMultiSelectSingle), toast());
		assertEquals(View.GONE, a.findViewById(R.id.LineEditWrapper).getVisibility());
		click(R.id.bSubEditMultiSelect);
		click(R.id.bMultiSelectReset);
		assertEquals(0, sel().getSelectedCount());
		((RadioButton) a.findViewById(R.id.SelectionTypeRange)).setChecked(true);
		tap(2, 0);
		assertEquals("[0, 1, 2]", sel().getSelectedLines().toString());
		((RadioButton) a.findViewById(R.id.SelectionTypeSingle)).setChecked(true);
		tap(1);
		assertEquals("[1]", sel().getSelectedLines().toString());
		click(R.id.bSubEditDeleteLines);
		assertEquals("00:00:09,000 Bye", line(1));
		assertEquals(2, sub().size());
		click(R.id.bSubEditDeleteLines);
		assertEquals(a.getString(R.string.MsgMustSelectAtLeastOne), toast());
	}

	/**
	 * Each cue as start-end in milliseconds, separated by spaces.
	 */
	private String times() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < sub().size(); i++)
			b.append(sub().get(i).getStartMillis()).append('-').append(sub().get(i).getEndMillis()).append(' ');
		return b.toString().trim();
	}

	/**
	 * range is the position in the line-range spinner. Only the milliseconds are typed here; the
	 * seconds field keeps whatever a test typed before.
	 */
	private void shift(int range, String ms, boolean back) {
		((Spinner) a.findViewById(R.id.spShiftLines)).setSelection(range);
		type(R.id.etShift_ms, ms);
		((RadioButton) a.findViewById(back ? R.id.rbShiftBack : R.id.rbShiftForward)).setChecked(true);
		click(R.id.bSubEditApply);
	}

	@Test
	public void shiftsTimesOfChosenLines() throws Exception {
		open("a.srt", SRT, false);
		click(R.id.bSubEditShiftTimes);
		shift(1, "100", false);
		assertEquals(a.getString(R.string.MsgMustSelectAtLeastOne), toast());
		type(R.id.etShift_sec, "1");
		shift(0, "0", false);
		assertEquals("2000-3000 6000-7000 10000-11000", times());
		tap(1);
		shift(1, "500", true);
		shift(2, "0", false);
		shift(3, "0", true);
		assertEquals("3000-4000 4500-5500 9000-10000", times());
	}

	@Test
	public void smartSyncRetimesByTwoLines() throws Exception {
		open("a.srt", SRT, true);
		click(R.id.bSubEditSmartSync);
		assertEquals(a.getString(R.string.PanelSmartSyncSelectTwo), toast());
		assertEquals(View.GONE, a.findViewById(R.id.SmartSyncWrapper).getVisibility());
		click(R.id.bSubEditMultiSelect);
		tap(0, 2);
		click(R.id.bSubEditSmartSync);
		assertEquals("00:00:09,000", ((TextView) a.findViewById(R.id.etSyncLast)).getText().toString());
		type(R.id.etSyncFirst, "00:00:02,000");
		type(R.id.etSyncLast, "00:00:18,000");
		click(R.id.bSubEditApply);
		assertEquals("2000-4000 10000-12000 18000-20000", times());
	}

	@Test
	public void searchesAndReplaces() throws Exception {
		open("a.srt", SRT, true);
		click(R.id.bSubEditSearch);
		type(R.id.etSearchText, "O");
		click(R.id.bSubEditApply);
		assertEquals(0, sel().getSelectedLine());
		click(R.id.bSubEditApply);
		assertEquals(1, sel().getSelectedLine());
		type(R.id.etSearchText, "xyz");
		click(R.id.bSubEditApply);
		assertEquals(a.getString(R.string.PanelTextNotFound), toast());
		click(R.id.bSubEditReplace);
		((Spinner) a.findViewById(R.id.spReplaceLines)).setSelection(1);
		type(R.id.etReplaceFrom, "o");
		type(R.id.etReplaceTo, "0");
		click(R.id.bSubEditApply);
		assertEquals("Hello W0rld", sub().get(0).getText() + " " + sub().get(1).getText());
	}

	@Test
	public void undoesAndRedoesEachEdit() throws Exception {
		open("a.srt", SRT, true);
		View undo = a.findViewById(R.id.bEditUndoContainer), redo = a.findViewById(R.id.bEditRedoContainer);
		String orig = sub().toText();
		assertEquals(View.GONE, undo.getVisibility());
		click(R.id.bSubEditReplace);
		type(R.id.etReplaceFrom, "o");
		click(R.id.bSubEditApply);
		tap(0);
		click(R.id.bSubEditDeleteLines);
		String edited = sub().toText();
		assertEquals(View.VISIBLE, undo.getVisibility());
		click(R.id.bEditUndo);
		click(R.id.bEditUndo);
		assertEquals(View.GONE, undo.getVisibility());
		assertEquals(orig, sub().toText());
		click(R.id.bEditRedo);
		assertEquals(View.VISIBLE, redo.getVisibility());
		click(R.id.bEditRedo);
		assertEquals(View.GONE, redo.getVisibility());
		assertEquals(edited, sub().toText());
	}

	@Test
	public void freeUserIsOfferedPremiumTools() throws Exception {
		open("a.ass", ASS, false);
		tap(2);
		click(R.id.bSubEditDeleteLines);
		for (int id : new int[] {R.id.bEditUndo, R.id.bSubEditMultiSelect, R.id.bSubEditSearch, R.id.bSubEditReplace, R.id.bSubEditChangeStyle}) {
			click(id);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			d.dismiss();
		}
		assertEquals(3, sub().size());
		assertNotNull(a.findViewById(R.id.spChooseEncoding));
		click(R.id.bSubEditModifyLine);
		tap(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.LineEditWrapper).getVisibility());
	}

	@Test
	public void failedSaveKeepsChanges() throws Exception {
		open("a.srt", SRT, false);
		tap(0);
		click(R.id.bSubEditDeleteLines);
		// Deleting the file and then its now-empty folder makes the save fail. The error toast
		// shows, and the subtitle keeps its unsaved change.
		assertTrue(f.delete() && f.getParentFile().delete());
		click(R.id.bSave);
		assertEquals(a.getString(R.string.SDCardAccessError), toast());
		assertTrue(sub().isModified());
	}

	private void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		waitFor("idle", () -> true);
	}

	/**
	 * Advances the main looper 40 times by 20 ms, 800 ms in all. Each step calls computeScroll on
	 * the drawer layout so its open or close animation can finish.
	 */
	private void settle() {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			a.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	private void key(int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	@Test
	public void savesAndAsksBeforeLeavingUnsaved() throws Exception {
		open("a.srt", SRT, false);
		click(R.id.bSubEditModifyLine);
		tap(0);
		type(R.id.etSubItemText, "Hi");
		click(R.id.bSubEditApply);
		assertTrue(sub().isModified());
		click(R.id.bSave);
		waitFor("saved", () -> !sub().isModified());
		assertTrue(read(f).contains("\nHi\n"));
		tap(1);
		click(R.id.bSubEditDeleteLines);
		key(KeyEvent.KEYCODE_BACK);
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor("saved", () -> !sub().isModified());
		assertFalse(a.isFinishing());
		assertFalse(read(f).contains("World"));
		tap(0);
		click(R.id.bSubEditDeleteLines);
		key(KeyEvent.KEYCODE_BACK);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertTrue(read(f).contains("Hi"));
	}

	@Test
	public void drawerTogglesAndBackClosesItFirst() throws Exception {
		open("a.srt", SRT, false);
		DrawerLayout d = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View v = a.findViewById(R.id.drawer);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(d.isDrawerOpen(v));
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(d.isDrawerOpen(v));
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.MI_Drawer);
		settle();
		assertTrue(d.isDrawerOpen(v));
		shadowOf(a).clickMenuItem(R.id.MI_Drawer);
		settle();
		assertFalse(d.isDrawerOpen(v));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void changesStyleOfSelectedLines() throws Exception {
		open("a.ass", ASS, true);
		click(R.id.bSubEditChangeStyle);
		assertEquals(a.getString(R.string.MsgMustSelectAtLeastOne), toast());
		tap(3);
		click(R.id.bSubEditChangeStyle);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("idle", () -> true);
		assertEquals("Top", sub().get(3).getName());
		assertEquals("Default", sub().get(2).getName());
	}
}
