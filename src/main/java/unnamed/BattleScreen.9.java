package unnamed;

import com.ea.sdk.CompactString;
import com.ea.sdk.GfxUtil;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.SoundManager;
import com.ea.sdk.grid;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{

	private static int screenState = 1;

	private static int previousScreenState = 1;

	private static int stage = 0;

	private static int previousStage = 0;

	static int mode = 1;

	static int previousMode = 1;

	private static Image iconImage;

	private static Image secondIconImage;

	public static Unit[][] units = new Unit[3][];

	public static int optionCount = 0;

	public static int selectedOption = 1;

	public static CompactString statusText = CompactString.fromString("", 1);

	private static Dialog[] unitVisuals;

	private static int soundVolume;

	public static boolean enabled = true;

	static boolean paused = false;

	private static boolean needsRedraw = true;

	static Object backgroundSprite;

	static Object foregroundSprite;

	private static Image backgroundImage;

	private static Image foregroundImage;

	private static CircularList eventList;

	static int stepCount = 0;

	private static int modeCursor = 0;

	public static int dirtyFlags;

	static int minimapStartTime = 0;

	public static int credits = 0;

	public static int creditLimit = 10000;

	public static Tile[] tiles;

	public static int scrollY = 0;
	public static int scrollX = 0;

	public static int boardOriginX;

	public static int boardOriginY;

	private static int sweepTick = 0;

	private static int topLeftX = 0;

	private static int topLeftY = 0;

	private static int topRightX = 0;

	private static int topRightY = 0;

	private static int bottomRightX = 0;

	private static int bottomRightY = 0;

	private static int bottomLeftX = 0;

	private static int bottomLeftY = 0;

	private static int panelRows;

	private static int panelTop;

	static int[] unitCounts = new int[3];

	static int actorIndex;

	private static boolean popupOpen = false;

	private static Actor[] actors;

	private static int actorCount = 0;

	private static boolean actorsRemoved = false;

	private static byte[] defaultOptions = { 19, 20, 22 };

	// Marks the four neighbours of a cell: free cells always, blocked cells only when
	// none of their edges crosses an obstacle.
	public static void markNeighbours(int column, int row, Tile markerTile)
	{
		int count = 0;
		for(int k = 0; k < 4; k++)
		{
			int markY = row + PathFinder.DIRECTIONS[k][1];
			int markX = column + PathFinder.DIRECTIONS[k][0];
			int markIndex = markX + markY * 5;
			if(markX < 0 || markX >= 5 || markY < 0 || markY >= 5)
			{
				continue;
			}
			boolean needsUpdate = tiles[markIndex].type == -2;
			boolean needsUpdate1 = false;
			if(tiles[markIndex].type == -3)
			{
				boolean blocked = false;
				int left = boardOriginX + markY * 10 + (markX << 5) - 5;
				int top = boardOriginY + (markY << 5) - markX * 10 - 5;
				int farX = boardOriginX + (markY + 1) * 10 + (markX + 1 << 5);
				int farY = boardOriginY + (markY + 1 << 5) - (markX + 1) * 10 + 10;
				int rightX = left + 32;
				int rightY = top;
				int lowerX = boardOriginX + (markY + 1) * 10 + (markX << 5) + 5;
				int lowerY = boardOriginY + (markY + 1 << 5) - markX * 10 + 5;
				blocked |= MapCamera.traceLine(left, top, rightX, rightY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(left, top, lowerX, lowerY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(farX, farY, rightX, rightY, (byte) 1, PathFinder.terrainCost, false);
				blocked |= MapCamera.traceLine(farX, farY, lowerX, lowerY, (byte) 1, PathFinder.terrainCost, false);
				needsUpdate1 = !blocked;
			}
			if(needsUpdate | needsUpdate1)
			{
				tiles[markIndex] = markerTile;
			}
		}

	}

	private static void clearNeighbourMarks(int column, int row)
	{
		int count = 0;
		for(int k = 0; k < 4; k++)
		{
			int markIndex = column + PathFinder.DIRECTIONS[k][0] + (row + PathFinder.DIRECTIONS[k][1]) * 5;
			if(column + PathFinder.DIRECTIONS[k][0] >= 0
					&& column + PathFinder.DIRECTIONS[k][0] < 5
					&& row + PathFinder.DIRECTIONS[k][1] >= 0
					&& row + PathFinder.DIRECTIONS[k][1] < 5
					&& tiles[markIndex].type == -2)
			{
				tiles[markIndex] = Tile.empty;
			}
		}

	}

	private static void drawMinimap(Graphics graphics)
	{
		if(Tile.frameCount - minimapStartTime >= Tile.minimapDelay)
		{
			GfxUtil.setClip(graphics, 0, 0, 51, 51);
			graphics.setColor(0x444735);
			graphics.fillRect(0, 0, 50, 50);
			graphics.setColor(0);
			graphics.drawRect(0, 0, 50, 50);
			graphics.drawRect(1, 1, 50, 50);
			graphics.setColor(0xff0000);
			if(units != null)
			{
				for(int i = 0; i < unitCounts[1]; i++)
				{
					if(units[1][i].members == null)
					{
						continue;
					}
					BuildAction gameobject[] = units[1][i].members;
					for(int j = 0; j < units[1][i].count; j++)
					{
						graphics.fillRect(1 + gameobject[j].posX * 48 / MapCamera.mapWidth, 1 + gameobject[j].posY * 48 / MapCamera.mapHeight, 2, 2);
					}

				}

				graphics.setColor(65280);
				if(units[0] != null)
				{
					for(int k = 0; k < 2; k++)
					{
						if(units[0][k] == null || !units[0][k].active || units[0][k].members == null)
						{
							continue;
						}
						BuildAction gameobject1[] = units[0][k].members;
						for(int l = 0; l < units[0][k].count; l++)
						{
							graphics.fillRect(1 + gameobject1[l].posX * 48 / MapCamera.mapWidth, 1 + gameobject1[l].posY * 48 / MapCamera.mapHeight, 2, 2);
						}

					}

				}
			}
			for(int index = 0; index < 25; index++)
			{
				if(tiles[index] == null || tiles[index].type < 0)
				{
					continue;
				}
				graphics.fillRect(1 + tiles[index].posX * 48 / MapCamera.mapWidth, 1 + tiles[index].posY * 48 / MapCamera.mapHeight, 3, 3);
			}

		}
	}

	// Draws a running highlight along the edges of the frame set by setSweepOrigin.
	private static void drawSweep(Graphics graphics, int period, int color)
	{
		int phase = sweepTick % period;
		int head[] = {
				topLeftX + ((bottomLeftX - topLeftX) * phase) / period,
				topLeftY + ((bottomLeftY - topLeftY) * phase) / period
		};
		int dx = head[0] - topLeftX;
		int dy = head[1] - topLeftY;
		graphics.setColor(color);
		graphics.setStrokeStyle(0);
		if(period - phase <= 10)
		{
			int tail[] = {
					topLeftX + ((bottomLeftX - topLeftX) * (phase + 10)) / period,
					topLeftY + ((bottomLeftY - topLeftY) * (phase + 10)) / period
			};
			int tailDx = tail[0] - bottomLeftX;
			int tailDy = tail[1] - bottomLeftY;
			graphics.drawLine(bottomLeftX, bottomLeftY, head[0], head[1]);
			graphics.drawLine(bottomLeftX, bottomLeftY, bottomLeftX + tailDy, bottomLeftY - tailDx);
			graphics.drawLine(topRightX, topRightY, bottomRightX - dx, bottomRightY - dy);
			graphics.drawLine(topRightX, topRightY, topRightX - tailDy, topRightY + tailDx);
			graphics.drawLine(topLeftX, topLeftY, topRightX - dy, topRightY + dx);
			graphics.drawLine(topLeftX, topLeftY, topLeftX + tailDx, topLeftY + tailDy);
			graphics.drawLine(bottomRightX, bottomRightY, bottomLeftX + dy, bottomLeftY - dx);
			graphics.drawLine(bottomRightX, bottomRightY, bottomRightX - tailDx, bottomRightY - tailDy);
		} else
		{
			int tail[] = {
					topLeftX + ((bottomLeftX - topLeftX) * (phase + 10)) / period,
					topLeftY + ((bottomLeftY - topLeftY) * (phase + 10)) / period
			};
			int tailDx = tail[0] - topLeftX;
			int tailDy = tail[1] - topLeftY;
			graphics.drawLine(tail[0], tail[1], head[0], head[1]);
			graphics.drawLine(bottomRightX - tailDx, bottomRightY - tailDy, bottomRightX - dx, bottomRightY - dy);
			graphics.drawLine(topRightX - tailDy, topRightY + tailDx, topRightX - dy, topRightY + dx);
			graphics.drawLine(bottomLeftX + tailDy, bottomLeftY - tailDx, bottomLeftX + dy, bottomLeftY - dx);
		}
	}

	// The frame is always 36 by 34 pixels; the size arguments are not used.
	private static void setSweepOrigin(int left, int top, int width, int height)
	{
		topLeftX = left;
		topLeftY = top;
		topRightX = (topLeftX + 36) - 1;
		topRightY = topLeftY + 1;
		bottomRightX = (topLeftX + 36) - 1;
		bottomRightY = (topLeftY + 34) - 1;
		bottomLeftX = topLeftX + 1;
		bottomLeftY = (topLeftY + 34) - 1;
		topLeftX++;
		topLeftY++;
	}

	public static void refreshCursor()
	{
		MapCamera.centerOn(scrollX, scrollY);
	}

	public static void setState(int state)
	{
		switch(state)
		{
		case 3:
			backgroundSprite = GfxUtil.createSprite(backgroundImage, ResourceLoader.loadData(11));
			foregroundSprite = GfxUtil.createSprite(foregroundImage, ResourceLoader.loadData(10));
			break;

		case 4:
			startPlay();
			break;

		case 6:
			prepareBoardStructures();
			prepareBoardSpecials();
			if(iconImage == null)
			{
				iconImage = ResourceLoader.loadImage(44);
			}
			if(secondIconImage == null)
			{
				secondIconImage = ResourceLoader.loadImage(45);
			}
			break;

		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			popupOpen = false;
			break;

		default:
			break;
		}
		needsRedraw = true;
		dirtyFlags |= 1;
		previousScreenState = screenState;
		screenState = state;
		onStateChanged();
	}

	public static void setMode(int newMode)
	{
		previousMode = mode;
		mode = newMode;
		switch(newMode)
		{
		default:
			break;

		case 5:
			modeCursor = -1;
			moveModeCursor(1);
			break;

		case 3:
		case 4:
			dirtyFlags |= 1;
			break;
		}
		updateModeLayout();
	}

	public static void setStage(int newStage)
	{
		needsRedraw = true;
		previousStage = stage;
		stage = newStage;
		updateStageLayout();
	}

	private static void updateStageLayout()
	{
		switch(stage)
		{
		default:
			break;

		case 1:
		case 2:
			panelTop = 7;
			panelRows = 9;
			break;

		case 0:
			panelTop = 16;
			panelRows = 11;
			break;
		}
		dirtyFlags |= 2;
	}

	public static void updateModeLayout()
	{
		switch(mode)
		{
		default:
			break;

		case 1:
			updateStageLayout();
			return;

		case 2:
			if(optionCount > 1)
			{
				panelTop = 15;
			} else
			{
				panelTop = -1;
			}
			panelRows = 11;
			break;
		}
		dirtyFlags |= 2;
	}

	public static void addTileScore(Tile tile, int amount)
	{
		if(tile.locked != 0)
		{
			return;
		}
		switch(tile.type)
		{
		default:
			break;

		case 0:
			grid.counters[4] += amount;
			break;

		case 1:
			grid.counters[5] += amount;
			break;

		case 3:
			grid.counters[7] += amount;
			break;

		case 2:
			grid.counters[6] += amount;
			break;

		case 5:
			grid.counters[9] += amount;
			break;

		case 4:
			grid.counters[8] += amount;
			break;

		case 6:
			grid.counters[10] += amount;
			break;

		case 7:
			grid.counters[11] += amount;
			break;

		case 8:
			grid.counters[12] += amount;
			break;

		case 9:
			grid.counters[13] += amount;
			break;
		}
		grid.counters[1] += amount;
	}

	public static void buildOptions(Tile tile)
	{
		byte options[];
		switch(tile.type)
		{
		case 0:
			(options = new byte[2])[0] = 20;
			options[1] = 22;
			break;

		case 2:
			(options = new byte[6])[0] = 10;
			options[1] = 11;
			options[2] = 12;
			options[3] = 19;
			options[4] = 20;
			options[5] = 22;
			break;

		case 5:
			(options = new byte[7])[0] = 13;
			options[1] = 14;
			options[2] = 15;
			options[3] = 16;
			options[4] = 19;
			options[5] = 20;
			options[6] = 22;
			break;

		case 6:
			options = new byte[4];
			options[0] = 19;
			options[1] = 20;
			options[2] = 22;
			options[3] = 29;
			(new StringBuffer()).append("option_list.length ").append(options.length).toString();
			break;

		case 7:
			(options = new byte[5])[0] = 17;
			options[1] = 18;
			options[2] = 19;
			options[3] = 20;
			options[4] = 22;
			break;

		case 8:
			int i = 0;
			options = new byte[3 + Tile.hasSide + Tile.hasFront + Tile.hasBack];
			if(Tile.hasFront == 1)
			{
				i++;
				options[0] = 24;
			}
			if(Tile.hasBack == 1)
			{
				options[i++] = 25;
			}
			if(Tile.hasSide == 1)
			{
				options[i++] = 23;
			}
			options[i++] = 19;
			options[i++] = 20;
			options[i] = 22;
			break;

		case 9:
			(options = new byte[3])[0] = 19;
			options[1] = 20;
			options[2] = 22;
			break;

		default:
			options = defaultOptions;
			break;
		}
		tile.options = options;
	}

	public static void initUnit(BuildAction action)
	{
		switch(action.kind)
		{
		default:
			break;

		case 10:
			action.moveSpeed = 100;
			action.maxHealth = 100;
			action.health = 100;
			action.sprite = unitVisuals[0];
			action.cooldown = 60;
			action.price = 10;
			action.armor = 1;
			action.range = 60;
			break;

		case 11:
			action.moveSpeed = 100;
			action.maxHealth = 75;
			action.health = 75;
			action.sprite = unitVisuals[0];
			action.cooldown = 60;
			action.price = 15;
			action.armor = 6;
			action.range = 70;
			break;

		case 12:
			action.moveSpeed = 100;
			action.maxHealth = 125;
			action.health = 125;
			action.sprite = unitVisuals[2];
			action.cooldown = 60;
			action.price = 10;
			action.armor = 6;
			action.range = 60;
			break;

		case 13:
			action.moveSpeed = 71;
			action.maxHealth = 300;
			action.health = 300;
			action.sprite = unitVisuals[3];
			action.price = 12;
			action.armor = 8;
			action.range = 75;
			break;

		case 15:
			action.moveSpeed = 71;
			action.maxHealth = 500;
			action.health = 500;
			action.sprite = unitVisuals[4];
			action.secondarySprite = unitVisuals[5];
			action.price = 15;
			action.armor = 10;
			action.range = 60;
			break;

		case 16:
			action.moveSpeed = 125;
			action.maxHealth = 700;
			action.health = 700;
			action.sprite = unitVisuals[6];
			action.secondarySprite = unitVisuals[7];
			action.price = 20;
			action.armor = 12;
			action.range = 50;
			break;

		case 20:
			action.moveSpeed = 100;
			action.maxHealth = 100;
			action.health = 100;
			action.sprite = unitVisuals[10];
			action.cooldown = 60;
			action.price = 10;
			action.armor = 0;
			action.range = 60;
			break;

		case 21:
			action.cooldown = 60;
			action.moveSpeed = 100;
			action.maxHealth = 75;
			action.health = 75;
			action.sprite = unitVisuals[11];
			action.price = 15;
			action.armor = 5;
			action.range = 70;
			break;

		case 22:
			action.moveSpeed = 100;
			action.maxHealth = 100;
			action.health = 100;
			action.sprite = unitVisuals[12];
			action.cooldown = 60;
			action.price = 15;
			action.armor = 0;
			action.range = 80;
			break;

		case 23:
			action.moveSpeed = 71;
			action.maxHealth = 500;
			action.health = 500;
			action.sprite = unitVisuals[4];
			action.secondarySprite = unitVisuals[5];
			action.price = 16;
			action.armor = 10;
			action.range = 60;
			action.ability = 1;
			action.abilityLevel = 1;
			break;

		case 24:
			action.moveSpeed = 71;
			action.maxHealth = 200;
			action.health = 200;
			action.sprite = unitVisuals[14];
			action.price = 13;
			action.armor = 8;
			action.range = 75;
			break;
		}
	}

	// Appends the actor and bubbles it down so the list stays sorted by priority.
	public static void addEvent(Actor event)
	{
		actors[actorCount++] = event;
		for(int i = actorCount - 1; i > 0; i--)
		{
			if(actors[i - 1] != null && actors[i].priority >= actors[i - 1].priority)
			{
				break;
			}
			Actor swapped = actors[i];
			actors[i] = actors[i - 1];
			actors[i - 1] = swapped;
		}

	}

	public static void removeEvent(Actor event)
	{
		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] == event)
			{
				actors[i] = null;
				break;
			}
		}

		actorsRemoved = true;
	}

	private static void setSoundVolume(int volume)
	{
		soundVolume = volume;
		SoundManager.setEnabled(volume > 0);
		SoundManager.enableLooping(-1);
		if(screenState == 22)
		{
			if(mode == 1)
			{
				SoundManager.play(42);
			} else
			{
				SoundManager.play(41);
			}
		} else
		{
			SoundManager.play(43);
		}
		try
		{
			Thread.sleep(500L);
		}
		catch(Exception exception) { }
	}

	static Image getIcon()
	{
		return iconImage;
	}

	static void drawBaseLayer(Graphics graphics, int layer)
	{
		drawLayer(graphics, 0);
	}

}
