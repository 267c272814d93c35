/*
 * Draws text from a font image and measures its width, in one of two layouts. In the monospaced
 * grid, each character code picks a cell by row and column. In the proportional table, each code
 * has its own source x, y and width. parseFont reads the layout from a resource stream and is
 * reached through load. drawText trims the text, shifts x and y for the anchor (using bytesWidth
 * for the horizontal part), then draws one glyph per byte with drawChar.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private int type;
	private Image fontImage;
	private int spacing;
	private int charWidth;
	private int charHeight;
	private int columns;
	private boolean kerning;
	/**
	 * Proportional fonts only: one row per character code, holding {source x, source y, width} in
	 * the font image.
	 */
	private int[][] glyphRects;
	
	public static final int MONOFONT_TYPE = 0;
	public static final int PROPFONT_TYPE = 1;
	
	private BitmapFont(int type, Image fontImage, int charHeight, 
						int spacing, byte extraPixels, int charWidth, 
					   	int columns, int glyphRects[][], boolean kerning)
	{
		this.type = type;
		this.fontImage = fontImage;
		this.charHeight = charHeight;
		this.spacing = spacing;
		// The monospaced case falls through into the proportional one, so it also stores
		// glyphRects and kerning; parseFont passes null rects for that type.
		switch (this.type)
		{
		default:
			break;
	
		case MONOFONT_TYPE:
			this.charWidth = charWidth;
			this.columns = columns;

		case PROPFONT_TYPE:
			this.glyphRects = glyphRects;
			this.kerning = kerning;
			break;
		}
	}

	public final void drawText(Graphics g, byte text[], int offset, int len, int x, int y, int anchor)
	{
		int i = len;
		int j = offset;
		byte text1[] = text;
		int k;
		// Counts bytes up to the first negative one or the array's end. For example, text {65, 66,
		// -1, 67} with offset 0 and len 4 draws two glyphs.
		for(k = 0; k < i; k++)
		{
			if(j + k >= text1.length || text1[j + k] < 0)
				break;
		}
	
		if(k < i)
			i = k;
	
		if(offset + i < text.length)
			len = i;
		else
			len = text.length - offset;
		if(offset >= 0)
			offset = offset;
		else
			offset = 0;
		// Anchor bits follow the MIDP Graphics constants: RIGHT (8) moves x left by the full width
		// and HCENTER (1) by half; VCENTER (2) and BOTTOM (0x20) lift y by half or all of
		// charHeight. Otherwise (x, y) is the top-left corner, matching the TOP|LEFT (20) anchor
		// that drawChar passes to drawRegion.
		if((anchor & 8) != 0)
			x -= bytesWidth(text, offset, len);
		else if((anchor & 1) != 0)
			x -= bytesWidth(text, offset, len) >> 1;
		if((anchor & 2) != 0)
			y -= charHeight >> 1;
		else if((anchor & 0x20) != 0)
			y -= charHeight;
		if(type == MONOFONT_TYPE)
		{
			// Glyphs sit at fixed steps; e.g. charWidth 6 and spacing 1 put the third glyph at x +
			// 14.
			int advance = charWidth + spacing;
			for(int l = 0; l < len; l++)
				drawChar(g, text[offset++], x + l * advance, y);
	
		} else
		{
			int textX = x;
			for(int ch = 0; ch < len; ch++)
			{
				int next = text[offset++];
				int kern = 0;
				if(ch > 0)
				{
					int prev = text[offset - 2];
					if(kerning)
						kern = getKerning(prev, next);
				}
				drawChar(g, next, textX + kern, y);
				// The kerning offset shifts both this glyph and every glyph after it.
				textX += kern + glyphWidth(next) + spacing;
			}
		}
	}
	
	private void drawChar(Graphics g, int ch, int x, int y)
	{
		int w = type != MONOFONT_TYPE ? glyphRects[ch][2] : charWidth;
		
		if(type == MONOFONT_TYPE)
		{		
			// Cells are read row by row; e.g. with 16 columns, code 65 is column 1, row 4, so its
			// source is (charWidth, 4 * charHeight).
			int col = ch % columns;
			int row = ch / columns;
			g.drawRegion(fontImage, charWidth * col, charHeight * row, w, charHeight, 0, x, y, 20);		
		}
		else
		{
			g.drawRegion(fontImage, glyphRects[ch][0], glyphRects[ch][1], w, charHeight, 0, x, y, 20);
		}
	}
	
	public final int stringWidth(String s)
	{
		int w = 0;
		if(type == MONOFONT_TYPE)
			return s.length() == 0 ? 0 : s.length() * (charWidth + spacing) - spacing;
		
		int len;
		if((len = s.length()) == 0)
			return 0;
		for(int i = 0; i < len; i++)
		{
			int next = s.charAt(i);
				
			int kern = 0;
			if(i > 0)
			{
				int prev = s.charAt(i - 1);
				if(kerning)
					kern = getKerning(prev, next);
			}
			w += kern + glyphWidth(next) + spacing;
		}	
			return w - spacing;
	}

	public final int bytesWidth(byte text[], int begin, int byteCount)
	{	
		if(type == MONOFONT_TYPE)
		{
			if(byteCount == 0)
				return 0;
			return byteCount * (charWidth + spacing) - spacing;
		}
		int i = byteCount;
		int w = 0;
		if(byteCount == 0)
			return 0;
		int n = 0;
		// Stops at the first negative byte, as drawText does, so the measured width matches what
		// it draws.
		for(n = 0; n < i && text[begin] >= 0; n++)
		{
			int nextChar = text[begin++];
			int kern = 0;
			if(n > 0)
			{
				int prevChar = text[begin - 2];
				if(kerning)
					kern = getKerning(prevChar, nextChar);
			}
			w += kern + glyphWidth(nextChar) + spacing;
		}
	
		return w - spacing;
	}
	
	public final int getCharHeight()
	{
		return charHeight;
	}
	
	public final int getSpacing()
	{
		return spacing;
	}
	
	private int getKerning(int prevChar, int currChar)
	{
		int kern = 0;
		// Codes 81..106 are moved down onto 32..57 before the pair checks, so both ranges get the
		// same kerning.
		if(prevChar >= 81 && prevChar <= 106)
			prevChar -= 49; //las maytusculas
		if(type == MONOFONT_TYPE)
			kern = 0;
		else
		if(prevChar != 43 && prevChar != 32)
		{
			if(prevChar == 35 || prevChar == 50)
			{
				if(currChar == 51 || currChar == 53 || currChar == 56)
					kern = -1;
			} else	
			if(prevChar == 47 || prevChar == 51 || prevChar == 56)
			{
				if(currChar == 32 || currChar == 41 || currChar == 23 || currChar == 21)
					kern = -2;
			}
		}else
		{
			if(currChar == 51 || currChar == 56)
				kern = -2;
			else
			if(currChar == 34 || currChar == 38 || currChar == 53)
				kern = -1;
		}
		
		return kern;
	}
	
	public static final BitmapFont load(ResourceManager loader, int resourceId, int letterSpacing)
	{
		int resourceIds[] = null;
		resourceIds = (new int[]{
		 	0, 0, 0, 0
		});
		return parseFont(loader,  resourceId, letterSpacing, false);
	}
	
	private static BitmapFont parseFont(ResourceManager loader, int resourceId, int letterSpacing, boolean isInit)
	{
		try
		{
			int[][] glyphRects = null;
			// The stream holds big-endian values in this order: image index into
			// Timings.fontImageIds, type, char height, one extra byte, glyph count. Then come
			// glyphCount triples for proportional fonts, or cell width and column count for
			// monospaced ones.
			DataInputStream dinstream = new DataInputStream(loader.openResource( resourceId) );
	
			short imgId = dinstream.readShort();
			int imageResId = Timings.fontImageIds[imgId];
	
			short type = dinstream.readShort(); //type
			
			short charHeight = dinstream.readShort();


			Image img = ResourceManager.loadImage(imageResId);
	
			if(type != BitmapFont.PROPFONT_TYPE && type != BitmapFont.MONOFONT_TYPE)
			{
				dinstream.close();
				return null;
			}

			byte extraPixels = dinstream.readByte();

			int glyphCount = dinstream.readShort();
			switch(type)
			{
			default:
				return null;
	
			case BitmapFont.PROPFONT_TYPE:
				glyphRects = new int[glyphCount][3];
				for(int i = 0; i < glyphCount; i++)
				{
					for(int j = 0; j < 3; j++)
					{
						glyphRects[i][j] = dinstream.readShort();
					}
	
				}
				dinstream.close();
	
				// Every font built here gets kerning false, so drawText and the width methods add
				// no kerning offsets.
				return new BitmapFont(BitmapFont.PROPFONT_TYPE, img, charHeight, letterSpacing, extraPixels, -1, -1, glyphRects, false);
	
			case BitmapFont.MONOFONT_TYPE:
				int cellWidth = dinstream.readShort();
				int columnCount = dinstream.readShort();
				dinstream.close();
				return new BitmapFont(BitmapFont.MONOFONT_TYPE, img, charHeight, letterSpacing, extraPixels, (short)cellWidth, (short)columnCount, glyphRects, false);
			}
		}
	
		catch(IOException ex)
		{
			// A short or unreadable stream yields null, as an unknown type does above, so callers
			// must handle a null font.
			return null;
		}
	}
	
	public final int glyphWidth(int idx)
	{
		int w = 0;
		// Negative codes have width 0; in a proportional font, so do codes past the end of
		// glyphRects.
		if(idx < 0)
			return 0;
		if(type == MONOFONT_TYPE)
			w = charWidth;
		else
		if(idx < glyphRects.length)
			w = glyphRects[idx][2];
	
		return w;
	}
	
}
