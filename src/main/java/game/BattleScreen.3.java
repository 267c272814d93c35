package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import unnamed.AnimationPlayer;
import unnamed.BitmapFont;
import unnamed.FixedMath;
import unnamed.PathScript;
import unnamed.ResourceManager;
import unnamed.TileMap;

final class BattleScreen extends Scene {
    private byte phase;
    private int timer;
    private boolean enabled;
    private int startX;
    private int startY;
    private ResourceManager levelData;
    private int cameraOriginX;
    private int cameraOriginY;
    private int targetX;
    private int targetY;
    private int targetArea;
    private Player2 player;
    private Actor[] sprites;
    private Actor[] drawOrder;
    private Actor focus;
    private int holdFrames;
    private int viewX;
    private int viewY;
    private boolean locked;
    private int markX;
    private int markY;
    private byte mode;
    private int cameraX;
    private int cameraY;
    private int delay;
    private boolean shown;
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
    private int[] values;
    private int valueCount;
    private byte animIndex;
    private boolean actionPressed;
    private long now;
    private long lastInputTime;
    private int actionMode;
    private int hoverIndex;
    private PathScript bgm;
    private int fuseA;
    public int lives;
    private AnimationPlayer ambient;
    private Actor grabbed;
    private int countdown;
    private int ammoLimit;
    private int attackCooldown;
    private Actor drag;
    private int dragId;
    private int dragAngle;
    public int bonus;
    public int coins;
    public int total;

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------
    private void paintActors(Graphics g) {
        sortSprites();
        Actor[] arr = drawOrder;
        for (int i = 0; i < arr.length; i++) {
            Actor s;
            if ((s = arr[i]).isActive() && s.isVisible()) {
                s.paint(g);
            }
        }
    }

    /**
     * Loads the path of the given area of the current map, places it at the
     * view centre and starts it.
     */
    private void startPath(int areaIndex) {
        TileMap map = levelData.getSprite(cameraOriginX);
        player.update(0);
        this.resetFlags();
        this.bgm = map.getArea(areaIndex);
        this.bgm.setListener(this.engine.getPathListener());
        this.bgm.setSpriteFactory(this.engine.getSpriteFactory());
        this.bgm.setOffset((map.getScrollX() >> 16) + (map.getViewWidth() >> 1),
                           (map.getScrollY() >> 16) + (map.getViewHeight() >> 1));
        this.computeCamera();
        this.bgm.setOrigin((this.cameraX >> 16) + (map.getViewWidth() >> 1),
                           (this.cameraY >> 16) + (map.getViewHeight() >> 1));
        this.bgm.setRunning(true);
        this.player.update(this.bgm.currentSegment().getAction());
        BitmapFont font = this.engine.getFont(2);
        this.fuseA = this.bgm.getTextId();
        if (this.fuseA != -1) {
            this.engine.showText(this.fuseA, font, ((Displayable) this.engine).getWidth() - 20);
        }
        this.setState(2);
    }

    private void updatePath(int elapsed) {
        this.bgm.update(elapsed);
        if (this.bgm.isSegmentElapsed() && this.phase == 2) {
            if (this.bgm.getSpeed() <= 1 && this.fuseA != 0) {
                this.engine.raiseEvent(11, 2);
                this.addFlags((byte)1);
            } else {
                this.bgm.resetSpeed(1);
                this.bgm.advanceSegment();
                this.player.update(this.bgm.currentSegment().getAction());
            }
        }
        this.updateEffects(elapsed);
        if (this.fuseA != this.bgm.getTextId()) {
            BitmapFont font = this.engine.getFont(2);
            this.fuseA = this.bgm.getTextId();
            if (this.fuseA != -1) {
                this.engine.showText(this.fuseA, font, ((Displayable) this.engine).getWidth() - 20);
            }
        }
        int scrollX = this.bgm.getX();
        int scrollY = this.bgm.getY();
        TileMap map = levelData.getSprite(cameraOriginX);
        scrollX -= map.getViewWidth() >> 1;
        scrollY -= map.getViewHeight() >> 1;
        if (scrollX < map.getViewX()) {
            scrollX = map.getViewX();
        } else if (scrollX > (map.getWidth() << 4) - map.getViewWidth()) {
            scrollX = (map.getWidth() << 4) - map.getViewWidth();
        }

        if (scrollY < map.getViewY()) {
            scrollY = map.getViewY();
        } else if (scrollY > (map.getHeight() << 4) - map.getViewHeight()) {
            scrollY = (map.getHeight() << 4) - map.getViewHeight();
        }

        map.setScrollX(scrollX << 16);
        map.setScrollY(scrollY << 16);
        boolean finished = this.bgm.isOver() || this.bgm.isOnLastSegment() && this.bgm.isSegmentElapsed();
        if (finished && this.phase == 2) {
            this.checkLevelEnd();
        }
    }

    private void checkLevelEnd() {
        short[] table = levelData.getSprite(cameraOriginX).getSprites();
        if (this.bgm.getTag() == table[9 + this.cameraOriginY * 11]) {
            this.advanceWave();
        } else {
            this.setState(3);
        }

        if (this.phase == 3) {
            this.applyCamera();
        }

        this.player.setActive(true);
    }

    // ----- focus and grab ----------------------------------------------

    final void startDrag(Actor target) {
        if (null == target && phase == 5) {
            focus = null;
            computeCamera();
        } else {
            if (!isInMission() || player.isBlocked() || player.isDone()) return;
            focus  = target;
            holdFrames = phase;
            setState(5);
            startFadeIn();
        }
    }

    final void grabSprite(Actor target) {
        if (null == target) return;
        if (target.getState() != 31) return;
        if (phase != 3)              return;
        if (player.isBlocked() || player.isDone()) return;

        grabbed = target;
        target.update(1);
        grabbed.getSprite().play(535, true, true);

        player.returnToDefault();
        player.update(0);
        player.setActive(false);

        // place the player next to the target
        int y = target.getY();
        int px = target.getX() + (target.getBoxX() - (player.getBoxX2() + player.getBoxWidth())) * 65536 - 65536;
        player.setPosition(px, y);

        player.setDirection((byte)0);
        offsetX = 0;
        offsetY = 0;
        hitX = 0;
        cooldown = 0;
        ammoLimit = ((Actor2)grabbed).getCounter();
        countdown = -1;
        if (ammoLimit <= 0) countdown = 5000;
        attackCooldown = -1;
        ambient.play(25, true, true);
        setState(12);
        resetFlags();
        addFlags((byte)56);
    }

    private void releaseGrab() {
        player.setActive(true);
        ((Actor2)grabbed).setCounter(ammoLimit);
        grabbed.update(1);
        grabbed.getSprite().play(348, true, true);
        grabbed = null;
        confirmArmed = true;
        setState(3);
    }

    // ----- camera + input ---------------------------------------------

    private void updateCamera(int elapsed) {
        // fire when the action is pressed and the weapon's delay has passed
        Slot slot = player.getSlot();
        if ((now - lastInputTime) >= slot.fireDelay && actionPressed && !player.isChatting()) {
            if (!player.hasTimer() && (slot.unlimited || slot.getAmmo() > 0)) {
                lastInputTime = now;
                player.aimAt(cursorX, cursorY);
                player.useItem();
                Actor t = getSelected();
                if (t != null) {
                    int px = player.getX(); int py = player.getY();
                    int tx = t.getX();      int ty = t.getY();
                    if (cursorY + offsetY - ty <= t.getPrevY()) {
                        attackTarget(t, t.getTimer() + 1);
                    } else {
                        // damage falls off with the distance to the target
                        Slot s = player.getSlot();
                        short base = s.falloff;
                        int dx = (px - tx) >> 16;
                        int dy = (py - ty) >> 16;
                        int dist = FixedMath.sqrt((dx*dx + dy*dy) << 8);
                        int dmg  = s.damage - ((dist >> 12) * base);
                        if (dmg <= 0) dmg = 1;
                        attackTarget(t, dmg);
                    }
                }
                offsetY -= 2097152;
                actionPressed = false;
                return;
            }
            actionPressed = false;
            return;
        }

        // normal camera update
        boolean moved = moveCamera(elapsed, false);
        if (moved) {
            int px = player.getX(), py = player.getY();
            if (px + 19660800 < cursorX) cursorX = px + 19660800;
            if (px - 19660800 > cursorX) cursorX = px - 19660800;
            if (py + 19660800 < cursorY) cursorY = py + 19660800;
            if (py - 19660800 > cursorY) cursorY = py - 19660800;
        }
        updateSway(elapsed, 1048576, 512, 2048, 0, 512);
        clampCamera(983040);

        hoverIndex = -1;
        for (int i = sprites.length; --i >= 0; ) {
            Actor s;
            if ((s = sprites[i]) == null || !s.isActive()) continue;
            if (s.isVisible() && !s.isDone() && !s.isBlocked() &&
                s.hitBy((cursorX + offsetX) >> 16, (cursorY + offsetY) >> 16, 1, 1)) {
                int sx = s.getX(); int sy = s.getY();
                int px = player.getX(); int py = player.getY();
                if (levelData.getSprite(cameraOriginX).traceLine(px, py, sx, sy, 4) == -1) {
                    hoverIndex = i;
                    altTargetX = sx;
                    altTargetY = sy;
                    break;
                }
            }
        }
        player.aimAt(cursorX, cursorY);
    }

    // ----- fling ------------------------------------------------------
    final void startFling(Actor target) {
        if (null == target) return;
        if (target.getState() != -16) return;

        drag = target;
        offsetX = 0; offsetY = 0; dragId = -1;
        dragAngle  = target.getDirection() * 51472;
        hoverIndex = -1;
        cameraY2   = dragAngle;
        scale      = 2621440;
        cursorX    = drag.getX() + FixedMath.mul(scale, FixedMath.cos(cameraY2));
        cursorY    = drag.getY() + FixedMath.mul(scale, FixedMath.sin(cameraY2));

        player.returnToDefault();
        player.update(0);
        player.setActive(false);
        int x = target.getX();
        int y = target.getY() + (target.getBoxY() - (player.getBoxY2() + player.getBoxHeight())) * 65536 - 65536;
        target.getSprite().play(528, false, true);
        target.setBaseOffset(40);
        player.setPosition(x, y);
        setState(13);
    }

    private void endFling() {
        player.setActive(true);
        drag.getSprite().play(329, true, true);
        drag.setBaseOffset(0);
        drag = null;
        confirmArmed = true;
        setState(3);
    }

    // ----- camera helpers --------------------------------------------
    private boolean moveCamera(int elapsed, boolean isDrag) {
        int speed = 0, accel = 0;
        switch (actionMode) {
            case 1: speed = 1024; break;
            case 2: speed = 8192; break;
            case 3: speed = 2048; break;
            default: break;
        }
        if (scale > 0) accel = FixedMath.div(speed, scale);
        if (speed <= 0 && accel <= 0) return false;

        int sx = cursorX, sy = cursorY;
        if (isDrag) { sx = cameraY2; sy = scale; }

        int stepA = speed * elapsed;
        int stepB = speed * elapsed;
        if (isDrag) { stepA = -(accel * elapsed); }

        switch (animIndex) {
            case 0: sx += stepA; break;
            case 1: sx += stepA; sy += stepB; break;
            case 2:              sy += stepB; break;
            case 3: sx -= stepA; sy += stepB; break;
            case 4: sx -= stepA;             break;
            case 5: sx -= stepA; sy -= stepB; break;
            case 6:              sy -= stepB; break;
            case 7: sx += stepA; sy -= stepB; break;
        }

        if (isDrag) { cameraY2 = sx; scale = sy; }
        else        { cursorX = sx; cursorY = sy; }
        return true;
    }

    private void updateSway(int elapsed, int maxOff, int accel, int maxVel, int extra, int deceleration) {
        offsetX += hitX * elapsed;   if (offsetX >  maxOff) hitX = -accel;
        else if (offsetX < -maxOff) hitX =  accel;
        offsetY += cooldown * elapsed; if (offsetY >  maxOff) cooldown = -accel;
                                         if (offsetY < -maxOff) cooldown =  accel;

        if (offsetX > 0) { hitX -= engine.random(0, deceleration);  if (hitX < -maxVel) hitX = -maxVel; }
        else             { hitX += engine.random(0, deceleration);  if (hitX >  maxVel) hitX =  maxVel; }
        if (offsetY > 0) { cooldown -= engine.random(0, deceleration); if (cooldown < -maxVel) cooldown = -maxVel; }
        else             { cooldown += engine.random(0, deceleration); if (cooldown >  maxVel) cooldown =  maxVel; }
    }

    private void clampCamera(int margin) {
        TileMap st = levelData.getSprite(cameraOriginX);
        short[] tbl = st.getSprites();
        int off = cameraOriginY * 11;
        int minX = (tbl[off    ] << 16) + margin;
        int maxX = (tbl[off + 2] << 16) - margin;
        int minY = (tbl[off + 1] << 16) + margin;
        int maxY = (tbl[off + 3] << 16) - margin;
        if (minX > cursorX) cursorX = minX;
        if (maxX < cursorX) cursorX = maxX;
        if (minY > cursorY) cursorY = minY;
        if (maxY < cursorY) cursorY = maxY;
    }

    // ----- sprite sorting for draw -------------------------------------
    private void sortSprites() {
        Actor[] arr = drawOrder;
        int n = drawOrder.length;
        for (int i = 1; i != n; i++) {
            Actor s;
            int x = (s = arr[i]).getScreenX();
            if (x < arr[i - 1].getScreenX()) {
                arr[i] = arr[i - 1];
                int j;
                for (j = i - 1; j != 0 && x < arr[j - 1].getScreenX(); j--) {
                    arr[j] = arr[j - 1];
                }
                arr[j] = s;
            }
        }
    }
}
