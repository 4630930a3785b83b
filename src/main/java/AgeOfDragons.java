import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AgeOfDragons
  extends MIDlet
{
  /**
   * Kept across calls so a later startApp reuses this screen.
   */
  private GameScreen screen;
  
  public void startApp()
  {
    //create the game screen once and show it
    if (screen == null)
    {
      screen = new GameScreen();
    }
    // Runs on every startApp call, not just the first one.
    Display.getDisplay(this).setCurrent(screen);
  }
  
  public void pauseApp()
  {
  }
  
  public void destroyApp(boolean unconditional)
  {
  }
}
