package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import unnamed.FixedMath;
import unnamed.Sequencer;
import unnamed.SpriteTable;
import unnamed.TileMap;

// Battle screen: keeps the pools of units, props and effects, spawns them, checks
// blocked paths, loads the waves of a level and selects targets.
final class BattleScreen extends Scene {

    private short[] attrTable;
    private byte phase;
    private int cooldown;
    private boolean paused;
    private int cameraX;
    private int cameraY;
    private SpriteTable levelData;
    private Image background;
    private int entry;
    private int stageIndex;
    private int cameraX2;
    private int cameraY3;
    private int cameraX3;
    private int cursorY2;
    private int difficulty;
    private Player2 player;
    private ChaserUnit[] enemies;
    private Actor2[] enemies2;
    private ChaserUnit[] effects;
    private Actor[] sprites;
    private Actor[] particles;
    private Actor focus;
    private int timer;
    private int countA;
    private int bossCount;
    private int bounceCount;
    private int bounceOffset;
    private byte direction;
    private int stateCounter;
    private int stateLimit;
    private int stateDelay;
    private int cursorX;
    private int cursorY;
    private int altTargetX;
    private int altTargetY;
    private int menuIndex;
    private int menuOffset;
    private int[] menuValues;
    private int effectMode;
    private int[] decorList;
    private int decorCount;
    private int overlayX;
    private int overlayY;
    private byte animIndex;
    private int hoverIndex;
    private int lastCap;
    private int multiplier;
    private int currentMode;
    private int chainId;
    private int menuSelection;
    private Sequencer bgm;
    private int dragX;
    private int bossTimer;
    private int cameraTargetX;
    private int cameraTargetY;
    private int clearColor;
    public int cursorType;
    private int countdown;
    private int ammoLimit;
    private int attackCooldown;
    private int gold;
    public int lives;
    public int bonus;
    private int experience;
    private int elapsedTotal;
    public int stashedE;
    public int stageTally;
    public int battles;
    private int savedTimer;
    private int savedB;
    private int savedC;
    private int savedX;
    private int savedY;
    private int savedF;

    private void restartMenu(int value) {
        menuSelection = 0;
        setState(11);
    }

    private int findFreeUnit() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    final ChaserUnit spawnUnit(int type, int x, int y, int targetX, int targetY) {
        int slot = findFreeUnit();
        if (slot < 0) {
            return null;
        }
        ChaserUnit enemy = enemies[slot];
        enemy.setup(type);
        enemy.setPosition(x, y);
        enemy.setDepth(-1);
        enemy.setTargetX(targetX);
        enemy.setTargetY(targetY);
        enemy.loadStats(attrTable);
        TileMap tileMap = levelData.getSprite(entry);
        enemy.setLayer(tileMap.getObjectCount() + tileMap.getPortalCount() + slot);
        if (enemy.canFight()) {
            addTarget(enemy);
        } else {
            removeTarget(enemy);
        }
        if (enemy.isSpecial()) {
            addThreat(enemy);
        } else {
            removeThreat(enemy);
        }
        if (enemy.isGuardType()) {
            bossCount++;
        }
        return enemy;
    }

    private int addTarget(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return -1;
        }
        int i = 0;
        while (i < sprites.length && sprites[i] != null && sprites[i].isActive() && sprites[i] != actor) {
            ++i;
        }
        if (i != sprites.length) {
            sprites[i] = actor;
        }
        return i;
    }

    final void removeTarget(Actor actor) {
        if (actor == null) {
            return;
        }
        int i = 0;
        while (i < sprites.length) {
            if (sprites[i] == actor) {
                sprites[i] = null;
                if (hoverIndex == i) {
                    hoverIndex = -1;
                }
                break;
            }
            ++i;
        }
    }

    final void spawnProjectile(int type, int x, int y) {
        int slot = findFreeProjectile();
        if (slot < 0) {
            return;
        }
        enemies2[slot].setPosition(x, y);
        enemies2[slot].reset(type);
        if (enemies2[slot].isActive()) {
            enemies2[slot].setDepth(-1);
            enemies2[slot].setLayer(-1);
            enemies2[slot].startFollow(0, 0, 128679, 500, 40);
        }
    }

    private int findFreeProjectile() {
        for (int i = 0; i < enemies2.length; i++) {
            if (!enemies2[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    final void addThreat(Actor actor) {
        if (actor == null || !actor.isActive()) {
            return;
        }
        // lowest slot that already holds the actor or is free
        int slot = -1;
        for (int i = 19; i >= 0; --i) {
            if (particles[i] != actor && particles[i] != null && particles[i].isActive()) {
                continue;
            }
            slot = i;
        }
        if (slot != -1) {
            particles[slot] = actor;
        }
    }

    final void removeThreat(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (particles[i] == actor) {
                particles[i] = null;
            }
        }
    }

    // Returns the side of the first box containing the point that lies nearest to it
    // (1 right, 2 bottom, 3 left, 4 top), or 0 when no box contains the point.
    final int findBlockingSide(int x, int y, Actor excluded) {
        Actor blocker;
        for (int i = 0; i < particles.length; i++) {
            if ((blocker = particles[i]) == null || !blocker.isActive() || blocker == excluded) {
                continue;
            }
            int left;
            int right;
            int top;
            int bottom;
            if (x < (left = blocker.getX() + (blocker.getBoxX() << 16))
                    || x > (right = left + (blocker.getBoxW() << 16))
                    || y < (top = blocker.getY() + (blocker.getBoxY() << 16))
                    || y > (bottom = top + (blocker.getBoxH() << 16))) {
                continue;
            }
            int side = 3;
            int nearestDistance = x - left;
            int distance;
            if ((distance = right - x) < nearestDistance) {
                side = 1;
                nearestDistance = distance;
            }
            if ((distance = y - top) < nearestDistance) {
                side = 4;
                nearestDistance = distance;
            }
            if ((distance = bottom - y) < nearestDistance) {
                side = 2;
            }
            return side;
        }
        return 0;
    }

    // Tests the segment against every blocking box using region outcodes.
    final boolean isPathBlocked(int x1, int y1, int x2, int y2, Actor actor) {
        Actor actor2;
        for (int i = 0; i < particles.length; i++) {
            if ((actor2 = particles[i]) == null || !actor2.isActive() || actor2 == actor) {
                continue;
            }
            int left = actor2.getX() + (actor2.getBoxX() << 16);
            int right = left + (actor2.getBoxW() << 16);
            int top = actor2.getY() + (actor2.getBoxY() << 16);
            int bottom = top + (actor2.getBoxH() << 16);
            byte outcode1 = 0;
            byte outcode2 = 0;
            if (x1 < left) {
                outcode1 = 1;
            } else if (right < x1) {
                outcode1 = 2;
            }
            if (y1 < top) {
                outcode1 += 4;
            } else if (bottom < y1) {
                outcode1 += 8;
            }
            if (x2 < left) {
                outcode2 = 1;
            } else if (right < x2) {
                outcode2 = 2;
            }
            if (y2 < top) {
                outcode2 += 4;
            } else if (bottom < y2) {
                outcode2 += 8;
            }
            if ((outcode1 | outcode2) == 0) {
                return true;
            }
            if (outcode1 != outcode2) {
                if ((outcode1 & 12) == (outcode2 & 12)) {
                    if ((outcode1 & 12) == 0) {
                        return true;
                    }
                } else if ((outcode1 & 3) == (outcode2 & 3)) {
                    if ((outcode1 & 3) == 0) {
                        return true;
                    }
                } else if (x1 == x2) {
                    if (x1 >= left && right >= x1 && (y1 >= top || y2 >= top) && (bottom >= y1 || bottom >= y2)) {
                        return true;
                    }
                } else {
                    int slope = FixedMath.div(y2 - y1, x2 - x1);
                    int y0 = y1 - FixedMath.mul(slope, x1);

                    if ((outcode1 & 3) == 1 || (outcode2 & 3) == 1) {
                        int y = FixedMath.mul(slope, left) + y0;
                        if (top < y && y < bottom) {
                            return true;
                        }
                    }

                    if ((outcode1 & 3) == 2 || (outcode2 & 3) == 2) {
                        int y = FixedMath.mul(slope, right) + y0;
                        if (top < y && y < bottom) {
                            return true;
                        }
                    }

                    if ((outcode1 & 12) == 4 || (outcode2 & 12) == 4) {
                        int x = FixedMath.div(top - y0, slope);
                        if (left < x && x < right) {
                            return true;
                        }
                    }

                    if ((outcode1 & 12) == 8 || (outcode2 & 12) == 8) {
                        int x = FixedMath.div(bottom - y0, slope);
                        if (left < x && x < right) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    final int spawnEnemy(int type, int x, int y) {
        int slot = findFreeProjectile();
        if (slot < 0) {
            return slot;
        }
        Actor2 actor = enemies2[slot];
        actor.setPosition(x, y);
        actor.reset(type);
        actor.setDepth(-1);
        actor.setLayer(-1);
        if (actor.canFight()) {
            addTarget(actor);
        } else {
            removeTarget(actor);
        }
        if (!actor.isAttacking() && actor.getState() != 50 && actor.getState() != 32) {
            removeThreat(actor);
        } else {
            addThreat(actor);
        }
        return slot;
    }

    final void spawnSpecial(int kind) {
        int type;
        switch (kind) {
            case 1:
                type = -13;
                break;
            case 2:
                type = -14;
                break;
            case 3:
                type = -15;
                break;
            default:
                return;
        }
        int slot = findFreeProjectile();
        if (slot >= 0) {
            Actor2 actor = enemies2[slot];
            if (actor.canFight()) {
                addTarget(actor);
            } else {
                removeTarget(actor);
            }
            actor.setPosition(player.getX(), player.getY());
            actor.reset(type);
            actor.setDepth(-1);
            actor.setLayer(-1);
            actor.setTimer(500);
            actor.startFollow(-3145, 0, 154415, 500, 20);
        }
    }

    private void loadLevel(boolean restart) {
        TileMap tileMap = levelData.getSprite(entry);
        int objectCount = tileMap.getObjectCount();
        // each object row: id, x, y, target x, target y, wave mask
        short[] objects = tileMap.getObjects();
        for (int i = 0; i < objectCount; i++) {
            int offset = i * 6;
            short objectId = objects[offset];
            short objectMask = objects[offset + 5];
            boolean visible = (objectMask & 1 << stageIndex) != 0;
            if (!visible) {
                continue;
            }
            if (Actor.isActionCode(objectId) || Actor.isAttackCode(objectId)) {
                if (stageIndex <= 0 || restart
                        || (findUnitById(i) < 0 && (objectMask & 1 << stageIndex - 1) == 0)) {
                    int slot = findFreeUnit();
                    ChaserUnit enemy = enemies[slot];
                    enemy.setup(objectId);
                    enemy.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                    enemy.setDepth(objectMask);
                    enemy.setTargetX(objects[offset + 3]);
                    enemy.setTargetY(objects[offset + 4]);
                    enemy.setLayer(i);
                    enemy.loadStats(attrTable);
                }
                continue;
            }
            boolean isProp = objectId == 30 || objectId == 33 || objectId == 34 || objectId == 35
                    || objectId == 31 || objectId == 32 || objectId == 38 || objectId == 39
                    || objectId == 40 || objectId == -22 || objectId == -21 || objectId == 70
                    || objectId == 71 || objectId == 41 || objectId == 51 || objectId == 42
                    || objectId == 43 || objectId == 45 || objectId == 44 || objectId == 47
                    || objectId == 46 || objectId == 48 || objectId == 49 || objectId == 50
                    || objectId == 72 || objectId == 73;
            if (isProp && (!Actor.isDeathCode(objectId) || !restart)) {
                if (stageIndex <= 0 || restart
                        || (findProjectileById(i) < 0 && (objectMask & 1 << stageIndex - 1) == 0)) {
                    int slot = findFreeProjectile();
                    Actor2 actor2 = enemies2[slot];
                    actor2.setLayer(i);
                    actor2.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                    actor2.setDepth(objectMask);
                    actor2.setTargetX(objects[offset + 3]);
                    actor2.setTargetY(objects[offset + 4]);
                    actor2.reset(objectId);
                }
            } else if (Actor.isEffectCode(objectId)) {
                int slot = -1;
                for (int j = 0; j < effects.length; j++) {
                    if (!effects[j].isActive()) {
                        slot = j;
                        break;
                    }
                }
                ChaserUnit effect = effects[slot];
                effect.setup(objectId);
                effect.setPosition(objects[offset + 1] << 16, objects[offset + 2] << 16);
                effect.setDepth(objectMask);
                effect.setTargetX(objects[offset + 3]);
                effect.setTargetY(objects[offset + 4]);
                effect.setLayer(i);
                effect.loadStats(attrTable);
            }
        }
        short[] portals = tileMap.getPortals();
        for (int i = 0; i < tileMap.getPortalCount(); i++) {
            int offset = i << 2;
            short portalMask = portals[offset + 3];
            boolean visible = (portalMask & 1 << stageIndex) != 0;
            if (visible && findProjectileById(objectCount + i) < 0) {
                int slot = findFreeProjectile();
                Actor2 actor2 = enemies2[slot];
                actor2.setPosition(portals[offset + 1] << 16, portals[offset + 2] << 16);
                actor2.setDepth(portalMask);
                actor2.reset(0);
                actor2.setLayer(objectCount + i);
                short animationId = portals[offset];
                actor2.getSprite().play(animationId, true, true);
                if (animationId != 501) {
                    int frames = engine.randomRange(0, 4);
                    for (int j = 0; j < frames; j++) {
                        actor2.getSprite().nextFrame();
                    }
                }
            }
        }
        int targetCount = 0;
        int threatCount = 0;
        bossCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            ChaserUnit enemy = enemies[i];
            if (enemy.isActive()) {
                if (enemy.canFight()) {
                    sprites[targetCount++] = enemy;
                }
                if (enemy.isSpecial() && threatCount < particles.length) {
                    particles[threatCount++] = enemy;
                }
                if (enemy.isGuardType()) {
                    bossCount++;
                    cameraX3 = enemy.getX();
                    cursorY2 = enemy.getY();
                }
            }
        }
        for (int i = 0; i < enemies2.length; i++) {
            if (!enemies2[i].isActive()) {
                continue;
            }
            int state;
            if ((state = enemies2[i].getState()) == 30 || state == 33 || state == 34 || state == 35
                    || state == 50) {
                sprites[targetCount++] = enemies2[i];
            }
            if ((state == 32 || state == 41 || state == 51 || state == 42 || state == 43
                    || state == 50) && threatCount < particles.length) {
                particles[threatCount++] = enemies2[i];
            }
        }
        while (targetCount < sprites.length) {
            sprites[targetCount++] = null;
        }
        while (threatCount < particles.length) {
            particles[threatCount++] = null;
        }
        cursorX = player.getX();
        cursorY = player.getY();
        altTargetX = cursorX;
        altTargetY = cursorY;
        countA = 0;
        short[] waves = tileMap.getSprites();
        int waveOffset = stageIndex * 11;
        short startX = waves[waveOffset + 4];
        short startY = waves[waveOffset + 5];
        if (startX != -1 && startY != -1) {
            player.setPosition(startX << 16, startY << 16);
        }
        if (stageIndex == 0 || restart) {
            bounceCount = 0;
            bounceOffset = 0;
            short[] triggers = levelData.getSprite(entry).getTriggers();
            for (int i = 4; i < triggers.length; i += 7) {
                triggers[i] = 0;
            }
            resetFlags();
            player.resetState();
            engine.getCounter(5).setTarget(clearColor);
            engine.getCounter(5).setValue(0);
            dragX = -1;
            bossTimer = -1;
            cameraTargetX = 0;
            cameraTargetY = 0;
            countdown = -1;
            ammoLimit = -1;
            attackCooldown = -1;
            engine.getCounter(4).setValue(1);
        }
        if (stageIndex == 0) {
            savedTimer = 0;
            gold = 0;
            savedB = 0;
            lives = 0;
            savedC = 0;
            bonus = 0;
            savedX = 0;
            experience = 0;
            savedY = 0;
            elapsedTotal = 0;
            stashedE = 0;
            stageTally = 0;
            savedF = 0;
            battles = 0;
            multiplier = currentMode;
            player.setDirection((byte) statTable[engine.getDifficulty()][6]);
            player.setDirection2(player.getDirection());
        } else if (restart) {
            gold = savedTimer;
            lives = savedB;
            bonus = savedC;
            experience = savedX;
            elapsedTotal = savedY;
            battles = savedF;
            multiplier = currentMode;
            player.restoreSlots();
            player.setPosition(cameraX2, cameraY3);
            player.setDirection2((byte) difficulty);
            player.setDirection((byte) difficulty);
            if (bossCount <= 0 && cameraX3 != -1 && cursorY2 != -1) {
                cursorType = cursorType == 18 ? 19 : 18;
                ChaserUnit enemy = spawnUnit(cursorType, cameraX3, cursorY2, -1, -1);
                enemy.setDirection((byte) 6);
            }
        } else {
            savedTimer = gold;
            savedB = lives;
            savedC = bonus;
            savedX = experience;
            savedY = elapsedTotal;
            savedF = battles;
            currentMode = multiplier;
            player.saveSlots();
            cameraX2 = player.getX();
            cameraY3 = player.getY();
            difficulty = player.getDirection();
            if (bossCount <= 0) {
                cameraX3 = -1;
                cursorY2 = -1;
            }
        }
        if (stageIndex == 0 || restart) {
            applyCamera();
        }
        animIndex = player.getDirection();
        short menuId;
        if ((menuId = waves[stageIndex * 11 + 8]) >= 0) {
            int previous = stageIndex - 1;
            if (restart || previous < 0 || waves[previous * 11 + 9] < 0) {
                startFadeIn();
            }
            openMenu(menuId);
            return;
        }
        setState(3);
    }

    final int findUnitById(int layer) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                if (enemies[i].getLayer() == layer) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findProjectileById(int layer) {
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].isActive()) {
                if (enemies2[i].getLayer() == layer) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void resetSprites(boolean restart, boolean removeAll) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && (removeAll || (enemies[i].getDepth() & 1 << stageIndex + 1) == 0)) {
                enemies[i].deactivate();
            }
        }
        if (removeAll) {
            chainId = -1;
        }
        int nextMask = 1 << stageIndex + 1;
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].isActive()) {
                Actor2 enemy2 = enemies2[i];
                if (!removeAll && !restart && enemy2.isBlocked()) {
                    if (enemy2.getState() == 33) {
                        enemy2.setState((short) -19);
                    }
                    if (enemy2.getState() == 30) {
                        enemy2.setState((short) -18);
                    }
                }
                if ((removeAll || (enemies2[i].getDepth() & nextMask) == 0)
                        && (restart || !Actor.isDeathCode(enemies2[i].getState()))) {
                    enemies2[i].despawn();
                }
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive() && (removeAll || (effects[i].getDepth() & nextMask) == 0)) {
                effects[i].deactivate();
            }
        }
    }

    final void update() {
        if (player.isDone() || player.isBlocked()) {
            return;
        }
        if (phase == 12) {
            releaseGrab();
        } else if (phase == 13) {
            endFling();
        }
        TileMap tileMap;
        short menuId;
        if ((menuId = (tileMap = levelData.getSprite(entry)).getSprites()[stageIndex * 11 + 9]) >= 0) {
            startFadeIn();
            openMenu(menuId);
            if (stageIndex + 1 == tileMap.getSpriteCount()) {
                bgm.stop(false);
            }
        } else {
            advanceWave();
        }
    }

    private void advanceWave() {
        TileMap tileMap = levelData.getSprite(entry);
        if (stageIndex + 1 == tileMap.getSpriteCount()) {
            if (phase == 2) {
                setState(14);
            } else {
                setState(6);
            }
            return;
        }
        resetSprites(false, false);
        stageIndex++;
        loadLevel(false);
    }

    // Picks the nearest target inside the aim cone, falling back to the one closest in angle.
    private void selectTarget(int originX, int originY, byte aimDirection, boolean skipCurrent) {
        int bestAngle = 411775;
        int bestDistance = Integer.MAX_VALUE;
        int angleIndex = -1;
        int nearestIndex = -1;
        int playerX = player.getX() >> 16;
        int playerY = player.getY() >> 16;
        if (phase == 2) {
            hoverIndex = -1;
            return;
        }
        Scroller slot = player.getCurrentSlot();
        short slotId = slot.origin;
        if (slotId == 5) {
            hoverIndex = -1;
            return;
        }
        int aimAngle = aimDirection * 51472;
        for (int i = 0; i < sprites.length; i++) {
            Actor enemy;
            if ((enemy = sprites[i]) == null || !enemy.isActive() || enemy.isDone()
                    || enemy.isBlocked() || !enemy.isOnScreen()) {
                continue;
            }
            if (enemy.getState() != 33 && !player.canTarget(enemy)) {
                continue;
            }
            if (Math.abs(playerX - (enemy.getX() >> 16)) > 180
                    || Math.abs(playerY - (enemy.getY() >> 16)) > 180) {
                continue;
            }
            if (Actor.isIdleCode(enemy.getState())
                    && !enemy.inRange(player, 4194304)) {
                continue;
            }
            if (skipCurrent && hoverIndex == i) {
                continue;
            }
            if (!enemy.isFinished() && player.isWalking()) {
                continue;
            }
            int angleDiff;
            if ((angleDiff = Math.abs(
                    aimAngle - FixedMath.atan2(enemy.getY() - originY, enemy.getX() - originX))) > 205887) {
                angleDiff = 411775 - angleDiff;
            }
            int distance = FixedMath.sumOfSquares(originX - enemy.getX() >> 8,
                    originY - enemy.getY() >> 8);
            if (angleDiff < 102943) {
                if (distance < bestDistance) {
                    if (nearestIndex < 0 || enemy.isFinished() || !sprites[nearestIndex].isFinished()) {
                        nearestIndex = i;
                        bestDistance = distance;
                    }
                }
                if (angleDiff < bestAngle) {
                    if (angleIndex >= 0 && !enemy.isFinished() && sprites[angleIndex].isFinished()) {
                        continue;
                    }
                    angleIndex = i;
                    bestAngle = angleDiff;
                }
            }
        }
        int selected;
        if (nearestIndex >= 0) {
            selected = nearestIndex;
        } else {
            selected = angleIndex;
        }
        Actor current = getSelected();
        if (selected >= 0) {
            lastCap = -1;
            hoverIndex = selected;
            return;
        }
        if (current != null) {
            int dx = Math.abs(playerX - (current.getX() >> 16));
            int dy = Math.abs(playerY - (current.getY() >> 16));
            if (dx > 180 || dy > 180 || !player.canTarget(current)) {
                hoverIndex = -1;
                player.selectAnimation();
            }
        }
    }

    private void updateEffects(int elapsed) {
        switch (effectMode) {
            case 1:
                for (int i = 0; i < decorCount; i++) {
                    decorList[(i << 2) + 2] = (decorList[(i << 2) + 2] + elapsed * 384)
                            % (((Displayable) engine).getHeight() << 16);
                    decorList[(i << 2) + 3] += elapsed * 201;
                    if (decorList[(i << 2) + 3] > 411775) {
                        decorList[(i << 2) + 3] -= 411775;
                    }
                }
                break;
            case 3:
                overlayY -= elapsed * 80;
                if (overlayY < 0) {
                    overlayX = engine.getRandom().nextInt() % ((Displayable) engine).getWidth()
                            + (levelData.getSprite(entry).getScrollX() >> 16);
                    if (overlayX < 0) {
                        overlayX = -overlayX;
                    }
                    overlayY = levelData.getSprite(entry).getHeight()
                            * levelData.getSprite(entry).getTileSize() << 8;
                }
                break;
            default:
                break;
        }
    }
}
