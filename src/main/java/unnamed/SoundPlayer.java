/*
 * Keeps one lazily created Player for each entry in SoundData, picking its MIME type through
 * SoundData.mimeIndexes, and lets at most one play at a time. m_nCurPlayer holds the playing index
 * or -1. It is cleared when a player reports end of media, when that player is stopped, or when
 * starting fails. Sounds start only while enabled and the pause counter is not positive, and a
 * player must be loaded with loadPlayer before play has any effect.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private boolean m_bEnabled = false;

	private static final String[] mimeTypes = {"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};


	private Player [] m_aPlayers;

	private ResourceManager m_loader;

	private int [] m_aStarted;

	private int m_nPauseCounter, m_nCurPlayer;


	public SoundPlayer (ResourceManager loader)
	{
		m_nCurPlayer = -1;
		m_nPauseCounter =  0;

		m_loader = loader;

		int count = SoundData.resourceIds.length;
		m_aStarted = new int[count];
		m_aPlayers = new Player[count];
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA))
			m_nCurPlayer = -1;
	}

	public final boolean loadPlayer(int index, int nPauseCounter)
	{
		// True means nothing more to do, so out-of-range indexes and already loaded players count
		// as success. False comes only from a failed load, after the partial player and stream are
		// closed.
		if(index < 0 || index >= m_aPlayers.length)
			return true;

		if(m_aPlayers[index] != null)
			return true;
		InputStream stream = null;
		try
		{
			short resourceId = SoundData.resourceIds[index];
			short mimeIndex = SoundData.mimeIndexes[index];
			String mimeType = mimeTypes[mimeIndex];

			stream = m_loader.openResource(resourceId);
			m_aPlayers[index] = Manager.createPlayer(stream, mimeType); 
			m_aPlayers[index].addPlayerListener(this);
			// prefetch acquires the media ahead of time so start can begin with little delay.
			m_aPlayers[index].prefetch();

			m_aStarted[index] = 0;

			System.gc();
			return true;
		}
		
		catch(Exception e)
		{
			if(m_aPlayers[index] != null)
				m_aPlayers[index].close();
			if(stream != null)
				try
				{
					stream.close();
				}
				catch(Exception e2) { }
			m_aPlayers[index] = null;
			return false;
		}
	} 

	public final void releasePlayer(int index)
	{
		if(index < 0 || index >= m_aPlayers.length)
			return;

		if(m_aPlayers[index] == null)
			return;

		// Stopped first so m_nCurPlayer is cleared if this was the playing sound, then freed and
		// closed.
		stopPlayer(index);

		m_aPlayers[index].deallocate();
		m_aPlayers[index].removePlayerListener(this);
		m_aPlayers[index].close();
		m_aPlayers[index] = null;
		System.gc();
	}

	public final void play(int index)
	{
		if(m_nPauseCounter > 0)
			return;

		if(!m_bEnabled)
			return;

		if(index < 0 || index >= m_aPlayers.length)
			return;

		if(m_aPlayers[index] == null)
			return;

		// A sound already playing blocks new ones instead of being cut off.
		if(m_nCurPlayer != -1)
			return;

		try
		{
			m_nCurPlayer = index;
			if(m_aPlayers[index].getState() != Player.STARTED)
			{
				VolumeControl cVolume = (VolumeControl) m_aPlayers[index].getControl("VolumeControl");
				// VolumeControl levels run from 0 to 100, and a player may not offer the control,
				// hence the null check.
				if(cVolume != null)
					cVolume.setLevel(99);
				
				m_aPlayers[index].start();
			}
		}
		catch(Throwable t)
		{
			m_nCurPlayer = -1;
			return;
		}
	}

	public final void stopPlayer(int index)
	{
		if(index < 0 || index >= m_aPlayers.length)
			return;

		if(m_aPlayers[index] == null)
			return;

		if(m_aPlayers[index].getState() == Player.STARTED)
			try
			{				
				m_aPlayers[index].stop();
			}
			catch(MediaException e) { }

		if(index == m_nCurPlayer)
			m_nCurPlayer = -1;
	}

	public final void resumeBy(int nPauseCounter)
	{
		// Only lowers a positive counter; play stays silent while the counter is above zero.
		if(m_nPauseCounter > 0)
			m_nPauseCounter -= nPauseCounter;
	}

	public final void stopCurrent()
	{
		stopPlayer(m_nCurPlayer);
		m_nCurPlayer = -1;
	}

	public final boolean isStarted(int index)
	{
		if(index < 0 || index >= m_aPlayers.length)
			return false;

		if(m_aPlayers[index] == null) 
			return false;

		if(m_aPlayers[index].getState() == Player.STARTED)
		{
			return true;
		}
		return false;
	}

	public final void setEnabled(boolean newValue)
	{
		m_bEnabled = newValue;
		if(!m_bEnabled)
		{
			stopCurrent();
		}
	}

	public final boolean isEnabled()
	{
		return m_bEnabled;
	}
}
