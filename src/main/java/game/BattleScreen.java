package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.FixedMath;
import unnamed.AnimationPlayer;
import unnamed.BitmapFont;
import unnamed.ShapeSet;
import unnamed.SoundPlayer;
import unnamed.Sequencer;
import unnamed.SpriteTable;
import unnamed.TileMap;

final class BattleScreen extends Scene {
    private static final byte FLAG_OVERLAY = 1;

    private static final int PHASE_NONE = -1;

    private static final int UI_PANEL_X = 1;
    private static final int UI_INFO_Y = 0;
    private static final int UI_INFO_HEIGHT = 40;
    private static final int UI_ALERT_Y = 21;

    private short[] objectData;
    private byte phase;
    private int subPhase;
    private boolean paused;
    private int stateTimer;
    private int stateStep;
    private ShapeSet resources;
    private SpriteTable levelData;
    private Image backgroundImage;
    private int cameraOriginX;
    private int cameraOriginY;
    private int scrollX;
    private int scrollY;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeed;
    private Player player;
    private ChaserUnit[] enemies;
    private StaticUnit[] enemies2;
    private ChaserUnit[] effects;
    private Actor[] sprites;
    private Actor[] drawOrder;
    private Actor[] actorSlots;
    private Actor focusActor;
    private int scoreValue;
    private int countA;
    private int bossCount;
    private boolean flagA;
    private int delayTimer;
    private int delayStep;
    private byte direction;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    private int areaWidth;
    private int areaHeight;
    private boolean levelStarted;
    private boolean levelEndRequested;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private int flashColor;
    private int messageId;
    private int messageTimer;
    private int hintId;
    private int hintTimer;
    private int waveIndex;
    private int[] waveTimes;
    private int markerCount;
    private int[] markers;
    private int markerIndex;
    private Image[] images;
    private int[][] arcs = new int[16][3];
    private int arcCount;
    private int[][] sparks = new int[16][4];
    private int sparkCount;
    private int effectMode;
    private int[] particles;
    private int particleCount;
    private int overlayX;
    private int overlayY;
    private Image ambient;
    private byte inputMode;
    private boolean downDown;
    private boolean leftDown;
    private boolean rightDown;
    private boolean upDown;
    private long leftPressTime;
    private long rightPressTime;
    private long upPressTime;
    private long downPressTime;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean actionPressed;
    private long actionPressTime;
    private long lastInputTime;
    private int actionTimer;
    private int actionMode;
    private int hoverIndex;
    private int lastCap;
    private int captureTimer;
    private boolean dirty;
    private AnimationPlayer effectA;
    private AnimationPlayer effectB;
    private boolean debug;
    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    private int cooldownD;
    private int bonusX;
    private int bonusY;
    private int bonusTimer;
    private int comboCount;
    private int comboTimer;
    private int targetsLeft;
    private int targetsTotal;
    private int targetIcon;
    private int ammo;
    private int grenades;
    private int weapon;
    private int chainId;
    private int blinkTimer;
    private int reloadTimer;
    private byte menuIndex;
    private int menuTimer;
    private byte pageFirst;
    private byte pageCount;
    private byte rowsPerPage;
    private byte[][] textures;
    private byte[][] pageTexts;
    private byte[][] labelTexts = new byte[7][];
    private byte idleAnim;
    private byte idleFrame;
    private short[] heroFrames;
    private boolean introShown;
    private boolean outroShown;
    private boolean hudVisible;
    private boolean radarVisible;
    private boolean alarmActive;
    private boolean airdropActive;
    private Sequencer bgm;
    private int bgmTrack;
    private int bgmVolume;
    private int bgmDelay;
    private int bgmFade;
    private int bgmLoop;
    private int specialCount;
    public int bonus;
    private boolean resultShown;
    private int resultTimer;
    private int resultStep;
    private AnimationPlayer effectC;
    private Actor primaryTarget;
    private int targetX;
    private int targetY;
    private int targetTimer;
    private Actor secondaryTarget;
    private int secondaryX;
    private int secondaryY;
    private int elapsedTotal;
    public int hits;
    public int shots;
    private int accuracy;
    private int timeSpent;
    public int kills;
    public int deaths;
    public int timeBonus;
    private int maxBattles;
    private int resultScore;
    private int resultBonus;
    private int resultTotal;
    private int resultRank;
    private int resultStars;
    private int resultPage;
    private int resultRow;
    private int resultCursor;
    private static final int[] keyMasks = {1024, 1024, 4, 16, 128, 4, 64, 128, 64, 8, 2048, 2048};
    // per-level settings; column 3 is the title text id, column 7 the effect mode
    public static final int[][] stageTable = {{95, 188, 21, 111, 103, 5, 0, 0, 579, 112, 10},
            {96, 187, 22, 113, 104, 5, 6, 0, 13334, 2, 10}, {97, 187, 23, 115, 105, 5, 0, 0, 9270, 16, 8},
            {98, 188, 24, 117, 106, 5, 2, 0, 8883, 956, 8}, {99, 190, 25, 119, 107, 0, 2, 1, 9144, 0, 11},
            {100, 190, 26, 121, 108, 0, 2, 1, 8632, 0, 11}, {101, 189, 27, 123, 109, 5, 6, 0, 13234, 1, 12},
            {102, 189, 28, 125, 110, 5, 6, 0, 10802, 1, 12}};
    private int listHeight = ((Displayable) engine).getHeight() - 18 - 18 - 31 - 28;
    private static byte[] keyMap = {0, 4, 2, 3, 0, 0, 1, 1, 6, 5, 6, 5, 7, 7, 7, 7};

    final SpriteTable getLevelData() {
        return levelData;
    }

    final int getCameraOriginX() {
        return cameraOriginX;
    }

    final int getCameraOriginY() {
        return cameraOriginY;
    }

    final Player getPlayer() {
        return player;
    }

    final ShapeSet getResources() {
        return resources;
    }

    final ChaserUnit[] getEnemies() {
        return enemies;
    }

    final StaticUnit[] getEnemies2() {
        return enemies2;
    }

    final ChaserUnit[] getEffects() {
        return effects;
    }

    public final ChaserUnit getEnemy(int index) {
        if (index >= 0 && index < enemies.length) {
            return enemies[index];
        }
        return null;
    }

    public final StaticUnit getEnemy2(int index) {
        if (index >= 0 && index < enemies2.length) {
            return enemies2[index];
        }
        return null;
    }

    final int getBossCount() {
        return bossCount;
    }

    final void startDelay() {
        delayTimer = 5;
    }

    final boolean isInMission() {
        if (phase != 3 && phase != 12 && phase != 13) {
            return false;
        }
        return true;
    }

    public final Actor getSelected() {
        if (hoverIndex >= 0 && sprites[hoverIndex] != null && sprites[hoverIndex].isActive()) {
            return sprites[hoverIndex];
        } else {
            hoverIndex = -1;
            return null;
        }
    }

    final boolean hasSelection() {
        if (lastCap == 0 && getSelected() != null) {
            return true;
        }
        return false;
    }

    final void startBonusTimer() {
        bonusTimer = 450;
    }

    final void requestLevelEnd() {
        levelEndRequested = true;
    }

    final short[] getObjectData() {
        return objectData;
    }

    final Actor getFocusActor() {
        return focusActor;
    }

    final boolean isEnding() {
        if (phase == 13) {
            return true;
        }
        return false;
    }

    final void addFlags(byte flags) {
        direction |= flags;
    }

    // -1 for left, 1 for right, 0 for none or both
    final int getHorizontalInput() {
        return (leftHeld ? -1 : 0) + (rightHeld ? 1 : 0);
    }

    // -1 for up, 1 for down, 0 for none or both
    final int getVerticalInput() {
        return (upHeld ? -1 : 0) + (downHeld ? 1 : 0);
    }

    final void clearBlink() {
        blinkTimer = 0;
    }

    final boolean isBlinking() {
        if (blinkTimer > 0) {
            return true;
        }
        return false;
    }

    final boolean isDemoMode() {
        return false;
    }

    BattleScreen(GameContext engine, ShapeSet resources2) {
        super(engine);
        this.resources = resources2;
        levelData = engine.createLevelData();
    }

    protected final void onEnter() {
        textures = new byte[][]{engine.getText(65).getBytes(), GameContext.toBytes(" "), GameContext.formatNumber(engine.getLevel() + 1), engine.getText(66).getBytes()
        };

        pageTexts = new byte[][]{engine.getText(68).getBytes(), GameContext.toBytes(" "), GameContext.formatNumber(pageFirst + 1)
        };
        phase = PHASE_NONE;
        paused = false;
        setState(1);
        engine.setViewport(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        engine.requestRepaint();
    }

    private void setupLevel() {
        effectMode = stageTable[engine.getLevel()][7];
        switch (effectMode) {
            case 1:
                {
                    // scatter the decoration particles over the screen
                    particleCount = 0;
                    int width = ((Displayable) engine).getWidth();
                    int height = ((Displayable) engine).getHeight();
                    for (int i = 0; i < 12; i++) {
                        particles[i << 2] = 1;
                        particles[(i << 2) + 1] = i * 37 % width << 16;
                        particles[(i << 2) + 2] = i * 13 % height << 16;
                        particles[(i << 2) + 3] = i * 11 << 16;
                        particleCount++;
                    }
                    for (int i = 12; i < 23; i++) {
                        particles[i << 2] = 0;
                        particles[(i << 2) + 1] = i * 37 % width << 16;
                        particles[(i << 2) + 2] = i * 13 % height << 16;
                        particles[(i << 2) + 3] = i * 17 << 16;
                        particleCount++;
                    }
                    break;
                }
            case 3:
                overlayX = 0;
                overlayY = -1;
                break;
            default:
                break;
        }
        TileMap mgr = levelData.getSprite(cameraOriginX);
        mgr.setViewport(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
        mgr.setBuffered(true);

        int i;
        this.player.init();
        for (i = 0; i < this.actorSlots.length; i++) {
            this.actorSlots[i] = null;
        }
        for (i = 0; i < this.effects.length; i++) {
            if (this.effects[i].isActive()) {
                this.effects[i].deactivate();
            }
        }
        for (i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].isActive()) {
                this.enemies[i].deactivate();
            }
        }
        for (i = 0; i < this.enemies2.length; i++) {
            if (this.enemies2[i].isActive()) {
                this.enemies2[i].release();
            }
        }
        short lastGunId = 0;
        int sameGunCount = 0;
        int enemyCount = 0;
        specialCount = 0;
        int objectCount = mgr.getObjectCount();
        // each map object takes six shorts, the first being its code
        for (i = 0; i < objectCount; i++) {
            short cid = mgr.getObjects()[i * 6];
            if (Actor.isIdleCode(cid)) {
                if (cid != lastGunId) {
                    sameGunCount = 0;
                    lastGunId = cid;
                }
                sameGunCount++;
            }
            if (Actor.isMoveState(cid)) {
                if (cid == 49) {
                    specialCount++;
                }
                enemyCount++;
            }
        }
        maxBattles = enemyCount;
        if (sameGunCount != 0) {
            int icon = 407;
            switch (lastGunId) {
                case 30:
                    icon = 407;
                    break;
                case 33:
                    icon = 409;
                    break;
                case 34:
                    icon = 408;
                    break;
                case 35:
                    icon = 406;
                    break;
                default:
                    break;
            }
            targetsLeft = sameGunCount;
            targetsTotal = sameGunCount;
            targetIcon = icon;
        }
        cameraOriginY = 0;
    }

    private void checkMissionEnd() {
        if (player.isBlocked() || player.isDone()) {
            engine.requestRepaint();
            setState(8);
        } else {
            engine.requestRepaint();
            setState(9);
        }
    }

    final void onUnitRemoved(Actor d) {
        if (d == null || !d.isActive()) {
            return;
        }
        if (d.isAction()) {
            elapsedTotal++;
            countA++;
        }
        if (d.isAttackState() && ((ChaserUnit) d).isGuardType()) {
            bossCount--;
        }
        flagA = true;
    }

    private void resetFlags() {
        downDown = false;
        leftDown = false;
        rightDown = false;
        upDown = false;
        leftPressTime = (int) System.currentTimeMillis();
        rightPressTime = (int) System.currentTimeMillis();
        upPressTime = (int) System.currentTimeMillis();
        downPressTime = (int) System.currentTimeMillis();
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        actionPressed = false;
        actionMode = 0;
        lastInputTime = 0L;
        dirty = false;
        lastCap = -1;
        hoverIndex = -1;
    }

    final void onExit() {
        addFlags((byte) 127);
        if (!paused && isInMission()) {
            showPauseMenu((byte) 0);
        }
    }

    final void onPause() {
        resources.deactivateAll();
        levelData.clear();
        ambient = null;
        images[0] = null;
        images[1] = null;
        engine.setClearColor(16777215);
        SoundPlayer soundPlayer = engine.getSoundPlayer();
        soundPlayer.releasePlayer(9);
        soundPlayer.releasePlayer(13);
        soundPlayer.releasePlayer(12);
    }

    final void playSpeech(int s) {
        switch (s) {
            case 0:
                effectB.play(415, true, true);
                break;
            case 1:
                effectB.play(418, true, true);
                break;
            case 2:
                effectB.play(416, true, true);
                break;
            case 3:
                effectB.play(417, true, true);
                break;
            default:
                effectB.stop(false);
                break;
        }
    }

    final void setMode(int mode) {
        chainId = mode;
        if (mode == -1) {
            resources.deactivate(31);
        } else {
            resources.spawnSprite(31, true, true);
        }
    }

    final void decrementCounter(int e) {
        targetsLeft--;
    }

    final void addPoint(int x, int y, int i) {
        if (arcCount < 16) {
            arcs[arcCount][0] = x;
            arcs[arcCount][1] = y;
            arcs[arcCount][2] = i;
            arcCount++;
        }
    }

    final void addRect(int x, int y, int w, int h) {
        if (sparkCount < 16) {
            sparks[sparkCount][0] = x;
            sparks[sparkCount][1] = y;
            sparks[sparkCount][2] = w;
            sparks[sparkCount][3] = h;
            sparkCount++;
        }
    }

    final void paint(Graphics g) {
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();
        if (paused) {
            paintScene(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
            ShapeSet tool = engine.getShapes();
            int y = tool.getHeight(374, 0);
            engine.drawBackground(g, y, 0);
            tool.drawFrame(g, 374, 0, engine.getCenterX(), 0);
            switch (idleAnim) {
                case 0:
                    engine.drawFrameStrip(g, 58, heroFrames, idleFrame, 0, heroFrames.length);
                    break;
                case 1:
                case 2:
                    engine.drawHeader(g);
                    break;
                case 3:
                case 4:
                    engine.drawSpriteId(g, 59);
                    break;
                default:
                    break;
            }
        } else if (phase == 3 || phase == 6 || phase == 7 || phase == 5 || phase == 12 || phase == 13) {
            paintScene(g);
        } else if (phase == 1) {
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
            ShapeSet tool = engine.getShapes();
            BitmapFont font2 = engine.getFont(2);
            BitmapFont font = engine.getFont(3);
            int w = ((Displayable) engine).getWidth() - 16 - 16;
            int skLabel = stageTable[engine.getLevel()][3];
            int cx = 16 + (w >> 1);
            int y = 49 + listHeight + 8;
            int ty = y - 1;
            int bx = engine.getCenterX() - 45;
            int by = y + 7;
            int bw = 86 * progress / 100;
            for (int x2 = 32; x2 < ((Displayable) engine).getWidth() - 32; x2 += 32) {
                tool.drawFrame(g, 369, 0, x2, 18);
            }
            tool.drawFrame(g, 368, 0, 0, 18);
            tool.drawFrame(g, 370, 0, ((Displayable) engine).getWidth(), 18);
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);

            GameContext.drawByteLines(g, textures, font2, 20, 9, 6);
            engine.drawLabel(g, skLabel, font, cx, 33, 3);

            g.setColor(5788209);
            g.drawRect(16, 49, w - 1, listHeight - 1);
            engine.drawBar(g, font, 12, 25, 49 + (listHeight >> 1), 6, pageFirst * rowsPerPage, rowsPerPage);

            GameContext.drawByteLines(g, pageTexts, engine.getFont(3), engine.getCenterX(), ty, 3);
            tool.drawFrame(g, 362, pageFirst > 0 ? 0 : 1, engine.getCenterX() - 28, y);
            tool.drawFrame(g, 363, pageFirst < pageCount - 1 ? 0 : 1, engine.getCenterX() + 28, y);
            if (progress < 100) {
                g.setColor(8402227);
                g.drawRect(bx, by, 89, 8);
                g.setColor(1249809);
                g.fillRect(bx + 1, by + 1, 88, 7);
                g.setColor(7368812);
                g.fillRect(bx + 2, by + 2, bw, 5);
            }
            engine.drawOverlay(g);
            return;
        } else if (phase == 2 || phase == 14) {
            g.setClip(0, 22, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 22 - 18);
            levelData.paintAll(g);
            if (bgm.currentSegment().isLast()) {
                renderSprites(g);
            } else {
                sortSprites();
                for (int i = 0; i < drawOrder.length; i++) {
                    if (drawOrder[i].isActive() && drawOrder[i].isVisible()
                            && (drawOrder[i].getState() == 0
                                    || bgm.currentSegment().isEnabled() && drawOrder[i].getState() == 1)) {
                        drawOrder[i].paint(g);
                    }
                }
            }
            drawLayers(g);
            TileMap mgr = levelData.getSprite(cameraOriginX);
            int camX = -(mgr.getScrollX() >> 16) + mgr.getViewX();
            int camY = -(mgr.getScrollY() >> 16) + mgr.getViewY();
            bgm.paint(g, camX, camY);
            int fade = bgm.currentRangeSpeed();
            if (fade > 0) {
                // letterbox bars closing in from the top and bottom
                int h3 = FixedMath.div(cooldownA, cooldownB);
                int bandH = cooldownC - cooldownD;
                int shift = h3 * bandH >> 16;
                int h4;
                if (bandH > 0) {
                    h4 = bandH - shift;
                } else {
                    h4 = -shift;
                }
                int barH = fade * ((((Displayable) engine).getHeight() - h4 - h4 >> 1) + 1) / 255;
                g.setColor(0);
                g.fillRect(0, h4, ((Displayable) engine).getWidth(), barH);
                g.fillRect(0, ((Displayable) engine).getHeight() - h4 - barH, ((Displayable) engine).getWidth(), barH);
            }
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight() - 18);
            if (debug) {
                drawLetterbox(g);
            }

            if (phase == 2 && cooldownA >= cooldownB && bgm.getSpeed() != -1 && bgm.getSpeed() != 0) {
                int w = ((Displayable) engine).getWidth() - 2 - UI_PANEL_X;
                g.setColor(6430752);
                g.drawRect(UI_PANEL_X, UI_INFO_Y + 1, w, UI_INFO_HEIGHT);
                g.setColor(12402753);
                g.drawRect(UI_PANEL_X, UI_INFO_Y, w, UI_INFO_HEIGHT);
                int sk = engine.getCenterX();
                engine.drawMeter(g, engine.getFont(2), 10, sk, UI_ALERT_Y, 3);
            }
            g.setClip(0, ((Displayable) engine).getHeight() - 18, ((Displayable) engine).getWidth(), 18);
            engine.drawOverlay(g);
            g.setClip(0, 0, ((Displayable) engine).getWidth(), ((Displayable) engine).getHeight());
        } else if (phase == 4) {
            paintScene(g);
            int w = ((Displayable) engine).getWidth() - 10 - 10;
            int h = engine.getItemCount() * 10 + 5 + 5;

            g.setColor(0);
            g.fillRect(10, 25, w, h);

            g.setColor(12402753);
            g.drawRect(10, 25, w - 1, h - 1);
            BitmapFont font = engine.getFont(2);

            engine.drawMeter(g, font, 10, 15, 25 + (h >> 1), 6);
        } else if (phase == 8) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);
            engine.drawLabel(g, 25, font2, engine.getCenterX(), engine.getCenterY() - 20, 3);

            engine.drawLabel(g, 26, font2, engine.getCenterX(), engine.getCenterY(), 3);
        } else if (phase == 9) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cx = engine.getCenterX();
            int w = sw - 30;
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);
            engine.drawLabel(g, 27, font2, cx, 45, 3);

            engine.drawLabel(g, 72, font2, 30, 70, 6);

            GameContext.drawBytes(g, labelTexts[0], font2, w, 70, 10);

            engine.drawLabel(g, 73, font2, 30, 85, 6);

            GameContext.drawBytes(g, labelTexts[1], font2, w, 85, 10);

            engine.drawLabel(g, 75, font2, 30, 100, 6);

            GameContext.drawBytes(g, labelTexts[2], font2, w, 100, 10);

            engine.drawLabel(g, 76, font2, 30, 115, 6);

            GameContext.drawBytes(g, labelTexts[3], font2, w, 115, 10);

            engine.drawLabel(g, 77, font2, 30, 130, 6);

            GameContext.drawBytes(g, labelTexts[4], font2, w, 130, 10);

            engine.drawLabel(g, 74, font2, 30, 145, 6);

            GameContext.drawBytes(g, labelTexts[5], font2, w, 145, 10);

            engine.drawLabel(g, 78, font2, 30, 160, 6);

            GameContext.drawBytes(g, labelTexts[6], font2, w, 160, 10);
        } else if (phase == 10) {
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            int cy = engine.getCenterY();
            int cx = engine.getCenterX();
            engine.drawFrame(g);
            addFlags(FLAG_OVERLAY);
            BitmapFont font2 = engine.getFont(2);

            engine.drawMeter(g, font2, font2.getCharHeight() + 1, cx, cy, 3);
        } else if (phase == 15) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            BitmapFont font2 = engine.getFont(2);
            engine.drawText(g, "----CHEAT MENU----", font2, 5, 25, 20);
            engine.drawText(g, "0 exit", font2, 5, 33, 20);
            engine.drawText(g, "1 end level", font2, 5, 41, 20);
            engine.drawText(g, "2 suicide", font2, 5, 49, 20);
            if (engine.invincible) {
                engine.drawText(g, "3 toggle invincibility (ON)", font2, 5, 57, 20);
            } else {
                engine.drawText(g, "3 toggle invincibility (OFF)", font2, 5, 57, 20);
            }
            engine.drawText(g, "4 give grenades", font2, 5, 65, 20);
            engine.drawText(g, "5 give shotgun", font2, 5, 73, 20);
            engine.drawText(g, "6 give scoped rifle", font2, 5, 81, 20);
            engine.drawText(g, "7 give auto rifle", font2, 5, 89, 20);
            engine.drawText(g, "8 give airdrop", font2, 5, 97, 20);
            if (engine.slowMotion) {
                engine.drawText(g, "9 toggle slowmotion (ON)", font2, 5, 105, 20);
            } else {
                engine.drawText(g, "9 toggle slowmotion (OFF)", font2, 5, 105, 20);
            }
            engine.drawText(g, "level=" + engine.getLevel() + ", stage=" + cameraOriginY, font2, 5, 121, 20);
            int soldiers = 0;
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if (enemies[i2].isActive()) {
                    soldiers++;
                }
            }
            int vehicles = 0;
            for (int i2 = 0; i2 < enemies2.length; i2++) {
                if (enemies2[i2].isActive()) {
                    vehicles++;
                }
            }
            engine.drawText(g, "soldiers=" + soldiers + ", statics=" + vehicles, font2, 5, 137, 20);
        }
        if ((direction & FLAG_OVERLAY) != 0) {
            g.setClip(0, ((Displayable) engine).getHeight() - 18, sw, 18);
            engine.drawOverlay(g);
            direction &= ~FLAG_OVERLAY;
        }
    }
}
