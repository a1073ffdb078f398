/*
 * Moves the selection to the next line whose text holds the typed text and scrolls the list to it.
 * Both texts are lowercased in the root locale before comparing. With no match, or an empty
 * subtitle, it shows a toast and leaves the selection as it is.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleSelection;

/**
 * Finds the next line holding the typed text, ignoring case, after the selected line and wrapping
 * around to the start.
 */
public class SearchEdit extends EditFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editsearch;
    }

    @Override
    protected void populateViews() {
        if (editor == null) return;
        getView().findViewById(R.id.bSubEditApply).setOnClickListener((View view) -> onSearchClicked());
    }

    private void onSearchClicked() {
        String text = ((EditText) getView().findViewById(R.id.etSearchText)).getText().toString().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return;
        Subtitle sub = editor.getSubtitleFile();
        SubtitleSelection selection = editor.getSubtitleStore();
        int n = sub.size();
        int from = selection.getLastSelected();
        // Starts one past the last selected line and visits all n lines once, wrapping with the
        // modulo, so the current line is checked last. For example, with n = 5 and from = 3 the
        // order is 4, 0, 1, 2, 3.
        for (int k = 1; k <= n; k++) {
            int i = (from + k) % n;
            String lineText = sub.get(i).getText();
            if (lineText != null && lineText.toLowerCase(Locale.ROOT).contains(text)) {
                selection.clearSelection();
                selection.selectLine(i);
                editor.getRecyclerView().smoothScrollToPosition(i);
                return;
            }
        }
        Toast.makeText(getActivity(), getString(R.string.PanelTextNotFound), Toast.LENGTH_SHORT).show();
    }
}
