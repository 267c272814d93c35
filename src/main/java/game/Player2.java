package game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationPlayer;
import unnamed.FixedMath;
import unnamed.ResourceManager;
import unnamed.ShapeSet;
import unnamed.TileMap;

public final class Player2 extends Actor {

    private static final int ANIM_TOOLHIDDEN     = 0;
    private static final int ANIM_HIDETOOL       = 1;
    private static final int ANIM_UNHIDETOOL     = 2;
    private static final int ANIM_USE_TOOL       = 3;
    private static final int ANIM_AIM            = 4;
    private static final int ANIM_HURT           = 5;
    private static final int ANIM_SHOW_NCP       = 6;
    private static final int ANIM_HIDE_NCP       = 7;
    private static final int ANIM_DIE            = 8;
    private static final int ANIM_DIED           = 9;
    private static final int ANIM_ASLEEP2        = 10;

    private static final int FOLLOW_SPEED_A     = 4980;
    private static final int FOLLOW_SPEED_B     = 3735;

    private static final int SIT_MIN_DELAY          = 3000;
    private static final int SLOT_DISPLAY_TIMEOUT   = 800;
    private static final int SIT_HOLD_TIME          = 1000;

    private static final int CMD_ATTACK_A           = -3;

    private boolean waiting;
    private int idleTimer;
    private int regenDelay;

    private boolean keptOnDefense;

    private boolean enabled;

    private Scroller toolSlot;
    private Scroller defaultSlot;
    private Scroller currentSlot;
    private int previousType;

    private int boxX3;
    private int boxY3;
    private int boxWidth;
    private int boxHeight;

    private int holdTimer;

    private AnimationPlayer overlay;
    private boolean overlayVisible;
    private short animCode;
    private int direction2;

    private boolean toggleFlag;

    private int targetX3;
    private int targetY3;

    private int moveDx;
    private int moveDy;
    private int actionCode;

    private Scroller savedSlot;
    private Scroller savedToolSlot;
    private Scroller savedDefaultSlot;

    // ----------------------------------------------------------------------
    //  Public accessors
    // ----------------------------------------------------------------------

    public final int getFacing()         { return overlayVisible ? direction2 : direction; }
    final int getBoxX2()                     { return boxX3; }
    final int getBoxY2()                     { return boxY3; }
    final int getBoxWidth()                  { return boxWidth; }
    final int getBoxHeight()                 { return boxHeight; }

    // ----------------------------------------------------------------------
    //  State predicates
    // ----------------------------------------------------------------------

    final boolean isWalking()              { return state == ANIM_HIDETOOL; }
    final boolean isHurt2()                { return state == ANIM_HURT; }
    final boolean isKnockedDown()          { return state == ANIM_HURT && sprite.getFrame() >= 4; }
    final boolean isDead()                 { return state == ANIM_DIED; }
    final boolean isDying()                { return state == ANIM_DIE; }
    final boolean canAct()                 { return state == ANIM_TOOLHIDDEN; }
    final boolean isChatting()             { return state == ANIM_ASLEEP2; }
    final boolean isWaiting()              { return waiting; }

    final Scroller getWeapon()        { return currentSlot; }
    final Scroller getToolSlot()           { return toolSlot; }
    final int      getPreviousType()       { return previousType; }

    final boolean hasTimer()               { return holdTimer > 0; }
    final int      getTimer2()             { return holdTimer; }

    final boolean isEnabled()              { return enabled; }
    final void    setActive(boolean v)    { enabled = v; }

    Player2() {
    }

    // ----------------------------------------------------------------------
    //  Initialisation
    // ----------------------------------------------------------------------

    final void init() {
        ShapeSet shapeset = world.getShapes();
        kind = 1;
        sprite = shapeset.newSprite();
        overlay = shapeset.newSprite();
        setSortOffset(0);

        aimOffsetX = 0;
        aimOffsetY = -25 << 16;

        setBox(-8, -34, 16, 34);
        boxX3 = -7;
        boxY3 = -4;
        boxWidth = 14;
        boxHeight = 10;

        savedSlot = savedToolSlot = savedDefaultSlot = null;

        resetState();
    }

    final void resetState() {
        maxHealth = 1000;
        health = maxHealth;
        idleTimer = health << 16;

        regenDelay = 0;
        waiting = false;
        setVisible(true);

        holdTimer = -1;
        toggleFlag = true;
        keptOnDefense = false;
        enabled = true;
        defaultSlot = world.getEngine().getWeapon(0);
        toolSlot = null;
        currentSlot = defaultSlot;
        currentSlot.resetToLimit();
        world.getEngine().getWeapon(4).seek(0);
        state = -1;
        stateTime = 0;
        setDirection((byte)0);
        setDirection2((byte)0);
        setState(0);
        active = true;
    }

    // ----------------------------------------------------------------------
    //  Per-frame update
    // ----------------------------------------------------------------------

    final void updatePlayer(int frameNum) {
        try {
            TileMap map = world.getLevelData().getSprite(world.getCameraOriginX());
            int previousSpriteState = sprite.getFrame();
            sprite.update(frameNum);

            if(overlayVisible)
                overlay.update(frameNum);

            stateTime += frameNum;

            if(hasTimer()){
                holdTimer -= frameNum;
                if(holdTimer <= 0){
                    world.setActiveEffect(-1);
                    currentSlot.advance();
                    selectAnimation();
                    updateAnimation();
                    world.addFlags((byte)16);
                }
            } else if((state == ANIM_HIDETOOL || state == ANIM_TOOLHIDDEN) && currentSlot.getPosition() <= 0){
                world.setActiveEffect(-1);
                if(currentSlot.wrapped || currentSlot.getExtent() > 0){
                    holdTimer = currentSlot.cursor;
                    world.setActiveEffect(currentSlot.origin);
                    selectAnimation();
                    updateAnimation();
                    world.getEngine().getSound().play(4);
                } else {
                    previousType = currentSlot.origin;
                    world.onSlotSwitched();
                    if(previousType == 2)
                        world.onSpecialSlotExit();
                    if(currentSlot.total == 2){
                        world.releaseSlot(currentSlot.origin);
                        currentSlot = world.getEngine().getWeapon(0);
                        defaultSlot = currentSlot;
                    } else {
                        currentSlot = defaultSlot;
                    }
                }
                world.addFlags((byte)56);
            }

            if(!world.isInMission())
                return;

            int life2 = maxHealth << 16;
            if(idleTimer > 0 && idleTimer < life2){
                if(regenDelay > 0){
                    regenDelay -= frameNum;
                } else {
                    int step = (frameNum << 16) / 50;
                    idleTimer += step;
                    if(idleTimer > life2)
                        idleTimer = life2;
                    health = idleTimer >> 16;
                }
            }

            if(state == ANIM_DIE || state == ANIM_DIED || world.findBlockingSide(getX(), getY(), null) == 0){
                switch(state){
                default:
                    break;

                case ANIM_TOOLHIDDEN:
                    if(stateTime > SIT_MIN_DELAY && !hasTimer()){
                        if(currentSlot.getPosition() < currentSlot.maxPosition && (currentSlot.wrapped || currentSlot.getExtent() > 0)){
                            holdTimer = currentSlot.cursor;
                            world.setActiveEffect(currentSlot.origin);
                            world.addFlags((byte)56);
                            world.getEngine().getSound().play(4);
                            selectAnimation();
                            updateAnimation();
                        }
                    }
                    break;

                case ANIM_HIDETOOL: {
                    int moveSpeed = FOLLOW_SPEED_A;

                    if(keptOnDefense)
                        moveSpeed = FOLLOW_SPEED_B;
                    else if(world.getHeldActor() != null)
                        moveSpeed = FOLLOW_SPEED_A;

                    int dx = world.getHorizontalInput();
                    int dy = world.getVerticalInput();
                    int moveAmount = frameNum * moveSpeed;

                    if(moveAmount > 0 && (dx != 0 || dy != 0)){
                        TileMap map2 = world.getLevelData().getSprite(world.getCameraOriginX());
                        int currentX = getX();
                        int currentY = getY();
                        int nextX = currentX + moveAmount * dx;
                        int nextY = currentY + moveAmount * dy;

                        if(map2.touchesFlags((nextX >> 16) + boxX3, (nextY >> 16) + boxY3, boxWidth, boxHeight, 1)){
                            int[] resolved = new int[2];
                            int pixelX = nextX >> 16;
                            int pixelY = nextY >> 16;
                            if(dx == 0){
                                // vertical move: slide sideways past tile corners
                                map2.castCircle(resolved, currentX, nextY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                nextY = resolved[1];
                                int margin = map2.getTileSize() - boxWidth;
                                int leftTile = pixelX + boxX3 - margin >> 4;
                                int rightTile = pixelX + boxX3 + boxWidth + margin >> 4;
                                if(leftTile != rightTile){
                                    int frontTile = pixelY + (dy < 0 ? boxY3 : boxY3 + boxHeight) >> 4;
                                    int backTile = frontTile - dy;
                                    boolean frontLeft = (map2.getTileFlagsAt(leftTile, frontTile) & 1) != 0;
                                    boolean frontRight = (map2.getTileFlagsAt(rightTile, frontTile) & 1) != 0;
                                    boolean backLeft = (map2.getTileFlagsAt(leftTile, backTile) & 1) != 0;
                                    boolean backRight = (map2.getTileFlagsAt(rightTile, backTile) & 1) != 0;
                                    int slideX;
                                    if(frontLeft && frontRight || backLeft && backRight || backLeft && frontRight || frontLeft && backRight)
                                        slideX = currentX;
                                    else if(frontLeft && !frontRight && !backRight)
                                        slideX = nextX + moveAmount;
                                    else if(!frontLeft && !backLeft && frontRight)
                                        slideX = nextX - moveAmount;
                                    else if(backLeft && !backRight && !frontRight)
                                        slideX = nextX + moveAmount;
                                    else if(!backLeft && !frontLeft && backRight)
                                        slideX = nextX - moveAmount;
                                    else if((pixelX + boxX3 + (boxWidth >> 1)) % map2.getTileSize() < map2.getTileSize() >> 1)
                                        slideX = nextX - moveAmount;
                                    else
                                        slideX = nextX + moveAmount;

                                    int maxX = (rightTile << 4) - boxX3 + 1 << 16;
                                    int minX = (leftTile << 4) + boxX3 + boxWidth << 16;
                                    if(slideX >= maxX)
                                        slideX = maxX;
                                    else if(slideX <= minX)
                                        slideX = minX;
                                    map2.castCircle(resolved, slideX, currentY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                    nextX = resolved[0];
                                }
                            } else if(dy == 0){
                                // horizontal move: slide up or down past tile corners
                                map2.castCircle(resolved, nextX, currentY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                nextX = resolved[0];
                                int margin = map2.getTileSize() - boxHeight;
                                int topTile = pixelY + boxY3 - margin >> 4;
                                int bottomTile = pixelY + boxY3 + boxHeight + margin >> 4;
                                if(topTile != bottomTile){
                                    int frontTile = pixelX + (dx < 0 ? boxX3 : boxX3 + boxWidth) >> 4;
                                    int backTile = frontTile - dx;
                                    boolean frontTop = (map2.getTileFlagsAt(frontTile, topTile) & 1) != 0;
                                    boolean frontBottom = (map2.getTileFlagsAt(frontTile, bottomTile) & 1) != 0;
                                    boolean backTop = (map2.getTileFlagsAt(backTile, topTile) & 1) != 0;
                                    boolean backBottom = (map2.getTileFlagsAt(backTile, bottomTile) & 1) != 0;
                                    int slideY;
                                    if(frontTop && frontBottom || backTop && backBottom)
                                        slideY = currentY;
                                    else if(frontTop && !frontBottom)
                                        slideY = nextY + moveAmount;
                                    else if(!frontTop && frontBottom)
                                        slideY = nextY - moveAmount;
                                    else if(backTop && !backBottom)
                                        slideY = nextY + moveAmount;
                                    else if(!backTop && backBottom)
                                        slideY = nextY - moveAmount;
                                    else if((pixelY + boxY3 + (boxHeight >> 1)) % map2.getTileSize() < map2.getTileSize() >> 1)
                                        slideY = nextY - moveAmount;
                                    else
                                        slideY = nextY + moveAmount;

                                    int minY = (topTile << 4) + boxY3 + boxHeight << 16;
                                    int maxY = (bottomTile << 4) - boxY3 + 1 << 16;
                                    if(slideY < minY)
                                        slideY = minY;
                                    else if(slideY > maxY)
                                        slideY = maxY;
                                    map2.castCircle(resolved, currentX, slideY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                    nextY = resolved[1];
                                }
                            } else {
                                // diagonal move: try each axis on its own
                                map2.castCircle(resolved, nextX, nextY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                int resolvedX = resolved[0];
                                int resolvedY = resolved[1];
                                if(!map2.touchesFlags((resolvedX >> 16) + boxX3 - dx, (currentY + moveAmount * dy >> 16) + boxY3, boxWidth, boxHeight, 1)){
                                    nextY = currentY + moveAmount * dy;
                                } else {
                                    map2.castCircle(resolved, currentX, resolvedY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                    nextY = resolved[1];
                                }
                                if(!map2.touchesFlags((currentX + moveAmount * dx >> 16) + boxX3, (nextY >> 16) + boxY3 - dy, boxWidth, boxHeight, 1)){
                                    nextX = currentX + moveAmount * dx;
                                } else {
                                    map2.castCircle(resolved, resolvedX, currentY, currentX, currentY, boxX3, boxY3, boxWidth, boxHeight, 1);
                                    nextX = resolved[0];
                                }
                            }
                        }

                        int slideResult = world.findBlockingSide(nextX, nextY, null);
                        if(slideResult != 0){
                            nextX = currentX;
                            nextY = currentY;
                        }

                        short[] collisionBox = map2.getSprites();
                        int boxOffset = world.getCameraOriginY() * 11;
                        int left = collisionBox[boxOffset] - boxX3;
                        int top = collisionBox[boxOffset + 1] - boxY3;
                        int right = (collisionBox[boxOffset + 2] - boxX3 - boxWidth) - 1;
                        int bottom = (collisionBox[boxOffset + 3] - boxY3 - boxHeight) - 1;

                        int clampedX = Math.max(left << 16, Math.min(right << 16, nextX));
                        int clampedY = Math.max(top << 16, Math.min(bottom << 16, nextY));

                        if(clampedX != currentX || clampedY != currentY){
                            setPosition(clampedX, clampedY);

                            boolean wasInZone = keptOnDefense;
                            map2 = world.getLevelData().getSprite(world.getCameraOriginX());
                            int tileX = getX() >> 16;
                            int tileY = getY() >> 16;
                            byte pivot = 32;
                            int attrs = map2.getTileFlagsAt(tileX >> 4, tileY >> 4);

                            boolean hitSlope = false;
                            if((attrs & pivot) != 0)
                                hitSlope = false;
                            else {
                                int slope = map2.findFreeTile(tileX >> 4, tileY >> 4, 26);
                                if(slope != -1)
                                    hitSlope = true;
                            }
                            keptOnDefense = hitSlope;

                            if(keptOnDefense != wasInZone){
                                selectAnimation();
                                updateAnimation();
                            }
                        }
                    }
                    break;
                }

                case ANIM_UNHIDETOOL:
                    if(stateTime > 200){
                        setState(0);
                    }
                    break;

                case ANIM_USE_TOOL:
                    if(!sprite.isPlaying() && currentSlot.origin == 1){
                        short frame = ResourceManager.readTable(5, direction2);
                        sprite.setAnimation(frame, true, true);
                    }

                    if(stateTime > currentSlot.pageEnd){
                        if(currentSlot.getPosition() <= 0 && currentSlot.cursor > 0){
                            setState(0);
                            break;
                        }
                        if(world.isFireHeld()){
                            stateTime = 0;
                            if(currentSlot.anchor == -1)
                                sprite.setFrame(0);
                            break;
                        }
                        setState(2);
                    }
                    break;

                case ANIM_AIM:
                    if(previousSpriteState != 2 && sprite.getFrame() == 2){
                        int actorIndex = world.spawnDrop(actionCode, targetX3, targetY3);
                        if(actorIndex >= 0){
                            if(actionCode == -6)
                                world.setMode(actorIndex);

                            Actor2 actor = world.getActor(actorIndex);
                            actor.startFollow(moveDx, moveDy, 180151, 1000, 40);

                            if(actionCode == -20){
                                if(moveDx < 0)
                                    actor.getSprite().setReversed(true);

                                actor.setTimer(world.getTargetId());
                            }

                            if(actionCode == CMD_ATTACK_A){
                                currentSlot.stepBack();
                                world.addFlags((byte)16);
                            }
                        }
                        if(actionCode == -6)
                            world.setHeldActor(world.getHeldActor());
                    }

                    if(!sprite.isPlaying()){
                        if(actionCode == CMD_ATTACK_A && !currentSlot.hasRange())
                            returnToDefault();
                        else
                            setState(0);
                    }
                    break;

                case ANIM_HURT:
                    if(!sprite.isPlaying())
                        setState(0);
                    break;

                case ANIM_SHOW_NCP:
                case ANIM_HIDE_NCP:
                    if(!sprite.isPlaying()){
                        if(state == ANIM_SHOW_NCP){
                            if(hasTimer())
                                currentSlot.advance();
                            holdTimer = SLOT_DISPLAY_TIMEOUT;
                        }
                        world.getEngine().getSound().play(5);
                        setState(0);
                    }
                    break;

                case ANIM_DIE:
                    if(!sprite.isPlaying()){
                        setState(9);
                    }
                    break;

                case ANIM_ASLEEP2:
                    if(waiting && stateTime > SIT_HOLD_TIME){
                        waiting = false;
                        world.addFlags((byte)127);
                    }
                    if(!sprite.isPlaying()){
                        setState(0);
                    }
                    break;
                }

                if(state == ANIM_HIDETOOL || state == ANIM_TOOLHIDDEN){
                    short[] typeFlags = map.getTriggers();
                    for(int i = 0; i < map.getTriggerCount(); i++){
                        int idx = i * 7;
                        if(typeFlags[idx + 4] == 0 && overlapsRect(typeFlags[idx], typeFlags[idx + 1], typeFlags[idx + 2] - typeFlags[idx], typeFlags[idx + 3] - typeFlags[idx + 1]))
                            world.triggerEvent(i);
                    }
                }
            } else {
                setState(8);
            }

        } catch(Exception exception) { }
    }

    // ----------------------------------------------------------------------
    //  Rendering
    // ----------------------------------------------------------------------

    final void paint(Graphics g) {
        TileMap map = world.getLevelData().getSprite(world.getCameraOriginX());
        ShapeSet shapeset = world.getShapes();

        int dx = -(map.getScrollX() >> 16);
        int dy = -(map.getScrollY() >> 16);
        int ax = (getX() >> 16) + dx;
        int ay = (getY() >> 16) + dy;
        int x = ax + map.getViewX();
        int y = ay + map.getViewY();

        if(!isDying()){
            int spawnIndex = 0;
            if(!isDead()){
                if(!keptOnDefense || !canAct() && !isWalking() || world.getHeldActor() == null)
                    spawnIndex = enabled ? 520 : 521;
                else
                    spawnIndex = enabled ? 518 : 519;
                shapeset.drawFrame(g, 554, 0, x, y);
                shapeset.drawFrame(g, spawnIndex, 0, x, y);

                if(state == ANIM_AIM && sprite.getFrame() < 2 && actionCode == -20){
                    int markerX = 0;
                    int markerY = 0;
                    int animation = sprite.getAnimId();
                    int frame = sprite.getFrame();
                    if(shapeset.countMarkers(animation, frame) != 0){
                        markerX = shapeset.getMarkerX(animation, frame, 0);
                        markerY = shapeset.getMarkerY(animation, frame, 0);
                    }

                    if(markerX != 0 && markerY != 0){
                        markerX += getX() >> 16;
                        markerY += getY() >> 16;
                        shapeset.drawFrame(g, 497, 0, markerX, markerY);
                        world.addEffect(markerX, markerY, 0);
                    }
                }
            }
        }

        if(overlayVisible)
            shapeset.drawSpriteAt(g, overlay, x, y);

        shapeset.drawSpriteAt(g, sprite, x, y);
    }

    // ----------------------------------------------------------------------
    //  Animation selection
    // ----------------------------------------------------------------------

    private void updateAnimation() {
        short byte0 = ResourceManager.readTable(animCode, direction2);

        if(hasTimer() && currentSlot.origin != 4)
            sprite.setAnimation(byte0, true, true);
        else {
            boolean loop = true;
            switch(state){
            case ANIM_UNHIDETOOL:
            case ANIM_AIM:
            case ANIM_DIE:
            case ANIM_DIED:
            case ANIM_ASLEEP2:
                loop = false;
                break;

            case ANIM_USE_TOOL:
                if(currentSlot.origin != 3)
                    loop = false;
                break;

            case ANIM_HURT:
            case ANIM_SHOW_NCP:
            case ANIM_HIDE_NCP:
                loop = false;
                overlayVisible = false;
                break;

            default:
                break;
            }
            sprite.setAnimation(byte0, true, loop);

            if(state == ANIM_UNHIDETOOL){
                sprite.setFrame(sprite.getFrameCount() - 1);
                sprite.stop(false);
            }
        }

        if(overlayVisible){
            int j1 = Math.abs(direction - direction2);
            int newDirection = direction;
            boolean flag2 = false;

            // facing roughly backwards: mirror the overlay
            if(j1 >= 3 && j1 <= 5){
                newDirection = newDirection + 4 & 7;
                flag2 = true;
            }

            overlay.setReversed(flag2);
            int byte1 = 0;
            if(keptOnDefense && (state == ANIM_USE_TOOL || state == ANIM_AIM || state == ANIM_UNHIDETOOL || world.getHeldActor() != null))
                byte1 = 0;
            else if(keptOnDefense)
                byte1 = isWalking() ? 17 : 16;
            else if(isWalking())
                byte1 = world.getHeldActor() != null ? 1 : 2;

            short nextOverlay = ResourceManager.readTable(byte1, newDirection);
            overlay.setAnimation(nextOverlay, true, true);
        }
    }

    final void selectAnimation() {
        overlayVisible = true;
        if(hasTimer() && currentSlot.origin != 4)
            if(keptOnDefense)
                animCode = 20;
            else
                animCode = 9;
        else
        switch(state){
        case ANIM_TOOLHIDDEN:
            if(currentSlot.origin != 4 && currentSlot.origin != 5){
                if(world.getHeldActor() != null)
                    animCode = 5;
                else if(keptOnDefense)
                    animCode = 18;
                else
                    animCode = 3;
            } else
            if(keptOnDefense)
                animCode = 21;
            else
                animCode = 10;
            break;

        case ANIM_HIDETOOL:
            if(currentSlot.origin != 4 && currentSlot.origin != 5){
                if(keptOnDefense)
                    animCode = 19;
                else
                if(world.getHeldActor() != null)
                    animCode = 5;
                else
                    animCode = 4;
            } else
            if(keptOnDefense)
                animCode = 21;
            else
                animCode = 10;
            break;

        case ANIM_UNHIDETOOL:
        case ANIM_USE_TOOL:
            if(currentSlot.origin == 1) {
                animCode = state == ANIM_UNHIDETOOL ? (short)5 : (short)6;
            }else
            if(currentSlot.origin == 3)
                animCode = 8;
            else
            if(toggleFlag)
                animCode = 7;
            else
                animCode = 7;
            break;

        case ANIM_AIM:
            animCode = 11;
            overlayVisible = false;
            break;

        case ANIM_HURT:
            animCode = 12;
            break;

        case ANIM_SHOW_NCP:
        case ANIM_HIDE_NCP:
            animCode = 13;
            break;

        case ANIM_DIE:
        case ANIM_DIED:
            animCode = 15;
            overlayVisible = false;
            break;

        case ANIM_ASLEEP2:
            animCode = 14;
            overlayVisible = false;
            break;
        }
    }

    final void setState(int id) {
        if(isDying() || isDead())
            return;
        if(id != state){
            switch(state){
            case ANIM_ASLEEP2:
                waiting = false;
                world.addFlags((byte)127);
                break;
            }

            switch(id){
            case ANIM_TOOLHIDDEN:
            case ANIM_HIDETOOL:
            case ANIM_UNHIDETOOL:
            case ANIM_AIM:
            case ANIM_HURT:
            case ANIM_SHOW_NCP:
            case ANIM_HIDE_NCP:
            case ANIM_DIED:
                break;

            default:
                return;

            case ANIM_USE_TOOL:
                toggleFlag = !toggleFlag;
                break;

            case ANIM_DIE:
                world.getEngine().getSound().play(0);
                waiting = true;
                break;

            case ANIM_ASLEEP2:
                waiting = true;
                world.getEngine().vibrate();
                break;
            }

            state = id;
            stateTime = 0;
            selectAnimation();
            updateAnimation();
        }
    }

    final void setDirection(byte byte0) {
        if(direction == byte0)
            return;
        direction = byte0;
        updateAnimation();
    }

    final void setDirection2(byte byte0) {
        if(direction2 == byte0)
            return;
        direction2 = byte0;
        updateAnimation();
    }

    final void aimAt(int targetX, int targetY) {
        int angle = FixedMath.atan2(targetY - getY(), targetX - getX());
        if(angle < 0)
            angle += 411775;
        int sector = FixedMath.div(angle + 25736, 51472);
        setDirection2((byte)(sector >> 16 & 7));
    }

    final void selectNextSlot() {
        ShapeSet shapeset = world.getShapes();
        if(holdTimer > 0){
            holdTimer = 0;
            currentSlot.advance();
        }
        world.setActiveEffect(-1);
        if(currentSlot.origin == 5){
            shapeset.deactivate(27);
            shapeset.deactivate(455);
        }
        GameContext inventory = world.getEngine();
        int slotIndex = currentSlot.origin;
        boolean lastSlotLocked = !(world.getCameraOriginY() < 1 && world.getTargetId() < 0);
        while(true){
            slotIndex = (slotIndex + 1) % 6;
            Scroller scroller = inventory.getWeapon(slotIndex);
            if(scroller.hasRange()){
                if(scroller.total != 0 && scroller != defaultSlot && scroller != toolSlot || slotIndex == 5 && lastSlotLocked)
                    continue;

                if(scroller != null && scroller != currentSlot){
                    previousType = currentSlot.origin;
                    currentSlot = scroller;
                    world.onSlotSwitched();
                    if(previousType == 2)
                        world.onSpecialSlotExit();
                }
                if(currentSlot.origin == 5){
                    shapeset.spawnSprite(27, true, true);
                    shapeset.spawnSprite(455, true, true);
                }

                if(state == ANIM_TOOLHIDDEN)
                    stateTime = 0;
                selectAnimation();
                updateAnimation();
                return;
            }
        }
    }

    final void returnToDefault() {
        previousType = currentSlot.origin;
        world.onSlotSwitched();
        if(previousType == 2)
            world.onSpecialSlotExit();
        currentSlot = defaultSlot;
        setState(0);
        world.addFlags((byte)56);
    }

    final void takeDamage(int damage, int type, Actor actor) {
        if(world.getActiveDialog() != null)
            return;
        if(state == ANIM_USE_TOOL && currentSlot.origin == 4 || state == ANIM_AIM)
            return;
        if(state == ANIM_HURT || state == ANIM_SHOW_NCP || state == ANIM_HIDE_NCP)
            return;
        if(idleTimer <= 0)
            return;
        world.setActiveEffect(-1);
        world.lives++;
        world.coins += damage;
        if(!world.getEngine().invincible)
            idleTimer -= damage << 16;
        health = idleTimer >> 16;
        world.addFlags((byte)4);
        if(hasTimer()){
            holdTimer = -1;
            currentSlot.advance();
        }
        if(idleTimer <= 0){
            if(currentSlot.origin == 2)
                returnToDefault();
            setState(8);
        } else {
            regenDelay = 3000;
            setState(10);
        }
    }

    final void addItem(int slotIndex) {
        Scroller scroller = world.getEngine().getWeapon(slotIndex);
        if(slotIndex == 4 || slotIndex == 5){
            int selindex = 0;
            short cursorLow2 = scroller.maxPosition;
            if((selindex = scroller.getEnd() + 1) > cursorLow2 && slotIndex == 5)
                scroller.setBase(selindex);
            scroller.seek(selindex);
        } else
            scroller.resetToLimit();
        if(scroller.total != 0){
            if(toolSlot != null && toolSlot != scroller)
                world.releaseSlot(toolSlot.origin);
            toolSlot = scroller;
            if(toolSlot.origin == 2)
                currentSlot = defaultSlot;
            else
                currentSlot = toolSlot;
        }
        world.addFlags((byte)24);
    }

    final void saveSlots() {
        savedSlot = currentSlot;
        savedToolSlot = toolSlot;
        savedDefaultSlot = defaultSlot;
        for(int index = 0; index < 6; index++)
            world.getEngine().getWeapon(index).saveState();

    }

    final void restoreSlots() {
        for(int index = 0; index < 6; index++)
            world.getEngine().getWeapon(index).restoreState();

        currentSlot = savedSlot;
        toolSlot = savedToolSlot;
        defaultSlot = savedDefaultSlot;
    }

    final boolean touches(Actor actor) {
        int actorX = (actor.getX() >> 16) + actor.getBoxX();
        int actorY = (actor.getY() >> 16) + actor.getBoxY();
        int actorWidth = actor.getBoxW();
        int actorHeight = actor.getBoxH();
        return overlapsRect(actorX, actorY, actorWidth, actorHeight);
    }

    final boolean overlapsRect(int x, int y, int width, int height) {
        int selfX = getX() >> 16;
        int selfY = getY() >> 16;

        if(x - (selfX + boxX3) < -width)
            return false;
        if(x - (selfX + boxX3) > boxWidth)
            return false;
        if(y - (selfY + boxY3) < -height)
            return false;
        if(y - (selfY + boxY3) > boxHeight)
            return false;
        return true;
    }

    final void performAction(int actionCode, int worldX, int worldY) {
        if (actionCode != -6 && actionCode != CMD_ATTACK_A && actionCode != -20)
            return;
        if (actionCode == CMD_ATTACK_A && 0 >= currentSlot.getEnd())
            return;
        if (state == ANIM_USE_TOOL || state == ANIM_UNHIDETOOL || state == ANIM_AIM)
            return;

        short frameIndex = ResourceManager.readTable(11, direction2);
        int markerX = 0;
        int markerY = 0;
        ShapeSet shapeset = world.getShapes();
        int totalMarkers = shapeset.countMarkers(frameIndex, 2);

        if (totalMarkers != 0) {
            markerX = shapeset.getMarkerX(frameIndex, 2, 0) << 16;
            markerY = shapeset.getMarkerY(frameIndex, 2, 0) << 16;
            markerY += 40 * FixedMath.cos(180151);
        }

        this.actionCode = actionCode;
        targetX3 = getX() + markerX;
        targetY3 = getY() + markerY;
        moveDx = (worldX - targetX3) / 1000;
        moveDy = (worldY - targetY3) / 1000;
        setState(ANIM_AIM);
    }

    final void useItem() {
        if(state == ANIM_USE_TOOL && !world.isFireHeld())
            return;
        currentSlot.stepBack();
        world.addFlags((byte)16);
        int newSelection = 1;
        switch(currentSlot.origin){
        case 0:
            newSelection = 1;
            break;
        case 2:
            newSelection = 1;
            break;
        case 1:
            newSelection = 3;
            break;
        case 3:
            newSelection = 2;
            break;
        }
        world.getEngine().getSound().play(newSelection);
        setState(ANIM_USE_TOOL);

        int flags = 0;
        int markerX = 0;
        int markerY = 0;
        int frameIndex = sprite.getAnimId();
        int currentFrame = sprite.getFrame();
        ShapeSet shapeset = world.getShapes();
        int totalMarkers = shapeset.countMarkers(frameIndex, currentFrame);
        if(totalMarkers != 0){
            markerX = shapeset.getMarkerX(frameIndex, currentFrame, flags);
            markerY = shapeset.getMarkerY(frameIndex, currentFrame, flags);
            markerX += getX() >> 16;
            markerY += getY() >> 16;
            world.addEffect(markerX, markerY, flags);
        }
    }

    final void collect(int key) {
        if(hasTimer())
            currentSlot.advance();
        holdTimer = -1;
        int newIsToolkit = 1;
        switch(key){
        default:
            break;

        case -7:
            addItem(1);
            break;

        case -8:
            addItem(2);
            break;

        case -9:
            addItem(3);
            break;

        case -10:
            newIsToolkit = 0;
            addItem(4);
            break;

        case -11:
            newIsToolkit = 0;
            addItem(5);
            break;

        case -12:
            newIsToolkit = 0;
            health += maxHealth;
            if(health > maxHealth)
                health = maxHealth;
            idleTimer = health << 16;
            break;
        }
        setState(newIsToolkit != 0 ? ANIM_SHOW_NCP : ANIM_HIDE_NCP);
    }
}
