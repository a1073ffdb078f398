package video.tools.easysubtitles.model;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeSet;

import video.tools.easysubtitles.view.EditorView;

/**
 * The selected lines and the line highlighted by the player. Modes: 1 single (a tap selects that
 * line only, a second tap deselects it), 2 multiple (a tap toggles), 3 range (the first tap
 * anchors, the second selects every line between).
 */
public class SubtitleSelection {
	public interface SelectionListener {
		void onSelection(int line);
	}

	private final TreeSet<Integer> selected = new TreeSet<>();
	private int mode = 1;
	private int anchor = -1;
	private int highlighted = -1;
	private EditorView editor;
	private SelectionListener listener;

	public void selectLine(int line) {
		if (mode == 2) {
			if (!selected.remove(line))
				selected.add(line);
		} else if (mode == 3 && anchor >= 0) {
			for (int i = Math.min(anchor, line); i <= Math.max(anchor, line); i++)
				selected.add(i);
			anchor = -1;
		} else {
			boolean deselect = mode == 1 && selected.size() == 1 && selected.contains(line);
			selected.clear();
			if (!deselect)
				selected.add(line);
			anchor = mode == 3 ? line : -1;
		}
		refresh();
	}

	/** The selected line when exactly one is selected, else -1. */
	public int getSelectedLine() {
		return selected.size() == 1 ? selected.first() : -1;
	}

	public ArrayList<Integer> getSelectedLines() {
		return new ArrayList<>(selected);
	}

	public int getSelectedCount() {
		return selected.size();
	}

	public int getFirstSelected() {
		return selected.isEmpty() ? -1 : selected.first();
	}

	public int getLastSelected() {
		return selected.isEmpty() ? -1 : selected.last();
	}

	public boolean isSelected(int line) {
		return selected.contains(line);
	}

	public void clearSelection() {
		selected.clear();
		anchor = -1;
		refresh();
	}

	public void setSelectionMode(int mode) {
		this.mode = mode;
		anchor = -1;
	}

	public void highlightLine(int line) {
		highlighted = line;
		refresh();
	}

	public void clearHighlight() {
		highlighted = -1;
		refresh();
	}

	public int getHighlightedLine() {
		return highlighted;
	}

	public void setEditor(EditorView editor) {
		this.editor = editor;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public SelectionListener getListener() {
		return listener;
	}

	private void refresh() {
		RecyclerView list = editor == null ? null : editor.getRecyclerView();
		if (list != null && list.getAdapter() != null)
			list.getAdapter().notifyDataSetChanged();
	}
}
