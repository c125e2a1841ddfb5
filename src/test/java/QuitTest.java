import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quitting ends the MIDlet, so it runs in a JVM of its own.
 */
public class QuitTest
{
  @Test
  public void quitAsksFirstThenEndsTheMidlet() throws Exception
  {
    Play.start();
    Play.newGame();
    Play.key(Play.RIGHT_SOFT);
    Play.choose(6);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(6, Play.menu()[Engine.selection[Engine.content[Engine.screen]]]);
    Play.key(Play.FIRE);
    assertEquals(1, Play.topId());
    Play.key(Play.LEFT_SOFT);
    assertFalse(Engine.running);
  }
}
