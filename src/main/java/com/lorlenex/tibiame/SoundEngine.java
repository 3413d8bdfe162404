/*
 * Keeps a growable table of audio slots whose index is the id handed to callers; createAudioSource
 * claims a slot and releaseAudioSource returns it for reuse. Playing a file path builds a
 * MediaPlayer for that slot and prepares it asynchronously. The engine itself is registered as the
 * prepared and error listener, and it finds the owning slot by matching the player instance, then
 * starts the player or tears it down. Volume and looping are stored on the slot, so a player
 * created later picks them up. Each slot access locks that slot's own object, so caller calls and
 * listener callbacks do not interleave on one slot.
 */
package com.lorlenex.tibiame;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

//
// The SoundEngine class manages audio sources, file based sounds are played with a MediaPlayer.
//

public class SoundEngine implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    //
	// Audio source data with internal state
	//
	
	class AudioSourceData
	{
		/**
		 * False while a caller owns the slot; every accessor ignores free slots, and
		 * createAudioSource reuses the first free one.
		 */
		public boolean mFree = true;
		public int mType = 0; // 0 = none, 1 = media player, 2 = sound id
		public int mStreamId = 0;
		public float mVolume = 1.0f;
		public boolean mLoop = false;
		public MediaPlayer mPlayer = null;
		/**
		 * Path of the file the current player was built for; play compares against it to resume
		 * instead of reloading.
		 */
		public String mLastMediaPlayerFile = null;
		/**
		 * True from play until onPrepared or onError clears it; while set, a start request is
		 * deferred through mStartAfterPreparing.
		 */
		public boolean mIsPreparing = true;
		/**
		 * Read by onPrepared to decide whether to start playback; play sets it and stop clears it.
		 */
		public boolean mStartAfterPreparing = true;
		/**
		 * Set when stop halts a running player; while set, play skips its resume shortcut.
		 */
		public boolean mPlayerStopped = false;
	}
	
	//
	// Members
	//

	private Vector<AudioSourceData> mAudioSources = null;

	//
	// Functions
	//
	
	public void init()
	{
		// 16 is only the initial capacity, since the vector grows as createAudioSource appends;
		// init must run before any other method.
		mAudioSources = new Vector< AudioSourceData>(16);
	}
	
	public int createAudioSource()
	{
		// Reuses the lowest-index free slot. For example, with slots 0, 1 and 2 where 1 was
		// released, the next call returns 1; with none free it appends and returns the old size.
		for(int i=0; i<mAudioSources.size(); i++)
		{
			AudioSourceData asData = mAudioSources.get(i);
			if( asData.mFree )
			{
				asData.mFree = false;
				return i;
			}
		}
		
		int audioSourceId = mAudioSources.size();
		
		AudioSourceData asData = new AudioSourceData();
		asData.mFree = false;
		mAudioSources.add(audioSourceId, asData);
		
		return audioSourceId;
	}
	
	public void releaseAudioSource(int aAudioSourceId)
	{
	    // unload runs while the slot is still owned, stopping and dropping its player; the block
	    // below then restores every field to its default and marks the slot free.
	    unload(aAudioSourceId);
	    
		// Ids at or above the current size are ignored, here and in every accessor below.
		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( asData.mPlayer != null )
	                asData.mPlayer.release();
	            asData.mFree = true;
	            asData.mPlayer = null;
				asData.mVolume = 1.0f;
				asData.mLoop = false;
				asData.mStreamId = 0;
				asData.mType = 0;
				asData.mIsPreparing = false;
				asData.mLastMediaPlayerFile = null;
				asData.mStartAfterPreparing = true;
				asData.mPlayerStopped = false;
			}
		}
	}
	
	public boolean isPlaying(int aAudioSourceId)
	{
	    boolean ret = false;

	    if( aAudioSourceId < mAudioSources.size() )
	    {
	        AudioSourceData asData = mAudioSources.get(aAudioSourceId);
            synchronized( asData )
            {
                // Only media player slots (type 1) can report playing; slots of other types always
                // return false.
                if( !asData.mFree && (asData.mType == 1) )
                {
                    if( (asData.mPlayer != null) && (asData.mPlayer.isPlaying()) )
                        ret = true;
                }
            }
	    }
        
        return ret;
	}
	
    public boolean isPreparing(int aAudioSourceId)
    {
        boolean ret = false;

        if( aAudioSourceId < mAudioSources.size() )
        {
            AudioSourceData asData = mAudioSources.get(aAudioSourceId);
            synchronized( asData )
            {
                if( !asData.mFree && (asData.mType == 1) )
                {
                    if( (asData.mPlayer != null) && (asData.mIsPreparing) )
                        ret = true;
                }
            }
        }
        
        return ret;
    }

	public int getVolume(int aAudioSourceId)
	{
		int ret = 0;

		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
					ret = (int)(asData.mVolume * 100.0f);
			}
		}
		
		return ret;
	}
	
	public void setVolume(int aAudioSourceId, int aVolume)
	{
		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
				{
					// Converts the percentage to the MediaPlayer scale; the value is saved even
					// without a player, so play applies it to the next one.
					float volume = (float)aVolume / 100.0f;
					asData.mVolume = volume;
					
					switch( asData.mType )
					{
					case 1:
					{
					    if( asData.mPlayer != null )
					        asData.mPlayer.setVolume(volume, volume);
					    break;
					}
					default:
					    break;
					}
				}
			}
		}
	}
	
	public boolean getLooping(int aAudioSourceId)
	{
		boolean ret = false;

		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
					ret = asData.mLoop;
			}
		}
		
		return ret;
	}
	
	public void setLooping(int aAudioSourceId, boolean aLoop)
	{
		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
				{
					// Kept on the slot so that a player created later in play starts with this
					// loop setting.
					asData.mLoop = aLoop;
					
					switch( asData.mType )
					{
					case 1:
					{
                        if( asData.mPlayer != null )
                            asData.mPlayer.setLooping(aLoop);
                        break;
					}
					default:
                        break;
					}
				}
			}
		}
	}
	
	public void play(int aAudioSourceId, String aStreamIdentifier)
	{
	    if( aAudioSourceId < mAudioSources.size() )
        {
            AudioSourceData asData = mAudioSources.get(aAudioSourceId);
            synchronized( asData )
            {
                if( !asData.mFree )
                {
                    switch( asData.mType )
                    {
                    case 1:
                    {
                        // same file on a player that was not stopped: just resume it
                        if( (asData.mPlayer != null) && (aStreamIdentifier.equals(asData.mLastMediaPlayerFile)) && (!asData.mPlayerStopped) )
                        {
                            // start cannot be called while preparation is still running, so the
                            // request is recorded for onPrepared to act on.
                            if( !asData.mIsPreparing )
                                asData.mPlayer.start();
                            else
                                asData.mStartAfterPreparing = true;
                            
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    
                    // Every other case tears down the current player first; stop locks this same
                    // slot again, which Java allows because monitors are reentrant.
                    stop(aAudioSourceId);
                    
                    FileInputStream fd = null;
                    
                    try {
                        File file = new File(aStreamIdentifier);
                        // If the file is missing, the slot stays as stop left it, with no player,
                        // and the call returns silently.
                        if( file.exists() ) // Make sure the file exists
                        {
                            asData.mType = 1;
                            asData.mPlayer = new MediaPlayer();
                            // Registering this engine as the listener is how onPrepared and
                            // onError later find this slot, by comparing player instances.
                            asData.mPlayer.setOnPreparedListener(this);
                            asData.mPlayer.setOnErrorListener(this);
                            asData.mIsPreparing = true;
                            asData.mPlayerStopped = false;
                            asData.mStartAfterPreparing = true;
                            // Volume and loop values stored earlier through setVolume and
                            // setLooping carry over to the new player.
                            asData.mPlayer.setVolume(asData.mVolume, asData.mVolume);
                            asData.mPlayer.setLooping(asData.mLoop);
                            asData.mLastMediaPlayerFile = aStreamIdentifier;
                            
                            try {
                                fd = new FileInputStream(file);
                                asData.mPlayer.setDataSource(fd.getFD());
                                // Preparation finishes later in onPrepared, which starts playback
                                // because mStartAfterPreparing was set above.
                                asData.mPlayer.prepareAsync();
                            } catch (Exception e) {
                                // On failure the player is released and the slot reverts to type 0.
                                asData.mType = 0;
                                asData.mPlayer.release();
                                asData.mPlayer = null;
                                asData.mIsPreparing = false;
                            } finally {
                                // The stream is closed whether the data source setup succeeded or
                                // failed.
                                if( null != fd )
                                {
                                    try {
                                        fd.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        // An exception outside the inner block leaves the slot at type 0 with no
                        // player.
                        asData.mType = 0;
                        asData.mPlayer = null;
                        asData.mIsPreparing = false;
                    }
                }
            }
        }
	}
	
	public void play(int aAudioSourceId, int aStreamIdentifier)
	{
		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
				{
					// Switching a slot to type 2 stops and drops any media player, so later
					// volume, loop and stop calls skip player handling for this slot.
					stop(aAudioSourceId);
					
                    asData.mType = 2;
                    if( asData.mPlayer != null )
                    {
                        asData.mPlayer.release();
                        asData.mPlayer = null;
                    }
				}
			}
		}
	}
	
	public void stop(int aAudioSourceId)
	{
		if( aAudioSourceId < mAudioSources.size() )
		{
			AudioSourceData asData = mAudioSources.get(aAudioSourceId);
			synchronized( asData )
			{
				if( !asData.mFree )
				{
					switch( asData.mType )
					{
					case 1:
					{
                        if( asData.mPlayer != null )
                        {
                            // mPlayerStopped records that a running player was halted. The player
                            // is released either way and the slot reverts to type 0, so the next
                            // play builds a new player.
                            if( asData.mPlayer.isPlaying() )
                            {
                                asData.mPlayerStopped = true;
                                asData.mPlayer.stop();
                            }
                            asData.mPlayer.release();
                            asData.mPlayer = null;
                            asData.mType = 0;
                            asData.mStartAfterPreparing = false;
                        }
                        break;
					}
					default:
                        break;
					}
				}
			}
		}
	}
	
    public void unload(int aAudioSourceId)
    {
        // stop only acts on type 1 slots; the release below drops a player that stop left in
        // place.
        stop(aAudioSourceId);
        
        if( aAudioSourceId < mAudioSources.size() )
        {
            AudioSourceData asData = mAudioSources.get(aAudioSourceId);
            synchronized( asData )
            {
                if( !asData.mFree )
                {
                    if( asData.mPlayer != null )
                        asData.mPlayer.release();
                    asData.mPlayer = null;
                }
            }
        }
    }
	
	public void release()
	{
		// Releases every slot and leaves all of them free for reuse; the vector keeps its entries.
		for(int i=0; i<mAudioSources.size(); i++)
		{
			releaseAudioSource(i);
		}
	}
	
    @Override
    public void onPrepared(MediaPlayer player) 
    {
        // Finds the owning slot by player identity. A slot that was stopped or released before
        // preparation finished no longer holds this player, so nothing is started.
        for(int i=0; i<mAudioSources.size(); i++)
        {
            AudioSourceData asData = mAudioSources.get(i);
            synchronized( asData )
            {
                if( (!asData.mFree) && (asData.mType == 1) && (asData.mIsPreparing) && (asData.mPlayer == player) )
                {
                    asData.mIsPreparing = false;
                    // Starts only if play asked for it; the break ends the scan because a player
                    // belongs to a single slot.
                    if( asData.mStartAfterPreparing )
                        asData.mPlayer.start();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) 
    {
        for(int i=0; i<mAudioSources.size(); i++)
        {
            AudioSourceData asData = mAudioSources.get(i);
            synchronized( asData )
            {
                // The slot holding the failed player drops it and reverts to type 0, so isPlaying
                // and isPreparing report false and the next play builds a fresh player.
                if( (!asData.mFree) && (asData.mType == 1) && (asData.mPlayer == player) )
                {
                    asData.mIsPreparing = false;
                    asData.mPlayer.release();
                    asData.mPlayer = null;
                    asData.mType = 0;
                }
            }
        }
        
        return false; // not handled
    }
}
