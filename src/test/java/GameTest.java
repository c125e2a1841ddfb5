/*
 * Walks the game's flows away from battle through the Play helper: the start screens, sailing on
 * the map, weekly and daily events, each port service, missions, saving, menus and hints. Each
 * test sets up state with Play.newGame or Play.dockAt, presses keys or picks menu ids, then checks
 * the overlay and menu state together with static fields of PirateGame and Engine. The three
 * mission tests share acceptMissionAndSail, which leaves the ship at sea holding the mission from
 * port 4.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the game, each from the screen where the player starts it.
 */
public class GameTest
{
  /**
   * Engine and PirateGame keep their state in static fields, so every test builds its own start
   * after Play.start.
   */
  @Before
  public void start() throws Exception
  {
    Play.start();
  }

  @Test
  public void startShowsSplashIntroThenMainMenu()
  {
    // The start runs through overlays 20, 21 and 22, and the main menu (menuState 1) lists id 1
    // first.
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
    // Asserting port is still -1 before each assignment proves exactly one port is known after a
    // new game.
    for (int i = 0; i < PirateGame.ports.length; i++)
      if (Play.known(i))
      {
        assertEquals(-1, port);
        port = i;
      }
    assertEquals(Play.home(port, "X"), PirateGame.playerShip.posX);
    assertEquals(Play.home(port, "Y"), PirateGame.playerShip.posY);
    // The known set is taken after one resetWorld, and each of 20 further resets must draw a start
    // port from that set.
    PirateGame.resetWorld();
    boolean[] knownAtStart = new boolean[PirateGame.ports.length];
    for (int i = 0; i < knownAtStart.length; i++)
      knownAtStart[i] = Play.known(i);
    for (int draw = 0; draw < 20; draw++)
    {
      PirateGame.resetWorld();
      assertTrue(knownAtStart[PirateGame.pickStartPort()]);
    }
  }

  @Test
  public void sailingSteersMovesTheCameraAndAdvancesTheDate()
  {
    Play.newGame();
    // 40 * 256 + 128 = 10368, the middle of tile 40, since tiles are 256 units wide.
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
    // The camera follows the ship at 1/16 of its movement, within 1, so a 320 unit move shifts
    // cameraX by 20.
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
    // 69120 is three quarters of the 92160 full turn. Tile 18 of row 20 (index 1298 in the 64 wide
    // map) is land, and posX + 112 must stay below 18 * 256 = 4608, so posX stays under 4496.
    PirateGame.playerShip.heading = 69120;
    Play.ticks(30);
    assertEquals(1, PirateGame.mapTiles[20 * 64 + 18]);
    assertTrue((PirateGame.playerShip.posX + 112) >> 8 < 18);
  }

  @Test
  public void eachWeekMarketsRefreshAndWagesArePaid()
  {
    Play.newGame();
    // From weekCounter 0, six days change nothing and the seventh replaces the ship list array and
    // takes one gold per crew member.
    PirateGame.weekCounter = 0;
    int[] forSale = PirateGame.ports[5].shipTypesForSale;
    int gold = PirateGame.gold;
    Play.days(6);
    assertSame(forSale, PirateGame.ports[5].shipTypesForSale);
    assertEquals(gold, PirateGame.gold);
    Play.days(1);
    assertNotSame(forSale, PirateGame.ports[5].shipTypesForSale);
    assertEquals(gold - PirateGame.playerShip.crew, PirateGame.gold);
  }

  @Test
  public void aNewRankShowsAMessage()
  {
    Play.newGame();
    // 6000 gold plus 21 earnings reach rank 1, and one tick later the message state (menuState 6)
    // names it.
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
    assertEquals(4, PirateGame.dockedPort);
    assertTrue(Play.known(4));
  }

  @Test
  public void sailMenuSailsToAKnownPortWithTheVoyageBar() throws Exception
  {
    Play.newGame();
    int from = 0;
    while (!Play.known(from))
      from++;
    // The destination must differ from the known port, so port 9 is used when the known port is 0.
    int to = from == 0 ? 9 : 0;
    Play.dockAt(to, false);
    Play.choose(34);
    Play.key(Play.LEFT_SOFT);
    Play.choose(52);
    assertEquals(2, Play.menu().length);
    // Menu id 60 + n sails to port n, and only two entries (known ports) are listed after 52.
    Play.choose(60 + from);
    assertEquals(2, PirateGame.screenState);
    assertTrue(PirateGame.voyageDays > 1);
    int days = 0;
    // Capped at 100 days; the voyage must end after exactly voyageDays days, at the known port's
    // home position.
    while ((PirateGame.screenState == 2) && (days++ < 100))
      Play.days(1);
    assertEquals(PirateGame.voyageDays, days);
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
      // Ids 54 to 56 open overlays 4 to 6, and FIRE returns each time to the status overlay 3.
      assertEquals(id - 50, Play.topId());
      Play.key(Play.FIRE);
      assertEquals(3, Play.topId());
    }
    assertTrue(Play.text() == null);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(1, Play.topId());
  }

  @Test
  public void anEncounterOfferCanBeDeclined()
  {
    Play.newGame();
    // Each day clears the overlay and ticks up to 30 times, until an overlay with a second button
    // label appears or 500 days pass.
    for (int day = 0; (day < 500) && !((Engine.overlay != -1) && (Engine.buttonLabels[Engine.overlay][1] != null)); day++)
    {
      Engine.showOverlay(-1);
      for (int t = 0; (t < 30) && (Engine.overlay == -1); t++)
        Engine.tick();
    }
    assertEquals(7, Play.topId());
    int[] standings = Engine.copy(PirateGame.nationStandings);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(-1, Engine.overlay);
    assertArrayEquals(standings, PirateGame.nationStandings);
    int ticks = PirateGame.dayTicks;
    Play.ticks(1);
    // After declining, a map tick adds 83 to dayTicks again and the standings are untouched.
    assertEquals(ticks + 83, PirateGame.dayTicks);
  }

  @Test
  public void unpaidCrewDesertsOnEnteringAPort()
  {
    Play.newGame();
    PirateGame.gold = 0;
    PirateGame.weekCounter = 0;
    Play.days(7);
    int crew = PirateGame.playerShip.crew;
    PirateGame.playerShip.posX = PirateGame.ports[4].posX;
    PirateGame.playerShip.posY = PirateGame.ports[4].posY;
    Play.key(Play.LEFT_SOFT);
    Play.choose(51);
    // Entering with unpaid wages shows overlay 8 and loses crew, but at least 5 stay.
    assertEquals(8, Play.topId());
    assertTrue(PirateGame.playerShip.crew < crew);
    assertTrue(PirateGame.playerShip.crew >= 5);
    Play.key(Play.FIRE);
    assertEquals(3, PirateGame.menuState);
    assertEquals(4, PirateGame.dockedPort);
  }

  @Test
  public void marketSellsAndBuysOneUnitATickAndCommitsOnOk()
  {
    Play.dockAt(4, true);
    PirateGame.playerShip.cargo[0] = 5;
    Play.choose(31);
    assertEquals(9, Play.topId());
    int[] stock = Engine.copy(PirateGame.ports[4].cargoQuantity);
    int buy = PirateGame.ports[4].cargoPriceHigh[0];
    int sell = PirateGame.ports[4].cargoPriceLow[0];
    int gold = PirateGame.gold;
    // Buying uses cargoPriceHigh and selling cargoPriceLow. Gold changes on each tick, but the
    // ship's hold and the port's stock change only on FIRE: 5 + 3 - 1 = 7 aboard and 2 fewer in
    // the port.
    Play.hold(Play.RIGHT, 3);
    assertEquals(8, PirateGame.transferShip()[0]);
    assertEquals(gold - 3 * buy, PirateGame.gold);
    Play.hold(Play.LEFT, 1);
    assertEquals(gold - 3 * buy + sell, PirateGame.gold);
    assertEquals(5, PirateGame.playerShip.cargo[0]);
    Play.key(Play.FIRE);
    assertEquals(0, Play.topId());
    assertEquals(7, PirateGame.playerShip.cargo[0]);
    assertEquals(stock[0] - 2, PirateGame.ports[4].cargoQuantity[0]);
  }

  @Test
  public void shipyardBuysAShipWithTradeIn()
  {
    Play.dockAt(4, true);
    PirateGame.gold = 100000;
    Play.choose(30);
    Play.choose(35);
    assertEquals(5, Play.topId());
    String first = Play.text();
    // RIGHT then LEFT must bring back the first offer's text.
    Play.key(Play.RIGHT);
    Play.key(Play.LEFT);
    assertEquals(first, Play.text());
    int type = PirateGame.ports[4].shipTypesForSale[0];
    Play.key(Play.FIRE);
    assertEquals(6, Play.topId());
    // The old type 0 ship trades in at 75% of its stat 7, which is subtracted from the new type's
    // stat 7 price.
    int tradeIn = PirateGame.shipTypeStats[0][7] * 75 / 100;
    Play.key(Play.LEFT_SOFT);
    assertEquals(type, PirateGame.playerShip.shipType);
    assertEquals(100000 + tradeIn - PirateGame.shipTypeStats[type][7], PirateGame.gold);
  }

  @Test
  public void shipyardRepairsAndUpgrades()
  {
    Play.dockAt(3, true);
    PirateGame.gold = 10000;
    PirateGame.playerShip.hull = 25;
    Play.choose(30);
    Play.choose(37);
    Play.key(Play.LEFT_SOFT);
    // Repairing from 25 to 50 hull costs 1250, 50 gold a point, and option 36 here buys upgrade 2
    // for 750.
    assertEquals(50, PirateGame.playerShip.hull);
    assertEquals(10000 - 1250, PirateGame.gold);
    Play.key(Play.FIRE);
    Play.choose(36);
    Play.key(Play.LEFT_SOFT);
    assertTrue(PirateGame.playerShip.upgrades[2]);
    assertEquals(8750 - 750, PirateGame.gold);
  }

  @Test
  public void tavernRecruitsGivesAMissionAndGossip()
  {
    Play.dockAt(4, true);
    PirateGame.playerShip.crew = 8;
    PirateGame.ports[4].recruitCount = 10;
    PirateGame.ports[4].gossipType = 0;
    Play.choose(32);
    Play.choose(38);
    Play.key(Play.LEFT_SOFT);
    // Recruiting takes the port's whole recruitCount, 8 + 10 = 18.
    assertEquals(18, PirateGame.playerShip.crew);
    Play.choose(39);
    Play.key(Play.LEFT_SOFT);
    assertEquals(PirateGame.ports[4].missionPort, PirateGame.taskTarget);
    assertEquals(PirateGame.ports[4].missionReward, PirateGame.taskReward);
    Play.choose(40);
    Play.key(Play.FIRE);
    PirateGame other = PirateGame.ports[PirateGame.ports[4].gossipSubject];
    // Gossip type 0 sets the subject port's scarcity to the gossip detail for 6, then the gossip
    // type becomes 2.
    assertEquals(PirateGame.ports[4].gossipDetail, other.scarcityGood);
    assertEquals(6, other.scarcityTimer);
    assertEquals(2, PirateGame.ports[4].gossipType);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(0, Play.topId());
  }

  @Test
  public void bankInAPirateTownTakesAndGivesGold()
  {
    Play.dockAt(4, true);
    // Option 36 is missing from port 4's menu but present in port 3.
    assertFalse(Engine.contains(Play.menu(), 36));
    Play.dockAt(3, true);
    Play.choose(36);
    assertEquals(13, Play.topId());
    Play.hold(Play.LEFT, 5);
    // Holding LEFT five ticks banks 5 of the 1000 gold, and RIGHT two ticks takes 2 back, leaving
    // 3 banked.
    assertEquals(995, PirateGame.gold);
    assertEquals(5, PirateGame.bankedGold);
    Play.hold(Play.RIGHT, 2);
    assertEquals(3, PirateGame.bankedGold);
    Play.key(Play.FIRE);
    assertEquals(0, Play.topId());
  }

  @Test
  public void portStatusAndLeavingThePort() throws Exception
  {
    Play.dockAt(4, true);
    Play.choose(33);
    assertEquals(3, Play.topId());
    Play.key(Play.RIGHT_SOFT);
    assertEquals(3, PirateGame.menuState);
    Play.choose(34);
    assertEquals(2, PirateGame.menuState);
    assertEquals(-1, PirateGame.dockedPort);
    assertEquals(Play.home(4, "X"), PirateGame.playerShip.posX);
  }

  /**
   * Takes the mission offered in Santo Domingo's tavern and leaves the port.
   */
  private static void acceptMissionAndSail()
  {
    Play.dockAt(4, true);
    Play.choose(32);
    Play.choose(39);
    Play.key(Play.LEFT_SOFT);
    Play.key(Play.RIGHT_SOFT);
    Play.choose(34);
  }

  @Test
  public void aMissionIsPaidAtItsTarget()
  {
    acceptMissionAndSail();
    int gold = PirateGame.gold;
    int target = PirateGame.taskTarget;
    Play.dockAt(target, false);
    // Docking at the target pays port 4's missionReward, counts the task, clears currentTask and
    // shows a message (menuState 6).
    assertEquals(gold + PirateGame.ports[4].missionReward, PirateGame.gold);
    assertEquals(1, PirateGame.tasksCompleted);
    assertEquals(-1, PirateGame.currentTask);
    assertEquals(6, PirateGame.menuState);
  }

  @Test
  public void theHintAndTheRewardAtTheTargetLeaveThePortAnswering()
  {
    acceptMissionAndSail();
    Engine.hintsEnabled = true;
    // Only hint 4 is left unseen, so docking at the target shows it together with the reward, and
    // after FIRE the port menu must still open the market (widget 9).
    java.util.Arrays.fill(PirateGame.hintShown, true);
    PirateGame.hintShown[4] = false;
    Play.dockAt(PirateGame.taskTarget, false);
    Play.key(Play.FIRE);
    assertEquals(3, PirateGame.menuState);
    Play.choose(31);
    assertEquals(9, Engine.widgetId[Engine.screen]);
  }

  @Test
  public void aMissionFailsWhenItsDaysRunOut()
  {
    acceptMissionAndSail();
    int gold = PirateGame.gold;
    PirateGame.weekCounter = 0;
    PirateGame.taskDaysLeft = 2;
    Play.days(2);
    assertEquals(-1, PirateGame.currentTask);
    // Running out of days clears the mission and costs half its reward.
    assertEquals(gold - PirateGame.taskReward / 2, PirateGame.gold);
    assertEquals(6, PirateGame.menuState);
  }

  @Test
  public void continueReadsTheSavedGameAfterARestart()
  {
    Play.dockAt(4, true);
    PirateGame.playerShip.cargo[3] = 9;
    Play.choose(34);
    Play.key(Play.LEFT_SOFT);
    Play.choose(51);
    int gold = PirateGame.gold;
    // A restart leaves nothing in memory.
    PirateGame.pendingAction = 0;
    PirateGame.ports = null;
    PirateGame.playerShip = null;
    PirateGame.unloadMap();
    PirateGame.gold = 0;
    Play.toMainMenu();
    Play.choose(2);
    assertEquals(3, PirateGame.menuState);
    assertEquals(4, PirateGame.dockedPort);
    assertEquals(gold, PirateGame.gold);
    assertEquals(9, PirateGame.playerShip.cargo[3]);
  }

  @Test
  public void inGameMenuLeadsToMainMenuAndContinueResumes()
  {
    Play.newGame();
    int x = PirateGame.playerShip.posX;
    Play.key(Play.RIGHT_SOFT);
    assertEquals(5, PirateGame.menuState);
    Play.choose(10);
    assertEquals(22, Play.topId());
    Play.choose(2);
    assertEquals(2, PirateGame.menuState);
    // Leaving to the main menu (22) and picking Continue brings back the map with the ship where
    // it was.
    assertEquals(x, PirateGame.playerShip.posX);
  }

  @Test
  public void inGameMenuSettingsHelpAndContinue()
  {
    Play.newGame();
    Play.key(Play.RIGHT_SOFT);
    // Option 3 with FIRE turns hints on. Option 4 shows help containing hint 9, and two
    // RIGHT_SOFTs return to the map. The map's own menu then offers the same switch through DOWN,
    // LEFT_SOFT and FIRE.
    Play.choose(3);
    Play.key(Play.FIRE);
    assertTrue(Engine.hintsEnabled);
    Play.key(Play.RIGHT_SOFT);
    Engine.hintsEnabled = false;
    assertEquals(5, PirateGame.menuState);
    Play.choose(4);
    assertTrue(Play.text().indexOf(PirateGame.hintTexts[9]) > 0);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(5, PirateGame.menuState);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(2, PirateGame.menuState);
    Play.key(Play.RIGHT_SOFT);
    Play.key(Play.DOWN);
    Play.key(Play.LEFT_SOFT);
    Play.key(Play.FIRE);
    assertTrue(Engine.hintsEnabled);
  }

  @Test
  public void eachHintShowsOnceAndHashShowsHelp()
  {
    Play.newGame();
    Engine.hintsEnabled = true;
    Engine.showMap();
    assertEquals(PirateGame.hintTexts[0], Play.text());
    Play.key(Play.FIRE);
    // A second showMap shows no hint because hint 0 has been seen, but HASH brings it back.
    Engine.showMap();
    assertEquals(-1, Engine.overlay);
    Play.key(Play.HASH);
    assertEquals(PirateGame.hintTexts[0], Play.text());
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.menuState);
  }

  @Test
  public void retirementAfterYearThirtyClearsTheSave()
  {
    Play.dockAt(4, true);
    Play.choose(34);
    assertTrue(PirateGame.hasSavedGame());
    PirateGame.year = 30;
    PirateGame.month = 11;
    PirateGame.dayOfMonth = 30;
    // One day past year 30, month 11, day 30 ends the game in overlay 25 with the player's name,
    // deletes the save and leads to the main menu (22).
    Play.days(1);
    assertEquals(25, Play.topId());
    assertTrue(Play.text().indexOf("Jack") > 0);
    assertFalse(PirateGame.hasSavedGame());
    Play.key(Play.FIRE);
    assertEquals(22, Play.topId());
  }
}
