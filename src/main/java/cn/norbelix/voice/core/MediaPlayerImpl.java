/*
 * Plays one audio file through an Android MediaPlayer and reports to an optional OnPlayerListener.
 * start builds, prepares and starts a new player, and stop releases it. The listener gets
 * OnPlayerError(1) when setup throws IOException, OnPlayerError(2) from the player's error
 * callback, and OnCompletion when playback ends. Set the listener before start to receive setup
 * errors. stop needs a prior start because it uses mPlayer directly.
 */
package cn.norbelix.voice.core;

import android.media.MediaPlayer;

import com.wangpai.framework.base.LogUtil;

import java.io.IOException;

public class MediaPlayerImpl implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {
	private final String TAG = getClass().getSimpleName();
	private String filePath;
	private MediaPlayer mPlayer;
	private OnPlayerListener onPlayerListener;

	public MediaPlayerImpl(String filePath) {
		this.filePath = filePath;
	}

	public void start() {
		this.mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(this.filePath);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			// prepare is synchronous and blocks the calling thread until the file is ready.
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			LogUtil.e(TAG, "播放失败");
			if (onPlayerListener != null)
				onPlayerListener.OnPlayerError(1);
		}
	}

	public void stop() {
		mPlayer.release();
		mPlayer = null;
	}

	public void setOnPlayerListener(OnPlayerListener listener) {
		onPlayerListener = listener;
	}

	public interface OnPlayerListener {

		public abstract void OnPlayerError(int type);

		public abstract void OnCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false with no listener lets MediaPlayer go on to call onCompletion.
		boolean handled = false;
		if (onPlayerListener != null) {
			onPlayerListener.OnPlayerError(2);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (onPlayerListener != null)
			onPlayerListener.OnCompletion();
	}

}
