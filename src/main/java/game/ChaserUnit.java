/*
 * Runs one computer-controlled unit as a state machine with numbered states (0 idle, 2 to 6
 * moving, 12 to 16 attacking, 17 to 22 hit and death, 24 and 25 summoning, and others). setup must
 * run before loadStats: setup creates the sprites and resets per-life fields, and loadStats fills
 * the combat stats from a shared table, picks the start state and draws the first frames. Each
 * tick, updateUnit picks a target, turns the unit and dispatches on state. Movement goes through
 * moveToward toward destinationX/Y, which comes either from the tile map's path segments or from a
 * tile route built by chooseRoute or moveToCoverPoint. setState sets the pose, flags and box for
 * the new state and, for states 13 and 5, resolves the shot itself. takeDamage applies damage and
 * knockback and moves the unit to state 17 or 21.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationPlayer;
import unnamed.ResourceManager;
import unnamed.ShapeSet;
import unnamed.TileMap;

/**
 * Positions, destinations and aim points are 16.16 fixed point (pixels << 16); tile coordinates
 * are pixels >> 4.
 */
public final class ChaserUnit extends Actor {
	// actor data
	private short frameGroup;
	// same flags as in the game data
	private short flags;
	// all distances are in pixels.
	private short attackRange;
	/**
	 * Squared for the 500 ms target scan, and shifted into 16.16 for isNear, which sets inRange.
	 */
	private short chaseRange;
	// chance to hit (in %); for a summoner, the distance under which it stops
	private short hitChance;
	/**
	 * Full damage per hit; ranged units lose part of it with distance in setState.
	 */
	private short attackPower;
	/**
	 * Bounds for jitter when attackTimer is re-armed after each shot, after an aborted aim and on
	 * entering state 25.
	 */
	private short attackDelayMin;
	private short attackDelayMax;
	/**
	 * A hit only makes the unit flinch once flinchDamage has added up to at least this value.
	 */
	private short flinchThreshold;
	/**
	 * Milliseconds spent in state 18 before the unit picks its next state.
	 */
	private short hitRecoverTime;
	// under this health a hit leaves the unit wounded (state 19)
	private short woundedHealth;
	/**
	 * Bounds for woundedTime, which is drawn when state 19 is entered.
	 */
	private short woundedMin;
	private short woundedMax;
	// chance to attack (in %)
	private short attackChance;
	/**
	 * Bounds for patrolPause, the wait at each end point of a patrol path.
	 */
	private short pauseMin;
	private short pauseMax;
	/**
	 * When wakeDelayMin is above zero, onActivate waits a jittered delay before
	 * startTriggeredAction runs.
	 */
	private short wakeDelayMin;
	private short wakeDelayMax;
	/**
	 * Bounds for idleAnimTimer, which plays the idle animation (state 7) when it runs out.
	 */
	private short idleAnimMin;
	private short idleAnimMax;
	/**
	 * Bounds for repositionTime, the period between sidesteps or moves to cover.
	 */
	private short repositionMin;
	private short repositionMax;
	// walking speed in pixels/second
	private short moveSpeed;
	/**
	 * Aiming time before the first shot of a streak; nextAimTime is used for later shots. A zero
	 * value fires at once.
	 */
	private short firstAimTime;
	private short nextAimTime;
	/**
	 * Read from outside through getAimDelay; not used inside this class.
	 */
	private short aimDelay;
	// divisor of the knockback distance
	private short knockbackDivisor;
	// shots before a reload (state 14)
	private short clipSize;
	// maximum combo count in 1 attack
	private short maxStreak;
	/**
	 * Picks the drop spawned when the unit dies after wasKnifed is set (ranks 1 to 4 only).
	 */
	private short rank;
	// unit type to summon
	private short summonKind;

	/**
	 * Counts down in milliseconds; an attack from idle needs it at or below zero.
	 */
	private short attackTimer;
	private short woundedTime;
	private short patrolPause;
	private short wakeTimer;
	private short idleAnimTimer;
	/**
	 * Reset on entering the reload state; when it reaches clipSize after a shot, state 14 follows.
	 */
	private short shotsFromClip;
	// attack streak counter
	private short streak;
	/**
	 * Set back to zero by each hit. Six misses start a burst of sidesteps, and 2 × maxStreak
	 * misses make a cover unit move to a flanking point.
	 */
	private short missCount;

	/**
	 * Each alternates on use, so hit and shot animations swap between two poses.
	 */
	private boolean altHitAnim, altShotAnim, finishedOff;

	/**
	 * Column (0 to 21) inside the unit's 22-entry row of FRAME_IDS.
	 */
	private short pose;
	private AnimationPlayer armSprite;

	// target direction
	private byte facing;
	// gunners turn in 16 steps instead of 8
	private boolean halfTurn;
	/**
	 * Milliseconds a gunner has spent turning; turnToward spends it in 250 ms steps.
	 */
	private short turnTime;
	// is the unit looking in the right direction for attack?
	private boolean aligned;
	/**
	 * alerted and armed pick the arm pose; autoTurn lets idle states turn toward a target in
	 * range.
	 */
	private boolean showArms;
	private boolean alerted, armed, autoTurn;
	/**
	 * inRange: target within chaseRange and visible. canReach: also within attackRange (and inside
	 * the firing arc for gunners and special units). attacking: a pending attack after a charge.
	 */
	private boolean inRange, canReach, attacking;
	private boolean engaged;
	/**
	 * sidestepsLeft counts queued sidesteps; lastSidestep holds the bit code of the last side
	 * taken (bit 0 radial, bit 1 reverse), or -1.
	 */
	private short sidestepsLeft, lastSidestep;
	/**
	 * Set by the knockback cast when it hits a wall; it picks the wall death pose in state 21.
	 */
	private boolean knockedIntoWall;
	// aim point
	private int aimX;
	private int aimY;
	/**
	 * Aiming progress in state 15, kept so beginAttack can resume a broken-off aim at the same
	 * point.
	 */
	private int savedTime;
	/**
	 * Where moveToward walks to, in 16.16; set to the unit's own position when it should stand
	 * still.
	 */
	private int destinationX, destinationY;
	// jump move target
	private int jumpX, jumpY;

	/**
	 * Index of the current point in the map path segment list pathId, or -1 when none.
	 */
	private short pathIndex;
	// -1 backwards, 1 forward
	private short pathStep;
	/**
	 * Damage added up since the last flinch; cleared after each hit that ends in setState.
	 */
	private short flinchDamage;
	/**
	 * Set only on entering state 14: 3000 ms for gunners, 0 for special units, otherwise the
	 * reload animation's total time.
	 */
	private short reloadTime;
	/**
	 * Counter shared by the tickBehavior branches: a 300 ms wait for guards and melee units, and
	 * an 8000 ms wait for cover units, where 0 means idle and 1 starts the count.
	 */
	private short waitCounter;
	/**
	 * repositionTimer counts up to repositionTime; thinkTimer drives the 500 ms target scan.
	 */
	private short repositionTimer, repositionTime, thinkTimer;
	/**
	 * Set when the player's kick lands during state 20; causes a rank drop on death.
	 */
	private boolean wasKnifed;
	/**
	 * Foot box relative to the unit's pixel position, used for tile collision and box casts.
	 */
	private int footBoxX;
	private int footBoxY;
	private int footBoxW;
	private int footBoxH;
	/**
	 * Marker offset for gunner sprites, applied to the hit box and aim offset.
	 */
	private int drawOffsetX, drawOffsetY;

	// tile path as x, y pairs
	private int[] path;
	/**
	 * Index of the current waypoint pair in path, or -1.
	 */
	private short pathNode;
	/**
	 * closingIn: walking straight at the player until within stop distance. followingPath: on a
	 * chosen route. stuckFlag: a fallback route was taken and the player has not moved since.
	 */
	private boolean closingIn, followingPath, stuckFlag;

	// last known player facing and position
	private int lastPlayerFacing;
	private int lastPlayerX, lastPlayerY;
	/**
	 * -1 for no target, -2 for the player, otherwise the id of another unit that
	 * world.findUnitById looks up.
	 */
	private int targetId;

	// animation index, 22 per frame group
	private static final short[] FRAME_IDS = {
			77, 77, 78, 79, 79, 85, 85, 85, 85, 85, 80, 81, 82, 83, 84, -1, -1, -1, 0, 1, 2, 16,
			26, 27, 28, 29, 29, 33, 31, 32, 32, 32, 28, 34, 34, 35, 30, 36, -1, 37, 0, 1, 2, 16,
			65, 66, 67, 68, 68, 32, 70, 32, 32, 32, 67, 71, 71, 72, 69, 73, -1, 37, 0, 1, 2, 16,
			38, 39, 40, 41, 41, 44, 43, 44, 44, 44, 40, 45, 45, 46, 42, -1, -1, -1, 0, 1, 2, 16,
			57, 58, 59, 60, 60, 63, 62, 63, 63, 63, 59, 64, 64, 35, 61, -1, -1, 37, 0, 1, 2, 16,
			47, 48, 49, 50, 50, 53, 52, 53, 53, 53, 49, 54, 54, 55, 51, -1, 56, -1, 0, 1, 2, 16,
			-1, -1, 74, 76, 76, -1, -1, 74, 74, 74, 74, 75, 75, 74, 74, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Turn the player's facing into the direction chooseRoute uses for kinds 18 and 19
	 * respectively.
	 */
	private short[] DIR_MAP_A = {7, 0, 1, 2, 5, 6, 7, 0};
	private short[] DIR_MAP_B = {1, 2, 3, 4, 3, 4, 5, 6};
	/**
	 * Tile offset pairs around the player: OFFSETS_A has 13 pairs for straight directions and
	 * OFFSETS_B 14 for diagonal ones, matching nodeCount in chooseRoute.
	 */
	private short[] OFFSETS_A = {2, 0, 2, -1, 2, 1, 1, -2, 1, 2, 0, -2, 0, 2, 1, -1, 1, 1, 1, 0, 0, -1, 0, 1, -1, 0};
	private short[] OFFSETS_B = {2, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, -1, -1, 0};

	final boolean isDead() {
		return state == 22;
	}

	final boolean isDying() {
		return state == 21;
	}

	/**
	 * A unit in state 17 counts as wounded once its health is already under woundedHealth, which
	 * keeps further hits from being treated as light hits.
	 */
	final boolean isWoundedOrDying() {
		return state == 19 || state == 17 && health < woundedHealth || isDying();
	}

	final int getAimDelay() {
		return aimDelay;
	}

	/**
	 * Zero outside state 14, so callers see a reload only while one is under way.
	 */
	final int getReloadTime() {
		return state == 14 ? reloadTime : 0;
	}

	final boolean canReachTarget() {
		return canReach;
	}

	final boolean isAttached() {
		return state == 23;
	}

	/**
	 * True while the unit is not alerted, that is, outside states 2 to 6 and the attack state 5.
	 */
	final boolean isVulnerable() {
		return !alerted;
	}

	final boolean isJumping() {
		return state == 6;
	}

	final boolean isGuardType() {
		return kind == 18 ||
				kind == 19;
	}

	/**
	 * Free patrollers: they have a path but no trigger, are not guards, and do not use cover (flag
	 * 0x100 clear).
	 */
	private boolean patrolsPath() {
		return pathId != -1 &&
				triggerId == -1 &&
				!isGuardType() &&
				(flags & 0x100) == 0;
	}

	/**
	 * Units that stand until triggered and then charge the player.
	 */
	private boolean waitsForTrigger() {
		return pathId == -1 &&
				triggerId != -1 &&
				isEnemy() &&
				!isSpecial();
	}

	/**
	 * Units that walk their path once when triggered; moveToward clears pathId and triggerId at
	 * the end.
	 */
	private boolean hasTriggeredPath() {
		return pathId != -1 && triggerId != -1;
	}

	/**
	 * Starts hidden; setup makes the unit visible unless it is a summoner.
	 */
	ChaserUnit() {
		visible = false;
	}

	/**
	 * Resets every per-life field before loadStats. Summoners start hidden in state 24. The aim
	 * point sits 25 pixels above the feet (in 16.16), and special units get a 100 × 32 box instead
	 * of 16 × 34.
	 */
	final void setup(int newKind) {
		kind = (short) newKind;
		state = isSummoner() ? 24 : 0;
		stateTime = 0;
		sprite = world.getShapes().newSprite();
		armSprite = world.getShapes().newSprite();
		aimOffsetX = 0;
		aimOffsetY = -25 << 16;
		visible = !isSummoner();
		autoTurn = true;
		attackTimer = 0;
		woundedTime = 0;
		patrolPause = 0;
		wakeTimer = 0;
		flinchDamage = 0;
		canReach = false;
		inRange = false;
		alerted = false;
		attacking = false;
		engaged = false;
		sidestepsLeft = 0;
		lastSidestep = -1;
		knockedIntoWall = false;
		facing = direction;
		drawOffsetX = 0;
		drawOffsetY = 0;
		setSortOffset(0);
		targetId = -1;
		aimX = -1 << 16;
		aimY = -1 << 16;
		pathIndex = -1;
		pathStep = 1;
		streak = 0;
		missCount = 0;
		shotsFromClip = 0;
		thinkTimer = 0;
		waitCounter = 0;
		repositionTimer = 0;
		pathNode = -1;
		path = null;
		closingIn = false;
		followingPath = false;
		stuckFlag = false;
		lastPlayerFacing = -1;
		lastPlayerX = -1;
		lastPlayerY = -1;
		aligned = true;
		turnTime = 0;
		pathId = -1;
		triggerId = -1;
		wasKnifed = false;
		if (isSpecial()) {
			setBox(-50, -32, 100, 32);
		} else {
			setBox(-8, -34, 16, 34);
		}
		footBoxX = -7;
		footBoxY = -4;
		footBoxW = 14;
		footBoxH = 10;
	}

	/**
	 * Reads the unit type's 33-entry record from stats; for example kind 7 maps to group 4 and
	 * reads entries 132 to 164. The order of the reads below is the record layout.
	 */
	final void loadStats(short[] stats) {
		int group;
		// each unit type reads one 33 entry record
		switch (kind) {
			case 3:
				group = 1;
				break;
			case 4:
			case 68:
			case 69:
				group = 2;
				break;
			case 6:
				group = 3;
				break;
			case 7:
			case 56:
			case 57:
			case 58:
			case 59:
				group = 4;
				break;
			case 8:
			case 60:
			case 61:
			case 62:
			case 63:
				group = 5;
				break;
			case 9:
			case 64:
			case 65:
			case 66:
			case 67:
				group = 6;
				break;
			case 10:
				group = 7;
				break;
			case 11:
				group = 8;
				break;
			case 12:
			case 13:
			case 14:
				group = 9;
				break;
			case 15:
			case 16:
			case 74:
			case 75:
				group = 11;
				break;
			case 17:
			case 76:
			case 77:
				group = 12;
				break;
			case 18:
			case 19:
				group = 13;
				break;
			case 20:
			case 22:
				group = 14;
				break;
			case 21:
				group = 15;
				break;
			case 23:
				group = 16;
				break;
			case 24:
				group = 17;
				break;
			case 25:
				group = 18;
				break;
			case 26:
				group = 19;
				break;
			case 27:
				group = 20;
				break;
			case 28:
				group = 21;
				break;
			case 29:
				group = 22;
				break;
			case 36:
				group = 10;
				break;
			default:
				group = 0;
				break;
		}
		int offset = group * 33;
		frameGroup = stats[offset++];
		flags = stats[offset++];
		maxHealth = stats[offset++];
		health = maxHealth;
		attackRange = stats[offset++];
		chaseRange = stats[offset++];
		hitChance = stats[offset++];
		attackPower = stats[offset++];
		attackDelayMin = stats[offset++];
		attackDelayMax = stats[offset++];
		flinchThreshold = stats[offset++];
		hitRecoverTime = stats[offset++];
		woundedHealth = stats[offset++];
		woundedMin = stats[offset++];
		woundedMax = stats[offset++];
		attackChance = stats[offset++];
		pauseMin = stats[offset++];
		pauseMax = stats[offset++];
		wakeDelayMin = stats[offset++];
		wakeDelayMax = stats[offset++];
		idleAnimMin = stats[offset++];
		idleAnimMax = stats[offset++];
		repositionMin = stats[offset++];
		repositionMax = stats[offset++];
		moveSpeed = stats[offset++];
		// The record gives a start direction, but the listed variant kinds force a fixed direction
		// of 2, 6, 0 or 4.
		short dir = stats[offset++];
		switch (kind) {
			case 52:
			case 56:
			case 60:
			case 64:
				dir = 2;
				break;
			case 53:
			case 57:
			case 61:
			case 65:
				dir = 6;
				break;
			case 54:
			case 58:
			case 62:
			case 66:
			case 68:
			case 74:
			case 76:
				dir = 0;
				break;
			case 55:
			case 59:
			case 63:
			case 67:
			case 69:
			case 75:
			case 77:
				dir = 4;
				break;
			default:
				break;
		}
		firstAimTime = stats[offset++];
		nextAimTime = stats[offset++];
		aimDelay = stats[offset++];
		knockbackDivisor = stats[offset++];
		clipSize = stats[offset++];
		maxStreak = stats[offset++];
		rank = stats[offset++];
		summonKind = stats[offset];

		// Timers start at random points in their ranges, so units of one kind do not act in step.
		idleAnimTimer = (short) jitter(idleAnimMin, idleAnimMax);
		repositionTime = (short) jitter(repositionMin, repositionMax);
		savedTime = 0;
		altHitAnim = world.getEngine().randomInt(0, 1) == 0;
		altShotAnim = world.getEngine().randomInt(0, 1) == 0;
		finishedOff = false;
		showArms = true;
		pose = 10;
		// Kind 16 on a triggered path starts hidden in state 1 until startTriggeredAction moves
		// it.
		if (kind == 16 && hasTriggeredPath()) {
			state = 1;
			autoTurn = false;
			visible = false;
		}
		if (kind == 5) {
			state = 9;
			showArms = false;
		}
		// Kinds 68 and 69 start in state 8 and wait for the player to come within 80 pixels.
		if (kind == 68 || kind == 69) {
			state = 8;
			pose = 15;
			showArms = false;
			autoTurn = false;
		}
		// start with a facing that differs, so the frames get refreshed
		facing = (byte) ((dir + 1) % 8);
		direction = facing;
		halfTurn = false;
		byte newFacing = (byte) dir;
		if (facing != newFacing) {
			halfTurn = false;
			facing = newFacing;
			updateFrame();
		}
		setDirection((byte) dir);
		updateFrame();
		if (isGunner()) {
			setSortOffset(30);
		}
		// Destination equals position, so nothing walks until a real destination is set.
		destinationX = getX();
		destinationY = getY();
		// Kind 22 summons a kind 2 unit as soon as it is loaded.
		if (kind == 22) {
			summonUnit(2);
		}
		active = true;
	}

	final void deactivate() {
		active = false;
	}

	/**
	 * Per-tick driver; delta is in milliseconds. Any exception thrown during the tick ends the
	 * tick with nothing reported.
	 */
	final void updateUnit(int delta) {
		try {
			TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
			stateTime += delta;
			if (!isSummoner()) {
				// A unit whose own position reports a non-zero blocking side dies at once.
				if (state != 21 && state != 22 && world.findBlockingSide(getX(), getY(), this) != 0) {
					setState(21);
					return;
				}
				// The attack cooldown only runs while idle, or at any time for special units.
				if (attackTimer > 0 && (state == 0 || isSpecial())) {
					attackTimer -= delta;
				}
				if (patrolPause > 0) {
					patrolPause -= delta;
				}
				if (wakeTimer > 0) {
					wakeTimer -= delta;
					// An exact zero becomes -1, so "expired" (negative) can be told apart from
					// "not running" (zero); tickBehavior acts on wakeTimer < 0.
					if (wakeTimer == 0) {
						wakeTimer = -1;
					}
				}

				Actor target = getTarget();
				// look for the nearest hostile every 500 ms
				if (thinkTimer <= 500) {
					thinkTimer += delta;
				}
				if (thinkTimer > 500 && state != 12 && state != 15) {
					thinkTimer = 0;
					boolean hadTarget = target != null;
					ChaserUnit[] enemies = world.getEnemies();
					int detectDist = chaseRange * chaseRange;
					int minDist = -1;
					int nearestId = -1;
					// Enemy units also scan the player, as one extra entry after all units with id
					// -2; allies look only at units.
					int count = enemies.length + (isEnemy() ? 1 : 0);
					for (int i = 0; i < count; i++) {
						Actor enemy;
						int enemyId;
						boolean hostile;
						if (i == enemies.length) {
							enemy = world.getPlayer();
							enemyId = -2;
							hostile = true;
						} else {
							enemy = enemies[i];
							enemyId = enemy.getId();
							hostile = enemy.isAlly() != isAlly();
						}
						if (enemy.isActive() && (enemyId == -2 || enemy.isVisible()) && !enemy.isDying() && !enemy.isDead() && hostile) {
							int distDx = getX() - enemy.getX() >> 16;
							int distDy = getY() - enemy.getY() >> 16;
							int distSq;
							// Gunners and special units only take targets inside their firing arc,
							// and special units are never chosen as targets. With chaseRange 100,
							// detectDist is 10000, so a foe 60 by 80 pixels away (distSq 10000) is
							// not chosen.
							if ((!isGunner() && !isSpecial() || isInFiringArc(enemy.getX(), enemy.getY())) && !enemy.isSpecial()
									&& (distSq = distDx * distDx + distDy * distDy) < detectDist && (minDist == -1 || distSq < minDist)) {
								minDist = distSq;
								nearestId = enemyId;
							}
						}
					}
					targetId = nearestId;
					target = getTarget();
					// In state 2, gaining or losing a target changes the arm pose, so the frames
					// are rebuilt.
					if (hadTarget != (target != null) && state == 2) {
						updateFrame();
					}
				}
				if (target == null) {
					inRange = false;
					canReach = false;
					armed = alerted;
				} else {
					inRange = isNear(target, chaseRange << 16) && canSee(target);
					if (inRange && (!isGunner() && !isSpecial() || isInFiringArc(target.getX(), target.getY()))) {
						canReach = isNear(target, attackRange << 16);
					} else {
						canReach = false;
					}
					// Arms are raised only when alerted and on a route, or for guards.
					armed = alerted && (followingPath || isGuardType());
				}
				// Jumping units face the landing point. Idle states turn to a target in range only
				// with autoTurn. In moving states a target in range is faced and faceToward gets
				// the destination, except in state 2; otherwise the unit turns toward its
				// destination.
				if (state == 6) {
					turnToward(jumpX, jumpY);
					setDirection(facing);
				} else if (state != 2 && state != 3 && state != 4 && state != 5) {
					if (autoTurn && inRange) {
						faceEntity(target);
						setDirection(facing);
					}
				} else if (inRange && state != 2) {
					faceEntity(target);
					faceToward(destinationX, destinationY);
				} else {
					turnToward(destinationX, destinationY);
					setDirection(facing);
				}

				sprite.update(delta);
				if (showArms) {
					armSprite.update(delta);
				}
			}

			// Special units return early from the moving states in the switch, so their walking
			// happens here.
			if (isSpecial() && !isDying() && !isDead() && (destinationX != getX() || destinationY != getY())) {
				moveToward(delta);
			}

			// A gunner leaves its gun and becomes a walking unit when the player is within 64
			// pixels and the gunner has no cover from the player.
			if (isGunner()) {
				Actor player = world.getPlayer();
				if (isNear(player, 64 << 16) && !hasCoverFrom(player.getX(), player.getY())) {
					leaveGun();
					return;
				}
			}

			switch (state) {
				case 0: {
					Actor target = getTarget();
					// A pending attack (set in state 4) or a triggered path in progress is
					// resolved first.
					if (attacking || hasTriggeredPath() && pathIndex != -1) {
						// Units without a path, and path units facing a target that is not the
						// player or is a player out of cover with no alarm raised, carry out the
						// pending attack. Otherwise they go back to their path.
						if (!patrolsPath() && !hasTriggeredPath() || target != null && (target.getKind() != 1 || !target.isInCoverFrom(getX(), getY()) && !world.isAlarmRaised())) {
							if (attacking) {
								if (canReach) {
									beginAttack();
								} else {
									sidestep();
								}
								attacking = false;
								return;
							}
						} else {
							// walk to the nearest path point that is not too close
							int segments = tileMap.getSegmentCount(pathId);
							int bestDist = -1;
							int selected = -1;
							for (int i = 0; i < segments; i++) {
								int dx = (getX() >> 16) - tileMap.getSegmentX(pathId, i);
								int dy = (getY() >> 16) - tileMap.getSegmentY(pathId, i);
								int distSq = dx * dx + dy * dy;
								if ((bestDist == -1 || distSq < bestDist) && distSq > 225) {
									bestDist = distSq;
									selected = i;
								}
							}
							if (selected != -1) {
								selectPathNode(selected);
								setState(3);
								attacking = false;
								return;
							}
						}
					}
					// tickBehavior returns true when it changed state. Otherwise idle falls back,
					// in order, to patrolling, attacking when the cooldown is over, and the idle
					// animation.
					if (!tickBehavior(delta, true)) {
						if (patrolsPath() && patrolPause <= 0 && (target == null || !isNear(target, 80 << 16))) {
							// Patrols turn around at the ends: with 4 points, reaching index 3
							// sets the step to -1 so index 2 is next.
							if (pathIndex == 0) {
								pathStep = 1;
							} else if (pathIndex == tileMap.getSegmentCount(pathId) - 1) {
								pathStep = -1;
							}
							selectPathNode(pathIndex + pathStep);
							setState(2);
							return;
						}
						if (canReach && attackTimer <= 0) {
							beginAttack();
							return;
						}
						if (!isGunner() && !isSpecial()) {
							if (idleAnimTimer > 0) {
								idleAnimTimer -= delta;
								// Same zero-to-minus-one rule as wakeTimer.
								if (idleAnimTimer == 0) {
									idleAnimTimer = -1;
								}
							}
							// The idle animation only plays with no target in range, and the timer
							// is re-drawn first.
							if (!inRange && idleAnimTimer < 0) {
								idleAnimTimer = (short) jitter(idleAnimMin, idleAnimMax);
								setState(7);
								return;
							}
							return;
						}
					}
					return;
				}
				case 1:
					tickBehavior(delta, true);
					return;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// Special units do not walk here (see above); in moving states they only start
					// attacks.
					if (isSpecial()) {
						if (canReach && attackTimer <= 0) {
							beginAttack();
							return;
						}
						return;
					}
					moveToward(delta);
					return;
				case 7:
					// The idle animation ends when it finishes, or after 800 ms if a target can be
					// reached.
					if (!tickBehavior(delta, true) && (!sprite.isPlaying() || canReach && stateTime > 800)) {
						setState(0);
						return;
					}
					return;
				case 8:
					if (isNear(world.getPlayer(), 80 << 16)) {
						setState(0);
						return;
					}
					return;
				// State 9 wakes into state 10 when the player is within 80 pixels, and state 10
				// returns to idle after 250 ms.
				case 9:
					if (isNear(world.getPlayer(), 80 << 16)) {
						setState(10);
						return;
					}
					return;
				case 10:
					if (stateTime >= 250) {
						setState(0);
						return;
					}
					return;
				case 11:
				// State 11 runs in updateUnitPaused; 22 and 23 do nothing here.
				case 22:
				case 23:
					return;
				// Aiming for units without the 0x2 flag. A gunner builds up turnTime only while it
				// has a target and is not aligned, and turnToward spends it.
				case 12: {
					boolean hasTarget = getTarget() != null;
					if (isGunner()) {
						if (hasTarget && !aligned) {
							turnTime += delta;
						} else {
							turnTime = 0;
						}
					}
					// The first shot of a streak waits firstAimTime; later shots wait nextAimTime.
					// Losing the target at any time returns to idle.
					short delay = streak == 0 ? firstAimTime : nextAimTime;
					if (stateTime > delay) {
						if (hasTarget) {
							setState(13);
							return;
						}
						setState(0);
						return;
					}
					if (hasTarget) {
						aimAtTarget();
						return;
					}
					setState(0);
					return;
				}
				// After the shot animation: reload when the clip is empty, chain another shot
				// while the streak is below maxStreak and the target is reachable, or else go back
				// to normal behavior. While it plays, tickBehavior only updates counters.
				case 13:
					if (!sprite.isPlaying()) {
						if (shotsFromClip >= clipSize) {
							setState(14);
							return;
						}
						if (streak < maxStreak && canReach) {
							beginAttack();
							return;
						}
						if (!tickBehavior(delta, true)) {
							setState(0);
							return;
						}
						return;
					}
					tickBehavior(delta, false);
					return;
				case 14:
					if (stateTime >= reloadTime) {
						if (!tickBehavior(delta, true)) {
							setState(0);
							return;
						}
						return;
					}
					tickBehavior(delta, false);
					return;
				// State 15 aims with a drawn reticle; state 16 retracts it for 500 ms after an
				// aborted aim. prevTime is the previous tick's progress, and savedTime keeps the
				// progress between entries.
				case 15:
				case 16: {
					short delay = streak == 0 ? firstAimTime : nextAimTime;
					int mid = delay * 3 / 4;
					int prevTime = savedTime;
					int half = delay >> 1;
					if (state == 15) {
						savedTime = stateTime;
						Actor target;
						if ((target = getTarget()) == null) {
							savedTime = 0;
							setState(0);
							return;
						}
						// The aim is aborted when the target cannot be reached, or when it takes
						// cover after half the delay has passed; the cooldown is re-armed before
						// retracting.
						if (!canReach || prevTime > half && target.isInCoverFrom(getX(), getY())) {
							attackTimer = (short) jitter(attackDelayMin, attackDelayMax);
							setState(16);
							return;
						}
						aimAtTarget();
						if (stateTime > delay) {
							savedTime = 0;
							setState(13);
							return;
						}
					} else if (stateTime > 500) {
						savedTime = 0;
						setState(0);
						return;
					}
					int length;
					int angle;
					// In the first three quarters the reticle length grows from 4 to 24 and the
					// angle sweeps. In the last quarter it shrinks back toward 12 at a fixed
					// angle. With delay 800 (mid 600), prevTime 300 gives length 14 and prevTime
					// 700 gives 24 - 12 × 100 / 200 = 18.
					if (prevTime < mid) {
						if (state == 15) {
							int posX = getX() + getAimOffsetX();
							int posY = getY() + getAimOffsetY();
							int dx = aimX - posX;
							int dy = aimY - posY;
							// The offset from the unit's aim origin to the aim point is scaled by
							// FixedMath.smoothstep of stateTime over the first mid milliseconds.
							int eased = unnamed.FixedMath.smoothstep(0, mid, stateTime);
							aimX = posX + unnamed.FixedMath.mul(dx, eased);
							aimY = posY + unnamed.FixedMath.mul(dy, eased);
						}
						length = 4 + prevTime * 20 / mid;
						angle = -(prevTime * 205887 / mid);
					} else {
						length = 24 - 12 * (prevTime - mid) / (delay - mid);
						angle = 205887;
					}
					// While retracting, the length is negated and moves toward 35, and the angle
					// shrinks to zero over the 500 ms.
					if (state == 16) {
						length = -(length + (35 - length) * stateTime / 500);
						angle -= angle * stateTime / 500;
					}
					world.addAimReticle(length, angle, aimX >> 16, aimY >> 16);
					return;
				}
				// States 17 and 19 leave the switch with break and reach the animation check after
				// it.
				case 17:
					break;
				// After hitRecoverTime the unit tries, in order: a pending charge on the player,
				// the wounded state, flag 0x20 units returning to idle (with a cooldown if the
				// target is behind cover), and flag 0x100 units resuming their walk.
				case 18:
					if (stateTime >= hitRecoverTime) {
						if (attacking && targetId == -2) {
							engage();
							return;
						}
						if (health < woundedHealth) {
							setState(19);
							return;
						}
						if ((flags & 0x20) != 0) {
							Actor target;
							if ((target = getTarget()) != null && isInCoverFrom(target.getX(), target.getY())) {
								attackTimer = (short) jitter(attackDelayMin, attackDelayMax);
							}
							setState(0);
							return;
						}
						if ((flags & 0x100) != 0 && (destinationX != x || destinationY != y)) {
							setState(2);
							return;
						}
						setState(0);
						return;
					}
					return;
				case 19:
					if (stateTime > woundedTime) {
						// After the wounded time the unit may charge back at the player, with
						// attackChance percent odds.
						if (canReach && world.getEngine().randomInt(0, 99) < attackChance && targetId == -2) {
							engage();
							break;
						}
						setState(0);
					}
					break;
				// While the player kicks: a landing kick kills the unit with wasKnifed set. If the
				// kick stops, state 19 starts with stateTime already at woundedTime, so it ends on
				// the next tick.
				case 20: {
					Player2 player;
					if ((player = world.getPlayer()).isKickLanding()) {
						wasKnifed = true;
						setState(21);
						return;
					}
					if (!player.isKicking()) {
						setState(19);
						stateTime = woundedTime;
						return;
					}
					return;
				}
				case 21:
					if (!sprite.isPlaying()) {
						setState(22);
						return;
					}
					return;
				// A dormant summoner with no trigger wakes when the player comes within
				// attackRange; kind 22 never wakes here.
				case 24:
					if (triggerId == -1 && isNear(world.getPlayer(), attackRange << 16) && kind != 22) {
						setState(25);
					}
					return;
				// Summons only when alive, when its last summoned unit is gone, and when the
				// player is farther than hitChance pixels. Health counts the summons left, and -1
				// means no limit, so health 3 gives three summons and then state 22.
				case 25: {
					if (triggerId == -1 && !isNear(world.getPlayer(), attackRange << 16)) {
						setState(24);
						return;
					}
					Actor target = getTarget();
					if (health != -1 && health <= 0 || target != null && target.isActive() || isNear(world.getPlayer(), hitChance << 16)) {
						return;
					}
					if (attackTimer <= 0) {
						attackTimer = (short) jitter(attackDelayMin, attackDelayMax);
						summonUnit(summonKind);
						if (health != -1) {
							health--;
						}
						if (health == 0) {
							setState(22);
							return;
						}
						return;
					}
					attackTimer -= delta;
					return;
				}
				default:
					return;
			}
			// Reached from states 17 and 19: when the animation ends, a unit with no health left
			// dies, and any other unit recovers in state 18.
			if (!sprite.isPlaying()) {
				if (health <= 0) {
					setState(21);
					return;
				}
				setState(18);
				return;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only state 11 does anything while paused. When its animation ends, each active kind 22 unit
	 * without a target summons one kind picked at random from the list, and the hold is released.
	 */
	final void updateUnitPaused(int delta) {
		if (state == 11) {
			sprite.update(delta);
			if (showArms) {
				armSprite.update(delta);
			}
			if (!sprite.isPlaying()) {
				// give every idle summoner a random unit to summon
				int[] kinds = {2, 2, 3, 3, 7, 9};
				ChaserUnit[] enemies = world.getEnemies();
				for (int i = 0; i < enemies.length; i++) {
					ChaserUnit unit;
					if ((unit = enemies[i]).isActive() && unit.getKind() == 22 && unit.getTarget() == null) {
						unit.summonUnit(kinds[world.getEngine().randomInt(0, 5)]);
					}
				}
				world.setHoldingUnit(null);
				setState(0);
			}
		}
	}

	// walk until the destination is reached
	private void moveToward(int delta) {
		TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
		Actor target = getTarget();
		// A path walker in state 2 that sees the player in range engages instead of walking on,
		// unless it can already reach the player between 40 and 80 pixels away.
		if (!hasTriggeredPath() && !patrolsPath() || state != 2 || !inRange || target == null || target.getKind() != 1
				|| canReach && isNear(target, 80 << 16) && !isNear(target, 40 << 16)) {
			// A charge (state 4) turns into an attack on the move (state 5) after 200 ms once the
			// target is reachable.
			if (state == 4 && stateTime > 200 && canReach) {
				setState(5);
			} else if (state == 6 && sprite.getFrame() > 0) {
				setSortOffset(30);
			}
			int stopDistance = isEnemy() ? 48 : 16;
			// closingIn stops 47 pixels from the player for enemies and 15 for allies, because the
			// subtraction binds before the shift.
			if (closingIn && isNear(world.getPlayer(), stopDistance - 1 << 16)) {
				closingIn = false;
				destinationX = getX();
				destinationY = getY();
			}
			int targetWorldX, targetWorldY;
			if (state == 6) {
				targetWorldX = jumpX;
				targetWorldY = jumpY;
			} else {
				targetWorldX = destinationX;
				targetWorldY = destinationY;
			}
			boolean done = false;
			boolean block = false;
			// The deltas are cut to 8 fractional bits so the hypot result fits; a dist of 256 or
			// less means within one pixel, and the unit snaps onto the target.
			int deltaX = targetWorldX - getX() >> 8;
			int deltaY = targetWorldY - getY() >> 8;
			int dist;
			int newX;
			int newY;
			if ((dist = unnamed.FixedMath.hypot(deltaX, deltaY)) <= 256) {
				newX = targetWorldX;
				newY = targetWorldY;
				done = true;
			} else {
				int dirX = unnamed.FixedMath.div(deltaX << 8, dist << 8);
				int dirY = unnamed.FixedMath.div(deltaY << 8, dist << 8);
				// The jump covers (18 + footBoxW) pixels, 32 with the default foot box.
				int jumpLength = 18 + footBoxW << 16;
				int baseSpeed = moveSpeed;
				if (state == 6) {
					if (sprite.getFrame() <= 0 && dirX == 0) {
						return;
					}
					// The jump speed makes the jump last 400 ms when dirX is zero and 550 ms
					// otherwise: 1000 × 32 / 550 gives 58 pixels per second.
					baseSpeed = 1000 * (jumpLength >> 16) / (dirX == 0 ? 400 : 550);
				}
				// 65536000 is 1000 in 16.16, which turns direction × milliseconds × pixels per
				// second into a 16.16 step. At speed 60 and delta 50 along one axis, the step is 3
				// pixels.
				int dx = unnamed.FixedMath.div(dirX * delta * baseSpeed, 65536000);
				int dy = unnamed.FixedMath.div(dirY * delta * baseSpeed, 65536000);
				int prevPosX = getX();
				int prevPosY = getY();
				newX = prevPosX + dx;
				newY = prevPosY + dy;
				if (world.findBlockingSide(newX, newY, this) != 0) {
					newX = prevPosX;
					newY = prevPosY;
					done = true;
					block = true;
				}
				// Overshooting the target on either axis is clamped onto it, so the unit never
				// walks past.
				if (dirX < 0 && newX < targetWorldX || dirX > 0 && newX > targetWorldX) {
					newX = targetWorldX;
				}
				if (dirY < 0 && newY < targetWorldY || dirY > 0 && newY > targetWorldY) {
					newY = targetWorldY;
				}
				if (newX == targetWorldX && newY == targetWorldY) {
					done = true;
				}
				// A step whose foot box touches tile flag 1 is blocked; units with flag 0x80 first
				// try to jump over it.
				if (!done && !block && state != 6 && tileMap.touchesFlags((newX >> 16) + footBoxX, (newY >> 16) + footBoxY, footBoxW, footBoxH, 1)) {
					if ((flags & 0x80) != 0) {
						// try to jump over the obstacle, first along the main axis
						boolean alongX = Math.abs(dirX) > Math.abs(dirY);
						// The first try is along the larger axis of movement, the second along the
						// other axis.
						for (int i = 0; i < 2; i++) {
							int landX;
							int landY;
							if (alongX) {
								landX = newX + jumpLength * (dirX < 0 ? -1 : 1);
								landY = newY;
							} else {
								landX = newX;
								landY = newY + jumpLength * (dirY < 0 ? -1 : 1);
							}
							alongX = !alongX;
							// A jump needs a free landing box, flag 26 under the current foot box,
							// and an unblocked line to the landing point.
							if (!tileMap.touchesFlags((landX >> 16) + footBoxX, (landY >> 16) + footBoxY, footBoxW, footBoxH, 1)
									&& tileMap.touchesFlags((newX >> 16) + footBoxX, (newY >> 16) + footBoxY, footBoxW, footBoxH, 26)
									&& !world.isLineBlocked(newX, newY, landX, landY, null)) {
								jumpX = landX;
								jumpY = landY;
								setState(6);
								setPosition(newX, newY);
								return;
							}
						}
					}
					newX = prevPosX;
					newY = prevPosY;
					done = true;
					block = true;
				}
			}
			setPosition(newX, newY);
			knockedIntoWall = false;
			// On arrival or when blocked: a jump goes back to walking or charging, a route moves
			// to its next waypoint, and a segment path moves to its next point.
			if (done || block) {
				if (state == 6) {
					setSortOffset(0);
					if (attacking && target != null && targetId == -2) {
						engage();
						return;
					}
					setState(2);
					return;
				}
				if (pathNode != -1) {
					int len = path.length >> 1;
					if (!block && pathNode < len - 1) {
						// Guards plan again at every waypoint, so their routes follow the player's
						// moves.
						if (isGuardType()) {
							chooseRoute();
							return;
						}
						selectWaypoint(pathNode + 1);
						return;
					}
					pathNode = -1;
					path = null;
					if ((flags & 0x100) != 0) {
						// At the end of a route, a cover unit attacks if it can, always when it
						// was not on a cover route and with 25% odds when it was. Otherwise it
						// heads for cover, or idles if already next to cover.
						if (streak < maxStreak && canReach && (!followingPath || world.getEngine().randomInt(0, 99) < 25)) {
							beginAttack();
							return;
						}
						if (!isNextToCover()) {
							moveToCoverPoint(false);
							return;
						}
						setState(0);
						return;
					}
					setState(0);
					return;
				}
				if (pathIndex != -1 && !attacking) {
					// A triggered path goes on in its current direction until its last point, then
					// pathId and triggerId are cleared so the unit behaves as an untriggered unit.
					if (hasTriggeredPath() && (pathStep > 0 && pathIndex < tileMap.getSegmentCount(pathId) - 1 || pathStep < 0 && pathIndex > 0)) {
						selectPathNode(pathIndex + pathStep);
						return;
					}
					if (hasTriggeredPath()) {
						pathId = -1;
						triggerId = -1;
						pathIndex = -1;
					} else if (patrolsPath()) {
						patrolPause = (short) jitter(pauseMin, pauseMax);
					}
					setState(0);
					return;
				}
				// A triggered walker that gets blocked drops its path but keeps its current state.
				if (hasTriggeredPath() && block) {
					pathId = -1;
					triggerId = -1;
					pathIndex = -1;
					return;
				}
				setState(0);
			}
			return;
		}
		engage();
	}

	/**
	 * Nothing is drawn in state 23. Fixed frame 554 is drawn first for ordinary walking units,
	 * then the arms, then the body on top.
	 */
	final void paint(Graphics g) {
		if (state == 23) {
			return;
		}
		TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
		int scrollX = tileMap.getScrollX() >> 16;
		int scrollY = tileMap.getScrollY() >> 16;
		int screenX = (getX() >> 16) - scrollX + tileMap.getViewX();
		int screenY = (getY() >> 16) - scrollY + tileMap.getViewY();
		ShapeSet shapeSet = world.getShapes();
		if (!isDying() && state != 6 && !isGunner() && !isSpecial()) {
			shapeSet.drawFrame(g, 554, 0, screenX, screenY);
		}
		if (showArms) {
			shapeSet.drawSpriteAt(g, armSprite, screenX, screenY);
		}
		shapeSet.drawSpriteAt(g, sprite, screenX, screenY);
	}

	/**
	 * Looks up the animation id for the current pose: the row is frameGroup × 22, and the column
	 * is pose (12 replaces 11 when armed). With frameGroup 2 and pose 10 that is entry 54, id 67,
	 * which ResourceManager.readTable turns into an animation for the current facing.
	 */
	private void updateFrame() {
		if (isSummoner()) {
			return;
		}
		int group = frameGroup * 22;
		short frameId;
		// Gunners use fixed ids 22 to 25, with the odd id for half steps. Their draw offset comes
		// from the first marker of the gun animation and shifts the hit box and aim point.
		if (isGunner()) {
			showArms = false;
			switch (state) {
				case 13:
					if (altShotAnim) {
						frameId = halfTurn ? (short) 25 : (short) 24;
						break;
					}
					frameId = halfTurn ? (short) 25 : (short) 24;
					break;
				default:
					frameId = halfTurn ? (short) 23 : (short) 22;
					break;
			}
			short gunAnim = ResourceManager.readTable(halfTurn ? 23 : 22, facing);
			ShapeSet shapes;
			if ((shapes = world.getShapes()).countMarkers(gunAnim, 0) != 0) {
				drawOffsetX = shapes.getMarkerX(gunAnim, 0, 0);
				drawOffsetY = shapes.getMarkerY(gunAnim, 0, 0);
			} else {
				drawOffsetX = 0;
				drawOffsetY = 0;
			}
			setBox(-8 + drawOffsetX, -34 + drawOffsetY, 16, 34);
			aimOffsetX = 0 + drawOffsetX;
			aimOffsetY = (-25 << 16) + drawOffsetY;
		} else if (isSpecial()) {
			showArms = false;
			frameId = FRAME_IDS[group + pose];
		} else if (pose == 11 && armed) {
			frameId = FRAME_IDS[group + 12];
		} else {
			frameId = FRAME_IDS[group + pose];
		}
		// body frame first, then the arm frame
		short bodyAnim = ResourceManager.readTable(frameId, facing);
		// States 1, 18, 22 and 23 keep the current animation. The states listed next start the
		// body animation with different flags from the default.
		switch (state) {
			case 1:
			case 18:
			case 22:
			case 23:
				break;
			case 5:
			case 6:
			case 7:
			case 11:
			case 13:
			case 14:
			case 17:
			case 20:
			case 21:
				sprite.setAnimation(bodyAnim, true, false);
				break;
			case 9:
				sprite.setAnimation(54, true, true);
				break;
			default:
				sprite.setAnimation(bodyAnim, false, true);
				break;
		}
		if (showArms) {
			// When the body faces 3 to 5 steps away from the walking direction, the arm sprite is
			// drawn for the opposite direction and reversed. Direction 0 with facing 4 gives arm
			// direction 4, reversed.
			int absDelta = Math.abs(direction - facing);
			int armDirection = direction;
			if (absDelta >= 3 && absDelta <= 5) {
				armDirection = (armDirection + 4) % 8;
				armSprite.setReversed(true);
			} else {
				armSprite.setReversed(false);
			}
			int armPose;
			// Arm pose 18 when calm, 19 when alerted, 20 when alerted and armed, and 21 in the
			// cover pose or for gunners.
			if (pose != 13 && !isGunner()) {
				if (alerted) {
					if (armed) {
						armPose = 20;
					} else {
						armPose = 19;
					}
				} else {
					armPose = 18;
				}
			} else {
				armPose = 21;
			}
			short armCode = ResourceManager.readTable(FRAME_IDS[group + armPose], armDirection);
			armSprite.setAnimation(armCode, false, true);
		}
	}

	/**
	 * Ordinary units only take orders while idle or in state 9. Flag 0x20 units can also act while
	 * hit or recovering, and gunners and special units can act at any time.
	 */
	final boolean canAct() {
		return state == 0 ||
				state == 9 ||
				isGunner() ||
				isSpecial() ||
				(flags & 0x20) != 0
						&& (state == 17 || state == 18);
	}

	/**
	 * Frames are only rebuilt when the direction really changes.
	 */
	final void setDirection(byte dir) {
		if (direction == dir) {
			return;
		}
		direction = dir;
		updateFrame();
	}

	private void turnToward(int wx, int wy) {
		int angle;
		// A negative atan2 result gets a full turn added so the sector division below works on
		// non-negative angles.
		if ((angle = unnamed.FixedMath.atan2(wy - getY(), wx - getX())) < 0) {
			angle += 411775;
		}
		int sector;
		if (!isGunner() && !isSpecial()) {
			// Adding half a sector width before dividing rounds to the nearest sector: 8 sectors
			// of 51472, or 16 of 25736.
			sector = unnamed.FixedMath.div(angle + 25736, 51472);
		} else {
			// 16 directions; the lowest bit selects the half step
			sector = unnamed.FixedMath.div(angle + 12868, 25736);
		}
		boolean half = false;
		if (isGunner() || isSpecial()) {
			// For 16 sectors the low bit marks the half step and the rest is the 8-way facing.
			half = (sector & 0x10000) != 0;
			sector >>= 1;
		}
		byte wantedFacing = (byte) ((sector >> 16) & 7);
		if (wantedFacing == facing && half == halfTurn) {
			aligned = true;
			return;
		}
		if (isGunner()) {
			aligned = false;
			// Gunners turn one sixteenth per 250 ms of turnTime, taking the shorter way round.
			// From step 2 toward step 14 the gap is 12, more than 8, so the turn is -1 and the new
			// step is 1.
			if (turnTime > 250) {
				turnTime -= 250;
				int currentStep = (facing << 1) + (halfTurn ? 1 : 0);
				int wantedStep = (wantedFacing << 1) + (half ? 1 : 0);
				int turn;
				if (wantedStep < currentStep) {
					if (currentStep - wantedStep > 8) {
						turn = 1;
					} else {
						turn = -1;
					}
				} else if (wantedStep - currentStep <= 8) {
					turn = 1;
				} else {
					turn = -1;
				}
				int newStep = (currentStep + 16 + turn) % 16;
				facing = (byte) (newStep >> 1);
				halfTurn = (newStep & 1) == 1;
				aligned = facing == wantedFacing && halfTurn == half;
			}
		} else {
			// Other units snap straight to the wanted facing.
			facing = wantedFacing;
			halfTurn = half;
		}
		updateFrame();
	}

	private void faceEntity(Actor actor) {
		if (actor != null && actor.isActive()) {
			turnToward(actor.getX(), actor.getY());
		}
	}

	final void setState(int newState) {
		// Re-entering the same state does nothing, except for 17 and 13 so that repeated hits and
		// shots restart them.
		if (state == newState && newState != 17 && newState != 13) {
			return;
		}
		if (state == 1) {
			visible = true;
		}
		// These three flags are reset before the per-state setup; a state not listed returns after
		// this reset without changing state.
		showArms = true;
		alerted = false;
		autoTurn = true;
		switch (newState) {
			case 0:
				// Next to cover the unit crouches (pose 13), showing arms only for allies, and the
				// streak starts over.
				if (isNextToCover()) {
					showArms = isAlly();
					pose = 13;
				} else {
					pose = 10;
				}
				streak = 0;
				break;
			case 2:
			case 3:
				alerted = true;
				pose = 11;
				break;
			case 4:
				alerted = true;
				attacking = true;
				pose = 11;
				break;
			case 5:
				alerted = true;
				pose = altShotAnim ? (short) 3 : (short) 4;
				altShotAnim = !altShotAnim;
				// A shot on the move always targets the player.
				targetId = -2;
				aimAtTarget();
				break;
			case 6:
				autoTurn = false;
				alerted = true;
				showArms = false;
				pose = 17;
				break;
			case 7:
			case 8:
				alerted = false;
				showArms = false;
				pose = 15;
				break;
			case 9:
			case 20:
				break;
			case 10:
				autoTurn = false;
				alerted = false;
				showArms = false;
				pose = 13;
				// State 10 forces direction 0 without a frame refresh through setDirection;
				// updateFrame below runs anyway.
				direction = 0;
				break;
			case 11:
				autoTurn = false;
				alerted = false;
				showArms = false;
				pose = 16;
				break;
			case 12:
			case 15:
			case 16:
				autoTurn = false;
				pose = 2;
				break;
			case 13:
				autoTurn = false;
				pose = altShotAnim ? (short) 3 : (short) 4;
				altShotAnim = !altShotAnim;
				break;
			case 14:
				shotsFromClip = 0;
				streak = 0;
				autoTurn = false;
				showArms = !isGunner() && !isSpecial();
				pose = 14;
				break;
			case 17:
				autoTurn = false;
				showArms = false;
				// A finishing blow uses pose 5 for both the hit and the death.
				if (finishedOff) {
					pose = 5;
					break;
				}
				pose = altHitAnim ? (short) 0 : (short) 1;
				altHitAnim = !altHitAnim;
				break;
			case 18:
				autoTurn = false;
				showArms = false;
				break;
			case 19:
				autoTurn = false;
				showArms = false;
				pose = 6;
				woundedTime = (short) jitter(woundedMin, woundedMax);
				break;
			case 21:
				autoTurn = false;
				showArms = false;
				// Health -1 marks the unit as dying, so later damage in takeDamage is ignored.
				health = -1;
				if (finishedOff) {
					pose = 5;
				} else if (knockedIntoWall) {
					pose = 7;
				} else {
					switch (world.getEngine().randomInt(0, 2)) {
						case 1:
							pose = 8;
							break;
						case 2:
							pose = 9;
							break;
						default:
							pose = 7;
							break;
					}
				}
				// A unit killed while wasKnifed is set drops a kind picked by rank, -7 to -10 for
				// ranks 1 to 4.
				if (wasKnifed) {
					int dropKind = -1;
					switch (rank) {
						case 1:
							dropKind = -7;
							break;
						case 2:
							dropKind = -8;
							break;
						case 3:
							dropKind = -9;
							break;
						case 4:
							dropKind = -10;
							break;
						default:
							break;
					}
					if (dropKind != -1) {
						world.spawnDrop(dropKind, getX(), getY());
					}
				}
				break;
			case 22:
				// A dying special unit is replaced by a blocking actor of the same box with
				// animation 394.
				if (isSpecial()) {
					world.removeBlocker(this);
					world.removeTarget(this);
					int slot;
					if ((slot = world.spawnActor(0, getX(), getY())) != -1) {
						Actor wreck = world.getActor(slot);
						wreck.getSprite().setAnimation(394, true, true);
						wreck.setBox(getBoxX(), getBoxY(), getBoxW(), getBoxH());
						world.addBlocker(wreck);
					}
				}
				autoTurn = false;
				showArms = false;
				setVisible(false);
				break;
			case 23:
				autoTurn = false;
				showArms = false;
				break;
			case 24:
				attackTimer = 0;
				break;
			case 25:
				attackTimer = (short) jitter(attackDelayMin, attackDelayMax);
				break;
			default:
				return;
		}

		state = (short) newState;
		updateFrame();
		// Ordinary units use a lower 24-pixel box and aim point while crouched in cover, and the
		// full 34-pixel box otherwise.
		if (!isSpecial() && !isGunner()) {
			if (state == 0 && isNextToCover()) {
				aimOffsetX = 0;
				aimOffsetY = -16 << 16;
				setBox(-8, -24, 16, 24);
			} else {
				aimOffsetX = 0;
				aimOffsetY = 0;
				setBox(-8, -34, 16, 34);
			}
		}
		stateTime = 0;
		// Leaving through state 22 tells the world and deactivates the unit before the timers
		// below.
		if (state == 22) {
			world.onUnitRemoved(this);
			active = false;
			return;
		}
		// Only shots (13 and 5) go past this point; entering state 14 sets reloadTime here.
		if (state != 13 && state != 5) {
			if (state == 14) {
				if (isGunner()) {
					reloadTime = 3000;
					return;
				}
				if (isSpecial()) {
					reloadTime = 0;
					return;
				}
				reloadTime = (short) sprite.getTotalTime();
			}
			return;
		}
		// the attack itself
		Actor target = getTarget();
		if (target != null) {
			Player2 player = world.getPlayer();
			// A flinching player cannot be hit, and a player shot fails while player.isEnabled
			// holds and no alarm is raised, or otherwise when the line of fire is blocked.
			boolean caught = target.getKind() == 1 && player.isFlinching();
			boolean shotBlocked = false;
			if (target.getKind() == 1) {
				if (player.isEnabled() && !world.isAlarmRaised()) {
					shotBlocked = true;
				} else {
					shotBlocked = world.isLineBlocked(target.getX(), target.getY(), getX(), getY(), this);
				}
			}
			// Gunner and special unit shots miss allies that are in their hit state 17.
			boolean dodge = (isGunner() || isSpecial()) && target.isAlly() && target.getState() == 17;
			// A hit needs the hitChance roll, a target outside cover whose box contains the aim
			// pixel, and an aligned shooter.
			boolean hit = world.getEngine().randomInt(0, 99) < hitChance &&
					!target.isInCoverFrom(getX(), getY()) && target.hitBy(aimX >> 16, aimY >> 16, 1, 1) &&
					!caught && !shotBlocked && !dodge && aligned;
			boolean ranged = (flags & 1) != 0;
			int dmg = attackPower;
			int dist = 0;
			// The distance is only needed for ranged falloff and for an unaligned gunner's miss,
			// and is used as pixels below.
			if (ranged && hit || !hit && isGunner() && !aligned) {
				int dx = getX() - target.getX() >> 16;
				int dy = getY() - target.getY() >> 16;
				dist = unnamed.FixedMath.sqrt(dx * dx + dy * dy << 8) >> 12;
			}

			if (hit) {
				// ranged damage falls off with the distance
				if (ranged) {
					// Ranged damage falls off linearly to the edge of attackRange. With power 20
					// and range 100, distance 75 gives 20 × 25 / 100 = 5, and distance 150 is
					// clamped to 99 and gives 0.
					if (dist >= attackRange) {
						dist = attackRange - 1;
					}
					dmg = dmg * (attackRange - dist) / attackRange;
				}
				target.takeDamage(dmg, 0, this);
				missCount = 0;
			} else {
				missCount++;
				if (isGunner() && !aligned) {
					// a gunner's missed shot lands straight ahead
					int angle = ((facing << 1) + (halfTurn ? 1 : 0)) * 25736;
					int range = dist << 16;
					int lx = unnamed.FixedMath.mul(unnamed.FixedMath.cos(angle), range);
					int ly = unnamed.FixedMath.mul(unnamed.FixedMath.sin(angle), range);
					aimX = getX() + lx;
					aimY = getY() + ly;
				}
			}

			int shuffleX = 0, shuffleY = 0;
			// Ranged shots spawn four impacts and misses spawn one, each scattered up to 12 pixels
			// from the aim point.
			if (!hit || ranged) {
				int count = ranged ? 4 : 1;
				for (int i = 0; i < count; i++) {
					shuffleX = world.getEngine().randomInt(-12, 12) << 16;
					shuffleY = world.getEngine().randomInt(-12, 12) << 16;
					world.spawnActor(-1, aimX + shuffleX, aimY + shuffleY);
				}
			}
			ShapeSet shapes = world.getShapes();
			int muzzleX = 0, muzzleY = 0;
			int anim = sprite.getAnimId();
			int frame = sprite.getFrame();
			// The muzzle flash uses the first marker of the current frame, if there is one.
			if (shapes.countMarkers(anim, frame) != 0) {
				int markerX = shapes.getMarkerX(anim, frame, 0);
				int markerY = shapes.getMarkerY(anim, frame, 0);
				muzzleX = (getX() >> 16) + markerX;
				muzzleY = (getY() >> 16) + markerY;
				world.addFlash(muzzleX, muzzleY, 0);
			}
			// Non-ranged shots draw a tracer to the last impact point, or to the aim point itself
			// on a hit.
			if (!ranged) {
				world.addTracer(muzzleX << 16, muzzleY << 16, aimX + shuffleX, aimY + shuffleY);
			}
			// The sound comes from the first set flag among 0x1, 0x2, 0x4 and 0x8; flag 0x8 sounds
			// are not restarted while already playing.
			int sound = 1;
			if ((flags & 1) != 0) {
				sound = 3;
			} else if ((flags & 2) != 0) {
				sound = 1;
			} else if ((flags & 4) != 0) {
				sound = 2;
			} else if ((flags & 8) != 0) {
				sound = 2;
			}
			if (!world.getEngine().getSound().isStarted(sound) || (flags & 8) == 0) {
				world.getEngine().getSound().play(sound);
			}
			// Every resolved attack re-arms the cooldown and counts toward the streak and the
			// clip.
			attackTimer = (short) jitter(attackDelayMin, attackDelayMax);
			streak++;
			shotsFromClip++;
		}
	}

	/**
	 * Applies a hit from actor; type picks which hits special units accept and which cause
	 * knockback.
	 */
	final void takeDamage(int amount, int type, Actor actor) {
		if (isDying() || state == 1) {
			return;
		}
		// traps only take one kind of damage
		if (isSpecial() && type != 4) {
			return;
		}
		if (isGunner()) {
			leaveGun();
		}
		health -= amount;
		world.damageDealt += amount;
		flinchDamage += amount;
		canReach = false;
		boolean finishingBlow = false;
		// A player hit on the world's finisher target kills outright and counts a takedown.
		if (world.isFinisherActive() && world.getFinisherTarget() == this && actor != null &&
				actor.getKind() == 1) {
			finishingBlow = true;
			world.takedowns++;
			finishedOff = true;
			health = 0;
		}
		// A light hit only spawns a hit effect near the unit and keeps adding to flinchDamage.
		// With threshold 30, two hits of 10 do not flinch, and the third reaches 30 and does.
		if (health > 0 && (state == 6 || flinchDamage < flinchThreshold && !isWoundedOrDying())) {
			Random rand = world.getEngine().getRandom();
			int spreadY = world.getPlayer().getBoxH() / 3;
			int spreadX = world.getPlayer().getBoxW();
			world.spawnActor(-2, getX() + (rand.nextInt() % spreadX - (spreadX >> 1) << 16),
					getY() + (rand.nextInt() % spreadY - (spreadY << 1) << 16));
			return;
		}
		// knockback direction
		int awayX;
		int awayY;
		knockback: {
			if (actor != null) {
				awayX = getX() - actor.getX();
				awayY = getY() - actor.getY();
				// The push goes away from the attacker, unless the attacker is kind -3 within 8
				// pixels (64 = 8²), in which case it goes away from the player.
				if ((awayX >> 16) * (awayX >> 16) + (awayY >> 16) * (awayY >> 16) >= 64 || actor.getKind() != -3) {
					faceEntity(actor);
					setDirection(facing);
					break knockback;
				}
			}
			awayX = getX() - world.getPlayer().getX();
			awayY = getY() - world.getPlayer().getY();
			faceEntity(world.getPlayer());
			setDirection(facing);
		}
		int dist;
		// Knockback only when the source is farther than 8 pixels and the blow is not a finisher.
		// The push is amount / knockbackDivisor pixels, capped at 8 per axis, so 20 damage with
		// divisor 4 moves 5 pixels.
		if ((dist = unnamed.FixedMath.hypot(awayX >> 8, awayY >> 8)) > 8 << 8 && !finishingBlow) {
			if (type == 2 || type == 3 || type == 5 || type == 1 || actor != null && !hasCoverFrom(actor.getX(), actor.getY())) {
				int normX = unnamed.FixedMath.div(awayX, dist) >> 8;
				int normY = unnamed.FixedMath.div(awayY, dist) >> 8;
				int total = amount << 16;
				int divisor = knockbackDivisor << 16;
				int pushX = unnamed.FixedMath.div(unnamed.FixedMath.mul(normX, total), divisor);
				int pushY = unnamed.FixedMath.div(unnamed.FixedMath.mul(normY, total), divisor);
				// at most 8 pixels
				if (Math.abs(pushX) > 8 << 16) {
					pushX = 8 * (pushX > 0 ? 1 : -1) << 16;
				}
				if (Math.abs(pushY) > 8 << 16) {
					pushY = 8 * (pushY > 0 ? 1 : -1) << 16;
				}
				TileMap map = world.getLevelData().getMap(world.getMapIndex());
				int[] landing = {0, 0};
				// The foot box is cast from the pushed point back to the current one, stopping at
				// flag 1 tiles; hitting a wall sets knockedIntoWall.
				knockedIntoWall = map.castBox(landing, getX() + pushX, getY() + pushY,
						getX(), getY(),
						footBoxX, footBoxY, footBoxW, footBoxH,
						1);
				setPosition(landing[0], landing[1]);
			}
		}
		if (health <= 0) {
			setState(21);
		} else {
			setState(17);
		}
		// Cleared only after a flinch or death; light hits returned earlier and kept adding.
		flinchDamage = 0;
	}

	private void setDestination(int x, int y) {
		this.destinationX = x;
		this.destinationY = y;
	}

	/**
	 * Segment coordinates are pixels, shifted into 16.16 for the destination.
	 */
	private void selectPathNode(int index) {
		TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
		pathIndex = (short) index;
		int wx = tileMap.getSegmentX(pathId, pathIndex);
		wx <<= 16;
		int wy = tileMap.getSegmentY(pathId, pathIndex);
		wy <<= 16;
		setDestination(wx, wy);
	}

	/**
	 * Turns a tile pair into the 16.16 centre of that tile: tile (3, 5) with tile size 16 becomes
	 * pixels (56, 88).
	 */
	private void selectWaypoint(int index) {
		TileMap map = world.getLevelData().getMap(world.getMapIndex());
		pathNode = (short) index;
		int tx = path[pathNode << 1];
		int ty = path[(pathNode << 1) + 1];
		int wx = tx << 4;
		wx += map.getTileSize() >> 1;
		wx <<= 16;
		int wy = ty << 4;
		wy += map.getTileSize() >> 1;
		wy <<= 16;
		setDestination(wx, wy);
	}

	/**
	 * A dormant summoner starts summoning; other units start their triggered action now, or after
	 * a jittered wake delay that updateUnit counts down.
	 */
	final void onActivate() {
		if (isSummoner()) {
			if (state == 24) {
				setState(25);
			}
		} else {
			if (wakeDelayMin > 0) {
				wakeTimer = (short) jitter(wakeDelayMin, wakeDelayMax);
				return;
			}
			startTriggeredAction();
		}
	}

	/**
	 * Triggered path walkers start at point 0, and units waiting for a trigger charge the player
	 * and drop the trigger so it only fires once.
	 */
	private void startTriggeredAction() {
		wakeTimer = 0;
		shotsFromClip = 0;
		streak = 0;
		if (hasTriggeredPath()) {
			selectPathNode(0);
			setState(2);
			return;
		}
		if (waitsForTrigger()) {
			targetId = -2;
			engage();
			triggerId = -1;
		}
	}

	// returns true when the state was changed
	private boolean tickBehavior(int delta, boolean allowAction) {
		int prevState = state;
		Actor target = getTarget();
		if (wakeTimer < 0 && allowAction) {
			startTriggeredAction();
		} else if (isGuardType()) {
			Player2 player = world.getPlayer();
			int dx = player.getX() - getX() >> 16;
			int dy = player.getY() - getY() >> 16;
			int distSq = dx * dx + dy * dy;
			// The player counts as moved if their facing or position changed since chooseRoute
			// last recorded them.
			boolean playerMoved = !(lastPlayerFacing == player.getFacing() && lastPlayerX == player.getX() && lastPlayerY == player.getY());
			if (stuckFlag && playerMoved) {
				stuckFlag = false;
			}
			if (followingPath && (path == null || path.length == 0)) {
				followingPath = false;
			}
			boolean nextToCover = isNextToCover();
			// A guard re-plans after 300 ms while it is off route and either far (more than 60
			// pixels with no target), too close (within 16 pixels), out of cover, or in range but
			// unable to reach. It also re-plans when it has no target and no cover and the player
			// moved, or when it is off screen.
			if (!followingPath && !stuckFlag && (distSq > 3600 && target == null || distSq < 256 || !nextToCover || inRange && !canReach)
					|| target == null && !nextToCover && playerMoved
					|| !isOnScreen()) {
				if (waitCounter < 300) {
					waitCounter += delta;
				}
			} else {
				waitCounter = 0;
			}
			if (allowAction && waitCounter >= 300) {
				waitCounter = 0;
				chooseRoute();
			}
		} else if ((flags & 0x100) != 0) {
			// Cover units (flag 0x100) move to flank after 2 × maxStreak misses once
			// repositionTime has passed, and move to cover when that time has passed or they are
			// exposed.
			if (repositionTimer < repositionTime) {
				repositionTimer += delta;
			}
			if (waitCounter > 0 && waitCounter < 8000) {
				waitCounter += delta;
			}
			if (followingPath && (path == null || path.length == 0)) {
				followingPath = false;
			}
			int missLimit = maxStreak << 1;
			if (allowAction && repositionTimer >= repositionTime && missCount >= missLimit) {
				missCount = 0;
				moveToCoverPoint(true);
			} else if (allowAction && (repositionTimer >= repositionTime || !isNextToCover() || target != null && !hasCoverFrom(target.getX(), target.getY()))) {
				moveToCoverPoint(false);
			} else if (state != 11 && waitCounter == 0) {
				ChaserUnit[] units = world.getEnemies();
				int busy = 0;
				int summoners = 0;
				for (int i = 0; i < units.length; i++) {
					ChaserUnit unit;
					if ((unit = units[i]).isActive() && unit.getKind() == 22) {
						summoners++;
						if (unit.getTarget() != null) {
							busy++;
						}
					}
				}
				if (summoners >= 1 && busy <= (summoners == 1 ? 0 : 1)) {
					waitCounter = 1;
				}
			} else if (allowAction && waitCounter >= 8000 && world.getHoldingUnit() == null) {
				waitCounter = 0;
				world.setHoldingUnit(this);
				setState(11);
			}
		} else if (!hasTriggeredPath() && !waitsForTrigger() && (!patrolsPath() || target != null && isNear(target, 80 << 16)) && !isGunner() && !isSpecial()) {
			boolean close = (flags & 0x40) != 0;
			// Six misses with a target and no cover queue four sidesteps, unless the unit fights
			// up close (flag 0x40).
			if (missCount >= 6 && target != null && sidestepsLeft == 0 && !isNextToCover() && !close) {
				sidestepsLeft = 4;
				lastSidestep = -1;
				missCount = 0;
			}
			boolean seekCover = false;
			if (close && (flags & 0x80) != 0) {
				seekCover = target != null && !hasCoverFrom(target.getX(), target.getY());
			}
			boolean closeIn = false;
			// Flag 0x10 units charge the player when within twice attackRange (<< 17 doubles it in
			// 16.16) and in range but not yet able to reach.
			if (target != null && targetId == -2 && (flags & 0x10) != 0 && isNear(target, attackRange << 17)) {
				closeIn = inRange && !canReach;
			}
			if (!seekCover && !closeIn) {
				waitCounter = 0;
			} else if (waitCounter < 300) {
				waitCounter += delta;
			}
			if (allowAction && sidestepsLeft <= 0 && (seekCover || waitCounter >= 300)) {
				if (seekCover) {
					Actor foe;
					if ((foe = getTarget()) != null) {
						// look two tiles away for a spot behind cover
						TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
						int startX = getX();
						int startY = getY();
						int coverX = startX;
						int coverY = startY;
						int tileX = (startX >> 16) >> 4;
						int tileY = (startY >> 16) >> 4;
						boolean vertical = world.getEngine().randomInt(0, 99) < 50;
						boolean negative = world.getEngine().randomInt(0, 99) < 50;
						int halfTile = tileMap.getTileSize() >> 1;
						for (int i = 0; i < 4; i++) {
							int stepX;
							int stepY;
							if (vertical) {
								stepX = 0;
								stepY = negative ? -1 : 1;
							} else {
								stepX = negative ? -1 : 1;
								stepY = 0;
							}
							int near = tileMap.getTileFlagsAt(tileX + stepX, tileY + stepY);
							int far = tileMap.getTileFlagsAt(tileX + (stepX << 1), tileY + (stepY << 1));
							if ((near & 2) != 0 && (far & 1) == 0) {
								int candX = (tileX + (stepX << 1) << 4) + halfTile << 16;
								int candY = (tileY + (stepY << 1) << 4) + halfTile << 16;
								if (hasCover(foe.getX(), foe.getY(), candX, candY) && !world.isLineBlocked(startX, startY, candX, candY, null)) {
									coverX = candX;
									coverY = candY;
									break;
								}
							}
							if (i == 1) {
								vertical = !vertical;
							}
							negative = !negative;
						}
						// With no spot found the unit sidesteps instead, once waitCounter exceeds
						// 300.
						if (coverX == startX && coverY == startY) {
							if (waitCounter > 300) {
								waitCounter = 0;
								sidestep();
							}
						} else {
							waitCounter = 0;
							setDestination(coverX, coverY);
							setState(3);
						}
					}
				} else if (closeIn) {
					waitCounter = 0;
					engage();
				}
			} else {
				// The reposition timer only advances while the unit is on screen and restarts when
				// it is off screen, so units off screen do not sidestep.
				if (isOnScreen()) {
					if (repositionTimer < repositionTime) {
						repositionTimer += delta;
					}
				} else {
					repositionTimer = 0;
				}
				// Each repositionTime period queues one sidestep for close fighters and two for
				// others.
				if (sidestepsLeft <= 0 && repositionTimer >= repositionTime) {
					repositionTime = (short) jitter(repositionMin, repositionMax);
					repositionTimer = 0;
					if (close) {
						sidestepsLeft = 1;
					} else {
						sidestepsLeft = 2;
					}
				}
				if (allowAction && sidestepsLeft > 0) {
					sidestep();
					sidestepsLeft--;
				}
			}
		}
		return prevState != state;
	}

	// guards pick a free tile around the player, based on the player's facing
	private void chooseRoute() {
		TileMap map = world.getLevelData().getMap(world.getMapIndex());
		int viewDistX = 0;
		int viewDistY = 0;
		// The old route's end tile, in pixels, used when no new spot is found.
		if (path != null && path.length > 0) {
			viewDistX = (path[path.length - 2] << 4) + (map.getTileSize() >> 1);
			viewDistY = (path[path.length - 1] << 4) + (map.getTileSize() >> 1);
		}
		Player2 player = world.getPlayer();
		boolean curFollow = followingPath && path != null && pathNode < path.length >> 1;
		boolean samePlayerSpot = stuckFlag && lastPlayerFacing == player.getFacing() &&
				lastPlayerX == player.getX() && lastPlayerY == player.getY();

		path = null;
		pathNode = -1;
		closingIn = false;
		followingPath = false;
		stuckFlag = false;
		lastPlayerFacing = player.getFacing();
		lastPlayerX = player.getX();
		lastPlayerY = player.getY();
		int mx = getX() >> 16;
		int my = getY() >> 16;
		int destX = mx;
		int destY = my;
		int px = player.getX() >> 16;
		int py = player.getY() >> 16;
		int ptx = px >> 4;
		int pty = py >> 4;
		int dir = lastPlayerFacing;
		if (kind == 18) {
			dir = DIR_MAP_A[dir];
		}
		if (kind == 19) {
			dir = DIR_MAP_B[dir];
		}

		// Odd directions use the 14 diagonal offsets and even ones the 13 straight ones; the
		// switch rotates or mirrors each pair. For dir 0 the first pair (2, 0) is tile (ptx + 2,
		// pty).
		boolean diagonal = (dir & 1) != 0;
		int nodeCount = diagonal ? 14 : 13;
		short[] offsets = diagonal ? OFFSETS_B : OFFSETS_A;
		int spotX = 0;
		int spotY = 0;
		int fallbackX = 0;
		int fallbackY = 0;
		int targetDir = -1;
		int left = -1;
		int right = -1;
		Actor threat;
		if ((threat = getTarget()) != null) {
			targetDir = TileMap.directionBetween(getX(), getY(), threat.getX(), threat.getY());
			// Cover may lie in the threat's direction or one step to either side.
			left = (targetDir + 8 + 1) % 8;
			right = (targetDir + 8 - 1) % 8;
		}
		boolean checkMines = true;
		int s;
		for (s = 0; s < nodeCount; s++) {
			int first = s << 1;
			int second = (s << 1) + 1;
			int offsetX;
			int offsetY;
			switch (dir) {
				case 1:
					offsetX = offsets[first];
					offsetY = offsets[second];
					break;
				case 2:
					offsetX = offsets[second];
					offsetY = offsets[first];
					break;
				case 3:
					offsetX = -offsets[first];
					offsetY = offsets[second];
					break;
				case 4:
					offsetX = -offsets[first];
					offsetY = offsets[second];
					break;
				case 5:
					offsetX = -offsets[first];
					offsetY = -offsets[second];
					break;
				case 6:
					offsetX = offsets[second];
					offsetY = -offsets[first];
					break;
				case 7:
					offsetX = offsets[first];
					offsetY = -offsets[second];
					break;
				default:
					offsetX = offsets[first];
					offsetY = offsets[second];
					break;
			}
			if (offsetX != 0 || offsetY != 0) {
				spotX = ptx + offsetX;
				spotY = pty + offsetY;

				// is this tile taken by another unit or its destination?
				boolean taken = false;
				ChaserUnit[] units = world.getEnemies();
				for (int i = 0; i < units.length; i++) {
					ChaserUnit unit;
					// A tile is taken when another active unit stands on it or its route ends
					// there.
					if ((unit = units[i]).isActive() && unit.getId() != getId()) {
						if ((unit.getX() >> 16) >> 4 == spotX && (unit.getY() >> 16) >> 4 == spotY) {
							taken = true;
							break;
						}
						int[] route;
						if ((route = unit.path) != null && route.length != 0 && route[route.length - 2] == spotX
								&& route[route.length - 1] == spotY) {
							taken = true;
							break;
						}
					}
				}
				if (!taken && spotX >= 0 && spotY >= 0 && spotX < map.getWidth() && spotY < map.getHeight()) {
					boolean busy = false;
					// When a scan finds no active mines, checkMines stays false and later
					// candidates skip the scan.
					if (checkMines) {
						checkMines = false;
						Actor2[] actors = world.getActors();
						for (int j = 0; j < actors.length && !busy; j++) {
							Actor mine;
							if ((mine = actors[j]).isActive() && mine.isMine()) {
								checkMines = true;
								int mineX = (mine.getX() >> 16) >> 4;
								int mineY = (mine.getY() >> 16) >> 4;
								if (spotX == mineX && spotY == mineY) {
									busy = true;
								}
							}
						}
					}
					if (!busy) {
						int tileFlags;
						// remember the first open tile as a fallback
						if (((tileFlags = map.getTileFlagsAt(spotX, spotY)) & 1) == 0 && fallbackX == 0 && fallbackY == 0) {
							fallbackX = offsetX;
							fallbackY = offsetY;
						}
						int coverDir = map.flaggedNeighbourDirection(spotX, spotY, 2);
						// An accepted spot is open, free of flags 0x20 and 0x40, and has a flag 2
						// neighbour on the threat's side (any side when there is no threat); the
						// loop stops there.
						if ((tileFlags & 1) == 0 && (tileFlags & 0x20) == 0 && (tileFlags & 0x40) == 0 && coverDir != -1
								&& (threat == null || coverDir == targetDir || coverDir == left || coverDir == right)) {
							break;
						}
					}
				}
			}
		}
		// s < nodeCount means the loop stopped on an accepted spot. Otherwise the fallbacks follow
		// in order: the old route end if still on it, the old route end if the player has not
		// moved, the player directly, or the first open tile.
		if (s < nodeCount) {
			destX = (spotX << 4) + (map.getTileSize() >> 1);
			destY = (spotY << 4) + (map.getTileSize() >> 1);
			followingPath = true;
		} else if (curFollow && viewDistX != 0 && viewDistY != 0) {
			destX = viewDistX;
			destY = viewDistY;
			followingPath = true;
		} else if (samePlayerSpot && viewDistX != 0 && viewDistY != 0) {
			destX = viewDistX;
			destY = viewDistY;
			stuckFlag = true;
		} else if (fallbackX == 0 && fallbackY == 0) {
			// no free tile found, walk straight to the player
			if (!isNear(player, 16 << 16)) {
				destX = px;
				destY = py;
				closingIn = true;
			}
		} else {
			destX = (fallbackX + ptx << 4) + (map.getTileSize() >> 1);
			destY = (fallbackY + pty << 4) + (map.getTileSize() >> 1);
			stuckFlag = true;
		}
		// A path is only planned when the destination differs from the unit's own pixel position;
		// a failed or empty path leaves the unit idle.
		if (destX != mx || destY != my) {
			map.clearAvoid();
			map.addAvoidCell(ptx, pty);
			Actor2[] actors = world.getActors();
			for (int j = 0; j < actors.length; j++) {
				Actor mine;
				if ((mine = actors[j]).isActive() && mine.isMine()) {
					map.addAvoidCell((mine.getX() >> 16) >> 4, (mine.getY() >> 16) >> 4);
				}
			}
			path = map.findPath(mx >> 4, my >> 4, destX >> 4, destY >> 4);
			if (path != null && path.length > 0) {
				selectWaypoint(0);
				setState(2);
				return;
			}
		}
		setState(0);
	}

	// step aside, towards or away from the target
	private void sidestep() {
		Actor target;
		if ((target = getTarget()) == null) {
			return;
		}
		TileMap map = world.getLevelData().getMap(world.getMapIndex());
		int startX = getX();
		int startY = getY();
		int bestX = startX;
		int bestY = startY;
		int toX = target.getX() - startX;
		int toY = target.getY() - startY;
		int dist = unnamed.FixedMath.hypot(toX >> 8, toY >> 8) << 8;
		int dirX = unnamed.FixedMath.div(toX, dist);
		int dirY = unnamed.FixedMath.div(toY, dist);
		// nearRange is attackRange / 4 (<< 14) and farRange is three quarters of attackRange, both
		// in 16.16. Closer than nearRange the unit backs away, farther than farRange it moves in,
		// and in between it picks randomly.
		int nearRange = attackRange << 14;
		int farRange = attackRange * 3 / 4 << 16;
		boolean radial;
		boolean reverse;
		if (dist < nearRange) {
			radial = true;
			reverse = true;
		} else if (dist > farRange) {
			radial = true;
			reverse = false;
		} else {
			radial = world.getEngine().randomInt(0, 99) < 30;
			reverse = world.getEngine().randomInt(0, 99) < 50;
		}
		boolean close = (flags & 0x40) != 0;
		boolean nextToCover = isNextToCover();
		// Within a burst of more than two sidesteps, away from cover and not a close fighter, the
		// step is 16 to 64 pixels long.
		int stepLength = sidestepsLeft > 2 && !nextToCover && !close ? world.getEngine().randomInt(16, 64) << 16 : 1 << 16;
		int stepX = unnamed.FixedMath.mul(dirX, stepLength);
		int stepY = unnamed.FixedMath.mul(dirY, stepLength);
		short bestSide = -1;
		tries:
		for (int f = 0; f < 4; f++) {
			int side = (radial ? 1 : 0) | (reverse ? 2 : 0);
			int oppositeSide = (radial ? 1 : 0) | (reverse ? 0 : 2);
			int offX;
			int offY;
			if (radial) {
				if (reverse) {
					offX = -stepX;
					offY = -stepY;
				} else {
					offX = stepX;
					offY = stepY;
				}
			} else if (reverse) {
				offX = stepY;
				offY = -stepX;
			} else {
				offX = -stepY;
				offY = stepX;
			}
			int[] landing = {0, 0};
			map.castBox(landing, startX + offX, startY + offY,
					startX, startY,
					footBoxX, footBoxY,
					footBoxW, footBoxH,
					1);
			int endX = landing[0];
			int endY = landing[1];
			// A try counts only if the box cast moves at least 4 pixels (Manhattan) and no other
			// unit is within 24 pixels of the end point.
			if (Math.abs(startX - endX) + Math.abs(startY - endY) >= 4 << 16) {
				int py = endY >> 16;
				int px = endX >> 16;
				boolean crowded = false;
				ChaserUnit[] units = world.getEnemies();
				for (int i = 0; i < units.length; i++) {
					Actor unit;
					if ((unit = units[i]).isActive() && unit.getId() != getId()
							&& TileMap.isWithinRadius(unit.getX() >> 16, unit.getY() >> 16, px, py, 24)) {
						crowded = true;
						break;
					}
				}
				if (!crowded && (!radial
						|| !reverse && !TileMap.isWithinRadius(endX >> 16, endY >> 16, target.getX() >> 16, target.getY() >> 16, nearRange >> 16)
						|| reverse && TileMap.isWithinRadius(endX >> 16, endY >> 16, target.getX() >> 16, target.getY() >> 16, farRange >> 16))
						&& lastSidestep != oppositeSide) {
					boolean coverThere = map.flaggedNeighbourDirection(px >> 4, py >> 4, 2) != -1;
					boolean better = false;
					boolean stop = false;
					// The first acceptable spot is kept. A spot next to cover, with a clear line
					// when out of range, or exposed to the target ends the search at once, but
					// close fighters stop only at cover.
					if (bestX == startX && bestY == startY && (!close || coverThere || !nextToCover)) {
						better = true;
					}
					if ((coverThere || !inRange && map.isLineClear(startX, startY, endX, endY, 4) || !target.hasCoverFrom(endX, endY)) && (coverThere || !close)) {
						better = true;
						stop = true;
					}
					if (better) {
						bestSide = (short) side;
						bestX = endX;
						bestY = endY;
					}
					if (stop) {
						break tries;
					}
				}
			}
			if (f == 1) {
				radial = !radial;
			}
			reverse = !reverse;
		}
		if (bestX == startX && bestY == startY) {
			lastSidestep = -1;
			return;
		}
		lastSidestep = bestSide;
		setDestination(bestX, bestY);
		setState(3);
	}

	/**
	 * Charges: the destination is the target's current position, closingIn stops the walk near the
	 * player, and state 4 marks the attack as pending.
	 */
	private void engage() {
		Actor target;
		if ((target = getTarget()) == null) {
			return;
		}
		closingIn = true;
		setDestination(target.getX(), target.getY());
		setState(4);
	}

	/**
	 * Chooses a point of the unit's path segment list within 240 pixels (57600 = 240²) and plans a
	 * tile path there. flank wants points without cover from the target; otherwise points with
	 * cover or a blocked line.
	 */
	private void moveToCoverPoint(boolean flank) {
		repositionTimer = 0;
		repositionTime = (short) jitter(repositionMin, repositionMax);
		Actor target;
		if ((target = getTarget()) == null) {
			return;
		}
		int targetX = target.getX();
		int targetY = target.getY();
		TileMap tileMap = world.getLevelData().getMap(world.getMapIndex());
		int myX = getX() >> 16;
		int myY = getY() >> 16;
		int myTileX = myX >> 4;
		int myTileY = myY >> 4;
		int bestDist = -1;
		int alternateDist = -1;
		int bestIndex = -1;
		int alternateIndex = -1;
		// One time in four the unit roams to any point over 100 pixels away (10000 = 100²);
		// otherwise points within 35 pixels of the target (1225 = 35²) are refused or demoted.
		boolean roam = world.getEngine().randomInt(0, 99) < 25;
		int minDist = roam ? 10000 : 1225;
		int count = tileMap.getSegmentCount(pathId);
		for (int i = 0; i < count; i++) {
			if (i != pathIndex) {
				int segX = tileMap.getSegmentX(pathId, i);
				int segY = tileMap.getSegmentY(pathId, i);
				int nodeX = segX << 16;
				int nodeY = segY << 16;
				boolean covered = tileMap.flaggedNeighbourDirection(segX >> 4, segY >> 4, 2) != -1;
				if (covered || flank || roam) {
					int dx = myX - segX;
					int dy = myY - segY;
					int dist;
					if ((dist = dx * dx + dy * dy) < 57600 && (!roam || dist > minDist)) {
						boolean good;
						if (flank) {
							good = !hasCover(nodeX, nodeY, targetX, targetY);
						} else {
							good = hasCover(targetX, targetY, nodeX, nodeY) || !tileMap.isLineClear(targetX, targetY, nodeX, nodeY, 4);
						}
						int tdx = (targetX >> 16) - segX;
						int tdy = (targetY >> 16) - segY;
						if (tdx * tdx + tdy * tdy <= minDist) {
							if (!good || roam) {
								continue;
							}
							good = false;
						}
						if (good && (bestDist == -1 || dist < bestDist)) {
							// The best point so far becomes the alternate before it is replaced,
							// so a second choice stays when no point qualifies.
							if (alternateDist == -1 || bestDist < alternateDist) {
								alternateDist = bestDist;
								alternateIndex = bestIndex;
							}
							bestDist = dist;
							bestIndex = i;
						} else if (alternateDist == -1 || dist < alternateDist) {
							alternateDist = dist;
							alternateIndex = i;
						}
					}
				}
			}
		}
		int node;
		if ((node = bestIndex != -1 ? bestIndex : alternateIndex) != -1) {
			int destX = tileMap.getSegmentX(pathId, node) >> 4;
			int destY = tileMap.getSegmentY(pathId, node) >> 4;
			pathIndex = (short) node;
			tileMap.clearAvoid();
			tileMap.addAvoidCell((targetX >> 16) >> 4, (targetY >> 16) >> 4);
			path = tileMap.findPath(myTileX, myTileY, destX, destY);
			if (path != null && path.length > 0) {
				selectWaypoint(0);
				// Only cover moves set followingPath; flanking moves do not.
				followingPath = !flank;
				setState(2);
			}
		}
	}

	/**
	 * Turns targetId into an actor and clears targetId once that actor is inactive, dead or dying,
	 * so callers never get a finished target.
	 */
	final Actor getTarget() {
		Actor target = null;
		if (targetId == -2) {
			target = world.getPlayer();
		} else {
			int index;
			if (targetId != -1 && (index = world.findUnitById(targetId)) != -1) {
				target = world.getEnemy(index);
			}
		}
		if (target != null && (!target.isActive() || target.isDead() || target.isDying())) {
			target = null;
			targetId = -1;
		}
		return target;
	}

	/**
	 * Without aim time the shot fires at once; flag 0x2 units aim with a reticle and resume any
	 * saved progress, and others use the plain aim state 12.
	 */
	private void beginAttack() {
		if (getTarget() != null) {
			aimAtTarget();
			if (streak == 0 && firstAimTime == 0 || streak > 0 && nextAimTime == 0) {
				setState(13);
				return;
			}
			if ((flags & 2) != 0) {
				setState(15);
				stateTime = savedTime;
				return;
			}
			setState(12);
			return;
		}
		setState(0);
	}

	/**
	 * Aims at the target's own aim offset and turns to face it.
	 */
	private void aimAtTarget() {
		Actor target;
		if ((target = getTarget()) == null) {
			return;
		}
		aimX = target.getX() + target.getAimOffsetX();
		aimY = target.getY() + target.getAimOffsetY();
		faceEntity(target);
		setDirection(facing);
	}

	/**
	 * dx and dy are own position minus the target's. The default arc takes targets at greater or
	 * equal x and y. Kind 12 takes a 90 degree wedge toward greater y, kind 14 smaller or equal x
	 * and greater or equal y, and kind 36 smaller or equal x.
	 */
	private boolean isInFiringArc(int atX, int atY) {
		int dx = getX() - atX, dy = getY() - atY;
		switch (kind) {
			case 12:
				return dx < 0 && dy <= dx || dx == 0 && dy <= 0 || dx > 0 && dy <= -dx;
			case 14:
				return dx >= 0 && dy <= 0;
			case 36:
				return dx >= 0;
			default:
				return dx <= 0 && dy <= 0;
		}
	}

	/**
	 * Leaves a gun actor facing 2 (1 for kind 13, 3 for kind 14), moves the unit up by the gun's
	 * box height, and turns it into kind 6 in the world's reset state. Does nothing if the spawn
	 * fails.
	 */
	private void leaveGun() {
		int slot;
		if ((slot = world.spawnActor(-16, getX(), getY())) == -1) {
			return;
		}
		int gunFacing = 2;
		switch (kind) {
			case 13:
				gunFacing = 1;
				break;
			case 14:
				gunFacing = 3;
				break;
			default:
				break;
		}
		Actor gun = world.getActor(slot);
		gun.setDirection((byte) gunFacing);
		setPosition(getX(), getY() - (gun.getBoxH() << 16));
		setSortOffset(0);
		setBox(-8, -34, 16, 34);
		drawOffsetX = 0;
		drawOffsetY = -25 << 16;
		setup(6);
		setState(world.getResetState());
	}

	/**
	 * The summoned unit shares this unit's path and trigger and starts its triggered action at
	 * once; it becomes the summoner's target, so state 25 waits until it is gone.
	 */
	private void summonUnit(int unitKind) {
		ChaserUnit enemy;
		if ((enemy = world.spawnUnit(unitKind, getX(), getY(), getPathId(), getTriggerId())) != null) {
			enemy.setTriggerId(0);
			enemy.startTriggeredAction();
			targetId = enemy.getId();
		}
	}

	/**
	 * Attaching hides the unit in state 23; detaching returns it to idle.
	 */
	final void setAttached(boolean attached) {
		if (!attached) {
			setState(0);
			return;
		}
		setState(23);
	}
}
