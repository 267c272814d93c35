/*
 * Holds sprite data that load parses from one byte buffer. Modules are rectangles cut from the
 * current image, frames are lists of placed modules plus hot spots, and sequences are timed lists
 * of frames with offsets. Drawing goes sequence entry, then frame, then parts, then module. Only
 * sequential use allocates the per-sequence timer, current entry and finished flag, which
 * resetSequence, advanceSequence and drawCurrent all index. load only sizes the images array;
 * drawModule draws an outline until the slot at imageIndex holds an image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {

	private int moduleCount;
	private short srcXs[];
	private short srcYs[];
	public short widths[];
	public short heights[];

	private int frameCount;
	public byte frameModuleCount[];
	public short[][] frameParts;


	private byte hotSpotCount[];
	private short hotSpots[][];


	private int sequenceCount;
	// 0 for a sequence that loops, else it stops at its last frame
	public byte sequencePlaysOnce[];
	public byte sequenceLength[];
	public byte sequenceFrames[][];


	
	public Image images[];
	private int imageCount;
	// which of the images the modules are cut from
	public int imageIndex;

	private byte frameTimers[];
	private byte sequenceFrame[];
	boolean finished[];


	/**
	 * With a negative sequenceIndex, frameIndex is a frame number and the raw hot spot is
	 * returned. Otherwise it is an entry in the sequence, and that entry's x or y offset is added.
	 * component 0 picks x, any other value y; e.g. entry x offset 3 and hot spot x 10 give 13.
	 */
	public final int getCoordinate(int sequenceIndex, int frameIndex, int hotSpotIndex,
        int component)
    {
        int frameNo = 0;
        if(sequenceIndex < 0)
            frameNo = frameIndex;
        else
            frameNo = sequenceFrames[sequenceIndex][frameIndex * 5];
        if(sequenceIndex < 0)
            return hotSpots[frameNo][hotSpotIndex * 2 + component];
        
		if(component == 0)
            return sequenceFrames[sequenceIndex][frameIndex * 5 + 1] + hotSpots[frameNo][hotSpotIndex * 2 + component];
        else
			return sequenceFrames[sequenceIndex][frameIndex * 5 + 2] + hotSpots[frameNo][hotSpotIndex * 2 + component];
    }


	public final void load(byte buffer[], int imgCount, boolean sequentialUse) 
	{
		// Skips a four-byte header. 16-bit fields are little-endian, low byte first. Module, frame
		// and sequence counts and sequence lengths are read as unsigned bytes.
		int pos = 4;

		byte count;

		moduleCount = buffer[pos++] & 0xff;
		new StringBuffer().append("_nNoModule: ").append(moduleCount).toString();
	
		srcXs = new short[moduleCount];
		srcYs = new short[moduleCount];
		widths = new short[moduleCount];
		heights = new short[moduleCount];

		for (int i = 0; i < moduleCount; i ++)
		{
			// Each module takes 8 bytes: source x, y, width and height.
			srcXs[i] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));
			srcYs[i] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));
			widths[i] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));
			heights[i] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));	
		}

		frameCount  =  buffer[pos++] & 0xff;
		new StringBuffer().append("_nNoFrames : ").append(frameCount).toString();

		frameModuleCount = new byte[frameCount];
		frameParts = new short[frameCount][];
		hotSpotCount = new byte[frameCount];
		hotSpots = new short[frameCount][];

		for (int i = 0; i < frameCount; i ++)
		{
			count = buffer[pos++];
			new StringBuffer().append("noFModule : ").append(count).toString();

			frameModuleCount[i] = count;
			// Four shorts per part (module index, x, y, transform), read from 6 bytes of the
			// buffer.
			frameParts[i] = new short[count << 2];

			for (int j = 0; j < count; j ++)
			{
				frameParts[i][j << 2] = (short)buffer[pos++]; //module index
				frameParts[i][(j << 2) + 1] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8)); //relative x
				frameParts[i][(j << 2) + 2] = (short)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8)); //relative y
				frameParts[i][(j << 2) + 3] = (short)buffer[pos++]; //transform (Sprite.TRANS_*)
			}

			count = buffer[pos++];
			new StringBuffer().append("noFrameHotSpot : ").append(count).toString();

			hotSpotCount[i]= (byte)count;
			
			hotSpots[i] = new short[count <<1];
			
			for (int j = 0; j < count; j ++)
			{
				// Each hot spot is an x, y pair stored flat at [2 * j] and [2 * j + 1].
				hotSpots[i][j << 1]= (short)((buffer[pos++] & 0xff) +((buffer[pos++] & 0xff) << 8));
				hotSpots[i][(j << 1)+1]= (short)((buffer[pos++] & 0xff) +((buffer[pos++] & 0xff) << 8));
			}
		}


		sequenceCount = buffer[pos++] & 0xff;
		sequencePlaysOnce = new byte[sequenceCount];
		sequenceLength = new byte[sequenceCount];
		sequenceFrames = new byte[sequenceCount][];

		for (int i = 0; i < sequenceCount; i ++)
		{
			sequencePlaysOnce[i]= (byte)buffer[pos++];
			int length = buffer[pos++] & 0xff;
			sequenceLength[i]= (byte)length;
			// Five bytes per entry (frame id, x, y, delay, event), read from 7 bytes of the
			// buffer.
			sequenceFrames[i] = new byte[length * 5];
		
			for (int j = 0; j < length; j ++){
				sequenceFrames[i][j * 5] = buffer[pos++];//anim frame id 
				// The x and y offsets are read as 16 bits but stored in a byte, so only the low
				// byte is kept, as a signed value from -128 to 127.
				sequenceFrames[i][j * 5 + 1] = (byte)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));//x  
				sequenceFrames[i][j * 5 + 2] = (byte)((buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8));//y 
				sequenceFrames[i][j * 5 + 3] = buffer[pos++];//delay
				sequenceFrames[i][j * 5 + 4] = buffer[pos++];//eventID
			}
		}


		/* es guardar los pedazos de memoria para sequential*/
		if(sequentialUse)
		{
			frameTimers = new byte[sequenceCount];
			sequenceFrame = new byte[sequenceCount];
	    	finished = new boolean[sequenceCount];

		}

		imageCount = imgCount;
		imageIndex = 0;
		images = new Image[imageCount];

	}

	
	public final void drawModule(int moduleIndex, Graphics g, int x, int y, int transform) 
	{
		// Without an image, an orange outline of the module's size marks where it would go.
		if (images[imageIndex] == null)
		{
			g.setColor(0xff7733);
			g.drawRect(x, y, widths[moduleIndex], heights[moduleIndex]);
			return;
		}

		com.ea.sdk.a.a(images[imageIndex], 
				    (int)srcXs[moduleIndex], (int)srcYs[moduleIndex], 
					(int)widths[moduleIndex], (int)heights[moduleIndex], transform, x, y, 0);
	}

	public final void drawFrame(int frameIndex, Graphics g, int x, int y) 
	{
		short parts[] = frameParts[frameIndex];
		drawParts(g, x, y, parts);
	}

	public final void drawParts(Graphics g, int x, int y, short[] parts) 
	{
		int len = 0;
		
		// Parts are drawn from last to first, so the first listed part ends up on top.
		for (int i = (len = parts.length / 4) - 1; i >= 0; i --)
		{
			int off = i << 2;
			drawModule(parts[off], g, x + (int)parts[off + 1], y + (int)parts[off + 2], (int)parts[off + 3]);
		}

	}

	public final void resetSequence(int sequenceIndex) 
	{
		// Also clears finished, so a play-once sequence can run again.
		this.sequenceFrame[sequenceIndex] = 0;
		frameTimers[sequenceIndex] = 0;
		finished[sequenceIndex] = false;
	
	}


	public final void advanceSequence(int sequenceIndex, int index) 
	{

		if (finished[sequenceIndex])
			return;

		int currentIndex = this.sequenceFrame[sequenceIndex];

		// The timer counts calls, and an entry stays until the count exceeds its delay. So delay 2
		// holds an entry for three calls.
		if (++frameTimers[sequenceIndex] > sequenceFrames[sequenceIndex][currentIndex * 5 + 3]) 
		{
			frameTimers[sequenceIndex] = 0;
			// At the last entry, a looping sequence restarts at entry 0 and a play-once one is
			// marked finished, after which drawCurrent draws nothing.
			if (this.sequenceFrame[sequenceIndex] == sequenceLength[sequenceIndex] - 1) 
			{
				if (sequencePlaysOnce[sequenceIndex] == 0)
					resetSequence(sequenceIndex);
				else
					finished[sequenceIndex] = true;
				return;
			} 
			else
				this.sequenceFrame[sequenceIndex]++;
		}
	}

	public final void drawCurrent(int sequenceIndex, Graphics g, int x, int y) 
	{

		if (finished[sequenceIndex])
			return;

		int currentIndex = this.sequenceFrame[sequenceIndex];

		/* 
			*
				[0] : frame - animation frame id  
				[1] : x - relative x
				[2] : y - relaive y
				[3] : duration - animation duration
				[4] : event - event to be triggered
			*/
			
			drawFrame(sequenceFrames[sequenceIndex][currentIndex * 5], g, x + sequenceFrames[sequenceIndex][currentIndex * 5 + 1], y + sequenceFrames[sequenceIndex][currentIndex * 5 + 2]);
	}

}
