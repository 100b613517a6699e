/*
 * When playback ends, marks the owner prepared (state 300) and rewinds, so the next start()
 * replays from the beginning.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.media.MediaPlayer;

class RestartOnCompletion implements android.media.MediaPlayer.OnCompletionListener {

	final SoundPlayer owner;
	
	RestartOnCompletion(SoundPlayer sp) {
		this.owner = sp;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		owner.state = 300;
		if(mp != null) {
			mp.seekTo(0);
		}
	}

}
