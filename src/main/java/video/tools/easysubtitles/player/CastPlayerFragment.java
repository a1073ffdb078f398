/*
 * Plays a video on a surface through a MediaPlayer and, while it plays, keeps a subtitle list
 * highlighted on the line whose start time the video has last passed. Creating the surface starts
 * asynchronous preparation, and onPrepared attaches the VideoController. The controller then
 * drives playback through the MediaPlayerControl methods: start leads to startPlayback and pause
 * leads to stopSubtitleSync. The playing flag ties these together: scheduleSubtitleSync
 * reschedules itself on the timer every 200 ms only while the flag is true, and pause, onPause and
 * onDestroy clear it to end the loop.
 */
package video.tools.easysubtitles.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.view.EditorView;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleSelection;

public class CastPlayerFragment
        extends Fragment
        implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, SubtitleSelection.SelectionListener, VideoController.MediaPlayerControl, Player {
    private EditorView session;

    private MediaPlayer mediaPlayer = null;
    private PlaybackErrorListener callback = null;

    /**
     * Set as soon as prepareAsync has been called, not when onPrepared fires. The position,
     * duration and playing queries return 0 or false until then, and onPause clears it again.
     */
    private boolean prepared;
    /**
     * Stays true after the first prepareAsync call that does not throw, so a later failure does
     * not show the error dialog.
     */
    private boolean prepareStarted = false;

    private ListView subtitleList;
    private SubtitleSelection selection;
    private Subtitle subtitleFile;

    private Timer timer;
    private TimerTask timerTask;
    private boolean playing;
    /**
     * Index of the line last highlighted. Each sync pass resumes its search from here instead of
     * from the first line.
     */
    private int currentIndex;

    /**
     * Media controller
     */
    private VideoController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_castplayer, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast connect button is hidden once the view exists.
        getView().findViewById(R.id.bCastConnect).setVisibility(View.GONE);
    }

    /**
     * Schedule when next subtitle must be shown on video
     */
    private void scheduleSubtitleSync() {
        // Returning here is what ends the loop: once playing is false, no new pass is scheduled.
        if(!playing) {
            return;
        }

        if(subtitleFile.getEntries().size() == 0) {
            return;
        }

        // An index left out of range, for example after the list shrank, is reset to 0 before it
        // is used with get.
        if(subtitleFile.getEntries().size() <= currentIndex) {
            currentIndex = 0;
        } else if(currentIndex < 0) {
            currentIndex = 0;
        }

        final long currentVideoTime = mediaPlayer.getCurrentPosition();

        // After a backward seek, the current line may start later than the video time, so the
        // search starts again from the first line.
        if(subtitleFile.get(currentIndex).getStartMillis() > currentVideoTime) {
            currentIndex = 0;
        }

        for(int i = currentIndex; i <= subtitleFile.getEntries().size(); i++) {
            if(i == subtitleFile.getEntries().size() || subtitleFile.get(i).getStartMillis() > currentVideoTime) {
                // If no line has started yet, nothing is highlighted. If every line has started,
                // the end of the list counts as the next start, so the last line is current.
                if(i > 0) {
                    currentIndex = (i - 1);

                    // Timer tasks run on a background thread, so scrolling and highlighting are
                    // posted to the UI thread.
                    getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    subtitleList.smoothScrollToPosition(currentIndex);
                                    selection.highlightLine(currentIndex);
                                }
                            }
                    );
                }
                // Pushes i past the loop bound so that the loop ends after the first match.
                i = subtitleFile.getEntries().size() + 10;
            }
        }

        // Tested again because pause may have cleared the flag during this pass.
        if(playing) {
            timer.schedule(
                    new TimerTask() {
                        public void run() {
                            // An IllegalStateException from the player is swallowed. Because it is
                            // thrown before the next pass is scheduled, it also ends the loop.
                            try {
                                scheduleSubtitleSync();
                            } catch (IllegalStateException e) {
                                //ok
                            }
                        }
                    }, 200
            );
        }
    }

    /**
     * Stop subtitle sync
     */
    private void stopSubtitleSync() {
        playing = false;
        // Clearing playing is what stops the loop. purge only drops cancelled tasks, so a pass
        // that is already queued still runs once and then returns at the playing check.
        timerTask = null;

        if (selection != null) {
            selection.clearHighlight();
        }
        if(timer != null) {
            timer.purge();
        }
    }

    /**
     * Start playback of given video
     *
     * @param startFrom When to start playback
     */
    private void startPlayback(long startFrom) {
        // A negative value resumes from the current position; the controller's start passes -1.
        if(startFrom >= 0) mediaPlayer.seekTo((int)startFrom);

        mediaPlayer.start();
        // The flag must be true before the first sync pass, or that pass returns at once.
        playing = true;

        scheduleSubtitleSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopSubtitleSync();
    }



    /**
     * Listener notified when video playback has ended or failed
     */
    public interface PlaybackErrorListener {
        public void onPlaybackError();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // not used
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        try {
            // Preparation needs the display surface, so it starts only here. prepareAsync returns
            // at once, and onPrepared is called later.
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
            prepareStarted = true;
            prepared = true;
        } catch (IllegalStateException e) {
            // The dialog appears only when a listener is set and preparation never started.
            // Confirming reports the failure to the listener.
            if(callback != null && !prepareStarted) {
                new com.appkit.core.dialog.ErrorDialog(getActivity(), new com.appkit.core.dialog.ErrorDialog.ConfirmListener() { @Override public void onConfirm() { if(callback!=null) callback.onPlaybackError();} @Override public void onCancel() {} }).setTexts(R.string.MsgVideoError, R.string.MsgVideoErrorNotSupported, R.string.OK, R.string.OK).create().show();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //not used
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is ready, the controller is bound to this fragment and anchored over the
        // video container.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView((FrameLayout) getView().findViewById(R.id.videoSurfaceContainer));
        mediaController.show();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(!prepared) return 0;

        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if(!prepared) return 0;

        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        if(!prepared) return false;

        return mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();

        stopSubtitleSync();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        startPlayback(-1);
    }

    @Override
    public void toggleFullScreen() {
        //not used
    }

    @Override
    public long getCurrentVideoTime() {
        // Checks only that a player exists, not the prepared flag.
        if(mediaPlayer == null) return 0;

        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onSelection(int selection) {
    }

    @Override
    public void onPause() {
        // Both flags are cleared before the player is released, so the sync loop stops and the
        // queries report idle.
        playing = false;
        prepared = false;

        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            // The listener learns of the stop through onPlaybackError, so pausing the fragment is
            // reported the same way as a playback failure.
            if (callback != null) callback.onPlaybackError();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }




    public void setSession(EditorView session) {
        this.session = session;
    }
}
