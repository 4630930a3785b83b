/*
 * Tests that start a headless MicroEmulator host running the AgeOfDragons MIDlet, wait for its
 * GameScreen to become current, and then drive it with key events while reading and writing its
 * private fields through reflection. Results are checked through field values and by painting the
 * screen into an off-screen Image and sampling pixel colours. One GameScreen and its game thread
 * are shared by every test, and backToMenu resets only gameState and cur, so other field changes
 * carry over from test to test. Because the game loop runs on its own thread, checks poll through
 * waitFor rather than asserting at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//the tests drive the game that the MIDlet shows, and check the rules it rests on
public class GameScreenTest
{
  /**
   * colours compared against the low 24 bits of painted pixels: RED marks a highlight, GREEN marks
   * text, health bars and the radar frame, TITLE the title and SALAMANDER the ground unit icon
   */
  private static final int RED = 0xff0000, GREEN = 0x00ff00, TITLE = 0xb49600, SALAMANDER = 0xff8c00;
  /**
   * set once in startHost and used by every test and helper
   */
  private static GameScreen game;

  @BeforeClass
  public static void startHost() throws Exception
  {
    //the host loads the MIDlet, which makes its GameScreen current
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "AgeOfDragons"});
    waitFor("MIDlet shows GameScreen", () ->
    {
      // no MIDlet may be current yet while the host starts, hence the null check
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      return m != null && Display.getDisplay(m).getCurrent() instanceof GameScreen;
    });
    game = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    //the two splashes play before the menu
    waitFor("first splash", () -> shows(game.getWidth() / 2, game.getHeight() / 2, 0x000080));
    waitFor("second splash", () -> shows(game.getWidth() / 2, game.getHeight() / 2, 0x3c0050));
  }

  /**
   * runs before each test
   */
  @Before
  public void backToMenu() throws Exception
  {
    //the splash and the sliding title end at titleY 12, then the menu is drawn
    waitFor("title in place", () -> getInt("titleY") <= 12);
    set("gameState", 0);
    set("cur", 0);
    // gives the game thread time to act on the reset state before the test sends keys
    Thread.sleep(100);
  }

  @Test
  public void startShowsSplashTitleAndMenuThatWraps() throws Exception
  {
    // x offset -24 samples the highlight bar of a menu entry, whose rows are 12 pixels apart:
    // entry 0 at y 65, entry 1 at 77, entry 2 at 89
    waitFor("title and START GAME highlighted", () -> shows(game.getWidth() / 2, 30, TITLE) && shows(game.getWidth() / 2 - 24, 65, RED));
    press(Canvas.DOWN);
    assertEquals(1, getInt("cur"));
    waitFor("highlight on VIEW CONTROLS", () -> shows(game.getWidth() / 2 - 24, 77, RED));
    // three entries wrap both ways: from 1, two DOWNs give 2 then 0, and UP from 0 gives 2
    press(Canvas.DOWN);
    press(Canvas.DOWN);
    assertEquals(0, getInt("cur"));
    press(Canvas.UP);
    assertEquals(2, getInt("cur"));
    //hidden by another screen (a call) the loop stops, shown again just one loop runs
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    display.setCurrent(new Form("call"));
    // gameLoops counts threads currently inside GameScreen.run
    waitFor("no loop while hidden", () -> gameLoops() == 0);
    display.setCurrent(game);
    waitFor("menu drawn again", () -> gameLoops() == 1 && shows(game.getWidth() / 2 - 24, 89, RED));
    // the pause checks that showing the screen again did not start a second loop thread
    Thread.sleep(200);
    assertEquals(1, gameLoops());
  }

  @Test
  public void controlsAndInfoScreensGoBackOnFire() throws Exception
  {
    press(Canvas.DOWN);
    // FIRE on entry 1 opens the controls (state 5); cur stays 1 after FIRE returns to the menu, so
    // the next DOWN reaches entry 2, the info screen (state 6)
    press(Canvas.FIRE);
    assertEquals(5, getInt("gameState"));
    waitFor("controls text", () -> countColour(0, 0, 60, 10, GREEN) > 0);
    press(Canvas.FIRE);
    assertEquals(0, getInt("gameState"));
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertEquals(6, getInt("gameState"));
    press(Canvas.FIRE);
    assertEquals(0, getInt("gameState"));
    waitFor("menu again", () -> shows(game.getWidth() / 2, 30, TITLE));
  }

  @Test
  public void missionListAndBriefingStartMissionOne() throws Exception
  {
    press(Canvas.FIRE);
    assertEquals(1, getInt("gameState"));
    //only mission 1 is unlocked, so DOWN wraps onto it
    press(Canvas.DOWN);
    assertEquals(0, getInt("mcur"));
    // the highlight sits at 1,25, and the strip below it has no green
    waitFor("mission 1 highlighted", () -> shows(1, 25, RED) && countColour(0, 36, 100, 12, GREEN) == 0);
    press(Canvas.FIRE);
    assertEquals(2, getInt("gameState"));
    assertEquals(1, getInt("mission"));
    press(Canvas.FIRE);
    // a few loops have to run before the mission's starting values are read
    waitFor("mission running", () -> getInt("loopcounter") > 2);
    assertEquals(1000, getInt("pLairHP"));
    assertEquals(2, getInt("numgdragons"));
    assertEquals(3, getInt("numrdragons"));
    assertEquals(0, getInt("eLairHP"));
    assertEquals(100, ints("pHP")[1]);
    assertEquals(100, ints("eHP")[2]);
  }

  @Test
  public void pointerMovesThenFieldScrollsAtEdge() throws Exception
  {
    startMission();
    // the lair's screen position is its world x minus the scroll; it is compared again after
    // scrolling, to show that only the view moved
    int lairOnField = getInt("pLairX") - getInt("bgX");
    // the pointer runs to its right limit, width - 8, before the field starts to scroll
    hold(Canvas.RIGHT, () -> getInt("bgX") <= -40);
    assertEquals(game.getWidth() - 8, getInt("curX"));
    assertEquals(lairOnField, getInt("pLairX") - getInt("bgX"));
    // moving left, the pointer reaches 0 while the field keeps its scroll
    hold(Canvas.LEFT, () -> getInt("curX") == 0);
    assertTrue(getInt("bgX") <= -40);
    //the radar's view frame follows the scrolled view
    int frameX = 32 * -getInt("bgX") / 400;
    waitFor("radar view frame", () -> shows(frameX, 10, GREEN));
  }

  @Test
  public void fireSelectsAndSendsDragonsOneAndThreeDeselectAndSelectAll() throws Exception
  {
    startMission();
    clearField();
    // forest 0 and the lair are set apart from the pointer, so dragon 0 neither gathers nor drops
    // during the test
    setField(360, 0, 300, 20);
    int x = getInt("curX"), y = getInt("curY");
    // dragon 0 stands under the pointer, so FIRE selects it
    place("p", 0, x, y);
    press(Canvas.FIRE);
    waitFor("dragon 0 selected", () -> bools("pChosen")[0]);
    assertFalse(bools("pChosen")[1]);
    // the bar is drawn 5 pixels above the dragon and 4 pixels in from its left edge
    waitFor("health bar over dragon", () -> shows(x + 4, y - 5, GREEN));
    // with a dragon selected, FIRE at a point at least 40 pixels lower sends it there
    hold(Canvas.DOWN, () -> getInt("curY") >= y + 40);
    press(Canvas.FIRE);
    waitFor("dragon sent to the pointer", () -> ints("pYDest")[0] == getInt("curY"));
    // number keys go straight to keyPressed, since they are not game actions
    game.keyPressed(Canvas.KEY_NUM1);
    waitFor("all deselected", () -> !bools("pChosen")[0]);
    game.keyPressed(Canvas.KEY_NUM3);
    waitFor("all selected", () -> bools("pChosen")[0] && bools("pChosen")[1]);
  }

  @Test
  public void dragonGathersFiftyAndDropsItAtTheHealingLair() throws Exception
  {
    startMission();
    clearField();
    // dragon 1 is removed, so only dragon 0 gathers
    ints("pHP")[1] = 0;
    setField(40, 40, 40, 120);
    set("pLairHP", 400);
    // dragon 0 starts on forest 0, 80 pixels above the lair
    place("p", 0, 48, 48);
    waitFor("50 resources at the lair", () -> getInt("resource") == 50);
    // the forest loses exactly the 50 that were gathered, and the drop raises the damaged lair
    // above 400
    assertEquals(9950, ints("rHP")[0]);
    assertTrue(getInt("pLairHP") > 400);
  }

  @Test
  public void sevenShowsAUnitAndNineTrainsOrCancels() throws Exception
  {
    startMission();
    clearField();
    //no dragon gathers meanwhile
    ints("pHP")[0] = ints("pHP")[1] = 0;
    set("resource", 200);
    game.keyPressed(Canvas.KEY_NUM7);
    // 7 shows unit 1, the ground unit
    assertEquals(1, getInt("unitShown"));
    waitFor("ground unit icon", () -> shows(40, 20, SALAMANDER));
    // the first 9 starts training with a counter above 90, the second cancels it back to 0, and
    // the third starts it again
    game.keyPressed(Canvas.KEY_NUM9);
    assertTrue(getInt("training") > 90);
    game.keyPressed(Canvas.KEY_NUM9);
    assertEquals(0, getInt("training"));
    game.keyPressed(Canvas.KEY_NUM9);
    // the radar dish rises to frame 8 while training runs and sinks back to 0 afterwards
    waitFor("radar dish raised", () -> getInt("radFrame") == 8);
    waitFor("unit trained", () -> getInt("ptrained") == 3);
    // one more ground dragon, 2 to 3, costing 100 of the 200 resources
    assertEquals(3, getInt("numgdragons"));
    assertEquals(100, getInt("resource"));
    waitFor("radar dish lowered", () -> getInt("radFrame") == 0);
  }

  @Test
  public void unitsInRangeShootAndDestroyEachOther() throws Exception
  {
    startMission();
    clearField();
    setField(300, 300, 300, 20);
    ints("pHP")[1] = 0;
    // the two units stand 30 pixels apart on one row
    place("p", 0, 100, 100);
    ints("eHP")[0] = 100;
    place("e", 0, 130, 100);
    waitFor("player dragon hit", () -> ints("pHP")[0] < 100);
    //the hit enemy would walk off, so it is held in range until it is destroyed
    ints("eHP")[0] = 5;
    waitFor("enemy destroyed", () ->
    {
      // the enemy is placed again on each poll; destroying it drops the red dragons from 3 to 2
      place("e", 0, 130, 100);
      return getInt("numrdragons") == 2;
    });
    assertEquals(0, ints("eHP")[0]);
  }

  @Test
  public void winningMissionOneShowsAftermathThenDemoEnd() throws Exception
  {
    startMission();
    set("resource", 1000);
    // 1000 resources wins mission 1 and opens the aftermath (state 4)
    waitFor("aftermath", () -> getInt("gameState") == 4);
    waitFor("aftermath text", () -> countColour(0, 0, game.getWidth(), 48, GREEN) > 0);
    // FIRE leads to the demo end (state 7); the mission stays 1 and the saved level count stays 1
    press(Canvas.FIRE);
    //demo: no mission 2, nothing saved
    assertEquals(7, getInt("gameState"));
    assertEquals(1, getInt("mission"));
    assertEquals(1, savedLevels());
    press(Canvas.FIRE);
    assertEquals(0, getInt("gameState"));
  }

  @Test
  public void losingLairAndDragonsEndsInGameOver() throws Exception
  {
    startMission();
    // no dragons and no lair left: the aftermath comes first, then FIRE shows game over (state 8)
    // and a second FIRE returns to the menu
    ints("pHP")[0] = 0;
    ints("pHP")[1] = 0;
    set("numgdragons", 0);
    set("pLairHP", 0);
    waitFor("aftermath", () -> getInt("gameState") == 4);
    press(Canvas.FIRE);
    assertEquals(8, getInt("gameState"));
    press(Canvas.FIRE);
    assertEquals(0, getInt("gameState"));
  }

  @Test
  public void collisionRangeAndDistance()
  {
    // rectangles are x, y, w, h: at x 15 the second rectangle overlaps the first one, which spans
    // 0 to 16, while at x 16 it only touches its edge and does not count
    assertTrue(game.collision(0, 0, 16, 16, 15, 15, 8, 8));
    assertFalse(game.collision(0, 0, 16, 16, 16, 0, 8, 8));
    // the tall rectangle ends at x 20, just where the other one begins
    assertFalse(game.collision(20, 20, 8, 8, 0, 0, 20, 40));
    // the expected 7 equals |10-6| + |2-5|, and swapping the points gives the same
    assertEquals(7, game.getRange(10, 2, 6, 5));
    assertEquals(7, game.getRange(6, 5, 10, 2));
    assertEquals(4, game.getDistance(6, 10));
    assertEquals(4, game.getDistance(10, 6));
  }

  @Test
  public void nearestForestSkipsAnExhaustedOne() throws Exception
  {
    //at the menu the game loop leaves the field alone
    game.initGame();
    // three forests at (10,20), (110,120) and (210,220), in order of distance from the origin
    int rX[] = ints("rX"), rY[] = ints("rY"), rHP[] = ints("rHP");
    for (int i = 0; i < 3; i++)
    {
      rX[i] = 10 + 100 * i;
      rY[i] = 20 + 100 * i;
    }
    assertEquals(10, game.nearestResourceX(0, 0));
    assertEquals(20, game.nearestResourceY(0, 0));
    // a forest with 0 HP is skipped, so the next nearest one is returned
    rHP[0] = 0;
    assertEquals(110, game.nearestResourceX(0, 0));
    assertEquals(120, game.nearestResourceY(0, 0));
    rHP[1] = 0;
    assertEquals(210, game.nearestResourceX(0, 0));
    assertEquals(220, game.nearestResourceY(0, 0));
  }

  @Test
  public void loadGameWritesLevelOneThenReadsItBack() throws Exception
  {
    //the first start wrote numlevels 1
    assertEquals(1, savedLevels());
    set("numlevels", 0);
    // with the record already present, LoadGame reads 1 back without adding a second record
    game.LoadGame();
    assertEquals(1, getInt("numlevels"));
    RecordStore rs = RecordStore.openRecordStore("numlevels", false);
    assertEquals(1, rs.getNumRecords());
    rs.closeRecordStore();
  }

  //helpers
  private static void startMission() throws Exception
  {
    // menu to mission list, then mission list to briefing
    press(Canvas.FIRE);
    press(Canvas.FIRE);
    set("loopcounter", 0);
    press(Canvas.FIRE);
    waitFor("mission running", () -> getInt("gameState") == 3 && getInt("loopcounter") > 2);
  }

  //the enemy's units leave the field
  private static void clearField() throws Exception
  {
    // only their HP is zeroed; their positions stay as they were
    int eHP[] = ints("eHP");
    for (int i = 0; i < eHP.length; i++)
    {
      eHP[i] = 0;
    }
  }

  //forest 0 at x,y, the other forests far away, the lair at lx,ly
  private static void setField(int x, int y, int lx, int ly) throws Exception
  {
    int rX[] = ints("rX"), rY[] = ints("rY");
    for (int i = 0; i < rX.length; i++)
    {
      // the other forests are set at 360,360
      rX[i] = i == 0 ? x : 360;
      rY[i] = i == 0 ? y : 360;
    }
    set("pLairX", lx);
    set("pLairY", ly);
  }

  //a unit ("p" or "e") standing still at x,y
  private static void place(String side, int i, int x, int y) throws Exception
  {
    // the side prefix builds the field names, e.g. "pX" and "pXDest"; a destination equal to the
    // position keeps the unit still
    ints(side + "XDest")[i] = ints(side + "X")[i] = x;
    ints(side + "YDest")[i] = ints(side + "Y")[i] = y;
  }

  private static int savedLevels() throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore("numlevels", false);
    // record 1 holds the level count as a big-endian int in DataInputStream format
    int n = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
    rs.closeRecordStore();
    return n;
  }

  private static void press(int gameAction) throws Exception
  {
    // a game action is turned into this device's key code; the release follows at once, so the key
    // is not left held
    game.keyPressed(game.getKeyCode(gameAction));
    game.keyReleased(game.getKeyCode(gameAction));
    Thread.sleep(50);
  }

  private static void hold(int gameAction, Callable<Boolean> until) throws Exception
  {
    game.keyPressed(game.getKeyCode(gameAction));
    try
    {
      waitFor("pointer moved", until);
    }
    finally
    {
      // released in finally, so a timeout does not leave the key held for the next test
      game.keyReleased(game.getKeyCode(gameAction));
    }
    Thread.sleep(100);
  }

  //threads now inside the game loop, GameScreen.run
  private static long gameLoops()
  {
    // a thread counts when any frame of its stack is GameScreen.run; the count is 0 while the loop
    // is stopped
    return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(e -> e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))).count();
  }

  //the pixel at x,y of what the game paints has this colour
  private static boolean shows(int x, int y, int colour)
  {
    return countColour(x, y, 1, 1, colour) == 1;
  }

  private static int countColour(int x, int y, int w, int h, int colour)
  {
    // the screen is painted into a fresh image on the test thread, so the sample does not depend
    // on what the device shows
    Image im = Image.createImage(game.getWidth(), game.getHeight());
    game.paint(im.getGraphics());
    int rgb[] = new int[w * h];
    im.getRGB(rgb, 0, w, x, y, w, h);
    int n = 0;
    for (int i = 0; i < rgb.length; i++)
    {
      // the mask drops the alpha byte before the comparison
      if ((rgb[i] & 0xffffff) == colour)
      {
        n++;
      }
    }
    return n;
  }

  private static void waitFor(String what, Callable<Boolean> done) throws Exception
  {
    // each wait gives up after 20 seconds, and the assertion fails with its description
    long end = System.currentTimeMillis() + 20000;
    while (!done.call())
    {
      assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  private static Field field(String name) throws Exception
  {
    // getDeclaredField finds only fields declared in GameScreen itself, not inherited ones
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Object get(String name) throws Exception
  {
    return field(name).get(game);
  }

  private static int getInt(String name) throws Exception
  {
    // the field must hold an int; the cast throws for any other type
    return (Integer) get(name);
  }

  private static int[] ints(String name) throws Exception
  {
    return (int[]) get(name);
  }

  private static boolean[] bools(String name) throws Exception
  {
    return (boolean[]) get(name);
  }

  private static void set(String name, int value) throws Exception
  {
    // setInt writes the value into a private int field of the shared game
    field(name).setInt(game, value);
  }
}
