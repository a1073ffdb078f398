/*
 * Shows a file browser limited to subtitle files and reports the file the user picks. The list is
 * set up once the dialog is shown. Choosing a file stores its path, passes it to the listener and
 * closes the dialog; Cancel closes it and tells the listener if one is set. There is no OK button,
 * so picking a file in the list is the only way to report a selection.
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
import android.widget.ListView;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.filechooser.FileChooserAdapter;
import video.tools.easysubtitles.helper.FileFilters;

public class OpenDialog {

	/**
	 * Interface of the listener of the dialog
	 */
	public interface OpenListener {

		void onCancelled();

		void onFileSelected(String path);

	}


	private OpenListener listener;
    private Context context;
	private Dialog dialog;
	private FileChooserAdapter fileChooserAdapter;
	private String selectedPath;
	private Activity activity;


	public OpenDialog(Activity activity, OpenListener listener) {
        this.context = activity;
		this.activity = activity;
        this.listener = listener;
	}


	public void show() {
		// Building dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.context.getString(R.string.FileOpen));

		// Setting view
		LayoutInflater inflater = this.activity.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_file_open, null);
		builder.setView(view);

		// Adding buttons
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
                OpenDialog.this.onShow(dialog);
            }
        }); // Setting OnShow listener

        
        // Showing dialog
        this.dialog.show();
	}



	/**
	 * The listener is optional on this path; a null listener only skips the callback.
	 */
	private void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        // Calling cancelled event if a listener is set
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }


	private void onShow(DialogInterface dialog) {
        // Setting lists
        setupList();
    }


    private void setupList() {
        ListView listview;
        
		// List file list
        listview = (ListView) this.dialog.findViewById(R.id.ListFileChooser);
        this.fileChooserAdapter = new FileChooserAdapter(this.context, listview);
        this.fileChooserAdapter.setFilter(FileFilters.subtitleFilter());
        listview.setAdapter(this.fileChooserAdapter);
        

        // Setting listeners
        this.fileChooserAdapter.setOnFileChosenListener(new FileChooserAdapter.OnFileChosenListener() {
			@Override
			public void onChosenFile(String path) {
                onFileSelected(path);
            }
        });
        
    }
    
    
    private void onFileSelected(String path) {
        this.selectedPath = path;
        this.finishSelection();
	}
    
    
    /**
     * Reports the path before dismissing, so the listener receives the choice while the dialog is
     * still open.
     */
    private void finishSelection() {
        this.listener.onFileSelected(this.selectedPath);
        this.dialog.dismiss();
    }
}
