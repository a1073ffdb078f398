/*
 * Runs the main screen, which lists recently opened subtitle paths and subtitle files found in
 * favorite folders, and sends every way of choosing a file (list item, open dialog, newly created
 * or merged subtitle) to one shared SubtitleLoader. The loader's callbacks, the open dialog's
 * cancel, the refresh and clear buttons and every return from another activity all call
 * refreshLists, which rebuilds both lists from storage. On API 23 and above, a missing storage
 * write permission hands control to PermissionsActivity before the buttons are wired. A premium
 * status stream decides whether the premium button is shown.
 */
package video.tools.easysubtitles;

import io.reactivex.observers.DisposableObserver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appkit.core.activity.BaseActivity;
import com.appkit.core.activity.ShareHelper;
import com.appkit.core.dialog.ErrorDialog;

import java.io.File;
import java.util.ArrayList;

import video.tools.easysubtitles.dialogs.MergeDialog;
import video.tools.easysubtitles.dialogs.OpenDialog;
import video.tools.easysubtitles.dialogs.SaveDialog;
import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleListAdapter;
import video.tools.easysubtitles.filechooser.FavoriteFolders;
import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.premium.ShareIntentBuilder;
import video.tools.easysubtitles.helper.FileFilters;
import video.tools.easysubtitles.helper.Preferences;
import video.tools.easysubtitles.helper.SubtitleLoader;

public class EasySubtitleActivity extends BaseActivity {

    /**
     * Started and registered in onCreateContent. It gates merging through requirePremium, supplies
     * the share intent and emits the status that shows or hides the premium button.
     */
    private ActivityGuard premiumManager;
    /**
     * Shared by every open path. Its callback refreshes both lists whether a load finishes or is
     * cancelled.
     */
    private SubtitleLoader fileHandler;
    /**
     * Both adapters hold absolute path strings, which is why the item click handlers cast getItem
     * results to String.
     */
    private SubtitleListAdapter historyAdapter, favoriteAdapter;

    @Override
    protected int getThemeId() {
        return Preferences.getThemeResId(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_easysubtitles;
    }
    @Override
    protected void onCreateContent() {

        // The guard is set up, started and registered before the permission check, so this happens
        // even when the activity finishes at once to ask for storage access.
        premiumManager = new ActivityGuard();
        premiumManager.init(getActivity());
        premiumManager.start();
        registerComponent(premiumManager);

        fileHandler = new SubtitleLoader(getActivity(), new SubtitleLoader.Callback() {
            @Override
            public void onLoaded() {
                refreshLists();
            }

            @Override
            public void onCancelled() {
                refreshLists();
            }
        });

        // History list
        ListView historyList = (ListView) findViewById(R.id.ListSubHistory);
        historyAdapter = new SubtitleListAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));

        // Favorite list
        ListView favoriteList = (ListView)findViewById(R.id.ListSubFav);
        favoriteAdapter = new SubtitleListAdapter(this);
        favoriteList.setAdapter(favoriteAdapter);
        favoriteList.setOnItemClickListener((parent, view, position, id) -> onFavItemClick(parent, view, position, id));

        // check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check the permission at runtime
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, PermissionsActivity.class));
                    finish();
                    return;
                } else {
                    Log.v("ES_EASY_SUBTITLES_A","Filesystem permission is granted");
                }
            }
        }

        findViewById(R.id.bChooseFile).setOnClickListener(view -> onChooseFileClick(view));
        findViewById(R.id.bCreateFile).setOnClickListener(view -> onCreateFileClick(view));
        findViewById(R.id.bMergeFile).setOnClickListener(view -> onMergeClick(view));
        findViewById(R.id.bPremium).setOnClickListener(view -> onPremiumClick(view));
        findViewById(R.id.bSubListFavRefresh).setOnClickListener(view -> onRefreshClick(view));
        findViewById(R.id.bSubListHistoryClear).setOnClickListener(view -> onClearHistoryClick(view));
        findViewById(R.id.bSettings).setOnClickListener(view -> onSettingsClick(view));

        // Fills both lists once at startup; later refreshes come from loader callbacks, dialogs,
        // buttons and onActivityResult.
        refreshLists();

        // Each emitted status sets the button again: PREMIUM hides it with GONE and any other
        // value makes it visible. Errors and completion are only logged.
        premiumManager.getStatus().subscribe(new DisposableObserver<Integer>() {
                                          @Override
                                          public void onComplete() {
                                              Log.d("ES_EASY_SUBTITLES_A","onComplete()");
                                          }

                                          @Override
                                          public void onError(Throwable t) {
                                              Log.e("ES_EASY_SUBTITLES_A","onError()",t);
                                          }

                                          @Override
                                          public void onNext(Integer status) {

                                              if (status == ActivityGuard.PREMIUM)
                                                  findViewById(R.id.bPremium).setVisibility(View.GONE);
                                              else
                                                findViewById(R.id.bPremium).setVisibility(View.VISIBLE);
                                          }
                                      }
        );

    }

    /**
     * An event-handler method that gets invoked when an item in the subtitles history is pressed
     * @param adapterView  the list that contains the item
     * @param view  the item that was pressed
     * @param idx  the position of the item in the adapter
     * @param l the row id of the item
     */
    private void onHistoryItemClick(AdapterView adapterView, View view, int idx, long l)
    {
        // The item at idx is an absolute path set by refreshLists, so it goes straight to the
        // loader.
        fileHandler.loadFile((String)historyAdapter.getItem(idx));
    }

    private void onFavItemClick(AdapterView adapterView, View view, int idx, long l)
    {
        fileHandler.loadFile((String)favoriteAdapter.getItem(idx));
    }
    private void onChooseFileClick(View view)
    {
        new OpenDialog(getActivity(), new OpenDialog.OpenListener() {

            @Override
            public void onFileSelected(String path) {
                fileHandler.loadFile(path);
            }

            @Override
            public void onCancelled() {
                refreshLists();
            }
        }).show();
    }

    private void onCreateFileClick(View view)
    {
        // The creation callback can deliver null, which onSubtitleCreated ignores instead of
        // loading anything.
        new SaveDialog(0, null, getActivity(), subtitle -> onSubtitleCreated(subtitle)).show();
    }

    private void onSubtitleCreated(Subtitle subtitle)
    {
        if (subtitle != null)
        {
            fileHandler.loadFile(subtitle.getFilePath());
        }
    }

    private void onMergeClick(View view)
    {
        // When requirePremium returns false, the merge dialog is never shown.
        if (!premiumManager.requirePremium(getActivity()))
            return;

        new MergeDialog(getActivity(), null, subtitle -> onSubtitleMerged(subtitle)).show();
    }

    private void onSubtitleMerged(Subtitle subtitle)
    {
        if (subtitle != null)
        {
            fileHandler.loadFile(subtitle.getFilePath());
        }
    }

    private void onPremiumClick(View view)
    {
        // The share intent is built from the guard's current state and opened through ShareHelper.
        ShareHelper.open(getActivity(),new ShareIntentBuilder().build(premiumManager));
    }

    private void onRefreshClick(View view)
    {
        refreshLists();
    }

    private void onClearHistoryClick(View view){
        showClearHistoryDialog();
    }

    private void onSettingsClick(View view)
    {
        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
        // Request code 0 is never checked, because onActivityResult refreshes the lists for any
        // returning activity.
        startActivityForResult(settingsIntent,0);
    }

    @Override
    protected int getActionBarId() {
        return R.id.actionBar;
    }

    /**
     * Rebuilds both lists on every call: the history from MediaScanner, and the favorites by
     * scanning each favorite folder one subfolder level deep. Each section is hidden while its
     * list is empty, and the no-content help appears only when both lists are empty.
     */
    private void refreshLists()
    {
        // Load history
        ArrayList<String> paths = MediaScanner.getHistory(this);
        if (paths.size() > 0)
        {
            historyAdapter.setItems(paths);
            historyAdapter.notifyDataSetChanged();
            findViewById(R.id.SubListHistory).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.SubListHistory).setVisibility(View.GONE);

        // Scan Favorite Folders for subtitles
        ArrayList<String> favoritePaths = FavoriteFolders.getFavoriteFolders(this);
        ArrayList<String> subtitlePaths = new ArrayList<String>();
        for(int i=0; i < favoritePaths.size(); i++)
        {
            // A depth of 1 collects files directly in the folder and in its immediate subfolders.
            // For example, with favorite folder /a, a subtitle file in /a/b is found but one in
            // /a/b/c is not.
            collectSubtitles(subtitlePaths, favoritePaths.get(i), 1);
        }


        if (subtitlePaths.size() > 0)
        {
            favoriteAdapter.setItems(subtitlePaths);
            findViewById(R.id.SubListFav).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.SubListFav).setVisibility(View.GONE);
        }

        // The help text is HTML taken from resources. Linkify then turns web addresses in the
        // rendered text into clickable links.
        if(subtitlePaths.size() <= 0 && paths.size() <= 0) {
            findViewById(R.id.NoContent).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.wvNoContentHelp)).setText(Html.fromHtml(getString(R.string.MsgNoContentHelp)));
            Linkify.addLinks((TextView) findViewById(R.id.wvNoContentHelp), Linkify.WEB_URLS);
        } else {
            findViewById(R.id.NoContent).setVisibility(View.GONE);
        }
    }

    /**
     * Appends the absolute paths of files whose names carry a subtitle extension. Once
     * maxRecursion is 0, subfolders are no longer entered and instead fall through to the
     * extension test. A missing path or a non-directory adds nothing. Any exception is logged, and
     * paths gathered before it stay in the list.
     */
    private void collectSubtitles(ArrayList<String> list, String path, int maxRecursion)
    {
        try {
            File f = new File(path);
            if (!f.exists() || !f.isDirectory())
                return;

            File[] fileList = f.listFiles();

            for (File file : fileList) {
                if (file.isDirectory() && maxRecursion > 0)
                    collectSubtitles(list, file.getAbsolutePath(), maxRecursion - 1);
                else if (FileFilters.hasExtension(file.getName(), (FileFilters.getSubtitleExtensions()))) {
                    list.add(file.getAbsolutePath());
                }
            }
        } catch(Exception e)
        {
            Log.e("ES_EASY_SUBTITLES_A","Exception",e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private void showClearHistoryDialog()
    {
        // History is cleared only on confirm, and the lists are refreshed straight away so the
        // screen matches the cleared history. Cancel changes nothing.
        new ErrorDialog(this, new ErrorDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        MediaScanner.clearHistory(getActivity());
                        refreshLists();
                    }

                    @Override
                    public void onCancel() {
                        // nothing special
                    }
                })
                .setTexts(
                        R.string.ClearHistory,
                        R.string.MsgClearHistoryConfirm,
                        R.string.Yes,
                        R.string.Cancel)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes for every request and result code, then passes the result on to the
        // superclass.
        Log.d("ES_EASY_SUBTITLES_A", "Return to home");
        refreshLists();
        super.onActivityResult(requestCode,  resultCode,  data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted permission is only logged; nothing else happens here.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("ES_EASY_SUBTITLES_A", "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }
}
