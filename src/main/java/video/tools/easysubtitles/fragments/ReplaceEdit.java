/*
 * Replaces each occurrence of a typed text in the timed lines, limited to the range chosen in the
 * line-range spinner, as one undoable edit. The click handler checks the input and the selection,
 * then collects the indices of matching lines from the current subtitle. An EditCommand then
 * rewrites only those lines, so nothing is recorded when there is no match.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.helper.LineRangeSpinner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

/**
 * Replaces every occurrence of a text in the lines the range spinner names.
 */
public class ReplaceEdit extends EditFragment {
    private final LineRangeSpinner range = new LineRangeSpinner();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editreplace;
    }

    @Override
    protected void populateViews() {
        if (editor == null) return;
        range.setupSpinner(getActivity(), getView(), R.id.spReplaceLines);
        getView().findViewById(R.id.bSubEditApply).setOnClickListener((View view) -> onReplaceClicked());
    }

    private void onReplaceClicked() {
        final String from = ((EditText) getView().findViewById(R.id.etReplaceFrom)).getText().toString();
        final String to = ((EditText) getView().findViewById(R.id.etReplaceTo)).getText().toString();
        // An empty search text does nothing; String.replace with an empty target would insert the
        // replacement between every character.
        if (from.isEmpty()) return;
        // Any spinner choice but the first one works on the selection, so it needs at least one
        // selected line.
        if (((Spinner) getView().findViewById(R.id.spReplaceLines)).getSelectedItemPosition() > 0
                && editor.getSubtitleStore().getSelectedCount() == 0) {
            Toast.makeText(getActivity(), getString(R.string.MsgMustSelectAtLeastOne), Toast.LENGTH_SHORT).show();
            return;
        }
        Subtitle sub = editor.getSubtitleFile();
        // null names every line
        List<Integer> lines = range.getSelectedLines(editor);
        // Only style lines are excluded, along with lines whose text is null or lacks the search
        // text, so the replace below never sees a null text.
        final ArrayList<Integer> found = new ArrayList<>();
        for (int i = 0; i < sub.size(); i++) {
            SubtitleEntry e = sub.get(i);
            if (e.getType() != 2 && (lines == null || lines.contains(i)) && e.getText() != null && e.getText().contains(from))
                found.add(i);
        }
        if (found.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.PanelTextNotFound), Toast.LENGTH_SHORT).show();
            return;
        }
        new EditCommand() {
            @Override
            protected void apply(Subtitle s) {
                // The indices were found on the same subtitle that execute hands to apply, so each
                // one still points at a line that holds the text.
                for (int i : found)
                    s.get(i).setText(s.get(i).getText().replace(from, to));
            }
        }.execute(editor);
    }
}
