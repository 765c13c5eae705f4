/*
 * Runs the MIDlet lifecycle. The first startApp creates and launches a GameCanvas. Each later
 * startApp makes the held canvas current again and restarts its loop. Pause, destroy and exit stop
 * that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GTS extends MIDlet
{
    private GameCanvas canvas;
    public static int launchCount=0;
    public void startApp() throws MIDletStateChangeException
    {
        // launchCount is static, so only the very first startApp call takes the launch branch.
        if(launchCount==0)
        {
       		new GameCanvas(this,0).launch();
       		launchCount++;
    	}
       	else
    	{
       		showCanvas();
    	}
    }
    public void pauseApp()
    {
       canvas.stopLoop();
    }

    public void destroyApp(boolean unconditional)
    {
    	canvas.stopLoop();
    }

    public final void exit()
    {
   	    // busy is set before destroyApp and notifyDestroyed, so it is already 1 when the loop is
   	    // stopped.
   	    canvas.busy=1;
    	destroyApp(false);
        notifyDestroyed();
    }

    // SMS sending is stubbed out; a send never goes through.
    public static boolean sendSMS(String destination, String message)
    {
    	return false;
    }

    public void initGame()
    {
    	canvas=null;

    	canvas  = new GameCanvas(this);
    }

    public void showCanvas() throws MIDletStateChangeException
    {
	    Display.getDisplay(this).setCurrent(canvas);
	    canvas.startLoop();
    }

    public void resetGame() {
    	initGame();
    }


    public void showGame() throws MIDletStateChangeException
    {
        showCanvas();
    }

}
