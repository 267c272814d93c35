package game;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.FixedMath;
import unnamed.ResourceIndex;
import unnamed.Sequencer;
import unnamed.ShapeSet;
import unnamed.SoundPlayer;
import unnamed.SpriteTable;
import unnamed.TileMap;

public final class MenuScene extends Scene
{
	private int stage;
	private int elapsed;

	private byte pendingStage;

	private int mapSlot;
	
	private SpriteTable sprites;
	private Sequencer intro;

	private int loadStep = 0;
	private int tableIndex = 0;
		
	private short[] soundIds = new short[] {0, 1, 2, 3, 4, 5, 6, 7, 10, 11};
	
	MenuScene(GameContext engine)
	{
		super(engine);
		
		pendingStage = 6;

		this.sprites = engine.getSprites();
	}

	protected final void onEnter()
	{
		engine.getSound().loadPlayer(8, 0);
		
		sprites.clear();
		
		this.mapSlot = engine.getSprites().addMap(20, null);
		
		engine.setFlags(0x1000000);

		this.stage = -1;

		if(engine.isFirstRun())
		{
			queueStage(2);
		}
		else if(engine.hasSave()) 
		{
			queueStage(1);
		}
		else setStage(0);
		
		engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
		engine.refresh();
		
	}

	final void onSuspend()
	{
	}
	
	final void onLeave()
	{
	}
	
	final void paint(Graphics g)
	{
		switch (stage)
		{
		case 0:
		case 1:
		{
			Graphics gg = g;
			Scene s = this;
			gg.setColor(0x0);
			gg.fillRect(0, 0, s.getEngine().getWidth(), s.getEngine().getHeight());
			s.getEngine().drawMeter(gg, s.getEngine().getFont(2), 10, s.getEngine().getCenterX(), s.getEngine().getCenterY(), 0x1|0x2);
			engine.drawOverlay(g);
			engine.drawFrame(g);
			break;
		}
		case 2:
		{			
			g.setClip(0, 0, engine.getWidth(), engine.getHeight());
			g.setColor(0xFF000000);
			g.fillRect(0, 0, engine.getWidth(), engine.getHeight());

			int scroll = FixedMath.fraction(0, 3500<<16, (elapsed<<16));
			int x = -(scroll>>10), y = (engine.getHeight() - engine.getShapes().getHeight(435, 0))>>1;

			engine.getShapes().drawFrame(g, 435, 0, x, y);
			
			engine.getShapes().drawFrame(g, 431, 0, engine.getCenterX(), engine.getCenterY());
		
			break;
		}
		case 3:
		{
			final BitmapFont font = engine.getFont(0);
			final BitmapFont shadowFont = engine.getFont(1);
			
			g.setClip(0, 0, engine.getWidth(), engine.getHeight());
			g.setColor(0xFF000000);
			g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
			engine.getShapes().drawFrame(g, 365, 0, engine.getCenterX(), engine.getCenterY());
			
			final int lineHeight = font.getCharHeight();
			engine.drawLabel(g, 44, shadowFont, engine.getCenterX()+1, engine.getHeight() - (lineHeight<<1) - 2+ 1, 0x20|0x1);
			engine.drawLabel(g, 45, shadowFont, engine.getCenterX()+1, engine.getHeight() - lineHeight+1, 0x20|0x1);
			engine.drawLabel(g, 44, font, engine.getCenterX(), engine.getHeight() - (lineHeight<<1) - 2, 0x20|0x1);
			engine.drawLabel(g, 45, font, engine.getCenterX(), engine.getHeight() - lineHeight, 0x20|0x1);
			break;
		}
		case 4:
		{
			Sequencer sequence = intro;
			
			final Graphics gg = g;
			final MenuScene s = this;
			
			final TileMap map = s.sprites.getMap(s.mapSlot);
			
			final int ox = -(map.getScrollX()>>16) + map.getViewX();
			final int oy = -(map.getScrollY()>>16) + map.getViewY();
			
			gg.setClip(0, 0, s.engine.getWidth(), s.engine.getHeight());
			gg.setColor(0x0);
			gg.fillRect(0, 0, s.engine.getWidth(), s.engine.getHeight());
			gg.setClip(map.getViewX(), map.getViewY(), map.getViewWidth(), map.getViewHeight());
			sequence.paint(gg, ox, oy);
			g.setClip(0, 0, engine.getWidth(), engine.getHeight());
			
			engine.drawOverlay(g);
			engine.drawFrame(g);
			break;
		}
		case 5:
		{
			Graphics gg = g;
			Scene s = this;
			
			gg.setColor(0x0);
			gg.fillRect(0, 0, s.getEngine().getWidth(), s.getEngine().getHeight());
			
			s.getEngine().drawLabel(gg, 70, s.getEngine().getFont(2), s.getEngine().getCenterX(), s.getEngine().getCenterY(), 0x1|0x2);
			
			int bx, by;
			
			final int dx = 45, dy = 15;
			
			bx = s.getEngine().getCenterX() - dx;
			by = s.getEngine().getCenterY() + dy;
			
			final int w = 89;
			final int h = 8;
			
			final int bw = 86;
			final int bh = 5;
			
			int cw = (bw*s.progress)/100;
						
			gg.setColor(0x803533);
			gg.drawRect(bx, by, w, h);
			gg.setColor(0x131211);
			gg.fillRect(bx+1, by+1, w-1, h-1);
			gg.setColor(0x70706C);
			gg.fillRect(bx+2, by+2, cw, bh);

			s.engine.drawOverlay(g);
			s.engine.drawFrame(g);
			
			break;
		}
		}
	}

	final void update(int dt)
	{
		try
		{
			if(finished) 
			{
				engine.getSound().setEnabled(false);
				engine.closeScene();
				return;
			}
			
			if(engine.isFadeDone() && pendingStage != 6)
			{			
				setStage(pendingStage);
				engine.refresh();

				pendingStage = 6;
				return;
			}
			
			if(stage == 5) 
			{
				MenuScene s = this;
				
				switch(s.loadStep)
				{
				case 0:
					s.engine.clearFlags(0x1000000);
					s.loadStep++;
					return;
				case 1:
				{
					SoundPlayer sm = null;
					
					sm = s.engine.getSound();
					
					if(s.progress < s.soundIds.length)
					{
						sm.loadPlayer(s.soundIds[s.progress], 0);
						s.progress++;
					}
					else s.loadStep++;
					return;
				}
				case 2:
				{					
					ShapeSet shapes = s.engine.getShapes();
					int loaded = 0;
					int id;
					
					// loads at most one flagged entry per call
					while(loaded < 1 && s.tableIndex < s.engine.totalItems)
					{										
						final int entry = s.tableIndex<<1;
						id = ResourceIndex.entries[entry];
						if(ResourceIndex.entries[entry + 1] == 0x8000000)
						{
							shapes.acquireImage(s.engine.getResources(), id);
							loaded++;
						}
						
						s.tableIndex++;
						
						s.progress = 25 + ((70*s.tableIndex)/s.engine.totalItems);
					}
					if(s.tableIndex >= s.engine.totalItems) s.loadStep++;
					break;
				}
				case 3:
					s.engine.changeScene(0);
					return;
				}
				return;
			}
			
			elapsed += dt;
			
			if(stage == 4)
			{
				if(!engine.getSound().isStarted(8)) engine.getSound().play(8);
			
				Sequencer sequence = this.intro;
				
				final MenuScene s = this;
				
				sequence.update(dt);
				
				int vx = sequence.currentX();
				int vy = sequence.currentY();
				
				final TileMap map = s.sprites.getMap(s.mapSlot);
				
				vx -= (map.getViewWidth()>>1);
				vy -= (map.getViewHeight()>>1);
				
				if(vx < 0) vx = 0;
				else
				{
					final int mx = (map.getWidth()<<4) - (map.getViewWidth()>>1);
					
					if(vx > mx) vx = mx;
				}
				if(vy < 0) vy = 0;
				else
				{
					final int my = (map.getHeight()<<4) - (map.getViewHeight()>>1);
				
					if(vy > my) vy = my;
				}
				
				map.setScrollX(vx<<16);
				map.setScrollY(vy<<16);
				
				if(sequence.isOver()) setStage(5);
				return;
			}
			else if(stage == 2)
			{								
				if(elapsed >= 3000)
				{
					if(pendingStage == 6)
					{
						queueStage(3);
						return;
					}
				}
			}
			else if(stage == 3)
			{
				if(!engine.getSound().isStarted(8)) engine.getSound().play(8);
				
				if(elapsed >= 3000)
				{
					if(pendingStage == 6)
					{						
						final MenuScene s = this;
						final TileMap map = s.sprites.getMap(s.mapSlot);
						
						int vw = 176, vh = 208;
						
						if(vh > s.engine.getHeight()) vh = s.engine.getHeight();
						if(vw > s.engine.getWidth()) vw = s.engine.getWidth();

						map.setViewport(s.engine.getCenterX() - (vw>>1), s.engine.getCenterY() - (vh>>1), vw, vh);
						
						Sequencer sequence = map.getArea(0);
						sequence.setSpriteFactory(s.engine.getShapes());
						sequence.setSoundPlayer(s.engine.getSound());
						sequence.start(false);
											
						s.intro = sequence;
						
						queueStage(4);
					}
				}
			}
		}
		catch(Exception e) 
		{ 
			// errors during an update step are ignored
		}
	}

	final void onKey(int keys, int softKey)
	{
		if(engine.isBusy() || stage == 5) return;
				
		switch(stage)
		{
		case 0:
		case 1:
			switch(softKey)
			{
			case 9:
			case 4:
			{
				final MenuScene s = this;
				
				s.engine.playClick();
				
				switch(s.stage)
				{
				case 0:
					s.engine.getSound().setEnabled(true);
					s.queueStage(2);
					break;
				case 1:
					s.queueStage(0);
					break;
				}
				break;
			}
			
			case 10:
			{
				final MenuScene s = this;
				
				s.engine.playClick();
				
				switch(s.stage)
				{
				case 0:
					s.engine.getSound().setEnabled(false);
					s.queueStage(2);
					break;
				case 1:
					s.finished = true;
					break;
				}
				break;
			}
			}
			break;
		case 4:
			if((keys & 0x1000) != 0 ||
			   softKey == 11)
			{
				engine.clearKeys(0x1000);
				engine.getSound().stopCurrent();
				setStage(5);
			}
		}
	}
			
	private void setStage(int stage)
	{
		if(stage == this.stage) return;

		switch (stage)
		{
		case 0:
		{
			Scene s = this;
			s.getEngine().resetKeys();
			s.getEngine().setMessage(33, s.getEngine().getFont(2), 120);
			s.engine.setSoftKeys(10, 9);
			break;
		}
		case 1:
		{
			engine.setMessage(34, engine.getFont(2), 120);
			engine.setSoftKeys(10, 9);
			break;
		}
		case 4:
			engine.setSoftKeys(11, 0);
			break;
		case 5:
			progress = 0;
			engine.setSoftKeys(0, 0);
			break;
		}
		this.stage = (byte)stage;
		this.elapsed = 0;
		
		engine.resetKeys();
	}

	private void queueStage(int stage)
	{
		this.pendingStage = (byte)stage;
					
		engine.setViewport(0, 0, engine.getWidth(), engine.getHeight());
		engine.startFadeOut();
	}
}
