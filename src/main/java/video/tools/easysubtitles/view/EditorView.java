package video.tools.easysubtitles.view;

import android.support.v7.widget.RecyclerView;

import com.appkit.core.activity.BaseActivity;

import video.tools.easysubtitles.commands.CommandHistory;
import video.tools.easysubtitles.model.Subtitle;
import video.tools.easysubtitles.model.SubtitleSelection;
import video.tools.easysubtitles.premium.ActivityGuard;
import video.tools.easysubtitles.player.Player;

/**
 * Contract the editor screen offers to its collaborators, giving access to shared editor state
 * such as the player, activity and list.
 */
public interface EditorView {
    CommandHistory getCommandHistory();

    void setPlayer(Player player);

    void closeToolPanel();

    void reload();

    void refreshList();

    SubtitleSelection getSubtitleStore();

    Subtitle getSubtitleFile();

    BaseActivity getActivity();

    boolean isPremium();

    Player getPlayer();

    RecyclerView getRecyclerView();

    ActivityGuard getActivityGuard();
}
