package video.tools.easysubtitles.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import com.appkit.core.file.FileAccess;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import video.tools.easysubtitles.helper.EncodingList;

/**
 * A subtitle file. The format comes from the file extension; each subclass reads and writes one.
 * Entries are read in the encoding chosen (an index into EncodingList) and written back in it.
 */
public abstract class Subtitle {
	private static final String VIDEO_KEY = "video_association:";

	protected Context context;
	private String path, title, videoPath, savedState;
	private int encoding = EncodingList.getDefaultIndex();
	private String readCharset;
	private boolean bom;
	private String newline = "\r\n";
	private ArrayList<SubtitleEntry> entries = new ArrayList<>();
	private final BehaviorSubject<String[]> associatedFiles = BehaviorSubject.create();

	protected Subtitle(Context context) {
		this.context = context;
	}

	/** Text with "\n" line ends to entries; may also set the title and what the format keeps. */
	protected abstract ArrayList<SubtitleEntry> parse(String text);

	/** Entries to the file text, with "\n" line ends. */
	protected abstract String format(ArrayList<SubtitleEntry> entries);

	public abstract boolean supportsStyles();

	/** Null when the file is missing or its type unknown. The entries are not read yet. */
	public static Subtitle load(String path, Context context) {
		if (path == null || !new File(path).isFile())
			return null;
		Subtitle s = forPath(path, context, false);
		if (s != null) {
			s.setPath(path);
			s.clearModified();
		}
		return s;
	}

	/** An empty subtitle for path; an unknown extension gives SRT. */
	public static Subtitle create(String path, Context context) {
		Subtitle s = forPath(path, context, true);
		s.setPath(path);
		s.initNew();
		s.clearModified();
		return s;
	}

	private static Subtitle forPath(String path, Context context, boolean srtByDefault) {
		String name = path.toLowerCase(Locale.ROOT);
		if (name.endsWith(".ssa") || name.endsWith(".ass"))
			return new SsaSubtitle(context);
		if (name.endsWith(".smi") || name.endsWith(".sami"))
			return new SamiSubtitle(context);
		if (name.endsWith(".srt") || srtByDefault)
			return new SrtSubtitle(context);
		return null;
	}

	protected void initNew() {
	}

	/** Reads the file at path now. */
	public void load(String path) {
		setPath(path);
		setEntries(readEntries());
		renumber();
		clearModified();
	}

	public ArrayList<SubtitleEntry> readEntries() {
		try (InputStream in = new FileInputStream(path)) {
			byte[] data = new byte[(int) new File(path).length()];
			int n = 0, r;
			while (n < data.length && (r = in.read(data, n, data.length - n)) > 0)
				n += r;
			String text = decode(data, n);
			newline = text.contains("\r\n") || !text.contains("\n") ? "\r\n" : "\n";
			return parse(text.replace("\r\n", "\n").replace('\r', '\n'));
		} catch (Exception e) {
			Log.e("ES_SUBTITLE", "Cannot read " + path, e);
			return new ArrayList<>();
		}
	}

	private String decode(byte[] b, int n) {
		String cs = encoding == 0 ? "UTF-8" : EncodingList.getEncodingName(encoding);
		int off = 0;
		if ((encoding == 0 || cs.startsWith("UTF-16")) && n > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			cs = "UTF-16LE";
			off = 2;
		} else if ((encoding == 0 || cs.startsWith("UTF-16")) && n > 1 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			cs = "UTF-16BE";
			off = 2;
		} else if (cs.equals("UTF-8") && n > 2 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			off = 3;
		}
		readCharset = cs;
		bom = off > 0;
		return new String(b, off, n - off, charset(cs));
	}

	private byte[] encode(String text) {
		String cs = EncodingList.getEncodingName(encoding);
		if (encoding == 0)
			cs = readCharset != null && readCharset.startsWith("UTF-16") ? readCharset : "UTF-8";
		else if (cs.startsWith("UTF-16") && readCharset != null && readCharset.startsWith("UTF-16"))
			cs = readCharset;
		// A byte order mark read is written back; Java's "UTF-16" writes its own.
		if (bom && !cs.equals("UTF-16"))
			text = "\uFEFF" + text;
		return text.getBytes(charset(cs));
	}

	private static Charset charset(String name) {
		try {
			return Charset.forName(name);
		} catch (Exception e) {
			return Charset.forName("UTF-8");
		}
	}

	/** Writes the entries to the file in the chosen encoding: by java.io, else into the SD-card folder granted. */
	public boolean save() {
		return new FileAccess(context, path).write(encode(toText()));
	}

	/** The file's text as save() writes it (before encoding). */
	public String toText() {
		String text = format(entries);
		return newline.equals("\n") ? text : text.replace("\n", newline);
	}

	public void setEntries(ArrayList<SubtitleEntry> entries) {
		this.entries = new ArrayList<>(entries);
	}

	public void replaceEntries(ArrayList<SubtitleEntry> entries) {
		this.entries.clear();
		this.entries.addAll(entries);
	}

	public ArrayList<SubtitleEntry> getEntries() {
		return entries;
	}

	public SubtitleEntry get(int i) {
		return entries.get(i);
	}

	public int size() {
		return entries.size();
	}

	public void add(SubtitleEntry entry) {
		entries.add(entry);
	}

	/** Style lines first, then the dialogue lines by start time (stable). */
	public void sort() {
		Collections.sort(entries, (a, b) -> a.getType() != b.getType() ? b.getType() - a.getType()
				: Long.compare(a.getStartMillis(), b.getStartMillis()));
	}

	public void renumber() {
		int n = 0;
		for (SubtitleEntry e : entries)
			e.setNumber(e.getType() == 2 ? 0 : ++n);
	}

	/**
	 * Moves the dialogue lines from..to (inclusive). Mode 1: so that the first of them starts at
	 * time; any other mode: by time.
	 */
	public void shift(int from, int to, long time, int mode) {
		from = Math.max(0, from);
		to = Math.min(entries.size() - 1, to);
		long offset = time;
		if (mode == 1) {
			offset = 0;
			for (int i = from; i <= to; i++)
				if (entries.get(i).getType() != 2) {
					offset = time - entries.get(i).getStartMillis();
					break;
				}
		}
		for (int i = from; i <= to; i++) {
			SubtitleEntry e = entries.get(i);
			if (e.getType() == 2)
				continue;
			e.setStartMillis(e.getStartMillis() + offset);
			e.setEndMillis(e.getEndMillis() + offset);
		}
	}

	public ArrayList<SubtitleEntry> getStyles() {
		ArrayList<SubtitleEntry> styles = new ArrayList<>();
		for (SubtitleEntry e : entries)
			if (e.getType() == 2)
				styles.add(e);
		return styles;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return path;
	}

	/** Also takes back the video stored for this path, if any. */
	public void setPath(String path) {
		this.path = path;
		videoPath = prefs().getString(VIDEO_KEY + path, null);
		associatedFiles.onNext(new String[]{null, videoPath});
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public boolean isModified() {
		return !getCurrentState().equals(savedState);
	}

	public void clearModified() {
		savedState = getCurrentState();
	}

	public String getCurrentState() {
		return toText();
	}

	public void setSavedState(String state) {
		savedState = state;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	/** {audio, video} paths; republished by setPath and updateVideoAssociation. */
	public Observable<String[]> getAssociatedFiles() {
		return associatedFiles;
	}

	/** Stores this subtitle's video path for its file and publishes it. */
	public void updateVideoAssociation() {
		SharedPreferences.Editor editor = prefs().edit();
		if (videoPath == null)
			editor.remove(VIDEO_KEY + path);
		else
			editor.putString(VIDEO_KEY + path, videoPath);
		editor.apply();
		associatedFiles.onNext(new String[]{null, videoPath});
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
