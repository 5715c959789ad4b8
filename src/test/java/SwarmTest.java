/*
 * Plays the Swarm MIDlet inside MicroEmulator's headless host and checks each job by reading and
 * writing the game's private fields through reflection. startHost launches the host once, waits
 * for the title screen and swaps the game's rand for a Dice, whose no-argument nextInt calls the
 * helpers count as frames. The tests share the static MIDlet, display and dice, so each relies on
 * the screen the one before left. Keys and commands go through the display's event thread and wait
 * until handled. Game states that play reaches only by chance are forced by writing fields and
 * then polling with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Swarm's jobs, played through MicroEmulator's headless host. One host runs the
 * whole class, so the tests run in name order: the first start comes first and
 * Exit, which ends the MIDlet, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwarmTest {

  /** Stands in for the game's Random: counts the loop's frames and picks which alien flies. */
  static class Dice extends Random {
    /**
     * Written by whichever thread calls nextInt and polled by the test thread; volatile lets each
     * poll see the latest count.
     */
    volatile int frames;
    /**
     * Any value of zero or more is returned from every nextInt call; a negative value hands the
     * draw to the real generator.
     */
    volatile int fly = CALM;
    /**
     * Only the no-argument nextInt is overridden, so only draws made through it are counted or
     * steered; with fly at 6 every call returns 6.
     */
    public int nextInt() { frames++; return fly < 0 ? super.nextInt() : fly; }
  }

  /**
   * RANDOM is negative, so nextInt falls through to super.nextInt.
   */
  static final int CALM = 16, RANDOM = -1; // 16: no alien's index, so none flies

  /**
   * The MIDlet the host created; every get and set reflects on this instance.
   */
  static MIDlet m;
  /**
   * Used to read the current screen and to deliver keys and commands.
   */
  static DisplayAccess da;
  static Dice dice = new Dice();

  /**
   * rand is replaced only after the title screen appears, so any draws before that come from the
   * game's own generator.
   */
  @BeforeClass
  public static void startHost() throws Exception {
    // The two polls after this call wait for the MIDlet and its title screen, so this call is not
    // relied on to finish starting the game.
    Headless.main(new String[] {"Swarm"});
    waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
    m = MIDletBridge.getCurrentMIDlet();
    da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    waitFor("the title screen", () -> da.getCurrent() == get("titlescreen"));
    set("rand", dice);
  }

  @Test
  public void job1_startShowsTitleAndFillsHighScores() throws Exception {
    assertSame(get("titlescreen"), da.getCurrent());
    assertEquals(Arrays.asList("Play", "Exit"), labels());
    // Compared both with the field and with records 1 to 5 of the store, in that order.
    int[] first = {5000, 4000, 3000, 2000, 1000};
    assertArrayEquals(first, (int[]) get("highscore"));
    assertArrayEquals(first, stored());
  }

  @Test
  public void job2_fireShowsInstructionsAndFireGoesBack() throws Exception {
    press(Canvas.FIRE);
    waitFor("the instructions", () -> da.getCurrent() == get("scorescreen"));
    assertEquals(Arrays.asList("Play", "Exit"), labels());
    press(Canvas.FIRE);
    waitFor("the title", () -> da.getCurrent() == get("titlescreen"));
  }

  @Test
  public void job3_playRunsThePackTurningAtWallsAndFlyersReturn() throws Exception {
    // Real draws let aliens leave the pack on their own, which this test needs.
    newGame(RANDOM);
    assertTrue(labels().contains("Quit"));
    assertEquals("000000", get("scorestr"));
    assertEquals(3, get("lives"));
    int[] x = (int[]) get("x"), packX = (int[]) get("packX");
    boolean[] flying = (boolean[]) get("flying");
    waitFor("the pack to turn at the right wall", () -> get("packdx") == get("alien_dx_left"));
    int right = 0;
    // Flyers are skipped because they are away from the formation.
    for (int i = 0; i < 16; i++) if (!flying[i]) right = Math.max(right, x[i]);
    // The rightmost alien plus a 5-pixel margin must still fit inside WIDTH.
    assertTrue(right + 5 <= (Integer) get("WIDTH"));
    // A one-element array so the lambda below can record the flyer's index.
    int[] flyer = {-1};
    waitFor("an alien to fly", () -> {
      for (int i = 0; i < 16; i++) if (flying[i]) flyer[0] = i;
      return flyer[0] >= 0;
    });
    int f = flyer[0];
    waitFor("the flyer back in the pack", () -> !flying[f]);
    // A returning flyer must land within 2 pixels of its slot in packX.
    assertTrue(Math.abs(x[f] - packX[f]) <= 2);
    waitFor("the pack to turn at the left wall", () -> get("packdx") == get("alien_dx_right"));
    // Starting from right lets Math.min find the leftmost alien still in the pack.
    int left = right;
    for (int i = 0; i < 16; i++) if (!flying[i]) left = Math.min(left, x[i]);
    assertTrue(left - 5 >= 0);
  }

  @Test
  public void job4_controlsStopAtEdgesAndFireOneLaser() throws Exception {
    // CALM keeps every alien in the pack, so no flyer meets the player or the laser.
    newGame(CALM);
    int w = (Integer) get("WIDTH"), half = (Integer) get("pedgeH");
    // Held for half the screen width in frames, after which px must rest at pedgeH + 1.
    hold(Canvas.LEFT, w / 2);
    assertEquals(half + 1, get("px"));

    press(Canvas.FIRE); // the pack has marched off to the right: nothing in the laser's way
    waitFor("a laser", () -> (Boolean) get("laser"));
    int laserx = (Integer) get("laserx");
    assertEquals(get("px"), laserx);
    // Moving right changes px, so a second laser would start at a new x; an unchanged laserx shows
    // the second FIRE made none.
    hold(Canvas.RIGHT, 3);
    press(Canvas.FIRE);
    frames(2);
    assertEquals(laserx, get("laserx"));
    waitFor("the laser gone", () -> !(Boolean) get("laser"));
    int top = (Integer) get("lasery");
    // The laser must vanish after passing the top, no further than 6 pixels above it.
    assertTrue("laser gone at " + top, top < 0 && top >= -6);

    hold(Canvas.RIGHT, w / 2);
    assertEquals(w - half - 1, get("px"));
  }

  @Test
  public void job5_laserKills50InThePackAnd200FlyingNoneWhileDead() throws Exception {
    newGame(CALM);
    boolean[] dead = (boolean[]) get("dead");
    shoot(5);
    waitFor("the kill", () -> dead[5]);
    assertEquals(50, get("score"));
    assertEquals("000050", get("scorestr"));
    // Every draw now returns 6, so alien 6 leaves the pack; CALM is restored right after, so no
    // other alien follows.
    dice.fly = 6;
    waitFor("alien 6 to fly", () -> ((boolean[]) get("flying"))[6]);
    dice.fly = CALM;
    shoot(6);
    waitFor("the kill", () -> dead[6]);
    // 50 for the pack kill plus 200 for the flying kill gives 250.
    assertEquals(250, get("score"));

    set("playerdead", true);
    // With playerdead set, a laser placed on alien 1 must neither kill it nor score.
    shoot(1);
    frames(3);
    assertFalse(dead[1]);
    assertEquals(250, get("score"));
  }

  @Test
  public void job6_lastAlienCompletesTheWaveDownToTheFloor() throws Exception {
    newGame(CALM);
    // The score checked below is 50 for the last alien plus a 2000 wave bonus.
    clearWave();
    assertEquals("WAVE 1 COMPLETE", get("msg"));
    assertEquals(2, get("wave"));
    assertEquals(50 + 2000, get("score"));
    assertEquals(300, get("difficulty"));
    waitFor("the next wave", () -> !(Boolean) get("wavecomplete"));
    assertArrayEquals(new boolean[16], (boolean[]) get("dead"));
    assertEquals(0, get("killed"));

    set("difficulty", 100);
    // Clearing a wave with difficulty already at 100 must leave it at 100.
    clearWave();
    assertEquals(100, get("difficulty"));
  }

  @Test
  public void job7_flyerOnThePlayerCostsALifeAndPlayerReturnsAtCentre() throws Exception {
    newGame(CALM);
    set("px", 40);
    hitPlayer();
    assertEquals(2, get("lives"));
    waitFor("the player back", () -> !(Boolean) get("playerdead"));
    // The player left at x 40 must come back at CENTERW.
    assertEquals(get("CENTERW"), get("px"));
    assertFalse((Boolean) get("gameover"));
  }

  @Test
  public void job8_gameOverPutsTheScoreInTheTableAtItsRank() throws Exception {
    newGame(CALM);
    set("lives", 1);
    set("score", 3500);
    hitPlayer();
    waitFor("the table", () -> (Boolean) get("showscores"));
    assertEquals("GAME OVER", get("msg"));
    // rank is a zero-based index: 3500 goes in at index 2 and 1000 drops off the end.
    assertEquals(2, get("rank"));
    int[] table = {5000, 4000, 3500, 3000, 2000};
    assertArrayEquals(table, (int[]) get("highscore"));
    assertArrayEquals(table, stored());
    assertEquals(Arrays.asList("Again", "Quit"), labels());
  }

  @Test
  public void job9_againStartsFreshQuitStopsTheLoopExitEnds() throws Exception {
    newGame(CALM);
    // Read before the game ends, to show a score below the table leaves the store unchanged.
    int[] before = stored();
    set("lives", 1);
    set("score", 100);
    set("wave", 3);
    hitPlayer();
    waitFor("the table", () -> (Boolean) get("showscores"));
    assertEquals(-1, get("rank")); // below the table: not inserted
    assertArrayEquals(before, stored());
    Thread old = (Thread) get("th");
    choose("Again");
    waitFor("a fresh game", () -> !(Boolean) get("gameover"));
    assertEquals(3, get("lives"));
    assertEquals(0, get("score"));
    assertEquals(1, get("wave"));
    // Again must leave the earlier game thread finished before the new one runs.
    assertFalse(old.isAlive());
    Thread th = (Thread) get("th");
    // Two more frames show the new loop is running before it is quit.
    frames(2);

    choose("Quit");
    waitFor("the title", () -> da.getCurrent() == get("titlescreen"));
    assertNull(get("th"));
    assertFalse(th.isAlive());

    choose("Exit");
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != m);
  }

  // --- arranging moments that play reaches only by chance ---

  static void newGame(int fly) throws Exception {
    // Set before Play, so the new game's first frames already draw this value.
    dice.fly = fly;
    if (da.getCurrent() == get("mainscreen")) choose("Quit");
    waitFor("the title", () -> da.getCurrent() == get("titlescreen"));
    choose("Play");
    // th being set shows the game loop has started, not only the screen.
    waitFor("the game", () -> da.getCurrent() == get("mainscreen") && get("th") != null);
    // One frame, so the loop is running before the test starts arranging fields.
    frames(1);
  }

  /** Aims the laser at alien i, a little below it, so it meets it whichever way the loop moves first. */
  static void shoot(int i) throws Exception {
    set("laserx", ((int[]) get("x"))[i]);
    set("lasery", ((int[]) get("y"))[i] + 3);
    set("laser", true);
  }

  /** Kills all aliens but the first, then shoots it. */
  static void clearWave() throws Exception {
    // get returns the game's own array, so marking entries here changes the game directly.
    boolean[] dead = (boolean[]) get("dead");
    for (int i = 1; i < 16; i++) dead[i] = true;
    set("killed", 15);
    shoot(0);
    waitFor("the wave complete", () -> (Boolean) get("wavecomplete"));
  }

  /** Sends alien 3 flying and puts it on the player. */
  static void hitPlayer() throws Exception {
    // Alien 3 leaves the pack on the next draw; CALM is restored once it flies.
    dice.fly = 3;
    waitFor("alien 3 to fly", () -> ((boolean[]) get("flying"))[3]);
    dice.fly = CALM;
    // Read before alien 3 is moved onto the player, so the wait can look for exactly one life
    // lost.
    int lives = (Integer) get("lives");
    ((int[]) get("x"))[3] = (Integer) get("px");
    ((int[]) get("y"))[3] = (Integer) get("py");
    waitFor("the player hit", () -> (Integer) get("lives") == lives - 1);
    assertTrue((Boolean) get("playerdead"));
  }

  static int[] stored() throws Exception {
    // Opened with createIfNecessary false, so a missing store throws instead of coming back empty.
    RecordStore rs = RecordStore.openRecordStore("swarm", false);
    int[] table = new int[rs.getNumRecords()];
    // Record IDs start at 1, and each record holds a score as decimal text.
    for (int i = 0; i < table.length; i++) table[i] = Integer.parseInt(new String(rs.getRecord(i + 1)));
    return table;
  }

  // --- the player's hands: keys and commands on the event thread ---

  static void onEvent(Runnable r) throws Exception {
    // The latch holds the test until the event thread has run r.
    CountDownLatch done = new CountDownLatch(1);
    // countDown sits in finally, so a throwing r still releases the wait.
    da.getDisplay().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
    assertTrue("event thread", done.await(20, TimeUnit.SECONDS));
  }

  static void press(int action) throws Exception {
    // The key code comes from the current Canvas; the cast fails if another kind of screen is
    // showing.
    int code = ((Canvas) da.getCurrent()).getKeyCode(action);
    onEvent(() -> { da.keyPressed(code); da.keyReleased(code); });
  }

  static void hold(int action, int frames) throws Exception {
    int code = ((Canvas) da.getCurrent()).getKeyCode(action);
    // The key stays down for the given number of counted frames before the release.
    onEvent(() -> da.keyPressed(code));
    frames(frames);
    onEvent(() -> da.keyReleased(code));
  }

  static List<String> labels() throws Exception {
    List<String> labels = new ArrayList<>();
    for (Object c : commands()) labels.add(((Command) c).getLabel());
    return labels;
  }

  static void choose(String label) throws Exception {
    // The screen is taken before the search, and that same screen is passed to commandAction.
    Displayable d = da.getCurrent();
    for (Object c : commands())
      if (((Command) c).getLabel().equals(label)) { onEvent(() -> da.commandAction((Command) c, d)); return; }
    // Reached only when no command on the screen has that label.
    fail("no command " + label + " in " + labels());
  }

  static Vector<?> commands() throws Exception {
    // getCommands is not public, so reflection opens it; labels() keeps the Vector's order, which
    // the label checks compare.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (Vector<?>) getCommands.invoke(da.getCurrent());
  }

  // --- what the game shows: its own fields, on the host's copy of the class ---

  static Object get(String name) throws Exception { return field(name).get(m); }

  /**
   * Field.set unboxes wrapper values, so set("lives", 1) fills an int field.
   */
  static void set(String name, Object value) throws Exception { field(name).set(m, value); }

  static Field field(String name) throws Exception {
    // Looked up through the instance's runtime class, the copy the host loaded, and only among
    // fields that class itself declares.
    Field f = m.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static void frames(int n) throws Exception {
    // The target counts from the current total, so this waits for n more draws.
    int end = dice.frames + n;
    waitFor(n + " frames", () -> dice.frames >= end);
  }

  static void waitFor(String what, Callable<Boolean> done) throws Exception {
    // Each wait allows 60 seconds, polling every 5 ms; exceptions from the check pass straight
    // out.
    long deadline = System.currentTimeMillis() + 60000;
    while (!done.call()) {
      if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
      Thread.sleep(5);
    }
  }
}
