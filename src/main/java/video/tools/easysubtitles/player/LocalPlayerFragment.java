/*
 * Plays the subtitle file's video on a surface and keeps the editor's subtitle list scrolled to
 * and highlighted on the line now playing. onActivityCreated registers the surface callback,
 * creates the timer and the MediaPlayer, and gives the editor a source for the playback position.
 * surfaceCreated starts asynchronous preparation, and onPrepared binds the VideoController, whose
 * play and pause requests arrive through the MediaPlayerControl methods. While playing is true,
 * syncSubtitles reschedules itself every 200 ms. onPause releases the player and withdraws the
 * position source, onResume builds both again, and a popup menu opened from the controller can
 * close the player or play from the selected line.
 */
package video.tools.easysubtitles.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.view.EditorView;
import video.tools.easysubtitles.model.SubtitleSelection;

public class LocalPlayerFragment
        extends Fragment
        implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, SubtitleSelection.SelectionListener, VideoController.MediaPlayerControl, Player {
    private EditorView session = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Told when the user picks close in the popup menu; PlayerFragment uses this to detach the
     * fragment.
     */
    private PlayerFragment.PlayerClosedListener closeListener;

    /**
     * Set once prepareAsync has been called, not when onPrepared fires. onPause clears it, so the
     * position, duration and playing queries return 0 or false after release.
     */
    private boolean prepared;
    private boolean prepareStarted = false;

    private Timer timer;
    private boolean playing;
    private int currentIndex;

    /**
     * Media controller
     */
    private VideoController mediaController;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_localplayer, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a session there is no subtitle file or video path, so nothing is set up.
        // setSession has to be called before the activity is created.
        if(session == null || getActivity() == null) {
            return;
        }

        final SurfaceView videoDisplay = getView().findViewById(R.id.videoSurface);
        videoDisplay.getHolder().addCallback(this);

        playing = false;
        timer = new Timer();

        // The editor reads the video time through this source until onPause releases the player.
        session.setPlayer(() -> getPlaybackPosition());

        setupPlayer();
    }

    /**
     * Reads the player directly. onPause removes this source from the editor before the player is
     * set to null.
     */
    private long getPlaybackPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    private void setupPlayer() {
        // Each call creates a new player, because a released one cannot be reused. The data source
        // is the subtitle file's video path.
        mediaPlayer = new MediaPlayer();
        // A player set up again on resume keeps the controller that is already shown.
        if (mediaController == null) mediaController = new VideoController(getActivity());

        // Any exception here is swallowed. When the source cannot be set, the prepared listener
        // and the menu callback are left unset.
        try {
            mediaPlayer.setDataSource(session.getSubtitleFile().getVideoPath());

            mediaPlayer.setOnPreparedListener(this);
            // A click on the controller's menu view opens the popup built by showMenu.
            mediaController.setVideoControllerViewCallback((v)->showMenu(v));
        } catch (SecurityException e) {
            //ignore
        } catch (IOException e) {
            //ignore
        } catch (IllegalArgumentException e) {
            //ignore
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    private void showMenu(View clickedView) {
        final PopupMenu menu = new PopupMenu(getActivity(), clickedView);
        final MenuInflater inflater = menu.getMenuInflater();

        inflater.inflate(R.menu.menu_videoactions, menu.getMenu());

        menu.setOnMenuItemClickListener((item)->onMenuItemSelected(item));
        menu.show();
    }

    /**
     * Called if menu item is selected
     *
     * @param menuItem Selected menu item
     * @return True (always)
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.vaClosePlayer:
                if(closeListener != null) closeListener.onPlayerClosed();
                break;
            case R.id.vaPlaySelectedLine:
                // A value below 0 means no line is selected, and only a toast is shown. Otherwise
                // playback seeks to that line's start time.
                if(session.getSubtitleStore().getSelectedLine() > -1) {
                    startPlayback(session.getSubtitleFile().get(session.getSubtitleStore().getSelectedLine()).getStartMillis());
                } else {
                    //Warn
                    Toast.makeText(getActivity(), getString(R.string.MsgMustSelectOne), Toast.LENGTH_LONG).show();
                }
                break;
        }

        return true;
    }

    /**
     * Synchronize subtitles with video
     */
    private void syncSubtitles() {
        if(!playing) {
            return;
        }

        if(session.getSubtitleFile().getEntries().size() == 0) {
            return;
        }

        // An index left out of range, for example after lines were deleted, is reset to 0 before
        // it is used with get.
        if(session.getSubtitleFile().getEntries().size() <= currentIndex) {
            currentIndex = 0;
        } else if(currentIndex < 0) {
            currentIndex = 0;
        }

        final long currentVideoTime = mediaPlayer.getCurrentPosition();

        // After a backward seek, the current line may start later than the video time, so the
        // search starts again from the first line.
        if(session.getSubtitleFile().get(currentIndex).getStartMillis() > currentVideoTime) {
            currentIndex = 0;
        }

        // Starts of 0, 2000 and 5000 ms with a time of 3000 give currentIndex=1. If every line has
        // already started, the end of the list counts as the next start, so the last line is current.
        for(int i = currentIndex; i <= session.getSubtitleFile().getEntries().size(); i++) {
            if(i == session.getSubtitleFile().getEntries().size() || session.getSubtitleFile().get(i).getStartMillis() > currentVideoTime) {
                if(i > 0) {
                    currentIndex = (i - 1);

                    // Timer tasks run on a background thread, so the list update is posted to the
                    // UI thread.
                    getActivity().runOnUiThread(() -> updateSelection());
                }
                // Pushes i past the loop bound so that the loop ends after the first match.
                i = session.getSubtitleFile().getEntries().size() + 10;
            }
        }

        // Tested again because pause may have cleared the flag during this pass.
        if(playing) {
            timer.schedule(
                    new TimerTask() {
                        public void run() {
                            // An IllegalStateException, for example from a player released between
                            // passes, is swallowed. No new pass is scheduled, so the loop ends.
                            try {
                                syncSubtitles();
                            } catch (IllegalStateException e) {
                                //ok
                            }
                        }
                    }, 200
            );
        }
    }

    /**
     * Update list selection
     */
    private void updateSelection() {
        // Runs on the UI thread; scrolling and highlighting both use the index found by the last
        // sync pass.
        session.getRecyclerView().smoothScrollToPosition(currentIndex);
        session.getSubtitleStore().highlightLine(currentIndex);
    }

    /**
     * Free resources of video playback
     */
    private void releasePlayback() {
        // Only ends subtitle sync and clears the highlight. The MediaPlayer stays alive until
        // onPause releases it.
        playing = false;

        if(session != null && session.getSubtitleStore() != null) session.getSubtitleStore().clearHighlight();
        // purge drops only cancelled tasks. A pass that is already queued still runs, finds
        // playing false and returns.
        if(timer != null) timer.purge();
    }

    /**
     * Start playback of given video
     *
     * @param startFrom When to start playback
     */
    private void startPlayback(long startFrom) {
        try {
            // start passes -1 to resume from the current position; the menu passes a line's start
            // time.
            if (startFrom >= 0) mediaPlayer.seekTo((int)startFrom);

            mediaPlayer.start();
            playing = true;

            syncSubtitles();
        } catch(IllegalStateException e) {
            Log.w("ES_PLAYER_FRAGMENT", "Error playing video");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releasePlayback();
        // The timer thread is ended only here, so pause and onPause leave it usable for a later
        // resume.
        if(timer != null) timer.cancel();
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // not used
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        try {
            mediaPlayer.setDisplay(holder);
            // Preparation needs the display surface, so it starts only here. prepareAsync returns
            // at once, and onPrepared follows later.
            mediaPlayer.prepareAsync();
            prepareStarted = true;
            prepared = true;
        } catch (IllegalStateException e) {
            // The dialog appears only if no prepare call has got through yet, and confirming it
            // does nothing.
            if(!prepareStarted) {
                new com.appkit.core.dialog.ErrorDialog(getActivity(), new com.appkit.core.dialog.ErrorDialog.ConfirmListener() { @Override public void onConfirm() { } @Override public void onCancel() {} }).setTexts(R.string.MsgVideoError, R.string.MsgVideoErrorNotSupported, R.string.OK, R.string.OK).create().show();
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
        mediaController.setAnchorView((ViewGroup) getView().findViewById(R.id.videoSurfaceContainer));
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
        // prepared is tested first, so a player that is unprepared or released in onPause is not
        // queried.
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();

        releasePlayback();
    }

    @Override
    public void seekTo(int pos) {
        try {
            // Seeking in a player that is not ready throws; the failure is only logged.
            mediaPlayer.seekTo(pos);
        } catch (IllegalStateException e) {
            Log.w("ES_PLAYER_FRAGMENT", "Error seeking for position in video");
        }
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
        playing = false;
        prepared = false;
        // The editor loses its position source before the player goes away, so it cannot read a
        // released player.
        if (session != null) session.setPlayer(null);

        // stop or release can throw on a player in a bad state. The reference is dropped below
        // either way.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch(IllegalStateException e) {
            //nothing to do
        }
        // Null marks the player as released, and onResume tests it to decide whether to build a
        // new one.
        mediaPlayer = null;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause released the player: a new one is set up, which the surface, made anew on the
        // way back, prepares.
        if (mediaPlayer == null && session != null) {
            // A new player is set up. The surface, created again on the way back, then prepares
            // it.
            session.setPlayer(() -> getPlaybackPosition());
            setupPlayer();
        }
    }




    public void setSession(EditorView session) {
        this.session = session;
    }
    public void setCloseListener(PlayerFragment.PlayerClosedListener listener) {
        this.closeListener = listener;
    }
}
