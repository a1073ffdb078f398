/*
 * Shifts the start and end of timed lines forward or back by an amount typed as hours, minutes,
 * seconds and milliseconds. The shift covers the range picked in the line-range spinner and is
 * applied as one undoable EditCommand.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.dialogs.LineEditorViews;
import video.tools.easysubtitles.helper.LineRangeSpinner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

/**
 * Moves the start and end of the chosen lines forward or back by a typed amount.
 */
public class ShiftTimesEdit extends EditFragment {
    private final LineRangeSpinner range = new LineRangeSpinner();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editshifttimes;
    }

    @Override
    protected void populateViews() {
        if (editor == null) return;
        range.setupSpinner(getActivity(), getView(), R.id.spShiftLines);
        getView().findViewById(R.id.bSubEditApply).setOnClickListener((View view) -> onApplyClicked());
    }

    private void onApplyClicked() {
        long amount = LineEditorViews.readTime(getView(), new int[]{R.id.etShift_h, R.id.etShift_min, R.id.etShift_sec, R.id.etShift_ms});
        // Any state in which the forward button is not checked counts as a shift backwards.
        if (!((RadioButton) getView().findViewById(R.id.rbShiftForward)).isChecked())
            amount = -amount;
        // Every choice but all lines needs a selection.
        if (((Spinner) getView().findViewById(R.id.spShiftLines)).getSelectedItemPosition() > 0
                && editor.getSubtitleStore().getSelectedCount() == 0) {
            Toast.makeText(getActivity(), getString(R.string.MsgMustSelectAtLeastOne), Toast.LENGTH_SHORT).show();
            return;
        }
        // A zero shift would record an edit that changes nothing, so it is dropped after the
        // selection check.
        if (amount == 0) return;
        final List<Integer> lines = range.getSelectedLines(editor);
        final long shift = amount;
        new EditCommand() {
            @Override
            protected void apply(Subtitle s) {
                for (int i = 0; i < s.size(); i++) {
                    SubtitleEntry e = s.get(i);
                    // A null line list from range.getSelectedLines stands for all lines; style
                    // lines have no times and are skipped.
                    if (e.getType() == 2 || (lines != null && !lines.contains(i))) continue;
                    // Start and end are each clamped at zero. A line from 2000 to 3000 ms shifted
                    // back by 5000 ms therefore becomes 0 to 0, so shifting forward again cannot
                    // restore it.
                    e.setStartMillis(Math.max(0, e.getStartMillis() + shift));
                    e.setEndMillis(Math.max(0, e.getEndMillis() + shift));
                }
            }
        }.execute(editor);
    }
}
