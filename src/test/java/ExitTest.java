import static org.junit.Assert.assertNotEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ExitTest {
	@Test
	public void exitEndsTheMIDletAndTheHostTakesTheScreen() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "msf"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		((msf) midlet).commandAction(msf.CommandExit, msf.mc);
		MIDlet host = MIDletBridge.getCurrentMIDlet();
		assertNotEquals(midlet, host);
		assertNotEquals(msf.mc, javax.microedition.lcdui.Display.getDisplay(host).getCurrent());
	}
}
