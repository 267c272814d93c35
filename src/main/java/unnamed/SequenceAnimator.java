/*
 * Holds text wrapped into lines and shows visibleLines of them from firstLine on. It is either
 * paged by scrollDown and scrollUp or scrolled by update, which moves the text up smoothly one
 * line per second after a two-second pause. The title constructor passes no line buffer and starts
 * with that pause.
 */
package unnamed;

import com.ea.sdk.CompactString;

import javax.microedition.lcdui.Graphics;

public final class SequenceAnimator
{
    int titleId;
    Object titleFont;
	private int lineHeight = 10;
	private CompactString text;
	// the wrapped text's lines, their number in [0]
	private short[] lines;
	private int firstLine, m_nCellHopHint, visibleLines, wrapWidth, height;
	private Object font;
	private int pixelShift = 0;
	private int pixelAccumulator = 0;
	private int delayTimer = 0;

    public SequenceAnimator(CompactString text, Object font, int wrapWidth, int height)
    {
		this.wrapWidth = wrapWidth;
		this.height = height;
		this.font = font;

		init(text, true);
	}

    public SequenceAnimator(int titleId, Object titleFont, CompactString text, Object font, int wrapWidth, int height)
    {
		this.titleId = titleId;
		this.titleFont = titleFont;
		this.wrapWidth = wrapWidth;
		this.height = height;
		this.font = font;

		init(text, false);

		pixelAccumulator = 0;
		delayTimer = 2000;
	}

	private void init(CompactString text, boolean allocBuffer)
	{
		lines = null;
		if(allocBuffer)
			lines = new short[50];

		com.ea.sdk.a.a(font);
		lineHeight = com.ea.sdk.a.b();
		lines = com.ea.sdk.a.a(text, lines, wrapWidth, (short)124); // wraps the text into lines
		this.text = text;
		short lineCount;
		if((lineCount = lines[0]) > 0)
		{	
			// E.g. height 55 and line height 10 show 5 lines.
			visibleLines = height / lineHeight; // the lines the panel shows
		}	
		else
		{
			visibleLines = 0;
		}
		firstLine = 0;
	}

	public final void scrollDown()
	{
		if(!canAdvance())
			return;

		firstLine += visibleLines;
		delayTimer = 2000;
	}

	public final void scrollUp()
	{
		if(!canRetreat())
			return;

		firstLine -= visibleLines;
		if(firstLine < 0)
			firstLine = 0;
		delayTimer = 2000;
	}

	public final int drawSegment(int x, int y, int anchor)
	{
		com.ea.sdk.a.a(font);

		int startLine			= firstLine + 1;
		// On the last page fewer lines may remain; e.g. 12 lines, 5 visible and firstLine 10 draw
		// 2.
		int lineCount 	= Math.min(visibleLines, lines[0] - firstLine);

		com.ea.sdk.a.a(text, lines, startLine, lineCount, 
						x, y - pixelShift, anchor);

		return lineCount *  com.ea.sdk.a.b(); 
	}

	public final int draw(Graphics g, int x, int y, int anchor)
	{
		com.ea.sdk.a.a(font);

		int startLine			= firstLine + 1;
		int lineCount 	= Math.min(visibleLines, lines[0] - firstLine);

		com.ea.sdk.a.a(g, 0, y + lineHeight, 240, height - lineHeight); 
		com.ea.sdk.a.a(text, lines, startLine, lineCount, 
						x, y - pixelShift + lineHeight, anchor);
		com.ea.sdk.a.a(g, 0, 0, 240, 320);

		return height; 
	}

    public final void update(int elapsed)
    {
		if(delayTimer > 0)
		{
			delayTimer -= elapsed;
			pixelShift = 0;
			pixelAccumulator = 0;
			return;
		}

		// Time builds up in milliseconds, and each full second moves one line. The remainder sets
		// pixelShift; e.g. 500 ms with line height 10 shifts the text 5 pixels.
		pixelAccumulator += elapsed;
		if(pixelAccumulator >= 1000)
			firstLine++;

		if(firstLine == lines[0]) // past the last line: back to the first
		{
			firstLine = 0;
			pixelShift = 0;
			pixelAccumulator = 0;
			delayTimer = 2000; // moves on again after 2 s
		}
		pixelAccumulator %= 1000;
		pixelShift = pixelAccumulator * lineHeight / 1000;
	}

	public final boolean canAdvance()
	{
		// With 12 lines and 5 visible, pages start at 0, 5 and 10.
		return firstLine < lines[0] - visibleLines;
	}

	public final boolean canRetreat()
	{
		return firstLine > 0;
	}
}
