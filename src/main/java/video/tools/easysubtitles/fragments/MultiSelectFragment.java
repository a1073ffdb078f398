/*
 * A panel for choosing how lines are selected in the subtitle store. A radio group switches
 * between single (1), multiple (2) and range (3) mode and shows matching instructions, and the
 * panel opens in multiple mode. selectionMode mirrors the last mode passed to the store, so Reset
 * can clear the selection and restore that mode.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import video.tools.easysubtitles.R;

public class MultiSelectFragment extends EditFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editmultiselect;
    }

    @Override
    protected void populateViews() {
        if (editor == null) return;
        ((RadioGroup) getView().findViewById(R.id.SelectionTypeRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.SelectionTypeMultiple) {
                    selectionMode = 2;
                    editor.getSubtitleStore().setSelectionMode(2);
                    ((TextView) getView().findViewById(R.id.tMultiSelectInstructions)).setText(getString(R.string.MsgMultiSelect));
                } else if (checkedId == R.id.SelectionTypeRange) {
                    selectionMode = 3;
                    editor.getSubtitleStore().setSelectionMode(3);
                    ((TextView) getView().findViewById(R.id.tMultiSelectInstructions)).setText(getString(R.string.MsgMultiSelectRange));
                } else if (checkedId == R.id.SelectionTypeSingle) {
                    selectionMode = 1;
                    editor.getSubtitleStore().setSelectionMode(1);
                    ((TextView) getView().findViewById(R.id.tMultiSelectInstructions)).setText(getString(R.string.MsgMultiSelectSingle));
                }
            }
        });
        // The opening mode is set directly, without firing the radio listener, so the instruction
        // text stays as the layout defines it until a button changes.
        selectionMode = 2;
        editor.getSubtitleStore().setSelectionMode(selectionMode);

        // Replaces the base class cancel listener on the same button; both only close the
        // panel.
        getView().findViewById(R.id.bSubEditCancel).setOnClickListener((View view) -> onCancelPressed(view));
        getView().findViewById(R.id.bMultiSelectReset).setOnClickListener((View view) -> onResetClicked(view));
    }

    private int selectionMode;

    private void onCancelPressed(View view) {
        editor.closeToolPanel();
    }

    private void onResetClicked(View view) {
        // The remembered mode is applied again after clearing, so a reset keeps the mode the user
        // chose.
        editor.getSubtitleStore().clearSelection();
        editor.getSubtitleStore().setSelectionMode(selectionMode);
    }
}
