import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and loop, with the helpers, resources, widgets and screens that PirateGame
 * calls. Every widget is an int handle into the tables below. Keys, ticks and painting all run
 * under one lock, so the rules never see two of them at once.
 */
public final class Engine extends Canvas implements Runnable, CommandListener
{
  public static MIDlet midlet;
  public static Engine instance;
  public static boolean running;
  static final Object lock = new Object();
  static Random rng = new Random();
  public static boolean hintsEnabled = true;
  private static final int TICK_MILLIS = 80;
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;
  private static final int BACK = 0xE8D4A0;
  private static final int INK = 0x3A2410;
  private static final int BAR = 0x5A3C1E;
  private static final int SELECT = 8352081;
  // Widget kinds.
  private static final int DIALOG = 1;
  private static final int MENU = 2;
  private static final int TEXT = 3;
  private static final int PANEL = 4;
  private static final int SOFTKEYS = 5;
  /**
   * Handles are reused in a ring; a handle still on screen is skipped.
   */
  private static final int WIDGETS = 64;
  private static int nextWidget;
  static final int[] kind = new int[WIDGETS];
  static final int[] widgetId = new int[WIDGETS];
  static final int[] content = new int[WIDGETS];
  static final int[] selection = new int[WIDGETS];
  static final String[] titles = new String[WIDGETS];
  static final String[] texts = new String[WIDGETS];
  /**
   * A text item's lines, wrapped once after each change of its text.
   */
  private static final Vector[] wrapped = new Vector[WIDGETS];
  private static final String[][] menuLabels = new String[WIDGETS][];
  static final int[][] menuIds = new int[WIDGETS][];
  static final String[][] buttonLabels = new String[WIDGETS][2];
  static final int[][] buttonCommands = new int[WIDGETS][2];
  private static final int[] panelType = new int[WIDGETS];
  public static final int[] panelX = new int[WIDGETS];
  public static final int[] panelY = new int[WIDGETS];
  public static final int[] panelWidth = new int[WIDGETS];
  public static final int[] panelHeight = new int[WIDGETS];
  public static final int[] panelData = new int[WIDGETS];
  public static final int[] panelLayout = new int[WIDGETS];
  /**
   * Layouts 0 to 5: the content area of a full-screen dialog, under its title and above its
   * softkeys.
   */
  public static final int[] layoutX = { 4, 4, 4, 4, 4, 4 };
  public static final int[] layoutY = { 22, 22, 22, 22, 22, 22 };
  public static final int[] layoutWidth = { 168, 168, 168, 168, 168, 168 };
  public static final int[] layoutHeight = { 164, 164, 164, 164, 164, 164 };
  static int screen = -1;
  static int overlay = -1;
  private static int lastMenu = -1;
  private static int activeMenu = -1;
  private static int lastSoftkeys = -1;
  private static int subscreenReturn = -1;
  private static String noticeText;
  private static int noticeTicks;
  private static final Image[] images = new Image[32];
  private static final Font[] fonts = new Font[32];
  private static Player music;
  // The map that drawMap draws.
  private static int mapW;
  private static int mapH;
  private static int mapImage;
  private static byte[] mapTileBytes;
  private static byte[] mapFlags;
  private static int mapViewW;
  private static int mapViewH;
  // Engine's own screens, in menuState 1.
  private static final int SPLASH = 20;
  private static final int INTRO = 21;
  private static final int MAIN_MENU = 22;
  private static final int SETTINGS = 23;
  private static final int HELP = 24;
  private static final int GAME_END = 25;
  static TextBox nameBox;
  static final Command nameOk = new Command("\u786e\u5b9a", Command.OK, 1);
  static final Command nameBack = new Command("\u8fd4\u56de", Command.BACK, 2);

  public Engine(MIDlet owner)
  {
    midlet = owner;
    instance = this;
    running = true;
    setFullScreenMode(true);
    synchronized (lock)
    {
      PirateGame.openSplash();
    }
  }

  /**
   * The loop: a tick of the screen and a repaint about twelve times a second.
   */
  public final void run()
  {
    while (running)
    {
      long start = System.currentTimeMillis();
      synchronized (lock)
      {
        tick();
      }
      repaint();
      long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(Math.max(rest, 5));
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * The screen ticks unless an overlay is up.
   */
  static final void tick()
  {
    if (noticeTicks > 0)
      noticeTicks--;
    if ((overlay != -1) || (screen == -1))
      return;
    if (kind[screen] == PANEL)
    {
      PirateGame.update();
    }
    else if (kind[screen] == SOFTKEYS)
    {
      battleTick();
    }
    else if ((kind[screen] == DIALOG) && (kind[content[screen]] == PANEL))
    {
      if (panelType[content[screen]] == 8)
        PirateGame.transferStep();
      else if (panelType[content[screen]] == 10)
        PirateGame.bankStep();
    }
  }

  public static final void exit()
  {
    running = false;
    playMusic(-1);
    midlet.notifyDestroyed();
  }

  protected final void keyPressed(int key)
  {
    synchronized (lock)
    {
      press(key);
    }
    repaint();
  }

  protected final void keyReleased(int key)
  {
    synchronized (lock)
    {
      Keys.pressed &= ~Keys.gameAction(key);
    }
  }

  /**
   * PirateGame.onKeyPressed first, then the widget's own handling, then PirateGame.onKey with the
   * widget's id. A key goes no further once it has changed the screen.
   */
  static final void press(int key)
  {
    Keys.pressed |= Keys.gameAction(key);
    int before = top();
    PirateGame.onKeyPressed(key);
    int h = top();
    if ((h == -1) || (h != before))
      return;
    widgetKey(h, key, Keys.gameAction(key));
    if (h == top())
      PirateGame.onKey(kind[h] == PANEL ? panelData[h] : widgetId[h], key);
  }

  static int top()
  {
    return overlay != -1 ? overlay : screen;
  }

  private static void widgetKey(int h, int key, int action)
  {
    if (kind[h] == PANEL)
    {
      if (!PirateGame.acceptsInput())
        return;
      if (key == -6)
        PirateGame.onSoftkey(h, 0);
      else if (key == -7)
        PirateGame.onSoftkey(h, 1);
      else
        PirateGame.onMapPanelKey(h, key);
    }
    else if (kind[h] == SOFTKEYS)
    {
      if (key == -6)
        pressButton(h, 0);
      else if (key == -7)
        pressButton(h, 1);
      else
        battleKey(action);
    }
    else if (kind[h] == DIALOG)
    {
      int c = content[h];
      if (key == -6)
        pressButton(h, 0);
      else if (key == -7)
        pressButton(h, 1);
      else if (kind[c] == MENU)
      {
        if (action == 1)
          selection[c] = wrap(selection[c] - 1, 0, menuIds[c].length);
        else if (action == 2)
          selection[c] = wrap(selection[c] + 1, 0, menuIds[c].length);
        else if (action == 16)
          PirateGame.onCommand(widgetId[h], menuIds[c][selection[c]]);
      }
      else
      {
        if ((kind[c] == TEXT) && (action == 1))
          selection[c] = Math.max(selection[c] - 1, 0);
        else if ((kind[c] == TEXT) && (action == 2))
          selection[c] = Math.min(selection[c] + 1, Math.max(textLines(c).size() - visibleLines(h), 0));
        else if ((kind[c] == PANEL) && (panelType[c] == 8))
          PirateGame.onTransferKey(c, key);
        if (action == 16)
          pressButton(h, 0);
      }
    }
  }

  /**
   * A button with command 15 on a dialog that holds a menu sends the highlighted item's id.
   */
  private static void pressButton(int h, int slot)
  {
    if (buttonLabels[h][slot] == null)
      return;
    int command = buttonCommands[h][slot];
    int c = content[h];
    if ((command == 15) && (kind[h] == DIALOG) && (kind[c] == MENU))
      command = menuIds[c][selection[c]];
    PirateGame.onCommand(widgetId[h], command);
  }

  // ---------------------------------------------------------------- helpers

  public static final int clamp(int v, int lo, int hi)
  {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /**
   * Into [lo, hi): one span past either end comes round to the other.
   */
  public static final int wrap(int v, int lo, int hi)
  {
    int span = hi - lo;
    int i = (v - lo) % span;
    if (i < 0)
      i += span;
    return lo + i;
  }

  /**
   * Fixed point with 8 fraction bits: 256 is 1.
   */
  public static final int square(int x)
  {
    return (int)((long)x * x >> 8);
  }

  /**
   * The fixed-point root, the inverse of square: sqrt(square(x)) is x.
   */
  public static final int sqrt(int x)
  {
    long v = (long)x << 8;
    if (v <= 0)
      return 0;
    long r = v;
    long next = (r + 1) / 2;
    while (next < r)
    {
      r = next;
      next = (r + v / r) / 2;
    }
    return (int)r;
  }

  public static final int fixedMul(int a, int b)
  {
    return (int)((long)a * b >> 8);
  }

  /**
   * 92160 angle units to a turn; the result is fixed point, 256 for 1.
   */
  public static final int sin(int angle)
  {
    return (int)Math.floor(Math.sin(angle * Math.PI / 46080) * 256 + 0.5);
  }

  public static final int cos(int angle)
  {
    return sin(angle + 23040);
  }

  /**
   * The angle of (x, y) in (-46080, 46080], found by halving within the quarter turn.
   */
  public static final int atan2(int y, int x)
  {
    if ((x == 0) && (y == 0))
      return 0;
    int ax = Math.abs(x);
    int ay = Math.abs(y);
    int lo = 0;
    int hi = 23040;
    while (lo < hi)
    {
      int mid = (lo + hi) / 2;
      double r = mid * Math.PI / 46080;
      if (Math.sin(r) * ax < Math.cos(r) * ay)
        lo = mid + 1;
      else
        hi = mid;
    }
    if (x < 0)
      lo = 46080 - lo;
    return y < 0 ? -lo : lo;
  }

  public static final int alignToTile(int v)
  {
    return v & ~255;
  }

  /**
   * In [lo, hi); lo when the range is empty.
   */
  public static final int random(int lo, int hi)
  {
    if (hi <= lo)
      return lo;
    return lo + rng.nextInt(hi - lo);
  }

  public static final int randomPercent()
  {
    return random(0, 100);
  }

  public static final boolean chance(int percent)
  {
    return randomPercent() < percent;
  }

  public static final int weightedRandom(int[] weights)
  {
    int total = 0;
    for (int i = 0; i < weights.length; i++)
      total += weights[i];
    return bracketIndex(weights, random(0, total));
  }

  /**
   * A value in [lo, hi) other than except.
   */
  public static final int randomOther(int except, int lo, int hi)
  {
    if ((except < lo) || (except >= hi))
      return random(lo, hi);
    int i = random(lo, hi - 1);
    return i >= except ? i + 1 : i;
  }

  /**
   * The index of the cumulative band that holds value; values past the end fall in the last band.
   */
  public static final int bracketIndex(int[] widths, int value)
  {
    int end = 0;
    for (int i = 0; i < widths.length; i++)
    {
      end += widths[i];
      if (value < end)
        return i;
    }
    return widths.length - 1;
  }

  public static final boolean contains(int[] values, int v)
  {
    for (int i = 0; i < values.length; i++)
      if (values[i] == v)
        return true;
    return false;
  }

  public static final int[] copy(int[] values)
  {
    int[] result = new int[values.length];
    System.arraycopy(values, 0, result, 0, values.length);
    return result;
  }

  public static final int[] fill(int[] values, int v)
  {
    for (int i = 0; i < values.length; i++)
      values[i] = v;
    return values;
  }

  public static final String format(String template, String a)
  {
    return format(template, new String[] { a });
  }

  public static final String format(String template, String a, String b)
  {
    return format(template, new String[] { a, b });
  }

  /**
   * Puts argument N in place of %N, reading two digits where that names an argument. Other codes
   * (%i, %c, %s) stay as they are.
   */
  public static final String format(String template, String[] args)
  {
    StringBuffer out = new StringBuffer();
    int length = template.length();
    for (int i = 0; i < length; i++)
    {
      char c = template.charAt(i);
      int n = i + 1 < length ? Character.digit(template.charAt(i + 1), 10) : -1;
      if ((c != '%') || (n < 1))
      {
        out.append(c);
        continue;
      }
      i++;
      int m = i + 1 < length ? Character.digit(template.charAt(i + 1), 10) : -1;
      if ((m >= 0) && (n * 10 + m <= args.length))
      {
        n = n * 10 + m;
        i++;
      }
      out.append(n <= args.length ? args[n - 1] : "");
    }
    return out.toString();
  }

  public static final String formatNumber(int n, int digits)
  {
    return padLeft(Integer.toString(n), digits, '0');
  }

  public static final String padLeft(String s, int width, char ch)
  {
    StringBuffer out = new StringBuffer();
    for (int i = s.length(); i < width; i++)
      out.append(ch);
    return out.append(s).toString();
  }

  // ---------------------------------------------------------------- resources

  /**
   * Resources live in /res, named by number: .dat for data, .png for art and .wav for sound.
   */
  public static final InputStream openResource(int id)
  {
    return Engine.class.getResourceAsStream("/res/" + id + ".dat");
  }

  public static final int image(int id)
  {
    if (images[id] == null)
    {
      try
      {
        images[id] = Image.createImage("/res/" + id + ".png");
      }
      catch (Exception e)
      {
        images[id] = Image.createImage(1, 1);
      }
    }
    return id;
  }

  public static final int imageWidth(int img)
  {
    return images[img].getWidth();
  }

  public static final int imageHeight(int img)
  {
    return images[img].getHeight();
  }

  public static final void drawImage(int img, Graphics g, int x, int y, int anchor)
  {
    g.drawImage(images[img], x, y, anchor);
  }

  public static final void drawRegion(int img, Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor)
  {
    g.drawRegion(images[img], sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
  }

  /**
   * A sprite is an image of square frames side by side.
   */
  public static final int sprite(int id)
  {
    return image(id);
  }

  public static final int spriteWidth(int s)
  {
    return images[s].getHeight();
  }

  public static final int spriteHeight(int s)
  {
    return images[s].getHeight();
  }

  public static final void drawSprite(int s, Graphics g, int frame, int x, int y)
  {
    int size = spriteHeight(s);
    drawRegion(s, g, frame * size, 0, size, size, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 16\u00d716 tiles side by side.
   */
  public static final int tileImage(int id)
  {
    return image(id);
  }

  /**
   * 22 is the port names' font and 23 the text font.
   */
  public static final int font(int id)
  {
    if (fonts[id] == null)
      fonts[id] = Font.getFont(Font.FACE_SYSTEM, id == 22 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    return id;
  }

  public static final int fontHeight(int f)
  {
    return fonts[f].getHeight();
  }

  public static final int stringWidth(int f, String s)
  {
    return fonts[f].stringWidth(s);
  }

  /**
   * MIDP refuses VCENTER for text, so the text is moved up by half its height here.
   */
  public static final void drawString(int f, Graphics g, String s, int x, int y, int anchor)
  {
    g.setFont(fonts[f]);
    if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= fonts[f].getHeight() / 2;
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
    }
    g.drawString(s, x, y, anchor);
  }

  /**
   * -1 stops the music. A player that cannot play leaves the game silent.
   */
  public static final void playMusic(int id)
  {
    if (music != null)
    {
      try
      {
        music.close();
      }
      catch (Throwable e)
      {
      }
      music = null;
    }
    if (id >= 0)
      music = play(id, -1);
  }

  public static final void playSound(int id)
  {
    play(id, 1);
  }

  private static Player play(int id, int loops)
  {
    try
    {
      Player p = Manager.createPlayer(Engine.class.getResourceAsStream("/res/" + id + ".wav"), "audio/x-wav");
      p.setLoopCount(loops);
      p.start();
      return p;
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  // ---------------------------------------------------------------- widgets

  private static int newWidget(int widgetKind, int id)
  {
    int h = nextWidget;
    while (inUse(h))
      h = (h + 1) % WIDGETS;
    nextWidget = (h + 1) % WIDGETS;
    kind[h] = widgetKind;
    widgetId[h] = id;
    content[h] = h;
    selection[h] = 0;
    titles[h] = null;
    texts[h] = null;
    wrapped[h] = null;
    menuLabels[h] = null;
    menuIds[h] = null;
    buttonLabels[h][0] = null;
    buttonLabels[h][1] = null;
    panelType[h] = 0;
    panelData[h] = 0;
    panelLayout[h] = 0;
    return h;
  }

  private static boolean inUse(int h)
  {
    if ((h == screen) || (h == overlay) || (h == subscreenReturn))
      return true;
    if (((screen != -1) && (h == content[screen])) || ((overlay != -1) && (h == content[overlay])))
      return true;
    return (subscreenReturn != -1) && (h == content[subscreenReturn]);
  }

  /**
   * Layout -1 is an overlay sized to its content; a null title shows none.
   */
  public static final int newDialog(int id, int layout, String title)
  {
    int h = newWidget(DIALOG, id);
    panelLayout[h] = layout;
    titles[h] = title;
    return h;
  }

  /**
   * A panel takes the dialog's layout and is laid out by PirateGame.
   */
  public static final void setDialogContent(int dialog, int item)
  {
    content[dialog] = item;
    if (kind[item] == PANEL)
    {
      panelLayout[item] = panelLayout[dialog];
      if (panelType[item] == 10)
        PirateGame.layoutBankPanel(item);
      else
        PirateGame.layoutPanel(item);
    }
  }

  public static final void setDialogTitle(int dialog, String text)
  {
    titles[dialog] = text;
  }

  /**
   * Slot 0 is the left softkey, 1 the right one.
   */
  public static final void setButton(int dialog, int slot, String label, int command)
  {
    buttonLabels[dialog][slot] = label;
    buttonCommands[dialog][slot] = command;
  }

  public static final int newMenu(int id)
  {
    lastMenu = newWidget(MENU, id);
    activeMenu = lastMenu;
    menuLabels[lastMenu] = new String[0];
    menuIds[lastMenu] = new int[0];
    return lastMenu;
  }

  public static final void setMenuItems(String[] labels, int[] ids)
  {
    menuLabels[lastMenu] = labels;
    menuIds[lastMenu] = ids;
  }

  public static final void selectMenuItem(int menu, int id)
  {
    for (int i = 0; i < menuIds[menu].length; i++)
      if (menuIds[menu][i] == id)
        selection[menu] = i;
  }

  /**
   * The highlighted row of the menu on screen, or of the one just made.
   */
  public static final int selectedIndex()
  {
    return activeMenu == -1 ? 0 : selection[activeMenu];
  }

  public static final int newTextItem(String text, boolean flag)
  {
    int h = newWidget(TEXT, 0);
    texts[h] = text;
    return h;
  }

  public static final void setText(int item, String text)
  {
    texts[item] = text;
    wrapped[item] = null;
    selection[item] = 0;
  }

  /**
   * Type 7 is the map, 8 the transfer and 10 the bank.
   */
  public static final int newPanel(int type)
  {
    int h = newWidget(PANEL, 0);
    panelType[h] = type;
    return h;
  }

  /**
   * A panel's commands go to the dialog id in panelData.
   */
  public static final void sendCommand(int panel, int command)
  {
    PirateGame.onCommand(panelData[panel], command);
  }

  public static final int newSoftkeyScreen(int id)
  {
    lastSoftkeys = newWidget(SOFTKEYS, id);
    return lastSoftkeys;
  }

  /**
   * Sets a softkey of the screen just made.
   */
  public static final void setSoftkey(int slot, String label, int command)
  {
    setButton(lastSoftkeys, slot, label, command);
  }

  public static final void showScreen(int handle)
  {
    screen = handle;
    if (kind[content[handle]] == MENU)
      activeMenu = content[handle];
    refresh();
  }

  /**
   * -1 removes the overlay.
   */
  public static final void showOverlay(int dialog)
  {
    overlay = dialog;
    if ((dialog != -1) && (kind[content[dialog]] == MENU))
      activeMenu = content[dialog];
    refresh();
  }

  public static final void closeDialog()
  {
    showOverlay(-1);
  }

  public static final void resumeScreen()
  {
    refresh();
  }

  public static final void restoreScreen(int handle)
  {
    showScreen(handle);
  }

  public static final void refresh()
  {
    if (instance != null)
      instance.repaint();
  }

  public static final void showNotice(String text)
  {
    noticeText = text;
    noticeTicks = 25;
  }

  // ---------------------------------------------------------------- painting

  protected final void paint(Graphics g)
  {
    synchronized (lock)
    {
      paintAll(g);
    }
  }

  static final void paintAll(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    if (screen != -1)
      paintWidget(g, screen);
    if (overlay != -1)
      paintWidget(g, overlay);
    if (noticeTicks > 0)
    {
      int f = font(23);
      int w = stringWidth(f, noticeText) + 8;
      g.setColor(BAR);
      g.fillRect((SCREEN_WIDTH - w) / 2, 24, w, fontHeight(f) + 4);
      g.setColor(0xFFFFFF);
      drawString(f, g, noticeText, SCREEN_WIDTH / 2, 26, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void paintWidget(Graphics g, int h)
  {
    if (kind[h] == PANEL)
    {
      PirateGame.paintMap(g);
    }
    else if (kind[h] == SOFTKEYS)
    {
      paintBattle(g);
      paintButtons(g, h);
    }
    else if (kind[h] == DIALOG)
    {
      paintDialog(g, h);
    }
  }

  private static void paintDialog(Graphics g, int h)
  {
    int c = content[h];
    int x;
    int y;
    int w;
    int height;
    if (panelLayout[h] >= 0)
    {
      g.setColor(BACK);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      x = layoutX[panelLayout[h]];
      y = layoutY[panelLayout[h]];
      w = layoutWidth[panelLayout[h]];
      height = layoutHeight[panelLayout[h]];
    }
    else
    {
      // An overlay is as tall as its content, within the screen.
      x = 12;
      w = SCREEN_WIDTH - 24;
      int lines = kind[c] == MENU ? menuIds[c].length : textLines(c).size();
      height = Math.min(lines * (kind[c] == MENU ? menuRowHeight() : lineHeight()) + 4, SCREEN_HEIGHT - 40);
      y = (SCREEN_HEIGHT - 20 - height) / 2;
      g.setColor(BACK);
      g.fillRect(x - 4, y - 4, w + 8, height + 8);
      g.setColor(INK);
      g.drawRect(x - 4, y - 4, w + 7, height + 7);
    }
    if (titles[h] != null)
      drawTitle(g, titles[h]);
    g.setColor(INK);
    if (kind[c] == MENU)
      paintMenu(g, c, x, y, w, height);
    else if (kind[c] == TEXT)
      paintText(g, c, x, y, w, height);
    else if ((kind[c] == PANEL) && (panelType[c] == 8))
      PirateGame.paintTransfer(c, g);
    else if ((kind[c] == PANEL) && (panelType[c] == 10))
      PirateGame.paintBank(c, g);
    paintButtons(g, h);
  }

  private static void paintButtons(Graphics g, int h)
  {
    g.setColor(BAR);
    g.fillRect(0, SCREEN_HEIGHT - 18, SCREEN_WIDTH, 18);
    if (buttonLabels[h][0] != null)
      drawSoftkey(g, buttonLabels[h][0], Graphics.LEFT);
    if (buttonLabels[h][1] != null)
      drawSoftkey(g, buttonLabels[h][1], Graphics.RIGHT);
  }

  private static int lineHeight()
  {
    return Math.max(fontHeight(font(23)), imageHeight(image(7)) + 2);
  }

  // A menu row is a text line with a margin above and below for the highlight.
  private static int menuRowHeight()
  {
    return lineHeight() + 2;
  }

  private static int visibleLines(int dialog)
  {
    int layout = panelLayout[dialog];
    return (layout >= 0 ? layoutHeight[layout] : SCREEN_HEIGHT - 40) / lineHeight();
  }

  private static void paintMenu(Graphics g, int menu, int x, int y, int w, int height)
  {
    int lh = menuRowHeight();
    int rows = Math.max(height / lh, 1);
    int first = Math.max(0, selection[menu] - rows + 1);
    int f = font(23);
    for (int i = first; (i < menuIds[menu].length) && (i < first + rows); i++)
    {
      int rowY = y + (i - first) * lh;
      if (i == selection[menu])
      {
        g.setColor(SELECT);
        g.fillRect(x, rowY, w, lh);
        drawRowMarker(g, x, rowY + lh / 2, w);
        g.setColor(0xFFFFFF);
      }
      else
      {
        g.setColor(INK);
      }
      drawString(f, g, menuLabels[menu][i], x + w / 2, rowY + lh / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Lines of a text item, wrapped to the content width: "\n" breaks a line, "%s" is a separator,
   * "%c|N" shows N marks and "%i|N|" starts a line with icon N of image 7.
   */
  private static Vector textLines(int item)
  {
    if (wrapped[item] == null)
      wrapped[item] = wrapText(texts[item], SCREEN_WIDTH - 24);
    return wrapped[item];
  }

  private static Vector wrapText(String text, int width)
  {
    Vector lines = new Vector();
    int f = font(23);
    int iconSize = imageHeight(image(7));
    int start = 0;
    while (start <= text.length())
    {
      int end = text.indexOf('\n', start);
      if (end == -1)
        end = text.length();
      String line = text.substring(start, end);
      start = end + 1;
      if (line.startsWith("%s") || line.startsWith("%c|"))
      {
        lines.addElement(line);
        continue;
      }
      String prefix = "";
      int limit = width;
      if (line.startsWith("%i|"))
      {
        int bar = line.indexOf('|', 3);
        prefix = line.substring(0, bar + 1);
        line = line.substring(bar + 1);
        limit -= iconSize + 2;
      }
      do
      {
        int n = 0;
        int used = 0;
        while ((n < line.length()) && ((used += fonts[f].charWidth(line.charAt(n))) <= limit))
          n++;
        n = Math.max(n, Math.min(1, line.length()));
        lines.addElement(prefix + line.substring(0, n));
        line = line.substring(n);
        prefix = "";
      }
      while (line.length() > 0);
    }
    return lines;
  }

  private static void paintText(Graphics g, int item, int x, int y, int w, int height)
  {
    Vector lines = textLines(item);
    int lh = lineHeight();
    int f = font(23);
    int icons = image(7);
    int iconSize = imageHeight(icons);
    for (int i = selection[item]; (i < lines.size()) && ((i - selection[item] + 1) * lh <= height); i++)
    {
      String line = (String)lines.elementAt(i);
      int rowY = y + (i - selection[item]) * lh;
      int textX = x;
      g.setColor(INK);
      if (line.startsWith("%s"))
      {
        drawRowSeparator(g, x, rowY + lh / 2, w);
        continue;
      }
      if (line.startsWith("%c|"))
      {
        int level = Integer.parseInt(line.substring(3).trim());
        for (int m = 0; m < level; m++)
          g.fillRect(x + m * (iconSize + 2), rowY + 2, iconSize, lh - 4);
        continue;
      }
      if (line.startsWith("%i|"))
      {
        int bar = line.indexOf('|', 3);
        int icon = Integer.parseInt(line.substring(3, bar));
        drawRegion(icons, g, icon * iconSize, 0, iconSize, iconSize, x, rowY + (lh - iconSize) / 2, Graphics.TOP | Graphics.LEFT);
        line = line.substring(bar + 1);
        textX += iconSize + 2;
      }
      drawString(f, g, line, textX, rowY + lh / 2, Graphics.VCENTER | Graphics.LEFT);
    }
  }

  public static final void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(BACK);
    g.fillRect(x, y, w, h);
    g.setColor(INK);
    g.drawRect(x - 1, y - 1, w + 1, h + 1);
  }

  public static final void drawTitle(Graphics g, String text)
  {
    g.setColor(BAR);
    g.fillRect(0, 0, SCREEN_WIDTH, 20);
    g.setColor(0xFFFFFF);
    drawString(font(22), g, text, SCREEN_WIDTH / 2, 10, Graphics.VCENTER | Graphics.HCENTER);
    g.setColor(INK);
  }

  /**
   * Returns the height it used.
   */
  public static final int drawDivider(Graphics g, int x, int y, int w)
  {
    g.setColor(INK);
    g.fillRect(x, y, w, 2);
    return 3;
  }

  public static final int drawRowSeparator(Graphics g, int x, int y, int w)
  {
    g.setColor(INK);
    g.drawLine(x + 2, y, x + w - 3, y);
    return 1;
  }

  /**
   * Small marks at both ends of the row centred on y.
   */
  public static final void drawRowMarker(Graphics g, int x, int y, int w)
  {
    g.setColor(0xFFFFFF);
    g.fillTriangle(x, y - 3, x, y + 3, x + 3, y);
    g.fillTriangle(x + w - 1, y - 3, x + w - 1, y + 3, x + w - 4, y);
    g.setColor(INK);
  }

  public static final void drawVerticalLine(Graphics g, int x, int y, int h)
  {
    g.setColor(INK);
    g.drawLine(x, y, x, y + h - 1);
  }

  public static final void fillBar(Graphics g, int x, int y, int w, int h, int colour)
  {
    g.setColor(colour);
    g.fillRect(x, y, w, h);
  }

  /**
   * anchor 4 puts the label at the bottom left, 8 at the bottom right.
   */
  public static final void drawSoftkey(Graphics g, String label, int anchor)
  {
    g.setColor(0xFFFFFF);
    drawString(font(23), g, label, anchor == Graphics.LEFT ? 3 : SCREEN_WIDTH - 3, SCREEN_HEIGHT - 2, Graphics.BOTTOM | anchor);
  }

  public static final void setMap(int w, int h, int tileImage, byte[] tiles, byte[] flags, int viewW, int viewH)
  {
    mapW = w;
    mapH = h;
    mapImage = tileImage;
    mapTileBytes = tiles;
    mapFlags = flags;
    mapViewW = viewW;
    mapViewH = viewH;
  }

  /**
   * Draws the tiles in view. g is already translated by the camera; the first half of the flag
   * table gives each tile byte its frame in the tile image.
   */
  public static final void drawMap(Graphics g)
  {
    int camX = -g.getTranslateX();
    int camY = -g.getTranslateY();
    int x0 = Math.max(camX / 16, 0);
    int y0 = Math.max(camY / 16, 0);
    int x1 = Math.min((camX + mapViewW) / 16, mapW - 1);
    int y1 = Math.min((camY + mapViewH) / 16, mapH - 1);
    for (int y = y0; y <= y1; y++)
      for (int x = x0; x <= x1; x++)
        drawRegion(mapImage, g, mapFlags[mapTileBytes[y * mapW + x] & 0xFF] * 16, 0, 16, 16, x * 16, y * 16, Graphics.TOP | Graphics.LEFT);
  }

  // ---------------------------------------------------------------- Engine's own screens

  private static int textDialog(int id, String title, String text, String left, String right)
  {
    int h = newDialog(id, 0, title);
    setDialogContent(h, newTextItem(text, false));
    if (left != null)
      setButton(h, 0, left, 15);
    if (right != null)
      setButton(h, 1, right, 11);
    showScreen(h);
    return h;
  }

  public static final void showSplash()
  {
    textDialog(SPLASH, null, "\n\n\u52a0\u52d2\u6bd4\u6d77\n1650\n\n\u6309\u4efb\u610f\u952e", null, null);
  }

  public static final void showIntro()
  {
    textDialog(INTRO, "1650", "\u52a0\u52d2\u6bd4\u6d77, 1650\u5e74. \u4f60\u6709\u4e00\u8258\u5c0f\u5e06\u8239, \u4e00\u4e9b\u8239\u5458\u548c1000\u91d1\u5e01.\n\n\u4e70\u5356\u8d27\u7269, \u5728\u9152\u9986\u91cc\u63a5\u53d7\u4efb\u52a1, \u4e0e\u5176\u4ed6\u8239\u53ea\u4f5c\u6218, \u76f4\u5230\u4f60\u6210\u4e3a\u6d77\u6d0b\u7684\u6050\u6016.", "\u786e\u5b9a", null);
  }

  /**
   * Continue is offered only while there is a game to go on with.
   */
  public static final void showMainMenu()
  {
    int h = newDialog(MAIN_MENU, 0, "\u4e3b\u83dc\u5355");
    int menu = newMenu(MAIN_MENU);
    boolean saved = PirateGame.hasSavedGame();
    String[] labels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa" };
    int[] ids = { 1, 2, 3, 4, 5 };
    if (!saved)
    {
      labels = new String[] { labels[0], labels[2], labels[3], labels[4] };
      ids = new int[] { 1, 3, 4, 5 };
    }
    setMenuItems(labels, ids);
    setDialogContent(h, menu);
    setButton(h, 0, "\u9009\u62e9", 15);
    showScreen(h);
  }

  public static final void showSettings()
  {
    subscreenReturn = screen;
    int h = newDialog(SETTINGS, 1, "\u8bbe\u7f6e");
    int menu = newMenu(SETTINGS);
    setMenuItems(new String[] { hintsLabel() }, new int[] { 1 });
    setDialogContent(h, menu);
    setButton(h, 0, "\u9009\u62e9", 15);
    setButton(h, 1, "\u8fd4\u56de", 11);
    showScreen(h);
  }

  private static String hintsLabel()
  {
    return hintsEnabled ? "\u63d0\u793a: \u5f00" : "\u63d0\u793a: \u5173";
  }

  public static final void showHelp()
  {
    subscreenReturn = screen;
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < PirateGame.hintTexts.length; i++)
      text.append(i == 0 ? "" : "\n%s\n").append(PirateGame.hintTexts[i]);
    textDialog(HELP, "\u5e2e\u52a9", text.toString(), null, "\u8fd4\u56de");
  }

  /**
   * The game ends: the saved game is cleared, and the main menu follows.
   */
  public static final void showGameOver()
  {
    endGame();
    textDialog(GAME_END, "\u6e38\u620f\u7ed3\u675f", "\u4f60\u7684\u5192\u9669\u7ed3\u675f\u4e86.", "\u786e\u5b9a", null);
  }

  public static final void showRetirement()
  {
    endGame();
    textDialog(GAME_END, "\u9000\u4f11", format("30\u5e74\u7684\u822a\u6d77\u4e4b\u540e, \u4f60\u9000\u4f11\u4e86.\n%1, %2\n%i|7|%3\n%i|17|%4", new String[] { PirateGame.playerName(), Integer.toString(PirateGame.playerAge()), Integer.toString(PirateGame.totalGold()), PirateGame.rankNames[PirateGame.rank] }), "\u786e\u5b9a", null);
  }

  private static void endGame()
  {
    PirateGame.pendingAction = 0;
    PirateGame.saveGame();
  }

  public static final void handleKeyPress(int key)
  {
    if ((screen != -1) && (widgetId[screen] == SPLASH) && (overlay == -1))
      PirateGame.openIntro();
  }

  public static final void handleCommand(int dialog, int command)
  {
    if (dialog == INTRO)
    {
      showMainMenu();
    }
    else if (dialog == MAIN_MENU)
    {
      if (command == 1)
        askName();
      else if (command == 2)
        continueGame();
      else if (command == 3)
        PirateGame.openSettings();
      else if (command == 4)
        PirateGame.openHelp();
      else if (command == 5)
        exit();
    }
    else if (dialog == SETTINGS)
    {
      if (command == 1)
      {
        hintsEnabled = !hintsEnabled;
        menuLabels[content[screen]][0] = hintsLabel();
      }
      else
      {
        leaveSubscreen();
      }
    }
    else if (dialog == HELP)
    {
      leaveSubscreen();
    }
    else if (dialog == GAME_END)
    {
      playMusic(27);
      showMainMenu();
    }
    else
    {
      // A dialog of the game's that was left up when the game ended.
      showOverlay(-1);
    }
  }

  /**
   * Back from Settings or Help to the screen that was up when it opened.
   */
  private static void leaveSubscreen()
  {
    int h = subscreenReturn;
    subscreenReturn = -1;
    PirateGame.returnFromSubscreen(h);
  }

  private static void askName()
  {
    nameBox = new TextBox("\u8f93\u5165\u4f60\u7684\u540d\u5b57", PirateGame.playerName(), 16, TextField.ANY);
    nameBox.addCommand(nameOk);
    nameBox.addCommand(nameBack);
    nameBox.setCommandListener(instance);
    Display.getDisplay(midlet).setCurrent(nameBox);
  }

  /**
   * The name box's commands: OK starts a new game at a port known at start.
   */
  public final void commandAction(Command c, Displayable d)
  {
    synchronized (lock)
    {
      Display.getDisplay(midlet).setCurrent(this);
      if (c != nameOk)
        return;
      String name = nameBox.getString().trim();
      PirateGame.pendingAction = 0;
      PirateGame.resetWorld();
      PirateGame.newGame(name.length() == 0 ? PirateGame.playerName() : name, PirateGame.pickStartPort());
      showMap();
    }
  }

  /**
   * A game held in memory resumes; otherwise the saved one is read, after the map.
   */
  private static void continueGame()
  {
    if (!PirateGame.hasPendingAction())
      PirateGame.loadMap();
    PirateGame.loadGame();
  }

  public static final void showMap()
  {
    PirateGame.openMap();
  }

  public static final void showPort()
  {
    PirateGame.openPort();
  }

  public static final void showSailMenu()
  {
    PirateGame.openSailMenu();
  }

  public static final void showInGameMenu()
  {
    PirateGame.openGameMenu();
  }

  // ---------------------------------------------------------------- the battle

  public static PirateGame enemyShip;
  public static PirateGame battleShip;
  /**
   * 0 while the player plans, 1 while the ships sail, 2 while the round's report is up.
   */
  public static int battlePhase;
  static boolean battleStarted;
  static int planDistance;
  private static String message = "";
  private static int playerLeft;
  private static int enemyLeft;
  private static String playerReport;
  /**
   * The arena is a square of open sea, 24 tiles a side; a ship outside it has fled.
   */
  static final int ARENA = 6144;
  /**
   * Broadsides reach 6 tiles; the special shots only 4.
   */
  static final int LONG_RANGE = 1536;
  static final int SHORT_RANGE = 1024;
  private static final int SAIL_STEP = 128;

  /**
   * The enemy of the encounter, with a random cargo, and a copy of the player's ship, 8 tiles apart
   * and both heading north.
   */
  public static final void setupBattle()
  {
    enemyShip = new PirateGame();
    enemyShip.init(ARENA / 2 + 1024, ARENA / 2, PirateGame.encounterType, PirateGame.encounterNation);
    enemyShip.fillRandomCargo();
    battleShip = new PirateGame();
    battleShip.copyFrom(PirateGame.playerShip, ARENA / 2 - 1024, ARENA / 2);
    battleShip.heading = 0;
    battleStarted = false;
    message = format("%i|%2|%1\n%3\n%i|10|%4\n%i|12|%5\n%i|6|%6", new String[] { PirateGame.nationNames[enemyShip.nation], Integer.toString(19 + enemyShip.nation), enemyShip.shortTypeName(), Integer.toString(enemyShip.hull), Integer.toString(enemyShip.crew), Integer.toString(enemyShip.speed) });
  }

  public static final void showBattle()
  {
    PirateGame.openBattle();
  }

  /**
   * After the intro. A battle resumed from the in-game menu goes on where it was.
   */
  public static final void startBattle()
  {
    if (battleStarted)
      return;
    battleStarted = true;
    planDistance = battleShip.hullUnits / 2;
    battlePhase = 0;
  }

  /**
   * The next round, after the report.
   */
  public static final void enterBattle()
  {
    planDistance = Math.min(planDistance, battleShip.hullUnits);
    battlePhase = 0;
  }

  public static final String battleMessage()
  {
    return message;
  }

  private static int distanceBetween(PirateGame a, PirateGame b)
  {
    return sqrt(PirateGame.squaredDist(a.posX - b.posX, a.posY - b.posY));
  }

  private static boolean touching(int margin)
  {
    return PirateGame.inRange(battleShip.posX, battleShip.posY, battleShip.spriteWidth() + margin, enemyShip.posX, enemyShip.posY, enemyShip.spriteWidth() + margin);
  }

  /**
   * Whether the target lies in one of the shooter's broadside arcs, a quarter turn either side of
   * its heading, within an eighth of a turn.
   */
  private static boolean inBroadside(PirateGame shooter, PirateGame target)
  {
    int angle = PirateGame.angleOf(target.posX - shooter.posX, target.posY - shooter.posY);
    int left = PirateGame.angleOffset(shooter.heading);
    int right = PirateGame.wrapAngle(shooter.heading - 23040);
    return PirateGame.inAngleArc(PirateGame.wrapAngle(left - 11520), PirateGame.wrapAngle(left + 11520), angle) || PirateGame.inAngleArc(PirateGame.wrapAngle(right - 11520), PirateGame.wrapAngle(right + 11520), angle);
  }

  /**
   * The row of PirateGame.battleOptionIds that fits where the ships stand.
   */
  public static final int battleMenuType()
  {
    boolean board = touching(64);
    int d = distanceBetween(battleShip, enemyShip);
    boolean aimed = inBroadside(battleShip, enemyShip);
    if (board)
      return aimed ? 0 : 4;
    if (aimed && (d <= SHORT_RANGE))
      return 1;
    if (aimed && (d <= LONG_RANGE))
      return 2;
    return 3;
  }

  /**
   * The shooter's hit chance, less with distance: half of it at the longest range. 256 is a full
   * hit.
   */
  static final int hitFactor(PirateGame shooter, int d)
  {
    return (int)((long)shooter.hitChance() * 256 * (2 * LONG_RANGE - d) / (200 * LONG_RANGE));
  }

  /**
   * One broadside of shot type n from shooter at target; returns the report line.
   */
  private static String fire(PirateGame shooter, PirateGame target, int shotType, String template)
  {
    int hull = target.hull;
    int crew = target.crew;
    target.takeDamage(shotType, shooter.halfSpeed(), hitFactor(shooter, distanceBetween(shooter, target)));
    return format(template, new String[] { PirateGame.battleOptionNames[shotType], Integer.toString(hull - target.hull), Integer.toString(crew - target.crew) });
  }

  /**
   * Options 0 to 2 fire that shot, 3 boards, 4 waits and 5 surrenders. Then both ships sail.
   */
  public static final void battleAction(int option)
  {
    if (option == 3)
    {
      if (battleShip.crew > enemyShip.crew)
        captureEnemy();
      else
        loseBattle();
      return;
    }
    if (option == 5)
    {
      loseBattle();
      return;
    }
    if (option <= 2)
    {
      playerReport = fire(battleShip, enemyShip, option, "%1: \u654c\u8239\u5931\u53bb %2 \u8239\u4f53, %3 \u8239\u5458.");
      if (enemyShip.isSunk())
      {
        battleStarted = false;
        PirateGame.addEarnings(PirateGame.shipSizes[enemyShip.shipType]);
        PirateGame.showVictory();
        return;
      }
      if (enemyShip.crew == 0)
      {
        captureEnemy();
        return;
      }
    }
    else
    {
      playerReport = "\u4f60\u5728\u7b49\u5f85.";
    }
    steerEnemy();
    playerLeft = planDistance;
    battlePhase = 1;
  }

  /**
   * Out of range the enemy heads for the player; in range it sails three sixteenths of a turn off
   * the bearing and at most half the distance, which keeps the player in its broadside arc and
   * closes in slowly.
   */
  private static void steerEnemy()
  {
    int d = distanceBetween(battleShip, enemyShip);
    int angle = PirateGame.angleOf(battleShip.posX - enemyShip.posX, battleShip.posY - enemyShip.posY);
    int enemyHeading;
    if (d > LONG_RANGE)
    {
      enemyHeading = angle;
      enemyLeft = Math.min(enemyShip.hullUnits, d - LONG_RANGE / 2);
    }
    else
    {
      int left = PirateGame.wrapAngle(angle - 17280);
      int right = PirateGame.wrapAngle(angle + 17280);
      enemyHeading = Math.min(PirateGame.angleDiff(enemyShip.heading, left), PirateGame.angleDiff(left, enemyShip.heading)) <= Math.min(PirateGame.angleDiff(enemyShip.heading, right), PirateGame.angleDiff(right, enemyShip.heading)) ? left : right;
      enemyLeft = Math.min(enemyShip.hullUnits / 4, d / 2);
    }
    enemyShip.turn(enemyHeading - enemyShip.heading);
  }

  /**
   * Both ships sail their distance a step a tick. Ships that touch are pushed apart and stop.
   */
  private static void battleTick()
  {
    if (battlePhase != 1)
      return;
    int step = Math.min(playerLeft, SAIL_STEP);
    battleShip.moveBack(step);
    playerLeft -= step;
    step = Math.min(enemyLeft, SAIL_STEP);
    enemyShip.moveBack(step);
    enemyLeft -= step;
    if (touching(0))
    {
      pushApart();
      playerLeft = 0;
      enemyLeft = 0;
    }
    if ((playerLeft == 0) && (enemyLeft == 0))
      endRound();
  }

  private static void pushApart()
  {
    int dx = enemyShip.posX - battleShip.posX;
    int dy = enemyShip.posY - battleShip.posY;
    int d = distanceBetween(battleShip, enemyShip);
    if (d == 0)
    {
      dx = 256;
      d = 256;
    }
    int gap = battleShip.spriteWidth() + enemyShip.spriteWidth() + 16 - d;
    int mx = dx * gap / (2 * d);
    int my = dy * gap / (2 * d);
    enemyShip.translate(mx + (dx > 0 ? 1 : -1), my);
    battleShip.translate(-mx, -my);
  }

  private static boolean outside(PirateGame ship)
  {
    return (ship.posX < 0) || (ship.posY < 0) || (ship.posX > ARENA) || (ship.posY > ARENA);
  }

  /**
   * The enemy fires when the player lies in its broadside within range; then the endings, or the
   * report and the next round.
   */
  private static void endRound()
  {
    battlePhase = 2;
    String enemyReport = "\u654c\u8239\u6ca1\u6709\u5f00\u706b.";
    if (inBroadside(enemyShip, battleShip) && (distanceBetween(battleShip, enemyShip) <= LONG_RANGE))
      enemyReport = fire(enemyShip, battleShip, 0, "\u654c\u8239\u5f00\u706b: \u4f60\u5931\u53bb %2 \u8239\u4f53, %3 \u8239\u5458.");
    if (battleShip.isSunk())
    {
      battleStarted = false;
      PirateGame.showSunk();
    }
    else if (battleShip.crew == 0)
    {
      loseBattle();
    }
    else if (outside(battleShip) || outside(enemyShip))
    {
      battleStarted = false;
      PirateGame.showFleeMessage();
    }
    else
    {
      message = playerReport + "\n" + enemyReport;
      PirateGame.showBattleIntro(16);
    }
  }

  private static void captureEnemy()
  {
    battleStarted = false;
    PirateGame.addEarnings(PirateGame.shipSizes[enemyShip.shipType]);
    PirateGame.showCaptureOffer();
  }

  /**
   * Prison against a nation, marooned against pirates.
   */
  private static void loseBattle()
  {
    battleStarted = false;
    if (PirateGame.encounterNation == 4)
      PirateGame.showMarooned();
    else
      PirateGame.showCaptured();
  }

  /**
   * The player sails on in the captured ship, with the crew that took it; the old ship takes the
   * enemy's side.
   */
  public static final void takeCapturedShip()
  {
    PirateGame old = new PirateGame();
    old.copyFrom(battleShip);
    battleShip.copyFrom(enemyShip, battleShip.posX, battleShip.posY);
    battleShip.crew = Math.min(old.crew, PirateGame.shipTypeStats[battleShip.shipType][3]);
    enemyShip.copyFrom(old, enemyShip.posX, enemyShip.posY);
  }

  public static final void applyLoot()
  {
    System.arraycopy(PirateGame.transferShip(), 0, battleShip.cargo, 0, 7);
  }

  /**
   * The player's ship takes the state that the battle left it in, at its place on the world map.
   */
  public static final void endBattle()
  {
    battleStarted = false;
    PirateGame.playerShip.copyFrom(battleShip, PirateGame.playerShip.posX, PirateGame.playerShip.posY);
  }

  /**
   * Planning: up and down set the distance within what the sails allow, left and right turn the
   * ship an eighth of a turn.
   */
  private static void battleKey(int action)
  {
    if (battlePhase != 0)
      return;
    if (action == 1)
      planDistance = Math.min(planDistance + 256, battleShip.hullUnits);
    else if (action == 2)
      planDistance = Math.max(planDistance - 256, 0);
    else if (action == 4)
      battleShip.turn(11520);
    else if (action == 8)
      battleShip.turn(-11520);
  }

  /**
   * The sea, the arena's edge, both ships, the planned course and each ship's hull, crew and
   * cannons.
   */
  private static void paintBattle(Graphics g)
  {
    g.setColor(0x1E5AAA);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    PirateGame.cameraX = PirateGame.toPixelX((battleShip.posX + enemyShip.posX) / 2) - SCREEN_WIDTH / 2;
    PirateGame.cameraY = PirateGame.toPixelY((battleShip.posY + enemyShip.posY) / 2) - SCREEN_HEIGHT / 2;
    g.translate(-PirateGame.cameraX, -PirateGame.cameraY);
    g.setColor(0xFFFFFF);
    g.drawRect(0, 0, PirateGame.toPixelX(ARENA), PirateGame.toPixelY(ARENA));
    enemyShip.draw(g);
    battleShip.draw(g);
    if (battlePhase == 0)
    {
      int x = PirateGame.toPixelX(battleShip.posX);
      int y = PirateGame.toPixelY(battleShip.posY);
      g.setColor(0xFFFF00);
      g.drawLine(x, y, x - PirateGame.toPixelX(fixedMul(planDistance, sin(battleShip.heading))), y - PirateGame.toPixelY(fixedMul(planDistance, cos(battleShip.heading))));
    }
    g.translate(PirateGame.cameraX, PirateGame.cameraY);
    int lh = fontHeight(font(23));
    paintShipState(g, battleShip, 2);
    paintShipState(g, enemyShip, SCREEN_HEIGHT - 20 - 2 * lh);
  }

  /**
   * The ship's short name, then its hull, crew and cannons with their icons.
   */
  private static void paintShipState(Graphics g, PirateGame ship, int y)
  {
    int f = font(23);
    int lh = fontHeight(f);
    int icons = image(7);
    int size = imageHeight(icons);
    int[] icon = { 10, 12, 6 };
    int[] value = { ship.hull, ship.crew, ship.speed };
    g.setColor(0xFFFFFF);
    drawString(f, g, ship.shortTypeName(), 2, y, Graphics.TOP | Graphics.LEFT);
    int x = 2;
    for (int i = 0; i < 3; i++)
    {
      drawRegion(icons, g, icon[i] * size, 0, size, size, x, y + lh + (lh - size) / 2, Graphics.TOP | Graphics.LEFT);
      drawString(f, g, Integer.toString(value[i]), x + size + 2, y + lh, Graphics.TOP | Graphics.LEFT);
      x += size + 34;
    }
  }
}
