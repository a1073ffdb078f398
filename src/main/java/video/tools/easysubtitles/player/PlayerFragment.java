/*
 * Shows the editor's video player area when the subtitle file has an associated video, or when a
 * video is found next to the subtitle. onActivityCreated subscribes to the file's associated
 * paths. It then wires the expand button to insert a LocalPlayerFragment that shares the session,
 * and the connect button to insert a CastPlayerFragment. Closing the local player from its menu
 * detaches it and shows the selection buttons again. setSession must be called before the activity
 * is created, or none of this is set up.
 */
package video.tools.easysubtitles.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.view.EditorView;
import video.tools.easysubtitles.helper.FileFilters;
import video.tools.easysubtitles.model.Subtitle;

public class PlayerFragment
        extends Fragment {
    private EditorView session;

    /**
     * LocalPlayerFragment calls this when the user picks close from its menu.
     */
    public interface PlayerClosedListener {
        public void onPlayerClosed();
    }

    /**
     * Find video files based on subtitle's filename
     *
     * @param subtitle Subtitle
     */
    private static void findVideoFile(Subtitle subtitle) {
        // Only the subtitle's own folder is searched.
        final File picked = new File(subtitle.getFilePath());
        final File parent = picked.getParentFile();
        final File[] listing = parent.listFiles();

        //Could not list parent dir
        if(listing == null)  {
            return;
        }

        //Remove last part ".extension" to get a prefix for searching video files
        final String baseSubFileName = picked.getName().replaceFirst("[.][^.]+$", "");

        // Whichever match the listing returns first wins. For "movie.srt" the prefix is "movie",
        // so both "movie.mp4" and "movie_hd.mkv" match, provided they have a video extension.
        for( final File file : listing ) {
            //Found a base video file
            if ( file.getName().indexOf(baseSubFileName) == 0 && FileFilters.hasExtension(file.getName(), FileFilters.getVideoExtensions()) ) {
                // The path is stored on the subtitle, and the caller reads getVideoPath to decide
                // whether to show the player.
                subtitle.setVideoPath(file.getAbsolutePath());

                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_player, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(session == null || getActivity() == null) {
            return;
        }

        /**
         * Check for associated files and set buttons accordingly
         */
        session.getSubtitleFile().getAssociatedFiles().subscribe(new io.reactivex.observers.DisposableObserver<String[]>() {
            @Override
            public void onNext(String[] audioVideoPaths) {
                // Index 1 of the array holds the video path; null means no video is associated.
                if (audioVideoPaths[1] == null) {
                    Log.d("ES_PLAYER_FRAGMENT", "No video files associated");

                    // The player is hidden first and shown again below if the filename search
                    // finds a video.
                    getView().findViewById(R.id.PlayerContainer).setVisibility(View.GONE);
                    //Unable to find video file, so search based on filename
                    findVideoFile(session.getSubtitleFile());
                }
                // A video found beside the subtitle shows the player as an associated one does.
                if (audioVideoPaths[1] != null || session.getSubtitleFile().getVideoPath() != null) {
                    Log.d("ES_PLAYER_FRAGMENT", "Video files associated: " + audioVideoPaths[1]);

                    getView().findViewById(R.id.PlayerContainer).setVisibility(View.VISIBLE);
                    // Both cast buttons are hidden whenever a video is available.
                    getView().findViewById(R.id.bCastConnect).setVisibility(View.GONE);
                    getView().findViewById(R.id.bCastDisconnect).setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                //ignore errors
            }
        });

        /**
         * Button to enlarge video
         */
        getView().findViewById(R.id.bVideoplayerExpand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LocalPlayerFragment playerFragment = new LocalPlayerFragment();
                playerFragment.setSession(session);
                playerFragment.setCloseListener(new PlayerClosedListener() {
                    @Override
                    public void onPlayerClosed() {
                        restorePlayerSelection(playerFragment);
                    }
                });
                // The local player goes into its own frame and receives the same session, so it
                // reads the same subtitle file.
                session.getActivity().insertFragment(playerFragment, R.id.frame_player_local, true, false);

                // The selection buttons stay hidden while the local player is shown;
                // restorePlayerSelection brings them back.
                getView().findViewById(R.id.PlayerSelectionContainer).setVisibility(View.GONE);
            }

            private void restorePlayerSelection(LocalPlayerFragment playerFragment) {
                getView().findViewById(R.id.PlayerSelectionContainer).setVisibility(View.VISIBLE);
                // Detaching triggers the local player's onPause, which releases its MediaPlayer.
                session.getActivity().detachFragment(playerFragment, R.id.frame_player_local, true, false);
            }
        });

        /**
         * Start Cast session if user clicks on connect
         */
        getView().findViewById(R.id.bCastConnect).setOnClickListener(v -> showCastPlayer(v));
    }

    /**
     * Show cast player fragment
     *
     * @param clicked Clicked view
     */
    private void showCastPlayer(View clicked) {
        final CastPlayerFragment castPlayerFragment = new CastPlayerFragment();
        castPlayerFragment.setSession(session);
        // The cast player is inserted into its own frame with the same session.
        session.getActivity().insertFragment(castPlayerFragment, R.id.frame_player_cast, true, false);
    }

    /**
     * Set the editor session
     *
     * @param session the editor
     */
    public PlayerFragment setSession(EditorView session) {
        this.session = session;

        // Returns this so that creating the fragment and setting the session can be chained.
        return this;
    }
}
