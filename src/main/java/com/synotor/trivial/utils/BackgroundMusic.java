/*
 * Singleton that plays a looping background track, a separate looping time-trial track and
 * one-shot effect sounds, each through its own MediaPlayer. The flags isPlaying and isPlayingTT
 * record what is meant to be playing, and the other methods check them before acting. start() is
 * gated on the "isMusicaOn" setting and on the app being in the foreground. It also will not begin
 * while the time-trial track plays. playTimeTrialMusic pauses the background track, and effects
 * pause it too, then call start() again when they finish if it had been playing.
 */
package com.synotor.trivial.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;

public class BackgroundMusic implements MediaPlayer.OnErrorListener {

	/**
	 * Built eagerly; the constructor also assigns instance = this, so both refer to the same
	 * object.
	 */
	private static BackgroundMusic instance = new BackgroundMusic();
	/**
	 * mp holds the background track and mp_timeTrial the time-trial track; either stays null if
	 * creation fails twice.
	 */
	private MediaPlayer mp, mp_timeTrial;

	public static final int SOUND_WRONG = 1;
	public static final int SOUND_CORRECT = 2;
	public static final int SOUND_WINNER = 3;
	public static final int SOUND_TICK = 4;
	public static final int SOUND_LEVEL_UP = 5;


	private static final float FLOAT_VOLUME_MAX = 1.0f;

	public boolean isPlaying = false;
	public boolean isPlayingTT = false;
	/**
	 * Snapshot of isPlaying taken when an effect begins, read later in that effect's completion
	 * callback.
	 */
	boolean wasPlaying = false;

	private BackgroundMusic() {
		try {
			if(mp == null || !mp.isPlaying()){
				configMP(R.raw.som_fundo);
			}
		} catch (Exception e) {
			configMP(R.raw.som_fundo);
		}
		instance = this;
	}

	/**
	 * The background resource fills mp and any other id fills mp_timeTrial. MediaPlayer.create
	 * returns null on failure, so it is tried once more before the field is left null.
	 */
	private void configMP(int id) {
		try {
			if(id==R.raw.som_fundo){
				mp = MediaPlayer.create(App.getContext(), id);
				if (mp == null) {
					mp = MediaPlayer.create(App.getContext(), id);
					if (mp == null) {
						return;
					}
				}
				mp.setOnErrorListener(this);
				mp.setLooping(true);
			}else{
				mp_timeTrial = MediaPlayer.create(App.getContext(), id);
				if (mp_timeTrial == null) {
					mp_timeTrial = MediaPlayer.create(App.getContext(), id);
					if (mp_timeTrial == null) {
						return;
					}
				}
				mp_timeTrial.setOnErrorListener(this);
				mp_timeTrial.setLooping(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static BackgroundMusic getInstance() {
		return instance;
	}

	/**
	 * Returns silently while the time-trial track is playing, so the two looping tracks never
	 * overlap.
	 */
	public void start() {
		if(!isPlaying && App.DB().getValue("isMusicaOn").equals("1") && 
				!App.isApplicationSentToBackground(App.getContext())){			
			try {
				if(mp_timeTrial!=null && mp_timeTrial.isPlaying()){
					return;
				}
			} catch (Exception e2) {
				//eat
			}
			
			if(mp == null){
				configMP(R.raw.som_fundo);
			}
			
			try {
				mp.setVolume(FLOAT_VOLUME_MAX, FLOAT_VOLUME_MAX);
				mp.start();
				isPlaying = true;
			} catch (Exception e) {
				// Drops the failed player and calls start() again after 1000 ms, which rechecks
				// every condition and rebuilds mp through configMP.
				mp = null;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						start();
					}
				}, 1000);
			}
		}
	}

	public void realPause(){
		if(isPlaying){
			try {
				mp.pause();
			} catch (Exception e) {
			}
			// The flag is cleared even when pause() threw.
			isPlaying = false;
		}
	}

	public void pause(){
		if(isPlaying){
			try {
				mp.pause();
			} catch (Exception e) {
			}
			isPlaying = false;
		}
	}

	/**
	 * Runs only when game sounds ("isSonsJogoOn") are on and the mode is not "fun". Any previous
	 * time-trial player is stopped and released first.
	 */
	public void playTimeTrialMusic(){
		if(!App.isApplicationSentToBackground(App.getContext()) && 
				App.DB().getValue("isSonsJogoOn").equals("1") && !GameManager.getGameMode().equals("fun")){
			try {
				if(mp_timeTrial!=null){
					stopTimeTrialMusic();
				}
			} catch (Exception e) {
			}
			realPause();//stop background music
			configMP(R.raw.som_contrarrelogio);
			if(mp_timeTrial!=null){
				mp_timeTrial.setVolume(FLOAT_VOLUME_MAX, FLOAT_VOLUME_MAX);
				mp_timeTrial.start();
				isPlayingTT = true;
			}
		}
	}

	public void stopTimeTrialMusic(){
		if(isPlayingTT){
			try {
				mp_timeTrial.stop();
				mp_timeTrial.release();
			} catch (Exception e) {
			}
			isPlayingTT = false;
		}
	}

	/**
	 * mp is released and nulled, so the next start() recreates it.
	 */
	public void stop(){
		isPlaying = false;
		try {
			mp.stop();
			mp.release();
		} catch (Exception e) {
		}
		mp = null;
	}

	public void playSoundEffect(int sound){
		playSoundEffect(sound, false);//by default does not restart bg music after playing effect
	}
	
	public void playSoundEffect(int sound, boolean restartMusic){
		if(App.DB().getValue("isSonsJogoOn").equals("1")
				&& !App.isApplicationSentToBackground(App.getContext())){
			int resID = -1;
			switch(sound){
			case BackgroundMusic.SOUND_WRONG:
				resID = R.raw.som_resposta_errada;
				restartMusic = false;
				break;
			case BackgroundMusic.SOUND_CORRECT:
				resID = R.raw.som_resposta_correta;
				restartMusic = false;
				break;
			case BackgroundMusic.SOUND_TICK:
				resID = R.raw.som_tick;
				restartMusic = false;
				break;
			case BackgroundMusic.SOUND_LEVEL_UP:
			case R.raw.level_up_sound:
				resID = R.raw.level_up_sound;
				restartMusic = false;
				break;
			}
			final boolean finalRestartMusic = restartMusic;
			// Unknown sound codes leave resID at -1, and then nothing plays.
			if(resID!=-1){
				// mp.pause() does not touch isPlaying, so the flag still reads true while the
				// effect plays.
				wasPlaying = isPlaying;
				try {
					mp.pause();
				} catch (Exception e) {
				}
				// Each call replaces temp. The completion listener releases the player it is
				// handed.
				temp = MediaPlayer.create(App.getContext(), resID);
				if (temp == null) {
					temp = MediaPlayer.create(App.getContext(), resID);
					if (temp == null) {
						return;
					}
				}
				temp.setLooping(false);
				temp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							mp.release();
						} catch (Exception e) {
						}
						if(App.DB().getValue("isMusicaOn").equals("1") && (wasPlaying || finalRestartMusic)){
							// Cleared first because start() returns at once while isPlaying is
							// true.
							isPlaying = false;
							start();
						}
					}
				});
				temp.start();
			}
		}
	}
	MediaPlayer temp;

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		try {
			player.stop();
		} catch (Exception e) {
		}
		try {
			player.release();
		} catch (Exception e) {
		}
		mp = MediaPlayer.create(App.getContext(), R.raw.som_fundo);
		if (mp == null) {
			mp = MediaPlayer.create(App.getContext(), R.raw.som_fundo);
			if (mp == null) {
				return true;
			}
		}
		mp.setLooping(true);
		mp.setOnErrorListener(this);
		if(isPlaying){
			mp.start();
		}
		return true;
	}
}
