/*
 * A panel for editing one subtitle line. It becomes the subtitle store's line listener, so each
 * line picked in the list is selected and loaded into the shared line editor views. Apply writes
 * the edits back through LineEditorViews.saveLine. The editor is hidden, with a message, when no
 * single line is selected, and lines of type 2 are shown only after the premium check passes.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.Toast;

import video.tools.easysubtitles.R;

public class ModifyLineFragment extends EditFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editmodifyline;
    }

    /**
     * Holds the store's selected line index; a negative value means no single line is selected,
     * and saving is then skipped.
     */
    int selectedLine;

    @Override
    protected void populateViews() {
        if (editor == null) return;
        selectedLine = -1;

        getView().findViewById(R.id.bSubEditApply).setOnClickListener((View view) -> onApplyClicked(view));
        // From now on, every line picked in the list goes through onLineSelected.
        editor.getSubtitleStore().setListener((int line) -> onLineSelected(line));
        refreshLineEditor();
    }

    private void onApplyClicked(View view) {
        saveLine();
    }

    private void onLineSelected(int line) {
        editor.getSubtitleStore().selectLine(line);
        refreshLineEditor();
    }

    private void refreshLineEditor() {
        selectedLine = editor.getSubtitleStore().getSelectedLine();
        // A negative index from the store means there is no single selected line to edit.
        if (selectedLine < 0) {
            getView().findViewById(R.id.LineEditWrapper).setVisibility(View.GONE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.MsgMultiSelectSingle), Toast.LENGTH_LONG).show();
        } else if (editor.getSubtitleFile().get(selectedLine).getType() == 2 &&
                !editor.getActivityGuard().requirePremium(getActivity())) {
            getView().findViewById(R.id.LineEditWrapper).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.LineEditWrapper).setVisibility(View.VISIBLE);
            video.tools.easysubtitles.dialogs.LineEditorViews.showLine(getActivity(), getView(), editor, selectedLine);
        }
    }

    private void saveLine() {
        // Guards against Apply being pressed while the editor is hidden because no line is
        // selected.
        if (selectedLine < 0) return;
        video.tools.easysubtitles.dialogs.LineEditorViews.saveLine(getView(), subtitles, selectedLine, editor);
    }
}
