/*
 * Stand-in for ijkplayer's IMediaFormat (not served): the format values of one track.
 */
package tv.danmaku.ijk.media.player.misc;

public interface IMediaFormat {
    int getInteger(String name);

    String getString(String name);
}
