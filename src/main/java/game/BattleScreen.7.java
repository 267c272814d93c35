package game;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.BitmapFont;
import unnamed.FixedMath;
import unnamed.ShapeSet;
import unnamed.SpriteTable;
import unnamed.TileMap;

final class BattleScreen extends Scene {

    private boolean paused;

    /** Second value of the engine screen saved when leaving state 5. */
    private int hitFlags;

    /** Engine screen saved when leaving state 5; restored when state 5 is entered again. */
    private int pendingAction;

    /** Maps of the level. */
    private SpriteTable levelData;

    private Image background;

    /** Index of the current map in {@link #levelData}. */
    private int cameraOriginX;
    private int cameraOriginY;

    private int cameraY3;

    private int cameraX3;

    /** Player-controlled character. */
    private Player2 player;

    private ChaserUnit[] enemies;

    private Actor2[] enemies2;

    private ChaserUnit[] effects;

    /** Actors that shots can hit. */
    private Actor[] sprites;

    private Actor focus;

    private boolean flagA;

    private byte direction;

    private int cameraX;

    private int cameraY;

    private int spawnCount;

    private int lifeCount;

    private int lastVelX;

    private int lastVelY;

    private int cameraY2;

    /** Cursor horizontal position in fixed point. */
    private int cursorX;

    /** Cursor vertical position in fixed point. */
    private int cursorY;

    /** Aim point x used while {@link #hoverIndex} is set. */
    private int altTargetX;

    /** Aim point y used while {@link #hoverIndex} is set. */
    private int altTargetY;

    /** Shot segments, four ints each; count in {@link #flagCount}. */
    private int[] lineBuffer;

    private int flagCount;

    /** Three-int entries; count in {@link #imageCount}. */
    private int[] gridCells;

    private int imageCount;

    /** Background effect layer drawn by {@link #drawLayers(Graphics)}. */
    private int effectMode;

    /** Background sprites, four ints each; count in {@link #decorCount}. */
    private int[] decorList;

    private int decorCount;

    private int overlayX;

    private int overlayY;

    /** Image for background mode 3. */
    private Image overlayImage;

    /** Charge time; widens the spread of weapons with a secondary effect. */
    private int chargeTime;

    /** Hovered target; negative to aim at the cursor. */
    private int hoverIndex;

    private int lastCap;

    /** Whether the letterbox animation is running. */
    private boolean debug;

    /** Elapsed letterbox time. */
    private int cooldownA;

    /** Letterbox duration. */
    private int cooldownB;
    private int cooldownC;

    private int cooldownD;

    private int comboStep;

    /** Current state set by {@link #setState(byte)}. */
    private byte idleAnim;
    private byte idleFrame;
    private int dragX;

    /** Look-ahead point computed by {@link #updateCamera()}. */
    private int cameraTargetX;
    private int cameraTargetY;
    public int cursorType;
    private boolean cameraClamped;

    public int lives;

    public int bonus;

    public int coins;

    /**
     * Stores the piece of the line from (vx1, vy1) to (vx2, vy2) that lies between two random fractions of its length.
     */
    final void addQuad(int vx1, int vy1, int vx2, int vy2) {
        if (flagCount < (lineBuffer.length >> 1)) {
            // Start between 0.45 and 0.70 of the way, end between 0.60 and 0.85
            int p = engine.randomInt(0, 16383);
            int p1 = p + 29491;
            int p2 = p + 39321;
            lineBuffer[flagCount << 2]       = FixedMath.mul(vx1, 65536 - p1) + FixedMath.mul(vx2, p1);
            lineBuffer[(flagCount << 2) + 1] = FixedMath.mul(vy1, 65536 - p1) + FixedMath.mul(vy2, p1);
            lineBuffer[(flagCount << 2) + 2] = FixedMath.mul(vx1, 65536 - p2) + FixedMath.mul(vx2, p2);
            lineBuffer[(flagCount << 2) + 3] = FixedMath.mul(vy1, 65536 - p2) + FixedMath.mul(vy2, p2);
            flagCount++;
        }
    }

    // ─── Shooting ─────────────────────────────────────────────────────────────

    /**
     * Fires the current weapon toward the cursor, or toward the hover target, and applies its hits.
     */
    private void updateAutoAim() {
        int    bestDist  = 5000 * 50 * 10;
        int    bestIndex = -1;
        Random rnd       = engine.getRandom();

        Slot weapon  = player.getCurrentSlot();
        int    type  = weapon.kind;
        boolean homing = weapon.flag;
        int    halfArc = weapon.range * 205887 >> 7;  // range in 1/128 of pi
        int    dmg     = weapon.power;
        int    decay   = weapon.step;
        int    cap     = weapon.target;

        comboStep--;
        int px = player.getX();
        int py = player.getY();
        int tx = cursorX;
        int ty = cursorY;
        if (hoverIndex >= 0) { tx = altTargetX; ty = altTargetY; }

        // Weapons with a secondary effect get a random spread that widens with charge time
        int angle = FixedMath.atan2(ty - py, tx - px);
        if (cap != -1) {
            int maxOfs;
            if (chargeTime <= 1500) {
                maxOfs = (2859 + 31455 * chargeTime / 1500);
            } else {
                maxOfs = (2859 + 31455);
            }
            angle += rnd.nextInt(maxOfs * 2) - maxOfs;
            if      (angle > 411775 / 2)  angle -= 411775;
            else if (angle < -411775 / 2) angle += 411775;
        }

        // ── Targets inside the weapon's arc ───────────────────────────────────
        boolean mirror = true;

        for (int i = 0; i < sprites.length; i++) {
            Actor e = sprites[i];
            if (e == null || !e.isActive() || e.isDone() || e.isBlocked()
                    || !e.isOnScreen() || e.getState() == -3) continue;

            int ex = e.getX();
            int ey = e.getY();

            // Reject targets outside the weapon's arc
            int angToEnemy = FixedMath.atan2(ey - py, ex - px);
            int angDiff    = angToEnemy - angle;
            if (angDiff < 0) angDiff = -angDiff;
            if (angDiff > 411775 / 2) angDiff = 411775 - angDiff;
            if (angDiff > halfArc) continue;

            // Area weapons hit every target in the arc, damage falling off with distance
            if (homing) {
                int ddx = (px - ex) >> 16;
                int ddy = (py - ey) >> 16;
                int tdist = FixedMath.sqrt((ddx * ddx + ddy * ddy) << 8);
                tdist = dmg - (tdist >> 12) * decay;
                if (tdist <= 0) tdist = 1;
                attackTarget(e, tdist);
                mirror = false;
                continue;
            }
            // Squared distance in pixels; keep the nearest target
            int ddx = (px - ex) >> 16;
            int ddy = (py - ey) >> 16;
            int dist = ddx * ddx + ddy * ddy;
            if (dist < bestDist) {
                bestDist  = dist;
                bestIndex = i;
            }
        }

        // ── Single-target shot: damage falls off with distance to the target ──
        if (!homing && bestIndex >= 0) {
            Actor targetEnemy = sprites[bestIndex];
            int tdist = FixedMath.hypot((player.getX() - targetEnemy.getX()) >> 8, (player.getY() - targetEnemy.getY()) >> 8);
            tdist = tdist >> 8;
            int dt = dmg - (tdist * decay >> 1);
            if (dt <= 0) dt = 1;
            attackTarget(targetEnemy, dt);
            if (type == 0) {
                addQuad((px + player.getPrevX()), (py) + player.getPrevY(), (tx + player.getPrevX()), (ty + player.getPrevY()));
            }
            mirror = false;
        }

        // ── Impact marks ─────────────────────────────────────────────────────
        if (cap != -1) {
            // Lands at the aim point's distance along the spread angle
            int orbDist = FixedMath.hypot((tx - px) >> 8, (ty - py) >> 8) << 8;
            int fx = FixedMath.mul(orbDist, FixedMath.sin(angle));
            int fy = FixedMath.mul(orbDist, FixedMath.cos(angle));
            int spawnX = rnd.nextInt(0x100000) - 0x80000;
            int spawnY = rnd.nextInt(0x100000) - 0x80000;
            spawnEnemy(-1, (px + fx) + spawnX, (py + fy) + spawnY);
            addQuad((px + player.getPrevX()), (py) + player.getPrevY(), (px + fx) + spawnX, (py + fy) + spawnY);
        } else if (type == 1) {
            // Five impacts scattered up to 32 pixels around the aim point
            for (int i = 0; i != 5; i++) {
                int sx = rnd.nextInt(0x400000) - 0x200000;
                int sy = rnd.nextInt(0x400000) - 0x200000;
                spawnEnemy(-1, tx + sx, ty + sy);
            }
        } else if (mirror && type != 4) {
            // Missed shot: impact near the aim point; type 4 leaves none
            int sx = rnd.nextInt(0x200000) - 0x100000;
            int sy = rnd.nextInt(0x200000) - 0x100000;
            spawnEnemy(-1, tx + sx, ty + sy);
            addQuad((px + player.getPrevX()), (py) + player.getPrevY(), (tx), (ty));
        }

        // Drop the hover target once it is blocked or done
        Actor hover = getSelected();
        if (hover != null && (hover.isBlocked() || hover.isDone())) {
            hoverIndex = -1;
        }

        lastCap = -1;
    }

    /**
     * Hits {@code target} for {@code dmg} with the current weapon, or marks an impact where the shot is stopped.
     */
    private void attackTarget(Actor target, int dmg) {
        if (target == null || !target.isActive()) return;
        if (!target.canMoveTo(player.getX(), player.getY())) {
            TileMap map = levelData.getSprite(cameraOriginX);
            if (!player.canSee(target)) {
                var closestUnblockedPoint = new int[2];
                map.castCircle(closestUnblockedPoint, player.getX(), player.getY(), target.getX(), target.getY(), 0, 0, 1, 1, 4);
                spawnEnemy(-1, closestUnblockedPoint[0], closestUnblockedPoint[1]);
            } else
                target.interact(dmg, player.getCurrentSlot().kind == 1 ? 1 : 0, player);
        } else if (target.isCharging() && player.getCurrentSlot().kind == 2)
                target.interact(dmg, 0, player);
        else if(player.getCurrentSlot().target == -1)
            spawnEnemy(-1, target.getX() + (engine.getRandom().nextInt(0x80000) - 0x40000),
                          target.getY() + (engine.getRandom().nextInt(0x80000) - 0x40000));
    }

    // ─── Letterbox ────────────────────────────────────────────────────────────

    /**
     * Starts the letterbox bars growing from nothing to 42 pixels.
     */
    private void startFadeIn() {
        cooldownB = 400;
        cooldownD = 42;
        cooldownC = 0;
        cooldownA = 0;
        debug    = true;
    }

    /**
     * Starts the letterbox bars shrinking from 42 pixels to nothing.
     */
    private void startFadeOut() {
        cooldownB = 400;
        cooldownD = 0;
        cooldownC = 42;
        cooldownA = 0;
        debug    = true;
    }

    /**
     * Advances the letterbox animation by {@code delta}; a finished shrink stops it.
     */
    private void advanceFade(int delta) {
        if (!debug) return;
        if (cooldownA >= cooldownB) return;
        cooldownA += delta;
        if (cooldownA >= cooldownB) {
            cooldownA = cooldownB;
            if (cooldownD == 0) {
                debug = false;
            }
        }
    }

    /**
     * Draws the black letterbox bars at the top and bottom of the screen.
     */
    private void drawLetterbox(Graphics g) {
        int intFrac     = FixedMath.div(cooldownA, cooldownB);
        int totalRange  = cooldownC - cooldownD;
        int radius      = intFrac * totalRange >> 16;
        int rx          = totalRange > 0 ? (totalRange - radius) : (-radius);
        g.setColor(0x000000);
        g.fillRect(0, 0, ((Displayable) engine).getWidth(), rx);  // full-width top bar
        g.fillRect(0, ((Displayable) engine).getHeight() - rx, ((Displayable) engine).getWidth(), rx);  // full-width bottom bar
    }

    /**
     * Appends one three-int entry to {@link #gridCells}; ignored once full.
     */
    final void addTriangle(int ax, int ay, int az) {
        if (imageCount * 3 >= gridCells.length) return;
        int i = imageCount * 3;
        gridCells[i]     = ax;
        gridCells[i + 1] = ay;
        gridCells[i + 2] = az;
        imageCount++;
    }

    /**
     * Draws the background effect layer: wrapping sprites (mode 1) or a mirrored scrolling image (mode 3).
     */
    private void drawLayers(Graphics g) {
        ShapeSet spr = engine.getShapes();
        TileMap map = levelData.getSprite(cameraOriginX);

        int cx = map.getScrollX() >> 16;
        int cy = map.getScrollY() >> 16;
        int sw = ((Displayable) engine).getWidth();
        int sh = ((Displayable) engine).getHeight();

        switch (effectMode) {

            case 1:
                // Each entry is sprite kind, x, y and a wobble phase; positions wrap around the screen
                int offset;
                for (int i = 0; i < decorCount; i++) {
                    offset = (decorList[(i * 4) + 1] + ((FixedMath.cos(decorList[(i * 4) + 3])) << 2)) >> 16;
                    int baseY   = decorList[(i * 4) + 2] >> 16;
                    int frame   = (decorList[(i * 4)] == 1) ? 47 : 48;
                    spr.drawFrame(g, frame, 0, (offset + (sw << 4) - cx) % sw, (baseY + (sh << 4) - cy) % sh);
                }
                break;

            case 3: {
                // The image ends at the reference point and a mirrored copy starts there;
                // both scroll against the map over twice the screen width.
                int ox = (map.getScrollX() >> 16) % (((Displayable) engine).getWidth() << 1);
                int oy = (map.getScrollY() >> 16) % ((Displayable) engine).getHeight();
                if (overlayImage != null) {

                    int px = overlayX - ox;
                    int py    = (overlayY >> 8) - oy;
                    g.drawImage(overlayImage, px, py, 10);
                    int iw = overlayImage.getWidth();
                    int ih = overlayImage.getHeight();
                    g.drawRegion(overlayImage, 0, 0, iw, ih, 2, px, py, 6);
                }
                break;
            }

        }
    }

    // ─── State ────────────────────────────────────────────────────────────────

    /**
     * Switches to {@code state} and sets up the engine screen for it; state 5 returns to the screen
     * saved when state 5 was last left.
     */
    private void setState(byte state) {
        paused = true;

        // Leaving state 5: remember the current screen so that state 5 can restore it
        if (state != 5 && idleAnim == 5) {
            pendingAction = engine.getScreen();
            hitFlags = engine.getScreenParam();
        }

        switch (state) {
            case 0:
                idleFrame = 0; 
                switch (idleAnim) {
                    case 1:
                        idleFrame = 2;
                        break;
                    case 2:
                        idleFrame = 3;
                        break;
                    case 3:
                        idleFrame = 1;
                        break;
                    case 4:
                        idleFrame = 4;
                        break;
                    default:
                        idleFrame = 0; 
                        break;
                }
                engine.setScreen(3, 6);
                addFlags((byte)1);
                break;

            case 1:
                engine.showPage(1);
                addFlags((byte)1);
                break;
            case 2:
                engine.showPage(3);
                addFlags((byte)1);
                break;

                case 3:
                case 4: {
                    int tx = (state == 4) ? 61 : 60;
                    BitmapFont txt1 = engine.getFont(2);
                    engine.setText(tx, txt1, 120);
                    engine.setScreen(10, 9);
                    addFlags((byte)1);
                    break;
                }
                

            case 5:
                engine.setScreen(pendingAction, hitFlags);
                addFlags((byte)127);
                paused = false;
                break;

            default:
                break;
        }

        this.idleAnim = state;
    }

    // ─── Trigger ──────────────────────────────────────────────────────────────

    /**
     * Fires trigger {@code id}: activates matching actors, then shows its dialog, starts its map change,
     * or calls {@link #update()} when it is the current area's goal, marking the trigger as used.
     */
    final void triggerEvent(int id) {
        BattleScreen l = this;
        TileMap map = l.levelData.getSprite(l.cameraOriginX);
        short[] trigData = map.getTriggers();
        int effId = id * 7 + 4;                    // seven entries per trigger; this one marks it as used

        // 1. Activate matching actors in all pools
        for (int i = 0; i < l.enemies.length; i++)
            if (l.enemies[i].isActive() && l.enemies[i].getId() == id) {
                trigData[effId] = 1;
                l.enemies[i].onActivate();
            }

        for (int i = 0; i < l.effects.length; i++)
            if (l.effects[i].isActive() && l.effects[i].getId() == id) {
                trigData[effId] = 1;
                l.effects[i].onActivate();
            }

        for (int i = 0; i < l.enemies2.length; i++)
            if (l.enemies2[i].isActive() && l.enemies2[i].getId() == id) {
                trigData[effId] = 1;
                l.enemies2[i].clearState();
            }

        // 2. Dialog
        short diag = trigData[effId + 1];
        if (engine.dialogsEnabled() && diag >= 0 && diag != 0) {
            trigData[effId] = 1;
            showDialog(diag);
            return;
        }

        // 3. Map change, unless this mode and target pair is excluded
        short submap = trigData[effId + 2];
        if (submap >= 0) {
            if (engine.dialogsEnabled()) {
                trigData[effId] = 1;
                startFadeIn();
                openMenu(submap);
                return;
            }
            int mode = engine.getGameMode();
            boolean dup = false;
            int[][] seen = {{0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};
            for (int[] s : seen) {
                if (mode == s[0] && submap == s[1]) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                trigData[effId] = 1;
                startFadeIn();
                openMenu(submap);
                return;
            }
        }

        // 4. Goal trigger of the current area
        short[] sprData = map.getSprites();
        int sIdx = cameraOriginY * 11 + 6;

        if (sprData[sIdx] == 0 && sprData[sIdx + 1] == id) {
            trigData[effId] = 1;
            update();
        }
    }
    // ─── Text box ─────────────────────────────────────────────────────────────

    /**
     * Sets up text {@code textId} and switches to mode 4.
     */
    private void showDialog(int textId) {
        int maxW = ((Displayable) engine).getWidth() - 40;
        BitmapFont txtFont2 = engine.getFont(2);
        engine.setText(textId, txtFont2, maxW);
        setMode(4);
    }

    // ─── Camera ───────────────────────────────────────────────────────────────

    /**
     * Unless {@link #dragX} is set, places the look-ahead point 100 pixels in front of the player
     * and pulls it back to a free spot.
     */
    private void updateCamera() {
        if (dragX >= 0) return;

            int look = 100 * (1 << 16);
            BattleScreen l = this;
            if (l.dragX < 0) {
                l.cameraTargetX = l.player.getX();
                l.cameraTargetY = l.player.getY();
                switch (l.player.getDirection()) {
                    case 0:
                        l.cameraTargetX += look;
                        break;
                    case 1: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX += a1;
                        l.cameraTargetY += a1;
                        break;
                    }
                    case 2:
                        l.cameraTargetY += look;
                        break;
                    case 3: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX -= a1;
                        l.cameraTargetY += a1;
                        break;
                    }
                    case 4:
                        l.cameraTargetX -= look;
                        break;
                    case 5: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX -= a1;
                        l.cameraTargetY -= a1;
                        break;
                    }
                    case 6:
                        l.cameraTargetY -= look;
                        break;
                    case 7: {
                        int a1 = FixedMath.mul(look, 46340);
                        l.cameraTargetX += a1;
                        l.cameraTargetY -= a1;
                        break;
                    }
                }

                // Stop the look point where the map blocks the line from the player
                int[] clampOut = {0, 0};
                SpriteTable td2 = l.engine.getSpriteTable();
                TileMap map = td2.getSprite(l.cameraOriginX);
                if (map.castCircle(clampOut,
                        l.cameraTargetX, l.cameraTargetY,
                        l.player.getX(), l.player.getY(),
                        l.player.getBoxX2(), l.player.getBoxY2(),
                        l.player.getBoxWidth(), l.player.getBoxHeight(),
                        4)) {
                    l.cameraTargetX = clampOut[0];
                    l.cameraTargetY = clampOut[1];
                }
            }

            SpriteTable td = engine.getSpriteTable();
            TileMap map = td.getSprite(cameraOriginX);
            int halfTile = map.getTileSize() >> 1;
            int dx = 0, dy = 0;
            if (cameraTargetX != player.getX()) {
                dx = halfTile;
                if (player.getX() < cameraTargetX) dx = -dx;
            }
            if (cameraTargetY != player.getY()) {
                dy = halfTile;
                if (player.getY() < cameraTargetY) dy = -dy;
            }
            // Step from the look point toward the player until it is free of blocking actors and blocked tiles
            int curA = cameraTargetX >> 16;
            int curD = cameraTargetY >> 16;
            int targetA = player.getX() >> 16;
            int targetD = player.getY() >> 16;
            boolean checkBlockers = true;
            boolean hitBlocker = false;
            while (true) {
                boolean blocked = false;
                if (checkBlockers) {
                    int lc0 = curA >> 4;
                    int ld0 = curD >> 4;
                    checkBlockers = false;
                    Actor2[] tlist = enemies2;
                    for (int ti = 0; ti < tlist.length && !blocked; ti++) {
                        Actor t = tlist[ti];
                        if (t.isActive() && t.isHurt()) {
                            checkBlockers = true;
                            int tlc = (t.getX() >> 16) >> 4;
                            int tld = (t.getY() >> 16) >> 4;
                            if (lc0 == tlc && ld0 == tld)
                                blocked = true;
                        }
                    }
                }
                if (!blocked && !map.touchesFlags(curA + player.getBoxX2(), curD + player.getBoxY2(),
                        player.getBoxWidth(), player.getBoxHeight(),
                        1)) {
                    break;
                }
                hitBlocker = blocked;
                // Do not step past the player
                if ((dx < 0 && curA < targetA) || (dx > 0 && curA > targetA))
                    curA = targetA;
                if ((dy < 0 && curD < targetD) || (dy > 0 && curD > targetD))
                    curD = targetD;
                if (curA == targetA && curD == targetD)
                    break;
                curA += dx;
                curD += dy;
            }
            if (!hitBlocker) {
                int[] scanOut = {0, 0};
                // No hit flags the point; a hit flags it only when it stays over 24 pixels from the player
                if (!map.castCircle(scanOut,
                        cameraTargetX, cameraTargetY,
                        curA << 16, curD << 16,
                        player.getBoxX2(), player.getBoxY2(),
                        player.getBoxWidth(), player.getBoxHeight(),
                        1)) {
                    cameraClamped = true;
                } else {
                    cameraTargetX = scanOut[0];
                    cameraTargetY = scanOut[1];
                    cameraClamped = (cameraTargetX - player.getX()) < -(1 << 16) * 24 || (cameraTargetX - player.getX()) > (1 << 16) * 24 || (cameraTargetY - player.getY()) < -(1 << 16) * 24 || (cameraTargetY - player.getY()) > (1 << 16) * 24;
                }
            } else {
                // Stopped by a blocking actor: use the stepped point
                cameraTargetX = curA << 16;
                cameraTargetY = curD << 16;
            }

        cameraClamped = cameraClamped && (findBlockingSide(cameraTargetX, cameraTargetY, null) == 0);
    }


    /**
     * Returns {@link #dragX}.
     */
    final int getLockState() {
        return dragX;
    }

}
