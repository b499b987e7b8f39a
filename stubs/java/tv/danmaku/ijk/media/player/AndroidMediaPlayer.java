/*
 * Stand-in for ijkplayer's AndroidMediaPlayer (not served by Maven Central): the IMediaPlayer contract
 * on top of android.media.MediaPlayer, which does the real work.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Every call goes straight to one android.media.MediaPlayer, whose callbacks are forwarded to the
 * inherited notifyOn* methods. Unlike ijkplayer's AndroidMediaPlayer, which on Android 6.0 and
 * later wraps an IMediaDataSource for the platform player, this stub keeps the inherited
 * setDataSource(IMediaDataSource), which throws UnsupportedOperationException.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private final MediaPlayer mInternalMediaPlayer = new MediaPlayer();
    private String mDataSource;

    public AndroidMediaPlayer() {
        MediaPlayer mp = mInternalMediaPlayer;
        mp.setOnPreparedListener(p -> notifyOnPrepared());
        mp.setOnCompletionListener(p -> notifyOnCompletion());
        mp.setOnBufferingUpdateListener((p, percent) -> notifyOnBufferingUpdate(percent));
        mp.setOnSeekCompleteListener(p -> notifyOnSeekComplete());
        mp.setOnVideoSizeChangedListener((p, w, h) -> notifyOnVideoSizeChanged(w, h, 1, 1));
        mp.setOnErrorListener((p, what, extra) -> notifyOnError(what, extra));
        mp.setOnInfoListener((p, what, extra) -> notifyOnInfo(what, extra));
        mp.setOnTimedTextListener((p, text) -> notifyOnTimedText(
                text == null ? null : new IjkTimedText(text.getBounds(), text.getText())));
    }

    public MediaPlayer getInternalMediaPlayer() {
        return mInternalMediaPlayer;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mInternalMediaPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mInternalMediaPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mInternalMediaPlayer.setDataSource(context, uri);
        mDataSource = uri.toString();
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mInternalMediaPlayer.setDataSource(context, uri, headers);
        mDataSource = uri.toString();
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mInternalMediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mInternalMediaPlayer.setDataSource(path);
        mDataSource = path;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mInternalMediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mInternalMediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mInternalMediaPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        mInternalMediaPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mInternalMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return mInternalMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mInternalMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public boolean isPlaying() {
        try {
            return mInternalMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        mInternalMediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        try {
            return mInternalMediaPlayer.getCurrentPosition();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public long getDuration() {
        try {
            return mInternalMediaPlayer.getDuration();
        } catch (RuntimeException e) {
            // no source yet: nothing to report
            return 0;
        }
    }

    @Override
    public void release() {
        mInternalMediaPlayer.release();
    }

    @Override
    public void reset() {
        mInternalMediaPlayer.reset();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mInternalMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public int getAudioSessionId() {
        return mInternalMediaPlayer.getAudioSessionId();
    }

    @Override
    public MediaInfo getMediaInfo() {
        // This stub returns a new, empty MediaInfo on each call, unlike ijkplayer, which returns
        // one shared MediaInfo that names the platform player's audio and video decoders.
        return new MediaInfo();
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mInternalMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mInternalMediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setLooping(boolean looping) {
        mInternalMediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mInternalMediaPlayer.isLooping();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] infos = mInternalMediaPlayer.getTrackInfo();
        ITrackInfo[] result = new ITrackInfo[infos.length];
        for (int i = 0; i < infos.length; i++) result[i] = new AndroidTrackInfo(infos[i]);
        return result;
    }

    /** One track of the platform player; the track type codes are the platform's. */
    private static class AndroidTrackInfo implements ITrackInfo {
        private final MediaPlayer.TrackInfo mTrackInfo;

        AndroidTrackInfo(MediaPlayer.TrackInfo trackInfo) {
            mTrackInfo = trackInfo;
        }

        @Override
        public IMediaFormat getFormat() {
            final android.media.MediaFormat format = mTrackInfo.getFormat();
            return new IMediaFormat() {
                @Override
                public int getInteger(String name) {
                    return format != null && format.containsKey(name) ? format.getInteger(name) : 0;
                }

                @Override
                public String getString(String name) {
                    return format != null && format.containsKey(name) ? format.getString(name) : null;
                }
            };
        }

        @Override
        public String getInfoInline() {
            return mTrackInfo.toString();
        }

        @Override
        public String getLanguage() {
            return mTrackInfo.getLanguage();
        }

        @Override
        public int getTrackType() {
            return mTrackInfo.getTrackType();
        }
    }
}
