/*
 * A list adapter that browses the file system one directory at a time and reports chosen paths to
 * listeners. navigateTo rebuilds the entries for a folder, then sorts them by type constant and
 * then by name. The entries are the subfolders, the files whose names match the filter regex, one
 * root per storage volume, the saved favourites, a ".." row except at "/", and a header row for
 * the current folder. Taps reach onEntryActivated through the position tags set in getView, and it
 * either navigates or hands a path to the file listener. The star button toggles favourites
 * through FavoriteFolders. The last folder shown is kept in preferences, so the constructor
 * reopens it.
 */
package video.tools.easysubtitles.filechooser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.Preferences;

public class FileChooserAdapter extends BaseAdapter {
    // Entry types; entries are sorted by these values
    private static final int FOLDER_EXTERNAL = 1;
    private static final int FOLDER_FAVORITE = 3;
    private static final int ICON_CURRENT = 4;
    private static final int ICON_BACK = 5;
    private static final int FOLDER_NORMAL = 6;
    private static final int TYPE_FILE = 7;

    /**
     * isAtRoot is true only while currentPath is exactly "/", and it suppresses the ".." row.
     */
    private boolean mOnlyDirectories, isAtRoot;

    private OnFileChosenListener fileListener;
    private OnDirectoryChangeListener directoryListener;
    private ArrayList<Entry> entries;

    private Context context;
    private String currentPath;
    /**
     * Index in entries of the file row picked last, or -1 for none; every successful navigateTo
     * resets it.
     */
    private int selected;
    private ListView listView;

    public FileChooserAdapter(Context context, ListView listView) {
        this.context = context;

        mOnlyDirectories = false;
        fileListener = null;
        directoryListener = null;
        entries = new ArrayList<>();
        this.listView = listView;

        // currentPath is still null here, so setFilter only compiles the pattern; ".*" lets every
        // file name through.
        setFilter(".*");

        // Icons and the highlight colour are chosen once, from the theme in effect when the
        // adapter is built.
        if (Preferences.getThemeResId(context) == R.style.ThemeDark) {
            folderIcon = R.drawable.ic_folder_white_24dp;
            fileIcon = R.drawable.ic_insert_drive_file_white_24dp;
            starBorderIcon = R.drawable.ic_star_border_white_24dp;
            starIcon = R.drawable.ic_star_white_24dp;
            storageIcon = R.drawable.ic_sd_storage_white_24dp;

            selectedColor = context.getResources().getColor(R.color.darkColorBackgroundSelected);
        } else {
            folderIcon = R.drawable.ic_folder_black_24dp;
            fileIcon = R.drawable.ic_insert_drive_file_black_24dp;
            starBorderIcon = R.drawable.ic_star_border_black_24dp;
            starIcon = R.drawable.ic_star_black_24dp;
            storageIcon = R.drawable.ic_sd_storage_black_24dp;

            selectedColor = context.getResources().getColor(R.color.lightColorBackgroundSelected);
        }

        // The saved value is "" on first use, and the loop below then falls back to the external
        // storage root.
        String path = loadLastFolder();

        File check = new File(path);
        // Walks up by cutting at the last "/" until an existing directory is found; "/x/gone/"
        // becomes "/x/gone" and then "/x". A path with no "/" after the first character jumps
        // straight to external storage.
        while (!check.exists() || !check.isDirectory()) {
            int i = path.lastIndexOf("/");
            if (i < 1) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else
                path = path.substring(0, i);
            check = new File(path);
        }
        navigateTo(path);
    }

    /**
     * Navigate into a path, ignores if path not valid
     */
    public void navigateTo(String path) {
        // A trailing separator lets later code form child paths as currentPath + name.
        if (path.charAt(path.length() - 1) != '/') {
            path += File.separator;
        }
        boolean canWrite = true;
        try {
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                // Change failed: the listing stays as it was, just refresh the view and exit
                notifyDataSetChanged();
                return;
            }
            // Save folder
            saveLastFolder(path);
            currentPath = path;
            entries = new ArrayList<>();
            selected = -1;

            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(new Entry(f.getName(), FOLDER_NORMAL));
                } else if (!mOnlyDirectories) {
                    if (filter
                            .matcher(f.getName()).matches()) {
                        entries.add(new Entry(f.getName(), TYPE_FILE));
                    }
                }
            }
            canWrite = file.canWrite();
        } catch (Exception e) {
        }
        // The array holds one app-specific directory per storage volume, with null for a volume
        // that is unavailable. Cutting at "/Android/" leaves the volume root, so
        // ".../0/Android/data/x/files" gives ".../0".
        File[] extFiles = ContextCompat.getExternalFilesDirs(context, "");

        for (int i = 0; i < extFiles.length; i++) {
            if (extFiles[i] != null) {
                String extPath = extFiles[i].getAbsolutePath();
                extPath = extPath.substring(0, extPath.indexOf("/Android/"));
                entries.add(new Entry(extPath, FOLDER_EXTERNAL));
            }
        }

        ArrayList<String> folders = FavoriteFolders.getFavoriteFolders(context);
        for (int i = 0; i < folders.size(); i++) {
            entries.add(new Entry(folders.get(i), FOLDER_FAVORITE));
        }
        // Only the literal "/" counts as root, because navigateTo always ends the path with a
        // separator.
        if (currentPath.equals("/")) {
            isAtRoot = true;
        } else {
            isAtRoot = false;
        }
        if (!isAtRoot) {
            entries.add(0, new Entry("..", ICON_BACK));
        }

        // Insertion order does not matter because sortEntries reorders by type. Storage roots (1)
        // and favourites (3) end up above the header (4), then come ".." (5), the folders (6) and
        // the files (7).
        entries.add(0, new Entry(currentPath, ICON_CURRENT));

        sortEntries();
        // Scrolls the list back to the top after a folder change.
        listView.setSelection(0);

        if (!canWrite) {
            Toast.makeText(context, context.getString(R.string.PermissionFolderCantWrite),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private Pattern filter;

    /**
     * Changing the filter re-lists the current folder at once, and a malformed regex makes
     * Pattern.compile throw before anything changes.
     */
    public void setFilter(String pattern) {
        filter = Pattern.compile(pattern);
        if (currentPath != null) {
            navigateTo(currentPath);
        }
    }

    /**
     * A list row: the name is a plain child name for folders and files, but an absolute path for
     * favourites, storage roots and the header.
     */
    private class Entry {
        public String name;
        int type;

        Entry(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Sorts by ascending type and, within a type, by case-sensitive String.compareTo, so "Z" sorts
     * before "a". It then asks the list to redraw.
     */
    private void sortEntries() {
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry obj1, Entry obj2) {
                return compareEntries(obj1, obj2);
            }

            public int compareEntries(Entry obj1, Entry obj2) {
                if (obj1.type == obj2.type) {
                    return obj1.name.compareTo(obj2.name);
                }
                if (obj1.type == obj2.type) {
                    return 0;
                }
                if (obj1.type > obj2.type) {
                    return 1;
                }
                return -1;
            }
        });

        notifyDataSetChanged();
    }

    public void setOnFileChosenListener(OnFileChosenListener listener) {
        fileListener = listener;
    }

    public void setOnDirectoryChangeListener(OnDirectoryChangeListener listener) {
        directoryListener = listener;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int fileIcon, folderIcon, starIcon, starBorderIcon, storageIcon, selectedColor;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.dialog_filechooser_row, parent, false);
        final Entry entry = entries.get(position);

        TextView txtName = (TextView) row.findViewById(R.id.fc_filename);
        final ImageButton btnType = (ImageButton) row.findViewById(R.id.fc_type);
        final ImageButton btnFav = (ImageButton) row.findViewById(R.id.fc_fav);

        txtName.setTag(position);
        btnFav.setTag(position);
        btnType.setTag(position);
        row.setTag(position);

        txtName.setText(entry.name);
        // Clears any background before the type-specific styling, so only the header and the
        // selected file stay highlighted.
        row.setBackgroundDrawable(null);

        // A filled star marks a favourite and an outline star marks a plain folder, and either one
        // toggles through toggleFavorite. The other types hide the star.
        switch (entry.type) {
            case FOLDER_EXTERNAL:
                btnType.setImageResource(storageIcon);
                btnFav.setImageResource(starBorderIcon);
                btnFav.setVisibility(View.GONE);
                break;
            case 2:
                btnType.setImageResource(folderIcon);
                btnFav.setVisibility(View.GONE);
                break;
            case FOLDER_FAVORITE:
                btnType.setImageResource(folderIcon);
                btnFav.setImageResource(starIcon);
                btnFav.setVisibility(View.VISIBLE);
                break;
            case FOLDER_NORMAL:
                btnType.setImageResource(folderIcon);
                btnFav.setImageResource(starBorderIcon);
                btnFav.setVisibility(View.VISIBLE);
                break;
            case ICON_BACK:
                btnType.setImageResource(folderIcon);
                btnFav.setVisibility(View.GONE);
                break;
            case ICON_CURRENT:
                btnType.setImageResource(folderIcon);
                btnFav.setVisibility(View.GONE);
                txtName.setTypeface(null, Typeface.BOLD);
                row.setBackgroundColor(selectedColor);
                break;
            case TYPE_FILE:
                btnType.setImageResource(fileIcon);
                btnFav.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        if (position == selected) {
            row.setBackgroundColor(selectedColor);
        }

        // The header row gets no row listener, so tapping its name or icon does nothing.
        if (entry.type != ICON_CURRENT) {
            View.OnClickListener onClickListener = (View v) -> FileChooserAdapter.this.onRowClicked(v);

            txtName.setOnClickListener(onClickListener);
            btnType.setOnClickListener(onClickListener);
        }
        // The listener is attached on every row, but the button is visible only for favourites and
        // plain folders.
        btnFav.setOnClickListener((View v) -> FileChooserAdapter.this.onFavoriteClicked(v));
        return row;
    }

    private void onRowClicked(View view) {
        // Reads back the position stored in the view tag by getView.
        int position = Integer.valueOf(view.getTag().toString());
        onEntryActivated(position);
    }

    private void onFavoriteClicked(View view) {
        int position = Integer.valueOf(view.getTag().toString());
        toggleFavorite(position);
    }

    /**
     * Removing a favourite deletes it from preferences and from the list, and the other rows keep
     * their order. Starring a plain folder stores its full path: "Movies" inside "/sdcard/"
     * becomes "/sdcard/Movies". The folder row itself stays, and the new favourite row is sorted
     * in.
     */
    private void toggleFavorite(int position) {
        Entry e = entries.get(position);
        // Rows move as favorites come and go, so the picked file is found again afterwards.
        Entry picked = selected < 0 ? null : entries.get(selected);

        if (e.type == FOLDER_FAVORITE) {
            FavoriteFolders.removeFavoriteFolder(context, e.name);
            entries.remove(position);
            notifyDataSetChanged();
        } else {
            Entry e2 = new Entry(currentPath + e.name, FOLDER_FAVORITE);
            FavoriteFolders.addFavoriteFolder(context, e2.name);
            entries.add(e2);
            sortEntries();
        }
        // Entry has no equals, so indexOf finds the picked object by identity. A null picked gives
        // -1, because entries never holds null.
        selected = entries.indexOf(picked);
    }

    private void onEntryActivated(int position) {
        Entry entry = entries.get(position);
        // Plain folder names are relative and are joined to currentPath; favourite and storage
        // names are absolute and are used as they are.
        if (entry.type == ICON_CURRENT && mOnlyDirectories) {
            notifyChosenFile(currentPath);
        } else if (entry.type == ICON_BACK && !isAtRoot) {
            // File.getParent ignores the trailing separator, so "/a/b/" goes to "/a", and
            // navigateTo adds the "/" back.
            navigateTo(new File(currentPath).getParent());
        } else if (entry.type == FOLDER_NORMAL) {
            navigateTo(currentPath + entries.get(position).name);
        } else if (entry.type == FOLDER_FAVORITE) {
            navigateTo(entries.get(position).name);
        } else if (entry.type == FOLDER_EXTERNAL) {
            navigateTo(entries.get(position).name);
        } else if (entry.type == TYPE_FILE) {
            notifyChosenFile(currentPath + entries.get(position).name);
            // Picking a file does not navigate; it only records and highlights the row after the
            // listener is told.
            selected = position;
            notifyDataSetChanged(); // Refresh folder
        }
        // The directory listener fires after every activation, including file picks and
        // navigations to a folder that no longer exists.
        if (directoryListener != null) {
            directoryListener.onChange();
        }
    }

    private void notifyChosenFile(String path) {
        if (fileListener != null) {
            fileListener.onChosenFile(path);
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Returns the picked file's name as listed, without currentPath.
     */
    public String getSelectedPath() {
        if (selected < 0) {
            return null;
        } else {
            return entries.get(selected).name;
        }
    }

    // --- Interfaces

    public interface OnFileChosenListener {
        void onChosenFile(String path);
    }

    public interface OnDirectoryChangeListener {
        void onChange();
    }

    private void saveLastFolder(String value) {
        SharedPreferences sp = context.getSharedPreferences("GENERAL_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LASTFOLDER_HISTORY", value);
        // commit() writes synchronously, so the folder is on disk before the listing starts.
        editor.commit();
    }

    private String loadLastFolder() {
        SharedPreferences sp = context.getSharedPreferences("GENERAL_PREFERENCES", Context.MODE_PRIVATE);
        return sp.getString("LASTFOLDER_HISTORY", "");
    }
}
