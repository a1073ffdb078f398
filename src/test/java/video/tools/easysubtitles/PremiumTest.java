/*
 * Checks what free and premium users get on the main screen and in the editor: the premium offer
 * dialog on gated actions, the purchase failure, the premium button's market link and the banner
 * ad cycle. main() and editor() grant the purchase before building the activity, so premium is in
 * place when the screen first reads it, and reset() makes every other test start free. The gated
 * editor controls sit in one list shared by a free and a premium test: free clicks must show only
 * the offer, and premium clicks must change some visible state. The banner test runs on real time,
 * since the ad timer is a real thread that posts to the main looper, which until() pumps.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static video.tools.easysubtitles.TestSupport.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.android.vending.billing.util.IabHelper;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * A minimal ASS script with one Default style and one dialogue line from 1 s to 2 s, so the
	 * style-related actions have something to work on.
	 */
	static final String ASS = "[Script Info]\nTitle: t\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize\nStyle: Default,Arial,20\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hello\n";
	/**
	 * The editor controls that are offered to free users and run for premium users; both editor
	 * tests walk this list in order.
	 */
	static final int[] GATED = {R.id.LineTypeStyle, R.id.bEditUndo, R.id.bEditRedo, R.id.bSubEditMultiSelect, R.id.bSubEditSearch, R.id.bSubEditReplace,
			R.id.bSaveAs, R.id.bSplit, R.id.bRename, R.id.bDelete, R.id.bVideoAssociate, R.id.bMerge, R.id.bSubEditChangeStyle};

	@Before
	public void reset() {
		IabHelper.resetForTest();
	}

	private static String offer() {
		return RuntimeEnvironment.getApplication().getString(R.string.PremiumOffer);
	}

	private static boolean isOffer(AlertDialog d) {
		// The message is a CharSequence, so it is turned into a String before comparing; a null or
		// closed dialog is not an offer.
		return d != null && d.isShowing() && offer().equals(String.valueOf(shadowOf(d).getMessage()));
	}

	private static EasySubtitleActivity main(boolean premium) {
		if (premium)
			IabHelper.grantPurchaseForTest("premium_upgrade");
		// Without this grant the main screen finishes and starts the permission screen instead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		EasySubtitleActivity a = Robolectric.buildActivity(EasySubtitleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static ActivityController<SubtitleEditActivity> editor(boolean premium) throws Exception {
		if (premium)
			IabHelper.grantPurchaseForTest("premium_upgrade");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SubtitleEditActivity.class).putExtra("FILENAME", writeFile("a.ass", ASS).getPath());
		ActivityController<SubtitleEditActivity> c = Robolectric.buildActivity(SubtitleEditActivity.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void freeUserIsOfferedPremiumOnTheMainScreen() {
		EasySubtitleActivity a = main(false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bPremium).getVisibility());
		click(a, R.id.bMergeFile);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(isOffer(d));
		// buying through the offer fails with the unpaid billing service: the user stays free
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.MsgFeedbackPurchaseError), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bPremium).getVisibility());
	}

	@Test
	public void premiumButtonOpensTheOfferOrSaysNothingCan() {
		EasySubtitleActivity a = main(false);
		click(a, R.id.bPremium);
		// Until a resolver is registered, no activity can take the market intent, so nothing
		// starts and a toast says so.
		assertNull(nextStarted());
		assertEquals("No app can open this", ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=video.tools.easysubtitles"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "market";
		info.activityInfo.name = "market.Offer";
		// After this, the same click starts the view intent with the market link as its data.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, info);
		click(a, R.id.bPremium);
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void premiumUserHasNoButtonAndMerges() {
		EasySubtitleActivity a = main(true);
		assertEquals(View.GONE, a.findViewById(R.id.bPremium).getVisibility());
		click(a, R.id.bMergeFile);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertFalse(isOffer(d));
	}

	@Test
	public void freeUserIsOfferedPremiumForEachEditorAction() throws Exception {
		SubtitleEditActivity a = editor(false).get();
		// Opens the line edit panel, so a gated click that slipped through could replace it or
		// show the text format row.
		click(a, R.id.bSubEditAddItem);
		Object panel = a.getSupportFragmentManager().findFragmentById(R.id.tool_frame);
		for (int id : GATED) {
			click(a, id);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(a.getResources().getResourceEntryName(id), isOffer(d));
			d.dismiss();
		}
		// The panel is the same fragment object and the format row stays hidden, so no gated click
		// changed the editor.
		assertSame(panel, a.getSupportFragmentManager().findFragmentById(R.id.tool_frame));
		assertEquals(View.GONE, a.findViewById(R.id.SubItemTextFormat).getVisibility());
	}

	@Test
	public void premiumUserRunsEachEditorAction() throws Exception {
		SubtitleEditActivity a = editor(true).get();
		click(a, R.id.bSubEditAddItem);
		for (int id : GATED) {
			List<Object> before = state(a);
			// Any difference in the snapshot counts as a run: a new dialog or toast, another
			// panel, or a change in undo or redo visibility.
			click(a, id);
			if (id == R.id.LineTypeStyle)
				click(a, R.id.bSubEditApply); // adds the style line, so undo and redo have work
			String name = a.getResources().getResourceEntryName(id);
			assertNotEquals(name, before, state(a));
			assertFalse(name, isOffer(ShadowAlertDialog.getLatestAlertDialog()));
		}
	}

	/**
	 * The list compares element by element; dialogs, toasts and fragments compare by object, so a
	 * newly shown one counts as a change.
	 */
	private static List<Object> state(SubtitleEditActivity a) {
		return Arrays.asList(ShadowAlertDialog.getLatestAlertDialog(), ShadowToast.getLatestToast(),
				a.getSupportFragmentManager().findFragmentById(R.id.tool_frame),
				a.findViewById(R.id.bEditUndoContainer).getVisibility(), a.findViewById(R.id.bEditRedoContainer).getVisibility());
	}

	private static ViewGroup ads(SubtitleEditActivity a) {
		return (ViewGroup) a.findViewById(R.id.ads_frame);
	}

	/** Runs the main looper (the ad timer delivers on it) until the condition holds or the time is up. */
	private static boolean until(long deadline, BooleanSupplier condition) throws InterruptedException {
		// Sleeps 20 ms at a time so the real timer thread can post, then idles the looper to
		// deliver what it posted; the result is the condition's last value.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	@Test
	public void bannerCycleForFreeStoppedAndPremiumEditors() throws Exception {
		// Built while premium is granted; the reset afterwards makes the next two editors free.
		SubtitleEditActivity premium = editor(true).get();
		IabHelper.resetForTest();
		ActivityController<SubtitleEditActivity> stopped = editor(false);
		long t1 = System.currentTimeMillis();
		stopped.pause().stop();
		long t2 = System.currentTimeMillis();
		SubtitleEditActivity free = editor(false).get();
		long t3 = System.currentTimeMillis();
		// stopped past its first check (5 s), so its old cycle, if still running, would show a banner by t1 + 35 s
		until(t1 + 7000, () -> false);
		stopped.restart().start().resume();
		// The free editor shows no banner before about 29.5 s and does show one by 35.5 s after it
		// opened, so its banner comes at about 30 s.
		assertFalse(until(t2 + 29500, () -> ads(free).getChildCount() > 0));
		assertTrue(until(t3 + 35500, () -> ads(free).getChildCount() > 0));
		// No banner by t1 + 36 s proves the cycle stopped with the screen; one by t1 + 43 s shows
		// a new cycle began at the restart, about t1 + 7 s.
		assertFalse(until(t1 + 36000, () -> ads(stopped.get()).getChildCount() > 0));
		assertTrue(until(t1 + 43000, () -> ads(stopped.get()).getChildCount() > 0));
		assertEquals(0, ads(premium).getChildCount());
		// the close button shows after 20 s and removes the banner
		ViewGroup banner = (ViewGroup) ads(free).getChildAt(0);
		// The close button is the banner's last child.
		View close = banner.getChildAt(banner.getChildCount() - 1);
		assertNotEquals(View.VISIBLE, close.getVisibility());
		// The 20 s delay runs on the looper clock, so idleFor reaches it without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ads(free).getChildCount());
		// Closing one editor's banner leaves the other's in place.
		assertEquals(1, ads(stopped.get()).getChildCount());
		// a destroyed editor's cycle ends with its timer thread
		LongSupplier timers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("java.util.TimerThread")).count();
		long before = timers.getAsLong();
		stopped.pause().stop().destroy();
		assertTrue(until(System.currentTimeMillis() + 2000, () -> timers.getAsLong() < before));
	}
}
