/*
 * A panel offering the text encodings in a spinner, whose positions are used directly as the
 * subtitle's encoding index. Picking an encoding other than the current one stores it and reloads
 * the editor, so the file is read again with the new encoding.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.EncodingList;

public class EncodingFragment extends EditFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editencoding;
    }

    @Override
    protected void populateViews() {
        // Nothing is set up when withEditor was not called.
        if (subtitles == null) return;

        Spinner spinner = (Spinner) getView().findViewById(R.id.spChooseEncoding);
        List encodings = EncodingList.getEncodings();
        ArrayAdapter dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, encodings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Preselects the current encoding, which produces the first selection callback.
        spinner.setSelection(subtitles.getEncoding());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onEncodingSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    /**
     * Here -1 means no callback has arrived yet; after the first one, the field holds the encoding
     * that was current then.
     */
    private int selectedEncoding = -1;

    private void onEncodingSelected(int i) {
        // The first call comes from the initial selection and is ignored
        if (selectedEncoding == -1) {
            selectedEncoding = subtitles.getEncoding();
        } else {
            // Reloads only on an actual change, so picking the current encoding again reads
            // nothing.
            if (i != subtitles.getEncoding()) {
                subtitles.setEncoding(i);
                editor.reload();
            }
        }
    }

}
