/*
 * Checks the title screen shown before any Play: mode 0, the canvas on the display with Play and
 * Exit, a white top-left pixel, and over 50 black pixels from the title text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen, before anything is played. */
public class StartTest {
	@BeforeClass
	public static void start() {
		GameTest.start();
	}

	@Test
	public void startShowsTitleScreen() throws Exception {
		assertEquals(0, MapCanvas.mode);
		GameTest.await(() -> msf.display.getCurrent() == GameTest.mc);
		assertTrue(GameTest.commands().contains(msf.CommandPlay) && GameTest.commands().contains(msf.CommandExit));
		int[] s = GameTest.screen();
		assertEquals(0xFFFFFF, GameTest.at(s, 0, 0));
		int black = 0;
		for (int p : s) if (p == 0) black++;
		assertTrue("title text", black > 50);
	}
}
