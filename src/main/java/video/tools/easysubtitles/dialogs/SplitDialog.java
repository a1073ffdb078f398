/*
 * Splits the open subtitle into two new files at a time the user edits, which is pre-filled from
 * the subtitle's last entry. On OK, a BackgroundTask reads the four time fields and puts each
 * entry that starts before the split into part 1 and the rest into part 2. It then shifts part 2
 * by its first line's offset from the split, saves both parts next to the original and registers
 * them with the media scanner. The dialog never opens for an empty subtitle, which lets
 * fillSplitTime read the last entry.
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
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import com.appkit.core.dialog.BackgroundTask;
import com.appkit.core.dialog.TaskCallback;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.model.MediaScanner;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleEntry;

public class SplitDialog {

	/**
	 * Interface of the listener of the dialog
	 */
	public interface SplitListener {
		void onSplitDone();

	}
    
    
	private Context context;
    private Activity activity;
    
	private SplitListener listener;
	private Dialog dialog;
    

	private Subtitle subtitles;
	
	
    public SplitDialog(Subtitle subtitles, Activity activity, SplitListener listener){
        this.context = activity;
		this.activity = activity;
        this.listener = listener;
        this.subtitles = subtitles;
    }
    
    
	public void show() {

		// An empty subtitle has no last entry to pre-fill from, so no dialog is shown.
		if(this.subtitles.size() == 0){
			return;
		}

        // Building dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(this.context.getString(R.string.FileSplit));
	        
        // Setting view
        LayoutInflater inflater = this.activity.getLayoutInflater();
        
        View view = inflater.inflate(R.layout.dialog_file_split, null);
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
                SplitDialog.this.onShow(dialog);
            }
        }); // Setting OnShow listener

        
        // Showing dialog
        this.dialog.show();
	}
	
	

    private void onConfirm(DialogInterface dialog, int which) {
        // Validating file operation
		splitSubtitles();
    }


	private static void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    private void onShow(DialogInterface dialog) {
		fillSplitTime();
    }


	/**
	 * The last entry's end time is halved and set on a copy. The copy's end string is then cut at
	 * the first ':', the next ':' and the ',' into hours, minutes, seconds and milliseconds.
	 * Example: 00:45:00,000 fills 00, 45, 00 and 000.
	 */
	private void fillSplitTime() {
		SubtitleEntry entry;

		entry = this.subtitles.get(this.subtitles.size()-1);

		// Getting string
		SubtitleEntry time = new SubtitleEntry("", entry.getStartString(), entry.getEndString());
		time.setMillis(time.getEndMillis() / 2);

		String timeString = time.getEndString();
		
		// Getting h, min, s, ms
		int pos = timeString.indexOf(":");
		((EditText) this.dialog.findViewById(R.id.etSplitTime_fh)).setText(timeString.subSequence(0, pos));
		
		timeString = timeString.substring(pos + 1, timeString.length());
		pos = timeString.indexOf(":");
		((EditText) this.dialog.findViewById(R.id.etSplitTime_fmin)).setText(timeString.subSequence(0, pos));
		
		timeString = timeString.substring(pos + 1, timeString.length());
		pos = timeString.indexOf(",");
		((EditText) this.dialog.findViewById(R.id.etSplitTime_fsec)).setText(timeString.subSequence(0, pos));

		timeString = timeString.substring(pos + 1, timeString.length());
		((EditText) this.dialog.findViewById(R.id.etSplitTime_fms)).setText(timeString);
	}


	private void splitSubtitles() {

        // Launching execution thread
        BackgroundTask task = new BackgroundTask(this.activity);
        task.setCallback(new TaskCallback() {
			@Override
			public void doInBackground() {
				// The four fields are joined back into the h:m:s,ms form, which is parsed by
				// building an entry with that time as both start and end.
				String splitTime = ((EditText) dialog.findViewById(R.id.etSplitTime_fh)).getText().toString();
				splitTime += ":";
				splitTime += ((EditText) dialog.findViewById(R.id.etSplitTime_fmin)).getText().toString();
				splitTime += ":";
				splitTime += ((EditText) dialog.findViewById(R.id.etSplitTime_fsec)).getText().toString();
				splitTime += ",";
				splitTime += ((EditText) dialog.findViewById(R.id.etSplitTime_fms)).getText().toString();

                String path = subtitles.getFilePath();
                
                long split = new SubtitleEntry("", splitTime, splitTime).getEndMillis();

                // Part names add a suffix to the full original path, so the parts land in its
                // folder: /subs/a.srt gives /subs/a.srt_part1.srt.
                Subtitle part1 = Subtitle.create(path + "_part1.srt", context);
                Subtitle part2 = Subtitle.create(path + "_part2.srt", context);
                
                
                for(int i = 0 ; i < subtitles.size() ; i++) {
                    SubtitleEntry entry = subtitles.get(i);

                    // An entry that starts exactly at the split goes to part 2. Entries are
                    // copied, so the open subtitle keeps its own.
                    if(entry.getStartMillis() < split) {
                        part1.add(new SubtitleEntry(entry.getText(), entry.getStartString(), entry.getEndString()));
                    } else {
                        part2.add(new SubtitleEntry(entry.getText(), entry.getStartString(), entry.getEndString()));
                    }
                }

				// Part 2 is empty when no line starts at or after the split. For example, a split at
				// 45000 ms with part 2 starting at 46000 ms passes 1000.
				if (part2.size() > 0)
					part2.shift(0, part2.getEntries().size() -1, (part2.get(0).getStartMillis()-split), 1);
                
                // Both parts are saved even when one of them has no entries.
                part1.save();
                part2.save();

                dialog.dismiss();
                
                // Registering the new files
                MediaScanner.scanFile(context, part2.getFilePath());
                MediaScanner.scanFile(context, part1.getFilePath());
			}
            
            
            @Override
            public void onFinished(){
				// The toast names the original file's folder, where both parts were written.
				Toast.makeText(context, context.getString(R.string.MsgSplitFinished) + new File(subtitles.getFilePath()).getParentFile().getAbsolutePath(), Toast.LENGTH_LONG).show();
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
}
