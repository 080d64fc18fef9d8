/*
 * Starts the game in the headless host and sends the Exit command to the MIDlet. It then checks
 * that the host's current MIDlet is another one, whose display no longer shows the game canvas.
 */
import static org.junit.Assert.assertNotEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMIDletAndTheHostTakesTheScreen() throws Exception {
		GameTest.start();
		msf midlet = GameTest.midlet;
		midlet.commandAction(msf.CommandExit, msf.mc);
		MIDlet host = MIDletBridge.getCurrentMIDlet();
		assertNotEquals(midlet, host);
		assertNotEquals(msf.mc, javax.microedition.lcdui.Display.getDisplay(host).getCurrent());
	}
}
