/*
 * Follows the first Play from the title screen. The intro runs with Play removed from the
 * commands, and its first five frames paint a corner background of black, black, black, grey,
 * white. When it ends, both commands return and the Game thread starts. With the thread held, the
 * fight screen is checked against the background image, both standing sprites and the health bars
 * on both sides, and a pause then resume keeps the same canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The first Play: the intro, then the fight. */
public class PlayTest {
	@BeforeClass
	public static void start() {
		GameTest.start();
	}

	@Test
	public void playShowsIntroThenFight() throws Exception {
		MapCanvas mc = GameTest.mc;
		GameTest.play();
		assertEquals(1, MapCanvas.mode);
		assertFalse(GameTest.commands().contains(msf.CommandPlay));
		int[] backgrounds = new int[5];
		for (int k = 1; k <= 5; k++) {
			// A final copy of k for the lambda.
			int frame = k;
			GameTest.await(() -> Intro.count >= frame);
			mc.serviceRepaints();
			backgrounds[k - 1] = GameTest.at(GameTest.screen(), 0, 0);
		}
		assertArrayEquals(new int[] {0, 0, 0, 0x808080, 0xFFFFFF}, backgrounds);
		GameTest.await(() -> !Intro.showing && GameTest.game() != null && GameTest.commands().contains(msf.CommandExit));
		assertTrue(GameTest.commands().contains(msf.CommandPlay));
		GameTest.hold();
		int[] s = GameTest.screen();
		int x = MapCanvas.OFFX, y = MapCanvas.OFFY;
		int[] back = new int[1];
		mc.backImage.getRGB(back, 0, 1, 0, 0, 1, 1);
		assertEquals(back[0] & 0xFFFFFF, GameTest.at(s, x, y));
		// Each sprite's first pixel lands at a fixed offset from its fighter's position: (9, 20)
		// for Ryu and (7, 17) for Lee.
		assertEquals(mc.ryuStand.pixels[0] & 0xFFFFFF, GameTest.at(s, mc.ryu.x + 9, mc.ryu.y + 20));
		assertEquals(mc.leeStand.pixels[0] & 0xFFFFFF, GameTest.at(s, mc.lee.x + 7, mc.lee.y + 17));
		assertEquals(0x008000, GameTest.at(s, 4, y + 4));
		assertEquals(0x008000, GameTest.at(s, MapCanvas.CanvasWidth - 8, y + 4));
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameTest.midlet);
		host.pauseApp();
		host.startApp();
		assertSame("resume keeps the fight", mc, msf.mc);
	}
}
