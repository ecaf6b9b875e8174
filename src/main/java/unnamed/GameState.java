package unnamed;

import com.lemonquest.GameFramework.GameMIDlet2010082712103646;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas {
    public static int visibleStart;
    public static int gapToNeighbour;
    public static int onlineGhostLevel;
    public static int onlineGhostVariant;
    private static int parseIndex;
    public static long now;
    public static int selectedCar;
    public static int selectedVariant;
    public static int selectedLevel;
    private static long startTime;
    public static int winsB;
    private static boolean running;
    public static int checkpointCount;
    public static int bounceCount;
    public static int spinCount;
    public static int jumpCount;
    public static int timeRemaining;
    static GameMIDlet2010082712103646 midlet;
    public static SoundPlayer sound;
    public static String[] texts;
    public static RaceCar playerCar;
    public static short fuel;
    public static short[] moveValues;
    public static byte mode;
    public static byte[][] slotStates;
    public static int[] bestTimes;
    public static KeyQueue keys;
    public static char lastKey;
    public static ScreenRenderer view;
    public static RaceCar rivalCar;
    public static int phase;
    public static short stagesDone;
    public static short[] ghostTicks;
    public static int weatherType;
    public static short moveCount;
    public static int[][] roundStats;
    public static int worldType;
    public static short ghostMoveIndex;
    public static byte[] moveTypes;
    public static int[] roundDurations;
    public static int[][] totals;
    public static long effectStart;
    public static int slot;
    public static byte[] ghostMoves;
    public static int[] wonCounts;
    public static byte previousState;
    public static long phaseStart;
    public static int roundIndex;
    public static byte[] slotLevel;
    public static short tick;
    public static long countdownStart;
    public static long timestamp;
    public static short stepCounter;
    public static long ghostRecordId;
    public static short stepTarget;
    private static short frameDelay;
    public static int winsA;
    public static boolean softKeysOn;
    public static int recordsA;
    public static int recordsB;
    public static int checkpointsPassed;
    public static int cheatProgress = 0;
    public static boolean cheatUnlocked = false;
    public static boolean debugMode = false;
    public static long nextRepeatTime = 0L;
    public static long lastKeyTime = 0L;
    private static boolean downHeld = false;
    private static boolean upHeld = false;
    public static byte state = 0;
    public static byte nextState = 0;
    public static long stateEnteredTime = 0L;
    public static String moreGamesUrl = null;
    public static boolean moreGamesEnabled = false;
    public static boolean paused = false;
    public static boolean soundOn = false;
    public static boolean vibrationOn = true;
    public static Random random = null;
    public static Display display = null;
    public static final byte[] circuitWorldTypes = {2, 1, 0, 3, 2, 0, 3, 2, 1, 3, 0, 1, 3, 1, 2, 0};
    public static final byte[] circuitWeatherTypes = {0, 2, 0, 3, 0, 0, 0, 2, 0, 3, 0, 0, 0, 2, 0, 0};
    public static final byte[] sequenceC = { 0, 1, 2, 3 };

    public static short[][] routesA = null;
    public static short[][] routesB = null;
    public static short[][] routesC = null;
    public static final int[][] costTableA = {
        {1200, 600},
        {1200, 500, 800},
        {1200, 500, 500},
        {1200, 700, 900},
        {1200, 600, 700},
        {1200, 500, 800, 800},
        {1500, 1100, 400, 900},
        {1500, 1100, 500, 700},
        {1500, 600, 700, 600},
        {1500, 700, 700, 400},
        {1500, 700, 600, 600},
        {1800, 700, 500, 600},
        {1800, 1000, 700, 800},
        {1800, 900, 700, 1000, 800},
        {1800, 800, 800, 600, 800},
        {3600, 1200, 600, 600, 600}
    };
    public static final int[][] costTableB = {
        {1000, 400},
        {1000, 300, 600},
        {1000, 300, 300},
        {1000, 600, 700},
        {1000, 400, 500},
        {1000, 300, 600, 600},
        {1200, 900, 200, 700},
        {1200, 900, 300, 500},
        {1200, 400, 500, 400},
        {1200, 500, 500, 200},
        {1200, 500, 400, 300},
        {1600, 500, 300, 400},
        {1600, 800, 500, 600},
        {1600, 700, 500, 800, 600},
        {1600, 600, 600, 400, 600},
        {3600, 1200, 600, 600, 600}
    };
    public static final int[] baseCostA = {
        1440, 2000, 1780, 2240, 2000, 2880,
        3140, 3040, 2720, 2640, 2960, 2880,
        3440, 3520, 3200
    };
    public static final int[] multipliers = { 5, 3, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static byte difficulty = 0;
    public static short timeLimit = 6000;
    public static short countdownLen = 6000;

    public static HttpClient server = null;

    public static int[] rowCounts = {
        0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 0
    };
    public static int slotCount = 10;

    public static String[][][] rankings = new String[16][slotCount][7];

    public static int[] attempts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static String[] achievementNames = new String[30];
    public static String[] achievementTexts = new String[30];
    public static boolean[] visited = new boolean[30];
    public static boolean[] achieved = new boolean[30];

    public static final int[] achievementPoints = {
        250, 500, 250,
        50, 100, 150, 250,
        50, 100, 150, 250,
        100, 150, 250, 100, 150,
        250, 50, 100, 150, 250,
        500, 100, 150, 100, 150,
        50, 50, 100, 150
    };
    public static int[] scrollPositions = new int[30];
    public static boolean[] flagged = new boolean[30];
    public static int achievedCount = 0;
    public static int achievementScore = 0;

    public static int menuTop = 75 / 5;
    public static int menuTopDefault = 75 / 5;
    public static int menuBottom = 150 / 5;
    public static int menuBottomDefault = 150 / 5;
    public static int menuIndex = 0;
    public static int drawX = 0;
    public static int drawY = 0;
    public static int maxRows = 0;
    public static boolean showingMyBest = true;
    public static boolean ghostOn = true;
    public static boolean autoPlay = false;

    public static boolean[] rankingLoaded = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };

    public static boolean fromSave = false;

    static {
        int[] referenceTimes = {1260, 1720, 1440, 1860, 1720, 2440, 2700, 2600, 2240, 2160, 2520, 2520, 3160, 3240, 2880};
        int[] palette = {9517321, 10306061, 9845005};
        new StringBuffer();
    }

    public GameState(GameMIDlet2010082712103646 midlet2) {
        super();

        setFullScreenMode(true);
        System.currentTimeMillis();
        midlet = midlet2;
        view = new ScreenRenderer(this);
        keys = new KeyQueue();
        server = new HttpClient(view, keys);
        display = Display.getDisplay(midlet);
        sound = new SoundPlayer();

        try {
            moreGamesUrl = midlet.getAppProperty("URL_ECAP_GMG");
            if (moreGamesUrl != null && moreGamesUrl.length() > 5) {
                moreGamesEnabled = true;

                new StringBuffer().append("MoreGames Enabled -> '").append(moreGamesUrl).append("'").toString();
            }
        }
        catch (Exception ex) {
            moreGamesUrl = null;
            moreGamesEnabled = false;
        }

        initArrays();

        ScreenRenderer.loadResource( (byte)1, (byte)2);
        ScreenRenderer.loadResource( (byte)4, (byte)1);

        now = System.currentTimeMillis();

        changeState( (byte)2, false);
        keys.clear();
  }

  private static void updateTimeUp() {
      while (keys.hasKeys) {
         lastKey = keys.poll();
         if (keys.lastKind != 0) {
            keys.clear();
            upHeld = false;
            downHeld = false;
         }
         else {
            switch (lastKey) {
               case '\u0002':
               case '5':
                  SoundPlayer.stopMidi(2);
                  if (mode == 1) {
                     ScreenRenderer.pageOffset = 0;
                     changeState( (byte)46, true);
                  }
                  else if (mode == 0) {
                     if (timeRemaining <= 0 && (tick > bestTimes[slot] || bestTimes[slot] == 0)) {
                        saveProgress("DANI");
                        fromSave = false;
                        changeState( (byte)16, true);
                     }
                     else {
                        changeState( (byte)62, true);
                     }
                  }
                  else {
                     changeState( (byte)13, true);
                  }
                  break;
            }
         }
      }
  }

  private static void updateSendRecordPrompt() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5':
                  changeState( (byte)22, false);
                  break;
               case '\u0001':
                  saveProgress("DANI");
                  fromSave = false;
                  changeState( (byte)16, true);
                  break;
            }
         }
      }
  }

  private static void updateRetrySendPrompt() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5': {
                  boolean ok = server.sendKeys();
                  if (ok) {
                     ok = server.sendFrames();
                  }
                  if (ok) {
                     ScreenRenderer.title = texts[96];
                     ScreenRenderer.lastMessage = texts[295];
                     changeState( (byte)12, false);
                  }
                  else {
                     changeState( (byte)63, false);
                  }
               }
               break;
               case '\u0001':
                  fromSave = false;
                  changeState( (byte)16, true);
                  break;
            }
         }
      }
  }

  private static void updateNewChampionshipPrompt() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5':
                  resetRounds();
                  changeState( (byte)26, false);
                  break;
               case '\u0001':
                  changeState( (byte)40, false);
                  break;
            }
         }
      }
  }

  private static void resetRounds() {
      roundIndex = 0;
      slot = 0;
      for (int i = 0; i < 15; ++i) {
         roundDurations[i] = 0;
         roundStats[i][0] = 0;
         roundStats[i][1] = 0;
         roundStats[i][2] = 0;
         totals[i][0] = i;
         totals[i][1] = 0;
         totals[i][2] = 0;
      }
  }

  private static void updateConnectPrompt() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
                  changeState( (byte)21, true);
                  break;
               case '\u0001':
                  showingMyBest = true;
                  changeState( (byte)21, false);
                  break;
            }
         }
      }
  }

  private static void updateChampionshipWonScreen() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5':
                  ScreenRenderer.focusIndex = 0;
                  changeState( (byte)5, false);
                  break;
            }
         }
      }
  }

  private static void updateConfirmPrompt() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5':
                  if (state == 9) {
                     saveProgress("DANI");
                     running = false;
                     midlet.running = false;
                     SoundPlayer.stopAll();
                  } else if (state == 25) {
                     saveProgress("DANI");
                     changeState( (byte)5, false);
                  } else if (state == 29) {
                     ScreenRenderer.focusIndex = 0;
                     saveProgress("DANI");
                     changeState( (byte)5, true);
                  } else if (state == 28) {
                     if (mode == 0 && autoPlay) {
                        changeState( (byte)11, false);
                     } else {
                        changeState( (byte)8, false);
                     }
                  }
                  break;
               case '\u0001':
                  if (state == 9) {
                     ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
                     changeState( previousState, false);
                  } else if (state == 25) {
                     changeState( (byte)45, false);
                  } else {
                     changeState( (byte)18, false);
                  }
                  break;
            }
         }
      }
  }

  private static void updateSoundToggle() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0000':
               case '\u0002':
               case '5':
                  soundOn = true;
                  changeState( (byte)5, true);
                  break;
               case '\u0001':
                  soundOn = false;
                  changeState( (byte)5, true);
                  break;
            }
         }
      }
  }

  private static void addFuel() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind == 0) {
            switch (c) {
               case '\u0002':
               case '5':
                  if (now >= effectStart + 1200L) {
                     fuel += 10;
                  }
                  break;
            }
         }
      }
  }

  // Replays the recorded moves of the ghost car that belong to the current tick.
  private static void replayGhostMoves() {
      boolean finished = false;
      while (ghostTicks[ghostMoveIndex] == tick && !finished) {
         switch (ghostMoves[ghostMoveIndex]) {
            case 0:
               rivalCar.accelerate();
               break;
            case 1:
               rivalCar.decelerate();
               break;
            case 2:
               rivalCar.startTurningLeft();
               break;
            case 3:
               rivalCar.startTurningRight();
               break;
            case 4:
               rivalCar.stopTurning();
               break;
            case 5:
               rivalCar.crash();
               break;
         }
         if (ghostMoveIndex < 499) {
            ++ghostMoveIndex;
         } else {
            rivalCar.throttle = 0;
            finished = true;
         }
      }
  }

  private static void handleMenuKeys() {
      while (keys.hasKeys) {
         char c = keys.poll();
         if (keys.lastKind != 0) {
            // releasing a steering key ends the turn
            if (c != '4' && c != '6' && c != '\u0003' && c != '\u0004') {
               continue;
            }
            playerCar.stopTurning();
            recordMove( (byte)4);
            continue;
         }
         switch (c) {
            case '\u0001':
               ScreenRenderer.title = "MENU";
               ScreenRenderer.focusIndex = 0;
               changeState( (byte)18, false);
               break;
            case '\u0003':
            case '4':
               playerCar.startTurningLeft();
               recordMove( (byte)2);
               break;
            case '\u0004':
            case '6':
               playerCar.startTurningRight();
               recordMove( (byte)3);
               break;
            case '\u0005':
            case '2':
               playerCar.accelerate();
               recordMove( (byte)0);
               break;
            case '\u0006':
            case '8':
               playerCar.decelerate();
               recordMove( (byte)1);
               break;
            case '*':
               if (cheatUnlocked) {
                  debugMode = !debugMode;
               }
               break;
            case '9':
               if (cheatUnlocked) {
                  playerCar.finished = true;
               }
               break;
         }
      }
  }

  private static byte randomByte() {
      return (byte)(nextRandom(17) + 3 + 52);
  }

  public static int nextRandom(int limit) {
      int r = random.nextInt();
      if (r < 0) {
         r *= -1;
      }
      return r % limit;
  }

  public static int findTrack(short[] arr, int from, int x, int y) {
      int result = from;
      if (ScreenRenderer.axisMode == 1) {
         while (result < arr.length && arr[ScreenRenderer.xIndexOffset + result] <= x && ScreenRenderer.windowW + arr[ScreenRenderer.xIndexOffset + result] >= x) {
            if (ScreenRenderer.rectsOverlap(x, y, ScreenRenderer.tileSize, ScreenRenderer.tileSize, arr[ScreenRenderer.xIndexOffset + result], arr[ScreenRenderer.yIndexOffset + result], ScreenRenderer.shadowData[arr[result]], ScreenRenderer.extraData[arr[result]])) {
               return result;
            }
            result += 3;
         }
         result =  ScreenRenderer.noTile;
      } else {
         while (result < arr.length && arr[ScreenRenderer.yIndexOffset + result] <= y && ScreenRenderer.windowH + arr[ScreenRenderer.yIndexOffset + result] >= y) {
            if (ScreenRenderer.rectsOverlap(x, y, ScreenRenderer.tileSize, ScreenRenderer.tileSize, arr[ScreenRenderer.xIndexOffset + result], arr[ScreenRenderer.yIndexOffset + result], ScreenRenderer.shadowData[arr[result]], ScreenRenderer.extraData[arr[result]])) {
               return result;
            }
            result += 3;
         }
         result =  ScreenRenderer.noTile;
      }
      return result;
  }

  private static String readToken(final String s) {
      String result = "";
      if (s != null) {
         while (s.charAt(parseIndex) != '#') {
            result = new StringBuffer().append(result).append(s.charAt(parseIndex)).toString();
            ++parseIndex;
         }
         ++parseIndex;
      } else {
         result = "0";
      }
      return result;
  }

  private static short stateDuration(int target) {
      int tmp = 1;
      switch (target) {
         case 2:
            tmp = 1;
            break;
         case 4:
            tmp = 5;
            break;
         case 5:
            tmp = 32;
            break;
         case 8:
            tmp = 19;
            break;
         case 11:
            tmp = 20;
            break;
         case 13:
         case 16:
         case 46:
            tmp = 33;
            break;
      }
      return (short)tmp;
  }

  public static void recordMove(byte dir) {
      if (moveCount < 500 && mode == 0) {
         moveValues[moveCount] = tick;
         moveTypes[moveCount] = dir;
         ++moveCount;
      }
  }

  public static void changeState(final byte target, boolean transition) {
      previousState = state;
      keys.clear();
      if (transition) {
         state = 1;
         nextState = target;
         applyState(previousState);
         System.gc();
         stepCounter = 0;
         stepTarget = stateDuration(nextState);
      } else {
         softKeysOn = false;
         applyAction(target);
         softKeysOn = true;
         state = target;
      }
  }

  private static void handleKey(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (state == 16) {
               if (mode == 1) {
                  roundIndex = 0;
                  slot = 0;
                  weatherType = circuitWeatherTypes[roundIndex];
                  worldType = circuitWorldTypes[roundIndex];
                  break;
               }
               slot = ScreenRenderer.imageBaseA;
               weatherType = ScreenRenderer.imageBaseC;
               worldType = ScreenRenderer.imageBaseB;
               showingMyBest = true;
               ghostOn = true;
               changeState( (byte)21, false);
               return;
            }
            if (state == 17) {
               selectedCar = ScreenRenderer.imageBaseA;
               if (selectedCar != 0 && (selectedCar != 1 || !achieved[0])) {
                  return;
               }
               if (mode == 1) {
                  ScreenRenderer.pageOffset = 0;
                  changeState( (byte)45, false);
                  return;
               }
               changeState( (byte)15, false);
               return;
            }
            if (state == 15) {
               selectedLevel = ScreenRenderer.imageBaseA;
               selectedVariant = ScreenRenderer.imageBaseB;
               if (mode == 1) {
                  worldType = circuitWorldTypes[slot];
                  weatherType = circuitWeatherTypes[slot];
                  break;
               }
               if ((ghostOn && bestTimes[slot] > 0) || fromSave) {
                  autoPlay = true;
                  changeState( (byte)11, true);
                  return;
               }
               changeState( (byte)8, true);
               return;
            }
            if (state == 45) {
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)43, false);
               return;
            }
            if (state == 46) {
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)47, false);
               return;
            }
            if (state == 47) {
               if (roundIndex == 14) {
                  if (selectedCar == 1) {
                     if (totals[0][0] == 0) {
                        achieved[2] = true;
                     }
                  } else if (difficulty == 0) {
                     if (totals[0][0] == 0) {
                        achieved[0] = true;
                     }
                  } else if (totals[0][0] == 0) {
                     achieved[1] = true;
                  }
                  ScreenRenderer.textLines = 5;
                  changeState( (byte)48, false);
                  return;
               }
               ++roundIndex;
               ++slot;
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)45, false);
            }
            return;
         case '\u0001':
            if (state == 17) {
               if (mode == 1) {
                  ScreenRenderer.focusIndex = 0;
                  changeState( (byte)40, false);
                  return;
               }
               changeState( (byte)21, false);
               return;
            }
            if (state == 15) {
               if (mode == 1) {
                  changeState( (byte)43, false);
                  return;
               }
               changeState( (byte)17, false);
               return;
            }
            if (state == 16) {
               ScreenRenderer.focusIndex = 1;
               changeState( (byte)13, false);
               return;
            }
            if (state == 45) {
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)25, false);
               return;
            }
            if (state == 47) {
               return;
            }
            break;
         case '\u0003':
         case '4':
            if (state != 46 && state != 47 && state != 45) {
               if (ScreenRenderer.focusIndex == 0) {
                  if (ScreenRenderer.imageBaseA == 0) {
                     ScreenRenderer.imageBaseA = ScreenRenderer.subItems.length - 1;
                  } else {
                     --ScreenRenderer.imageBaseA;
                  }
               } else if (ScreenRenderer.focusIndex == 1) {
                  if (ScreenRenderer.imageBaseB == 0) {
                     ScreenRenderer.imageBaseB = ScreenRenderer.optionsA.length - 1;
                  } else {
                     --ScreenRenderer.imageBaseB;
                  }
               } else if (ScreenRenderer.focusIndex == 2) {
                  if (ScreenRenderer.imageBaseC == 0) {
                     ScreenRenderer.imageBaseC = ScreenRenderer.optionsB.length - 1;
                  } else if (ScreenRenderer.imageBaseC == 3 && ScreenRenderer.imageBaseB == 3) {
                     ScreenRenderer.imageBaseC -= 2;
                  } else {
                     --ScreenRenderer.imageBaseC;
                  }
               }
               if (ScreenRenderer.imageBaseC == 1) {
                  ScreenRenderer.imageBaseC = 0;
               }
               if (ScreenRenderer.imageBaseC == 3 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
                  ScreenRenderer.imageBaseC = 2;
               } else if (ScreenRenderer.imageBaseC == 2 && ScreenRenderer.imageBaseB == 3) {
                  ScreenRenderer.imageBaseC = 3;
               }
            }
            return;
         case '\u0004':
         case '6':
            if (state != 46 && state != 47 && state != 45) {
               if (ScreenRenderer.focusIndex == 0) {
                  if (ScreenRenderer.imageBaseA == ScreenRenderer.subItems.length - 1) {
                     ScreenRenderer.imageBaseA = 0;
                  } else {
                     ++ScreenRenderer.imageBaseA;
                  }
               } else if (ScreenRenderer.focusIndex == 1) {
                  if (ScreenRenderer.imageBaseB == ScreenRenderer.optionsA.length - 1) {
                     ScreenRenderer.imageBaseB = 0;
                  } else {
                     ++ScreenRenderer.imageBaseB;
                  }
               } else if (ScreenRenderer.focusIndex == 2) {
                  if (ScreenRenderer.imageBaseC == ScreenRenderer.optionsB.length - 1) {
                     ScreenRenderer.imageBaseC = 0;
                  } else if (ScreenRenderer.imageBaseC == 2 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
                     ScreenRenderer.imageBaseC = 0;
                  } else {
                     ++ScreenRenderer.imageBaseC;
                  }
               }
               if (ScreenRenderer.imageBaseC == 1) {
                  ScreenRenderer.imageBaseC = 2;
               }
               if (ScreenRenderer.imageBaseC == 3 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
                  ScreenRenderer.imageBaseC = 2;
               } else if (ScreenRenderer.imageBaseC == 2 && ScreenRenderer.imageBaseB == 3) {
                  ScreenRenderer.imageBaseC = 3;
               }
            }
            return;
         case '\u0005':
         case '2':
            --ScreenRenderer.pageOffset;
            if (ScreenRenderer.pageOffset < 0) {
               ScreenRenderer.pageOffset = 0;
            }
            return;
         case '\u0006':
         case '8':
            if (state == 46) {
               ++ScreenRenderer.pageOffset;
               if (ScreenRenderer.pageOffset > 15 - ScreenRenderer.pageSize) {
                  ScreenRenderer.pageOffset = 15 - ScreenRenderer.pageSize;
               }
            } else if (state == 47) {
               ++ScreenRenderer.pageOffset;
               if (ScreenRenderer.pageOffset > 15 - ScreenRenderer.pageSize) {
                  ScreenRenderer.pageOffset = 15 - ScreenRenderer.pageSize;
               }
            } else {
               ++ScreenRenderer.pageOffset;
               if (ScreenRenderer.pageOffset > 8) {
                  ScreenRenderer.pageOffset = 8;
               }
            }
            return;
         default:
            return;
      }
      changeState( (byte)8, true);
  }

  public static void vibrate(int duration) {
      if (vibrationOn) {
         display.vibrate(duration);
      }
  }

  public static void computeSpacing(int interval, int maxVal) {
      int[] arr = new int[roundStats.length];
      for (int i = 0; i < roundStats.length - 1; ++i) {
         if (difficulty == 0) {
            arr[i] = roundStats[i][1] * maxVal / costTableA[slot].length;
         } else {
            arr[i] = roundStats[i][1] * maxVal / costTableB[slot].length;
         }
      }
      int k = 0;
      if (arr[0] == 0) {
         k = 1;
      }
      boolean done = false;
      while (k < arr.length - 1 && !done) {
         if (interval <= arr[k]) {
            done = true;
         } else {
            ++k;
         }
      }
      if (arr[0] == 0) {
         visibleStart = k - 1;
      } else {
         visibleStart = k;
      }
      if (visibleStart == 0) {
         if (visibleStart == 0) {
            gapToNeighbour = arr[visibleStart + 1] - interval;
         } else {
            gapToNeighbour = arr[visibleStart - 1] - interval;
         }
      } else if (visibleStart == 0) {
         gapToNeighbour = interval - arr[visibleStart + 1];
      } else {
         gapToNeighbour = interval - arr[visibleStart - 1];
      }
      ++visibleStart;
  }

  private static void saveProgress(String key) {
      updateAchievements();
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         StringBuffer buf = new StringBuffer();
         if (key.startsWith("DANI")) {
            for (int i = 0; i < bestTimes.length; ++i) {
               buf.append(bestTimes[i]);
               buf.append("#");
            }
            if (ScreenRenderer.playerName == null) {
               ScreenRenderer.playerName = "";
            }
            if (ScreenRenderer.playerPhone == null) {
               ScreenRenderer.playerPhone = "";
            }
            buf.append(ScreenRenderer.playerName);
            buf.append("#");
            buf.append(ScreenRenderer.playerPhone);
            buf.append("#");
            buf.append(selectedCar);
            buf.append("#");
            buf.append(difficulty);
            buf.append("#");
            buf.append(roundIndex);
            buf.append("#");
            for (int i = 0; i < 15; ++i) {
               buf.append(totals[i][0]);
               buf.append("#");
               buf.append(totals[i][1]);
               buf.append("#");
               buf.append(totals[i][2]);
               buf.append("#");
            }
            buf.append(winsA);
            buf.append("#");
            buf.append(winsB);
            buf.append("#");
            buf.append(recordsA);
            buf.append("#");
            buf.append(recordsB);
            buf.append("#");
            buf.append(checkpointsPassed);
            buf.append("#");
            for (int i = 0; i < wonCounts.length; ++i) {
               buf.append(wonCounts[i]);
               buf.append("#");
            }
            for (int i = 0; i < achieved.length; ++i) {
               buf.append(achieved[i]);
               buf.append("#");
            }
         }
         dos.writeUTF(buf.toString());
         ResourceUtil.saveRecord(key, bos);
         dos.close();
      }
      catch (IOException ex) {
      }
  }

  private static void drawState(Graphics g, int s) {
      switch (s) {
         case 1:
            ScreenRenderer.drawLoadBar(g);
            break;
         case 2:
            ScreenRenderer.drawLogoAnimation(g);
            break;
         case 3:
            ScreenRenderer.drawSoundPrompt(g);
            break;
         case 4:
            ScreenRenderer.drawLogo(g);
            break;
         case 5:
         case 13:
         case 14:
         case 26:
            ScreenRenderer.drawMenuList(g);
            break;
         case 8:
         case 11:
            ScreenRenderer.drawGameScene(g);
            break;
         case 9:
         case 25:
         case 28:
         case 29:
            ScreenRenderer.drawConfirmPrompt(g);
            break;
         case 10:
            ScreenRenderer.drawRefuelScene(g);
            break;
         case 12:
         case 27:
            ScreenRenderer.drawTitledPopup(g, ScreenRenderer.title, ScreenRenderer.lastMessage);
            break;
         case 15:
            if (mode == 1) {
               ScreenRenderer.drawMenuScreen(g, texts[7]);
            } else {
               ScreenRenderer.drawMenuScreen(g, texts[8]);
            }
            break;
         case 16:
            ScreenRenderer.drawTripleMenu(g);
            break;
         case 17:
            if (mode == 1) {
               ScreenRenderer.drawCarSelectScreen(g, texts[7]);
            } else {
               ScreenRenderer.drawCarSelectScreen(g, texts[8]);
            }
            break;
         case 18:
         case 19:
            ScreenRenderer.drawListScreen(g, ScreenRenderer.title);
            break;
         case 20:
            ScreenRenderer.drawLogoScreen(g);
            break;
         case 21:
            ScreenRenderer.drawRankingScreen(g);
            break;
         case 22:
         case 23:
            ScreenRenderer.drawTextEntryScreen(g, ScreenRenderer.title);
            break;
         case 24:
            ScreenRenderer.drawLoadingScreen(g);
            break;
         case 40:
            ScreenRenderer.drawMenuItems(g);
            break;
         case 42:
            ScreenRenderer.drawNewChampionshipPrompt(g);
            break;
         case 43:
            ScreenRenderer.drawInfoScreen(g);
            break;
         case 45:
            ScreenRenderer.drawLevelPicker(g);
            break;
         case 46:
            ScreenRenderer.drawResultScreen(g);
            break;
         case 47:
            ScreenRenderer.drawLevelSummary(g);
            break;
         case 48:
            ScreenRenderer.drawChampionshipWonScreen(g);
            break;
         case 50:
            ScreenRenderer.drawAchievementsScreen(g);
            break;
         case 51:
            ScreenRenderer.drawAchievementDetail(g);
            break;
         case 60:
            ScreenRenderer.drawConnectPrompt(g);
            break;
         case 61:
            ScreenRenderer.drawListScreen(g, ScreenRenderer.title);
            break;
         case 62:
            ScreenRenderer.drawSendRecordPrompt(g);
            break;
         case 63:
            ScreenRenderer.drawRetrySendPrompt(g);
            break;
      }
  }

  private static void unpackGhost(byte[] buf) {
      for (int i = 0; i < ghostTicks.length; ++i) {
         ghostTicks[i] = (short)(buf[i * 2] << 8 | (buf[i * 2 + 1] & 0xFF));
      }
      for (int i = 0; i < ghostMoves.length; ++i) {
         ghostMoves[i] = buf[i + ghostTicks.length * 2];
      }
  }

  private static void printShorts(short[] arr) {
      String str = "";
      for (int i = 0; i < arr.length; ++i) {
         str = new StringBuffer().append(str).append(arr[i]).append(", ").toString();
      }
  }

  private static void swapShorts(short[] a, int fromIdx, int step, int i, int j) {
      for (int offset = -fromIdx; offset < step - fromIdx; ++offset) {
         a[i + offset] ^= a[j + offset];
         a[j + offset] ^= a[i + offset];
         a[i + offset] ^= a[j + offset];
      }
  }

  private static boolean loadSegmentType(final DataInputStream dis, int index) {
      if (dis != null) {
         try {
            short w = dis.readByte();
            short h = dis.readByte();
            ScreenRenderer.tileStride[index] = w;
            ScreenRenderer.shadowData[index] = (short)(ScreenRenderer.tileSize * w);
            ScreenRenderer.extraData[index] = (short)(ScreenRenderer.tileSize * h);
            ScreenRenderer.tileMatrix[index] = new short[w * h];
            for (int j = 0; j < ScreenRenderer.tileMatrix[index].length; ++j) {
               ScreenRenderer.tileMatrix[index][j] = dis.readByte();
            }
            byte numA = dis.readByte();
            routesA[index] = new short[numA * 2];
            for (int i = 0; i < numA * 2; i += 2) {
               routesA[index][i] = dis.readShort();
               routesA[index][i + 1] = dis.readShort();
            }

            byte numB = dis.readByte();
            routesB[index] = new short[numB * 2];
            for (int i = 0; i < numB * 2; i += 2) {
               routesB[index][i] = dis.readShort();
               routesB[index][i + 1] = dis.readShort();
            }

            byte numC = dis.readByte();
            routesC[index] = new short[numC * 2];
            for (int i = 0; i < numC * 2; i += 2) {
               routesC[index][i] = dis.readShort();
               routesC[index][i + 1] = dis.readShort();
            }

         } catch (final IOException ex) {
            System.err.println("I/O ERROR!! ERROR found while LOADING levels");
            ex.printStackTrace();
         }
      }
      return true;
  }

  public static boolean loadTrackFile(final String fileName) {
      if (loadLevelFile(fileName)) {
         if (ScreenRenderer.axisMode == 1) {
            ScreenRenderer.pathData = sortShorts(ScreenRenderer.pathData, ScreenRenderer.xIndexOffset, ScreenRenderer.stride, ScreenRenderer.xIndexOffset, ScreenRenderer.pathData.length - 2);
            ScreenRenderer.objectData = sortShorts(ScreenRenderer.objectData, ScreenRenderer.xIndexOffset, ScreenRenderer.stride, ScreenRenderer.xIndexOffset, ScreenRenderer.objectData.length - 2);
         } else {
            ScreenRenderer.pathData = sortShorts(ScreenRenderer.pathData, ScreenRenderer.yIndexOffset, ScreenRenderer.stride, ScreenRenderer.yIndexOffset, ScreenRenderer.pathData.length - 1);
            ScreenRenderer.objectData = sortShorts(ScreenRenderer.objectData, ScreenRenderer.yIndexOffset, ScreenRenderer.stride, ScreenRenderer.yIndexOffset, ScreenRenderer.objectData.length - 1);
         }
      }
      return true;
  }

  private static byte[] packMoves() {
      byte[] buf = new byte[1500];
      for (int i = 0; i < moveValues.length; ++i) {
         buf[i * 2] = (byte)(moveValues[i] >>> 8);
         buf[i * 2 + 1] = (byte)(moveValues[i] & 255);
      }
      for (int i = moveValues.length * 2; i < moveTypes.length + moveValues.length * 2; ++i) {
         buf[i] = moveTypes[i - moveValues.length * 2];
      }
      return buf;
  }

  private static byte[] copyBytes(byte[] src) {
      byte[] dst = new byte[src.length];
      for (short i = 0; i < src.length; ++i) {
         dst[i] = src[i];
      }
      return dst;
  }

  private static short[] copyShorts(short[] src) {
      short[] dst = new short[src.length];
      for (short i = 0; i < src.length; ++i) {
         dst[i] = src[i];
      }
      return dst;
  }

  private static short[] sortShorts(short[] src, int offset, int stride, int i, int j) {
      short[] result;
      if (i < j) {
         short pivot = src[i];
         int l = i + stride;
         int r = j;
         boolean done = true;
         while (done) {
            while (l < j && src[l] >= pivot) {
               l += stride;
            }
            while (r > i && src[r] < pivot) {
               r -= stride;
            }
            if (l < r) {
               swapShorts(src, offset, stride, l, r);
            } else {
               done = false;
            }
         }
         if (src[r] > pivot) {
            swapShorts(src, offset, stride, r, i);
         }
         result = sortShorts(sortShorts(src, offset, stride, i, r - stride), offset, stride, r + stride, j);
      } else {
         result = src;
      }
      return result;
  }

  private static int[][] sortRows(int[][] src, int col, int i, int j, boolean desc) {
      int[][] result = null;
      if (i < j) {
         int l = i;
         int r = j;
         int w;
         if (desc) {
            w = src[i][col];
            boolean done = true;
            while (done) {
               while (l < j && src[l][col] >= w) {
                  ++l;
               }
               while (r > i && src[r][col] < w) {
                  --r;
               }
               if (l < r) {
                  for (int cc = 0; cc < src[l].length; ++cc) {
                     src[l][cc] ^= src[r][cc];
                     src[r][cc] ^= src[l][cc];
                     src[l][cc] ^= src[r][cc];
                  }
               } else {
                  done = false;
               }
            }
            if (src[r][col] > w) {
               for (int cc = 0; cc < src[l].length; ++cc) {
                  src[i][cc] ^= src[r][cc];
                  src[r][cc] ^= src[i][cc];
                  src[i][cc] ^= src[r][cc];
               }
            }
         } else {
            w = src[i][col];
            boolean done = true;
            while (done) {
               while (l < j && src[l][col] <= w) {
                  ++l;
               }
               while (r > i && src[r][col] > w) {
                  --r;
               }
               if (l < r) {
                  for (int cc = 0; cc < src[l].length; ++cc) {
                     src[l][cc] ^= src[r][cc];
                     src[r][cc] ^= src[l][cc];
                     src[l][cc] ^= src[r][cc];
                  }
               } else {
                  done = false;
               }
            }
            if (src[r][col] < w) {
               for (int cc = 0; cc < src[l].length; ++cc) {
                  src[i][cc] ^= src[r][cc];
                  src[r][cc] ^= src[i][cc];
                  src[i][cc] ^= src[r][cc];
               }
            }
         }
         result = sortRows(src, col, i, r - 1, desc);
         result = sortRows(result, col, r + 1, j, desc);
      } else {
         result = src;
      }
      return result;
  }

  public static int lowerBound(short[] items, int offset, int step, int value) {
      int start = 0;
      int end = items.length / step - 1;
      int tempPos = 0;
      while (start < end) {
         tempPos = (start + end) / 2;
         if (items[tempPos * step + offset] <= value) {
            end = tempPos;
         } else {
            start = tempPos + 1;
         }
      }
      return start * step;
  }

  public static void collectGarbage() {
      System.gc();
  }

  private static void handleKeyB(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (state == 16) {
               if (mode == 1) {
                  roundIndex = 0;
                  slot = 0;
                  weatherType = circuitWeatherTypes[roundIndex];
                  worldType = circuitWorldTypes[roundIndex];
                  break;
               }
               slot = ScreenRenderer.imageBaseA;
               weatherType = ScreenRenderer.imageBaseC;
               worldType = sequenceC[ScreenRenderer.imageBaseB];
               showingMyBest = true;
               ghostOn = true;
               changeState( (byte)21, false);
               return;
            }
            if (state == 17) {
               selectedCar = ScreenRenderer.imageBaseA;
               if (selectedCar != 0 && (selectedCar != 1 || !achieved[0])) {
                  return;
               }
               if (mode == 1) {
                  ScreenRenderer.pageOffset = 0;
                  changeState( (byte)45, false);
                  return;
               }
               changeState( (byte)15, false);
               return;
            }
            if (state == 15) {
               selectedLevel = ScreenRenderer.imageBaseA;
               selectedVariant = ScreenRenderer.imageBaseB;
               if (mode == 1) {
                  worldType = circuitWorldTypes[slot];
                  weatherType = circuitWeatherTypes[slot];
                  break;
               }
               if ((ghostOn && bestTimes[slot] > 0) || fromSave) {
                  autoPlay = true;
                  changeState( (byte)11, true);
                  return;
               }
               changeState( (byte)8, true);
               return;
            }
            if (state == 45) {
               changeState( (byte)43, false);
               return;
            }
            if (state == 46) {
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)47, false);
               return;
            }
            if (state == 47) {
               if (roundIndex == 14) {
                  if (selectedCar == 1) {
                     if (totals[0][0] == 0) {
                        achieved[2] = true;
                     }
                  } else if (difficulty == 0) {
                     if (totals[0][0] == 0) {
                        achieved[0] = true;
                     }
                  } else if (totals[0][0] == 0) {
                     achieved[1] = true;
                  }
                  ScreenRenderer.textLines = 5;
                  changeState( (byte)48, false);
                  return;
               }
               ++roundIndex;
               ++slot;
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)45, false);
            }
            return;
         case '\u0001':
            if (state == 17) {
               if (mode == 1) {
                  ScreenRenderer.focusIndex = 0;
                  changeState( (byte)40, false);
                  return;
               }
               changeState( (byte)21, false);
               return;
            }
            if (state == 15) {
               if (mode == 1) {
                  changeState( (byte)43, false);
                  return;
               }
               changeState( (byte)17, false);
               return;
            }
            if (state == 16) {
               ScreenRenderer.focusIndex = 1;
               changeState( (byte)13, false);
               return;
            }
            if (state == 45) {
               changeState( (byte)25, false);
               return;
            }
            if (state == 46) {
               SoundPlayer.stopAll();
               break;
            }
            if (state == 47) {
               changeState( (byte)5, false);
               return;
            }
            break;
         case '\u0003':
         case '4':
            if (ScreenRenderer.focusIndex == 0) {
               if (ScreenRenderer.imageBaseA == 0) {
                  ScreenRenderer.imageBaseA = ScreenRenderer.subItems.length - 1;
               } else {
                  --ScreenRenderer.imageBaseA;
               }
            } else if (ScreenRenderer.focusIndex == 1) {
               if (ScreenRenderer.imageBaseB == 0) {
                  ScreenRenderer.imageBaseB = ScreenRenderer.optionsA.length - 1;
               } else {
                  --ScreenRenderer.imageBaseB;
               }
            } else if (ScreenRenderer.focusIndex == 2) {
               if (ScreenRenderer.imageBaseC == 0) {
                  ScreenRenderer.imageBaseC = ScreenRenderer.optionsB.length - 1;
               } else if (ScreenRenderer.imageBaseC == 3 && ScreenRenderer.imageBaseB == 3) {
                  ScreenRenderer.imageBaseC -= 2;
               } else {
                  --ScreenRenderer.imageBaseC;
               }
            }
            if (ScreenRenderer.imageBaseC == 1) {
               ScreenRenderer.imageBaseC = 0;
            }
            if (ScreenRenderer.imageBaseC == 3 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
               ScreenRenderer.imageBaseC = 2;
            } else if (ScreenRenderer.imageBaseC == 2 && ScreenRenderer.imageBaseB == 3) {
               ScreenRenderer.imageBaseC = 3;
            }
            return;
         case '\u0004':
         case '6':
            if (ScreenRenderer.focusIndex == 0) {
               if (ScreenRenderer.imageBaseA == ScreenRenderer.subItems.length - 1) {
                  ScreenRenderer.imageBaseA = 0;
               } else {
                  ++ScreenRenderer.imageBaseA;
               }
            } else if (ScreenRenderer.focusIndex == 1) {
               if (ScreenRenderer.imageBaseB == ScreenRenderer.optionsA.length - 1) {
                  ScreenRenderer.imageBaseB = 0;
               } else {
                  ++ScreenRenderer.imageBaseB;
               }
            } else if (ScreenRenderer.focusIndex == 2) {
               if (ScreenRenderer.imageBaseC == ScreenRenderer.optionsB.length - 1) {
                  ScreenRenderer.imageBaseC = 0;
               } else if (ScreenRenderer.imageBaseC == 2 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
                  ScreenRenderer.imageBaseC = 0;
               } else {
                  ++ScreenRenderer.imageBaseC;
               }
            }
            if (ScreenRenderer.imageBaseC == 1) {
               ScreenRenderer.imageBaseC = 2;
            }
            if (ScreenRenderer.imageBaseC == 3 && (ScreenRenderer.imageBaseB == 0 || ScreenRenderer.imageBaseB == 1 || ScreenRenderer.imageBaseB == 2)) {
               ScreenRenderer.imageBaseC = 2;
            } else if (ScreenRenderer.imageBaseC == 2 && ScreenRenderer.imageBaseB == 3) {
               ScreenRenderer.imageBaseC = 3;
            }
            return;
         case '\u0005':
         case '2':
            if (ScreenRenderer.focusIndex == 0) {
               ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
            } else {
               --ScreenRenderer.focusIndex;
            }
            return;
         case '\u0006':
         case '8':
            if (ScreenRenderer.focusIndex == ScreenRenderer.menuItems.length - 1) {
               ScreenRenderer.focusIndex = 0;
            } else {
               ++ScreenRenderer.focusIndex;
            }
            return;
         default:
            return;
      }
      changeState( (byte)8, true);
  }

  private static void applyAction(int action) {
      switch (action) {
         case 2:
            loadTexts();
            ScreenRenderer.loadResource( (byte)18, (byte)0);
            stateEnteredTime = System.currentTimeMillis();
            break;
         case 3:
            ScreenRenderer.unloadResource( (byte)1, (byte)1);
            break;
         case 5:
            ScreenRenderer.visibleRows = 7;
            ScreenRenderer.scrollOffset = ScreenRenderer.focusIndex - (ScreenRenderer.visibleRows - 1);
            if (ScreenRenderer.scrollOffset < 0) {
               ScreenRenderer.scrollOffset = 0;
            }
            ScreenRenderer.loadResource( (byte)0, (byte)3);
            SoundPlayer.playMidi(0, -1);
            break;
         case 8:
         case 11:
            if (previousState == 28) {
               ScreenRenderer.visibleHi = 0;
               ScreenRenderer.visibleLo = 0;
               playerCar = null;
               rivalCar = null;
               int midX = (ScreenRenderer.roadLines[0] + ScreenRenderer.roadLines[2]) / 2;
               int startY = (ScreenRenderer.roadLines[1] + ScreenRenderer.roadLines[3]) / 2;
               short firstAngle = ScreenRenderer.angleTable[slot];
               playerCar = new RaceCar(midX, startY, 0, view, false);
               playerCar.heading = firstAngle;
               playerCar.setMode(selectedVariant);
               if (action == 11) {
                  int secondX = (ScreenRenderer.roadLines[0] + ScreenRenderer.roadLines[2]) / 2;
                  int secondY = (ScreenRenderer.roadLines[1] + ScreenRenderer.roadLines[3]) / 2;
                  short otherAngle = ScreenRenderer.angleTable[slot];
                  rivalCar = new RaceCar(secondX, secondY, 0, view, true);
                  rivalCar.heading = otherAngle;
                  if (fromSave) {
                     rivalCar.setMode(onlineGhostVariant);
                  } else {
                     rivalCar.setMode(selectedVariant);
                  }
                  ghostMoveIndex = 0;
               }
               startRound();
               ScreenRenderer.loadResource( (byte)2, (byte)4);
            }
            break;
         case 9:
         case 25:
         case 48:
         case 60:
            if (previousState != 18) {
               drawState(ScreenRenderer.offscreenGfx, previousState);
            }
            break;
         case 10:
            effectStart = now;
            fuel = 0;
            phase = 0;
            break;
         case 27:
            SoundPlayer.playMidi(2, 1);
            // fall through
         case 12:
            ScreenRenderer.textSpacing = 0;
            ScreenRenderer.scrollOffset = 0;
            ScreenRenderer.textLength = ScreenRenderer.fonts[1].wrap(ScreenRenderer.lastMessage.toCharArray(), 125).length;
            ScreenRenderer.textLines = Math.min(ScreenRenderer.textLength, 9);
            drawState(ScreenRenderer.offscreenGfx, previousState);
            break;
         case 13:
            ScreenRenderer.loadResource( (byte)1, (byte)3);
            break;
         case 14:
            ScreenRenderer.loadResource( (byte)2, (byte)3);
            SoundPlayer.playMidi(0, -1);
            break;
         case 15:
            ScreenRenderer.loadResource( (byte)3, (byte)3);
            SoundPlayer.playMidi(3, -1);
            break;
         case 16:
            ScreenRenderer.loadResource( (byte)5, (byte)3);
            SoundPlayer.playMidi(3, -1);
            break;
         case 17:
            ScreenRenderer.loadResource( (byte)4, (byte)3);
            SoundPlayer.playMidi(3, -1);
            break;
         case 18:
            ScreenRenderer.loadResource( (byte)6, (byte)3);
            if (previousState != 8 && previousState != 11) {
               break;
            }
            drawState(ScreenRenderer.offscreenGfx, previousState);
            break;
         case 19:
            ScreenRenderer.loadResource( (byte)8, (byte)3);
            break;
         case 20:
            SoundPlayer.playMidi(1, 1);
            ScreenRenderer.loadResource( (byte)21, (byte)1);
            drawState(ScreenRenderer.offscreenGfx, previousState);
            break;
         case 22:
            ScreenRenderer.title = texts[289];
            ScreenRenderer.textBox = new MultiTapTextBox(ScreenRenderer.fonts[1], 6);
            ScreenRenderer.textBox.setColors(0, 16777215);
            ScreenRenderer.textBox.setText(ScreenRenderer.playerName);
            break;
         case 23:
            ScreenRenderer.title = texts[288];
            ScreenRenderer.textBox = new MultiTapTextBox(ScreenRenderer.fonts[1], 9);
            ScreenRenderer.textBox.setColors(0, 16777215);
            ScreenRenderer.textBox.setText(ScreenRenderer.playerPhone);
            ScreenRenderer.textBox.setKeyTable("0+", "1", "2", "3", "4", "5", "6", "7", "8", "9");
            break;
         case 26:
            ScreenRenderer.loadResource( (byte)7, (byte)3);
            break;
         case 40:
            ScreenRenderer.loadResource( (byte)20, (byte)3);
            break;
         case 43:
            ScreenRenderer.loadResource( (byte)21, (byte)3);
            SoundPlayer.playMidi(3, -1);
            break;
         case 50:
            updateAchievements();
            SoundPlayer.playMidi(0, -1);
            break;
         case 61:
            ScreenRenderer.loadResource( (byte)22, (byte)3);
            drawState(ScreenRenderer.offscreenGfx, previousState);
            break;
      }
  }

  private static void loadProgress(String key) {
      final DataInputStream dis = ResourceUtil.openRecordStream(key);
      if (dis == null) {
         saveProgress(key);
      } else {
         try {
            final String data = dis.readUTF();
            dis.close();
            parseIndex = 0;
            if (key.startsWith("DANI")) {
               for (int i = 0; i < bestTimes.length; ++i) {
                  bestTimes[i] = Integer.parseInt(readToken(data));
               }
               ScreenRenderer.playerName = readToken(data);
               ScreenRenderer.playerPhone = readToken(data);
               selectedCar = Integer.parseInt(readToken(data));
               difficulty = (byte)Integer.parseInt(readToken(data));
               roundIndex = Integer.parseInt(readToken(data));
               slot = roundIndex;
               for (int i = 0; i < 15; ++i) {
                  totals[i][0] = Integer.parseInt(readToken(data));
                  totals[i][1] = Integer.parseInt(readToken(data));
                  totals[i][2] = Integer.parseInt(readToken(data));
               }
               winsA = Integer.parseInt(readToken(data));
               winsB = Integer.parseInt(readToken(data));
               recordsA = Integer.parseInt(readToken(data));
               recordsB = Integer.parseInt(readToken(data));
               checkpointsPassed = Integer.parseInt(readToken(data));
               for (int i = 0; i < wonCounts.length; ++i) {
                  wonCounts[i] = Integer.parseInt(readToken(data));
               }
               for (int i = 0; i < achieved.length; ++i) {
                  achieved[i] = parseBoolean(readToken(data));
               }
            }
         }
         catch (Exception e) {
         }
      }
  }

  private static void printBytes(byte[] arr) {
      String str = "";
      for (int i = 0; i < arr.length; ++i) {
         str = new StringBuffer().append(str).append(arr[i]).append(", ").toString();
      }
  }

  private static boolean loadLevelFile(String filename) {
      boolean result = true;
      try {
         final DataInputStream dis = new DataInputStream(ScreenRenderer.strings.openResource(filename));
         ScreenRenderer.axisMode = dis.readByte();
         ScreenRenderer.axisMode = 2;
         int pathCount = dis.readShort() * 3;
         ScreenRenderer.pathData = new short[pathCount];
         for (int i = 0; i < ScreenRenderer.pathData.length; i += 3) {
            if (i < pathCount) {
               ScreenRenderer.pathData[i] = dis.readByte();
               ScreenRenderer.pathData[i + 1] = dis.readShort();
               ScreenRenderer.pathData[i + 2] = dis.readShort();
            } else {
               ScreenRenderer.pathData[i] = 0;
               ScreenRenderer.pathData[i + 1] = 0;
               ScreenRenderer.pathData[i + 2] = 0;
            }
         }
         final byte marker = dis.readByte();
         if (marker != -1) {
            result = false;
         }
         int objCount = dis.readShort() * 3;
         ScreenRenderer.objectData = new short[objCount];
         for (int i = 0; i < ScreenRenderer.objectData.length; i += 3) {
            if (i < objCount) {
               ScreenRenderer.objectData[i] = dis.readByte();
               ScreenRenderer.objectData[i + 1] = dis.readShort();
               ScreenRenderer.objectData[i + 2] = dis.readShort();
               if (ScreenRenderer.objectData[i] == 27) {
                  ScreenRenderer.objectData[i] = randomByte();
               }
            } else {
               ScreenRenderer.objectData[i] = 0;
               ScreenRenderer.objectData[i + 1] = 0;
               ScreenRenderer.objectData[i + 2] = 0;
               ScreenRenderer.objectData[i] = 0;
            }
         }
         final byte marker2 = dis.readByte();
         if (marker2 != -1) {
            result = false;
         }
         int roadCount = dis.readShort() * 4;
         ScreenRenderer.roadLinesLength = roadCount;
         ScreenRenderer.roadLines = new short[roadCount];
         for (int i = 0; i < ScreenRenderer.roadLines.length; i += 4) {
            if (i < roadCount) {
               ScreenRenderer.roadLines[i] = dis.readShort();
               ScreenRenderer.roadLines[i + 1] = dis.readShort();
               ScreenRenderer.roadLines[i + 2] = dis.readShort();
               ScreenRenderer.roadLines[i + 3] = dis.readShort();
            } else {
               ScreenRenderer.roadLines[i] = 0;
               ScreenRenderer.roadLines[i + 1] = 0;
               ScreenRenderer.roadLines[i + 2] = 0;
               ScreenRenderer.roadLines[i + 3] = 0;
            }
         }
         final byte marker3 = dis.readByte();
         if (marker3 != -1) {
            result = false;
         }
         int signCount = dis.readShort() * 5;
         ScreenRenderer.signData = new short[signCount];
         for (int i = 0; i < ScreenRenderer.signData.length; i += 5) {
            if (i < signCount) {
               ScreenRenderer.signData[i] = dis.readByte();
               ScreenRenderer.signData[i + 1] = dis.readShort();
               ScreenRenderer.signData[i + 2] = dis.readShort();
               ScreenRenderer.signData[i + 3] = dis.readShort();
               ScreenRenderer.signData[i + 4] = dis.readShort();
            } else {
               ScreenRenderer.signData[i] = 0;
               ScreenRenderer.signData[i + 1] = 0;
               ScreenRenderer.signData[i + 2] = 0;
               ScreenRenderer.signData[i + 3] = 0;
               ScreenRenderer.signData[i + 4] = 0;
            }
         }
         final byte marker4 = dis.readByte();
         if (marker4 != -1) {
            result = false;
         }
         final byte marker5 = dis.readByte();
         if (marker5 != -2) {
            result = false;
         }
         dis.close();
      }
      catch (final IOException ex) {
         ex.printStackTrace();
         result = false;
      }
      return result;
  }

  private static void handleKeyC(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            changeState( (byte)51, false);
            break;
         case '\u0001':
            ScreenRenderer.focusIndex = 1;
            changeState( (byte)5, false);
            break;
         case '\u0005':
         case '2':
            scrollUp();
            break;
         case '\u0006':
         case '8':
            scrollDown();
            break;
      }
  }

  private static void applyState(int oldState) {
      switch (oldState) {
         case 2:
            ScreenRenderer.unloadResource( (byte)18, (byte)0);
            break;
         case 5:
         case 13:
         case 15:
            ScreenRenderer.unloadResource( (byte)3, (byte)1);
            ScreenRenderer.unloadResource( (byte)4, (byte)1);
            ScreenRenderer.unloadResource( (byte)16, (byte)1);
            ScreenRenderer.unloadResource( (byte)6, (byte)1);
            ScreenRenderer.unloadResource( (byte)7, (byte)1);
            ScreenRenderer.unloadResource( (byte)8, (byte)1);
            ScreenRenderer.unloadResource( (byte)9, (byte)1);
            ScreenRenderer.unloadResource( (byte)10, (byte)1);
            ScreenRenderer.unloadResource( (byte)12, (byte)1);
            ScreenRenderer.unloadResource( (byte)13, (byte)1);
            ScreenRenderer.unloadResource( (byte)14, (byte)1);
            ScreenRenderer.unloadResource( (byte)15, (byte)1);
            ScreenRenderer.unloadResource( (byte)17, (byte)1);
            ScreenRenderer.unloadResource( (byte)0, (byte)2);
            ScreenRenderer.unloadResource( (byte)12, (byte)0);
            ScreenRenderer.unloadResource( (byte)14, (byte)0);
            ScreenRenderer.unloadResource( (byte)13, (byte)0);
            ScreenRenderer.unloadResource( (byte)22, (byte)1);
            ScreenRenderer.unloadResource( (byte)16, (byte)0);
            ScreenRenderer.unloadResource( (byte)38, (byte)1);
            ScreenRenderer.unloadResource( (byte)5, (byte)1);
            break;
         case 8:
         case 20:
         case 24:
         case 27:
         case 28:
         case 29:
            ScreenRenderer.unloadResource( (byte)0, (byte)4);
            ScreenRenderer.unloadResource( (byte)1, (byte)4);
            ScreenRenderer.unloadResource( (byte)2, (byte)1);
            ScreenRenderer.unloadResource( (byte)0, (byte)0);
            ScreenRenderer.unloadResource( (byte)6, (byte)0);
            ScreenRenderer.unloadResource( (byte)7, (byte)0);
            ScreenRenderer.unloadResource( (byte)2, (byte)0);
            ScreenRenderer.unloadResource( (byte)8, (byte)0);
            ScreenRenderer.unloadResource( (byte)3, (byte)0);
            ScreenRenderer.unloadResource( (byte)4, (byte)0);
            ScreenRenderer.unloadResource( (byte)5, (byte)0);
            ScreenRenderer.unloadResource( (byte)9, (byte)0);
            ScreenRenderer.unloadResource( (byte)10, (byte)0);
            ScreenRenderer.unloadResource( (byte)15, (byte)0);
            ScreenRenderer.unloadResource( (byte)17, (byte)0);
            ScreenRenderer.unloadResource( (byte)3, (byte)2);
            ScreenRenderer.unloadResource( (byte)18, (byte)1);
            ScreenRenderer.unloadResource( (byte)2, (byte)4);
            if (mode == 0 && playerCar.finished && ((bestTimes[slot] != 0 && tick < bestTimes[slot]) || bestTimes[slot] == 0)) {
               // a new best time: keep this run as the slot's ghost
               ghostTicks = copyShorts(moveValues);
               ghostMoves = copyBytes(moveTypes);
               printShorts(ghostTicks);
               printBytes(ghostMoves);
               slotStates[slot] = packMoves();
               saveSlot(slot);
               slotLevel[slot] = (byte)playerCar.level;
               bestTimes[slot] = tick;
               saveProgress("DANI");
               playerCar = null;
               rivalCar = null;
            }
            ScreenRenderer.visibleHi = 0;
            ScreenRenderer.visibleLo = 0;
            break;
      }
  }

  private static boolean parseBoolean(String value) {
      return value.equals("true");
  }

  private static void initArrays() {
      ghostTicks = new short[500];
      ghostMoves = new byte[500];
      moveValues = new short[500];
      moveTypes = new byte[500];
      slotLevel = new byte[16];
      slotStates = new byte[16][];
      for (int i = 0; i < 16; ++i) {
         slotStates[i] = new byte[1500];
      }
      bestTimes = new int[16];
      random = new Random(System.currentTimeMillis());
      roundDurations = new int[15];
      roundStats = new int[15][3];
      totals = new int[15][3];
      for (int i = 0; i < 15; ++i) {
         roundDurations[i] = 0;
         roundStats[i][0] = 0;
         roundStats[i][1] = 0;
         roundStats[i][2] = 0;
         totals[i][0] = i;
         totals[i][1] = 0;
         totals[i][2] = 0;
      }
      wonCounts = new int[16];
  }

  private static void handleKeyD(char key) {
      switch (key) {
         case '\u0001':
            changeState( (byte)50, false);
            break;
      }
  }

  // One loading step of a transition; called once per frame until stepTarget is reached.
  private static void runActions(int target) {
      switch (target) {
         case 4:
            switch (stepCounter) {
               case 0:
                  stateEnteredTime = System.currentTimeMillis();
                  break;
               case 1:
                  ScreenRenderer.loadResource( (byte)0, (byte)2);
                  break;
               case 2:
                  ScreenRenderer.loadResource( (byte)4, (byte)1);
                  ScreenRenderer.loadResource( (byte)3, (byte)1);
                  break;
               case 3:
                  ScreenRenderer.loadResource( (byte)19, (byte)1);
                  ScreenRenderer.unloadResource( (byte)18, (byte)0);
                  break;
               case 4:
                  loadProgress("DANI");
                  break;
            }
            break;
         case 5:
            switch (stepCounter) {
               case 0:
                  ScreenRenderer.unloadResource( (byte)1, (byte)1);
                  ScreenRenderer.loadResource( (byte)0, (byte)3);
                  ScreenRenderer.scrollOffset = 0;
                  break;
               case 1:
                  ScreenRenderer.loadResource( (byte)3, (byte)1);
                  ScreenRenderer.loadResource( (byte)4, (byte)1);
                  break;
               case 3:
                  ScreenRenderer.loadResource( (byte)16, (byte)1);
                  break;
               case 4:
                  ScreenRenderer.loadResource( (byte)6, (byte)1);
                  break;
               case 5:
                  ScreenRenderer.loadResource( (byte)7, (byte)1);
                  break;
               case 6:
                  ScreenRenderer.loadResource( (byte)8, (byte)1);
                  break;
               case 7:
                  ScreenRenderer.loadResource( (byte)9, (byte)1);
                  break;
               case 8:
                  ScreenRenderer.loadResource( (byte)10, (byte)1);
                  break;
               case 10:
                  ScreenRenderer.loadResource( (byte)12, (byte)1);
                  break;
               case 11:
                  ScreenRenderer.loadResource( (byte)13, (byte)1);
                  break;
               case 12:
                  ScreenRenderer.loadResource( (byte)14, (byte)1);
                  break;
               case 13:
                  ScreenRenderer.loadResource( (byte)15, (byte)1);
                  break;
               case 14:
                  ScreenRenderer.loadResource( (byte)17, (byte)1);
                  break;
               case 15:
                  ScreenRenderer.loadResource( (byte)4, (byte)2);
                  break;
               case 16:
                  ScreenRenderer.loadResource( (byte)0, (byte)2);
                  break;
               case 17:
                  ScreenRenderer.loadResource( (byte)1, (byte)2);
                  break;
               case 18:
                  ScreenRenderer.loadResource( (byte)2, (byte)2);
                  break;
               case 19:
                  ScreenRenderer.loadResource( (byte)12, (byte)0);
                  break;
               case 20:
                  ScreenRenderer.loadResource( (byte)19, (byte)1);
                  break;
               case 21:
                  ScreenRenderer.loadResource( (byte)20, (byte)1);
                  break;
               case 22:
                  ScreenRenderer.loadResource( (byte)14, (byte)0);
                  break;
               case 23:
                  ScreenRenderer.loadResource( (byte)13, (byte)0);
                  break;
               case 24:
                  ScreenRenderer.loadResource( (byte)22, (byte)1);
                  break;
               case 25:
                  ScreenRenderer.loadResource( (byte)16, (byte)0);
                  ScreenRenderer.loadResource( (byte)38, (byte)1);
                  break;
               case 26:
                  ScreenRenderer.loadResource( (byte)38, (byte)1);
                  break;
               case 27:
                  ScreenRenderer.loadResource( (byte)39, (byte)1);
                  break;
               case 28:
                  ScreenRenderer.loadResource( (byte)40, (byte)1);
                  break;
               case 29:
                  ScreenRenderer.loadResource( (byte)5, (byte)1);
                  if (soundOn) {
                     SoundPlayer.playMidi(0, -1);
                  }
                  break;
               case 31:
                  ScreenRenderer.loadResource( (byte)42, (byte)1);
                  break;
            }
            break;
         case 8:
            switch (stepCounter) {
               case 0:
                  SoundPlayer.stopAll();
                  if (nextState == 8) {
                     rivalCar = null;   // the ghost car exists only in a ghost race (11)
                  }
                  ScreenRenderer.loadResource( (byte)0, (byte)4);
                  break;
               case 1:
                  ScreenRenderer.loadResource( (byte)1, (byte)4);
                  break;
               case 2:
                  ScreenRenderer.loadResource( (byte)2, (byte)1);
                  break;
               case 3:
                  ScreenRenderer.loadResource( (byte)0, (byte)0);
                  break;
               case 4:
                  ScreenRenderer.loadResource( (byte)7, (byte)0);
                  ScreenRenderer.loadResource( (byte)2, (byte)0);
                  break;
               case 5:
                  ScreenRenderer.loadResource( (byte)3, (byte)0);
                  break;
               case 6:
                  ScreenRenderer.loadResource( (byte)4, (byte)0);
                  break;
               case 7:
                  ScreenRenderer.loadResource( (byte)5, (byte)0);
                  break;
               case 8:
                  ScreenRenderer.loadResource( (byte)8, (byte)0);
                  ScreenRenderer.loadResource( (byte)9, (byte)0);
                  break;
               case 9:
                  ScreenRenderer.loadResource( (byte)9, (byte)0);
                  break;
               case 10:
                  ScreenRenderer.loadResource( (byte)10, (byte)0);
                  break;
               case 12:
                  ScreenRenderer.loadResource( (byte)15, (byte)0);
                  break;
               case 13:
                  ScreenRenderer.loadResource( (byte)17, (byte)0);
                  break;
               case 14:
                  ScreenRenderer.loadResource( (byte)3, (byte)2);
                  break;
               case 15:
                  ScreenRenderer.loadResource( (byte)4, (byte)2);
                  break;
               case 16:
                  ScreenRenderer.loadResource( (byte)2, (byte)2);
                  break;
               case 17:
                  ScreenRenderer.loadResource( (byte)18, (byte)1);
                  break;
               case 18:
                  ScreenRenderer.loadResource( (byte)2, (byte)4);
                  startRound();
                  break;
            }
            break;
         case 11:
            if (stepCounter < stateDuration(8)) {
               runActions(8);
            } else {
               ScreenRenderer.loadResource( (byte)6, (byte)0);
               startRound();
               ghostMoveIndex = 0;
            }
            break;
         case 13:
            if (stepCounter < stateDuration(5)) {
               runActions(5);
            } else {
               ScreenRenderer.loadResource( (byte)1, (byte)3);
            }
            break;
         case 16:
            if (stepCounter < stateDuration(5)) {
               runActions(5);
            } else {
               ScreenRenderer.loadResource( (byte)5, (byte)3);
               SoundPlayer.playMidi(3, -1);
            }
            break;
         case 20:
            ScreenRenderer.loadResource( (byte)21, (byte)1);
            break;
         case 21:
            if (server.fetchTop10()) {
               ScreenRenderer.rankSelected = 0;
               rankingLoaded[slot] = true;
               showingMyBest = false;
            } else if (rankingLoaded[slot]) {
               showingMyBest = false;
            } else {
               showingMyBest = true;
            }
            break;
         case 46:
            if (stepCounter < stateDuration(5)) {
               runActions(5);
            } else {
               roundStats[0][0] = 0;
               roundStats[0][1] = tick;
               roundStats[0][2] = 0;
               sortRows(roundStats, 1, 0, roundStats.length - 1, false);
               sortTotals();
               if (difficulty == 0) {
                  computeSpacing(tick, costTableA[slot].length);
               } else {
                  computeSpacing(tick, costTableB[slot].length);
               }
               ScreenRenderer.resultTitle = ResourceUtil.replaceSubstring(texts[287], "%%POSITION%%", texts[visibleStart - 1 + 300]);
               if (previousState == 27) {
                  ScreenRenderer.resultValue = "--:--:--";
               } else {
                  ScreenRenderer.resultValue = ScreenRenderer.formatTime(tick);
               }
            }
            break;
      }
  }

  private void updateCurrentState() throws IOException {
      switch (state) {
         case 1:
            updateLoading();
            break;
         case 2:
            updateLogoAnimation();
            break;
         case 3:
            updateSoundToggle();
            keys.clear();
            break;
         case 4:
            updateIntro();
            break;
         case 5:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 21:
         case 26:
         case 40:
         case 43:
         case 45:
         case 46:
         case 47:
         case 50:
         case 51:
         case 61:
            runStateLoop();
            break;
         case 8:
         case 11:
            updateRound();
            break;
         case 9:
         case 25:
         case 28:
         case 29:
            updateConfirmPrompt();
            break;
         case 10:
            updateRefuel();
            break;
         case 12:
            updateRepeat();
            updateMessagePopup();
            break;
         case 20:
            updateResults();
            break;
         case 22:
         case 23:
            updateTextEntry();
            break;
         case 24:
            updateSendRecord();
            break;
         case 27:
            updateTimeUp();
            break;
         case 42:
            updateNewChampionshipPrompt();
            break;
         case 48:
            updateChampionshipWonScreen();
            break;
         case 60:
            updateConnectPrompt();
            break;
         case 62:
            updateSendRecordPrompt();
            break;
         case 63:
            updateRetrySendPrompt();
            break;
      }
  }

  private static void handleKeyE(char key) {
      switch (key) {
         case '\u0000':
            if (showingMyBest) {
               if (ghostOn && bestTimes[slot] > 0) {
                  loadSlot(slot);
                  unpackGhost(slotStates[slot]);
                  printShorts(ghostTicks);
                  printBytes(ghostMoves);
               } else {
                  for (int i = 0; i < ghostTicks.length; ++i) {
                     ghostTicks[i] = 0;
                  }
                  for (int i = 0; i < ghostMoves.length; ++i) {
                     ghostMoves[i] = 0;
                  }
                  autoPlay = false;
               }
               changeState( (byte)17, false);
            } else if (rankingLoaded[slot] && attempts[slot] != 0) {
               ScreenRenderer.title = texts[96];
               changeState( (byte)61, false);
            }
            break;
         case '\u0001':
            fromSave = false;
            changeState( (byte)16, false);
            break;
         case '\u0002':
         case '5':
            if (showingMyBest) {
               ghostOn = !ghostOn;
            } else if (rankingLoaded[slot] && attempts[slot] != 0) {
               ScreenRenderer.title = texts[96];
               changeState( (byte)61, false);
            }
            break;
         case '\u0003':
         case '4':
            if (!showingMyBest) {
               showingMyBest = true;
            }
            break;
         case '\u0004':
         case '6':
            if (showingMyBest) {
               changeState( (byte)60, false);
            }
            break;
         case '\u0005':
         case '2':
            if (!showingMyBest) {
               --ScreenRenderer.rankSelected;
               if (ScreenRenderer.rankSelected < 0) {
                  ScreenRenderer.rankSelected = rowCounts[slot] - 1;
               }
            }
            break;
         case '\u0006':
         case '8':
            if (!showingMyBest) {
               ++ScreenRenderer.rankSelected;
               if (ScreenRenderer.rankSelected > rowCounts[slot] - 1) {
                  ScreenRenderer.rankSelected = 0;
               }
            }
            break;
      }
  }

  private static void loadSlot(int index) {
      final DataInputStream dis = ResourceUtil.openRecordStream(new StringBuffer().append("DANI_CIRCUIT").append(index).toString());
      try {
         final String data = dis.readUTF();
         dis.close();
         parseIndex = 0;
         for (int i = 0; i < slotStates[index].length; ++i) {
            slotStates[index][i] = Byte.parseByte(readToken(data));
         }
         slotLevel[index] = (byte)Integer.parseInt(readToken(data));
      }
      catch (Exception ex) {
      }
  }

  private static void updateSendRecord() {
      boolean sent = server.sendKeys();
      if (sent) {
         sent = server.sendFrames();
      }
      if (sent) {
         ScreenRenderer.title = texts[96];
         ScreenRenderer.lastMessage = texts[295];
         changeState( (byte)12, false);
      } else {
         changeState( (byte)63, false);
      }
  }

  private static void handleKeyF(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.focusIndex == 0) {
               soundOn = !soundOn;
               if (state == 14) {
                  if (!soundOn) {
                     SoundPlayer.stopMidi(0);
                  } else {
                     SoundPlayer.playWav(5, 1);
                     SoundPlayer.playMidi(0, -1);
                  }
                  applyAction(14);
               } else {
                  if (soundOn) {
                     SoundPlayer.playWav(5, 1);
                  }
                  applyAction(19);
               }
            } else if (ScreenRenderer.focusIndex == 1) {
               if (state == 14) {
                  vibrationOn = !vibrationOn;
                  if (vibrationOn) {
                     vibrate(500);
                  }
                  applyAction(14);
               } else {
                  vibrationOn = !vibrationOn;
                  if (vibrationOn) {
                     vibrate(500);
                  }
                  applyAction(19);
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[64]) {
               if (state == 14) {
                  if (moreGamesEnabled) {
                     ScreenRenderer.focusIndex = 3;
                  } else {
                     ScreenRenderer.focusIndex = 2;
                  }
                  changeState( (byte)5, false);
               } else {
                  if (moreGamesEnabled) {
                     ScreenRenderer.focusIndex = 3;
                  } else {
                     ScreenRenderer.focusIndex = 2;
                  }
                  changeState( (byte)18, false);
               }
            }
            break;
         case '\u0001':
            if (state == 14) {
               ScreenRenderer.focusIndex = 2;
               changeState( (byte)5, false);
            }
            break;
         case '\u0005':
         case '2':
            moveUp();
            break;
         case '\u0006':
         case '8':
            moveDown();
            break;
      }
  }

  private static void saveSlot(int index) {
      final String recordName = new StringBuffer().append("DANI_CIRCUIT").append(index).toString();
      try {
         final ByteArrayOutputStream bos = new ByteArrayOutputStream();
         final DataOutputStream dos = new DataOutputStream(bos);
         final StringBuffer stringBuffer = new StringBuffer();
         parseIndex = 0;
         if (recordName.startsWith(recordName)) {
            new StringBuffer().append("** saveGame(").append(recordName).append(") **").toString();
            for (int i = 0; i < slotStates[index].length; ++i) {
               stringBuffer.append(slotStates[index][i]);
               stringBuffer.append("#");
            }
            stringBuffer.append(slotLevel[index]);
            stringBuffer.append("#");
         }
         dos.writeUTF(stringBuffer.toString());
         ResourceUtil.saveRecord(recordName, bos);
         dos.close();
      }
      catch (IOException ex) {
      }
  }

  private static void updateRefuel() {
      addFuel();
      playerCar.recover();
      if (fuel >= 200 && phase == 0) {
         phase = 1;
         phaseStart = now;
      } else if (phase == 1) {
         if (phaseStart + 1600L < now) {
            phase = 2;
            phaseStart = now;
         }
      } else if (phase == 2) {
         if (phaseStart + 2000L < now) {
            if (mode == 0 && autoPlay) {
               changeState( (byte)11, false);
            } else {
               changeState( (byte)8, false);
            }
         }
      }
      if (rivalCar != null) {
         replayGhostMoves();
         ScreenRenderer.updateCameraRange();
         rivalCar.update();
      }
      ++fuel;
      ++tick;
      if (timeRemaining > 0) {
         --timeRemaining;
      }
  }

  private static void handleKeyG(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[16]) {
               ScreenRenderer.focusIndex = 0;
               if (roundIndex == 0) {
                  resetRounds();
                  changeState( (byte)26, false);
               } else {
                  changeState( (byte)42, false);
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[15]) {
               slot = roundIndex;
               ScreenRenderer.pageOffset = 0;
               changeState( (byte)45, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[64]) {
               ScreenRenderer.focusIndex = 0;
               changeState( (byte)13, false);
            }
            break;
         case '\u0001':
            ScreenRenderer.focusIndex = 0;
            changeState( (byte)13, false);
            break;
         case '\u0005':
         case '2':
            moveUp();
            break;
         case '\u0006':
         case '8':
            moveDown();
            break;
      }
  }

  private static void updateRound() {
      if (now > countdownStart + countdownLen - 1500L) {
         handleMenuKeys();
      }
      if (state != 1) {
         ScreenRenderer.updateVisibleRange();
         if (weatherType == 2 || weatherType == 3) {
            ScreenRenderer.updateSnow();
         }
         playerCar.update();
         if (state == 11) {
            if (mode == 2 && stagesDone >= 4 || mode != 2 && now > countdownStart + countdownLen - 1500L) {
               replayGhostMoves();
               ScreenRenderer.updateCameraRange();
               rivalCar.update();
            }
         }
         updateLaps();
         if (playerCar.finished) {
            SoundPlayer.playWav(1, 1);
            if (timeRemaining <= 0) {
               ScreenRenderer.title = texts[80];
               ScreenRenderer.lastMessage = texts[79];
               changeState( (byte)27, false);
            } else {
               // Row 0 still holds the player with no time, so row 1 is the fastest rival.
               if ((mode == 1 && tick < roundStats[1][1]) || (mode == 0 && (tick < bestTimes[slot] || bestTimes[slot] == 0))) {
                  if (difficulty == 0) {
                     if (mode == 1) {
                        ++winsA;
                     } else {
                        ++recordsA;
                     }
                  } else if (mode == 1) {
                     ++winsB;
                  } else {
                     ++recordsB;
                  }
               }
               if (state == 18 || state == 19) {
                  if (mode == 0 && ((ghostOn && bestTimes[slot] > 0) || fromSave)) {
                     changeState( (byte)11, false);
                  } else {
                     changeState( (byte)8, false);
                  }
                  changeState( (byte)20, false);
               } else {
                  changeState( (byte)20, false);
               }
            }
         }
         if ((mode == 2 && stagesDone >= 4 && now > countdownStart + countdownLen - 1500L) || (mode != 2 && now > countdownStart + countdownLen - 1500L)) {
            ++tick;
            --timeRemaining;
            if (timeRemaining == 0) {
               tick = timeLimit;
            } else if (timeRemaining <= -200) {
               ScreenRenderer.title = texts[80];
               ScreenRenderer.lastMessage = texts[79];
               changeState( (byte)27, false);
            }
         }
      }
      if (mode == 2 && stagesDone < 4) {
         ScreenRenderer.title = texts[52];
         ScreenRenderer.lastMessage = texts[stagesDone + 151];
         changeState( (byte)12, false);
         ++stagesDone;
      }
  }

  private static void handleKeyH(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex].equals(texts[293])) {
               showingMyBest = false;
               ghostRecordId = Long.parseLong(rankings[slot][ScreenRenderer.rankSelected][0]);
               boolean sent = server.fetchKeys();
               if (sent) {
                  sent = server.fetchFrames();
               }
               if (sent) {
                  fromSave = true;
                  onlineGhostLevel = Integer.parseInt(rankings[slot][ScreenRenderer.rankSelected][3]);
                  onlineGhostVariant = Integer.parseInt(rankings[slot][ScreenRenderer.rankSelected][4]);
                  printShorts(ghostTicks);
                  printBytes(ghostMoves);
                  slotStates[slot] = packMoves();
                  saveSlot(slot);
                  bestTimes[slot] = Integer.parseInt(rankings[slot][ScreenRenderer.rankSelected][2]);
                  ScreenRenderer.title = texts[96];
                  ScreenRenderer.lastMessage = texts[296];
                  changeState( (byte)12, false);
               } else {
                  fromSave = false;
                  ScreenRenderer.title = texts[96];
                  ScreenRenderer.lastMessage = texts[297];
                  changeState( (byte)12, false);
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex].equals(texts[294])) {
               showingMyBest = false;
               ghostRecordId = Long.parseLong(rankings[slot][ScreenRenderer.rankSelected][0]);
               boolean sent = server.fetchKeys();
               if (sent) {
                  sent = server.fetchFrames();
               }
               if (sent) {
                  fromSave = true;
                  onlineGhostLevel = Integer.parseInt(rankings[slot][ScreenRenderer.rankSelected][3]);
                  onlineGhostVariant = Integer.parseInt(rankings[slot][ScreenRenderer.rankSelected][4]);
                  printShorts(ghostTicks);
                  printBytes(ghostMoves);
                  moveValues = copyShorts(ghostTicks);
                  moveTypes = copyBytes(ghostMoves);
                  ScreenRenderer.title = texts[96];
                  ScreenRenderer.lastMessage = texts[296];
                  changeState( (byte)12, false);
               } else {
                  fromSave = false;
                  ScreenRenderer.title = texts[96];
                  ScreenRenderer.lastMessage = texts[297];
                  changeState( (byte)12, false);
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[64]) {
               showingMyBest = false;
               changeState( (byte)21, false);
            }
            break;
         case '\u0001':
            showingMyBest = false;
            changeState( (byte)21, false);
            break;
         case '\u0005':
         case '2':
            moveUp();
            break;
         case '\u0006':
         case '8':
            moveDown();
            break;
      }
  }

  private static void updateLaps() {
      if (playerCar.lapCounter != -1) {
         if (playerCar.lapCounter - 200 < tick && playerCar.courseType == 0) {
            playerCar.courseType = 1;
         } else if (playerCar.lapCounter < tick) {
            playerCar.courseType = 2;
         }
      }
      if (rivalCar != null && rivalCar.lapCounter != -1) {
         if (rivalCar.lapCounter - 200 < tick && rivalCar.courseType == 0) {
            rivalCar.courseType = 1;
         } else if (rivalCar.lapCounter < tick) {
            rivalCar.courseType = 2;
         }
      }
  }

  private static void handleKeyI(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[291]) {
               changeState( (byte)28, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[290]) {
               if (mode == 0 && ((ghostOn && bestTimes[slot] > 0) || fromSave)) {
                  changeState( (byte)11, false);
                  --tick;
               } else {
                  changeState( (byte)8, false);
               }
               playerCar.crash();
               recordMove( (byte)5);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[15]) {
               if (mode == 0 && ((ghostOn && bestTimes[slot] > 0) || fromSave)) {
                  changeState( (byte)11, false);
               } else {
                  changeState( (byte)8, false);
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[244]) {
               ScreenRenderer.focusIndex = 0;
               changeState( (byte)19, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[292]) {
               ScreenRenderer.focusIndex = 4;
               changeState( (byte)29, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[13]) {
               ScreenRenderer.focusIndex = 0;
               changeState( (byte)9, false);
            }
            break;
         case '\u0005':
         case '2':
            moveUp();
            break;
         case '\u0006':
         case '8':
            moveDown();
            break;
      }
  }

  private static void updateLogoAnimation() {
      if (now > stateEnteredTime + 2000L) {
         ScreenRenderer.loadResource( (byte)1, (byte)1);
         changeState( (byte)4, true);
      }
      keys.clear();
  }

  private static void handleKeyJ(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[64]) {
               if (mode == 1) {
                  ScreenRenderer.focusIndex = 0;
                  changeState( (byte)40, false);
               } else {
                  ScreenRenderer.focusIndex = 1;
                  changeState( (byte)13, false);
               }
            } else {
               difficulty = (byte)ScreenRenderer.focusIndex;
               if (mode == 1) {
                  changeState( (byte)17, false);
               } else {
                  fromSave = false;
                  changeState( (byte)16, false);
               }
            }
            break;
         case '\u0001':
            if (mode == 1) {
               changeState( (byte)40, false);
            } else {
               changeState( (byte)13, false);
            }
            break;
         case '\u0005':
         case '2':
            if (ScreenRenderer.focusIndex == 0) {
               ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
            } else {
               --ScreenRenderer.focusIndex;
            }
            break;
         case '\u0006':
         case '8':
            if (ScreenRenderer.focusIndex == ScreenRenderer.menuItems.length - 1) {
               ScreenRenderer.focusIndex = 0;
            } else {
               ++ScreenRenderer.focusIndex;
            }
            break;
      }
  }

  private static void updateIntro() {
      if (now > stateEnteredTime + 3000L) {
         changeState( (byte)3, false);
      }
      keys.clear();
  }

  private static void handleKeyK(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[7]) {
               ScreenRenderer.focusIndex = 0;
               mode = 1;
               changeState( (byte)40, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[8]) {
               fromSave = false;
               ScreenRenderer.focusIndex = 0;
               mode = 0;
               changeState( (byte)26, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[52]) {
               slot = 15;
               mode = 2;
               worldType = 0;
               weatherType = 0;
               selectedVariant = 0;
               changeState( (byte)8, true);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[64]) {
               ScreenRenderer.focusIndex = 0;
               changeState( (byte)5, false);
            }
            break;
         case '\u0001':
            ScreenRenderer.focusIndex = 0;
            changeState( (byte)5, false);
            break;
         case '\u0005':
         case '2':
            if (ScreenRenderer.focusIndex == 0) {
               ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
            } else {
               --ScreenRenderer.focusIndex;
            }
            break;
         case '\u0006':
         case '8':
            if (ScreenRenderer.focusIndex == ScreenRenderer.menuItems.length - 1) {
               ScreenRenderer.focusIndex = 0;
            } else {
               ++ScreenRenderer.focusIndex;
            }
            break;
      }
  }

  private static void updateLoading() {
      if (!paused) {
         if (stepCounter < stepTarget) {
            runActions(nextState);
            ++stepCounter;
         } else {
            state = nextState;
         }
      }
  }

  private static void handleKeyL(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[5]) {
               ScreenRenderer.focusIndex = 0;
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = 0;
               changeState( (byte)13, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[12]) {
               if (!moreGamesEnabled) {
                  ScreenRenderer.focusIndex = 4;
               } else {
                  ScreenRenderer.focusIndex = 5;
               }
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = ScreenRenderer.focusIndex - (ScreenRenderer.visibleRows - 1);
               ScreenRenderer.title = texts[12];
               ScreenRenderer.lastMessage = texts[182];
               changeState( (byte)12, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[11]) {
               ScreenRenderer.focusIndex = 3;
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = ScreenRenderer.focusIndex - (ScreenRenderer.visibleRows - 1);
               ScreenRenderer.title = texts[11];
               ScreenRenderer.lastMessage = texts[150];
               changeState( (byte)12, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[244]) {
               ScreenRenderer.focusIndex = 0;
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = 0;
               changeState( (byte)14, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[14]) {
               saveProgress("DANI");
               running = false;
               midlet.running = false;
               SoundPlayer.stopAll();
               try {
                  midlet.platformRequest(moreGamesUrl);
               }
               catch (Exception ex) {
               }
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[9]) {
               menuIndex = 0;
               ScreenRenderer.focusIndex = 0;
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = 0;
               menuTop = menuTopDefault;
               menuBottomDefault = 150 / 5;
               menuBottom = menuBottomDefault;
               for (int i = 0; i < 30; ++i) {
                  scrollPositions[i] = 0;
                  visited[i] = true;
                  flagged[i] = false;
               }
               changeState( (byte)50, false);
            } else if (ScreenRenderer.menuItems[ScreenRenderer.focusIndex] == texts[13]) {
               ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
               ScreenRenderer.visibleRows = 7;
               ScreenRenderer.scrollOffset = 0;
               changeState( (byte)9, false);
            }
            break;
         case '\u0005':
         case '2':
            moveUp();
            break;
         case '\u0006':
         case '8':
            moveDown();
            break;
      }
  }

  private static void sortTotals() {
      for (int i = 0; i < 15; ++i) {
         for (int j = 0; j < 15; ++j) {
            if (totals[j][0] == roundStats[i][0]) {
               totals[j][1] += roundStats[i][1];
               totals[j][2] += multipliers[i];
            }
         }
      }
      sortRows(totals, 2, 0, totals.length - 1, true);
  }

  // Typing the cheat sequence on menu screens unlocks the debug keys.
  private static void checkCheatCode(char key) {
      if (key == "020783".charAt(cheatProgress)) {
         ++cheatProgress;
      } else {
         cheatProgress = 0;
      }
      if (cheatProgress == "020783".length()) {
         achieved[0] = true;
         cheatUnlocked = true;
         cheatProgress = 0;
      }
  }

  private static void startRound() {
      if (mode == 1) {
         slot = roundIndex;
      }
      if (mode == 1) {
         // Row 0 is the player's, with no time yet, so it sorts first until the race is over.
         roundStats[0][0] = 0;
         roundStats[0][1] = 0;
         roundStats[0][2] = 0;
         for (int i = 1; i < 15; ++i) {
            if (i <= 4) {
               if (difficulty == 0) {
               }
               roundDurations[i] = baseCostA[slot] + nextRandom(50);
               roundStats[i][0] = i;
               roundStats[i][1] = roundDurations[i];
               if (nextRandom(100) < 10) {
                  roundDurations[i] += 100;
                  roundStats[i][2] = nextRandom(2) + 1;
               } else {
                  roundStats[i][2] = 0;
               }
            } else if (i <= 5) {
               if (difficulty == 0) {
                  roundDurations[i] = baseCostA[slot] + nextRandom(150);
               } else {
                  roundDurations[i] = baseCostA[slot] + nextRandom(100);
               }
               roundStats[i][0] = i;
               roundStats[i][1] = roundDurations[i];
               if (nextRandom(100) < 20) {
                  roundDurations[i] += 100;
                  roundStats[i][2] = nextRandom(2) + 1;
               } else {
                  roundStats[i][2] = 0;
               }
            } else {
               if (difficulty == 0) {
                  roundDurations[i] = baseCostA[slot] + nextRandom(200);
               } else {
                  roundDurations[i] = baseCostA[slot] + nextRandom(150);
               }
               roundStats[i][0] = i;
               roundStats[i][1] = roundDurations[i];
               if (nextRandom(100) < 30) {
                  roundDurations[i] += 100;
                  roundStats[i][2] = nextRandom(2) + 1;
               } else {
                  roundStats[i][2] = 0;
               }
            }
         }
      }
      sortRows(roundStats, 1, 0, roundStats.length - 1, false);
      if (difficulty == 0) {
         timeRemaining = costTableA[slot][0];
      } else {
         timeRemaining = costTableB[slot][0];
      }
      if (cheatUnlocked) {
         timeRemaining = 69600;
      }
      tick = 0;
      moveCount = 0;
      stagesDone = 0;
      checkpointCount = 0;
      bounceCount = 0;
      jumpCount = 0;
      spinCount = 0;
      playerCar.courseType = 0;
      playerCar.level = selectedLevel;
      switch (selectedLevel) {
         case 0:
            if (weatherType == 3 || weatherType == 2) {
               playerCar.lapCounter = -1;
               playerCar.courseType = 2;
            } else {
               playerCar.lapCounter = 2400;
            }
            break;
         case 1:
            if (weatherType == 3 || weatherType == 2) {
               playerCar.lapCounter = -1;
               playerCar.courseType = 2;
            } else {
               playerCar.lapCounter = 4800;
            }
            break;
         case 2:
            if (weatherType == 3 || weatherType == 2) {
               playerCar.lapCounter = -1;
               playerCar.courseType = 0;
            } else {
               playerCar.lapCounter = 1200;
            }
            break;
      }
      if (rivalCar != null) {
         if (fromSave) {
            rivalCar.level = onlineGhostLevel;
            rivalCar.variant = onlineGhostVariant;
         } else {
            rivalCar.level = slotLevel[slot];
         }
         switch (rivalCar.level) {
            case 0:
               if (weatherType == 3 || weatherType == 2) {
                  rivalCar.lapCounter = -1;
                  rivalCar.courseType = 2;
               } else {
                  rivalCar.lapCounter = 2400;
               }
               break;
            case 1:
               if (weatherType == 3 || weatherType == 2) {
                  rivalCar.lapCounter = -1;
                  rivalCar.courseType = 2;
               } else {
                  rivalCar.lapCounter = 4800;
               }
               break;
            case 2:
               if (weatherType == 3 || weatherType == 2) {
                  rivalCar.lapCounter = -1;
                  rivalCar.courseType = 0;
               } else {
                  rivalCar.lapCounter = 1200;
               }
               break;
         }
      }
      if (mode != 2) {
         countdownStart = now;
      }
      if (rivalCar != null) {
         rivalCar.courseType = 0;
      }
  }

  private static void updateAchievements() {
      if (cheatUnlocked) {
         achieved[0] = true;
      }
      if (winsA > 0 || winsB > 0) {
         achieved[3] = true;
      }
      if (winsA >= 3) {
         achieved[4] = true;
      }
      if (winsA >= 8) {
         achieved[5] = true;
      }
      if (winsA >= 15) {
         achieved[6] = true;
      }
      if (winsB > 0) {
         achieved[7] = true;
      }
      if (winsB >= 3) {
         achieved[8] = true;
      }
      if (winsB >= 8) {
         achieved[9] = true;
      }
      if (winsB >= 15) {
         achieved[10] = true;
      }
      if (recordsA > 0) {
         achieved[11] = true;
      }
      if (recordsA >= 5) {
         achieved[12] = true;
      }
      if (recordsA >= 10) {
         achieved[13] = true;
      }
      if (recordsB > 0) {
         achieved[14] = true;
      }
      if (recordsB >= 5) {
         achieved[15] = true;
      }
      if (recordsB >= 10) {
         achieved[16] = true;
      }
      if (checkpointsPassed >= 10) {
         achieved[17] = true;
      }
      if (checkpointsPassed >= 25) {
         achieved[18] = true;
      }
      if (checkpointsPassed >= 50) {
         achieved[19] = true;
      }
      if (checkpointsPassed >= 100) {
         achieved[20] = true;
      }
      if (checkpointsPassed >= 200) {
         achieved[21] = true;
      }
      if (jumpCount >= 2) {
         achieved[26] = true;
      }
      for (int i = 0; i < 16; ++i) {
         if (wonCounts[i] > 0) {
            achieved[27] = true;
         }
         if (wonCounts[i] > 1) {
            achieved[28] = true;
         }
         if (wonCounts[i] > 4) {
            achieved[29] = true;
         }
      }
      achievedCount = 0;
      achievementScore = 0;
      for (int i = 0; i < achieved.length; ++i) {
         if (achieved[i]) {
            ++achievedCount;
            achievementScore += achievementPoints[i];
         }
      }
  }

  private static void loadTexts() {
      texts = null;
      collectGarbage();
      texts = ResourceUtil.readStrings(ScreenRenderer.strings.openResource("texts.dat"), 320);
      texts[182] = ResourceUtil.replaceSubstring(texts[182], "$SERIAL$", "LQNS63002");
      texts[182] = ResourceUtil.replaceSubstring(texts[182], "$VERSION$", midlet.getAppProperty("MIDlet-Version"));
      for (int i = 0; i < 30; ++i) {
         achievementNames[i] = texts[i * 2 + 183];
         achievementTexts[i] = texts[i * 2 + 183 + 1];
         achieved[i] = false;
         visited[i] = true;
      }
  }

  private static void runStateLoop() {
      while (keys.hasKeys) {
         lastKey = keys.poll();
         if (keys.lastKind != 0) {
            keys.clear();
         } else {
            checkCheatCode(lastKey);
            switch (state) {
               case 5:
                  handleKeyL(lastKey);
                  break;
               case 13:
                  handleKeyK(lastKey);
                  break;
               case 14:
               case 19:
                  handleKeyF(lastKey);
                  break;
               case 15:
               case 16:
               case 17:
                  handleKeyB(lastKey);
                  break;
               case 18:
                  handleKeyI(lastKey);
                  break;
               case 21:
                  handleKeyE(lastKey);
                  break;
               case 26:
                  handleKeyJ(lastKey);
                  break;
               case 40:
                  handleKeyG(lastKey);
                  break;
               case 43:
                  handleKeyMenuPopup();
                  break;
               case 45:
               case 46:
               case 47:
                  handleKey(lastKey);
                  break;
               case 50:
                  handleKeyC(lastKey);
                  break;
               case 51:
                  handleKeyD(lastKey);
                  break;
               case 61:
                  handleKeyH(lastKey);
                  break;
            }
         }
      }
  }

  private static void scrollUp() {
      menuBottomDefault += 30;
      menuIndex = Math.max(0, menuIndex - 1);
  }

  private static void scrollDown() {
      menuBottomDefault -= 30;
      menuIndex = Math.min(menuIndex + 1, 29);
  }

  private static void handleKeyMenuPopup() {
      switch (lastKey) {
         case '\u0000':
         case '\u0002':
         case '5':
            changeState( (byte)15, false);
            break;
         case '\u0001':
            ScreenRenderer.pageOffset = 0;
            changeState( (byte)45, false);
            break;
      }
  }

  private static void moveUp() {
      ScreenRenderer.highlightIndex = ScreenRenderer.focusIndex;
      --ScreenRenderer.focusIndex;
      if (ScreenRenderer.focusIndex < 0) {
         ScreenRenderer.focusIndex = 0;
      }
      if (ScreenRenderer.focusIndex < ScreenRenderer.scrollOffset) {
         --ScreenRenderer.scrollOffset;
      }
      lastKeyTime = now;
  }

  private static void moveDown() {
      ScreenRenderer.highlightIndex = ScreenRenderer.focusIndex;
      ++ScreenRenderer.focusIndex;
      if (ScreenRenderer.focusIndex > ScreenRenderer.menuItems.length - 1) {
         ScreenRenderer.focusIndex = ScreenRenderer.menuItems.length - 1;
      }
      if (ScreenRenderer.focusIndex > ScreenRenderer.scrollOffset + ScreenRenderer.visibleRows - 1) {
         ++ScreenRenderer.scrollOffset;
      }
      lastKeyTime = now;
  }

  private static void updateRepeat() {
      if (downHeld) {
         if (now > nextRepeatTime) {
            nextRepeatTime = now + 100L;
            if (ScreenRenderer.textSpacing < ScreenRenderer.textLength - 9) {
               ++ScreenRenderer.textSpacing;
            }
         }
      } else if (upHeld &&
         now > nextRepeatTime) {
         nextRepeatTime = now + 100L;
         if (ScreenRenderer.textSpacing > 0) {
            --ScreenRenderer.textSpacing;
         }
      }
  }

  private static void updateTextEntry() {
      while (keys.hasKeys) {
         lastKey = keys.poll();
         if (keys.lastKind != 0) {
            keys.clear();
            upHeld = false;
            downHeld = false;
         } else {
            switch (lastKey) {
               case '\u0000':
               case '\u0002':
                  if (state == 22) {
                     ScreenRenderer.playerName = ScreenRenderer.textBox.getText();
                     changeState( (byte)23, false);
                  } else {
                     ScreenRenderer.playerPhone = ScreenRenderer.textBox.getText();
                     saveProgress("DANI");
                     changeState( (byte)24, false);
                  }
                  break;
               case '\u0001':
                  if (state == 22) {
                     changeState( (byte)62, false);
                  } else {
                     changeState( (byte)22, false);
                  }
                  break;
               default:
                  ScreenRenderer.textBox.pressKey(lastKey);
                  break;
            }
         }
      }
  }

  private static void updateMessagePopup() {
      while (keys.hasKeys) {
         lastKey = keys.poll();
         if (keys.lastKind != 0) {
            keys.clear();
            upHeld = false;
            downHeld = false;
         } else {
            switch (lastKey) {
               case '\u0002':
               case '5':
                  if (previousState == 24) {
                     fromSave = false;
                     changeState( (byte)16, true);
                  } else if (previousState == 61) {
                     if (fromSave) {
                        changeState( (byte)17, false);
                     } else {
                        changeState( (byte)21, false);
                     }
                  } else if (previousState != 61) {
                     if (mode == 2 && stagesDone == 4) {
                        countdownStart = now;
                     }
                     changeState( previousState, false);
                  }
                  break;
               case '\u0005':
               case '2':
                  upHeld = true;
                  break;
               case '\u0006':
               case '8':
                  downHeld = true;
                  break;
            }
         }
      }
  }

  private static void updateResults() {
      while (keys.hasKeys) {
         lastKey = keys.poll();
         if (keys.lastKind != 0) {
            keys.clear();
            upHeld = false;
            downHeld = false;
         } else {
            switch (lastKey) {
               case '\u0002':
               case '5':
                  SoundPlayer.stopMidi(1);
                  if (mode == 1) {
                     ScreenRenderer.pageOffset = 0;
                     if (bounceCount == 0) {
                        achieved[24] = true;
                     }
                     if (bounceCount + jumpCount == 0) {
                        achieved[25] = true;
                     }
                     saveProgress("DANI");
                     changeState( (byte)46, true);
                  } else if (mode == 2) {
                     changeState( (byte)13, true);
                  } else {
                     if (tick < bestTimes[slot] || bestTimes[slot] == 0) {
                        ++wonCounts[slot];
                        saveProgress("DANI");
                        if (bounceCount == 0) {
                           achieved[24] = true;
                        }
                        if (jumpCount == 0) {
                           achieved[25] = true;
                        }
                        changeState( (byte)62, true);
                     } else {
                        fromSave = false;
                        changeState( (byte)16, true);
                     }
                  }
                  break;
            }
         }
      }
  }

  public final void loadSegmentTypes() {
      ScreenRenderer.tileMatrix = new short[ScreenRenderer.defaultTileSize][];
      ScreenRenderer.tileStride = new short[ScreenRenderer.defaultTileSize];
      ScreenRenderer.shadowData = new short[ScreenRenderer.defaultTileSize];
      ScreenRenderer.extraData = new short[ScreenRenderer.defaultTileSize];
      routesA = new short[ScreenRenderer.defaultTileSize][];
      routesB = new short[ScreenRenderer.defaultTileSize][];
      routesC = new short[ScreenRenderer.defaultTileSize][];
      DataInputStream dis = new DataInputStream(ScreenRenderer.strings.openResource("dani.bin"));
      for (int i = 0; i < ScreenRenderer.defaultTileSize; ++i) {
         loadSegmentType(dis, i);
      }
      try {
         dis.close();
      } catch (IOException e) {
      }
  }

  public final void runLoop() {
      frameDelay = 45;
      running = true;
      while (running) {
         now = System.currentTimeMillis() - startTime;
         try {
            updateCurrentState();
            repaint();
            serviceRepaints();
            final long realTime = System.currentTimeMillis() - startTime;
            if (realTime - now < frameDelay) {
               Thread.sleep(frameDelay - (realTime - now));
               if (frameDelay > 45) {
                  --frameDelay;
               }
            } else {
               Thread.sleep(5L);
               ++frameDelay;
            }
         }
         catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
            saveProgress("DANI");
            running = false;
            midlet.running = false;
            SoundPlayer.stopAll();
         }
      }
  }

  @Override
  public final void hideNotify() {
      midlet.pauseApp();
  }

  @Override
  public final void keyPressed(int key) {
      keys.keyPressed(key);
  }

  @Override
  public final void keyReleased(int key) {
      keys.keyReleased(key);
  }

  @Override
  public final void paint(Graphics graphics) {
      try {
         drawState(graphics, state);
      }
      catch (NullPointerException ex) {
         new StringBuffer().append("Game state: ").append(state).toString();
         ex.printStackTrace();
         running = false;
         midlet.running = false;
         SoundPlayer.stopAll();
      }
      catch (Exception ex2) {
         ex2.printStackTrace();
         running = false;
         midlet.running = false;
         SoundPlayer.stopAll();
      }
  }

  @Override
  public final void showNotify() {
      midlet.startApp();
  }
}
