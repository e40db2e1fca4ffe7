package com.selleto.costaintouch.utility;

import android.content.Context;
import android.media.MediaPlayer;

import com.selleto.costaintouch.R;

public class SoundUtility {

	/**
	 * Plays the app's alert sound once; nothing plays if it cannot be loaded.
	 */
	public static void playNotificationSound(Context context) {
		// create returns null if the resource cannot be prepared.
		MediaPlayer player = MediaPlayer.create(context, R.raw.alert);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each call makes its own player, which is released when it finishes playing.
					mp.release();
				}
			});
			player.start();
		}
	}
}
