/*
 * Stand-in for ijkplayer's IMediaDataSource (not served): a custom media source, only named as a type
 * by the callers.
 */
package tv.danmaku.ijk.media.player.misc;

public interface IMediaDataSource {
}
