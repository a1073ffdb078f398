/*
 * Runs the editing screen for one subtitle file. On first start it loads the file named by the
 * launch intent's FILENAME extra; otherwise it restores the subtitle, selection, scroll position
 * and command history from saved state. It shows the entries in a list fragment, a player fragment
 * and one swappable tool fragment. All child components reach shared state through a single
 * EditorView callback object, which exposes the subtitle, selection, command history, player and
 * list. Buttons either swap the tool panel or run commands and dialogs, many gated by
 * activityGuard.requirePremium, and leaving with unsaved changes offers to save first.
 */
package video.tools.easysubtitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import com.appkit.core.activity.BaseActivity;
import com.appkit.core.activity.SavedState;
import com.appkit.core.dialog.BackgroundTask;
import com.appkit.core.dialog.ErrorDialog;
import com.appkit.core.dialog.TaskCallback;
import video.tools.easysubtitles.commands.CommandHistory;
import video.tools.easysubtitles.commands.DeleteLinesCommand;
import video.tools.easysubtitles.commands.SaveCommand;
import video.tools.easysubtitles.dialogs.AssociateVideoTask;
import video.tools.easysubtitles.dialogs.ChangeStyleDialog;
import video.tools.easysubtitles.dialogs.MergeDialog;
import video.tools.easysubtitles.dialogs.SaveDialog;
import video.tools.easysubtitles.dialogs.SplitDialog;
import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.model.SubtitleSelection;
import video.tools.easysubtitles.fragments.AddLineFragment;
import video.tools.easysubtitles.fragments.EditFragment;
import video.tools.easysubtitles.fragments.EncodingFragment;
import video.tools.easysubtitles.fragments.ModifyLineFragment;
import video.tools.easysubtitles.fragments.MultiSelectFragment;
import video.tools.easysubtitles.fragments.ReplaceEdit;
import video.tools.easysubtitles.fragments.SearchEdit;
import video.tools.easysubtitles.fragments.ShiftTimesEdit;
import video.tools.easysubtitles.fragments.SmartSyncEdit;
import video.tools.easysubtitles.fragments.SubtitleListController;
import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.helper.CyclicAdsHelper;
import video.tools.easysubtitles.helper.Preferences;
import video.tools.easysubtitles.helper.SdCardErrorHandler;
import video.tools.easysubtitles.player.Player;
import video.tools.easysubtitles.player.PlayerFragment;
import video.tools.easysubtitles.view.EditorView;

public class SubtitleEditActivity extends BaseActivity {

	/**
	 * File being edited; save-as and rename results replace it, and saveState stores it under
	 * SAV_SUB.
	 */
	private Subtitle subtitle;
	/**
	 * Filled by readEntries on the background thread, then handed to the subtitle on the UI thread
	 * in loadSubtitle.
	 */
	private ArrayList<SubtitleEntry> subtitleEntries;

	/**
	 * Cleared on every reload; its change listener drives the visibility of the undo and redo
	 * buttons.
	 */
	private CommandHistory commandHistory;

	/**
	 * Single EditorView shared by the selection, list controller, player fragment, tool fragments,
	 * commands and dialogs; its methods read the activity fields at call time, so a replaced
	 * subtitle is seen by later callers.
	 */
	private EditorView editCallbacks;
	private SubtitleSelection selection;

	private SubtitleListController subtitleListController;

	private ActivityGuard activityGuard;

	/**
	 * Stays null until some component calls setPlayer through editCallbacks.
	 */
	private Player player;

	// tool fragment currently shown in the tool frame
	private EditFragment toolPanel;
	
	// true when the device is not using the tablet layout
	private boolean isPhone;

	@Override
	protected int getThemeId() {
		return Preferences.getThemeResId(this);
	}

	/**
	 * Writes the same four keys that onCreateContent reads back, and needs subtitleListController
	 * to exist already.
	 */
	@Override
	protected void saveState(SavedState sio) {
		sio.put("SAV_SUB", subtitle);
		LinearLayoutManager llm = (LinearLayoutManager) subtitleListController.getRecyclerView().getLayoutManager();
		// RecyclerView reports NO_POSITION (-1) when no item is visible, and that value is stored
		// unchanged.
		int pos = llm.findFirstVisibleItemPosition();
		sio.put("SAV_POS", pos);
		sio.put("SAV_SEL", selection);
		sio.put("SAV_CMD_HIST", commandHistory);
	}

	@Override
	protected int getActionBarId() {
		return R.id.actionBar;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_subtitleedit;
	}

	@Override
	protected void onCreateContent() {
		// The same guard is registered with the activity, passed to the ads helper and returned by
		// editCallbacks, so all premium checks share one instance.
		activityGuard = new ActivityGuard();
		activityGuard.init(this);
		registerComponent(activityGuard);

		CyclicAdsHelper cah = new CyclicAdsHelper();
		cah.start(this, activityGuard, R.id.ads_frame);


		// load the subtitle from the intent on first start, otherwise restore it
		if (getSavedState().get("SAV_SUB") == null) {
			// A null result means the file could not be loaded, so the activity finishes and
			// returns before anything below touches a null subtitle.
			subtitle = Subtitle.load(getIntent().getExtras().getString("FILENAME"), this);
			if (subtitle == null) {
				finish();
				return;
			}
			// Loading is asynchronous, so the entries reach the list only after the background
			// task has run.
			loadSubtitle();
		} else
			subtitle = (Subtitle) getSavedState().get("SAV_SUB").getValue();

		// Whether SAV_SUB was saved decides fresh versus restored history; saveState always writes
		// SAV_SUB and SAV_CMD_HIST together.
		if (getSavedState().get("SAV_SUB") == null)
			commandHistory = new CommandHistory();
		else
			commandHistory = (CommandHistory) getSavedState().get("SAV_CMD_HIST").getValue();
			
		// A Tablet resource value of zero or less selects phone behaviour.
		isPhone = getResources().getInteger(R.integer.Tablet) <= 0;

		editCallbacks = new EditorView() {
			@Override
			public CommandHistory getCommandHistory() {
				return commandHistory;
			}

			@Override
			public void closeToolPanel() {
				// Removes the current panel and drops the selection listener, so the selection
				// stops notifying a panel that is gone.
				SubtitleEditActivity.this.removeFragment(toolPanel, R.id.tool_frame, true);
				selection.setListener(null);
			}

			@Override
			public void reload() {
				loadSubtitle();
			}

			@Override
			public void refreshList() {
				SubtitleEditActivity.this.refreshList();
			}
			

			@Override
			public SubtitleSelection getSubtitleStore() {
				return selection;
			}

			@Override
			public Subtitle getSubtitleFile() {
				return subtitle;
			}

			@Override
			public BaseActivity getActivity() {
				return SubtitleEditActivity.this;
			}

			@Override
			public boolean isPremium() {
				return activityGuard.isPremium();
			}

			@Override
			public Player getPlayer() {
				return player;
			}

			@Override
			public void setPlayer(Player p) {
				player = p;
			}

			@Override
			public RecyclerView getRecyclerView() {
				return subtitleListController.getRecyclerView();
			}

			@Override
			public ActivityGuard getActivityGuard() {
				return activityGuard;
			}
		};

		if (getSavedState().get("SAV_SEL") == null)
			selection = new SubtitleSelection();
		else
			selection = (SubtitleSelection) getSavedState().get("SAV_SEL").getValue();

		// The selection gets its editor before the list controller is built, so the controller
		// sees a fully wired selection.
		selection.setEditor(editCallbacks);

		subtitleListController = new SubtitleListController();

		subtitleListController.setSubtitle(subtitle);
		subtitleListController.setEditor(editCallbacks);
		
		// The scroll position is only restored when a previous saveState stored one.
		if (getSavedState().get("SAV_POS") != null)
			subtitleListController.setScrollPosition(((Integer) getSavedState().get("SAV_POS").getValue()).intValue());

		addFragment(subtitleListController, R.id.content_frame, false);

		findViewById(R.id.bEditUndo).setOnClickListener(v -> onUndoClick(v));
		findViewById(R.id.bEditRedo).setOnClickListener(v -> onRedoClick(v));

		// Each history change reports both counts, and the counts alone decide which buttons show.
		commandHistory.setOnChangeListener((undoCount, redoCount) -> updateUndoRedoVisibility(undoCount, redoCount));

		findViewById(R.id.bSubEditEncoding).setOnClickListener(v -> onEncodingClick(v));
		findViewById(R.id.bSubEditShiftTimes).setOnClickListener(v -> onShiftTimesClick(v));
		findViewById(R.id.bSubEditAddItem).setOnClickListener(v -> onAddItemClick(v));
		findViewById(R.id.bSubEditSmartSync).setOnClickListener(v -> onSmartSyncClick(v));
		findViewById(R.id.bSubEditModifyLine).setOnClickListener(v -> onModifyLineClick(v));
		findViewById(R.id.bSubEditMultiSelect).setOnClickListener(v -> onMultiSelectClick(v));
		findViewById(R.id.bSubEditSearch).setOnClickListener(v -> onSearchClick(v));
		findViewById(R.id.bSubEditReplace).setOnClickListener(v -> onReplaceClick(v));
		findViewById(R.id.bSave).setOnClickListener(v -> onSaveClick(v));
		findViewById(R.id.bSaveAs).setOnClickListener(v -> onSaveAsClick(v));
		findViewById(R.id.bSplit).setOnClickListener(v -> onSplitClick(v));
		findViewById(R.id.bRename).setOnClickListener(v -> onRenameClick(v));
		findViewById(R.id.bDelete).setOnClickListener(v -> onDeleteClick(v));
		findViewById(R.id.bSubEditDeleteLines).setOnClickListener(v -> onDeleteLinesClick(v));
		findViewById(R.id.bVideoAssociate).setOnClickListener(v -> onVideoAssociateClick(v));
		findViewById(R.id.bMerge).setOnClickListener(v -> onMergeClick(v));

		// Formats without style support hide the style button instead of wiring it.
		if (subtitle.supportsStyles())
			findViewById(R.id.bSubEditChangeStyle).setOnClickListener(v -> onChangeStyleClick(v));
		else
			findViewById(R.id.bSubEditChangeStyle).setVisibility(View.GONE);

		PlayerFragment pf = new PlayerFragment();
		pf.setSession(editCallbacks);

		insertFragment(pf, R.id.player_frame, false, false);

		// On every creation, including restores, the encoding panel is the first tool shown.
		showToolPanel(new EncodingFragment().withEditor(editCallbacks));
	}

	private void onUndoClick(View v) {
		if (activityGuard.requirePremium(getActivity()))
			commandHistory.undo();
	}

	private void onRedoClick(View v) {
		if (activityGuard.requirePremium(getActivity()))
			commandHistory.redo();
	}

	/**
	 * For example, after one edit the counts are 1 and 0, so only undo shows; after undoing it
	 * they are 0 and 1, so only redo shows.
	 */
	private void updateUndoRedoVisibility(int undoCount, int redoCount) {
		if (undoCount > 0)
			findViewById(R.id.bEditUndoContainer).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.bEditUndoContainer).setVisibility(View.GONE);

		if (redoCount > 0)
			findViewById(R.id.bEditRedoContainer).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.bEditRedoContainer).setVisibility(View.GONE);
	}

	private void onEncodingClick(View v) {
		showToolPanel(new EncodingFragment().withEditor(editCallbacks));
	}

	private void onShiftTimesClick(View v) {
		showToolPanel(new ShiftTimesEdit().withEditor(editCallbacks));
	}

	private void onAddItemClick(View v) {
		showToolPanel(new AddLineFragment().withEditor(editCallbacks));
	}

	private void onSmartSyncClick(View v) {
		showToolPanel(new SmartSyncEdit().withEditor(editCallbacks));
	}

	private void onModifyLineClick(View v) {
		showToolPanel(new ModifyLineFragment().withEditor(editCallbacks));
	}

	private void onMultiSelectClick(View v) {
		if (activityGuard.requirePremium(getActivity()))
			showToolPanel(new MultiSelectFragment().withEditor(editCallbacks));
	}

	private void onSearchClick(View v) {
		if (activityGuard.requirePremium(getActivity()))
			showToolPanel(new SearchEdit().withEditor(editCallbacks));
	}

	private void onReplaceClick(View v) {
		if (activityGuard.requirePremium(getActivity()))
			showToolPanel(new ReplaceEdit().withEditor(editCallbacks));
	}

	/**
	 * Saving is not gated by the premium check.
	 */
	private void onSaveClick(View v) {
		new SaveCommand().execute(editCallbacks);
	}

	private void onSaveAsClick(View v) {
		saveAs();
	}

	private void onSplitClick(View v) {
		split();
	}

	private void onRenameClick(View v) {
		rename();
	}

	private void onDeleteClick(View v) {
		delete();
	}

	private void onDeleteLinesClick(View v) {
		new DeleteLinesCommand().execute(editCallbacks);
	}

	private void onVideoAssociateClick(View v) {
		associateVideo();
	}

	private void onMergeClick(View v) {
		merge();
	}

	private void onChangeStyleClick(View v) {
		changeStyle();
	}

	// replaces the fragment in the tool frame and closes the drawer
	private void showToolPanel(EditFragment fragment) {
		// Clears the selection listener so the outgoing panel no longer receives selection events;
		// the checks guard against a null editor or selection.
		if (editCallbacks != null)
			if (editCallbacks.getSubtitleStore() != null)
				editCallbacks.getSubtitleStore().setListener(null);
		// The old panel is detached rather than removed before the new one replaces it in the
		// field.
		if (toolPanel != null)
			detachFragment(toolPanel, R.id.tool_frame, true, false);
		toolPanel = fragment;
		closeDrawer();
		insertFragment(fragment, R.id.tool_frame, true, false);
	}

	/**
	 * An unmodified file exits at once; otherwise Save runs SaveCommand and keeps the editor open,
	 * Exit finishes without saving, and cancelling the dialog also stays.
	 */
	private void confirmExit() {
		if (!subtitle.isModified())
			finish();
		else
			new AlertDialog.Builder(getActivity())
					.setMessage(getActivity().getString(R.string.MsgUnsavedChanges))
					.setCancelable(true)
					.setPositiveButton(getActivity().getString(R.string.Save), (dialog, which) -> onSaveConfirmed(dialog, which))
					.setNegativeButton(getActivity().getString(R.string.Exit), (dialog, which) -> onExitConfirmed(dialog, which))
					.create().show();
	}

	private void onSaveConfirmed(DialogInterface dialog, int which) {
		new SaveCommand().execute(editCallbacks);
		dialog.cancel();
	}

	private void onExitConfirmed(DialogInterface dialog, int which) {
		dialog.cancel();
		finish();
	}

	// reads the entries in the background and applies them on the UI thread
	private void loadSubtitle() {
		BackgroundTask bt = new BackgroundTask(getActivity());
		bt.setCallback(new TaskCallback() {
			@Override
			public int getResult() {
				return 0;
			}

			@Override
			public void doInBackground() {
				// The file is read off the UI thread, and applying the entries is posted back to
				// it.
				subtitleEntries = subtitle.readEntries();
				runOnUiThread(() -> applyEntries());
			}

			private void applyEntries() {
				// Renumbering, clearing the modified flag and clearing the history make the
				// freshly loaded file count as unchanged with nothing left to undo.
				subtitle.setEntries(subtitleEntries);
				subtitle.renumber();
				subtitle.clearModified();
				commandHistory.clear();
			}

			@Override
			public void onFinished() {
				// The list is refreshed once the task reports that it has finished.
				subtitleListController.refresh();
			}
		});

		bt.setTitle(getString(R.string.MsgProcessingLoading));
		bt.setMessage(getString(R.string.MsgWait));
		bt.execute();
	}

	public void saveAs() {
		if (activityGuard.requirePremium(getActivity()))
			new SaveDialog(1, subtitle, getActivity(), result -> onSaveAsResult(result)).show();
	}

	/**
	 * A null result leaves everything as it was; otherwise the activity switches to the returned
	 * subtitle and points the list at it. The parameter shadows the field, hence the qualified
	 * this.
	 */
	private void onSaveAsResult(Subtitle subtitle) {
		if (subtitle != null) {
			SubtitleEditActivity.this.subtitle = subtitle;
			subtitleListController.setSubtitle(SubtitleEditActivity.this.subtitle);
			refreshList();
		}

	}

	public void split() {
		if (activityGuard.requirePremium(getActivity())) {
			// The split callback does nothing, so the open subtitle is left unchanged.
			new SplitDialog(subtitle, getActivity(), () -> SubtitleEditActivity.doNothing()).show();
		}
	}

	public void rename() {
		if (activityGuard.requirePremium(getActivity()))
			new SaveDialog(2, subtitle, getActivity(), (result) -> onRenameResult(result)).show();
	}

	/**
	 * Same switch-over as save-as: a non-null result becomes the edited subtitle and the list
	 * follows it.
	 */
	private void onRenameResult(Subtitle subtitle) {
		if (subtitle != null) {
			SubtitleEditActivity.this.subtitle = subtitle;
			subtitleListController.setSubtitle(SubtitleEditActivity.this.subtitle);
			refreshList();
		}
	}

	public void delete() {
		if (activityGuard.requirePremium(getActivity())) {
			new ErrorDialog(getActivity(), new ErrorDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// On a successful delete the path is passed to the media scanner, a toast is
					// shown and the editor closes; on failure only an error toast appears and
					// editing continues.
					if (new SdCardErrorHandler(getActivity(), subtitle.getFilePath()).delete()) {
						MediaScanner.scanFile(getActivity(), subtitle.getFilePath());

						Toast.makeText(getActivity(), getString(R.string.MsgSubtitleDeleted), Toast.LENGTH_LONG).show();
						finish();
					} else
						Toast.makeText(getActivity(), getString(R.string.MsgSubtitleDeletedError), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCancel() {
				}

			}).setTexts(R.string.Confirm, R.string.MsgFileDeleteConfirm, R.string.Yes, R.string.Cancel).show();
		}

	}

	/**
	 * Once the task finishes, the subtitle refreshes its video association.
	 */
	public void associateVideo() {
		if (activityGuard.requirePremium(getActivity()))
			new AssociateVideoTask(subtitle, getActivity(), () -> onAssociateFinished()).start();
	}

	private void onAssociateFinished() {
		subtitle.updateVideoAssociation();
	}

	private void refreshListItems() {
		subtitleListController.refresh();
	}

	/**
	 * Posting to the UI thread lets background callbacks ask for a refresh.
	 */
	public void refreshList() {
		runOnUiThread(() -> SubtitleEditActivity.this.refreshListItems());
	}

	public void merge() {
		if (activityGuard.requirePremium(getActivity()))
			new MergeDialog(getActivity(), subtitle, (result) -> onMergeResult(result)).show();
	}

	/**
	 * A merge only refreshes the list, and the edited subtitle field stays the same object.
	 */
	private void onMergeResult(Subtitle subtitle) {
		if (subtitle != null)
			refreshList();
	}

	public void changeStyle() {
		if (activityGuard.requirePremium(getActivity())) {
			// Styles apply to selected lines, so an empty selection stops with a toast before the
			// dialog opens.
			if (editCallbacks.getSubtitleStore().getSelectedCount() == 0) {
				Toast.makeText(this, getString(R.string.MsgMustSelectAtLeastOne), Toast.LENGTH_SHORT).show();
				return;
			}
			new ChangeStyleDialog().withSubtitle(subtitle).withEditor(editCallbacks).show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Layouts without a drawer layout make this a no-op.
	 */
	private void toggleDrawer() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout == null)
			return;

		View drawer = findViewById(R.id.drawer);
		if (drawerLayout.isDrawerOpen(drawer))
			drawerLayout.closeDrawer(drawer);
		else
			drawerLayout.openDrawer(drawer);
	}

	// returns true if the drawer was open and got closed
	private boolean closeDrawer() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout == null)
			return false;

		View drawer = findViewById(R.id.drawer);
		if (drawerLayout.isDrawerOpen(drawer)) {
			drawerLayout.closeDrawer(drawer);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_subtitleedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save from the menu runs the same command as the save button, and Home goes through the
		// unsaved-changes check.
		switch (item.getItemId()) {
		case R.id.MI_Save:
			new SaveCommand().execute(editCallbacks);
			return true;
		case R.id.MI_Drawer:
			toggleDrawer();
			return true;
		case android.R.id.home:
			confirmExit();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				toggleDrawer();
				return true;
			// Back closes an open drawer first; only a press with the drawer already closed
			// reaches confirmExit, and returning true keeps the default back handling from
			// running.
			case KeyEvent.KEYCODE_BACK:
				if (!closeDrawer())
					confirmExit();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty target for the split dialog's completion callback.
	 */
	private static void  doNothing() {
	}


}
