/*
 * Fragment holding the RecyclerView that shows each subtitle line with its number, times and text,
 * and colours selected and highlighted rows. setSubtitle and setEditor supply the data. A scroll
 * position requested before the view exists is kept and applied in onCreateView. refresh redraws
 * all rows after an edit. Row taps go through onLineClicked, which hands the tap to the
 * selection's listener when one is set (as SmartSyncEdit does) and otherwise selects the line.
 */
package video.tools.easysubtitles.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.Preferences;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.model.SubtitleSelection;
import video.tools.easysubtitles.view.EditorView;

/**
 * The editor's list of subtitle lines. A tap goes to the selection's listener when one is set,
 * otherwise it selects the line.
 */
public class SubtitleListController extends Fragment {
    private Subtitle subtitle;
    private EditorView editor;
    private RecyclerView recyclerView;
    /**
     * -1 means no scroll was requested; a value stored before onCreateView is applied there.
     */
    private int scrollPosition = -1;

    public void setSubtitle(Subtitle subtitle) {
        this.subtitle = subtitle;
    }

    public void setEditor(EditorView editor) {
        this.editor = editor;
    }

    /** Used when the list is laid out. */
    public void setScrollPosition(int position) {
        scrollPosition = position;
        if (recyclerView != null && position >= 0)
            recyclerView.scrollToPosition(position);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void refresh() {
        // Before onCreateView there is no list, so the call does nothing.
        if (recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subtitlelist, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvSubtitleLines);
        recyclerView.setAdapter(new LineAdapter());
        if (scrollPosition >= 0)
            recyclerView.scrollToPosition(scrollPosition);
        return view;
    }

    private void onLineClicked(int line) {
        SubtitleSelection selection = editor.getSubtitleStore();
        if (selection.getListener() != null)
            selection.getListener().onSelection(line);
        else
            selection.selectLine(line);
    }

    private class LineHolder extends RecyclerView.ViewHolder {
        final TextView number, start, end, text;

        LineHolder(View view) {
            super(view);
            number = (TextView) view.findViewById(R.id.tLineNumber);
            start = (TextView) view.findViewById(R.id.tLineStart);
            end = (TextView) view.findViewById(R.id.tLineEnd);
            text = (TextView) view.findViewById(R.id.tLineText);
            view.setOnClickListener(v -> {
                // Taps are ignored until an editor is set, and also while getAdapterPosition is
                // NO_POSITION, as during pending data changes.
                if (editor != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    onLineClicked(getAdapterPosition());
            });
        }
    }

    private class LineAdapter extends RecyclerView.Adapter<LineHolder> {
        @Override
        public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LineHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtitleline, parent, false));
        }

        @Override
        public void onBindViewHolder(LineHolder holder, int position) {
            SubtitleEntry entry = subtitle.get(position);
            // Style lines show no number or end time, and a fixed label takes the place of the
            // start time.
            boolean timed = entry.getType() != 2;
            holder.number.setVisibility(Preferences.isLineNumbersEnabled(getContext()) ? View.VISIBLE : View.GONE);
            holder.number.setText(timed ? String.valueOf(entry.getNumber()) : "");
            holder.start.setText(timed ? entry.getStartString() : getString(R.string.StyleLine));
            holder.end.setText(timed ? entry.getEndString() : "");
            holder.text.setText(entry.getText());
            SubtitleSelection selection = editor == null ? null : editor.getSubtitleStore();
            int color = Color.TRANSPARENT;
            // Selection wins when a row is both selected and highlighted, and the selected colour
            // follows the dark or light theme. Holders are reused, so rows that are neither are
            // reset to transparent.
            if (selection != null && selection.isSelected(position))
                color = ContextCompat.getColor(getContext(), Preferences.getThemeResId(getContext()) == R.style.ThemeDark
                        ? R.color.darkColorBackgroundSelected : R.color.lightColorBackgroundSelected);
            else if (selection != null && selection.getHighlightedLine() == position)
                color = ContextCompat.getColor(getContext(), R.color.lineHighlightBackground);
            holder.itemView.setBackgroundColor(color);
        }

        @Override
        public int getItemCount() {
            // No rows until a subtitle is set.
            return subtitle == null ? 0 : subtitle.size();
        }
    }
}
