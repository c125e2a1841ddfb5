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
    if ((keyCode == -1) || (keyCode == 50))
      return 1;
    if ((keyCode == -2) || (keyCode == 56))
      return 2;
    if ((keyCode == -3) || (keyCode == 52))
      return 4;
    if ((keyCode == -4) || (keyCode == 54))
      return 8;
    if ((keyCode == -5) || (keyCode == 53))
      return 16;
    return 0;
  }
}
