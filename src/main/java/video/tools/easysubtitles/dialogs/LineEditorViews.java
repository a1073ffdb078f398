/*
 * Fills the modify-line layout from one subtitle line and writes the edited fields back as an
 * undoable EditCommand. showLine hides the line-type and format controls and shows the text. For
 * timed lines it also splits the start and end times into hour, minute, second and millisecond
 * fields and fills the style spinner. saveLine reads the same fields back through readTime and
 * applies them. Times move between fields and milliseconds through the UNITS table, which setTime
 * and readTime share.
 */
package video.tools.easysubtitles.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.view.EditorView;

/**
 * Fills the modify-line layout from one line and writes the fields back to it.
 */
public class LineEditorViews {

	private static final int[] START = {R.id.etSubItem_sh, R.id.etSubItem_smin, R.id.etSubItem_ssec, R.id.etSubItem_sms};
	private static final int[] END = {R.id.etSubItem_eh, R.id.etSubItem_emin, R.id.etSubItem_esec, R.id.etSubItem_ems};
	/**
	 * Milliseconds per hour, minute, second and millisecond, in the same order as the ids in START
	 * and END.
	 */
	private static final long[] UNITS = {3600000, 60000, 1000, 1};

	public static void showLine(Activity activity, View view, EditorView editor, int line) {
		Subtitle subtitle = editor.getSubtitleFile();
		SubtitleEntry entry = subtitle.get(line);
		view.findViewById(R.id.LineTypeRadioGroup).setVisibility(View.GONE);
		view.findViewById(R.id.SubItemTextFormat).setVisibility(View.GONE);
		((EditText) view.findViewById(R.id.etSubItemText)).setText(entry.getText());
		// Style lines have neither times nor a style of their own.
		boolean timed = entry.getType() != 2;
		view.findViewById(R.id.subTime).setVisibility(timed ? View.VISIBLE : View.GONE);
		Spinner spinner = (Spinner) view.findViewById(R.id.spSubItemStyle);
		spinner.setVisibility(timed && subtitle.supportsStyles() ? View.VISIBLE : View.GONE);
		if (!timed)
			return;
		setTime(view, START, entry.getStartMillis());
		setTime(view, END, entry.getEndMillis());
		if (subtitle.supportsStyles()) {
			ArrayList<String> names = new ArrayList<>();
			for (SubtitleEntry style : subtitle.getStyles())
				names.add(style.getName());
			// A style the file does not define stays selectable, so saving keeps it.
			if (entry.getName() != null && !names.contains(entry.getName()))
				names.add(entry.getName());
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// indexOf gives -1 when the line has no style, so Math.max falls back to the first
			// entry.
			spinner.setSelection(Math.max(0, names.indexOf(entry.getName())));
			// As when adding a line, the style picker is locked without premium.
			spinner.setEnabled(editor.getActivityGuard().isPremium());
		}
	}

	public static void saveLine(View view, Subtitle subtitle, int line, EditorView editor) {
		final String text = ((EditText) view.findViewById(R.id.etSubItemText)).getText().toString();
		final long start = readTime(view, START);
		final long end = readTime(view, END);
		Spinner spinner = (Spinner) view.findViewById(R.id.spSubItemStyle);
		// A hidden spinner gives null, which makes apply keep the line's current style.
		final String style = spinner.getVisibility() == View.VISIBLE ? (String) spinner.getSelectedItem() : null;
		new EditCommand() {
			@Override
			protected void apply(Subtitle s) {
				SubtitleEntry entry = s.get(line);
				entry.setText(text);
				// Style lines take only the new text; the time fields read for them are ignored.
				if (entry.getType() == 2)
					return;
				entry.setStartMillis(start);
				entry.setEndMillis(end);
				if (style != null)
					entry.setName(style);
			}
		}.execute(editor);
	}

	private static void setTime(View view, int[] ids, long t) {
		for (int i = 0; i < ids.length; i++) {
			// Each step takes the whole units and passes the remainder on to the next, padding to
			// two digits, or three for milliseconds. For example, 3723045 ms gives 01, 02, 03 and
			// 045; hours above 99 simply show more digits.
			String s = String.valueOf(t / UNITS[i]);
			while (s.length() < (i == 3 ? 3 : 2))
				s = "0" + s;
			((EditText) view.findViewById(ids[i])).setText(s);
			t %= UNITS[i];
		}
	}

	/**
	 * Reads hours, minutes, seconds and milliseconds from the fields with these ids. Empty fields
	 * count as zero; the fields take digits only.
	 */
	public static long readTime(View view, int[] ids) {
		long t = 0;
		for (int i = 0; i < ids.length; i++) {
			String s = ((EditText) view.findViewById(ids[i])).getText().toString().trim();
			// Values are not capped at their unit, so 90 in the seconds field adds 90000 ms.
			t += (s.isEmpty() ? 0 : Long.parseLong(s)) * UNITS[i];
		}
		return t;
	}
}
