/*
 * Re-times every timed line with a linear map fixed by two reference lines, the first and last
 * selected, whose new start times the user types. showReferences reads those two indices into
 * fields and shows their texts and current starts. onApplyClicked reuses the stored indices,
 * checks the typed times, and maps every start and end inside one EditCommand. Once the views are
 * set up, taps on the list reach onLineSelected through the selection's listener.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.commands.EditCommand;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.model.SubtitleSelection;

/**
 * Re-times every line by the straight line through two reference lines, the first and last
 * selected, moved to the start times typed for them.
 */
public class SmartSyncEdit extends EditFragment {
    /**
     * Reference line indices as last read by showReferences; -1 until it has run.
     */
    private int first = -1, last = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editsmartsync;
    }

    @Override
    protected void populateViews() {
        if (editor == null) return;
        getView().findViewById(R.id.bSubEditApply).setOnClickListener((View view) -> onApplyClicked());
        // Tapping a line selects it and reloads the reference lines.
        editor.getSubtitleStore().setListener((int line) -> onLineSelected(line));
        if (!showReferences())
            Toast.makeText(getActivity(), getString(R.string.PanelSmartSyncSelectTwo), Toast.LENGTH_LONG).show();
    }

    private void onLineSelected(int line) {
        editor.getSubtitleStore().selectLine(line);
        showReferences();
    }

    // Shows the two reference lines; false when there are not two distinct selected lines.
    private boolean showReferences() {
        SubtitleSelection selection = editor.getSubtitleStore();
        Subtitle sub = editor.getSubtitleFile();
        first = selection.getFirstSelected();
        last = selection.getLastSelected();
        boolean ok = first >= 0 && last >= 0 && first != last;
        getView().findViewById(R.id.SmartSyncWrapper).setVisibility(ok ? View.VISIBLE : View.GONE);
        if (!ok) return false;
        ((TextView) getView().findViewById(R.id.tSyncFirst)).setText(sub.get(first).getText());
        ((EditText) getView().findViewById(R.id.etSyncFirst)).setText(SubtitleEntry.formatTime(sub.get(first).getStartMillis()));
        ((TextView) getView().findViewById(R.id.tSyncLast)).setText(sub.get(last).getText());
        ((EditText) getView().findViewById(R.id.etSyncLast)).setText(SubtitleEntry.formatTime(sub.get(last).getStartMillis()));
        return true;
    }

    private void onApplyClicked() {
        Subtitle sub = editor.getSubtitleFile();
        // The stored indices may predate a later edit, so last is checked against the current size
        // before use.
        if (first < 0 || last < 0 || first == last || last >= sub.size()) {
            Toast.makeText(getActivity(), getString(R.string.PanelSmartSyncSelectTwo), Toast.LENGTH_LONG).show();
            return;
        }
        final long oldFirst = sub.get(first).getStartMillis(), oldLast = sub.get(last).getStartMillis();
        final long newFirst = parse(R.id.etSyncFirst), newLast = parse(R.id.etSyncLast);
        // Equal old starts would make the divisor below zero.
        if (newFirst < 0 || newLast < 0 || oldFirst == oldLast) {
            Toast.makeText(getActivity(), getString(R.string.PanelWrongTime), Toast.LENGTH_LONG).show();
            return;
        }
        // Scale of the map, where a time becomes newFirst + (old - oldFirst) * factor. For
        // example, old starts 10000 and 70000 typed as 12000 and 66000 give factor 54000 / 60000 =
        // 0.9, so a line at 40000 ms moves to 12000 + 27000 = 39000 ms.
        final double factor = (double) (newLast - newFirst) / (oldLast - oldFirst);
        new EditCommand() {
            @Override
            protected void apply(Subtitle s) {
                for (SubtitleEntry e : s.getEntries()) {
                    if (e.getType() == 2) continue;
                    // Lines before the first reference can map below zero and are clamped to 0.
                    e.setStartMillis(Math.max(0, newFirst + Math.round((e.getStartMillis() - oldFirst) * factor)));
                    e.setEndMillis(Math.max(0, newFirst + Math.round((e.getEndMillis() - oldFirst) * factor)));
                }
            }
        }.execute(editor);
        // Re-reads the reference lines so the fields show their new start times.
        showReferences();
    }

    /**
     * Reads "hh:mm:ss,mmm" from the field; -1 when it is not in that form.
     */
    private long parse(int id) {
        // A colon, comma or dot each splits the text, so both 00:01:02,500 and 00:01:02.500 give
        // 62500.
        String[] p = ((EditText) getView().findViewById(id)).getText().toString().trim().split("[:,.]");
        if (p.length != 4) return -1;
        try {
            return Long.parseLong(p[0]) * 3600000 + Long.parseLong(p[1]) * 60000 + Long.parseLong(p[2]) * 1000 + Long.parseLong(p[3]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
