import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode, stops its loop, and drives it
 * through its own key and command dispatch, a tick at a time.
 */
final class Play
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int HASH = 35;
  private static Image canvas;
  private static boolean started;

  static synchronized void start() throws Exception
  {
    if (!started)
    {
      started = true;
      Headless.main(new String[] { "--appclassloader", "system", "PirateMidlet" });
      for (int i = 0; (i < 100) && (Engine.instance == null); i++)
        Thread.sleep(50);
      Engine.running = false;
      Thread.sleep(300);
      canvas = Image.createImage(176, 220);
    }
    Engine.hintsEnabled = false;
    Engine.rng.setSeed(7);
  }

  static void key(int code)
  {
    Engine.instance.keyPressed(code);
    Engine.instance.keyReleased(code);
    paint();
  }

  /**
   * Holds the key down for the given number of ticks.
   */
  static void hold(int code, int ticks)
  {
    Engine.instance.keyPressed(code);
    ticks(ticks);
    Engine.instance.keyReleased(code);
  }

  static void ticks(int n)
  {
    for (int i = 0; i < n; i++)
      Engine.tick();
    paint();
  }

  /**
   * Days pass on the map; the encounter count is held back so that no ship comes along.
   */
  static void days(int n)
  {
    for (int i = 0; i < n; i++)
    {
      PirateGame.fiveDayCounter = 0;
      int day = PirateGame.dayOfMonth;
      for (int t = 0; (t < 30) && (day == PirateGame.dayOfMonth); t++)
        Engine.tick();
    }
    paint();
  }

  static void paint()
  {
    Engine.paintAll(canvas.getGraphics());
  }

  static int topId()
  {
    return Engine.widgetId[Engine.top()];
  }

  static String text()
  {
    return Engine.texts[Engine.content[Engine.top()]];
  }

  static int[] menu()
  {
    return Engine.menuIds[Engine.content[Engine.top()]];
  }

  /**
   * Moves the highlight of the menu on top to the item with this id and presses fire.
   */
  static void choose(int id)
  {
    int[] ids = menu();
    for (int i = 0; (i < ids.length) && (ids[Engine.selection[Engine.content[Engine.top()]]] != id); i++)
      key(DOWN);
    if (ids[Engine.selection[Engine.content[Engine.top()]]] != id)
      throw new AssertionError("no menu item " + id);
    key(FIRE);
  }

  static void toMainMenu()
  {
    Engine.showOverlay(-1);
    PirateGame.menuState = 0;
    PirateGame.openIntro();
    key(FIRE);
  }

  /**
   * A new game from the main menu, with the name entered in the name box.
   */
  static void newGame()
  {
    toMainMenu();
    choose(1);
    Engine.nameBox.setString("Jack");
    Engine.instance.commandAction(Engine.nameOk, Engine.nameBox);
  }

  /**
   * A new game, then the ship is put beside a port and docks there through the sail menu.
   */
  static void dockAt(int port, boolean newGame)
  {
    if (newGame)
      newGame();
    PirateGame.playerShip.posX = PirateGame.ports[port].posX;
    PirateGame.playerShip.posY = PirateGame.ports[port].posY;
    key(LEFT_SOFT);
    choose(51);
  }

  static Object field(Object target, String name) throws Exception
  {
    Field f = PirateGame.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static boolean known(int port) throws Exception
  {
    return ((Boolean)field(PirateGame.ports[port], "known")).booleanValue();
  }

  static int home(int port, String axis) throws Exception
  {
    return ((Integer)field(PirateGame.ports[port], "home" + axis)).intValue();
  }
}
