/*
 * Robolectric tests of the translation screen against a local TranslationServer, whose address
 * reaches the app through a system property. Before each test, owned purchases are cleared,
 * storage permission is granted, movie.srt is written to a temporary folder and that folder is
 * stored as the last folder, so the file chooser opens there. The helpers open the activity, pick
 * a file through the real chooser dialog and wait on the status text, because server replies reach
 * the screen through the main looper. The tests cover the language list, cost and credits, a paid
 * translation end to end, a failed purchase and lost server connections.
 */
package video.tools.easysubtitles.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.*;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import java.io.File;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import translationserver.TranslationServer;
import video.tools.easysubtitles.R;
import video.tools.easysubtitles.TestSupport;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

@RunWith(RobolectricTestRunner.class)
public class TranslationServiceTest {
	/**
	 * Two entries, the second with two lines: the expected cost is 1 credit, and the translation
	 * check covers text with several lines.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nGood bye\nfriend\n\n";
	Context app = RuntimeEnvironment.getApplication();
	TranslationServer server;
	File sub;
	Activity a;

	@Before
	public void setUp() throws Exception {
		IabHelper.resetForTest();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Port 0 lets the server take a free port, and getUrl gives the address that is then put
		// in the property.
		server = TranslationServer.start(0);
		System.setProperty("easysubtitles.server.url", server.getUrl());
		sub = TestSupport.writeFile("movie.srt", SRT);
		// The chooser starts in LASTFOLDER_HISTORY, so pick finds movie.srt without browsing.
		app.getSharedPreferences("GENERAL_PREFERENCES", 0).edit().putString("LASTFOLDER_HISTORY", sub.getParent()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void open() {
		a = Robolectric.buildActivity(TranslationServiceActivity.class).setup().get();
		// The languages have arrived once the target spinner has items.
		TestSupport.waitFor("languages", () -> spinner(R.id.language_target).getCount() > 0);
	}

	private Spinner spinner(int id) {
		return a.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void waitStatus(String status) {
		TestSupport.waitFor(status, () -> text(R.id.tTranslationInstructions).equals(status));
	}

	/** Picks the file through the real chooser, which starts in the last folder. */
	private void pick(String name) {
		a.findViewById(R.id.bSelectFile).performClick();
		// The condition is always true, so this just idles the main looper once to let the chooser
		// dialog show.
		TestSupport.waitFor("chooser", () -> true);
		ListView l = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListFileChooser);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row view is built from the adapter and the row whose file name matches is
			// clicked; the path shown afterwards proves the pick.
			TextView t = l.getAdapter().getView(i, null, l).findViewById(R.id.fc_filename);
			if (t.getText().toString().equals(name))
				t.performClick();
		}
		assertEquals(sub.getParent() + "/" + name, text(R.id.tTranslationSubtitleFileName));
	}

	private List<SubtitleEntry> entries(File f) {
		return Subtitle.load(f.getPath(), app).readEntries();
	}

	@Test
	public void languagesCostAndNotEnoughCredits() {
		open();
		for (int id : new int[] {R.id.language_origin, R.id.language_target}) {
			// Both spinners list 4 languages with French at position 1.
			assertEquals(4, spinner(id).getCount());
			assertEquals("French", spinner(id).getItemAtPosition(1));
		}
		assertEquals("Select subtitle", text(R.id.tTranslationInstructions));
		pick("movie.srt");
		// With no purchase the user has 0 credits and the cost of 1 cannot be met, so Start stays
		// disabled and no user id is stored yet.
		waitStatus("Not enough credits");
		assertEquals("1", text(R.id.tTranslationSubtitleCreditCost));
		assertEquals("0", text(R.id.tTranslationUserCredits));
		assertFalse(a.findViewById(R.id.bStart).isEnabled());
		assertNull(UserIdStore.getUserId(app));
	}

	@Test
	public void purchasedCreditsTranslateAndNewTranslationResets() throws Exception {
		// The purchase exists before the screen opens; the screen turns it into 10 credits and
		// consumes it, as the inventory check below shows.
		IabHelper.grantPurchaseForTest("es_translation_credit");
		open();
		TestSupport.waitFor("credits", () -> text(R.id.tTranslationUserCredits).equals("10"));
		assertNotNull(UserIdStore.getUserId(app));
		IabHelper h = new IabHelper(app, "");
		h.startSetup(r -> {});
		Inventory[] inv = new Inventory[1];
		// queryInventoryAsync throws until setup has run on the looper, so each attempt inside
		// waitFor catches the throw and retries until the call is accepted.
		TestSupport.waitFor("setup", () -> {
			try {
				h.queryInventoryAsync((r, i) -> inv[0] = i);
				return true;
			} catch (Exception | Error e) {
				return false;
			}
		});
		TestSupport.waitFor("inventory", () -> inv[0] != null);
		// The granted purchase must be gone from a fresh inventory, so the screen consumed it.
		assertFalse("consumed", inv[0].hasPurchase("es_translation_credit"));

		pick("movie.srt");
		waitStatus("Select languages");
		assertFalse(a.findViewById(R.id.bStart).isEnabled());
		// Position 1 is French, which leads to the movie_fr.srt output beside the source file.
		spinner(R.id.language_target).setSelection(1);
		waitStatus("Start translation");
		a.findViewById(R.id.bStart).performClick();
		waitStatus("Subtitle translated");
		File out = new File(sub.getParent(), "movie_fr.srt");
		List<SubtitleEntry> orig = entries(sub), tr = entries(out);
		assertEquals(orig.size(), tr.size());
		for (int i = 0; i < orig.size(); i++) {
			assertEquals(orig.get(i).getStartMillis(), tr.get(i).getStartMillis());
			// Each entry keeps its start time and line count, and every line must differ from the
			// original.
			String[] o = orig.get(i).getText().split("\n"), t = tr.get(i).getText().split("\n");
			assertEquals(o.length, t.length);
			for (int j = 0; j < o.length; j++)
				assertNotEquals(o[j], t[j]);
		}
		assertEquals(View.GONE, a.findViewById(R.id.bStart).getVisibility());

		// New translation clears the file and cost, shows Start again and hides itself, returning
		// the status to Select subtitle.
		a.findViewById(R.id.bNewTranslation).performClick();
		assertEquals("", text(R.id.tTranslationSubtitleFileName));
		assertEquals("0", text(R.id.tTranslationSubtitleCreditCost));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bStart).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bNewTranslation).getVisibility());
		waitStatus("Select subtitle");
		assertFalse(a.findViewById(R.id.bStart).isEnabled());
	}

	@Test
	public void buyCreditsUnpaidShowsError() {
		open();
		a.findViewById(R.id.bBuyTranslationCredits).performClick();
		// The purchase flow fails, so a purchase error toast appears and the credits stay at 0.
		TestSupport.waitFor("toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.MsgFeedbackPurchaseError), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(R.id.tTranslationUserCredits));
	}

	@Test
	public void serverDownShowsErrorAndOffersNewTranslation() {
		// With the server stopped before the activity opens, the language request fails and only
		// New translation is offered.
		server.stop();
		a = Robolectric.buildActivity(TranslationServiceActivity.class).setup().get();
		waitStatus("Error getting language list");
		assertEquals(View.VISIBLE, a.findViewById(R.id.bNewTranslation).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bStart).getVisibility());
	}

	@Test
	public void emptySubtitleCostsNothingAndServerLostWhileCosting() throws Exception {
		// Replaces movie.srt with an empty file and points the chooser's last folder at the new
		// temporary folder.
		sub = TestSupport.writeFile("empty.srt", "");
		app.getSharedPreferences("GENERAL_PREFERENCES", 0).edit().putString("LASTFOLDER_HISTORY", sub.getParent()).commit();
		open();
		pick("empty.srt");
		waitStatus("Subtitle Empty. Select other file");
		// Picking the same empty file with the server down gives the cost error instead of the
		// empty-file status, so picking still asks the server for the cost.
		server.stop();
		pick("empty.srt");
		waitStatus("Error getting translation cost");
		assertEquals(View.VISIBLE, a.findViewById(R.id.bNewTranslation).getVisibility());
	}
}
