/*
 * Lets the user merge two subtitle files, or merge a second file into a subtitle that is already
 * open, and hands the result to a listener. show builds the dialog and wires the views once it is
 * shown. The OK button runs validateAndMerge, which starts a background task that walks runStep
 * through loading, merging and saving. The step chain, the merge helpers and the task callback
 * share state through fields: the two loaded subtitles, the paths, the chosen merge type and the
 * merged flag. onFinished reads that flag to choose between calling the listener and showing an
 * error.
 */
package video.tools.easysubtitles.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import com.appkit.core.dialog.BackgroundTask;
import com.appkit.core.dialog.TaskCallback;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;
import video.tools.easysubtitles.filechooser.FileChooserAdapter;
import video.tools.easysubtitles.helper.FileFilters;
import video.tools.easysubtitles.helper.SubtitleLoader;

public class MergeDialog {


	/**
	 * Interface of the listener of the dialog
	 */
	public interface MergeListener {
		void onDialogValidated(Subtitle subtitles);

	}


	private Context context;
	private Activity activity;
	private Dialog dialog;

	private MergeListener listener;

	/**
	 * Spinner position: 0 appends, 1 mixes and sorts, and any other value runs the mix-match
	 * merge. It stays 0 until the spinner reports a selection.
	 */
	private int mergeType;

	private FileChooserAdapter firstAdapter;
	private FileChooserAdapter secondAdapter;

	private Subtitle baseSubtitles;
	private Subtitle secondSubtitles;
	private Subtitle mergedSubtitles;


	/**
	 * Cleared before each merge task and set only at the end of step 4; the task's onFinished
	 * reads it.
	 */
	private boolean merged;


	private SubtitleLoader subtitleLoader;
	private String firstPath;
	private String secondPath;
	private String outputName;

	/**
	 * True when the constructor was given a subtitle. The first file list and the filename field
	 * are then hidden, the first load is skipped and step 4 does not save.
	 */
	private boolean hasBase;


	/**
	 * baseSubtitles may be null, in which case the user picks both files in the dialog.
	 */
	public MergeDialog(Activity activity, Subtitle baseSubtitles, MergeListener listener) {
		this.context = activity;
		this.activity = activity;
		this.listener = listener;
		this.mergeType = 0;
		this.baseSubtitles = baseSubtitles;

		if(baseSubtitles == null){
			this.hasBase = false;
		}
		else{
			this.hasBase = true;
		}
	}


	public void show() {

		// Building dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.context.getString(R.string.FileMerge));

		// Setting view
		LayoutInflater inflater = this.activity.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_file_merge, null);
		builder.setView(view);


		// Adding buttons
		builder.setNegativeButton(this.context.getString(R.string.Cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(this.context.getString(R.string.OK), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm(dialog, which);
			}
		});

        // Creating dialog
        this.dialog = builder.create();
        // The lists and spinner are wired in the show listener, after the dialog has built its
        // content view, because findViewById on the dialog needs that view.
        this.dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MergeDialog.this.onShow(dialog);
            }
        }); // Setting OnShow listener

        // Showing dialog
        this.dialog.show();
	}


    private void onConfirm(DialogInterface dialog, int which) {
        // Validating file operation
        validateAndMerge();
    }


    private void onShow(DialogInterface dialog) {
        // Setting lists
        setupViews();
    }


    private void setupViews() {
        ListView listview;
        Spinner spinner;
        ArrayAdapter<CharSequence> mergeTypeAdapter;

		// List file list
		if(!this.hasBase) {
			// Without a base, the first list picks the file whose entries are the base of the
			// merge and whose folder receives the output.
			listview = (ListView) dialog.findViewById(R.id.ListFileChooser1);
			this.firstAdapter = new FileChooserAdapter(this.context, listview);
			this.firstAdapter.setFilter(FileFilters.mergeFilter());
			listview.setAdapter(this.firstAdapter);

			this.firstAdapter.setOnDirectoryChangeListener(new FileChooserAdapter.OnDirectoryChangeListener() {
				@Override
				public void onChange() {
					onFirstListChanged();
				}
			});
		}
		else{
			dialog.findViewById(R.id.ListFileChooser1).setVisibility(View.GONE);
		}


		// List file list
        listview = (ListView) dialog.findViewById(R.id.ListFileChooser2);
        this.secondAdapter = new FileChooserAdapter(this.context, listview);
        this.secondAdapter.setFilter(FileFilters.mergeFilter());
        listview.setAdapter(this.secondAdapter);


        this.secondAdapter.setOnDirectoryChangeListener(new FileChooserAdapter.OnDirectoryChangeListener() {
			@Override
			public void onChange() {
				onSecondListChanged();
			}
		});


        // Setting Spinner
		spinner = (Spinner) dialog.findViewById(R.id.spMergeType);
		mergeTypeAdapter = ArrayAdapter.createFromResource(context, R.array.merge_types_array, android.R.layout.simple_spinner_item);
		mergeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mergeTypeAdapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Only records the position; runStep reads it in step 3.
				mergeType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// nothing to do atm
			}
		});

		if(this.hasBase){
			dialog.findViewById(R.id.etFilename).setVisibility(View.GONE);
		}
    }


	private void onFirstListChanged() {
		refreshSelection();
	}


	private void onSecondListChanged() {
		refreshSelection();
	}

	private void refreshSelection() {

	}


	/**
	 * Checks the selections, then runs the step chain in a BackgroundTask. The hasBase test comes
	 * first, so firstAdapter, which is never built when a base is given, is not read in that case.
	 */
	private void validateAndMerge() {
		// If no file selected, warn the user
		if((!this.hasBase && this.firstAdapter.getSelectedPath() == null) || this.secondAdapter.getSelectedPath() == null) {
			Toast.makeText(this.context, context.getString(R.string.MsgPleaseSelectFile), Toast.LENGTH_LONG).show();
			return;
		}

		// Launching thread to merge files
		this.merged = false;

		final BackgroundTask task = new BackgroundTask(this.activity);
		task.setCallback(new TaskCallback() {
			@Override
			public void doInBackground() {
				runStep(0);
			}

			@Override
			public void onFinished(){
				// merged is true only when step 4 completed, so a cancelled load or a failed save
				// ends in the error toast.
				if(merged){
					listener.onDialogValidated(mergedSubtitles);
				}
				else{
					Toast.makeText(context, context.getString(R.string.MsgFileErrorLoading), Toast.LENGTH_LONG).show();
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
	 * Step chain: 0 builds paths, 1 loads the first file into baseSubtitles, 2 loads the second
	 * file into secondSubtitles, 3 merges, 4 saves. Steps 2 and 3 are started from loader
	 * callbacks, and a cancelled load ends the chain with merged still false.
	 */
	private void runStep(int step) {
		switch(step) {
		case 0: // start merging
			if(!this.hasBase) {
				// Selected names are relative to each list's current folder, so they are joined
				// with it to form full paths.
				this.firstPath = this.firstAdapter.getCurrentPath() + File.separator + this.firstAdapter.getSelectedPath();
				this.outputName = ((EditText) this.dialog.findViewById(R.id.etFilename)).getText().toString();
				// The output goes into the first file's folder under the name exactly as typed,
				// with no extension added. For example, first file /sub/a.srt and name b.srt give
				// /sub/b.srt.
				this.outputName = new File(this.firstPath).getParent() + File.separator + this.outputName;
			}

			this.secondPath = this.secondAdapter.getCurrentPath() + File.separator + this.secondAdapter.getSelectedPath();

			if(!this.hasBase){
				runStep(1);
			}
			else{
				runStep(2);
			}

			break;
		case 1: // Open first
			this.subtitleLoader = new SubtitleLoader(this.activity, new SubtitleLoader.Callback() {

				@Override
				public void onLoaded() {
					// Steps 2 and 3 are started from these loader callbacks, so each runs only
					// after the previous load completed.
					baseSubtitles = subtitleLoader.getSubtitle();
					runStep(2);
				}

				@Override
				public void onCancelled() {
				}
			});
			this.subtitleLoader.openFile(this.firstPath);
			break;
		case 2: // Open second
			this.subtitleLoader = new SubtitleLoader(this.activity, new SubtitleLoader.Callback() {

				@Override
				public void onLoaded() {
					secondSubtitles = subtitleLoader.getSubtitle();
					runStep(3);
				}

				@Override
				public void onCancelled() {
				}
			});
			this.subtitleLoader.openFile(this.secondPath);
			break;
		case 3: // Merge based on type
			if(this.mergeType == 0) {
				appendMerge();
			} else if(this.mergeType == 1) {
				mixMerge();
			} else {
				mixMatchMerge();
			}

			break;
		case 4: // Saving
			if(!this.hasBase) {
				// In append and mix modes the merged subtitle is the loaded first file itself, so
				// setPath redirects that object to the output path before saving.
				this.mergedSubtitles.setPath(this.outputName);
				// A failed save (with no name typed the path is the folder itself) is no merge.
				if (!this.mergedSubtitles.save())
					break;
			}

			// Reached only when every earlier step has completed and the result is saved.
			this.merged = true;

			break;

		default:
			break;

		}
	}


	/**
	 * Shifts the second subtitle so it follows the base, appends its entries to the base and uses
	 * the base as the result, so the base is changed in place.
	 */
	private void appendMerge() {
		Log.d("ES_SUBTITLEMERGEHELPER", "Merge Append");

		// The offset needs a last base entry and a first second entry, so with either list empty
		// no shift is applied. Example: the base ends at 60000 ms and the second starts at 2000
		// ms, so 62000 is passed to shift for the whole second list.
		if(this.baseSubtitles.size() != 0 && this.secondSubtitles.size() != 0) {
			// Getting last base time
			long lastTime = this.baseSubtitles.get(this.baseSubtitles.size() - 1).getEndMillis();

			// Going to start of second
			lastTime += this.secondSubtitles.get(0).getStartMillis();

			this.secondSubtitles.shift(0, this.secondSubtitles.getEntries().size() -1, lastTime, 1);
		}


		// append
		for(int i = 0, size = this.secondSubtitles.size() ; i < size ; i++) {
			this.baseSubtitles.add(this.secondSubtitles.get(i));
		}

		// Setting merged
		this.mergedSubtitles = this.baseSubtitles;



		runStep(4);
	}


	/**
	 * Adds every second entry to the base and sorts the base, so the entries of both files
	 * interleave; the base is changed in place.
	 */
	private void mixMerge() {
		Log.d("ES_SUBTITLEMERGEHELPER", "Merge Mix");


		// Adding
		for(int i = 0, size = this.secondSubtitles.size() ; i < size ; i++) {
			this.baseSubtitles.add(this.secondSubtitles.get(i));
		}

		// Sorting
        this.baseSubtitles.sort();


        // Setting merged
		this.mergedSubtitles = this.baseSubtitles;



		runStep(4);
	}


	/**
	 * Walks both lists in one pass, like merging two sorted lists by start time, and joins pairs
	 * whose starts are close into one entry. Entries are read by index and not removed from either
	 * input.
	 */
	private void mixMatchMerge() {
		Log.d("ES_SUBTITLEMERGEHELPER", "Merge Mix Match");

		ArrayList<SubtitleEntry> entries = new ArrayList<SubtitleEntry>();
		// deltaT is the span between the two timestamps of this throwaway entry, half a second,
		// and is used as the matching window.
		long deltaT = new SubtitleEntry("", "00:00:00,000", "00:00:00,500").getEndMillis() - new SubtitleEntry("", "00:00:00,000", "00:00:00,500").getStartMillis();

		int baseIndex = 0;
		int secondIndex = 0;
		int baseLength = this.baseSubtitles.size();
		int secondLength = this.secondSubtitles.size();


		// Each pass advances at least one index, so the loop ends once both indices reach their
		// lengths.
		while(baseIndex + secondIndex < baseLength + secondLength) {
			SubtitleEntry baseEntry, secondEntry;


			// If one array is finished, add the other
			if(baseIndex == baseLength) {
				// Once one list is used up, the rest of the other is copied over as the same entry
				// objects, not as new entries.
				entries.add(this.secondSubtitles.get(secondIndex));
				secondIndex++;
				continue;
			} else if(secondIndex == secondLength) {
				entries.add(this.baseSubtitles.get(baseIndex));
				baseIndex++;
				continue;
			}


			// Get entries without deleting them
			baseEntry = this.baseSubtitles.get(baseIndex);
			secondEntry = this.secondSubtitles.get(secondIndex);


			// If close enough, merging
			if(Math.abs(baseEntry.getStartMillis() - secondEntry.getStartMillis()) < deltaT) {
				// Example: the base starts at 10000 ms and the second at 10300 ms. The difference
				// of 300 is under the window, so the texts are joined on two lines using the
				// base's times, and both indices advance.
				entries.add(new SubtitleEntry(baseEntry.getText() + "\n" + secondEntry.getText(), baseEntry.getStartString(), baseEntry.getEndString()));

				baseIndex++;
				secondIndex++;
				continue;
			}


			// Else, add the earliest one
			if(baseEntry.getStartMillis() < secondEntry.getStartMillis()) {
				entries.add(new SubtitleEntry(baseEntry.getText(), baseEntry.getStartString(), baseEntry.getEndString()));
				baseIndex++;
				continue;
			} else {
				// Reached when the second entry starts first, since equal starts already fall
				// inside the window.
				entries.add(new SubtitleEntry(secondEntry.getText(), secondEntry.getStartString(), secondEntry.getEndString()));

				secondIndex++;
				continue;
			}
		}

		// With a base, the base's entries are replaced by the joined list. Otherwise a new
		// subtitle at the output path gets them, along with the first file's title.
		if(this.hasBase) {
			this.mergedSubtitles = this.baseSubtitles;
		}
		else{
			this.mergedSubtitles = Subtitle.create(this.outputName, this.context);
			this.mergedSubtitles.setTitle(this.baseSubtitles.getTitle());
		}

		this.mergedSubtitles.replaceEntries(entries);

		runStep(4);
	}


}
