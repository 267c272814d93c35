/*
 * Runs the front end as a chain of numbered stages: a sound or resume prompt (0, 1), a scrolling
 * splash (2), a title (3), a scripted intro on a tile map (4), and loading (5), which hands over
 * to scene 0. Stages change in two ways: queueStage starts a fade-out and records pendingStage,
 * which update applies once the fade is done, while setStage switches at once. Both paint and
 * onKey branch on stage. Loading spreads its work over update calls, one sound or one image per
 * call, and progress drives the bar drawn in stage 5.
 */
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
	/**
	 * Starts at -1 so the first setStage call is never skipped as a repeat.
	 */
	private int stage;
	private int elapsed;

	/**
	 * The value 6 means no stage is queued.
	 */
	private byte pendingStage;

	private int mapSlot;
	
	private SpriteTable sprites;
	private Sequencer intro;

	/**
	 * Sub-step of loading: 0 clears a flag, 1 loads sounds, 2 loads images, 3 changes scene.
	 */
	private int loadStep = 0;
	/**
	 * Index into the id/flag pairs of ResourceIndex.entries.
	 */
	private int tableIndex = 0;
		
	/**
	 * Loaded in this order, one per update, with progress as the index.
	 */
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

		// Forces the next setStage to run even for stage 0.
		this.stage = -1;

		// A first run fades to the splash, a saved game fades to the resume prompt (stage 1), and
		// otherwise the sound prompt shows at once with no fade.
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
			g.setColor(0x0);
			g.fillRect(0, 0, getEngine().getWidth(), getEngine().getHeight());
			getEngine().drawMeter(g, getEngine().getFont(2), 10, getEngine().getCenterX(), getEngine().getCenterY(), 0x1|0x2);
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
			// Each label is drawn with the shadow font one pixel right and down first, then with
			// the main font on top; the two lines sit against the bottom edge.
			engine.drawLabel(g, 44, shadowFont, engine.getCenterX()+1, engine.getHeight() - (lineHeight<<1) - 2+ 1, 0x20|0x1);
			engine.drawLabel(g, 45, shadowFont, engine.getCenterX()+1, engine.getHeight() - lineHeight+1, 0x20|0x1);
			engine.drawLabel(g, 44, font, engine.getCenterX(), engine.getHeight() - (lineHeight<<1) - 2, 0x20|0x1);
			engine.drawLabel(g, 45, font, engine.getCenterX(), engine.getHeight() - lineHeight, 0x20|0x1);
			break;
		}
		case 4:
		{
			Sequencer sequence = intro;
			
			final TileMap map = sprites.getMap(mapSlot);
			
			// Turns map coordinates into screen coordinates: subtract the scroll in pixels, then
			// add the view's origin.
			final int ox = -(map.getScrollX()>>16) + map.getViewX();
			final int oy = -(map.getScrollY()>>16) + map.getViewY();
			
			g.setClip(0, 0, engine.getWidth(), engine.getHeight());
			g.setColor(0x0);
			g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
			// The sequence is clipped to the map's view, and the clip is then restored so the
			// overlay and frame cover the full screen.
			g.setClip(map.getViewX(), map.getViewY(), map.getViewWidth(), map.getViewHeight());
			sequence.paint(g, ox, oy);
			g.setClip(0, 0, engine.getWidth(), engine.getHeight());
			
			engine.drawOverlay(g);
			engine.drawFrame(g);
			break;
		}
		case 5:
		{
			
			g.setColor(0x0);
			g.fillRect(0, 0, getEngine().getWidth(), getEngine().getHeight());
			
			getEngine().drawLabel(g, 70, getEngine().getFont(2), getEngine().getCenterX(), getEngine().getCenterY(), 0x1|0x2);
			
			int bx, by;
			
			final int dx = 45, dy = 15;
			
			bx = getEngine().getCenterX() - dx;
			by = getEngine().getCenterY() + dy;
			
			final int w = 89;
			final int h = 8;
			
			final int bw = 86;
			final int bh = 5;
			
			// The bar width is progress percent of 86 pixels: at progress 60 it is 51.
			int cw = (bw*progress)/100;
						
			g.setColor(0x803533);
			g.drawRect(bx, by, w, h);
			g.setColor(0x131211);
			g.fillRect(bx+1, by+1, w-1, h-1);
			g.setColor(0x70706C);
			g.fillRect(bx+2, by+2, cw, bh);

			engine.drawOverlay(g);
			engine.drawFrame(g);
			
			break;
		}
		}
	}

	final void update(int dt)
	{
		try
		{
			// Set when quitting from the resume prompt: sound is turned off and the scene is
			// closed.
			if(finished) 
			{
				engine.getSound().setEnabled(false);
				engine.closeScene();
				return;
			}
			
			// A queued stage takes effect only once the fade is done; the method returns so the
			// new stage's own work starts on the next tick.
			if(engine.isFadeDone() && pendingStage != 6)
			{			
				setStage(pendingStage);
				engine.refresh();

				pendingStage = 6;
				return;
			}
			
			if(stage == 5) 
			{
				
				// Each step returns after a small piece of work, so the screen repaints between
				// loads.
				switch(loadStep)
				{
				case 0:
					// Clears the flag set in onEnter.
					engine.clearFlags(0x1000000);
					loadStep++;
					return;
				case 1:
				{
					SoundPlayer sm = null;
					
					sm = engine.getSound();
					
					// progress serves as the index into soundIds here, so the bar only reaches 10
					// percent during this step.
					if(progress < soundIds.length)
					{
						sm.loadPlayer(soundIds[progress], 0);
						progress++;
					}
					else loadStep++;
					return;
				}
				case 2:
				{					
					ShapeSet shapes = engine.getShapes();
					int loaded = 0;
					int id;
					
					// loads at most one flagged entry per call
					while(loaded < 1 && tableIndex < engine.totalItems)
					{										
						// Entries come in pairs of resource id and value, and only those whose
						// value equals 0x8000000 are loaded.
						final int entry = tableIndex<<1;
						id = ResourceIndex.entries[entry];
						if(ResourceIndex.entries[entry + 1] == 0x8000000)
						{
							shapes.acquireImage(engine.getResources(), id);
							loaded++;
						}
						
						tableIndex++;
						
						// Scales from 25 to 95 across the table: with 100 items and tableIndex 40
						// it gives 53.
						progress = 25 + ((70*tableIndex)/engine.totalItems);
					}
					if(tableIndex >= engine.totalItems) loadStep++;
					break;
				}
				case 3:
					// Runs once every flagged image has been acquired.
					engine.changeScene(0);
					return;
				}
				return;
			}
			
			// Time builds up only outside loading, and not on a tick that applied a queued stage.
			elapsed += dt;
			
			if(stage == 4)
			{
				if(!engine.getSound().isStarted(8)) engine.getSound().play(8);
			
				Sequencer sequence = this.intro;
				
				sequence.update(dt);
				
				int vx = sequence.currentX();
				int vy = sequence.currentY();
				
				final TileMap map = sprites.getMap(mapSlot);
				
				// Centres the camera on the sequence's point and clamps it between 0 and the map
				// size in pixels (tiles<<4) minus half the view: for 20 tiles and a 176-pixel view
				// the largest x is 232.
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
				
				// The scroll is stored as 16.16, so the pixel values are shifted back up.
				map.setScrollX(vx<<16);
				map.setScrollY(vy<<16);
				
				if(sequence.isOver()) setStage(5);
				return;
			}
			else if(stage == 2)
			{								
				if(elapsed >= 3000)
				{
					// The pendingStage check stops the title being queued again on every tick of
					// the fade.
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
						final TileMap map = sprites.getMap(mapSlot);
						
						// The intro view is at most 176 by 208, shrunk to fit the screen and
						// centred.
						int vw = 176, vh = 208;
						
						if(vh > engine.getHeight()) vh = engine.getHeight();
						if(vw > engine.getWidth()) vw = engine.getWidth();

						map.setViewport(engine.getCenterX() - (vw>>1), engine.getCenterY() - (vh>>1), vw, vh);
						
						// The intro is the map's area 0, wired to the shape set and sound player
						// before it starts.
						Sequencer sequence = map.getArea(0);
						sequence.setSpriteFactory(engine.getShapes());
						sequence.setSoundPlayer(engine.getSound());
						sequence.start(false);
											
						intro = sequence;
						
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
		// Keys are ignored during a fade or busy period and throughout loading.
		if(engine.isBusy() || stage == 5) return;
				
		switch(stage)
		{
		case 0:
		case 1:
			// On the sound prompt both choices lead to the splash and differ only in whether sound
			// is enabled; on the resume prompt one choice returns to stage 0 and the other sets
			// finished.
			switch(softKey)
			{
			case 9:
			case 4:
			{
				
				engine.playClick();
				
				switch(stage)
				{
				case 0:
					engine.getSound().setEnabled(true);
					queueStage(2);
					break;
				case 1:
					queueStage(0);
					break;
				}
				break;
			}
			
			case 10:
			{
				
				engine.playClick();
				
				switch(stage)
				{
				case 0:
					engine.getSound().setEnabled(false);
					queueStage(2);
					break;
				case 1:
					finished = true;
					break;
				}
				break;
			}
			}
			break;
		case 4:
			// Key mask 0x1000 or soft key 11 skips the intro, stops its music and goes straight to
			// loading without a fade.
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
		// Asking for the current stage does nothing; any real change resets elapsed time and the
		// held keys.
		if(stage == this.stage) return;

		switch (stage)
		{
		case 0:
		{
			getEngine().resetKeys();
			getEngine().setMessage(33, getEngine().getFont(2), 120);
			engine.setSoftKeys(10, 9);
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
			// Loading starts its bar from zero.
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
		// The stage switch happens later, in update, once isFadeDone reports true.
		engine.startFadeOut();
	}
}
