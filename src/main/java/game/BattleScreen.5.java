package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import unnamed.LevelMaps;
import unnamed.MenuList;
import unnamed.TileMap;

final class BattleScreen extends Scene {
	private byte phase;
	private int elapsed;
	private boolean paused;
	private int tick;
	private int frameTick;
	private LevelMaps levelData;
	private Image image;
	private int bankIndex;
	private int animIndex;
	private int viewLeft;
	private int viewTop;
	private PlayerUnit player;
	private ChaserUnit[] enemies;
	private EnemyUnit[] enemies2;
	private ChaserUnit[] reserveUnits;
	private Actor focus;
	private int spawnX;
	private int spawnY;
	private int spawnIndex;
	private int shakeTimer;
	private int flashTimer;
	private byte direction;
	private int cameraX;
	private int cameraY;
	private int fadeLevel;
	private boolean retarget;
	private int waveCount;
	private int cursorX;
	private int cursorY;
	private int offsetX;
	private int offsetY;
	private byte moveDirection;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private long leftPressTime;
	private long rightPressTime;
	private long upPressTime;
	private long downPressTime;
	private boolean leftDown;
	private boolean rightDown;
	private boolean upDown;
	private boolean downDown;
	private boolean actionPressed;
	private long now;
	private long lastInputTime;
	private int chargeTime;
	private int actionMode;
	private int targetIndex;
	private int pendingAction;
	private boolean actionQueued;
	private boolean debug;
	private int comboStep;
	private int returnScreen;
	private byte pageCursor;
	private byte pageFirst;
	private byte pageCount;
	private byte rowsPerPage;
	private byte[][] pageTexts;
	private byte[][] labelTexts = new byte[7][];
	private byte idleAnim;
	private byte idleFrame;
	private short[] heroFrames;
	private MenuList bgm;
	public int score;
	private int gold;
	public int bonus;
	public int lives;
	private int experience;
	private int elapsedTotal;
	public int coins;
	public int stashedE;
	public int battles;
	private int maxBattles;
	private int winRate;
	private int comboIndex;

	final boolean collidesWithActor(int x, int y, int w, int h) {
		for (int i = 0; i < this.enemies.length; i++) {
			ChaserUnit unit = this.enemies[i];
			if (unit.isAlive() && unit.isActive() && !unit.isDying()
					&& unit.inBounds(x, y, w, h)) {
				return true;
			}
		}
		return false;
	}

	final boolean collidesWithEnemy(int x, int y, int w, int h) {
		for (int i = 0; i < this.enemies2.length; i++) {
			if (this.enemies2[i].isAlive() && this.enemies2[i].isActive()
					&& !this.enemies2[i].isDying()
					&& this.enemies2[i].inBounds(x, y, w, h)) {
				return true;
			}
		}
		return false;
	}


	private void applyCamera() {
		TileMap map = this.levelData.map(this.bankIndex);
		computeCamera();
		map.setViewX(this.cameraX);
		map.setViewY(this.cameraY);
	}

	private void computeCamera() {
		TileMap map = this.levelData.map(this.bankIndex);
		int screenCols = map.viewWidth();
		int screenRows = map.viewHeight();
		Actor anchor = getSelected();
		if ((this.phase == 5) && (this.focus != null)) {
			this.cameraX = (this.focus.getX() - (screenCols << 15));
			this.cameraY = (this.focus.getY() - (screenRows << 15) - (
					this.focus.getLift() << 15));
		} else if ((this.phase != 12) && (this.phase != 13) && (
				this.player.getScroller().origin != 2)) {
			if ((this.player.isBusy()) || (this.player.isLocked())) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (anchor != null) {
				int ax = anchor.getX();
				int ay = anchor.getY();
				int px = this.player.getX();
				int py = this.player.getY();
				this.cameraX = ((px + ax >> 1)
						- (screenCols << 15));
				this.cameraY = ((py + ay >> 1)
						- (screenRows << 15));
			} else if (this.player.getFacing() == 0) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (this.player.getFacing() == 1) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 2) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 3) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows >> 2 << 16));
			} else if (this.player.getFacing() == 4) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- (screenRows << 15));
			} else if (this.player.getFacing() == 5) {
				this.cameraX = (this.player.getX()
						- ((screenCols >> 2) * 3 << 16));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 6) {
				this.cameraX = (this.player.getX()
						- (screenCols << 15));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			} else if (this.player.getFacing() == 7) {
				this.cameraX = (this.player.getX()
						- (screenCols >> 2 << 16));
				this.cameraY = (this.player.getY()
						- ((screenRows >> 2) * 3 << 16));
			}
		} else {
			this.cameraX = (this.cursorX
					- (screenCols << 15));
			this.cameraY = (this.cursorY
					- (screenRows << 15));
			Scroller scr = this.player.getScroller();
			if (scr.origin == 2) {
				this.cameraX += this.offsetX;
				this.cameraY += this.offsetY;
			}
		}
		if ((this.phase != 5) && (this.focus != null)) {
			this.cameraY -= (this.player.getLift() << 15);
		}
		// clamp to the bounds of the current area (11 shorts per area)
		short[] tiles = map.areaBounds();
		int base = this.animIndex * 11;
		if (this.cameraX >> 16 < tiles[base]) {
			this.cameraX = (tiles[base] << 16);
		}
		if (this.cameraY >> 16 < tiles[(base + 1)]) {
			this.cameraY = (tiles[(base + 1)] << 16);
		}
		if (
				(this.cameraX >> 16) + map.viewWidth() > tiles[(base + 2)]) {
			this.cameraX = (tiles[(base + 2)]
					- map.viewWidth() << 16);
		}
		if (
				(this.cameraY >> 16) + map.viewHeight() > tiles[(base + 3)]) {
			this.cameraY = (tiles[(base + 3)]
					- map.viewHeight() << 16);
		}
		if (this.cameraX >> 16 < 0) {
			this.cameraX = 0;
		}
		if (this.cameraY >> 16 < 0) {
			this.cameraY = 0;
		}
		int mapW = map.columns();
		int mapH = map.rows();
		int mapPixW = mapW << 4;
		int mapPixH = mapH << 4;
		if (
				(this.cameraX >> 16) + map.viewWidth() > mapPixW) {
			this.cameraX = (tiles[(base + 2)]
					- mapPixW << 16);
		}
		if (
				(this.cameraY >> 16) + map.viewHeight() > mapPixH) {
			this.cameraY = (tiles[(base + 3)]
					- mapPixH << 16);
		}
	}

	// key sequence that opens the cheat menu
	private static final int[] keyMasks = { 1024, 1024, 4, 16, 128, 4, 64, 128, 64, 8, 2048, 2048 };

	final void onKey(int keyCode, int gameAction) {
		if (this.phase == 11) {
			return;
		}
		if (this.paused) {
			switch (this.idleAnim) {
			case 0:
				if (((keyCode & 0x80000) != 0) || (gameAction == 3)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setMenuState((byte) 5);
				}
				if ((keyCode & 0x2004) != 0) {
					this.engine.clearKeys(8196);
					int len = this.heroFrames.length;
					this.idleFrame = ((byte) ((this.idleFrame + len - 1) % len));
				}
				if ((keyCode & 0x4100) != 0) {
					this.engine.clearKeys(16640);
					int len = this.heroFrames.length;
					this.idleFrame = ((byte) ((this.idleFrame + 1) % len));
				}
				if (
						((keyCode & 0x1020) != 0) || (gameAction == 6)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					switch (this.heroFrames[this.idleFrame]) {
					case 29:
						setMenuState((byte) 1);
						break;
					case 30:
						setMenuState((byte) 2);
						break;
					case 53:
						setMenuState((byte) 5);
						break;
					case 54:
						setMenuState((byte) 3);
						break;
					case 55:
						setMenuState((byte) 4);
						break;
					default:
						return;
					}
					this.engine.sound().play(7);
				}
				break;
			case 1:
			case 2:
				int v0 = this.engine.selectedItem();
				this.engine.handleMenuKey(keyCode, gameAction);
				if (this.engine.selectedItem() == -1) {
					setMenuState((byte) 0);
				} else if (v0 != this.engine.selectedItem()) {
					addFlags((byte) 1);
				}
				break;
			case 3:
			case 4:
				if (((keyCode & 0x80000) != 0) || (gameAction == 10)) {
					this.engine.clearKeys(524288);
					this.engine.playClick();
					setMenuState((byte) 0);
					this.engine.sound().play(7);
				}
				if (gameAction == 9) {
					this.engine.playClick();
					switch (this.idleAnim) {
					case 3:
						setMenuState((byte) 5);
						resetSprites(true, true);
						this.animIndex = 0;
						loadLevel(true);
						this.engine.sound().play(7);
						return;
					case 4:
						setMenuState((byte) 5);
						this.engine.startMode = 1;
						resetPause(0);
						this.engine.sound().play(7);
						return;
					}
					this.engine.sound().play(7);
				}
				break;
			}
			return;
		}
		int n;
		switch (this.phase) {
		case 5:
		case 6:
		case 7:
			return;
		case 13:
		case 3:
		case 12:
			n = 0;
			if (keyCode != 0) {
				if ((keyCode & keyMasks[this.comboIndex]) != 0) {
					this.engine.clearKeys(keyMasks[this.comboIndex]);
					if (
							++this.comboIndex >= 12) {
						this.comboIndex = 0;
						n = 1;
					}
				} else {
					this.comboIndex = 0;
				}
			}
			if (n != 0) {
				setState(15);
				return;
			}
			if ((gameAction != 1) && ((keyCode & 0x80000) == 0)) {
				if (gameAction == 14) {
					this.engine.playClick();
					if (this.phase == 13) {
						leaveEvent();
					} else if (this.phase == 12) {
						leaveDialog();
					}
					break;
				}
				if (gameAction == 13) {
					this.engine.playClick();
					if (!this.player.isAttacking()
							&& (this.player.getAction() != 3)
							&& (this.player.getAction() != 2)
							&& (this.player.getAction() != 4)) {
						this.pendingAction = -1;
						this.actionQueued = false;
						if (this.player.getScroller().origin == 2) {
							this.targetIndex = -1;
							this.retarget = true;
						}
						this.player.cancelMove();
						if (this.player.getScroller().origin == 2) {
							this.player.equip(0);
						}
						addFlags((byte) 56);
					}
					break;
				}
				if (this.player.isLocked()) {
					break;
				}
				if (this.player.isBusy()) {
					break;
				}
				this.now = System.currentTimeMillis();
				this.leftDown = false;
				this.rightDown = false;
				this.upDown = false;
				this.downDown = false;
				this.actionPressed = false;
				this.actionMode = 0;
				if ((this.phase == 12) || (this.phase == 13)) {
					if ((keyCode & 0x1020) != 0) {
						this.actionPressed = true;
						if (this.phase == 12) {
							this.engine.clearKeys(4128);
						}
						return;
					}
				}
				if (!this.player.isAttacking()) {
					if ((this.phase == 3)
							&& (this.now
									- this.lastInputTime > (
									this.player.getScroller()).pageEnd)) {
						if (this.comboStep == -1) {
							n = 0;
							if ((keyCode & 0x1020) == 0) {
								this.comboStep = 0;
							}
						} else if (
								(!canChain())
										&& ((keyCode & 0x1020) == 0)) {
							n = 0;
						} else {
							n = 1;
						}
						if (n != 0) {
							this.actionPressed = true;
							if (
									(this.player.getScroller()).anchor == -1) {
								if (
										this.now
												- this.lastInputTime < (this.player.getScroller()).pageEnd) {
									this.comboStep += 1;
								}
								this.engine.clearKeys(4128);
							} else if (
									this.now
											- this.lastInputTime < 300L) {
								if (this.comboStep == 0) {
									this.comboStep = 1;
								}
							} else {
								this.chargeTime = 0;
								this.comboStep = 3;
							}
						}
					}
				}
				if ((this.player.getAction() != 3)
						&& (this.player.getAction() != 4)
						&& (this.player.getAction() != 2)) {
					if ((keyCode & 0x8092) != 0) {
						this.leftDown = true;
						this.rightDown = false;
						this.actionMode = 1;
						if (
								!this.leftHeld) {
							this.leftPressTime = this.now;
							this.leftHeld = true;
						} else if (this.now
								- this.leftPressTime > 300L) {
							this.actionMode = 2;
						}
					} else {
						if (
								(this.leftHeld)
										&& (this.now
												- this.leftPressTime <= 300L)) {
							this.leftDown = true;
							this.rightDown = false;
							this.actionMode = 3;
						}
						this.leftHeld = false;
					}
					if ((keyCode & 0x10248) != 0) {
						if (
								this.leftDown) {
							this.leftDown = false;
							this.rightDown = false;
						} else {
							this.leftDown = false;
							this.rightDown = true;
							this.actionMode = 1;
							if (
									!this.rightHeld) {
								this.rightPressTime = this.now;
								this.rightHeld = true;
							} else if (this.now
									- this.rightPressTime > 300L) {
								this.actionMode = 2;
							}
						}
					} else {
						if ((this.rightHeld)
								&& (
										this.now
												- this.rightPressTime <= 300L)) {
							this.leftDown = false;
							this.rightDown = true;
							this.actionMode = 3;
						}
						this.rightHeld = false;
					}
					if ((keyCode & 0x200e) != 0) {
						this.upDown = true;
						this.downDown = false;
						this.actionMode = 1;
						if (!this.upHeld) {
							this.upPressTime = this.now;
							this.upHeld = true;
						} else if (this.now
								- this.upPressTime > 300L) {
							this.actionMode = 2;
						}
					} else {
						if ((this.upHeld)
								&& (
										this.now
												- this.upPressTime <= 300L)) {
							this.upDown = true;
							this.downDown = false;
							this.actionMode = 3;
						}
						this.upHeld = false;
					}
					if ((keyCode & 0x4380) != 0) {
						if (this.upDown) {
							this.upDown = false;
							this.downDown = false;
						} else {
							this.upDown = false;
							this.downDown = true;
							this.actionMode = 1;
							if (
									!this.downHeld) {
								this.downPressTime = this.now;
								this.downHeld = true;
							} else if (this.now
									- this.downPressTime > 300L) {
								this.actionMode = 2;
							}
						}
					} else {
						if ((this.downHeld)
								&& (
										this.now
												- this.downPressTime <= 300L)) {
							this.upDown = false;
							this.downDown = true;
							this.actionMode = 3;
						}
						this.downHeld = false;
					}
					if (
							((this.leftDown) && (this.rightDown))
									|| ((this.upDown) && (this.downDown))) {
						this.leftDown = false;
						this.rightDown = false;
						this.upDown = false;
						this.downDown = false;
					}
					int idx = this.leftDown ? 1 : 0;
					if (this.downDown) {
						idx += 2;
					}
					if (this.rightDown) {
						idx += 4;
					}
					if (this.upDown) {
						idx += 8;
					}
					if (idx != 0) {
						this.moveDirection = flagToAnim[idx];
					}
				}
			} else {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				setMenuState((byte) 0);
			}
			break;
		case 1:
			if (((keyCode & 0x8010) != 0) && (this.pageFirst != 0)) {
				this.engine.clearKeys(557072);
				this.engine.playClick();
				this.pageFirst += -1;
				this.pageTexts[2] = Hud.numberText(this.pageFirst + 1);
			}
			if (((keyCode & 0x10040) != 0)
					&& (this.pageFirst < this.pageCount - 1)) {
				this.engine.clearKeys(69728);
				this.engine.playClick();
				this.pageFirst += 1;
				this.pageTexts[2] = Hud.numberText(this.pageFirst + 1);
			}
			if (this.pageCursor == 9) {
				if ((gameAction == 3) || ((keyCode & 0x80000) != 0)) {
					this.engine.sound().stopAll();
					this.engine.clearKeys(524288);
					this.engine.playClick();
					resetPause(0);
				}
				if (
						(gameAction == 2) || ((keyCode & 0x1020) != 0)) {
					this.engine.clearKeys(4128);
					this.engine.playClick();
					this.engine.sound().stopAll();
					this.engine.sound().unload(11);
					loadLevel(false);
				}
			}
			break;
		case 4:
			if (((keyCode & 0x81020) != 0) || (gameAction == 4)) {
				this.engine.playClick();
				this.engine.clearKeys(4128);
				setState(3);
			}
			break;
		case 8:
			if (((keyCode & 0x1020) != 0) || (gameAction == 9)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				this.engine.sound().stop(13);
				this.engine.sound().unload(13);
				resetSprites(false, true);
				loadLevel(true);
			} else if ((gameAction == 10)
					|| ((keyCode & 0x80000) != 0)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				this.engine.sound().stop(13);
				this.engine.sound().unload(13);
				resetPause(0);
			}
			break;
		case 9:
			if ((gameAction == 4) || ((keyCode & 0x81020) != 0)) {
				this.engine.clearKeys(528416);
				this.engine.playClick();
				this.engine.sound().stop(9);
				this.engine.sound().unload(9);
				Hud.scrollPos = 0;
				if (this.engine.levelNumber() == 0) {
					setState(10);
				} else {
					resetPause(0);
				}
			}
			break;
		case 10:
			if ((gameAction == 4) || ((keyCode & 0x81020) != 0)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				resetPause(0);
			}
			break;
		case 15:
			if ((keyCode & 0x81001) != 0) {
				this.engine.clearKeys(528385);
				setState(3);
			}
			if ((keyCode & 0x2) != 0) {
				this.engine.clearKeys(2);
				setState(6);
			}
			if ((keyCode & 0x4) != 0) {
				this.engine.clearKeys(4);
				this.player.applyDamage(this.player.getHealth()
						<< 1, 0, null);
				setState(3);
			}
			if ((keyCode & 0x8) != 0) {
				this.engine.clearKeys(8);
				this.engine.invincible = (!this.engine.invincible);
			}
			if ((keyCode & 0x10) != 0) {
				this.engine.clearKeys(16);
				this.player.addItem(4);
				this.player.addItem(4);
				this.player.addItem(4);
				this.player.addItem(4);
				setState(3);
			}
			if ((keyCode & 0x20) != 0) {
				this.engine.clearKeys(32);
				this.player.addItem(1);
				setState(3);
			}
			if ((keyCode & 0x40) != 0) {
				this.engine.clearKeys(64);
				this.player.addItem(2);
				setState(3);
			}
			if ((keyCode & 0x80) != 0) {
				this.engine.clearKeys(128);
				this.player.addItem(3);
				setState(3);
			}
			if ((keyCode & 0x100) != 0) {
				this.engine.clearKeys(256);
				this.player.addItem(5);
				setState(3);
			}
			if ((keyCode & 0x200) != 0) {
				this.engine.clearKeys(512);
				this.engine.showInfo = (!this.engine.showInfo);
			}
			break;
		case 2:
			if (
					((keyCode & 0x80000) != 0) || (gameAction == 11)) {
				this.engine.clearKeys(524288);
				this.engine.playClick();
				checkLevelEnd();
				return;
			}
			if (
					((keyCode & 0x1020) != 0)
							|| (gameAction == 2)) {
				this.engine.clearKeys(4128);
				this.engine.playClick();
				if (this.bgm.hasSelection()) {
					this.bgm.select(1);
					this.bgm.confirm();
					this.player.equip(
							this.bgm
									.current().getId());
					this.engine.setSoftKeys(11, 0);
					addFlags((byte) 1);
				}
			}
			break;
		}
	}


	private void setState(int newState) {
		if (newState == this.phase) {
			return;
		}
		switch (newState) {
		case 3:
			this.engine.refresh();
			this.engine.setSoftKeys(13, 1);
			addFlags((byte) 1);
			this.direction = Byte.MAX_VALUE;
			if (this.debug) {
				startFadeOut();
			}
			break;
		case 8:
			this.engine.setSoftKeys(10, 9);
			this.engine.sound().stopAll();
			this.engine.sound().load(13, 0);
			this.engine.sound().play(13);
			addFlags((byte) 1);
			break;
		case 9:
			if (this.stashedE + (this.coins << 2) == 0) {
				this.winRate = 100;
			} else {
				this.winRate = 100 * this.stashedE / (this.stashedE
						+ (this.coins << 2));
			}
			this.engine.recordStats(this.gold, this.bonus,
					this.lives,
					this.experience);
			this.engine.layoutText(
					this.winRate,
					this.battles, this.maxBattles);
			int secs = this.elapsedTotal / 1000;
			int mins = secs / 60;
			int secRem = secs % 60;
			this.labelTexts[0] = Hud.numberText(
					this.gold);
			this.labelTexts[1] = Hud.numberText(
					this.engine.highScore());
			this.labelTexts[2] = Hud.numberText(
					this.stashedE);
			this.labelTexts[3] = Hud.numberText(
					this.coins);
			this.labelTexts[4] = Hud.encodeText(
					new StringBuffer().append(this.battles).append("/").append(this.maxBattles)
							.toString());
			this.labelTexts[5] = Hud.encodeText(
					new StringBuffer().append(mins).append(":").append(secRem < 10 ? "0" : "")
							.append(secRem)
							.toString());
			this.labelTexts[6] = Hud.numberText(
					this.winRate);
			this.engine.sound().stopAll();
			this.engine.sound().load(9, 0);
			this.engine.sound().play(9);
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 10:
			this.engine.layoutText(198,
					this.engine.font(2),
					((Displayable) this.engine).getWidth() - 2);
			this.engine.sound().stopAll();
			this.engine.sound().load(12, 0);
			this.engine.sound().play(12);
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 11:
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			this.engine.changeScreen(this.returnScreen);
			break;
		case 14:
			this.engine.saveProgress();
			this.engine.setSoftKeys(11, 0);
			addFlags((byte) 1);
			break;
		case 12:
		case 13:
			this.engine.setSoftKeys(14, 1);
			addFlags((byte) 1);
			break;
		case 2:
			this.engine.setSoftKeys(11, 0);
			addFlags((byte) 1);
			break;
		case 1:
			int txt = levelInfo[this.engine.levelNumber()][4];
			this.engine.layoutText(
					txt,
					this.engine.font(3),
					((Displayable) this.engine).getWidth() - 50);
			this.rowsPerPage = ((byte) ((this.listHeight - 18) / 12));
			this.pageCount = ((byte) ((this.engine.lineCount() - 1)
					/ this.rowsPerPage + 1));
			this.pageFirst = 0;
			this.gridOffset = 0;
			this.pageCursor = 0;
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 4:
			this.engine.setSoftKeys(0, 4);
			addFlags((byte) 1);
			break;
		case 5:
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 6:
			resetFlags();
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
			break;
		case 7:
			this.engine.saveProgress();
			this.engine.setSoftKeys(0, 0);
			addFlags((byte) 1);
		}

		this.phase = ((byte) newState);
		this.elapsed = 0;
		this.engine.refresh();
	}

	// movement direction for each combination of pressed direction flags
	private static final byte[] flagToAnim = { 0, 4, 2, 3, 0, 0, 1,
			1, 6, 5, 6, 5, 7, 7, 7, 7 };
	private int listHeight = ((Displayable) this.engine).getHeight() - 18 - 18 - 31 - 28;

}
