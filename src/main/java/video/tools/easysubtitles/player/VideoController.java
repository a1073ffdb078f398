/*
 * Overlay of playback controls for a MediaPlayerControl. The button toggles play and pause,
 * dragging the seek bar seeks, and the menu button is passed to the Callback. The overlay stays
 * hidden until show(). update() then refreshes the label and seek bar from the player every half
 * second while visible. Without a player set, update returns before scheduling, so no refresh loop
 * starts.
 */
package video.tools.easysubtitles.player;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import video.tools.easysubtitles.R;

/**
 * Small media controller: play/pause, a seek bar and a menu button, laid over the video.
 */
public class VideoController extends FrameLayout {
    /**
     * Of these, the controller calls only isPlaying, canPause, pause, start, seekTo, getDuration
     * and getCurrentPosition.
     */
    public interface MediaPlayerControl {
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        int getBufferPercentage();
        int getCurrentPosition();
        int getDuration();
        boolean isFullScreen();
        boolean isPlaying();
        void pause();
        void seekTo(int pos);
        void start();
        void toggleFullScreen();
    }

    public interface Callback {
        void onMenuClicked(View clicked);
    }

    private MediaPlayerControl player;
    private Callback callback;
    private final Button playPause;
    private final SeekBar seekBar;
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending refresh.
     */
    private final Runnable updater = () -> update();

    public VideoController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_videocontroller, this, true);
        playPause = findViewById(R.id.vcPlayPause);
        seekBar = findViewById(R.id.vcSeekBar);
        playPause.setOnClickListener(v -> togglePlay());
        findViewById(R.id.vcMenu).setOnClickListener(v -> { if (callback != null) callback.onMenuClicked(v); });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; otherwise the progress set by update() would seek the
                // player every half second.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setVideoControllerViewCallback(Callback callback) {
        this.callback = callback;
    }

    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, so it leaves its old one first.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        setVisibility(VISIBLE);
        update();
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            // A player that cannot pause keeps playing; only the display is refreshed.
            if (player.canPause()) player.pause();
        } else {
            player.start();
        }
        update();
    }

    // Shows the player's state; repeats while the controller is shown, whoever starts or pauses the playback.
    private void update() {
        // Drops any pending run, so calls from show and togglePlay do not start a second loop.
        removeCallbacks(updater);
        if (player == null) return;
        playPause.setText(player.isPlaying() ? R.string.PlayerPause : R.string.PlayerPlay);
        // Max and progress are both in the player's position units, so a drag's progress goes
        // straight to seekTo.
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        if (getVisibility() == VISIBLE) postDelayed(updater, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // No refresh runs after the view leaves the window.
        removeCallbacks(updater);
        super.onDetachedFromWindow();
    }
}
