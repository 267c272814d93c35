package unnamed;

import com.ea.sdk.CompactString;

import javax.microedition.lcdui.Graphics;

public final class SequenceAnimator
{
    int sequenceId;
    Object target;
	private int m_nCellHeight = 10;
	private CompactString m_fnt;
	private short[] m_cellList;
	private int m_nCellIndex, m_nCellHopHint, m_nNoCellsToRefresh, m_nAnimIdx, m_nScreenHeight;
	private Object m_textureContainer;
	private int m_nPixelShift = 0;
	private int m_nPixelAccumulator = 0;
	private int m_nDelayTimer = 0;

    public SequenceAnimator(CompactString fnt, Object textureContainer, int idx, int nScreenHeight)
    {
		m_nAnimIdx = idx;
		m_nScreenHeight = nScreenHeight;
		m_textureContainer = textureContainer;

		init(fnt, true);
	}

    public SequenceAnimator(int id, Object target, CompactString fnt, Object textureContainer, int idx, int nScreenHeight)
    {
		sequenceId = id;
		this.target = target;
		m_nAnimIdx = idx;
		m_nScreenHeight = nScreenHeight;
		m_textureContainer = textureContainer;

		init(fnt, false);

		m_nPixelAccumulator = 0;
		m_nDelayTimer = 2000;
	}

	private void init(CompactString fnt, boolean allocBuffer)
	{
		m_cellList = null;
		if(allocBuffer)
			m_cellList = new short[50];

		com.ea.sdk.a.a(m_textureContainer);
		m_nCellHeight = com.ea.sdk.a.b();
		m_cellList = com.ea.sdk.a.a(fnt, m_cellList, m_nAnimIdx, (short)124); //carga las celdas
		m_fnt = fnt;
		short nCellCount;
		if((nCellCount = m_cellList[0]) > 0)
		{	
			m_nNoCellsToRefresh = m_nScreenHeight / m_nCellHeight; //celdas en el animator
		}	
		else
		{
			m_nNoCellsToRefresh = 0;
		}
		m_nCellIndex = 0;
	}

	public final void scrollDown()
	{
		if(!canAdvance())
			return;

		m_nCellIndex += m_nNoCellsToRefresh;
		m_nDelayTimer = 2000;
	}

	public final void scrollUp()
	{
		if(!canRetreat())
			return;

		m_nCellIndex -= m_nNoCellsToRefresh;
		if(m_nCellIndex < 0)
			m_nCellIndex = 0;
		m_nDelayTimer = 2000;
	}

	public final int drawSegment(int nX, int nY, int nAnchor)
	{
		com.ea.sdk.a.a(m_textureContainer);

		int nBegCell			= m_nCellIndex + 1;
		int nNumCellsToDraw 	= Math.min(m_nNoCellsToRefresh, m_cellList[0] - m_nCellIndex);

		com.ea.sdk.a.a(m_fnt, (short[])m_cellList, (int)nBegCell, (int)nNumCellsToDraw, 
						(int)nX, (int)(nY - m_nPixelShift), (int)nAnchor);

		return nNumCellsToDraw *  com.ea.sdk.a.b(); 
	}

	public final int draw(Graphics g, int nX, int nY, int nAnchor)
	{
		com.ea.sdk.a.a(m_textureContainer);

		int nBegCell			= m_nCellIndex + 1;
		int nNumCellsToDraw 	= Math.min(m_nNoCellsToRefresh, m_cellList[0] - m_nCellIndex);

		com.ea.sdk.a.a(g, 0, nY + m_nCellHeight, 240, m_nScreenHeight - m_nCellHeight); 
		com.ea.sdk.a.a(m_fnt, (short[])m_cellList, (int)nBegCell, (int)nNumCellsToDraw, 
						(int)nX, (int)(nY - m_nPixelShift + m_nCellHeight), (int)nAnchor);
		com.ea.sdk.a.a(g, 0, 0, 240, 320);

		return m_nScreenHeight; 
	}

    public final void update(int nTick)
    {
		if(m_nDelayTimer > 0)
		{
			m_nDelayTimer -= nTick;
			m_nPixelShift = 0;
			m_nPixelAccumulator = 0;
			return;
		}

		m_nPixelAccumulator += nTick;
		if(m_nPixelAccumulator >= 1000)
			m_nCellIndex++;

		if(m_nCellIndex == m_cellList[0]) //salto
		{
			m_nCellIndex = 0;
			m_nPixelShift = 0;
			m_nPixelAccumulator = 0;
			m_nDelayTimer = 2000; //empieza a mover despues de 2 seg
		}
		m_nPixelAccumulator %= 1000;
		m_nPixelShift = m_nPixelAccumulator * m_nCellHeight / 1000;
	}

	public final boolean canAdvance()
	{
		return m_nCellIndex < m_cellList[0] - m_nNoCellsToRefresh;
	}

	public final boolean canRetreat()
	{
		return m_nCellIndex > 0;
	}
}
