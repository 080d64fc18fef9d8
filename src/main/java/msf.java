/*
 * MIDlet entry point that builds the shared MapCanvas once, attaches Play and Exit commands and
 * handles them. In mode 0, Play removes both commands, starts the intro and sets mode 1; otherwise
 * Play clears the shot and hit state and resets both fighters and their health.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class msf extends MIDlet  implements CommandListener{
	public static Display display;  	
	public static MapCanvas mc;
	public static Command CommandPlay;
	public static Command CommandExit;


	public void startApp()
	{
	// startApp runs again when the host resumes the MIDlet after pauseApp: the game goes on.
	if(display==Display.getDisplay(this)) return;

	CommandPlay=new Command("Play",Command.SCREEN, 1);
	CommandExit=new Command("Exit",Command.SCREEN, 2);
	mc=new MapCanvas();

	mc.addCommand(CommandPlay);
	mc.addCommand(CommandExit);
	mc.setCommandListener(this);
	mc.init();
	// display is assigned only after setup, so the check at the top of startApp skips setup on
	// later calls.
	display=Display.getDisplay(this);
	display.setCurrent(mc);


	}
	
	/**
	 * Pauses the calling thread for d milliseconds; any exception is ignored.
	 */
	public void sleep(int d)
	{
	try
	{Thread.sleep(d);
	}
	catch(Exception e)
	{}
	}

	

	public void commandAction(Command c, Displayable s)
		{
		if(c==CommandExit)
		{
		notifyDestroyed();
		}
	
		else
		if(c==CommandPlay){
			if(MapCanvas.mode==0){
		mc.removeCommand(CommandPlay);
		mc.removeCommand(CommandExit);
		new Intro().start();
		 MapCanvas.mode=1;}
		else{
      	mc.ryuShotX = 0;            // remove from screen
     	mc.hits=0;
     		mc.showHit=false;
      	// Ryu's reset puts him back at x 4 and idle status.
      	mc.ryu.reset();
      	mc.lee.reset();
      	mc.ryuHealth = 100;
      	mc.leeHealth = 100;
		MapCanvas.still=false;
		mc.repaint();

		}
		}
	}
	public void pauseApp()    {}
	public void destroyApp(boolean unconditional) {}
	
	
	}
