/*
 * Stand-in for the maker's base library: file access that tries java.io first, then the SD-card folder tree the
 * user granted in Settings (through DocumentFile), and calls onAccessDenied() when neither can write.
 */
package com.appkit.core.file;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileAccess {
	private static final String TREE_URI_KEY = "pref_sd_card_tree_uri";

	protected Context context;
	private final String path;

	public FileAccess(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	/** Called when the file cannot be written by either way. */
	protected void onAccessDenied() {
	}

	public static void saveTreeUri(Context context, Uri treeUri) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TREE_URI_KEY, treeUri.toString()).apply();
	}

	public boolean exists() {
		return new File(path).exists();
	}

	public boolean delete() {
		if (new File(path).delete())
			return true;
		DocumentFile doc = treeFile(false);
		return doc != null && doc.delete();
	}

	/** Writes the text as UTF-8, replacing the file. */
	public boolean write(String text) {
		return write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the bytes, replacing the file. */
	public boolean write(byte[] data) {
		try (OutputStream out = open()) {
			if (out != null) {
				out.write(data);
				return true;
			}
		} catch (IOException e) {
			// falls through to the denial below
		}
		onAccessDenied();
		return false;
	}

	/** True when the file can be written; otherwise it tries the granted tree, writing the initial text there. */
	public boolean ensureWritable(String initialText) {
		return directlyWritable() || write(initialText);
	}

	/** True when java.io can write the file: it exists and is writable, or its folder exists and is writable. */
	private boolean directlyWritable() {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.isDirectory() && (file.exists() ? file.canWrite() : parent.canWrite());
	}

	private OutputStream open() throws IOException {
		if (directlyWritable())
			return new FileOutputStream(path);
		DocumentFile doc = treeFile(true);
		return doc == null ? null : context.getContentResolver().openOutputStream(doc.getUri(), "wt");
	}

	/** The document for the path inside the granted tree, or null when the path is outside it or none is granted. */
	private DocumentFile treeFile(boolean create) {
		String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(TREE_URI_KEY, null);
		if (uri == null)
			return null;
		for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
			if (dir == null)
				continue;
			String root = dir.getAbsolutePath();
			root = root.substring(0, root.indexOf("/Android/"));
			if (!path.startsWith(root + "/"))
				continue;
			DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(uri));
			String[] parts = path.substring(root.length() + 1).split("/");
			for (int i = 0; doc != null && i < parts.length; i++) {
				DocumentFile next = doc.findFile(parts[i]);
				if (next == null && create)
					next = i < parts.length - 1 ? doc.createDirectory(parts[i]) : doc.createFile("application/octet-stream", parts[i]);
				doc = next;
			}
			return doc;
		}
		return null;
	}
}
