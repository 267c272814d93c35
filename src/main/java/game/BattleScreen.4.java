package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.AnimationPlayer;
import unnamed.FixedMath;
import unnamed.ResourceManager;
import unnamed.Sequencer;
import unnamed.ShapeSet;
import unnamed.SpriteTable;
import unnamed.Tables;
import unnamed.TileMap;

final class BattleScreen extends Scene
{

	private short[] attrTable;
	private byte phase;
	private int elapsed;
	private boolean paused;
	private int frameCount;
	private int frameTime;
	private ShapeSet shapes;
	private SpriteTable spriteTable;
	private Image background;
	private int cameraOriginX;
	private int cameraOriginY;
	private int viewWidth;
	private int cameraX3;
	private int cursorY2;
	private int viewHeight;
	private Player2 player;
	private ChaserUnit[] units;
	private Actor2[] objects;
	private ChaserUnit[] extraUnits;
	private Actor[] visibleActors;
	private Actor[] allActors;
	private Actor[] actorBuffer;
	private Actor focus;
	private int holdFrames;
	private int countA;
	private int bossCount;
	private boolean flagA;
	private int bounceCount;
	private int bounceOffset;
	private byte direction;
	private int cameraX;
	private int cameraY;
	private int velocityX;
	private int velocityY;
	private int lastVelX;
	private int lastVelY;
	private boolean flagB;
	private boolean confirmArmed;
	private int cameraY2;
	private int scale;
	private int cursorX;
	private int cursorY;
	private int altTargetX;
	private int altTargetY;
	private int hitX;
	private int cooldown;
	private int offsetX;
	private int offsetY;
	private int[] lineBuffer;
	private int flagCount;
	private int[] gridCells;
	private int gridCount;
	private Image[] images;
	private int arcCount;
	private int[] decorList;
	private Image overlayImage;
	private byte animIndex;
	private boolean actionPressed;
	private long now;
	private long lastInputTime;
	private int chargeTime;
	private int actionMode;
	private int hoverIndex;
	private int lastCap;
	private int currentCap;
	private boolean targetLocked;
	private AnimationPlayer cursorAnim;
	private AnimationPlayer markerAnim;
	private boolean debug;
	private int touchStartX;
	private int touchStartY;
	private int touchEndX;
	private int touchEndY;
	private int hitTimer;
	private int blockTimer;
	private int dirty;
	private int bonusA;
	private int bonusB;
	private int multiplier;
	private int currentMode;
	private int multiplierIcon;
	private int cooldownIconIndex;
	private int pickupX;
	private int pickupY;
	private int chainId;
	private int comboStep;
	private int bankIndex;
	private byte pageCursor;
	private int loadIndex;
	private byte idleAnim;
	private byte idleFrame;
	private short[] heroFrames;
	private boolean achievedA;
	private boolean achievedB;
	private boolean achievedC;
	private boolean achievedD;
	private boolean achievedE;
	private boolean achievedF;
	private Sequencer bgm;
	private int fuseA;
	private int dragX;
	private int bossTimer;
	private int cameraTargetX;
	private int cameraTargetY;
	private int clearColor;
	public int cursorType;
	private boolean cameraClamped;
	private int strikeX;
	private int strikeY;
	private AnimationPlayer aimAnim;
	private Actor grabbed;
	private int countdown;
	private int ammoLimit;
	private int attackCooldown;
	private Actor drag;
	private int dragId;
	private int dragAngle;
	public int shotsFired;
	public int hits;
	private int experience;
	private int playTime;
	public int kills;
	private int comboIndex;

	/** Fixed-point (x, y) offsets for each of the eight facing directions. */
	private final static int[] DIRECTION_OFFSETS = { 131072, 0, 98304, 98304, 0, 131072, -98304, 98304, -131072, 0, -98304, -98304, 0, -131072, 98304, -98304 };

	/** Animations of the dragged actor, indexed by aim sector. */
	private final static int[] DRAG_ANIMATIONS = { 526, 527, 529, 530, 528, 531, 532, 534, 533 };

    final void update(final int i) {
        try {
            if (!this.paused && this.phase != 11) {
                this.elapsed += i;
                if (this.debug) {
                    this.advanceFade(i);
                }
                this.shapes.resetAll(i);
                if (this.phase == 1) {
                    if (!this.engine.getAudio().isPlaying(11)) {
                        this.engine.getAudio().play(11);
                    }
                    System.gc();
                    switch (this.pageCursor) {
                        case 0: {
                            this.cameraOriginX = -1;
                            this.cameraOriginY = 0;
                            this.cameraX3 = -1;
                            this.cursorY2 = -1;
                            this.cameraY2 = 0;
                            this.scale = 0;
                            this.cursorX = 0;
                            this.cursorY = 0;
                            this.altTargetX = 0;
                            this.altTargetY = 0;
                            this.hitX = 0;
                            this.cooldown = 0;
                            this.offsetX = 0;
                            this.offsetY = 0;
                            this.hoverIndex = -1;
                            this.comboStep = 0;
                            this.bankIndex = -1;
                            this.idleAnim = 5;
                            this.idleFrame = 0;
                            this.decorList = new int[96];
                            this.lineBuffer = new int[40];
                            this.flagCount = 0;
                            this.gridCells = new int[24];
                            this.images = new Image[2];
                            this.arcCount = 0;
                            this.chainId = -1;
                            this.direction = 1;
                            this.bgm = null;
                            this.fuseA = -1;
                            this.dragX = -1;
                            this.bossTimer = -1;
                            this.cameraTargetX = 0;
                            this.cameraTargetY = 0;
                            this.clearColor = 0;
                            this.cursorType = -1;
                            this.countdown = -1;
                            this.ammoLimit = -1;
                            this.attackCooldown = -1;
                            this.cameraClamped = false;
                            this.focus = null;
                            this.countA = 0;
                            this.bossCount = 0;
                            this.cooldownIconIndex = -1;
                            this.bonusB = -1;
                            this.bonusA = -1;
                            this.grabbed = null;
                            this.achievedA = false;
                            this.achievedB = false;
                            this.achievedC = false;
                            this.achievedD = false;
                            this.achievedE = false;
                            this.achievedF = false;
                            this.multiplier = 0;
                            this.currentMode = 0;
                            this.multiplierIcon = -1;
                            this.comboIndex = 0;
                            this.player = new Player2();
                            this.player.init(this);
                            this.heroFrames = new short[5];
                            this.heroFrames[0] = 53;
                            this.heroFrames[1] = 54;
                            this.heroFrames[2] = 29;
                            this.heroFrames[3] = 30;
                            this.heroFrames[4] = 55;
                            try {
                                final InputStream stream = this.engine.getResources().openStream(11);
                                final DataInputStream dataInputStream = new DataInputStream(stream);
                                final short count = dataInputStream.readShort();
                                this.attrTable = new short[count * 33];
                                int base = 0;
                                for (int entry = 0; entry != count; ++entry) {
                                    int column = 0;
                                    this.attrTable[base] = Tables.cycleOrder[dataInputStream.readShort()];
                                    column++;
                                    for (; column < 31; column++) {
                                        this.attrTable[base + column] = dataInputStream.readShort();
                                    }
                                    this.attrTable[base + column] = Tables.offsetTable[dataInputStream.readShort()];
                                    this.attrTable[base + column + 1] = Tables.stepTable[dataInputStream.readShort()];
                                    base += 33;
                                }
                            }
                            catch (IOException ex) {}
                            final ChaserUnit[] units = new ChaserUnit[30];
                            for (int j = 0; j < units.length; ++j) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.init(this);
                                units[j] = unit;
                            }
                            this.units = units;
                            final Actor2[] objects = new Actor2[70];
                            for (int k = 0; k < objects.length; ++k) {
                                final Actor2 object = new Actor2();
                                object.init(this);
                                objects[k] = object;
                            }
                            this.objects = objects;
                            final ChaserUnit[] extraUnits = new ChaserUnit[10];
                            for (int l = 0; l < extraUnits.length; ++l) {
                                final ChaserUnit unit = new ChaserUnit();
                                unit.init(this);
                                extraUnits[l] = unit;
                            }
                            this.extraUnits = extraUnits;
                            final Actor[] allActors = new Actor[101];
                            int slot = 0;
                            allActors[0] = this.player;
                            for (int u = 0; u < this.units.length; ++u) {
                                allActors[++slot] = this.units[u];
                            }
                            for (int o = 0; o < this.objects.length; ++o) {
                                allActors[++slot] = this.objects[o];
                            }
                            this.allActors = allActors;
                            this.visibleActors = new Actor[110];
                            this.actorBuffer = new Actor[20];
                            this.countA = 0;
                            this.flagA = false;
                            this.hitTimer = -1;
                            this.blockTimer = -1;
                            this.dirty = -1;
                            this.targetLocked = false;
                            this.cameraX = 0;
                            this.cameraY = 0;
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.lastVelX = 0;
                            this.lastVelY = 0;
                            this.flagB = true;
                            this.confirmArmed = false;
                            this.touchStartY = -1;
                            this.touchEndY = -1;
                            this.touchEndX = -1;
                            this.touchStartX = -1;
                            this.debug = false;
                            this.progress = 0;
                            this.pageCursor = 1;
                            return;
                        }
                        case 1: {
                            this.spriteTable.clear();
                            this.overlayImage = null;
                            this.images[0] = null;
                            this.images[1] = null;
                            this.loadIndex = 0;
                            this.progress = 5;
                            this.pageCursor = 2;
                            return;
                        }
                        case 2: {
                            this.pageCursor = 3;
                            this.progress++;
                            return;
                        }
                        case 3: {
                            this.background = ResourceManager.loadImage(levelData[this.engine.getLevel()][1]);
                            this.progress = 15;
                            this.pageCursor = 4;
                            return;
                        }
                        case 4: {
                            this.cameraOriginX = this.engine.getMapLoader().load(levelData[this.engine.getLevel()][2], this.background);
                            this.progress = 20;
                            this.pageCursor = 5;
                            return;
                        }
                        case 5: {
                            // one image per frame, so the progress bar keeps moving
                            int loaded = 0;
                            while (loaded < 1 && this.loadIndex < this.engine.imageCount) {
                                final int entry = this.loadIndex << 1;
                                final int imageId = ResourceIndex.entries[entry];
                                if ((ResourceIndex.entries[entry + 1] & levelData[this.engine.getLevel()][8]) != 0) {
                                    this.shapes.acquireImage(this.engine.getResources(), imageId);
                                    ++loaded;
                                }
                                ++this.loadIndex;
                                this.progress = 20 + 75 * this.loadIndex / this.engine.imageCount;
                            }
                            if (this.loadIndex >= this.engine.imageCount) {
                                this.shapes.spawnSprite(36, true, true);
                                this.shapes.spawnSprite(37, true, true);
                                this.shapes.spawnSprite(28, true, true);
                                this.shapes.spawnSprite(29, true, true);
                                this.shapes.spawnSprite(42, true, true);
                                this.shapes.spawnSprite(43, true, true);
                                this.shapes.spawnSprite(39, true, true);
                                this.shapes.spawnSprite(40, true, true);
                                this.shapes.spawnSprite(33, true, true);
                                this.shapes.spawnSprite(34, true, true);
                                this.shapes.spawnSprite(454, true, true);
                                this.cursorAnim = this.shapes.newSprite();
                                this.markerAnim = this.shapes.newSprite();
                                this.aimAnim = this.shapes.newSprite();
                                this.pageCursor = 6;
                                return;
                            }
                            return;
                        }
                        case 6: {
                            this.overlayImage = ResourceManager.loadImage(5);
                            this.progress = 98;
                            this.pageCursor = 7;
                            return;
                        }
                        case 7: {
                            this.images[0] = ResourceManager.loadImage(2);
                            this.progress = 99;
                            this.pageCursor = 8;
                            return;
                        }
                        case 8: {
                            this.setupLevel();
                            this.progress = 100;
                            this.pageCursor = 9;
                            this.engine.setSoftKeys(3, 2);
                            this.addFlags((byte)1);
                            return;
                        }
                        default:
                            return;
                    }
                }
                if (this.phase == 2) {
                    this.updateMenu(i);
                    return;
                }
                if (this.phase == 14) {
                    if (this.engine.isAnyKeyPressed()) {
                        this.checkMissionEnd();
                        return;
                    }
                    this.updateMenu(i);
                    return;
                }
                if (this.phase != 3 && this.phase != 6 && this.phase != 7 && this.phase != 5 && this.phase != 12 && this.phase != 13) {
                    return;
                }
                if (this.debug) {
                    this.advanceFade(i);
                }
                this.playTime += i;
                if (this.phase != 7) {
                    int acceleration = 327;
                    int startSpeed = 1441;
                    int maxSpeed = 11534;
                    if (this.phase == 5) {
                        acceleration = 3276;
                        startSpeed = 6553;
                        maxSpeed = 20971;
                    }
                    else if (this.confirmArmed) {
                        acceleration = 3276;
                        startSpeed = 1441;
                        maxSpeed = 20971;
                    }
                    final TileMap map = this.spriteTable.get(this.cameraOriginX);
                    map.setScrollX(map.getScrollX() - this.bounceOffset);
                    final int scrollX = map.getScrollX();
                    final int scrollY = map.getScrollY();
                    this.updateCameraTarget();
                    final int[] heading = { 0, 0 };
                    if (scrollX < this.cameraX) {
                        heading[0] = 1;
                    }
                    else if (scrollX > this.cameraX) {
                        heading[0] = -1;
                    }
                    if (scrollY < this.cameraY) {
                        heading[1] = 1;
                    }
                    else if (scrollY > this.cameraY) {
                        heading[1] = -1;
                    }
                    if (heading[0] > 0 && this.lastVelX > 0) {
                        this.velocityX += acceleration;
                    }
                    else if (heading[0] > 0 && this.lastVelX <= 0) {
                        this.velocityX = startSpeed;
                    }
                    else if (heading[0] < 0 && this.lastVelX < 0) {
                        this.velocityX -= acceleration;
                    }
                    else if (heading[0] < 0 && this.lastVelX >= 0) {
                        this.velocityX = -startSpeed;
                    }
                    else if (heading[0] == 0 && this.lastVelX > 0) {
                        this.velocityX = -startSpeed;
                    }
                    else if (heading[0] == 0 && this.lastVelX < 0) {
                        this.velocityX = startSpeed;
                    }
                    if (this.velocityX < -maxSpeed) {
                        this.velocityX = -maxSpeed;
                    }
                    if (this.velocityX > maxSpeed) {
                        this.velocityX = maxSpeed;
                    }
                    if (heading[1] > 0 && this.lastVelY > 0) {
                        this.velocityY += acceleration;
                    }
                    else if (heading[1] > 0 && this.lastVelY <= 0) {
                        this.velocityY = startSpeed;
                    }
                    else if (heading[1] < 0 && this.lastVelY < 0) {
                        this.velocityY -= acceleration;
                    }
                    else if (heading[1] < 0 && this.lastVelY >= 0) {
                        this.velocityY = -startSpeed;
                    }
                    else if (heading[1] == 0 && this.lastVelY > 0) {
                        this.velocityY = -startSpeed;
                    }
                    else if (heading[1] == 0 && this.lastVelY < 0) {
                        this.velocityY = startSpeed;
                    }
                    if (this.velocityY < -maxSpeed) {
                        this.velocityY = -maxSpeed;
                    }
                    if (this.velocityY > maxSpeed) {
                        this.velocityY = maxSpeed;
                    }
                    map.setScrollX(map.getScrollX() + this.velocityX * i);
                    map.setScrollY(map.getScrollY() + this.velocityY * i);
                    final int newScrollX = map.getScrollX();
                    final int newScrollY = map.getScrollY();
                    boolean arrivedX;
                    if ((this.velocityX > 0 && newScrollX > this.cameraX) || (this.velocityX < 0 && newScrollX < this.cameraX)) {
                        arrivedX = true;
                        map.setScrollX(this.cameraX);
                    }
                    else {
                        arrivedX = newScrollX == this.cameraX;
                    }
                    boolean arrivedY;
                    if ((this.velocityY > 0 && newScrollY > this.cameraY) || (this.velocityY < 0 && newScrollY < this.cameraY)) {
                        arrivedY = true;
                        map.setScrollY(this.cameraY);
                    }
                    else {
                        arrivedY = newScrollY == this.cameraY;
                    }
                    this.lastVelX = this.velocityX;
                    this.lastVelY = this.velocityY;
                    this.flagB = (arrivedX && arrivedY);
                    if (this.flagB && this.confirmArmed) {
                        this.confirmArmed = false;
                    }
                    if (this.bounceCount > 0) {
                        // alternate the shake direction every frame while it fades out
                        this.bounceOffset = ((((this.bounceCount & 0x1) == 0x1) ? this.bounceCount : (-this.bounceCount)) << 16);
                        map.setScrollX(map.getScrollX() + this.bounceOffset);
                        --this.bounceCount;
                    }
                    else {
                        this.bounceOffset = 0;
                        this.bounceCount = 0;
                    }
                }
                if (this.phase == 5) {
                    if (!this.flagB) {
                        return;
                    }
                    if (this.focus == null) {
                        this.startFadeOut();
                        this.setState(this.holdFrames);
                    }
                }
                else {
                    for (int n17 = 0; n17 < this.extraUnits.length; ++n17) {
                        if (this.extraUnits[n17].isActive()) {
                            this.extraUnits[n17].updateUnit(i);
                        }
                    }
                    if (this.phase == 13) {
                        final Player2 player = this.player;
                        final Actor drag = this.drag;
                        if (!player.isDying() && !player.isDead()) {
                            if (this.dragId < 0) {
                                int bestDistance = Integer.MAX_VALUE;
                                int bestIndex = -1;
                                final int startX = this.player.getX();
                                final int startY = this.player.getY();
                                final int endX = this.cursorX;
                                final int endY = this.cursorY;
                                boolean missed = true;
                                if (!this.engine.getAudio().isPlaying(2)) {
                                    this.engine.getAudio().play(2);
                                }
                                for (int n19 = 0; n19 < this.visibleActors.length; ++n19) {
                                    final Actor actor = this.visibleActors[n19];
                                    if (actor != null && actor.isActive() && !actor.isDying() && !actor.isDead() && actor.isTargetable() && actor.getType() != -3) {
                                        final int left = actor.getX() + (actor.getBoundsX() << 16);
                                        final int right = left + (actor.getWidth() << 16);
                                        final int top = actor.getY() + (actor.getBoundsY() << 16);
                                        final int bottom = top + (actor.getHeight() << 16);
                                        boolean hit = false;
                                        // outcodes of both line ends against the actor's box
                                        byte startCode = 0;
                                        byte endCode = 0;
                                        if (startX < left) {
                                            startCode = 1;
                                        }
                                        else if (right < startX) {
                                            startCode = 2;
                                        }
                                        if (startY < top) {
                                            startCode += 4;
                                        }
                                        else if (bottom < startY) {
                                            startCode += 8;
                                        }
                                        if (endX < left) {
                                            endCode = 1;
                                        }
                                        else if (right < endX) {
                                            endCode = 2;
                                        }
                                        if (endY < top) {
                                            endCode += 4;
                                        }
                                        else if (bottom < endY) {
                                            endCode += 8;
                                        }
                                        if ((startCode | endCode) == 0x0) {
                                            hit = true;
                                        }
                                        if (startCode != endCode) {
                                            if ((startCode & 0xC) == (endCode & 0xC)) {
                                                if ((startCode & 0xC) != 0x0) {
                                                    continue;
                                                }
                                                hit = true;
                                            }
                                            if ((startCode & 0x3) == (endCode & 0x3)) {
                                                if ((startCode & 0x3) != 0x0) {
                                                    continue;
                                                }
                                                hit = true;
                                            }
                                            if (!hit) {
                                                if (startX == endX) {
                                                    if (startX < left || right < startX || (startY < top && endY < top) || (bottom < startY && bottom < endY)) {
                                                        continue;
                                                    }
                                                    hit = true;
                                                }
                                                final int slope = FixedMath.div(endY - startY, endX - startX);
                                                final int intercept = startY - FixedMath.mul(slope, startX);
                                                if ((startCode & 0x3) == 0x1 || (endCode & 0x3) == 0x1) {
                                                    final int crossY = FixedMath.mul(slope, left) + intercept;
                                                    if (top < crossY && crossY < bottom) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0x3) == 0x2 || (endCode & 0x3) == 0x2) {
                                                    final int crossY = FixedMath.mul(slope, right) + intercept;
                                                    if (top < crossY && crossY < bottom) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0xC) == 0x4 || (endCode & 0xC) == 0x4) {
                                                    final int crossX = FixedMath.div(top - intercept, slope);
                                                    if (left < crossX && crossX < right) {
                                                        hit = true;
                                                    }
                                                }
                                                if ((startCode & 0xC) == 0x8 || (endCode & 0xC) == 0x8) {
                                                    final int crossX = FixedMath.div(bottom - intercept, slope);
                                                    if (left < crossX && crossX < right) {
                                                        hit = true;
                                                    }
                                                }
                                            }
                                            if (hit) {
                                                final int dx = startX - actor.getX() >> 16;
                                                final int dy = startY - actor.getY() >> 16;
                                                final int distance = dx * dx + dy * dy;
                                                if (distance < bestDistance) {
                                                    bestIndex = n19;
                                                    bestDistance = distance;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestIndex >= 0) {
                                    this.attackTarget(this.visibleActors[bestIndex], 100);
                                    missed = false;
                                }
                                if (missed) {
                                    this.spawnEnemy(-1, endX + this.engine.random(0, 16), endY + this.engine.random(0, 16));
                                    this.addQuad(startX, startY, endX, endY);
                                }
                                this.dragId = 100;
                            }
                            else {
                                this.dragId -= i;
                            }

                            final int animation = drag.getSprite().getAnimation();
                            final int frame = drag.getSprite().getFrame();
                            if (this.shapes.getAttachCount(animation, frame) != 0) {
                                final int attachX = this.shapes.getAttachX(animation, frame, 0);
                                final int attachY = this.shapes.getAttachY(animation, frame, 0);
                                this.addTriangle((drag.getX() >> 16) + attachX, (drag.getY() >> 16) + attachY, 0);
                            }
                            if (this.moveCamera(i, true)) {
                                final int maxAngle = this.dragAngle + 51472;
                                final int minAngle = this.dragAngle - 51472;
                                if (this.cameraY2 > maxAngle) {
                                    this.cameraY2 = maxAngle;
                                }
                                else if (this.cameraY2 < minAngle) {
                                    this.cameraY2 = minAngle;
                                }

                                // wrap into one full turn (2 * pi in 16.16 fixed point)
                                int angle = this.cameraY2;
                                if (angle >= 411775) {
                                    angle -= 411775;
                                }
                                else if (angle < 0) {
                                    angle += 411775;
                                }
                                if (this.scale <= 0) {
                                    this.scale = 65536;
                                }
                                final int dx = FixedMath.mul(FixedMath.sin(angle), this.scale);
                                final int dy = FixedMath.mul(FixedMath.cos(angle), this.scale);
                                this.cursorX = this.drag.getX() + dx;
                                this.cursorY = this.drag.getY() + dy;
                                this.clampCamera(983040);
                                int aimAngle;
                                if ((aimAngle = FixedMath.atan2(dy, dx)) < 0) {
                                    aimAngle = angle + 411775;
                                }
                                final int sectorValue = FixedMath.div(aimAngle + 12868, 25736);
                                final int sectorIndex = sectorValue >> 16;
                                final int sector = sectorIndex & 0xF;
                                if (sector < 9) {
                                    final int[] animations = BattleScreen.DRAG_ANIMATIONS;
                                    this.drag.getSprite().setAnimation(animations[sector], false, true);
                                }
                            }
                        }
                        else {
                            this.endFling();
                        }
                    }
                    else if (this.phase == 12) {
                        if (!this.player.isDying() && !this.player.isDead()) {
                            if (this.actionPressed) {
                                if (this.attackCooldown < 0 && this.countdown < 0) {
                                    final int targetX = this.cursorX + this.offsetX;
                                    final int targetY = this.cursorY + this.offsetY;
                                    if (this.grabbed != null && this.grabbed.isActive() && this.grabbed.getType() == 31 && this.countdown < 0) {
                                        final int spawned = this.spawnEnemy(-5, this.grabbed.getX(), this.grabbed.getY());
                                        if (spawned != -1) {
                                            this.objects[spawned].setTimer(300);
                                            this.objects[spawned].startMove(targetX, targetY, 800);
                                            --this.ammoLimit;
                                            this.grabbed.setState(8);
                                            this.grabbed.getSprite().setAnimation(536, true, false);
                                            this.addFlags((byte)16);
                                        }
                                        if (this.ammoLimit <= 0) {
                                            this.countdown = 5000;
                                        }
                                        this.attackCooldown = 200 + this.engine.random(0, 100);
                                    }
                                }
                                this.actionPressed = false;
                            }
                            this.aimAnim.update(i);
                            this.moveCamera(i, false);
                            this.updateSway(i, 2097152, 1024, 4096, 0, 768);
                            this.clampCamera(655360);
                        }
                        else {
                            this.releaseGrab();
                        }
                    }
                    else {
                        final Scroller weapon = this.player.getWeapon();
                        if (weapon.type == 2) {
                            this.updateCamera(i);
                        }
                        else {
                            final Scroller current = this.player.getWeapon();
                            final Actor target = this.getTarget();
                            final long sinceLastShot = this.now - this.lastInputTime;
                            final boolean reloading = sinceLastShot < current.reloadTime;
                            final boolean special = current.type == 5;
                            if (!this.player.isDead() && !this.player.isDying()) {
                                if (special) {
                                    this.prepareSpecial();
                                }
                                if ((this.actionPressed || (this.isFireHeld() && !reloading)) && !this.player.isSwitchingWeapon()) {
                                    if (special) {
                                        if (this.cameraClamped && this.bossTimer < 0) {
                                            if (this.player.getWeapon().getClipAmmo() != 0 && this.bossTimer < 0) {
                                                this.prepareSpecial();
                                                this.dragX = 2500;
                                                this.bossTimer = 15000;
                                                final int remaining = this.player.getWeapon().getTotalAmmo() - 1;
                                                if (this.clearColor <= remaining) {
                                                    this.player.getWeapon().setClipAmmo(remaining);
                                                }
                                                this.player.getWeapon().setTotalAmmo(remaining);
                                            }
                                            this.player.startSpecial();
                                            this.player.performAction(-20, this.cameraTargetX, this.cameraTargetY);
                                        }
                                    }
                                    else if (target != null && Actor.isCollectible(target.getType())) {
                                        if (this.chainId == -1) {
                                            this.player.performAction(-6, target.getX(), target.getY());
                                            this.comboStep = -1;
                                        }
                                    }
                                    else if (current.type == 4) {
                                        int dx;
                                        int dy;
                                        if (target != null) {
                                            dx = target.getX() - this.player.getX() >> 16;
                                            dy = target.getY() - this.player.getY() >> 16;
                                        }
                                        else {
                                            dx = (this.altTargetX - this.player.getX() >> 16);
                                            dy = (this.altTargetY - this.player.getY() >> 16);
                                        }
                                        if (dx * dx + dy * dy > 10000) {
                                            final int scaledX = dx << 8;
                                            final int scaledY = dy << 8;
                                            final int length = FixedMath.hypot(scaledX, scaledY);
                                            final int unitX = FixedMath.div(scaledX, length);
                                            final int unitY = FixedMath.div(scaledY, length);
                                            final int reachX = FixedMath.mul(unitX, 6553600);
                                            final int reachY = FixedMath.mul(unitY, 6553600);
                                            this.player.performAction(-3, this.player.getX() + reachX, this.player.getY() + reachY);
                                        }
                                        else {
                                            this.player.performAction(-3, this.player.getX() + (dx << 16), this.player.getY() + (dy << 16));
                                        }
                                    }
                                    else {
                                        if (current.type == 3) {
                                            this.chargeTime += i;
                                        }
                                        if (!this.player.isReloading()) {
                                            if (current.automatic || current.getClipAmmo() > 0) {
                                                this.lastInputTime = this.now;
                                                this.player.shoot();
                                                this.fireWeapon();
                                            }
                                        }
                                    }
                                }
                                switch (this.player.getState()) {
                                    case 0: {
                                        int nextState = -1;
                                        if (this.actionMode == 1) {
                                            if (target == null) {
                                                nextState = 1;
                                            }
                                        }
                                        else if (this.actionMode == 2) {
                                            nextState = 1;
                                        }
                                        else if (this.actionMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousHover = this.hoverIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.animIndex, true);
                                                if (previousHover != this.hoverIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            else {
                                                nextState = 1;
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, true);
                                            }
                                        }
                                        else if (this.actionMode == 0 && target == null) {
                                            this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, false);
                                        }
                                        if (nextState != -1) {
                                            this.player.setState(nextState);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        switch (this.actionMode) {
                                            case 0: {
                                                this.player.setState(0);
                                                this.selectTarget(this.player.getX(), this.player.getY(), (byte)this.player.getFacing(), false);
                                                break;
                                            }
                                            case 1:
                                            case 2:
                                            case 3: {
                                                if (target != null) {
                                                    final TileMap map = this.spriteTable.get(this.cameraOriginX);
                                                    final int rangeX = map.getViewWidth() - (this.player.getWidth() >> 1);
                                                    final int rangeY = map.getViewHeight() - (this.player.getHeight() >> 1);
                                                    final int abs = Math.abs(this.player.getX() - target.getX() >> 16);
                                                    final int abs2 = Math.abs(this.player.getY() - target.getY() >> 16);
                                                    if (abs <= rangeX && abs2 <= rangeY) {
                                                        if (target.isEnemy()) {
                                                            final ChaserUnit chaserUnit = (ChaserUnit)target;
                                                            if (chaserUnit.isVulnerable()) {
                                                                final int distance = abs * abs + abs2 * abs2;
                                                                if (distance < 576) {
                                                                    chaserUnit.setState(20);
                                                                    this.player.setState(5);
                                                                    ++this.experience;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    this.hoverIndex = -1;
                                                    break;
                                                }
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, false);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (this.actionMode == 2) {
                                            this.player.setState(1);
                                            break;
                                        }
                                        if (this.actionMode == 3) {
                                            boolean retarget = true;
                                            if (target != null) {
                                                final int previousHover = this.hoverIndex;
                                                this.selectTarget(target.getX(), target.getY(), this.animIndex, true);
                                                if (previousHover != this.hoverIndex) {
                                                    retarget = false;
                                                }
                                            }
                                            if (retarget) {
                                                this.selectTarget(this.player.getX(), this.player.getY(), this.animIndex, true);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                final Actor newTarget = this.getTarget();
                                if (this.player.isWalking() || this.player.isAttacking()) {
                                    if (newTarget != null && !this.player.isWalking()) {
                                        this.player.lookAt(newTarget.getX(), newTarget.getY());
                                        this.animIndex = this.player.getDirection();
                                    }
                                    else {
                                        this.player.setDirection(this.animIndex);
                                    }
                                    if (newTarget != null) {
                                        if (newTarget.isActive()) {
                                            this.player.aimAt(newTarget.getX(), newTarget.getY());
                                        }
                                    }
                                    else {
                                        this.player.setAimDirection(this.player.getDirection());
                                    }
                                }
                                this.cursorAnim.update(i);
                                this.markerAnim.update(i);
                            }
                            final Actor followed;
                            if ((followed = this.getTarget()) != null) {
                                if (followed.isActive() && !followed.isDying() && !followed.isDead()) {
                                    if (!followed.isEnemy() && this.player.isWalking()) {
                                        this.hoverIndex = -1;
                                        this.lastCap = -1;
                                    }
                                    else {
                                        this.altTargetX = followed.getX();
                                        this.altTargetY = followed.getY();
                                        final int step = i * 32768;
                                        final int[] delta = { this.altTargetX - this.cursorX >> 8, this.altTargetY - this.cursorY >> 8 };
                                        final int length = FixedMath.vectorLength(delta);
                                        if (step >= length << 8) {
                                            this.cursorX = this.altTargetX;
                                            this.cursorY = this.altTargetY;
                                        }
                                        else {
                                            final int ratio = FixedMath.div(step, length);
                                            this.cursorX += FixedMath.mul(delta[0], ratio);
                                            this.cursorY += FixedMath.mul(delta[1], ratio);
                                        }
                                        if (this.lastCap < 0 || this.player.isSwitchingWeapon()) {
                                            this.lastCap = this.player.getWeapon().range;
                                            if (this.lastCap > 0) {
                                                this.lastCap += 500;
                                                this.lastCap += FixedMath.sumOfSquares(this.player.getX() - followed.getX() >> 2, this.player.getY() - followed.getY() >> 2) >> 16;
                                                if (followed.isEnemy()) {
                                                    this.lastCap += ((ChaserUnit)followed).getAimDelay();
                                                }
                                            }
                                        }
                                        if (length >> 8 <= 10 && !this.player.isReloading()) {
                                            boolean settle = true;
                                            if (this.player.getWeapon().range == -1 || this.player.getState() == 1 || (followed.isEnemy() && followed.isInRange(this.player.getX(), this.player.getY()))) {
                                                settle = false;
                                            }
                                            if (settle) {
                                                this.lastCap -= i;
                                                if (this.lastCap < 0) {
                                                    this.lastCap = 0;
                                                }
                                            }
                                            else {
                                                this.lastCap += i << 2;
                                                if (this.lastCap > this.currentCap) {
                                                    this.lastCap = this.currentCap;
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.hoverIndex = -1;
                                    this.lastCap = -1;
                                }
                            }
                            else {
                                this.lastCap = -1;
                                final byte facing = this.player.getDirection();
                                final int offsetX = BattleScreen.DIRECTION_OFFSETS[facing << 1];
                                final int offsetY = BattleScreen.DIRECTION_OFFSETS[(facing << 1) + 1];
                                this.altTargetX = this.player.getX() + this.player.getCenterOffsetX() + FixedMath.mul(offsetX, 2621440);
                                this.altTargetY = this.player.getY() + this.player.getCenterOffsetY() + FixedMath.mul(offsetY, 2621440);
                                this.cursorX = this.altTargetX;
                                this.cursorY = this.altTargetY;
                            }
                        }
                    }
                    this.player.updatePlayer(i);
                }
                this.dirty -= i;
                if (this.dirty < 0) {
                    this.dirty = -1;
                }
                if (this.hitTimer != -1) {
                    int flags = 32;
                    this.hitTimer -= i;
                    if (this.hitTimer < 0) {
                        this.blockTimer = 1500;
                        this.hitTimer = -1;
                        flags = 127;
                    }
                    this.addFlags((byte)flags);
                }
                if (this.blockTimer != -1) {
                    this.blockTimer -= i;
                    if (this.blockTimer < 0) {
                        int flags = 32;
                        if (this.bonusA != -1 || this.bonusB != -1) {
                            flags = 56;
                        }
                        this.blockTimer = -1;
                        this.bonusA = -1;
                        this.bonusB = -1;
                        this.shapes.deactivate(this.cooldownIconIndex);
                        this.cooldownIconIndex = -1;
                        this.addFlags((byte)flags);
                    }
                }
                if ((this.strikeY >> 16) + 50 > 0) {
                    this.strikeY -= i * 10000;
                }
                if (this.dragX >= 0) {
                    if (this.focus == null) {
                        this.dragX -= i;
                    }
                    if (this.dragX < 0) {
                        final int spawned = this.spawnEnemy(-21, this.cameraTargetX, this.cameraTargetY);
                        final Actor2 strike = this.objects[spawned];
                        this.strikeX = this.cameraTargetX;
                        this.strikeY = this.cameraTargetY + (((Displayable)this.engine).getHeight() << 16);
                        this.startDrag(strike);
                    }
                }
                else if (this.bossTimer >= 0 && this.focus == null) {
                    this.bossTimer -= i;
                }
                if (this.attackCooldown >= 0) {
                    this.attackCooldown -= i;
                }
                if (this.countdown >= 0) {
                    this.countdown -= i;
                    if (this.countdown < 0) {
                        this.ammoLimit = 3;
                        this.addFlags((byte)16);
                    }
                    this.addFlags((byte)32);
                }

                this.updateEffects(i);
                boolean safe = true;
                for (int n53 = 0; n53 < this.units.length; ++n53) {
                    final ChaserUnit unit = this.units[n53];
                    if (unit.isActive() && !unit.isDead()) {
                        if (this.phase == 5) {
                            unit.updateUnitPaused(i);
                        }
                        else {
                            unit.updateUnit(i);
                        }
                        if (safe && !unit.isDying() && !unit.isDead() && unit.isEnemy() && unit.isHostile() && unit.getTargetActor() == this.player) {
                            final int unitX = unit.getX();
                            final int unitY = unit.getY();
                            if (!isObstructed(this.player.getX(), this.player.getY(), unitX, unitY, unit)) {
                                safe = (safe && this.player.isInRange(unitX, unitY));
                            }
                        }
                    }
                }
                this.player.setSafe(safe);
                for (int n54 = 0; n54 < this.objects.length; ++n54) {
                    final Actor2 object = this.objects[n54];
                    if (object.isActive()) {
                        if (this.phase == 5) {
                            object.updateObjectPaused(i);
                        }
                        else {
                            object.updateObject(i);
                            if (!this.player.isDying() && !this.player.isDead()) {
                                if (object.isPickup() && object.isAvailable() && this.player.touches(object)) {
                                    final Actor2 picked = this.objects[n54];
                                    final int type = picked.getType();
                                    if (this.engine.isTutorialEnabled()) {
                                        int dialog = -1;
                                        final int level = this.engine.getLevel();
                                        switch (type) {
                                            case -12: {
                                                if (level == 0 && !this.achievedA) {
                                                    dialog = 190;
                                                    this.achievedA = true;
                                                }
                                                break;
                                            }
                                            case -11: {
                                                if (level == 1 && !this.achievedF) {
                                                    dialog = 195;
                                                    this.achievedF = true;
                                                }
                                                break;
                                            }
                                            case -10: {
                                                if (level == 0 && !this.achievedB) {
                                                    dialog = 194;
                                                    this.achievedB = true;
                                                }
                                                break;
                                            }
                                            case -9: {
                                                if (level == 4 && !this.achievedD) {
                                                    dialog = 192;
                                                    this.achievedD = true;
                                                }
                                                break;
                                            }
                                            case -8: {
                                                if (level == 2 && !this.achievedE) {
                                                    dialog = 193;
                                                    this.achievedE = true;
                                                }
                                                break;
                                            }
                                            case -7: {
                                                if (level == 1 && !this.achievedC) {
                                                    dialog = 191;
                                                    this.achievedC = true;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        if (dialog >= 0) {
                                            this.showDialog(dialog);
                                        }
                                    }
                                    int before = 0;
                                    if (type == -10) {
                                        before = this.engine.getWeapon(4).getTotalAmmo();
                                    }
                                    else if (type == -11) {
                                        before = this.engine.getWeapon(5).getTotalAmmo();
                                    }
                                    this.player.collect(type);
                                    if (type == -10) {
                                        this.bonusA = this.engine.getWeapon(4).getTotalAmmo() - before;
                                    }
                                    else if (type == -11) {
                                        this.bonusB = this.engine.getWeapon(5).getTotalAmmo() - before;
                                    }
                                    final TileMap map = this.spriteTable.get(this.cameraOriginX);
                                    final int screenX = map.getScreenX();
                                    final int screenY = map.getScreenY();
                                    final int scrollX = map.getScrollX();
                                    final int scrollY = map.getScrollY();
                                    this.cooldownIconIndex = this.objects[n54].getSprite().getAnimation();
                                    this.shapes.spawnSprite(this.cooldownIconIndex, true, true);
                                    this.pickupX = screenX + (picked.getX() >> 16) - (scrollX >> 16);
                                    this.pickupY = screenY + (picked.getY() >> 16) - (scrollY >> 16);
                                    this.hitTimer = 400;
                                    this.blockTimer = -1;
                                    picked.consume();
                                }
                                else if (object.isMine() && object.isArmed()) {
                                    if (this.player.overlaps((object.getX() >> 16) - 4, object.getY() >> 16, 8, 8)) {
                                        this.player.setState(5);
                                        object.setState(1);
                                    }
                                }
                                else if (object.isProjectile() && object.isHarmful() && this.player.touches(object)) {
                                    this.player.setState(5);
                                    object.setState(1);
                                }
                            }
                        }
                    }
                }
                if (this.flagA) {
                    this.flagA = false;
                    if (this.isInMission() || this.phase == 5) {
                        final TileMap map = this.spriteTable.get(this.cameraOriginX);
                        final short objectiveKind = map.getMissionData()[this.cameraOriginY * 11 + 6];
                        final short objectiveArg = map.getMissionData()[this.cameraOriginY * 11 + 7];
                        switch (objectiveKind) {
                            case 1: {
                                final int unitIndex;
                                if ((unitIndex = this.findUnitById(objectiveArg)) != -1) {
                                    if (this.units[unitIndex].isDead()) {
                                        this.completeObjective();
                                    }
                                    break;
                                }
                                final int objectIndex;
                                if ((objectIndex = this.findProjectileById(objectiveArg)) != -1) {
                                    if (this.objects[objectIndex].isDead()) {
                                        this.completeObjective();
                                    }
                                    break;
                                }
                                this.completeObjective();
                                break;
                            }
                            case 2: {
                                if (this.countA >= objectiveArg) {
                                    this.completeObjective();
                                }
                                break;
                            }
                            case 3: {
                                final short[] data = this.spriteTable.get(this.cameraOriginX).getMissionData();
                                final int base = this.cameraOriginY * 11;
                                final short areaX = data[base];
                                final short areaWidth = data[base + 2];
                                final short areaY = data[base + 1];
                                final short areaHeight = data[base + 3];
                                boolean cleared = true;
                                for (int n65 = 0; n65 < this.units.length; ++n65) {
                                    final ChaserUnit unit = this.units[n65];
                                    if ((unit.isEnemy() || unit.isAlly()) && unit.isActive() && !unit.isDead() && unit.isInArea(areaX, areaY, areaWidth, areaHeight)) {
                                        cleared = false;
                                        break;
                                    }
                                }
                                if (cleared) {
                                    this.completeObjective();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if ((this.phase != 3 && this.phase != 5 && this.phase != 12 && this.phase != 13) || !this.player.isDying()) {
                    if (this.phase == 6) {
                        if (this.elapsed > 2500) {
                            this.setState(7);
                            return;
                        }
                        return;
                    }
                    if (this.phase == 7 && this.engine.isAnyKeyPressed()) {
                        this.checkMissionEnd();
                    }
                    return;
                }
                if (this.phase == 12) {
                    this.releaseGrab();
                }
                else if (this.phase == 13) {
                    this.endFling();
                }
                this.startDrag((Actor)null);
                this.setState(6);
                return;
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

}
