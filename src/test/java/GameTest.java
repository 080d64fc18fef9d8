/*
 * Test helpers drive the game through the same entry points a user reaches: commandAction for
 * Play, keyPressed with the canvas key codes, and paint into an off-screen Image to read pixels.
 * The Game thread is found among the live threads and frozen by raising Game.speed and
 * interrupting its sleep. Tests can then set fields on the canvas and fighters and check what
 * single key presses do, without the loop moving anything. Each test calls fight() first to reach
 * a rematch with known positions, and release() lets the loop run again where a test needs Lee's
 * moves or collisions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays msf in MicroEmulator's Headless host as a user does; each test starts from a fresh fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * A sleep length in ms long enough that the held Game thread does not wake during a test; hold
	 * also waits for Game.count to advance by at least this much.
	 */
	static final int HELD = 30000000;
	static msf midlet;
	static MapCanvas mc;

	@BeforeClass
	public static void start() {
		// Launches the MIDlet class msf in MicroEmulator with an in-memory record store and the
		// system class loader, so the game's classes are the ones the test code sees.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "msf"});
		midlet = (msf) MIDletBridge.getCurrentMIDlet();
		mc = msf.mc;
	}

	static void await(BooleanSupplier state) throws InterruptedException {
		// Polls every 2 ms and fails the test once 20 seconds pass without the state becoming
		// true.
		long end = System.currentTimeMillis() + 20000;
		while (!state.getAsBoolean()) {
			assertTrue("state not reached", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	static void key(int action) {
		// Calls keyPressed directly on the test thread, so the canvas has handled the key by the
		// time key returns.
		mc.keyPressed(mc.getKeyCode(action));
	}

	static void play() {
		midlet.commandAction(msf.CommandPlay, mc);
	}

	static Vector<?> commands() {
		try {
			// Displayable's getCommands is read by reflection with access checks turned off; any
			// reflection failure becomes a test failure.
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(mc);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What paint draws, as RGB without alpha. */
	static int[] screen() {
		int w = MapCanvas.CanvasWidth, h = MapCanvas.CanvasHeight;
		// Paints the canvas into an off-screen image of the canvas size instead of reading the
		// host display.
		Image img = Image.createImage(w, h);
		mc.paint(img.getGraphics());
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// Dropping the alpha byte lets tests compare against plain 0xRRGGBB values such as
		// 0x008000.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int at(int[] screen, int x, int y) {
		return screen[y * MapCanvas.CanvasWidth + x];
	}

	static Game game() {
		// The game loop runs as a Thread subclass of type Game; this returns null until one is
		// alive.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof Game) return (Game) t;
		}
		return null;
	}

	static boolean asleep() {
		// True while the Game thread's stack contains a Game.sleep frame, that is, between ticks.
		return java.util.Arrays.stream(game().getStackTrace())
				.anyMatch(e -> e.getClassName().equals("Game") && e.getMethodName().equals("sleep"));
	}

	/** Ends the Game thread's sleep; after one more tick it sleeps for HELD ms, so Lee stands still. */
	static void hold() throws InterruptedException {
		// If already held, a second hold would wait for a tick that will not come for HELD ms.
		if (Game.speed == HELD) return;
		int count = Game.count;
		Game.speed = HELD;
		// Interrupting only once the thread is inside Game.sleep cuts that sleep short, so the
		// next tick runs at once and then sleeps at the new speed.
		await(GameTest::asleep);
		game().interrupt();
		// Done once Game.count has moved on by at least HELD and the thread is back asleep, so no
		// tick is in progress while the test edits fields.
		await(() -> Game.count - count >= HELD && asleep());
	}

	static void release() {
		// Restores a 100 ms speed and wakes the thread, which would otherwise finish its HELD-long
		// sleep first.
		Game.speed = 100;
		game().interrupt();
	}

	/** A fresh fight, Ryu at 4 and Lee at 156, with the Game thread held. */
	static void fight() throws Exception {
		// Mode 0 is the title screen, and the first Play there starts the intro.
		if (MapCanvas.mode == 0) play();
		await(() -> !Intro.showing && game() != null);
		// Play during a fight restarts the match, as rematchResetsAndUnfreezes checks.
		play();
		hold();
		// Restarting again once held undoes whatever the one tick let through by hold changed.
		play();
		// These fields are not among those the rematch is checked to reset, so they are cleared by
		// hand.
		mc.leeShotX = 0;
		mc.lee.status = 0;
		mc.ryu.status = 0;
		mc.ryu.progress = 0;
		mc.ryu.moveStep = 0;
		// Flushes any pending repaint before the test starts.
		mc.serviceRepaints();
	}

	@Test
	public void controlsMoveAndHit() throws Exception {
		fight();
		// From Ryu at 4, RIGHT steps 2 pixels to 6 and LEFT steps back to 4. FIRE then starts a
		// shot at x + 33 = 37.
		key(Canvas.RIGHT);
		assertEquals(6, mc.ryu.x);
		key(Canvas.LEFT);
		assertEquals(4, mc.ryu.x);
		key(Canvas.FIRE);
		assertEquals(37, mc.ryuShotX);
		// Firing leaves Ryu busy, which would refuse the punch.
		mc.ryu.status = 0;
		// Lee 18 pixels away is in punch range. The hit costs 5 health, pushes Lee 2 pixels to 24
		// and marks the hit at 24.
		mc.lee.x = 22;
		key(Canvas.UP);
		assertEquals(95, mc.leeHealth);
		assertEquals(24, mc.lee.x);
		assertEquals(24, mc.hitX);
	}

	@Test
	public void movesStopAtLeeAndTheEdge() throws Exception {
		fight();
		// With Lee 17 pixels ahead, the two RIGHT presses end at 5, not 8. From 1, LEFT stops at
		// the left edge, 0.
		mc.lee.x = 21;
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		assertEquals(5, mc.ryu.x);
		mc.ryu.x = 1;
		key(Canvas.LEFT);
		assertEquals(0, mc.ryu.x);
	}

	@Test
	public void hitRangesAndRefusals() throws Exception {
		fight();
		// Each row holds the key, the distance to Lee and the expected health. UP reaches 18 but
		// not 19, DOWN reaches 20 but not 21, and each hit costs 5.
		int[][] strikes = {{Canvas.UP, 18, 95}, {Canvas.UP, 19, 100}, {Canvas.DOWN, 20, 95}, {Canvas.DOWN, 21, 100}};
		for (int[] strike : strikes) {
			// Cleared each round so the previous strike's pose does not refuse the next one.
			mc.ryu.status = 0;
			mc.leeHealth = 100;
			mc.lee.x = mc.ryu.x + strike[1];
			key(strike[0]);
			assertEquals("distance " + strike[1], strike[2], mc.leeHealth);
		}
		mc.ryu.status = 0;
		// A shot is refused with Lee at 41, which leaves ryuShotX at 0.
		mc.lee.x = mc.ryu.x + 41;
		key(Canvas.FIRE);
		assertEquals("too close", 0, mc.ryuShotX);
		mc.lee.x = mc.ryu.x + 42;
		// After UP, Ryu is busy and FIRE is refused even at 42.
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals("busy", 0, mc.ryuShotX);
		mc.ryu.status = 0;
		// A nonzero ryuShotX means a shot is in flight, and that blocks another.
		mc.ryuShotX = 50;
		key(Canvas.FIRE);
		assertEquals("one in flight", 50, mc.ryuShotX);
		mc.ryuShotX = 0;
		key(Canvas.FIRE);
		assertEquals(mc.ryu.x + 33, mc.ryuShotX);
	}

	@Test
	public void sequenceFiresAt61UntilGameClearsIt() throws Exception {
		fight();
		// RIGHT, LEFT, DOWN, RIGHT is a sequence that sets progress to 61 and fires a shot at x +
		// 33 without any FIRE press.
		key(Canvas.RIGHT);
		key(Canvas.LEFT);
		key(Canvas.DOWN);
		mc.ryu.status = 0; // the kick pose is over after two paints
		key(Canvas.RIGHT);
		assertEquals(61, mc.ryu.progress);
		assertEquals(mc.ryu.x + 33, mc.ryuShotX);
		release();
		// Once running, the Game thread resets progress and moveStep to 0.
		await(() -> mc.ryu.progress == 0 && mc.ryu.moveStep == 0);
	}

	@Test
	public void computerPlaysLee() throws Exception {
		fight();
		// At half health the bar at x 4 is green at OFFY + 13 and white from OFFY + 14.
		mc.ryuHealth = 50;
		int[] s = screen();
		assertEquals(0x008000, at(s, 4, MapCanvas.OFFY + 13));
		assertEquals(0xFFFFFF, at(s, 4, MapCanvas.OFFY + 14));
		mc.ryuHealth = 100;
		// With Ryu at full health and Lee 16 pixels away, the running loop makes Lee strike: Ryu
		// loses 5 or 10, and lightflag changes.
		mc.lee.x = mc.ryu.x + 16;
		int light = MapCanvas.lightflag;
		release();
		await(() -> mc.ryuHealth < 100);
		int health = mc.ryuHealth;
		assertTrue("punch or kick: " + health, health == 95 || health == 90);
		await(() -> MapCanvas.lightflag != light);
	}

	@Test
	public void gameLoopCollisions() throws Exception {
		fight();
		// Ryu's shot starts at 37 and reaches Lee at 100 under the running loop, costing Lee 25
		// and clearing the shot. Lee's own shot costs Ryu 20.
		mc.lee.x = 100;
		key(Canvas.FIRE);
		release();
		await(() -> mc.leeHealth < 100);
		assertEquals(75, mc.leeHealth);
		assertEquals(0, mc.ryuShotX);
		fight();
		mc.lee.fire();
		release();
		await(() -> mc.ryuHealth < 100);
		assertEquals(80, mc.ryuHealth);
	}

	@Test
	public void matchEndShowsResultAndFreezes() throws Exception {
		String[] results = {" You Win ", " You Lose "};
		for (String result : results) {
			fight();
			release();
			// Zero health for either fighter is expected to set MapCanvas.still once the loop
			// runs.
			if (result.contains("Win")) mc.leeHealth = 0; else mc.ryuHealth = 0;
			await(() -> MapCanvas.still);
			int[] s = screen();
			// This is one row above the vertical centre for the font height. On that row the grey
			// pixels number stringWidth(result) - 1, spaces included.
			int row = MapCanvas.OFFY + (MapCanvas.CanvasHeight - mc.font.getHeight()) / 2 - 1;
			int grey = 0;
			for (int x = 0; x < MapCanvas.CanvasWidth; x++) if (at(s, x, row) == 0x808080) grey++;
			assertEquals(result, mc.font.stringWidth(result) - 1, grey);
			int x = mc.ryu.x;
			// While still, RIGHT no longer moves Ryu.
			key(Canvas.RIGHT);
			assertEquals(x, mc.ryu.x);
		}
	}

	@Test
	public void rematchResetsAndUnfreezes() throws Exception {
		fight();
		release();
		mc.leeHealth = 0;
		await(() -> MapCanvas.still);
		// Scrambles the positions, a shot and the hit marker so the rematch has something to
		// reset.
		mc.ryu.x = 40;
		mc.lee.x = 90;
		mc.ryuShotX = 50;
		mc.showHit = true;
		int count = Game.count;
		play();
		// Play after the match ended clears still and restores the start state: Ryu at 4, Lee at
		// CanvasWidth - 20, full health, no shot and no hit shown. The loop then ticks again.
		assertFalse(MapCanvas.still);
		assertEquals(4, mc.ryu.x);
		assertEquals(MapCanvas.CanvasWidth - 20, mc.lee.x);
		assertEquals(100, mc.ryuHealth);
		assertEquals(100, mc.leeHealth);
		assertEquals(0, mc.ryuShotX);
		assertFalse(mc.showHit);
		await(() -> Game.count > count);
	}
}
