/*
 * Stand-in for ijkplayer's IjkMediaPlayer (the ffmpeg engine in libijkplayer.so, not served): there is no
 * native engine here, so it plays through android.media.MediaPlayer (AndroidMediaPlayer) and keeps the
 * options it is given.
 */
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Map<String, Long> mOptions = new HashMap<>();

    /** Nothing to load: the stand-in has no native libraries. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public void selectTrack(int track) {
        getInternalMediaPlayer().selectTrack(track);
    }
}
