/*
 * Manages a squad of at most five units for one side, adding, replacing and removing units while
 * keeping the shared per-side totals and the GameState.vars counters in step. An added unit takes
 * the first free slot in slotTaken. Removal frees that slot, shifts later units down so the array
 * stays packed, spawns explosion effects and updates battle statistics. For side 0, the
 * bounding-box center is recomputed after adds, replacements and each update. When side 0 loses
 * its last unit, selection moves to another active squad; other sides hand the squad to
 * BattleScreen.removeSquad.
 */
package unnamed;

import com.ea.sdk.SoundManager;

public final class Formation {
	public static final byte[][] offsets = { { 5, -3 }, { -17, 17 }, { -17, -17 }, { 17, -17 }, { 17, 17 }, { 17, 2 } };

	/**
	 * Occupancy of slot positions; add scans only indices 0 to 4, and remove clears the removed
	 * unit's slot.
	 */
	private boolean[] slotTaken;
	
	byte count;
	
	short side;
	
	/**
	 * Live unit totals per side, shared by all formations: add increments the entry and remove
	 * decrements it.
	 */
	private static int[] sideCounts;
	/**
	 * Per-side totals of units whose kind is 13 to 16.
	 */
	static int[] specialCounts;
	int points, weight;
	
	Unit[] units;
	
	int centerX, centerY, prevX, prevY, destX, destY;
	
	short ordinal;
	/**
	 * Index into GameState.vars of this formation's unit counter, which remove clamps at zero.
	 */
	short regIndex;
	
	boolean ready, active;

	public final int add(Unit unit) {
		// A full squad rejects the unit before any counter is touched.
		if (this.count == 5) {
			return -1;
		}
		sideCounts[side]++;
		if (units == null) {
			units = new Unit[5];
		}
		units[count] = unit;
		adjustCount(units[count].kind, side, 1);
		GameState.vars[regIndex] += 1;
		byte slot = 0;
        for (byte i = 0; i < 5; i++) {
            if (!slotTaken[i]) {
            	slot = i;
                slotTaken[i] = true;
                break;
            }
        }
        switch(units[count].kind) {
        case 13:
        case 14:
        case 15:
        case 16:
        	specialCounts[side] += 1;
        }
        units[count].setSlot(slot);
        count += 1;
		active = true;
		if (side == 0) {
			BattleScreen.unitsTrained++;
			updateCenter();
		}
		points += unit.weight;
		weight += unit.weight;
		Unit.dirty = true;
		BattleScreen.addActor(unit);
		// Returns the new count, e.g. 3 after adding to a squad of 2.
		return this.count;
	}
	
	public final int replace(Unit unit, int row) {
		// rows are counted from the end of the array
		int slot = 5 - row - 1;
		// Row 0 maps to index 4 and row 4 to index 0; an empty index falls back to add, which
		// appends at index count.
		if (units[slot] == null) {
			return add(unit);
		}
		adjustCount(units[slot].kind, side, -1);
		adjustCount(unit.kind, side, 1);
		BattleScreen.removeActor(units[slot]);
		// The newcomer inherits the old unit's slot, so slotTaken, count, sideCounts and weights
		// stay unchanged.
		unit.setSlot(units[slot].slot);
		units[slot] = unit;
		BattleScreen.addActor(units[slot]);
		if (side == 0) {
			updateCenter();
			BattleScreen.unitsTrained++;
		}
		return count;
	}
	
	final void draw() {
		for (int i = 0 ; i < count ; i++) {
			// World position minus scroll plus viewport origin; the marker is a 6-wide, 4-tall
			// triangle above the unit, coloured by whether squad 0 is selected.
			final int x = 3 + MapCamera.viewX + (units[i].posX - 6) - MapCamera.scrollX;
			final int y = MapCamera.viewY + (units[i].posY - 16) - MapCamera.scrollY;
			com.ea.sdk.a.fillTriangle(x, y, x + 3, y + 4, x + 6, y, BattleScreen.selectedSquad == 0 ? 13565745 : 1684718);
		}
	}
	
	final void update(long now, int elapsed, boolean flag) {
		for (int i = 0 ; i < count ; i++) {
			units[i].update(now, elapsed, true);
		}
		if (side == 0) {
			updateCenter();
		}
	}
	
	public final void removeAt(int index) {
		remove(units[index]);
	}
	
	final void remove(Unit unit) {
		int i;
		// Identity search; a unit not in this squad leaves every counter unchanged.
		for (i = 0; i < count && units[i] != unit; i++) {
		}
		if (i != count && units[i] != null) {
			adjustCount(unit.kind, side, -1);
			if (side == 1) {
				BattleScreen.enemiesKilled++;
				if (BattleScreen.skirmishMode) {
					// Enemy bounties are indexed by kind minus 20, so kind 22 pays
					// enemyBounties[2] times 10.
					BattleScreen.budget += BattleScreen.enemyBounties[units[i].kind - 20] * 10;
					BattleScreen.bountyEarned += BattleScreen.enemyBounties[units[i].kind - 20] * 10;
				}
			}
			else {
				BattleScreen.unitsLost++;
			}
			sideCounts[side]--;
			switch(units[i].kind) {
			case 13:
			case 14:
			case 15:
			case 16:
				specialCounts[side] -= 1;
			}
			slotTaken[units[i].slot] = false;
			switch(unit.kind) {
			case 22:
			case 23:
			case 24:
			case 13:
			case 15:
			case 16:
				BattleScreen.addEffect(unit.posX, unit.posY, BattleScreen.explosionSprite, (byte) 0);
				if (BattleScreen.vibrationOn) {
					SoundManager.vibrate(700);
				}
				break;
			default:
				BattleScreen.addEffect(unit.posX, unit.posY, BattleScreen.explosionSprite, (byte) 1);
				BattleScreen.addEffect(unit.posX, unit.posY, BattleScreen.explosionSprite, (byte) 2);
				break;
			}
			// Subtracts currentWeight, while points keeps the total added by add.
			weight -= unit.currentWeight;
			// Shifting left keeps units packed in indices 0 to count-1, which draw, update and
			// encodeKinds rely on.
			for (int j = i; j < count - 1; j++) {
				units[j] = units[j + 1];
			}
			count--;
			units[count] = null;
			GameState.vars[regIndex] -= 1;
			// Clamped so repeated removals cannot drive the shared counter negative.
			if (GameState.vars[regIndex] < 0) {
				GameState.vars[regIndex] = 0;
			}
			if (count <= 0) {
				if (side == 0) {
					active = false;
					// switch the selection to another active formation
					for (int ii = 0 ; ii < BattleScreen.squadCounts[0] ; ii++) {
						if (ii != BattleScreen.selectedSquad && BattleScreen.squads[0][ii].active) {
							BattleScreen.selectedSquad = ii;
							BattleScreen.centerCamera(BattleScreen.squads[0][BattleScreen.selectedSquad].centerX, BattleScreen.squads[0][BattleScreen.selectedSquad].centerY, true);
							break;
						}
					}
					BattleScreen.squadsAlive--;
					BattleScreen.updateModeKeyLabels();
				}
				else {
					BattleScreen.removeSquad(this);						
				}
			}
			Unit.dirty = true;
			BattleScreen.removeActor(unit);
			new StringBuffer().append("!! !! GameState.vars[").append(regIndex).append("]: ").append(GameState.vars[regIndex]).toString();
			return;
		}
	}
	
	public final byte[] encodeKinds(int i) {
		byte[] kinds = new byte[6];
		// empty slots are 28, the last byte is the terminator 26
		for (int ii = 0; ii < 5; ii++) {
			kinds[ii] = 28;
		}
		for (int ii = 0 ; ii < count ; ii++) {
			// Units are written in reverse, so count 2 gives {28, 28, 28, kind1, kind0, 26}.
			kinds[(kinds.length - 1) - ii - 1] = units[ii].kind;
		}
		kinds[5] = 26;
		return kinds;
	}
	
	public final void updateCenter() {
		if (count == 0) {
			return;
		}
		// The sentinels assume positions lie within plus or minus 10000.
		int maxX = -10000;
		int maxY = -10000;
		int minX = +10000;
		int minY = +10000;
		for (int i = 0; i < count; i++) {
			if (units[i].posX > maxX) {
				maxX = units[i].posX;
			}
			if (units[i].posY > maxY) {
				maxY = units[i].posY;
			}
			if (units[i].posX < minX) {
				minX = units[i].posX;
			}
			if (units[i].posY < minY) {
				minY = units[i].posY;
			}
		}
		// Midpoint of the bounding box with integer division, e.g. minX 10 and maxX 31 give 10 +
		// 10 = 20.
		centerX = ((maxX - minX) / 2) + minX;
		centerY = ((maxY - minY) / 2) + minY;
	}
	
	public static void adjustCount(int kind, int side, int delta) {
		if (side == 0) {
			// Only side 0 kinds 10, 13 and 15 are tracked, in vars 14, 15 and 16; other kinds and
			// sides are ignored.
			switch(kind) {
			case 10:
				GameState.vars[14] += delta;
				break;
			case 13:
				GameState.vars[15] += delta;
				break;
			case 15:
				GameState.vars[16] += delta;
				break;
			}
		}
	}
	
	Formation(short side, short ordinal, short regIndex, short cell) {
		slotTaken = new boolean[] { false, false, false, false, false, false };
		points = 0;
		weight = 0;
		// The center, previous and destination points all start at the hotspot of the given cell.
		centerX = MapCamera.hotspots[cell][0];
		centerY = MapCamera.hotspots[cell][1];
		prevX = centerX;
		prevY = centerY;
		destX = centerX;
		destY = centerY;
		this.side = side;
		units = new Unit[5];
		count = 0;
		this.ordinal = ordinal;
		this.regIndex = regIndex;
		ready = false;
		active = false;
	}
	
	static {
		Formation.sideCounts = new int[] { 0, 0, 0 };
		Formation.specialCounts = new int[] { 0, 0, 0 };
	}
}
