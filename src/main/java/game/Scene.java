package game;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	protected final GameContext engine;
	
	protected boolean finished = false;
	private boolean entered = false;
	
	protected int progress = 0;
	
	Scene(GameContext engine)
	{
		this.engine = engine;
	}
	
	protected abstract void onEnter();
	
	abstract void onExit();
	abstract void onPause();
	
	abstract void paint(Graphics g);
	abstract void update(int dt);
	
	abstract void onKey(int released, int keyCode);

	final boolean isEntered()
	{
		return entered;
	}
	
	public final void enter() 
	{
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
