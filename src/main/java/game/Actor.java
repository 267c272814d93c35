/*
 * Base type for the things placed in a battle world. Positions are 16.16 fixed point and are
 * shifted right by 16 to get pixels. A pixel box relative to that position drives the on-screen
 * and hit tests. The kind code decides which of the classification predicates hold. A draw-order
 * key, sortY, is kept in step by setPosition and setSortOffset. The world set through setWorld
 * must be present before canSee, isOnScreen, the cover tests or jitter run, because each of them
 * dereferences it.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationPlayer;
import unnamed.FixedMath;
import unnamed.TileMap;

public abstract class Actor 
{
	public Actor()
	{
		visible = true;
		
		sortOffset = 0;
		sortY = 0;
		// Until setBox is called the box is empty, so hitBy only matches within one pixel of the
		// actor's own pixel position.
		x = y = aimOffsetX = aimOffsetY = 0;
		boxX = boxY = boxW = boxH = 0;
	}
	
	protected boolean active = false;
	/**
	 * Stays -1 until setId assigns one.
	 */
	private int id = -1;
	
	protected short kind = -1;
	
	/**
	 * Box offsets and size are in pixels, relative to the pixel position (x>>16, y>>16);
	 * isOnScreen and hitBy both read them.
	 */
	private int boxX, boxY, boxW, boxH;
	protected int stageMask = 0;
		
	protected boolean visible;
	private int sortOffset;
	/**
	 * A cached draw-order key, recomputed only in setPosition and setSortOffset from the pixel row
	 * plus sortOffset.
	 */
	private int sortY;
	/**
	 * 16.16 fixed point: the integer pixel coordinate is the value shifted right by 16.
	 */
	protected int x, y;
	protected int aimOffsetX, aimOffsetY;
	
	protected int state = -1;
	protected int maxHealth = 0;
	
	protected int pathId = -1;
	protected int triggerId = -1;
	protected int stateTime;
	protected byte direction = 0;
	
	protected int health = 0;
	
	/** Height above the ground, 16.16 (thrown and dropped things). */
	protected int lift;
	
	protected BattleScreen world = null;
	protected AnimationPlayer sprite;

	final void setWorld(BattleScreen world) 
	{
		this.world = world;
	}
	
	abstract void paint(Graphics g);
	abstract void setState(int newState);
	
	abstract boolean canAct();
	abstract boolean isDead();
	abstract boolean isDying();
	abstract void takeDamage(int amount, int type, Actor source);
		
	final int getX() 
	{
		return x;
	}

	final int getY() 
	{
		return y;
	}

	final int getAimOffsetX() 
	{
		return aimOffsetX;
	}

	final int getAimOffsetY() 
	{
		return aimOffsetY;
	}
	
	final int getSortY() 
	{
		return sortY;
	}

	final int getId() 
	{
		return id;
	}

	final int getPathId() 
	{
		return pathId;
	}
	final int getTriggerId() 
	{
		return triggerId;
	}

	final int getBoxX() 
	{
		return boxX;
	}

	final int getBoxY() 
	{
		return boxY;
	}

	final int getBoxW() 
	{
		return boxW;
	}

	final int getBoxH() 
	{
		return boxH;
	}
	
	final int getHealth() 
	{
		return health;
	}

	final int getMaxHealth() 
	{
		return maxHealth;
	}

	final int getKind()
	{
		return kind;
	}

	final int getState() 
	{
		return state;
	}

	final int getStateTime() 
	{
		return stateTime;
	}
			
	final byte getDirection() 
	{
		return direction;
	}

	final int getStageMask() 
	{
		return stageMask;
	}
			
	final boolean isActive() 
	{
		return active;
	}
	
	final boolean isVisible() 
	{
		return visible;
	}

	final AnimationPlayer getSprite() 
	{
		return sprite;
	}

	final int getLift()
	{
		// Returns only the whole-pixel part, so a lift of 0x28000 reads as 2.
		return lift >> 16;
	}

	final boolean isDyingOrDead()
	{
		return isDead() || isDying();
	}

	final boolean isUnit()
	{
		// This is true for ChaserUnit and any subclass of it.
		return this instanceof ChaserUnit;
	}
	
	public final boolean inBounds(int minx, int miny, int maxx, int maxy)
	{
		// All comparisons are strict, so an actor whose pixel x equals minx counts as out of
		// bounds.
		return ((x>>16 > minx) && (y>>16 > miny) && (x>>16 < maxx) && (y>>16 < maxy));
	}
	
	final void setKind(short kind) 
	{
		this.kind = kind;
	}

	final void setId(int id) 
	{
		this.id = id;
	}
	
	final void setPathId(int pathId) 
	{
		this.pathId = pathId;
	}

	final void setTriggerId(int triggerId) 
	{
		this.triggerId = triggerId;
	}

	final void setStageMask(int stageMask) 
	{
		this.stageMask = stageMask;
	}

	final void setVisible(boolean visible) 
	{
		this.visible = visible;
	}

	final void setSortOffset(int offset)
	{
		this.sortOffset = offset;
		// With offset 8 and y = 100<<16, sortY becomes 108.
		this.sortY = (sortOffset + (y>>16));
	}
	
	public final void setPosition(int x, int y) 
	{
		this.x = x;
		this.y = y;
		this.sortY = (sortOffset + (y>>16));
	}	
	
	public final void setBox(int x, int y, int w, int h)
	{
		boxX = x;
		boxY = y; 
		boxW = w;
		boxH = h;
	}
	
	void setDirection(byte direction) 
	{
		this.direction = direction;
	}
	
	public final boolean isPickup()
	{
		return (kind==-7 || kind==-8 || kind==-9 || kind==-10
			||  kind==-11 || kind==-12);
	}
	
	public final boolean isObjective()
	{
		return (kind==41 || kind==42 || kind==51
			|| kind==43);
	}
	
	public static boolean isCrateKind(final int kind)
	{
		return ((kind==45)
		     || (kind==44) || (kind==47) || (kind==46)
		     || (kind==48) || (kind==49));
	}
	
	public final boolean isMine()
	{
		return (kind==38 || kind==39 || kind==40);
	}
	
	public final boolean isCrate()
	{
		return isCrateKind(kind);
	}
	
	/** A thing the player calls an air strike on (the strike's blast is the only damage it takes). */
	public static boolean isStrikeTargetKind(final int kind)
	{
		return (kind==30 || kind==33 || kind==34 
		      || kind==35);
	}
	
	public final boolean isStrikeTarget()
	{
		return isStrikeTargetKind(kind);
	}

	public final boolean isSpawnPoint()
	{
		return (kind==73);
	}
	
	/** What a destroyed strike target (30, 33) becomes; it stays for the next stages. */
	public static final boolean isWreckKind(final int kind)
	{
		return (kind==-18 || kind==-19);
	}
	
	public static boolean isEnemyKind(final int kind)
	{
		return ((kind==2) || (kind==3) || (kind==4) 
			 || (kind==6) || (kind==5) || (kind==7)
			 || (kind==8) || (kind==9) || (kind==10)
			 || (kind==11) || (kind==12) || (kind==13)
			 || (kind==14) || (kind==36) || (kind==52)
			 || (kind==53) || (kind==54) || (kind==55) 
			 || (kind==56) || (kind==57) || (kind==58) 
			 || (kind==59) || (kind==60) || (kind==61) 
			 || (kind==62) || (kind==63) || (kind==64) 
			 || (kind==65) || (kind==66) || (kind==67)
			 || (kind==68) || (kind==69)
		);
	}
	
	public static boolean isAllyKind(final int kind)
	{
		return ((kind==15) || (kind==74) || (kind==75) 
		     || (kind==16) || (kind==17) || (kind==76) 
		     || (kind==77) || (kind==18) || (kind==19));
	}
		
	/** An unseen unit that brings in soldiers of its own (see ChaserUnit.summonUnit). */
	public static boolean isSummonerKind(final int kind)
	{
		return ((kind==20) || (kind==22) || (kind==21) 
			 || (kind==23) || (kind==24) || (kind==25) 
			 || (kind==26) || (kind==27) || (kind==28) 
			 || (kind==29));
	}
	
	public final boolean isEnemy() 
	{
		return Actor.isEnemyKind(kind);
	}
	
	public final boolean isAlly() 
	{
		return Actor.isAllyKind(kind);
	}
	
	public final boolean isGunner()
	{
		return (kind==13 || kind==14 || kind==12);
	}

	public final boolean isSpecial()
	{
		return (kind==36);
	}
	
	public final boolean isSummoner()
	{
		return isSummonerKind(kind);
	}
	
	public final boolean canFight()
	{
		// True for every enemy kind except 36, and also for kind 50, which is not an enemy kind.
		return (((Actor.isEnemyKind(kind) && !isSpecial()) || kind==50)
			 );
	}
	
	final boolean canSee(Actor other)
	{
		final TileMap map = world.getLevelData().getMap(world.getMapIndex());
	
		// Both endpoints are passed to the map in 16.16, together with the value 4.
		return (map.isLineClear(x, y, other.x, other.y, 4));
	}
	
	final boolean isNear(Actor other, int radius)
	{
		// The radius is also 16.16 and is cut to whole pixels, the same as both positions.
		return TileMap.isWithinRadius(x>>16, y>>16, other.x>>16, other.y>>16, radius>>16);
	}

	final boolean isOnScreen()
	{
		final TileMap map = world.getLevelData().getMap(world.getMapIndex());
		
		final int ax1 = (x>>16) + boxX;
		final int ay1 = (y>>16) + boxY;
		final int ax2 = ax1 + boxW;
		final int ay2 = ay1 + boxH;

		final int vx1 = map.getScrollX()>>16;
		final int vy1 = map.getScrollY()>>16;
		final int vx2 = vx1 + map.getViewWidth();
		final int vy2 = vy1 + map.getViewHeight();

		// Touching edges count as off screen: a box whose right edge equals the view's left edge
		// (ax2 == vx1) returns false.
		if((ax2 <= vx1) || (ax1 >= vx2) || (ay2 <= vy1) || (ay1 >= vy2))
		{
			return false;
		}
		
		return true;
	}
	
	final void faceToward(int toX, int toY)
	{
		// The arguments are the y delta then the x delta, both in 16.16.
		int angle = FixedMath.atan2(toY - y, toX - this.x);
		
		// Negative angles are moved up so that the division below never gets a negative numerator.
		if(angle < 0) angle += 411775;
		
		// maps the angle onto one of eight directions
		int dir = FixedMath.div(angle+25736, 51472);
		
		// The constant added before the division is half the divisor, so the angle rounds to the
		// nearest sector; the integer part is taken with >>16, and &7 wraps sector 8 back to 0.
		setDirection((byte)((dir>>16)&7));
	}
	
	final boolean hitBy(int px, int py, int dx, int dy)
	{
		// The box corner in pixels; px and py are compared in pixels.
		int left = (x>>16) + boxX;
		int top = (y>>16) + boxY;
		
		// The hit test accepts one pixel before the left and top edges and up to boxW and boxH
		// inclusive, so with boxX -4, boxW 8 and pixel x 50, any px from 45 to 54 hits.
		return (((px - left >= -1) && (px - left <= boxW) && (py - top >= -1) && (py - top <= boxH)
			  ));
	}
	
	/** Sheltered from a shot from (fromX, fromY): cover on that line, and a state that keeps to it (the player also while walking). */
	final boolean isInCoverFrom(int fromX, int fromY)
	{
		if(!canAct())
		{
			// An actor that cannot act is only still covered if it is kind 1 and walking; for kind
			// 1 the actor is cast to Player2.
			if(kind!=1) 
				return false;
			if(!((Player2)this).isWalking()) 
				return false;
		}
		// Kind 1 never counts as covered while the world is paused.
		if(kind==1 && world.isPaused()) 
			return false;
		if(!hasCoverFrom(fromX, fromY)) 
			return false;
		return true;
	}
	
	final boolean hasCoverFrom(int fromX, int fromY)
	{
		return hasCover(fromX, fromY, this.x, this.y);
	}
	
	/** Whether a line from (fromX, fromY) meets cover right beside (atX, atY). */
	final boolean hasCover(int fromX, int fromY, int atX, int atY)
	{
		final TileMap map = world.getLevelData().getMap(world.getMapIndex());
		
		int pixelX = atX;
		int pixelY = atY;
		
		pixelX >>= 16;
		pixelY >>= 16;
		
		// Pixels are shifted by 4 to get the tile column and row, so a tile is 16 pixels.
		int cell = map.toIndex(pixelX>>4, pixelY>>4);
	
		// The tile under the actor must not carry flag 0x20.
		if((map.getTileFlags(cell) & 0x20) == 0)
		{
			// Cover needs a neighbouring tile flagged 26; with none there is no cover, whatever
			// the line does.
			if(map.flaggedNeighbourDirectionOfPixel(pixelX, pixelY, 26) == -1) 
			{
				return false;
			}
			// The shot line is traced from the shooter, and the actor is covered only if the point
			// where that trace ends is near its own cell.
			return map.isNearby(cell, map.traceLine(fromX, fromY, atX, atY, 26));
		}
		else return false;
	}
	
	final boolean isNextToCover()
	{
		final TileMap map = world.getLevelData().getMap(world.getMapIndex());
		
		// This is the same neighbour check hasCover makes, but without the shooter's line.
		return ((map.flaggedNeighbourDirectionOfPixel((x>>16), (y>>16), 26)!=-1));
	}

	/** A random value from min to max (both included): the timers' spans. */
	final int jitter(int min, int max)
	{
		return world.getEngine().randomInt(min, max);
	}
}
