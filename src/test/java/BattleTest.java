/*
 * Drives naval battles through the Play helper and the static state of PirateGame and Engine,
 * starting each one from a new game and an accepted encounter. The battle helper keeps the two
 * fighting ships in fields. The place helper sets where they stand, act opens the options and
 * picks one, and sail ticks through the sailing phase until the round's report. Tests then check
 * overlay ids, the battle phase, hull and crew values, and the game state after each ending.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The naval battle, from an accepted encounter on the world map to each of its endings.
 */
public class BattleTest
{
  /**
   * Tests change these ships directly to set up ranges, hulls and crews before acting.
   */
  private PirateGame player;
  private PirateGame enemy;

  /**
   * All the state checked here is static, so each test rebuilds it through Play.newGame or the
   * battle helper.
   */
  @Before
  public void start() throws Exception
  {
    Play.start();
  }

  /**
   * A new game, an encounter accepted through the encounter dialog's command, and the intro
   * closed.
   */
  private void battle(int type, int nation)
  {
    Play.newGame();
    PirateGame.encounterType = type;
    PirateGame.encounterNation = nation;
    // Command 7, 14 on the encounter dialog starts the battle, and menuState must read 4 before
    // FIRE closes the intro.
    PirateGame.onCommand(7, 14);
    assertEquals(4, PirateGame.menuState);
    Play.key(Play.FIRE);
    player = Engine.battleShip;
    enemy = Engine.enemyShip;
  }

  /**
   * Puts the enemy at this offset from the player, and both ships heading north, so that the
   * enemy lies abeam when dy is 0.
   */
  private void place(int dx, int dy)
  {
    player.heading = 0;
    enemy.heading = 0;
    enemy.posX = player.posX + dx;
    enemy.posY = player.posY + dy;
  }

  /**
   * The squared distance between the ships.
   */
  private int apart()
  {
    return PirateGame.squaredDist(enemy.posX - player.posX, enemy.posY - player.posY);
  }

  /**
   * Opens the options with 行动 and picks one.
   */
  private void act(int option)
  {
    Play.key(Play.LEFT_SOFT);
    Play.choose(option);
  }

  /**
   * Ticks while the ships sail, until the round's report or an ending.
   */
  private void sail()
  {
    // Capped at 100 ticks, so a phase that never leaves 1 makes the asserts that follow fail
    // instead of hanging.
    for (int i = 0; (i < 100) && (Engine.battlePhase == 1); i++)
      Play.ticks(1);
  }

  @Test
  public void theIntroShowsTheEnemyThenTheBattleScreen()
  {
    Play.newGame();
    PirateGame.encounterType = 9;
    PirateGame.encounterNation = 2;
    PirateGame.onCommand(7, 14);
    assertEquals(1, Play.topId());
    assertTrue(Play.text().indexOf(PirateGame.nationNames[2]) > 0);
    assertTrue(Play.text().indexOf(PirateGame.shipTypeShortNames[9]) > 0);
    assertTrue(Play.text().indexOf("|10|" + Engine.enemyShip.hull) > 0);
    Play.key(Play.FIRE);
    assertEquals(-1, Engine.overlay);
    assertEquals(0, Engine.battlePhase);
    // After the intro, phase 0 is planning and the battle screen's two buttons carry commands 76
    // and 10.
    assertEquals(76, Engine.buttonCommands[Engine.screen][0]);
    assertEquals(10, Engine.buttonCommands[Engine.screen][1]);
  }

  @Test
  public void planningSetsDistanceWithinTheSailsAndTheHeading()
  {
    battle(0, 0);
    // Twenty presses pass what the sails allow, so planDistance stops at hullUnits; one DOWN then
    // takes 256 off.
    for (int i = 0; i < 20; i++)
      Play.key(Play.UP);
    assertEquals(player.hullUnits, Engine.planDistance);
    Play.key(Play.DOWN);
    assertEquals(player.hullUnits - 256, Engine.planDistance);
    // Each turn key moves the heading by 11520. From 0, LEFT and then two RIGHTs give -11520,
    // which wraps to 92160 - 11520 = 80640.
    Play.key(Play.LEFT);
    assertEquals(11520, player.heading);
    Play.key(Play.RIGHT);
    Play.key(Play.RIGHT);
    assertEquals(92160 - 11520, player.heading);
  }

  @Test
  public void theOptionsFitWhereTheShipsStand()
  {
    battle(0, 0);
    // With dy 0 the enemy is abeam: dx 300 gives type 0, 800 type 1, -1400 type 2 and 2000 type 3;
    // with dx 0, dy -300 gives 4 and dy -800 gives 3.
    place(300, 0);
    assertEquals(0, Engine.battleMenuType());
    place(0, -300);
    assertEquals(4, Engine.battleMenuType());
    place(800, 0);
    assertEquals(1, Engine.battleMenuType());
    place(-1400, 0);
    assertEquals(2, Engine.battleMenuType());
    place(0, -800);
    assertEquals(3, Engine.battleMenuType());
    place(2000, 0);
    assertEquals(3, Engine.battleMenuType());
    place(800, 0);
    Play.key(Play.LEFT_SOFT);
    assertArrayEquals(new int[] { 70, 74, 75 }, Play.menu());
    Play.key(Play.RIGHT_SOFT);
    // Upgrades 1 and 2 add options 71 and 72 to the type 1 menu, which otherwise offers only 70,
    // 74 and 75.
    PirateGame.playerShip.upgrades[1] = true;
    PirateGame.playerShip.upgrades[2] = true;
    Play.key(Play.LEFT_SOFT);
    assertArrayEquals(new int[] { 70, 71, 72, 74, 75 }, Play.menu());
  }

  @Test
  public void aRoundFiresSailsReportsAndStartsTheNext()
  {
    battle(4, 1);
    place(1200, 0);
    int hull = enemy.hull;
    // Option 70 damages the enemy at once, before the ships sail in phase 1.
    act(70);
    assertTrue(enemy.hull < hull);
    assertEquals(1, Engine.battlePhase);
    sail();
    assertEquals(1, Play.topId());
    // The report is overlay 1 and its text begins with the name at index 0; FIRE returns to
    // planning with no overlay.
    assertTrue(Play.text().indexOf(PirateGame.battleOptionNames[0]) == 0);
    Play.key(Play.FIRE);
    assertEquals(0, Engine.battlePhase);
    assertEquals(-1, Engine.overlay);
  }

  @Test
  public void theEnemyClosesInAndFiresWhileThePlayerWaits()
  {
    battle(0, 1);
    place(800, 0);
    // 23040 is a quarter of the 92160 full turn; planDistance 0 holds the player still, so each
    // round only the enemy's sailing and fire act.
    enemy.heading = 23040;
    int hull = player.hull;
    Engine.planDistance = 0;
    int d = apart();
    for (int round = 0; round < 3; round++)
    {
      act(74);
      sail();
      assertTrue(apart() < d);
      d = apart();
      assertTrue(player.hull < hull);
      assertTrue(Play.text().indexOf(Integer.toString(hull - player.hull)) > 0);
      hull = player.hull;
      Play.key(Play.FIRE);
    }
  }

  @Test
  public void eachShotTypeDoesItsOwnDamage()
  {
    battle(9, 0);
    int[] before = { enemy.hull, enemy.crew, enemy.hullUnits, enemy.speed };
    // Shot type 0 with 10 and 256 takes 51 hull, 15 crew and 10 speed. Type 1 then takes 10 more
    // hull and 51 more crew but no speed. Type 2 with 2 takes 1 hull and 522 hull units.
    enemy.takeDamage(0, 10, 256);
    assertArrayEquals(new int[] { before[0] - 51, before[1] - 15, before[2], before[3] - 10 }, new int[] { enemy.hull, enemy.crew, enemy.hullUnits, enemy.speed });
    enemy.takeDamage(1, 10, 256);
    assertArrayEquals(new int[] { before[0] - 61, before[1] - 66, before[2], before[3] - 10 }, new int[] { enemy.hull, enemy.crew, enemy.hullUnits, enemy.speed });
    enemy.takeDamage(2, 2, 256);
    assertEquals(before[0] - 62, enemy.hull);
    assertEquals(before[2] - 522, enemy.hullUnits);
    // Five more type 2 shots would take more than is left, so hullUnits stops at minHullUnits.
    for (int i = 0; i < 5; i++)
      enemy.takeDamage(2, 10, 256);
    assertEquals(enemy.minHullUnits(), enemy.hullUnits);
    // With this ship the factor is 204 at range 0 and halves to 102 at LONG_RANGE.
    assertEquals(256 * 80 / 100, Engine.hitFactor(enemy, 0));
    assertEquals(256 * 80 / 200, Engine.hitFactor(enemy, Engine.LONG_RANGE));
  }

  @Test
  public void sinkingTheEnemyIsAVictoryThatEarns()
  {
    battle(0, 0);
    place(600, 0);
    // With hull 1, one use of option 70 sinks the enemy. That shows overlay 2 and adds
    // shipSizes[0] for this type 0 enemy.
    enemy.hull = 1;
    int earnings = PirateGame.totalEarnings;
    int x = PirateGame.playerShip.posX;
    // The crew set on the battle ship must reach playerShip after the victory, while the map
    // position stays unchanged.
    player.crew = 7;
    act(70);
    assertEquals(2, Play.topId());
    assertEquals(earnings + PirateGame.shipSizes[0], PirateGame.totalEarnings);
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.menuState);
    assertEquals(7, PirateGame.playerShip.crew);
    assertEquals(x, PirateGame.playerShip.posX);
  }

  @Test
  public void boardingWonOffersTheShipThenTheLoot()
  {
    battle(4, 0);
    place(300, 0);
    // One man fewer loses the boarding for the enemy (overlay 3); equal crews give overlay 6
    // instead.
    enemy.crew = player.crew - 1;
    int cargo = enemy.cargo[2];
    int oldType = player.shipType;
    player.cargo[2] = 3;
    act(73);
    assertEquals(3, Play.topId());
    Play.key(Play.LEFT_SOFT);
    assertEquals(4, player.shipType);
    assertEquals(oldType, enemy.shipType);
    assertEquals(4, Play.topId());
    // Two DOWNs select cargo row 2, and holding RIGHT for two ticks moves two units, so the hold
    // kept ends with the enemy's count plus 2.
    Play.key(Play.DOWN);
    Play.key(Play.DOWN);
    Play.hold(Play.RIGHT, 2);
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.menuState);
    assertEquals(4, PirateGame.playerShip.shipType);
    assertEquals(cargo + 2, PirateGame.playerShip.cargo[2]);
  }

  @Test
  public void boardingIsDecidedByCrew()
  {
    battle(4, 0);
    place(300, 0);
    enemy.crew = player.crew;
    act(73);
    assertEquals(6, Play.topId());
  }

  @Test
  public void sinkingEndsTheGameAndClearsTheSave()
  {
    battle(9, 1);
    // A save is written first so the sinking ending can be seen to delete it.
    PirateGame.saveGame();
    place(800, 0);
    enemy.heading = 23040;
    player.hull = 1;
    Engine.planDistance = 0;
    act(74);
    sail();
    assertEquals(5, Play.topId());
    Play.key(Play.FIRE);
    assertEquals(25, Play.topId());
    assertFalse(PirateGame.hasSavedGame());
    Play.key(Play.FIRE);
    assertEquals(22, Play.topId());
  }

  @Test
  public void surrenderToANationIsPrisonAndToPiratesMarooned()
  {
    battle(0, 3);
    // Nation 3 gives overlay 6. From month 8 the date becomes year 2, month 2, gold falls from
    // 5000 to 1000 and the ship becomes type 0.
    PirateGame.gold = 5000;
    PirateGame.month = 8;
    act(75);
    assertEquals(6, Play.topId());
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.year);
    assertEquals(2, PirateGame.month);
    assertEquals(1000, PirateGame.gold);
    assertEquals(0, PirateGame.playerShip.shipType);
    // A second new game inside this test, so the nation 4 case starts fresh and gives overlay 7,
    // year 0 and menuState 6.
    battle(0, 4);
    act(75);
    assertEquals(7, Play.topId());
    Play.key(Play.FIRE);
    assertEquals(0, PirateGame.year);
    assertEquals(6, PirateGame.menuState);
  }

  @Test
  public void leavingTheArenaIsAFlight()
  {
    battle(0, 0);
    // posY 300 with the full planDistance ends the round in a flight, overlay 8, and a return to
    // the map.
    player.posY = 300;
    Engine.planDistance = player.hullUnits;
    act(74);
    sail();
    assertEquals(8, Play.topId());
    Play.key(Play.FIRE);
    assertEquals(2, PirateGame.menuState);
  }

  @Test
  public void theInGameMenuResumesTheBattleWhereItWas()
  {
    battle(0, 0);
    place(900, 0);
    // The LEFT turn and the 900 offset must survive the trip through menuState 5 and back, on the
    // same ship object.
    Play.key(Play.LEFT);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(5, PirateGame.menuState);
    Play.key(Play.RIGHT_SOFT);
    assertEquals(1, Play.topId());
    Play.key(Play.FIRE);
    assertSame(player, Engine.battleShip);
    assertEquals(11520, player.heading);
    assertEquals(player.posX + 900, enemy.posX);
    assertEquals(0, Engine.battlePhase);
  }

  @Test
  public void acceptingAnEncounterChangesStandings()
  {
    Play.newGame();
    // Command 14 with nation 1 adds 6 to its standing, and command 15 with nation 1 changes
    // nothing. Command 15 with nation 4 takes 6 from every standing: 16 falls to 10 and each 10
    // falls to 4.
    PirateGame.nationStandings = new int[] { 10, 10, 10, 10 };
    PirateGame.encounterType = 9;
    PirateGame.encounterNation = 1;
    PirateGame.onCommand(7, 14);
    assertArrayEquals(new int[] { 10, 16, 10, 10 }, PirateGame.nationStandings);
    Engine.showMap();
    PirateGame.onCommand(7, 15);
    assertArrayEquals(new int[] { 10, 16, 10, 10 }, PirateGame.nationStandings);
    Engine.showMap();
    PirateGame.encounterNation = 4;
    PirateGame.onCommand(7, 15);
    assertArrayEquals(new int[] { 4, 10, 4, 4 }, PirateGame.nationStandings);
  }
}
