/*
 * Loads sound resources into a SoundPool under caller-chosen indexes and plays them at the current
 * music-stream volume. initSounds must run before addSound, and addSound for an index before
 * playing it; looped plays return a stream id for stopSound.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
    /**
     * Maps each caller index to the sample id from SoundPool.load; reusing an index replaces the
     * earlier id.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager mAudioManager;
    private Context mContext;
    private SoundPool mSoundPool;
    
    public void initSounds(Context theContext) { 
         mContext = theContext;
         // At most 8 streams play at once.
         mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
         mSoundPoolMap = new HashMap<Integer, Integer>(); 
         mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    } 

    public void addSound(int index,int soundId) {
         mSoundPoolMap.put(index, mSoundPool.load(mContext, soundId, 1));
    } 

    public void playSound(int index) {
         int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         // Plays once at normal rate; an index never added gives null, whose unboxing throws
         // NullPointerException.
         mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
    } 

    public int playLoopedSound(int index) {
         int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         // A loop count of -1 repeats the sound until stopSound is given the returned stream id.
         return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
    }

    public void stopSound(int streamId) {
         mSoundPool.stop(streamId);
    }
}
