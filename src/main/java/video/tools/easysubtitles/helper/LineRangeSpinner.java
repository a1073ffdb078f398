/*
 * Fills a spinner with four line-range choices and turns the current choice into the subtitle line
 * indices it covers, read from an EditorView's selection. A null result stands for every line.
 */
package video.tools.easysubtitles.helper;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.view.EditorView;

public class LineRangeSpinner {

    /**
     * Null until setupSpinner runs, and getSelectedLines needs it set.
     */
    Spinner spinner;


    public void setupSpinner(Context context, View view, int resId) {
        spinner = (Spinner) view.findViewById(resId);

        // The order here fixes the positions 0 to 3 that getSelectedLines tests.
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.LinesAll));
        items.add(context.getString(R.string.LinesSelected));
        items.add(context.getString(R.string.LinesBefore));
        items.add(context.getString(R.string.LinesAfter));

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
    }

    /**
     * Returns null for "all", and also for "before" or "after" when the selection index is
     * negative. Example: with 10 entries, last selected 4 gives 0 to 4, and first selected 7 gives
     * 7 to 9.
     */
    public List<Integer> getSelectedLines(EditorView editorView) {

        if (spinner.getSelectedItemPosition() == 0) {
            // All lines
            return null;
        } else if (spinner.getSelectedItemPosition() == 1){
            // Selected lines
            ArrayList<Integer> retArray =
                    (ArrayList<Integer>) editorView.getSubtitleStore().getSelectedLines().clone();
            if (retArray == null) {
                return new ArrayList<>();
            } else {
                return retArray;
            }
        } else if (spinner.getSelectedItemPosition() == 2){
            // Before lines
            int selectedMax = editorView.getSubtitleStore().getLastSelected();
            if (selectedMax >= 0) {
                List<Integer> beforeList = new ArrayList<>();
                for (int i = 0; i <= selectedMax; i++) {
                    beforeList.add(i);
                }
                return beforeList;
            }
        } else if (spinner.getSelectedItemPosition() == 3){
            // After lines
            int selectedMin = editorView.getSubtitleStore().getFirstSelected();
            if (selectedMin >= 0) {
                // The upper bound is the last entry index, so the range runs to the end of the
                // file.
                int listMax =
                        editorView.getSubtitleFile().getEntries().size() - 1;
                List<Integer> afterList = new ArrayList<>();
                for (int i = selectedMin; i <= listMax; i++) {
                    afterList.add(i);
                }
                return afterList;
            }
        }
        return null;
    }
}
