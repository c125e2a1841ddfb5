import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the game, each from the screen where the player starts it.
 */
public class GameTest
{
  @Before
  public void start() throws Exception
  {
    Play.start();
  }

  @Test
  public void startShowsSplashIntroThenMainMenu()
  {
    PirateGame.openSplash();
    assertEquals(20, Play.topId());
    Play.key(Play.FIRE);
    assertEquals(21, Play.topId());
    Play.key(Play.LEFT_SOFT);
    assertEquals(22, Play.topId());
    assertEquals(1, PirateGame.menuState);
    assertEquals(1, Play.menu()[0]);
  }

  @Test
  public void newGameOpensTheMapAtTheOnlyKnownPort() throws Exception
  {
    Play.newGame();
    assertEquals(2, PirateGame.menuState);
    assertEquals("Jack", PirateGame.playerName());
    int port = -1;
    for (int i = 0; i < PirateGame.ships.length; i++)
      if (Play.known(i))
      {
        assertEquals(-1, port);
        port = i;
      }
    assertEquals(Play.home(port, "X"), PirateGame.playerShip.posX);
    assertEquals(Play.home(port, "Y"), PirateGame.playerShip.posY);
  }

  @Test
  public void sailingSteersMovesTheCameraAndAdvancesTheDate()
  {
    Play.newGame();
    PirateGame.playerShip.posX = 40 * 256 + 128;
    PirateGame.playerShip.posY = 26 * 256 + 128;
    PirateGame.playerShip.heading = 0;
    Play.hold(Play.LEFT, 2);
    assertEquals(2 * 11520, PirateGame.playerShip.heading);
    int x = PirateGame.playerShip.posX;
    int camera = PirateGame.cameraX;
    Play.ticks(10);
    assertEquals(2 * 11520, PirateGame.playerShip.heading);
    assertTrue(PirateGame.playerShip.posX < x - 300);
    assertEquals(camera - (x - PirateGame.playerShip.posX) / 16, PirateGame.cameraX, 1);
    int day = PirateGame.dayOfMonth;
    Play.days(1);
    assertEquals(day + 1, PirateGame.dayOfMonth);
  }

  @Test
  public void landBlocksTheShip()
  {
    Play.newGame();
    // Open sea west of Jamaica's coast at tile 18, row 20; the ship heads east into it.
    PirateGame.playerShip.posX = 16 * 256 + 128;
    PirateGame.playerShip.posY = 20 * 256 + 128;
    PirateGame.playerShip.heading = 69120;
    Play.ticks(30);
    assertEquals(1, PirateGame.mapTiles[20 * 64 + 18]);
    assertTrue((PirateGame.playerShip.posX + 112) >> 8 < 18);
  }

  @Test
  public void eachWeekMarketsRefreshAndWagesArePaid()
  {
    Play.newGame();
    PirateGame.weekCounter = 0;
    int[] forSale = PirateGame.ships[5].pirateCargo;
    int gold = PirateGame.gold;
    Play.days(6);
    assertSame(forSale, PirateGame.ships[5].pirateCargo);
    assertEquals(gold, PirateGame.gold);
    Play.days(1);
    assertNotSame(forSale, PirateGame.ships[5].pirateCargo);
    assertEquals(gold - PirateGame.playerShip.crew, PirateGame.gold);
  }

  @Test
  public void aNewRankShowsAMessage()
  {
    Play.newGame();
    PirateGame.gold = 6000;
    PirateGame.addEarnings(21);
    Play.ticks(1);
    assertEquals(6, PirateGame.menuState);
    assertTrue(Play.text().indexOf(PirateGame.rankNames[1]) > 0);
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.menuState);
  }

  @Test
  public void sailMenuEntersANearPort() throws Exception
  {
    Play.dockAt(4, true);
    assertEquals(3, PirateGame.menuState);
    assertEquals(4, PirateGame.selectedShip);
    assertTrue(Play.known(4));
  }

  @Test
  public void sailMenuSailsToAKnownPortWithTheVoyageBar() throws Exception
  {
    Play.newGame();
    int from = 0;
    while (!Play.known(from))
      from++;
    int to = from == 0 ? 9 : 0;
    Play.dockAt(to, false);
    Play.choose(34);
    Play.key(Play.LEFT_SOFT);
    Play.choose(52);
    assertEquals(2, Play.menu().length);
    Play.choose(60 + from);
    assertEquals(2, PirateGame.screenState);
    assertTrue(PirateGame.chaseDuration > 1);
    int days = 0;
    while ((PirateGame.screenState == 2) && (days++ < 100))
      Play.days(1);
    assertEquals(PirateGame.chaseDuration, days);
    assertEquals(Play.home(from, "X"), PirateGame.playerShip.posX);
    assertEquals(Play.home(from, "Y"), PirateGame.playerShip.posY);
  }

  @Test
  public void sailMenuStatusShowsPirateCargoAndMission()
  {
    Play.newGame();
    Play.key(Play.LEFT_SOFT);
    Play.choose(33);
    for (int id = 54; id <= 56; id++)
    {
      Play.choose(id);
      assertEquals(id - 50, Play.topId());
      Play.key(Play.FIRE);
      assertEquals(3, Play.topId());
    }
    assertTrue(Play.text() == null);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(1, Play.topId());
  }
}
