import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the Engine, makes it current and sets its loop going.
 */
public final class PirateMidlet extends MIDlet
{
  protected final void startApp()
  {
    if (Engine.midlet == null)
    {
      Engine engine = new Engine(this);
      Display.getDisplay(this).setCurrent(engine);
      new Thread(engine).start();
    }
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
    Engine.running = false;
  }
}
