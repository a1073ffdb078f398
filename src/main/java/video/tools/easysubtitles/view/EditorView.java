package video.tools.easysubtitles.view;

import android.support.v7.widget.RecyclerView;

import com.appkit.core.activity.EventBus;

import video.tools.easysubtitles.commands.CommandHistory;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleSelection;
import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.player.Player;

/**
 * Contract the editor screen offers to its collaborators, giving access to shared editor state
 * such as the player, event bus and list.
 */
public interface EditorView {
    CommandHistory getPresenter();

    void setPlayer(Player player);

    void refresh();

    void save();

    void close();

    SubtitleSelection getSubtitleStore();

    Subtitle getSubtitleFile();

    EventBus getEventBus();

    boolean isPlaying();

    Player getPlayer();

    RecyclerView getRecyclerView();

    ActivityGuard getSettings();
}
