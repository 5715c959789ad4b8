import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main application class for MIDP game: swarm.
 *
 * Features a title/instruction page, arcade game session
 * and high score list. Features flying / moving enemies
 * and animated sprites.
 */
public class Swarm extends MIDlet
                                  implements CommandListener, Runnable {


    /**
     * Main constructor of class.
     *
     * Initialises device display, loads the images and opens
     * the high score record store.
     */
    public Swarm() {
      display = Display.getDisplay(this);

      mainscreen = new MainScreen(this);
      titlescreen = new TitleScreen(this);
      scorescreen = new ScoreScreen(this);

      // WIDTH and HEIGHT are set only after the screens are built, so screen constructors must
      // read getWidth() and getHeight() themselves.
      WIDTH = mainscreen.getWidth();
      HEIGHT = mainscreen.getHeight();

      CENTERW = WIDTH / 2;
      CENTERH = HEIGHT / 2;

      exitCommand = new Command("Exit", Command.EXIT, 1);
      playCommand = new Command("Play", Command.SCREEN, 1);
      quitCommand = new Command("Quit", Command.SCREEN, 1);
      againCommand = new Command("Again", Command.SCREEN, 1);
      nullCommand = new Command("", Command.SCREEN, 1);

      try {
        alienimg[0] = Image.createImage("/alien1.png");
        alienimg[1] = Image.createImage("/alien2.png");

        explosionimg[0] = Image.createImage("/explosion1.png");
        explosionimg[1] = Image.createImage("/explosion2.png");
        explosionimg[2] = Image.createImage("/explosion3.png");

        playerimg = Image.createImage("/player.png");

        logoimg = Image.createImage("/logo.png");
      }
      catch(IOException e) { db("Couldn't get images!"); }

      imgW = alienimg[0].getWidth();
      imgH = alienimg[0].getHeight();

      // Sprites are drawn horizontally centred, so half the width bounds them left and right of x.
      edgeH = imgW / 2;
      edgeV = imgH / 2;

      pimgW = playerimg.getWidth();
      pimgH = playerimg.getHeight();

      pedgeH = pimgW / 2;
      pedgeV = pimgH / 2;

      highscore = getHighScores();
    }


  /**
   * Main loop for game.
   *
   * Any application that implements Runnable must implement
   * this method. Calls painting and pauses the game
   * accordingly.
   *
   * Also updates the coordinates for the alien movement
   * and player actions.
   */
  public void run() {
    while(runner) {
      rp();

      updatePos();

      // About 13 ticks per second. An interrupt ends the loop.
      try { Thread.sleep(75L); }
      catch(InterruptedException e) { db("interrupted"); runner = false; }

      Thread.yield();
    }
  }

  /**
   * Called to inform the application to start itself.
   *
   * Shows the title screen and attaches the menu options
   * to each screen.
   *
   * @throws MIDletStateChangeException
   */
  public void startApp() throws MIDletStateChangeException {
    display.setCurrent(titlescreen);
    addBeginCommands(titlescreen, false);
    addBeginCommands(scorescreen, false);
    addPlayCommands(mainscreen, false);
  }


  /**
   * Called when device is No-Longer able to render phone operations.
   *
   * i.e. - text message or incoming call
   */
  public void pauseApp() {
  }

  /**
   * Called to inform the application to free shared resources that
   * it currently holds, leaves app as non-operational.
   *
   * Stops the game loop.
   *
   * @param unconditional - if resources can be released to not.
   */
  public void destroyApp(boolean unconditional) {
    // The loop stops on its next check of runner, after the current sleep.
    runner = false;
    th = null;
  }

  /**
   * Repaints game - invokes paint screen.
   */
  private void rp() { mainscreen.repaint(); }


  /**
   * Initiates running of thread and
   * displays main game screen.
   */
  private void startGame() {
    initGame();
    if(th == null) { th = new Thread(this); runner = true; th.start(); }
  }


  /**
   * Initiates game variables and values.
   */
  private void initGame() {
    // set player inital position and game variables
    px = CENTERW;
    // The top of the player sprite sits one and a half sprite heights above the bottom edge.
    py = HEIGHT - pedgeV - pimgH;
    packcount = 0;
    lives = 3;
    score = 0;
    scorestr = "000000";
    rank = -1;
    difficulty = 400;
    wave = 1;

    initWave();
  }


  /**
   * Initiates game variables and values.
   */
  private void initWave() {
    // initialise alien variables
    for(int i = 0; i < slen; i++) {
      // Neighbouring aliens start on opposite frames, so the swarm does not flap in step.
      frame[i] = i % 2;
      x[i] = packX[i] = sposX[i];
      y[i] = packY[i] = sposY[i];
      // packdx and dx[i] are set to the shared pattern arrays themselves, so writing into them
      // would change the patterns for every alien.
      dx[i] = packdx = alien_dx_right;
      dy[i] = packdy = alien_dy_right;
      dxcount[i] = dycount[i] = 0;
      pmode[i] = LOOP;
      flying[i] = false;
      dead[i] = false;
    }

    playerLeft = false;
    playerRight = false;
    laser = false;
    playerdead = false;
    showscores = false;
    showmessage = false;
    gameover = false;
    wavecomplete = false;
    playerpause = 0;
    messagepause = 0;
    killed = 0;
  }


  /**
   * Carries out coordinate updates, collision detection
   * and checks status of alien modes - flying or not.
   */
  private void updatePos() {    
    // player movement
    if(playerLeft) { updatePlayerPos(-2); }
    else if (playerRight) { updatePlayerPos(2); }

    // check if an alien can fly
    // if flying, check direction and set vector for fly path
    fly = Math.abs(rand.nextInt() % difficulty);
    // With 16 aliens and difficulty 400, a random value below slen launches that alien, about
    // 16/400 = 4% per tick; at the floor of 100 it is 16%. The remainder's magnitude is below
    // difficulty, so abs keeps fly in 0..difficulty-1.
    if(fly < slen && !flying[fly] && !dead[fly]) {
      if(x[fly] < CENTERW) {
        setDX(fly, alien_dx_flyright, HOLD);
        setDY(fly, alien_dy_flyright, HOLD);
      }
      else {
        setDX(fly, alien_dx_flyleft, HOLD);
        setDY(fly, alien_dy_flyleft, HOLD);
      }      
      flying[fly] = true;
    }

    // detect collision with wall
    // detect holding position or fly collision with player
    // update to determine alien or player hit
    for(int i = 0; i < slen; i++) {
      if(!dead[i]) {
        // test if pack is running into wall
        if(!flying[i]) {
          // The test uses the step about to be applied, so the whole grounded pack turns before
          // any sprite crosses the edge. Flying aliens are ignored.
          if(x[i] + edgeH + dx[i][dxcount[i]] > WIDTH) {
            changePackDir(alien_dx_left, alien_dy_left);
          }
          if(x[i] - edgeH + dx[i][dxcount[i]] < 0) {
            changePackDir(alien_dx_right, alien_dy_right);
          }
        }
        else {
          // check is fly collides with floor
          if(y[i] + edgeV + dy[i][dycount[i]] > HEIGHT) {
            // Return the alien to its slot, which kept moving with the pack while it flew, and
            // give it the pack's current pattern.
            x[i] = packX[i];
            y[i] = packY[i];
            flying[i] = false;
            setDX(i, packdx, LOOP);
            setDY(i, packdy, LOOP);
          }
          // Box of half the player sprite's size around the player position.
          if (!playerdead && y[i] <= py + pedgeV && y[i] >= py - pedgeV &&
              x[i] <= px + pedgeH && x[i] >= px - pedgeH) {
            playerHit();
          }
        }
        if(laser && lasery <= y[i] + edgeV && lasery >= y[i] - edgeV &&
           laserx <= x[i] + edgeH && laserx >= x[i] - edgeH) {
          // alienHit() clears laser, so later aliens in this loop fail the test and one shot kills
          // at most one alien.
          alienHit(i);
        }
      }
    }

    // update coordinates
    for(int i = 0; i < slen; i++) {
      if(!dead[i]) {
        // flip alien to next frame
        if(framecount == 3) frame[i] = frame[i]+1>=2 ? 0 : 1;
        lastx = x[i];
        lasty = y[i];

        x[i] += dx[i][dxcount[i]];
        y[i] += dy[i][dycount[i]];

        // update move count of next move
        if(pmode[i] == LOOP) {
          // LOOP wraps, repeating the 8-step pack pattern.
          dxcount[i] = dxcount[i]+1 >= dx[i].length ? 0 : dxcount[i]+1;
          dycount[i] = dycount[i]+1 >= dy[i].length ? 0 : dycount[i]+1;
        }
        else if(pmode[i] == HOLD) {
          // HOLD stops on the last entry, so a flying alien keeps its final step (6 px right or
          // left, 6 px down) until the floor check returns it.
          dxcount[i] = dxcount[i]+1 >= dx[i].length ? dxcount[i] :
                                                      dxcount[i]+1;
          dycount[i] = dycount[i]+1 >= dy[i].length ? dycount[i] :
                                                      dycount[i]+1;
        }

        // update packs coordinates
        packX[i] += packdx[packcount];
        packY[i] += packdy[packcount];
      }
    }

      // update count
      packcount = packcount+1 >= packlen ? 0 : packcount+1;
      framecount = framecount+1 >= 4 ? 0 : framecount+1;

      // update laser location
      if(laser) {
        // The laser rises 6 px per tick and is cleared once above the top.
        lasery -= 6;
        if(lasery < 0) laser=false;
      }
  }

  /**
   * Used to set the Delta-X value for indexed or all aliens.
   */
  private void setDX(int alien, int moves[], int pmode) {
    // An index of -1 means every alien not flying. Flyers keep their own path and mode.
    if(alien == -1) {
      for(int j = 0; j < slen; j++) {
        if(!flying[j]) {
          dx[j] = moves;
          dxcount[j] = 0;
          this.pmode[j] = pmode;
        }
      }
    }
    else {
      dx[alien] = moves;
      dxcount[alien] = 0;
      this.pmode[alien] = pmode;
    }
  }

  /**
   * Used to set the Delta-Y value for indexed or all aliens.
   */
  private void setDY(int alien, int moves[], int pmode) {
    if(alien == -1) {
      for(int j = 0; j < slen; j++) {
        if(!flying[j]) {
          dy[j] = moves;
          dycount[j] = 0;
          this.pmode[j] = pmode;
        }
      }
    }
    else {
      dy[alien] = moves;
      dycount[alien] = 0;
      this.pmode[alien] = pmode;
    }
  }

  /**
   * Updates direction of all aliens and resets start
   * index of the move patterns.
   *
   * @param   dx[]  dy[]    moment per dimension
   */
  private void changePackDir(int dx[], int dy[]) {
    // packcount restarts at 0 so the new pattern is applied from its first entry.
    setDX(-1, dx, LOOP); setDY(-1, dy, LOOP);
    packdx = dx; packdy = dy;
    packcount = 0;
  }


  /**
   * Updates the player coordinates.
   *
   * Movement is how much to add to player's current coordinates.
   *
   * @param   movement
   */
  private void updatePlayerPos(int movement) {
    plastx = px;
    px += movement;
    // A step that would push the sprite past either edge is undone.
    if(px+pedgeH > WIDTH || px-pedgeH < 0) px = plastx;    
  }


  /**
   * Fires the laser for the player if 'fire' is pressed
   * and no other laser is on screen.
   */
  private void fireLaser() {
    // Only one laser can be on screen at a time.
    if(!laser) {
      laser = true;
      laserx = px;
      lasery = py;
    }
  }


  /**
   * Called to set the alien hit.
   *
   * Method sets the boolean array value of dead
   * to true and updates the score.
   *
   * If no more aliens exist, invoke the method
   * to send a message.
   *
   * @param i - index of the alien.
   */
  private void alienHit(int i) {
    // Hits are ignored while the player is exploding, so the laser keeps flying.
    if(!playerdead) {
      dead[i] = true;
      laser = false;
      killed++;
      if(flying[i]) { score += 200; }
      else { score += 50; }
      // The last kill of the wave triggers the bonus. The next wave is started later from paint().
      if(killed == slen) { waveComplete(); }
      scorestr = getScoreStr(score);
    }
  }

  /**
   * Called to set player hit.
   */
  private void playerHit() {
    playerdead = true;
    playerpause = 0;
    explodeframe = 0;
    lives--;
    if(lives == 0) { gameOver(); }
  }

  /**
   * Invoked when all aliens have been killed and subsequently
   * updates the score as well as the display a congrats message
   * for the last wave.
   */
  private void waveComplete() {
    wavecomplete = true;
    // Launch odds rise each wave: difficulty goes 400, 300, 200, then stays at 100.
    difficulty -= 100;
    if(difficulty < 100) difficulty = 100;

    msg = "WAVE " + wave + " COMPLETE";
    messagepause=0;
    showmessage = true;
    wave++;
    // wave is already incremented, so finishing wave 1 adds 2000 and wave 2 adds 3000.
    score += 1000 * wave;
    scorestr = getScoreStr(score);
  }


  /**
   * Invoked when player has no more lives left.
   *
   * Updates the message display buffer, inserts the score
   * into the high score list and stores the list.
   */
  private void gameOver() {
    gameover = true;
    msg = "GAME OVER";
    for(int i=0; i < 5; i++)
      if(score>=highscore[i]) {
        for(int j=4; j>i; j--) { highscore[j]=highscore[j-1]; }
        highscore[i]=score;
        rank = i;
        break;
      }
    setHighScores();
    showmessage = true;
    messagepause=0;
    // Replaces Quit on the game screen with Again and Quit.
    addEndCommands(mainscreen, true);
  }


  /**
   * Command object to ADD start menu options to
   * specified displayable object.
   *
   * If clear is true, the menu options are first removed
   * from the currently displayed object.
   */
  private void addBeginCommands(Displayable d, boolean clear) {
    if(clear) removeCommands();
    d.addCommand(playCommand);
    d.addCommand(exitCommand);
    d.setCommandListener(this);
  }


  /**
   * Command object to ADD play menu options to
   * specified displayable object.
   *
   * If clear is true, the menu options are first removed
   * from the currently displayed object.
   */
  private void addPlayCommands(Displayable d, boolean clear) {
    if(clear) removeCommands();
    d.addCommand(nullCommand);
    d.addCommand(quitCommand);
    d.setCommandListener(this);
  }


  /**
   * Command object to ADD end menu options to
   * specified displayable object.
   *
   * If clear is true, the menu options are first removed
   * from the currently displayed object.
   */
  private void addEndCommands(Displayable d, boolean clear) {
    if(clear) removeCommands();
    d.addCommand(againCommand);
    d.addCommand(quitCommand);
    d.setCommandListener(this);
  }


  /**
   * Command object to REMOVE any menu options from
   * currently displayed object.
   */
  private void removeCommands() {
    Displayable d = display.getCurrent();
    d.removeCommand(nullCommand);
    d.removeCommand(quitCommand);
    d.removeCommand(againCommand);
    d.removeCommand(playCommand);
    d.removeCommand(exitCommand);
  }


  /**
   * Executed when a menu command has been selected.
   *
   * Redirects application to the correct screen or method.
   *
   * @param c - Command object that was selected
   * @param d - Displayable object selected on.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == playCommand) {
      display.setCurrent(mainscreen);
      startGame();
    }

    if (c == quitCommand) {
      runner = false;
      while(th.isAlive()) {};
      th = null;
      // removeCommands() acts on whichever screen is current, so this must run while mainscreen is
      // still shown, before switching to the title screen.
      addPlayCommands(mainscreen, true);
      display.setCurrent(titlescreen);
    }

    if (c == againCommand) {
      runner = false;
      while(th.isAlive()) {};
      th = null;
      display.setCurrent(mainscreen);
      addPlayCommands(mainscreen, true);
      startGame();
    }

    if (c == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
  }

  /**
   * Returns array of highscore values.
   */
  private int[] getHighScores() {
    int data[] = new int[5];
    data[0]=5000;
    data[1]=4000;
    data[2]=3000;
    data[3]=2000;
    data[4]=1000;

    byte[][] bytes = new byte[5][6];

    try {
      hsdata = RecordStore.openRecordStore("swarm", true);
      // First run: seed the store with the defaults.
      if(hsdata.getNumRecords()==0) {
        for(int i=0;i<5;i++) {
          bytes[i]=(Integer.toString(data[i])).getBytes();
          hsdata.addRecord(bytes[i],0,bytes[i].length);
        }
        return data;
      }
      else {
        for(int i=0;i<5;i++) {
          // Record ids start at 1, and the first run seeded exactly five records, so ids 1..5 hold
          // the list in rank order.
          bytes[i]=hsdata.getRecord(i+1);
          String temp="";
          for(int j=0;j<bytes[i].length;j++)
            temp+=(char)bytes[i][j];
          data[i] = Integer.parseInt(temp);
        }
      }
    }
    catch (RecordStoreException rse) {
      // On a store error, the default scores 5000..1000 are used.
      db("problem with initialising highscore data\n"+rse);
    }
    return data;
  }


  /**
   * Insets data to record store.
   */
  private void setHighScores() {
    byte[][] bytes=new byte[5][6]; // convert the data arrays to byte arrays, store [max 6]

    try {
      hsdata = RecordStore.openRecordStore("swarm", true);

      for(int i=0; i<5; i++) {
        bytes[i]=(Integer.toString(highscore[i])).getBytes();
        // setRecord() needs ids 1..5 to exist, which getHighScores() guarantees by seeding an
        // empty store.
        hsdata.setRecord(i+1, bytes[i], 0, bytes[i].length);
      }
    }
    catch (RecordStoreException rse) {
      db("problem with setting highscore data\n"+rse);
    }
  }


  /**
   * Converts integer to readable score for display.
   */
  private String getScoreStr(int s) {
    // Pads to six digits: 50 becomes "000050". Longer scores are not cut.
    templen = 6-(""+s).length();
    tempstr="";
    for(int j=0; j<templen; j++) tempstr+="0";
    return (tempstr+s);
  }


  /**
   * Writes a string message to the console.
   *
   * @param m -- message to display
   */
  public static void db(String m) { System.out.println(m); }


  /**
   * Writes a string message to the console.
   *
   * @param m -- message to display
   */
  public static void db(int m) { System.out.println(m+""); }


  private Display display;

  private Command exitCommand, playCommand, quitCommand,
                  againCommand, nullCommand;

  private MainScreen mainscreen;
  private TitleScreen titlescreen;
  private ScoreScreen scorescreen;

  // Window dimensions
  private static int WIDTH, HEIGHT, CENTERW, CENTERH;

  private boolean runner;

  private Thread th;

  private Random rand = new Random();

  // colours - original
  private static final int RED = 0xff0000, ORANGE = 0xff9100,
                           YELLOW = 0xffff00, WHITE = 0xffffff,
                           BLACK = 0x000000, BLUE = 0x160291;

  // image arrays
  private static Image alienimg[] = new Image[2];
  private static Image explosionimg[] = new Image[3];
  private static Image playerimg, logoimg;

  // dimensions
  private static int imgH, imgW, pimgH, pimgW;
  private static int edgeH, edgeV, pedgeH, pedgeV;

  private static final Font fs = Font.getFont(Font.FACE_PROPORTIONAL,
                                              Font.STYLE_PLAIN,
                                              Font.SIZE_SMALL);

  private static final Font fl = Font.getFont(Font.FACE_PROPORTIONAL,
                                              Font.STYLE_BOLD,
                                              Font.SIZE_LARGE);

  // original alien start positions
  private static final int[] sposX = { 16, 28, 40, 52,
                                     4,  16, 28, 40, 52, 64,
                                     4,  16, 28, 40, 52, 64 };

  private static final int[] sposY = { 14, 14, 14, 14,
                                       26, 26, 26, 26, 26, 26,
                                       38, 38, 38, 38, 38, 38};

  // move modes
  private static final int LOOP=0, ONCE=1, HOLD=2;

  // move data
  private static final int move_none[] = {0};

  private static final int alien_dx_right[] = {1,1,1,1,
                                              1,1,1,1};
  private static final int alien_dy_right[] = {0,0,1,1,
                                              0,0,-1,-1};
  private static final int alien_dx_left[] = {-1,-1,-1,-1,
                                             -1,-1,-1,-1};
  private static final int alien_dy_left[] = {0,0,-1,-1,
                                            0,0,1,1};
  private static final int alien_dx_flyright[] = {1,1,1,0,-1,
                                                 -1,-1,-1,-1,0,
                                                 1,1,2,3,4,5,6};
  private static final int alien_dy_flyright[] = {0,-1,-1,-1,-1,
                                                 -1,0,1,1,1,
                                                 1,1,2,3,4,5,6};
  private static final int alien_dx_flyleft[] = {-1,-1,-1,0,1,
                                                  1,1,1,1,0,
                                                  -1,-1,-2,-3,-4,-5,-6 };
  private static final int alien_dy_flyleft[] = {0,-1,-1,-1,-1,
                                                  -1,0,1,1,1,
                                                  1,1,2,3,4,5,6};

  private static final int slen = sposX.length;
  private static final int ailen = alien_dx_flyright.length;
  private static final int packlen = alien_dx_right.length;

  private static int pmode[] = new int[slen];
  private static int x[] = new int[slen], y[] = new int[slen];
  /**
   * Rows are replaced by references to the pattern arrays. ailen is the longest pattern, 17 steps.
   */
  private static int dx[][]=new int[slen][ailen], dy[][]=new int[slen][ailen];
  private static int dxcount[] = new int[slen], dycount[] = new int[slen];
  private static int frame[] = new int[slen];
  private static boolean flying[] = new boolean[slen];
  private static boolean dead[] = new boolean[slen];
  private static boolean exploding[] = new boolean[slen];
  private static int lastx,lasty,fly;

  private static int packX[] = new int[slen];
  private static int packY[] = new int[slen];
  private static int packdx[] = new int[packlen], packdy[] = new int[packlen];
  private static int packcount;
  private static int framecount = 3;

  private static int px, py, plastx, score;
  private static String scorestr;
  private static int lives, killed;
  private static boolean playerdead;
  private static int explodeframe;
  private static int playerpause;
  private static int rank;

  private static boolean playerLeft, playerRight;
  private static boolean laser;
  private static int laserx, lasery;

  private static RecordStore hsdata;
  private static int[] highscore=new int[5];

  private static boolean showmessage,showscores, gameover, wavecomplete;
  private static int messagepause;
  private static String msg;

  private static int difficulty, wave;

  private static String tempstr;
  private static int templen;


  static class MainScreen extends Canvas {

    public MainScreen(Swarm game) {
      this.game = game;
      // Off-screen buffer, drawn in one call at the end of paint() so the display is not cleared
      // and redrawn in view.
      offimg = Image.createImage(getWidth(),getHeight());
      offg = offimg.getGraphics();
      offg.setFont(fs);
    }

    public void paint(Graphics gg) {
      // clear screen
      offg.setColor(WHITE);
      offg.fillRect(0,0,WIDTH,HEIGHT);

      // draw pack
      for(int i=0; i<slen; i++)
        if(!dead[i]) offg.drawImage(alienimg[frame[i]],x[i],y[i],Graphics.HCENTER|Graphics.TOP);

      // draw player
      if(!playerdead) {
        offg.drawImage(playerimg,px,py,Graphics.HCENTER|Graphics.TOP);
      }
      else {
        // Each of the three explosion frames is drawn once, on the first three paints after the
        // hit.
        if(explodeframe<3) { offg.drawImage(explosionimg[explodeframe],px,py,Graphics.HCENTER|Graphics.TOP); explodeframe++; }
        if(!gameover) {
          playerpause++;
          // playerpause rises by 2 per paint while under 50, so the player respawns on the 26th
          // paint after the hit.
          if(playerpause<50) playerpause++;
          else { playerdead = false; playerpause = 0; px = CENTERW; }
        }
      }

      // draw texts
      offg.setColor(BLACK);
      offg.drawString(scorestr, WIDTH, 0, Graphics.RIGHT|Graphics.TOP);
      offg.drawImage(playerimg,0,0,Graphics.LEFT|Graphics.TOP);
      // Lives count drawn beside the player icon at the top left.
      offg.drawString(lives + "", 12, 0, Graphics.LEFT|Graphics.TOP);

      // draw laser
      if(laser) offg.drawLine(laserx, lasery, laserx, lasery+4);

      // draw scores
      if(showscores)
        for(int i=0; i<5; i++) {
          if(i==rank) offg.setColor(RED);
          else offg.setColor(BLACK);
          offg.drawString((i+1)+" .... "+game.getScoreStr(highscore[i]),
                          CENTERW, 20+(i*10), Graphics.HCENTER|Graphics.TOP);
        }

      // draw message
      if(showmessage){
          offg.setColor(RED);
          offg.drawString(msg,CENTERW,CENTERH, Graphics.HCENTER|Graphics.TOP);
          messagepause++;
          // The message stays for 21 paints. Afterwards a finished game shows the score list, and
          // a cleared wave starts the next one from here.
          if(messagepause>20){
              showmessage=false;
              messagepause=0;
              if(gameover) showscores=true;
              else if(wavecomplete) game.initWave();
          }
      }
      //paint offscreen display
      gg.drawImage(offimg, 0, 0, Graphics.LEFT|Graphics.TOP) ;
    }


    public void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Direction flags stay set until the key is released. Left wins when both are held.
      if(action==LEFT) { playerLeft = true; }
      else if(action==RIGHT) { playerRight = true; }
      else if(action==FIRE) { game.fireLaser(); }
    }


    public void keyReleased(int keyCode){
      int action = this.getGameAction(keyCode);
      if(action==LEFT) { playerLeft = false; }
      else if(action==RIGHT) { playerRight = false; }
    }


    private Image offimg;
    private Graphics offg;
    private final Swarm game;

  } // end of class MainScreen


  // startup image for game title (logo/fire)
  static class TitleScreen extends Canvas {

    TitleScreen(Swarm game) {
      this.game = game;
    }

    public void paint(Graphics g){
      g.setColor(WHITE);
      g.fillRect(0,0,WIDTH,HEIGHT);
      g.drawImage(logoimg,CENTERW,15,Graphics.HCENTER|Graphics.TOP);

      g.setColor(BLACK);
      g.setFont(fs);
      g.drawString("Press Fire to", CENTERW, 43, Graphics.HCENTER|Graphics.TOP);
      g.drawString("view instructions",CENTERW,53,Graphics.HCENTER|Graphics.TOP);

      g.setColor(RED);
      g.drawString("www.arcade-games.example",CENTERW,HEIGHT-19,
                    Graphics.HCENTER|Graphics.TOP);
    }

    public void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if(action==FIRE) { game.display.setCurrent(game.scorescreen); }
    }

    private final Swarm game;
  }


  // second screen start instructions and scoring
  static class ScoreScreen extends Canvas {

    ScoreScreen(Swarm game) {
      this.game = game;
    }

    public void paint(Graphics g) {
      g.setColor(WHITE);
      g.fillRect(0,0,WIDTH,HEIGHT);
      g.setColor(BLUE);
      g.setFont(fs);
      g.drawString("Instructions", CENTERW, 2,
                    Graphics.HCENTER|Graphics.TOP);

      g.setColor(BLACK);
      g.drawString("Use left/right and fire", CENTERW, 20,
                    Graphics.HCENTER|Graphics.TOP);
      g.drawString("to destory the", CENTERW, 30,
                    Graphics.HCENTER|Graphics.TOP);
      g.drawString("incoming alien swarm", CENTERW, 40,
                    Graphics.HCENTER|Graphics.TOP);

      g.drawString("Alien", 2, 55, Graphics.LEFT|Graphics.TOP);
      g.drawString("Flying alien", 2, 65, Graphics.LEFT|Graphics.TOP);
      g.drawString("Wave Bonus", 2, 75, Graphics.LEFT|Graphics.TOP);
      g.setColor(RED);
      g.drawString("50", WIDTH-2,55, Graphics.RIGHT|Graphics.TOP);
      g.drawString("200", WIDTH-2,65, Graphics.RIGHT|Graphics.TOP);
      g.drawString("x1000", WIDTH-2,75, Graphics.RIGHT|Graphics.TOP);      
    }

    public void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if(action==FIRE) { game.display.setCurrent(game.titlescreen); }
    }

    private final Swarm game;
  }
}
