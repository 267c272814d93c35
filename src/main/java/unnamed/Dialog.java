package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {

	private int _nNoModule;
	private short srcXs[];
	private short srcYs[];
	public short widths[];
	public short heights[];

	private int _nNoFrames;
	public byte frameModuleCount[];
	public short[][] frameParts;


	private byte hotSpotCount[];
	private short hotSpots[][];


	private int sequenceCount;
	public byte sequenceDelays[];
	public byte sequenceLength[];
	public byte sequenceFrames[][];


	
	public Image images[];
	private int imageCount;
	public int currentIndex;

	private byte frameTimers[];
	private byte sequenceIndex[];
	boolean finished[];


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
		int nIndex = 4;

		byte nTemp;

		_nNoModule = buffer[nIndex++] & 0xff;
		new StringBuffer().append("_nNoModule: ").append(_nNoModule).toString();
	
		srcXs = new short[_nNoModule];
		srcYs = new short[_nNoModule];
		widths = new short[_nNoModule];
		heights = new short[_nNoModule];

		for (int i = 0; i < _nNoModule; i ++)
		{
			srcXs[i] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));
			srcYs[i] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));
			widths[i] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));
			heights[i] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));	
		}

		_nNoFrames  =  buffer[nIndex++] & 0xff;
		new StringBuffer().append("_nNoFrames : ").append(_nNoFrames).toString();

		frameModuleCount = new byte[_nNoFrames];
		frameParts = new short[_nNoFrames][];
		hotSpotCount = new byte[_nNoFrames];
		hotSpots = new short[_nNoFrames][];

		for (int i = 0; i < _nNoFrames; i ++)
		{
			nTemp = buffer[nIndex++];
			new StringBuffer().append("noFModule : ").append(nTemp).toString();

			frameModuleCount[i] = nTemp;
			frameParts[i] = new short[nTemp << 2];

			for (int j = 0; j < nTemp; j ++)
			{
				frameParts[i][j << 2] = (short)buffer[nIndex++]; //module index
				frameParts[i][(j << 2) + 1] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8)); //relative x
				frameParts[i][(j << 2) + 2] = (short)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8)); //relative y
				frameParts[i][(j << 2) + 3] = (short)buffer[nIndex++]; //relative anchor
			}

			nTemp = buffer[nIndex++];
			new StringBuffer().append("noFrameHotSpot : ").append(nTemp).toString();

			hotSpotCount[i]= (byte)nTemp;
			
			hotSpots[i] = new short[nTemp <<1];
			
			for (int j = 0; j < nTemp; j ++)
			{
				hotSpots[i][j << 1]= (short)((buffer[nIndex++] & 0xff) +((buffer[nIndex++] & 0xff) << 8));
				hotSpots[i][(j << 1)+1]= (short)((buffer[nIndex++] & 0xff) +((buffer[nIndex++] & 0xff) << 8));
			}
		}


		sequenceCount = buffer[nIndex++] & 0xff;
		sequenceDelays = new byte[sequenceCount];
		sequenceLength = new byte[sequenceCount];
		sequenceFrames = new byte[sequenceCount][];

		for (int i = 0; i < sequenceCount; i ++)
		{
			sequenceDelays[i]= (byte)buffer[nIndex++];
			int nFrameCount = buffer[nIndex++] & 0xff;
			sequenceLength[i]= (byte)nFrameCount;
			sequenceFrames[i] = new byte[nFrameCount * 5];
		
			for (int j = 0; j < nFrameCount; j ++){
				sequenceFrames[i][j * 5] = buffer[nIndex++];//anim frame id 
				sequenceFrames[i][j * 5 + 1] = (byte)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));//x  
				sequenceFrames[i][j * 5 + 2] = (byte)((buffer[nIndex++] & 0xff) + ((buffer[nIndex++] & 0xff) << 8));//y 
				sequenceFrames[i][j * 5 + 3] = buffer[nIndex++];//delay
				sequenceFrames[i][j * 5 + 4] = buffer[nIndex++];//eventID
			}
		}


		/* es guardar los pedazos de memoria para sequential*/
		if(sequentialUse)
		{
			frameTimers = new byte[sequenceCount];
			sequenceIndex = new byte[sequenceCount];
	    	finished = new boolean[sequenceCount];

		}

		imageCount = imgCount;
		currentIndex = 0;
		images = new Image[imageCount];

	}

	
	public final void drawModule(int moduleIndex, Graphics g, int x, int y, int anchor) 
	{
		if (images[currentIndex] == null)
		{
			g.setColor(0xff7733);
			g.drawRect(x, y, widths[moduleIndex], heights[moduleIndex]);
			return;
		}

		com.ea.sdk.a.a(images[currentIndex], 
				    (int)srcXs[moduleIndex], (int)srcYs[moduleIndex], 
					(int)widths[moduleIndex], (int)heights[moduleIndex], anchor, x, y, 0);
	}

	public final void drawFrame(int frameIndex, Graphics g, int x, int y) 
	{
		short parts[] = frameParts[frameIndex];
		drawParts(g, x, y, parts);
	}

	public final void drawParts(Graphics g, int x, int y, short[] parts) 
	{
		int len = 0;
		
		for (int i = (len = parts.length / 4) - 1; i >= 0; i --)
		{
			int off = i << 2;
			drawModule(parts[off], g, x + (int)parts[off + 1], y + (int)parts[off + 2], (int)parts[off + 3]);
		}

	}

	public final void resetSequence(int sequenceIndex) 
	{
		this.sequenceIndex[sequenceIndex] = 0;
		frameTimers[sequenceIndex] = 0;
		finished[sequenceIndex] = false;
	
	}


	public final void advanceSequence(int sequenceIndex, int index) 
	{

		if (finished[sequenceIndex])
			return;

		int currentIndex = this.sequenceIndex[sequenceIndex];

		if (++frameTimers[sequenceIndex] > sequenceFrames[sequenceIndex][currentIndex * 5 + 3]) 
		{
			frameTimers[sequenceIndex] = 0;
			if (this.sequenceIndex[sequenceIndex] == sequenceLength[sequenceIndex] - 1) 
			{
				if (sequenceDelays[sequenceIndex] == 0)
					resetSequence(sequenceIndex);
				else
					finished[sequenceIndex] = true;
				return;
			} 
			else
				this.sequenceIndex[sequenceIndex]++;
		}
	}

	public final void drawCurrent(int sequenceIndex, Graphics g, int x, int y) 
	{

		if (finished[sequenceIndex])
			return;

		int currentIndex = this.sequenceIndex[sequenceIndex];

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
