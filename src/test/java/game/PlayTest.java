package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission 1 played as a player: briefing, HUD, weapons, mounted gun and MG nest, movement, pick-ups, triggers.
 * From the briefing on the loop is stopped and the test runs GameContext.tick itself, frame by frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Shared by the tests, which run in name order (a_ to k_). Each uses the player, weapons and
     * position the earlier ones left.
     */
    static GameContext c;
    static BattleScreen b;
    static Player2 p;

    @BeforeClass
    public static void toTheBriefing() {
        c = Phone.toMenu(Phone.start(null));
        Phone.pick(c, 0);
        Phone.press(c, -5);
        assertTrue(Phone.waitFor(15000, () -> c.leftKey == 3 && c.rightKey == 2));
        b = (BattleScreen) c.scene;
        set(c, "suspended", Boolean.TRUE); // the loop stops: frames run only through tick() below
        Phone.sleep(300);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads an int field of the battle screen; a field of any other type throws
     * ClassCastException.
     */
    static int num(String name) {
        return ((Integer) get(b, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the game for about {@code ms}, holding {@code key} (0 for none). */
    static void run(int key, int ms) {
        if (key != 0) {
            c.keyPressed(key);
        }
        // One tick per 25 ms step, so 1000 ms is 40 frames; ms 0 runs none.
        for (int t = 0; t < ms; t += 25) {
            Phone.sleep(25);
            c.tick();
        }
        if (key != 0) {
            // One more tick after the release so the game sees the key go up.
            c.keyReleased(key);
            c.tick();
        }
    }

    /** Runs the game until the check holds, at most {@code ms}. */
    static boolean until(int ms, Phone.Check check) {
        // Advances in 25 ms frames, at most ms / 25 of them, and stops as soon as the check holds.
        for (int t = 0; t < ms && !check.holds(); t += 25) {
            run(0, 25);
        }
        return check.holds();
    }

    /**
     * Key held for 2 frames, then 4 frames with no key.
     */
    static void tap(int key) {
        run(key, 50);
        run(0, 100);
    }

    static int phase() {
        return ((Byte) get(b, "phase")).intValue();
    }

    /**
     * First active actor of this kind, or null. Negative kinds are effects such as impact -1,
     * grenade -3 and shell -5.
     */
    static Actor2 object(int kind) {
        for (int i = 0; i < b.getActors().length; i++) {
            if (b.getActor(i).isActive() && b.getActor(i).getKind() == kind) {
                return b.getActor(i);
            }
        }
        return null;
    }

    /**
     * Deactivates every enemy, active or not.
     */
    static void noEnemies() {
        for (int i = 0; i < b.getEnemies().length; i++) {
            b.getEnemies()[i].deactivate();
        }
    }

    @Test
    public void a_briefingPagesStartAndBack() {
        assertEquals(100, b.progress); // the loader's bar is full
        assertTrue(((Byte) get(b, "pageCount")).intValue() > 1);
        tap(-4); // right: next page
        assertEquals(1, ((Byte) get(b, "currentPage")).intValue());
        tap(-3);
        assertEquals(0, ((Byte) get(b, "currentPage")).intValue());
        tap(-6); // Back: mission select, which does not start the mission again by itself
        run(0, 1000);
        assertTrue(c.scene instanceof MenuScreen);
        assertEquals(6, c.rightKey);
        tap(-5);
        assertTrue(until(5000, () -> c.scene instanceof BattleScreen && c.leftKey == 3 && c.rightKey == 2));
        tap(-5); // Enter starts the mission
        assertEquals(3, phase());
        assertEquals(13, c.leftKey);
        p = b.getPlayer();
        // Enemy fire cannot end the test run; f_ turns this off to take damage.
        c.invincible = true;
    }

    @Test
    public void b_hudAndSoftKeysDrawnAfterTheFade() {
        c.refresh(); // every state change fades in: what is drawn under the fade is drawn again after it
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        b.paint(img.getGraphics());
        // After refresh all seven low redraw bits (127) are set.
        assertEquals(127, ((Byte) get(b, "redrawFlags")).intValue() & 127);
        run(0, 400);
        b.paint(img.getGraphics());
        int[] bar = new int[c.getWidth()];
        // y = height - 9 lies in the soft-key bar, so pixels not in the bar colour 0x202018 are
        // label text.
        img.getRGB(bar, 0, bar.length, 0, c.getHeight() - 9, bar.length, 1);
        int label = 0;
        for (int i = 0; i < bar.length; i++) {
            label += (bar[i] & 0xffffff) != 0x202018 ? 1 : 0;
        }
        assertTrue(label > 5); // "Weapon" and "Menu" on the soft-key bar
        int[] hp = new int[1];
        img.getRGB(hp, 0, 1, c.getWidth() / 2, 8, 1, 1);
        assertEquals(0x00CB00, hp[0] & 0xffffff); // the health bar, full
    }

    @Test
    public void c_weaponsFireLockOnSwitchThrowReloadScopeAirstrike() {
        // Positions are 16.16 fixed point: 80 << 16 is 80 px.
        b.spawnUnit(2, p.getX() + (80 << 16), p.getY(), -1, -1); // a soldier 80 px east
        run(0, 800); // the camera comes round
        run(-4, 150); // turn east, at him
        run(0, 200);
        assertNotNull(b.getSelected()); // a soldier in the aim cone is locked on
        int ammo = p.getWeapon().getClipAmmo();
        tap(-5);
        assertEquals(ammo - 1, p.getWeapon().getClipAmmo());
        // Either counts, since the shot may hit or miss.
        assertTrue(object(-1) != null || ((Integer) get(b, "tracerCount")).intValue() > 0); // an impact or a tracer
        run(0, 600);
        tap(-6); // Weapon: the grenade
        assertEquals(4, p.getWeapon().type);
        run(0, 500);
        tap(-5);
        run(0, 500);
        assertNotNull(object(-3)); // thrown
        assertEquals(0, p.getWeapon().type); // the last one: back to the rifle
        p.addItem(3); // the automatic rifle
        run(-5, 1000);
        // The clip holds 30, so fewer than 27 after one second held means more than three shots.
        assertTrue(p.getWeapon().getClipAmmo() < 30 - 3); // fires while held
        run(-5, 3000);
        // Three more seconds empty the clip, and the refill must come out of the 90-round reserve.
        assertTrue(p.getWeapon().getReserveAmmo() < 90 && p.getWeapon().getClipAmmo() > 0); // reloaded from the reserve
        p.addItem(2); // the scoped rifle
        // Weapon cycles through at most 9 steps, stopping on the wanted type.
        for (int i = 0; i < 9 && p.getWeapon().type != 2; i++) {
            tap(-6);
        }
        int x = p.getX();
        int cursor = ((Integer) get(b, "cursorX")).intValue();
        run(-4, 600);
        assertEquals(x, p.getX()); // the scope moves, the player stays
        assertTrue(((Integer) get(b, "cursorX")).intValue() > cursor);
        p.addItem(5); // an airdrop
        for (int i = 0; i < 9 && p.getWeapon().type != 5; i++) {
            tap(-6);
        }
        p.setPosition(180 << 16, 460 << 16);
        p.setDirection((byte) 0); // east: a free spot 100 px ahead
        run(0, 600);
        tap(-5);
        assertTrue(b.getStrikeDelay() > 0); // the airstrike's countdown runs
        // The countdown ends below 0; 20 s is at most 800 frames.
        assertTrue(until(20000, () -> b.getStrikeDelay() < 0 && phase() == 3)); // it has come down
    }

    @Test
    public void d_mountedGunMachineGunNestAndCharge() {
        p.setPosition(328 << 16, 400 << 16); // below the machine gunner: shot at, he leaves his nest
        run(-1, 100);
        // Up to 12 shots, 400 ms apart, until his empty nest (kind -16) appears.
        for (int i = 0; i < 12 && object(-16) == null; i++) {
            tap(-5);
            run(0, 400);
        }
        Actor2 nest = object(-16);
        noEnemies();
        Actor2 gun = object(31);
        gun.setState(1); // its crew is gone
        // 10 px right of and 8 px below the gun.
        p.setPosition(gun.getX() + (10 << 16), gun.getY() + (8 << 16));
        run(0, 200);
        assertEquals(14, c.leftKey); // phase 12: Leave
        assertEquals(12, phase());
        tap(-5);
        assertNotNull(object(-5)); // a shell
        tap(-6);
        assertEquals(3, phase());
        p.setPosition(nest.getX(), nest.getY() + (4 << 16));
        run(0, 200);
        assertEquals(13, phase()); // on the nest: sweep fire
        int aimX = num("cursorX"), aimY = num("cursorY");
        run(-3, 100); // a touch to the left turns the gun a little: the aim follows, it does not jump
        // Moves of under 8 px in total, counting x and y together.
        assertTrue(Math.abs(num("cursorX") - aimX) + Math.abs(num("cursorY") - aimY) < 8 << 16);
        run(0, 300);
        assertTrue(object(-1) != null || ((Integer) get(b, "tracerCount")).intValue() > 0);
        tap(-6);
        assertEquals(3, phase());
        Actor2 post = object(35);
        p.setPosition(post.getX(), post.getY() + (16 << 16)); // below the gun post
        // Up to six tries to aim up and plant a charge.
        for (int i = 0; i < 6 && b.getHeldActor() == null; i++) {
            tap(-1); // aim up at it
            run(0, 300);
            tap(-5); // a timed charge: the radio panel counts it down
            run(0, 700);
        }
        assertNotNull(b.getHeldActor());
        // Removes the charge so it cannot go off during the later tests.
        b.getHeldActor().deactivate();
        b.setHeldActor(null);
    }

    @Test
    public void e_movementSlidesAlongWallsStaysInTheAreaCameraFollows() {
        p.setPosition(230 << 16, 530 << 16);
        // Key code 51 is '3'; ending at y 496 or more means the cover stopped him.
        run(51, 1000); // keypad 3: up and right, into the cover along y 480-495
        assertTrue((p.getY() >> 16) >= 496); // held by it
        assertTrue((p.getX() >> 16) > 250); // slid right along it
        p.setPosition(200 << 16, 540 << 16);
        run(0, 800);
        int scroll = b.getLevelData().getMap(b.getMapIndex()).getScrollX();
        run(-4, 2500);
        assertEquals(344, p.getX() >> 16); // the area ends at 352
        assertTrue(b.getLevelData().getMap(b.getMapIndex()).getScrollX() > scroll);
    }

    @Test
    public void f_pickUpsFromCratesHealthRegenerates() {
        Actor2 crate = object(45); // drops a first aid kit
        c.invincible = false;
        // Down from 1000 to 600; the kit below must bring him back to the full 1000.
        p.takeDamage(400, 0, null);
        int hp = p.getHealth();
        run(0, 400);
        p.setPosition(crate.getX(), crate.getY() - (20 << 16));
        run(-2, 1500); // walk into it: a kick opens it, the kit drops and is collected
        assertEquals(1000, p.getHealth());
        assertTrue(hp < 1000);
        // -1 means the fly-in timer is not running; phase 4 is the first-time hint.
        assertTrue(((Integer) get(b, "pickupFlyTime")).intValue() != -1 || ((Integer) get(b, "pickupBlinkTime")).intValue() != -1
                || phase() == 4); // the HUD fly-in (or its first-time hint)
        // The hint has to be closed before play goes on.
        if (phase() == 4) {
            tap(-5);
        }
        p.takeDamage(100, 0, null);
        int hurt = p.getHealth();
        // 4 s is 160 frames, enough for the regeneration to start.
        run(0, 4000);
        assertTrue(p.getHealth() > hurt); // back after the pause in damage
    }

    @Test
    public void g_triggersDialogAndPath() {
        p.setPosition(262 << 16, 608 << 16);
        run(-4, 1000); // right onto the radio trigger
        assertEquals(4, phase());
        assertEquals(4, c.rightKey);
        tap(-5);
        assertEquals(3, phase());
        p.setPosition(120 << 16, 510 << 16);
        run(-4, 1000); // right onto the path trigger
        assertEquals(2, phase());
        assertTrue(((Boolean) get(b, "letterboxRunning")).booleanValue()); // the letterbox
        tap(-6); // Skip
        assertEquals(3, phase());
    }

    @Test
    public void h_rulesAmmoReloadAndPickUpEffects() {
        // This test drives the weapon objects and pick-ups directly, with no frames run.
        Scroller rifle = c.getWeapon(0);
        rifle.refill();
        rifle.useRound();
        rifle.reload();
        assertEquals(8, rifle.getClipAmmo()); // the rifle's clip refills without a reserve
        Scroller shotgun = c.getWeapon(1);
        shotgun.refill();
        for (int i = 0; i < 7; i++) {
            shotgun.useRound();
        }
        assertEquals(0, shotgun.getClipAmmo());
        shotgun.reload();
        // The reload moves 6 rounds into the clip and leaves 18 in the reserve.
        assertEquals(6, shotgun.getClipAmmo()); // a reload takes a clip from the reserve
        assertEquals(18, shotgun.getReserveAmmo());
        p.collect(-7); // a shotgun in hand
        assertEquals(1, p.getWeapon().type);
        int grenades = c.getWeapon(4).getTotalAmmo();
        p.collect(-10);
        assertEquals(grenades + 1, c.getWeapon(4).getTotalAmmo());
        p.takeDamage(300, 0, null);
        p.collect(-12);
        // 300 damage and then a kit: health is capped at 1000.
        assertEquals(1000, p.getHealth()); // health, never above the most
        int kit = b.spawnDrop(-12, p.getX(), p.getY());
        assertFalse(b.getActor(kit).isKickTarget()); // a falling kit is not kicked open: it is collected where it lands
        b.getActor(kit).deactivate();
    }

    @Test
    public void i_spreadShotsLandAtTheAimTheStrikeShadowOnlyWithAStrike() {
        noEnemies();
        p.addItem(3); // the automatic rifle: its shots spread
        for (int i = 0; i < 9 && p.getWeapon().type != 3; i++) {
            tap(-6);
        }
        p.setPosition(180 << 16, 460 << 16);
        p.setDirection((byte) 0);
        run(0, 600);
        int[] seen = new int[2];
        // Kept so the second paint can put it back. The first paint uses the overlay as it is; the
        // second has none.
        Object shadow = get(b, "overlayImage");
        for (int i = 0; i < 2; i++) { // the aim point drawn with and without the strike's shadow
            unnamed.TileMap view = b.getLevelData().getMap(b.getMapIndex());
            c.refresh();
            Image img = Image.createImage(c.getWidth(), c.getHeight());
            b.paint(img.getGraphics());
            img.getRGB(seen, i, 1, view.getViewX() + (num("altTargetX") - view.getScrollX() >> 16) + 10,
                    view.getViewY() + (num("altTargetY") - view.getScrollY() >> 16), 1, 1);
            set(b, "overlayImage", i == 0 ? null : shadow);
        }
        assertEquals(seen[0], seen[1]); // no strike in the air: no shadow
        // Old impacts are cleared so the next kind -1 actor is this shot's mark.
        for (int i = 0; i < b.getActors().length; i++) {
            if (b.getActor(i).getKind() == -1) {
                b.getActor(i).deactivate();
            }
        }
        c.keyPressed(-5);
        assertTrue(until(300, () -> object(-1) != null)); // the first shot's mark, before it fades
        Actor2 hit = object(-1);
        c.keyReleased(-5);
        // The mark must land within 30 px of the aim on each axis.
        assertTrue(Math.abs(hit.getX() - num("cursorX")) < 30 << 16 && Math.abs(hit.getY() - num("cursorY")) < 30 << 16);
    }

    @Test
    public void j_reversedAnimationsShowTheirFirstFrame() {
        unnamed.AnimationPlayer jump = b.getShapes().newSprite();
        jump.setReversed(true);
        // update(101) passes just over one 100 ms frame per step. Eight reads show 3, 2, 1, 0
        // twice: the loop restarts at frame 3.
        jump.setAnimation(50, true, true); // four frames of 100 ms, backwards
        String frames = "";
        // Each frame is read before the update, so the first read is the starting frame.
        for (int i = 0; i < 8; i++, jump.update(101)) {
            frames += jump.getFrame();
        }
        assertEquals("32103210", frames);
    }

    @Test
    public void k_aVehicleDrivesAShortStepOfItsPath() {
        unnamed.TileMap map = b.getLevelData().getMap(b.getMapIndex());
        // The new path's id is the old array length.
        short[][] paths = (short[][]) get(map, "segments");
        short[][] more = new short[paths.length + 1][];
        System.arraycopy(paths, 0, more, 0, paths.length);
        more[paths.length] = new short[] {120, 420, 130, 420}; // a path of one 10 px step
        set(map, "segments", more);
        Actor2 car = b.getActor(b.spawnActor(32, 120 << 16, 420 << 16));
        car.setPathId(paths.length);
        car.setTriggerId(-1);
        run(0, 300);
        // Started at x 120 px; any movement east shows the one-step path was driven.
        assertTrue(car.getX() > 120 << 16);
    }
}
