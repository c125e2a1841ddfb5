/*
 * Runs the game layer of a sailing and trading game on a Java ME canvas. It covers the menu
 * dialogs for port, shipyard, tavern, bank, map and battle, the world simulation, the save record,
 * and the ship and port objects. One class serves three roles: static members hold the player,
 * calendar, map and interface state, while instances act either as ships, through the ship fields
 * set by init, or as ports, through the port fields filled by readPort. Input enters through
 * onCommand, onKey and onKeyPressed, which dispatch on menuState to per-screen handlers, and
 * switchState and showMessage keep the current state and the state to return to in step. update
 * runs tick, which steers the player ship, moves the camera and advances the calendar; the
 * calendar in turn refreshes markets weekly, pays wages, rolls encounters and counts mission days.
 * Saves go to a record store when docking and when leaving port, in the field order readGame
 * expects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PirateGame
{
  /**
   * Facing angle, with 92160 units per full turn. turn keeps it inside that range, draw divides it
   * by 11520 to pick one of eight sprite frames, and advance and moveBack move along it.
   */
  public int heading;
  /**
   * Index into nationNames. Every player ship gets 4 from init, the same value rollEncounter uses
   * for pirate encounters.
   */
  public int nation;
  /**
   * Starts at column 4 of shipTypeStats. The fourth damage amount in takeDamage lowers it, repair
   * restores it, and halfSpeed reads it.
   */
  public int speed;
  /**
   * Position in fixed map units: 256 per tile and 16 per pixel, converted by toPixelX and
   * toPixelY. For a port this is the drawn point that isNear and daysBetween use, while homeX and
   * homeY are where a docking ship is placed.
   */
  public int posX;
  public int posY;
  /**
   * 16 plus the type's shipSprites group, so ship types that share a group share a sprite.
   */
  public int spriteId;
  public int shipType;
  /**
   * Kept scaled by 256: init and repair set it to column 5 shifted left by 8, and takeDamage never
   * lowers it below minHullUnits.
   */
  public int hullUnits;
  /**
   * Hit points from 0 up to column 0 of the type. Zero makes isSunk true, and hullPercent turns it
   * into the resale and repair prices.
   */
  public int hull;
  public int crew;
  /**
   * Amounts of the seven goods, indexed like cargoBasePrices and the port price and stock arrays.
   */
  public int[] cargo;
  /**
   * Three flags indexed like shipyardUpgrade. Flag 0 cuts hull damage in takeDamage, and flags 1
   * and 2 unlock battle commands 72 and 71 in showBattleOptions.
   */
  public boolean[] upgrades;
  /**
   * Point in map units that updateCamera centres the view on. focusOn sets it, and each map tick
   * moves it to the player ship.
   */
  private static int focusY;
  private static int focusX;
  /**
   * Top-left pixel of the 176 by 186 pixel view, clamped to the map. drawWorld translates the
   * graphics by its negative.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Centre of the view in map units, derived from the camera; isVisible tests ports against it.
   */
  public static int viewX;
  public static int viewY;
  /**
   * The label for a battle command is the entry at command id minus 70.
   */
  public static final String[] battleOptionNames = { "\u653b\u51fb", "\u8461\u8404\u7259", "\u9563\u94d0", "\u7532\u677f\u683c\u6597", "\u5f85\u673a", "\u4e3e\u767d\u65d7" };
  /**
   * One row per battle menu type, selected by Engine.battleMenuType; showBattleOptions filters out
   * the upgrade-gated ids.
   */
  public static final int[][] battleOptionIds = { { 70, 71, 72, 73, 74, 75 }, { 70, 71, 72, 74, 75 }, { 70, 74, 75 }, { 74, 75 }, { 73, 74, 75 } };
  /**
   * Parallel to portMenuIds; onPortCommand handles those ids for dialog 0, and showPortMenu drops
   * id 36 outside ports of nation 4.
   */
  private static final String[] portMenuLabels = { "\u5e02\u573a", "\u8239\u575e", "\u9152\u9986", "\u94f6\u884c", "\u72b6\u51b5", "\u542f\u822a\u79bb\u6e2f" };
  private static final int[] portMenuIds = { 31, 30, 32, 36, 33, 34 };
  private static final String[] shipyardMenuLabels = { "\u8d2d\u4e70", "\u4fee\u7406", "\u5347\u7ea7" };
  private static final int[] shipyardMenuIds = { 35, 37, 36 };
  private static final String[] tavernMenuLabels = { "\u62db\u52df", "\u4efb\u52a1", "\u95f2\u8c08" };
  private static final int[] tavernMenuIds = { 38, 39, 40 };
  /**
   * Handles of the menus built most recently, kept so later calls can address them.
   */
  private static int portMenuId;
  private static int shipyardMenuId;
  private static int shipIndexChoice;
  /**
   * Ship types offered in the open shipyard list. shipIndexChoice indexes it, and onPortKey wraps
   * the index through its length.
   */
  private static int[] buyableShipTypes;
  private static int shipListId;
  /**
   * Parallel to sailMenuIds; showSailMenu takes only a tail of these arrays, depending on what is
   * currently possible.
   */
  private static final String[] sailMenuLabels = { "\u8fdb\u5165\u6e2f\u53e3", "\u822a\u884c\u65b9\u5411", "\u72b6\u51b5" };
  private static final int[] sailMenuIds = { 51, 52, 33 };
  private static final String[] statusMenuLabels = { "\u6d77\u76d7", "\u5b58\u8d27", "\u4efb\u52a1" };
  private static final int[] statusMenuIds = { 54, 55, 56 };
  private static int mapPanelId;
  private static int sailMenuId;
  private static int destinationMenuId;
  private static int statusMenuId;
  private static int destinationDialogId;
  /**
   * Days to each destination, in the same order as the destination menu items, so the selected
   * index reads the matching value.
   */
  private static int[] destinationDays;
  private static final String[] gameMenuLabels = { "\u4e3b\u83dc\u5355", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa" };
  private static final int[] gameMenuIds = { 10, 3, 4, 6 };
  private static int gameMenuId;
  /**
   * Chooses the input handler: 1 for screens handled by Engine, 2 map, 3 port, 4 battle, 5 in-game
   * menu, 6 message. saveGame sets 0 for the duration of a write.
   */
  public static int menuState;
  /**
   * State that closeMessage restores. While a message is shown, switchState stores new states here
   * instead of in menuState.
   */
  public static int savedMenuState;
  /**
   * State that was active when the in-game menu opened. resumeGame and resumePending return to it,
   * and any nonzero value counts as a saved game.
   */
  public static int pendingAction;
  /**
   * State that returnFromSubscreen switches to after help or settings.
   */
  public static int nextScreen;
  /**
   * Value 2 when the status menu was opened from the map side, used by closeStatus to choose where
   * to go back.
   */
  public static int statusReturnState;
  /**
   * Two slots. drawSoftkey is skipped for a null label, and onSoftkey ignores a command of -1.
   */
  private static String[] mapSoftkeyLabels = new String[2];
  private static int[] mapSoftkeyCommands = new int[2];
  /**
   * Random tips returned by randomTip for gossip type 2.
   */
  private static final String[] tips = { "\u2018\u7ea2\u80e1\u5b50\u6d77\u76d7\u2019\u65e9\u9910\u7684\u98df\u7269\u662f\u50cf\u4f60\u4e00\u6837\u7684\u6d77\u76d7.",
      "\u5b83\u4f3c\u4e4e\u5728\u5357\u65b9\u662f\u975e\u5e38\u5bb9\u6613\u91c7\u96c6\u7684, \u800c\u4e14\u514b\u7f57\u6ecb\u548c\u4ed6\u7684\u8239\u5458\u5df2\u7ecf\u6253\u5305\u79bb\u5f00\u4e86. \u4e00\u4e2a\u5145\u6ee1\u9ec4\u91d1\u7684\u57ce\u5e02!",
      "\u4e00\u4e2a\u771f\u6b63\u7684\u6d77\u76d7\u5e94\u8be5\u62e5\u6709\u4e00\u53ea\u9e66\u9e49, \u5982\u679c\u4ed6\u6ca1\u6709\u4e5f\u5e94\u8be5\u53bb\u6355\u6349\u4e00\u53ea. \u8fd9\u91cc\u5468\u56f4\u5c31\u6709\u8bb8\u591a\u9e66\u9e49.",
      "\u6d6a\u59c6\u9152\u7684\u8bb8\u591a\u597d\u5904\u4e4b\u4e00\u662f\u53ef\u4ee5\u5e2e\u52a9\u4f60\u5e94\u4ed8\u8ff7\u5931\u7684\u8239. \u5c24\u5176\u662f\u4f60\u81ea\u5df1\u7684\u8239.",
      "\u7528\u4e00\u4e2a\u94c1\u94a9\u6765\u4ee3\u66ff\u4e00\u53ea\u624b\u975e\u5e38\u4e0d\u5207\u5b9e\u9645\u56e0\u4e3a\u9633\u5149\u4f1a\u4f7f\u5b83\u53d8\u5f97\u975e\u5e38\u70eb.",
      "\u4ed6\u4eec\u8bf4\u7ea2\u80e1\u5b50\u6d77\u76d7\u7684\u80e1\u5b50\u6839\u672c\u4e0d\u662f\u7ea2\u8272\u7684, \u4e0d\u8fc7\u90a3\u91cc\u786e\u5b9e\u6ca1\u6709\u73b0\u5b58\u7684\u76ee\u51fb\u8bc1\u4eba\u6765\u8bc1\u660e\u5b83.",
      "\u61d2\u60f0\u5c31\u662f\u5f53\u5feb\u8981\u649e\u4e0a\u7901\u77f3\u65f6\u4f60\u5374\u5728\u7528\u4e24\u6761\u817f\u628a\u8235, \u56e0\u4e3a\u4f60\u7684\u53cc\u624b\u5fd9\u7740\u5012\u6717\u59c6\u9152.",
      "\u8eab\u4e3a\u6d77\u76d7\u5e94\u8be5\u662f\u5408\u6cd5\u7684. \u5728\u90a3\u91cc\u5f53\u7136\u5fc5\u987b\u4ea4\u7a0e\u4f46\u662f\u53ef\u80fd\u4f1a\u4ee5\u5931\u53bb\u751f\u547d\u4e3a\u4ee3\u4ef7.",
      "\u8bf4\u4e0d\u6e05\u662f\u4ec0\u4e48\u539f\u56e0\u5934\u75db - \u662f\u56e0\u4e3a\u6717\u59c6\u9152\u8fd8\u662f\u524d\u5929\u665a\u4e0a\u7684\u4e89\u6597.",
      "\u5e9e\u5927\u7684\u4e4c\u8d3c\u53ea\u662f\u6211\u4eec\u7528\u6765\u60ca\u5413\u5e74\u8f7b\u4eba\u7684\u4e1c\u897f\u4ee5\u4fbf\u4ed6\u4eec\u4e0d\u80fd\u6210\u4e3a\u6d77\u76d7. \u6ca1\u4eba\u548c\u6211\u4eec\u7ade\u4e89.",
      "\u52a0\u519c\u70ae\u662f\u4e00\u4e2a\u6d77\u76d7\u5d1b\u8d77\u7684\u5fc5\u7136\u6761\u4ef6. \u5b83\u7684\u51c6\u5934\u5c31\u4e0d\u7528\u8bf4\u4e86.",
      "\u4f60\u6709\u4f18\u8d28\u9e1f\u98df\u6765\u5582\u4f60\u7684\u9e66\u9e49\u5417? \u5982\u679c\u6ca1\u6709\u8bf7\u5230\u8fbe \"Limping Helmsman\". \u6211\u4eec\u6709\u5e02\u573a\u4e0a\u6700\u597d\u7684\u4ef7\u683c.",
      "\u5728\u6d69\u701a\u7684\u5927\u6d77\u4e2d\u822a\u884c\u603b\u662f\u6709\u60f3\u8981\u767b\u9646\u7684\u51b2\u52a8, \u81f3\u5c11\u6709\u4e00\u70b9\u5427. \u8c22\u5929\u8c22\u5730\u8fd9\u79cd\u51b2\u52a8\u603b\u662f\u5f88\u5feb\u5c31\u8fc7\u53bb\u4e86.",
      "\u6211\u4eec\u4e0d\u4e3a\u6ca1\u6709\u9ed1\u6697\u8fc7\u53bb\u7684\u987e\u5ba2\u670d\u52a1\u5728\u8fd9\u4e2a\u9152\u5427\u91cc.",
      "\u5927\u7ea6\u4e00\u4e2a\u6708\u524d\u90a3\u8258\u65b0\u7684\u5355\u6845\u5e06\u8239\u6a21\u578b\u5df2\u7ecf\u6295\u5165\u751f\u4ea7. \u53ef\u60dc\u7532\u677f\u8bd5\u9a8c\u6ca1\u80fd\u8fbe\u5230\u540c\u6837\u7684\u6c34\u5e73.",
      "\u5728\u9910\u684c\u65c1\u8fb9\u522e\u4f60\u7684\u80e1\u987b\u662f\u975e\u5e38\u65e0\u793c\u7684, \u800c\u4e14\u5f88\u5371\u9669.",
      "\u5728\u8fd9\u95f4\u9152\u5427\u91cc\u7684\u4e89\u5435\u5f00\u59cb\u4e8e\u665a\u4e0a7\u70b9\u4e4b\u540e, \u4f46\u7ed3\u675f\u4e8e\u51cc\u66684\u70b9\u4e4b\u524d.",
      "\u8c03\u67e5\u663e\u793a\u5728\u8239\u4e0a\u6700\u4e0d\u4f1a\u88ab\u6253\u7684\u8239\u5458\u5c31\u662f\u53a8\u5e08\u4e86, \u81f3\u5c11\u5728\u6709\u4eba\u53d1\u73b0\u6c64\u91cc\u6709\u53ea\u978b\u5b50\u4e4b\u524d\u4ed6\u4e0d\u4f1a\u88ab\u4eba\u6241\u7684.",
      "\u5230\u76ee\u524d\u4e3a\u6b62\u6700\u9ad8\u5927\u7684\u6d77\u76d7\u662f \u7ea6\u7ff0-\u5f17\u52d2\u514b\u65af\u4fdd. \u4ed6\u6709 7.05 \u82f1\u5bf8\u9ad8." };
  /**
   * February is lengthened to 29 days by daysInMonthOf in years divisible by four.
   */
  public static final byte[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  /**
   * Group weights passed to Engine.weightedRandom; each group index selects a row of
   * encounterChances and the matching row of encounterTypes.
   */
  public static final int[] encounterWeights = { 40, 30, 20, 10 };
  public static final int[][] encounterChances = { { 40, 40, 5, 5 }, { 85, 5, 10 }, { 50, 50 }, { 30, 5, 5, 55, 5 } };
  public static final int[][] encounterTypes = { { 0, 1, 2, 3 }, { 4, 5, 6 }, { 7, 8 }, { 9, 10, 11, 12, 13 } };
  /**
   * 1 while the player steers freely on the map, 2 while a voyage to a chosen port is running.
   */
  public static int screenState;
  /**
   * Days sailed so far, days in total, and target port of the running voyage.
   */
  public static int voyageDay;
  public static int voyageDays;
  public static int voyagePort;
  /**
   * All ports, loaded by loadPorts. The array index is the port id used by dockedPort, taskTarget
   * and the menu command offset 60.
   */
  public static PirateGame[] ports;
  /**
   * Map size in tiles. mapTiles holds one byte per tile, row by row, so a tile is at y * mapWidth
   * + x.
   */
  public static int mapWidth;
  public static int mapHeight;
  public static byte[] mapTiles;
  /**
   * Holds 2 * tileFlagsOffset bytes. tileFlag reads at tileFlagsOffset plus the tile byte, so only
   * the second half is used for collision and the value 2 blocks movement.
   */
  public static byte[] tileFlags;
  public static int tileFlagsOffset;
  /**
   * Years since 1650. dateString adds 1650 and playerAge adds 18, and a year past 30 triggers
   * retire.
   */
  public static int year;
  public static int month;
  public static int dayOfMonth;
  /**
   * Progress through the current day toward 2000. advanceTime adds 83 per tick while sailing
   * freely and 2000 otherwise.
   */
  public static int dayTicks;
  /**
   * Day counters that trigger the weekly market refresh and wages, and the encounter roll every
   * five days.
   */
  public static int weekCounter;
  public static int fiveDayCounter;
  /**
   * Ship type and nation of the last rolled encounter, read again by resolveEncounter after the
   * player answers.
   */
  public static int encounterType;
  public static int encounterNation;
  /**
   * Set by updateRank; the next tick in free sailing plays a sound, shows the new rank, then
   * clears it.
   */
  public static boolean rankUpPending;
  /**
   * rankNames, rankEarningsReq and rankGoldReq are parallel tables of ten ranks. A rank needs both
   * its earnings and its total gold threshold.
   */
  public static final String[] rankNames = { "\u65e0\u8d56", "\u7532\u677f\u6c34\u624b", "\u6d77\u5458", "\u6d77\u76d7", "\u8239\u957f", "\u6d77\u76d7", "\u6c34\u624b\u957f", "\u8239\u957f", "\u65d7\u8230", "\u6d77\u6d0b\u7684\u6050\u6016" };
  public static final int[] rankEarningsReq = { 0, 21, 41, 81, 161, 321, 641, 1281, 2561, 5121 };
  public static final int[] rankGoldReq = { 0, 5001, 10001, 22001, 44001, 55001, 66001, 77001, 88001, 99001 };
  /**
   * Earnings points added by completeMission, indexed by mission type.
   */
  public static final int[] taskRewardScales = { 1, 2, 3, 5 };
  /**
   * Clamp range for every nationStandings entry.
   */
  public static int minStanding = 0;
  public static int maxStanding = 100;
  private static String playerName = "\u73a9\u5bb6";
  public static int rank;
  /**
   * Points from completed missions, not gold. They gate ranks, mission types and skill levels.
   */
  public static int totalEarnings;
  /**
   * Gold carried. addGold never lets it drop below zero, and bankedGold counts toward totalGold.
   */
  public static int gold;
  public static int tasksAccepted;
  public static int tasksCompleted;
  /**
   * Index of the port the player is in, or -1 at sea. dockAt sets it and leavePort clears it.
   */
  public static int dockedPort;
  /**
   * Mission type in progress, or -1 when there is none. getCurrentTask, atMissionTarget and
   * countdownMission all test for -1.
   */
  public static int currentTask;
  public static int taskPort;
  public static int taskReward;
  public static int taskTarget;
  public static int taskDaysLeft;
  public static int bankedGold;
  public static PirateGame playerShip;
  /**
   * Set by payWages when the gold cannot cover the crew. enterPort clears it by making crew
   * desert.
   */
  private static boolean unpaidWages;
  /**
   * One value per nation 0..3. Attacking that nation's ship raises it and pirate encounters lower
   * all of them. A higher value raises the chance in rollEncounter that the nation's ships attack
   * first.
   */
  public static int[] nationStandings = new int[4];
  public static final String[] hintTexts = { "\u52a0\u52d2\u6bd4\u6d77\u7b49\u5019\u60a8\n\u4f7f\u7528 \u53f3/\u5de6 \u6309\u952e\u6765\u9a7e\u9a76\u4f60\u7684\u8230\u8239\u3002\n\n\u5c4f\u5e55\u4e0a\u603b\u662f\u663e\u793a\u5f53\u524d\u7684\u65e5\u671f\u540c\u6837\u4e5f\u663e\u793a\u4f60\u8239\u7684\u8d27\u8231\u91cc\u88c5\u8f7d\u7684\u6240\u6709\u98df\u7269\u3002\n\n\u8bf7\u6309\u2018\u884c\u52a8\u2019\u6309\u952e\u6765\u8fdb\u5165\u83dc\u5355\u91cc.\n\n\u4f60\u80fd\u5728\u4efb\u4f55\u5c4f\u5e55\u4e0a\u8bbf\u95ee\u5e2e\u52a9\u83dc\u5355\uff0c\u901a\u8fc7\u6309 #.",
      "\u8fdb\u5165\u6e2f\u53e3:\n- \u8bbf\u95ee\u4e00\u4e2a\u9644\u8fd1\u7684\u57ce\u5e02;\u822a\u884c\u65b9\u5411:\n- \u79fb\u52a8\u5230\u4e00\u4e2a\u5df2\u7ecf\u8bbf\u95ee\u8fc7\u7684\u57ce\u5e02;\n\u72b6\u51b5:\n- \u4e00\u4e9b\u5173\u4e8e\u6e38\u620f\u72b6\u51b5\u7684\u4fe1\u606f;",
      "\u8fdb\u5165\u6e38\u620f\u91cc\u7684\u83dc\u5355\u4f60\u80fd: \n- \u8fd4\u56de\u5230\u4e3b\u83dc\u5355 (\u4e3b\u83dc\u5355);\n- \u6539\u53d8\u6e38\u620f\u8bbe\u7f6e (\u8bbe\u7f6e);\n- \u83b7\u5f97\u5e2e\u52a9 (\u5e2e\u52a9);\n- \u9000\u51fa\u6e38\u620f (\u9000\u51fa);",
      "\u6d77\u6218:\n- \u7528 \u4e0a/\u4e0b \u952e\u51b3\u5b9a\u822a\u884c\u8ddd\u79bb;\n- \u7528 \u5de6/\u53f3 \u6309\u952e\u6765\u8c03\u6574\u65b9\u5411;\n- \u7136\u540e\u7528 \u653b\u51fb \u6309\u952e\u6765\u9009\u62e9\u653b\u51fb\u7c7b\u578b;",
      "\u5e02\u573a:\n- \u8fd9\u91cc\u80fd\u8ba9\u4f60\u4e89\u4ef7\u8d2d\u4e70\u539f\u6599\u548c\u51fa\u552e\u4f60\u63a0\u593a\u6765\u7684\u6218\u5229\u54c1;\u8239\u575e:\n- \u4fee\u7406, \u5347\u7ea7\u6216\u4e70\u4e00\u8258\u65b0\u7684\u8239;\n\u9152\u9986:\n- \u8bb8\u591a\u6709\u8da3\u7684\u4e8b\u60c5\u7b49\u5f85\u7740\u4f60\u5728\u9152\u9986\u91cc;",
      "\u4e70:\n- \u5f53\u4f60\u4e70\u4e00\u8258\u65b0\u7684\u8239\u4f60\u7684\u65e7\u8239\u8fde\u540c\u5b83\u88c5\u8f7d\u7684\u8d27\u7269\u4f1a\u4ee5\u73b0\u5728\u7684\u5e02\u573a\u4ef7\u51fa\u552e\uff1b\n\u5347 \u7ea7:\n- \u4f60\u53ea\u80fd\u5728\u67d0\u4e9b\u6e2f\u53e3\u5185\u5347\u7ea7\u4f60\u7684\u8239\uff0c\u4f46\u662f\u5b83\u7684\u4ef7\u683c\u975e\u5e38\u7684\u6602\u8d35;\n\u4fee\u7406:\n- \u4fee\u7406\u4f60\u7684\u8239\u53ea\u6709\u5f53\u5b83\u635f\u574f\u65f6\uff0c\u4efb\u4f55\u7f3a\u5c11\u7684\u52a0\u519c\u70ae\u90fd\u4f1a\u5728\u4fee\u7406\u671f\u95f4\u8fd8\u539f",
      "\u5728\u5e02\u573a\u91cc\u4f60\u80fd\u5356\u4f60\u5168\u90e8\u7684\u63a0\u593a\u7269.\n\n\u67d0\u4e00\u4e9b\u5546\u54c1\u7684\u4ef7\u683c\u6709\u65f6\u662f\u4f1a\u4e0d\u65ad\u53d8\u5316\u7684. \u4e00\u4e9b\u57ce\u5e02\u4e13\u95e8\u7ecf\u8425\u4e0e\u5176\u4ed6\u57ce\u5e02\u4e0d\u540c\u7684\u8d27\u7269.\n\n\u5de6\u8fb9\u663e\u793a\u4f60\u53ef\u4ee5\u8d2d\u4e70\u7684\u8d27\u7269\u603b\u6570\u91cf\u548c\u51fa\u552e\u7684\u4ef7\u683c\u3002 \u5728\u53f3\u8fb9\u663e\u793a\u4f60\u7684\u8239\u4e0a\u8d27\u8231\u6240\u6709\u7684\u81ea\u7531\u7a7a\u95f4\u548c\u8d27\u7269\u4e70\u8fdb\u65f6\u7684\u4ef7\u683c. \u8bf7\u6309 \u5de6/\u53f3 \u6765 \u4e70/\u5356 \u548c \u4e0a/\u4e0b \u6765\u67e5\u770b\u6240\u6709\u5546\u54c1\u76ee\u5f55 .",
      "\u62db\u52df:\n- \u62db\u52df\u65b0\u7684\u6c34\u624b;\n\u4efb\u52a1:\n- \u8fd9\u91cc\u4f60\u80fd\u63a5\u53d7\u4e00\u4e2a\u65b0\u4efb\u52a1, \u4f46\u662f\u8981\u5c0f\u5fc3\u56e0\u4e3a\u4e0d\u80fd\u5b8c\u6210\u5b83\u662f\u975e\u5e38\u75db\u82e6\u7684;\n\n\u95f2\u8c08:\n- \u542c\u4e00\u4e9b\u95f2\u8bdd\u80fd\u5f97\u5230\u6709\u7528\u7684\u4fe1\u606f, \u4e00\u4e9b\u6216\u8bb8\u80fd\u4f7f\u4f60\u83b7\u5f97\u8bb8\u591a\u4f63\u91d1;",
      "\u6d77\u76d7:\n- \u4f60\u7684\u72b6\u51b5;\n\u8239\u4e0a\u8d27\u8231:\n- \u8d27\u7269\u72b6\u51b5;\n\u4efb\u52a1:\n- \u5173\u4e8e\u5f53\u524d\u4efb\u52a1\u4fe1\u606f;",
      "\u94f6\u884c:\n- \u5728\u8fd9\u91cc\u5b58\u50a8\u4f60\u7684\u8d22\u5bcc\u548c\u6536\u85cf\u7a0d\u540e\u53ef\u4ee5\u5728\u4efb\u4f55\u5176\u4ed6\u7684\u6d77\u76d7\u57ce\u9547\u53d6\u51fa;" };
  /**
   * One flag per hintTexts entry. Each flag makes showHintOnce show its hint only once, and the
   * flags are saved with the player.
   */
  public static final boolean[] hintShown = new boolean[10];
  /**
   * State of the transfer panel used for the market and for loot. Index 0 of each amount array is
   * the same good as cargo index 0. The hold arrays are the left column (port stock or enemy
   * cargo), the ship arrays the right column (the receiving ship).
   */
  private static int shipRowSelected;
  private static int shipRowTop;
  private static int[] shipBuyPrices;
  private static int[] shipSellPrices;
  private static int[] holdAmounts;
  private static int[] shipAmounts;
  private static int totalHold;
  private static int totalShip;
  private static int holdCap;
  private static int shipCap;
  private static int barHold;
  private static int barShip;
  /**
   * Repeats of the current bank direction, which sets the step size in bankAmount. inBank is true
   * while withdrawing.
   */
  private static int bankCounter;
  private static boolean inBank;
  /**
   * Per ship type tables, each with 14 entries to match shipTypeNames.
   */
  public static final int[] shipSpriteOffsets = { 0, 1, 2, 2, 2, 3, 3, 2, 2, 3, 4, 4, 3, 5 };
  /**
   * Amount by which resolveEncounter changes nation standings for an encounter with this type.
   */
  public static final int[] shipSizes = { 1, 1, 1, 2, 2, 2, 4, 3, 5, 6, 5, 12, 10, 20 };
  public static final int[] shipLevels = { 0, 1, 1, 1, 2, 2, 2, 3, 4, 4, 4, 4, 4, 4 };
  public static final int[] shipSprites = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3 };
  /**
   * Indexed by encounterClass. With a nation standing of 60, class 0 gives 128 * 60 >> 8 = 30, and
   * class 1 gives 120.
   */
  public static final int[] attackRates = { 128, 512 };
  /**
   * Per ship type. Class 2 types are always pirates in rollEncounter, and class 0 types are
   * pirates in 10% of rolls.
   */
  public static final int[] encounterClass = { 0, 0, 2, 1, 0, 2, 1, 0, 0, 0, 2, 1, 1, 1 };
  public static final String[] shipTypeNames = { "\u5c0f\u5e06\u8239", "\u5355\u6845\u5e06\u8239", "\u8840\u8165\u5355\u6845\u5e06\u8239",
      "\u6218\u6597\u578b\u5355\u6845\u5e06\u8239", "\u53cc\u6845\u5e06\u8239",
      "\u8840\u8165\u53cc\u6845\u5e06\u8239", "\u6218\u6597\u578b\u53cc\u6845\u5e06\u8239",
      "\u4e09\u6845\u5e06\u8239", "\u5546\u8239", "\u62a4\u536b\u8230", "\u8840\u8165\u62a4\u536b\u8230",
      "\u6218\u6597\u578b\u62a4\u536b\u8230", "\u897f\u73ed\u7259\u5927\u5e06\u8239",
      "\u6218\u6597\u578b\u897f\u73ed\u7259\u5927\u5e06\u8239" };
  public static final String[] shipTypeShortNames = { "\u5c0f\u5e06\u8239", "\u5355\u6845\u5e06\u8239", "\u8840.\u5355\u6845\u5e06\u8239",
      "\u6218.\u5355\u6845\u5e06\u8239", "\u53cc\u6845\u5e06\u8239", "\u8840.\u53cc\u6845\u5e06\u8239",
      "\u6218.\u53cc\u6845\u5e06\u8239", "\u4e09\u6845\u5e06\u8239", "\u5546\u8239", "\u62a4\u536b\u8230",
      "\u8840.\u62a4\u536b\u8230", "\u6218.\u62a4\u536b\u8230", "\u897f\u73ed\u7259\u5927\u5e06\u8239",
      "\u6218.\u897f\u73ed\u7259\u5927\u5e06\u8239" };
  /**
   * Columns used here: 0 maximum hull, 1 cargo capacity, 2 minimum crew, 3 maximum crew, 4 speed,
   * 5 base for hullUnits, 6 hit chance, 7 price.
   */
  public static final int[][] shipTypeStats = { { 50, 25, 8, 40, 8, 12, 100, 5000, 0 }, { 80, 40, 12, 60, 10, 11, 100, 10000, 0 }, { 90, 50, 15, 70, 14, 12, 100, 10000, 1 }, { 100, 60, 20, 80, 16, 10, 100, 10000, 2 }, { 120, 70, 25, 120, 20, 9, 90, 25000, 0 }, { 150, 80, 30, 150, 24, 10, 90, 25000, 1 }, { 170, 80, 36, 180, 30, 9, 90, 25000, 2 }, { 120, 100, 20, 100, 14, 8, 80, 32000, 0 }, { 140, 120, 20, 100, 16, 8, 75, 40000, 0 }, { 200, 90, 36, 180, 28, 10, 80, 60000, 0 }, { 220, 90, 40, 200, 32, 10, 90, 60000, 1 }, { 240, 90, 50, 250, 40, 9, 90, 60000, 2 }, { 300, 140, 40, 200, 32, 8, 75, 90000, 0 }, { 350, 90, 60, 300, 40, 8, 80, 90000, 2 } };
  /**
   * Indexed by shipyardUpgrade; %1 receives the cost from upgradeCost.
   */
  public static final String[] upgradeDescriptions = { "\u4f60\u60f3\u8981\u52a0\u5f3a\u4f60\u7684\u8239\u5417\u7528 %1?\n\n\u8fd9\u5c06\u80fd\u4f7f\u4f60\u7684\u8239\u66f4\u6709\u6548\u5730\u62b5\u6297\u52a0\u519c\u70ae\u5f39\u7684\u653b\u51fb. ",
      "\u4f60\u60f3\u8981\u5347\u7ea7\u4f60\u7684\u52a0\u519c\u70ae\u6765\u6467\u6bc1\u4f60\u654c\u4eba\u7684\u8239\u5e06\u5417\u7528 %1?\n\n\u8fd9\u4e9b\u7279\u6b8a\u7684\u52a0\u519c\u70ae\u548c\u52a0\u519c\u70ae\u5f39\u80fd\u591f\u5728\u4f60\u654c\u4eba\u7684\u8239\u5e06\u4e0a\u6495\u5f00\u5927\u6d1e, \u4f7f\u5b83\u4eec\u6162\u4e0b\u6765.",
      "\u4f60\u60f3\u8981\u5347\u7ea7\u4f60\u7684\u52a0\u519c\u70ae\u5417\u7528\u6765\u8ba1\u5212\u6d88\u706d\u4f60\u7684\u654c\u65b9\u8239\u5458\u7528 %1?\n\n\u8fd9\u4e9b\u7279\u5236\u7684\u52a0\u519c\u70ae\u5f39\u4e0d\u80fd\u5bf9\u8239\u9020\u6210\u975e\u5e38\u5927\u7684\u635f\u5bb3, \u4f46\u5b83\u88ab\u8bbe\u8ba1\u4e3a\u6d88\u706d\u5c3d\u53ef\u80fd\u591a\u7684\u654c\u65b9\u8239\u5458. " };
  /**
   * Upgrade prices as a percentage of the ship's price. Upgrade 0 on a 10000 ship costs 25 * 10000
   * / 100 = 2500.
   */
  public static final int[] upgradeCosts = { 25, 15, 15 };
  /**
   * Four factors per shot type, in the order hull, crew, hullUnits, speed, as read by takeDamage.
   */
  public static final int[] damageFactors = { 512, 153, 0, 102, 102, 512, 0, 0, 51, 0, 102, 0 };
  /**
   * Price centres of the seven goods. Prices vary 25% around them in updateMarket, and they also
   * divide stock in fillRandomCargo.
   */
  public static final int[] cargoBasePrices = { 10, 18, 32, 48, 56, 75, 25 };
  /**
   * Ship types a shipyard can offer. Entry 0 is always offered, entries 1..portSize each with a
   * 70% chance.
   */
  public static final int[] saleShipTypes = { 0, 1, 4, 7, 8 };
  /**
   * Indexed by portSize. It is the market's capacity in the transfer panel and also scales the
   * stock updateMarket generates.
   */
  public static final int[] cargoCapacities = { 500, 1000, 1500, 3000, 5000 };
  /**
   * A minimum and maximum recruit count per seaArea: pair 2k and 2k+1 for area k.
   */
  public static final int[] recruitRanges = { 2, 5, 2, 10, 5, 20, 10, 30, 15, 50 };
  public static final int[] gossipWeights = { 30, 20, 50 };
  /**
   * Two texts per good: entry 2 * good when the rumoured price is below base, entry 2 * good + 1
   * otherwise.
   */
  public static final String[] priceNewsTexts = { "%1, \u4e00\u8258\u8d27\u8239\u88c5\u6ee1\u4e86\u521a\u521a\u624d\u6765\u81ea\u5927\u9646\u7684\u52a8\u7269\u548c\u519c\u4f5c\u7269.",
      "%1, \u7cae\u98df\u77ed\u7f3a, \u4ed6\u4eec\u5c06\u4f1a\u4e3a\u8fd0\u6765\u98df\u7269\u7684\u8fd0\u8f93\u8239\u652f\u4ed8\u9ad8\u85aa.",
      "%1, \u4e00\u5927\u5806\u975e\u5e38\u597d\u7684\u7518\u8517!",
      "%1, \u6d77\u76d7\u62a2\u52ab\u4e86\u4e00\u8258\u8fd0\u8f93\u8239. \u5728\u5f53\u5730\u7684\u5e02\u573a\u4e0a\u98df\u7cd6\u4e25\u91cd\u77ed\u7f3a.",
      "%1, \u9999\u6599\u8d38\u6613\u5728\u8fd9\u4e2a\u5b63\u8282\u975e\u5e38\u6d3b\u8dc3!",
      "%1, \u4ed3\u5e93\u5927\u706b! \u8d2e\u5b58\u7684\u9999\u6599\u5df2\u7ecf\u88ab\u5b8c\u5168\u70e7\u6bc1.",
      "%1, \u70df\u8349\u4e30\u6536\u5f97\u7279\u522b\u597d. ",
      "%1, \u4e00\u573a\u98d3\u98ce\u53c8\u4e00\u6b21\u7684\u6bc1\u574f\u4e86\u70df\u8349\u79cd\u690d\u56ed.",
      "%1, \u6d77\u519b\u527f\u706d\u4e86\u4e00\u4e2a\u6d77\u76d7\u7684\u5de2\u7a74! \u4e00\u6279\u7a7a\u524d\u6570\u91cf\u7684\u6d6a\u59c6\u9152\u6876\u662f\u4ed6\u4eec\u53d1\u73b0\u7684\u4e1c\u897f\u4e4b\u4e00!",
      "%1, \u4eba\u4eec\u8ba4\u4e3a\u662f\u6d77\u76d7\u52ab\u8d70\u4e86\u6717\u59c6\u9152\u8fd0\u8f93\u8239\u961f. \u8fc4\u4eca\u4e3a\u6b62\u6211\u4eec\u4ecd\u4e0d\u80fd\u591f\u8bc1\u660e\u8fd9\u4e2a.",
      "%1, \u6d77\u76d7\u6b63\u5728\u51fa\u552e\u4ed6\u4eec\u4ef7\u503c\u8fde\u57ce\u7684\u6218\u5229\u54c1. ",
      "%1, \u6240\u6709\u5f53\u5730\u7684\u7f8e\u5973\u90fd\u5728\u5c3d\u5168\u529b\u7684\u5438\u5f15\u5df2\u4e3a\u52a0\u52d2\u6bd4\u6d77\u72c2\u6b22\u7ed3\u800c\u6765\u7684\u5ba2\u4eba.",
      "%1, \u8981\u585e\u6b63\u5728\u6e05\u7b97\u5b83\u7684\u65e7\u8bbe\u5907.",
      "%1, \u5f15\u8d77\u6050\u6016\u6d77\u76d7\u5bb3\u6015\u7684\u539f\u56e0\u662f\u5df2\u5bfc\u81f4\u5f53\u5730\u5c45\u6c11\u4e70\u51fa\u4e86\u6240\u6709\u7684\u6b66\u5668." };
  public static final String[] standingNewsTexts = { "%1, \u8c22\u5929\u8c22\u5730\u4f60\u8fd8\u6ca1\u60f9\u607c\u4ed6\u4eec. \u4f60\u8fd8\u80fd\u5728\u4ed6\u4eec\u7684\u6c34\u57df\u822a\u884c.",
      "%1, \u8bf4\u4f60\u5df2\u7ecf\u5f15\u8d77\u4ed6\u4eec\u8bb8\u591a\u4f24\u5fc3\u4e8b. \u4f60\u6700\u597d\u5446\u5728\u8fdc\u79bb\u4ed6\u4eec\u6c34\u57df\u7684\u5730\u65b9.",
      "%1, \u6b63\u5728\u53bf\u8d4f\u5de8\u989d\u91d1\u5b50\u8981\u4f60\u7684\u4eba\u5934. \u4ed6\u4eec\u7684\u8239\u961f\u6ca1\u6709\u4e1d\u6beb\u4eba\u6027." };
  /**
   * Passed with a nation standing to Engine.bracketIndex to choose one of the three
   * standingNewsTexts.
   */
  public static final int[] standingNewsBrackets = { 25, 45, 30 };
  public static final String[] nationNames = { "\u897f\u73ed\u7259", "\u82f1\u683c\u5170", "\u6cd5\u5170\u897f", "\u8377\u5170", "\u6d77\u76d7" };
  /**
   * Earnings needed per mission type. Only type 3 has a threshold.
   */
  public static final int[] missionEarningsReq = { 0, 0, 0, 40 };
  /**
   * Lowest and highest skill tier per mission type, as pairs at 2 * type and 2 * type + 1.
   */
  public static final int[] skillTiers = { 0, 2, 0, 2, 0, 2, 2, 4 };
  public static final int[] skillThresholds = { 0, 20, 50, 100, 200 };
  /**
   * Reward range per mission type, as pairs at 2 * type and 2 * type + 1.
   */
  public static final int[] missionRewardRanges = { 200, 500, 500, 750, 750, 1500, 1500, 2500 };
  /**
   * Format args: %1 target port, %2 days, %3 reward, %4 half the reward, which failMission
   * charges.
   */
  public static final String[] missionTexts = { "\u4e00\u4e2a\u975e\u5e38\u91cd\u8981\u7684\u6d88\u606f\u5fc5\u987b\u4f20\u8fbe\u5230 %1.\n%i|9|%2\n%i|7|%3\n%i|8|%4",
      "\u4f60\u80fd\u8d70\u79c1\u4e00\u4e9b\u4e1c\u897f\u8fdb\u5165 %1\u5417?\n%i|9|%2\n%i|7|%3\n%i|8|%4",
      "\u55e8! \u6211\u8981\u5230\u8fbe %1 \u975e\u5e38\u6025\u5207. \u4f60\u8981\u822a\u884c\u5230\u90a3\u91cc\u5417?\n%i|9|%2\n%i|7|%3\n%i|8|%4",
      "\u4f60\u80fd\u62a4\u9001\u4e00\u4f4d\u91cd\u8981\u4eba\u7269\u5230\u8fbe %1\u5417?\n%i|9|%2\n%i|7|%3\n%i|8|%4" };
  /**
   * Docking point. moveToPort places the player here, and daysToPort and nearestKnownPort measure
   * from here.
   */
  private int homeX;
  private int homeY;
  private String name;
  /**
   * Indexes cargoCapacities, caps how far into saleShipTypes the yard list reaches, and picks
   * drawPort's frame as portSize / 2.
   */
  private byte portSize;
  private byte seaArea;
  /**
   * For this good updateMarket uses specialPrice as the price centre instead of a random one, and
   * randomOtherGood never picks it for rumours.
   */
  private byte specialGood;
  private int specialPrice;
  /**
   * Nation 4 gets the bank entry in the port menu. drawPort shows icon 19 plus this value.
   */
  private byte portNation;
  private boolean known;
  /**
   * Upgrade index the shipyard offers, 0..2; the value 3 removes the upgrade entry from the
   * shipyard menu.
   */
  private byte shipyardUpgrade;
  private int index;
  /**
   * Per good: the low price is paid to the player for each unit sold, and the high price is
   * charged for each unit bought.
   */
  public int[] cargoPriceLow;
  public int[] cargoPriceHigh;
  public int[] cargoQuantity;
  public int[] shipTypesForSale;
  /**
   * Sailors available in the tavern, reset weekly and reduced by takeRecruits.
   */
  public int recruitCount;
  /**
   * Good whose price centre is overridden by scarcityPrice. The timer counts weekly refreshes down
   * to 0, and then the good reverts to 7, meaning none.
   */
  public int scarcityGood;
  public int scarcityPrice;
  public int scarcityTimer;
  /**
   * Prepared rumour: type 0 price news (subject port, good and price), type 1 standing news
   * (subject nation, bracket), type 2 a random tip.
   */
  public int gossipType;
  public int gossipSubject;
  public int gossipDetail;
  public int gossipPrice;
  /**
   * Mission offered this week. Details are copied to the player's task by acceptMission.
   */
  public int missionType;
  public int skillLevel;
  public int missionReward;
  public int missionPort;
  public int missionDays;

  public final int spriteWidth()
  {
    // Half the sprite width in map units: pixel width × 256 / 32 is pixel width × 8, and a pixel
    // is 16 units. A 32-pixel sprite gives 256 units, half of its 512.
    return Engine.spriteWidth(Engine.sprite(this.spriteId)) * 256 / 32;
  }

  private int spriteHeight()
  {
    return Engine.spriteHeight(Engine.sprite(this.spriteId)) * 256 / 32;
  }

  /**
   * Sets the position directly, without the collision correction moveBy applies.
   */
  private void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  /**
   * Each axis is moved and corrected separately, so a ship blocked on one axis can still slide
   * along the other.
   */
  private void moveBy(int dx, int dy)
  {
    this.posX += dx;
    slideX(dx);
    this.posY += dy;
    slideY(dy);
  }

  /**
   * Top-left pixel of the sprite: the centre minus half the sprite size, converted to pixels.
   */
  private int screenX()
  {
    return toPixelX(this.posX - spriteWidth());
  }

  private int screenY()
  {
    return toPixelY(this.posY - spriteHeight());
  }

  // Pushes the ship back out of a blocking tile after a vertical move.
  private void slideY(int dy)
  {
    // The collision box reaches 112 units (7 pixels) on each side of the centre. For posX 1000 it
    // spans columns 888 >> 8 = 3 to 1112 >> 8 = 4.
    int i = this.posX - 112 >> 8;
    int j = this.posX + 112 >> 8;
    int k = this.posY - 112;
    int m = this.posY + 112;
    int n = 0;
    // Only the edge that moves is tested: the top row when moving up, the bottom row when moving
    // down.
    if (dy < 0)
    {
      int i1 = k >> 8;
      for (int i2 = i; i2 <= j; i2++)
      {
        // Only flag 2 blocks. The first blocking tile in the row decides the correction, because
        // every tile in the row gives the same one.
        if (tileFlag(i2, i1) != 2)
          continue;
        n = Engine.alignToTile(k + 256) - k;
        break;
      }
    }
    else if (dy > 0)
    {
      int i3 = m >> 8;
      for (int i4 = i; i4 <= j; i4++)
      {
        if (tileFlag(i4, i3) != 2)
          continue;
        n = Engine.alignToTile(m) - m - 16;
        break;
      }
    }
    // With no blocking tile the correction stays 0 and the move stands.
    this.posY += n;
  }

  // Pushes the ship back out of a blocking tile after a horizontal move.
  private void slideX(int dx)
  {
    // Mirror of slideY with the axes swapped: the rows spanned by the box are scanned at the
    // leading left or right edge.
    int i = this.posX - 112;
    int j = this.posX + 112;
    int k = this.posY - 112 >> 8;
    int m = this.posY + 112 >> 8;
    int n = 0;
    if (dx < 0)
    {
      int i1 = i >> 8;
      for (int i2 = k; i2 <= m; i2++)
      {
        if (tileFlag(i1, i2) != 2)
          continue;
        n = Engine.alignToTile(i + 256) - i;
        break;
      }
    }
    else if (dx > 0)
    {
      // Moving right tests the column under the right edge.
      int i3 = j >> 8;
      for (int i4 = k; i4 <= m; i4++)
      {
        if (tileFlag(i3, i4) != 2)
          continue;
        n = Engine.alignToTile(j) - j - 16;
        break;
      }
    }
    this.posX += n;
  }

  private static void centerCameraOnPlayer()
  {
    centerCamera(true);
  }

  private static final void focusOn(int x, int y)
  {
    focusX = x;
    focusY = y;
    updateCamera();
  }

  private static final void updateCamera()
  {
    // Largest camera offsets: a 40-tile-wide map gives 640 - 176 = 464 pixels.
    int i = mapWidth * 16 - 176;
    int j = mapHeight * 16 - 186;
    // Focus 2560 units is pixel 160, so cameraX is 72 and viewX is (72 + 88) * 16 = 2560. Near the
    // left edge a focus of 256 clamps cameraX to 0 and viewX to 1408.
    cameraX = Engine.clamp(toPixelX(focusX) - 88, 0, i);
    viewX = (cameraX + 88) * 256 / 16;
    cameraY = Engine.clamp(toPixelY(focusY) - 93, 0, j);
    viewY = (cameraY + 93) * 256 / 16;
  }

  /**
   * The player position is always read, but the camera moves only when focus is true; both callers
   * pass true.
   */
  private static final void centerCamera(boolean focus)
  {
    int i = playerShip.posX;
    int j = playerShip.posY;
    if (focus)
      focusOn(i, j);
  }

  private static void followPlayer()
  {
    centerCamera(true);
  }

  private static void showBattleSoftkeys()
  {
    // Command 76 opens the battle options and 10 the in-game menu, both handled by onBattleCommand
    // for dialog 0 while battlePhase is 0.
    int i = Engine.newSoftkeyScreen(0);
    Engine.setSoftkey(0, "\u884c\u52a8", 76);
    Engine.setSoftkey(1, "\u83dc\u5355", 10);
    Engine.showScreen(i);
  }

  /**
   * The OK button sends the given command. onBattleCommand then starts the battle for 15 and calls
   * enterBattle for any other value; openBattle passes 15.
   */
  public static final void showBattleIntro(int command)
  {
    int i = Engine.newDialog(1, -1, null);
    Engine.setDialogContent(i, Engine.newTextItem(Engine.battleMessage(), false));
    Engine.setButton(i, 0, "\u786e\u5b9a", command);
    Engine.showOverlay(i);
  }

  public static final void showFleeMessage()
  {
    // Dialog 8: leaves the battle through leaveBattle when confirmed.
    int i = Engine.newDialog(8, 2, "\u9003\u8131");
    Engine.setDialogContent(i, Engine.newTextItem("\u5f88\u4e0d\u5e78\u654c\u5bf9\u8fd8\u6ca1\u6709\u7ed3\u675f. \u6709\u65f6\u4f60\u6700\u597d\u51cf\u5c11\u4f60\u7684\u635f\u5931\u6216\u5728\u6218\u6597\u4e2d\u9003\u8dd1\u6765\u907f\u514d\u4f60\u7684\u6b7b\u4ea1. \u8865\u5145\u4f60\u7684\u8239\u5458\u548c\u8865\u7ed9\u54c1\u7136\u540e\u4e0b\u6b21\u518d\u6218.", false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  public static final void showVictory()
  {
    int i = Engine.newDialog(2, 2, "\u80dc\u5229!");
    Engine.setDialogContent(i, Engine.newTextItem("\u4f60\u5df2\u7ecf\u5728\u6d77\u9762\u4e0a\u626b\u8361\u4e86\u4f60\u7684\u654c\u4eba, \u8239\u53ea\u7684\u788e\u7247\u6d88\u5931\u5728\u6df1\u6e0a\u4e2d.", false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  public static final void showCaptureOffer()
  {
    // Yes sends 15, which takes the captured ship. Both answers then continue to the loot
    // transfer.
    int i = Engine.newDialog(3, 2, "\u7532\u677f\u683c\u6597!");
    Engine.setDialogContent(i, Engine.newTextItem("\u5728\u82f1\u52c7\u7684\u7532\u677f\u6218\u6597\u4e4b\u540e, \u4f60\u5df2\u7ecf\u4fd8\u864f\u4e86\u654c\u4eba\u7684\u8239\u53ea! \u4f60\u897f\u54ea\u4e2a\u8981\u8f6c\u6362\u8239\u53ea\u5417?", false));
    Engine.setButton(i, 0, "\u662f", 15);
    Engine.setButton(i, 1, "\u5426", 11);
    Engine.showScreen(i);
  }

  private static void showLootTransfer()
  {
    int i = Engine.newDialog(4, 2, null);
    // Both price arrays are the same all-zero array, so moving loot never changes gold. The left
    // column is the enemy's cargo, the right the battle ship's, each capped by its cargo capacity.
    int[] prices = new int[7];
    int j = newTransferSlot(4);
    setupTransfer(prices, prices, Engine.enemyShip.cargo, Engine.battleShip.cargo, Engine.enemyShip.cargoCapacity(), Engine.battleShip.cargoCapacity(), 0, 0);
    Engine.setDialogContent(i, j);
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  public static final void showCaptured()
  {
    int i = Engine.newDialog(6, 2, "\u6355\u83b7!");
    Engine.setDialogContent(i, Engine.newTextItem("\u4f60\u7684\u529b\u91cf\u4e0d\u591f\u5145\u8db3. \u4f60\u5df2\u7ecf\u88ab\u51fb\u8d25\u800c\u4e14\u4f60\u7684\u8239\u5458\u5df2\u7ecf\u88ab\u6740\u6b7b. \u73b0\u5728\u4f60\u53ea\u80fd\u76fc\u671b\u5f80\u540e\u7684\u51e0\u4e2a\u6708\u5728\u4e00\u4e2a\u9ed1\u6697, \u6f6e\u6e7f\u7684\u5730\u7262\u91cc\u5ea6\u8fc7.", false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  public static final void showMarooned()
  {
    int i = Engine.newDialog(7, 2, "\u7532\u677f!");
    Engine.setDialogContent(i, Engine.newTextItem("\u4f60\u5df2\u7ecf\u88ab\u5b8c\u5168\u5730\u6253\u8d25\u4e86\u800c\u4e14\u88ab\u4f60\u7684\u654c\u4eba\u56f0\u4f4f\u4e86, \u4f46\u662f\u4f60\u4ecd\u7136\u6d3b\u7740. \u611f\u8c22\u4f60\u80fd\u4ecd\u60f3\u7ecf\u5386\u4e00\u4e2a\u6d77\u76d7\u7684\u751f\u6d3b, \u4f46\u662f\u4f60\u5fc5\u987b\u91cd\u5934\u5f00\u59cb.", false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  public static final void showSunk()
  {
    int i = Engine.newDialog(5, 2, "\u6b7b\u4ea1");
    Engine.setDialogContent(i, Engine.newTextItem("\u4f60\u52c7\u6562\u5730\u6218\u6597\u5230\u4e86\u6700\u540e\u4e00\u523b, \u4f46\u4e0d\u5e78\u7684\u662f\u4f60\u7684\u8239\u5e26\u7740\u4f60\u548c\u4f60\u7684\u4e00\u5207\u5982\u540c\u52a0\u519c\u70ae\u5f39\u4e00\u6837\u7684\u4e0b\u6c89.", false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  // Lists the battle options, skipping special shots whose upgrade is missing.
  private static void showBattleOptions(int menuType)
  {
    int i = Engine.newDialog(9, -1, null);
    int j = Engine.newMenu(9);
    // The count is reduced first so the arrays have exactly the size the filtered loop fills. For
    // menu type 0 without upgrades 1 and 2 this gives 6 - 2 = 4 entries: 70, 73, 74, 75.
    int k = battleOptionIds[menuType].length;
    if ((Engine.contains(battleOptionIds[menuType], 72)) && (!playerShip.upgrades[1]))
      k--;
    if ((Engine.contains(battleOptionIds[menuType], 71)) && (!playerShip.upgrades[2]))
      k--;
    int[] ids = new int[k];
    String[] labels = new String[k];
    int m = 0;
    for (int n = 0; n < battleOptionIds[menuType].length; n++)
    {
      int i1 = battleOptionIds[menuType][n];
      if ((!playerShip.upgrades[1]) && (i1 == 72))
        continue;
      if ((!playerShip.upgrades[2]) && (i1 == 71))
        continue;
      ids[m] = battleOptionIds[menuType][n];
      // Labels are found by command id, so the filtered menu keeps matching names.
      labels[m] = battleOptionNames[(ids[m] - 70)];
      m++;
    }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(i, j);
    // Back sends 11, which closes the menu in onBattleCommand without an action.
    Engine.setButton(i, 1, "\u8fd4\u56de", 11);
    Engine.showOverlay(i);
  }

  private static void onBattleKey(int dialog, int key)
  {
    // The pound key shows the battle hint only on the main battle screen.
    if ((key == Canvas.KEY_POUND) && (dialog == 0))
      showMessage(hintTexts[3]);
  }

  private static void onBattleCommand(int dialog, int command)
  {
    if (dialog == 0)
    {
      // Actions and the menu are accepted only while battlePhase is 0.
      if (Engine.battlePhase == 0)
        if (command == 76)
          showBattleOptions(Engine.battleMenuType());
        else
          Engine.showInGameMenu();
    }
    else if (dialog == 1)
    {
      // The intro is closed before the first-time battle hint and the battle start.
      Engine.closeDialog();
      showHintOnce(3);
      if (command == 15)
        Engine.startBattle();
      else
        Engine.enterBattle();
    }
    else if (dialog == 2)
    {
      leaveBattle();
    }
    else if (dialog == 3)
    {
      if (command == 15)
        Engine.takeCapturedShip();
      // The capture answer does not branch here: after an optional takeCapturedShip the loot
      // dialog always follows.
      showLootTransfer();
    }
    else if (dialog == 4)
    {
      // Closing the loot transfer applies it before leaving.
      Engine.applyLoot();
      leaveBattle();
    }
    else if (dialog == 5)
    {
      gameOver();
    }
    else if (dialog == 6)
    {
      releaseFromPrison();
    }
    else if (dialog == 7)
    {
      restartAfterMarooned();
    }
    else if (dialog == 9)
    {
      // Any command other than 11 is a battle option, passed as its index 0..5.
      Engine.closeDialog();
      if (command != 11)
        Engine.battleAction(command - 70);
    }
    else if (dialog == 8)
    {
      leaveBattle();
    }
  }

  private static void leaveBattle()
  {
    // Ends the battle before the map is shown again.
    Engine.endBattle();
    Engine.showMap();
  }

  private static void showPortMenu()
  {
    // The port menu is titled with the name of the docked port.
    int i = Engine.newDialog(0, 3, Engine.format("%1", portName(dockedPort())));
    portMenuId = Engine.newMenu(0);
    int j = portMenuIds.length;
    // Only pirate ports (portNation 4) have a bank.
    int k = portNationOf(dockedPort) != 4 ? 1 : 0;
    if (k != 0)
      j--;
    String[] labels = new String[j];
    int[] ids = new int[j];
    int m = j;
    int n = portMenuIds.length;
    // Filling from the end keeps the original order while the bank id is left out of non-pirate
    // ports.
    while (--n >= 0)
    {
      if ((portMenuIds[n] == 36) && (k != 0))
        continue;
      m--;
      labels[m] = portMenuLabels[n];
      ids[m] = portMenuIds[n];
    }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(i, portMenuId);
    Engine.setButton(i, 1, "\u83dc\u5355", 10);
    Engine.showScreen(i);
  }

  private static void showShipyardMenu()
  {
    int i = Engine.newDialog(1, 4, "\u8239\u575e");
    shipyardMenuId = Engine.newMenu(1);
    // The first j entries are copied, so only the last entry can be removed.
    int j = shipyardMenuIds.length;
    // shipyardUpgrade 3 drops the last entry; values 0–2 index upgradeDescriptions and upgrades.
    if (shipyardUpgradeOf(dockedPort) == 3)
      j--;
    String[] labels = new String[j];
    int[] ids = new int[j];
    int k = j;
    while (--k >= 0)
    {
      labels[k] = shipyardMenuLabels[k];
      ids[k] = shipyardMenuIds[k];
    }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(i, shipyardMenuId);
    Engine.setButton(i, 0, "\u9009\u62e9", 15);
    Engine.setButton(i, 1, "\u8fd4\u56de", 11);
    Engine.showScreen(i);
  }

  private static void showShipInfo()
  {
    // Fills the browser text: name, level, the stats by column, then the price followed by the
    // price minus the trade-in value, which is the net cost.
    int i = buyableShipTypes[shipIndexChoice];
    int[] stats = shipTypeStats[i];
    Engine.setText(shipListId, Engine.format("%1\n%c|%2\n%i|10|%3\n%s\n%i|11|%4\n%s\n%i|12|%5-%6\n%s\n%i|6|%7\n%s\n%i|14|%8\n%s\n%i|13|%9\n%s\n%i|7|%10 (%11)", new String[] { shipTypeNames[i], Integer.toString(shipLevels[i]), Integer.toString(stats[0]), Integer.toString(stats[1]), Integer.toString(stats[2]), Integer.toString(stats[3]), Integer.toString(stats[4]), Integer.toString(stats[5]), Integer.toString(stats[6]), Integer.toString(stats[7]), Integer.toString(stats[7] - tradeInValue()) }));
  }

  private static void showShipList()
  {
    // Each visit starts the browser at the first ship type. The text item is created empty and
    // filled once the dialog is shown.
    buyableShipTypes = Engine.copy(shipsForSale(dockedPort()));
    int i = Engine.newDialog(5, 4, "\u9009\u62e9\u8239\u53ea");
    shipIndexChoice = 0;
    shipListId = Engine.newTextItem("0", false);
    Engine.setDialogContent(i, shipListId);
    Engine.setButton(i, 0, "\u786e\u5b9a", 35);
    Engine.setButton(i, 1, "\u8fd4\u56de", 11);
    Engine.showScreen(i);
    showShipInfo();
  }

  private static void showBuyShip()
  {
    int i = buyableShipTypes[shipIndexChoice];
    int j = Engine.newDialog(6, 4, "\u8d2d\u4e70\u8239\u53ea");
    String str;
    // Affordability counts gold plus the trade-in value of the current ship and its cargo.
    if (canAffordShip(i))
    {
      str = Engine.format("\u4f60\u786e\u5b9a\u4f60\u60f3\u4e70 %1, \u7528 %2 \u91d1\u5e01\u5417? (\u4f60\u5c06\u63a5\u53d7 %3 \u81f3\u4e8e\u4f60\u7684\u65e7\u8239\u5c06\u8fde\u540c\u5b83\u4e00\u8d77\u6301\u6709).", new String[] { shipTypeNames[i], Integer.toString(shipTypeStats[i][7]), Integer.toString(tradeInValue()) });
      Engine.setButton(j, 0, "\u662f", 15);
      Engine.setButton(j, 1, "\u5426", 11);
    }
    else
    {
      str = Engine.format("\u5f88\u4e0d\u5e78\u5c31\u7b97\u5728\u4f60\u51fa\u552e\u4f60\u7684\u65e7\u8239\u4e4b\u540e\u4f60\u4ecd\u7136\u8d1f\u62c5\u4e0d\u8d77 %1, \u5bf9\u4e8e %2.", shipTypeNames[i], Integer.toString(shipTypeStats[i][7]));
      Engine.setButton(j, 0, "\u786e\u5b9a", 11);
    }
    Engine.setDialogContent(j, Engine.newTextItem(str, false));
    Engine.showScreen(j);
  }

  private static void showRepair()
  {
    int i = Engine.newDialog(7, 4, "\u4fee\u7406\u8239\u53ea");
    String str;
    // Three outcomes: nothing to repair, an affordable repair priced by repairCost, or a refusal
    // showing the price.
    if (playerShipUndamaged())
    {
      str = "\u4f60\u7684\u8239\u6ca1\u6709\u5730\u65b9\u9700\u8981\u4fee\u7406.";
      Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    }
    else if (canAffordRepair())
    {
      str = Engine.format("\u4f60\u786e\u5b9a\u4f60\u60f3\u4fee\u7406\u4f60\u7684\u8239\u7528 %1 \u91d1\u5e01\u5417?", Integer.toString(repairCost()));
      Engine.setButton(i, 0, "\u662f", 15);
      Engine.setButton(i, 1, "\u5426", 11);
    }
    else
    {
      str = Engine.format("\u4f60\u9700\u8981 %1 \u91d1\u5e01\u6765\u4fee\u7406\u4f60\u7684\u8239\u4f46\u4f60\u73b0\u5728\u6ca1\u6709\u8db3\u591f\u7684\u94b1, \u6216\u8bb8\u53ef\u4ee5\u4e0b\u6b21\u518d\u6765.", Integer.toString(repairCost()));
      Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    }
    Engine.setDialogContent(i, Engine.newTextItem(str, false));
    Engine.showScreen(i);
  }

  private static void showUpgrade()
  {
    int i = Engine.newDialog(8, 4, Engine.format("\u91d1\u5e01: %1", Integer.toString(gold)));
    // The upgrade shown is the one this port offers; ports with value 3 never show the menu entry
    // that leads here.
    int j = shipyardUpgradeOf(dockedPort);
    String str;
    if (playerShip.hasUpgrade(j))
    {
      str = "\u4f60\u5df2\u7ecf\u5728\u4f60\u7684\u8239\u4e0a\u5b8c\u6210\u4e86\u8fd9\u4e2a\u5347\u7ea7.";
      Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    }
    else
    {
      // The offer text receives the cost computed for the current ship type.
      str = Engine.format(upgradeDescriptions[j], Integer.toString(playerShip.upgradeCost(j)));
      Engine.setButton(i, 0, "\u662f", 15);
      Engine.setButton(i, 1, "\u5426", 11);
    }
    Engine.setDialogContent(i, Engine.newTextItem(str, false));
    Engine.showScreen(i);
  }

  private static void showMarket()
  {
    int i = Engine.newDialog(9, 3, null);
    int j = newTransferSlot(9);
    // Left column: port stock at the port's capacity, bought from the player at low prices. Right
    // column: the player's cargo at the ship's capacity, bought at high prices. Bar icons 1 and 0.
    setupTransfer(lowPrices(dockedPort()), highPrices(dockedPort()), portStock(dockedPort()), playerShip.cargo, portCapacity(dockedPort()), playerShip.cargoCapacity(), 1, 0);
    Engine.setDialogContent(i, j);
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  private static void showBank()
  {
    int i = Engine.newDialog(13, 3, null);
    // newBankPanel resets the step counter, so each visit starts with steps of 1.
    Engine.setDialogContent(i, newBankPanel(13));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  private static void showTavern()
  {
    int i = Engine.newDialog(2, 5, Engine.format("%1", portName(dockedPort())));
    int j = Engine.newMenu(2);
    Engine.setMenuItems(tavernMenuLabels, tavernMenuIds);
    Engine.setDialogContent(i, j);
    Engine.setButton(i, 0, "\u9009\u62e9", 15);
    Engine.setButton(i, 1, "\u8fd4\u56de", 11);
    Engine.showScreen(i);
  }

  private static void showRecruit()
  {
    int i = Engine.newDialog(10, 5, "\u62db\u52df\u6c34\u624b");
    String str;
    // Recruiting is offered only while the crew is below the type's maximum and the tavern has
    // sailors.
    if (playerShip.hasCrewVacancy())
      if (ports[dockedPort].recruitCount == 0)
      {
        str = "\u9152\u9986\u91cc\u6ca1\u4eba, \u4f60\u4eca\u5929\u4e0d\u80fd\u591f\u62db\u52df\u5230\u4e00\u4e9b\u65b0\u7684\u6c34\u624b.";
        Engine.setButton(i, 0, "\u786e\u5b9a", 11);
      }
      else
      {
        str = Engine.format("\u90a3\u513f\u6709 %1 \u4e2a\u6d77\u76d7\u5728\u9152\u9986\u91cc\u4ed6\u4eec\u6e34\u671b\u7740\u91d1\u94b1\u548c\u5192\u9669. \u4f60\u60f3\u8981\u8865\u5145\u4f60\u7684\u8239\u5458\u5417?", Integer.toString(ports[dockedPort].recruitCount));
        Engine.setButton(i, 0, "\u662f", 15);
        Engine.setButton(i, 1, "\u5426", 11);
      }
    else
    {
      str = "\u4f60\u7684\u8239\u5458\u5df2\u6ee1 - \u4e0d\u9700\u8981\u62db\u52df\u4e00\u4e9b\u65b0\u7684\u6c34\u624b\u4e86.";
      Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    }
    Engine.setDialogContent(i, Engine.newTextItem(str, false));
    Engine.showScreen(i);
  }

  private static void showMissionOffer()
  {
    int i = Engine.newDialog(11, 5, "\u4efb\u52a1");
    String str;
    // Only one mission at a time; an open task blocks new offers.
    if (getCurrentTask() == -1)
    {
      str = ports[dockedPort].missionOfferText();
      Engine.setButton(i, 0, "\u662f", 15);
      Engine.setButton(i, 1, "\u5426", 11);
    }
    else
    {
      str = "\u4f60\u5f53\u524d\u6709\u4e00\u4e2a\u4efb\u52a1\u6ca1\u5b8c\u6210\u6240\u4ee5\u73b0\u5728\u4e0d\u80fd\u63a5\u53d7\u53e6\u4e00\u4e2a\u4efb\u52a1.";
      Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    }
    Engine.setDialogContent(i, Engine.newTextItem(str, false));
    Engine.showScreen(i);
  }

  private static void showGossip()
  {
    int i = Engine.newDialog(12, 5, "\u4efb\u52a1");
    // Shows the rumour prepared this week. Closing it runs applyGossip, so a price rumour starts a
    // scarcity once.
    Engine.setDialogContent(i, Engine.newTextItem(ports[dockedPort].gossipText(), false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 11);
    Engine.showScreen(i);
  }

  private static void onPortKey(int dialog, int key)
  {
    // In the ship browser, game action 4 steps back and 8 steps forward, wrapping through the
    // list; the pound key shows a hint for other dialogs.
    int i = Keys.gameAction(key);
    if (dialog == 5)
    {
      if (i == 4)
      {
        shipIndexChoice = Engine.wrap(shipIndexChoice - 1, 0, buyableShipTypes.length);
        showShipInfo();
      }
      else if (i == 8)
      {
        shipIndexChoice = Engine.wrap(shipIndexChoice + 1, 0, buyableShipTypes.length);
        showShipInfo();
      }
    }
    else if (key == Canvas.KEY_POUND)
    {
      if (dialog == 1)
        showMessage(hintTexts[5]);
      else if (dialog == 9)
        showMessage(hintTexts[6]);
      else if (dialog == 2)
        showMessage(hintTexts[7]);
    }
  }

  private static void onPortCommand(int dialog, int command)
  {
    // Dialog numbers are those given to Engine.newDialog by the show methods: 0 port menu, 1
    // shipyard, 2 tavern, 5 to 8 shipyard screens, 9 market, 10 to 12 tavern screens, 13 bank.
    if (dialog == 0)
    {
      if (command == 30)
        openShipyard();
      else if (command == 31)
        openMarket();
      else if (command == 32)
        openTavern();
      else if (command == 33)
        openStatus();
      else if (command == 34)
        leavePort();
      else if (command == 10)
        openGameMenu();
      else if (command == 36)
        openBank();
    }
    else if (dialog == 13)
    {
      showPortMenu();
    }
    else if (dialog == 1)
    {
      if (command == 35)
        showShipList();
      else if (command == 36)
        showUpgrade();
      else if (command == 37)
        showRepair();
      else if (command == 11)
        showPortMenu();
    }
    else if (dialog == 5)
    {
      if (command == 11)
        openShipyard();
      else if (command == 35)
        showBuyShip();
    }
    else if (dialog == 6)
    {
      if (command == 11)
        showShipList();
      else if (command == 15)
      {
        // Buys the chosen type and rebuilds the shipyard menu, so the message appears over the
        // menu rather than the old dialog.
        buyShip(buyableShipTypes[shipIndexChoice]);
        openShipyard();
        showMessage("\u795d\u8d3a\u4f60\u8d2d\u4e70\u5230\u4e86\u4f60\u7684\u65b0\u8239 - \u8ba9\u8fd9\u8258\u4ee4\u4eba\u6050\u60e7\u7684\u8230\u8239\u9a70\u9a8b\u5728\u52a0\u52d2\u6bd4\u6d77\u4e0a.");
      }
    }
    else if (dialog == 7)
    {
      // The shipyard is reopened before acting, so any message overlays the menu.
      openShipyard();
      if (command == 15)
      {
        repairShip();
        showMessage("\u8230\u8239\u5df2\u7ecf\u5b8c\u5168\u5730\u4fee\u590d\u800c\u4e14\u6240\u6709\u7f3a\u5c11\u5730\u52a0\u519c\u70ae\u5df2\u7ecf\u88c5\u56de\u539f\u5904.");
      }
    }
    else if (dialog == 8)
    {
      openShipyard();
      if (command == 15)
        if (buyUpgrade(shipyardUpgradeOf(dockedPort)))
          showMessage("\u8fd9\u4e2a\u5347\u7ea7\u5df2\u7ecf\u8d2d\u4e70\u5e76\u4e14\u5b89\u88c5, \u5728\u6218\u6597\u4e2d\u7528\u65f6\u95f4\u6765\u8003\u9a8c\u5b83.");
        else
          showMessage("\u4f60\u6ca1\u6709\u94b1\u6765\u5b8c\u6210\u8fd9\u6b21\u5347\u7ea7.");
    }
    else if (dialog == 9)
    {
      // OK writes both transfer columns back, the stock to the port and the cargo to the ship.
      commitTrade();
      showPortMenu();
    }
    else if (dialog == 2)
    {
      if (command == 11)
        showPortMenu();
      else if (command == 38)
        showRecruit();
      else if (command == 39)
        showMissionOffer();
      else if (command == 40)
        showGossip();
    }
    else if (dialog == 10)
    {
      if (command == 15)
        recruitCrew();
      openTavern();
    }
    else if (dialog == 11)
    {
      if (command == 15)
        acceptMission();
      openTavern();
    }
    else if (dialog == 12)
    {
      ports[dockedPort].applyGossip();
      openTavern();
    }
  }

  private static void showMap()
  {
    // Softkey 0 sends 50 (sail menu) and softkey 1 sends 10 (in-game menu) through onSoftkey or
    // onMapPanelKey.
    mapPanelId = newMapPanel(0);
    setMapSoftkey(1, "\u83dc\u5355", 10);
    setMapSoftkey(0, "\u822a\u6d77", 50);
    centerCameraOnPlayer();
    Engine.showScreen(mapPanelId);
  }

  private static void showSailMenu()
  {
    int i = Engine.newDialog(1, 2, "\u822a\u6d77");
    sailMenuId = Engine.newMenu(1);
    // Taking the tail of the arrays drops leading entries. With no port nearby and one known port
    // the items are 52 and 33, and with none known only 33 is left.
    int j = sailMenuIds.length;
    if (portAtPlayer() == -1)
      j--;
    if (knownPortCount() == 0)
      j--;
    String[] labels = new String[j];
    int[] ids = new int[j];
    int k = 0;
    for (int m = sailMenuIds.length - j; m < sailMenuIds.length; m++)
    {
      labels[k] = sailMenuLabels[m];
      ids[(k++)] = sailMenuIds[m];
    }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(i, sailMenuId);
    Engine.setButton(i, 0, "\u9009\u62e9", 15);
    // The second button sends 0, which returns to the map.
    Engine.setButton(i, 1, "\u7ee7\u7eed", 0);
    Engine.showScreen(i);
  }

  private static void updateDistanceTitle()
  {
    // Shows the days to the highlighted destination as the dialog title.
    Engine.setDialogTitle(destinationDialogId, Engine.format("%1 \u5929", Integer.toString(destinationDays[Engine.selectedIndex()])));
  }

  private static void showDestinations()
  {
    destinationDialogId = Engine.newDialog(2, 2, null);
    destinationMenuId = Engine.newMenu(2);
    int i = knownPortCount();
    String[] labels = new String[i];
    int[] ids = new int[i];
    destinationDays = new int[i];
    // Filling from the end lists known ports in rising index order. Each id is 60 plus the port
    // index, which onMapCommand subtracts again.
    int j = ports.length;
    while (--j >= 0)
      if (ports[j].known)
      {
        ids[(--i)] = (60 + j);
        labels[i] = portName(j);
        destinationDays[i] = daysToPort(j);
      }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(destinationDialogId, destinationMenuId);
    Engine.setButton(destinationDialogId, 0, "\u9009\u62e9", 15);
    Engine.setButton(destinationDialogId, 1, "\u8fd4\u56de", 11);
    updateDistanceTitle();
    Engine.showScreen(destinationDialogId);
  }

  private static void showStatusMenu()
  {
    int i = Engine.newDialog(3, 2, "\u72b6\u51b5");
    statusMenuId = Engine.newMenu(3);
    String[] labels = new String[statusMenuIds.length];
    int[] ids = new int[labels.length];
    int j = labels.length;
    while (--j >= 0)
    {
      labels[j] = statusMenuLabels[j];
      ids[j] = statusMenuIds[j];
    }
    Engine.setMenuItems(labels, ids);
    Engine.setDialogContent(i, statusMenuId);
    Engine.setButton(i, 0, "\u9009\u62e9", 15);
    Engine.setButton(i, 1, "\u8fd4\u56de", 11);
    Engine.showScreen(i);
  }

  private static void showPirateStatus()
  {
    // Title: player name and age. Body: rank, total gold, ship type, hull and crew against their
    // maxima, and completed against accepted missions.
    int i = Engine.newDialog(4, 2, Engine.format("%1, %2", playerName(), Integer.toString(playerAge())));
    int j = Engine.newTextItem(Engine.format("%i|17|%1\n%i|7|%2\n%i|16|%3\n%i|10|%4 (%5)\n%i|12|%6 (%7)\n%i|18|%8 (%9)", new String[] { currentRankName(), Integer.toString(totalGold()), playerShip.shipTypeName(), Integer.toString(playerShip.hull), Integer.toString(shipTypeStats[playerShip.shipType][0]), Integer.toString(playerShip.crew), Integer.toString(shipTypeStats[playerShip.shipType][3]), Integer.toString(tasksCompleted), Integer.toString(tasksAccepted) }), false);
    Engine.setDialogContent(i, j);
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  private static void showCargo()
  {
    // The title shows used against total cargo space, and the body shows the seven amounts padded
    // to three digits.
    int i = Engine.newDialog(5, 2, Engine.format("\u8d27\u7269 %1/%2", Integer.toString(playerShip.cargoCount()), Integer.toString(playerShip.cargoCapacity())));
    int[] amounts = playerShip.cargo;
    int j = Engine.newTextItem(Engine.format("%i|0|%1\n%s\n%i|1|%2\n%s\n%i|2|%3\n%s\n%i|3|%4\n%s\n%i|4|%5\n%s\n%i|5|%6\n%s\n%i|6|%7", new String[] { Engine.formatNumber(amounts[0], 3), Engine.formatNumber(amounts[1], 3), Engine.formatNumber(amounts[2], 3), Engine.formatNumber(amounts[3], 3), Engine.formatNumber(amounts[4], 3), Engine.formatNumber(amounts[5], 3), Engine.formatNumber(amounts[6], 3) }), false);
    Engine.setDialogContent(i, j);
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  private static void showMission()
  {
    int i = Engine.newDialog(6, 2, "\u4efb\u52a1");
    Engine.setDialogContent(i, Engine.newTextItem(missionText(), false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showScreen(i);
  }

  private static void showEncounter(int type, int nationIndex, boolean attacked)
  {
    // Icon 19 plus the nation heads the text. When attacked, the only button sends 15, so
    // resolveEncounter gets false; otherwise yes sends 14 and no sends 11, which avoids the
    // battle.
    int i = Engine.newDialog(7, -1, null);
    String str;
    if (attacked)
    {
      str = Engine.format("\u8239\u957f, \u6211\u4eec\u906d\u5230\u653b\u51fb!\n%i|%1|%2", Integer.toString(19 + nationIndex), shipTypeNames[type]);
      Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    }
    else
    {
      str = Engine.format("\u8239\u957f,\u5730\u5e73\u7ebf\u4e0a\u51fa\u73b0\u8239\u53ea! \u653b\u51fb?\n%i|%1|%2", Integer.toString(19 + nationIndex), shipTypeNames[type]);
      Engine.setButton(i, 0, "\u662f", 14);
      Engine.setButton(i, 1, "\u5426", 11);
    }
    Engine.setDialogContent(i, Engine.newTextItem(str, false));
    Engine.showOverlay(i);
  }

  private static void showDesertion(int lost)
  {
    // Dialog 8 on the map side; confirming it docks at the nearby port through onMapCommand.
    int i = Engine.newDialog(8, 3, "\u9003\u4ea1!");
    Engine.setDialogContent(i, Engine.newTextItem(Engine.format("\u5f88\u4e0d\u5e78, \u6ca1\u6709\u4eba\u559c\u6b22\u514d\u8d39\u5de5\u4f5c. \u4f60\u5931\u53bb\u4e86 %1 \u540d\u8239\u5458.", Integer.toString(lost)), false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showOverlay(i);
  }

  private static void onMapKey(int dialog, int key)
  {
    // Any key in the destination list refreshes the title, since the selection may have moved.
    if (dialog == 2)
      updateDistanceTitle();
    else if (key == Canvas.KEY_POUND)
      if (dialog == 3)
        showMessage(hintTexts[8]);
      else if (dialog == 1)
        showMessage(hintTexts[1]);
  }

  private static void onMapCommand(int dialog, int command)
  {
    if (dialog == 0)
    {
      // The sail menu opens only in screen state 1, so it stays closed during a voyage.
      if ((screenState == 1) && (command == 50))
        Engine.showSailMenu();
      if (command == 10)
        Engine.showInGameMenu();
    }
    else if (dialog == 1)
    {
      if (command == 51)
        enterPort();
      else if (command == 52)
        showDestinations();
      else if (command == 33)
        openStatus();
      else if (command == 0)
        Engine.showMap();
      else if (command == 10)
        openGameMenu();
    }
    else if (dialog == 8)
    {
      Engine.closeDialog();
      // After the desertion notice the player docks at the port next to the ship.
      dockAt(portAtPlayer());
    }
    else if (dialog == 2)
    {
      if (command == 11)
        Engine.showSailMenu();
      else if (command >= 60)
        sailTo(command - 60);
    }
    else if (dialog == 3)
    {
      if (command == 11)
        closeStatus();
      else if (command == 54)
        showPirateStatus();
      else if (command == 55)
        showCargo();
      else if (command == 56)
        showMission();
    }
    else if ((dialog == 4) || (dialog == 5) || (dialog == 6))
    {
      if (command == 15)
        showStatusMenu();
    }
    else if (dialog == 7)
    {
      Engine.closeDialog();
      if (command != 11)
        resolveEncounter(command == 14);
    }
  }

  /**
   * Reopens the game menu with an item selected, for example the quit entry after the quit is
   * declined.
   */
  private static void showGameMenuAt(int item)
  {
    showGameMenu();
    Engine.selectMenuItem(gameMenuId, item);
  }

  private static void showGameMenu()
  {
    int i = Engine.newDialog(0, 2, "\u6e38\u620f\u4e2d");
    gameMenuId = Engine.newMenu(0);
    Engine.setMenuItems(gameMenuLabels, gameMenuIds);
    Engine.setDialogContent(i, gameMenuId);
    Engine.setButton(i, 0, "\u9009\u62e9", 15);
    Engine.setButton(i, 1, "\u7ee7\u7eed", 0);
    Engine.showScreen(i);
  }

  private static void onGameMenuKey(int dialog, int key)
  {
    if ((key == Canvas.KEY_POUND) && (dialog == 0))
      showMessage(hintTexts[2]);
  }

  private static void showQuitConfirm()
  {
    int i = Engine.newDialog(1, 2, "\u9000\u51fa");
    Engine.setDialogContent(i, Engine.newTextItem("\u4f60\u786e\u5b9a\u4f60\u8981\u79bb\u5f00\u5417? \u4f60\u53ef\u80fd\u4f1a\u7ee7\u7eed\u4f60\u7684\u5192\u9669\u4ece\u4f60\u6700\u540e\u8bbf\u95ee\u8fc7\u7684\u6e2f\u53e3.", false));
    Engine.setButton(i, 0, "\u662f", 15);
    Engine.setButton(i, 1, "\u5426", 11);
    Engine.showScreen(i);
  }

  private static void onGameMenuCommand(int dialog, int command)
  {
    if (dialog == 0)
    {
      // Command 0 comes from the continue button and resumes the screen that was left.
      if (command == 0)
        resumeGame();
      else if (command == 10)
        openMainMenu();
      else if (command == 3)
        openSettings();
      else if (command == 4)
        openHelp();
      else if (command == 6)
        showQuitConfirm();
    }
    else if (dialog == 1)
      if (command == 15)
        Engine.exit();
      else
        showGameMenuAt(6);
  }

  public static final void notice(String text)
  {
    Engine.showNotice(text);
  }

  // While a message is shown the new state is only remembered for later.
  private static int switchState(int state)
  {
    // Returns the state to come back to. Normally that is the old state; while a message is up (6)
    // the new state is queued in savedMenuState and returned unchanged, so menuState stays 6 until
    // the message closes.
    int i;
    if (menuState == 6)
    {
      i = state;
      savedMenuState = i;
    }
    else
    {
      i = menuState;
      menuState = state;
    }
    return i;
  }

  public static final void refreshScreen()
  {
    Engine.refresh();
  }

  public static final void onCommand(int dialog, int command)
  {
    // Commands go to the handler of the current state; in state 6 any command closes the message.
    if (menuState == 1)
      Engine.handleCommand(dialog, command);
    else if (menuState == 2)
      onMapCommand(dialog, command);
    else if (menuState == 3)
      onPortCommand(dialog, command);
    else if (menuState == 4)
      onBattleCommand(dialog, command);
    else if (menuState == 5)
      onGameMenuCommand(dialog, command);
    else if (menuState == 6)
      closeMessage();
  }

  public static final void onKey(int dialog, int key)
  {
    // Screens in state 1 and messages in state 6 take no per-dialog key handling here.
    if (menuState == 1);
    else if (menuState == 2)
      onMapKey(dialog, key);
    else if (menuState == 3)
      onPortKey(dialog, key);
    else if (menuState == 4)
      onBattleKey(dialog, key);
    else if (menuState == 5)
      onGameMenuKey(dialog, key);
  }

  public static final void onKeyPressed(int key)
  {
    // Raw presses matter only for screens in state 1, which pass them to Engine.
    if (menuState == 1)
      Engine.handleKeyPress(key);
    else if (menuState == 2);
  }

  public static final void openSplash()
  {
    Engine.showSplash();
    switchState(1);
  }

  public static final void openIntro()
  {
    Engine.playMusic(27);
    Engine.showIntro();
    switchState(1);
  }

  public static final void openGameMenu()
  {
    showGameMenu();
    // The previous state becomes the pending action, so continue returns there and hasSavedGame
    // reports a game in memory.
    pendingAction = switchState(5);
    showHintOnce(2);
  }

  /**
   * Nation 4 has no nationStandings slot, so a pirate encounter lowers every standing by the
   * ship's size instead. Choosing to attack a nation's ship adds that size to the nation's
   * standing; being attacked leaves it unchanged. The battle starts either way.
   */
  private static void resolveEncounter(boolean accepted)
  {
    // The ship's size is both the standing change and the amount every nation loses for pirates.
    int i = shipSizes[encounterType];
    if (encounterNation == 4)
      lowerAllStandings(i);
    else if (accepted)
      changeStanding(encounterNation, i);
    Engine.setupBattle();
    Engine.showBattle();
  }

  public static final void openBattle()
  {
    // Battle music stops, the softkeys go up first, then the intro overlays them with command 15,
    // which starts the battle.
    Engine.playMusic(-1);
    showBattleSoftkeys();
    showBattleIntro(15);
    switchState(4);
  }

  public static final void openSailMenu()
  {
    showSailMenu();
    showHintOnce(1);
  }

  private static void openShipyard()
  {
    showShipyardMenu();
    showHintOnce(5);
  }

  private static void openMarket()
  {
    showMarket();
    showHintOnce(6);
  }

  private static void openTavern()
  {
    showTavern();
    showHintOnce(7);
  }

  private static void openBank()
  {
    showBank();
    showHintOnce(9);
  }

  private static void openMainMenu()
  {
    Engine.playMusic(27);
    Engine.showMainMenu();
    switchState(1);
  }

  public static final void openHelp()
  {
    Engine.showHelp();
    // Remembers the state to return to; returnFromSubscreen switches back to it afterwards.
    nextScreen = switchState(1);
  }

  public static final void openSettings()
  {
    Engine.showSettings();
    nextScreen = switchState(1);
  }

  private static void openStatus()
  {
    showStatusMenu();
    // The previous state decides where closeStatus returns: 2 leads to the sail menu, anything
    // else to the port menu.
    statusReturnState = switchState(2);
    showHintOnce(8);
  }

  public static final void openMap()
  {
    Engine.playMusic(-1);
    showMap();
    switchState(2);
    showHintOnce(0);
  }

  public static final void openPort()
  {
    Engine.playMusic(28);
    showPortMenu();
    switchState(3);
    showHintOnce(4);
  }

  private static void resumeGame()
  {
    // Goes back to the screen of the pending action and clears it, so hasPendingAction turns false
    // again.
    if (pendingAction == 2)
      Engine.showMap();
    else if (pendingAction == 3)
      Engine.showPort();
    else if (pendingAction == 4)
      Engine.showBattle();
    pendingAction = 0;
  }

  private static void sailTo(int port)
  {
    // A target less than a whole day away is not sailed to; the map just returns.
    if (daysToPort(port) != 0)
      startVoyage(port);
    Engine.showMap();
  }

  public static final void returnFromSubscreen(int screen)
  {
    // State 5 rebuilds the game menu; other states restore the saved screen before switching.
    if (nextScreen == 5)
      showGameMenu();
    else
      Engine.restoreScreen(screen);
    switchState(nextScreen);
  }

  private static void closeStatus()
  {
    if (statusReturnState == 2)
      openSailMenu();
    else
      openPort();
  }

  private static void gameOver()
  {
    Engine.showGameOver();
    switchState(1);
  }

  private static void retire()
  {
    Engine.showRetirement();
    switchState(1);
  }

  public static final void saveGame()
  {
    // With menuState 0, writeGame writes only a false flag, so afterwards hasSavedGame reports no
    // stored game unless a pending action exists.
    int i = menuState;
    menuState = 0;
    writeSave();
    menuState = i;
  }

  private static void restartAfterMarooned()
  {
    // The player restarts with a basic ship at the nearest known port and keeps the calendar.
    resetAfterDefeat();
    Engine.showMap();
    showMessage("\u5728\u6d77\u76d7\u4e2d\u6709\u4e00\u6761\u4e0d\u6210\u6587\u7684\u89c4\u5b9a\uff0c\u90a3\u5c31\u662f\u4ed6\u4eec\u4f1a\u7ed9\u4f60\u4e2a\u673a\u4f1a\u8ba9\u4f60\u4ece\u65b0\u5f00\u59cb- \u4ed6\u4eec\u4f1a\u5728\u6700\u8fd1\u7684\u6e2f\u53e3\u628a\u4f60\u4e22\u4e0b\u7136\u540e\u7ed9\u4f60\u4e00\u4e9b\u9ec4\u91d1\u3002\u7528\u8fd9\u4e9b\u9ec4\u91d1\u4f60\u53ef\u4ee5\u4e70\u4e00\u8258\u65e7\u8239\uff0c\u5e26\u4e0a\u5c11\u91cf\u7684\u8239\u5458\uff0c\u73b0\u5728\u4f60\u53c8\u6709\u4e00\u6b21\u673a\u4f1a\u5411\u5927\u5bb6\u5c55\u793a\u4f60\u662f\u4e00\u4e2a\u591a\u4e48\u4f1f\u5927\u7684\u6d77\u76d7\u3002");
  }

  private static void releaseFromPrison()
  {
    resetAfterDefeat();
    // Prison takes 18 months. From month 8 of year 5 this gives month 26, which becomes year 7,
    // month 2.
    advanceMonths(18);
    // Passing year 30 during the sentence ends the game through retire instead of the map.
    if (year > 30)
    {
      retire();
    }
    else
    {
      Engine.showMap();
      showMessage("\u96be\u4ee5\u7f6e\u4fe1! \u5f53\u4f60\u88ab\u5173\u62bc\u8d77\u6765\u7684\u65f6\u5019\u4f60\u7684\u8001\u8239\u5458\u548c\u670b\u53cb\u8fd8\u6ca1\u6709\u5fd8\u8bb0\u4f60 . \u8fd9\u8258\u9648\u65e7\u7684\u5c0f\u8239\u51e0\u4e4e\u6ca1\u6709\u4f60\u4ee5\u524d\u7684\u8239\u6f02\u4eae\uff0c \u4e0a\u9762\u7684\u8239\u5458\u975e\u5e38\u5c11\u800c\u4e14\u5168\u90e8\u7684\u91d1\u5e01\u4e5f\u540c\u6837\u53ea\u6709\u4e00\u70b9\u70b9 , \u4f46\u4f60\u81ea\u7531\u4e86\u800c\u4e14\u4e0d\u4e45\u540e\u4f60\u5c06\u518d\u4e00\u6b21\u9a70\u9a8b\u5728\u6d77\u6d0b\u4e0a. ");
    }
  }

  private static void showMessage(String text)
  {
    // Any earlier overlay is cleared so only one message shows at a time.
    Engine.showOverlay(-1);
    int i = Engine.newDialog(13, -1, null);
    Engine.setDialogContent(i, Engine.newTextItem(text, false));
    Engine.setButton(i, 0, "\u786e\u5b9a", 15);
    Engine.showOverlay(i);
    // A message shown over another keeps the state that the first one returns to.
    if (menuState != 6)
      savedMenuState = switchState(6);
  }

  private static void closeMessage()
  {
    Engine.showOverlay(-1);
    // Restores the queued state and lets Engine resume the screen below.
    menuState = savedMenuState;
    Engine.resumeScreen();
  }

  private static final void resumePending()
  {
    // Same effect as resumeGame: returns to the pending screen and clears the pending action.
    if (pendingAction == 3)
      Engine.showPort();
    else if (pendingAction == 2)
      Engine.showMap();
    else if (pendingAction == 4)
      Engine.showBattle();
    pendingAction = 0;
  }

  public static final boolean hasPendingAction()
  {
    if (pendingAction != 0)
      return true;
    return false;
  }

  public static final boolean hasSavedGame()
  {
    // A game still in memory counts as saved; otherwise the first boolean of record 1 tells
    // whether the stored record holds a game.
    if (hasPendingAction())
      return true;
    RecordStore store = null;
    try
    {
      byte[] record = (store = RecordStore.openRecordStore("\u6e38\u620f\u5b58\u50a8", false)).getRecord(1);
      boolean saved = new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
      store.closeRecordStore();
      return saved;
    }
    catch (Exception e)
    {
      // If the store never opened, store is still null; the inner catch absorbs the failed close,
      // and the result is false.
      try
      {
        store.closeRecordStore();
      }
      catch (Exception closeError)
      {
      }
      return false;
    }
  }

  public static final void loadGame()
  {
    // An in-memory game is resumed instead of reading the store.
    if (hasPendingAction())
    {
      resumePending();
      return;
    }
    RecordStore store = null;
    try
    {
      byte[] record = (store = RecordStore.openRecordStore("\u6e38\u620f\u5b58\u50a8", false)).getRecord(1);
      DataInputStream in;
      // readGame ends by showing the port, because every stored game was written while docked or
      // just before leaving.
      readGame(in = new DataInputStream(new ByteArrayInputStream(record)));
      in.close();
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception closeError)
      {
      }
    }
  }

  private static void writeSave()
  {
    try
    {
      RecordStore store = null;
      // The old record and then the whole store are deleted, so the new record is the first in a
      // fresh store.
      try
      {
        (store = RecordStore.openRecordStore("\u6e38\u620f\u5b58\u50a8", false)).deleteRecord(1);
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception closeError)
        {
        }
      }
      RecordStore.deleteRecordStore("\u6e38\u620f\u5b58\u50a8");
    }
    catch (Exception e)
    {
    }
    // A freshly created record store gives id 1 to its first record, the id the loaders read.
    RecordStore store = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      writeGame(out = new DataOutputStream(bytes));
      out.close();
      byte[] data = bytes.toByteArray();
      (store = RecordStore.openRecordStore("\u6e38\u620f\u5b58\u50a8", true)).addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception closeError)
      {
      }
    }
  }

  /**
   * Save layout: in-game flag, player block, world block, then the market state of the docked
   * port. readGame reads the blocks in the same order, so a field added here must be added there
   * at the same position. Saves come only from dockAt and leavePort, while dockedPort still
   * names a port, so the index used for the port block is valid.
   */
  private static final void writeGame(DataOutputStream out)
    throws IOException
  {
    boolean inGame = menuState != 0;
    out.writeBoolean(inGame);
    if (inGame)
    {
      writePlayer(out);
      writeWorld(out);
      ports[dockedPort].writePort(out);
    }
  }

  /**
   * The flag is skipped; callers check it first through hasSavedGame. readPlayer must come first
   * because it restores dockedPort, which picks the port read last. readWorld rebuilds the ports
   * array from the resource before that port's state is filled in.
   */
  private static final void readGame(DataInputStream in)
    throws IOException
  {
    in.readBoolean();
    readPlayer(in);
    readWorld(in);
    ports[dockedPort].readPortState(in);
    Engine.showPort();
  }

  private static int distance(int dx, int dy)
  {
    // Square root of (dx² + dy²) / 256, computed in long to avoid overflow. The result is a
    // sixteenth of the true length: dx 16384 gives 1024.
    return Engine.sqrt((int)((long)dx * dx + (long)dy * dy >> 8));
  }

  public static final int squaredDist(int dx, int dy)
  {
    // The squared length divided by 256, without the root; callers compare it with other values on
    // the same scale.
    return (int)((long)dx * dx + (long)dy * dy >> 8);
  }

  private static void normalize(int[] vector)
  {
    // Since distance is a sixteenth of the length, multiplying by 256 and dividing by it scales
    // the vector to about 4096.
    int i = distance(vector[0], vector[1]);
    vector[0] = (vector[0] * 256 / i);
    vector[1] = (vector[1] * 256 / i);
  }

  public static final int wrapAngle(int angle)
  {
    // Keeps angles in 0..92159.
    return Engine.wrap(angle, 0, 92160);
  }

  public static final int angleOffset(int angle)
  {
    // Adds a quarter turn (23040 of 92160) and wraps.
    return wrapAngle(angle + 23040);
  }

  public static final int angleOf(int dx, int dy)
  {
    int[] vector = { dx, dy };
    // Vectors whose squared length falls below 256, such as (10, 10), return 0, which keeps
    // normalize from dividing by zero.
    if ((int)((long)vector[0] * vector[0] + (long)vector[1] * vector[1] >> 8) == 0)
      return 0;
    normalize(vector);
    // 69120 is three quarters of a turn; subtracting the Engine.atan2 angle from it and wrapping
    // gives the game's angle convention.
    return (69120 - Engine.atan2(vector[1], vector[0])) % 92160;
  }

  public static final int angleDiff(int from, int to)
  {
    // Forward difference from one angle to the other, always 0..92159. From 80000 to 10000 it is
    // 92160 + 10000 - 80000 = 22160.
    if (from > to)
      return 92160 + to - from;
    return to - from;
  }

  public static final boolean inAngleArc(int start, int end, int angle)
  {
    // Arcs with start at or above end wrap past zero. With start 80000 and end 10000, the angles
    // 85000 and 5000 are inside and 50000 is outside.
    if (start < end)
    {
      if ((angle >= start) && (angle <= end))
        return true;
      return false;
    }
    if (angle >= start)
    {
      if ((angle >= start) && (angle <= 92160 + end))
        return true;
      return false;
    }
    if ((angle + 92160 >= start) && (angle <= end))
      return true;
    return false;
  }

  public static final boolean inRange(int x1, int y1, int r1, int x2, int y2, int r2)
  {
    // Dividing the squared distance by 256 shrinks the distance by 16, so, taking Engine.square as
    // squaring, the radii are in pixels while the positions are in map units.
    if (squaredDist(x1 - x2, y1 - y2) <= Engine.square(r1 + r2))
      return true;
    return false;
  }

  private static int newMapPanel(int data)
  {
    int i = Engine.newPanel(7);
    // The map panel uses a 176 by 186 pixel view, the same size updateCamera assumes.
    Engine.setMap(mapWidth, mapHeight, Engine.tileImage(15), mapTiles, tileFlags, 176, 186);
    Engine.panelData[i] = data;
    return i;
  }

  public static final void paintMap(Graphics g)
  {
    drawWorld(g, cameraX, cameraY);
    int i = Engine.image(12);
    int j = (176 - Engine.imageWidth(i)) / 2;
    Engine.drawImage(i, g, j, 0, 20);
    // The rank bar is 57 pixels wide at 100%; 47% progress gives 47 * 57 / 100 = 26 pixels.
    Engine.fillBar(g, j + 59, 15, rankProgress() * 57 / 100, 2, 16768290);
    int k;
    Engine.drawString(k = Engine.font(23), g, dateString(), j + 52, 2, 17);
    int m;
    int n = Engine.imageHeight(m = Engine.image(7));
    j += 98;
    Engine.drawRegion(m, g, n * 7, 0, n, n, j, 0, 20);
    // Gold is capped at 99999 and padded to five digits so it fits the header.
    Engine.drawString(k, g, Engine.padLeft(Integer.toString(Math.min(gold, 99999)), 5, '0'), j + (n + 2), 3, 20);
    if (getScreenState() == 2)
    {
      int i1 = Engine.image(13);
      int i2 = (176 - Engine.imageWidth(i1)) / 2;
      int i3 = (208 - Engine.imageHeight(i1)) / 2;
      // The voyage bar is 91 pixels at arrival; 3 of 12 days gives 22. It is drawn only in state
      // 2, where voyageDays is nonzero.
      int i4 = voyageDay * 91 / voyageDays;
      Engine.drawImage(i1, g, i2, i3, 20);
      Engine.fillBar(g, i2 + 20, i3 + 7, i4, 5, 0);
      Engine.drawRegion(m, g, 16 * n, 0, n, n, i2 + 20 + i4, i3 + 7 - n / 2, 20);
    }
    Engine.drawImage(Engine.image(14), g, 0, 208, 36);
    if (mapSoftkeyLabels[0] != null)
      Engine.drawSoftkey(g, mapSoftkeyLabels[0], 4);
    if (mapSoftkeyLabels[1] != null)
      Engine.drawSoftkey(g, mapSoftkeyLabels[1], 8);
  }

  public static final void update()
  {
    tick();
  }

  public static final void onMapPanelKey(int panel, int key)
  {
    // Game action 16 acts like softkey 0, and the pound key shows the map hint.
    if (Keys.gameAction(key) == 16)
      Engine.sendCommand(panel, mapSoftkeyCommands[0]);
    else if (key == Canvas.KEY_POUND)
      showMessage(hintTexts[0]);
  }

  public static final boolean onSoftkey(int panel, int slot)
  {
    // Slots with command -1 are ignored; the key press counts as handled either way.
    if (mapSoftkeyCommands[slot] != -1)
      Engine.sendCommand(panel, mapSoftkeyCommands[slot]);
    return true;
  }

  public static final boolean acceptsInput()
  {
    return true;
  }

  private static void setMapSoftkey(int slot, String label, int command)
  {
    mapSoftkeyLabels[slot] = label;
    mapSoftkeyCommands[slot] = command;
  }

  private static String randomTip()
  {
    return tips[Engine.random(0, tips.length)];
  }

  public static final void resetWorld()
  {
    // Map and ports are reloaded before the calendar resets, and the player starts sailing freely.
    loadMap();
    loadPorts();
    year = 0;
    month = 0;
    dayOfMonth = 0;
    dayTicks = 0;
    weekCounter = 0;
    fiveDayCounter = 0;
    rankUpPending = false;
    encounterType = 0;
    encounterNation = 0;
    setScreenState(1);
  }

  private static void flagRankUp()
  {
    rankUpPending = true;
  }

  public static final int pickStartPort()
  {
    // Known ports are gathered in index order, one is drawn at random, and it becomes the only
    // known port.
    int j = knownPortCount();
    int[] known = new int[j];
    int i = ports.length;
    while (--i >= 0)
      if (ports[i].known)
        known[(--j)] = i;
    int k;
    setOnlyKnownPort(k = known[Engine.random(0, known.length)]);
    return k;
  }

  private static final void loadPorts()
  {
    try
    {
      DataInputStream in;
      // The port resource starts with a 16-bit count followed by one record per port in readPort
      // order. Markets are computed once all ports exist, since updateMarket reads other ports.
      short count = (in = new DataInputStream(Engine.openResource(24))).readShort();
      ports = new PirateGame[count];
      for (int i = 0; i < count; i++)
      {
        PirateGame port;
        (port = new PirateGame()).readPort(in, i);
        ports[i] = port;
      }
      refreshPorts();
      in.close();
    }
    catch (Exception e)
    {
    }
  }

  public static final void loadMap()
  {
    try
    {
      DataInputStream in;
      // Tile bytes come from resource 26 and collision flags from resource 25.
      readMapTiles(in = new DataInputStream(Engine.openResource(26)));
      in.close();
      DataInputStream flagsIn;
      readTileFlags(flagsIn = new DataInputStream(Engine.openResource(25)));
      flagsIn.close();
    }
    catch (Exception e)
    {
    }
  }

  private static final void readMapTiles(DataInputStream in)
    throws IOException
  {
    mapWidth = in.readUnsignedShort();
    mapHeight = in.readUnsignedShort();
    // One byte per tile, row by row.
    in.readFully(mapTiles = new byte[mapWidth * mapHeight]);
  }

  private static final void readTileFlags(DataInputStream in)
    throws IOException
  {
    tileFlagsOffset = in.readUnsignedShort();
    // The count read first is both the size of each half of the flag table and the offset tileFlag
    // adds.
    in.readFully(tileFlags = new byte[2 * tileFlagsOffset]);
  }

  private static void setScreenState(int state)
  {
    screenState = state;
  }

  private static int getScreenState()
  {
    return screenState;
  }

  public static final void unloadMap()
  {
    // Releases the tile data. tileFlag and Engine.setMap need it reloaded before any further use.
    mapTiles = null;
    tileFlags = null;
  }

  private static String portName(int port)
  {
    return ports[port].name;
  }

  private static int portCapacity(int port)
  {
    return ports[port].capacity();
  }

  private static int knownPortCount()
  {
    int i = 0;
    int j = ports.length;
    while (--j >= 0)
      if (ports[j].known)
        i++;
    return i;
  }

  private static void setOnlyKnownPort(int port)
  {
    int i = ports.length;
    // Every port is forgotten before the start port is marked.
    while (--i >= 0)
      ports[i].known = false;
    ports[port].known = true;
  }

  private static int portAtPlayer()
  {
    int i = ports.length;
    // Scans from the highest index, so if two ports are near the ship the higher index wins.
    while (--i >= 0)
      if (ports[i].isNear(playerShip.posX, playerShip.posY))
        return i;
    return -1;
  }

  private static void markKnown(int port)
  {
    ports[port].setKnown();
  }

  private static int[] lowPrices(int port)
  {
    return ports[port].cargoPriceLow;
  }

  private static int[] highPrices(int port)
  {
    return ports[port].cargoPriceHigh;
  }

  private static int[] portStock(int port)
  {
    return ports[port].cargoQuantity;
  }

  private static int[] shipsForSale(int port)
  {
    return ports[port].shipTypesForSale;
  }

  private static void setPortStock(int port, int[] amounts)
  {
    // Copies the seven amounts into the port's own array.
    System.arraycopy(amounts, 0, ports[port].cargoQuantity, 0, 7);
  }

  private static int daysToPort(int port)
  {
    // Whole days to the port's docking point: 16384 units away is 1024 after distance, which
    // divides to 1 day. Anything under that is 0.
    return distance(playerShip.posX - ports[port].homeX, playerShip.posY - ports[port].homeY) / 1024;
  }

  private static int daysBetween(int from, int to)
  {
    // Days between the drawn positions of two ports, used for mission deadlines.
    return distance(ports[from].posX - ports[to].posX, ports[from].posY - ports[to].posY) / 1024;
  }

  private static void moveToPort(int port)
  {
    playerShip.setPosition(ports[port].homeX, ports[port].homeY);
  }

  private static void drawWorld(Graphics g, int x, int y)
  {
    // Shifting by the camera lets map, ports and ship draw in map pixels; the shift is undone
    // afterwards.
    g.translate(-x, -y);
    Engine.drawMap(g);
    drawPorts(g);
    playerShip.draw(g);
    g.translate(x, y);
  }

  private static void tick()
  {
    // The ship moves and the camera follows only while sailing freely; the calendar advances in
    // every state.
    if (screenState == 1)
    {
      updatePlayerShip();
      followPlayer();
      if (rankUpPending)
      {
        Engine.playSound(32);
        showMessage(Engine.format("\u795d\u8d3a\u4f60\u5347\u7ea7\u4e86! \u4f60\u7684\u65b0\u7b49\u7ea7:\n%i|17|%1", currentRankName()));
        rankUpPending = false;
      }
    }
    advanceTime();
  }

  private static final void drawPorts(Graphics g)
  {
    int i = ports.length;
    while (--i >= 0)
      if (ports[i].isVisible())
        ports[i].drawPort(g);
  }

  public static final int toPixelX(int x)
  {
    // Map units to pixels: 256 units per 16-pixel tile, so 512 becomes 32.
    return x * 16 >> 8;
  }

  public static final int toPixelY(int y)
  {
    return y * 16 >> 8;
  }

  // Tiles outside the map count as blocking (2).
  private static int tileFlag(int x, int y)
  {
    // Coordinates are in tiles here, not map units.
    if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight))
      return 2;
    // The tile byte is masked to 0..255 before it offsets into the flag table.
    return tileFlags[(tileFlagsOffset + (mapTiles[(y * mapWidth + x)] & 0xFF))];
  }

  private static String dateString()
  {
    // Year 2 with month 0 and day 4 shows as 1652.01.05.
    return new StringBuffer().append(1650 + year).append(".").append(Engine.formatNumber(month + 1, 2)).append(".").append(Engine.formatNumber(dayOfMonth + 1, 2)).toString();
  }

  private static void advanceMonths(int months)
  {
    // The day resets and surplus months carry into years.
    dayOfMonth = 0;
    month += months;
    year += month / 12;
    month %= 12;
  }

  private static void advanceTime()
  {
    if (screenState == 1)
      dayTicks += 83;
    else
      dayTicks += 2000;
    // Surplus ticks are dropped when a day passes. At 83 per tick the day turns on the 25th tick,
    // since 24 × 83 = 1992.
    if (dayTicks >= 2000)
    {
      dayTicks = 0;
      if (++dayOfMonth >= daysInMonthOf(month))
      {
        dayOfMonth = 0;
        if (++month >= 12)
        {
          month = 0;
          if (++year > 30)
            retire();
        }
      }
      // Weekly: new prices, stock, recruits and missions in every port, then wages.
      if (++weekCounter == 7)
      {
        weekCounter = 0;
        refreshPorts();
        payWages();
      }
      if (++fiveDayCounter == 5)
      {
        fiveDayCounter = 0;
        // Every fifth day there is an 80% chance of an encounter.
        if (Engine.randomPercent() < 80)
          rollEncounter();
      }
      // voyageDay counts the days sailed. sailTo never starts a voyage of 0 days, so the equality
      // is always reached.
      if ((screenState == 2) && (++voyageDay == voyageDays))
        arrive();
      // Mission days count down in every state, including during voyages.
      countdownMission();
    }
  }

  private static void acceptMission()
  {
    PirateGame port;
    // The task records the offering port, the reward, the target and the days, and counts one more
    // accepted mission.
    setMission((port = ports[dockedPort]).missionType, dockedPort, port.missionReward, port.missionPort, port.missionDays);
  }

  private static void refreshPorts()
  {
    int i = ports.length;
    while (--i >= 0)
      ports[i].updateMarket();
  }

  private static int daysInMonthOf(int monthIndex)
  {
    // Years 0, 4, 8 and so on are leap years.
    if ((monthIndex == 1) && (year % 4 == 0))
      return 29;
    return daysInMonth[monthIndex];
  }

  /**
   * Two-stage pick. encounterWeights chooses a group, then that group's row of encounterChances
   * picks a type from the same row of encounterTypes, so paired rows must have equal length. Class
   * 2 types are always pirates (nation 4). Class 0 types are pirates 10% of the time. Otherwise a
   * nation 0..3 is drawn.
   */
  private static void rollEncounter()
  {
    Engine.playSound(29);
    int i = Engine.weightedRandom(encounterWeights);
    encounterType = encounterTypes[i][Engine.weightedRandom(encounterChances[i])];
    int j;
    boolean attacked;
    if (((j = encounterClass[encounterType]) == 0) && (Engine.randomPercent() < 10) || (j == 2))
    {
      encounterNation = 4;
      attacked = Engine.chance(85);
    }
    else
    {
      encounterNation = Engine.random(0, 4);
      attacked = Engine.chance(attackRates[j] * nationStandings[encounterNation] >> 8);
    }
    showEncounter(encounterType, encounterNation, attacked);
  }

  /**
   * advanceTime places the ship at the port when voyageDay reaches voyageDays.
   */
  private static void startVoyage(int port)
  {
    // The whole-day distance sets the length of the voyage.
    voyageDays = daysToPort(port);
    voyageDay = 0;
    voyagePort = port;
    setScreenState(2);
  }

  private static void arrive()
  {
    moveToPort(voyagePort);
    setScreenState(1);
  }

  private static int nearestKnownPort(int x, int y)
  {
    // Scanning downward with <= lets the lowest index win ties. If no port is known, 0 is
    // returned.
    int i = Integer.MAX_VALUE;
    int j = 0;
    int k = ports.length;
    while (--k >= 0)
    {
      int m;
      if ((ports[k].known) && ((m = squaredDist(x - ports[k].homeX, y - ports[k].homeY)) <= i))
      {
        i = m;
        j = k;
      }
    }
    return j;
  }

  private static int randomOtherPort(int port)
  {
    // Picks a port index other than the given one, for rumours and mission targets.
    return Engine.randomOther(port, 0, ports.length);
  }

  private static int randomGoodAt(int port)
  {
    return ports[port].randomOtherGood();
  }

  private static void setScarcity(int port, int good, int price)
  {
    ports[port].startScarcity(good, price);
  }

  private static int shipyardUpgradeOf(int port)
  {
    return ports[port].shipyardUpgrade;
  }

  private static int portNationOf(int port)
  {
    return ports[port].portNation;
  }

  private static void writeWorld(DataOutputStream out)
    throws IOException
  {
    // One known flag per port, in index order; readWorld reads them back after rebuilding the port
    // list.
    for (int i = 0; i < ports.length; i++)
      out.writeBoolean(ports[i].known);
    out.writeInt(year);
    out.writeInt(month);
    out.writeInt(dayOfMonth);
    out.writeInt(dayTicks);
    out.writeInt(weekCounter);
    out.writeInt(fiveDayCounter);
    out.writeBoolean(rankUpPending);
  }

  private static void readWorld(DataInputStream in)
    throws IOException
  {
    // Reloading ports recomputes every market. The saved state restores only the docked port's
    // market, as readGame does next.
    loadPorts();
    setScreenState(1);
    for (int i = 0; i < ports.length; i++)
      ports[i].known = in.readBoolean();
    year = in.readInt();
    month = in.readInt();
    dayOfMonth = in.readInt();
    dayTicks = in.readInt();
    weekCounter = in.readInt();
    fiveDayCounter = in.readInt();
    rankUpPending = in.readBoolean();
  }

  private static void resetPlayer(String name)
  {
    // Hints reset and the player starts with 1000 gold, no port, no mission, standings at the
    // minimum, and a type 0 ship for nation 4.
    clearHints();
    playerName = name;
    rank = 0;
    totalEarnings = 0;
    tasksAccepted = 0;
    tasksCompleted = 0;
    bankedGold = 0;
    gold = 1000;
    currentTask = -1;
    dockedPort = -1;
    unpaidWages = false;
    playerShip = new PirateGame();
    playerShip.init(0, 0, 0, 4);
    nationStandings = Engine.fill(nationStandings, minStanding);
  }

  private static void resetAfterDefeat()
  {
    // The ship's last position decides the nearest known port before init resets it.
    int i = playerShip.posX;
    int j = playerShip.posY;
    playerShip.init(0, 0, 0, 4);
    moveToPort(nearestKnownPort(i, j));
    setScreenState(1);
    // Gold is cut to at most 1000, while banked gold is kept.
    gold = Math.min(gold, 1000);
    currentTask = -1;
  }

  public static final void newGame(String name, int port)
  {
    resetPlayer(name);
    moveToPort(port);
  }

  public static final String playerName()
  {
    return playerName;
  }

  public static final void addEarnings(int amount)
  {
    totalEarnings += amount;
    updateRank();
  }

  private static void addGold(int amount)
  {
    // Gold stops at 0 instead of going negative, so costs above the gold carried are not charged
    // in full. Every change can raise the rank.
    gold = Math.max(gold + amount, 0);
    updateRank();
  }

  public static final int totalGold()
  {
    return gold + bankedGold;
  }

  private static void updateRank()
  {
    int i = rank;
    // Can climb several ranks in one call. From rank 0 with earnings 45 and gold 12000, ranks 1
    // and 2 are reached, and rank 3 needs 81 earnings.
    while ((rank < rankNames.length - 1) && (totalEarnings >= rankEarningsReq[(rank + 1)]) && (totalGold() >= rankGoldReq[(rank + 1)]))
      rank += 1;
    if (rank != i)
      flagRankUp();
  }

  // Percentage towards the next rank, half from gold and half from earnings.
  private static int rankProgress()
  {
    // The top rank always shows as full.
    if (rank == rankNames.length - 1)
      return 100;
    // Each half is clamped to the current rank's range. Rank 0 with 2500 gold and 10 earnings
    // gives 50 * 2500 / 5001 = 24 plus 50 * 10 / 21 = 23, so 47.
    int i = Engine.clamp(totalGold(), rankGoldReq[rank], rankGoldReq[(rank + 1)]);
    int j = Engine.clamp(totalEarnings, rankEarningsReq[rank], rankEarningsReq[(rank + 1)]);
    return 50 * (i - rankGoldReq[rank]) / (rankGoldReq[(rank + 1)] - rankGoldReq[rank]) + 50 * (j - rankEarningsReq[rank]) / (rankEarningsReq[(rank + 1)] - rankEarningsReq[rank]);
  }

  private static String currentRankName()
  {
    return rankNames[rank];
  }

  public static final int playerAge()
  {
    return 18 + year;
  }

  private static int dockedPort()
  {
    return dockedPort;
  }

  // Unpaid crew deserts before the player can enter the port.
  private static void enterPort()
  {
    // Desertion happens only when crew exceeds 5. Those who leave are 10–50% of the type's minimum
    // crew, but at least 5 sailors stay.
    if ((unpaidWages) && (playerShip.crew > 5))
    {
      unpaidWages = false;
      // Type 0 has a minimum crew of 8; a roll of 30 gives 30 * 8 / 100 = 2 deserters.
      int i = Engine.random(10, 50) * shipTypeStats[playerShip.shipType][2] / 100;
      if (playerShip.crew - i < 5)
        i = playerShip.crew - 5;
      playerShip.crew -= i;
      Engine.playSound(30);
      showDesertion(i);
    }
    else
    {
      dockAt(portAtPlayer());
    }
  }

  private static void dockAt(int port)
  {
    // The port becomes known and its screen is shown before any mission pays out. The save
    // follows, so it includes the reward.
    dockedPort = port;
    markKnown(port);
    Engine.showPort();
    if (atMissionTarget())
      completeMission();
    writeSave();
  }

  /**
   * Saves before clearing dockedPort, because the save needs the docked port's index.
   */
  private static void leavePort()
  {
    moveToPort(dockedPort);
    writeSave();
    dockedPort = -1;
    Engine.showMap();
  }

  private static void commitTrade()
  {
    // The left column returns to the port stock and the right column to the player's cargo.
    setPortStock(dockedPort, transferHold());
    System.arraycopy(transferShip(), 0, playerShip.cargo, 0, 7);
  }

  private static int tradeInValue()
  {
    int[] prices = lowPrices(dockedPort);
    // The hull-weighted resale price plus the cargo valued at the port's low prices. Hull 40 of 50
    // on a 5000 ship gives 3000, and ten units at price 12 add 120.
    int i = playerShip.resaleValue();
    int j = prices.length;
    while (--j >= 0)
      i += prices[j] * playerShip.cargo[j];
    return i;
  }

  private static void buyShip(int type)
  {
    // The difference is charged through addGold. init replaces the old ship, which empties its
    // cargo and upgrades and keeps its position.
    addGold(tradeInValue() - shipTypeStats[type][7]);
    playerShip.init(playerShip.posX, playerShip.posY, type, 4);
  }

  private static int repairCost()
  {
    return playerShip.repairPrice();
  }

  private static void repairShip()
  {
    addGold(-playerShip.repairPrice());
    playerShip.repair();
  }

  private static boolean playerShipUndamaged()
  {
    return playerShip.isUndamaged();
  }

  private static boolean canAffordRepair()
  {
    if (gold >= playerShip.repairPrice())
      return true;
    return false;
  }

  private static boolean canAffordShip(int type)
  {
    if (gold + tradeInValue() >= shipTypeStats[type][7])
      return true;
    return false;
  }

  private static boolean buyUpgrade(int upgrade)
  {
    // The cost is checked before it is charged, so a failed purchase leaves gold and the ship
    // unchanged.
    if (gold < playerShip.upgradeCost(upgrade))
      return false;
    addGold(-playerShip.upgradeCost(upgrade));
    playerShip.installUpgrade(upgrade);
    return true;
  }

  private static void recruitCrew()
  {
    // Takes as many tavern sailors as the ship has room for, limited by the tavern count.
    playerShip.addCrew(ports[dockedPort].takeRecruits(playerShip.crewVacancy()));
  }

  private static void changeStanding(int nationIndex, int amount)
  {
    // The result is clamped to 0..100.
    nationStandings[nationIndex] = Engine.clamp(nationStandings[nationIndex] + amount, minStanding, maxStanding);
  }

  private static void lowerAllStandings(int amount)
  {
    int i = nationStandings.length;
    while (--i >= 0)
      nationStandings[i] = Engine.clamp(nationStandings[i] - amount, minStanding, maxStanding);
  }

  private static void setMission(int task, int port, int reward, int target, int days)
  {
    // Replaces any previous task fields; callers offer missions only when no task is active.
    currentTask = task;
    taskPort = port;
    taskReward = reward;
    taskTarget = target;
    taskDaysLeft = days;
    tasksAccepted += 1;
  }

  private static int getCurrentTask()
  {
    return currentTask;
  }

  private static String missionText()
  {
    // Without a task a fixed prompt is shown; otherwise the template is filled like
    // missionOfferText, using the current days left.
    if (currentTask == -1)
      return "\u8bbf\u95ee\u4e00\u4e2a\u9644\u8fd1\u57ce\u5e02\u7684\u9152\u9986\u6765\u63a5\u53d7\u4f60\u7684\u4e0b\u4e2a\u4efb\u52a1.";
    return Engine.format(missionTexts[currentTask], new String[] { portName(taskTarget), Integer.toString(taskDaysLeft), Integer.toString(taskReward), Integer.toString(taskReward / 2) });
  }

  private static void completeMission()
  {
    Engine.playSound(32);
    // The reward and the type's earnings points are added, the task counts as completed, and
    // currentTask becomes -1 so no new reward can repeat.
    addGold(taskReward);
    addEarnings(taskRewardScales[currentTask]);
    tasksCompleted += 1;
    currentTask = -1;
    showMessage(Engine.format("\u5f88\u597d! \u8fd9\u662f\u4f60\u7684\u62a5\u916c\u56e0\u4e3a\u8fd9\u9879\u5de5\u4f5c\u505a\u5f97\u4e0d\u9519.\n%i|7|%1", Integer.toString(taskReward)));
  }

  private static void failMission()
  {
    Engine.playSound(31);
    // Failure costs half the reward, limited by the gold on hand.
    addGold(-taskReward / 2);
    currentTask = -1;
    showMessage(Engine.format("\u5f88\u4e0d\u5e78\u4f60\u60b2\u60e8\u5730\u5931\u8d25\u4e86, \u800c\u4e14\u4e3a\u6b64\u4f60\u5c06\u5fc5\u987b\u652f\u4ed8\u5de5\u8d44.\n%i|8|%1", Integer.toString(taskReward / 2)));
  }

  private static void countdownMission()
  {
    // Counts down daily while a task is active, and the task fails on the day the count reaches 0.
    if (currentTask != -1)
      if (--taskDaysLeft == 0)
        failMission();
  }

  private static boolean atMissionTarget()
  {
    if ((currentTask != -1) && (dockedPort == taskTarget))
      return true;
    return false;
  }

  private static void steer()
  {
    // Bit 0x4 turns by one eighth of a circle each tick and bit 0x8 by the same amount the other
    // way; with both set, 0x4 wins.
    if ((Keys.pressed & 0x4) != 0)
      playerShip.turn(11520);
    else if ((Keys.pressed & 0x8) != 0)
      playerShip.turn(-11520);
  }

  private static void updatePlayerShip()
  {
    steer();
    playerShip.advance();
  }

  private static void payWages()
  {
    // Wages are 1 gold per sailor each week. A shortfall flags unpaid wages, and the charge still
    // takes whatever gold there is.
    if (gold < playerShip.crew * 1)
      unpaidWages = true;
    addGold(-playerShip.crew * 1);
  }

  private static void writePlayer(DataOutputStream out)
    throws IOException
  {
    // Order must match readPlayer field by field.
    out.writeInt(gold);
    out.writeInt(bankedGold);
    out.writeUTF(playerName);
    out.writeInt(tasksAccepted);
    out.writeInt(tasksCompleted);
    out.writeInt(totalEarnings);
    out.writeInt(rank);
    out.writeInt(dockedPort);
    out.writeInt(currentTask);
    out.writeInt(taskPort);
    out.writeInt(taskReward);
    out.writeInt(taskTarget);
    out.writeInt(taskDaysLeft);
    out.writeBoolean(unpaidWages);
    playerShip.writeShip(out);
    for (int i = 0; i < nationStandings.length; i++)
      out.writeInt(nationStandings[i]);
    writeHints(out);
  }

  private static void readPlayer(DataInputStream in)
    throws IOException
  {
    // Resetting first allocates a fresh ship with its arrays and clears the hints; then every
    // saved field is overwritten.
    resetPlayer("");
    gold = in.readInt();
    bankedGold = in.readInt();
    playerName = in.readUTF();
    tasksAccepted = in.readInt();
    tasksCompleted = in.readInt();
    totalEarnings = in.readInt();
    rank = in.readInt();
    dockedPort = in.readInt();
    currentTask = in.readInt();
    taskPort = in.readInt();
    taskReward = in.readInt();
    taskTarget = in.readInt();
    taskDaysLeft = in.readInt();
    unpaidWages = in.readBoolean();
    playerShip.readShip(in);
    for (int i = 0; i < nationStandings.length; i++)
      nationStandings[i] = in.readInt();
    readHints(in);
  }

  private static void showHintOnce(int hint)
  {
    // Hints show only when enabled in Engine and only once each.
    if ((Engine.hintsEnabled) && (!hintShown[hint]))
    {
      hintShown[hint] = true;
      showMessage(hintTexts[hint]);
    }
  }

  private static void clearHints()
  {
    int i = 10;
    while (--i >= 0)
      hintShown[i] = false;
  }

  private static void writeHints(DataOutputStream out)
    throws IOException
  {
    int i = 10;
    while (--i >= 0)
      out.writeBoolean(hintShown[i]);
  }

  private static void readHints(DataInputStream in)
    throws IOException
  {
    // Clearing first leaves no flag from an older game.
    clearHints();
    int i = 10;
    while (--i >= 0)
      hintShown[i] = in.readBoolean();
  }

  private static int newTransferSlot(int data)
  {
    // Each new transfer panel starts at the first row and drops the arrays of the previous one
    // until setupTransfer fills them.
    shipRowTop = 0;
    shipRowSelected = 0;
    int i = Engine.newPanel(8);
    Engine.panelData[i] = data;
    shipBuyPrices = null;
    shipSellPrices = null;
    holdAmounts = null;
    shipAmounts = null;
    return i;
  }

  private static void setupTransfer(int[] buyPrices, int[] sellPrices, int[] leftAmounts, int[] rightAmounts, int leftCap, int rightCap, int leftIcon, int rightIcon)
  {
    // Works on copies of the first seven entries, so nothing changes in port or ship until the
    // caller writes the arrays back.
    shipBuyPrices = new int[7];
    shipSellPrices = new int[7];
    holdAmounts = new int[7];
    shipAmounts = new int[7];
    System.arraycopy(buyPrices, 0, shipBuyPrices, 0, 7);
    System.arraycopy(sellPrices, 0, shipSellPrices, 0, 7);
    System.arraycopy(leftAmounts, 0, holdAmounts, 0, 7);
    System.arraycopy(rightAmounts, 0, shipAmounts, 0, 7);
    holdCap = leftCap;
    shipCap = rightCap;
    barShip = rightIcon;
    barHold = leftIcon;
    totalShip = 0;
    totalHold = 0;
    // The totals are kept in step by transferStep and checked against the capacities.
    int i = 7;
    while (--i >= 0)
    {
      totalHold += leftAmounts[i];
      totalShip += rightAmounts[i];
    }
  }

  private static int[] transferHold()
  {
    return holdAmounts;
  }

  public static final int[] transferShip()
  {
    return shipAmounts;
  }

  // Moves the selection and scrolls so that six rows stay visible.
  private static void selectRow(int row)
  {
    // Selection wraps over the seven goods. Selecting row 6 with top 0 moves the top to 1, so rows
    // 1–6 are visible; wrapping to 0 moves it back.
    shipRowSelected = Engine.wrap(row, 0, 7);
    if (shipRowSelected < shipRowTop)
    {
      shipRowTop = shipRowSelected;
    }
    else if (shipRowSelected > shipRowTop + 6 - 1)
    {
      shipRowTop = (shipRowSelected - 6 + 1);
    }
  }

  public static final void paintTransfer(int panel, Graphics g)
  {
    Engine.drawFrame(g, Engine.panelX[panel], Engine.panelY[panel], Engine.panelWidth[panel], Engine.panelHeight[panel]);
    Engine.drawTitle(g, Engine.format("\u91d1\u5e01: %1", Integer.toString(gold)));
    int font;
    int fontHeight = Engine.fontHeight(font = Engine.font(23));
    int bars;
    int barWidth = Engine.imageWidth(bars = Engine.image(11)) / 2;
    int barHeight = Engine.imageHeight(bars);
    int top = Engine.panelY[panel];
    Engine.drawRegion(bars, g, barHold * barWidth, 0, barWidth, barHeight, Engine.panelX[panel] + Engine.panelWidth[panel] / 4 - barWidth / 2, top, 20);
    Engine.drawRegion(bars, g, barShip * barWidth, 0, barWidth, barHeight, Engine.panelX[panel] + 3 * Engine.panelWidth[panel] / 4 - barWidth / 2, top, 20);
    // Column totals against capacities go under the two bar icons.
    int totalsY = top + (barHeight + fontHeight / 2);
    Engine.drawString(font, g, new StringBuffer().append(totalHold).append("/").append(holdCap).toString(), Engine.panelX[panel] + Engine.panelWidth[panel] / 4, totalsY, 17);
    Engine.drawString(font, g, new StringBuffer().append(totalShip).append("/").append(shipCap).toString(), Engine.panelX[panel] + 3 * Engine.panelWidth[panel] / 4, totalsY, 17);
    int dividerY;
    int rowY;
    int lineTop = rowY = (dividerY = totalsY + 3 * fontHeight / 2) + Engine.drawDivider(g, Engine.panelX[panel], dividerY, Engine.panelWidth[panel]);
    int lineHeight = Engine.panelHeight[panel] - lineTop + Engine.panelY[panel] + 6;
    int icons;
    int iconSize;
    int half = ((iconSize = Engine.imageHeight(icons = Engine.image(7))) + 2) / 2;
    int digits = Engine.stringWidth(font, "000");
    int gap = (Engine.panelWidth[panel] - 4 * digits - iconSize) / 4;
    // Six rows show at once; since selectRow keeps the top at 0 or 1, the end is at most 7.
    int end = shipRowTop + Math.min(6, 7);
    for (int row = shipRowTop; row < end; row++)
    {
      if (row == shipRowSelected)
      {
        g.setColor(8352081);
        g.fillRect(Engine.panelX[panel], rowY, Engine.panelWidth[panel], half << 1);
        Engine.drawRowMarker(g, Engine.panelX[panel], rowY + half, Engine.panelWidth[panel]);
      }
      int centerY = rowY + half;
      // Per row, left to right: left amount, left price, the good's icon, right price, right
      // amount.
      Engine.drawString(font, g, Engine.formatNumber(holdAmounts[row], 3), Engine.panelX[panel] + digits + gap / 2, centerY, 10);
      Engine.drawString(font, g, Engine.formatNumber(shipBuyPrices[row], 3), Engine.panelX[panel] + 2 * digits + gap, centerY, 10);
      Engine.drawRegion(icons, g, row * iconSize, 0, iconSize, iconSize, Engine.panelX[panel] + 2 * digits + 2 * gap, centerY - iconSize / 2, 20);
      Engine.drawString(font, g, Engine.formatNumber(shipAmounts[row], 3), Engine.panelX[panel] + Engine.panelWidth[panel] - gap / 2, centerY, 10);
      Engine.drawString(font, g, Engine.formatNumber(shipSellPrices[row], 3), Engine.panelX[panel] + Engine.panelWidth[panel] - digits - gap, centerY, 10);
      rowY = centerY + half;
      if (row != end - 1)
        rowY += Engine.drawRowSeparator(g, Engine.panelX[panel], rowY, Engine.panelWidth[panel]);
    }
    Engine.drawVerticalLine(g, Engine.panelX[panel] + 2 * digits + 3 * gap / 2, lineTop, lineHeight);
    Engine.drawVerticalLine(g, Engine.panelX[panel] + Engine.panelWidth[panel] - 2 * digits - 3 * gap / 2, lineTop, lineHeight);
  }

  public static final void onTransferKey(int panel, int key)
  {
    int i;
    // Up and down actions move the selection; action 16 is ignored here.
    if ((i = Keys.gameAction(key)) != 16)
      if (i == 1)
        selectRow(shipRowSelected - 1);
      else if (i == 2)
        selectRow(shipRowSelected + 1);
  }

  public static final void transferStep()
  {
    // Bit 0x4 moves one unit from the right column to the left and pays the left price; bit 0x8
    // moves one unit right and charges the right price. In the market, selling a good with prices
    // 47/57 earns 47 and buying it costs 57.
    if ((Keys.pressed & 0x4) != 0)
    {
      if (canSell())
      {
        addGold(shipBuyPrices[shipRowSelected]);
        shipAmounts[shipRowSelected] -= 1;
        totalShip -= 1;
        holdAmounts[shipRowSelected] += 1;
        totalHold += 1;
      }
    }
    else if (((Keys.pressed & 0x8) != 0) && (canBuy()))
    {
      addGold(-shipSellPrices[shipRowSelected]);
      shipAmounts[shipRowSelected] += 1;
      totalShip += 1;
      holdAmounts[shipRowSelected] -= 1;
      totalHold -= 1;
    }
  }

  private static final boolean canSell()
  {
    // Needs a unit in the right column and room on the left.
    if ((shipAmounts[shipRowSelected] > 0) && (totalHold + 1 <= holdCap))
      return true;
    return false;
  }

  private static final boolean canBuy()
  {
    // Needs a unit on the left, room on the right, and gold for the right price.
    if ((holdAmounts[shipRowSelected] > 0) && (totalShip + 1 <= shipCap) && (gold >= shipSellPrices[shipRowSelected]))
      return true;
    return false;
  }

  public static final void layoutPanel(int panel)
  {
    // Copies the layout slot's rectangle into the panel.
    int i = Engine.panelLayout[panel];
    Engine.panelX[panel] = Engine.layoutX[i];
    Engine.panelY[panel] = Engine.layoutY[i];
    Engine.panelWidth[panel] = Engine.layoutWidth[i];
    Engine.panelHeight[panel] = Engine.layoutHeight[i];
  }

  private static int newBankPanel(int data)
  {
    int i = Engine.newPanel(10);
    Engine.panelData[i] = data;
    bankCounter = 0;
    return i;
  }

  /**
   * The bank panel shows banked gold on the left and carried gold on the right, in a single row.
   */
  public static final void paintBank(int panel, Graphics g)
  {
    Engine.drawFrame(g, Engine.panelX[panel], Engine.panelY[panel], Engine.panelWidth[panel], Engine.panelHeight[panel]);
    Engine.drawTitle(g, "\u94f6\u884c");
    int font;
    int fontHeight = Engine.fontHeight(font = Engine.font(23));
    int bars;
    int barWidth = Engine.imageWidth(bars = Engine.image(11)) / 2;
    int barHeight = Engine.imageHeight(bars);
    int top = Engine.panelY[panel];
    Engine.drawRegion(bars, g, 1 * barWidth, 0, barWidth, barHeight, Engine.panelX[panel] + Engine.panelWidth[panel] / 4 - barWidth / 2, top, 20);
    Engine.drawRegion(bars, g, 0 * barWidth, 0, barWidth, barHeight, Engine.panelX[panel] + 3 * Engine.panelWidth[panel] / 4 - barWidth / 2, top, 20);
    int dividerY;
    int rowY;
    int lineTop = rowY = (dividerY = top + (barHeight + fontHeight / 2)) + Engine.drawDivider(g, Engine.panelX[panel], dividerY, Engine.panelWidth[panel]);
    int lineHeight = Engine.panelHeight[panel] - lineTop + Engine.panelY[panel] + 6;
    int icons;
    int iconSize;
    int half = ((iconSize = Engine.imageHeight(icons = Engine.image(7))) + 2) / 2;
    int gap = (Engine.panelWidth[panel] - 2 * iconSize) / 4;
    int centerY = rowY + half;
    Engine.drawRowMarker(g, Engine.panelX[panel], centerY, Engine.panelWidth[panel]);
    Engine.drawString(font, g, Integer.toString(bankedGold), Engine.panelX[panel] + gap, centerY, 3);
    Engine.drawRegion(icons, g, 7 * iconSize, 0, iconSize, iconSize, Engine.panelX[panel] + 2 * gap + iconSize / 2, centerY - iconSize / 2, 20);
    Engine.drawString(font, g, Integer.toString(gold), Engine.panelX[panel] + Engine.panelWidth[panel] - gap, centerY, 3);
    Engine.drawVerticalLine(g, Engine.panelX[panel] + 2 * gap, lineTop, lineHeight);
    Engine.drawVerticalLine(g, Engine.panelX[panel] + Engine.panelWidth[panel] - 2 * gap, lineTop, lineHeight);
  }

  public static final void bankStep()
  {
    // Bit 0x4 deposits and bit 0x8 withdraws, each only when the full step is available. With
    // neither held the step count resets.
    if ((Keys.pressed & 0x4) != 0)
    {
      setBankDirection(false);
      int i;
      if (gold >= (i = bankAmount()))
      {
        gold -= i;
        bankedGold += i;
      }
    }
    else if ((Keys.pressed & 0x8) != 0)
    {
      setBankDirection(true);
      int i;
      if (bankedGold >= (i = bankAmount()))
      {
        gold += i;
        bankedGold -= i;
      }
    }
    else
    {
      bankCounter = 0;
    }
  }

  // The step grows tenfold every 12 repeats, but never beyond the available amount.
  private static final int bankAmount()
  {
    // With 30 repeats, k is 2. With 500 available the step grows 1, 10, 100; with 50 it stops at
    // 10, because 100 exceeds it.
    int i = inBank ? bankedGold : gold;
    int j = 1;
    int k = bankCounter / 12;
    while ((--k >= 0) && (j * 10 <= i))
      j *= 10;
    return j;
  }

  private static final void setBankDirection(boolean withdraw)
  {
    // Holding the same direction grows the count. Changing direction restarts it at 1, so the
    // first step is small again.
    if (withdraw == inBank)
    {
      bankCounter += 1;
    }
    else
    {
      inBank = withdraw;
      bankCounter = 1;
    }
  }

  public static final void layoutBankPanel(int panel)
  {
    int i = Engine.fontHeight(Engine.font(23));
    int j = Engine.imageHeight(Engine.image(11));
    int k = Engine.imageHeight(Engine.image(7)) + 2;
    // Content height: the bar image, half a text line, one icon row and 2 pixels. The panel keeps
    // the smaller height and is centred vertically in its slot.
    int m = j + i / 2 + k + 2;
    int n = Engine.panelLayout[panel];
    Engine.panelWidth[panel] = Engine.layoutWidth[n];
    Engine.panelHeight[panel] = Math.min(Engine.layoutHeight[n], m);
    Engine.panelX[panel] = Engine.layoutX[n];
    Engine.panelY[panel] = (Engine.layoutY[n] + (Engine.layoutHeight[n] - Engine.panelHeight[panel]) / 2);
  }

  /**
   * Crew is drawn within the type's minimum and maximum. hullUnits is column 5 shifted left by 8.
   * spriteId follows the type's shipSprites group.
   */
  public final void init(int x, int y, int type, int nationIndex)
  {
    this.spriteId = (16 + shipSprites[type]);
    this.shipType = type;
    this.cargo = new int[7];
    this.upgrades = new boolean[3];
    this.hullUnits = (shipTypeStats[this.shipType][5] << 8);
    this.hull = shipTypeStats[this.shipType][0];
    // The crew is drawn between columns 2 and 3; the +1 on the upper argument lets the maximum
    // come up.
    this.crew = Engine.random(shipTypeStats[this.shipType][2], 1 + shipTypeStats[this.shipType][3]);
    this.speed = shipTypeStats[this.shipType][4];
    this.nation = nationIndex;
    setPosition(x, y);
  }

  public final void copyFrom(PirateGame other, int x, int y)
  {
    // init allocates fresh arrays, and the copies then overwrite cargo, upgrades and the damage
    // state; heading and spriteId come from init.
    init(x, y, other.shipType, other.nation);
    System.arraycopy(other.cargo, 0, this.cargo, 0, 7);
    System.arraycopy(other.upgrades, 0, this.upgrades, 0, 3);
    this.crew = other.crew;
    this.hullUnits = other.hullUnits;
    this.hull = other.hull;
    this.speed = other.speed;
  }

  public final void copyFrom(PirateGame other)
  {
    copyFrom(other, other.posX, other.posY);
  }

  public final void draw(Graphics g)
  {
    // Eight frames, one per eighth of a turn.
    Engine.drawSprite(Engine.sprite(this.spriteId), g, this.heading / 11520, screenX(), screenY());
  }

  public final int minHullUnits()
  {
    // Thirty percent of the starting hullUnits: column 5 of 12 gives 3072, floored to 921.
    return 30 * (shipTypeStats[this.shipType][5] << 8) / 100;
  }

  private void advance()
  {
    // Moves a fixed 42 units per tick along the heading through moveBy, so walls are respected.
    moveBy(-Engine.fixedMul(42, Engine.sin(this.heading)), -Engine.fixedMul(42, Engine.cos(this.heading)));
  }

  public final void moveBack(int amount)
  {
    // Moves against the heading without the collision correction.
    this.posX -= Engine.fixedMul(amount, Engine.sin(this.heading));
    this.posY -= Engine.fixedMul(amount, Engine.cos(this.heading));
  }

  public final void translate(int dx, int dy)
  {
    this.posX += dx;
    this.posY += dy;
  }

  public final void turn(int amount)
  {
    this.heading = wrapAngle(this.heading + amount);
  }

  public final int hitChance()
  {
    return shipTypeStats[this.shipType][6];
  }

  private int cargoCapacity()
  {
    return shipTypeStats[this.shipType][1];
  }

  private int cargoCount()
  {
    int i = 7;
    int j = 0;
    while (--i >= 0)
      j += this.cargo[i];
    return j;
  }

  private int hullPercent()
  {
    // Integer percentage: hull 40 of 50 gives 80.
    return this.hull * 100 / shipTypeStats[this.shipType][0];
  }

  private int resaleValue()
  {
    // 75% of the price scaled by hull percent: 80% of a 5000 ship gives 80 * 5000 * 75 / 10000 =
    // 3000.
    return hullPercent() * shipTypeStats[this.shipType][7] * 75 / 10000;
  }

  private int repairPrice()
  {
    // Half the price scaled by missing hull: 20% missing on a 5000 ship costs 20 * 50 * 5000 /
    // 10000 = 500. An undamaged ship costs 0.
    return (100 - hullPercent()) * 50 * shipTypeStats[this.shipType][7] / 10000;
  }

  private void repair()
  {
    // Hull, hullUnits and speed return to their type values; crew and cargo are kept.
    this.hull = shipTypeStats[this.shipType][0];
    this.hullUnits = (shipTypeStats[this.shipType][5] << 8);
    this.speed = shipTypeStats[this.shipType][4];
  }

  private boolean isUndamaged()
  {
    if (this.hull == shipTypeStats[this.shipType][0])
      return true;
    return false;
  }

  public final boolean isSunk()
  {
    if (this.hull == 0)
      return true;
    return false;
  }

  private boolean hasCrewVacancy()
  {
    // True while crew differs from the maximum, so a crew below the minimum also counts as a
    // vacancy.
    if (this.crew != shipTypeStats[this.shipType][3])
      return true;
    return false;
  }

  private void addCrew(int amount)
  {
    // Clamped to the type's crew range, so any addition also lifts a crew below the minimum up to
    // it.
    this.crew = Engine.clamp(this.crew + amount, shipTypeStats[this.shipType][2], shipTypeStats[this.shipType][3]);
  }

  private int crewVacancy()
  {
    return shipTypeStats[this.shipType][3] - this.crew;
  }

  private int upgradeCost(int upgrade)
  {
    return upgradeCosts[upgrade] * shipTypeStats[this.shipType][7] / 100;
  }

  private boolean hasUpgrade(int upgrade)
  {
    return this.upgrades[upgrade];
  }

  private void installUpgrade(int upgrade)
  {
    this.upgrades[upgrade] = true;
  }

  public final int halfSpeed()
  {
    return this.speed / 2;
  }

  // Each shot type has four factors: hull, crew, sails and cannons.
  public final void takeDamage(int shotType, int power, int factor)
  {
    // Shot type 1 uses factors 4 to 7: with power 10 and factor 64 that is 2 hull and (512 * 640
    // >> 8) / 100 = 12 crew.
    int i = shotType << 2;
    // Each amount is the damageFactors entry × power × factor / 256 / 100. The third amount skips
    // the / 256 because hullUnits are kept ×256. Upgrade 0 cuts hull damage to 75%. Example: limit
    // 512, power 10 and factor 64 give 12 hull.
    int j = (damageFactors[(i++)] * power * factor >> 8) / 100;
    if (this.upgrades[0])
      j = 75 * j / 100;
    this.hull = Math.max(this.hull - j, 0);
    int k = (damageFactors[(i++)] * power * factor >> 8) / 100;
    // Crew can reach 0 here, below the minimum enforced by addCrew.
    this.crew = Math.max(this.crew - k, 0);
    int m = damageFactors[(i++)] * power * factor / 100;
    // hullUnits never drops below minHullUnits.
    this.hullUnits = Math.max(this.hullUnits - m, minHullUnits());
    int n = (damageFactors[i] * power * factor >> 8) / 100;
    this.speed = Math.max(this.speed - n, 0);
  }

  private String shipTypeName()
  {
    return shipTypeNames[this.shipType];
  }

  public final String shortTypeName()
  {
    return shipTypeShortNames[this.shipType];
  }

  public final int spriteOffset()
  {
    return shipSpriteOffsets[this.shipType];
  }

  public final void fillRandomCargo()
  {
    // Total value scales with cargo capacity; each good gets the same value share, so cheap goods
    // get more units. Capacity 25 and a roll of 50 give 1251, which is 3 units of the good priced
    // 10 and 0 of the good priced 75.
    int i = 1 + Engine.random(30, 80) * shipTypeStats[this.shipType][1];
    int j = 7;
    while (--j >= 0)
      this.cargo[j] = (i * 264 / (cargoBasePrices[j] * 10000));
  }

  private void writeShip(DataOutputStream out)
    throws IOException
  {
    // Order must match readShip. Cargo and upgrades are written from the last index down, and
    // readShip reads them back in the same order.
    out.writeInt(this.posX);
    out.writeInt(this.posY);
    out.writeInt(this.hullUnits);
    out.writeInt(this.heading);
    out.writeInt(this.shipType);
    out.writeInt(this.hull);
    out.writeInt(this.crew);
    out.writeInt(this.speed);
    int i = this.cargo.length;
    while (--i >= 0)
      out.writeInt(this.cargo[i]);
    out.writeInt(this.nation);
    i = this.upgrades.length;
    while (--i >= 0)
      out.writeBoolean(this.upgrades[i]);
  }

  private void readShip(DataInputStream in)
    throws IOException
  {
    // The cargo and upgrades arrays must already exist, since only their contents are read.
    this.posX = in.readInt();
    this.posY = in.readInt();
    this.hullUnits = in.readInt();
    this.heading = in.readInt();
    this.shipType = in.readInt();
    this.hull = in.readInt();
    this.crew = in.readInt();
    this.speed = in.readInt();
    int i = this.cargo.length;
    while (--i >= 0)
      this.cargo[i] = in.readInt();
    this.nation = in.readInt();
    i = this.upgrades.length;
    while (--i >= 0)
      this.upgrades[i] = in.readBoolean();
  }

  /**
   * Field order must match the port resource. scarcityGood 7 lies outside the seven goods and
   * means no scarcity. The market arrays stay zero until refreshPorts runs in loadPorts.
   */
  private void readPort(DataInputStream in, int portIndex)
    throws IOException
  {
    this.posX = in.readInt();
    this.posY = in.readInt();
    this.homeX = in.readInt();
    this.homeY = in.readInt();
    this.name = in.readUTF();
    this.portSize = in.readByte();
    this.seaArea = in.readByte();
    this.specialGood = in.readByte();
    this.specialPrice = in.readShort();
    this.portNation = in.readByte();
    this.known = (in.readByte() == 1);
    this.shipyardUpgrade = in.readByte();
    this.index = portIndex;
    this.cargoPriceLow = new int[7];
    this.cargoPriceHigh = new int[7];
    this.cargoQuantity = new int[7];
    this.scarcityGood = 7;
  }

  private boolean isNear(int x, int y)
  {
    // Within 768 map units (three tiles) of the port's drawn point, since 768² is 589824.
    long l1 = this.posX - x;
    long l2 = this.posY - y;
    if (l1 * l1 + l2 * l2 < 589824L)
      return true;
    return false;
  }

  // Weekly refresh of prices, stock, ships for sale, recruits, gossip and the offered mission.
  private void updateMarket()
  {
    int i = 0;
    int j = 7;
    while (--j >= 0)
    {
      // The price centre is the base ±25%. specialPrice replaces it for the port's specialGood, and
      // scarcityPrice replaces it while a scarcity runs.
      int k = cargoBasePrices[j] + cargoBasePrices[j] * Engine.random(-25, 25) / 100;
      if (j == this.specialGood)
        k = this.specialPrice;
      else if (j == this.scarcityGood)
        k = this.scarcityPrice;
      // Half the spread is 2.5–12.5% of the centre. Base 48 with a +10 roll is 52; a spread roll
      // of 20 gives 5, so the prices are 47 and 57.
      int m = Engine.random(5, 25) * k / 200;
      this.cargoPriceLow[j] = (k - m);
      // The sum of the low prices feeds the stock formula below.
      i += this.cargoPriceLow[j];
      this.cargoPriceHigh[j] = (k + m);
    }
    j = 7;
    while (--j >= 0)
      this.cargoQuantity[j] = (cargoCapacities[this.portSize] * Engine.random(40, 80) * i / (this.cargoPriceLow[j] * 10000));
    int[] types;
    (types = new int[saleShipTypes.length])[0] = saleShipTypes[0];
    int n = 1;
    for (int i1 = 1; i1 <= this.portSize; i1++)
      if (Engine.randomPercent() < 70)
        types[(n++)] = saleShipTypes[i1];
    this.shipTypesForSale = new int[n];
    System.arraycopy(types, 0, this.shipTypesForSale, 0, n);
    // Seaarea 1 draws from recruitRanges 2 and 3, i.e. between 2 and 10 sailors.
    this.recruitCount = Engine.random(recruitRanges[(2 * this.seaArea)], recruitRanges[(1 + 2 * this.seaArea)]);
    // gossipType 0 prepares price news, 1 standing news and 2 a random tip, weighted 30/20/50.
    this.gossipType = Engine.weightedRandom(gossipWeights);
    if (this.gossipType == 0)
    {
      this.gossipSubject = randomOtherPort(this.index);
      this.gossipDetail = randomGoodAt(this.gossipSubject);
      this.gossipPrice = (cargoBasePrices[this.gossipDetail] + cargoBasePrices[this.gossipDetail] * Engine.random(-25, 25) / 100);
    }
    else if (this.gossipType == 1)
    {
      this.gossipSubject = Engine.random(0, 4);
      this.gossipDetail = Engine.bracketIndex(standingNewsBrackets, nationStandings[this.gossipSubject]);
    }
    // A scarcity lasts six weekly refreshes and then the good returns to a normal price.
    if ((this.scarcityTimer > 0) && (--this.scarcityTimer == 0))
      this.scarcityGood = 7;
    // Mission types 0..2 are always possible; type 3 needs the earnings threshold from
    // missionEarningsReq.
    int i2 = 1;
    int i3 = 4;
    // Searching down from type 3, the first met requirement sets the count: 4 types once earnings
    // reach 40, otherwise 3.
    while (--i3 >= 0)
    {
      if (totalEarnings >= missionEarningsReq[i3])
      {
        i2 = 1 + i3;
        break;
      }
    }
    this.missionType = Engine.random(0, i2);
    // Starts at the type's lowest tier and takes the highest tier in its range whose threshold the
    // earnings meet. For type 3 with 120 earnings, tier 4 needs 200 and tier 3 needs 100, so the
    // level is 3.
    this.skillLevel = skillTiers[(this.missionType << 1)];
    int i4 = 1 + skillTiers[((this.missionType << 1) + 1)];
    while (--i4 >= skillTiers[(this.missionType << 1)])
    {
      if (totalEarnings < skillThresholds[i4])
        continue;
      this.skillLevel = i4;
      break;
    }
    this.missionReward = Engine.random(missionRewardRanges[(this.missionType << 1)], missionRewardRanges[((this.missionType << 1) + 1)]);
    this.missionPort = randomOtherPort(this.index);
    // Deadline is 180% of the sailing days, at least 3: 5 days gives 9, 1 day gives 3.
    this.missionDays = Math.max(180 * daysBetween(this.index, this.missionPort) / 100, 3);
  }

  private String missionOfferText()
  {
    // %4 is half the reward, the amount failMission takes.
    return Engine.format(missionTexts[this.missionType], new String[] { portName(this.missionPort), Integer.toString(this.missionDays), Integer.toString(this.missionReward), Integer.toString(this.missionReward / 2) });
  }

  private String gossipText()
  {
    if (this.gossipType == 0)
      return Engine.format(priceNewsTexts[(2 * this.gossipDetail + (this.gossipPrice < cargoBasePrices[this.gossipDetail] ? 0 : 1))], portName(this.gossipSubject));
    if (this.gossipType == 1)
      return Engine.format(standingNewsTexts[this.gossipDetail], nationNames[this.gossipSubject]);
    return randomTip();
  }

  /**
   * Hearing price news starts the scarcity at the other port. Setting gossipType to 2 turns later
   * gossip into a random tip.
   */
  private void applyGossip()
  {
    if (this.gossipType == 0)
      setScarcity(this.gossipSubject, this.gossipDetail, this.gossipPrice);
    this.gossipType = 2;
  }

  private void setKnown()
  {
    this.known = true;
  }

  private int capacity()
  {
    return cargoCapacities[this.portSize];
  }

  private boolean isVisible()
  {
    // Drawn when within 8 tiles horizontally and 9 vertically of the view centre, a little beyond
    // the visible 176 by 186 pixels.
    if ((Math.abs(viewX - this.posX) <= 2048) && (Math.abs(viewY - this.posY) <= 2304))
      return true;
    return false;
  }

  private void drawPort(Graphics g)
  {
    int m;
    int i = Engine.spriteWidth(m = Engine.sprite(20)) / 2;
    int n = toPixelX(this.posX);
    int i1 = toPixelY(this.posY) - Engine.spriteHeight(m) / 2;
    // Frame portSize / 2 of sprite 20, centred on the port's pixel position.
    Engine.drawSprite(m, g, this.portSize / 2, n - i, i1);
    // Unknown ports show a placeholder name and no nation icon. The name is drawn twice, a dark
    // copy offset by one pixel as a shadow under the light copy.
    String str = this.known ? this.name : "???";
    int k = Engine.font(22);
    if (this.known)
    {
      int j;
      int i2 = Engine.imageHeight(j = Engine.image(7));
      Engine.drawRegion(j, g, i2 * (19 + this.portNation), 0, i2, i2, n - (Engine.stringWidth(k, new StringBuffer().append(str).append(" ").toString()) + i2 / 2) / 2, i1 - i2, 20);
      n += i2;
    }
    g.setColor(0);
    Engine.drawString(k, g, str, n, i1, 33);
    g.setColor(65399);
    Engine.drawString(k, g, str, n - 1, i1 - 1, 33);
  }

  private int takeRecruits(int wanted)
  {
    // Gives at most the tavern's count and removes that many from it.
    int i = Math.min(wanted, this.recruitCount);
    this.recruitCount -= i;
    return i;
  }

  private int randomOtherGood()
  {
    // Any good except the port's special good.
    return Engine.randomOther(this.specialGood, 0, 7);
  }

  private void startScarcity(int good, int price)
  {
    this.scarcityGood = good;
    this.scarcityPrice = price;
    // A scarcity lasts six weekly refreshes, counted down in updateMarket.
    this.scarcityTimer = 6;
  }

  private void writePort(DataOutputStream out)
    throws IOException
  {
    // Order must match readPortState. The ship list is preceded by its length because the list
    // size varies.
    int i = 7;
    while (--i >= 0)
    {
      out.writeInt(this.cargoPriceLow[i]);
      out.writeInt(this.cargoPriceHigh[i]);
      out.writeInt(this.cargoQuantity[i]);
    }
    out.writeInt(this.shipTypesForSale.length);
    i = this.shipTypesForSale.length;
    while (--i >= 0)
      out.writeInt(this.shipTypesForSale[i]);
    out.writeInt(this.recruitCount);
    out.writeInt(this.scarcityGood);
    out.writeInt(this.scarcityPrice);
    out.writeInt(this.scarcityTimer);
    out.writeInt(this.gossipType);
    out.writeInt(this.gossipSubject);
    out.writeInt(this.gossipDetail);
    out.writeInt(this.gossipPrice);
    out.writeInt(this.missionType);
    out.writeInt(this.skillLevel);
    out.writeInt(this.missionReward);
    out.writeInt(this.missionPort);
    out.writeInt(this.missionDays);
  }

  private void readPortState(DataInputStream in)
    throws IOException
  {
    int i = 7;
    while (--i >= 0)
    {
      this.cargoPriceLow[i] = in.readInt();
      this.cargoPriceHigh[i] = in.readInt();
      this.cargoQuantity[i] = in.readInt();
    }
    // The ship list is rebuilt with the saved length; the other arrays already exist from
    // readPort.
    this.shipTypesForSale = new int[in.readInt()];
    i = this.shipTypesForSale.length;
    while (--i >= 0)
      this.shipTypesForSale[i] = in.readInt();
    this.recruitCount = in.readInt();
    this.scarcityGood = in.readInt();
    this.scarcityPrice = in.readInt();
    this.scarcityTimer = in.readInt();
    this.gossipType = in.readInt();
    this.gossipSubject = in.readInt();
    this.gossipDetail = in.readInt();
    this.gossipPrice = in.readInt();
    this.missionType = in.readInt();
    this.skillLevel = in.readInt();
    this.missionReward = in.readInt();
    this.missionPort = in.readInt();
    this.missionDays = in.readInt();
  }
}
