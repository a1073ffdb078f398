/*
 * Serves three file operations by type: 0 creates a new empty subtitle file, 1 saves the current
 * subtitle under a new name and 2 renames it. The user picks a folder in a subtitle file list,
 * types a name and chooses a format in a spinner that sets the extension. The target path is the
 * folder, a separator, the name and the extension. A new file is made on the UI thread, while
 * save-as and rename copy the subtitle in a BackgroundTask, and rename then deletes the old file.
 * Each operation stops with an error dialog when the target path already exists.
 */
package video.tools.easysubtitles.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import com.appkit.core.dialog.BackgroundTask;
import com.appkit.core.dialog.TaskCallback;
import com.appkit.core.dialog.ErrorDialog;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.filechooser.FileChooserAdapter;
import video.tools.easysubtitles.helper.FileFilters;
import video.tools.easysubtitles.helper.SdCardErrorHandler;

public class SaveDialog {

	/**
	 * Interface of the listener of the dialog
	 */
	public interface SaveListener {
		void onDialogValidated(Subtitle subtitles);

	}


	private Context context;
    private Activity activity;
    
	/**
	 * 0 new, 1 save as, 2 rename. It picks the title, the action taken on OK, and whether the
	 * fields are preset from the current file.
	 */
	private int dialogType;
	private SaveListener listener;
	private Dialog dialog;
    
	private FileChooserAdapter subtitleFileList;

	/**
	 * Appended to the typed name; set from the spinner position and starts as .srt.
	 */
	private String extension;

	private Subtitle subtitleFile;

	/**
	 * Optional name put into the filename field when the dialog is shown; null leaves the field as
	 * the layout has it.
	 */
	private String presetName;

	/**
	 * Path of the file before a rename. renameFile sets it, and onFinished deletes that file once
	 * the copy is saved.
	 */
	private String loadedPath;

	/**
	 * Written in doInBackground and read by onFinished, which reports nothing while it stays
	 * false.
	 */
	private boolean saved;

	
	
	public SaveDialog(int type, Subtitle subtitles, Activity activity, SaveListener listener) {
        this.context = activity;
		this.activity = activity;
        this.listener = listener;
        this.extension = ".srt";
        this.subtitleFile = subtitles;
        this.dialogType = type;
        this.presetName = null;
    }


	/**
	 * Returns this so the call can be chained before show.
	 */
	public SaveDialog setPresetName(String name) {
		this.presetName = name;

		return this;
	}


	public void show() {
		// Building dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

		// With a type other than 0, 1 or 2 the dialog gets no title and OK does nothing.
		switch(this.dialogType) {
		case 0:
			builder.setTitle(context.getString(R.string.FileNew));

			break;

			case 1:
                builder.setTitle(context.getString(R.string.FileSaveAs));

                break;
			case 2:
                builder.setTitle(context.getString(R.string.FileRename));

                break;

			}

		// Setting view
		LayoutInflater inflater = this.activity.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_file_new, null);
		builder.setView(view);


        // Adding buttons
        builder.setPositiveButton(this.context.getString(R.string.OK), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                onConfirm(dialog, which);
            }
        });

        builder.setNegativeButton(this.context.getString(R.string.Cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                onCancel(dialog, which);
            }
        });

        
        // Creating dialog
        this.dialog = builder.create();
        this.dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
                SaveDialog.this.onShow(dialog);
            }
        }); // Setting OnShow listener

        
        // Showing dialog
        this.dialog.show();
	}



    private void onConfirm(DialogInterface dialog, int which) {
        // Validating file operation
		switch(this.dialogType){
		case 0:
			saveNew();
			break;
		case 1:
            saveAs();
            break;
		case 2:
            renameFile();
            break;
		}
    }


	private static void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


	private void onShow(DialogInterface dialog) {
        // Setting lists
        setupViews();
    }


	private void setupViews() {
        ListView listview;
        EditText filename;
        Spinner spinner;
        ArrayAdapter<CharSequence> subtitleTypeAdapter;
        
		// List file list
        listview = (ListView) dialog.findViewById(R.id.ListFileChooser);
        subtitleFileList = new FileChooserAdapter(this.context, listview);
        subtitleFileList.setFilter(FileFilters.subtitleFilter());
        listview.setAdapter(subtitleFileList);
        

        // Setting listeners
        subtitleFileList.setOnFileChosenListener(new FileChooserAdapter.OnFileChosenListener() {
			@Override
			public void onChosenFile(String path) {
                SaveDialog.this.onFileChosen(path);
            }
        });
        
        
        // Setting preset name in the filename edittext
        if(this.presetName != null) {
        	filename = (EditText) this.dialog.findViewById(R.id.etFilename);
        	filename.setText(this.presetName);
        }



        // Setting spinner
		spinner = (Spinner) dialog.findViewById(R.id.spSubtitleType);
		subtitleTypeAdapter = ArrayAdapter.createFromResource(this.context, R.array.subtitle_types_array, android.R.layout.simple_spinner_item);
		subtitleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(subtitleTypeAdapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions map to extensions in this fixed order; any other position gives .srt.
				switch(position){
				case 0:
					extension = ".srt";
					break;
				case 1:
					extension = ".ssa";
					break;
				case 2:
					extension = ".ass";
					break;
				case 3:
					extension = ".smi";
					break;
				case 4:
					extension = ".sami";
					break;
				default:
					extension = ".srt";
					break;
				}
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		}); // spinner listener



		// For save-as and rename, the list opens in the current file's folder and the fields show
		// its name and format. For example, /subs/Film.ASS gives Film and spinner position 2,
		// because the extension is lowercased before matching. An unmatched extension leaves the
		// spinner unchanged.
		if(this.dialogType == 1 || this.dialogType == 2){
			File file = new File(this.subtitleFile.getFilePath());

			this.subtitleFileList.navigateTo(file.getParent());

			filename = (EditText) this.dialog.findViewById(R.id.etFilename);
			filename.setText(file.getName().substring(0, file.getName().lastIndexOf(".")));

			String ext = file.getName().substring(file.getName().lastIndexOf('.'), file.getName().length()).toLowerCase();

			if(ext.equals(".srt")){
				spinner.setSelection(0);
            }else if(ext.equals(".ssa")){
				spinner.setSelection(1);
            }else if(ext.equals(".ass")){
				spinner.setSelection(2);
            }else if(ext.equals(".smi")){
				spinner.setSelection(3);
            }else if(ext.equals(".sami")){
				spinner.setSelection(4);
            }

		}
	}
    
    
    /**
	 * Method called when a file is chosen
	 */
	private void onFileChosen(String path) {

        File file;
        EditText filename;
        
        
        // Getting entry name
        file = new File(path);

        String name = file.getName();

		// Only a dot after the first character counts as an extension, so movie.en.srt gives
		// movie.en while .srt stays whole.
		if (name.lastIndexOf(".") > 0) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		
		filename = (EditText) this.dialog.findViewById(R.id.etFilename);
		filename.setText(name);
	}
    
	/**
	 * The name is taken as typed with the extension added: folder /subs, name ep1 and .srt give
	 * /subs/ep1.srt. The file is created, saved, scanned and passed to the listener only when
	 * ensureWritable passes; otherwise the listener is not called.
	 */
	private void saveNew() {

		// Final path
		String path = this.subtitleFileList.getCurrentPath()
				+ File.separator
				+ ((EditText) this.dialog.findViewById(R.id.etFilename))
						.getText() + this.extension;

		// Checking for existing file
		if (this.fileExists(path)) {
			return;
		}

		// Checking sd card
		SdCardErrorHandler errorHandler = new SdCardErrorHandler(this.context, path);

		if (errorHandler.ensureWritable("")) {
			// Creating file
			Subtitle subtitles = Subtitle.create(path, this.context);
			subtitles.save();

			MediaScanner.scanFile(this.context, path);


			// Giving back parameters
			this.listener.onDialogValidated(subtitles);
		}

	}
    
    
    private void saveAs() {
		saveInBackground();
	}


    /**
     * The existence check runs on the UI thread before the task starts, and doInBackground builds
     * the path again from the same fields. Renaming to the file's own name and format stops here,
     * since that path already exists.
     */
    private void saveInBackground() {
		final String path = this.subtitleFileList.getCurrentPath()
				+ File.separator
				+ ((EditText) this.dialog.findViewById(R.id.etFilename))
				.getText() + this.extension;

		// Checking for existing file
		if (this.fileExists(path)) {
			return;
		}

		BackgroundTask task = new BackgroundTask(this.activity);
		task.setCallback(new TaskCallback() {

			@Override
			public void doInBackground() {
				saved = false;

				// Final path
				String path = subtitleFileList.getCurrentPath()
						+ File.separator
						+ ((EditText) dialog.findViewById(R.id.etFilename))
						.getText() + extension;

				// Creating file
				SdCardErrorHandler errorHandler = new SdCardErrorHandler(context, path);
				if(errorHandler.ensureWritable("")){
					Subtitle subtitles = Subtitle.create(path, context);
					// The copy gets the current entries and title, is renumbered, then saved. A copy of
					// a file without styles keeps the style that a new file of its type starts with.
					if (subtitleFile.getStyles().isEmpty()) subtitles.getEntries().addAll(subtitleFile.getEntries());
					else subtitles.setEntries(subtitleFile.getEntries());
					if(subtitleFile.getTitle() != null ){
						subtitles.setTitle(subtitleFile.getTitle());
					}
					subtitles.renumber();
					subtitles.save();

					MediaScanner.scanFile(context, path);

					// From here subtitleFile refers to the saved copy, which onFinished passes to
					// the listener.
					subtitleFile = subtitles;
					saved = true;
				}



			}

			@Override
			public void onFinished(){
				if(!saved){
					return;
				}
				// For a rename, the old file is deleted and removed from the media store only
				// after the copy was saved.
				if(dialogType == 1){
					listener.onDialogValidated(subtitleFile);
				}
				else if(dialogType == 2){
					File file = new File(loadedPath);
					file.delete();

					MediaScanner.removeFile(context, loadedPath);

					listener.onDialogValidated(subtitleFile);
				}

			}


			@Override
			public int getResult() {
				return 0;
			}
		});

		task.setTitle(this.context.getString(R.string.MsgProcessing));
		task.setMessage(this.context.getString(R.string.MsgWait));
		task.execute();

	}


	/**
	 * Records the current path before the copy replaces subtitleFile, so onFinished can still
	 * delete the old file.
	 */
	private void renameFile() {
		this.loadedPath = this.subtitleFile.getFilePath();
		saveInBackground();
	}

    
    /**
     * Returns true when the path exists, after showing an error dialog whose buttons only close
     * it, so callers stop without writing.
     */
    private boolean fileExists(String path) {
		SdCardErrorHandler errorHandler = new SdCardErrorHandler(context,
				path);

		if (errorHandler.exists()) {
			ErrorDialog dialog = new ErrorDialog(context, new ErrorDialog.ConfirmListener() {

				@Override
				public void onConfirm() {

				}

				@Override
				public void onCancel() {

				}
			});

			dialog.setTexts(R.string.Error, R.string.MsgErrorFileExist, R.string.OK, R.string.OK).create().show();

			return true;
		}

		return false;

	}
}
