package game;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	protected final GameContext engine;
	
	protected boolean finished = false;
	private boolean entered = false;
	
	/**
	 * Percentage drawn by a loading bar; MenuScene also uses it as a load index.
	 */
	protected int progress = 0;
	
	Scene(GameContext engine)
	{
		this.engine = engine;
	}
	
	protected abstract void onEnter();
	
	/** The application is paused (GameContext.pauseGame). */
	abstract void onSuspend();
	/** The scene is left for another one. */
	abstract void onLeave();
	
	abstract void paint(Graphics g);
	abstract void update(int dt);
	
	/** Held keys as a mask, and the text id of the soft key pressed (0 for none). */
	abstract void onKey(int keys, int softKey);

	final boolean isEntered()
	{
		return entered;
	}
	
	public final void enter() 
	{
		// entered stays false while onEnter runs, so isEntered is true only after setup has
		// finished.
		entered = false;
		onEnter();
		entered = true;		
		engine.refresh();
	}
	
	final GameContext getEngine()
	{
		return engine;
	}
}
