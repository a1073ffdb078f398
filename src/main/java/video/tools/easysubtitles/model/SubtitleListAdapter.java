/*
 * Feeds a list view one two-line row per path: the file name on the first line and its parent
 * folder on the second. setItems swaps the list and redraws, and item ids are positions.
 */
package video.tools.easysubtitles.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of subtitle file paths for the main screen: the file name over its folder.
 */
public class SubtitleListAdapter extends BaseAdapter {
	private final Context context;
	private ArrayList<String> items = new ArrayList<>();

	public SubtitleListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<String> items) {
		// The list is held as given, not copied.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		File file = new File(items.get(position));
		((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(file.getParent());
		return view;
	}
}
