package video.tools.easysubtitles.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.view.EditorView;
import video.tools.easysubtitles.model.Subtitle;

/**
 * Base for the editor panels. withEditor must run before the view is created, or the fields stay null;
 * subclasses check for that.
 */
public abstract class EditFragment extends Fragment {
    protected Subtitle subtitles;
    protected Context context;
    protected EditorView editor;
    protected abstract int getLayoutId();
    protected abstract void populateViews();

    public EditFragment withEditor(EditorView editor) {
            this.subtitles = editor.getSubtitleFile();
            this.context = editor.getActivity();
            this.editor = editor;
            return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No parent is passed, so the layout params of the layout's root are ignored.
        return inflater.inflate(getLayoutId(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subclasses may replace this listener in populateViews, which runs afterwards.
        getView().findViewById(R.id.bSubEditCancel).setOnClickListener((View view) -> onCancelClicked(view));

        populateViews();
    }

    private void onCancelClicked(View view) {
        // Cancel only closes the panel; nothing is saved here.
        editor.closeToolPanel();
    }

}
