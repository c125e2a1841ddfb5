import javax.microedition.lcdui.Canvas;

/**
 * The game actions of the phone keys, as bits: 1 up, 2 down, 4 left, 8 right and 16 fire.
 */
public final class Keys
{
  /**
   * The actions of the keys held now. Engine sets a bit on a press and clears it on the release.
   */
  public static int pressed;

  /**
   * The arrows and fire, or the number keys 2, 8, 4, 6 and 5. Any other key gives 0.
   */
  public static final int gameAction(int keyCode)
  {
    if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2))
      return 1;
    if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8))
      return 2;
    if ((keyCode == -3) || (keyCode == Canvas.KEY_NUM4))
      return 4;
    if ((keyCode == -4) || (keyCode == Canvas.KEY_NUM6))
      return 8;
    if ((keyCode == -5) || (keyCode == Canvas.KEY_NUM5))
      return 16;
    return 0;
  }
}
