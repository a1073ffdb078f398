package video.tools.easysubtitles.commands;

import java.util.ArrayDeque;

/**
 * Undo and redo stacks of the edits made in the editor.
 */
public class CommandHistory {
	public interface OnChangeListener {
		void onChange(int undoCount, int redoCount);
	}

	private final ArrayDeque<EditCommand> undoStack = new ArrayDeque<>();
	private final ArrayDeque<EditCommand> redoStack = new ArrayDeque<>();
	private OnChangeListener listener;

	public void add(EditCommand command) {
		undoStack.push(command);
		redoStack.clear();
		changed();
	}

	public void undo() {
		if (undoStack.isEmpty())
			return;
		EditCommand command = undoStack.pop();
		command.undo();
		redoStack.push(command);
		changed();
	}

	public void redo() {
		if (redoStack.isEmpty())
			return;
		EditCommand command = redoStack.pop();
		command.redo();
		undoStack.push(command);
		changed();
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
		changed();
	}

	/** The listener is told the counts at once and after every change. */
	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
		changed();
	}

	private void changed() {
		if (listener != null)
			listener.onChange(undoStack.size(), redoStack.size());
	}
}
