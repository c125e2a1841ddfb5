/*
 * Checks game rules by driving the real MIDlet through Play's helpers: each test sets static
 * PirateGame state directly, presses keys or picks menu ids, and asserts on the resulting static
 * fields. Game state is static and outlives each test, so every test begins with newGame, dockAt
 * with a new game, or resetWorld.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest
{
  @Before
  public void start() throws Exception
  {
    // Play.start launches the MIDlet only on its first call; each later call just turns hints off
    // and reseeds the random generator with 7, so every test starts from the same random sequence.
    Play.start();
  }

  @Test
  public void marketTradesWithinGoldStockAndRoom()
  {
    Play.dockAt(4, true);
    PirateGame port = PirateGame.ports[4];
    // With gold one short of three units at the high price, holding RIGHT for five ticks is
    // expected to buy only two of good 0.
    PirateGame.gold = 2 * port.cargoPriceHigh[0] + 1;
    // A port stock of one caps the purchase of good 1 at one, checked after the next hold.
    port.cargoQuantity[1] = 1;
    PirateGame.playerShip.cargo[2] = 20;
    Play.choose(31);
    Play.hold(Play.RIGHT, 5);
    assertEquals(2, PirateGame.transferShip()[0]);
    PirateGame.gold = 100000;
    Play.key(Play.DOWN);
    Play.hold(Play.RIGHT, 5);
    assertEquals(1, PirateGame.transferShip()[1]);
    Play.key(Play.UP);
    Play.hold(Play.RIGHT, 5);
    assertEquals(4, PirateGame.transferShip()[0]);
    // Fire leaves the trade screen; it is reopened with menu id 31 once the port's room is nearly
    // filled.
    Play.key(Play.FIRE);
    // Santo Domingo is a port of size 3.
    int room = PirateGame.cargoCapacities[3] - total(port.cargoQuantity);
    // This leaves exactly one unit of free room in the port, so holding LEFT on good 2 sells one
    // and the ship keeps 19 of its 20.
    port.cargoQuantity[6] += room - 1;
    Play.choose(31);
    Play.key(Play.DOWN);
    Play.key(Play.DOWN);
    Play.hold(Play.LEFT, 5);
    assertEquals(19, PirateGame.transferShip()[2]);
  }

  private static int total(int[] amounts)
  {
    int n = 0;
    for (int i = 0; i < amounts.length; i++)
      n += amounts[i];
    return n;
  }

  @Test
  public void bankStepGrowsTenfoldEveryTwelveTicksWithinTheBalance()
  {
    Play.dockAt(3, true);
    Play.choose(36);
    // The expected balance after 24 held ticks is 11 + 120 + 100 = 231, matching a step that grows
    // tenfold every twelve ticks.
    Play.hold(Play.LEFT, 24);
    assertEquals(11 + 12 * 10 + 100, PirateGame.bankedGold);
    // A tick with the key released ends the held step, so one tick of RIGHT withdraws a single
    // unit and leaves 230.
    Play.ticks(1);
    Play.hold(Play.RIGHT, 1);
    assertEquals(230, PirateGame.bankedGold);
    PirateGame.gold = 57;
    PirateGame.bankedGold = 0;
    // Only the 57 gold carried can be deposited, however long LEFT is held.
    Play.hold(Play.LEFT, 40);
    assertEquals(57, PirateGame.bankedGold);
    assertEquals(0, PirateGame.gold);
  }

  @Test
  public void rankNeedsEarningsAndGoldAndNeverFalls()
  {
    Play.newGame();
    PirateGame.gold = 4000;
    PirateGame.addEarnings(1000);
    assertEquals(0, PirateGame.rank);
    PirateGame.gold = 12000;
    // Gold of 12000 with these earnings reaches rank 2; the next call, with no gold, shows the
    // rank does not drop.
    PirateGame.addEarnings(-950);
    assertEquals(2, PirateGame.rank);
    PirateGame.gold = 0;
    PirateGame.addEarnings(0);
    assertEquals(2, PirateGame.rank);
  }

  @Test
  public void calendarHasLeapYearsAndCarriesMonthsAndYears()
  {
    Play.newGame();
    // Months and days count from zero: in year 0, day 27 of month 1 is followed by day 28, whereas
    // in year 1 it rolls straight to day 0 of month 2.
    PirateGame.month = 1;
    PirateGame.dayOfMonth = 27;
    Play.days(1);
    assertEquals(28, PirateGame.dayOfMonth);
    Play.days(1);
    assertEquals(2, PirateGame.month);
    PirateGame.year = 1;
    PirateGame.month = 1;
    PirateGame.dayOfMonth = 27;
    Play.days(1);
    assertEquals(2, PirateGame.month);
    assertEquals(0, PirateGame.dayOfMonth);
    PirateGame.month = 11;
    PirateGame.dayOfMonth = 30;
    Play.days(1);
    assertEquals(2, PirateGame.year);
    assertEquals(0, PirateGame.month);
  }

  @Test
  public void wagesShortOnlyBelowTheCrewAndNoDesertionFromFive()
  {
    Play.newGame();
    // Gold is set to exactly the crew count and then below it, and both weeks end with no gold;
    // docking afterwards still reaches menu state 3 with all five crew aboard.
    PirateGame.playerShip.crew = 5;
    PirateGame.gold = 5;
    PirateGame.weekCounter = 0;
    Play.days(7);
    assertEquals(0, PirateGame.gold);
    PirateGame.gold = 4;
    Play.days(7);
    assertEquals(0, PirateGame.gold);
    PirateGame.playerShip.posX = PirateGame.ports[4].posX;
    PirateGame.playerShip.posY = PirateGame.ports[4].posY;
    Play.key(Play.LEFT_SOFT);
    Play.choose(51);
    assertEquals(3, PirateGame.menuState);
    assertEquals(5, PirateGame.playerShip.crew);
  }

  @Test
  public void saveAndContinueKeepTheWholeGame() throws Exception
  {
    Play.dockAt(8, true);
    Play.choose(34);
    PirateGame.playerShip.upgrades[1] = true;
    PirateGame.bankedGold = 77;
    PirateGame.nationStandings[2] = 33;
    PirateGame.hintShown[5] = true;
    PirateGame.year = 4;
    PirateGame.month = 7;
    Play.dockAt(4, false);
    int[] prices = Engine.copy(PirateGame.ports[4].cargoPriceLow);
    PirateGame.pendingAction = 0;
    // Clearing ports, ship and year means the checks after choosing 2 can only pass if all of them
    // are read back.
    PirateGame.ports = null;
    PirateGame.playerShip = null;
    PirateGame.year = 0;
    Play.toMainMenu();
    Play.choose(2);
    assertTrue(Play.known(8));
    assertFalse(Play.known(9));
    assertTrue(PirateGame.playerShip.upgrades[1]);
    assertEquals(77, PirateGame.bankedGold);
    assertEquals(33, PirateGame.nationStandings[2]);
    assertTrue(PirateGame.hintShown[5]);
    assertEquals(4, PirateGame.year);
    assertEquals(7, PirateGame.month);
    assertArrayEquals(prices, PirateGame.ports[4].cargoPriceLow);
  }

  @Test
  public void theShipSlidesAlongTheCoast()
  {
    Play.newGame();
    // Heading north-east under Cuba's south coast, which fills row 12 from tile 16 to 32.
    PirateGame.playerShip.posX = 20 * 256 + 128;
    PirateGame.playerShip.posY = 13 * 256 + 128;
    // Angles run anticlockwise from north at 23040 per quarter turn, so a full turn is 92160 and
    // subtracting an eighth points north-east.
    PirateGame.playerShip.heading = 92160 - 11520;
    Play.ticks(20);
    assertTrue(PirateGame.playerShip.posX > 20 * 256 + 128 + 500);
    assertEquals(13, (PirateGame.playerShip.posY - 112) >> 8);
  }

  @Test
  public void formatAndAnglesAsTheScreensAndTheBattleUseThem()
  {
    String[] args = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k" };
    assertEquals("a%i|7|j (k)", Engine.format("%1%i|7|%10 (%11)", args));
    // With one argument "a", %10 is read as %1 followed by a literal 0.
    assertEquals("a0", Engine.format("%10", "a"));
    assertEquals(0, PirateGame.angleOf(0, -256));
    assertEquals(23040, PirateGame.angleOf(-256, 0));
    assertEquals(46080, PirateGame.angleOf(0, 256));
    assertEquals(69120, PirateGame.angleOf(256, 0));
    // 768 and 1024 are 3 and 4 times 256, so the distance is 5 times 256, or 1280.
    assertEquals(1280, Engine.sqrt(PirateGame.squaredDist(768, 1024)));
  }

  @Test
  public void everyPortLiesOffOpenSeaThatReachesTheOthers() throws Exception
  {
    PirateGame.resetWorld();
    int w = PirateGame.mapWidth;
    boolean[] sea = new boolean[w * PirateGame.mapHeight];
    int[] queue = new int[sea.length];
    int end = 0;
    // Breadth-first flood from port 0's home tile over every tile whose flag is not 2; each port's
    // home must lie in the reached set.
    queue[end++] = (Play.home(0, "Y") >> 8) * w + (Play.home(0, "X") >> 8);
    sea[queue[0]] = true;
    for (int i = 0; i < end; i++)
    {
      int[] next = { queue[i] - 1, queue[i] + 1, queue[i] - w, queue[i] + w };
      for (int j = 0; j < 4; j++)
        if ((next[j] >= 0) && (next[j] < sea.length) && !sea[next[j]] && (PirateGame.tileFlags[PirateGame.tileFlagsOffset + (PirateGame.mapTiles[next[j]] & 0xFF)] != 2))
        {
          sea[next[j]] = true;
          queue[end++] = next[j];
        }
    }
    boolean[] nations = new boolean[5];
    boolean[] upgrades = new boolean[4];
    int known = 0;
    for (int i = 0; i < PirateGame.ports.length; i++)
    {
      int x = Play.home(i, "X");
      int y = Play.home(i, "Y");
      assertTrue(sea[(y >> 8) * w + (x >> 8)]);
      assertTrue(PirateGame.squaredDist(x - PirateGame.ports[i].posX, y - PirateGame.ports[i].posY) < 768 * 768 / 256);
      nations[((Byte)Play.field(PirateGame.ports[i], "portNation")).byteValue()] = true;
      upgrades[((Byte)Play.field(PirateGame.ports[i], "shipyardUpgrade")).byteValue()] = true;
      known += Play.known(i) ? 1 : 0;
    }
    // Every nation index 0 to 4 and upgrade index 0 to 3 must be held by some port, and more than
    // one port must start known.
    assertArrayEquals(new boolean[] { true, true, true, true, true }, nations);
    assertArrayEquals(new boolean[] { true, true, true, true }, upgrades);
    assertTrue(known > 1);
  }
}
