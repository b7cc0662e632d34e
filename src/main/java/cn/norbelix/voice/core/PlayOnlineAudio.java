/*
 * Plays audio from a URL on one reused MediaPlayer and keeps a list item's animation in step with
 * it. playUrl acts as a toggle. A second call with the same drawable while playing stops the
 * animation, rewinds, and re-prepares the source without starting it. Any other call resets the
 * player to the new URL, starts the new drawable and plays. beforeDrawable remembers the last
 * drawable, so it can be stopped on the next call, on completion or through stopAnimation.
 */
package cn.norbelix.voice.core;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

public class PlayOnlineAudio implements MediaPlayer.OnCompletionListener {
	private AnimationDrawable beforeDrawable;
	private Activity activity;
	private MediaPlayer mediaPlayer;
	
	public PlayOnlineAudio(Activity activity) {
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(this);
		this.activity = activity;
		}

	public void playUrl(String url, AnimationDrawable drawable) {
		try {
			// The previous drawable is always stopped first, whichever branch follows.
			runAnimationDrawable(beforeDrawable, false);
			if (beforeDrawable == drawable && mediaPlayer.isPlaying()) {
				runAnimationDrawable(drawable, false);
				pause();
				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				// prepare is synchronous, so for a network URL the calling thread blocks until
				// buffering is done.
				mediaPlayer.prepare();
			} else {

				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();
				runAnimationDrawable(drawable, true);
				mediaPlayer.start();
			}
			beforeDrawable = drawable;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runAnimationDrawable(final  AnimationDrawable drawable,final  boolean start) {
		// Animation start and stop always run on the Activity's UI thread.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (drawable != null) {
					if (start) {
						drawable.start();
					} else {
						drawable.stop();
					}
				}
			}});
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();

			// Rewinding means the next start plays from the beginning rather than resuming.
			mediaPlayer.seekTo(0);

		}
	}

	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (beforeDrawable != null) {
			runAnimationDrawable(beforeDrawable, false);
		}

	}

	public void stopAnimation() {
		if (beforeDrawable != null) {
			runAnimationDrawable(beforeDrawable, false);
		}
	}

}
