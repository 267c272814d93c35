/*
 * Runs the player actor: each frame it advances timers, starts or finishes reloads, regenerates
 * health, runs the logic for the current state and fires any map triggers the feet overlap. Every
 * state change goes through setState. That calls selectAnimation, which picks an animation row and
 * whether legs show, and then updateAnimation, which reads the row for aimDirection and sets the
 * body and legs sprites. Weapons live in three slots: defaultSlot is the fallback, pickedUpSlot is
 * the owned droppable weapon and currentSlot is the one in use. saveSlots and restoreSlots
 * snapshot all three. Positions are 16.16 fixed point, and the pixel-based foot box drives map
 * collision and overlap tests.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationPlayer;
import unnamed.FixedMath;
import unnamed.ResourceManager;
import unnamed.ShapeSet;
import unnamed.TileMap;

/**
 * Relies on inherited fields such as state, stateTime, sprite, direction, health, maxHealth and
 * world, which are not declared here.
 */
public final class Player2 extends Actor {

    /**
     * State ids, also used as animation states. setState accepts only 0 to 10; it ignores any
     * other value through its default branch.
     */
    private static final int ANIM_STAND          = 0;
    private static final int ANIM_WALK           = 1;
    private static final int ANIM_FIRE_END       = 2;
    private static final int ANIM_FIRE           = 3;
    private static final int ANIM_THROW          = 4;
    private static final int ANIM_KICK           = 5;
    private static final int ANIM_PICKUP_WEAPON  = 6;
    private static final int ANIM_PICKUP         = 7;
    private static final int ANIM_DIE            = 8;
    private static final int ANIM_DIED           = 9;
    private static final int ANIM_FLINCH         = 10;

    /**
     * Speeds in 16.16 pixels per unit of dt. For dt 20, WALK_SPEED gives a moveAmount of 99600,
     * about 1.52 pixels per unit of input.
     */
    private static final int WALK_SPEED         = 4980;
    private static final int COVER_WALK_SPEED   = 3735;

    /**
     * Durations in the same units as dt, compared against stateTime or loaded into reloadTimer.
     */
    private static final int AUTO_RELOAD_DELAY      = 3000;
    private static final int PICKUP_RELOAD_TIME     = 800;
    private static final int HURT_FLASH_TIME        = 1000;

    /**
     * Thrown-type code for the grenade. Of the codes throwAt accepts (-6, -3, -20), only this one
     * consumes a round from currentSlot.
     */
    private static final int THROWN_GRENADE         = -3;

    /**
     * Set on entering FLINCH or DIE. Cleared after HURT_FLASH_TIME, or by setState when the actor
     * leaves FLINCH.
     */
    private boolean hurtFlash;
    /**
     * Health in 16.16, so regeneration can add fractions. The inherited health field always
     * receives its integer part.
     */
    private int healthFixed;
    /**
     * Countdown set to 3000 by takeDamage. Regeneration waits until it is no longer positive.
     */
    private int regenDelay;

    /**
     * Recomputed after every actual move from the tile under the position. It slows walking and
     * changes animation rows and the ring frame.
     */
    private boolean inCover;

    private boolean enabled;

    /**
     * Holds the dropMode-nonzero weapon the player owns. addItem replaces it and releases the
     * previous one through world.releaseSlot.
     */
    private Scroller pickedUpSlot;
    private Scroller defaultSlot;
    private Scroller currentSlot;
    /**
     * Type of currentSlot just before the last switch away from it. Type 2 triggers
     * world.onSpecialSlotExit.
     */
    private int previousType;

    /**
     * Foot box in pixels relative to the position's pixel. Used for tile collision, stage clamping
     * and overlapsRect.
     */
    private int footBoxX;
    private int footBoxY;
    private int footBoxWidth;
    private int footBoxHeight;

    /**
     * Positive while a reload runs and counts down by dt. -1, or any value at or below 0, means
     * not reloading.
     */
    private int reloadTimer;

    private AnimationPlayer legsSprite;
    private boolean legsVisible;
    /**
     * Row index into ResourceManager table data, chosen by selectAnimation. updateAnimation
     * combines it with aimDirection as the column.
     */
    private short animCode;
    /**
     * Aim sector 0 to 7, set by aimAt. It selects the body animation column and is compared with
     * direction to orient the legs.
     */
    private int aimDirection;

    private boolean alternateShot;

    /**
     * Release point and velocity computed by throwAt. updatePlayer uses them when the throw
     * animation first reaches frame 2.
     */
    private int throwFromX;
    private int throwFromY;

    private int throwVelX;
    private int throwVelY;
    private int thrownType;

    /**
     * Snapshot written by saveSlots and read back by restoreSlots. It stays null until saveSlots
     * has run.
     */
    private Scroller savedSlot;
    private Scroller savedPickedUpSlot;
    private Scroller savedDefaultSlot;

    // ----------------------------------------------------------------------
    //  Public accessors
    // ----------------------------------------------------------------------

    public final int getFacing()         { return legsVisible ? aimDirection : direction; }
    final int getFootBoxX()                  { return footBoxX; }
    final int getFootBoxY()                  { return footBoxY; }
    final int getFootBoxWidth()              { return footBoxWidth; }
    final int getFootBoxHeight()             { return footBoxHeight; }

    // ----------------------------------------------------------------------
    //  State predicates
    // ----------------------------------------------------------------------

    final boolean isWalking()              { return state == ANIM_WALK; }
    final boolean isKicking()              { return state == ANIM_KICK; }
    /**
     * True from frame 4 of the kick animation onward.
     */
    final boolean isKickLanding()          { return state == ANIM_KICK && sprite.getFrame() >= 4; }
    final boolean isDead()                 { return state == ANIM_DIED; }
    final boolean isDying()                { return state == ANIM_DIE; }
    final boolean canAct()                 { return state == ANIM_STAND; }
    final boolean isFlinching()            { return state == ANIM_FLINCH; }
    final boolean isHurtFlashing()         { return hurtFlash; }

    final Scroller getWeapon()        { return currentSlot; }
    final Scroller getPickedUpSlot()       { return pickedUpSlot; }
    final int      getPreviousType()       { return previousType; }

    /**
     * Because -1 marks idle, a zero or negative timer both count as not reloading.
     */
    final boolean isReloading()            { return reloadTimer > 0; }
    final int      getReloadTimer()        { return reloadTimer; }

    final boolean isEnabled()              { return enabled; }
    final void    setEnabled(boolean v)    { enabled = v; }

    /**
     * Sets nothing. init must run before use to create sprites, boxes and the starting state.
     */
    Player2() {
    }

    // ----------------------------------------------------------------------
    //  Initialisation
    // ----------------------------------------------------------------------

    final void init() {
        ShapeSet shapeset = world.getShapes();
        kind = 1;
        // Body and legs are two independent sprites from the same shape set. The legs are drawn
        // underneath.
        sprite = shapeset.newSprite();
        legsSprite = shapeset.newSprite();
        setSortOffset(0);

        aimOffsetX = 0;
        // Aim point 25 pixels above the position, in 16.16.
        aimOffsetY = -25 << 16;

        setBox(-8, -34, 16, 34);
        // Foot box spans pixels -7 to 7 horizontally and -4 to 6 vertically around the position.
        // It is much smaller than the body box set just above.
        footBoxX = -7;
        footBoxY = -4;
        footBoxWidth = 14;
        footBoxHeight = 10;

        savedSlot = savedPickedUpSlot = savedDefaultSlot = null;

        resetState();
    }

    final void resetState() {
        // 1000 shifted left 16 is 65,536,000, well inside int range for healthFixed.
        maxHealth = 1000;
        health = maxHealth;
        healthFixed = health << 16;

        regenDelay = 0;
        hurtFlash = false;
        setVisible(true);

        // Clears any reload and resets the alternating shot flag, cover and enabled state.
        reloadTimer = -1;
        alternateShot = true;
        inCover = false;
        enabled = true;
        // Weapon 0 becomes both the default and the current slot with a full refill. Weapon 4 is
        // emptied.
        defaultSlot = world.getEngine().getWeapon(0);
        pickedUpSlot = null;
        currentSlot = defaultSlot;
        currentSlot.refill();
        world.getEngine().getWeapon(4).setAmmo(0);
        // Writing -1 directly bypasses setState's refusal to leave DIE or DIED. It also makes
        // ANIM_STAND differ from state, so setState really runs and refreshes both animations.
        state = -1;
        stateTime = 0;
        // Both setters only refresh animation when the value changes, so a fresh actor already at
        // 0 keeps its state from the setState call below.
        setDirection((byte)0);
        setAimDirection((byte)0);
        setState(ANIM_STAND);
        active = true;
    }

    // ----------------------------------------------------------------------
    //  Per-frame update
    // ----------------------------------------------------------------------

    final void updatePlayer(int dt) {
        // Any exception thrown inside the update is caught and discarded, which ends this frame's
        // update early.
        try {
            TileMap map = world.getLevelData().getMap(world.getMapIndex());
            // The frame from before sprite.update is kept so the throw case can detect the single
            // step into frame 2.
            int previousFrame = sprite.getFrame();
            sprite.update(dt);

            if(legsVisible)
                legsSprite.update(dt);

            stateTime += dt;

            // When the countdown ends, the reload completes. selectAnimation then sees isReloading
            // as false and switches back from the reload animation.
            if(isReloading()){
                reloadTimer -= dt;
                if(reloadTimer <= 0){
                    world.setActiveEffect(-1);
                    currentSlot.reload();
                    selectAnimation();
                    updateAnimation();
                    world.addFlags((byte)16);
                }
            } else if((state == ANIM_WALK || state == ANIM_STAND) && currentSlot.getClipAmmo() <= 0){
                world.setActiveEffect(-1);
                if(currentSlot.unlimitedAmmo || currentSlot.getReserveAmmo() > 0){
                    reloadTimer = currentSlot.reloadTime;
                    world.setActiveEffect(currentSlot.type);
                    selectAnimation();
                    updateAnimation();
                    world.getEngine().getSound().play(4);
                } else {
                    // Abandoning a weapon: a dropMode 2 slot is released and weapon 0 becomes the
                    // new default. Any other slot falls back to defaultSlot.
                    previousType = currentSlot.type;
                    world.onSlotSwitched();
                    if(previousType == 2)
                        world.onSpecialSlotExit();
                    if(currentSlot.dropMode == 2){
                        world.releaseSlot(currentSlot.type);
                        currentSlot = world.getEngine().getWeapon(0);
                        defaultSlot = currentSlot;
                    } else {
                        currentSlot = defaultSlot;
                    }
                }
                world.addFlags((byte)56);
            }

            // Outside a mission only timers and reloads advance; no movement, regeneration or
            // triggers run.
            if(!world.isInMission())
                return;

            // Regeneration runs only while alive and below max. Each frame adds (dt << 16) / 50.
            // For dt 20 that is 26214, about 0.4 health, so a full 1000 takes 50000 units of dt. A
            // frame that decrements regenDelay adds nothing.
            int maxHealthFixed = maxHealth << 16;
            if(healthFixed > 0 && healthFixed < maxHealthFixed){
                if(regenDelay > 0){
                    regenDelay -= dt;
                } else {
                    int step = (dt << 16) / 50;
                    healthFixed += step;
                    if(healthFixed > maxHealthFixed)
                        healthFixed = maxHealthFixed;
                    health = healthFixed >> 16;
                }
            }

            // State logic runs only when dying or dead, or when no actor blocks the current
            // position. A blocking actor at the position instead puts the player into DIE below.
            if(state == ANIM_DIE || state == ANIM_DIED || world.findBlockingSide(getX(), getY(), null) == 0){
                switch(state){
                default:
                    break;

                case ANIM_STAND:
                    // After standing more than 3000 with a partly used clip and ammo available, a
                    // reload starts on its own.
                    if(stateTime > AUTO_RELOAD_DELAY && !isReloading()){
                        if(currentSlot.getClipAmmo() < currentSlot.clipSize && (currentSlot.unlimitedAmmo || currentSlot.getReserveAmmo() > 0)){
                            reloadTimer = currentSlot.reloadTime;
                            world.setActiveEffect(currentSlot.type);
                            world.addFlags((byte)56);
                            world.getEngine().getSound().play(4);
                            selectAnimation();
                            updateAnimation();
                        }
                    }
                    break;

                case ANIM_WALK: {
                    // Cover lowers the speed to COVER_WALK_SPEED. Holding an actor keeps
                    // WALK_SPEED.
                    int moveSpeed = WALK_SPEED;

                    if(inCover)
                        moveSpeed = COVER_WALK_SPEED;
                    else if(world.getHeldActor() != null)
                        moveSpeed = WALK_SPEED;

                    int dx = world.getHorizontalInput();
                    int dy = world.getVerticalInput();
                    // The input values scale moveAmount separately on each axis, so diagonal input
                    // moves both coordinates.
                    int moveAmount = dt * moveSpeed;

                    if(moveAmount > 0 && (dx != 0 || dy != 0)){
                        TileMap map2 = world.getLevelData().getMap(world.getMapIndex());
                        int currentX = getX();
                        int currentY = getY();
                        int nextX = currentX + moveAmount * dx;
                        int nextY = currentY + moveAmount * dy;

                        // Collision resolution runs only when the foot box at the target touches
                        // tiles with flag 1. Otherwise the target is used unchanged.
                        if(map2.touchesFlags((nextX >> 16) + footBoxX, (nextY >> 16) + footBoxY, footBoxWidth, footBoxHeight, 1)){
                            int[] resolved = new int[2];
                            int pixelX = nextX >> 16;
                            int pixelY = nextY >> 16;
                            if(dx == 0){
                                // vertical move: slide sideways past tile corners
                                map2.castBox(resolved, currentX, nextY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                nextY = resolved[1];
                                // Tile size minus foot width widens the probe. With tile size 16
                                // and width 14 the margin is 2, so the probe spans pixelX - 9 to
                                // pixelX + 9. The left and right tile columns differ whenever the
                                // feet straddle a column boundary.
                                int margin = map2.getTileSize() - footBoxWidth;
                                int leftTile = pixelX + footBoxX - margin >> 4;
                                int rightTile = pixelX + footBoxX + footBoxWidth + margin >> 4;
                                if(leftTile != rightTile){
                                    // Row the moving edge of the feet is entering; backTile is the
                                    // row just behind it, opposite the input direction.
                                    int frontTile = pixelY + (dy < 0 ? footBoxY : footBoxY + footBoxHeight) >> 4;
                                    int backTile = frontTile - dy;
                                    boolean frontLeft = (map2.getTileFlagsAt(leftTile, frontTile) & 1) != 0;
                                    boolean frontRight = (map2.getTileFlagsAt(rightTile, frontTile) & 1) != 0;
                                    boolean backLeft = (map2.getTileFlagsAt(leftTile, backTile) & 1) != 0;
                                    boolean backRight = (map2.getTileFlagsAt(rightTile, backTile) & 1) != 0;
                                    int slideX;
                                    // If both columns are blocked, or blocks sit diagonally, there
                                    // is no sideways slide. A single blocked corner pushes the
                                    // feet one moveAmount away from it. With nothing found, the
                                    // half of the tile holding the foot centre decides the
                                    // direction.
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
                                    else if((pixelX + footBoxX + (footBoxWidth >> 1)) % map2.getTileSize() < map2.getTileSize() >> 1)
                                        slideX = nextX - moveAmount;
                                    else
                                        slideX = nextX + moveAmount;

                                    // Limits the slide to the left/right tile pair. The castBox
                                    // below then moves the feet sideways from the current position
                                    // into the allowed spot.
                                    int maxX = (rightTile << 4) - footBoxX + 1 << 16;
                                    int minX = (leftTile << 4) + footBoxX + footBoxWidth << 16;
                                    if(slideX >= maxX)
                                        slideX = maxX;
                                    else if(slideX <= minX)
                                        slideX = minX;
                                    map2.castBox(resolved, slideX, currentY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                    nextX = resolved[0];
                                }
                            } else if(dy == 0){
                                // horizontal move: slide up or down past tile corners
                                map2.castBox(resolved, nextX, currentY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                nextX = resolved[0];
                                // Same corner sliding as the vertical case, with rows and columns
                                // swapped: the feet slide up or down around the blocked tile.
                                int margin = map2.getTileSize() - footBoxHeight;
                                int topTile = pixelY + footBoxY - margin >> 4;
                                int bottomTile = pixelY + footBoxY + footBoxHeight + margin >> 4;
                                if(topTile != bottomTile){
                                    int frontTile = pixelX + (dx < 0 ? footBoxX : footBoxX + footBoxWidth) >> 4;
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
                                    else if((pixelY + footBoxY + (footBoxHeight >> 1)) % map2.getTileSize() < map2.getTileSize() >> 1)
                                        slideY = nextY - moveAmount;
                                    else
                                        slideY = nextY + moveAmount;

                                    // Limits the vertical slide to the top/bottom tile pair before
                                    // casting the box vertically from the current position.
                                    int minY = (topTile << 4) + footBoxY + footBoxHeight << 16;
                                    int maxY = (bottomTile << 4) - footBoxY + 1 << 16;
                                    if(slideY < minY)
                                        slideY = minY;
                                    else if(slideY > maxY)
                                        slideY = maxY;
                                    map2.castBox(resolved, currentX, slideY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                    nextY = resolved[1];
                                }
                            } else {
                                // diagonal move: try each axis on its own
                                map2.castBox(resolved, nextX, nextY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                int resolvedX = resolved[0];
                                int resolvedY = resolved[1];
                                if(!map2.touchesFlags((resolvedX >> 16) + footBoxX - dx, (currentY + moveAmount * dy >> 16) + footBoxY, footBoxWidth, footBoxHeight, 1)){
                                    nextY = currentY + moveAmount * dy;
                                } else {
                                    map2.castBox(resolved, currentX, resolvedY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                    nextY = resolved[1];
                                }
                                if(!map2.touchesFlags((currentX + moveAmount * dx >> 16) + footBoxX, (nextY >> 16) + footBoxY - dy, footBoxWidth, footBoxHeight, 1)){
                                    nextX = currentX + moveAmount * dx;
                                } else {
                                    map2.castBox(resolved, resolvedX, currentY, currentX, currentY, footBoxX, footBoxY, footBoxWidth, footBoxHeight, 1);
                                    nextX = resolved[0];
                                }
                            }
                        }

                        // Any move that would land on a blocking actor is cancelled completely.
                        int blockingSide = world.findBlockingSide(nextX, nextY, null);
                        if(blockingSide != 0){
                            nextX = currentX;
                            nextY = currentY;
                        }

                        // Each area record is 11 shorts, the first four being left, top, right and
                        // bottom. Subtracting foot offsets turns them into position bounds that
                        // keep the whole foot box inside. Example: a left edge of 0 gives a
                        // minimum position of 7 pixels.
                        short[] areas = map2.getStages();
                        int areaBase = world.getAreaIndex() * 11;
                        int left = areas[areaBase] - footBoxX;
                        int top = areas[areaBase + 1] - footBoxY;
                        int right = (areas[areaBase + 2] - footBoxX - footBoxWidth) - 1;
                        int bottom = (areas[areaBase + 3] - footBoxY - footBoxHeight) - 1;

                        int clampedX = Math.max(left << 16, Math.min(right << 16, nextX));
                        int clampedY = Math.max(top << 16, Math.min(bottom << 16, nextY));

                        // Position and cover are only updated on a real change, so pushing against
                        // a wall does not redo the cover test.
                        if(clampedX != currentX || clampedY != currentY){
                            setPosition(clampedX, clampedY);

                            boolean wasInCover = inCover;
                            map2 = world.getLevelData().getMap(world.getMapIndex());
                            int tileX = getX() >> 16;
                            int tileY = getY() >> 16;
                            byte pivot = 32;
                            int attrs = map2.getTileFlagsAt(tileX >> 4, tileY >> 4);

                            boolean nearCover = false;
                            // A tile with flag 32 under the position rules out cover. Otherwise
                            // cover needs a neighbouring tile matching mask 26, reported by a
                            // result other than -1.
                            if((attrs & pivot) != 0)
                                nearCover = false;
                            else {
                                int coverSide = map2.flaggedNeighbourDirection(tileX >> 4, tileY >> 4, 26);
                                if(coverSide != -1)
                                    nearCover = true;
                            }
                            inCover = nearCover;

                            if(inCover != wasInCover){
                                selectAnimation();
                                updateAnimation();
                            }
                        }
                    }
                    break;
                }

                case ANIM_FIRE_END:
                    // FIRE_END holds its last frame for 200 before returning to standing.
                    if(stateTime > 200){
                        setState(ANIM_STAND);
                    }
                    break;

                case ANIM_FIRE:
                    // For weapon type 1, once the fire animation ends, a looping animation from
                    // table 5 for the current aim replaces it.
                    if(!sprite.isPlaying() && currentSlot.type == 1){
                        short frame = ResourceManager.readTable(5, aimDirection);
                        sprite.setAnimation(frame, true, true);
                    }

                    // After shotDelay, an empty reloadable clip drops back to standing, where the
                    // empty-clip logic starts a reload. Held fire restarts the timer and stays in
                    // FIRE, and releasing fire goes to FIRE_END.
                    if(stateTime > currentSlot.shotDelay){
                        if(currentSlot.getClipAmmo() <= 0 && currentSlot.reloadTime > 0){
                            setState(ANIM_STAND);
                            break;
                        }
                        if(world.isFireHeld()){
                            stateTime = 0;
                            if(currentSlot.fireMode == -1)
                                sprite.setFrame(0);
                            break;
                        }
                        setState(ANIM_FIRE_END);
                    }
                    break;

                case ANIM_THROW:
                    // The projectile is spawned once, on the frame the throw animation reaches
                    // frame 2. A failed spawn (negative index) skips the setup.
                    if(previousFrame != 2 && sprite.getFrame() == 2){
                        int actorIndex = world.spawnDrop(thrownType, throwFromX, throwFromY);
                        if(actorIndex >= 0){
                            // Type -6 becomes the held actor. Type -20 is mirrored when thrown
                            // leftward and gets the strike delay as its event timer. Only the
                            // grenade uses a round.
                            if(thrownType == -6)
                                world.setHeldActorIndex(actorIndex);

                            Actor2 actor = world.getActor(actorIndex);
                            actor.startArc(throwVelX, throwVelY, 180151, 1000, 40);

                            if(thrownType == -20){
                                if(throwVelX < 0)
                                    actor.getSprite().setReversed(true);

                                actor.setEventTimer(world.getStrikeDelay());
                            }

                            if(thrownType == THROWN_GRENADE){
                                currentSlot.useRound();
                                world.addFlags((byte)16);
                            }
                        }
                        if(thrownType == -6)
                            world.setHeldActor(world.getHeldActor());
                    }

                    // At the end of the throw, a grenade slot with no ammo left returns to the
                    // default weapon. Every other case returns to standing.
                    if(!sprite.isPlaying()){
                        if(thrownType == THROWN_GRENADE && !currentSlot.hasAmmo())
                            returnToDefault();
                        else
                            setState(ANIM_STAND);
                    }
                    break;

                case ANIM_KICK:
                    if(!sprite.isPlaying())
                        setState(ANIM_STAND);
                    break;

                case ANIM_PICKUP_WEAPON:
                case ANIM_PICKUP:
                    if(!sprite.isPlaying()){
                        // Finishing a weapon pickup completes any running reload. It then starts
                        // an 800 reload timer, which shows the reload animation before the weapon
                        // can fire.
                        if(state == ANIM_PICKUP_WEAPON){
                            if(isReloading())
                                currentSlot.reload();
                            reloadTimer = PICKUP_RELOAD_TIME;
                        }
                        world.getEngine().getSound().play(5);
                        setState(ANIM_STAND);
                    }
                    break;

                case ANIM_DIE:
                    if(!sprite.isPlaying()){
                        setState(ANIM_DIED);
                    }
                    break;

                case ANIM_FLINCH:
                    // The hurt flash ends after 1000 even if the flinch animation is still
                    // playing. Leaving FLINCH through setState also clears it.
                    if(hurtFlash && stateTime > HURT_FLASH_TIME){
                        hurtFlash = false;
                        world.addFlags((byte)127);
                    }
                    if(!sprite.isPlaying()){
                        setState(ANIM_STAND);
                    }
                    break;
                }

                // Trigger records are 7 shorts: x1, y1, x2, y2, then a value that must be 0.
                // triggerEvent is called on every frame the feet overlap while walking or
                // standing.
                if(state == ANIM_WALK || state == ANIM_STAND){
                    short[] triggers = map.getTriggers();
                    for(int i = 0; i < map.getTriggerCount(); i++){
                        int idx = i * 7;
                        if(triggers[idx + 4] == 0 && overlapsRect(triggers[idx], triggers[idx + 1], triggers[idx + 2] - triggers[idx], triggers[idx + 3] - triggers[idx + 1]))
                            world.triggerEvent(i);
                    }
                }
            } else {
                setState(ANIM_DIE);
            }

        } catch(Exception exception) { }
    }

    // ----------------------------------------------------------------------
    //  Rendering
    // ----------------------------------------------------------------------

    final void paint(Graphics g) {
        TileMap map = world.getLevelData().getMap(world.getMapIndex());
        ShapeSet shapeset = world.getShapes();

        // Converts the 16.16 world position to screen pixels by subtracting the map scroll and
        // adding the view origin.
        int dx = -(map.getScrollX() >> 16);
        int dy = -(map.getScrollY() >> 16);
        int ax = (getX() >> 16) + dx;
        int ay = (getY() >> 16) + dy;
        int x = ax + map.getViewX();
        int y = ay + map.getViewY();

        if(!isDying()){
            int ringAnim = 0;
            if(!isDead()){
                // The cover ring frames 518/519 show only when in cover, standing or walking, and
                // holding an actor. Otherwise 520/521 are used. enabled picks the first of each
                // pair.
                if(!inCover || !canAct() && !isWalking() || world.getHeldActor() == null)
                    ringAnim = enabled ? 520 : 521;
                else
                    ringAnim = enabled ? 518 : 519;
                shapeset.drawFrame(g, 554, 0, x, y);
                shapeset.drawFrame(g, ringAnim, 0, x, y);

                // While a -20 throw is before its release frame, a marker frame and a flash are
                // drawn at the animation's first marker point. This only happens when both marker
                // coordinates are nonzero.
                if(state == ANIM_THROW && sprite.getFrame() < 2 && thrownType == -20){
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
                        world.addFlash(markerX, markerY, 0);
                    }
                }
            }
        }

        // Legs are drawn before the body so the body overlaps them.
        if(legsVisible)
            shapeset.drawSpriteAt(g, legsSprite, x, y);

        shapeset.drawSpriteAt(g, sprite, x, y);
    }

    // ----------------------------------------------------------------------
    //  Animation selection
    // ----------------------------------------------------------------------

    private void updateAnimation() {
        // Row animCode and column aimDirection give the body animation id.
        short bodyAnim = ResourceManager.readTable(animCode, aimDirection);

        // Reload animations loop for every weapon type except 4, which uses the state's normal
        // animation instead.
        if(isReloading() && currentSlot.type != 4)
            sprite.setAnimation(bodyAnim, true, true);
        else {
            boolean loop = true;
            // One-shot states play without looping. FIRE loops only for weapon type 3. Kick and
            // pickups also hide the legs.
            switch(state){
            case ANIM_FIRE_END:
            case ANIM_THROW:
            case ANIM_DIE:
            case ANIM_DIED:
            case ANIM_FLINCH:
                loop = false;
                break;

            case ANIM_FIRE:
                if(currentSlot.type != 3)
                    loop = false;
                break;

            case ANIM_KICK:
            case ANIM_PICKUP_WEAPON:
            case ANIM_PICKUP:
                loop = false;
                legsVisible = false;
                break;

            default:
                break;
            }
            sprite.setAnimation(bodyAnim, true, loop);

            // FIRE_END shows the last frame of its animation, stopped.
            if(state == ANIM_FIRE_END){
                sprite.setFrame(sprite.getFrameCount() - 1);
                sprite.stop(false);
            }
        }

        if(legsVisible){
            // A turn of 3 to 5 sectors means aim and movement roughly oppose, so the legs turn by
            // 4 and are mirrored. Example: direction 1 and aim 5 give turn 4, so legs use
            // direction 5 reversed. Direction 0 with aim 7 gives 7 and no mirroring.
            int aimTurn = Math.abs(direction - aimDirection);
            int legsDirection = direction;
            boolean legsReversed = false;

            // facing roughly backwards: mirror the legs
            if(aimTurn >= 3 && aimTurn <= 5){
                legsDirection = legsDirection + 4 & 7;
                legsReversed = true;
            }

            legsSprite.setReversed(legsReversed);
            int legsRow = 0;
            // Legs row 0 is the default. Cover uses 16 or 17 unless firing, throwing or holding an
            // actor. Walking out of cover uses 1 when holding an actor and 2 otherwise.
            if(inCover && (state == ANIM_FIRE || state == ANIM_THROW || state == ANIM_FIRE_END || world.getHeldActor() != null))
                legsRow = 0;
            else if(inCover)
                legsRow = isWalking() ? 17 : 16;
            else if(isWalking())
                legsRow = world.getHeldActor() != null ? 1 : 2;

            short legsAnim = ResourceManager.readTable(legsRow, legsDirection);
            legsSprite.setAnimation(legsAnim, true, true);
        }
    }

    final void selectAnimation() {
        // Legs are shown by default. Throw, die, died and flinch turn them off, and
        // updateAnimation hides them again for kick and pickups.
        legsVisible = true;
        // A reload, except with weapon type 4, overrides every state's row: 20 in cover, 9
        // otherwise.
        if(isReloading() && currentSlot.type != 4)
            if(inCover)
                animCode = 20;
            else
                animCode = 9;
        else
        switch(state){
        case ANIM_STAND:
            // Weapon types 4 and 5 use rows 21 or 10 whether standing or walking. Other weapons
            // pick by held actor and cover.
            if(currentSlot.type != 4 && currentSlot.type != 5){
                if(world.getHeldActor() != null)
                    animCode = 5;
                else if(inCover)
                    animCode = 18;
                else
                    animCode = 3;
            } else
            if(inCover)
                animCode = 21;
            else
                animCode = 10;
            break;

        case ANIM_WALK:
            if(currentSlot.type != 4 && currentSlot.type != 5){
                if(inCover)
                    animCode = 19;
                else
                if(world.getHeldActor() != null)
                    animCode = 5;
                else
                    animCode = 4;
            } else
            if(inCover)
                animCode = 21;
            else
                animCode = 10;
            break;

        case ANIM_FIRE_END:
        case ANIM_FIRE:
            // Weapon type 1 has separate rows for FIRE_END (5) and FIRE (6). Type 3 uses 8 and the
            // rest use 7.
            if(currentSlot.type == 1) {
                animCode = state == ANIM_FIRE_END ? (short)5 : (short)6;
            }else
            if(currentSlot.type == 3)
                animCode = 8;
            else
            if(alternateShot)
                animCode = 7;
            else
                animCode = 7;
            break;

        case ANIM_THROW:
            animCode = 11;
            legsVisible = false;
            break;

        case ANIM_KICK:
            animCode = 12;
            break;

        case ANIM_PICKUP_WEAPON:
        case ANIM_PICKUP:
            animCode = 13;
            break;

        case ANIM_DIE:
        case ANIM_DIED:
            animCode = 15;
            legsVisible = false;
            break;

        case ANIM_FLINCH:
            animCode = 14;
            legsVisible = false;
            break;
        }
    }

    final void setState(int anim) {
        // DIE and DIED accept no further change here. resetState gets out of them by writing state
        // directly.
        if(isDying() || isDead())
            return;
        // Re-requesting the current state does nothing, which is why the FIRE case restarts its
        // timer by resetting stateTime directly.
        if(anim != state){
            // Leaving FLINCH ends the hurt flash and sets flags 127.
            switch(state){
            case ANIM_FLINCH:
                hurtFlash = false;
                world.addFlags((byte)127);
                break;
            }

            switch(anim){
            case ANIM_STAND:
            case ANIM_WALK:
            case ANIM_FIRE_END:
            case ANIM_THROW:
            case ANIM_KICK:
            case ANIM_PICKUP_WEAPON:
            case ANIM_PICKUP:
            case ANIM_DIED:
                break;

            default:
                return;

            case ANIM_FIRE:
                // Entering FIRE flips alternateShot each time.
                alternateShot = !alternateShot;
                break;

            case ANIM_DIE:
                // DIE plays sound 0 and starts the flash. FLINCH starts the flash and vibrates.
                world.getEngine().getSound().play(0);
                hurtFlash = true;
                break;

            case ANIM_FLINCH:
                hurtFlash = true;
                world.getEngine().vibrate();
                break;
            }

            state = anim;
            stateTime = 0;
            // Row selection must come before updateAnimation, which reads animCode and
            // legsVisible.
            selectAnimation();
            updateAnimation();
        }
    }

    final void setDirection(byte newDirection) {
        // An unchanged direction skips the animation refresh.
        if(direction == newDirection)
            return;
        direction = newDirection;
        updateAnimation();
    }

    final void setAimDirection(byte newDirection) {
        if(aimDirection == newDirection)
            return;
        aimDirection = newDirection;
        updateAnimation();
    }

    final void aimAt(int aimX, int aimY) {
        // Adding 411775 makes a negative angle positive. Adding half of 51472 and dividing by
        // 51472 rounds to the nearest of eight sectors, which the mask folds into 0 to 7. Example:
        // angle 102944 gives (102944 + 25736) / 51472 = 2.5, whose integer part 2 is the sector.
        int angle = FixedMath.atan2(aimY - getY(), aimX - getX());
        if(angle < 0)
            angle += 411775;
        int sector = FixedMath.div(angle + 25736, 51472);
        setAimDirection((byte)(sector >> 16 & 7));
    }

    final void selectNextSlot() {
        ShapeSet shapeset = world.getShapes();
        // A running reload is completed instantly before switching.
        if(reloadTimer > 0){
            reloadTimer = 0;
            currentSlot.reload();
        }
        world.setActiveEffect(-1);
        if(currentSlot.type == 5){
            shapeset.deactivate(27);
            shapeset.deactivate(455);
        }
        GameContext engine = world.getEngine();
        int slotIndex = currentSlot.type;
        // Slot 5 is skipped unless the area index is below 1 and the strike delay is negative.
        boolean lastSlotLocked = !(world.getAreaIndex() < 1 && world.getStrikeDelay() < 0);
        while(true){
            // Cycles weapon indices after the current type, wrapping at 6. It skips empty slots
            // and droppable slots that are neither default nor picked up.
            slotIndex = (slotIndex + 1) % 6;
            Scroller weapon = engine.getWeapon(slotIndex);
            if(weapon.hasAmmo()){
                if(weapon.dropMode != 0 && weapon != defaultSlot && weapon != pickedUpSlot || slotIndex == 5 && lastSlotLocked)
                    continue;

                if(weapon != null && weapon != currentSlot){
                    previousType = currentSlot.type;
                    currentSlot = weapon;
                    world.onSlotSwitched();
                    if(previousType == 2)
                        world.onSpecialSlotExit();
                }
                // Selecting slot 5 spawns shape sprites 27 and 455. They are deactivated when
                // switching away from type 5 above.
                if(currentSlot.type == 5){
                    shapeset.spawnSprite(27, true, true);
                    shapeset.spawnSprite(455, true, true);
                }

                // Resetting stateTime while standing delays the automatic reload.
                if(state == ANIM_STAND)
                    stateTime = 0;
                selectAnimation();
                updateAnimation();
                return;
            }
        }
    }

    final void returnToDefault() {
        // Records the type being left and runs the switch callbacks before falling back to the
        // default weapon.
        previousType = currentSlot.type;
        world.onSlotSwitched();
        if(previousType == 2)
            world.onSpecialSlotExit();
        currentSlot = defaultSlot;
        setState(ANIM_STAND);
        world.addFlags((byte)56);
    }

    final void takeDamage(int damage, int type, Actor actor) {
        // Damage is ignored during cutscenes, while throwing, kicking or picking up, while firing
        // weapon type 4, and once health has reached 0.
        if(world.getCutscene() != null)
            return;
        if(state == ANIM_FIRE && currentSlot.type == 4 || state == ANIM_THROW)
            return;
        if(state == ANIM_KICK || state == ANIM_PICKUP_WEAPON || state == ANIM_PICKUP)
            return;
        if(healthFixed <= 0)
            return;
        world.setActiveEffect(-1);
        // Hits and damage are tallied even when invincible prevents the health loss.
        world.hitsTaken++;
        world.damageTaken += damage;
        if(!world.getEngine().invincible)
            healthFixed -= damage << 16;
        health = healthFixed >> 16;
        world.addFlags((byte)4);
        // A reload in progress is completed immediately and its timer cleared.
        if(isReloading()){
            reloadTimer = -1;
            currentSlot.reload();
        }
        // On death, a type 2 weapon is exited first through returnToDefault. Its
        // setState(ANIM_STAND) runs before DIE is entered.
        if(healthFixed <= 0){
            if(currentSlot.type == 2)
                returnToDefault();
            setState(ANIM_DIE);
        } else {
            // Surviving damage delays regeneration by 3000. Damage while already flinching leaves
            // the flinch timing unchanged, because setState ignores the same state.
            regenDelay = 3000;
            setState(ANIM_FLINCH);
        }
    }

    final void addItem(int slotIndex) {
        Scroller weapon = world.getEngine().getWeapon(slotIndex);
        // Slots 4 and 5 gain one round. For slot 5 the full clip grows past clipSize: with
        // clipSize 3 and 3 held, newCount 4 sets the full clip to 4 and then the ammo to 4. Other
        // slots are simply refilled.
        if(slotIndex == 4 || slotIndex == 5){
            int newCount = 0;
            short clipSize = weapon.clipSize;
            if((newCount = weapon.getTotalAmmo() + 1) > clipSize && slotIndex == 5)
                weapon.setFullClip(newCount);
            weapon.setAmmo(newCount);
        } else
            weapon.refill();
        // A droppable weapon replaces any different previously picked-up one, which is released.
        // It becomes current unless its type is 2, in which case the default stays current.
        if(weapon.dropMode != 0){
            if(pickedUpSlot != null && pickedUpSlot != weapon)
                world.releaseSlot(pickedUpSlot.type);
            pickedUpSlot = weapon;
            if(pickedUpSlot.type == 2)
                currentSlot = defaultSlot;
            else
                currentSlot = pickedUpSlot;
        }
        world.addFlags((byte)24);
    }

    /**
     * Snapshots all six weapons along with the three slot references.
     */
    final void saveSlots() {
        savedSlot = currentSlot;
        savedPickedUpSlot = pickedUpSlot;
        savedDefaultSlot = defaultSlot;
        for(int index = 0; index < 6; index++)
            world.getEngine().getWeapon(index).saveState();

    }

    /**
     * Restores weapon states before the slot references, undoing saveSlots.
     */
    final void restoreSlots() {
        for(int index = 0; index < 6; index++)
            world.getEngine().getWeapon(index).restoreState();

        currentSlot = savedSlot;
        pickedUpSlot = savedPickedUpSlot;
        defaultSlot = savedDefaultSlot;
    }

    final boolean touches(Actor actor) {
        // Compares the other actor's body box, in pixels, with this actor's foot box.
        int actorX = (actor.getX() >> 16) + actor.getBoxX();
        int actorY = (actor.getY() >> 16) + actor.getBoxY();
        int actorWidth = actor.getBoxW();
        int actorHeight = actor.getBoxH();
        return overlapsRect(actorX, actorY, actorWidth, actorHeight);
    }

    final boolean overlapsRect(int x, int y, int width, int height) {
        int selfX = getX() >> 16;
        int selfY = getY() >> 16;

        // Edges are inclusive, so touching rectangles count as overlapping. Example: feet at pixel
        // 100 start at 93; a rect at x 107 gives 14, which is not above 14, so it overlaps.
        if(x - (selfX + footBoxX) < -width)
            return false;
        if(x - (selfX + footBoxX) > footBoxWidth)
            return false;
        if(y - (selfY + footBoxY) < -height)
            return false;
        if(y - (selfY + footBoxY) > footBoxHeight)
            return false;
        return true;
    }

    final void throwAt(int thrownType, int worldX, int worldY) {
        // Only the three known thrown types proceed. A grenade needs ammo, and no throw can start
        // while firing or throwing.
        if (thrownType != -6 && thrownType != THROWN_GRENADE && thrownType != -20)
            return;
        if (thrownType == THROWN_GRENADE && 0 >= currentSlot.getTotalAmmo())
            return;
        if (state == ANIM_FIRE || state == ANIM_FIRE_END || state == ANIM_THROW)
            return;

        short throwAnim = ResourceManager.readTable(11, aimDirection);
        int markerX = 0;
        int markerY = 0;
        ShapeSet shapeset = world.getShapes();
        // The release point is the first marker of frame 2 of the throw animation for the current
        // aim. Without markers the throw starts at the position itself.
        int totalMarkers = shapeset.countMarkers(throwAnim, 2);

        if (totalMarkers != 0) {
            markerX = shapeset.getMarkerX(throwAnim, 2, 0) << 16;
            markerY = shapeset.getMarkerY(throwAnim, 2, 0) << 16;
            markerY += 40 * FixedMath.cos(180151);
        }

        this.thrownType = thrownType;
        throwFromX = getX() + markerX;
        throwFromY = getY() + markerY;
        // The distance to the target is divided by 1000 to give a velocity, and 1000 is also
        // passed to startArc when the projectile spawns.
        throwVelX = (worldX - throwFromX) / 1000;
        throwVelY = (worldY - throwFromY) / 1000;
        setState(ANIM_THROW);
    }

    final void fireWeapon() {
        // While already firing, a shot is only taken if fire is still held.
        if(state == ANIM_FIRE && !world.isFireHeld())
            return;
        currentSlot.useRound();
        world.addFlags((byte)16);
        int shotSound = 1;
        // Sound 1 is the default. Type 1 plays 3 and type 3 plays 2.
        switch(currentSlot.type){
        case 0:
            shotSound = 1;
            break;
        case 2:
            shotSound = 1;
            break;
        case 1:
            shotSound = 3;
            break;
        case 3:
            shotSound = 2;
            break;
        }
        world.getEngine().getSound().play(shotSound);
        // Entering FIRE first means the muzzle flash below reads markers from the fire animation.
        // When already in FIRE, the current frame is used.
        setState(ANIM_FIRE);

        int flags = 0;
        int markerX = 0;
        int markerY = 0;
        int animation = sprite.getAnimId();
        int currentFrame = sprite.getFrame();
        ShapeSet shapeset = world.getShapes();
        int totalMarkers = shapeset.countMarkers(animation, currentFrame);
        if(totalMarkers != 0){
            markerX = shapeset.getMarkerX(animation, currentFrame, flags);
            markerY = shapeset.getMarkerY(animation, currentFrame, flags);
            markerX += getX() >> 16;
            markerY += getY() >> 16;
            world.addFlash(markerX, markerY, flags);
        }
    }

    final void collect(int pickupType) {
        // Any running reload is completed and the timer cleared before the pickup animation
        // starts.
        if(isReloading())
            currentSlot.reload();
        reloadTimer = -1;
        int weaponPickup = 1;
        // Codes -7 to -9 add weapons 1 to 3 with the weapon-pickup animation. Codes -10 and -11
        // add slots 4 and 5. Code -12 restores full health. Any other code changes nothing but
        // still plays the weapon-pickup animation.
        switch(pickupType){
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
            weaponPickup = 0;
            addItem(4);
            break;

        case -11:
            weaponPickup = 0;
            addItem(5);
            break;

        case -12:
            weaponPickup = 0;
            // Adding maxHealth and clamping always results in full health.
            health += maxHealth;
            if(health > maxHealth)
                health = maxHealth;
            healthFixed = health << 16;
            break;
        }
        setState(weaponPickup != 0 ? ANIM_PICKUP_WEAPON : ANIM_PICKUP);
    }
}
