package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.sdk.CompactString;
import com.ea.sdk.GameData;
import com.ea.sdk.Renderer;
import com.ea.sdk.ResourceLoader;

public final class BattleScreen {
	public static Formation[][] cellGrid = new Formation[3][];
	public static CompactString font = CompactString.fromString("", 1);

	private static int screenState = 1;
	static int mode = 1;
	static int subMode = 1;
	private static int exitTarget = -1;
	private static int lastCommand = 0;
	private static Image backgroundImage;
	private static Image titleImage;
	private static SpriteSheet hudSprite;
	private static SpriteSheet resolveSprite;
	public static int selectedUnit = 0;
	public static int difficulty2 = 1;
	public static int disabledMask = 0;
	public static int coins = 0;
	private static SpriteSheet[] buttonSprites;
	private static SpriteSheet cursorSprite;
	public static SpriteSheet activeScreen2;
	static boolean initialized = false;
	public static boolean enabled = true;
	static boolean pending = false;
	public static MessageBox currentDialog;
	static Object lock;
	static Object dataHolder;
	static int currentLevel = 0;
	private static byte[] tile_types2;
	private static int bufferPos = 0;
	static long elapsedTime = 0L;
	public static int dirtyFlags;
	public static int bonus = 0;
	public static byte[] commandIds = {1, 2, 3, 4};
	private static int actionCount = 0;
	private static int bonusB = 0;
	public static int actionIndex = 0;
	private static int visibleCommands = 0;
	private static int listX = 0;
	private static int listY = 0;
	private static int listHeight = 0;
	private static SpriteSheet menuA;
	private static SpriteSheet frameSprite;
	private int arcStart = 0;
	private int arcSweep = 0;
	private static short[] layoutA = new short[4];
	static short[] layoutB = new short[4];
	private static short[] altPanelRect = new short[4];
	private static int clickX;
	private static int bottomMessageId;
	static int[] cellCounts = new int[3];
	static boolean effectsActive = false;
	static int pointerStartX;
	static int pointerStartY;
	static int pointerEndX;
	static int pointerEndY;
	static int swapTimer = 0;
	static int pageCount = 0;
	private static SpriteAnimator[] effects2 = new SpriteAnimator[10];
	private static int[] effectX = new int[10];
	private static int[] effectY = new int[10];
	private static int effectCount = 0;
	static short[] tileTypesA;
	static short[] tileTypesB;
	static short[] tileTypesC;
	static byte[][] rawData;
	private static byte cursorStateA = 0;
	static byte cursorStateB = 0;
	static byte cursorStateD;
	private static byte rowCount = 0;
	static int bonusStart = 0;
	static int bonusEnd = 0;
	static int fadeRate = 50;
	static int counter;
	static short angle;
	private static Actor[] actors;
	private static int actorCount = 0;
	private static byte[] animationFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29};
	private static short[] keyCodeMap = {61, 62, 63, 64, 65, 66, 67, 71, 69, 70, 95, 96, 97, 98, 99, 100, 101, 102,
			103, 85, 86, -1, 87, 90, 88, 89, 9, -1, -1, 247};

	private static void paintMenu(Graphics graphics, int frame) {
		if (currentDialog == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(layoutA[0], layoutA[1], layoutA[2], layoutA[3]);
		graphics.setColor(1520716);
		for (int row = 0; row < layoutA[3]; row += 2) {
			graphics.fillRect(layoutA[0], layoutA[1] + row, layoutA[2], 1);
		}
		frameSprite.drawFrame(frame, graphics, layoutA[0] - 5, layoutA[1] - 5);
		graphics.setColor(564651);
		graphics.fillRect(layoutA[0], layoutA[1], 3, layoutA[3]);
		graphics.fillRect(layoutA[0], layoutA[1], layoutA[2], 3);
		graphics.fillRect(layoutA[0], layoutA[1] + layoutA[3] - 3, layoutA[2], 3);
		graphics.fillRect(layoutA[0] + layoutA[2] - 3, layoutA[1], 3, layoutA[3]);
		if (mode == 5) {
			graphics.setColor(16777215);
			graphics.fillRect(layoutB[0] - 5, layoutB[1], 1, layoutB[3]);
			currentDialog.drawSegment(layoutB[0], layoutB[1], 20);
			SpriteSheet btnSprite = null;
			switch (bufferPos + 20) {
				case 20 :
					btnSprite = buttonSprites[10];
					break;
				case 21 :
					btnSprite = buttonSprites[11];
					break;
				case 22 :
					btnSprite = buttonSprites[12];
					break;
				case 23 :
					btnSprite = buttonSprites[4];
					break;
				case 24 :
					btnSprite = buttonSprites[14];
					break;
			}
			if (bufferPos + 20 == 23) {
				SpriteSheet extraSprite = buttonSprites[5];
				extraSprite.currentIndex = 1;
				btnSprite.currentIndex = 1;
				extraSprite.drawFrame(2, graphics, layoutA[0] + layoutB[0] >> 1, layoutA[1] + (layoutA[3] >> 1) - 10);
			}
			btnSprite.drawFrame(2, graphics, layoutA[0] + layoutB[0] >> 1, layoutA[1] + (layoutA[3] >> 1));
			resolveSprite.drawModule(0, graphics, layoutA[0] + 10, altPanelRect[1] + altPanelRect[3] / 4, 0);
			resolveSprite.drawModule(1, graphics, layoutB[0] - 15, altPanelRect[1] + altPanelRect[3] / 4, 0);
		} else if (frame == 0 && exitTarget != 6 && exitTarget != 7) {
			currentDialog.drawSegment(altPanelRect[0], altPanelRect[1], 20);
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(layoutB[0] - 5, layoutB[1], 1, layoutB[3]);
			currentDialog.drawSegment(layoutB[0], layoutB[1], 20);
			if (frame != 1) {
				if (exitTarget == 6) {
					Unit2.baseSheet.drawFrame(0 + commandIds[actionIndex], graphics,
							altPanelRect[0] + (altPanelRect[2] - layoutB[2] - 32 >> 1),
							altPanelRect[1] + (altPanelRect[3] >> 2));
				} else if (exitTarget == 7) {
					menuA.drawFrame(commandIds[actionIndex], graphics,
							altPanelRect[0] + (altPanelRect[2] - layoutB[2] >> 1) - 36,
							altPanelRect[1] + (altPanelRect[3] >> 2));
				}
			}
		}
		if (currentDialog.canAdvance()) {
			resolveSprite.drawModule(3, graphics, layoutB[0] + (layoutB[2] >> 1) - 4, layoutA[1] + layoutA[3], 0);
		}
		if (currentDialog.canRetreat()) {
			resolveSprite.drawModule(2, graphics, layoutB[0] + (layoutB[2] >> 1) - 4, layoutA[1] - 6, 0);
		}
	}

	private static void changePage(int step) {
		// skip pages whose upper bound is zero
		do {
			bufferPos += step;
			if (step > 0 && bufferPos == 5) {
				bufferPos = 0;
			} else if (step < 0 && bufferPos < 0) {
				bufferPos = 4;
			}
		} while (tile_types2[2 * bufferPos + 1] == 0);
		byte lo = tile_types2[2 * bufferPos];
		byte hi = tile_types2[2 * bufferPos + 1];
		CompactString base = Renderer.getString(166 + bufferPos, font);
		CompactString withBar = base.append("||");
		CompactString prefixed = withBar.concat(Renderer.getString(176, font));
		CompactString full;
		if (lo != hi) {
			full = prefixed.append(new StringBuffer().append(": ").append(lo).append("-").append(hi).append("||")
					.toString());
		} else {
			full = prefixed.append(new StringBuffer().append(": ").append(lo).append("||").toString());
		}
		CompactString label = full.concat(Renderer.getString(171 + bufferPos, null));
		currentDialog = new MessageBox(-1, null, label, lock, layoutB[2], layoutB[3]);
	}

	private static void setupList(boolean longList) {
		actionIndex = 0;
		bonusB = 0;
		actionCount = commandIds.length;
		visibleCommands = commandIds.length >= 6 ? 6 : commandIds.length;
		listHeight = 204;
		listY = 38 + (252 - listHeight) / 2;
		listX = longList ? 199 : 5;
	}

	private void paintList(Graphics graphics) {
		graphics.setColor(3637);
		graphics.fillRect(listX, listY - 4, 36, 4);
		graphics.setColor(3637);
		graphics.fillRect(listX, listY + listHeight, 36, 4);
		resolveSprite.drawModule(3, graphics, (listX + 18) - 4, (listY + listHeight) + 5, 0);
		resolveSprite.drawModule(2, graphics, (listX + 18) - 4, (listY - 5) - 6, 0);
		graphics.setColor(208724);
		graphics.fillRect(listX, listY, 36, listHeight);
		Renderer.setFont(lock);
		int rowHeight = 34;
		short[] wrapped = null;
		int textWidth = 0;
		if (keyCodeMap[commandIds[actionIndex]] >= 0 && (textWidth = Renderer.stringWidth(font = Renderer.getString(keyCodeMap[commandIds[actionIndex]], font))) > 79) {
			wrapped = Renderer.wrapText(font, null, 79, (short) 124);
			rowHeight = 34 + Renderer.getLineHeight();
		}
		if (lastCommand == 2) {
			int x = listX;
			int y = listY;
			y += (actionIndex - bonusB) * 34;
			x += 36;
			graphics.setColor(208724);
			graphics.fillRect(x, y, 82, rowHeight);
			menuA.drawFrame(35, graphics, x, y);
			menuA.drawFrame(36, graphics, x, y + rowHeight);
			Renderer.setFont(lock);
			if (commandIds[actionIndex] == 26) {
				Renderer.drawString(Renderer.getString(9, font), x + 4, y + 4, 4);
			} else if (commandIds[actionIndex] != 28) {
				y += 2;
				if (wrapped == null) {
					Renderer.drawString(font, x + 2, y, 4);
				} else {
					Renderer.drawLines(font, wrapped, 1, wrapped[0], x + 2, y, 4);
					y += Renderer.getLineHeight() * (wrapped[0] - 1);
				}
				Unit unit = cellGrid[0][selectedUnit].units[5 - actionIndex - 1];
				int barY = y + (Renderer.getLineHeight() + 2);
				graphics.setColor(65280);
				graphics.fillRect(x + 2, barY, 30 * unit.health / unit.maxHealth, 3);
				graphics.setColor(255);
				graphics.drawRect(x + 2, barY, 30, 3);
				graphics.setColor(65280);
				barY += 4;
				if (unit.rank >= 1) {
					graphics.drawLine((x + 2) + 4, barY, x + 2, barY + 4);
					graphics.drawLine((x + 2) + 4, barY, (x + 2) + 8, barY + 4);
				}
				barY += 2;
				if (unit.rank == 2) {
					graphics.drawLine((x + 2) + 4, barY, x + 2, barY + 4);
					graphics.drawLine((x + 2) + 4, barY, (x + 2) + 8, barY + 4);
				}
			}
			int rowY = listY;
			for (int slot = bonusB; slot < bonusB + visibleCommands; slot++) {
				menuA.drawFrame(animationFrames[commandIds[slot]], graphics, listX, rowY);
				if (slot == actionIndex) {
					if (commandIds[actionIndex] != 28 && commandIds[actionIndex] != 26) {
						menuA.drawFrame(32, graphics, listX, rowY);
					} else {
						menuA.drawFrame(31, graphics, listX, rowY);
					}
				}
				rowY += 34;
			}
		} else {
			if (commandIds[actionIndex] == 3 && canIssue(commandIds[actionIndex])) {
				int centerX = MapCamera.targetX - MapCamera.scrollX + MapCamera.viewX;
				int centerY = MapCamera.targetY - MapCamera.scrollY + MapCamera.viewY;
				// grows the arc to a full circle, then shrinks it from its start
				graphics.setColor(16777215);
				graphics.drawArc(centerX - 50, centerY - 50, 100, 100, arcStart + 2, arcSweep - arcStart);
				if (arcSweep < 360) {
					arcSweep += 20;
				} else {
					arcSweep = 360;
					if (arcStart < 360) {
						arcStart += 20;
					} else {
						arcStart = 0;
						arcSweep = 0;
					}
				}
			}
			int x = listX;
			int y = listY;
			for (int slot = bonusB; slot < bonusB + visibleCommands; slot++) {
				if (slot == actionIndex) {
					graphics.setColor(208724);
					graphics.fillRect(x - 87 + 5, y, 82, rowHeight);
					menuA.drawFrame(37, graphics, x, y);
					menuA.drawFrame(38, graphics, x, y + rowHeight);
				}
				if (!canIssue(commandIds[slot])) {
					menuA.drawFrame(30, graphics, x, y);
					if (slot == actionIndex) {
						menuA.drawFrame(32, graphics, x, y);
						Renderer.drawString(
								Renderer.getString(177, font), x - 2, y + 2, 8);
					}
				} else {
					menuA.drawFrame(animationFrames[commandIds[slot]], graphics, x, y);
					if (slot == actionIndex) {
						menuA.drawFrame(31, graphics, x, y);
					}
					if (slot == actionIndex) {
						switch (commandIds[slot]) {
							case 14 :
								Renderer.drawString(CompactString.fromString(new StringBuffer().append("")
										.append(bonus).toString(), 1), x + 3, y + 1, 4);
								break;
							case 17 :
								Renderer.drawString(CompactString.fromString(new StringBuffer().append("")
										.append(Unit2.tickCounter).toString(), 1), x + 3, y + 1, 4);
								break;
							case 18 :
								Renderer.drawString(CompactString.fromString(new StringBuffer().append("")
										.append(Unit2.frameCounter).toString(), 1), x + 3, y + 1, 4);
						}
						int cost = getCost(commandIds[actionIndex]);
						if (textWidth <= 79) {
							Renderer.drawString(font, x - 2, y + 2, 8);
							if (cost != 0) {
								Renderer.drawString(CompactString.fromString(new StringBuffer()
										.append(cost).append(" $").toString(), 1), x - 2, (y + rowHeight) - 2, 40);
							}
						} else {
							Renderer.drawLines(font, wrapped, 1, wrapped[0], x - 2, y, 8);
							if (cost != 0) {
								Renderer.drawString(CompactString.fromString(new StringBuffer()
										.append(cost).append(" $").toString(), 1), x - 2, y + rowHeight, 40);
							}
						}
					}
				}
				if (slot == actionIndex) {
					menuA.drawFrame(32, graphics, x, y);
				}
				if (commandIds[slot] == angle) {
					setSweepOrigin(x, y, 36, 34);
					drawSweep(graphics, 36, 16742195);
				}
				y += 34;
			}
			for (int fill = bonusB + visibleCommands; fill < 6; fill++) {
				menuA.drawFrame(28, graphics, x, y);
				y += 34;
			}
		}
	}

	private static void paintPopup(Graphics graphics, int index, int limit, boolean drawNow) {
		if (currentDialog == null) {
			return;
		}
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 120, 160, 3);
		} else {
			fillScreen(graphics, 0);
		}
		int titleY = 106;
		if (titleImage != null) {
			graphics.drawImage(titleImage, 120, 53, 17);
			titleY += titleImage.getHeight();
		}
		MessageBox dialog = currentDialog;
		int lineY = titleY;
		MessageBox current = dialog;
		if (dialog.sequenceId >= 0 && current.target != null) {
			CompactString label = Renderer.getString(current.sequenceId, font);
			Renderer.setFont(current.target);
			Renderer.drawString(label, 120, lineY, 17);
		}
		int textY = titleY + 2 * Renderer.getLineHeight();
		Renderer.setFont(dataHolder);
		if (currentDialog.canRetreat()) {
			resolveSprite.drawModule(2, graphics, 115, textY - 6, 0);
		}
		int endY;
		if (!drawNow) {
			endY = textY + currentDialog.drawSegment(index, textY, limit);
		} else {
			endY = textY + currentDialog.draw(graphics, index, textY, limit);
		}
		if (currentDialog.canAdvance()) {
			resolveSprite.drawModule(3, graphics, 117, endY, 0);
		}
	}

	private static void fillScreen(Graphics graphics, int color) {
		Renderer.setClip(graphics, 0, 0, 240, 320);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	private static void paintOverlay(Graphics graphics) {
		if ((screenState == 21 || screenState == 22) && mode != 6 && mode != 7) {
			if ((dirtyFlags & 2) == 0) {
				return;
			}
			drawGradientBand(graphics, 0, 302, 240, 18, 20);
			Renderer.setClip(graphics, 0, 0, 240, 320);
			graphics.setColor(564651);
			graphics.fillRect(0, 300, 240, 2);
		}
		Renderer.setFont(dataHolder);
		if (screenState == 3) {
			if (clickX >= 0) {
				Renderer.drawString(Renderer.getStringFrom(Renderer.getDefaultTable(), clickX, font),
						238, 320, 40);
			}
			if (bottomMessageId >= 0) {
				Renderer.drawString(Renderer.getStringFrom(Renderer.getDefaultTable(), bottomMessageId,
						font), 2, 320, 36);
			}
		} else {
			if (clickX >= 0) {
				Renderer.drawString(Renderer.getString(clickX, font), 238, 320, 40);
			}
			if (bottomMessageId >= 0) {
				Renderer.drawString(Renderer.getString(bottomMessageId, font), 2, 320, 36);
			}
		}
		dirtyFlags &= ~2;
	}

	public static void removeUnit(Formation formation) {
		short side = formation.side;
		int count = cellCounts[side];
		Formation[] slots = cellGrid[side];
		int index;
		for (index = 0; slots[index] != formation
				&& index < count; index++) {
		}
		if (index == count) {
			return;
		}
		for (int u = 0; u < formation.count; u++) {
			disposeActor(formation.units[u]);
			formation.units[u] = null;
		}
		formation.units = null;
		if (side != 0) {
			slots[index] = null;
			for (int u = index; u < count - 1; u++) {
				slots[u] = slots[u + 1];
			}
			cellCounts[side]--;
		} else {
			formation.count = 0;
			slots[index].ready = false;
		}
		updateModeLayout();
	}

	private static void updateTimer(int elapsed) {
		swapTimer -= elapsed;
		if (swapTimer <= -1000) {
			int tmp = pointerEndX;
			pointerEndX = pointerStartX;
			pointerStartX = tmp;
			int tmp2 = pointerEndY;
			pointerEndY = pointerStartY;
			pointerStartY = tmp2;
			swapTimer = 1000;
			pageCount++;
			if (pageCount > 1) {
				effectsActive = false;
				GameData.values[18] = 0;
			}
		}
	}

	static void addEffect(int x, int y, SpriteSheet sprite, byte flag) {
		if (effectCount == 10) {
			return;
		}
		int slot;
		for (slot = 0; slot < 10
				&& effects2[slot] != null; slot++) {
		}
		effectCount++;
		effects2[slot] = new SpriteAnimator(sprite);
		effects2[slot].play(flag, (byte) 0, (byte) 1);
		effectX[slot] = x;
		effectY[slot] = y;
	}

	private static void updateEffects(int elapsed) {
		if (effectCount <= 0) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			if (effects2[i] != null) {
				effects2[i].update(elapsed);
				if (effects2[i].finished) {
					effects2[i] = null;
					effectCount--;
				}
			}
		}
	}

	static void loadBonusTables() {
		try {
			ResourceLoader loader = new ResourceLoader(40);
			cursorStateA = loader.nextByte();
			int sum1 = 0;
			int sum2 = 0;
			int idx;
			for (idx = 0; idx != currentLevel; idx++) {
				sum1 += loader.nextByte();
			}
			rowCount = loader.nextByte();
			idx++;
			for (; idx != cursorStateA; idx++) {
				sum2 += loader.nextByte();
			}
			loader.skip(sum1 * 11);
			rawData = new byte[rowCount][11];
			for (int idx2 = 0; idx2 != rowCount; idx2++) {
				loader.read(rawData[idx2]);
			}
			loader.skip(sum2 * 11);
			tileTypesA = new short[5];
			for (int idx2 = 0; idx2 < 5; idx2++) {
				tileTypesA[idx2] = ResourceLoader.nextShort();
			}
			loader.skip(2 * cursorStateB);
			bonusStart = loader.nextByte();
			bonusEnd = loader.nextByte();
			loader.skip(2 * (3 - cursorStateB - 1));
			tileTypesB = new short[cursorStateD = loader.nextByte()];
			tileTypesC = new short[cursorStateD];
			for (int idx2 = 0; idx2 < cursorStateD; idx2++) {
				tileTypesB[idx2] = ResourceLoader.nextShort();
				tileTypesC[idx2] = ResourceLoader.nextShort();
			}
			GameData.values[19] = rowCount;
			GameData.values[20] = 0;
			fadeRate = 50;
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	public static void centerCamera(int x, int y, boolean snap) {
		MapCamera.moveX = -(MapCamera.scrollX + MapCamera.viewWidth / 2) + x;
		MapCamera.moveY = -(MapCamera.scrollY + MapCamera.viewHeight / 2) + y;
		MapCamera.clampPending();
		if (snap) {
			MapCamera.targetX = x;
			MapCamera.targetY = y;
		}
	}

	private static void resetGame() {
		effectCount = 0;
		for (int i = 0; i < 10; i++) {
			effects2[i] = null;
		}
		actors = new Actor[100];
		actorCount = 0;
		resetAll();
		AiStrategy.reset();
		MapCamera.release();
		Obstacle.tileSheet = null;
		Unit2.baseSheet = null;
		menuA = null;
		buttonSprites = null;
		GameData.release();
		Unit2.weaponSheet = null;
		activeScreen2 = null;
		hudSprite = null;
		frameSprite = null;
		cursorSprite = null;
		Assets.release();
		System.gc();
	}
}
