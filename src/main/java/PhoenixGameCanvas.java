/*
 * Runs a vertical-scrolling shooter on a full-screen canvas as a state machine keyed by gameState.
 * The game thread in run does the logic for the current state, passes queued key presses to
 * handleKeyInput, then calls repaint and serviceRepaints. paint then draws that state, and during
 * play it also moves the player, enemies, shots and bonuses, because those draw methods update
 * positions as they draw. Live objects sit in fixed-size int tables where a state column of -1
 * marks a free slot, and positions are kept in tenths of a pixel. Images are cut by byte length
 * from packed PNG strips, and high scores plus the sound and shooting settings are kept in records
 * 1 and 2 of the "RedLark" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PhoenixGameCanvas extends FullCanvas implements Runnable
{
  /**
   * Many methods set this to a marker number when they start, so the exception text in paint and
   * the error screen can show roughly which step ran last. loadRecords and loadMonsterData also
   * store values they read in it.
   */
  private int                       errorCode;                       //код ошибки
  private String                    errorText;
  /**
   * gameState value for the error screen. run's exception handler switches to it, and paint then
   * prints the state, errorCode and errorText.
   */
  private final int                 errorState             = 999;
  /**
   * Owner of this canvas; run calls its exit once the main loop has ended.
   */
  private GameMIDlet                midlet;
  /**
   * Picture drawn at the bottom of the hero-select screen. It is loaded when New Game is confirmed
   * and released when a hero is chosen.
   */
  private Image                     sadImage               = null;
  /**
   * Thread that runs the loop in run; startGame creates and starts it.
   */
  private Thread                    gameThread;
  /**
   * Holds one of the STATE_* values, the plain value 71 for the scrolling story page, or
   * errorState. Both run and paint switch on it, so a new state needs a case in each.
   */
  private int                       gameState;                       //состояние игры
  private int                       menuPage;                        //страница меню - main, scores, option, help, about
  /**
   * Loop condition of run. It is set by the Quit menu item, the pause menu's Quit, stopGame, and
   * the star key after a failed paint. The current loop pass finishes before midlet.exit is
   * called.
   */
  private boolean                   exitRequested          = false;
  /**
   * True between keyPressed and keyReleased. While it stays set, run calls handleKeyInput on every
   * pass, which is what makes movement and help scrolling repeat while a key is held.
   */
  private boolean                   keyDown;
  /**
   * Last code passed to keyPressed. handleKeyInput reads it instead of taking a parameter, and
   * keyReleased leaves it unchanged, so it still holds the released key.
   */
  private int                       lastKeyCode;
  /**
   * Taken fresh from each paint call's Graphics. It is used only to set ARGB colours with alpha
   * for the translucent menu and selection boxes.
   */
  DirectGraphics                    directGraphics;

  /* Изображения */
  private Image[]                   textImages             = null;   // изображения надписей
  /**
   * 32 frames cut from frames 15 to 46 of me.png. By use in the code: 0-7 are bonus kinds, 8 is
   * the lives icon, 9-13 are explosion frames, 14-15 are enemy shot sprites, 16-18 are player
   * bullet sprites, 19-28 are digits 0-9, and 29-31 are shield overlay frames.
   */
  private Image[]                   spriteImages           = null;
  /**
   * Five frames per hero, starting at base (heroIndex - 1) * 5. Idle frames are base + 0 to 2,
   * picked by animFrame; base + 3 is drawn while moving left and base + 4 while moving right.
   */
  private Image[]                   playerImages           = null;   // массив 15 изображений для героев
  /**
   * Indexed by enemy type plus current animation frame. spawnEnemy also takes a monster's width
   * and height from the image at its type index.
   */
  private Image[]                   monsterImages          = null;   // массив 23 изображений для монстров
  /**
   * Ten slots matching the ten byte lengths of boss.png, filled for the current stage when its
   * boss appears. Slots 6 to 9 also serve as projectile sprites for the stage-2 boss attacks.
   */
  private Image[]                   bossImages             = null;
  /**
   * Image of the current boss special attack: the beam (b.png) or the ball (h.png). fireBossAttack
   * reloads it each time such an attack starts, and updateBullets draws it for shot codes 49 and
   * 50.
   */
  private Image                     effectImage            = null;
  private Image                     shieldImage            = null;   // щит
  /**
   * drawTitleScreen loads this on first use, and resetStage releases it, so the next title draw
   * reloads it from the resource.
   */
  private Image                     titleImage             = null;   // заставка
  /**
   * Cover picture loaded during the loading step. It is shown in STATE_COVER and released when the
   * story page starts.
   */
  private Image                     pageImage              = null;   // картинка

  /**
   * Scrolling background. resetStage sets it up and loads it per stage, run scrolls it while play
   * is active, paint draws it first, and spawnWave reads its scrollY to decide which waves are
   * due.
   */
  private TileMap                   tileMap                = null;
  /**
   * Subtracted from FRAME_DELAY to get the sleep at the end of each loop pass; run sets it to 0 on
   * start.
   */
  long                              frameTime;
  /**
   * Played for every handled key outside play and when a bonus is collected.
   */
  private Sound                     menuSound;
  /**
   * Played when a player bullet hits an enemy and when the player is hit.
   */
  private Sound                     hitSound;

  /**
   * First row of the boss dialogue on show. paint sets it and textEnd per stage when the dialogue
   * starts, then moves it on every ten ticks.
   */
  private int                       textIndex;
  private int                       textEnd;
  /**
   * Counts passes through STATE_LOADING in run. Pass 2 loads the cover and the shared resources,
   * and pass 12 moves on to the cover screen.
   */
  int                               introStep              = 0;
  /**
   * Logo image drawn once by the STATE_LOGO paint.
   */
  private Image                     introImage;
  private Random                    random                 = new Random();
  /**
   * Debounce counter. Handlers that act on a press set it to 4, and run lowers it by one each
   * pass, so a held key repeats a discrete menu step only about every fifth pass.
   */
  private int                       inputDelay             = 0;
  /**
   * keyPressed sets this and run clears it after one handleKeyInput call, so a key pressed and
   * released between two passes is still handled once.
   */
  private boolean                   keyPending             = false;
  private boolean                   soundOn                = true;   //звук по умолчанию включен
  private boolean                   shootingOn             = true;   //стрельба по умолчанию включена
  private boolean                   shootingRow            = false;  //флаг того на какой строке меню находитесь shoot or sound
  private int                       spareCounter;
  /**
   * Highlighted row of the main menu, from MENU_NEW_GAME to MENU_QUIT. Up and down wrap between
   * the first and last rows.
   */
  private int                       menuSelection;
  /**
   * resetStage, loadMonsterData, the boss dialogue and the boss attacks all branch on it; only the
   * values 1 to 3 have cases.
   */
  private int                       stage                  = 1;      //исходный уровень сложности игры
  /**
   * Time stamp for two waits: run starts scrolling only 500 ms after a stage begins, and it leaves
   * the cover screen 3000 ms after the cover appears.
   */
  private long                      stageStartTime;
  /**
   * Number of rows in monsterSchedule, read as the first byte of the stage's schedule file.
   */
  private int                       monsterCount           = 0;
  private int                       spareIndex             = 0;
  private InputStream               resourceStream;
  private long                      spareTime;
  /**
   * Ticks since the player died; at 20, run respawns the player and takes away one life.
   */
  private int                       deathTimer;
  /**
   * Flipped on every drawPlayer call. While invulnTimer is 0 or more, the player is drawn only
   * when this is 1, so the sprite blinks on alternate frames.
   */
  private int                       flickerToggle          = 0;
  private String[]                  highNames              = new String[]
                                                           { "XXX", "XXX", "XXX", "XXX", "XXX" }; // имена рекордов первые три буквы
  private String                    spareText              = "W";
  private char[]                    playerInitials         = new char[]
                                                           { 'W', 'W', 'W' };   // три символа, изменяемые игроком
  private int[]                     highScores             = new int[]
                                                           { 0, 0, 0, 0, 0 };   // очки рекордов
  /**
   * Persisted settings kept in record 2: index 0 is sound and index 1 is auto-fire, with 1 meaning
   * on. Every toggle flips the matching byte with xor 1 so the bytes stay in step with soundOn and
   * shootingOn.
   */
  private byte[]                    settingsBytes          = new byte[]
                                                           { 1, 1 };
  /**
   * Cached height of the small font, set in initResources; the help, story, pause and name-entry
   * layouts are built on it.
   */
  private int                       fontHeight;
  /**
   * Extra left shift for the "No" choice on the game-over screen.
   */
  private int                       buttonSpacing;
  private Font                      font;
  private RecordStore               recordStore;                     //рекорды
  /**
   * Tile sheet index handed to tileMap.loadTileSheet; resetStage chooses it per stage.
   */
  private int                       sheetIndex;

  /* Таблицы объектов; координаты хранятся в десятых долях пикселя */
  private static int[][]            shotTable;
  /**
   * Falling bonus pick-ups, 10 slots with columns named by ITEM_*. The columns are x and y in
   * tenths, kind 0-7 (also the spriteImages index drawn), state (-1 free, 1 live), x and y
   * velocity, width and height in pixels, and a bounce count.
   */
  private static int[][]            bonusTable;
  /**
   * Player bullets, 80 slots. Columns: 0 x and 1 y in tenths, 2 state (-1 free, 1 live), 3 sprite
   * index, 4 x velocity, 5 upward speed that updateBullets subtracts from y, and 6 damage dealt on
   * a hit.
   */
  private static int[][]            bulletTable;
  /**
   * Enemies and the boss, 15 slots of 20 columns named by ENEMY_*. The columns are position in
   * tenths, image base index, hit points, state (-1 free), animation frame and frame count,
   * movement pattern, size in pixels, velocity, animation tick, speed, direction flag, kind,
   * timer, mode, shot sprite and score value. Kind is -1 for monsters that hurt only by touch and
   * can't be shot, 1 for small monsters, 2 for large ones and 3 for the boss.
   */
  private static int[][]            enemyTable;
  /**
   * Explosion animations, 20 slots: centre x and y in pixels, current frame (-1 free), first
   * spriteImages index, last frame number, and a start delay in ticks.
   */
  private static int[][]            explosionTable;
  /**
   * One row per entry of mon<stage>.dat. Columns: 0 enemy type, 1 spawn pattern, 2 map row at
   * which the entry starts, 3 groups left to spawn, and 4 the original count, which is copied back
   * into column 3 when the schedule is replayed.
   */
  private byte[][]                  monsterSchedule        = null;
  /**
   * Insets that shrink the player's collision box: 0 applies on both the left and the right, 1 at
   * the top and 2 at the bottom. resetPlayer sets them per hero.
   */
  private static int[]              playerHitbox;
  /**
   * 21 vectors of length about 40 at 9-degree steps, from straight left (-40,0) through straight
   * down (0,40) to straight right (40,0). y grows downward. fireFan indexes them only within
   * 0-20.
   */
  private static int[][]            spreadVectors          =
                                                           {
      { -40, 0 }, { -39, 7 }, { -38, 13 }, { -36, 18 }, { -33, 24 }, { -28, 28 }, { -24, 33 }, { -18, 36 },
      { -13, 38 }, { -7, 39 }, { 0, 40 }, { 7, 39 }, { 13, 38 }, { 18, 36 }, { 24, 33 }, { 28, 28 }, { 33, 24 },
      { 36, 18 }, { 38, 13 }, { 39, 7 }, { 40, 0 } };

  /* Игрок параметры */
  private static int[]              playerState;
  /**
   * Player sprite size, taken from playerImages[1] in resetPlayer. resetStage and resetGame place
   * the player with it, so resetPlayer has to run first.
   */
  private static int                playerWidth;
  private static int                playerHeight;
  private static int                livesLeft;                       // количество жизней игрока
  /**
   * Health cap. The health bar in play is maxHealth * 8 pixels wide, so 6 health gives a 48-pixel
   * bar.
   */
  private static int                maxHealth;
  /**
   * Cap for playerState[4], which rises by one with each kill.
   */
  private static int                maxPowerLevel;
  private static final int          limitA                 = 5;
  private static final int          limitB                 = 12;
  private static int                spareStatic;
  /**
   * While set, contact damage and shot damage are both blocked, although a shot that hits is still
   * removed. run clears it once shieldTimer reaches shieldDuration, and keyPressed sets it for key
   * code -10.
   */
  private boolean                   shieldActive;
  /**
   * Set when health falls below zero with lives left. It stops scrolling, drawing, firing and
   * bonus pick-up until run respawns the player 20 ticks later.
   */
  private boolean                   playerDead             = false;
  /**
   * Every amount added during play is a multiple of 10 (enemy score values, 100-point caps, 20 per
   * kill), and only a continue adds 1. That is what lets the last digit work as a counter.
   */
  private int                       score                  = 0;
  /**
   * Score kept for the name-entry screen and for saveScore after score itself has been reset.
   */
  private int                       finalScore;
  /**
   * Ticks the current shield has lasted. It ends when this reaches shieldDuration, which grows by
   * 100 per shield bonus up to 200 and is cleared when the shield ends.
   */
  private int                       shieldTimer            = 0;
  private int                       shieldDuration;
  /**
   * Shield overlay frame, cycling 0, 1, 2 on each draw.
   */
  private int                       shieldFrame;
  private int                       spareDo;
  /**
   * spriteImages index 16, 17 or 18 used for new player bullets, set per hero and by the bullet
   * bonuses. checkCollisions also compares it with an enemy's shot sprite to decide on bonus
   * damage.
   */
  private int                       bulletSprite;
  /**
   * Shot sprite given to normal monsters: 15 on stages 1 and 2, 14 on stage 3.
   */
  private int                       enemyShotSprite;
  /**
   * 1 to 3, giving volleys of 2, 3 or 5 bullets. Each hit taken lowers it by one while auto-fire
   * is on, and resetGame puts it back to 1.
   */
  private int                       weaponLevel            = 1;
  /**
   * Set to 2 by keyReleased and to -1 by the resets.
   */
  private int                       releaseFlag;
  /**
   * Vertical pixel offset passed to drawWrappedText. The story page lowers it by one each paint
   * and the help keys move it in steps of 5. It starts at 60, so the story text first appears
   * lower on the screen.
   */
  private int                       scrollOffset           = 60;
  /**
   * Pixels passed to tileMap.scrollBy on each tick that scrolls.
   */
  private int                       scrollSpeed            = 2;
  private int                       spareO;
  private int                       playerX;                         // X-текущие координаты
  private int                       playerY;                         // Y-текущие координаты
  /**
   * Chosen hero, 1 to 3. It picks the stats in resetPlayer, the bullet layout in
   * firePlayerBullets, the frames in drawPlayer and the animation pace in animateHero.
   */
  private int                       heroIndex              = 1;
  /**
   * Idle frame offset cycling through -1, 0 and 1, so base + 1 + animFrame covers the three idle
   * frames.
   */
  private int                       animFrame;
  /**
   * Ticks since animFrame last changed; animateHero resets it when the hero's threshold is
   * reached.
   */
  private int                       animTimer;
  private int                       spareW;
  /**
   * Pixels moved per tick. Speed bonuses raise it up to maxSpeed, and hits lower it again, but
   * never below baseSpeed.
   */
  private int                       playerSpeed;
  private int                       maxSpeed;
  private int                       baseSpeed;
  /**
   * Ranges from 4 to 6. It sets both the volley interval, 8 - fireRate ticks, and the bullet
   * speed, 20 * (fireRate + 1) tenths per tick. At 4 that is a volley every 4 ticks at 10 pixels
   * per tick.
   */
  private int                       fireRate               = 4;
  /**
   * Ticks until the next volley may fire. run lowers it once per pass, and both auto-fire and
   * manual fire reload it.
   */
  private int                       fireCooldown;
  private int                       spareCase;
  private int                       spareCV;
  private int                       spareBO;
  /**
   * Shared tick counter. Blinking text shows while frameCounter % 6 <= 2, spawnWave spawns on
   * values where % 4 == 1, and the stage-clear screen waits for it to pass 30. In play it advances
   * only while the map scrolls.
   */
  private int                       frameCounter;
  /**
   * -1 when no direction key is held, otherwise UP, DOWN, LEFT or RIGHT. keyReleased clears it,
   * and drawPlayer moves the player by playerSpeed on each paint while it is set.
   */
  private int                       moveDir                = -1;
  private int                       spawnPattern           = -1;
  /**
   * Counters for the stage summary: "Run Away" shows totalSpawned - destroyedCount, and the bonus
   * is 20 points per kill.
   */
  private int                       totalSpawned           = 0;
  private int                       destroyedCount         = 0;
  private int                       spareB;
  private int                       occupiedCount;                   // занятые элементы пуль
  private int                       hitCount;
  /**
   * Nonnegative random values drawn per stage. Spawn patterns 9 and 10 take the starting height
   * from seedA for the first monster of a group and from seedB for the second.
   */
  private int                       seedA;
  private int                       seedB;
  private int                       seedC;
  /**
   * Three nonnegative random values per stage. Patterns 5 and 8 use entry spawned - 1 as each
   * monster's x, which fits the largest group size of three.
   */
  private int[]                     randomX;
  private int[]                     randomY;
  /**
   * Small monsters fire when a random value % fireChance == 1, about once per fireChance paints.
   * Large monsters fire every fireChance / 3 paints. The values are 100, 80 and 60 on stages 1 to
   * 3.
   */
  private int                       fireChance;
  /**
   * The boss counts its action steps here. Once the count passes shotInterval it resets and the
   * boss picks a special attack or a dive.
   */
  private int                       shotCount              = 0;
  private int                       shotInterval;
  /**
   * Boss action interval in ticks: 30, or 15 once its hit points are at or below hpThreshold.
   */
  private int                       moveThreshold;
  private int                       hpThreshold;
  /**
   * After the boss dies, this counts down from 6 while bossBurst is set. Explosions burst while it
   * is 0 or more, and the stage ends when it reaches -50.
   */
  private int                       bossBurstCount         = -1;
  private boolean                   bossBurst              = false;
  /**
   * True while the boss flies its aimed dive at the player. diveTurn marks that the dive has
   * turned and should end at the next return condition.
   */
  private boolean                   enemyDiving            = false;
  private boolean                   diveTurn               = false;
  private boolean                   spareFlag              = false;
  /**
   * Yes/No choice on the game-over screen; it is set back to Yes on every game over.
   */
  private boolean                   continueSelected       = true;
  /**
   * Set together with invulnTimer on each hit and at respawn. run clears it once invulnTimer has
   * counted down to -1.
   */
  private boolean                   invulnFlag             = false;
  /**
   * True while a boss special attack runs. updateEnemies then follows bossAttackMode and
   * bossAttackTimer instead of the boss's normal movement.
   */
  private boolean                   bossAttacking          = false;
  /**
   * Boss dialogue phase. It stops scrolling, freezes normal monster movement and shows the
   * dialogue box until paint spawns the boss.
   */
  private boolean                   bossIntro              = false;
  /**
   * One-time setup flag. The STATE_STAGE_CLEAR and STATE_STAGE_INTRO paints do their first-frame
   * work only while it is set, then clear it.
   */
  private boolean                   stateInit              = false;
  /**
   * Length of the boss dialogue in ticks, set to 200 by resetStage; bossIntroTimer counts down
   * from it.
   */
  private int                       bossIntroDuration      = 50;
  private int                       bossIntroTimer;
  /**
   * The boss's cruising velocity, saved while it cruises and restored when an attack or dive ends.
   */
  private int                       savedVelX              = 0;
  private int                       savedVelY              = 0;
  /**
   * Boss position saved while cruising; the dive uses the y value to choose how it ends. The death
   * burst also reuses these fields for random explosion offsets.
   */
  private int                       spawnOffsetX           = 0;
  private int                       spawnOffsetY           = 0;
  /**
   * Counts down from 10 in run after a hit or respawn. Contact damage needs it at -1, enemy shots
   * need it at 0 or below, and the player blinks while it is 0 or more.
   */
  private int                       invulnTimer            = -1;
  /**
   * Highlighted pause row: 1 Continue, 2 Menu, 3 Quit. resetGame sets it back to 1.
   */
  private int                       pauseSelection         = 1;
  private int                       bossAttackTimer;
  private int                       bossAttackMode;
  /**
   * shotTable slot holding the beam or fireball in flight. updateEnemies ends the attack when that
   * slot leaves the screen or is freed.
   */
  private int                       effectSlot;
  /**
   * Scratch values for drawScore's split of the score into digits.
   */
  private int                       digit;
  private int                       remainder;
  private int                       nameCursor;                      //курсор позиции вписывания букв
  /**
   * Large monster kills in this stage. The tenth kill starts the boss dialogue and resets the
   * count.
   */
  private int                       bossTriggerCount;
  /**
   * Set when a large monster spawns. run stops scrolling while it is set, and the next large kill
   * clears it.
   */
  private boolean                   waveActive             = false;
  private int                       spareA0                = 0;
  /**
   * Small monsters drop a bonus with chance 1 in dropDivisor: 30 with auto-fire on and 20 with
   * manual fire.
   */
  private int                       dropDivisor;
  /**
   * While set, spawnWave starts nothing. It is set for the boss dialogue and fight, and cleared by
   * the resets and by onStageClear.
   */
  private boolean                   spawnLocked            = false;
  /**
   * False while paint runs and true once it has returned.
   */
  private boolean                   painted;
  /**
   * Holds a whole packed resource file while loadImageStrip reads it.
   */
  private byte[]                    byteBuffer;

  /**
   * Values of moveDir; -1 stands for no movement.
   */
  private final int                 UP                     = 0;
  private final int                 DOWN                   = 1;
  private final int                 LEFT                   = 2;
  private final int                 RIGHT                  = 3;
  private final int                 STAGE_SHOT_A           = 14;
  private final int                 STAGE_SHOT_B           = 15;
  /**
   * Target length of one loop pass in milliseconds.
   */
  private final int                 FRAME_DELAY            = 80;
  private final int                 STATE_LOGO             = 0;
  private final int                 STATE_LOADING          = 1;
  private final int                 STATE_HERO_SELECT      = 2;
  private final int                 STATE_PLAY             = 3;
  private final int                 STATE_GAME_OVER        = 4;
  private final int                 STATE_STAGE_CLEAR      = 5;
  private final int                 STATE_MENU             = 6;
  /**
   * Cover screen state. The story page that follows it uses the plain value 71.
   */
  private final int                 STATE_COVER            = 70;
  private final int                 STATE_PAUSE            = 8;
  private final int                 STATE_ABOUT            = 9;
  private final int                 STATE_NAME_ENTRY       = 10;
  private final int                 STATE_STAGE_INTRO      = 11;
  private final int                 STATE_SPARE            = 12;
  /**
   * Values of menuPage.
   */
  private final int                 PAGE_MAIN              = 0;
  private final int                 PAGE_OPTION            = 2;
  private final int                 PAGE_HELP              = 3;
  private final int                 PAGE_SCORES            = 1;
  private final int                 PAGE_ABOUT             = 4;
  /**
   * Main menu rows in display order, used as values of menuSelection.
   */
  private final int                 MENU_NEW_GAME          = 0;
  private final int                 MENU_HI_SCORE          = 1;
  private final int                 MENU_OPTION            = 2;
  private final int                 MENU_HELP              = 3;
  private final int                 MENU_ABOUT             = 4;
  private final int                 MENU_QUIT              = 5;
  /**
   * Column indexes of bulletTable rows.
   */
  private final int                 BULLET_X               = 0;
  private final int                 BULLET_Y               = 1;
  private final int                 BULLET_STATE           = 2;
  private final int                 BULLET_SPRITE          = 3;
  /**
   * Column indexes of bonusTable rows; ITEM_FIELDS is the row length.
   */
  private final int                 ITEM_X                 = 0;
  private final int                 ITEM_Y                 = 1;
  private final int                 ITEM_KIND              = 2;
  private final int                 ITEM_STATE             = 3;
  private final int                 ITEM_VX                = 4;
  private final int                 ITEM_VY                = 5;
  private final int                 ITEM_WIDTH             = 6;
  private final int                 ITEM_HEIGHT            = 7;
  private final int                 ITEM_BOUNCES           = 8;
  private final int                 ITEM_FIELDS            = 9;
  /**
   * spriteImages indexes of the three player bullet sprites.
   */
  private final int                 SPRITE_BULLET_A        = 16;
  private final int                 SPRITE_BULLET_B        = 17;
  private final int                 SPRITE_BULLET_C        = 18;
  /**
   * First digit sprite: digit d is drawn from SPRITE_DIGITS + d, and the shield frames follow at
   * SPRITE_SHIELD.
   */
  private final int                 SPRITE_DIGITS          = 19;
  private final int                 SPRITE_SHIELD          = 29;
  private final int                 MONSTER_0              = 0;
  private final int                 MONSTER_2              = 2;
  private final int                 MONSTER_5              = 5;
  private final int                 MONSTER_7              = 7;
  private final int                 MONSTER_9              = 9;
  private final int                 MONSTER_11             = 11;
  private final int                 MONSTER_13             = 13;
  private final int                 MONSTER_15             = 15;
  private final int                 MONSTER_17             = 17;
  private final int                 MONSTER_19             = 19;
  private final int                 MONSTER_21             = 21;
  private final int                 BOSS_0                 = 0;
  private final int                 BOSS_2                 = 2;
  private final int                 BOSS_4                 = 4;
  private final int                 BOSS_6                 = 6;
  private final int                 BOSS_8                 = 8;
  /**
   * shotTable sprite codes for the beam and the ball. They are not image indexes; updateBullets
   * draws effectImage for them.
   */
  private final int                 EFFECT_BEAM            = 49;
  private final int                 EFFECT_BALL            = 50;
  private final int                 SHOT_SPRITE_A          = 14;
  private final int                 SHOT_SPRITE_B          = 15;
  private final int                 START_SCROLL           = 60;
  private final int                 PATTERN_1              = 1;
  private final int                 PATTERN_2              = 2;
  private final int                 PATTERN_3              = 3;
  private final int                 PATTERN_4              = 4;
  private final int                 PATTERN_5              = 5;
  private final int                 PATTERN_6              = 6;
  private final int                 PATTERN_7              = 7;
  private final int                 PATTERN_8              = 8;
  private final int                 PATTERN_9              = 9;
  private final int                 PATTERN_10             = 10;
  private final int                 PATTERN_11             = 11;
  private final int                 PATTERN_12             = 12;
  private final int                 PATTERN_13             = 13;
  private final int                 PATTERN_14             = 14;
  private final int                 PATTERN_15             = 15;
  private final int                 PATTERN_16             = 16;
  private final int                 PATTERN_17             = 17;
  private final int                 PATTERN_18             = 18;
  private final int                 PATTERN_19             = 19;
  private final int                 PATTERN_20             = 20;
  private final int                 PATTERN_21             = 21;
  /**
   * Table sizes; the loops elsewhere repeat these numbers as literals.
   */
  private final int                 MAX_ENEMIES            = 15;
  private final int                 MAX_BULLETS            = 80;
  private final int                 MAX_SHOTS              = 30;
  private final int                 MAX_EXPLOSIONS         = 20;
  private final int                 MAX_ITEMS              = 10;
  /**
   * Column indexes of enemyTable rows.
   */
  private final int                 ENEMY_X                = 0;
  private final int                 ENEMY_Y                = 1;
  private final int                 ENEMY_TYPE             = 2;
  private final int                 ENEMY_HP               = 3;
  private final int                 ENEMY_STATE            = 4;
  private final int                 ENEMY_FRAME            = 5;
  private final int                 ENEMY_FRAMES           = 6;
  private final int                 ENEMY_PATTERN          = 7;
  private final int                 ENEMY_WIDTH            = 8;
  private final int                 ENEMY_HEIGHT           = 9;
  private final int                 ENEMY_VX               = 10;
  private final int                 ENEMY_VY               = 11;
  private final int                 ENEMY_TICK             = 12;
  private final int                 ENEMY_SPEED            = 13;
  private final int                 ENEMY_DIR              = 14;
  private final int                 ENEMY_KIND             = 15;
  private final int                 ENEMY_TIMER            = 16;
  private final int                 ENEMY_MODE             = 17;
  private final int                 ENEMY_SHOT             = 18;
  private final int                 ENEMY_SCORE            = 19;
  /**
   * Bonus kinds. Each value is both bonusTable column 2 and the spriteImages index drawn for that
   * bonus.
   */
  private final int                 BONUS_WEAPON           = 0;
  private final int                 BONUS_SHIELD           = 1;
  private final int                 BONUS_SPEED            = 2;
  private final int                 BONUS_BULLET_A         = 3;
  private final int                 BONUS_BULLET_B         = 4;
  private final int                 BONUS_BULLET_C         = 5;
  private final int                 BONUS_FIRE_RATE        = 6;
  private final int                 BONUS_HEALTH           = 7;
  private final int                 BONUS_LIFE             = 8;
  private final int                 BASE_STEP              = 5;
  private final int                 HEALTH_A               = 6;
  private final int                 HEALTH_B               = 6;
  private final int                 HEALTH_C               = 6;
  /**
   * Power caps as resetPlayer sets them for heroes 1 to 3.
   */
  private final int                 POWER_A                = 12;
  private final int                 POWER_B                = 10;
  private final int                 POWER_C                = 16;
  private final int                 MAX_WEAPON             = 3;
  private final int                 MIN_FIRE_RATE          = 4;
  /**
   * Lives at the start of a run and after a continue. A life is lost only once health drops below
   * zero.
   */
  private final int                 START_LIVES            = 2;
  private final int                 FAN_1                  = 1;
  private final int                 FAN_2                  = 2;
  private final int                 FAN_3                  = 3;
  private final int                 FAN_5                  = 5;
  private final int                 FAN_6                  = 6;
  /**
   * Values of bossAttackMode; updateEnemies and fireBossAttack both switch on them.
   */
  private final int                 ATTACK_BEAM            = 7;
  private final int                 ATTACK_FIRE            = 8;
  private final int                 ATTACK_RAIN            = 9;
  private final int                 ATTACK_BALLS           = 10;

  /**
   * Screen size, read once in the constructor.
   */
  private final int                 screenWidth;
  private final int                 screenHeight;

  /**
   * Caches the screen size and the small system font. Images, sounds and records are loaded later
   * in initResources, during STATE_LOADING.
   */
  public PhoenixGameCanvas(GameMIDlet midlet)
  {
    this.midlet = midlet;
    screenWidth = getWidth(); // ширина экрана
    screenHeight = getHeight(); // высота экрана
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Runs once from run while in STATE_LOADING. It sets the defaults and then lets loadRecords
   * replace the sound and auto-fire flags with the stored ones, so that call has to stay after the
   * defaults.
   */
  private final void initResources()
  {
    shootingOn = true;
    soundOn = true;
    playerHitbox = new int[3];
    dropDivisor = 30;
    // Player stats: 0 x and 1 y mirror playerX and playerY, 2 is the bonus damage level 1-3, 3 is
    // health and 4 is the power level.
    playerState = new int[5];
    releaseFlag = -1;
    animFrame = 0;
    shieldTimer = 0;
    livesLeft = START_LIVES;
    shieldActive = false;
    shieldFrame = 0;
    fontHeight = font.getHeight();
    buttonSpacing = 13;
    score = 0;

    loadRecords(); // загрузка рекордов
    // Created once here; resetStage reinitializes it for each stage.
    tileMap = new TileMap();
    // The second argument must be the exact byte size of the resource, because loadSound uses it
    // as the read buffer length.
    menuSound = loadSound("/menu.wav", 4078);
    hitSound = loadSound("/hit.wav", 3354);
  }

  /* Старт стадии */
  private void resetStage()
  {
    // Prepares a stage. It picks the stage tuning, allocates fresh object tables, rolls random
    // spawn positions, loads the map and the monster schedule, and places the player. It then
    // switches to STATE_PLAY.
    errorCode = 100;
    // Stage picks the enemy shot sprite, the fire chance and the tile sheet. A stage outside 1 to
    // 3 keeps the values of the last stage set.
    switch (stage)
    {
      case 1:
        enemyShotSprite = 15;
        fireChance = 100;
        sheetIndex = 11;
        break;
      case 2:
        enemyShotSprite = 15;
        fireChance = 80;
        sheetIndex = 8;
        break;
      case 3:
        enemyShotSprite = 14;
        fireChance = 60;
        sheetIndex = 8;
        break;
      default:
        break;
    }
    // Boss tuning: an action every 30 ticks until its hit points fall to 50, a special move after
    // more than 5 actions, and a 200-tick dialogue.
    shotInterval = 5;
    bossIntroDuration = 200;
    hpThreshold = 50;
    // Enemy shots, 30 slots. Columns: 0 x and 1 y in tenths, 2 state (-1 free, 1 live), 3 sprite
    // code (14-15 from spriteImages, 6 and 8 from bossImages, 49 beam, 50 ball), 4 and 5 velocity
    // with y growing downward, and 6 damage to the player.
    shotTable = new int[30][7];
    bonusTable = new int[10][9];
    playerHitbox = new int[3];
    bulletTable = new int[80][7];
    randomX = new int[3];
    randomY = new int[3];
    enemyTable = new int[15][20];
    explosionTable = new int[20][6];
    // инициализация массивов
    for (int i = 0; i < 20; i++)
    {
      // New arrays are zero-filled, and a state of 0 would count as a live object, so each table's
      // state column is set to -1 to mark every slot free.
      explosionTable[i][2] = -1;
    }
    for (int i = 0; i < 15; i++)
    {
      enemyTable[i][4] = -1;
    }
    for (int i = 0; i < 10; i++)
    {
      bonusTable[i][3] = -1;
    }
    for (int i = 0; i < 80; i++)
    {
      bulletTable[i][2] = -1;
    }
    for (int i = 0; i < 30; i++)
    {
      shotTable[i][2] = -1;
    }

    // Masking the sign bit keeps these values nonnegative, so the % that spawnEnemy applies to
    // them gives positions on the screen.
    seedA = random.nextInt() & 0x7FFFFFFF;
    seedB = random.nextInt() & 0x7FFFFFFF;
    seedC = random.nextInt() & 0x7FFFFFFF;
    for (int i = 0; i < 3; i++)
    {
      randomX[i] = random.nextInt() & 0x7FFFFFFF;
      randomY[i] = random.nextInt() & 0x7FFFFFFF;
    }

    /* Загрузка карты */
    tileMap.resetState();
    tileMap.init(screenWidth, screenHeight, 11, 64, 16, 16, stage, 0, 816);
    tileMap.loadTileSheet(sheetIndex, 16, 16);
    tileMap.loadMap();
    // Reads the schedule for the current stage, so stage must already hold the new value.
    loadMonsterData();

    bossTriggerCount = 0;
    // Centres the player using the size resetPlayer measured; the stage intro calls resetPlayer
    // right before this method.
    playerX = (screenWidth - playerWidth) / 2;
    playerState[0] = playerX;
    playerY = screenHeight - playerHeight;
    playerState[1] = playerY;
    frameCounter = 0;
    destroyedCount = 0;
    totalSpawned = 0;
    spawnLocked = false;
    bossIntro = false;
    // This method runs on the intro's second paint, so play starts with the next loop pass.
    gameState = STATE_PLAY;
    // Releases the cover and title pictures during play; drawTitleScreen reloads the title when a
    // menu screen needs it.
    pageImage = null;
    titleImage = null;
    // Starts the 500 ms wait before run begins scrolling the map.
    stageStartTime = System.currentTimeMillis();
  }

  /**
   * Starts run on a new thread; it is meant to be called once.
   */
  public final void startGame()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Asks run to stop: the loop ends after its current pass and then calls midlet.exit. The thread
   * reference is dropped here, not joined.
   */
  public final void stopGame()
  {
    exitRequested = true;
    gameThread = null;
    System.gc();
  }

  /**
   * Draws the title picture at the origin. It is loaded on first use and kept until resetStage
   * clears it.
   */
  private void drawTitleScreen(Graphics g, int alignMode)
  {
    if (titleImage == null)
    {
      titleImage = loadImage("/main.png");
    }
    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // Вывод текста с переносом по chunkSize символов и вертикальным сдвигом lineSpacing
  private void drawWrappedText(Graphics g, String[] lines, int startX, int startY, int chunkSize, int lineSpacing)
  {
    // textOffset is where the next chunk of the current string starts. lineCounter counts output
    // rows, including rows that were skipped for being outside the visible band.
    int textOffset = 0;
    int lineCounter = 0;
    for (int i = 0; i < lines.length; i++)
    {
      // Loops while more than chunkSize characters remain; the remainder is drawn after the loop.
      // chunkSize must be at least 2, because the break test reads index chunkSize - 2.
      while (textOffset + chunkSize < lines[i].length())
      {
        // Rows are fontHeight + 2 apart. A row is drawn only if its y lies between 3 and the
        // bottom margin, but it is counted either way, so a negative lineSpacing scrolls the text
        // up without moving the wrap points.
        if (startY + (fontHeight + 2) * lineCounter + lineSpacing > 3 &&
            startY + (fontHeight + 2) * lineCounter + lineSpacing < screenHeight - (fontHeight + 2 + 3))
        {
          // Break choice. If the chunk's second-to-last char is a space and its last is visible,
          // the last char goes to the next row. If the chunk ends mid-word on a char at or above
          // 'A', one char is held back and a hyphen added: with chunkSize 28 and "or" at positions
          // 26-27, 27 chars print followed by "-".
          if (lines[i].charAt(chunkSize + textOffset - 2) == ' ')
          {
            if (lines[i].charAt(chunkSize + textOffset - 1) > ' ')
            {
              g.drawString(lines[i].substring(textOffset, chunkSize + textOffset - 1), startX,
                  startY + (fontHeight + 2) * lineCounter + lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              g.drawString(lines[i].substring(textOffset, chunkSize + textOffset), startX,
                  startY + (fontHeight + 2) * lineCounter + lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
          }
          else if (lines[i].charAt(chunkSize + textOffset - 1) >= 'A')
          {
            g.drawString(lines[i].substring(textOffset, chunkSize + textOffset - 1) + "-", startX,
                startY + (fontHeight + 2) * lineCounter + lineSpacing, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            g.drawString(lines[i].substring(textOffset, chunkSize + textOffset), startX,
                startY + (fontHeight + 2) * lineCounter + lineSpacing, Graphics.TOP | Graphics.LEFT);
          }
        }
        // Advances by the same count the drawing step used, so the text is consumed exactly as
        // printed, even for rows that were clipped.
        if (lines[i].charAt(chunkSize + textOffset - 2) == ' ')
        {
          if (lines[i].charAt(chunkSize + textOffset - 1) > ' ')
          {
            textOffset += chunkSize - 1;
          }
          else
          {
            textOffset += chunkSize;
          }
        }
        else if (lines[i].charAt(chunkSize + textOffset - 1) >= 'A')
        {
          textOffset += chunkSize - 1;
        }
        else
        {
          textOffset += chunkSize;
        }
        lineCounter++;
      }
      // The rest of the string, at most chunkSize chars, ends the paragraph.
      g.drawString(lines[i].substring(textOffset, lines[i].length()), startX,
          startY + (fontHeight + 2) * lineCounter + lineSpacing, Graphics.TOP | Graphics.LEFT);
      // Leaves one blank row between strings.
      lineCounter += 2;
      textOffset = 0;
    }
  }

  /**
   * Draws the current state. In STATE_PLAY the draw calls also move enemies, bullets, bonuses,
   * explosions and the player, so game speed follows the paint rate, and run forces one paint per
   * loop pass. Any exception is caught and printed on screen with the state and errorCode.
   */
  public final void paint(Graphics g)
  {
    g.setFont(font);
    directGraphics = DirectUtils.getDirectGraphics(g);
    painted = false;
    try
    {
      switch (gameState)
      {
        // Shown for one paint only. It switches to STATE_LOADING, which run then steps through.
        case STATE_LOGO:
        {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          introImage = loadImage("/gt.png");
          // Shifts the origin so the logo is centred in a 128-pixel-wide area starting 24 pixels
          // in.
          g.translate(24, 20);
          g.drawImage(introImage, (128 - introImage.getWidth()) / 2, 28, Graphics.TOP | Graphics.LEFT);
          gameState = STATE_LOADING;
          break;
        }
        case STATE_HERO_SELECT:
        {
          g.fillRect(0, 0, 176, 184);
          drawHeroSelect(g);
          break;
        }
        // The draw order sets the layering: map, enemies, bonuses, bullets and shots, explosions,
        // player, then score, lives and health on top.
        case STATE_PLAY:
        {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          tileMap.draw(g);
          updateEnemies(g);
          drawBonuses(g);
          updateBullets(g, 0);
          drawExplosions(g);
          drawPlayer(g);
          drawScore(g, score, 2, 2);
          g.drawImage(spriteImages[8], 1, 10, Graphics.TOP | Graphics.LEFT);
          // Lives are shown as a single digit sprite beside the icon.
          g.drawImage(spriteImages[SPRITE_DIGITS + livesLeft], 13, 20, Graphics.BOTTOM | Graphics.LEFT);

          // Boss dialogue, entered after the tenth large monster kill.
          if (bossIntro)
          {
            // The first dialogue tick picks this stage's rows: 0-6, 7-17 or 18-23 of the table
            // below.
            if (bossIntroTimer == bossIntroDuration)
            {
              switch (stage)
              {
                case 1:
                  textIndex = 0;
                  textEnd = 6;
                  break;
                case 2:
                  textIndex = 7;
                  textEnd = 17;
                  break;
                case 3:
                  textIndex = 18;
                  textEnd = 23;
                  break;
                default:
                  break;
              }
            }
            // After the decrement the current row is drawn, and on every tenth tick the row moves
            // on; once it passes textEnd the timer is set to -1. On stage 1 with 200 ticks, row 0
            // shows from 199 to 190 and row 6 ends at 130, so the boss arrives on the 70th tick.
            bossIntroTimer--;

            g.setColor(0xFAC156);
            String[][] dialogue =
            { { "Phoenix:", "Listen! What's bellowing?" },
                { "Firebird:", "What're you saying? I c-" },
                { "Firebird:", "an't hear clearly!" },
                { "Phoenix:", "Is that...is that...?" },
                { "Firebird: ", "Look! What's it?" },
                { "Phoenix:", "Thunder Monster! It is" },
                { "Phoenix: ", "Thunder Monster!" },
                { "Roc:", "Finally it appears." },
                { "Firebird:", "Man, what's that weird" },
                { "Firebird:", "monster?" },
                { "Roc:", "The Millenary Monkey." },
                { "Roc: ", "600 years ago, it used" },
                { "Roc: ", "to commit various cri-" },
                { "Roc: ", "mes, and then he was" },
                { "Roc: ", "hurt by me and ran" },
                { "Roc: ", "away..." },
                { "Firebird:", "Oh...Look out! Be" },
                { "Firebird:", "ware of its arms!" },
                { "Phoenix:", "What is so smelly? " },
                { "Phoenix:", "Oh...Stinky!" },
                { "Firebird: ", "Blamed monster!" },
                { "Phoenix:", "What's this???" },
                { "Firebird:", "It is Viperman, who" },
                { "Firebird:", "eats babies!!!" } };

            g.setColor(0x000000);
            g.fillRect(0, 40, screenWidth, (fontHeight + 2) * 2);
            g.setColor(0xFFFF00);
            g.drawRect(0, 40, screenWidth, (fontHeight + 2) * 2);
            g.setColor(0xFFFFFF);
            g.drawString(dialogue[textIndex][0], 2, 42, Graphics.TOP | Graphics.LEFT);
            g.drawString(dialogue[textIndex][1], 2, 42 + fontHeight, Graphics.TOP | Graphics.LEFT);
            if (bossIntroTimer % 10 == 0)
            {
              textIndex++;
              if (textIndex > textEnd)
              {
                bossIntroTimer = -1;
              }
            }

            // End of the dialogue. It clears all enemy slots, loads the stage's boss frames,
            // spawns the boss with pattern -2 and locks wave spawning for the fight.
            if (bossIntroTimer < 0)
            {
              bossIntro = false;
              bossImages = null;
              for (int row = 0; row < 15; row++)
              {
                enemyTable[row][4] = -1;
              }
              bossImages = new Image[10];
              // Byte length of each PNG packed into boss.png; loadImageStrip needs these to find
              // each frame's offset.
              int[] bossLengths =
              { 1733, 1659, 1143, 972, 1475, 297, 353, 433, 161, 161 };
              if (stage == 1)
              {
                // Stage 1 loads boss frames 0-1 into slots 0-1 and spawns boss type 0.
                loadImageStrip(bossImages, 0, "boss.png", 8387, bossLengths, 0, 1);
                spawnEnemy(0, 1, -2);
              }
              if (stage == 2)
              {
                // Stage 2 loads frames 4-9 into slots 4-9. They start at byte 1733 + 1659 + 1143 +
                // 972 = 5507 of the file, and slots 6 to 9 are the fireball and rain sprites.
                loadImageStrip(bossImages, 4, "boss.png", 8387, bossLengths, 4, 9);
                spawnEnemy(4, 0, -2);
              }
              if (stage == 3)
              {
                // Stage 3 loads frames 2-3 and spawns boss type 2.
                loadImageStrip(bossImages, 2, "boss.png", 8387, bossLengths, 2, 3);
                spawnEnemy(2, 1, -2);
              }
              bossIntroTimer = bossIntroDuration;
              spawnLocked = true;
            }
          }
          // Health bar at x 86: a red background maxHealth * 8 wide with yellow health * 8 on top.
          // At 4 of 6 health, 32 yellow pixels cover 48 red ones.
          g.setColor(0xFF0000);
          g.fillRect(86, 2, maxHealth * 8, 5);
          g.setColor(0xFFFF00);
          if (playerState[3] > 0)
          {
            g.fillRect(86, 2, playerState[3] * 8, 5);
          }
          break;
        }

        // Text rows are placed in eighths of the height above one font line. With a 208-pixel
        // screen and a 16-pixel font, (208 - 16) >> 3 is 24, so rows 2, 4 and 6 fall at 48, 96 and
        // 144.
        case STATE_GAME_OVER:
        {
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(0x915D39);
          g.drawString("Game Over", (screenWidth - font.stringWidth("Game Over")) >> 1, ((screenHeight - fontHeight) >> 3) * 2, Graphics.TOP | Graphics.LEFT);
          // Continue is offered while the last score digit is below 3. A game over at 1230 allows
          // continues at 1231, 1232 and 1233, after which this shows the back prompt instead.
          if (score % 10 < 3)
          {
            g.drawString("Countine?", (screenWidth - font.stringWidth("Countine?")) >> 1, ((screenHeight - fontHeight) >> 3) * 4, Graphics.TOP | Graphics.LEFT);
            // The chosen word blinks, drawn on 3 of every 6 ticks, and is underlined.
            if (continueSelected)
            {
              g.setColor(0xA04040);
              if (frameCounter % 6 <= 2)
              {
                g.drawString("Yes", 60, ((screenHeight - fontHeight) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
              }
              g.drawLine(58, ((screenHeight - fontHeight) >> 3) * 6 + fontHeight, 76, ((screenHeight - fontHeight) >> 3) * 6 + fontHeight);
              g.drawString("No", screenWidth - 60 - buttonSpacing, ((screenHeight - fontHeight) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              g.setColor(0x915D39);
              g.drawString("Yes", 60, ((screenHeight - fontHeight) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
              g.setColor(0xA04040);
              if (frameCounter % 6 <= 2)
              {
                g.drawString("No", screenWidth - 60 - buttonSpacing, ((screenHeight - fontHeight) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
              }
              g.drawLine(screenWidth - 60 - buttonSpacing - 2, ((screenHeight - fontHeight) >> 3) * 6 + fontHeight,
                  screenWidth - 60 - buttonSpacing + 12, ((screenHeight - fontHeight) >> 3) * 6 + fontHeight);
            }
          }
          else
          {
            g.setColor(0xFAC156);
            g.drawString("Press left menu key to back", (screenWidth - font.stringWidth("Press left menu key to back")) / 2,
                ((screenHeight - font.getHeight()) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
          }
          break;
        }

        // The first paint draws the summary and adds the kill bonus. Later paints leave the frame
        // as it is until frameCounter passes 30.
        case STATE_STAGE_CLEAR:
        {
          if (stateInit)
          {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            stateInit = false;
            g.setColor(0x915D39);
            g.drawString("Pass this stage", (screenWidth - font.stringWidth("Pass this stage!")) >> 1, screenHeight / 9 + 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("Your score " + score, 26, screenHeight / 9 * 3 - 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("Destroyed  " + destroyedCount, 26, screenHeight / 9 * 4 - 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("Run Away  " + (totalSpawned - destroyedCount), 26, screenHeight / 9 * 5 - 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("Bonus  " + destroyedCount * 20, 26, screenHeight / 9 * 6 - 6, Graphics.TOP | Graphics.LEFT);
            // Added only once per stage, since stateInit was cleared above.
            score += destroyedCount * 20;
            frameCounter = 0;
            totalSpawned = 0;
          }
          if (frameCounter > 30)
          {
            // Stages 1 and 2 go on to the next stage's intro by themselves. Stage 3 stays here and
            // shows the ending until handleKeyInput leaves it.
            if (stage < 3)
            {
              stage++;
              // The intro's first paint runs while stateInit is set.
              frameCounter = -1;
              stateInit = true;
              gameState = STATE_STAGE_INTRO;
              break;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFAC156);
            g.drawString("Congratulations", (screenWidth - font.stringWidth("Congratulations")) >> 1, 10, Graphics.TOP | Graphics.LEFT);
            String[] thanksMessage =
            { "Thank you for trying software of Example Games.Your support is our incentive to make progress. Please keep your attention on other games of us." };
            // Wraps the thanks text at 28 characters per row, starting 25 pixels down.
            drawWrappedText(g, thanksMessage, 10, 25, 28, 0);
            g.drawString("http://www.games.example", screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("left menukey to menu", screenWidth >> 1, screenHeight - 16, Graphics.HCENTER | Graphics.BOTTOM);
          }
          break;
        }

        case STATE_MENU:
        {
          // Every menu page is drawn over the title picture.
          drawTitleScreen(g, 1);
          g.setColor(0xFAC156);
          int height = font.getHeight();
          switch (menuPage)
          {
            case PAGE_MAIN:
            {
              String[] items =
              { "New Game", "Hi-Score", "Option", "Help", "About", "Quit" };
              // Three hero portraits to the right of the divider line.
              g.drawImage(playerImages[0], 135, 30, Graphics.TOP | Graphics.LEFT);
              g.drawImage(playerImages[5], 137, 78, Graphics.TOP | Graphics.LEFT);
              g.drawImage(playerImages[10], 133, 127, Graphics.TOP | Graphics.LEFT);
              g.setColor(0xDAC07A);
              g.fillRect(120, 2, 1, screenHeight - 3);
              // Moves the origin for the buttons. The selected row is then painted again on top
              // with a brighter fill and a bevel.
              g.translate(18, 20);
              // Rows are 20 pixels apart, so button i spans y 29 + 20i for 13 pixels.
              int rowSpacing = 20;
              for (int row = 0; row < items.length; row++)
              {
                // Alpha 0x88 makes the button fill translucent over the title picture.
                directGraphics.setARGBColor(0x886F4B17);
                g.fillRect(15, 29 + rowSpacing * row, 60, 13);
                g.setColor(0xFFFF00);
                g.drawString(items[row], 45, 30 + rowSpacing * row, Graphics.HCENTER | Graphics.TOP);
              }
              directGraphics.setARGBColor(0x888D642A);
              g.fillRect(15, 29 + rowSpacing * menuSelection, 60, 13);
              g.setColor(0xFFFFFF);
              g.drawString(items[menuSelection], 45, 30 + rowSpacing * menuSelection, Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xDFC49D);
              g.drawLine(15, 29 + rowSpacing * menuSelection, 15, 29 + rowSpacing * menuSelection + 13);
              g.drawLine(15, 29 + rowSpacing * menuSelection, 75, 29 + rowSpacing * menuSelection);
              g.setColor(0x593809);
              g.drawLine(75, 29 + rowSpacing * menuSelection, 75, 29 + rowSpacing * menuSelection + 13);
              g.drawLine(15, 29 + rowSpacing * menuSelection + 13, 75, 29 + rowSpacing * menuSelection + 13);
              break;
            }
            case PAGE_SCORES:
            {
              g.setColor(0xFFFFFF);
              g.drawString("High Score", (screenWidth - font.stringWidth("High Score")) >> 1, 20, Graphics.TOP | Graphics.LEFT);
              g.translate(20, 20);
              for (int row = 0; row < 5; row++)
              {
                // The five entries in stored order, which saveScore keeps sorted highest first.
                g.drawString(highNames[row] + "  " + highScores[row], 20, 20 + (row + 1) * height + 5, Graphics.TOP | Graphics.LEFT);
              }
              break;
            }
            case PAGE_OPTION:
            {
              g.setColor(0xFFFFFF);
              // The active row (sound while shootingRow is false) blinks its current value and
              // underlines it. The labels are drawn twice, one pixel apart, to thicken them.
              if (shootingRow)
              {
                g.drawString("Sound", 26, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("Sound", 27, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("On", 50, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString("Off", 100, 60, Graphics.TOP | Graphics.LEFT);
                if (shootingOn)
                {
                  g.drawString("Off", 100, 120, Graphics.TOP | Graphics.LEFT);
                  g.setColor(0xFAC156);
                  g.drawLine(48, 120 + fontHeight + 1, 62, 120 + fontHeight + 1);
                  if (frameCounter % 6 <= 2)
                  {
                    g.drawString("On", 50, 120, Graphics.TOP | Graphics.LEFT);
                  }
                }
                else
                {
                  g.drawString("On", 50, 120, Graphics.TOP | Graphics.LEFT);
                  g.setColor(0xFAC156);
                  g.drawLine(98, 120 + fontHeight + 1, 112, 120 + fontHeight + 1);
                  if (frameCounter % 6 <= 2)
                  {
                    g.drawString("Off", 100, 120, Graphics.TOP | Graphics.LEFT);
                  }
                }
                g.drawString("Shooting", 26, 90, Graphics.TOP | Graphics.LEFT);
                g.drawString("Shooting", 27, 90, Graphics.TOP | Graphics.LEFT);
              }
              else
              {
                g.drawString("Shooting", 26, 90, Graphics.TOP | Graphics.LEFT);
                g.drawString("Shooting", 27, 90, Graphics.TOP | Graphics.LEFT);
                g.drawString("On", 50, 120, Graphics.TOP | Graphics.LEFT);
                g.drawString("Off", 100, 120, Graphics.TOP | Graphics.LEFT);
                if (soundOn)
                {
                  g.drawString("Off", 100, 60, Graphics.TOP | Graphics.LEFT);
                  g.drawLine(48, 60 + fontHeight + 1, 62, 60 + fontHeight + 1);
                  g.setColor(0xFAC156);
                  if (frameCounter % 6 <= 2)
                  {
                    g.drawString("On", 50, 60, Graphics.TOP | Graphics.LEFT);
                  }
                }
                else
                {
                  g.drawString("On", 50, 60, Graphics.TOP | Graphics.LEFT);
                  g.setColor(0xFAC156);
                  if (frameCounter % 6 <= 2)
                  {
                    g.drawString("Off", 100, 60, Graphics.TOP | Graphics.LEFT);
                  }
                  g.drawLine(98, 60 + fontHeight + 1, 112, 60 + fontHeight + 1);
                }
                g.drawString("Sound", 26, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("Sound", 27, 30, Graphics.TOP | Graphics.LEFT);
              }
              break;
            }
            case PAGE_HELP:
            {
              g.setColor(0xFFFFFF);
              g.drawString("Instructions", (screenWidth - font.stringWidth("Instructions")) >> 1, 15, Graphics.TOP | Graphics.LEFT);
              String[] helpText =
              { "Chiyou the War God waked from the darkness, and then led his monsters to attack humans crazily. Phoenix, Firebird, and Roc were sent by the Heaven and went down to the human world to fight valiantly against Chiyou...",
                  "Navi Key Up / Num Key 1- Up",
                  "Navi Key Down / Num Key 7- Down",
                  "Navi Key Left / Num Key 4- Left",
                  "Navi Key Right / Num Key 5- Right",
                  "#- Fire automatically",
                  "6- Fire manually" };
              // The clip keeps scrolled help text between the heading and the bottom arrow.
              g.setClip(4, 15 + fontHeight, screenWidth - 8, screenHeight - 35 - fontHeight);
              drawWrappedText(g, helpText, 8, 30, 28, scrollOffset);
              g.setClip(0, 0, screenWidth, screenHeight);
              // A down arrow shows while more text lies below (scrollOffset above -265) and an up
              // arrow once scrolled (below 0). The keys keep scrollOffset between -265 and 5.
              if (scrollOffset > -265)
              {
                for (int i = 0; i < 5; i++)
                {
                  g.drawLine(screenWidth / 2 - i, screenHeight - 5 - i, screenWidth / 2 + i, screenHeight - 5 - i);
                }
              }
              if (scrollOffset < 0)
              {
                for (int i = 0; i < 5; i++)
                {
                  g.drawLine(screenWidth / 2 - i, 5 + i, screenWidth / 2 + i, 5 + i);
                }
              }
              break;
            }
            default:
              break;
          }
          break;
        }

        case STATE_PAUSE:
        {
          g.setColor(0x000000);
          // Pause box; its rows use the same eighth-of-screen spacing as the game-over screen.
          g.fillRect(30, 10, screenWidth - 60, screenHeight - (screenHeight - fontHeight) / 10 * 4);
          directGraphics.setARGBColor(0x88FFFFFF);
          // Highlight bar behind row pauseSelection + 2: Continue sits on row 3, Menu on 4 and
          // Quit on 5.
          g.fillRect(30, ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1, screenWidth - 60, 14);
          g.setColor(0xFFFFFF);
          g.drawLine(30, ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1, 30 + screenWidth - 60,
              ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1);
          g.drawLine(30, ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1, 30,
              ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1 + 13);
          g.setColor(0xCCCCCC);
          g.drawLine(29 + screenWidth - 60, ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1, 29 + screenWidth - 60,
              ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1 + 13);
          g.drawLine(30, ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1 + 13, 30,
              ((screenHeight - font.getHeight()) >> 3) * (pauseSelection + 2) - 1 + 13);

          g.setColor(0x00FF00);
          g.drawString("Pause", (screenWidth - font.stringWidth("Pause")) >> 1, (screenHeight - font.getHeight()) >> 3, Graphics.TOP | Graphics.LEFT);
          g.drawString("Pause", ((screenWidth - font.stringWidth("Pause")) >> 1) + 1, (screenHeight - font.getHeight()) >> 3, Graphics.TOP | Graphics.LEFT);
          g.drawString("Continue", (screenWidth - font.stringWidth("Continue")) >> 1, ((screenHeight - font.getHeight()) >> 3) * 3, Graphics.TOP | Graphics.LEFT);
          g.drawString("Menu", (screenWidth - font.stringWidth("Menu")) >> 1, ((screenHeight - font.getHeight()) >> 3) * 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("Quit", (screenWidth - font.stringWidth("Quit")) >> 1, ((screenHeight - font.getHeight()) >> 3) * 5, Graphics.TOP | Graphics.LEFT);
          g.setColor(0x0000FF);
          if (pauseSelection == 1)
          {
            // The selected label is drawn again in blue, one pixel to the right of the green text.
            g.drawString("Continue", ((screenWidth - font.stringWidth("Continue")) >> 1) + 1, ((screenHeight - font.getHeight()) >> 3) * 3, Graphics.TOP | Graphics.LEFT);
          }
          else if (pauseSelection == 2)
          {
            g.drawString("Menu", ((screenWidth - font.stringWidth("Menu")) >> 1) + 1, ((screenHeight - font.getHeight()) >> 3) * 4, Graphics.TOP | Graphics.LEFT);
          }
          else if (pauseSelection == 3)
          {
            g.drawString("Quit", ((screenWidth - font.stringWidth("Quit")) >> 1) + 1, ((screenHeight - font.getHeight()) >> 3) * 5, Graphics.TOP | Graphics.LEFT);
          }
          break;
        }

        case STATE_ABOUT:
        {
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(0x00FF00);
          g.drawString("Copyright Example Games Ltd 2004", (screenWidth - font.stringWidth("Copyright Example Games Ltd 2004")) >> 1, 164, Graphics.TOP | Graphics.LEFT);
          g.drawString("All Rights Reserved", (screenWidth - font.stringWidth("All Rights Reserved")) >> 1, 182, Graphics.TOP | Graphics.LEFT);
          g.translate(24, 20);
          g.drawString("Title:", 4, 18, Graphics.TOP | Graphics.LEFT);
          g.drawString(" The Legend Of Phoenix", 4, 36, Graphics.TOP | Graphics.LEFT);
          g.drawString("Version:  1.1", 4, 54, Graphics.TOP | Graphics.LEFT);
          g.drawString("Producer: Example Games", 4, 72, Graphics.TOP | Graphics.LEFT);
          g.drawString("Publisher:  Sample Publishing", 4, 90, Graphics.TOP | Graphics.LEFT);
          break;
        }
        // Name entry: three initials 13 pixels apart after the prompt, with a blinking underline
        // under nameCursor.
        case STATE_NAME_ENTRY:
        {
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(0x915D39);
          g.drawString("Congratulations!", (screenWidth - font.stringWidth("Congratulations!")) >> 1, (screenHeight - font.getHeight()) >> 3, Graphics.TOP | Graphics.LEFT);
          g.drawString("Break the record", (screenWidth - font.stringWidth("Break the record")) >> 1, ((screenHeight - font.getHeight()) >> 3) * 2, Graphics.TOP | Graphics.LEFT);
          g.drawString("Change the letters by Navi Key", 16, ((screenHeight - fontHeight) >> 3) * 5, Graphics.TOP | Graphics.LEFT);
          g.drawString("Input your name  ", 16, ((screenHeight - fontHeight) >> 3) * 4, Graphics.TOP | Graphics.LEFT);
          for (int row = 0; row < 3; row++)
          {
            g.drawChar(playerInitials[row], 21 + 13 * row + font.stringWidth("Input your name  "), ((screenHeight - fontHeight) >> 3) * 4, Graphics.TOP | Graphics.LEFT);
          }
          g.drawString("Your score is  " + finalScore, 16, ((screenHeight - fontHeight) >> 3) * 3, Graphics.TOP | Graphics.LEFT);
          g.drawString("Press left menu key to save", 16, ((screenHeight - fontHeight) >> 3) * 6, Graphics.TOP | Graphics.LEFT);
          g.setColor(0xFFFF00);
          if (frameCounter % 6 <= 2)
          {
            g.drawLine(21 + font.stringWidth("Input your name  ") + 13 * nameCursor - 1, ((screenHeight - fontHeight) >> 3) * 4 + fontHeight,
                21 + font.stringWidth("Input your name  ") + 13 * nameCursor + 8 + 2, ((screenHeight - fontHeight) >> 3) * 4 + fontHeight);
          }
          break;
        }
        case STATE_STAGE_INTRO:
        {
          // First intro paint: boss portrait and captions, then the sprite and monster images are
          // loaded if missing. The next paint runs resetPlayer and resetStage, which switch to
          // play.
          if (stateInit)
          {
            // A one-slot array for the portrait, released again after drawing.
            bossImages = null;
            drawTitleScreen(g, 1);
            int[] bossLengths =
            { 1733, 1659, 1143, 972, 1475, 297, 353, 433, 161, 161 };
            bossImages = new Image[1];
            g.translate(30, 20);
            switch (stage)
            {
              case 1:
                errorCode = 7002;
                loadImageStrip(bossImages, 0, "boss.png", 8387, bossLengths, 0, 0);
                g.drawImage(bossImages[0], 12, 41, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[3], 80, 60, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[4], 84, 76, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[5], 11, 26, Graphics.TOP | Graphics.LEFT);
                break;
              case 2:
                loadImageStrip(bossImages, 0, "boss.png", 8387, bossLengths, 4, 4);
                g.drawImage(bossImages[0], 15, 20, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[6], 90, 31, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[7], 67, 44, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[8], 24, 79, Graphics.TOP | Graphics.LEFT);
                break;
              case 3:
                loadImageStrip(bossImages, 0, "boss.png", 8387, bossLengths, 2, 2);
                g.drawImage(bossImages[0], 34, 24, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[9], 88, 62, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[10], 65, 75, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImages[11], 7, 58, Graphics.TOP | Graphics.LEFT);
                break;
              default:
                break;
            }
            bossImages = null;

            if (spriteImages == null)
            {
              // Byte lengths of the 47 PNGs packed in me.png. Frames 0-14 are hero images and
              // 15-46 go to spriteImages.
              int[] playerLengths =
              { 352, 322, 359, 319, 318, 374, 369, 366, 373, 375, 379, 385, 365, 381, 391, 277,
                  273, 283, 323, 291, 284, 308, 289, 302, 338, 340, 300, 282, 232, 181, 181, 197, 192,
                  189, 221, 211, 223, 226, 224, 224, 227, 214, 226, 228, 475, 391, 479 };
              spriteImages = new Image[32];
              // Frame 15 starts at byte 5428, the sum of the first 15 lengths, so spriteImages[i]
              // is me.png frame i + 15.
              loadImageStrip(spriteImages, 0, "me.png", 14095, playerLengths, 15, 46);
            }
            if (monsterImages == null)
            {
              monsterImages = new Image[23];
              int[] monsterLengths =
              { 630, 633, 469, 517, 505, 349, 334, 405, 372, 304, 298, 296, 283, 438, 433, 266,
                  242, 210, 213, 218, 220, 246, 234 };
              // All 23 monster frames of mon.png.
              loadImageStrip(monsterImages, 0, "mon.png", 8115, monsterLengths, 0, 22);
            }
            stateInit = false;
            break;
          }
          // resetPlayer must come before resetStage, which places the player using the size
          // resetPlayer reads.
          resetPlayer();
          resetStage();
          animTimer = 0;
          break;
        }

        // Cover with a blinking prompt. run switches to the story after 3 seconds, and the left
        // menu key skips there at once.
        case STATE_COVER:
        {
          g.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (frameCounter % 6 <= 2)
          {
            g.setColor(0xFFFF00);
          }
          else
          {
            g.setColor(0xA9824B);
          }
          g.drawString("Press left menu key", (screenWidth - font.stringWidth("Press left menu key")) / 2, screenHeight - fontHeight * 2 - 8, Graphics.TOP | Graphics.LEFT);
          break;
        }

        // Story page. The text scrolls up one pixel per paint, and the page hands over to the menu
        // when scrollOffset falls below -450; from the starting value of 60 that takes 511 paints.
        case 71:
        {
          pageImage = null;
          g.setColor(0xA9824B);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The clip keeps the top row and the bottom prompt free of story text.
          g.setClip(0, fontHeight + 2, screenWidth, screenHeight - fontHeight * 2 - 2);
          String[] inforText =
            {
              "In ancient China myths, the Creator was Pangu. Since he separated heaven and earth, in the beginning of primeval times, Nvwa the Mother Goddess created humankind and they were spread all over the world. People used to be sincere and live peacefully. People of Jiuli clan were bold and bloodthirsty. Meanwhile, Chiyou the War God was formed and born as the earth spirit from the south after ten thousand years. He led his 81 monsters to conquer the Jiuli people, and wanted to govern the whole world by violence. The two great gods, Yan Di and Huang Di, used to gather all the warriors to fight against Chiyou, but they have lost for nine times and finally retreated to Zhuolu.",
              "At that moment, Phoenix, a god of heaven and the son of Zhurong the Fire God, was commanding the seven southern star constellations. After witnessing Chiyou's atrocities, he felt painful. Finally, he went down to the ground with his partners to fight valiantly against Chiyou\u2026"
            };
          g.setColor(0xFFFFFF);
          drawWrappedText(g, inforText, 10, 30, 28, scrollOffset);
          scrollOffset--;
          if (scrollOffset < -450)
          {
            // Loads the hero and caption images that the menu and hero select need.
            loadStageAssets(0);
            gameState = STATE_MENU;
            frameCounter = 0;
            scrollOffset = 0;
          }
          g.setClip(0, 0, screenWidth, screenHeight);
          // The prompt blinks in step with the scroll.
          if (scrollOffset % 6 <= 2)
          {
            g.setColor(0xFFFFFF);
          }
          else
          {
            g.setColor(0xA9824B);
          }
          g.drawString("Press left menu key", (screenWidth - font.stringWidth("Press left menu key")) / 2, screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
          break;
        }

        // Error screen, reached after run caught an exception.
        case errorState:
        {
          g.drawString("gs=" + gameState + ";Err=" + errorCode, 0, 20, Graphics.TOP | Graphics.LEFT);
          g.drawString(errorText, 0, 40, Graphics.TOP | Graphics.LEFT);
          break;
        }
        default:
          break;
      }
    }
    catch (Exception e)
    {
      // A failed paint leaves a partly drawn frame with the error text on it. If star was the last
      // key pressed, run's loop is told to stop.
      System.out.println("paint " + e.toString() + errorCode + "gamestate" + gameState);
      e.printStackTrace();
      g.setColor(0xFFFFFF);
      g.drawString("pg" + gameState + "err" + errorCode + e.toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
      if (lastKeyCode == KEY_STAR)
      {
        exitRequested = true;
      }
    }
    painted = true;
    g.setColor(0xFF0000);
  }

  /**
   * Game loop, one pass per tick. Each pass runs the per-state logic, handles keys, lowers the
   * counters, forces a repaint, then sleeps FRAME_DELAY - frameTime ms. Any exception switches to
   * the error screen and busy-waits until key 0 is the last key pressed, then exits the MIDlet.
   */
  public final void run()
  {
    frameTime = 0;
    try
    {
      while (!exitRequested)
      {
        switch (gameState)
        {
          // The logo paint sets this state. Pass 2 loads the cover and shared resources, and pass
          // 12 moves on, so the logo stays on screen until then.
          case STATE_LOADING:
          {
            if (introStep == 2)
            {
              pageImage = loadImage("/fengmian.png");
              initResources();
              stateInit = true;
            }
            else if (introStep == 12)
            {
              frameCounter = 0;
              gameState = STATE_COVER;
              stageStartTime = System.currentTimeMillis();
            }
            introStep++;
            break;
          }
          case STATE_HERO_SELECT:
          {
            animateHero();
            break;
          }
          case STATE_PLAY:
          {
            // The map scrolls and frameCounter advances only when the player is alive, 500 ms have
            // passed since the stage began, no boss dialogue is running and no large monster is
            // holding the wave.
            if (!playerDead && System.currentTimeMillis() - stageStartTime >= 500 &&
                (!spareFlag || !bossIntro) && !bossIntro && !waveActive)
            {
              frameCounter++;
              tileMap.scrollBy(scrollSpeed);
              scrollOffset++;
            }
            animateHero();
            // Spawning and collisions run here on the game thread, while movement happens in
            // paint. Shield, death and bonus handling follow.
            spawnWave();
            checkCollisions();
            if (shieldActive)
            {
              // The shield ends when its timer reaches the accumulated duration, and the duration
              // is cleared for the next shield.
              shieldTimer++;
              if (shieldTimer >= shieldDuration)
              {
                shieldActive = false;
                shieldTimer = 0;
                shieldFrame = 0;
                shieldDuration = 0;
              }
            }
            if (playerDead)
            {
              deathTimer++;
              // After 20 ticks dead, the player respawns with full stats and one life fewer.
              // checkCollisions sets playerDead in play only while livesLeft > 0, so this never
              // pushes lives below zero.
              if (deathTimer >= 20)
              {
                playerDead = false;
                resetPlayer();
                livesLeft--;
              }
            }
            else
            {
              // Bonuses can be collected only while the player is alive.
              collectBonuses();
            }
            if (invulnFlag)
            {
              invulnTimer--;
              if (invulnTimer <= -1)
              {
                invulnFlag = false;
              }
            }
            // Auto-fire: a volley every 8 - fireRate ticks. The cooldown reloads even while the
            // player is dead, but nothing fires then.
            if (shootingOn && fireCooldown == 0)
            {
              fireCooldown = 8 - fireRate;
              if (!playerDead)
              {
                firePlayerBullets();
              }
            }
            break;
          }
          case STATE_GAME_OVER:
          {
            frameCounter++;
            break;
          }
          case STATE_STAGE_CLEAR:
          {
            frameCounter++;
            break;
          }
          case STATE_MENU:
          {
            frameCounter++;
            break;
          }
          case STATE_STAGE_INTRO:
          {
            frameCounter++;
            break;
          }
          case STATE_COVER:
          {
            if (System.currentTimeMillis() - stageStartTime >= 3000)
            {
              gameState = 71;
              stageStartTime = System.currentTimeMillis();
              frameCounter = 0;
            }
            frameCounter++;
            break;
          }
          default:
            break;
        }
        // Keys are handled after the state logic, so their effects show in this pass's paint.
        if (keyDown || keyPending)
        {
          handleKeyInput();
          keyPending = false;
        }
        if (inputDelay > 0)
        {
          inputDelay--;
        }
        if (fireCooldown > 0)
        {
          fireCooldown--;
        }
        repaint();
        // serviceRepaints waits until the paint has run, so each pass produces one frame and paint
        // does not overlap the next pass's logic.
        serviceRepaints();
        if (frameTime < FRAME_DELAY)
        {
          Thread.sleep(FRAME_DELAY - frameTime);
        }
      }
    }
    catch (Exception e)
    {
      // The failure text combines the state, the exception and errorCode.
      errorText = gameState + e.toString() + errorCode;
      System.out.println(errorText);
      gameState = errorState;
      repaint();
      serviceRepaints();
      // Spins until keyPressed, running on the event thread, records key 0.
      while (lastKeyCode != KEY_NUM0)
      {
      }
    }
    midlet.exit();
  }

  /**
   * Records the key for the game thread to handle on its next pass; code -10 also switches the
   * shield on at once.
   */
  protected final void keyPressed(int keyCode)
  {
    if (keyCode == -10)
    {
      shieldActive = true;
    }
    keyDown = true;
    keyPending = true;
    lastKeyCode = keyCode;
  }

  /**
   * Any release stops movement, whichever key was released.
   */
  protected final void keyReleased(int keyCode)
  {
    releaseFlag = 2;
    keyDown = false;
    moveDir = -1;
  }

  /**
   * Interprets lastKeyCode for the current state; run calls it on each pass while a key is held or
   * pending. Codes -1 to -4 and digits 1, 7, 4 and 5 mean up, down, left and right. -6 is the key
   * the prompts call the left menu key and confirms; -7 goes back or pauses.
   */
  private final void handleKeyInput()
  {
    errorCode = 2;
    // The menu sound plays for every handled key outside play, including repeats while a key is
    // held.
    if (soundOn && gameState != STATE_PLAY)
    {
      playSound(menuSound);
    }
    switch (gameState)
    {
      case STATE_HERO_SELECT:
      {
        // inputDelay gates the discrete actions, so a held key steps once every few passes.
        if (inputDelay == 0)
        {
          inputDelay = 4;
          if (lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
          { //UP
            if (heroIndex == 1)
            {
              heroIndex = 3;
            }
            else
            {
              heroIndex--;
            }
          }
          else if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2)
          { //DOWN
            if (heroIndex == 3)
            {
              heroIndex = 1;
            }
            else
            {
              heroIndex++;
            }
          }
          // Confirms the hero. The longer delay of 18 stops the same press from also acting in the
          // next state.
          if (lastKeyCode == -6)
          {
            frameCounter = 0;
            keyDown = false;
            inputDelay = 18;
            stateInit = true;
            sadImage = null;
            gameState = STATE_STAGE_INTRO;
          }
          if (lastKeyCode == -7)
          {
            gameState = STATE_MENU;
            menuPage = PAGE_MAIN;
            menuSelection = MENU_NEW_GAME;
          }
        }
        break;
      }
      case STATE_PLAY:
      {
        // Direction keys are read outside the debounce, so movement responds on every pass.
        if (lastKeyCode == -3 || lastKeyCode == KEY_NUM4)
        {
          moveDir = LEFT;
        }
        if (lastKeyCode == -4 || lastKeyCode == KEY_NUM5)
        {
          moveDir = RIGHT;
        }
        if (lastKeyCode == -1 || lastKeyCode == KEY_NUM1)
        {
          moveDir = UP;
        }
        if (lastKeyCode == -2 || lastKeyCode == KEY_NUM7)
        {
          moveDir = DOWN;
        }
        if (inputDelay == 0)
        {
          inputDelay = 4;
          // Toggles and stores auto-fire. Manual fire raises the drop chance from 1 in 30 to 1 in
          // 20.
          if (lastKeyCode == KEY_POUND)
          { //способ стрельбы
            shootingOn = !shootingOn;
            settingsBytes[1] ^= 1;
            saveSettings();
            if (shootingOn)
            {
              dropDivisor = 30;
            }
            else
            {
              dropDivisor = 20;
            }
          }
          if (lastKeyCode == KEY_STAR)
          { //вкл.выкл. звука
            soundOn = !soundOn;
            settingsBytes[0] ^= 1;
            saveSettings();
          }
          // -6 during play ends the run and returns to the main menu through startNewGame.
          if (lastKeyCode == -6)
          {
            startNewGame();
          }
          if (lastKeyCode == -7)
          {
            stateInit = true;
            gameState = STATE_PAUSE;
          }
        }
        // With the cooldown at 0, any key reloads it. A volley comes out only for 6 or -5, and
        // only while auto-fire is off.
        if (fireCooldown == 0)
        {
          fireCooldown = 8 - fireRate;
          if ((lastKeyCode == KEY_NUM6 || lastKeyCode == -5) && !shootingOn && !playerDead)
          {
            firePlayerBullets(); // стрельба вручную
          }
        }
        break;
      }
      case STATE_GAME_OVER:
      {
        if (inputDelay == 0)
        {
          inputDelay = 4;
          frameCounter = 0;
          // Left or right switches between Yes and No.
          if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3 ||
              lastKeyCode == KEY_NUM5 || lastKeyCode == -4)
          {
            continueSelected = !continueSelected;
          }
          // последняя цифра счёта считает использованные продолжения
          if (score % 10 < 3)
          {
            // Continue: same stage and full lives, with the tables cleared and the map rewound by
            // resetGame. The monsters are reloaded and every schedule row's count is restored, so
            // the stage's waves replay.
            if (lastKeyCode == -6 && continueSelected)
            {
              inputDelay = 4;
              playerDead = false;
              resetPlayer();
              livesLeft = START_LIVES;
              score++;
              resetGame();
              bossImages = null;
              monsterImages = new Image[23];
              int[] monsterLengths =
              { 630, 633, 469, 517, 505, 349, 334, 405, 372, 304, 298, 296, 283, 438, 433, 266,
                  242, 210, 213, 218, 220, 246, 234 };
              loadImageStrip(monsterImages, 0, "mon.png", 8115, monsterLengths, 0, 22);
              for (int i = 0; i < monsterCount; i++)
              {
                monsterSchedule[i][3] = monsterSchedule[i][4];
              }
              gameState = STATE_PLAY;
            }
            // Declining keeps the score for name entry if it beats the fifth high score; otherwise
            // the run is reset and the menu shown.
            if (lastKeyCode == -6 && !continueSelected)
            {
              inputDelay = 4;
              frameCounter = 0;
              stage = 1;
              finalScore = score;
              bossImages = null;
              spriteImages = null;
              // saveScore replaces the fifth entry, so only a score above it goes to name entry.
              if (score > highScores[4])
              {
                gameState = STATE_NAME_ENTRY;
              }
              else
              {
                loadStageAssets(1);
                gameState = STATE_MENU;
                menuSelection = MENU_NEW_GAME;
              }
              score = 0;
            }
          }
          else
          {
            // No continues left: any debounced key leaves, to name entry or to the menu.
            inputDelay = 4;
            frameCounter = 0;
            stage = 1;
            finalScore = score;
            if (score > highScores[4])
            {
              gameState = STATE_NAME_ENTRY;
              score = 0;
            }
            else
            {
              stateInit = true;
              loadStageAssets(1);
              gameState = STATE_MENU;
              menuSelection = MENU_NEW_GAME;
            }
            resetGame();
          }
        }
        break;
      }
      case STATE_STAGE_CLEAR:
      {
        // On the last stage the ending screen waits for -6. Stages 1 and 2 move on by themselves
        // in paint.
        if (stage == 3 && lastKeyCode == -6)
        {
          inputDelay = 4;
          stage = 1;
          finalScore = score;
          if (score > highScores[4])
          {
            gameState = STATE_NAME_ENTRY;
          }
          else
          {
            stateInit = true;
            gameState = STATE_MENU;
            menuSelection = MENU_NEW_GAME;
          }
          score = 0;
          resetGame();
        }
        break;
      }
      case STATE_MENU:
      { //menu
        // Help is left out of the debounce, so scrolling repeats on every pass while a key is
        // held.
        if (inputDelay == 0 && menuPage != PAGE_HELP)
        {
          inputDelay = 4;
          switch (menuPage)
          {
            case PAGE_MAIN:
              if (lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
              { //UP
                if (menuSelection == MENU_NEW_GAME)
                {
                  menuSelection = MENU_QUIT;
                }
                else
                {
                  menuSelection--;
                }
              }
              else if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2)
              { //DOWN
                if (menuSelection == MENU_QUIT)
                {
                  menuSelection = MENU_NEW_GAME;
                }
                else
                {
                  menuSelection++;
                }
              }
              // Acts only on -6. After an up or down press this switch sees the new selection but
              // no confirm key.
              switch (menuSelection)
              {
                case MENU_NEW_GAME:
                  if (lastKeyCode == -6)
                  {
                    // New Game loads the hero-select picture and moves to hero selection.
                    sadImage = loadImage("/SAD.png");
                    gameState = STATE_HERO_SELECT;
                    keyDown = false;
                  }
                  break;
                case MENU_HI_SCORE:
                  if (lastKeyCode == -6)
                  {
                    gameState = STATE_MENU;
                    menuPage = PAGE_SCORES;
                  }
                  break;
                case MENU_OPTION:
                  if (lastKeyCode == -6)
                  {
                    gameState = STATE_MENU;
                    menuPage = PAGE_OPTION;
                  }
                  break;
                case MENU_HELP:
                  if (lastKeyCode == -6)
                  {
                    gameState = STATE_MENU;
                    menuPage = PAGE_HELP;
                    scrollOffset = 0;
                  }
                  break;
                case MENU_ABOUT:
                  if (lastKeyCode == -6)
                  {
                    gameState = STATE_ABOUT;
                  }
                  break;
                case MENU_QUIT:
                  if (lastKeyCode == -6)
                  {
                    exitRequested = true;
                  }
                  break;
                default:
                  break;
              }
              break;
            case PAGE_SCORES:
            {
              if (lastKeyCode == -7)
              {
                gameState = STATE_MENU;
                menuPage = PAGE_MAIN;
                frameCounter = 0;
              }
              break;
            }
            case PAGE_OPTION:
            {
              // Up or down changes the row and left or right flips that row's setting. The
              // settings record is written only when leaving with -7.
              if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2 ||
                  lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
              {
                shootingRow = !shootingRow;
              }
              if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3 ||
                  lastKeyCode == KEY_NUM5 || lastKeyCode == -4)
              {
                if (!shootingRow)
                {
                  soundOn = !soundOn;
                  settingsBytes[0] ^= 1;
                }
                else
                {
                  shootingOn = !shootingOn;
                  settingsBytes[1] ^= 1;
                  dropDivisor = shootingOn ? 30 : 20;
                }
              }
              if (lastKeyCode == -7)
              {
                saveSettings();
                gameState = STATE_MENU;
                menuPage = PAGE_MAIN;
                frameCounter = 0;
              }
              break;
            }
            case PAGE_ABOUT:
            {
              if (lastKeyCode == -7)
              {
                gameState = STATE_MENU;
                menuPage = PAGE_MAIN;
                frameCounter = 0;
              }
              break;
            }
            default:
              break;
          }
        }
        if (menuPage == PAGE_HELP)
        {
          if (lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
          { //UP
            // Scrolls in steps of 5 within 5 and -265.
            if (scrollOffset <= 0)
            {
              scrollOffset += 5;
            }
          }
          else if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2)
          { //DOWN
            if (scrollOffset > -265)
            {
              scrollOffset -= 5;
            }
          }
          else if (lastKeyCode == -7 && inputDelay == 0)
          { //Back
            // Back from help still honours the debounce.
            inputDelay = 4;
            gameState = STATE_MENU;
            menuPage = PAGE_MAIN;
          }
        }
        break;
      }
      case STATE_PAUSE:
      { // пауза
        if (inputDelay == 0)
        {
          inputDelay = 4;
          // Up and down wrap within rows 1 to 3.
          if (lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
          { //UP
            if (pauseSelection == 1)
            {
              pauseSelection = 3;
            }
            else
            {
              pauseSelection--;
            }
          }
          if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2)
          { //DOWN
            if (pauseSelection == 3)
            {
              pauseSelection = 1;
            }
            else
            {
              pauseSelection++;
            }
          }
          // Continue accepts either -6 or key 5.
          if ((lastKeyCode == -6 || lastKeyCode == KEY_NUM5) && pauseSelection == 1)
          {
            inputDelay = 4;
            gameState = STATE_PLAY;
          }
          if (lastKeyCode == -6 && pauseSelection == 2)
          {
            // Menu abandons the run through startNewGame.
            startNewGame();
          }
          if (lastKeyCode == -6 && pauseSelection == 3)
          {
            exitRequested = true;
          }
        }
        break;
      }
      case STATE_ABOUT:
      { //about
        if (inputDelay == 0 && lastKeyCode == -7)
        {
          inputDelay = 4;
          gameState = STATE_MENU;
          menuPage = PAGE_MAIN;
        }
        break;
      }
      case STATE_NAME_ENTRY:
      { //ввод имени
        if (inputDelay == 0)
        {
          inputDelay = 4;
          // Left and right move the cursor across the three letters, wrapping at both ends.
          if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3)
          {
            if (nameCursor == 0)
            {
              nameCursor = playerInitials.length - 1;
            }
            else
            {
              nameCursor--;
            }
          }
          if (lastKeyCode == KEY_NUM5 || lastKeyCode == -4)
          {
            if (nameCursor == playerInitials.length - 1)
            {
              nameCursor = 0;
            }
            else
            {
              nameCursor++;
            }
          }
          // Up moves the letter one character back and turns 'A' into '_'; down moves it forward
          // and turns 'Z' into 'A'.
          if (lastKeyCode == KEY_NUM1 || lastKeyCode == -1)
          {
            if (playerInitials[nameCursor] == 'A')
            {
              playerInitials[nameCursor] = '_';
            }
            else
            {
              playerInitials[nameCursor]--;
            }
          }
          if (lastKeyCode == KEY_NUM7 || lastKeyCode == -2)
          {
            if (playerInitials[nameCursor] == 'Z')
            {
              playerInitials[nameCursor] = 'A';
            }
            else
            {
              playerInitials[nameCursor]++;
            }
          }
          // Save: the entry is inserted and stored, the table reloaded and the game reset, and
          // then the scores page is shown.
          if (lastKeyCode == -6)
          {
            saveScore();
            loadRecords();
            loadStageAssets(1);
            gameState = STATE_MENU;
            menuSelection = MENU_HI_SCORE;
            menuPage = PAGE_SCORES;
            frameCounter = -1;
          }
        }
        break;
      }
      case STATE_COVER:
      {
        if (inputDelay == 0)
        {
          inputDelay = 4;
          // Skips the rest of the 3-second cover wait.
          if (lastKeyCode == -6)
          {
            stageStartTime = System.currentTimeMillis();
            gameState = 71;
            frameCounter = 0;
          }
        }
        break;
      }
      case 71:
      {
        if (inputDelay == 0)
        {
          inputDelay = 4;
          // Skips the story and loads the images the menu needs.
          if (lastKeyCode == -6)
          {
            loadStageAssets(0);
            gameState = STATE_MENU;
            frameCounter = 0;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Reads a WAV resource with one read call into a buffer of exactly fileSize bytes and wraps it
   * in a Sound. Any exception leaves the result null, which playSound ignores.
   */
  private Sound loadSound(String filename, int fileSize)
  {
    Sound sound = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream(filename);
      byte[] byteData = new byte[fileSize];
      inputStream.read(byteData);
      inputStream.close();
      sound = new Sound(byteData, Sound.FORMAT_WAV);
    }
    catch (Exception e)
    {
    }
    return sound;
  }

  /**
   * Plays once, and only when the sound is stopped, so a request made while it is still playing is
   * dropped.
   */
  private void playSound(Sound sound)
  {
    if (sound != null && sound.getState() == Sound.SOUND_STOPPED)
    {
      sound.play(1);
    }
  }

  /**
   * Returns null on failure after logging it; callers draw whatever comes back.
   */
  private Image loadImage(String filename)
  {
    errorCode = 7895;
    try
    {
      return Image.createImage(filename);
    }
    catch (Exception e)
    {
      System.out.println("Image " + filename + e);
      e.printStackTrace();
      return null;
    }
  }

  // Нарезка склеенного файла на отдельные PNG по таблице размеров
  private void loadImageStrip(Image[] targetArray, int startIndex,
      String resourcePath, int inputBytes, int[] frameLengths,
      int startFrame, int endFrame)
  {
    try
    {
      // inputBytes must be the exact byte size of the resource. The stream is read one byte at a
      // time with no end check. frameLengths holds the byte length of each PNG packed back to back
      // in the file, not a pixel width. Frames startFrame..endFrame are stored in targetArray from
      // startIndex on.
      byteBuffer = new byte[inputBytes];
      resourceStream = getClass().getResourceAsStream("/" + resourcePath);
      DataInputStream dataStream = new DataInputStream(resourceStream);
      for (int i = 0; i < inputBytes; i++)
      {
        byteBuffer[i] = (byte)dataStream.read();
      }
      dataStream.close();
      byte[] fixedArray = byteBuffer;
      byteBuffer = null;
      int currentOffset = 0;
      // Offsets are summed from frame 0, so frames before startFrame are skipped but still move
      // the offset on. For example, hero frame 14 of me.png starts at byte 5037 and ends at byte
      // 5427.
      for (int i = 0; i <= endFrame; i++)
      {
        if (i >= startFrame)
        {
          targetArray[startIndex + i - startFrame] = Image.createImage(fixedArray, currentOffset, frameLengths[i]);
        }
        currentOffset += frameLengths[i];
      }
    }
    catch (Exception e)
    {
      // A failure switches to the error screen, and slots not yet reached stay null.
      gameState = errorState;
      e.printStackTrace();
    }
  }

  /**
   * Advances animFrame through -1, 0 and 1 at a pace set by the hero: every 2 ticks for hero 1,
   * every tick for hero 2 and every 3 ticks for hero 3. run calls it in hero select and in play.
   */
  private void animateHero()
  {
    errorCode = 11;
    animTimer++;
    if (animTimer >= 2 && heroIndex == 1)
    {
      animFrame++;
      if (animFrame >= 2)
      {
        animFrame = -1;
      }
      animTimer = 0;
    }
    if (animTimer >= 1 && heroIndex == 2)
    {
      animFrame++;
      if (animFrame >= 2)
      {
        animFrame = -1;
      }
      animTimer = 0;
    }
    if (animTimer >= 3 && heroIndex == 3)
    {
      animFrame++;
      if (animFrame >= 2)
      {
        animFrame = -1;
      }
      animTimer = 0;
    }
  }

  /**
   * Sets the hero stats by heroIndex: bullet sprite, 6 health, power cap, speed and speed cap, and
   * hitbox insets. It also starts 10 ticks of invulnerability and resets bonus damage to 1.
   * weaponLevel and fireRate are kept.
   */
  private void resetPlayer()
  {
    errorCode = 12;
    // The first volley after a reset waits fireRate ticks.
    fireCooldown = fireRate;
    playerState[2] = 1;
    invulnFlag = true;
    invulnTimer = 10;
    switch (heroIndex)
    {
      case 1:
        bulletSprite = 16;
        playerState[3] = 6;
        maxHealth = 6;
        playerState[4] = 12;
        maxPowerLevel = 12;
        playerSpeed = 5;
        baseSpeed = playerSpeed;
        maxSpeed = 11;
        playerHitbox[0] = 8;
        playerHitbox[1] = 5;
        playerHitbox[2] = 5;
        break;
      case 2:
        bulletSprite = 18;
        playerState[3] = 6;
        maxHealth = 6;
        playerState[4] = 10;
        maxPowerLevel = 10;
        playerSpeed = 6;
        baseSpeed = playerSpeed;
        maxSpeed = 12;
        playerHitbox[0] = 6;
        playerHitbox[1] = 6;
        playerHitbox[2] = 9;
        break;
      case 3:
        bulletSprite = 17;
        playerState[3] = 6;
        maxHealth = 6;
        playerState[4] = 16;
        maxPowerLevel = 16;
        playerSpeed = 4;
        baseSpeed = playerSpeed;
        maxSpeed = 10;
        playerHitbox[0] = 10;
        playerHitbox[1] = 9;
        playerHitbox[2] = 6;
        break;
      default:
        break;
    }
    // All heroes use hero 1's first idle frame for the collision size.
    playerWidth = playerImages[1].getWidth();
    playerHeight = playerImages[1].getHeight();
    playerX = (screenWidth - playerWidth) / 2;
    playerState[0] = playerX;
    playerY = screenHeight - playerHeight;
    playerState[1] = playerY;
  }

  /**
   * Draws the hero-select screen. The rows start at y 16, 71 and 125 after a 20-pixel shift. The
   * selected row gets a translucent bevelled box and the only animated sprite, and three bars on
   * the right change height with the choice.
   */
  private void drawHeroSelect(Graphics g)
  {
    errorCode = 13;
    g.setColor(0xA9824B);
    g.fillRect(0, 0, 176, 184);
    drawTitleScreen(g, 1);
    g.setColor(0xDAC07A);
    g.fillRect(120, 2, 1, screenHeight - 3);
    g.translate(0, 20);
    g.drawImage(sadImage, 130, 139, Graphics.TOP | Graphics.LEFT);

    //рамка у выбранного героя
    switch (heroIndex)
    {
      case 1:
        directGraphics.setARGBColor(0x88888888);
        g.fillRect(21, 16 + 30 * (heroIndex - 1), 80, 30);
        g.setColor(0xFFFFFF);
        g.drawLine(21, 16, 101, 16);
        g.drawLine(21, 16, 21, 46);
        g.setColor(0xCCCCCC);
        g.drawLine(21, 46, 101, 46);
        g.drawLine(101, 16, 101, 46);
        g.setColor(0x660000);
        g.fillRect(130, 77, 3, 60);
        g.fillRect(143, 85, 3, 52);
        g.fillRect(156, 69, 3, 68);
        g.setColor(0xA9824B);
        g.fillRect(130, 79, 3, 1);
        g.fillRect(143, 87, 3, 1);
        g.fillRect(156, 71, 3, 1);
        g.fillRect(130, 82, 3, 2);
        g.fillRect(143, 90, 3, 2);
        g.fillRect(156, 74, 3, 2);
        // animFrame of -1 to 1 picks idle frames 0 to 2 of hero 1.
        g.drawImage(playerImages[1 + animFrame], 68, 17, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[5], 32, 72, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[10], 67, 126, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        directGraphics.setARGBColor(0x88888888);
        g.fillRect(21, 71, 80, 30);
        g.setColor(0xFFFFFF);
        g.drawLine(21, 71, 101, 71);
        g.drawLine(21, 71, 21, 101);
        g.setColor(0xCCCCCC);
        g.drawLine(21, 101, 101, 101);
        g.drawLine(101, 71, 101, 101);
        g.setColor(0x660000);
        g.fillRect(130, 51, 3, 86);
        g.fillRect(143, 101, 3, 36);
        g.fillRect(156, 71, 3, 66);
        g.setColor(0xA9824B);
        g.fillRect(130, 53, 3, 1);
        g.fillRect(143, 103, 3, 1);
        g.fillRect(156, 73, 3, 1);
        g.fillRect(130, 56, 3, 2);
        g.fillRect(143, 106, 3, 2);
        g.fillRect(156, 76, 3, 2);
        g.drawImage(playerImages[0], 68, 17, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[6 + animFrame], 32, 72, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[10], 67, 126, Graphics.TOP | Graphics.LEFT);
        break;
      case 3:
        directGraphics.setARGBColor(0x88888888);
        g.fillRect(21, 125, 80, 30);
        g.setColor(0xFFFFFF);
        g.drawLine(21, 125, 101, 125);
        g.drawLine(21, 125, 21, 155);
        g.setColor(0xCCCCCC);
        g.drawLine(21, 155, 101, 155);
        g.drawLine(101, 125, 101, 155);
        g.setColor(0x660000);
        g.fillRect(130, 99, 3, 38);
        g.fillRect(143, 49, 3, 88);
        g.fillRect(156, 67, 3, 70);
        g.setColor(0xA9824B);
        g.fillRect(130, 101, 3, 1);
        g.fillRect(143, 51, 3, 1);
        g.fillRect(156, 69, 3, 1);
        g.fillRect(130, 104, 3, 2);
        g.fillRect(143, 54, 3, 2);
        g.fillRect(156, 72, 3, 2);
        g.drawImage(playerImages[0], 68, 17, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[5], 32, 72, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerImages[11 + animFrame], 67, 126, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
    }
    // Uses the colour left by the case to draw the notches at the bar bottoms.
    g.fillRect(130, 134, 3, 1);
    g.fillRect(130, 131, 3, 2);
    g.fillRect(143, 134, 3, 1);
    g.fillRect(143, 131, 3, 2);
    g.fillRect(156, 134, 3, 1);
    g.fillRect(156, 131, 3, 2);
    // Caption image for each hero row.
    g.drawImage(textImages[0], 50, 34, Graphics.TOP | Graphics.LEFT);
    g.drawImage(textImages[1], 24, 90, Graphics.TOP | Graphics.LEFT);
    g.drawImage(textImages[2], 45, 133, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Moves the player by moveDir, clamps the position to the screen limits and draws the sprite, so
   * movement happens at the paint rate. While invulnTimer is 0 or more the sprite shows only on
   * every other call.
   */
  private void drawPlayer(Graphics g)
  {
    errorCode = 14;
    flickerToggle ^= 1;
    switch (moveDir)
    {
      case -1:
        if (!playerDead && (invulnTimer < 0 || flickerToggle != 0))
        {
          g.drawImage(playerImages[(heroIndex - 1) * 5 + 1 + animFrame], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case UP:
        // Up stops at y -5. A step may overshoot that, and the next call snaps the player back.
        if (playerY <= -5)
        {
          playerY = -5;
          playerState[1] = playerY;
        }
        else
        {
          playerY -= playerSpeed;
          playerState[1] = playerY;
        }
        if (!playerDead && (invulnTimer < 0 || flickerToggle != 0))
        {
          g.drawImage(playerImages[(heroIndex - 1) * 5 + 1 + animFrame], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case DOWN:
        if (playerY >= screenHeight - playerHeight)
        {
          playerY = screenHeight - playerHeight;
          playerState[1] = playerY;
        }
        else
        {
          playerY += playerSpeed;
          playerState[1] = playerY;
        }
        if (!playerDead && (invulnTimer < 0 || flickerToggle != 0))
        {
          g.drawImage(playerImages[(heroIndex - 1) * 5 + 1 + animFrame], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case LEFT:
        // The left limit lets half the sprite leave the screen, less 10 pixels; with a 30-pixel
        // sprite the limit is x = -5.
        if (playerX <= -playerWidth / 2 + 10)
        {
          playerX = -playerWidth / 2 + 10;
          playerState[0] = playerX;
        }
        else
        {
          playerX -= playerSpeed;
          playerState[0] = playerX;
        }
        if (!playerDead && (invulnTimer < 0 || flickerToggle != 0))
        {
          g.drawImage(playerImages[(heroIndex - 1) * 5 + 3], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case RIGHT:
        // The right limit mirrors the left one.
        if (playerX >= screenWidth - playerWidth / 2 - 10)
        {
          playerX = screenWidth - playerWidth / 2 - 10;
          playerState[0] = playerX;
        }
        else
        {
          playerX += playerSpeed;
          playerState[0] = playerX;
        }
        if (!playerDead && (invulnTimer < 0 || flickerToggle != 0))
        {
          g.drawImage(playerImages[(heroIndex - 1) * 5 + 4], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        }
        break;
      default:
        break;
    }
    // Shield: w.png behind animated overlay frames 29 to 31, both centred on the player. The image
    // is released once the shield ends.
    if (shieldActive && !playerDead)
    {
      if (shieldImage == null)
      {
        shieldImage = loadImage("/w.png");
      }
      g.drawImage(shieldImage, playerX + playerWidth / 2, playerY + playerHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(spriteImages[SPRITE_SHIELD + shieldFrame], playerX + playerWidth / 2, playerY + playerHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      shieldFrame++;
      if (shieldFrame > 2)
      {
        shieldFrame = 0;
      }
    }
    else if (!shieldActive)
    {
      shieldImage = null;
    }
  }

  /**
   * Moves, animates and draws every enemy slot and decides enemy fire. paint calls it, so enemies
   * act once per frame. The boss (kind 3) runs its attacks, cruise and dives; other kinds follow
   * their spawn pattern and are freed when they leave the screen.
   */
  private void updateEnemies(Graphics g)
  {
    errorCode = 15;
    for (int i = 0; i < 15; i++)
    {
      // The dead boss's slot during the death burst.
      if (bossBurst && enemyTable[i][4] == -1 && enemyTable[i][15] == 3)
      {
        bossBurstCount--;
        if (bossBurstCount >= 0)
        {
          g.drawImage(bossImages[enemyTable[i][2] + enemyTable[i][5]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
          // 10 to 19 explosions per tick, scattered up to 57 pixels each way, since nextInt() % 20
          // ranges from -19 to 19.
          int burst = (random.nextInt() & 0x7FFFFFFF) % 10;
          for (int k = 0; k < 10 + burst; k++)
          {
            spawnOffsetX = random.nextInt() % 20 * 3;
            spawnOffsetY = random.nextInt() % 20 * 3;
            spawnExplosion(enemyTable[i][0] / 10 + spawnOffsetX, enemyTable[i][1] / 10 + spawnOffsetY, (random.nextInt() & 0x7FFFFFFF) % 10, 1);
          }
        }
        else if (bossBurstCount <= -50)
        {
          // About 50 ticks after the burst ends, the stage is cleared.
          onStageClear();
        }
      }

      // босс
      if (enemyTable[i][4] != -1 && enemyTable[i][15] == 3)
      {
        if (bossAttacking)
        {
          switch (bossAttackMode)
          {
            // Beam: the boss sweeps sideways with no vertical speed and the beam travels with it.
            // Reaching a side wall ends the attack, restores the cruise velocity and frees the
            // beam.
            case ATTACK_BEAM:
              enemyTable[i][11] = 0;
              if ((enemyTable[i][0] + enemyTable[i][10]) / 10 < 0 || enemyTable[i][0] / 10 > screenWidth - enemyTable[i][8])
              {
                enemyTable[i][10] = -enemyTable[i][10];
                shotTable[effectSlot][4] = -shotTable[effectSlot][4];
                bossAttacking = false;
                enemyTable[i][10] = savedVelX;
                enemyTable[i][11] = savedVelY;
                shotTable[effectSlot][2] = -1;
              }
              enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
              g.drawImage(bossImages[enemyTable[i][2] + enemyTable[i][6]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
              break;
            // Fireball: 10 ticks of alternating charge frames drawn 9 and 16 pixels from the boss
            // origin, then the shot at 0. The attack ends once the shot leaves the bottom or is
            // freed.
            case ATTACK_FIRE:
              bossAttackTimer--;
              g.drawImage(bossImages[enemyTable[i][2]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
              if (bossAttackTimer > 0)
              {
                if (frameCounter % 2 == 1)
                {
                  g.drawImage(bossImages[7], (enemyTable[i][0] + 90) / 10, (enemyTable[i][1] + 160) / 10, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                  g.drawImage(bossImages[6], (enemyTable[i][0] + 90) / 10, (enemyTable[i][1] + 160) / 10, Graphics.TOP | Graphics.LEFT);
                }
              }
              if (bossAttackTimer == 0)
              {
                fireBossAttack(i);
              }
              if (bossAttackTimer < 0 && (shotTable[effectSlot][1] / 10 >= screenHeight || shotTable[effectSlot][2] == -1))
              {
                bossAttacking = false;
                enemyTable[i][10] = savedVelX;
                enemyTable[i][11] = savedVelY;
                shotTable[effectSlot][2] = -1;
              }
              break;
            // Rain: 20 ticks of flashing, the drops at 0, and the attack ends on the next tick.
            case ATTACK_RAIN:
              bossAttackTimer--;
              if (bossAttackTimer > 0)
              {
                g.drawImage(bossImages[enemyTable[i][2]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
                if (frameCounter % 2 == 1)
                {
                  g.drawImage(bossImages[enemyTable[i][2] + 1], enemyTable[i][0] / 10 + 20, enemyTable[i][1] / 10 + 13, Graphics.TOP | Graphics.LEFT);
                }
              }
              else if (bossAttackTimer == 0)
              {
                g.drawImage(bossImages[enemyTable[i][2]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
                fireBossAttack(i);
              }
              else if (bossAttackTimer < 0)
              {
                bossAttacking = false;
                enemyTable[i][10] = savedVelX;
                enemyTable[i][11] = savedVelY;
              }
              break;
            // Balls: while the timer runs the boss is held at the horizontal centre, since
            // (screenWidth - width) * 5 tenths is half the free width. It fires six balls at 0 and
            // the attack ends the next tick.
            case ATTACK_BALLS:
              bossAttackTimer--;
              g.drawImage(bossImages[enemyTable[i][2]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
              enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 5;
              if (bossAttackTimer == 0)
              {
                fireBossAttack(i);
              }
              if (bossAttackTimer < 0)
              {
                bossAttacking = false;
                enemyTable[i][10] = savedVelX;
                enemyTable[i][11] = savedVelY;
              }
              break;
            default:
              break;
          }
        }
        else
        {
          if (!enemyDiving)
          {
            // Cruising (mode 1): the boss reverses at x -10 and screenWidth - width + 10, and
            // between -height / 3 and half the screen minus 2/3 of its height. It saves its
            // velocity and position for later restores.
            if (enemyTable[i][17] != -1)
            {
              if ((enemyTable[i][0] + enemyTable[i][10]) / 10 < -10 ||
                  (enemyTable[i][0] + enemyTable[i][10]) / 10 > screenWidth - enemyTable[i][8] + 10)
              {
                enemyTable[i][10] = -enemyTable[i][10];
              }
              if ((enemyTable[i][1] + enemyTable[i][11]) / 10 < -enemyTable[i][9] / 3 ||
                  (enemyTable[i][1] + enemyTable[i][11]) / 10 > screenHeight / 2 - enemyTable[i][9] * 2 / 3)
              {
                enemyTable[i][11] = -enemyTable[i][11];
              }
              savedVelX = enemyTable[i][10];
              savedVelY = enemyTable[i][11];
              spawnOffsetX = enemyTable[i][0];
              spawnOffsetY = enemyTable[i][1];
            }
            else if (enemyTable[i][1] > 0)
            {
              // Entry (mode -1): once the boss has come down past y 0, each velocity component is
              // picked at random from 20 to 39 tenths with a random sign, and cruising starts.
              do
              {
                int sign = (random.nextInt() & 0x7FFFFFFF) % 2;
                // A sign value of 0 gives +1 and 1 gives -1 through (sign ^ 1) <= 0.
                enemyTable[i][10] = ((random.nextInt() & 0x7FFFFFFF) % 20 + 20) * ((sign ^ 1) <= 0 ? -1 : 1);
              } while (enemyTable[i][10] == 0);
              do
              {
                int sign = (random.nextInt() & 0x7FFFFFFF) % 2;
                enemyTable[i][11] = ((random.nextInt() & 0x7FFFFFFF) % 20 + 20) * ((sign ^ 1) <= 0 ? -1 : 1);
              } while (enemyTable[i][11] == 0);
              enemyTable[i][17] = 1;
              savedVelX = enemyTable[i][10];
              savedVelY = enemyTable[i][11];
              spawnOffsetX = enemyTable[i][0];
              spawnOffsetY = enemyTable[i][1];
            }
          }
          else if ((playerY + playerHeight) * 10 < spawnOffsetY + enemyTable[i][9] * 5)
          {
            // Dive with the player's lower edge above the boss's saved mid-height. The dive turns
            // once the boss reaches the left half and ends when its next x is left of the player's
            // right edge.
            if (enemyTable[i][0] / 10 <= (screenWidth - enemyTable[i][8]) / 2)
            {
              diveTurn = true;
            }
            if ((enemyTable[i][0] + enemyTable[i][10]) / 10 < 0 || enemyTable[i][0] / 10 > screenWidth - enemyTable[i][8])
            {
              enemyTable[i][10] = -enemyTable[i][10];
            }
            if (diveTurn && (enemyTable[i][0] + enemyTable[i][10]) / 10 <= playerX + playerWidth)
            {
              enemyDiving = false;
              enemyTable[i][10] = savedVelX;
              enemyTable[i][11] = savedVelY;
              diveTurn = false;
            }
          }
          else
          {
            // Otherwise the boss bounces off the bottom, and the dive ends once it is back above
            // half the screen minus its height, restoring the cruise velocity.
            if (enemyTable[i][1] / 10 >= screenHeight - enemyTable[i][9])
            {
              enemyTable[i][11] = -enemyTable[i][11];
              diveTurn = true;
            }
            if ((enemyTable[i][0] + enemyTable[i][10]) / 10 < 0 || enemyTable[i][0] / 10 > screenWidth - enemyTable[i][8])
            {
              enemyTable[i][10] = -enemyTable[i][10];
            }
            if (diveTurn && enemyTable[i][1] / 10 <= screenHeight / 2 - enemyTable[i][9])
            {
              enemyDiving = false;
              enemyTable[i][10] = savedVelX;
              enemyTable[i][11] = savedVelY;
              diveTurn = false;
            }
          }
          // Column 16 counts the ticks between boss actions.
          enemyTable[i][16]++;
          moveThreshold = 30;
          if (enemyTable[i][3] <= hpThreshold)
          {
            moveThreshold = 15;
          }
          // In cruise the boss acts every moveThreshold ticks. After more than shotInterval
          // actions it starts a special attack with chance 2 in 3, or else dives at the player.
          // Every other action fires the stage's fans through aimEnemyBullet.
          if (enemyTable[i][16] >= moveThreshold && enemyTable[i][17] == 1)
          {
            enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
            enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
            g.drawImage(bossImages[enemyTable[i][2] + enemyTable[i][5]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            enemyTable[i][16] = 0;
            shotCount++;
            if (shotCount > shotInterval)
            {
              shotCount = 0;
              if ((random.nextInt() & 0x7FFFFFFF) % 3 <= 1)
              {
                bossAttacking = true;
                // Stage 1 fires the beam at once, stage 2 picks the fireball (10 ticks) or the
                // rain (20 ticks) at random, and stage 3 releases the balls after 10 ticks.
                switch (stage)
                {
                  case 1:
                    bossAttackMode = ATTACK_BEAM;
                    bossAttackTimer = 1;
                    fireBossAttack(i);
                    break;
                  case 2:
                    if ((random.nextInt() & 0x7FFFFFFF) % 2 == 0)
                    {
                      bossAttackMode = ATTACK_FIRE;
                      bossAttackTimer = 10;
                    }
                    else
                    {
                      bossAttackMode = ATTACK_RAIN;
                      bossAttackTimer = 20;
                    }
                    break;
                  case 3:
                    bossAttackMode = ATTACK_BALLS;
                    bossAttackTimer = 10;
                    break;
                  default:
                    break;
                }
              }
              else
              {
                enemyDiving = true;
                aimAtTarget(i);
              }
            }
            else
            {
              aimEnemyBullet(1, i);
            }
          }
          else
          {
            enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
            enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
            // For the first four ticks after an action, the image at offset "frame count" is drawn
            // instead of the current animation frame.
            if (enemyTable[i][16] > 4)
            {
              g.drawImage(bossImages[enemyTable[i][2] + enemyTable[i][5]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              g.drawImage(bossImages[enemyTable[i][2] + enemyTable[i][6]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            }
          }
          // The boss animation advances every speed + 3 ticks and wraps to 0 after frame count -
          // 1.
          int frameDelay = enemyTable[i][13] + 3;
          enemyTable[i][12]++;
          if (enemyTable[i][12] >= frameDelay)
          {
            enemyTable[i][5] = enemyTable[i][5] + 1;
            if (enemyTable[i][5] > enemyTable[i][6] - 1)
            {
              enemyTable[i][5] = 0;
            }
            enemyTable[i][12] = 0;
          }
        }
      }

      // обычные монстры
      if (enemyTable[i][4] != -1 && enemyTable[i][15] <= 2)
      {
        // Normal monsters: the tick counter rises twice per paint, once before and once after
        // drawing. The frame advances when the counter reaches speed + 2 and wraps after index
        // frame count, so a frame count of 1 or 2 cycles through 2 or 3 images.
        enemyTable[i][12]++;
        if (enemyTable[i][14] == -1)
        {
          g.drawImage(monsterImages[enemyTable[i][2] + enemyTable[i][5]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          g.drawImage(monsterImages[enemyTable[i][2] + enemyTable[i][5]], enemyTable[i][0] / 10, enemyTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
        }
        enemyTable[i][12]++;
        if (enemyTable[i][12] >= enemyTable[i][13] + 2)
        {
          enemyTable[i][5]++;
          if (enemyTable[i][5] > enemyTable[i][6])
          {
            enemyTable[i][5] = 0;
          }
          enemyTable[i][12] = 0;
        }
        // Small monsters and kind -1 move by their velocity unless the boss dialogue is running.
        // They fire an aimed shot when a random value % fireChance equals 1.
        if (enemyTable[i][15] <= 1)
        {
          if (!bossIntro)
          {
            enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
            enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
          }
          enemyTable[i][16] = random.nextInt() & 0x7FFFFFFF;
          if (enemyTable[i][16] % fireChance == 1)
          {
            aimEnemyBullet(1, i);
          }
        }
        else
        {
          // Large monsters get no generic step here; only patterns 20 and 21 move them. They fire
          // every fireChance / 3 ticks: 33, 26 and 20 on stages 1 to 3.
          enemyTable[i][16]++;
          if (enemyTable[i][16] >= fireChance / 3)
          {
            aimEnemyBullet(1, i);
            enemyTable[i][16] = 0;
          }
        }
        // Speed + 2 is the same factor spawnEnemy uses, so a speed-1 monster steers with 3.
        int moveSpeed = enemyTable[i][13] + 2;
        switch (enemyTable[i][7])
        {
          // Patterns 1 and 2 curve right or left by 5 tenths per tick once below half height.
          case 1:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              enemyTable[i][10] = enemyTable[i][10] + 5;
            }
            break;
          case 2:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              enemyTable[i][10] = enemyTable[i][10] - 5;
            }
            break;
          // Patterns 3 and 4 turn upward at moveSpeed * 10 + 10 tenths once low enough; pattern 4
          // turns only in the left half.
          case 3:
            if (enemyTable[i][1] / 10 >= screenHeight / 3 * 2 - 4)
            {
              enemyTable[i][11] = -(moveSpeed * 10 + 10);
              enemyTable[i][14] = 1;
            }
            break;
          case 4:
            if (enemyTable[i][1] / 10 >= screenHeight / 3 * 2 && enemyTable[i][0] / 10 <= screenWidth / 2)
            {
              enemyTable[i][11] = -(moveSpeed * 10 + 10);
              enemyTable[i][14] = 1;
            }
            break;
          // Weave: the x velocity changes by moveSpeed * 5 / 2, with the sign flipping per quarter
          // of the height. Speed 1 gives 7 tenths per tick.
          case 5:
            if (enemyTable[i][1] / 10 <= screenHeight / 4)
            {
              enemyTable[i][10] = enemyTable[i][10] - moveSpeed * 5 / 2;
            }
            if (enemyTable[i][1] / 10 > screenHeight / 4 && enemyTable[i][1] / 10 <= screenHeight / 2)
            {
              enemyTable[i][10] = enemyTable[i][10] + moveSpeed * 5 / 2;
            }
            if (enemyTable[i][1] / 10 > screenHeight / 2 && enemyTable[i][1] / 10 <= screenHeight / 4 * 3)
            {
              enemyTable[i][10] = enemyTable[i][10] - moveSpeed * 5 / 2;
            }
            if (enemyTable[i][1] / 10 > screenHeight / 4 * 3)
            {
              enemyTable[i][10] = enemyTable[i][10] + moveSpeed * 5 / 2;
            }
            break;
          // Zigzag: near the top left it turns right and down at (10, 4) * moveSpeed, and near the
          // right fifth it turns left and down at (-12, 4) * moveSpeed. Pattern 12 mirrors it.
          case 11:
            if (enemyTable[i][0] / 10 <= screenWidth / 5 && enemyTable[i][1] / 10 <= screenHeight / 4)
            {
              enemyTable[i][10] = moveSpeed * 10;
              enemyTable[i][11] = moveSpeed * 4;
            }
            if (enemyTable[i][0] / 10 >= screenWidth / 5 * 4 && enemyTable[i][1] / 10 <= screenHeight / 4 * 2)
            {
              enemyTable[i][10] = -moveSpeed * 12;
              enemyTable[i][11] = moveSpeed * 4;
            }
            break;
          case 12:
            if (enemyTable[i][0] / 10 >= screenWidth / 5 * 4 && enemyTable[i][1] / 10 <= screenHeight / 4)
            {
              enemyTable[i][10] = -moveSpeed * 10;
              enemyTable[i][11] = moveSpeed * 4;
            }
            if (enemyTable[i][0] / 10 <= screenWidth / 5 && enemyTable[i][1] / 10 <= screenHeight / 4 * 2)
            {
              enemyTable[i][10] = moveSpeed * 12;
              enemyTable[i][11] = moveSpeed * 4;
            }
            break;
          // At half height near a fifth line the monster climbs diagonally, and once 20 pixels
          // above half height it drops straight down again. Pattern 14 does the same around the
          // two middle fifths.
          case 13:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              if (enemyTable[i][0] / 10 <= screenWidth / 5 - enemyTable[i][8] / 2)
              {
                enemyTable[i][10] = moveSpeed * 10;
                enemyTable[i][11] = -enemyTable[i][10];
                enemyTable[i][14] = 1;
              }
              else if (enemyTable[i][0] / 10 >= screenWidth / 5 * 4 - enemyTable[i][8] / 2)
              {
                enemyTable[i][10] = -moveSpeed * 10;
                enemyTable[i][11] = enemyTable[i][10];
                enemyTable[i][14] = 1;
              }
            }
            if (enemyTable[i][1] / 10 <= screenHeight / 2 - 20)
            {
              enemyTable[i][10] = 0;
              enemyTable[i][11] = moveSpeed * 10;
              enemyTable[i][14] = -1;
            }
            break;
          case 14:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              if (enemyTable[i][0] / 10 <= screenWidth / 5 * 2 - enemyTable[i][8] / 2 && enemyTable[i][0] / 10 > screenWidth / 5)
              {
                enemyTable[i][10] = -moveSpeed * 10;
                enemyTable[i][11] = enemyTable[i][10];
                enemyTable[i][14] = 1;
              }
              else if (enemyTable[i][0] / 10 <= screenWidth / 5 * 3 - enemyTable[i][8] / 2 && enemyTable[i][0] / 10 > screenWidth / 5 * 2)
              {
                enemyTable[i][10] = moveSpeed * 10;
                enemyTable[i][11] = -enemyTable[i][10];
                enemyTable[i][14] = 1;
              }
            }
            if (enemyTable[i][1] / 10 <= screenHeight / 2 - 20)
            {
              enemyTable[i][10] = 0;
              enemyTable[i][11] = moveSpeed * 10;
              enemyTable[i][14] = -1;
            }
            break;
          // Below half height the x velocity steers toward the centre line by 5 tenths per tick;
          // pattern 17 steers away from it.
          case 15:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              if (enemyTable[i][0] / 10 <= (screenWidth - enemyTable[i][8]) / 2)
              {
                enemyTable[i][10] = enemyTable[i][10] + 5;
              }
              else
              {
                enemyTable[i][10] = enemyTable[i][10] - 5;
              }
            }
            break;
          case 16:
          {
            // Pushes the x velocity outward from the one-third line by moveSpeed each tick.
            if (enemyTable[i][0] / 10 <= screenWidth / 3)
            {
              enemyTable[i][10] = enemyTable[i][10] - moveSpeed;
            }
            else
            {
              enemyTable[i][10] = enemyTable[i][10] + moveSpeed;
            }
            // This keeps vx^2 + vy^2 near 2 * (10 * (speed + 2))^2. With speed 2 the target is
            // 3200. If vx grows from 40 to 44 while vy is 40, vy becomes (3200 - 1936) / 40 = 31.
            // Column 11 is the divisor. Once it rounds to 0 it stays 0, and the monster leaves
            // sideways.
            int squareX = enemyTable[i][10] * enemyTable[i][10];
            int speedStep = moveSpeed * 10;
            if (enemyTable[i][11] != 0)
            {
              enemyTable[i][11] = (speedStep * speedStep * 2 - squareX) / enemyTable[i][11];
            }
            break;
          }
          case 17:
            if (enemyTable[i][1] / 10 >= screenHeight / 2)
            {
              if (enemyTable[i][0] / 10 <= (screenWidth - enemyTable[i][8]) / 2)
              {
                enemyTable[i][10] = enemyTable[i][10] - 5;
              }
              else
              {
                enemyTable[i][10] = enemyTable[i][10] + 5;
              }
            }
            break;
          // Once two-thirds down, the monster leaves up and to the right, at three times its
          // vertical speed step.
          case 18:
            if (enemyTable[i][1] / 10 >= screenHeight / 3 * 2)
            {
              enemyTable[i][11] = -moveSpeed * 30;
              enemyTable[i][10] = moveSpeed * 10;
              enemyTable[i][14] = 1;
            }
            break;
          case 19:
          {
            // Homing, at most twice: once past a third of the height the velocity is aimed at the
            // player, with |vx| + |vy| about (speed + 3) * 15. For type 19 at speed 3, dx 300 and
            // dy 100 give vx 67 and vy 22.
            if (enemyTable[i][1] / 10 >= screenHeight / 3 && enemyTable[i][17] <= 1)
            {
              enemyTable[i][17]++;
              int targetX = (playerX + playerWidth / 2) * 10;
              int targetY = (playerY + playerHeight / 2) * 10;
              int dx = targetX - enemyTable[i][0] + enemyTable[i][8] * 5;
              int dy = targetY - enemyTable[i][1] + enemyTable[i][9] * 5;
              if (dx == 0 && dy == 0)
              {
                break;
              }
              int absX = dx < 0 ? -dx : dx;
              int absY = dy < 0 ? -dy : dy;
              int absSum = absX + absY;
              enemyTable[i][10] = (enemyTable[i][13] + 3) * 15 * dx / absSum;
              enemyTable[i][11] = (enemyTable[i][13] + 3) * 15 * dy / absSum;
            }
            break;
          }
          case 20:
            // Pattern 20 drops at 30 tenths until a quarter of the height, then picks random
            // signed velocities of 10 to 19 and bounces in the upper half. After that its velocity
            // is added both in this branch and in the step below, so it covers twice its velocity
            // per paint.
            if (enemyTable[i][17] != -1)
            {
              if (enemyTable[i][0] / 10 < 0 || enemyTable[i][0] / 10 > screenWidth - enemyTable[i][8])
              {
                enemyTable[i][10] = -enemyTable[i][10];
              }
              if (enemyTable[i][1] < -enemyTable[i][9] / 3 || enemyTable[i][1] / 10 > (screenHeight - enemyTable[i][9]) / 2)
              {
                enemyTable[i][11] = -enemyTable[i][11];
              }
              if (!bossIntro)
              {
                enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
                enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
              }
            }
            else if (enemyTable[i][1] / 10 >= screenHeight / 4)
            {
              int signX = (random.nextInt() & 0x7FFFFFFF) % 2;
              enemyTable[i][10] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 10) * ((signX ^ 1) <= 0 ? -1 : 1);
              int signY = (random.nextInt() & 0x7FFFFFFF) % 2;
              enemyTable[i][11] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 10) * ((signY ^ 1) <= 0 ? -1 : 1);
              enemyTable[i][17] = 1;
            }
            if (!bossIntro)
            {
              enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
              enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
            }
            break;
          // Random walk: column 17 counts down, and at 1 the monster picks one of four axis
          // directions at 20 tenths and a new countdown of 15 to 24. It bounces in the upper half
          // and moves only while column 16 is above 4.
          case 21:
            enemyTable[i][17]--;
            if (enemyTable[i][0] / 10 + enemyTable[i][10] / 10 < 0 ||
                enemyTable[i][0] / 10 + enemyTable[i][10] / 10 > screenWidth - enemyTable[i][8] / 2)
            {
              enemyTable[i][10] = -enemyTable[i][10];
            }
            if (enemyTable[i][1] / 10 + enemyTable[i][11] / 10 < -enemyTable[i][9] / 3 ||
                enemyTable[i][1] / 10 + enemyTable[i][11] / 10 > (screenHeight - enemyTable[i][9]) / 2)
            {
              enemyTable[i][11] = -enemyTable[i][11];
            }
            if (enemyTable[i][17] == 1)
            {
              enemyTable[i][17] = 15 + (random.nextInt() & 0x7FFFFFFF) % 10;
              switch ((random.nextInt() & 0x7FFFFFFF) % 4)
              {
                case 0:
                  enemyTable[i][10] = -20;
                  enemyTable[i][11] = 0;
                  break;
                case 1:
                  enemyTable[i][10] = 20;
                  enemyTable[i][11] = 0;
                  break;
                case 2:
                  enemyTable[i][10] = 0;
                  enemyTable[i][11] = -20;
                  break;
                case 3:
                  enemyTable[i][10] = 0;
                  enemyTable[i][11] = 20;
                  break;
                default:
                  break;
              }
            }
            if (enemyTable[i][16] > 4 && !bossIntro)
            {
              enemyTable[i][0] = enemyTable[i][0] + enemyTable[i][10];
              enemyTable[i][1] = enemyTable[i][1] + enemyTable[i][11];
            }
            break;
          default:
            break;
        }
        // Freed once fully past the top or left edge, or past the bottom or right edge.
        if (enemyTable[i][1] / 10 > screenHeight || enemyTable[i][1] / 10 <= -enemyTable[i][9])
        {
          enemyTable[i][4] = -1;
        }
        if (enemyTable[i][0] / 10 > screenWidth || enemyTable[i][0] / 10 <= -enemyTable[i][8])
        {
          enemyTable[i][4] = -1;
        }
      }
    }
  }

  /**
   * Fills in speed, hit points, kind, shot sprite and score for a new enemy. Modes of -1 and up
   * use the monster table, and lower modes (the boss pattern -2) use the boss table. Types 0 and 2
   * are large (kind 2), type 19 is kind -1 and the others listed are small; bosses 0, 2 and 4 have
   * 400, 1000 and 600 hit points.
   */
  private void initEnemyType(int enemyType, int index, int mode)
  {
    if (mode >= -1)
    {
      switch (enemyType)
      {
        case 0:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 50;
          enemyTable[index][15] = 2;
          // Large monsters start their fire timer at 0, so their first shot comes fireChance / 3
          // ticks after spawning.
          enemyTable[index][16] = 0;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 100;
          break;
        case 2:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 100;
          enemyTable[index][15] = 2;
          enemyTable[index][16] = 0;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 150;
          break;
        case 5:
          enemyTable[index][13] = 1;
          enemyTable[index][3] = 8;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 30;
          break;
        case 7:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 10;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 50;
          break;
        case 9:
          enemyTable[index][13] = 1;
          enemyTable[index][3] = 2;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 50;
          break;
        case 11:
          enemyTable[index][13] = 1;
          enemyTable[index][3] = 6;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 50;
          break;
        case 13:
          enemyTable[index][13] = 1;
          enemyTable[index][3] = 10;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 40;
          break;
        case 15:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 2;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 30;
          break;
        case 17:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 4;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 10;
          break;
        case 19:
          enemyTable[index][13] = 3;
          enemyTable[index][3] = 4;
          enemyTable[index][15] = -1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 30;
          break;
        case 21:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 4;
          enemyTable[index][15] = 1;
          enemyTable[index][18] = enemyShotSprite;
          enemyTable[index][19] = 10;
          break;
        default:
          break;
      }
    }
    else
    {
      switch (enemyType)
      {
        case 0:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 400;
          enemyTable[index][15] = 3;
          enemyTable[index][18] = 15;
          enemyTable[index][19] = 200;
          break;
        case 2:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 1000;
          enemyTable[index][15] = 3;
          enemyTable[index][18] = 14;
          enemyTable[index][19] = 400;
          break;
        case 4:
          enemyTable[index][13] = 2;
          enemyTable[index][3] = 600;
          enemyTable[index][15] = 3;
          enemyTable[index][18] = 15;
          enemyTable[index][19] = 300;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills up to maxSpawn free enemy slots with one group, setting image, size, stats, start
   * position and velocity by spawn pattern. spawned numbers the group members 1, 2, 3 for
   * placement. If fewer slots are free, fewer monsters spawn, and totalSpawned counts only those
   * that do.
   */
  private void spawnEnemy(int enemyType, int enemyAnimFrames, int spawnPattern)
  {
    errorCode = 17;
    int spawned = 0;
    this.spawnPattern = spawnPattern;
    int maxSpawn;
    // Определяем количество монстров для спавна
    if (spawnPattern == 6 || spawnPattern == 7 || spawnPattern == 9 || spawnPattern == 10 ||
        spawnPattern == 13 || spawnPattern == 14 || spawnPattern == 15 || spawnPattern == 16 || spawnPattern == 17)
    {
      maxSpawn = 2;
    }
    else if (spawnPattern == 5 || spawnPattern == 8)
    {
      // Patterns 5 and 8 spawn three monsters on stage 3 and two before that.
      maxSpawn = (stage >= 3) ? 3 : 2;
    }
    else
    {
      maxSpawn = 1;
    }
    errorCode = 10004;
    for (int i = 0; i < 15; i++)
    {
      if (enemyTable[i][4] == -1)
      {
        if (++spawned > maxSpawn)
        {
          break;
        }
        errorCode = 10005;
        totalSpawned++;
        enemyTable[i][2] = enemyType;
        enemyTable[i][4] = 1;
        enemyTable[i][5] = 0;
        enemyTable[i][6] = enemyAnimFrames;
        enemyTable[i][7] = spawnPattern;
        // The boss pattern -2 takes its size from bossImages; every other pattern uses
        // monsterImages.
        if (spawnPattern >= -1)
        {
          enemyTable[i][8] = monsterImages[enemyType].getWidth();
          enemyTable[i][9] = monsterImages[enemyType].getHeight();
        }
        else
        {
          enemyTable[i][8] = bossImages[enemyType].getWidth();
          enemyTable[i][9] = bossImages[enemyType].getHeight();
        }
        enemyTable[i][12] = 0;
        initEnemyType(enemyType, i, spawnPattern);
        // Mode 0 and direction -1 by default. Patterns -2 and 20 set mode -1 for their entry
        // phase, and pattern 21 uses the mode as a countdown.
        enemyTable[i][17] = 0;
        enemyTable[i][14] = -1;
        // Base speed in tenths per tick: speed 2 gives 40, which is 4 pixels per tick.
        int speedStep = (enemyTable[i][13] + 2) * 10; // шаг скорости
        errorCode = 10012;
        switch (spawnPattern)
        {
          case -2:
            // The boss enters from just above the screen, right-aligned, and drops straight down
            // until updateEnemies gives it a random cruise.
            enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 10;
            enemyTable[i][1] = -enemyTable[i][9] * 10;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            enemyTable[i][17] = -1;
            break;
          case 1:
            enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = -speedStep;
            enemyTable[i][11] = speedStep;
            break;
          case 2:
            enemyTable[i][0] = 0;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = speedStep;
            enemyTable[i][11] = speedStep;
            break;
          case 3:
            enemyTable[i][0] = 0;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = speedStep;
            enemyTable[i][11] = speedStep + 10;
            break;
          case 4:
            // A fixed x of 176 pixels, whatever the screen width.
            enemyTable[i][0] = 1760;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = -speedStep;
            enemyTable[i][11] = speedStep + 10;
            break;
          case 5:
            // Random x kept at least 26 pixels away from the right edge.
            enemyTable[i][0] = randomX[spawned - 1] % (screenWidth - 26) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = speedStep;
            enemyTable[i][11] = speedStep;
            break;
          case 6:
            // Two monsters: the first starts at the top at half the free width, the second at the
            // right edge halfway down. Both head left and down.
            enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 10 * spawned / 2;
            enemyTable[i][1] = (screenHeight - enemyTable[i][9]) * 10 * (spawned - 1) / 2;
            enemyTable[i][10] = -speedStep;
            enemyTable[i][11] = speedStep - 2 * (enemyTable[i][13] + 2);
            break;
          case 7:
            // Mirror of pattern 6: the second monster starts at the left edge and both head right.
            enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 10 * (2 - spawned) / 2;
            enemyTable[i][1] = (screenHeight - enemyTable[i][9]) * 10 * (spawned - 1) / 2;
            enemyTable[i][10] = speedStep;
            enemyTable[i][11] = speedStep - 2 * (enemyTable[i][13] + 2);
            break;
          case 8:
            // Вертикальное падение
            enemyTable[i][0] = randomY[spawned - 1] % screenWidth * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 9:
            // The first monster enters from the left moving right and the second from screenWidth
            // moving left, each at a random height in the upper half.
            enemyTable[i][0] = screenWidth * (spawned - 1) * 10;
            enemyTable[i][1] = (spawned <= 1 ? seedA : seedB) % ((screenHeight - enemyTable[i][9]) / 2) * 10;
            enemyTable[i][10] = speedStep * (spawned <= 1 ? 1 : -1);
            enemyTable[i][11] = 0;
            break;
          case 10:
            enemyTable[i][0] = screenWidth * (2 - spawned) * 10;
            enemyTable[i][1] = (spawned <= 1 ? seedA : seedB) % ((screenHeight - enemyTable[i][9]) / 2) * 10;
            enemyTable[i][10] = speedStep * (spawned <= 1 ? -1 : 1);
            enemyTable[i][11] = 0;
            break;
          case 11:
            enemyTable[i][0] = (screenWidth - enemyTable[i][8]) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = -speedStep;
            enemyTable[i][11] = speedStep - 6 * (enemyTable[i][13] + 2);
            break;
          case 12:
            enemyTable[i][0] = 0;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = speedStep;
            enemyTable[i][11] = 0;
            break;
          case 13:
            // Columns centred on the first and fourth fifths of the width. With a 176-pixel
            // screen, x is 35 and 35 + 105 = 140, less half the sprite width.
            enemyTable[i][0] = (screenWidth / 5 + (spawned - 1) * screenWidth / 5 * 3 - enemyTable[i][8] / 2) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 14:
            // Columns on the second and third fifths.
            enemyTable[i][0] = (screenWidth / 5 * 2 + (spawned - 1) * screenWidth / 5 - enemyTable[i][8] / 2) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 15:
            enemyTable[i][0] = (screenWidth / 5 + (spawned - 1) * screenWidth / 5 * 3 - enemyTable[i][8] / 2) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 16:
            // The first monster starts at the left edge and the second near the right edge, both
            // at one fifth of the height, moving inward and down.
            enemyTable[i][0] = (spawned - 1) * (screenWidth - enemyTable[i][8] / 2) * 10;
            enemyTable[i][1] = screenHeight / 5 * 10;
            enemyTable[i][10] = speedStep * (spawned <= 1 ? 1 : -1);
            enemyTable[i][11] = speedStep;
            break;
          case 17:
            enemyTable[i][0] = (screenWidth / 5 * 2 + (spawned - 1) * screenWidth / 5 - (2 - spawned) * enemyTable[i][8] / 2) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 18:
            enemyTable[i][0] = screenWidth / 3 * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = speedStep;
            break;
          case 19:
            // Random x at least 10 pixels in, with a fixed fall of 40 tenths per tick.
            enemyTable[i][0] = (random.nextInt() & Integer.MAX_VALUE) % (screenWidth - enemyTable[i][8] - 10) * 10 + 100;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = 40;
            break;
          case 20:
            enemyTable[i][0] = (random.nextInt() & 0x7FFFFFFF) % (screenWidth - enemyTable[i][8]) * 10;
            enemyTable[i][1] = -enemyTable[i][9] * 10;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = 30;
            enemyTable[i][17] = -1;
            break;
          case 21:
            enemyTable[i][0] = (random.nextInt() & 0x7FFFFFFF) % (screenWidth - enemyTable[i][8]) * 10;
            enemyTable[i][1] = 0;
            enemyTable[i][10] = 0;
            enemyTable[i][11] = 20;
            enemyTable[i][17] = 20;
            break;
          default:
            break;
        }
      }
    }
    errorCode = 10009;
  }

  /**
   * Moves and draws all player bullets and enemy shots, and frees those that leave their bounds.
   * Player bullets move up by column 5 and enemy shots down by it. The beam and the ball draw
   * effectImage through a clip window.
   */
  private void updateBullets(Graphics g, int bulletSpeed)
  {
    errorCode = 1999;
    for (int i = 0; i < 80; i++)
    {
      if (bulletTable[i][2] != -1)
      {
        bulletTable[i][0] = bulletTable[i][0] + bulletTable[i][4];
        bulletTable[i][1] = bulletTable[i][1] - bulletTable[i][5];
        g.drawImage(spriteImages[bulletTable[i][3]], bulletTable[i][0] / 10, bulletTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
        // Player bullets are freed past -5 or screenWidth horizontally, and past -12 or
        // screenHeight - 12 vertically.
        if (bulletTable[i][0] / 10 <= -5 || bulletTable[i][0] / 10 > screenWidth)
        {
          bulletTable[i][2] = -1;
        }
        if (bulletTable[i][1] / 10 <= -12 || bulletTable[i][1] / 10 >= screenHeight - 12)
        {
          bulletTable[i][2] = -1;
        }
      }
    }
    for (int i = 0; i < 30; i++)
    {
      if (shotTable[i][2] != -1)
      {
        shotTable[i][0] = shotTable[i][0] + shotTable[i][4];
        shotTable[i][1] = shotTable[i][1] + shotTable[i][5];
        switch (shotTable[i][3])
        {
          case 6:
          case 8:
            g.drawImage(bossImages[shotTable[i][3]], shotTable[i][0] / 10, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            // On stages after the first, odd frames overlay the next boss frame on sprites 6 and
            // 8.
            if (stage != 1 && frameCounter % 2 == 1)
            {
              g.drawImage(bossImages[shotTable[i][3] + 1], shotTable[i][0] / 10, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
          case 14:
          case 15:
            g.drawImage(spriteImages[shotTable[i][3]], shotTable[i][0] / 10, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            break;
          case EFFECT_BEAM:
            // The beam image is drawn through a 20x72 clip at its position, then the clip is reset
            // to the full screen.
            g.setClip(shotTable[i][0] / 10, shotTable[i][1] / 10, 20, 72);
            g.drawImage(effectImage, shotTable[i][0] / 10, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
          case EFFECT_BALL:
            g.setClip(shotTable[i][0] / 10, shotTable[i][1] / 10, 21, 21);
            if (effectImage == null)
            {
              effectImage = loadImage("/h.png");
            }
            g.drawImage(effectImage, shotTable[i][0] / 10, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            if (stage != 1 && frameCounter % 2 == 1)
            {
              g.drawImage(effectImage, shotTable[i][0] / 10 - 21, shotTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
          default:
            break;
        }
        if (shotTable[i][3] == EFFECT_BALL)
        {
          // Balls bounce off the side walls, measured with effectImage's width, and are freed at
          // the top or the bottom.
          if (shotTable[i][0] / 10 <= 0 || shotTable[i][0] / 10 + effectImage.getWidth() > screenWidth)
          {
            shotTable[i][4] = -shotTable[i][4];
          }
          if (shotTable[i][1] / 10 <= 0 || shotTable[i][1] / 10 >= screenHeight)
          {
            shotTable[i][2] = -1;
          }
        }
        else
        {
          if (shotTable[i][0] / 10 <= 0 || shotTable[i][0] / 10 > screenWidth)
          {
            shotTable[i][2] = -1;
          }
          if (shotTable[i][1] / 10 <= 0 || shotTable[i][1] / 10 >= screenHeight)
          {
            shotTable[i][2] = -1;
          }
        }
      }
    }
  }

  /**
   * Puts one volley into the first free bullet slots: 2, 3 or 5 bullets for weapon levels 1 to 3,
   * with occupiedCount counting the busy slots passed on the way. All bullets fly up at 20 *
   * (fireRate + 1) tenths per tick. Hero 2 spreads sideways, hero 1 staggers odd bullets 12 pixels
   * higher and hero 3 fires straight.
   */
  private void firePlayerBullets()
  {
    errorCode = 19;
    int fired = 0;
    occupiedCount = 0;
    switch (weaponLevel)
    {
      case 1:
      {
        for (int i = 0; i < 80; i++)
        {
          if (bulletTable[i][2] == -1)
          {
            if (++fired > 2)
            {
              break;
            }
            // Level 1: bullets 5 pixels left of centre and at the centre, starting 6 pixels below
            // the player's top.
            bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 2)) * 10;
            bulletTable[i][1] = (playerY + 6) * 10;
            bulletTable[i][2] = 1;
            bulletTable[i][3] = bulletSprite;
            bulletTable[i][4] = 0;
            bulletTable[i][5] = 20 * (fireRate + 1);
            switch (heroIndex)
            {
              case 1:
                // Damage per bullet: 4 for heroes 1 and 3 and 3 for hero 2 at level 1; 4 or 5 at
                // higher levels.
                bulletTable[i][6] = 4;
                break;
              case 2:
                bulletTable[i][6] = 3;
                break;
              case 3:
                bulletTable[i][6] = 4;
                break;
              default:
                break;
            }
          }
          else
          {
            occupiedCount++;
          }
        }
        break;
      }
      case 2:
      {
        for (int i = 0; i < 80; i++)
        {
          if (bulletTable[i][2] == -1)
          {
            if (++fired > 3)
            {
              break;
            }
            bulletTable[i][2] = 1;
            bulletTable[i][3] = bulletSprite;
            if (heroIndex == 2)
            {
              bulletTable[i][6] = 4;
              bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 2) - 2) * 10;
              bulletTable[i][1] = (playerY + 6) * 10;
              if (fired == 1)
              {
                // Level 2, hero 2: the side bullets lean out by 3 units of (fireRate + 1) and lose
                // one unit of upward speed.
                bulletTable[i][4] = -3 * (fireRate + 1);
                bulletTable[i][5] = 19 * (fireRate + 1);
              }
              if (fired == 2)
              {
                bulletTable[i][4] = 0 * (fireRate + 1);
                bulletTable[i][5] = 20 * (fireRate + 1);
              }
              if (fired == 3)
              {
                bulletTable[i][4] = 3 * (fireRate + 1);
                bulletTable[i][5] = 19 * (fireRate + 1);
              }
            }
            else if (heroIndex == 3)
            {
              bulletTable[i][6] = 5;
              bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 2) - 2) * 10;
              bulletTable[i][1] = (playerY + 6) * 10;
              bulletTable[i][4] = 0;
              bulletTable[i][5] = 20 * (fireRate + 1);
            }
            else if (heroIndex == 1)
            {
              bulletTable[i][6] = 5;
              bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 2) - 2) * 10;
              if (fired % 2 == 1)
              {
                bulletTable[i][1] = (playerY + 6 - 12) * 10;
              }
              else
              {
                bulletTable[i][1] = (playerY + 6) * 10;
              }
              bulletTable[i][4] = 0;
              bulletTable[i][5] = 20 * (fireRate + 1);
            }
          }
          else
          {
            occupiedCount++;
          }
        }
        break;
      }
      case 3:
      {
        for (int i = 0; i < 80; i++)
        {
          if (bulletTable[i][2] == -1)
          {
            if (++fired > 5)
            {
              break;
            }
            bulletTable[i][2] = 1;
            bulletTable[i][3] = bulletSprite;
            if (heroIndex == 2)
            {
              // Level 3: five bullets at x offsets -12, -7, -2, 3 and 8 pixels. Hero 2's
              // velocities run (-5,18), (-3,19), (0,20), (3,19) and (5,18), times fireRate + 1.
              bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 3) - 2) * 10;
              bulletTable[i][1] = (playerY + 6) * 10;
              bulletTable[i][6] = 4;
              if (fired == 1)
              {
                bulletTable[i][4] = -5 * (fireRate + 1);
                bulletTable[i][5] = 18 * (fireRate + 1);
              }
              if (fired == 2)
              {
                bulletTable[i][4] = -3 * (fireRate + 1);
                bulletTable[i][5] = 19 * (fireRate + 1);
              }
              if (fired == 3)
              {
                bulletTable[i][4] = 0 * (fireRate + 1);
                bulletTable[i][5] = 20 * (fireRate + 1);
              }
              if (fired == 4)
              {
                bulletTable[i][4] = 3 * (fireRate + 1);
                bulletTable[i][5] = 19 * (fireRate + 1);
              }
              if (fired == 5)
              {
                bulletTable[i][4] = 5 * (fireRate + 1);
                bulletTable[i][5] = 18 * (fireRate + 1);
              }
            }
            else if (heroIndex == 3)
            {
              bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 3) - 2) * 10;
              bulletTable[i][1] = (playerY + 6) * 10;
              bulletTable[i][6] = 5;
              bulletTable[i][4] = 0;
              bulletTable[i][5] = 20 * (fireRate + 1);
            }
            else if (heroIndex == 1)
            {
              bulletTable[i][6] = 5;
              if (fired % 2 == 1)
              {
                bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 3) - 2) * 10;
                bulletTable[i][1] = (playerY + 6 - 12) * 10;
              }
              else
              {
                bulletTable[i][0] = (playerX + playerWidth / 2 + 5 * (fired - 3) - 2) * 10;
                bulletTable[i][1] = (playerY + 6) * 10;
              }
              bulletTable[i][4] = 0;
              bulletTable[i][5] = 20 * (fireRate + 1);
            }
          }
          else
          {
            occupiedCount++;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Three passes each tick: player bullets against enemies, enemy bodies against the player, and
   * enemy shots against the player. Hits change hit points, health, score, drops and the boss
   * trigger, and can end the game.
   */
  private void checkCollisions()
  {
    errorCode = 20;
    hitCount = 0;
    int sx = 0;
    int sy = 0;
    int hitW = 0;
    int hitH = 0;
    // пули игрока против монстров
    for (int bullet = 0; bullet < 80; bullet++)
    {
      if (bulletTable[bullet][2] != -1)
      {
        for (int i = 0; i < 15; i++)
        {
          // Free slots and kind -1 monsters can't be shot.
          if (enemyTable[i][4] == -1 || enemyTable[i][15] == -1)
          {
            continue;
          }
          // Bosses and large monsters use fixed hit boxes, offset from their origin in tenths and
          // smaller than their image. The stage-1 boss box starts 15 pixels in and is 32x22.
          if (enemyTable[i][15] == 3)
          {
            if (enemyTable[i][2] == 2)
            {
              sx = enemyTable[i][0] + 230;
              sy = enemyTable[i][1] + 110;
              hitW = 16;
              hitH = 20;
            }
            else if (enemyTable[i][2] == 4)
            {
              sx = enemyTable[i][0] + 180;
              sy = enemyTable[i][1] + 70;
              hitW = 17;
              hitH = 17;
            }
            else if (enemyTable[i][2] == 0)
            {
              sx = enemyTable[i][0] + 150;
              sy = enemyTable[i][1] + 150;
              hitW = 32;
              hitH = 22;
            }
          }
          else if (enemyTable[i][15] == 2)
          {
            if (enemyTable[i][2] == 0)
            {
              sx = enemyTable[i][0] + 100;
              sy = enemyTable[i][1] + 20;
              hitW = 10;
              hitH = 16;
            }
            else if (enemyTable[i][2] == 2)
            {
              sx = enemyTable[i][0] + 60;
              sy = enemyTable[i][1] + 70;
              hitW = 19;
              hitH = 8;
            }
          }
          else
          {
            sx = enemyTable[i][0];
            sy = enemyTable[i][1];
            hitW = enemyTable[i][8];
            hitH = enemyTable[i][9];
          }
          // Overlap test in pixels: the bullet's x must lie in [sx - 5, sx + hitW] and its y in
          // [sy - 12, sy + hitH], treating each bullet as 5 by 12.
          if ((bulletTable[bullet][0] / 10 + 5 >= sx / 10 && bulletTable[bullet][0] / 10 <= sx / 10 ||
              bulletTable[bullet][0] / 10 <= sx / 10 + hitW && bulletTable[bullet][0] / 10 >= sx / 10) &&
              (bulletTable[bullet][1] / 10 + 12 >= sy / 10 && bulletTable[bullet][1] / 10 <= sy / 10 ||
              bulletTable[bullet][1] / 10 <= sy / 10 + hitH && bulletTable[bullet][1] / 10 >= sy / 10))
          {
            bulletTable[bullet][2] = -1;
            // Enemies in their entry phase (mode -1, the boss and pattern 20) take no base damage.
            if (enemyTable[i][17] != -1)
            {
              enemyTable[i][3] = enemyTable[i][3] - bulletTable[bullet][6];
            }
            // Extra damage equal to playerState[2] applies when the current bulletSprite counters
            // the enemy: 17 against shot sprite 14, 16 against 15, and 18 against a cruising boss.
            // Hero 1's level-1 bullet on a stage-1 monster at bonus level 1 deals 4 + 1 = 5.
            if (enemyTable[i][18] == 14 && bulletSprite == 17)
            {
              enemyTable[i][3] = enemyTable[i][3] - playerState[2];
            }
            if (enemyTable[i][18] == 15 && bulletSprite == 16)
            {
              enemyTable[i][3] = enemyTable[i][3] - playerState[2];
            }
            if (enemyTable[i][15] == 3 && bulletSprite == 18 && enemyTable[i][17] == 1)
            {
              enemyTable[i][3] = enemyTable[i][3] - playerState[2];
            }
            if (soundOn)
            {
              playSound(hitSound);
            }
            // An enemy is destroyed only below 0, so a 4-hit-point monster hit for exactly 4
            // survives at 0.
            if (enemyTable[i][3] < 0)
            {
              destroyedCount++;
              enemyTable[i][4] = -1;
              // A large kill resumes scrolling and counts toward the boss; the tenth starts the
              // dialogue.
              if (enemyTable[i][15] == 2)
              {
                waveActive = false;
                bossTriggerCount++;
                if (bossTriggerCount == 10)
                {
                  spawnLocked = true;
                  bossIntro = true;
                  bossIntroTimer = bossIntroDuration;
                  bossTriggerCount = 0;
                }
              }
              // Drops: the boss leaves one random bonus of any kind plus a weapon or shield, large
              // monsters a weapon or shield, and small monsters any kind with chance 1 in
              // dropDivisor.
              if (enemyTable[i][15] == 3)
              {
                spawnBonus(random.nextInt() & 7, enemyTable[i][0], enemyTable[i][1]);
                spawnBonus(random.nextInt() & 1, enemyTable[i][0], enemyTable[i][1]);
              }
              if (enemyTable[i][15] == 2)
              {
                spawnBonus(random.nextInt() & 1, enemyTable[i][0], enemyTable[i][1]);
              }
              if (enemyTable[i][15] == 1 && (random.nextInt() & Integer.MAX_VALUE) % dropDivisor == 1)
              {
                spawnBonus(random.nextInt() & 7, enemyTable[i][0] + enemyTable[i][8] * 5, enemyTable[i][1] + enemyTable[i][9] * 5);
              }
              score += enemyTable[i][19];
              // Each kill adds one power level, up to maxPowerLevel.
              if (playerState[4] != maxPowerLevel)
              {
                playerState[4] = playerState[4] + 1;
              }
              // Killing the boss starts the death burst instead of a normal explosion.
              if (enemyTable[i][15] == 3)
              {
                shotCount = 0;
                enemyDiving = false;
                diveTurn = false;
                bossBurstCount = 6;
                bossBurst = true;
                break;
              }
              spawnExplosion(enemyTable[i][0] / 10 + enemyTable[i][8] / 2, enemyTable[i][1] / 10 + enemyTable[i][9] / 2, 0, 1);
              break;
            }
            // A non-fatal hit explodes at the bullet. The break means each bullet hits at most one
            // enemy.
            spawnExplosion(bulletTable[bullet][0] / 10, bulletTable[bullet][1] / 10, 0, 1);
            break;
          }
        }
      }
    }
    // столкновение игрока с монстрами
    for (int i = 0; i < 15; i++)
    {
      // Contact damage comes only from kind -1 monsters and the boss. It needs the player alive,
      // invulnTimer at -1 and no shield, and compares the player's inset box with the enemy's
      // image box.
      if (!playerDead && invulnTimer <= -1 && (enemyTable[i][15] == -1 || enemyTable[i][15] == 3) && enemyTable[i][4] != -1 &&
          (playerState[0] + playerWidth - playerHitbox[0] >= enemyTable[i][0] / 10 && playerState[0] + playerHitbox[0] <= enemyTable[i][0] / 10 ||
          playerState[0] + playerHitbox[0] <= enemyTable[i][0] / 10 + enemyTable[i][8] && playerState[0] + playerHitbox[0] >= enemyTable[i][0] / 10) &&
          (playerState[1] + playerHeight - playerHitbox[2] >= enemyTable[i][1] / 10 && playerState[1] + playerHitbox[1] <= enemyTable[i][1] / 10 ||
          playerState[1] + playerHitbox[1] <= enemyTable[i][1] / 10 + enemyTable[i][9] && playerState[1] + playerHitbox[1] >= enemyTable[i][1] / 10) &&
          !shieldActive)
      {
        // A kind -1 monster is destroyed by the touch and costs 1 health; touching the boss costs
        // 2 and leaves the boss in place.
        if (enemyTable[i][15] == -1)
        {
          enemyTable[i][4] = -1;
          playerState[3] = playerState[3] - 1;
          spawnExplosion(enemyTable[i][0] / 10, enemyTable[i][1] / 10, 0, 1);
        }
        else
        {
          playerState[3] = playerState[3] - 2;
        }
        if (soundOn)
        {
          playSound(hitSound);
        }
        // A hit the player survives grants 10 ticks of invulnerability and takes away one step of
        // fire rate, two of speed and, with auto-fire on, one weapon level.
        if (playerState[3] >= 0)
        {
          invulnFlag = true;
          if (fireRate > MIN_FIRE_RATE)
          {
            fireRate--;
          }
          if (playerSpeed > baseSpeed)
          {
            playerSpeed -= 2;
          }
          if (shootingOn && weaponLevel > 1)
          {
            weaponLevel--;
          }
          invulnTimer = 10;
        }
        // Below zero health with lives left, the player dies and run respawns it later; with no
        // lives left the game is over.
        if (playerState[3] < 0 && livesLeft > 0)
        {
          spawnExplosion(playerState[0], playerState[1], 0, 1);
          playerDead = true;
          deathTimer = 0;
        }
        else if (playerState[3] < 0 && livesLeft <= 0)
        {
          gameState = STATE_GAME_OVER;
          stateInit = true;
          playerDead = true;
          continueSelected = true;
        }
      }
    }
    // выстрелы монстров против игрока
    for (int i = 0; i < 30; i++)
    {
      // Shots can hurt once invulnTimer is 0 or less, one tick sooner than contact.
      if (shotTable[i][2] != -1 && !playerDead && invulnTimer <= 0)
      {
        // Shot hit sizes by sprite: 5x5 for normal shots, 10x72 for the beam, 4x5 for rain, 37x27
        // for the fireball and 21x21 for a ball.
        if (shotTable[i][3] == 14 || shotTable[i][3] == 15)
        {
          hitW = 5;
          hitH = 5;
        }
        if (shotTable[i][3] == EFFECT_BEAM)
        {
          hitW = 10;
          hitH = 72;
        }
        if (shotTable[i][3] == 8)
        {
          hitW = 4;
          hitH = 5;
        }
        if (shotTable[i][3] == 6)
        {
          hitW = 37;
          hitH = 27;
        }
        if (shotTable[i][3] == EFFECT_BALL)
        {
          hitW = 21;
          hitH = 21;
        }
        if ((playerState[0] + playerWidth - playerHitbox[0] >= shotTable[i][0] / 10 && playerState[0] + playerHitbox[0] <= shotTable[i][0] / 10 ||
            playerState[0] + playerHitbox[0] <= shotTable[i][0] / 10 + hitW && playerState[0] + playerHitbox[0] >= shotTable[i][0] / 10) &&
            (playerState[1] + playerHeight - playerHitbox[2] >= shotTable[i][1] / 10 && playerState[1] + playerHitbox[1] <= shotTable[i][1] / 10 ||
            playerState[1] + playerHitbox[1] <= shotTable[i][1] / 10 + hitH && playerState[1] + playerHitbox[1] >= shotTable[i][1] / 10))
        {
          // A shot that hits is removed even while the shield is on, but only unshielded hits cost
          // health.
          shotTable[i][2] = -1;
          if (soundOn)
          {
            playSound(hitSound);
          }
          if (!shieldActive)
          {
            playerState[3] = playerState[3] - shotTable[i][6];
            if (playerState[3] >= 0)
            {
              // Weak shots explode where they hit; heavy ones (4 damage) explode at the side of
              // the player they reached.
              if (shotTable[i][6] < 4)
              {
                spawnExplosion(shotTable[i][0] / 10, shotTable[i][1] / 10 + 6, 0, 1);
              }
              else if (playerState[0] + playerWidth - playerHitbox[0] >= shotTable[i][0] / 10)
              {
                spawnExplosion(playerState[0] + playerWidth - playerHitbox[0], playerState[1], 0, 1);
              }
              else if (playerState[0] + playerHitbox[0] <= shotTable[i][0] / 10 + hitW)
              {
                spawnExplosion(shotTable[i][0] / 10, playerState[1], 0, 1);
              }
              invulnFlag = true;
              invulnTimer = 10;
              if (fireRate > MIN_FIRE_RATE)
              {
                fireRate--;
              }
              // A shot hit takes one step of speed, against two for contact.
              if (playerSpeed > baseSpeed)
              {
                playerSpeed--;
              }
              if (shootingOn && weaponLevel > 1)
              {
                weaponLevel--;
              }
            }
            else if (playerState[3] < 0 && livesLeft > 0)
            {
              spawnExplosion(playerState[0] + playerWidth / 2, playerState[1], 0, 1);
              playerDead = true;
              deathTimer = 0;
            }
            else if (playerState[3] < 0 && livesLeft <= 0)
            {
              gameState = STATE_GAME_OVER;
              stateInit = true;
              playerDead = true;
              continueSelected = true;
            }
          }
        }
      }
    }
  }

  /**
   * Starts an explosion in the first free slot; if all 20 are busy it is dropped. Variant 1 plays
   * sprites 9 to 13 and any other variant 11 to 13, and delay postpones the first frame by that
   * many paints.
   */
  private void spawnExplosion(int x, int y, int delay, int variant)
  {
    int slot = 0;
    while (slot < 20)
    {
      if (explosionTable[slot][2] != -1)
      {
        slot++;
        continue;
      }
      explosionTable[slot][0] = x;
      explosionTable[slot][1] = y;
      explosionTable[slot][2] = 0;
      if (variant == 1)
      {
        explosionTable[slot][3] = 9;
        explosionTable[slot][4] = 4;
      }
      else
      {
        explosionTable[slot][3] = 11;
        explosionTable[slot][4] = 2;
      }
      explosionTable[slot][5] = delay;
      break;
    }
  }

  /**
   * Draws each live explosion centred on its point, one frame per paint, and frees it after its
   * last frame. Delayed explosions count down first.
   */
  private void drawExplosions(Graphics g)
  {
    errorCode = 21000;
    for (int i = 0; i < 20; i++)
    {
      if (explosionTable[i][2] != -1)
      {
        if (explosionTable[i][5] <= 0)
        {
          g.drawImage(spriteImages[explosionTable[i][3] + explosionTable[i][2]], explosionTable[i][0], explosionTable[i][1], Graphics.HCENTER | Graphics.VCENTER);
          explosionTable[i][2]++;
          if (explosionTable[i][2] > explosionTable[i][4])
          {
            explosionTable[i][2] = -1;
          }
        }
        else
        {
          explosionTable[i][5] = explosionTable[i][5] - 1;
        }
      }
    }
  }

  /**
   * Bosses and large monsters fire fans through fireFan from fixed gun offsets that depend on
   * the stage. Only kind 1 gets the single aimed shot at the end.
   */
  private void aimEnemyBullet(int fanSize, int enemySlot)
  {
    errorCode = 22;
    int x = 0;
    int y = 0;
    // Player centre y in tenths. When it is above the enemy's y, the muzzle moves to the enemy's
    // top edge and the fans open upward.
    int centerY = (playerY + playerHeight / 2) * 10;
    if (enemyTable[enemySlot][15] == 3)
    {
      if (centerY < enemyTable[enemySlot][1])
      {
        x = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] / 2 * 10;
        y = enemyTable[enemySlot][1];
      }
      else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
      {
        x = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] / 2 * 10;
        y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10;
      }
      // Stage-1 boss: two 4-shot fans, from 16 pixels and from about 45-48 pixels along its width.
      if (stage == 1)
      {
        fanSize = 4;
        if (centerY < enemyTable[enemySlot][1])
        {
          x = enemyTable[enemySlot][0] + 160;
          y = enemyTable[enemySlot][1];
        }
        else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
        {
          x = enemyTable[enemySlot][0] + 160;
          y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10 - 100;
        }
        fireFan(x, y, fanSize, enemySlot);
        if (centerY < enemyTable[enemySlot][1])
        {
          x = enemyTable[enemySlot][0] + 450;
          y = enemyTable[enemySlot][1];
        }
        else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
        {
          x = enemyTable[enemySlot][0] + 480;
          y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10 - 100;
        }
        fireFan(x, y, fanSize, enemySlot);
      }
      // Stage-2 boss: two 5-shot fans, 14 and 38 pixels along.
      if (stage == 2)
      {
        fanSize = 5;
        if (centerY < enemyTable[enemySlot][1])
        {
          x = enemyTable[enemySlot][0] + 140;
          y = enemyTable[enemySlot][1];
        }
        else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
        {
          x = enemyTable[enemySlot][0] + 140;
          y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10 - 160;
        }
        fireFan(x, y, fanSize, enemySlot);
        if (centerY < enemyTable[enemySlot][1])
        {
          x = enemyTable[enemySlot][0] + 380;
          y = enemyTable[enemySlot][1];
        }
        else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
        {
          x = enemyTable[enemySlot][0] + 380;
          y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10 - 160;
        }
        fireFan(x, y, fanSize, enemySlot);
      }
      // Stage-3 boss: a 7-shot fan at (15, 31) and a 6-shot fan at (40, 31) pixels from its
      // origin, wherever the player is.
      if (stage == 3)
      {
        fireFan(enemyTable[enemySlot][0] + 180 - 30, enemyTable[enemySlot][1] + 310, 7, enemySlot);
        fanSize = 6;
        x = enemyTable[enemySlot][0] + 430 - 30;
        y = enemyTable[enemySlot][1] + 310;
        fireFan(x, y, fanSize, enemySlot);
      }
    }
    // Large monsters: a 3-shot fan for type 0 and a 4-shot fan for type 2, from their horizontal
    // centre.
    if (enemyTable[enemySlot][15] == 2)
    {
      if (enemyTable[enemySlot][2] == 0)
      {
        fanSize = 3;
      }
      if (enemyTable[enemySlot][2] == 2)
      {
        fanSize = 4;
      }
      if (centerY < enemyTable[enemySlot][1])
      {
        x = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] * 5;
        y = enemyTable[enemySlot][1];
      }
      else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
      {
        x = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] * 5;
        y = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10;
      }
      fireFan(x, y, fanSize, enemySlot);
    }
    // одиночный прицельный выстрел обычного монстра
    int slot = 0;
    while (slot < 30)
    {
      // The aimed shot goes only to kind 1; for any other kind every slot is skipped.
      if (shotTable[slot][2] != -1 || enemyTable[enemySlot][15] != 1)
      {
        slot++;
        continue;
      }
      shotTable[slot][2] = 1;
      shotTable[slot][6] = 1;
      shotTable[slot][3] = enemyTable[enemySlot][18];
      int targetX = (playerX + playerWidth / 2) * 10;
      int targetY = (playerY + playerHeight / 2) * 10;
      if (targetY < enemyTable[enemySlot][1])
      {
        shotTable[slot][0] = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] / 2 * 10;
        shotTable[slot][1] = enemyTable[enemySlot][1];
      }
      else if (playerY > enemyTable[enemySlot][1] / 20 + enemyTable[enemySlot][9])
      {
        shotTable[slot][0] = enemyTable[enemySlot][0] + enemyTable[enemySlot][8] / 2 * 10;
        shotTable[slot][1] = enemyTable[enemySlot][1] + enemyTable[enemySlot][9] * 10;
      }
      int diffX = targetX - shotTable[slot][0];
      int diffY = targetY - shotTable[slot][1];
      // With the player centre exactly at the muzzle there is no direction, so the slot is
      // released again.
      if (diffX == 0 && diffY == 0)
      {
        shotTable[slot][2] = -1;
      }
      else
      {
        int absX = diffX < 0 ? -diffX : diffX;
        int absY = diffY < 0 ? -diffY : diffY;
        int absSum = absX + absY;
        shotTable[slot][4] = (enemyTable[enemySlot][13] + 2) * 15 * diffX / absSum;
        shotTable[slot][5] = (enemyTable[enemySlot][13] + 2) * 15 * diffY / absSum;
      }
      break;
    }
  }

  // Веер выстрелов из точки (x, y); count задаёт число пуль и выбор направлений
  private void fireFan(int x, int y, int count, int enemy)
  {
    int spawned = 0;
    errorCode = 50;
    int centerY = (playerY + playerHeight / 2) * 10;
    for (int slot = 0; slot < 30; slot++)
    {
      if (shotTable[slot][2] == -1)
      {
        if (++spawned > count)
        {
          return;
        }
        shotTable[slot][2] = 1;
        if (enemyTable[enemy][15] == 3)
        {
          shotTable[slot][6] = 2;
        }
        else
        {
          shotTable[slot][6] = 1;
        }
        shotTable[slot][3] = enemyTable[enemy][18];
        shotTable[slot][0] = x;
        shotTable[slot][1] = y;
        switch (count)
        {
          case 3:
            shotTable[slot][4] = spreadVectors[4 * spawned + 2][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[4 * spawned + 2][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[4 * spawned + 2][1] * enemyTable[enemy][13] / 2;
            break;
          case 4:
            shotTable[slot][4] = spreadVectors[4 * spawned][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[4 * spawned][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[4 * spawned][1] * enemyTable[enemy][13] / 2;
            break;
          case 5:
            shotTable[slot][4] = spreadVectors[3 * spawned + 1][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[3 * spawned + 1][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[3 * spawned + 1][1] * enemyTable[enemy][13] / 2;
            break;
          case 6:
            shotTable[slot][4] = spreadVectors[3 * spawned - 1][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[3 * spawned - 1][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[3 * spawned - 1][1] * enemyTable[enemy][13] / 2;
            break;
          case 7:
            shotTable[slot][4] = spreadVectors[2 * spawned + 2][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[2 * spawned + 2][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[2 * spawned + 2][1] * enemyTable[enemy][13] / 2;
            break;
          case 8:
            shotTable[slot][4] = spreadVectors[2 * spawned + 1][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[2 * spawned + 1][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[2 * spawned + 1][1] * enemyTable[enemy][13] / 2;
            break;
          case 9:
            shotTable[slot][4] = spreadVectors[2 * spawned][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[2 * spawned][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[2 * spawned][1] * enemyTable[enemy][13] / 2;
            break;
          case 10:
            shotTable[slot][4] = spreadVectors[2 * spawned - 1][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[2 * spawned - 1][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[2 * spawned - 1][1] * enemyTable[enemy][13] / 2;
            break;
          case 11:
            shotTable[slot][4] = spreadVectors[2 * spawned - 2][0] * enemyTable[enemy][13] / 2;
            if (centerY < enemyTable[enemy][1])
            {
              shotTable[slot][5] = -spreadVectors[2 * spawned - 2][1] * enemyTable[enemy][13] / 2;
              break;
            }
            shotTable[slot][5] = spreadVectors[2 * spawned - 2][1] * enemyTable[enemy][13] / 2;
            break;
          case 12:
            if (spawned == 6)
            {
              shotTable[slot][4] = spreadVectors[9][0] * enemyTable[enemy][13] / 2;
              if (centerY < enemyTable[enemy][1])
              {
                shotTable[slot][5] = -spreadVectors[9][1] * enemyTable[enemy][13] / 2;
                break;
              }
              shotTable[slot][5] = spreadVectors[9][1] * enemyTable[enemy][13] / 2;
              break;
            }
            if (spawned == 7)
            {
              shotTable[slot][4] = spreadVectors[11][0] * enemyTable[enemy][13] / 2;
              if (centerY < enemyTable[enemy][1])
              {
                shotTable[slot][5] = -spreadVectors[11][1] * enemyTable[enemy][13] / 2;
                break;
              }
              shotTable[slot][5] = spreadVectors[11][1] * enemyTable[enemy][13] / 2;
              break;
            }
            if (spawned < 6)
            {
              shotTable[slot][4] = spreadVectors[2 * spawned - 2][0] * enemyTable[enemy][13] / 2;
              if (centerY < enemyTable[enemy][1])
              {
                shotTable[slot][5] = -spreadVectors[2 * spawned - 2][1] * enemyTable[enemy][13] / 2;
                break;
              }
              shotTable[slot][5] = spreadVectors[2 * spawned - 2][1] * enemyTable[enemy][13] / 2;
              break;
            }
            if (spawned > 7)
            {
              shotTable[slot][4] = spreadVectors[2 * spawned - 4][0] * enemyTable[enemy][13] / 2;
              if (centerY < enemyTable[enemy][1])
              {
                shotTable[slot][5] = -spreadVectors[2 * spawned - 4][1] * enemyTable[enemy][13] / 2;
                break;
              }
              shotTable[slot][5] = spreadVectors[2 * spawned - 4][1] * enemyTable[enemy][13] / 2;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private void spawnBonus(int sprite, int x, int y)
  {
    int slot = 0;
    while (slot < 10)
    {
      if (bonusTable[slot][3] != -1)
      {
        slot++;
        continue;
      }
      bonusTable[slot][2] = sprite;
      bonusTable[slot][6] = spriteImages[bonusTable[slot][2]].getWidth();
      bonusTable[slot][7] = spriteImages[bonusTable[slot][2]].getHeight();
      bonusTable[slot][0] = x - bonusTable[slot][6] * 5;
      bonusTable[slot][1] = y - bonusTable[slot][7] * 5;
      bonusTable[slot][3] = 1;
      bonusTable[slot][8] = 0;
      int signX = (random.nextInt() & 0x7FFFFFFF) % 2;
      bonusTable[slot][4] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 15) * ((signX ^ 1) <= 0 ? -1 : 1);
      int signY = (random.nextInt() & 0x7FFFFFFF) % 2;
      bonusTable[slot][5] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 15) * ((signY ^ 1) <= 0 ? -1 : 1);
      break;
    }
  }

  private void drawBonuses(Graphics g)
  {
    errorCode = 1998;
    for (int i = 0; i < 10; i++)
    {
      if (bonusTable[i][3] != -1)
      {
        if (bonusTable[i][4] == 0)
        {
          int sign = (random.nextInt() & 0x7FFFFFFF) % 2;
          bonusTable[i][4] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 40) * ((sign ^ 1) <= 0 ? -1 : 1);
        }
        if (bonusTable[i][5] == 0)
        {
          int sign = (random.nextInt() & 0x7FFFFFFF) % 2;
          bonusTable[i][5] = ((random.nextInt() & 0x7FFFFFFF) % 10 + 40) * ((sign ^ 1) <= 0 ? -1 : 1);
        }
        if (bonusTable[i][0] / 10 + bonusTable[i][4] / 10 >= 0 &&
            bonusTable[i][0] / 10 + bonusTable[i][4] / 10 <= screenWidth - bonusTable[i][6])
        {
          if (bonusTable[i][1] / 10 + bonusTable[i][5] / 10 < 0)
          {
            bonusTable[i][5] = -bonusTable[i][5];
            bonusTable[i][8]++;
          }
          else if (bonusTable[i][8] < 5 && bonusTable[i][1] / 10 + bonusTable[i][5] / 10 > screenHeight - bonusTable[i][7])
          {
            bonusTable[i][5] = -bonusTable[i][5];
            bonusTable[i][8]++;
          }
          else if (bonusTable[i][8] > 5 && bonusTable[i][1] / 10 > screenHeight)
          {
            bonusTable[i][3] = -1;
          }
        }
        else
        {
          bonusTable[i][4] = -bonusTable[i][4];
          bonusTable[i][8]++;
        }
        bonusTable[i][0] = bonusTable[i][0] + bonusTable[i][4];
        bonusTable[i][1] = bonusTable[i][1] + bonusTable[i][5];
        g.drawImage(spriteImages[bonusTable[i][2]], bonusTable[i][0] / 10, bonusTable[i][1] / 10, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // Подбор бонусов игроком
  private void collectBonuses()
  {
    errorCode = 1221;
    for (int i = 0; i < 10; i++)
    {
      if (bonusTable[i][3] != -1 &&
          (playerState[0] + playerWidth - playerHitbox[0] >= bonusTable[i][0] / 10 && playerState[0] + playerHitbox[0] <= bonusTable[i][0] / 10 ||
          playerState[0] + playerHitbox[0] <= bonusTable[i][0] / 10 + bonusTable[i][6] && playerState[0] + playerHitbox[0] >= bonusTable[i][0] / 10) &&
          (playerState[1] + playerHeight - playerHitbox[2] >= bonusTable[i][1] / 10 && playerState[1] + playerHitbox[1] <= bonusTable[i][1] / 10 ||
          playerState[1] + playerHitbox[1] <= bonusTable[i][1] / 10 + bonusTable[i][7] && playerState[1] + playerHitbox[1] >= bonusTable[i][1] / 10))
      {
        bonusTable[i][3] = -1;
        if (soundOn)
        {
          playSound(menuSound);
        }
        switch (bonusTable[i][2])
        {
          case BONUS_WEAPON:
            if (weaponLevel == MAX_WEAPON)
            {
              score += 100;
              break;
            }
            weaponLevel++;
            break;
          case BONUS_SHIELD:
            shieldActive = true;
            shieldFrame = 0;
            if (shieldDuration < 200)
            {
              shieldDuration += 100;
              break;
            }
            score += 100;
            break;
          case BONUS_SPEED:
            if (playerSpeed == maxSpeed)
            {
              score += 100;
              break;
            }
            playerSpeed++;
            break;
          case BONUS_BULLET_A:
            if (bulletSprite != 16)
            {
              bulletSprite = 16;
              playerState[2] = 1;
              break;
            }
            if (playerState[2] == 3)
            {
              score += 100;
              break;
            }
            playerState[2] = playerState[2] + 1;
            break;
          case BONUS_BULLET_B:
            if (bulletSprite != 17)
            {
              bulletSprite = 17;
              playerState[2] = 1;
              break;
            }
            if (playerState[2] == 3)
            {
              score += 100;
              break;
            }
            playerState[2] = playerState[2] + 1;
            break;
          case BONUS_BULLET_C:
            if (bulletSprite != 18)
            {
              bulletSprite = 18;
              playerState[2] = 1;
              break;
            }
            if (playerState[2] == 3)
            {
              score += 100;
              break;
            }
            playerState[2] = playerState[2] + 1;
            break;
          case BONUS_FIRE_RATE:
            if (fireRate == 6)
            {
              score += 100;
              break;
            }
            fireRate++;
            break;
          case BONUS_HEALTH:
            if (playerState[3] == maxHealth)
            {
              score += 100;
              break;
            }
            playerState[3] = playerState[3] + maxHealth / 2;
            if (playerState[3] > maxHealth)
            {
              playerState[3] = maxHealth;
            }
            break;
          case BONUS_LIFE:
            livesLeft++;
            break;
          default:
            break;
        }
      }
    }
  }

  private void aimAtTarget(int enemy)
  {
    int centerX = (playerX + playerWidth / 2) * 10;
    int centerY = (playerY + playerHeight / 2) * 10;
    int diffX = centerX - enemyTable[enemy][0] + enemyTable[enemy][8] / 2;
    int diffY = centerY - enemyTable[enemy][1] + enemyTable[enemy][9];
    if (diffX == 0 && diffY == 0)
    {
      enemyDiving = false;
    }
    else
    {
      int absX = diffX < 0 ? -diffX : diffX;
      int absY = diffY < 0 ? -diffY : diffY;
      int absSum = absX + absY;
      enemyTable[enemy][10] = (enemyTable[enemy][13] + 2) * 30 * diffX / absSum;
      enemyTable[enemy][11] = (enemyTable[enemy][13] + 2) * 30 * diffY / absSum;
    }
  }

  private void fireBossAttack(int enemy)
  {
    switch (bossAttackMode)
    {
      case ATTACK_BEAM:
        effectImage = loadImage("/b.png");
        for (int slot = 0; slot < 30; slot++)
        {
          if (shotTable[slot][2] == -1)
          {
            effectSlot = slot;
            shotTable[slot][2] = 1;
            shotTable[slot][6] = 4;
            shotTable[slot][3] = EFFECT_BEAM;
            shotTable[slot][0] = enemyTable[enemy][0] + (enemyTable[enemy][8] - effectImage.getWidth()) * 5 - 20;
            shotTable[slot][1] = enemyTable[enemy][1] + enemyTable[enemy][9] * 10;
            enemyTable[enemy][10] = enemyTable[enemy][10] * 3;
            if ((playerState[0] + 20) * 10 < enemyTable[enemy][0] + enemyTable[enemy][8] * 5)
            {
              if (enemyTable[enemy][10] > 0)
              {
                enemyTable[enemy][10] = -enemyTable[enemy][10];
              }
            }
            else if (playerState[0] + playerWidth - 20 >= enemyTable[enemy][0] / 10 && enemyTable[enemy][10] < 0)
            {
              enemyTable[enemy][10] = -enemyTable[enemy][10];
            }
            shotTable[slot][4] = enemyTable[enemy][10];
            shotTable[slot][5] = 0;
            break;
          }
        }
        break;
      case ATTACK_FIRE:
        for (int slot = 0; slot < 30; slot++)
        {
          if (shotTable[slot][2] == -1)
          {
            effectSlot = slot;
            shotTable[slot][2] = 1;
            shotTable[slot][6] = 4;
            shotTable[slot][3] = 6;
            shotTable[slot][0] = enemyTable[enemy][0] + 90;
            shotTable[slot][1] = enemyTable[enemy][1] + 160;
            int centerX = (playerX + playerWidth / 2) * 10;
            int centerY = (playerY + playerHeight / 2) * 10;
            int dx = centerX - (shotTable[slot][0] + 185);
            int dy = centerY - (shotTable[slot][1] + 135);
            if (dx == 0)
            {
              dx = 10;
            }
            if (dy == 0)
            {
              dy = 10;
            }
            int absX = dx;
            int absY = dy;
            if (dx < 0)
            {
              absX = -absX;
            }
            if (dy < 0)
            {
              absY = -dy;
            }
            if (enemyTable[enemy][10] < 0)
            {
              enemyTable[enemy][10] = -enemyTable[enemy][10];
            }
            if (enemyTable[enemy][11] < 0)
            {
              enemyTable[enemy][11] = -enemyTable[enemy][11];
            }
            shotTable[slot][4] = enemyTable[enemy][10] * 4 * dx / (absX + absY);
            shotTable[slot][5] = enemyTable[enemy][11] * 4 * dy / (absX + absY);
            break;
          }
        }
        break;
      case ATTACK_RAIN:
      {
        int limit = 14;
        int count = 0;
        for (int i = 0; i < 30; i++)
        {
          if (shotTable[i][2] == -1)
          {
            if (++count > limit)
            {
              break;
            }
            shotTable[i][2] = 1;
            shotTable[i][6] = 4;
            shotTable[i][3] = 8;
            if (count < 10)
            {
              shotTable[i][0] = (count - 1) * 200 + 10;
              if (count % 2 == 0)
              {
                shotTable[i][1] = playerHeight * 10 - 130;
              }
              else if (count % 2 == 1)
              {
                shotTable[i][1] = 0;
              }
            }
            else
            {
              shotTable[i][0] = 2 * (count - 10) * 200 + 10;
              shotTable[i][1] = (playerHeight * 10 - 130) * 2;
            }
            enemyTable[enemy][11] = enemyTable[enemy][11];
            if (enemyTable[enemy][11] < 0)
            {
              enemyTable[enemy][11] = -enemyTable[enemy][11];
            }
            shotTable[i][4] = 0;
            shotTable[i][5] = enemyTable[enemy][11];
          }
        }
        break;
      }
      case ATTACK_BALLS:
      {
        int limit = 6;
        int count = 0;
        effectImage = loadImage("/h.png");
        for (int slot = 0; slot < 30; slot++)
        {
          if (shotTable[slot][2] == -1)
          {
            if (++count > limit)
            {
              break;
            }
            shotTable[slot][2] = 1;
            shotTable[slot][6] = 4;
            shotTable[slot][3] = EFFECT_BALL;
            shotTable[slot][0] = enemyTable[enemy][0] + enemyTable[enemy][8] * 5 - effectImage.getWidth() * 5 / 2;
            shotTable[slot][1] = enemyTable[enemy][1] + 400;
            enemyTable[enemy][11] = enemyTable[enemy][11];
            if (enemyTable[enemy][10] < 0)
            {
              enemyTable[enemy][10] = -enemyTable[enemy][10];
            }
            if (enemyTable[enemy][11] < 0)
            {
              enemyTable[enemy][11] = -enemyTable[enemy][11];
            }
            if (count == 1)
            {
              shotTable[slot][4] = -80;
              shotTable[slot][5] = 20;
            }
            else if (count == 2)
            {
              shotTable[slot][4] = -60;
              shotTable[slot][5] = 30;
            }
            else if (count == 3)
            {
              shotTable[slot][4] = -40;
              shotTable[slot][5] = 40;
            }
            else if (count == 4)
            {
              shotTable[slot][4] = 40;
              shotTable[slot][5] = 40;
            }
            else if (count == 5)
            {
              shotTable[slot][4] = 60;
              shotTable[slot][5] = 30;
            }
            else if (count == 6)
            {
              shotTable[slot][4] = 80;
              shotTable[slot][5] = 20;
            }
          }
        }
        break;
      }
      default:
        break;
    }
  }

  // Выпуск монстров по расписанию из monN.dat в зависимости от прокрутки карты
  private void spawnWave()
  {
    if (!spawnLocked)
    {
      if (tileMap.scrollY == 1024)
      {
        for (int i = 0; i < monsterCount; i++)
        {
          monsterSchedule[i][3] = monsterSchedule[i][4];
        }
      }
      for (int i = 0; i < monsterCount; i++)
      {
        // Rows are scanned in file order. The scan stops at the first row whose map row (column 2)
        // is below scrollY / 16, so the file must list rows in that order. For example, scrollY
        // 480 gives row 30, and a row with column 2 = 29 ends the scan.
        if (tileMap.scrollY / 16 <= monsterSchedule[i][2])
        {
          if (frameCounter % 4 == 1 && monsterSchedule[i][3] > 0)
          {
            if (monsterSchedule[i][0] < 4)
            {
              waveActive = true;
              if (monsterSchedule[i][0] == 2)
              {
                spawnEnemy(monsterSchedule[i][0], 2, monsterSchedule[i][1]);
              }
              else
              {
                spawnEnemy(monsterSchedule[i][0], 1, monsterSchedule[i][1]);
              }
            }
            else
            {
              spawnEnemy(monsterSchedule[i][0], 1, monsterSchedule[i][1]);
            }
            monsterSchedule[i][3]--;
          }
        }
        else
        {
          i = monsterCount;
        }
      }
    }
  }

  private void drawScore(Graphics g, int score, int x, int y)
  {
    errorCode = 10000;
    remainder = score;
    digit = remainder / 100000;
    remainder %= 100000;
    g.drawImage(spriteImages[SPRITE_DIGITS + digit], x, y, Graphics.TOP | Graphics.LEFT);
    digit = remainder / 10000;
    remainder %= 10000;
    g.drawImage(spriteImages[SPRITE_DIGITS + digit], x + 8, y, Graphics.TOP | Graphics.LEFT);
    digit = remainder / 1000;
    remainder %= 1000;
    g.drawImage(spriteImages[SPRITE_DIGITS + digit], x + 16, y, Graphics.TOP | Graphics.LEFT);
    digit = remainder / 100;
    remainder %= 100;
    g.drawImage(spriteImages[SPRITE_DIGITS + digit], x + 24, y, Graphics.TOP | Graphics.LEFT);
    digit = remainder / 10;
    remainder %= 10;
    g.drawImage(spriteImages[SPRITE_DIGITS + digit], x + 32, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(spriteImages[SPRITE_DIGITS + remainder], x + 40, y, Graphics.TOP | Graphics.LEFT);
  }

  private void drawMessage(Graphics g, String message)
  {
    g.setClip(0, 40, 176, 25);
    g.setColor(0x000000);
    g.fillRect(0, 40, 176, 25);
    g.setColor(0xFFFF00);
    g.drawRect(0, 40, 175, 24);
    g.setColor(0xFFFFFF);
    g.drawString(message, 0, 40 + (25 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  private void resetGame()
  {
    for (int i = 0; i < 20; i++)
    {
      explosionTable[i][2] = -1;
    }
    for (int i = 0; i < 15; i++)
    {
      enemyTable[i][4] = -1;
    }
    for (int i = 0; i < 10; i++)
    {
      bonusTable[i][3] = -1;
    }
    for (int i = 0; i < 80; i++)
    {
      bulletTable[i][2] = -1;
    }
    for (int i = 0; i < 30; i++)
    {
      shotTable[i][2] = -1;
    }
    playerDead = false;
    bossBurst = false;
    enemyDiving = false;
    diveTurn = false;
    spareFlag = false;
    continueSelected = true;
    invulnFlag = false;
    bossAttacking = false;
    savedVelX = 0;
    savedVelY = 0;
    spawnOffsetX = 0;
    spawnOffsetY = 0;
    invulnTimer = -1;
    pauseSelection = 1;
    releaseFlag = -1;
    animFrame = 0;
    shieldTimer = 0;
    livesLeft = START_LIVES;
    shieldActive = false;
    shieldFrame = 0;
    shotCount = 0;
    bossBurstCount = -1;
    spawnLocked = false;
    waveActive = false;
    destroyedCount = 0;
    totalSpawned = 0;
    bossTriggerCount = 0;
    scrollOffset = 0;
    frameCounter = 0;
    fireRate = 4;
    weaponLevel = 1;
    playerX = (screenWidth - playerWidth) / 2;
    playerState[0] = playerX;
    playerY = screenHeight - playerHeight;
    playerState[1] = playerY;
    tileMap.setScrollPosition(0, 816);
  }

  private void createRecordStore()
  {
    String names = "";
    try
    {
      ByteArrayOutputStream outDat = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(outDat);
      for (int i = 0; i < 5; i++)
      {
        // Запись 1 - рекорды
        dataStream.writeInt(20);
        names += highNames[i];
      }
      dataStream.writeUTF(names);
      byte bytes[] = outDat.toByteArray();
      recordStore.addRecord(bytes, 0, bytes.length);
      outDat.close();
      // Запись 2 - настройки звука и стрельбы
      settingsBytes = new byte[2];
      settingsBytes[0] = 1;
      settingsBytes[1] = 1;
      recordStore.addRecord(settingsBytes, 0, settingsBytes.length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("initRecordStore" + e);
    }
  }

  private void loadRecords()
  {
    try
    {
      errorCode = 1299;
      recordStore = RecordStore.openRecordStore("RedLark", true);
      errorCode = recordStore.getNumRecords();
      if (recordStore.getNumRecords() == 0)
      {
        createRecordStore();
      }
      byte[] inDat = recordStore.getRecord(1); // Запись 1 - рекорды
      ByteArrayInputStream byteStream = new ByteArrayInputStream(inDat);
      DataInputStream dataStream = new DataInputStream(byteStream);
      for (int i = 0; i < 5; i++)
      {
        highScores[i] = dataStream.readInt();
      }
      String names = dataStream.readUTF();
      for (int i = 0; i < 5; i++)
      {
        highNames[i] = names.substring(i * 3, i * 3 + 3);
      }
      settingsBytes = recordStore.getRecord(2); // Запись 2 - настройки
      if (settingsBytes[0] == 1)
      {
        soundOn = true;
      }
      else
      {
        soundOn = false;
      }
      if (settingsBytes[1] == 1)
      {
        shootingOn = true;
        dropDivisor = 30;
      }
      else
      {
        shootingOn = false;
        dropDivisor = 20;
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void saveSettings()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("RedLark", true);
      System.out.println(1234);
      recordStore.setRecord(2, settingsBytes, 0, settingsBytes.length); // Запись 2 - настройки
      System.out.println(5678);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void saveScore()
  {
    highNames[4] = new String(playerInitials);
    highScores[4] = finalScore;
    for (int i = 0; i < 5; i++)
    {
      for (int j = i + 1; j < 5; j++)
      {
        if (highScores[i] < highScores[j])
        {
          int swapScore = highScores[i];
          highScores[i] = highScores[j];
          highScores[j] = swapScore;
          String swapName = highNames[i];
          highNames[i] = highNames[j];
          highNames[j] = swapName;
        }
      }
    }
    try
    {
      recordStore = RecordStore.openRecordStore("RedLark", true);
      ByteArrayOutputStream outDat = new ByteArrayOutputStream();
      DataOutputStream datOut = new DataOutputStream(outDat);
      String names = "";
      for (int i = 0; i < 5; i++)
      {
        datOut.writeInt(highScores[i]);
        names += highNames[i];
      }
      datOut.writeUTF(names);
      byte bytes[] = outDat.toByteArray();
      recordStore.setRecord(1, bytes, 0, bytes.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      errorText += e.toString();
    }
  }

  private void loadStageAssets(int mode)
  {
    if (mode == 1)
    {
      resetGame();
    }
    else
    {
      playerImages = new Image[15];
      int[] playerLengths =
      { 352, 322, 359, 319, 318, 374, 369, 366, 373, 375, 379, 385, 365, 381, 391, 277, 273, 283, 323,
          291, 284, 308, 289, 302, 338, 340, 300, 282, 232, 181, 181, 197, 192, 189, 221, 211, 223, 226, 224,
          224, 227, 214, 226, 228, 475, 391, 479 };
      loadImageStrip(playerImages, 0, "me.png", 14095, playerLengths, 0, 14);
      int[] textLengths =
      { 213, 222, 190, 209, 251, 243, 218, 324, 277, 219, 279, 234 };
      textImages = new Image[textLengths.length];
      loadImageStrip(textImages, 0, "text.png", 2879, textLengths, 0, textLengths.length - 1);
    }
    score = 0;
    monsterImages = null;
    spriteImages = null;
  }

  private void onStageClear()
  {
    bossBurst = false;
    frameCounter = 0;
    stateInit = true;
    bossImages = null;
    monsterSchedule = null;
    waveActive = false;
    bossIntro = false;
    gameState = STATE_STAGE_CLEAR;
    spawnLocked = false;
    scrollSpeed = 2;
  }

  private void loadMonsterData()
  {
    errorCode = 8001;
    try
    {
      resourceStream = getClass().getResourceAsStream("mon" + stage + ".dat");
      DataInputStream dataStream = new DataInputStream(resourceStream);
      monsterCount = dataStream.readByte(); // количество монстров
      errorCode = dataStream.readByte();
      monsterSchedule = new byte[monsterCount][5];
      for (int i = 0; i < monsterCount; i++)
      {
        for (int j = 0; j < 4; j++)
        {
          monsterSchedule[i][j] = dataStream.readByte();
        }
        monsterSchedule[i][4] = monsterSchedule[i][3];
      }
      dataStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void startNewGame()
  {
    resetGame();
    score = 0;
    stage = 1;
    playerImages = null;
    monsterImages = null;
    spriteImages = null;
    playerImages = new Image[15];
    int[] playerLengths =
    { 352, 322, 359, 319, 318, 374, 369, 366, 373, 375, 379, 385, 365, 381, 391, 277, 273, 283, 323, 291,
        284, 308, 289, 302, 338, 340, 300, 282, 232, 181, 181, 197, 192, 189, 221, 211, 223, 226, 224, 224, 227,
        214, 226, 228, 475, 391, 479 };
    loadImageStrip(playerImages, 0, "me.png", 14095, playerLengths, 0, 14);
    spriteImages = null;
    fireRate = 4;
    weaponLevel = 1;
    gameState = STATE_MENU;
    menuSelection = MENU_NEW_GAME;
  }
}
