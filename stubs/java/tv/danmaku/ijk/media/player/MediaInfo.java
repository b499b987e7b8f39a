/*
 * Stand-in for ijkplayer's MediaInfo (not served): the player's description, which the callers only create.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
}
