/*
 * Drives the subtitle editor's video player under Robolectric: finding or choosing a video for a
 * subtitle, the premium gate on the chooser, playing from a selected line and adding a line at the
 * player's time. setUp writes a 40-line SRT, so a playback time maps directly to a line number.
 * Each test opens the editor on that file through open(), which waits for the loading dialog to
 * close. The helpers click views, drive the popup menu and idle the main looper, because clicks
 * post work that only lands once the looper runs. expand() registers how the shadow media player
 * answers for a.mp4 before the editor opens, then surface() fires surface creation by hand.
 */
package video.tools.easysubtitles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.vending.billing.util.IabHelper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import video.tools.easysubtitles.model.SubtitleEntry;

/** The video association and the local player, on Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The SRT under test; file() creates sibling files in its folder, where the editor looks for a
	 * video.
	 */
	File sub;
	SubtitleEditActivity a;
	/**
	 * Kept so a test can drive the lifecycle, as the add-line test does to release and rebuild the
	 * player.
	 */
	ActivityController<SubtitleEditActivity> c;

	@Before
	public void setUp() throws Exception {
		// Billing starts free in each test; only tests that grant the purchase see premium
		// behaviour.
		IabHelper.resetForTest();
		// as on a device, a call in a wrong state throws
		ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		StringBuilder b = new StringBuilder(); // line i from i*10 s to i*10+9 s
		// Forty lines cover 0 s to 399 s, well inside the 600 s video that expand(true) registers.
		for (int i = 0; i < 40; i++)
			b.append(i + 1).append('\n').append(SubtitleEntry.formatTime(i * 10000L)).append(" --> ")
					.append(SubtitleEntry.formatTime(i * 10000L + 9000)).append("\nLine ").append(i).append("\n\n");
		sub = TestSupport.writeFile("a.srt", b.toString());
	}

	void open() {
		c = Robolectric.buildActivity(SubtitleEditActivity.class, new Intent().putExtra("FILENAME", sub.getPath())).setup();
		a = c.get();
		// Relies on the load having shown a dialog; the latest one going away marks the lines as
		// parsed.
		TestSupport.waitFor("the file to load", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	File file(String name) throws IOException {
		File f = new File(sub.getParent(), name);
		// An existing file is left as it is, so calling this twice with one name is harmless.
		f.createNewFile();
		return f;
	}

	int shown(int id) {
		return a.findViewById(id).getVisibility();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	RecyclerView list() {
		return a.findViewById(R.id.rvSubtitleLines);
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the scroll
	 * and the idle must come first for a far line such as 20.
	 */
	void tapLine(int i) {
		list().scrollToPosition(i);
		idle();
		list().findViewHolderForAdapterPosition(i).itemView.performClick();
	}

	/**
	 * The popup is opened through the real button, but its item is fired through the shadow's
	 * listener, as Robolectric does not render menu rows to click.
	 */
	void menu(int item) {
		click(R.id.vcMenu);
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
		idle();
	}

	/** Opens the subtitle beside a.mp4, taps "expand"; the surface appears and the video is prepared. */
	void expand(boolean playable) throws Exception {
		// The shadow media player matches answers by data source, so this must be registered
		// before open() makes the editor pick up a.mp4.
		DataSource ds = DataSource.toDataSource(file("a.mp4").getPath());
		// The MediaInfo arguments are a 600000 ms duration and no preparation delay.
		if (playable)
			ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(600000, 0));
		else
			ShadowMediaPlayer.addException(ds, new IOException("unreadable"));
		open();
		click(R.id.bVideoplayerExpand);
		surface();
	}

	/** The video surface is made, as when the player shows. */
	void surface() {
		// The fake holder does not call its callbacks by itself, so each surfaceCreated is invoked
		// here.
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : h.getCallbacks())
			c.surfaceCreated(h);
		idle();
	}

	@Test
	public void associatedVideoShowsPlayerAndIsRememberedForTheSubtitle() throws Exception {
		IabHelper.grantPurchaseForTest("premium_upgrade");
		// The name movie.mp4 differs from the subtitle's base name a, so nothing is found beside
		// it and the player stays hidden until the chooser is used.
		file("movie.mp4");
		// the chooser opens in the folder last browsed
		RuntimeEnvironment.getApplication().getSharedPreferences("GENERAL_PREFERENCES", 0).edit()
				.putString("LASTFOLDER_HISTORY", sub.getParent()).commit();
		open();
		assertEquals(View.GONE, shown(R.id.PlayerContainer));
		click(R.id.bVideoAssociate);
		ListView l = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			// Picks the chooser row whose visible text is the movie's name and taps its file name
			// view.
			if (TestSupport.screenText(row).equals("movie.mp4\n"))
				row.findViewById(R.id.fc_filename).performClick();
		}
		idle();
		assertEquals(View.VISIBLE, shown(R.id.PlayerContainer));
		// Reopening the editor shows the player again, so the choice was stored for this subtitle.
		open();
		assertEquals(View.VISIBLE, shown(R.id.PlayerContainer));
	}

	@Test
	public void freeUserIsOfferedPremiumInsteadOfTheChooser() {
		open();
		click(R.id.bVideoAssociate);
		assertEquals(a.getString(R.string.PremiumOffer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void onlyAVideoWithTheSubtitlesBaseNameIsFoundBesideIt() throws Exception {
		file("a.txt");
		file("b.mp4");
		open();
		assertEquals(View.GONE, shown(R.id.PlayerContainer));
		file("a.MKV");
		open();
		assertEquals(View.VISIBLE, shown(R.id.PlayerContainer));
	}

	@Test
	public void playSelectedLineSeeksPlaysAndFollowsTheLinesUntilClosed() throws Exception {
		expand(true);
		assertEquals(View.GONE, shown(R.id.PlayerSelectionContainer));
		assertTrue(((ViewGroup) a.findViewById(R.id.frame_player_local)).findViewById(R.id.vcMenu).isShown());
		// With no line selected, the menu action only toasts.
		menu(R.id.vaPlaySelectedLine);
		assertEquals(a.getString(R.string.MsgMustSelectOne), ShadowToast.getTextOfLatestToast());

		tapLine(20);
		menu(R.id.vaPlaySelectedLine);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100500));
		int highlight = a.getColor(R.color.lineHighlightBackground);
		TestSupport.waitFor("line 30 shown and highlighted", () -> {
			// The smooth scroll needs more looper time, so each poll advances the clock by 10 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the scroll goes on
			RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(30);
			return ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() == 30
					&& ((ColorDrawable) h.itemView.getBackground()).getColor() == highlight;
		});
		// the controller follows the playback that the menu started
		assertEquals(a.getString(R.string.PlayerPause), ((TextView) a.findViewById(R.id.vcPlayPause)).getText().toString());
		assertTrue(((SeekBar) a.findViewById(R.id.vcSeekBar)).getProgress() >= 300000);

		menu(R.id.vaClosePlayer);
		assertEquals(View.VISIBLE, shown(R.id.PlayerSelectionContainer));
		assertNull(a.findViewById(R.id.videoSurface));
		list().scrollToPosition(30);
		idle();
		assertNotEquals(highlight, ((ColorDrawable) list().findViewHolderForAdapterPosition(30).itemView.getBackground()).getColor());
	}

	@Test
	public void addLineWhileThePlayerIsOpenStartsAtThePlayersTime() throws Exception {
		expand(true);
		// the screen is left and come back to: the released player is set up again on the new surface
		c.pause().stop().start().resume();
		surface();
		tapLine(0);
		menu(R.id.vaPlaySelectedLine);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5250));
		click(R.id.vcPlayPause);
		int t = ((SeekBar) a.findViewById(R.id.vcSeekBar)).getProgress();
		assertTrue(t >= 5250);
		click(R.id.bSubEditAddItem);
		((TextView) a.findViewById(R.id.etSubItemText)).setText("Hi");
		click(R.id.bSubEditApply);
		click(R.id.bSave);
		// The added line starts at the paused time t and lasts 2000 ms, as written in the saved
		// file.
		assertTrue(TestSupport.read(sub).contains(SubtitleEntry.formatTime(t) + " --> " + SubtitleEntry.formatTime(t + 2000)));
	}

	@Test
	public void aVideoThatCannotBeOpenedShowsTheVideoError() throws Exception {
		// The IOException registered for a.mp4 surfaces as the unsupported-video dialog.
		expand(false);
		assertEquals(a.getString(R.string.MsgVideoErrorNotSupported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
