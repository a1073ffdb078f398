package video.tools.easysubtitles.player;

/**
 * Source of the current video time, in milliseconds.
 */
public interface Player {
    long getCurrentVideoTime();
}
