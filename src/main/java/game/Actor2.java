/*
 * Runs one world object whose behaviour is chosen by the numeric kind passed to reset: falling
 * drops, thrown pickups, guns with two attached units, unit spawners, crates, objectives,
 * explosives and short-lived effects. reset clears every field and sets up the kind. updateObject
 * then runs once per frame: it advances the sprite and counts eventTimer down; when the timer runs
 * out it fires that kind's event and ends the frame, and otherwise it applies velocity, the lift
 * arc and any timed move before the kind's own logic and the final expiry check. setState runs
 * entry actions when the state changes, and explode and takeDamage pass damage between this
 * object, the player, enemies and other Actor2 objects. Positions and velocities are 16.16 fixed
 * point, so getX() >> 16 is a pixel.
 */
package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.FixedMath;
import unnamed.ShapeSet;
import unnamed.SoundPlayer;
import unnamed.TileMap;

final class Actor2 extends Actor {

    /**
     * Pending-event countdown, in the same units as dt. updateObject counts it down only while it
     * is positive and fires the kind's event when it reaches zero or below. Both -1, which reset
     * sets, and 0 mean nothing is pending.
     */
    private int eventTimer;
    /**
     * Time spent so far in the move set up by startMove. A move is running only while moveDuration
     * is above zero, and -5 also uses the pair to size its target rings in paint.
     */
    private int moveElapsed;
    private int moveDuration;
    /**
     * Peak height for the lift arc and the shadow. Falling kinds store the screen height in pixels
     * here and set lift to maxLift << 16.
     */
    private int maxLift;
    private int velX;
    private int velY;
    /**
     * Counts down by arcStep * dt each frame. While it is above zero, lift follows
     * FixedMath.cos(arcAngle) scaled by maxLift, and reaching zero runs the kind's landing step.
     */
    private int arcAngle;
    private int arcStep;
    /**
     * Shared target point: the end of a startMove or startArc, the aim point that kind 31 picks in
     * setState(2) and later passes to its -5 projectile, and where paint draws rings for -5.
     */
    private int landingX;
    private int landingY;
    private int moveStartX;
    private int moveStartY;
    /**
     * Index of the path segment point that kind 32 is currently heading for.
     */
    private int pathPoint;
    /**
     * General counter. For kind 72 it holds the number of units spawned so far, and spawning stops
     * at 11.
     */
    private int counter;
    /**
     * Units owned by this object. Kinds 30 and 31 spawn two attached units and switch to state 1
     * once either comes loose. Kind 33 keeps its two latest spawned units here. Spawn-point actors
     * use firstUnit as an occupied slot for kind 72.
     */
    private ChaserUnit firstUnit;
    private ChaserUnit secondUnit;

    /**
     * A positive value arms a countdown; zero or a negative value leaves updateObject's timer
     * branch idle.
     */
    final void setEventTimer(int n) {
        this.eventTimer = n;
    }

    final boolean hasEventTimer() {
        return eventTimer > 0;
    }

    // Interpolates the position from the current one to (tx, ty) over the given time.
    public final void startMove(int tx, int ty, int time) {
        // Both start and end are kept so that updateObject can blend between them from scratch
        // each frame. landingX/Y are overwritten, and a time of zero or less leaves the object
        // where it is, because the move runs only while moveDuration > 0.
        moveStartX = getX();
        moveStartY = getY();
        landingX = tx;
        landingY = ty;
        moveElapsed = 0;
        moveDuration = time;
    }

    /**
     * Sets a constant velocity plus a lift arc. flightTime must not be zero, because arcStep is
     * arcAngle / flightTime in integer division. The landing point is the current position plus
     * velocity * flightTime; with vx = 2 and flightTime 500, landingX ends 1000 fixed units (about
     * 0.015 pixels) to the right.
     */
    public final void startArc(int vx, int vy, int startAngle, int flightTime, int liftH) {
        velX = vx;
        velY = vy;
        arcAngle = startAngle;
        // A nonzero lift marks the object as airborne before the first update replaces it with the
        // arc value.
        lift = 1;
        maxLift = liftH;
        arcStep = arcAngle / flightTime;
        landingX = getX() + velX * flightTime;
        landingY = getY() + velY * flightTime;
    }

    /**
     * State codes used across this class: 0 idle, 1 engaged, 2 firing or exploding, 3 in flight, 4
     * dying or opening, 5 finished, 6 waiting, 7 objective intro, 8 kind 31's recoil animation.
     */
    final boolean isDead() {
        return state == 5;
    }

    final boolean isDying() {
        return state == 4;
    }

    final boolean canAct() {
        return state == 0;
    }

    final boolean isObjectiveReady() {
        return state == 6;
    }

    /** A thing the player works on by touching it: a supply crate (44-49) or an objective (41-43, 51). */
    final boolean isKickTarget() {
        return isCrate() || isObjective();
    }

    /** Ready for the player: a crate still shut, an objective whose area is clear (it goes back there when he stops). */
    final boolean isReadyForKick() {
        return isCrate() ? canAct() : isObjectiveReady();
    }

    final void setCounter(int n) {
        counter = n;
    }

    final int getCounter() {
        return counter;
    }

    /**
     * Puts the object back to a known blank state with a new sprite, then applies the setup for
     * the given kind. Any kind missing from the switch returns with active false, so the slot
     * stays unused. Every listed kind reaches the final active = true.
     */
    final void reset(int id) {
        kind = (short) id;
        sprite = world.getShapes().newSprite();
        state = 0;
        stateTime = 0;
        setVisible(true);
        // -1 keeps the timer idle unless the kind's case arms it below.
        eventTimer = -1;
        setSortOffset(0);
        velX = 0;
        velY = 0;
        arcAngle = 0;
        arcStep = 0;
        pathPoint = 0;
        setBox(0, 0, 0, 0);
        moveElapsed = 0;
        moveDuration = 0;
        lift = 0;
        maxLift = 0;
        landingX = 0;
        landingY = 0;
        moveStartX = 0;
        moveStartY = 0;
        firstUnit = null;
        secondUnit = null;
        counter = 0;
        switch (id) {
            case -23:
                sprite.setAnimation(488, true, true);
                setSortOffset(99);
                break;
            case -22:
                sprite.setAnimation(506, true, true);
                // Drifts at a constant velocity for 10000 units. The timer then falls to the
                // default branch of updateObject, and setState(5) hides the object.
                eventTimer = 10000;
                setSortOffset(50);
                velX = -3000;
                velY = -5000;
                break;
            case -21:
                // Starts lifted by the full screen height. For example, with a 320-pixel screen
                // lift is 320 << 16 = 20971520. updateObject drops this by 3000 * dt per frame,
                // then spawns a -22, and when the following 800-unit timer fires it spawns a guard
                // unit and removes itself.
                maxLift = ((Displayable) world.getEngine()).getHeight();
                lift = maxLift << 16;
                sprite.setAnimation(505, true, true);
                setBox(-8, -64, 16, 64);
                break;
            case -20:
                sprite.setAnimation(497, true, true);
                break;
            case -17:
                sprite.setAnimation(6, true, true);
                // Stays hidden until whoever spawns it arms eventTimer. When the timer fires it
                // appears with animation 361 and shakes and flashes the screen. explode and kind
                // 32 stagger several of these.
                setVisible(false);
                break;
            case -16:
                setBox(-8, -8, 16, 16);
                sprite.setAnimation(329, true, true);
                break;
            case -15:
                sprite.setAnimation(512, true, true);
                setSortOffset(5);
                break;
            case -14:
                sprite.setAnimation(508, true, true);
                setSortOffset(5);
                break;
            case -13:
                sprite.setAnimation(513, true, true);
                setSortOffset(5);
                break;
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            // These pickup kinds share one setup. Only the animation differs, with -12 keeping the
            // default 511, and the collision box is taken from frame 1 of that animation.
            case -7: {
                int animation = 511;
                ShapeSet shapes = world.getShapes();
                switch (id) {
                    case -7:
                        animation = 513;
                        break;
                    case -8:
                        animation = 508;
                        break;
                    case -9:
                        animation = 512;
                        break;
                    case -10:
                        animation = 510;
                        break;
                    case -11:
                        animation = 509;
                        break;
                }
                setBox(shapes.getBoundsMinX(animation, 1), shapes.getBoundsMinY(animation, 1),
                        shapes.getWidth(animation, 1), shapes.getHeight(animation, 1));
                sprite.setAnimation(animation, true, true);
                setSortOffset(5);
                // State 3 has no entry action in setState; the call only records the in-flight
                // state, which the arc landing in updateObject turns into state 0.
                setState(3);
                break;
            }
            case -6:
                // Aims at the selected actor's position. After 6000 units, state 2 makes the blast
                // with damage kind 3, clears the held index and deactivates.
                eventTimer = 6000;
                landingX = world.getSelected().getX();
                landingY = world.getSelected().getY();
                sprite.setAnimation(7, true, true);
                setSortOffset(5);
                break;
            case -5:
                // The timer of 1 fires on the first update and starts the 500-unit drop. Kind 31
                // overrides it with 7500, so its projectile flies for 7500 units and falls for the
                // last 500 of its 8000-unit move.
                eventTimer = 1;
                sprite.setAnimation(489, true, true);
                break;
            case -3:
                sprite.setAnimation(392, true, true);
                break;
            case -2:
                sprite.setAnimation(46, true, false);
                setSortOffset(40);
                break;
            case -1:
                sprite.setAnimation(6, true, false);
                setSortOffset(40);
                break;
            case 0:
            case 72:
            case 73:
                break;
            case 30:
                setBox(-16, -32, 32, 32);
                maxHealth = 1500;
                health = maxHealth;
                sprite.setAnimation(380, true, false);
                // The two attached units sit at fixed offsets from this object; for example,
                // 2162688 is 33 << 16, or 33 pixels to the right. They share this object's stage
                // mask.
                firstUnit = world.spawnUnit(4, getX() + 2162688, getY() + 1310720, -1, -1);
                firstUnit.setAttached(true);
                firstUnit.setStageMask(stageMask);
                secondUnit = world.spawnUnit(6, getX() + 2949120, getY() - 196608, -1, -1);
                secondUnit.setAttached(true);
                secondUnit.setStageMask(stageMask);
                break;
            case 31:
                setBox(-8, -8, 16, 16);
                sprite.setAnimation(350, true, false);
                // No countdown at first. The cycle timer is armed only when setState(0) is entered
                // from another state, because setState ignores a change to the current state.
                eventTimer = 0;
                firstUnit = world.spawnUnit(4, getX() - 851968, getY() + 655360, -1, -1);
                firstUnit.setAttached(true);
                firstUnit.setStageMask(stageMask);
                secondUnit = world.spawnUnit(3, getX() + 786432, getY() - 65536, -1, -1);
                secondUnit.setAttached(true);
                secondUnit.setStageMask(stageMask);
                counter = 3;
                break;
            case 32:
                setBox(-50, -40, 100, 46);
                sprite.setAnimation(556, true, true);
                // Fires on the first update to start path following, unless the path is unset or a
                // trigger is still pending; in that case onTriggered re-arms the timer later.
                eventTimer = 1;
                setSortOffset(-23);
                break;
            case 33:
                setBox(-16, -32, 32, 32);
                maxHealth = 8;
                health = maxHealth;
                ShapeSet sheet;
                // The aim offset comes from marker 2 of frame 0 of animation 514. It is set only
                // when that frame has markers, so otherwise the earlier value stays.
                if ((sheet = world.getShapes()).countMarkers(514, 0) != 0) {
                    aimOffsetX = sheet.getMarkerX(514, 0, 2) << 16;
                    aimOffsetY = sheet.getMarkerY(514, 0, 2) << 16;
                }
                int[] variants = {516, 515, 517};
                int randomIndex = world.getEngine().randomInt(0, 2);
                sprite.setAnimation(variants[randomIndex], true, true);
                break;
            case 35:
            case 34: {
                maxHealth = 8;
                health = maxHealth;
                int animation;
                if (id == 35) {
                    setBox(-14, -45, 32, 32);
                    animation = 0;
                } else {
                    setBox(-16, -40, 32, 32);
                    animation = 551;
                }
                sprite.setAnimation(animation, true, true);
                break;
            }
            case 38:
                sprite.setAnimation(456, true, true);
                // The three kinds share this setup; the box comes from applyFrameBounds.
                applyFrameBounds(456, 0);
                setSortOffset(-999);
                break;
            case 39:
                sprite.setAnimation(456, true, true);
                applyFrameBounds(456, 0);
                setSortOffset(-999);
                break;
            case 40:
                sprite.setAnimation(456, true, true);
                applyFrameBounds(456, 0);
                setSortOffset(-999);
                break;
            case 41:
            case 51:
                setBox(-17, -16, 34, 17);
                sprite.setAnimation(386, true, true);
                break;
            case 42:
            case 43:
                setBox(-17, -16, 34, 17);
                sprite.setAnimation(389, true, true);
                break;
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                // Crates: 44 to 49 give different drops when opened in updateObject.
                setBox(-10, -10, 20, 20);
                sprite.setAnimation(24, true, true);
                break;
            case 50:
                setBox(-8, -26, 16, 26);
                sprite.setAnimation(3, false, true);
                // Only health is set, with no maxHealth. takeDamage moves the object to state 6
                // below 700, and updateObject then drains health until it explodes.
                health = 1000;
                break;
            case 70:
            case 71:
                // Kind 70 or 71 repeats the screen-height fall each time the player enters its
                // trigger area, and ends each fall with a drop.
                maxLift = ((Displayable) world.getEngine()).getHeight();
                lift = maxLift << 16;
                sprite.setAnimation(507, true, true);
                setBox(-8, -64, 16, 64);
                break;
            default:
                active = false;
                return;
        }
        active = true;
    }

    final void deactivate() {
        active = false;
    }

    /**
     * The order matters: sprite update, detach check, timer, movement, kind logic, then expiry and
     * stateTime. A firing timer returns at once, so that frame skips movement and does not advance
     * stateTime. Kinds 70 to 73 also return before the expiry check.
     */
    final void updateObject(int dt) {
        try {
            // The frame is saved before the update so that kind 31 fires only on the single update
            // that enters frame 13.
            int previousFrame = sprite.getFrame();
            sprite.update(dt);
            // Losing either attached unit while idle or firing switches to state 1, and
            // setState(1) then detaches the other unit too. Both units must be non-null here, as
            // reset makes them for these kinds.
            if ((kind == 30 || kind == 31) && (state == 0 || state == 2)
                    && (!firstUnit.isAttached() || !secondUnit.isAttached())) {
                setState(1);
            }

            // The decrement is inside the condition, so the timer is only counted while positive
            // and fires once, on the update where it crosses zero.
            if (eventTimer > 0 && (eventTimer -= dt) <= 0) {
                switch (kind) {
                    case -21:
                        // The guard type is kept on world and flips between 18 and 19, so
                        // consecutive drops alternate. Camera focus is released before this object
                        // disappears.
                        world.guardType = world.guardType == 18 ? 19 : 18;
                        world.spawnUnit(world.guardType, getX(), getY(), -1, -1).setDirection((byte) 6);
                        if (world.getFocusActor() == this) {
                            world.setFocusActor(null);
                        }

                        setVisible(false);
                        active = false;
                        return;
                    case -17:
                        sprite.setAnimation(361, true, false);
                        setVisible(true);
                        world.shake();
                        world.getEngine().vibrate();
                        world.addFlash(getX() >> 16, getY() >> 16, 1);
                        return;
                    case -6:
                    case -3:
                    case 31:
                        // For -6 and -3 the state 2 entry explodes; for kind 31 it starts a firing
                        // cycle.
                        setState(2);
                        return;
                    case -5:
                        // 26214400 is 400 << 16, so the drop starts 400 pixels up. The -5 case
                        // below then lowers it linearly.
                        maxLift = 400;
                        lift = 26214400;
                        setState(3);
                        return;
                    case 32:
                        // Each time the timer fires, kind 32 heads for the next path point.
                        // Velocity and a new timer are set so that it arrives just as the timer
                        // runs out. It does nothing while the path is -1 or a trigger is still
                        // pending.
                        if (pathId == -1 || triggerId != -1) {
                            return;
                        }

                        TileMap map = world.getLevelData().getMap(world.getMapIndex());
                        // At the last point it stops, leaves a spark with a 150-unit delay and
                        // lets the timer stay expired, so it does not fire again.
                        if (pathPoint >= map.getSegmentCount(pathId) - 1) {
                            velX = 0;
                            velY = 0;
                            int index = world.spawnActor(-17, getX(), getY());
                            Actor2 spark = world.getActor(index);
                            if (spark != null) {
                                spark.eventTimer = 150;
                                spark.setSortOffset(4);
                            }
                            sprite.setAnimation(555, true, true);
                        } else {
                            sprite.setAnimation(557, true, true);
                            ++pathPoint;
                            // The delta is taken in pixels << 8 for vectorLength and then shifted
                            // by 8 more to reach 16.16. For a 20-pixel step along x, delta[0] is
                            // 5120. If vectorLength returns 5120, steps is 1000 and velX is
                            // 1310720 / 1000 = 1310, which covers about 20 pixels in 1000 units.
                            int[] delta = new int[]{
                                map.getSegmentX(pathId, pathPoint) - map.getSegmentX(pathId, pathPoint - 1) << 8,
                                map.getSegmentY(pathId, pathPoint) - map.getSegmentY(pathId, pathPoint - 1) << 8
                            };
                            int steps;
                            if ((steps = FixedMath.vectorLength(delta)) != 0) {
                                steps = steps * 1000 / 5120;
                                delta[0] <<= 8;
                                delta[1] <<= 8;
                            } else {
                                // A zero-length segment gives no velocity and a timer of 1, so the
                                // next point is taken on the next update.
                                steps = 1;
                            }

                            velX = delta[0] / steps;
                            velY = delta[1] / steps;
                            eventTimer = steps;
                        }

                        return;
                    case 38:
                    case 39:
                    case 40:
                        // Reached after takeDamage arms a 300-unit fuse, which gives a short delay
                        // between chained explosions.
                        setState(2);
                        return;
                    case 70:
                    case 71:
                        // Resets the cool-down so that the trigger area can start another drop.
                        eventTimer = -1;
                        return;
                    default:
                        // Kinds without their own event end here, for example -22 after its drift
                        // and the pickups after their 20000-unit wait.
                        setState(5);
                        return;
                }
            }

            // Velocity is in fixed-point units per time unit, so the step grows with dt.
            setPosition(getX() + velX * dt, getY() + velY * dt);
            if (arcAngle > 0) {
                arcAngle -= arcStep * dt;
                if (arcAngle <= 0) {
                    switch (kind) {
                        default:
                            setState(2);
                            break;
                        case -20:
                            velX = 0;
                            velY = 0;
                            sprite.setAnimation(558, true, true);
                            break;
                        case -15:
                        case -14:
                        case -13:
                            break;
                        case -12:
                        case -11:
                        case -10:
                        case -9:
                        case -8:
                        case -7:
                            // Only a pickup landing from flight becomes collectable, and it then
                            // has 20000 units before the default timer branch removes it.
                            if (state == 3) {
                                eventTimer = 20000;
                                setState(0);
                            }
                            break;
                        case -6:
                            sprite.setLooping(false);
                            velX = 0;
                            velY = 0;
                            break;
                    }

                    // Lift is cleared after every landing, so paint stops drawing the shadow.
                    lift = 0;
                } else {
                    lift = FixedMath.cos(arcAngle) * maxLift;
                }
            }

            // progress is used as a 16.16 weight, with 65536 as 1.0, which blends the start and
            // landing points. The blend is recomputed from moveStartX/Y each frame and replaces
            // any velocity step from this frame.
            if (moveDuration > 0) {
                moveElapsed += dt;
                int progress = FixedMath.fraction(0, moveDuration << 16, moveElapsed << 16);
                setPosition(FixedMath.mul(moveStartX, 65536 - progress) + FixedMath.mul(landingX, progress),
                        FixedMath.mul(moveStartY, 65536 - progress) + FixedMath.mul(landingY, progress));
                // The move ends only once elapsed passes the duration, so the last blended frame
                // has progress at or past 1.0.
                if (moveElapsed > moveDuration) {
                    moveDuration = 0;
                    moveElapsed = 0;
                }
            }

            switch (kind) {
                case -21:
                    // When the fall reaches the ground it spawns a -22 and arms the 800-unit timer
                    // that brings in the guard unit.
                    if (lift > 0) {
                        lift -= dt * 3000;
                        if (lift <= 0) {
                            world.spawnActor(-22, getX(), getY());
                            lift = 0;
                            sprite.setAnimation(385, true, true);
                            eventTimer = 800;
                        }
                    }
                    break;
                case -16:
                    if (world.getPlayer().touches(this)) {
                        world.enterNest(this);
                    }
                    break;
                case -5:
                    if (state == 3) {
                        // stateTime runs from 0 to 500 in state 3. With maxLift 400 and stateTime
                        // 250, lift is (250 * 400 / 500) << 16, which is 200 pixels. At 500 or
                        // later lift is zero or below, and state 2 explodes.
                        lift = (500 - stateTime) * maxLift / 500;
                        lift <<= 16;
                        if (lift <= 0) {
                            setState(2);
                        }
                    }
                    break;
                case 30:
                case 31:
                    // State 8 is entered from outside this class. Once its one-shot animation
                    // ends, the gun goes back to state 1 with animation 535.
                    if (kind == 31 && state == 8) {
                        if (!sprite.isPlaying()) {
                            setState(1);
                            sprite.setAnimation(535, true, true);
                        }
                    } else if (kind == 31 && state == 2 && previousFrame != 13 && sprite.getFrame() == 13) {
                        int index;
                        if ((index = world.spawnActor(-5, getX(), getY())) >= 0) {
                            world.getActor(index).eventTimer = 7500;
                            world.getActor(index).startMove(landingX, landingY, 8000);
                        }
                    } else if (state == 0 && !sprite.isPlaying()) {
                        setState(2);
                    } else if (state == 2 && !sprite.isPlaying()) {
                        setState(0);
                    } else if (state == 0) {
                        int range = kind == 31 ? 120 : 100;
                        if (isNear(world.getPlayer(), range << 16)) {
                            setState(1);
                        }
                    } else if (state == 1 && kind == 31) {
                        if (world.getPlayer().touches(this)) {
                            world.mountGun(this);
                        }
                    } else if (isDying() && kind == 30 && eventTimer < 1850) {
                        sprite.setAnimation(377, false, true);
                    }
                    break;
                case 33: {
                    if (!isDead() && !isDying()) {
                        SoundPlayer sound;
                        // Plays sound 2 only if it is not already going and stateTime lies in the
                        // first 3072 units of each 4096-unit window. explode stops it.
                        if (!(sound = world.getEngine().getSound()).isStarted(2) && 3072 > stateTime % 4096) {
                            sound.play(2);
                        }
                    }

                    // While dying it changes to the death animation. Otherwise it spawns units
                    // only when the player is within 200 pixels (13107200 is 200 << 16) but not
                    // within 64 (4194304).
                    if (isDying()) {
                        if (eventTimer < 1850) {
                            sprite.setAnimation(514, true, true);
                        }
                    } else if (!isDead() && health > 0 && isNear(world.getPlayer(), 13107200)
                            && !isNear(world.getPlayer(), 4194304)) {
                        // An empty or inactive first slot is refilled when randomInt(0, 50)
                        // returns 0. Each unit spawned costs one health, so with the starting 8,
                        // spawning stops once health is no longer above zero.
                        if ((firstUnit == null || !firstUnit.isActive())
                                && world.getEngine().randomInt(0, 50) == 0) {
                            int markerX = world.getShapes().getMarkerX(514, 0, 0);
                            int markerY = world.getShapes().getMarkerY(514, 0, 0);
                            firstUnit = world.spawnUnit(4, getX() + (markerX << 16), getY() + (markerY << 16), -1, -1);
                            if (firstUnit != null) {
                                firstUnit.setTriggerId(-2);
                                firstUnit.onActivate();
                                health--;
                            }
                        }

                        // This break leaves the kind switch, which skips the second spawn for this
                        // frame but still reaches the expiry check.
                        if (secondUnit != null && secondUnit.isActive()
                                || world.getEngine().randomInt(0, 50) != 0) {
                            break;
                        }

                        int markerX = world.getShapes().getMarkerX(514, 0, 1);
                        int markerY = world.getShapes().getMarkerY(514, 0, 1);
                        secondUnit = world.spawnUnit(4, getX() + (markerX << 16), getY() + (markerY << 16), -1, -1);
                        if (secondUnit != null) {
                            secondUnit.setTriggerId(-2);
                            secondUnit.onActivate();
                            health--;
                        }
                    }
                    break;
                }
                case 34:
                    if (isDying() && eventTimer < 1850) {
                        sprite.setAnimation(552, false, true);
                    }
                    break;
                case 35:
                    if (isDying() && eventTimer < 1850) {
                        sprite.setAnimation(1, false, true);
                    }
                    break;
                case 38:
                case 39:
                case 40:
                    // The player touching it, or any non-summoner enemy whose pixel position falls
                    // inside the box, sets it off through state 2. The inner break leaves only the
                    // enemy loop.
                    if (state == 0) {
                        if (world.getPlayer().touches(this)) {
                            setState(2);
                            break;
                        }
                        ChaserUnit[] enemies = world.getEnemies();
                        for (int i = 0; i != enemies.length; i++) {
                            ChaserUnit enemy = enemies[i];
                            if (!enemy.isSummoner() && hitBy(enemy.getX() >> 16, enemy.getY() >> 16, 1, 1)) {
                                setState(2);
                                break;
                            }
                        }
                    }
                    break;
                case 41:
                case 42:
                case 43:
                case 51:
                    if (state == 0) {
                        if (world.isInMission()) {
                            // Triggers are stored as 7 shorts each, and the first four are the
                            // area passed to isAreaBusy. A triggerId of -1 gives base -7 and is
                            // skipped.
                            short[] triggers = world.getLevelData().getMap(world.getMapIndex()).getTriggers();
                            int base;
                            if ((base = getTriggerId() * 7) != -7) {
                                if (kind != 43 && kind != 51) {
                                    if (!world.isAreaBusy(triggers[base], triggers[base + 1], triggers[base + 2], triggers[base + 3])) {
                                        setState(7);
                                        world.setFocusActor(this);
                                    }
                                } else if (!world.isAreaBusy(triggers[base], triggers[base + 1], triggers[base + 2], triggers[base + 3])) {
                                    setState(7);
                                    world.setFocusActor(this);
                                }
                            }
                        }
                    } else if (state == 7) {
                        // The intro runs by stateTime. From 1000 to 3000 it shows the one-shot
                        // animation (391 for 42 and 43, 388 for 41 and 51), around 3000 it
                        // releases focus and waits in state 6, and the clamp at 3200 stops
                        // stateTime from growing.
                        if (stateTime >= 1000 && stateTime <= 3000) {
                            sprite.setAnimation(kind != 41 && kind != 51 ? 391 : 388, false, true);
                        } else if (stateTime >= 3000 && stateTime <= 3200) {
                            if (world.getFocusActor() == this) {
                                world.setFocusActor(null);
                            }

                            setState(6);
                        } else if (stateTime >= 3200) {
                            stateTime = 3200;
                        }
                    } else if (state == 1) {
                        // State 1 is set from outside this class. A landing kick opens the
                        // objective, and otherwise, once the player has left state 5, it goes back
                        // to waiting.
                        Player2 player = world.getPlayer();
                        if (player.isKickLanding()) {
                            world.getEngine().getSound().play(5);
                            setState(4);
                            sprite.setAnimation(kind != 41 && kind != 51 ? 390 : 387, false, false);
                        } else if (player.getState() != 5) {
                            // A direct assignment skips setState, so stateTime keeps running and
                            // no entry action runs.
                            state = 6;
                        }
                    } else if (state == 4 && !sprite.isPlaying()) {
                        // After the opening animation ends, the objective is cleared as a blocker,
                        // collected and finished.
                        world.removeBlocker(this);
                        world.collect(this);
                        setState(5);
                    }
                    break;
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    if (state == 1) {
                        Player2 player = world.getPlayer();
                        if (player.isKickLanding()) {
                            world.getEngine().getSound().play(5);
                            setState(4);
                            sprite.setAnimation(23, false, false);
                            // Each crate kind gives one fixed drop: 44 gives -10, 45 gives -12, 46
                            // gives -7, 47 gives -9, 48 gives -8 and 49 gives -11. The -1 guard
                            // leaves any other kind without a drop.
                            int dropType = -1;
                            switch (kind) {
                                case 44:
                                    dropType = -10;
                                    break;
                                case 45:
                                    dropType = -12;
                                    break;
                                case 46:
                                    dropType = -7;
                                    break;
                                case 47:
                                    dropType = -9;
                                    break;
                                case 48:
                                    dropType = -8;
                                    break;
                                case 49:
                                    dropType = -11;
                                    break;
                            }

                            if (dropType != -1) {
                                world.spawnDrop(dropType, getX(), getY());
                            }

                            ++world.cratesOpened;
                        } else if (player.getState() != 5) {
                            // A kick that did not land, once the player leaves state 5, makes the
                            // crate ready again with no state entry action.
                            state = 0;
                        }
                    } else if (state == 4 && !sprite.isPlaying()) {
                        setState(5);
                    }
                    break;
                case 50:
                    if (state == 6) {
                        // Health drains by dt / 4 per frame. From 699 with dt 40, that is 10 a
                        // frame, so it passes below zero after about 70 frames.
                        health -= dt >> 2;
                        if (health < 350) {
                            sprite.setAnimation(5, false, true);
                        }

                        if (health < 0) {
                            setState(2);
                        }
                    } else if (state == 2) {
                        // The short pause in state 2 comes before the blast, which uses damage
                        // kind 2 and so can set off the 38 to 40 kinds nearby.
                        if (stateTime > 300) {
                            explode(25, 1500, 48, 2);
                            setState(4);
                            sprite.setAnimation(361, true, false);
                        }
                    } else if (state == 4 && !sprite.isPlaying()) {
                        world.removeBlocker(this);
                        world.collect(this);
                        setState(5);
                    }
                    break;
                case 70:
                case 71: {
                    // The object is shown only while its animation plays.
                    setVisible(sprite.isPlaying());
                    Player2 player = world.getPlayer();
                    TileMap map = world.getLevelData().getMap(world.getMapIndex());
                    Scroller weapon = player.getWeapon();
                    short[] triggers = map.getTriggers();
                    int base = getTriggerId() * 7;
                    // Kind 70 needs a player with no weapon, a weapon whose type is not 2, or no
                    // reserve ammo; kind 71 always starts a drop.
                    boolean armed = weapon == null || weapon.type != 2 || weapon.getReserveAmmo() == 0;
                    if (kind == 71) {
                        armed = true;
                    }

                    // Here the first four trigger values are used as two corners, so width is
                    // triggers[base + 2] - triggers[base]. A new drop starts only when no
                    // cool-down is running and no fall is in progress.
                    if (armed && eventTimer <= 0 && lift <= 0
                            && player.overlapsRect(triggers[base], triggers[base + 1],
                                    triggers[base + 2] - triggers[base],
                                    triggers[base + 3] - triggers[base + 1])) {
                        maxLift = ((Displayable) world.getEngine()).getHeight();
                        lift = maxLift << 16;
                        sprite.setAnimation(507, true, true);
                    }

                    if (lift > 0) {
                        lift -= dt * 3000;
                        if (lift <= 0) {
                            world.spawnActor(-22, getX(), getY());
                            lift = 0;
                            sprite.setAnimation(23, true, false);
                            int dropType;
                            // Kind 70 always drops -8. For kind 71 a roll of 0, 1 or 2 gives -7,
                            // -8 or -9, and any other value gives -10.
                            if (kind == 70) {
                                dropType = -8;
                            } else {
                                int roll;
                                if ((roll = world.getEngine().randomInt(0, 3)) == 0) {
                                    dropType = -7;
                                } else if (roll == 1) {
                                    dropType = -8;
                                } else if (roll == 2) {
                                    dropType = -9;
                                } else {
                                    dropType = -10;
                                }
                            }

                            world.spawnDrop(dropType, getX(), getY());
                            // The 20000-unit cool-down blocks a new drop until the timer branch
                            // resets it to -1.
                            eventTimer = 20000;
                        }
                    }

                    // Kind 70 completes the objective on every frame in which its area is clear
                    // during a mission.
                    if (kind == 70 && !world.isAreaBusy(triggers[base], triggers[base + 1], triggers[base + 2], triggers[base + 3])
                            && world.isInMission()) {
                        world.completeObjective();
                    }
                    return;
                }
                case 72: {
                    // Once 11 units have been spawned, kind 72 only waits for its trigger area to
                    // clear during a mission before completing the objective.
                    if (counter >= 11) {
                        short[] triggers = world.getLevelData().getMap(world.getMapIndex()).getTriggers();
                        int base = getTriggerId() * 7;
                        if (!world.isAreaBusy(triggers[base], triggers[base + 1], triggers[base + 2], triggers[base + 3])
                                && world.isInMission()) {
                            world.completeObjective();
                        }
                        return;
                    }
                    Actor2[] actors = world.getActors();
                    for (int i = 0; i < actors.length; i++) {
                        Actor2 actor = actors[i];
                        // Each spawn point whose firstUnit is empty gets a new unit, and several
                        // can be filled in one frame until the counter reaches 11. Counter 0 to 3
                        // gives type 4, 4 and 5 give 2, 6 and 7 give 7, 8 and 9 give 9, and 10
                        // gives 10.
                        if (actor.isSpawnPoint() && counter < 11) {
                            if (actor.firstUnit == null) {
                                // Later spawns use stronger item types.
                                int unitType = 4;
                                if (counter > 9) {
                                    unitType = 10;
                                } else if (counter > 7) {
                                    unitType = 9;
                                } else if (counter > 5) {
                                    unitType = 7;
                                } else if (counter > 3) {
                                    unitType = 2;
                                }
                                actor.firstUnit = world.spawnUnit(unitType, actor.getX(), actor.getY(),
                                        actor.getPathId(), actor.getTriggerId());
                                ++counter;
                            }
                        }
                    }
                    return;
                }
                case 73:
                    if (firstUnit != null && firstUnit.isDead()) {
                        firstUnit = null;
                    }
                    return;
                default:
                    break;
            }

            // A finished dying or opening animation ends the object. Otherwise, an object whose
            // animation has stopped and which has no pending timer is hidden and deactivated.
            if (state == 4 && !sprite.isPlaying()) {
                setState(5);
            } else if (!sprite.isPlaying() && eventTimer <= 0) {
                setVisible(false);
                active = false;
            }

            // stateTime advances only on frames that reach this point.
            stateTime += dt;
        } catch (Exception ex) {
            // errors during a frame update are ignored
        }
    }

    /**
     * Only the listed kinds run their update in this path; every other kind keeps its state and
     * timers unchanged.
     */
    final void updateObjectPaused(int dt) {
        switch (kind) {
            case -22:
            case -21:
            case -20:
            case -19:
            case -18:
            case -17:
            case 30:
            case 33:
            case 34:
            case 35:
            case 41:
            case 42:
            case 43:
            case 51:
                updateObject(dt);
                break;
            default:
                break;
        }
    }

    final void paint(Graphics graphics) {
        TileMap map = world.getLevelData().getMap(world.getMapIndex());
        ShapeSet shapes = world.getShapes();
        // Screen position is the view origin plus the world pixel minus the scroll pixel. For
        // example, a view at 0, an object at pixel 300 and a scroll of 200 give screenX = 100.
        int screenX = map.getViewX() + (getX() >> 16) - (map.getScrollX() >> 16);
        int screenY = map.getViewY() + (getY() >> 16) - (map.getScrollY() >> 16);
        int scale = 8;
        int min = 2;
        switch (kind) {
            case -21:
                scale = 16;
                min = 8;
                break;
            case -20:
                if (kind == -20) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int animation = sprite.getAnimId();
                    int frame = sprite.getFrame();
                    if (shapes.countMarkers(animation, frame) != 0) {
                        offsetX = shapes.getMarkerX(animation, frame, 0);
                        offsetY = shapes.getMarkerY(animation, frame, 0);
                    }

                    // The flash sits at marker 0 of the current frame, if there is one, and is
                    // raised by lift. (getY() - lift) is shifted as a whole, because - binds
                    // tighter than >>.
                    world.addFlash((getX() >> 16) + offsetX, (getY() - lift >> 16) + offsetY, 0);
                }
                break;
            case -5:
                scale = 12;
                min = 1;
                if (state != 2) {
                    int markerSize = 0;
                    // Ring size follows move progress. For an 8000-unit move, it is 2 before 2667
                    // units, 1 before 5334 and 0 after.
                    if (moveElapsed * 3 < moveDuration) {
                        markerSize = 2;
                    } else if (moveElapsed * 3 >> 1 < moveDuration) {
                        markerSize = 1;
                    }

                    world.addTargetRings(markerSize, landingX >> 16, landingY >> 16);
                }

                // In state 0 only the target rings show, because the sprite is not drawn.
                if (state == 0) {
                    return;
                }
                break;
            case 31:
                // On the firing frame a tracer runs 120 pixels straight up (7864320 is 120 << 16).
                if (state == 2 && sprite.getFrame() == 13) {
                    world.addTracer(getX(), getY(), getX(), getY() - 7864320);
                }
                break;
        }

        // shadow shrinks while the actor is lifted
        if (lift > 0 && maxLift > 0) {
            int height = lift >> 16;
            int shadowW;
            int shadowH;
            // The shadow width is (maxLift - height) * scale / maxLift, and its height is one
            // less. For example, maxLift 400, height 100 and scale 12 give 9 by 8. Shadows shorter
            // than min are skipped, so none is drawn at full height.
            if ((shadowH = (shadowW = (maxLift - height) * scale / maxLift) - 1) >= min) {
                graphics.setColor(0);
                graphics.fillArc(screenX - (shadowW >> 1), screenY - (shadowH >> 1), shadowW, shadowH, 0, 360);
            }
        }

        // The sprite is drawn raised by the lift in pixels.
        shapes.drawSpriteAt(graphics, sprite, screenX, screenY - (lift >> 16));
    }

    final void paintTimerBar(Graphics graphics) {
        TileMap map = world.getLevelData().getMap(world.getMapIndex());
        int relX = (getX() >> 16) - (map.getScrollX() >> 16);
        int relY = (getY() >> 16) - (map.getScrollY() >> 16);
        int screenX = map.getViewX() + relX;
        int screenY = map.getViewY() + relY;
        // The width grows as eventTimer falls and is capped at 40. Because * binds before >>,
        // eventTimer 5000 gives 375 - 366 = 9, and 4500 gives 375 - 329 = 46, which is capped to
        // 40.
        int barWidth = Math.min(375 - (75 * eventTimer >> 10), 40);
        int cornerX;
        // The corner target is 40 pixels in from the right edge and 32 down.
        int barX = cornerX = ((Displayable) world.getEngine()).getWidth() - 40;
        int barY = 32;
        // the bar starts at the actor and slides to the screen corner
        if (5000 - eventTimer < 1000) {
            barX = screenX;
            barY = screenY;
        } else {
            int step;
            if ((step = 5000 - eventTimer - 1000) < 1000) {
                // With eventTimer between 3001 and 4000, step is 4000 - eventTimer. At eventTimer
                // 3500 the bar is halfway from the object to the corner, and at 3000 or below it
                // stays in the corner.
                barX = (cornerX - screenX) * step / 1000 + screenX;
                barY = (32 - screenY) * step / 1000 + screenY;
            }
        }

        graphics.setColor(12403010);
        graphics.drawRect(barX - 11, barY + 7, barWidth - 1, 11);
        graphics.setColor(0);
        graphics.fillRect(barX - 10, barY + 8, barWidth - 2, 10);
        if (barWidth >= 30) {
            GameContext hud = world.getEngine();
            // eventTimer / 1000 + 1 rounds up, so 4500 shows 5 and any value from 0 to 999 shows
            // 1. The text is drawn only once the bar is 30 wide.
            GameContext.drawBytes(graphics, GameContext.numberText(eventTimer / 1000 + 1), hud.getFont(2), barX + 15, barY + 9, 24);
        }

        if (eventTimer < 5000) {
            world.getShapes().draw(graphics, 31, barX, barY);
        }
    }

    /**
     * A call with the current state does nothing, so entry actions and the stateTime reset happen
     * only on real changes.
     */
    final void setState(int anim) {
        if (state == anim) {
            return;
        }
        switch (anim) {
            case 0:
                // A random timer between 4500 and 7500 sends the gun back into its firing cycle
                // when it fires.
                if (kind == 31) {
                    sprite.setAnimation(350, true, true);
                    eventTimer = jitter(4500, 7500);
                } else if (kind == 30) {
                    sprite.setAnimation(380, true, false);
                }
                break;
            case 1:
                // Both units must be non-null here, as reset makes them for kinds 30 and 31.
                if (kind == 30 || kind == 31) {
                    if (firstUnit.isAttached()) {
                        firstUnit.setAttached(false);
                    }

                    if (secondUnit.isAttached()) {
                        secondUnit.setAttached(false);
                    }
                }

                if (kind == 31) {
                    sprite.setAnimation(348, true, true);
                    eventTimer = -1;
                } else if (kind == 30) {
                    sprite.setAnimation(378, true, true);
                }
                break;
            case 2:
                if (kind == 31) {
                    Actor player = world.getPlayer();
                    int offsetX = world.getEngine().randomInt(-40, 40);
                    int offsetY = world.getEngine().randomInt(-40, 40);
                    // The aim point is the player's position plus up to 40 pixels each way; for
                    // example, an offset of 10 adds 655360.
                    landingX = player.getX() + (offsetX << 16);
                    landingY = player.getY() + (offsetY << 16);
                    sprite.setAnimation(349, true, false);
                    eventTimer = -1;
                } else if (kind == 30) {
                    sprite.setAnimation(379, true, false);
                } else if (kind == -3) {
                    // Each exploding kind uses its own damage and radius, and the damage kind
                    // decides what it can set off: takeDamage arms 38 to 40 only for kinds 2 and
                    // 4, and kills 30 and 33 to 35 only for kind 3.
                    explode(25, 1550, 48, 2);
                } else if (kind == -6) {
                    explode(25, 1550, 64, 3);
                    world.setHeldActorIndex(-1);
                    active = false;
                } else if (kind == -5) {
                    explode(25, 2000, 48, 4);
                } else if (kind == 38 || kind == 39 || kind == 40) {
                    explode(25, 1550, 48, 5);
                }
                break;
            case 4:
                // Strike targets are collected and scored once, on entering state 4. The 2000-unit
                // timer times their death animation.
                if (isStrikeTarget()) {
                    world.collect(this);
                    world.addScore(1);
                    eventTimer = 2000;
                }
                break;
            case 5:
                world.removeTarget(this);
                boolean playerAlive = !world.getPlayer().isDead() && !world.getPlayer().isDying();
                // Strike targets stay active and visible after they finish, and release camera
                // focus only if the player is still alive.
                if (isStrikeTarget()) {
                    if (playerAlive && world.getFocusActor() == this) {
                        world.setFocusActor(null);
                    }
                    break;
                }
                setVisible(false);
                active = false;
                break;
            case 8:
                sprite.setAnimation(536, true, false);
                eventTimer = -1;
                break;
        }

        // The new state is set only after the entry actions, so any check inside them still sees
        // the old state.
        state = anim;
        stateTime = 0;
    }

    private void explode(int minDamage, int maxDamage, int radius, int damageKind) {
        world.getEngine().getSound().stopPlayer(2);
        world.getEngine().getSound().play(6);
        world.getEngine().vibrate();
        velX = 0;
        velY = 0;
        int radiusFixed = radius << 16;
        // Precedence makes this (radius * radius) << 16; for radius 48 it is 2304 << 16.
        int radiusSquared = radius * radius << 16;
        int blastDamage = maxDamage;
        int blastKind = damageKind;
        ChaserUnit[] enemies = world.getEnemies();
        Actor2[] objects = world.getActors();
        // damage falls off with squared distance, but never below 25
        if (isNear(world.getPlayer(), radiusFixed) && !world.getEngine().invincible) {
            int dx = getX() - world.getPlayer().getX();
            int dy = getY() - world.getPlayer().getY();
            // Taking FixedMath.mul and div as 16.16 operations, a target 24 pixels away from a
            // 1550, radius-48 blast loses 1550 * 576 / 2304 = 387, so it takes 1163 damage.
            int falloff = blastDamage - FixedMath.div(FixedMath.mul(blastDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)), radiusSquared);
            int victimDamage = falloff < 25 ? 25 : falloff;
            world.getPlayer().takeDamage(victimDamage, blastKind, this);
        }

        for (int j = 0; j < enemies.length; ++j) {
            // Enemies in cover from the blast point are skipped.
            if (enemies[j].isActive() && isNear(enemies[j], radiusFixed) && !enemies[j].isInCoverFrom(getX(), getY())) {
                int dx = getX() - enemies[j].getX();
                int dy = getY() - enemies[j].getY();
                int falloff = blastDamage - FixedMath.div(FixedMath.mul(blastDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)), radiusSquared);
                int victimDamage = falloff < 25 ? 25 : falloff;
                enemies[j].takeDamage(victimDamage, blastKind, this);
            }
        }

        for (int i = 0; i < objects.length; ++i) {
            int objectType;
            // Besides the player and enemies, the blast reaches only the listed damageable object
            // kinds that are active and within the radius.
            if (objects[i].isActive()
                    && ((objectType = objects[i].getKind()) == 30 || objectType == 33 || objectType == 34 || objectType == 35
                            || objectType == 38 || objectType == 39 || objectType == 40 || objectType == 50)
                    && isNear(objects[i], radiusFixed)) {
                int dx = getX() - objects[i].getX();
                int dy = getY() - objects[i].getY();
                int falloff = blastDamage - FixedMath.div(FixedMath.mul(blastDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)), radiusSquared);
                int victimDamage = falloff < 25 ? 25 : falloff;
                objects[i].takeDamage(victimDamage, blastKind, this);
            }
        }

        sprite.setAnimation(361, true, false);
        // Damage kind 3 adds four hidden sparks around the blast. Their timers of 150, 250, 325
        // and 400 make them appear one after another.
        if (blastKind == 3) {
            int index = world.spawnActor(-17, getX() - 983040, getY() + 983040);
            Actor2 spark = world.getActor(index);
            if (spark != null) {
                spark.eventTimer = 150;
                spark.setSortOffset(4);
            }
            index = world.spawnActor(-17, getX() + 983040, getY() - 786432);
            spark = world.getActor(index);
            if (spark != null) {
                spark.eventTimer = 250;
                spark.setSortOffset(4);
            }
            index = world.spawnActor(-17, getX() + 786432, getY() + 655360);
            spark = world.getActor(index);
            if (spark != null) {
                spark.eventTimer = 325;
                spark.setSortOffset(4);
            }
            index = world.spawnActor(-17, getX() - 655360, getY() - 983040);
            spark = world.getActor(index);
            if (spark != null) {
                spark.eventTimer = 400;
                spark.setSortOffset(4);
            }
        }

        setSortOffset(4);
        world.shake();
        world.addFlash(getX() >> 16, getY() >> 16, 1);
    }

    /**
     * Only kind 50 uses the damage amount; the other kinds react to the damage kind or simply to
     * being hit.
     */
    final void takeDamage(int damage, int damageKind, Actor aggressor) {
        switch (kind) {
            case -3:
                // A -3 hit anywhere explodes at its current position.
                landingX = getX();
                landingY = getY();
                setState(2);
                return;
            case 30:
            case 33:
            case 34:
            case 35:
                // Only damage kind 3 kills these objects, and the first of them to die takes
                // camera focus if it is free.
                if (damageKind == 3) {
                    setState(4);
                    if (world.getFocusActor() == null) {
                        world.setFocusActor(this);
                        return;
                    }
                }
                break;
            case 31:
                // A hit on an idle or firing gun engages it and frees its attached units.
                if (state != 0 && state != 2) {
                    break;
                }
                setState(1);
                return;
            case 38:
            case 39:
            case 40:
                // Damage kinds 2 and 4 light a 300-unit fuse, which the timer branch turns into
                // this object's own explosion.
                if (damageKind != 2 && damageKind != 4) {
                    break;
                }
                eventTimer = 300;
                return;
            case 50:
                health -= damage;
                // A hit whose aggressor has the player's kind leaves a -1 effect at the raw
                // position fields.
                if (aggressor.getKind() == world.getPlayer().getKind()) {
                    world.spawnActor(-1, x, y);
                }

                // Falling below 700 while idle starts the burn phase that updateObject drains
                // until the explosion.
                if (state == 0 && health < 700) {
                    setState(6);
                    sprite.setAnimation(4, true, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases a waiting kind 32: clearing triggerId lets the timer branch follow the path, and
     * the timer of 1 starts it on the next update.
     */
    final void onTriggered() {
        if (getKind() == 32) {
            triggerId = -1;
            eventTimer = 1;
        }
    }

    /**
     * Sets the box from the bounds of animation 456 frame 0, and returns without changes when
     * there is no world or no shape set.
     */
    private void applyFrameBounds(int id, int index) {
        ShapeSet sheet;
        if (world == null || (sheet = world.getShapes()) == null) {
            return;
        }
        setBox(sheet.getBoundsMinX(456, 0),
                sheet.getBoundsMinY(456, 0),
                sheet.getWidth(456, 0),
                sheet.getHeight(456, 0));
    }
}
