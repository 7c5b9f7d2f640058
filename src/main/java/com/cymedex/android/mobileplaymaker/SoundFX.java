/*
 * Loads two sound effects into one shared SoundPool and plays them at the device's current music
 * volume. initSounds must run before playSound, and again after destroy, because destroy releases
 * the pool and clears every reference.
 */
package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Responsible for handling the loading and playback of the various sound effects in the application.
 */
public class SoundFX {
    public static final int SOUND_CONGRATS_DOUBLE = 1;
    public static final int SOUND_POP5C = 2;

    private AudioManager audioManager;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    private Context context;

    private static SoundFX inst = new SoundFX();
    private SoundFX() {
        inst = this;
    }

    public static SoundFX GetSharedInstance() {
        return inst;
    }

    public void initSounds(Context ctxt) {
        context = ctxt;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Load the sounds
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        // SoundPool.load is asynchronous, so a sound played right after initSounds may be silent
        // until loading finishes. The map ties each SOUND_ constant to the pool's sample id.
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(SOUND_CONGRATS_DOUBLE, soundPool.load(context, R.raw.congratsdouble, 1));
        soundPoolMap.put(SOUND_POP5C, soundPool.load(context, R.raw.pop5c, 1));
    }

    public void playSound(int sound) {
        // Volume is the current music level divided by its maximum, so 6 of 15 gives 0.4 for both
        // channels. A sound id not in the map unboxes null and throws.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume = volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
    }

    public void destroy() {
        soundPool.release();
        soundPool = null;
        soundPoolMap = null;
        audioManager = null;
        context = null;
    }
}
