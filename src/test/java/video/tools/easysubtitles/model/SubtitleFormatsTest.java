/*
 * Robolectric tests of the subtitle model. Each test writes bytes into a fresh temporary folder,
 * loads them as a Subtitle with a chosen encoding index and flattens the entries into one string
 * that can be compared. SRT, ASS and SSA files must also save back unchanged, so the writer is
 * checked against the exact input. Further tests cover SAMI timing and title, time parsing and
 * formatting, and how the encoding index decides the bytes read and written.
 */
package video.tools.easysubtitles.model;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFormatsTest {
	/**
	 * The file written by the last call to open; roundTrip and the tests read the saved output
	 * back from it, so each open replaces it.
	 */
	File file;

	private Subtitle open(String name, byte[] data, int encoding) throws Exception {
		file = new File(Files.createTempDirectory("fmt").toFile(), name);
		Files.write(file.toPath(), data);
		// Subtitle.load picks the subtitle from the path; the encoding is then set and load runs
		// again, so the entries checked come from a read under the requested encoding.
		Subtitle s = Subtitle.load(file.getPath(), RuntimeEnvironment.getApplication());
		s.setEncoding(encoding);
		s.load(file.getPath());
		return s;
	}

	/** Reads, checks the lines, saves unchanged and checks the file is as it was. */
	private Subtitle roundTrip(String name, String text, String lines) throws Exception {
		Subtitle s = open(name, text.getBytes(UTF_8), 0);
		assertEquals(lines, lines(s));
		assertFalse(s.isModified());
		assertTrue(s.save());
		// The whole decoded file is compared, not just the entries, so any change to line endings
		// (CRLF in the SRT case), headers or unlisted lines fails here.
		assertEquals(text, new String(Files.readAllBytes(file.toPath()), UTF_8));
		return s;
	}

	/**
	 * Style entries (type 2) print as "style name text" and all others as "start-end name text",
	 * each ended by '|'; SRT entries have no name, so "null" appears, e.g. "1500-3000 null
	 * Hello\nworld|".
	 */
	private static String lines(Subtitle s) {
		StringBuilder b = new StringBuilder();
		for (SubtitleEntry e : s.getEntries())
			b.append(e.getType() == 2 ? "style " + e.getName() : e.getStartMillis() + "-" + e.getEndMillis() + " " + e.getName())
					.append(' ').append(e.getText()).append('|');
		return b.toString();
	}

	@Test
	public void srtIsReadAndWrittenBack() throws Exception {
		// 00:01:02,003 is 62*1000+3 = 62003 ms and 01:00:00,000 is 3600000 ms; the CRLF-separated
		// text lines come out joined by "\n".
		roundTrip("a.SRT", "1\r\n00:00:01,500 --> 00:00:03,000\r\nHello\r\nworld\r\n\r\n2\r\n00:01:02,003 --> 01:00:00,000\r\nBye\r\n\r\n",
				"1500-3000 null Hello\nworld|62003-3600000 null Bye|");
	}

	@Test
	public void ssaAndAssAreReadWithStylesAndWrittenBack() throws Exception {
		// The Comment line never appears among the expected entries, yet roundTrip still expects
		// it in the saved file; "\N" in the text becomes a newline, and 0:00:02.05 is read as 2050
		// ms.
		String events = "\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Comment: 0,0:00:00.00,0:00:01.00,Default,,0,0,0,,note\n"
				+ "Dialogue: 0,0:00:01.50,0:00:02.05,Top,,0,0,0,,Hi\\Nthere, you\nDialogue: 0,1:00:00.00,1:00:01.00,Default,,0,0,0,,Bye\n";
		Subtitle s = roundTrip("a.ass", "[Script Info]\nTitle: T\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize\n"
				+ "Style: Default,Arial,20\nStyle: Top,Arial,16\n" + events,
				"style Default Default,Arial,20|style Top Top,Arial,16|1500-2050 Top Hi\nthere, you|3600000-3601000 Default Bye|");
		assertEquals("T", s.getTitle());
		// The SSA variant swaps Layer for Marked and starts each line with "Marked=0"; its style
		// Format lists only Name and Fontsize, so the style text is "Default,20".
		roundTrip("b.ssa", "[Script Info]\nScriptType: v4.00\n\n[V4 Styles]\nFormat: Name, Fontsize\nStyle: Default,20\n"
				+ events.replace("Layer", "Marked").replace("Dialogue: 0", "Dialogue: Marked=0"),
				"style Default Default,20|1500-2050 Top Hi\nthere, you|3600000-3601000 Default Bye|");
		// a new file gets a style for its lines
		s = Subtitle.create(file.getParent() + "/new.ssa", RuntimeEnvironment.getApplication());
		s.add(new SubtitleEntry("x", "00:00:01,000", "00:00:02,000"));
		s.save();
		// replaceFirst drops the first style entry from the flattened string, leaving the single
		// line, which was saved with the style name Default.
		assertEquals("1000-2000 Default x|", lines(open("new.ssa", Files.readAllBytes(new File(file.getParent(), "new.ssa").toPath()), 0)).replaceFirst("style.*?\\|", ""));
	}

	@Test
	public void samiIsReadAndWrittenBack() throws Exception {
		// A SYNC holding only &nbsp; ends the line before it (Hello ends at 2500) and adds no
		// entry; Next ends at the following SYNC (4000); Last has no later SYNC and gets 2000 ms;
		// a P without Class is still read.
		String want = "1000-2500 null Hello\nworld|3000-4000 null Next|4000-6000 null Last|";
		Subtitle s = open("a.smi", ("<SAMI><HEAD><TITLE>x</TITLE></HEAD><BODY>\n<SYNC Start=1000><P Class=ENCC>Hello<br>world\n"
				+ "<SYNC Start=2500><P Class=ENCC>&nbsp;\n<SYNC Start=3000><P Class=ENCC>Next\n<SYNC Start=4000><P>Last\n</BODY></SAMI>").getBytes(UTF_8), 0);
		assertEquals(want, lines(s));
		// The changed title must be written to the saved file and come back when that file is
		// loaded again.
		s.setTitle("y");
		s.save();
		s = open("a.smi", Files.readAllBytes(file.toPath()), 0);
		assertEquals(want, lines(s));
		assertEquals("y", s.getTitle());
	}

	@Test
	public void timesAreParsedAndFormatted() {
		// 1*3600000 + 2*60000 + 3*1000 + 456 = 3723456; a dot works like the comma, and the
		// surrounding spaces are trimmed.
		assertEquals(3723456, SubtitleEntry.parseTime("01:02:03,456"));
		assertEquals(3723456, SubtitleEntry.parseTime(" 01:02:03.456 "));
		assertEquals("01:02:03,456", SubtitleEntry.formatTime(3723456));
		// Hours do not wrap: 360000007 ms is 100 hours and 7 ms; a negative time formats as zero.
		assertEquals("100:00:00,007", SubtitleEntry.formatTime(360000007));
		assertEquals("00:00:00,000", SubtitleEntry.formatTime(-5));
	}

	@Test
	public void encodingChoiceIsHonoured() throws Exception {
		String srt = "1\n00:00:01,000 --> 00:00:02,000\nÄé\n\n";
		byte[] le = ("\uFEFF" + srt).getBytes(UTF_16LE);
		// index 0: UTF-16 when the file starts with a byte order mark, written back the same
		Subtitle s = open("a.srt", le, 0);
		assertEquals("Äé", s.get(0).getText());
		s.save();
		// Saving under index 0 must give back the same UTF-16LE bytes, byte order mark included.
		assertArrayEquals(le, Files.readAllBytes(file.toPath()));
		assertEquals("Äé", open("a.srt", ("\uFEFF" + srt).getBytes(UTF_16BE), 0).get(0).getText());
		// else UTF-8
		assertEquals("Äé", open("a.srt", srt.getBytes(UTF_8), 0).get(0).getText());
		// Latin-1 bytes read under index 0 without a byte order mark do not give back "Äé".
		assertNotEquals("Äé", open("a.srt", srt.getBytes(ISO_8859_1), 0).get(0).getText());
		// another index reads and writes that encoding
		s = open("a.srt", srt.getBytes(ISO_8859_1), 5);
		assertEquals("Äé", s.get(0).getText());
		s.get(0).setText("ü");
		s.save();
		assertEquals(srt.replace("Äé", "ü"), new String(Files.readAllBytes(file.toPath()), ISO_8859_1));
	}
}
