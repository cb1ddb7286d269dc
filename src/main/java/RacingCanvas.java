/*
 * A full-screen game canvas for a 128 by 128 display that runs one game thread: each frame it
 * polls keys, advances the startup phases, the menu or the race, plays the requested sound and
 * vibration, repaints and then waits so frames start at least 66 ms apart. Text, number tables,
 * sprites and palette pages are read from packed resource files into parallel arrays. Sprites are
 * then drawn through the DirectGraphics 4444 pixel format. A race generates the road ahead into
 * 123-segment rings (trackSegments, trackCurves, roadSegments) from an event table, simulates the
 * car and draws a pseudo-3D road, roadside objects and a HUD. Progress lives in saveData: its
 * first 64 bytes are stored as record "S", and bytes 64 onward are cleared at start and carry
 * results from the race back to the menu. The key callbacks fill inputState latches under the
 * canvas lock, and pollKeys turns them into keysPressed and keysHeld once per frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is kept in fields that the game thread and the UI callbacks share. instance
 * points to the one live canvas, so static helpers and instance calls both reach the same object.
 */
public final class RacingCanvas extends FullCanvas implements Runnable {
    /**
     * Seven sound objects, one per byte table 0 to 6 of "/12". A null slot is built on first use
     * by loadSound and stays null if building it throws.
     */
    Sound[] sounds = new Sound[7];
    /**
     * Index of the sound last started, or -1 when none; playSound stops it before starting a
     * different one.
     */
    int currentSound = -1;
    /**
     * Set to 1 by requestSound and back to -1 once playRequested acts on it, so only the last
     * request made during a frame is played.
     */
    int soundRequested;
    /**
     * Sound index that playRequested plays when soundRequested is 1.
     */
    int requestedSound;
    /**
     * Table 7 of "/12". Callers index it modulo 1024 through & 0x3ff and read index + 256 as the
     * cosine partner of an index, with values treated as 16.16 fixed point.
     */
    int[] sineTable;
    /**
     * Sprite resource files, parallel to resourceSizes and the per-resource count arrays below;
     * addResource finds a path here to get its index.
     */
    String[] resourcePaths = {"/1", "/15", "/14", "/0"};
    /**
     * Number of bytes buildTiles reads into memory from each file of resourcePaths, in the same
     * order.
     */
    int[] resourceSizes = {8224, 5120, 6128, 6704};
    /**
     * All entries of the text table joined into one string; text(i) cuts entry i out using
     * textOffsets.
     */
    String textData;
    short textCount;
    /**
     * textCount + 1 running offsets into textData; entry i spans textOffsets[i] up to, not
     * including, textOffsets[i + 1].
     */
    int[] textOffsets;
    /**
     * Slot tables rebuilt by initSlots; every call site passes a count of 0, so they are left
     * empty.
     */
    int slotCount;
    int[] slotOrder;
    int[] slotIndex;
    int[] slotWeight;
    /**
     * Indices into resourcePaths of the files registered by addResource since the last
     * resetCounters, in registration order, which is the order buildTiles decodes them in.
     */
    int[] groupFiles;
    int groupCount;
    /**
     * Tile, cell, sprite and frame-entry totals summed by addResource over the registered files;
     * buildTiles sizes its arrays from them before decoding.
     */
    int tileCount;
    int cellCount;
    int spriteCount;
    int entryCount;
    /**
     * Byte offset in each registered page file at which loadPages starts reading.
     */
    int[] pageOffsets;
    /**
     * Page files registered by addPage, at most four between resets.
     */
    String[] pagePaths;
    int pageCount;
    /**
     * Next free slot in pageData; each addPage reserves 16 slots, so page bases are 0, 16, 32 and
     * 48.
     */
    int pageSlot;
    /**
     * Rows loaded by loadPages, at index page base + row. pageSlice hands one row to the sprite
     * unpackers, which use it as the color table.
     */
    short[][] pageData;
    /**
     * Per-tile flags; bit 0 is set for tiles whose kind nibble is 1.
     */
    int[] tileFlags;
    /**
     * Inclusive last and first cell of each tile. The race code adds a tile handle base to get a
     * tile and takes its first cell as a drawable cell index.
     */
    short[] tileLastCell;
    short[] tileFirstCell;
    /**
     * Per cell, the low nibble of the cell header word moved up into bits 8 to 11.
     */
    short[] cellLinks;
    /**
     * Per cell, the start of its run in frameEntries in bits 0 to 11 and its entry count in bits
     * 12 to 15.
     */
    short[] cellEntries;
    /**
     * Sprite width and height in pixels, each decoded from one byte, so each is at most 255.
     */
    short[] spriteWidth;
    short[] spriteHeight;
    /**
     * Sprite draw offsets, added to the x and y given to drawSprite before culling.
     */
    short[] spriteOffsetX;
    short[] spriteOffsetY;
    /**
     * Four shorts per drawable entry: x offset, y offset, global sprite index, and the top two
     * bits of the sprite link word.
     */
    short[] frameEntries;
    /**
     * Next free index in frameEntries while buildTiles runs, advancing by 4 per entry.
     */
    int entryIndex;
    /**
     * Per-sprite packing. A value of 2 or 4 means spritePacked holds that many bits per pixel; 0
     * means spriteCache holds ready pixels.
     */
    byte[] spritePacking;
    /**
     * Packed pixel words per sprite. A sprite that refers to an earlier one shares that sprite's
     * array, and cacheRange drops the array once it has unpacked the sprite.
     */
    short[][] spritePacked;
    /**
     * Unpacked 4444 pixels per sprite, filled only by cacheRange.
     */
    short[][] spriteCache;
    /**
     * Per resource file: the byte length to read, and the sprite, tile, cell and frame-entry
     * counts taken from its header by loadResourceHeaders.
     */
    int[] resourceLengths = new int[resourcePaths.length];
    short[] resourceSpriteCounts = new short[resourcePaths.length];
    short[] resourceTileCounts = new short[resourcePaths.length];
    short[] resourceCellCounts = new short[resourcePaths.length];
    short[] resourceEntryCounts = new short[resourcePaths.length];
    /**
     * Action scripts (table 19 of "/12") that runScript searches by item id when a menu item is
     * chosen.
     */
    int[] scriptData;
    /**
     * Key bits that must be pressed in this order on a menu screen to set unlocked; keySequence
     * counts how many have matched so far.
     */
    int[] keyMasks = {1, 4, 4, 1, 2, 8, 8, 2};
    int keySequence;
    /**
     * Set by the key sequence. It lets any level be chosen, and during a race a press of key bit 1
     * switches to the run-out state 4.
     */
    boolean unlocked;
    /**
     * Menu background from "/3", drawn when dirty bit 1 is set.
     */
    Image background;
    /**
     * Type of the open menu screen, the low nibble of its header word. Types 0 to 6 have behavior
     * here, and type 7 returns before any items are added.
     */
    int menuType;
    /**
     * Id of the open menu screen as found in menuScript, top bit included.
     */
    int currentMenuId;
    /**
     * Number of items on the open screen; on a wrapped text screen each line counts as an item.
     */
    int menuItemCount;
    /**
     * Lines added by text wrapping or by type 3 rows; bounds how far scrollOffset may go.
     */
    int menuItemsVisible;
    /**
     * Menu id to open when a script returns 1, set by script opcode 7.
     */
    int menuScroll;
    /**
     * Extra stack entries to drop after a script opens a new screen, set by script opcode 0xB.
     */
    int pendingSkip;
    /**
     * Id of the open screen without its top bit. It indexes savedSelection, so screen ids must
     * stay below 13.
     */
    int menuCursor;
    /**
     * Highlighted item on a type 0 list.
     */
    int menuSelection;
    /**
     * Screen definitions (table 18 of "/12"): an id word, a header word, item words, then -1.
     */
    int[] menuScript;
    /**
     * Remembered selection per screen, indexed by menuCursor, restored when a header nibble asks
     * for it.
     */
    int[] savedSelection;
    /**
     * Ids of screens to return to; pushMenu and enterMenuScreen mode 1 push, mode 2 pops.
     */
    int[] menuStack;
    int stackPointer;
    /**
     * Vertical offset of the menu rows. For types 0, 2 and 5 it is in pixels; for types 1 and 3 it
     * is a count of 16-pixel rows, 0 or negative.
     */
    int scrollOffset;
    /**
     * Per-item x, y, highlight flag (bit 0x80), script id and label, room for 50 items.
     */
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemIds;
    String[] itemLabels;
    /**
     * True once menuTick has run with an expired timer; paintMenuLayer draws nothing while it is
     * false.
     */
    boolean menuActive;
    /**
     * True after the first key or a pending reload has opened the menu; until then only the two
     * corner icons are drawn.
     */
    boolean menuEntered;
    /**
     * Makes menuTick open the menu at once instead of waiting for a key.
     */
    boolean needsReload;
    /**
     * Set after the first initMenuState so that savedSelection and unlocked survive later menu
     * reloads.
     */
    boolean initialized;
    /**
     * True when the series total just beat the stored best; the last row of a type 5 screen then
     * shows that total.
     */
    boolean newHighScore;
    /**
     * Menu redraw bits: 1 background, 2 soft-key and scroll icons, 4 items. Setting 65535 marks
     * everything dirty.
     */
    int dirtyFlags;
    /**
     * Maps a driver number to a text entry; result tables show that entry without its first two
     * characters.
     */
    int[] trackOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Reference time per level in 16.16 fixed point, with tenths of a second in the high half.
     * Rivals finish at these times plus gaps, and writeTimes stores them as the default bests.
     */
    int[] lapTimes = {127533056, 124780544, 114884608, 134676480, 111149056, 110690304};
    /**
     * Eight rows of two ints filled by recordTime: driver number (0 is the player) and time. The
     * first row holds an absolute time, the others a gap to it.
     */
    int[] rankings;
    /**
     * Best time of the level being raced, in the same fixed point as lapTimes.
     */
    int bestTime;
    /**
     * Time to beat on the result screen, copied from bestTime just before recordTime may lower
     * bestTime.
     */
    int timerValue;
    /**
     * Player's finishing time built from lapDigits, shifted into the lapTimes fixed point.
     */
    int finishTime;
    /**
     * Digits of the reference time shown beside the race clock: [4] minutes, [3] tens of seconds,
     * [2] seconds, [1] tenths.
     */
    int[] timeDigits;
    /**
     * Running total time of each of the eight drivers, persisted little-endian in saveData bytes 4
     * to 35.
     */
    int[] totals;
    /**
     * Cockpit images drawn over the road: hudImage at the bottom, speedometerImage at the top of
     * the road area.
     */
    Image hudImage;
    Image speedometerImage;
    /**
     * hudImage height, and its width rounded down to even. The part wider than 128 is the room the
     * cockpit can shift sideways while sliding.
     */
    int hudHeight;
    int hudWidth;
    /**
     * Shake amplitude eased toward boostLevel and clamped to plus or minus 1024; paintRace uses it
     * to jitter the view and cockpit.
     */
    int steerAngle;
    /**
     * Decaying shake level; it takes boostPeak whenever boostPeak is larger.
     */
    int boostLevel;
    /**
     * Largest shake request of the frame, gathered by raiseBoostPeak.
     */
    int boostPeak;
    /**
     * Extra cockpit offset from hits, clamped to plus or minus 1024 and cut to 6/256 each frame.
     */
    int drift;
    /**
     * Car speed, capped at 76800, which the HUD shows as 150.
     */
    int speed;
    /**
     * Engine value that follows throttle by a quarter of the gap each frame; it selects the
     * tachometer sprite and adds to speed.
     */
    int engineLoad;
    /**
     * Throttle within the current gear, 0 to 12800. Going over 12800 shifts up; dropping under
     * 6400 while braking shifts down.
     */
    int throttle;
    /**
     * Gear 0 to 5; each gear adds 12800 to the raw speed.
     */
    int gear;
    /**
     * Braking frames counted up to 5 before throttle starts to fall.
     */
    int shiftTimer;
    /**
     * Frames after braking during which steering sets the skid flag.
     */
    int shiftCooldown;
    /**
     * Steering rate, plus or minus 1024; positive values move the car toward positive lateralPos.
     */
    int yawRate;
    /**
     * Steering wheel angle drawn in the cockpit, derived from the size of yawRate.
     */
    int needleAngle;
    /**
     * Sideways push from hits or walls. It is added to lateralPos and cut to 160/256 each frame.
     */
    int spinRate;
    /**
     * Slide state with hysteresis counted by offRoadTicks. While it is set, the view swings
     * outward and the cockpit shifts.
     */
    boolean offRoad;
    int offRoadTicks;
    /**
     * Ids of the last jump and the last signed curve that got a warning, so each is announced
     * once.
     */
    int lastEventA;
    int lastEventB;
    /**
     * Id of the last fork that got a warning.
     */
    int lastTrackId;
    /**
     * Warning tile offset in the low 12 bits plus an extra cell in bits 12 to 15, or -1.
     * eventTicks frames remain, and eventSide picks x 56 or 72.
     */
    int eventSprite;
    int eventTicks;
    int eventSide;
    /**
     * Jump warning tile offset, shown for flashTicks frames when no curve sign is up.
     */
    int flashSprite;
    int flashTicks;
    /**
     * Second word of the last fork event; chooses which way the fork warning points.
     */
    int startFlag;
    /**
     * Pickup icon tile offset, blinking for hitTicks frames, or -1.
     */
    int hitSprite;
    int hitTicks;
    /**
     * Highest event count passed so far, so the progress bar never moves back.
     */
    int speedBar;
    /**
     * Number of events in the main list, eventTable row 0 length minus 3; speedScale is 65536
     * divided by it.
     */
    int speedSteps;
    int speedScale;
    /**
     * Race clock: [0] tenths in 16.16 fixed point, [1] tenths, [2] seconds, [3] tens of seconds,
     * [4] minutes.
     */
    int[] lapDigits;
    /**
     * Last values drawn on the HUD: 0 rpm, 1 to 3 speed digits, 6 gear, 7 to 10 clock digits, 11
     * to 14 reference digits, 15 progress width. The -1 fill forces a first draw.
     */
    int[] hudCache;
    /**
     * Forces the whole HUD strip to be redrawn on the next race paint.
     */
    boolean hudDirty;
    /**
     * Four ints per ring segment: left object code, left offset, right object code, right offset.
     * A code of -1 means no object, and bit 31 is set once the object has been hit.
     */
    int[] roadSegments;
    /**
     * Byte table 8 of "/12"; added to an object's cell by the segment distance of the row, so
     * distant objects use other cells.
     */
    byte[] carFrames;
    /**
     * Left-side object pattern: current laneTable row, group start (a multiple of 4), frames until
     * the next object and objects left in the group. The right side has the same set of fields.
     */
    int[] leftLane;
    int leftLaneTimer;
    int leftLaneCount;
    int leftLaneIndex;
    int[] rightLane;
    int rightLaneTimer;
    int rightLaneCount;
    int rightLaneIndex;
    /**
     * A single object scheduled for the left side, its lateral offset, and the segmentLeft value
     * at which to place it; 65536 means none pending. The right side mirrors these.
     */
    int leftEvent;
    int leftEventSide;
    int leftEventDist;
    int rightEvent;
    int rightEventSide;
    int rightEventDist;
    /**
     * Roadside object patterns. Each row is groups of four ints: object code, lateral offset,
     * repeat count and spacing in segments. Row 0 is an empty pattern of -1 objects.
     */
    int[][] laneTable = {{-1, 0, 0, Integer.MAX_VALUE}, {3147018, 230, 1, 16, 3146503, 160, 1, 16, 3147018, 230, 1, 22, 16077058, 160, 1, 22, 3147018, 230, 1, 16, 2097928, 160, 1, 16, 3147018, 230, 1, 22, 16077568, 160, 1, 22}, {3147018, 230, 1, 16, 1049353, 160, 1, 16, 2098443, 230, 5, 22, 16077058, 160, 1, 22, 3147018, 230, 1, 16, 1049353, 160, 1, 16, 2098443, 230, 5, 22, 16077569, 160, 1, 22}, {2098443, 230, 1, 16, 1049353, 160, 1, 16, 1049868, 230, 5, 22, 6435077, 190, 1, 22}, {16294147, 230, 1, 23, 2098443, 210, 2, 22, 2097928, 160, 1, 24, 16294147, 230, 5, 25, 16077568, 160, 2, 20, 2098443, 210, 2, 22, 16294147, 230, 5, 20, 2097928, 160, 2, 16, 2098443, 210, 2, 22, 10780932, 230, 2, 20, 16077569, 160, 3, 20}, {6435077, 160, 1, 19, 3146503, 160, 1, 21, 10780932, 160, 2, 15, 2097928, 160, 2, 19, 2098443, 210, 2, 20}, {10780932, 230, 1, 17, 1049868, 210, 2, 18, 1049353, 160, 1, 19, 6435077, 230, 3, 20, 2097928, 160, 1, 25, 1049868, 210, 2, 22, 10780932, 230, 2, 25}, {1049862, 210, 1, 20, 5243143, 210, 1, 20, 1049862, 210, 1, 20, 16295170, 210, 1, 20, 1049862, 210, 1, 20, 2097417, 210, 1, 20, 6436100, 210, 1, 20, 16295170, 210, 1, 20}, {1049862, 210, 2, 20, 5243143, 210, 1, 25, 10781955, 210, 2, 20, 4194568, 190, 1, 30, 1049862, 210, 2, 23, 6436100, 210, 2, 28, 15728897, 190, 1, 30}, {1049862, 230, 2, 40, 6436100, 210, 1, 50, 1049862, 230, 4, 40, 4194568, 190, 2, 30}, {5243143, 210, 1, 20, 1049862, 210, 1, 20, 1049862, 210, 1, 20, 1049862, 210, 1, 20, 16295170, 210, 1, 20, 16295170, 210, 1, 20, 2097417, 210, 1, 20, 6436100, 210, 1, 20}, {10781955, 210, 2, 20, 4194568, 210, 1, 25, 1049862, 210, 2, 20, 5243143, 190, 1, 30, 1049862, 210, 2, 23, 3220741, 210, 2, 28, 15729408, 190, 1, 30}, {1049862, 210, 4, 20, 2097417, 210, 1, 25, 1049862, 210, 3, 20, 6436100, 210, 2, 28}};
    /**
     * Object codes chosen by byte 1 of an event side code.
     */
    int[] eventCodes = {1542, 1544, 1543, 6435077, 10780932, 16294147, 1049353, 2097928, 3146503, 4195078, 3220741, 6436100, 10781955, 16295170, 2097417, 4194568, 5243143, 1049862};
    /**
     * Pixels of the level's road image in 4444 format, read with a scan length of 196; paintRace
     * copies one line of it per scanline.
     */
    short[] carSprite;
    /**
     * Image tiled three times across the screen behind the road.
     */
    Image horizonImage;
    /**
     * Width of horizonImage, used as the tiling step.
     */
    int carWidth;
    /**
     * First y below the road area, 137 minus hudHeight.
     */
    int screenBottom;
    /**
     * Level colors from levelTable row 1: roadColor fills below the horizon, grassColor the area
     * above it.
     */
    int roadColor;
    int grassColor;
    /**
     * Depth step per road row in 1/256 units; 197 makes row 34 reach depth 34 * 197 >> 8 = 26.
     */
    int sway;
    /**
     * First road-image line of each of the two alternating frames: 0 and 27.
     */
    int[] roadFrameBase;
    /**
     * Bit 8 of skyOffset selects the road frame; hillOffset accumulates distance and flips that
     * bit every 256.
     */
    int skyOffset;
    int hillOffset;
    /**
     * Car offset from the road center in 1/256 pixels.
     */
    int lateralPos;
    /**
     * Car height in 1/256 units; it follows the track height unless airborne.
     */
    int verticalPos;
    /**
     * Distance covered, 256 per segment.
     */
    int distance;
    /**
     * Lateral offset and distance of the previous frame; wall contact restores prevLateral.
     */
    int prevLateral;
    int prevDistance;
    /**
     * Car position in the segment ring in 8.8 form: the segment index is the high part, and it
     * wraps at 123 segments (31488).
     */
    int trackPos;
    /**
     * View heading in 1/256 units, eased toward the road heading curveOffset.
     */
    int lateralSpeed;
    /**
     * Pitch from the track slope in 1/256 units; it tilts the view and the cockpit.
     */
    int steerSpeed;
    /**
     * Road heading under the car times 256, mirrored for the second branch of a fork.
     */
    int curveOffset;
    /**
     * Accumulated change of view heading that scrolls horizonImage.
     */
    int camOffset;
    /**
     * y of horizonImage, recomputed each race paint.
     */
    int carY;
    /**
     * Scale that wraps the horizon x: 512 divides by 128 in the wrap.
     */
    int horizonScale;
    /**
     * Fork phase of road generation: 0 normal, 1 fork section, 2 on the chosen branch, 3 after it.
     */
    int eventState;
    /**
     * Set while the car is on branch segments; suppresses fork drawing and the fork choice.
     */
    boolean inCurveEvent;
    /**
     * Set at start so the first update fills the ring ahead of the car; cleared once segmentStep
     * reaches 0.
     */
    boolean segmentPending;
    /**
     * Set while a section is being generated. eventDirty, curveDirty and laneDirty clear as its
     * headings, heights and objects finish.
     */
    boolean eventReady;
    boolean eventDirty;
    boolean curveDirty;
    boolean laneDirty;
    /**
     * Id of the last jump segment taken, so each jump launches once.
     */
    int lastSegment;
    /**
     * Jump state: airborne flag, bump shake frames after landing, hit bob scale (halved every
     * paint), vertical speed and frames since takeoff.
     */
    boolean airborne;
    int bumpTimer;
    int turnRate;
    int jumpSpeed;
    int jumpFrame;
    /**
     * Segments to generate this frame.
     */
    int segmentStep;
    /**
     * Segments written past the end of the previous section, subtracted from the next section's
     * length; -1 when none.
     */
    int pendingDist;
    /**
     * Ring index where generation of this frame's segments starts.
     */
    int segmentPos;
    /**
     * Level being raced, from saveData[65]. recordTime moves it on after a series win, and
     * lastLevel keeps the one raced.
     */
    int levelIndex;
    int lastLevel;
    /**
     * Current event row of eventTable and word offset within it, three words per event. The prev
     * values keep the main-list position while a branch runs.
     */
    int eventIndex;
    int prevEventIndex;
    int eventOffset;
    int prevEventOffset;
    /**
     * Fork branch choice: 0 none, 1 or 2.
     */
    int turnDir;
    /**
     * Pixels the two fork branches have drifted apart; it grows by 35 per paint while a branch is
     * chosen.
     */
    int splitOffset;
    /**
     * Road width written into new segments.
     */
    int roadWidth;
    /**
     * Segments left in the current section, capped at 511.
     */
    int segmentLeft;
    /**
     * Heading change per new segment: 0 adds one, 1 subtracts one, other values keep it.
     */
    int headingMode;
    /**
     * Heading written into new segments; splitHeading keeps its value where a fork began and is
     * the mirror line for branch 2.
     */
    int heading;
    int splitHeading;
    /**
     * Height ease across the section: blendPos runs from 0 to 131072 in steps of blendStep, easing
     * from blendFrom to blendTo.
     */
    int blendPos;
    int blendFrom;
    int blendTo;
    int blendStep;
    /**
     * Copied into bit 31 of new segment words, which marks a jump, until the height ease ends.
     */
    int segmentFlag;
    /**
     * Height of the last generated segment in 16.16, used to find the slope of the next.
     */
    long curveAccum;
    /**
     * Slope angle of the new segment, and the smoothed value that moves toward it by one per
     * segment.
     */
    int steerDelta;
    int steerBias;
    /**
     * Ring of 123 used segments: [0] height, [1] smoothed slope, [2] event pointer with bit 31 for
     * jumps.
     */
    int[][] trackSegments;
    /**
     * Ring of 123 used segments: [0] width, [1] heading, [2] flags, where bit 31 is fork, bit 30
     * branch and bit 29 the fork choice zone.
     */
    int[][] trackCurves;
    /**
     * Perspective scale by depth (table 10 of "/12").
     */
    int[] slopeTable;
    /**
     * Segment distance of each of the 35 road rows (table 9 of "/12").
     */
    int[] laneOffsets;
    /**
     * Table 11 of "/12", looked up by magnitude to scale slopes and curve steps.
     */
    int[] sineRamp;
    /**
     * Per road row, [0] x of the main road and [1] its heading; carRightX holds the same for the
     * second fork branch.
     */
    int[][] carLeftX;
    int[][] carRightX;
    /**
     * Event rows loaded with loadIntMatrix; each event is three ints: shape word, left side code,
     * right side code. The shape word holds width or sharpness in the low byte, length in bits 8
     * to 19, type in bits 20 to 23 (bit 3 of the nibble is the jump flag), and signed target
     * height in the top byte.
     */
    int[][] eventTable;
    /**
     * Memory figures sampled every race frame.
     */
    long totalMem;
    long freeMem;
    /**
     * Per slot, the handle from addResource (tile base in bits 0 to 11, sprite base in bits 16 to
     * 31) and the page base from addPage.
     */
    int[] slotHandles;
    int[] slotPages;
    /**
     * Handle of the font resource and its page, loaded when the race ends for the result screens.
     */
    int hudFontId;
    int fontId;
    /**
     * Frame counter for the waits on the result screens.
     */
    int idleTicks;
    /**
     * Race state: 0 countdown, 1 racing, 2 out of fuel, 3 out of fuel and waiting to leave, 4
     * run-out after finishing, 5 result, 6 standings, 7 short pause, 8 totals.
     */
    int gameState;
    /**
     * Countdown step in paintRace: -1 before it starts, 0 to 3 for the four labels, 4 once done.
     */
    int countdownIndex;
    /**
     * Record index in "/12" of the level's event table.
     */
    int eventRecord;
    int frameTicks;
    /**
     * Background of the result screens, loaded when the run-out ends.
     */
    Image resultImage;
    /**
     * Value from 0 to 65536 that grows by 10 per racing frame and on landings and hits. It widens
     * the curve push, shows an icon above 21626 and triggers shakes; pickup kind 1 clears it.
     */
    int stabilityBoost;
    /**
     * Value from 0 to 65536 that grows by 10 per racing frame and on hits. It lowers top speed by
     * up to 51/256 and shows an icon above 21626; pickup kind 2 clears it.
     */
    int damage;
    /**
     * Fuel, counting down from 65536 by 40 per racing frame; pickup kind 3 adds 49152. Empty fuel
     * moves the race to state 2.
     */
    int fuel;
    /**
     * Frames until the next shake while stabilityBoost is high.
     */
    int dustTimer;
    /**
     * Pause overlay flag; pauseSelection is 0 for resume, 1 for quit.
     */
    boolean paused;
    int pauseSelection;
    /**
     * Ends the race; the next updateRace returns 2.
     */
    boolean raceOver;
    /**
     * Set once a result table is drawn, so it is not redrawn every frame.
     */
    boolean finished;
    /**
     * False until the first expired timer of the countdown; paintRace draws nothing while false.
     */
    boolean raceStarted;
    /**
     * Set by the result paint when the player did not beat the time, so state 5 skips its wait.
     */
    boolean titleDrawn;
    /**
     * Per countdown step, whether that step's sound was already requested.
     */
    boolean raceDone;
    /**
     * Pause and end texts with their medium-font widths, used for centering around x 61.
     */
    String labelStart;
    String labelRace;
    String labelTitle;
    int labelStartWidth;
    int labelRaceWidth;
    int labelTitleWidth;
    /**
     * Sprite resource files chosen by levelTable slot entries.
     */
    String[] menuPaths = {"/1", "/15", "/14"};
    /**
     * Road image files picked by levelTable row 2.
     */
    String[] bgPaths = {"/9", "/8"};
    /**
     * Side image files picked by levelTable row 3.
     */
    String[] sideImagePaths = {"/10", "/10", "/11", "/11"};
    /**
     * Per level: row 0 holds triples of slot, menuPaths index and page offset; row 1 road and
     * grass colors; row 2 road image; row 3 side image; row 4 event-table record in "/12".
     */
    int[][][] levelTable = {{{0, 0, 112, 1, 2, 432}, {13614949, 16573652}, {1}, {2}, {12}}, {{0, 0, 112, 1, 1, 320}, {16768657, 11925759}, {0}, {0}, {13}}, {{0, 0, 112, 1, 1, 320}, {16768657, 13036284}, {0}, {1}, {14}}, {{0, 0, 112, 1, 2, 432}, {13614949, 11844301}, {1}, {3}, {15}}, {{0, 0, 112, 1, 2, 432}, {13614949, 16573652}, {1}, {2}, {16}}, {{0, 0, 112, 1, 2, 432}, {13614949, 11844301}, {1}, {3}, {17}}};
    /**
     * Makes the splash phase build the menu once its tick count passes 15.
     */
    boolean menuPending;
    /**
     * Startup phase: 3 loading screen, 4 switch, 1 splash, 2 leaving, 0 done.
     */
    int phase;
    int phaseTicks;
    Image splashImage;
    Image loadingImage;
    /**
     * Handle of the menu font resource and its palette page base.
     */
    int fontHandle;
    int fontIndex;
    public static RacingCanvas instance = null;
    CTmidlet midlet;
    Display display;
    /**
     * Ends the game loop; volatile because UI callbacks and the game thread both touch it.
     */
    volatile boolean stopRequested;
    /**
     * Handshake with paint: the loop sets it before repainting and yields until paint clears it.
     */
    volatile boolean repaintPending;
    /**
     * Makes the next menu paint redraw everything.
     */
    volatile boolean fullRepaint;
    /**
     * Set by showNotify; the next paint turns it into a full repaint.
     */
    volatile boolean showPending;
    /**
     * True until initGame has run once; paint draws nothing before that.
     */
    boolean firstRun;
    /**
     * Set while the canvas is hidden; blocks sound requests and repainting.
     */
    volatile boolean hidden;
    /**
     * Top state: 1 menu, 2 race, 3 startup phases.
     */
    int stateMachine;
    Random random;
    /**
     * Vibration length requested this frame; the loop starts it and clears it.
     */
    int vibraMillis;
    /**
     * End time of the current wait; the loop sets timerExpired once it has passed.
     */
    long phaseDeadline;
    boolean timerExpired;
    /**
     * Frames since start; its low bit alternates shakes and blinking.
     */
    int frameCounter;
    /**
     * Earliest time the next frame may start.
     */
    long nextFrameTime;
    /**
     * Bytes 0 to 63 persist: [0] sound switch, [1] vibration switch, [2] next series level, [3]
     * levels unlocked, 4 to 35 driver totals, 36 to 59 best times per level, 60 to 63 default time
     * sum whose upper half also holds the best series total. Bytes 64 to 68 are transient: mode,
     * chosen level, level cursor, result code, script flag.
     */
    byte[] saveData;
    /**
     * Key latches: [0] keys down, [1] new presses, [2] releases not yet applied; keyReleased also
     * writes [3] and [4].
     */
    int[] inputState;
    /**
     * Keys down this frame after cancelling opposite directions, and keys newly pressed this
     * frame, both set by pollKeys.
     */
    int keysHeld;
    int keysPressed;

    /**
     * Clears both the playing index and any pending request, so nothing is stopped or played on
     * the next frame.
     */
    private void resetSound() {
        currentSound = -1;
        instance.soundRequested = -1;
    }

    /**
     * Builds every sound not yet built. The collections around the loop reclaim the byte tables
     * each Sound was made from.
     */
    private void loadAllSounds() {
        System.gc();
        for (int i = 0; i < 7; i++) {
            if (sounds[i] == null) {
                loadSound(i);
            }
        }
        System.gc();
    }

    private void loadSound(int i) {
        try {
            // The sound data is byte table i of "/12"; any failure leaves the slot null.
            sounds[i] = new Sound(instance.loadByteTable(i), 1);
        } catch (Exception exception) {
        }
    }

    private void stopCurrentSound() {
        // Only a sound this class started is stopped, and any request waiting for the frame end is
        // dropped too.
        if (currentSound != -1) {
            stopSound(currentSound);
            currentSound = -1;
        }
        instance.soundRequested = -1;
    }

    private void stopAllSounds() {
        // Stops every built sound regardless of which one is marked current.
        for (int i = 0; i < 7; i++) {
            stopSound(i);
        }
    }

    private void stopSound(int i) {
        // state 0 means the sound is playing
        if (sounds[i] != null && sounds[i].getState() == 0) {
            try {
                sounds[i].stop();
            } catch (Exception exception) {
            }
        }
    }

    private void playSound(int index) {
        // Builds the sound on demand. If building failed the slot stays null, and the play call
        // below throws into the catch.
        if (sounds[index] == null) {
            loadSound(index);
        }
        try {
            // Replaying the same index restarts it without stopping; a different index stops the
            // current one first.
            if (currentSound != index) {
                stopCurrentSound();
            }
            sounds[index].play(1);
            sounds[index].setGain(255);
            currentSound = index;
        } catch (Exception exception) {
            // On failure every sound is stopped and the same index is requested again, so the next
            // frame retries unless sound is off or the canvas is hidden.
            stopAllSounds();
            instance.requestSound(index);
        }
    }

    private void playRequested() {
        // Called once per frame by the game loop, so at most one sound starts per frame.
        if (instance.soundRequested == 1) {
            instance.soundRequested = -1;
            playSound(instance.requestedSound);
        }
    }

    private static void silence() {
        instance.stopCurrentSound();
    }

    private void requestSound(int sound) {
        // Requests are dropped when the index is -1, when saveData[0] is 0 (sound switched off) or
        // while hidden; a later request in the same frame replaces an earlier one.
        if (sound == -1 || instance.saveData[0] == 0 || hidden) {
            return;
        }
        soundRequested = 1;
        requestedSound = sound;
    }

    private void loadSineTable() {
        // Loaded at race start and dropped at race end, so only race code may read it.
        sineTable = loadIntTable(7);
    }

    private void freeSineTable() {
        sineTable = null;
    }

    private static int isqrt(long value) {
        // Bit-by-bit square root: each of 32 candidate bits is kept when (2 * root + bit) * bit
        // still fits in the remainder. The result is the floor of the root, e.g. 10 gives 3 and
        // 65536 gives 256.
        long root = 0L;
        long bit = 0x80000000L;
        long shift = 31L;
        do {
            long trial = (root << 1) + bit << (int) shift--;
            if (value < trial) continue;
            root += bit;
            value -= trial;
        } while ((bit >>= 1) != 0L);
        return (int) root;
    }

    private static int absInt(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    private static long absLong(long v) {
        if (v < 0L) {
            return -v;
        }
        return v;
    }

    private DataInputStream openStream(String path, int skip) {
        try {
            // The skip lets callers start reading at a byte offset; any exception returns null.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            skipBytes(stream, skip);
            return stream;
        } catch (Exception exception) {
            return null;
        }
    }

    private static void skipBytes(DataInputStream stream, int count) {
        // Counts of zero or less skip nothing; failures are ignored, so later reads may start at
        // the wrong place.
        if (count > 0) {
            try {
                stream.skipBytes(count);
            } catch (Exception exception) {
            }
        }
    }

    private static void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception exception) {
        }
    }

    private static short readShortSafe(DataInputStream stream) {
        try {
            // Returns -1 on any read failure, so a failed length read becomes -1.
            return stream.readShort();
        } catch (Exception exception) {
            return -1;
        }
    }

    private static byte readByteSafe(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Exception exception) {
            return -1;
        }
    }

    private static void readFully(DataInputStream stream, byte[] bytes) {
        try {
            stream.readFully(bytes);
        } catch (Exception exception) {
        }
    }

    private void readShorts(DataInputStream stream, short[] values) {
        // Reads big-endian pairs, e.g. bytes 0x12 0x34 give 0x1234; on a short read the missing
        // values stay 0 from the fresh buffer.
        byte[] bytes = new byte[values.length * 2];
        readFully(stream, bytes);
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short)((bytes[i * 2] & 0xFF) << 8 | bytes[i * 2 + 1] & 0xFF);
        }
    }

    private void readInts(DataInputStream stream, int[] values) {
        // Reads big-endian quads, e.g. bytes 00 00 01 02 give 258.
        byte[] bytes = new byte[values.length * 4];
        readFully(stream, bytes);
        for (int i = 0; i < values.length; ++i) {
            values[i] = ((bytes[i * 4] & 0xFF) << 24 | (bytes[i * 4 + 1] & 0xFF) << 16 | (bytes[i * 4 + 2] & 0xFF) << 8 | bytes[i * 4 + 3] & 0xFF);
        }
    }

    private int[] loadIntTable(int index) {
        // The index of "/12" starts at byte 1120 and holds one 2-byte entry per table, measured
        // from the entry's own position. For table 7 holding 300, the table starts at 1120 + 14 +
        // 300 = 1434 with a short count followed by that many ints.
        DataInputStream stream = openStream("/12", 1120);
        skipBytes(stream, index * 2);
        skipBytes(stream, (readShortSafe(stream) & 0xFFFF) - 2);
        int[] table = new int[readShortSafe(stream)];
        readInts(stream, table);
        closeStream(stream);
        return table;
    }

    private byte[] loadByteTable(int index) {
        // Same index lookup as loadIntTable, then a short count and that many raw bytes.
        DataInputStream stream = openStream("/12", 1120);
        skipBytes(stream, index * 2);
        skipBytes(stream, (readShortSafe(stream) & 0xFFFF) - 2);
        byte[] bytes = new byte[readShortSafe(stream)];
        readFully(stream, bytes);
        closeStream(stream);
        return bytes;
    }

    private int[][] loadIntMatrix(int index) {
        // Same index lookup, then a row count; each row has its own short length followed by its
        // ints.
        DataInputStream stream = openStream("/12", 1120);
        skipBytes(stream, index * 2);
        skipBytes(stream, (readShortSafe(stream) & 0xFFFF) - 2);
        int[][] matrix = new int[readShortSafe(stream)][];
        for (int row = 0; row < matrix.length; ++row) {
            matrix[row] = new int[readShortSafe(stream)];
            readInts(stream, matrix[row]);
        }
        closeStream(stream);
        return matrix;
    }

    private static Image loadImage(String path) {
        try {
            // Returns null when the image cannot be created.
            return Image.createImage(path);
        } catch (Exception exception) {
            return null;
        }
    }

    private void loadText(String path, int offset) {
        // Layout at the offset: a short entry count, then per entry a short length that counts one
        // trailing byte, the characters, and that trailing byte. Bytes map to chars 0 to 255
        // directly.
        DataInputStream stream = openStream(path, offset);
        textCount = readShortSafe(stream);
        textOffsets = new int[textCount + 1];
        textData = "";
        int index = 0;
        int running = 0;
        // Builds one string plus cumulative offsets; e.g. entries "AB" and "C" give textData "ABC"
        // and offsets 0, 2, 3.
        while (index < textCount) {
            short entryLen = readShortSafe(stream);
            short strLen = (short)(entryLen - 1);
            byte[] bytes = new byte[strLen];
            readFully(stream, bytes);
            readByteSafe(stream);
            char[] chars = new char[strLen];
            for (int c = 0; c < strLen; ++c) {
                chars[c] = (char)bytes[c];
                chars[c] &= 0xFF;
            }
            String piece = new String(chars);
            textData += piece;
            textOffsets[index] = running;
            running += strLen;
            ++index;
        }
        // The final offset closes the last entry so text(textCount - 1) has an end.
        textOffsets[index] = running;
        closeStream(stream);
    }

    private String text(int index) {
        // No range check: index must be below textCount.
        return textData.substring(textOffsets[index], textOffsets[index + 1]);
    }

    private static boolean loadRecord(String name, byte[] data) {
        boolean ok = false;
        try {
            // Opens or creates the store; an empty store returns false, so callers can create
            // defaults. data must be large enough for record 1.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            store.getRecord(1, data, 0);
            store.closeRecordStore();
            ok = true;
        } catch (Exception exception) {
        }
        return ok;
    }

    private static void saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record 1 is created on the first save and overwritten afterwards, so the store holds
            // one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private void initSlots(int count, int extra) {
        // Only the count is kept; the second argument has no effect here.
        slotCount = count;
        resetSlots();
    }

    private void resetSlots() {
        // Each slot starts as its own order and index with weight 32768.
        slotOrder = new int[slotCount];
        slotIndex = new int[slotCount];
        slotWeight = new int[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            slotOrder[i] = i;
            slotIndex[i] = i;
            slotWeight[i] = 32768;
        }
        System.gc();
    }

    private void releaseTiles() {
        // Resets the counters so the next addResource and addPage calls start from zero.
        // Everything must be loaded again with buildTiles and loadPages before sprites are drawn.
        resetCounters();
        resetPageCounters();
        spritePacking = null;
        if (spriteCache != null) {
            for (int i = 0; i < spriteCache.length; ++i) {
                spriteCache[i] = null;
            }
        }
        spriteCache = null;
        pageData = null;
        spritePacked = null;
        tileFlags = null;
        tileLastCell = null;
        tileFirstCell = null;
        cellLinks = null;
        cellEntries = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        frameEntries = null;
        System.gc();
    }

    private void loadResourceHeaders() {
        // Counts come from header bytes 6 to 13 as big-endian shorts; the length comes from
        // resourceSizes, not the header.
        for (int i = 0; i < resourcePaths.length; ++i) {
            DataInputStream stream = openStream(resourcePaths[i], 0);
            byte[] header = new byte[32];
            readFully(stream, header);
            closeStream(stream);
            resourceLengths[i] = resourceSizes[i];
            resourceSpriteCounts[i] = (short)((header[6] & 0xFF) << 8 | header[7] & 0xFF);
            resourceTileCounts[i] = (short)((header[8] & 0xFF) << 8 | header[9] & 0xFF);
            resourceCellCounts[i] = (short)((header[10] & 0xFF) << 8 | header[11] & 0xFF);
            resourceEntryCounts[i] = (short)((header[12] & 0xFF) << 8 | header[13] & 0xFF);
        }
    }

    private int addResource(String path) {
        int i;
        // The handle records the totals before this file is added: tile base in bits 0 to 11,
        // group number in bits 12 to 15, sprite base in bits 16 to 31. For example, with 10 tiles,
        // 300 sprites and one group already registered, it is 10 | 1 << 12 | 300 << 16.
        int packed = tileCount & 0xFFF | spriteCount << 16 & 0xFFFF0000 | groupCount << 12 & 0xF000;
        // The path must be one of resourcePaths; the loop stops at the first equal entry.
        for (i = 0; i < resourcePaths.length && resourcePaths[i].compareTo(path) != 0; ++i) {
        }
        tileCount += resourceTileCounts[i];
        cellCount += resourceCellCounts[i];
        spriteCount += resourceSpriteCounts[i];
        entryCount += resourceEntryCounts[i];
        // groupFiles has 4 entries, so at most 4 files may be registered between two resets.
        groupFiles[groupCount] = i;
        ++groupCount;
        return packed;
    }

    private void buildTiles() {
        // Decodes the registered files in order, so each file's sprites and tiles land at the
        // bases addResource returned for it.
        int tile = 0;
        int cell = 0;
        short sprite = 0;
        System.gc();
        tileFlags = new int[tileCount];
        tileLastCell = new short[tileCount];
        tileFirstCell = new short[tileCount];
        cellEntries = new short[cellCount];
        cellLinks = new short[cellCount];
        spriteWidth = new short[spriteCount];
        spriteHeight = new short[spriteCount];
        spriteOffsetX = new short[spriteCount];
        spriteOffsetY = new short[spriteCount];
        spritePacking = new byte[spriteCount];
        spritePacked = new short[spriteCount][];
        spriteCache = new short[spriteCount][];
        frameEntries = new short[4 * entryCount];
        entryIndex = 0;
        for (int grp = 0; grp < groupCount; ++grp) {
            int i;
            // Each file is read whole into memory, resourceLengths bytes long.
            DataInputStream stream = openStream(resourcePaths[groupFiles[grp]], 0);
            byte[] bs = new byte[resourceLengths[groupFiles[grp]]];
            readFully(stream, bs);
            // The low byte of this word is stored for every sprite of the file as its packing.
            // spritePixels understands 2 and 4 bits per pixel, and 0 for already unpacked.
            int headerFlags = (bs[4] & 0xFF) << 8 | bs[5] & 0xFF;
            int spriteTotal = (bs[6] & 0xFF) << 8 | bs[7] & 0xFF;
            int tileTotal = (bs[8] & 0xFF) << 8 | bs[9] & 0xFF;
            // sprites start after the 20-byte header
            int pos = 20;
            short spriteBase = sprite;
            for (i = 0; i < spriteTotal; ++i) {
                // A sprite word with bit 14 set is a back reference. Otherwise the word is the
                // number of packed shorts, followed by a width/height byte pair, x and y offsets,
                // then the data.
                int spriteWord = (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                if ((spriteWord & 0x4000) != 0) {
                    // reference to an earlier sprite of the same group
                    short localRef = (short)(spriteWord & 0xFFFFBFFF);
                    short srcIdx = (short)(localRef + spriteBase);
                    spriteWidth[sprite] = spriteWidth[srcIdx];
                    spriteHeight[sprite] = spriteHeight[srcIdx];
                    spriteOffsetX[sprite] = spriteOffsetX[srcIdx];
                    spriteOffsetY[sprite] = spriteOffsetY[srcIdx];
                    spritePacked[sprite] = spritePacked[srcIdx];
                } else {
                    int dims = (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                    spriteWidth[sprite] = (short)((dims & 0xFF00) >> 8);
                    spriteHeight[sprite] = (short)(dims & 0xFF);
                    spriteOffsetX[sprite] = (short)((bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF);
                    spriteOffsetY[sprite] = (short)((bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF);
                    // The packed row count equals the sprite word, so sprite words without bit 14
                    // must fit in 14 bits.
                    spritePacked[sprite] = new short[spriteWord];
                    for (int k = 0; k < spriteWord; ++k) {
                        spritePacked[sprite][k] = (short)((bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF);
                    }
                }
                // Every sprite of the file gets the same packing byte, including back references,
                // which share the referenced packed data.
                spritePacking[sprite] = (byte)(headerFlags & 0xFF);
                ++sprite;
            }
            for (i = 0; i < tileTotal; ++i) {
                int word;
                // Tile word: high byte is the cell count, low nibble the kind.
                int tileCells = ((word = (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF) & 0xFF00) >> 8;
                int kind = word & 0xF;
                tileFlags[tile] = 0;
                if (kind == 1) {
                    tileFlags[tile] |= 1;
                }
                // The tile's first and last cell, inclusive. For example, 3 cells starting at cell
                // 10 give 10 and 12.
                tileFirstCell[tile] = (short)(cell & 0xFFFF);
                tileLastCell[tile] = (short)(tileFirstCell[tile] + tileCells - 1 & 0xFFFF);
                for (int row = 0; row < tileCells; ++row) {
                    int spriteLink;
                    int rowWord;
                    // Cell word: top nibble is the number of entries, low nibble goes into
                    // cellLinks. Each entry is x, y and a sprite link, whose low 14 bits are a
                    // sprite index local to this file.
                    int rowCount = ((rowWord = (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF) & 0xF000) >> 12;
                    cellLinks[cell] = (short)((rowWord & 0xF) << 8);
                    // The start index is kept in 12 bits and the count in 4, so a cell can hold at
                    // most 15 entries and its start must be below 4096.
                    cellEntries[cell] = (short)(entryIndex & 0xFFF | (rowCount & 0xF) << 12);
                    for (int q = 0; q < rowCount; ++q) {
                        frameEntries[entryIndex + 0] = (short)((bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF);
                        frameEntries[entryIndex + 1] = (short)((bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF);
                        frameEntries[entryIndex + 2] = (short)(((spriteLink = (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF) & 0x3FFF) + spriteBase);
                        frameEntries[entryIndex + 3] = (short)((spriteLink & 0xC000) >> 14);
                        entryIndex += 4;
                    }
                    ++cell;
                }
                ++tile;
            }
            closeStream(stream);
        }
        // Only the counters are reset; the arrays just built stay in place for drawing.
        resetCounters();
    }

    /**
     * Each page gets 16 slice slots, whatever its row count. The offset is the page's byte offset
     * into the file, and the return value is the base that pageSlice adds to.
     */
    private int addPage(String path, int offset) {
        int base = pageSlot;
        pageSlot += 16;
        pagePaths[pageCount] = path;
        pageOffsets[pageCount] = offset;
        ++pageCount;
        return base;
    }

    private void loadPages() {
        int base = 0;
        // Room for 16 rows per registered page, allocated fresh on every call.
        pageData = new short[pageSlot][];
        for (int p = 0; p < pageCount; ++p) {
            DataInputStream stream = openStream(pagePaths[p], pageOffsets[p]);
            // Page layout: short row length, short row count, then the rows as big-endian shorts;
            // row r lands in slot base + r.
            short rowLen = readShortSafe(stream);
            short rowsInPage = readShortSafe(stream);
            for (int r = 0; r < rowsInPage; ++r) {
                pageData[r + base] = new short[rowLen];
                readShorts(stream, pageData[base + r]);
            }
            base += 16;
            closeStream(stream);
        }
        // Clears page registration so the next addPage starts at base 0.
        resetPageCounters();
    }

    private short[] pageSlice(int page, int index) {
        // page must be a base returned by addPage and index a row below 16.
        return pageData[page + index];
    }

    private void drawCell(Graphics graphics, int x, int y, int cell, short[] buf) {
        // Walks the cell's entries in frameEntries, each drawn at its own offset from x, y. The
        // transform is always 0, so the entry flag word is not used here.
        int pos = cellEntries[cell] & 0xFFF;
        int count = (cellEntries[cell] & 0xF000) >> 12;
        while (count > 0) {
            --count;
            short sprite = frameEntries[pos + 2];
            drawSprite(graphics, x + frameEntries[pos + 0], y + frameEntries[pos + 1], sprite, 0, buf);
            pos += 4;
        }
    }

    private void resetCounters() {
        // A fresh four-entry groupFiles goes with the zero counts.
        groupFiles = new int[4];
        entryCount = 0;
        spriteCount = 0;
        cellCount = 0;
        tileCount = 0;
        groupCount = 0;
    }

    private void resetPageCounters() {
        // Fresh page tables with room for four pages.
        pagePaths = new String[4];
        pageOffsets = new int[4];
        pageSlot = 0;
        pageCount = 0;
    }

    private int measure(String text, int advance, int styleOffset, int font) {
        // Runs drawText without drawing and keeps the right edge. Measuring from x 0 makes it the
        // width, or -1 when the string has no visible glyph.
        return drawText(null, text, 0, 0, advance, styleOffset, font, null) >> 16;
    }

    // Returns the right edge in the high half and the bottom edge in the low half.
    private int drawText(Graphics graphics, String s, int x, int y, int advance, int styleOffset, int font, short[] buf) {
        // Both extents start at -1, so a string of only spaces or control characters returns -1.
        int maxRight = -1;
        short maxBottom = -1;
        if (s.length() == 0) {
            return 0;
        }
        int lineHeight = 0;
        boolean wordStart = true;
        boolean newLine = false;
        int fixedAdvance = 0;
        // Advance with bit 15 set and bit 31 clear is a fixed step: 32776 (0x8008) places glyphs 8
        // px apart. Otherwise the advance is added after each glyph's width and x offset, so -1
        // packs them one pixel tighter.
        if ((advance & 0x80008000) == 32768) {
            fixedAdvance = advance & -32769;
        }
        // The high half of styleOffset, such as a resource handle, is added to font, so glyphs can
        // come from any loaded resource.
        int glyphBase = font + ((styleOffset & -65536) >> 16);
        int lineStart = x;
        int len = s.length();
        int inverse = 0;
        int pos = 0;
        do {
            char ch = s.charAt(pos);
            switch (ch) {
                case '\b': {
                    // Backspace toggles a 128-sprite shift to a second glyph set for the
                    // characters that follow.
                    inverse ^= 128;
                    break;
                }
                case '\t': {
                    // Tab and newline both move down a line, applied at the next visible
                    // character.
                    newLine = true;
                    wordStart = true;
                    break;
                }
                case '\n': {
                    newLine = true;
                    wordStart = true;
                    break;
                }
                case '\r': {
                    // Carriage return sets the current x as the column that later new lines return
                    // to.
                    lineStart = x;
                    wordStart = true;
                    break;
                }
                default: {
                    // Glyph index is the character minus 32 from the glyph base, plus 128 while
                    // the backspace toggle is on.
                    int glyph = glyphBase + (ch - 32) + inverse;
                    // Line height is taken from the first glyph of each word, plus one pixel.
                    if (ch != ' ' && wordStart) {
                        lineHeight = spriteHeight[glyph];
                        ++lineHeight;
                        wordStart = false;
                    }
                    if (newLine) {
                        y += lineHeight;
                        x = lineStart;
                        newLine = false;
                    }
                    if (ch != ' ') {
                        if (graphics != null) {
                            drawSprite(graphics, x, y, glyph, 0, buf);
                        }
                        if (fixedAdvance != 0) {
                            x += fixedAdvance;
                        } else {
                            x += spriteWidth[glyph] + spriteOffsetX[glyph] + advance;
                        }
                        short bottom = (short)(spriteHeight[glyph] + y + spriteOffsetY[glyph]);
                        if (x > maxRight) {
                            maxRight = x;
                        }
                        if (bottom > maxBottom) {
                            maxBottom = bottom;
                        }
                        break;
                    }
                    // A space only moves x by 3 px, even with a fixed advance.
                    x += 3;
                    break;
                }
            }
            ++pos;
        } while (pos < len);
        // Packs both extents; the bottom is cut to 16 bits.
        return maxRight << 16 | maxBottom & 65535;
    }

    /**
     * Unpacks sprites start to start+count-1 into permanent pixel arrays using palette buf. It
     * then drops their packed rows and marks them 0 so later draws skip unpacking. The palette is
     * fixed at this point; a buf passed to drawSprite later has no effect on these sprites. Sprites
     * already cached are skipped, so calling this again is harmless.
     */
    private void cacheRange(int start, int count, short[] buf) {
        // Works from the last sprite of the range backwards, with a collection before each sprite.
        int idx = start + count;
        while (count != 0) {
            System.gc();
            --count;
            --idx;
            // Sprites that are already cached or have no packed data are skipped.
            if (spritePacking[idx] == 0 || spritePacked[idx] == null) continue;
            // The 32 extra pixels absorb the last packed word, which writes a whole group of 4 or
            // 8 pixels.
            short[] scratch = new short[spriteWidth[idx] * spriteHeight[idx] + 32];
            spriteCache[idx] = spritePixels(idx, buf, scratch);
            spritePacked[idx] = null;
            spritePacking[idx] = 0;
        }
    }

    private void drawSprite(Graphics graphics, int x, int y, int sprite, int transform, short[] buf) {
        int dx = x + spriteOffsetX[sprite];
        int dy = y + spriteOffsetY[sprite];
        // Culls against the 128x128 screen. The sprite offset is applied before the test.
        if (dx >= 128 || dy >= 128 || dx + spriteWidth[sprite] <= 0 || dy + spriteHeight[sprite] <= 0) {
            return;
        }
        // Cached sprites draw straight from spriteCache; packed ones are unpacked on every call
        // into a new buffer, using buf as the color table.
        short[] scratch = spritePacking[sprite] == 0 ? spriteCache[sprite] : new short[spriteWidth[sprite] * spriteHeight[sprite] + 32];
        short[] pixels = spritePixels(sprite, buf, scratch);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Draws with the transform given and the 4444 ARGB format of the DirectGraphics API, with
        // transparency on.
        directGraphics.drawPixels(pixels, true, 0, spriteWidth[sprite], dx, dy, spriteWidth[sprite], spriteHeight[sprite], transform, 4444);
    }

    private short[] spritePixels(int sprite, short[] src, short[] dst) {
        // Packing values other than 0, 2 and 4 give null.
        switch (spritePacking[sprite]) {
            case 0: {
                return spriteCache[sprite];
            }
            case 2: {
                unpack2(dst, spritePacked[sprite], src);
                return dst;
            }
            case 4: {
                unpack4(dst, spritePacked[sprite], src);
                return dst;
            }
        }
        return null;
    }

    private static void unpack4(short[] dst, short[] src, short[] palette) {
        int si = 0;
        int di = 0;
        int length;
        // Each short holds four 4-bit color indices, lowest nibble first: 0x3210 gives palette[0],
        // [1], [2], [3]. An empty source writes nothing.
        if ((length = src.length) != 0) {
            do {
                short packed = src[si++];
                dst[di++] = palette[packed & 0xF];
                dst[di++] = palette[packed >> 4 & 0xF];
                dst[di++] = palette[packed >> 8 & 0xF];
                dst[di++] = palette[packed >> 12 & 0xF];
            } while (--length != 0);
        }
    }

    private static void unpack2(short[] dst, short[] src, short[] palette) {
        int si = 0;
        int di = 0;
        int length;
        // Each short holds eight 2-bit color indices, lowest bits first: 0x00E4 gives palette[0],
        // [1], [2], [3] and then four of palette[0].
        if ((length = src.length) != 0) {
            do {
                short packed = src[si++];
                dst[di++] = palette[packed & 3];
                dst[di++] = palette[packed >> 2 & 3];
                dst[di++] = palette[packed >> 4 & 3];
                dst[di++] = palette[packed >> 6 & 3];
                dst[di++] = palette[packed >> 8 & 3];
                dst[di++] = palette[packed >> 10 & 3];
                dst[di++] = palette[packed >> 12 & 3];
                dst[di++] = palette[packed >> 14 & 3];
            } while (--length != 0);
        }
    }

    private void loadMenuTables() {
        // Screen definitions (table 18) and item action scripts (table 19).
        menuScript = instance.loadIntTable(18);
        scriptData = instance.loadIntTable(19);
    }

    private void initMenuState() {
        // Rebuilds everything the menu needs. It also reads the result code saveData[67] left by a
        // race, to choose the screen to open and to update progress.
        dirtyFlags = 0;
        menuActive = false;
        menuEntered = false;
        keySequence = 0;
        initSlots(0, 0);
        releaseTiles();
        // The font resource is the only registered file, so its sprites start at 0 and
        // fontHandle's sprite base is 0.
        fontHandle = addResource("/0");
        fontIndex = addPage("/4", 0);
        loadPages();
        buildTiles();
        // Sprites 0 to 6, the menu icons, are cached with palette row 2; sprites 7 to 245, the
        // glyphs, with row 1. Later palettes have no effect on them.
        cacheRange(0, 7, pageSlice(fontIndex, 2));
        cacheRange(7, 239, pageSlice(fontIndex, 1));
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemIds = new short[50];
        itemLabels = new String[50];
        menuItemsVisible = 0;
        menuItemCount = 0;
        menuStack = new int[19];
        // The first build creates savedSelection and forces the menu to open without a key.
        if (!initialized) {
            savedSelection = new int[13];
            needsReload = true;
            unlocked = false;
        }
        background = loadImage("/3");
        loadMenuTables();
        initialized = true;
        initSlots(0, 0);
        System.gc();
        boolean saveNeeded = false;
        int nextMenu = Integer.MIN_VALUE;
        stackPointer = 0;
        // These updates apply to series mode (saveData[64] == 0) only.
        if (saveData[64] == 0) {
            newHighScore = false;
            // Raises the unlocked count to the next series level when it is higher.
            if (saveData[3] < saveData[2]) {
                saveData[3] = saveData[2];
                saveNeeded = true;
            }
            // Result 4 (series finished with the player leading): the series restarts at level 0.
            // The player's total in tenths (bytes 6, 7) is compared with the stored best (bytes
            // 62, 63); a lower total is stored and opens screen 0x8000000A, otherwise 0x80000009
            // opens.
            if (saveData[67] == 4) {
                // Pushing the root first makes Back from the result screen return to the root.
                pushMenu(Integer.MIN_VALUE);
                saveData[2] = 0;
                if ((saveData[6] & 0xFF | (saveData[7] & 0xFF) << 8) < (saveData[62] & 0xFF | (saveData[63] & 0xFF) << 8)) {
                    saveData[62] = saveData[6];
                    saveData[63] = saveData[7];
                    newHighScore = true;
                    nextMenu = -2147483638;
                    saveNeeded = true;
                } else {
                    nextMenu = -2147483639;
                }
            }
            // Result 2 (race won): the next level is selected and a screen opens with code 15. 15
            // matches none of the result checks, so a later menu reload does not run this again.
            if (saveData[67] == 2) {
                saveData[65] = saveData[2];
                saveData[67] = 15;
                nextMenu = -2147483647;
            }
            // Result 3 (lost) or 5 (out of fuel) opens screen 0x8000000B above the root.
            if (saveData[67] == 3 || saveData[67] == 5) {
                pushMenu(Integer.MIN_VALUE);
                nextMenu = -2147483637;
            }
        }
        // Result 1 (quit from pause) or 5 reopens the menu without waiting for a key.
        if (saveData[67] == 1 || saveData[67] == 5) {
            needsReload = true;
        }
        if (nextMenu == Integer.MIN_VALUE) {
            // Mode 0 resets the stack for the root; mode -1 keeps the entry pushed above.
            enterMenuScreen(Integer.MIN_VALUE, 0);
        } else {
            enterMenuScreen(nextMenu, -1);
        }
        if (saveNeeded) {
            // Only the first 64 bytes are persisted.
            saveRecord("S", saveData, 64);
        }
        System.gc();
    }

    private void leaveMenu() {
        menuActive = false;
        background = null;
        silence();
        // When the game is quitting, the menu arrays are left as they are.
        if (instance.stopRequested) {
            return;
        }
        clearItems();
        itemIds = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemLabels = null;
        menuStack = null;
        menuScript = null;
        scriptData = null;
        initSlots(0, 0);
        releaseTiles();
        System.gc();
    }

    /**
     * Returns 0 to stay, 1 to quit the game and 3 to start a race. keysPressed is the one-frame
     * press edge set by pollKeys.
     */
    private byte menuTick() {
        // Nothing happens until the current wait ends.
        if (!instance.timerExpired) {
            return 0;
        }
        menuActive = true;
        if (!menuEntered) {
            // Before entry, a soft key or fire press (0x03000010), or a pending reload, opens the
            // menu and swallows that key.
            if (needsReload || (instance.keysPressed & 50331664) != 0) {
                menuEntered = true;
                needsReload = false;
                instance.keysHeld = 0;
                instance.keysPressed = 0;
                if (menuType != 2 && menuType != 10 && menuType != 11 && menuType != 13) {
                    instance.requestSound(1);
                }
            }
            return 0;
        }
        // key sequence that unlocks every track
        if (instance.keysPressed != 0 && keySequence < keyMasks.length && !unlocked) {
            // A wrong key restarts the sequence from its first step.
            if ((instance.keysPressed & keyMasks[keySequence]) != 0) {
                ++keySequence;
                if (keySequence > keyMasks.length - 1) {
                    unlocked = true;
                    dirtyFlags |= 65535;
                }
            } else {
                keySequence = 0;
            }
        }
        // Credits (type 6) close with the left soft key (bit 24).
        if (menuType == 6 && (instance.keysPressed & 16777216) != 0) {
            enterMenuScreen(0, 2);
            return 0;
        }
        // Type 5 closes with any direction, fire or soft key.
        if (menuType == 5 && (instance.keysPressed & 50331679) != 0) {
            enterMenuScreen(0, 2);
            return 0;
        }
        if (menuType == 1 || menuType == 3) {
            // Down or right (bits 2, 8) scroll the text up while more than four rows remain below;
            // up or left (bits 1, 4) scroll back to 0.
            if ((instance.keysPressed & 10) != 0 && scrollOffset > -(menuItemsVisible - 4)) {
                --scrollOffset;
                dirtyFlags |= 65535;
            }
            if ((instance.keysPressed & 5) != 0 && scrollOffset < 0) {
                ++scrollOffset;
                dirtyFlags |= 65535;
            }
            // Fire or the left soft key (0x01000010) goes back.
            if ((instance.keysPressed & 16777232) != 0) {
                enterMenuScreen(0, 2);
                return 0;
            }
        }
        if (menuType == 0) {
            // Down or right moves the highlight down, wrapping from the last item to the first; up
            // or left moves it up, wrapping to the last.
            if ((instance.keysPressed & 10) != 0) {
                setFlag((byte)0, menuSelection);
                ++menuSelection;
                if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                }
                setFlag((byte)1, menuSelection);
            }
            if ((instance.keysPressed & 5) != 0) {
                setFlag((byte)0, menuSelection);
                --menuSelection;
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                }
                setFlag((byte)1, menuSelection);
            }
            // Fire or the left soft key runs the selected item's script; saveData[68] is cleared
            // first so the script can set it.
            if ((instance.keysPressed & 16777232) != 0) {
                instance.saveData[68] = 0;
                byte result = runScript(itemIds[menuSelection], scriptData);
                // When the script set saveData[68] to 1 and the word at menuStack[stackPointer] is
                // 0x80000002, the default best times are written and saved.
                if (instance.saveData[68] == 1 && menuStack[stackPointer] == -2147483646) {
                    instance.writeTimes();
                    saveRecord("S", instance.saveData, 64);
                }
                // Script result 1 opens menuScroll above the current screen, then drops
                // pendingSkip further stack entries, never below 0.
                if (result == 1) {
                    enterMenuScreen(menuScroll, 1);
                    if (pendingSkip != 0) {
                        stackPointer -= pendingSkip;
                        if (stackPointer < 0) {
                            stackPointer = 0;
                        }
                        pendingSkip = 0;
                    }
                    return 0;
                }
            }
        }
        if (menuType == 4) {
            // Right and left cycle the level cursor saveData[66] through 0 to 5.
            if ((instance.keysPressed & 8) != 0) {
                instance.saveData[66] = (byte)(instance.saveData[66] + 1);
                if (instance.saveData[66] >= 6) {
                    instance.saveData[66] = 0;
                }
                setFlag((byte)1, menuSelection);
            }
            if ((instance.keysPressed & 4) != 0) {
                instance.saveData[66] = (byte)(instance.saveData[66] - 1);
                if (instance.saveData[66] < 0) {
                    instance.saveData[66] = 5;
                }
                setFlag((byte)1, menuSelection);
            }
            // A level is accepted only when below the unlocked count saveData[3], or when
            // unlocked. It is copied to saveData[65] and screen 0x80000001 opens with a fresh
            // stack.
            if ((instance.keysPressed & 16777232) != 0 && (instance.saveData[66] < instance.saveData[3] || unlocked)) {
                instance.saveData[65] = instance.saveData[66];
                enterMenuScreen(-2147483647, 0);
                return 0;
            }
        }
        if (menuType == 2) {
            // Starting a series at level 0 clears all driver totals first.
            if (instance.saveData[64] == 0 && instance.saveData[2] == 0) {
                for (int i = 0; i < 32; ++i) {
                    instance.saveData[4 + i] = 0;
                }
            }
            // The race countdown begins after this 3 second wait; returning 3 makes the loop start
            // the race.
            instance.setDeadline(3000);
            return 3;
        }
        // The right soft key (bit 25) quits at the root and goes back elsewhere, except on types
        // 2, 10 and 12.
        if (menuType != 2 && menuType != 10 && menuType != 12 && (instance.keysPressed & 0x2000000) != 0) {
            if (stackPointer == 0) {
                return 1;
            }
            enterMenuScreen(0, 2);
        }
        return 0;
    }

    private void pushMenu(int id) {
        // No bound check: the stack holds 19 entries.
        menuStack[stackPointer++] = id;
    }

    private void enterMenuScreen(int menuId, int mode) {
        // Rebuilds the screen's items from menuScript; mode 0 clears the stack, 1 pushes the
        // current screen, 2 pops and ignores menuId.
        clearItems();
        menuItemsVisible = 0;
        switch (mode) {
            case 0: {
                stackPointer = 0;
                break;
            }
            case 1: {
                // The current selection is stored so a header nibble of 15 can restore it when the
                // screen comes back.
                savedSelection[menuCursor] = menuSelection;
                menuStack[stackPointer++] = menuCursor | Integer.MIN_VALUE;
                break;
            }
            case 2: {
                savedSelection[menuCursor] = menuSelection;
                menuId = menuStack[--stackPointer];
            }
        }
        int entry;
        int idx = 0;
        // Linear search for the id word; the header follows it.
        while (idx < menuScript.length && menuScript[idx++] != menuId) {
        }
        int header = menuScript[idx++];
        menuType = header & 0xF;
        currentMenuId = menuId;
        // Type 7 ends here with no items and the previous menuCursor.
        if (menuType == 7) {
            return;
        }
        // Item words follow the header until -1; the low 16 bits are the item's script id.
        while ((entry = menuScript[idx++]) != -1) {
            itemIds[menuItemCount] = (short)(entry & 0xFFFF);
            addItem(menuItemCount, entry);
            ++menuItemCount;
        }
        menuCursor = menuId & Integer.MAX_VALUE;
        // Clears every highlight before the selection is set.
        setFlag((byte)0, -1);
        if (menuType == 0 || menuType == 5) {
            // Centers rows 15 px apart in the band starting near 37. For 3 items (73 - 45) / 2 +
            // 34 = 48 gives rows at 48, 63 and 78.
            scrollOffset = (73 - 15 * menuItemCount) / 2 + 37 - 3;
            for (int i4 = 0; i4 < menuItemCount; ++i4) {
                itemY[i4] = (short)(i4 * 15);
            }
            if (menuType == 0) {
                int sel;
                // Header bits 4 to 7 give the initial selection: 15 restores the saved one, 14
                // reads saveData at the index in bits 8 to 11, other values are the item itself.
                if ((sel = (header & 0xF0) >> 4) == 15) {
                    menuSelection = savedSelection[menuCursor];
                } else if (sel == 14) {
                    menuSelection = instance.saveData[(header & 0xF00) >> 8];
                } else {
                    menuSelection = (header & 0xF0) >> 4;
                }
                setFlag((byte)1, menuSelection);
            }
        }
        if (menuType == 2) {
            scrollOffset = (73 - 15 * menuItemCount) / 2 + 37 - 3;
            for (int i4 = 0; i4 < menuItemCount - 1; ++i4) {
                itemY[i4] = (short)(i4 * 15);
            }
            // On type 2 the last item sits at y 112 after the offset, flush right.
            itemY[menuItemCount - 1] = (short)(112 - scrollOffset);
            itemX[menuItemCount - 1] = (short)(128 - instance.measure(itemLabels[menuItemCount - 1], 0, 0, 7));
        }
        if (menuType == 1 || menuType == 3) {
            scrollOffset = 0;
        }
        // A new screen redraws everything.
        dirtyFlags |= 65535;
    }

    private void clearItems() {
        while (menuItemCount > 0) {
            // Leaves menuItemCount at 0; positions and ids are overwritten by the next build.
            --menuItemCount;
            itemFlags[menuItemCount] = 0;
            itemLabels[menuItemCount] = null;
        }
    }

    private void addItem(int index, int code) {
        // Label text index is in bits 16 to 22; the saveData index for option labels is in bits 23
        // to 28.
        int labelIdx = (code & 0x7F0000) >> 16;
        int flagIdx = (code & 0x1F800000) >> 23;
        if (menuType == 1 || menuType == 6) {
            // word-wrap the text into several lines
            int wrapX = menuItemCount;
            // Words are joined into a line until the next word would make it 126 px or wider. The
            // line is then stored as its own item 16 px below the previous one, and the word is
            // retried on a fresh line.
            String fullText = instance.text(labelIdx);
            int wordDone = 0;
            int lineDone = 0;
            int overflow = 0;
            int atEnd = 0;
            String line = "";
            String candidate = "";
            short lineY = (short)(wrapX * 16 + 57);
            int pos = 0;
            while (atEnd == 0) {
                char ch;
                switch (ch = fullText.charAt(pos)) {
                    case '\t': {
                        wordDone = 1;
                        break;
                    }
                    case '\n': {
                        lineDone = 1;
                        wordDone = 1;
                        break;
                    }
                    case ' ': {
                        wordDone = 1;
                        break;
                    }
                    // A middle dot in the text becomes '#'.
                    case '\u00b7': {
                        line += '#';
                        break;
                    }
                    default: {
                        line += ch;
                    }
                }
                // The last character ends both the word and the line.
                if (pos == fullText.length() - 1) {
                    lineDone = 1;
                    wordDone = 1;
                    atEnd = 1;
                }
                while (wordDone != 0 || lineDone != 0 || overflow != 0) {
                    if (wordDone != 0) {
                        String prevCandidate = candidate;
                        if (candidate.length() == 0) {
                            candidate = line;
                        } else {
                            candidate += " " + line;
                        }
                        // Measured with advance -1, the spacing these screens use when drawing.
                        if (instance.measure(candidate, -1, 0, 7) < 126) {
                            line = "";
                            wordDone = 0;
                            if (atEnd != 0) {
                                lineDone = 1;
                            }
                        } else {
                            candidate = prevCandidate;
                            overflow = 1;
                        }
                    }
                    if (lineDone != 0 || overflow != 0) {
                        itemLabels[wrapX] = candidate;
                        itemX[wrapX] = 0;
                        itemY[wrapX] = lineY;
                        lineY += 16;
                        candidate = "";
                        ++wrapX;
                        ++menuItemsVisible;
                        if (overflow != 0) {
                            overflow = 0;
                            continue;
                        }
                        lineDone = 0;
                        continue;
                    }
                    break;
                }
                ++pos;
            }
            // The caller adds one after this returns, so menuItemCount ends equal to the number of
            // lines.
            menuItemCount = wrapX - 1;
            return;
        }
        // The top three bits choose the label form.
        switch (code & -536870912) {
            case Integer.MIN_VALUE: {
                // 100: option label, the text entry offset by saveData[64 + index].
                itemLabels[index] = instance.text(labelIdx + instance.saveData[flagIdx + 64]);
                break;
            }
            case 536870912: {
                // 001: label followed by saveData[64 + index] + 1 as a number.
                itemLabels[index] = instance.text(labelIdx) + " " + Integer.toString(instance.saveData[flagIdx + 64] + 1);
                break;
            }
            case 1073741824: {
                // 010: label followed by text entry 37 + saveData[index].
                itemLabels[index] = instance.text(labelIdx) + " " + instance.text(37 + instance.saveData[flagIdx]);
                break;
            }
            default: {
                itemLabels[index] = instance.text(labelIdx);
            }
        }
        if (menuType == 3) {
            itemY[index] = (short)(index * 16 + 57);
            ++menuItemsVisible;
        }
        // Centers the label: (128 - width) >> 1.
        itemX[index] = (short)(128 - instance.measure(itemLabels[index], 0, 0, 7) >> 1);
    }

    // Runs the menu action script attached to an item; the high nibble of each word is the opcode.
    private byte runScript(int scriptId, int[] script) {
        int i;
        // result is the depth of a condition stack; cond decides whether actions run.
        int result = 0;
        boolean[] stackBits = new boolean[10];
        for (i = 0; i < 10; ++i) {
            stackBits[i] = true;
        }
        boolean cond = true;
        int exitCode = 0;
        for (i = 0; i < script.length; ++i) {
            // Runs the first script starting with scriptId, including the id word itself, up to
            // -1.
            if (script[i] != scriptId) continue;
            while (script[i] != -1) {
                // A word holds the opcode in the top nibble, a saveData index in bits 8 to 15 and
                // a value in the low byte. For example 0x80000001 stores 1 in saveData[0] and
                // saves.
                int opArg = script[i] & 0xFFFFFFF;
                int opSlot = (script[i] & 0xFF00) >> 8;
                byte opVal = (byte)(script[i] & 0xFF);
                int opKind;
                switch (opKind = script[i] & 0xF0000000) {
                    // Opcode 1 opens a condition: it pushes cond and, if cond was true, tests
                    // saveData[index] == value.
                    case 0x10000000: {
                        stackBits[result++] = cond;
                        if (!cond) break;
                        cond = instance.saveData[opSlot] == opVal;
                        break;
                    }
                    // Opcode 2 inverts the condition only when the enclosing one was true.
                    case 0x20000000: {
                        if (!stackBits[result - 1]) break;
                        cond = !cond;
                        break;
                    }
                    // Opcode 3 closes the condition and restores the enclosing value.
                    case 0x30000000: {
                        --result;
                        cond = stackBits[result];
                        break;
                    }
                }
                // Actions only run while the condition holds.
                if (cond) {
                    switch (opKind) {
                        case 0x90000000: {
                            exitCode = 5;
                            break;
                        }
                        case 0xA0000000: {
                            // Opcode 0xA relabels the selected item, passing the argument shifted
                            // into the label field of an item word.
                            addItem(menuSelection, opArg << 16);
                            dirtyFlags |= 65535;
                            break;
                        }
                        case 0xB0000000: {
                            pendingSkip = opArg;
                            break;
                        }
                        case 0xC0000000: {
                            instance.requestSound(1);
                            break;
                        }
                        case 0xD0000000: {
                            silence();
                            break;
                        }
                        case 0xE0000000: {
                            instance.requestVibra(333);
                            break;
                        }
                        case 0xF0000000: {
                            enterMenuScreen(0, 2);
                            break;
                        }
                        // Opcode 8 stores a byte and saves the first 64 bytes at once.
                        case 0x80000000: {
                            instance.saveData[opSlot] = opVal;
                            saveRecord("S", instance.saveData, 64);
                            break;
                        }
                        // Opcode 4 returns the exit code right away.
                        case 0x40000000: {
                            return (byte)exitCode;
                        }
                        case 0x50000000: {
                            instance.saveData[opSlot] = instance.saveData[opVal];
                            break;
                        }
                        // Opcode 7 asks menuTick to open the screen with id index | 0x80000000.
                        case 0x70000000: {
                            int id = opSlot | Integer.MIN_VALUE;
                            exitCode = 1;
                            menuScroll = id;
                        }
                    }
                }
                ++i;
            }
            return (byte)exitCode;
        }
        // 6 means no script with that id exists.
        return 6;
    }

    private void setFlag(byte flag, int index) {
        // Index -1 applies the flag to every item.
        if (index == -1) {
            int p = menuItemCount;
            while (p > 0) {
                --p;
                applyFlag(p, flag);
            }
            return;
        }
        applyFlag(index, flag);
    }

    private void applyFlag(int index, int on) {
        // Flag 0 clears highlight bit 0x80 and flag 1 sets it; each change marks the whole menu
        // dirty.
        if (on == 0) {
            itemFlags[index] = (short)(itemFlags[index] & -129);
            dirtyFlags |= 65535;
            return;
        }
        if (on == 1) {
            itemFlags[index] = (short)(itemFlags[index] | 128);
            dirtyFlags |= 65535;
            return;
        }
    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(16777215);
        int menuCounter = 0;
        for (int i = 0; i < menuItemCount; ++i) {
            // Text screens draw only rows whose scrolled y is in 56 to 119, four 16 px rows, drawn
            // 16 px higher.
            if ((menuType == 1 || menuType == 3) && itemY[i] + scrollOffset * 16 < 120 && itemY[i] + scrollOffset * 16 >= 56) {
                String label = itemLabels[i];
                short labelX = itemX[i];
                if (menuType == 3) {
                    // The first six rows of a type 3 screen get their number appended; later rows
                    // show text entry 26.
                    if (i < 6) {
                        label += Integer.toString(i + 1);
                    } else {
                        label = instance.text(26);
                    }
                    labelX = 6;
                    // Best time from bytes 2 and 3 of the level's saveData entry, the tenths half.
                    RacingCanvas.drawTime(graphics, instance.saveData[36 + i * 4 + 2] & 0xFF | (instance.saveData[36 + i * 4 + 3] & 0xFF) << 8, 66, itemY[i] + scrollOffset * 16 - 16);
                }
                instance.drawText(graphics, label, labelX, itemY[i] + scrollOffset * 16 - 16, -1, 0, 7, instance.pageSlice(instance.fontIndex, 1));
            }
            // Remaining drawing is for types 0, 2 and 5.
            if (menuType != 0 && menuType != 2 && menuType != 5) continue;
            // The last row of a type 5 screen shows the new series best instead of a label.
            if (newHighScore && menuType == 5 && i == menuItemCount - 1) {
                RacingCanvas.drawTime(graphics, instance.saveData[62] & 0xFF | (instance.saveData[63] & 0xFF) << 8, 34, itemY[i] + scrollOffset - 15 + 16);
                continue;
            }
            String label = itemLabels[i];
            short labelX = itemX[i];
            // The highlighted item gets a slanted bar drawn twice, darker and 1 px larger first
            // for an edge.
            if ((itemFlags[i] & 0x80) != 0) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(8416000);
                RacingCanvas.drawSlant(graphics, 2, scrollOffset + itemY[i] - 1, 124, 18, 2);
                graphics.setColor(10103829);
                RacingCanvas.drawSlant(graphics, 2, scrollOffset + itemY[i] - 1, 123, 17, 2);
            }
            instance.drawText(graphics, label, labelX, itemY[i] + scrollOffset, 0, 0, 7, instance.pageSlice(instance.fontIndex, 1));
        }
        if (menuType == 4) {
            String s = Integer.toString(instance.saveData[66] + 1);
            graphics.setColor(10103829);
            // A locked level shows text 49 instead of its time.
            if (instance.saveData[66] >= instance.saveData[3] && !unlocked) {
                RacingCanvas.drawCentered(graphics, instance.text(49), 92);
            } else {
                RacingCanvas.drawTime(graphics, instance.saveData[36 + instance.saveData[66] * 4 + 2] & 0xFF | (instance.saveData[36 + instance.saveData[66] * 4 + 3] & 0xFF) << 8, 34, 92);
            }
            graphics.setClip(0, 0, 128, 128);
            // The level number, in fixed 8 px glyphs, sits in a 22 px box.
            graphics.fillRect(53, 65, 22, 22);
            instance.drawText(graphics, s, 56, 68, 32776, 0, 7, instance.pageSlice(instance.fontIndex, 1));
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(8416000);
            graphics.drawRect(53, 65, 21, 21);
        }
        // Type 6 draws four fixed lines centered at y 24, 48, 72 and 96.
        if (menuType == 6) {
            RacingCanvas.drawCentered(graphics, "Designed and", 24);
            RacingCanvas.drawCentered(graphics, "developed by", 48);
            RacingCanvas.drawCentered(graphics, "BRIGHTFIELD", 72);
            RacingCanvas.drawCentered(graphics, "www.brightfield.example", 96);
        }
    }

    private static void drawCentered(Graphics graphics, String text, int y) {
        // (128 - width) >> 1 centers the text on the 128 px screen.
        instance.drawText(graphics, text, 128 - instance.measure(text, 0, 0, 7) >> 1, y, 0, 0, 7, instance.pageSlice(instance.fontIndex, 1));
    }

    // Time is in tenths of a second.
    private static void drawTime(Graphics graphics, int millis, int x, int y) {
        // For 754 tenths: 754 / 600 = 1 minute, 754 / 10 % 60 = 15 seconds, 754 % 10 = 4, shown as
        // "01  15  4".
        int minutes = millis / 600;
        int seconds = millis / 10 % 60;
        int tenths = millis % 10;
        String minStr = (minutes < 10 ? "0" : "") + Integer.toString(minutes);
        String secStr = (seconds < 10 ? "0" : "") + Integer.toString(seconds);
        String tenthStr = Integer.toString(tenths);
        // Each space adds 3 px, so the groups start at x, x + 22 and x + 44; the separators are
        // drawn as separate strings at x + 22 and x + 44.
        instance.drawText(graphics, minStr + "  " + secStr + "  " + tenthStr, x, y, 32776, 0, 7, instance.pageSlice(instance.fontIndex, 1));
        instance.drawText(graphics, "'", x + 16 + 6, y, 32776, 0, 7, instance.pageSlice(instance.fontIndex, 1));
        instance.drawText(graphics, ",", x + 32 + 12, y, 32776, 0, 7, instance.pageSlice(instance.fontIndex, 1));
    }

    private void paintMenuLayer(Graphics graphics) {
        if (!menuActive) {
            return;
        }
        if (menuEntered) {
            // A full repaint marks every part dirty.
            if (instance.fullRepaint) {
                dirtyFlags = 65535;
            }
            // At the root, and on types 11, 12, 13 or screen 0x80000010, the right soft-key icon
            // uses sprite 4 instead of 3.
            boolean atRoot = stackPointer == 0 || menuType == 12 || menuType == 11 || menuType == 13 || currentMenuId == -2147483632;
            graphics.setClip(0, 0, 128, 128);
            // Each part is drawn only when its bit is set, and the bit is cleared as it is drawn.
            if ((dirtyFlags & 1) == 1) {
                dirtyFlags &= -2;
                graphics.drawImage(background, 0, 0, 0);
            }
            if ((dirtyFlags & 4) == 4) {
                dirtyFlags &= -5;
                paintMenu(graphics);
            }
            if ((dirtyFlags & 2) == 2) {
                dirtyFlags &= -3;
                if (menuType == 1 || menuType == 3) {
                    // Scroll arrows appear only when the text can move that way.
                    if (scrollOffset < 0) {
                        instance.drawSprite(graphics, 50, 115, ((instance.fontHandle & -65536) >> 16) + 1, 0, instance.pageSlice(instance.fontIndex, 2));
                    }
                    if (scrollOffset > -(menuItemsVisible - 4)) {
                        instance.drawSprite(graphics, 65, 115, ((instance.fontHandle & -65536) >> 16) + 0, 0, instance.pageSlice(instance.fontIndex, 2));
                    }
                }
                if (menuType == 4) {
                    RacingCanvas.drawCentered(graphics, itemLabels[0], 34);
                    RacingCanvas.drawCentered(graphics, itemLabels[1], 47);
                    instance.drawSprite(graphics, 32, 70, ((instance.fontHandle & -65536) >> 16) + 5, 0, instance.pageSlice(instance.fontIndex, 2));
                    instance.drawSprite(graphics, 83, 70, ((instance.fontHandle & -65536) >> 16) + 6, 0, instance.pageSlice(instance.fontIndex, 2));
                }
                if (menuType != 2 && menuType != 10 && menuType != 6) {
                    instance.drawSprite(graphics, 0, 112, ((instance.fontHandle & -65536) >> 16) + 2, 0, instance.pageSlice(instance.fontIndex, 2));
                    int rowIdx = 3;
                    if (atRoot) {
                        rowIdx = 4;
                    }
                    instance.drawSprite(graphics, 103, 112, ((instance.fontHandle & -65536) >> 16) + rowIdx, 0, instance.pageSlice(instance.fontIndex, 2));
                }
            }
        }
        // While waiting for the first key, both soft-key corners show icon 2.
        if (!(menuEntered || !menuActive || needsReload)) {
            instance.drawSprite(graphics, 0, 112, ((instance.fontHandle & -65536) >> 16) + 2, 0, instance.pageSlice(instance.fontIndex, 2));
            instance.drawSprite(graphics, 103, 112, ((instance.fontHandle & -65536) >> 16) + 2, 0, instance.pageSlice(instance.fontIndex, 2));
        }
    }

    private static void drawSlant(Graphics graphics, int x, int y, int w, int h, int steps) {
        // Draws steps bands, each 2 px shorter and 2 px wider, one pixel lower and one pixel
        // further left. For x 2, w 124, h 18, steps 2 this gives (3, y, 122, 18) and (2, y+1, 124,
        // 16), so the ends look slanted.
        --x;
        w += 2;
        int left = x + steps;
        int span = w - (steps << 1);
        for (int s = 0; s < steps; ++s) {
            graphics.fillRect(left, y, span, h);
            h -= 2;
            span += 2;
            --left;
            ++y;
        }
    }

    private void startRace() {
        // Sets up a race for saveData[65] and pre-generates road in racing state 1 before
        // switching to the countdown state 0.
        raceStarted = false;
        raceDone = false;
        gameState = 1;
        levelIndex = instance.saveData[65];
        titleDrawn = false;
        finished = false;
        loadSineTable();
        sineRamp = loadIntTable(11);
        initSlots(0, 0);
        releaseTiles();
        // loadTrack needs these slot arrays and cleared tile counters.
        slotHandles = new int[2];
        slotPages = new int[2];
        idleTicks = 0;
        frameTicks = 0;
        stabilityBoost = 0;
        damage = 0;
        fuel = 65536;
        dustTimer = 0;
        loadTrack(levelIndex);
        rankings = new int[16];
        totals = new int[8];
        // Driver totals are read little-endian from saveData 4 to 35.
        for (int i = 0; i < 8; i++) {
            totals[i] = (saveData[4 + i * 4 + 0] & 0xff) + ((saveData[4 + i * 4 + 1] & 0xff) << 8)
                    + ((saveData[4 + i * 4 + 2] & 0xff) << 16) + ((saveData[4 + i * 4 + 3] & 0xff) << 24);
        }
        bestTime = (saveData[36 + levelIndex * 4 + 0] & 0xff) + ((saveData[36 + levelIndex * 4 + 1] & 0xff) << 8)
                + ((saveData[36 + levelIndex * 4 + 2] & 0xff) << 16) + ((saveData[36 + levelIndex * 4 + 3] & 0xff) << 24);
        // Mode 1 shows the stored best; series mode shows the rivals' reference time. Both are
        // split into minutes, tens of seconds, seconds and tenths.
        if (instance.saveData[64] == 1) {
            timeDigits = new int[5];
            timeDigits[4] = bestTime / 600 >> 16;
            int seconds = (bestTime / 10 >> 16) % 60;
            timeDigits[3] = seconds / 10;
            timeDigits[2] = seconds % 10;
            timeDigits[1] = (bestTime >> 16) % 10;
        } else {
            timeDigits = new int[5];
            timeDigits[4] = lapTimes[levelIndex] / 600 >> 16;
            int seconds = (lapTimes[levelIndex] / 10 >> 16) % 60;
            timeDigits[3] = seconds / 10;
            timeDigits[2] = seconds % 10;
            timeDigits[1] = (lapTimes[levelIndex] >> 16) % 10;
        }
        hudImage = loadImage("/6");
        speedometerImage = loadImage("/7");
        hudHeight = hudImage.getHeight();
        // Width rounded down to even so half the extra width is a whole number.
        hudWidth = hudImage.getWidth() & ~1;
        steerAngle = 0;
        boostLevel = 0;
        boostPeak = 0;
        drift = 0;
        speed = 0;
        engineLoad = 0;
        throttle = 0;
        gear = 0;
        shiftTimer = 0;
        shiftCooldown = 0;
        yawRate = 0;
        needleAngle = 0;
        spinRate = 0;
        offRoad = false;
        offRoadTicks = 0;
        lastEventA = -1;
        lastEventB = -1;
        lastTrackId = -1;
        eventSprite = -1;
        flashSprite = -1;
        eventTicks = 0;
        flashTicks = 0;
        eventSide = 0;
        hitSprite = -1;
        speedBar = -1;
        // Events in the main list: the row length minus the three-word lead of the first event.
        speedSteps = eventTable[0].length - 3;
        speedScale = 65536 / speedSteps;
        lapDigits = new int[5];
        hudCache = new int[16];
        hudDirty = true;
        for (int i = 0; i < hudCache.length; i++) {
            hudCache[i] = -1;
        }
        // 124 rows per ring, of which indices 0 to 122 are used.
        trackSegments = new int[124][3];
        trackCurves = new int[124][3];
        // One entry per road row 0 to 34.
        carLeftX = new int[35][2];
        carRightX = new int[35][2];
        // The road area ends 9 px below the top edge of hudImage.
        screenBottom = 128 - hudHeight + 4 + 5;
        horizonScale = 512;
        laneOffsets = loadIntTable(9);
        slopeTable = loadIntTable(10);
        eventOffset = 0;
        eventState = 0;
        eventReady = false;
        eventDirty = false;
        curveDirty = false;
        airborne = false;
        lastSegment = -1;
        bumpTimer = 0;
        jumpSpeed = 0;
        jumpFrame = 0;
        roadWidth = 0;
        segmentLeft = 0;
        pendingDist = -1;
        headingMode = 0;
        heading = 0;
        splitOffset = 0;
        splitHeading = 0;
        blendPos = 0;
        blendFrom = 0;
        blendTo = 0;
        blendStep = 0;
        segmentFlag = 0;
        curveAccum = 0L;
        steerDelta = 0;
        steerBias = 0;
        // With segmentStep 123 and segmentPending set, the first update fills the ring ahead of
        // the car.
        segmentPending = true;
        inCurveEvent = false;
        turnDir = 0;
        eventIndex = 0;
        carY = 0;
        lateralPos = 0;
        verticalPos = 0;
        distance = 0;
        prevLateral = 0;
        prevDistance = 0;
        trackPos = 0;
        lateralSpeed = 0;
        curveOffset = 0;
        steerSpeed = 0;
        skyOffset = 0;
        hillOffset = 0;
        camOffset = 0;
        turnRate = 256;
        roadFrameBase = new int[2];
        for (int i = 0; i < 2; i++) {
            roadFrameBase[i] = i * 27;
        }
        sway = 197;
        segmentStep = 123;
        segmentPos = trackPos;
        laneDirty = false;
        roadSegments = new int[492];
        carFrames = loadByteTable(8);
        // Both sides start with the empty pattern until the first event sets real ones.
        leftLane = laneTable[0];
        leftLaneIndex = 0;
        leftLaneTimer = 0;
        leftLaneCount = leftLane[2];
        rightLane = laneTable[0];
        rightLaneIndex = 0;
        rightLaneTimer = 0;
        rightLaneCount = rightLane[2];
        // 65536 never matches a segment count, so no single object is pending.
        leftEventDist = 65536;
        rightEventDist = 65536;
        paused = false;
        raceOver = false;
        // Runs one frame in state 1 to generate the first road; the countdown state is set after
        // it.
        updateRace();
        gameState = 0;
        countdownIndex = -1;
        labelStart = text(24);
        labelRace = text(25);
        labelTitle = text(8);
        // Pause texts are drawn with the medium system font, so their widths come from it.
        labelStartWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(labelStart);
        labelRaceWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(labelRace);
        labelTitleWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(labelTitle);
        initSlots(0, 2000);
        System.gc();
    }

    private void endRace() {
        raceStarted = false;
        // The next menuTick waits out these 2 seconds.
        setDeadline(2000);
        silence();
        freeSineTable();
        initSlots(0, 0);
        releaseTiles();
        slotHandles = null;
        slotPages = null;
        resultImage = null;
        hudImage = null;
        speedometerImage = null;
        lapDigits = null;
        hudCache = null;
        roadSegments = null;
        carFrames = null;
        carSprite = null;
        horizonImage = null;
        trackSegments = null;
        trackCurves = null;
        laneOffsets = null;
        slopeTable = null;
        roadFrameBase = null;
        labelTitle = null;
        labelRace = null;
        labelStart = null;
        System.gc();
    }

    // One frame of race logic; returns 2 when the race screen should be left.
    private byte updateRace() {
        // Collects garbage and samples memory every frame before any state work.
        System.gc();
        totalMem = Runtime.getRuntime().totalMemory();
        freeMem = Runtime.getRuntime().freeMemory();
        if (gameState == 0) {
            // The countdown state waits for the 3 second timer from menuTick, then spends one
            // frame marking the race started and dropping keys held over from the menu.
            if (!timerExpired) {
                return 0;
            }
            if (!raceStarted) {
                raceStarted = true;
                keysHeld = 0;
                keysPressed = 0;
                return 0;
            }
        }
        if (raceOver) {
            return 2;
        }
        // Last frame's values, used for distance travelled and wall contact.
        prevLateral = lateralPos;
        prevDistance = distance;
        switch (gameState) {
            case 0:
            case 1:
            case 2:
            case 4:
                // With unlocked set, key bit 1 skips to the run-out state 4.
                if (unlocked && (keysPressed & 1) != 0) {
                    gameState = 4;
                }
                if (!paused) {
                    // Either soft key pauses; the paused branch below handles the pause box on
                    // later frames.
                    if ((keysPressed & 0x3000000) != 0) {
                        pauseGame();
                        break;
                    }
                    if (gameState != 0) {
                        // Running dry on the ground moves to state 2 with a 4 second timer; a fuel
                        // pickup in that time returns to state 1.
                        if (fuel <= 0 && !airborne && gameState == 1) {
                            gameState = 2;
                            setDeadline(4000);
                        }
                        int steerSkid = 0;
                        // Builds this frame's control bits: bit 4 steers one way, bit 8 the other,
                        // bits 2 or 16 brake. With neither brake bit the car accelerates.
                        int input = keysHeld;
                        // Holding both diagonal keys cancels both.
                        if ((input & 0x60) == 96) {
                            input &= ~0x60;
                        }
                        // Bit 32 adds brake bits 2 and 16 and steering bit 4; bit 64 adds the
                        // brakes and steering bit 8.
                        if ((input & 0x20) != 0) {
                            input |= 0x16;
                        }
                        if ((input & 0x40) != 0) {
                            input |= 0x1a;
                        }
                        // States 2 and 4 force braking. State 4 also takes over steering, turning
                        // back when the car is more than 6272 (about 24 px) off center.
                        if (gameState == 2 || gameState == 4) {
                            if (gameState != 2) {
                                input &= ~0xc;
                                if (lateralPos < -6272) {
                                    input |= 8;
                                }
                                if (lateralPos > 6272) {
                                    input |= 4;
                                }
                            }
                            input |= 0x12;
                            // Once nearly stopped, or when the timer ends, state 4 records the
                            // finish and goes to state 5, and state 2 goes to state 3.
                            if (speed <= 10 || timerExpired) {
                                if (gameState == 4) {
                                    gameState = 5;
                                    titleDrawn = false;
                                    // Clock into tenths: 1:23.4 gives 1 * 600 + (2 * 10 + 3) * 10
                                    // + 4 = 834, then shifted into the lapTimes fixed point.
                                    finishTime = lapDigits[4] * 600 + (lapDigits[3] * 10 + lapDigits[2]) * 10 + lapDigits[1];
                                    finishTime <<= 16;
                                    timerValue = bestTime;
                                    recordTime(finishTime);
                                } else if (gameState == 2) {
                                    gameState = 3;
                                }
                            }
                        }
                        if (!airborne) {
                            // Without brakes throttle rises by the gear's rate; while sliding this
                            // only happens below top gear, and only grip ends shiftTimer.
                            if ((input & 0x12) == 0 && (!offRoad || gear < 5)) {
                                // Throttle gain per frame by gear; e.g. gear 0 needs 11 frames to
                                // pass 12800.
                                int[] gearRates = {1200, 796, 529, 351, 234, 154};
                                throttle += gearRates[gear];
                                // Passing 12800 shifts up and restarts at 4224; top gear holds at
                                // 12799.
                                if (throttle > 12800) {
                                    if (gear < 5) {
                                        gear++;
                                        throttle = 4224;
                                    } else {
                                        throttle = 12799;
                                    }
                                }
                                if (!offRoad) {
                                    shiftTimer = 0;
                                }
                            } else if (shiftTimer < 5) {
                                shiftTimer++;
                                shiftCooldown = 7;
                            } else {
                                // Sliding without brakes bleeds throttle toward 6400, 200 per
                                // frame; braking takes 1200 per frame.
                                if (offRoad && (input & 0x12) == 0) {
                                    if (throttle > 6400) {
                                        throttle -= 200;
                                    }
                                    if (throttle < 6400) {
                                        throttle = 6400;
                                    }
                                } else {
                                    throttle -= 1200;
                                }
                                // Below 6400 a lower gear is taken at full throttle, so speed
                                // falls one gear at a time; gear 0 stops at 0.
                                if (throttle < 6400) {
                                    if (gear > 0) {
                                        gear--;
                                        throttle = 12800;
                                    } else if (throttle < 0) {
                                        throttle = 0;
                                    }
                                }
                            }
                            if (shiftCooldown > 0) {
                                shiftCooldown--;
                            }
                            // A high engine value is damped by a positive slope, losing steerSpeed
                            // * 56 / 65536 parts in 256, and capped at 12800.
                            if (engineLoad > 9600) {
                                int damping = 256 - (steerSpeed * 56 >> 16);
                                engineLoad = engineLoad * damping >> 8;
                                if (engineLoad > 12800) {
                                    engineLoad = 12800;
                                }
                            }
                            // Engine value closes a quarter of the gap to throttle, e.g. throttle
                            // 12800 from 0 gives 3200.
                            engineLoad += (throttle - engineLoad) * 64 >> 8;
                            // Gear 2 with engine 6400 gives 32000 raw. Full damage keeps 205/256
                            // of it, 25625.
                            int rawSpeed = 12800 * gear + (engineLoad * 256 >> 8);
                            int targetSpeed = rawSpeed * (256 - (damage * 51 >> 16)) >> 8;
                            // Speed closes 160/256 of the gap going up and 224/256 going down.
                            if (targetSpeed > speed) {
                                speed += (targetSpeed - speed) * 160 >> 8;
                                if (speed > 76800) {
                                    speed = 76800;
                                }
                            } else {
                                speed -= (speed - targetSpeed) * 224 >> 8;
                                if (speed < 0) {
                                    speed = 0;
                                }
                            }
                            // A positive slope slows the car and a negative one speeds it, 32/256
                            // per 65536 of steerSpeed.
                            int tiltDamping = 256 - (steerSpeed * 32 >> 16);
                            speed = speed * tiltDamping >> 8;
                        }
                        if ((input & 4) != 0) {
                            // Steering inside the braking window flags a skid for the slide test
                            // below.
                            if (shiftTimer > 0 || shiftCooldown > 0) {
                                steerSkid = 1;
                            }
                            // Reversing first cancels 324 of the opposite rate, so
                            // counter-steering is quicker than starting a turn.
                            if (yawRate > 0) {
                                yawRate -= 324;
                            }
                            yawRate -= 216;
                            if (yawRate < -1024) {
                                yawRate = -1024;
                            }
                        } else if ((input & 8) != 0) {
                            if (shiftTimer > 0 || shiftCooldown > 0) {
                                steerSkid = 1;
                            }
                            if (yawRate < 0) {
                                yawRate += 324;
                            }
                            yawRate += 216;
                            if (yawRate > 1024) {
                                yawRate = 1024;
                            }
                        } else {
                            // With no steering key, the rate returns toward 0 by 81 per frame
                            // without crossing it.
                            if (yawRate > 0) {
                                yawRate -= 81;
                                if (yawRate < 0) {
                                    yawRate = 0;
                                }
                            }
                            if (yawRate < 0) {
                                yawRate += 81;
                                if (yawRate > 0) {
                                    yawRate = 0;
                                }
                            }
                        }
                        // Spin pushes the car sideways and decays to 160/256 each frame.
                        if (spinRate > 0) {
                            lateralPos += spinRate;
                            spinRate = spinRate * 160 >> 8;
                        }
                        if (spinRate < 0) {
                            lateralPos += spinRate;
                            spinRate = -(-spinRate * 160 >> 8);
                        }
                        if (!airborne) {
                            // Above speed 256 on the ground, steering moves the car by yawRate *
                            // 573 / 256 per frame, e.g. 1024 gives 2292, about 9 px.
                            if (speed > 256) {
                                if (offRoad) {
                                    if (yawRate < 0) {
                                        lateralPos -= -yawRate * 573 >> 8;
                                    } else {
                                        lateralPos += yawRate * 573 >> 8;
                                    }
                                } else if (yawRate < 0) {
                                    lateralPos -= -yawRate * 573 >> 8;
                                } else {
                                    lateralPos += yawRate * 573 >> 8;
                                }
                            }
                            // Height of the segment under the car, since distance has not moved
                            // yet this frame.
                            verticalPos = trackSegments[trackPos + (distance - prevDistance) >> 8][0] << 8;
                        }
                        int oldCurve = curveOffset;
                        // In the fork choice zone a branch is picked once. A steering rate within
                        // 256 of zero picks by the side the car is on; otherwise the steering
                        // direction picks: 1 for positive, 2 for negative.
                        if (!inCurveEvent && turnDir == 0 && (trackCurves[trackPos >> 8][2] & 0x20000000) != 0) {
                            if (lateralPos >= 12416 && lateralPos <= -12416 || yawRate <= 256 && yawRate >= -256) {
                                if (lateralPos > 0) {
                                    turnDir = 1;
                                } else {
                                    turnDir = 2;
                                }
                            } else if (yawRate > 0) {
                                turnDir = 1;
                            } else {
                                turnDir = 2;
                            }
                        }
                        // Heading of the segment under the car, times 256.
                        curveOffset = trackCurves[trackPos >> 8][1] << 8;
                        // Entering the branch, branch 2 rebases the old heading and the view
                        // heading into its mirrored frame, so the change across the switch stays
                        // continuous. The choice is then cleared.
                        if (!inCurveEvent && (trackCurves[trackPos >> 8][2] & 0x40000000) == 1073741824) {
                            inCurveEvent = true;
                            if (turnDir == 2) {
                                oldCurve = (splitHeading << 9) - oldCurve;
                                lateralSpeed = curveOffset + curveOffset - (splitHeading << 9) + lateralSpeed;
                            }
                            turnDir = 0;
                        }
                        if (inCurveEvent && (trackCurves[trackPos >> 8][2] & 0x40000000) == 0) {
                            inCurveEvent = false;
                        }
                        // Branch 2 mirrors heading h to 2 * splitHeading - h, times 256.
                        if (turnDir == 2) {
                            curveOffset = (splitHeading << 9) - curveOffset;
                        }
                        // Heading change this frame; curveWidth takes its sign and is 0 when the
                        // heading did not change.
                        int curveDelta = oldCurve - curveOffset;
                        int curveWidth = trackCurves[trackPos >> 8][0];
                        if (curveDelta < 0) {
                            curveWidth = -curveWidth;
                        }
                        if (curveDelta == 0) {
                            curveWidth = 0;
                        }
                        // Curves push the car outward by width, speed and stabilityBoost, except
                        // on fork, branch or choice segments or in the air.
                        if (!airborne && (trackCurves[trackPos >> 8][2] & 0xe0000000) == 0) {
                            lateralPos -= (((curveWidth * 8 >> 4) * (speed * 112 >> 8) >> 8) * (256 + (stabilityBoost * 56 >> 16)) >> 8) * 170 >> 8;
                        }
                        int oldLateralSpeed = lateralSpeed;
                        int steerTarget = curveOffset;
                        // Base grip grows with speed, 256 plus speed / 16.
                        int grip = 256 + (speed * 16 >> 8);
                        // The segment word points at its event: row in bits 16 to 23 and offset
                        // below. Offsets under 3 become 3, so offset - 3 is the event's first
                        // word.
                        int segInfo = trackSegments[trackPos >> 8][2] & 0xffffff;
                        int segTable = segInfo >> 16;
                        int segIndex;
                        if ((segIndex = segInfo & 0xffff) < 3) {
                            segIndex = 3;
                        }
                        int surface;
                        // Curve events (type 0 or 1) add grip by sharpness; sharpness 128 adds 128
                        // * 768 / 65536 = 1.5 times grip.
                        if ((surface = (eventTable[segTable][segIndex - 3 + 0] & 0xf00000) >> 20 & ~8) == 0 || surface == 1) {
                            grip += grip * ((eventTable[segTable][segIndex - 3 + 0] & 0xff) * 768) >> 16;
                        }
                        // Fork sections (type 3) multiply grip by about 1.18 (77568 / 65536) and
                        // end skids and sliding.
                        if (surface == 3) {
                            grip += grip * 77568 >> 16;
                            steerSkid = 0;
                            offRoad = false;
                        }
                        // A slide starts on the second frame in a row in which these hold
                        // together: speed above 25344 or already sliding, skid flag set, on the
                        // ground, and steering hard into the heading change (yaw 51 or more in the
                        // same direction). It ends on the eighth frame in a row without them.
                        if (speed <= 25344 && !offRoad || steerSkid == 0 || airborne || (curveDelta > -1 || yawRate > -51) && (curveDelta < 1 || yawRate < 51)) {
                            if (offRoad) {
                                if (offRoadTicks >= 7) {
                                    offRoad = false;
                                    offRoadTicks = 0;
                                } else {
                                    offRoadTicks++;
                                }
                            } else {
                                offRoadTicks = 0;
                            }
                        } else if (!offRoad) {
                            if (offRoadTicks >= 1) {
                                offRoad = true;
                                offRoadTicks = 0;
                            } else {
                                offRoadTicks++;
                            }
                        } else {
                            offRoadTicks = 0;
                        }
                        // While sliding, the view target swings against the curve by grip plus
                        // four times the steering size, raising shake and sliding the car outward.
                        if (offRoad) {
                            int slide = grip + (absInt(yawRate) * 1024 >> 8);
                            if (curveDelta > 0) {
                                steerTarget -= slide;
                            }
                            if (curveDelta < 0) {
                                steerTarget += slide;
                            }
                            if (!airborne) {
                                raiseBoostPeak(slide * 12 >> 8);
                                lateralPos += ((curveDelta * 8 >> 8) * (speed * 42 >> 8) >> 8) * 170 >> 8;
                            }
                        } else if (surface == 3) {
                            if (turnDir == 1) {
                                steerTarget -= grip;
                            }
                            if (turnDir == 2) {
                                steerTarget += grip;
                            }
                        }
                        // Above speed 256 the view heading chases its target: 96/256 of the error
                        // when its sign differs from the heading change, otherwise 48/256.
                        int steerError = steerTarget - lateralSpeed;
                        if (speed > 256) {
                            if (curveDelta != 0 && (steerError & 0x80000000) != (curveDelta & 0x80000000)) {
                                if (steerError < 0) {
                                    lateralSpeed -= -steerError * 96 >> 8;
                                } else {
                                    lateralSpeed += steerError * 96 >> 8;
                                }
                            } else if (steerError < 0) {
                                lateralSpeed -= -steerError * 48 >> 8;
                            } else {
                                lateralSpeed += steerError * 48 >> 8;
                            }
                        }
                        // Change of view heading this frame scrolls the horizon.
                        camOffset += oldLateralSpeed - lateralSpeed >> 8;
                        if (!airborne) {
                            // With a branch chosen, the car drifts to the center by a quarter of
                            // its offset per frame.
                            if (speed > 256 && turnDir != 0) {
                                if (lateralPos < 0) {
                                    lateralPos += -lateralPos * 64 >> 8;
                                } else {
                                    lateralPos -= lateralPos * 64 >> 8;
                                }
                            }
                            steerSpeed = trackSegments[trackPos >> 8][1] << 8;
                        }
                        // Advance is speed * 2048 / 65536 rounded down to whole segments, at least
                        // one. Speed 51200 gives 1600, rounded to 1536, six segments.
                        if (speed > 256) {
                            int advance;
                            if ((advance = speed * 2048 >> 16 & ~0xff) < 256) {
                                advance = 256;
                            }
                            distance += advance;
                            // Every 256 of hillOffset flips bit 8 of skyOffset, alternating the
                            // two road image frames.
                            hillOffset += advance * 36 >> 8;
                            if (hillOffset > 256) {
                                hillOffset &= 0xff;
                                skyOffset ^= 0x100;
                            }
                        }
                        // Vertical speed starts at 560 and falls by 128 per frame (560, 432, 304
                        // and so on), while pitch tilts down 1024 per frame to -65536 at most.
                        if (airborne) {
                            int seg = trackPos >> 8;
                            jumpSpeed = 560 - 128 * jumpFrame;
                            verticalPos += jumpSpeed;
                            jumpFrame++;
                            steerSpeed -= 1024;
                            if (steerSpeed < -65536) {
                                steerSpeed = -65536;
                            }
                            // Landing on the track height: shake, bump frames, a quarter of
                            // throttle lost, stabilityBoost raised and a 200 ms vibration.
                            if (verticalPos >> 8 < trackSegments[seg][0]) {
                                verticalPos = trackSegments[seg][0] << 8;
                                raiseBoostPeak(1536);
                                bumpTimer = 7;
                                airborne = false;
                                throttle = throttle * 192 >> 8;
                                stabilityBoost += 3276;
                                if (stabilityBoost > 65536) {
                                    stabilityBoost = 65536;
                                }
                                requestVibra(200);
                            }
                        } else if ((trackSegments[trackPos >> 8][2] & 0x80000000) != 0) {
                            int jumpId = trackSegments[trackPos >> 8][2] & 0x7fffffff;
                            if (lastSegment != jumpId) {
                                lastSegment = jumpId;
                                if (speed >= 46080) {
                                    airborne = true;
                                    jumpSpeed = 0;
                                    jumpFrame = 0;
                                }
                            }
                        }
                        // After landing the pitch wobbles, its sign alternating with the frame
                        // parity.
                        if (bumpTimer != 0) {
                            int shake = absInt(jumpSpeed >> 8) * 128;
                            bumpTimer--;
                            if ((frameCounter & 1) == 0) {
                                steerSpeed += shake;
                            } else {
                                steerSpeed -= shake;
                            }
                        }
                        // The clock only runs while racing or out of fuel.
                        if (gameState == 1 || gameState == 2) {
                            int sideSpeed;
                            if ((sideSpeed = absInt(lateralPos) >> 8) > 98) {
                                sideSpeed = 98;
                            }
                            // In curves the clock step of 43690 (about 2/3 of a tenth) shrinks by
                            // 6 per pixel of offset when the offset has the sign of the heading
                            // change, and grows on the other side. For example, 20 px changes it
                            // by 120.
                            if (curveDelta != 0 && (trackCurves[trackPos >> 8][2] & 0xc0000000) == 0) {
                                if ((lateralPos & 0x80000000) == (curveDelta & 0x80000000)) {
                                    lapDigits[0] += 43690 - sideSpeed * 6;
                                } else {
                                    lapDigits[0] += 43690 + sideSpeed * 6;
                                }
                            } else {
                                lapDigits[0] += 43690;
                            }
                            // 655360 is ten tenths in 16.16, carried into seconds, tens and
                            // minutes.
                            if (lapDigits[0] >= 655360) {
                                lapDigits[0] -= 655360;
                                lapDigits[2]++;
                                if (lapDigits[2] >= 10) {
                                    lapDigits[2] -= 10;
                                    lapDigits[3]++;
                                    if (lapDigits[3] >= 6) {
                                        lapDigits[3] -= 6;
                                        lapDigits[4]++;
                                        // The clock holds at 9:59.9.
                                        if (lapDigits[4] >= 10) {
                                            lapDigits[0] = 589824;
                                            lapDigits[2] = 9;
                                            lapDigits[3] = 5;
                                            lapDigits[4] = 9;
                                        }
                                    }
                                }
                            }
                            lapDigits[1] = lapDigits[0] >> 16;
                            // Fuel lasts 65536 / 40, about 1638 frames, roughly 108 seconds at 66
                            // ms per frame.
                            fuel -= 40;
                            if (fuel < 0) {
                                fuel = 0;
                            }
                            stabilityBoost += 10;
                            if (stabilityBoost > 65536) {
                                stabilityBoost = 65536;
                            }
                            damage += 10;
                            if (damage > 65536) {
                                damage = 65536;
                            }
                        }
                        dustTimer--;
                        // Above 21626, stabilityBoost shakes the view every 1 to 4 frames, more
                        // often as it grows.
                        if (stabilityBoost > 21626 && dustTimer <= 0) {
                            dustTimer = 4 - (stabilityBoost * 4 >> 16);
                            raiseBoostPeak(stabilityBoost * 1536 >> 16);
                        }
                        // While racing on the ground the frame's peak becomes the shake level;
                        // otherwise the level is capped at 1024.
                        if (speed > 256 && gameState == 1 && !airborne) {
                            if (boostPeak > boostLevel) {
                                boostLevel = boostPeak;
                                boostPeak = 0;
                            }
                        } else if (boostLevel > 1024) {
                            boostLevel = 1024;
                        }
                        // The shake amplitude falls toward the level at 96/256 and rises at
                        // 192/256.
                        if (boostLevel < steerAngle) {
                            steerAngle -= (steerAngle - boostLevel) * 96 >> 8;
                            if (steerAngle < -1024) {
                                steerAngle = -1024;
                            }
                        }
                        if (boostLevel > steerAngle) {
                            steerAngle += (boostLevel - steerAngle) * 192 >> 8;
                            if (steerAngle > 1024) {
                                steerAngle = 1024;
                            }
                        }
                        // The level decays by about half each frame until 1, when both reset to 0.
                        if (boostLevel <= 1) {
                            boostLevel = 0;
                            steerAngle = 0;
                        } else {
                            boostLevel -= boostLevel * 125 >> 8;
                        }
                        // Drift is clamped to plus or minus 1024 and cut to 6/256 each frame.
                        if (drift < 0) {
                            if (drift < -1024) {
                                drift = -1024;
                            }
                            drift = -(-drift * 6 >> 8);
                        }
                        if (drift > 0) {
                            if (drift > 1024) {
                                drift = 1024;
                            }
                            drift = drift * 6 >> 8;
                        }
                        // collisions with roadside objects passed this frame
                        int travelled;
                        // Checks the segments passed this frame, plus the one under the car.
                        if ((gameState == 1 || gameState == 2) && (travelled = distance - prevDistance >> 8) != 0) {
                            int seg;
                            // A negative index is moved up by one ring length.
                            if ((seg = trackPos >> 8) < 0) {
                                seg += 123;
                            }
                            int hitX = Integer.MAX_VALUE;
                            int hit = 0;
                            // Scans forward from the car's segment and stops at the first hit.
                            while (hit == 0 && travelled >= 0) {
                                int object = roadSegments[(seg << 2) + 0];
                                int reach = 26;
                                if ((object & 0x30000000) != 0) {
                                    reach = 39;
                                }
                                // Left objects lie at minus their offset. A hit is within 26 px of
                                // the car, or 39 px for pickup kinds (bits 28 to 29), and bit 31
                                // marks the object as taken.
                                if ((object & 0x80000000) == 0 && absInt((hitX = -roadSegments[(seg << 2) + 1]) - (lateralPos >> 8)) < reach) {
                                    roadSegments[(seg << 2) + 0] |= 0x80000000;
                                    hit = 1;
                                }
                                if (hit == 0) {
                                    object = roadSegments[(seg << 2) + 2];
                                    int rightReach = 26;
                                    if ((object & 0x30000000) != 0) {
                                        rightReach = 39;
                                    }
                                    if ((object & 0x80000000) == 0 && absInt((hitX = roadSegments[(seg << 2) + 3]) - (lateralPos >> 8)) < rightReach) {
                                        roadSegments[(seg << 2) + 2] |= 0x80000000;
                                        hit = 1;
                                    }
                                }
                                if (hit != 0) {
                                    // Bits 28 to 30 pick the pickup kind: 1 clears stabilityBoost,
                                    // 2 clears damage, 3 adds fuel and revives state 2. All three
                                    // show an icon for 12 frames.
                                    if ((object & 0x70000000) == 268435456) {
                                        stabilityBoost -= 65536;
                                        if (stabilityBoost < 0) {
                                            stabilityBoost = 0;
                                        }
                                        hitSprite = 6;
                                        hitTicks = 12;
                                        requestSound(2);
                                    } else if ((object & 0x70000000) == 536870912) {
                                        damage -= 65536;
                                        if (damage < 0) {
                                            damage = 0;
                                        }
                                        hitSprite = 8;
                                        hitTicks = 12;
                                        requestSound(2);
                                    } else if ((object & 0x70000000) == 805306368) {
                                        fuel += 49152;
                                        if (fuel > 65536) {
                                            fuel = 65536;
                                        }
                                        hitSprite = 7;
                                        hitTicks = 12;
                                        requestSound(2);
                                        if (gameState == 2) {
                                            gameState = 1;
                                        }
                                    } else {
                                        // Any other object is an obstacle. Bits 20 to 23 times 16
                                        // cost throttle (a nibble of 2 costs 1000), and bits 12 to
                                        // 15 and 16 to 19 add 1000 each to stabilityBoost and
                                        // damage.
                                        int impact = (object & 0xf00000) >> 16;
                                        int oldThrottle = throttle;
                                        throttle -= 8000 * impact >> 8;
                                        // Losing throttle this way can also drop a gear.
                                        if (throttle < 6400 && oldThrottle != throttle) {
                                            if (gear > 0) {
                                                gear--;
                                                throttle = 12800;
                                            } else if (throttle < 0) {
                                                throttle = 0;
                                            }
                                        }
                                        int hitStrength = (object & 0xf000) >> 12;
                                        stabilityBoost += hitStrength * 1000;
                                        if (stabilityBoost > 65536) {
                                            stabilityBoost = 65536;
                                        }
                                        int hitDamage = (object & 0xf0000) >> 16;
                                        damage += hitDamage * 1000;
                                        if (damage > 65536) {
                                            damage = 65536;
                                        }
                                        if (hitStrength + hitDamage > 0) {
                                            raiseBoostPeak((impact + hitStrength + hitDamage) * 60);
                                            drift = -((impact + hitStrength + hitDamage) * 10);
                                            // Objects farther than 48 px out knock the car toward
                                            // the center; nearer ones push it away from the object
                                            // by 40 per point of strength and damage.
                                            if (absInt(hitX) > 48) {
                                                if (lateralPos > 0) {
                                                    spinRate = -7680;
                                                } else {
                                                    spinRate = 7680;
                                                }
                                            } else if (lateralPos >> 8 < hitX) {
                                                spinRate = -((hitStrength + hitDamage) * 40);
                                            } else {
                                                spinRate = (hitStrength + hitDamage) * 40;
                                            }
                                            requestSound(6);
                                            requestVibra(300);
                                        }
                                        // Makes the next paint's bob eight times larger before it
                                        // halves away.
                                        turnRate = 2048;
                                    }
                                }
                                travelled--;
                                if (++seg >= 123) {
                                    seg -= 123;
                                }
                            }
                        }
                        // Wall check while racing.
                        if (gameState == 1 || gameState == 2) {
                            int outside = 0;
                            int edge;
                            // Row 4's road x plus the car offset, scaled for that row. Past 87 or
                            // below -155 the car is outside: it is put back at last frame's
                            // offset, bounced, capped at gear 3, shaken and buzzed.
                            if ((edge = carLeftX[4][0] - 34 + (-(lateralPos >> 8) * slopeTable[22] >> 8)) > 87) {
                                outside = 1;
                            }
                            if (edge < -155) {
                                outside = 1;
                            }
                            if (outside != 0) {
                                lateralPos = prevLateral;
                                if (lateralPos > 0) {
                                    spinRate = -7680;
                                } else {
                                    spinRate = 7680;
                                }
                                if (gear > 3) {
                                    gear = 3;
                                }
                                raiseBoostPeak(speed * 6 >> 8);
                                requestSound(6);
                                requestVibra(300);
                            }
                        }
                        // curve warning signs
                        int ahead;
                        // Compares the heading 61 segments ahead with the one 10 segments before
                        // that; a difference on plain road (no fork or branch flags) is a curve.
                        int behind = (ahead = (trackPos >> 8) + 61) - 10;
                        if (ahead >= 123) {
                            ahead -= 123;
                        }
                        if (behind >= 123) {
                            behind -= 123;
                        }
                        int aheadHeading = trackCurves[ahead][1];
                        int behindHeading = trackCurves[behind][1];
                        int aheadFlags = trackCurves[ahead][2];
                        int behindFlags = trackCurves[behind][2];
                        if ((aheadFlags & 0xc0000000) == 0 && (behindFlags & 0xc0000000) == 0 && aheadHeading != behindHeading) {
                            int info = trackSegments[ahead][2] & 0xffffff;
                            int infoTable = info >> 16;
                            int infoIndex;
                            if ((infoIndex = info & 0xffff) < 3) {
                                infoIndex = 3;
                            }
                            // Sharpness byte of the event at the far segment.
                            int sharpness = eventTable[infoTable][infoIndex - 3 + 0] & 0xff;
                            int type;
                            if ((type = (eventTable[infoTable][infoIndex - 3 + 0] & 0xf00000) >> 20 & ~8) == 0 || type == 1) {
                                int signedSharpness = sharpness;
                                if (aheadHeading < behindHeading) {
                                    signedSharpness = -signedSharpness;
                                }
                                // The signed sharpness changes once per curve, so the sign shows
                                // once; plain straights reset it to MAX_VALUE.
                                if (lastEventB != signedSharpness) {
                                    lastEventB = signedSharpness;
                                    int level = 0;
                                    // Sharpness 101 and up uses cell 2 of the sign, 64 and up cell
                                    // 1.
                                    if (sharpness >= 101) {
                                        level = 2;
                                    } else if (sharpness >= 64) {
                                        level = 1;
                                    }
                                    // A falling heading uses tile 3 on the right (x 72); a rising
                                    // one tile 9 on the left (x 56).
                                    if (aheadHeading < behindHeading) {
                                        eventSprite = 3 | level << 12;
                                        eventTicks = 11;
                                        eventSide = 1;
                                    } else {
                                        eventSprite = 9 | level << 12;
                                        eventTicks = 11;
                                        eventSide = 0;
                                    }
                                }
                            }
                        } else {
                            lastEventB = Integer.MAX_VALUE;
                        }
                        int splitAhead;
                        // Fork warning when both 92 and 82 segments ahead are fork segments, once
                        // per fork id; the fork event's second word picks the direction.
                        int splitBehind = (splitAhead = (trackPos >> 8) + 92) - 10;
                        if (splitAhead >= 123) {
                            splitAhead -= 123;
                        }
                        if (splitBehind >= 123) {
                            splitBehind -= 123;
                        }
                        int splitAheadFlags = trackCurves[splitAhead][2];
                        int splitBehindFlags = trackCurves[splitBehind][2];
                        if ((splitAheadFlags & 0x80000000) != 0 && (splitBehindFlags & 0x80000000) != 0) {
                            int splitId = trackSegments[splitBehind][2] & 0x7fffffff;
                            if (lastTrackId != splitId) {
                                lastTrackId = splitId;
                                if (startFlag == 0) {
                                    eventSprite = 4105;
                                    eventTicks = 11;
                                    eventSide = 0;
                                } else {
                                    eventSprite = 4099;
                                    eventTicks = 11;
                                    eventSide = 1;
                                }
                            }
                        }
                        int jumpAhead;
                        // Jump warning 61 segments ahead, once per jump id.
                        if ((jumpAhead = (trackPos >> 8) + 61) >= 123) {
                            jumpAhead -= 123;
                        }
                        if ((trackSegments[jumpAhead][2] & 0x80000000) != 0) {
                            int jumpId = trackSegments[jumpAhead][2] & 0x7fffffff;
                            if (lastEventA != jumpId) {
                                lastEventA = jumpId;
                                flashSprite = 2;
                                flashTicks = 11;
                            }
                        }
                        // start the next track section when the previous one is fully generated
                        if (!eventReady) {
                            // A new section starts only after all three parts of the previous one
                            // are done.
                            eventReady = true;
                            eventDirty = true;
                            curveDirty = true;
                            laneDirty = true;
                            // The fork section just ended. The branch starts with width 88 and 192
                            // segments minus overshoot, and the main list position is saved. The
                            // branch's event row comes from the fork event word: low byte for
                            // branch 2, bits 8 to 19 otherwise.
                            if (eventState == 1) {
                                headingMode = 2;
                                roadWidth = 88;
                                this.segmentLeft = 192 - pendingDist;
                                eventState = 2;
                                prevEventIndex = eventIndex;
                                prevEventOffset = eventOffset;
                                eventOffset = 0;
                                if (turnDir == 2) {
                                    eventIndex = eventTable[prevEventIndex][prevEventOffset - 3 + 0] & 0xff;
                                } else {
                                    eventIndex = (eventTable[prevEventIndex][prevEventOffset - 3 + 0] & 0xfff00) >> 8;
                                }
                            } else if (eventState == 0 || eventState >= 2) {
                                if (eventState == 2) {
                                    eventState = 3;
                                }
                                int type;
                                // Type 4 ends a branch: generation returns to the saved main-list
                                // event and reads that event's type.
                                if ((type = (eventTable[eventIndex][eventOffset + 0] & 0xf00000) >> 20 & ~8) == 4) {
                                    inCurveEvent = false;
                                    eventState = 0;
                                    eventIndex = prevEventIndex;
                                    eventOffset = prevEventOffset;
                                    type = (eventTable[eventIndex][eventOffset + 0] & 0xf00000) >> 20 & ~8;
                                }
                                // Type 5 is the finish. The road keeps going with that event's
                                // width and length while state 4 runs for up to 4 seconds.
                                if (type == 5) {
                                    inCurveEvent = false;
                                    eventIndex = 0;
                                    headingMode = 2;
                                    roadWidth = eventTable[eventIndex][eventOffset + 0] & 0xff;
                                    this.segmentLeft = ((eventTable[eventIndex][eventOffset + 0] & 0xfff00) >> 8) - pendingDist;
                                    if (this.segmentLeft < 1) {
                                        this.segmentLeft = 1;
                                    }
                                    headingMode = type;
                                    gameState = 4;
                                    setDeadline(4000);
                                }
                                // Type 3 starts a fork section of 192 segments minus overshoot,
                                // width 88, heading falling, with splitHeading kept as the mirror
                                // line.
                                if (type == 3) {
                                    splitOffset = 0;
                                    roadWidth = 88;
                                    this.segmentLeft = 192 - pendingDist;
                                    headingMode = 1;
                                    splitHeading = heading;
                                    eventState = 1;
                                } else {
                                    // Other types: length from bits 8 to 19 minus overshoot, at
                                    // least 1; heading mode from the type and, except for type 2,
                                    // width from the low byte.
                                    this.segmentLeft = ((eventTable[eventIndex][eventOffset + 0] & 0xfff00) >> 8) - pendingDist;
                                    if (this.segmentLeft < 1) {
                                        this.segmentLeft = 1;
                                    }
                                    headingMode = type;
                                    if (headingMode != 2) {
                                        roadWidth = eventTable[eventIndex][eventOffset + 0] & 0xff;
                                    }
                                }
                                // Starts a new height ease from the previous target toward the new
                                // one.
                                steerDelta = 0;
                                steerBias = 0;
                                blendPos = 0;
                                blendFrom = blendTo;
                                // Bit 3 of the type nibble marks the section's segments as a jump
                                // until the ease ends.
                                if (((eventTable[eventIndex][eventOffset + 0] & 0xf00000) >> 20 & 8) != 0) {
                                    segmentFlag = Integer.MIN_VALUE;
                                }
                                // Top byte as a signed target, e.g. 0xF0 gives -16.
                                blendTo = (eventTable[eventIndex][eventOffset + 0] & ~0xffffff) >> 24;
                                if ((blendTo & 0x80) != 0) {
                                    blendTo |= 0xffffff00;
                                }
                                // Spreads the 131072 ease over the section; 256 segments step by
                                // 512.
                                blendStep = 131072 / this.segmentLeft;
                                int leftActive = 1;
                                int rightActive = 1;
                                if (type != 3) {
                                    int leftCode;
                                    // A low byte of 255 keeps the side's pattern running; other
                                    // values pick a laneTable row and restart it below.
                                    if (((leftCode = eventTable[eventIndex][eventOffset + 1]) & 0xff) == 255) {
                                        leftActive = 0;
                                    } else {
                                        leftLane = laneTable[leftCode & 0xff];
                                    }
                                    // Higher bits schedule one object: the eventCodes entry from
                                    // byte 1 with bits 28 to 30 kept, offset from byte 2. It is
                                    // placed when segmentLeft - 1 segments remain, the section's
                                    // second segment.
                                    if ((leftCode & ~0xff) != 0) {
                                        leftEvent = eventCodes[(leftCode & 0xff00) >> 8] | leftCode & 0x70000000;
                                        leftEventSide = (leftCode & 0xff0000) >> 16;
                                        leftEventDist = this.segmentLeft - 1;
                                    }
                                    int rightCode;
                                    if (((rightCode = eventTable[eventIndex][eventOffset + 2]) & 0xff) == 255) {
                                        rightActive = 0;
                                    } else {
                                        rightLane = laneTable[rightCode & 0xff];
                                    }
                                    if ((rightCode & ~0xff) != 0) {
                                        rightEvent = eventCodes[(rightCode & 0xff00) >> 8] | rightCode & 0x70000000;
                                        rightEventSide = (rightCode & 0xff0000) >> 16;
                                        rightEventDist = this.segmentLeft - 1;
                                    }
                                } else {
                                    // Fork sections carry no side objects; the second word is kept
                                    // for the fork warning.
                                    leftLane = laneTable[0];
                                    rightLane = laneTable[0];
                                    startFlag = eventTable[eventIndex][eventOffset + 1];
                                }
                                if (leftActive != 0) {
                                    leftLaneIndex = 0;
                                    leftLaneTimer = 0;
                                    leftLaneCount = leftLane[2];
                                }
                                if (rightActive != 0) {
                                    rightLaneIndex = 0;
                                    rightLaneTimer = 0;
                                    rightLaneCount = rightLane[2];
                                }
                                // Only racing states step to the next event, so in the run-out
                                // state 4 the same event repeats.
                                if (gameState == 1 || gameState == 2) {
                                    eventOffset += 3;
                                }
                            }
                            pendingDist = -1;
                            // Caps the section so generation and ease stay in range.
                            if (this.segmentLeft > 511) {
                                this.segmentLeft = 511;
                            }
                        }
                        // The start-up fill ends once all requested segments are written.
                        if (segmentPending && this.segmentStep == 0) {
                            segmentPending = false;
                        }
                        // Moves trackPos by this frame's distance; the newly reached segments are
                        // generated from the old position.
                        if (!segmentPending) {
                            this.segmentPos = trackPos;
                            trackPos += distance - prevDistance;
                            this.segmentStep = trackPos - this.segmentPos >> 8;
                            this.segmentPos >>= 8;
                        }
                        int writePos = this.segmentPos;
                        int objectPos = this.segmentPos;
                        int steps = this.segmentStep;
                        int objectSteps = this.segmentStep;
                        // Wraps the 8.8 position at 123 segments.
                        if (trackPos >= 31488) {
                            trackPos -= 31488;
                        }
                        int remaining = this.segmentLeft;
                        if (eventReady) {
                            while (this.segmentStep > 0) {
                                // Heading mode 0 raises the heading by one per segment, 1 lowers
                                // it, others keep it.
                                if (headingMode == 0) {
                                    heading++;
                                } else if (headingMode == 1) {
                                    heading--;
                                }
                                trackCurves[this.segmentPos][0] = roadWidth;
                                trackCurves[this.segmentPos][1] = heading;
                                // Fork sections set bit 31, and their last 179 segments also the
                                // choice bit 29; other sections clear both. Branch sections set
                                // bit 30.
                                if (eventState == 1) {
                                    trackCurves[this.segmentPos][2] |= 0x80000000;
                                    if (this.segmentLeft < 180) {
                                        trackCurves[this.segmentPos][2] |= 0x20000000;
                                    }
                                } else {
                                    trackCurves[this.segmentPos][2] &= 0x5fffffff;
                                }
                                if (eventState == 2) {
                                    trackCurves[this.segmentPos][2] |= 0x40000000;
                                } else {
                                    trackCurves[this.segmentPos][2] &= 0xbfffffff;
                                }
                                this.segmentPos++;
                                if (this.segmentPos >= 123) {
                                    this.segmentPos -= 123;
                                }
                                this.segmentStep--;
                                this.segmentLeft--;
                                // When not filling, writing goes on until the frame's segments are
                                // used, and segmentLeft may go negative; that overshoot becomes
                                // pendingDist. While filling at start, it stops at the section
                                // end.
                                if ((!segmentPending || this.segmentLeft > 0) && (this.segmentStep != 0 || this.segmentLeft > 0)) {
                                    continue;
                                }
                                eventDirty = false;
                                if (pendingDist < 0) {
                                    pendingDist = -this.segmentLeft;
                                }
                                this.segmentLeft = 0;
                                headingMode = 2;
                                break;
                            }
                            // Heights are written only while the ease is unfinished.
                            if (blendPos < 131072) {
                                long bias = 4294967296L;
                                int rising = 0;
                                if (blendTo >= blendFrom) {
                                    rising = 1;
                                }
                                // smooth height profile and its slope for the new segments
                                while (steps > 0) {
                                    // Rounds the blend position to a table step; 131072 spans 512
                                    // steps, half the 1024-step cycle.
                                    int angle = blendPos >> 8;
                                    if ((blendPos & 0xff) > 127) {
                                        angle++;
                                    }
                                    // Weight (65536 - cos) / 2 runs from 0 to 65536 across the
                                    // half cycle, so heights start and end level.
                                    int weight = 65536 - sineTable[angle + 256 & 0x3ff] >> 1;
                                    // Height in 16.16, blended between the two targets.
                                    long position = blendFrom * (65536 - weight) + blendTo * weight;
                                    long delta = position - curveAccum;
                                    // Length of the step (delta, 65536); the bias 4294967296 is
                                    // 65536 squared, and 0 is replaced to keep the lookup defined.
                                    long root = isqrt(delta * delta + bias);
                                    if (root == 0L) {
                                        root += 65536L;
                                    }
                                    long ratio = sineRamp[(int) (root >> 9) & 0xff];
                                    int slope = (int) (delta * (ratio >> 9) >> 8);
                                    int absSlope = absInt(slope);
                                    int coarse = 0;
                                    int fine = 0;
                                    // Finds the smallest multiple of 8 whose table value reaches
                                    // the slope, then steps back while the value is larger.
                                    for (; sineTable[coarse << 3] < absSlope; coarse++) {
                                    }
                                    for (; sineTable[(coarse << 3) + fine] > absSlope; fine--) {
                                    }
                                    steerDelta = (coarse << 3) + fine;
                                    if (rising == 0) {
                                        steerDelta = -steerDelta;
                                    }
                                    // The stored slope follows the target by one per segment,
                                    // smoothing sudden changes.
                                    if (steerDelta > steerBias) {
                                        steerBias++;
                                    }
                                    if (steerDelta < steerBias) {
                                        steerBias--;
                                    }
                                    // Whole height units, rounded toward zero.
                                    int height = (int) (absLong(position) >> 16);
                                    if (position < 0L) {
                                        height = -height;
                                    }
                                    trackSegments[writePos][0] = height;
                                    trackSegments[writePos][1] = steerBias;
                                    // Segment word: event offset, event row from bit 16, and the
                                    // jump flag in bit 31.
                                    trackSegments[writePos][2] = eventOffset | eventIndex << 16 | segmentFlag;
                                    blendPos += blendStep;
                                    // At the end the position stays just below full and the jump
                                    // flag clears.
                                    if (blendPos >= 131072) {
                                        blendPos = 131071;
                                        curveDirty = false;
                                        segmentFlag = 0;
                                    }
                                    curveAccum = position;
                                    steps--;
                                    if (++writePos >= 123) {
                                        writePos -= 123;
                                    }
                                }
                            }
                            // place roadside objects on the new segments
                            while (objectSteps > 0) {
                                if (leftEventDist == remaining) {
                                    // The code stores the tile's first cell (slot base plus low
                                    // byte; bit 8 picks slot 0 or 1) with the flag bits above bit
                                    // 8 kept.
                                    roadSegments[(objectPos << 2) + 0] = tileFirstCell[(slotHandles[(leftEvent & 0x100) >> 8] & 0xfff) + (leftEvent & 0xff)] | leftEvent & ~0xff;
                                    // Offsets are scaled by 170/256, e.g. 230 becomes 152.
                                    roadSegments[(objectPos << 2) + 1] = leftEventSide * 170 >> 8;
                                    leftEventDist = 65536;
                                } else if (leftLaneTimer-- == 0) {
                                    if (leftLane[leftLaneIndex + 0] == -1) {
                                        roadSegments[(objectPos << 2) + 0] = -1;
                                    } else {
                                        roadSegments[(objectPos << 2) + 0] = tileFirstCell[(slotHandles[(leftLane[leftLaneIndex] & 0x100) >> 8] & 0xfff) + (leftLane[leftLaneIndex] & 0xff)] | leftLane[leftLaneIndex] & ~0xff;
                                        roadSegments[(objectPos << 2) + 1] = leftLane[leftLaneIndex + 1] * 170 >> 8;
                                    }
                                    leftLaneTimer = leftLane[leftLaneIndex + 3];
                                    if (--leftLaneCount == 0) {
                                        leftLaneIndex += 4;
                                        if (leftLaneIndex == leftLane.length) {
                                            leftLaneIndex = 0;
                                        }
                                        leftLaneCount = leftLane[leftLaneIndex + 2];
                                    }
                                } else {
                                    roadSegments[(objectPos << 2) + 0] = -1;
                                }
                                // The right side works the same way with its own pattern and
                                // scheduled object.
                                if (rightEventDist == remaining) {
                                    roadSegments[(objectPos << 2) + 2] = tileFirstCell[(slotHandles[(rightEvent & 0x100) >> 8] & 0xfff) + (rightEvent & 0xff)] | rightEvent & ~0xff;
                                    roadSegments[(objectPos << 2) + 3] = rightEventSide * 170 >> 8;
                                    rightEventDist = 65536;
                                } else if (rightLaneTimer-- == 0) {
                                    if (rightLane[rightLaneIndex + 0] == -1) {
                                        roadSegments[(objectPos << 2) + 2] = -1;
                                    } else {
                                        roadSegments[(objectPos << 2) + 2] = tileFirstCell[(slotHandles[(rightLane[rightLaneIndex] & 0x100) >> 8] & 0xfff) + (rightLane[rightLaneIndex] & 0xff)] | rightLane[rightLaneIndex] & ~0xff;
                                        roadSegments[(objectPos << 2) + 3] = rightLane[rightLaneIndex + 1] * 170 >> 8;
                                    }
                                    rightLaneTimer = rightLane[rightLaneIndex + 3];
                                    if (--rightLaneCount == 0) {
                                        rightLaneIndex += 4;
                                        if (rightLaneIndex == rightLane.length) {
                                            rightLaneIndex = 0;
                                        }
                                        rightLaneCount = rightLane[rightLaneIndex + 2];
                                    }
                                } else {
                                    roadSegments[(objectPos << 2) + 2] = -1;
                                }
                                objectSteps--;
                                remaining--;
                                if (++objectPos >= 123) {
                                    objectPos -= 123;
                                }
                                laneDirty = false;
                            }
                        }
                        // All three parts done lets the next frame start a section.
                        if (!eventDirty && !curveDirty && !laneDirty) {
                            eventReady = false;
                        }
                        // Right after the finish is recorded (state 5), race assets are swapped
                        // for the result screens' font and background.
                        if (gameState != 5 && gameState != 6) {
                            break;
                        }
                        initSlots(0, 0);
                        releaseTiles();
                        carSprite = null;
                        horizonImage = null;
                        hudImage = null;
                        speedometerImage = null;
                        resultImage = loadImage("/2");
                        hudFontId = addResource("/0");
                        fontId = addPage("/4", 0);
                        buildTiles();
                        loadPages();
                    }
                    break;
                }
                // Up picks resume and down picks quit.
                if ((keysPressed & 1) != 0) {
                    pauseSelection = 0;
                }
                if ((keysPressed & 2) != 0) {
                    pauseSelection = 1;
                }
                // Fire or a soft key confirms: resume, or end the race with result code 1 so the
                // menu opens straight away.
                if ((keysPressed & 0x3000010) != 0) {
                    if (pauseSelection == 0) {
                        resumeGame();
                    }
                    if (pauseSelection == 1) {
                        raceOver = true;
                        instance.saveData[67] = 1;
                    }
                }
                break;
            case 3:
                // Out of fuel: when the timer ends, the race closes with result code 5.
                if (timerExpired) {
                    instance.saveData[67] = 5;
                    raceOver = true;
                }
                break;
            case 5:
                // Mode 1 has no table: result 2 when the finish beat the time, otherwise 3, and
                // the race ends.
                if (instance.saveData[64] == 1) {
                    if (timerValue > finishTime) {
                        instance.saveData[67] = 2;
                    } else {
                        instance.saveData[67] = 3;
                    }
                    raceOver = true;
                    break;
                }
                // Waits 30 frames, or skips the wait when the screen shows no win, then waits for
                // fire or a soft key.
                if (idleTicks++ < 30 && !titleDrawn) {
                    break;
                }
                idleTicks = 30;
                if ((keysPressed & 0x3000010) == 0 && !titleDrawn) {
                    break;
                }
                gameState = 6;
                idleTicks = 0;
                finished = false;
                break;
            case 6:
                // Result 3 (not first) closes the standings on the next frame.
                if (instance.saveData[67] == 3) {
                    raceOver = true;
                    break;
                }
                // After 30 frames fire or a soft key moves on.
                if (idleTicks++ >= 30) {
                    idleTicks = 30;
                    if ((keysPressed & 0x3000010) != 0) {
                        gameState = 7;
                        idleTicks = 0;
                        finished = false;
                    }
                }
                break;
            case 7:
                // Eight frames of the plain background before the totals.
                if (idleTicks++ >= 7) {
                    idleTicks = 0;
                    gameState = 8;
                    finished = false;
                }
                break;
            case 8:
                raceOver = true;
                break;
            default:
                break;
        }
        frameTicks++;
        return 0;
    }

    private void pauseGame() {
        paused = true;
        pauseSelection = 0;
        hudDirty = true;
    }

    private void resumeGame() {
        paused = false;
    }

    /**
     * Text is anchored at its bottom left, so adding the font height makes y the top of the text.
     * Four black copies 1 px off each side give the outline.
     */
    private void drawOutlined(Graphics graphics, String s, int x, int y) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(s, x - 1, y + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(s, x + 1, y + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(s, x, y + 1 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    private void paintRace(Graphics graphics) {
        // Nothing is drawn until the countdown has begun.
        if (!raceStarted) {
            return;
        }
        graphics.setClip(0, 0, 128, 128);
        switch (gameState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Road and cockpit are drawn unless paused; a full repaint while paused redraws
                // them under the box.
                if (!paused || fullRepaint) {
                    graphics.setClip(0, 28, 128, screenBottom - 28);
                    int row = 34;
                    int rowAccum = 0;
                    int depth = 0;
                    // Which of the two road frames this paint uses.
                    int frame = skyOffset >> 8;
                    int carX = lateralPos >> 8;
                    int splitX = 0;
                    int depthAccum = 0;
                    int base = trackPos >> 8;
                    // Sine and cosine of the pitch, which tilt heights against row distances.
                    int sin = sineTable[absInt(steerSpeed >> 8)];
                    if (steerSpeed < 0) {
                        sin = -sin;
                    }
                    int cos = sineTable[absInt(steerSpeed >> 8) + 256 & 0x3ff];
                    int splitEdge = 0;
                    int split = 0;
                    int clipped = 0;
                    int merged = 0;
                    int col = 0;
                    int leftCurve = 0;
                    int rightCurve = 0;
                    int farSeg;
                    // Segments under the farthest row (34) and the nearest row (0).
                    if ((farSeg = base + laneOffsets[34]) >= 123) {
                        farSeg -= 123;
                    }
                    int nearSeg;
                    if ((nearSeg = base + laneOffsets[0]) >= 123) {
                        nearSeg -= 123;
                    }
                    // Shake alternates sign each frame, pitch adds to it, and with drift it is
                    // clamped to plus or minus 4.
                    int shake = (frameCounter & 1) == 0 ? steerAngle >> 9 : -(steerAngle + 256 >> 9);
                    if (steerSpeed < 0) {
                        shake -= -steerSpeed >> 11;
                    }
                    if (steerSpeed > 0) {
                        shake += steerSpeed >> 11;
                    }
                    int bounce;
                    if ((bounce = shake + drift) > 4) {
                        bounce = 4;
                    }
                    if (bounce < -4) {
                        bounce = -4;
                    }
                    // The bob is the shake times turnRate / 256, and turnRate halves each paint. A
                    // hit's 2048 with bounce 4 gives -16, then -8, -4 and so on.
                    int bob = -((bounce >> 1) * turnRate >> 8);
                    turnRate >>= 1;
                    // Horizon y: the bottom minus the projected height from the nearest to the
                    // farthest row.
                    int y = screenBottom - ((trackSegments[farSeg][0] * cos - laneOffsets[34] * sin - (trackSegments[nearSeg][0] * cos - laneOffsets[0] * sin) >> 16) + 35)
                            + bob;
                    // The side image's y follows the pitch.
                    carY = (steerSpeed >> 8) * 184 >> 8;
                    carY += screenBottom - 35 - 49 + bob;
                    // Side image x from the view heading change and the car offset.
                    int skyShift = -camOffset * 384 >> 8;
                    int skyX = skyShift + (-((carWidth >> 1) - 64) + (-carX * slopeTable[0] >> 8));
                    // With horizonScale 512 this keeps skyX modulo 128, e.g. 300 gives 44, and
                    // three copies carWidth apart cover the screen.
                    int horizonX = skyX - (skyX * horizonScale >> 16) * 128;
                    int skyBottom = y;
                    graphics.setColor(grassColor);
                    graphics.fillRect(0, 0, 128, skyBottom);
                    carY += 35;
                    graphics.drawImage(horizonImage, horizonX, carY, 0);
                    if (horizonX < 0) {
                        graphics.drawImage(horizonImage, horizonX + carWidth, carY, 0);
                        graphics.drawImage(horizonImage, horizonX + (carWidth << 1), carY, 0);
                    } else {
                        graphics.drawImage(horizonImage, horizonX + carWidth, carY, 0);
                        graphics.drawImage(horizonImage, horizonX - carWidth, carY, 0);
                    }
                    // Fills above the side image with grassColor.
                    if (carY > 0) {
                        graphics.setColor(grassColor);
                        graphics.fillRect(0, 0, 128, carY);
                    }
                    graphics.setColor(roadColor);
                    // Fills road color from the horizon, or from 20 px below the side image top if
                    // that is lower.
                    if (y < carY + 20) {
                        if (screenBottom - y > 0) {
                            graphics.fillRect(0, y, 128, screenBottom - y);
                        }
                    } else if (screenBottom - (carY + 20) > 0) {
                        graphics.fillRect(0, carY + 20, 128, screenBottom - (carY + 20));
                    }
                    // View heading in whole units.
                    int viewHeading = lateralSpeed >> 8;
                    // project the road edges for each visible row
                    for (; col <= 34; col++) {
                        int seg;
                        if ((seg = base + laneOffsets[col]) >= 123) {
                            seg -= 123;
                        }
                        // Heading of the row's segment relative to the view. Each row adds a
                        // perspective step to leftCurve, so x builds up from near to far.
                        int turn = trackCurves[seg][1] - viewHeading;
                        int width = trackCurves[seg][0];
                        // Row headings are recorded unless on branch 2, which reuses them.
                        if (turnDir != 2) {
                            carLeftX[col][1] = trackCurves[seg][1];
                        }
                        int cosT = sineTable[turn + 256 + 256 & 0x3ff] >> 8;
                        int sinT = sineTable[turn + 256 & 0x3ff] >> 8;
                        int ratio = sineRamp[absInt(sinT)];
                        if (sinT < 0) {
                            ratio = -ratio;
                        }
                        leftCurve += cosT * (sinT * ratio >> 8) >> 16;
                        // Offset by the lag of the view heading behind the road, times 128/256.
                        carLeftX[col][0] = (leftCurve * width >> 12) - ((curveOffset - lateralSpeed >> 8) * 128 >> 8);
                        // On a fork ahead, the second branch is projected mirrored about
                        // splitHeading; once branch 1 is chosen its recorded headings are reused.
                        if (!inCurveEvent && (trackCurves[farSeg][2] & 0xc0000000) != 0) {
                            int splitHeadingAt;
                            if (turnDir != 1) {
                                splitHeadingAt = (splitHeading << 1) - trackCurves[seg][1];
                                carRightX[col][1] = splitHeadingAt;
                            } else {
                                splitHeadingAt = carRightX[col][1];
                            }
                            int splitTurn = splitHeadingAt - viewHeading;
                            int splitCos = sineTable[splitTurn + 256 + 256 & 0x3ff] >> 8;
                            int splitSin = sineTable[splitTurn + 256 & 0x3ff] >> 8;
                            int splitRatio = sineRamp[absInt(splitSin)];
                            if (splitSin < 0) {
                                splitRatio = -splitRatio;
                            }
                            rightCurve += splitCos * (splitSin * splitRatio >> 8) >> 16;
                            carRightX[col][0] = rightCurve * width >> 12;
                        }
                    }
                    // Rows are drawn from the farthest (34) to the nearest, moving y down.
                    for (; row > 0; row--) {
                        int seg;
                        if ((seg = base + laneOffsets[row]) >= 123) {
                            seg -= 123;
                        }
                        int prevSeg;
                        if ((prevSeg = base + laneOffsets[row - 1]) >= 123) {
                            prevSeg -= 123;
                        }
                        // Fork rows turn on split drawing; once a fork row is seen, clipping stays
                        // on.
                        if (!inCurveEvent) {
                            if ((trackCurves[seg][2] & 0xc0000000) != 0) {
                                split = 1;
                                clipped = 1;
                            } else {
                                split = 0;
                            }
                        }
                        // Image line x: the row's x minus 34, shifted by the car offset scaled for
                        // the row depth.
                        int roadX = carLeftX[row][0] - 34 + (-carX * slopeTable[depth] >> 8);
                        // The branches slide apart by splitOffset on the side of the chosen
                        // branch.
                        if (split != 0) {
                            splitX = carRightX[row][0] - 34 + (-carX * slopeTable[depth] >> 8);
                            if (turnDir == 2) {
                                roadX += splitOffset;
                            }
                            if (turnDir == 1) {
                                splitX -= splitOffset;
                            }
                        }
                        // rowAccum gathers the projected height change between this row and the
                        // nearer one in 16.16; each whole 65536 is one scanline of road.
                        if ((rowAccum += trackSegments[seg][0] * cos - laneOffsets[row] * sin - (trackSegments[prevSeg][0] * cos - laneOffsets[row - 1] * sin)) >= 0
                                && y >= 28 && y <= screenBottom) {
                            int clipX;
                            int clipW;
                            if (split != 0) {
                                // Each branch is clipped at the middle between them; once they
                                // touch, both are pulled apart by half the overlap, scaled for
                                // depth.
                                clipX = 98 + roadX - (98 * slopeTable[depth] >> 8);
                                splitEdge = 98 + splitX + (98 * slopeTable[depth] >> 8);
                                clipW = 128 - clipX;
                                int gap = clipX - splitEdge;
                                if (merged == 0) {
                                    if (gap <= 0) {
                                        merged = 1;
                                        int shift = (-gap >> 1) * slopeTable[depth] >> 8;
                                        clipX += shift;
                                        splitEdge -= shift + 2;
                                    }
                                } else {
                                    int shift = (-gap >> 1) * slopeTable[depth] >> 8;
                                    clipX += shift;
                                    splitEdge -= shift + 2;
                                }
                            } else {
                                clipX = 0;
                                clipW = 128;
                            }
                            // One scanline per whole unit; the fraction carries to the next row.
                            for (; rowAccum >= 65536; rowAccum -= 65536) {
                                if (clipped != 0) {
                                    graphics.setClip(clipX, y, clipW, 1);
                                }
                                // Copies one 196 px line of the road image: line
                                // roadFrameBase[frame] + depth.
                                DirectUtils.getDirectGraphics(graphics)
                                        .drawPixels(carSprite, true, 196 * (roadFrameBase[frame] + depth), 196, roadX, y, 196, 1, 0, 4444);
                                if (split != 0) {
                                    graphics.setClip(0, y, splitEdge, 1);
                                }
                                if (split != 0) {
                                    DirectUtils.getDirectGraphics(graphics)
                                            .drawPixels(carSprite, true, 196 * (roadFrameBase[frame] + depth), 196, splitX, y, 196, 1, 0, 4444);
                                }
                                y++;
                            }
                            // One more line overlaps the next row to close gaps.
                            if (y + 1 < screenBottom) {
                                if (clipped != 0) {
                                    graphics.setClip(clipX, y, clipW, 1);
                                }
                                DirectUtils.getDirectGraphics(graphics)
                                        .drawPixels(carSprite, true, 196 * (roadFrameBase[frame] + depth), 196, roadX, y, 196, 1, 0, 4444);
                                if (split != 0) {
                                    graphics.setClip(0, y, splitEdge, 1);
                                }
                                if (split != 0) {
                                    DirectUtils.getDirectGraphics(graphics)
                                            .drawPixels(carSprite, true, 196 * (roadFrameBase[frame] + depth), 196, splitX, y, 196, 1, 0, 4444);
                                }
                            }
                        } else if (rowAccum < 0) {
                            // A falling height change (a crest hiding road) fills the covered band
                            // with the current color and moves y back, keeping the fraction.
                            if (clipped != 0) {
                                graphics.setClip(0, y + (rowAccum >> 16), 128, -(rowAccum >> 16) + 1);
                            }
                            graphics.fillRect(0, y + (rowAccum >> 16), 128, -(rowAccum >> 16) + 1);
                            y += (rowAccum >> 16) - 1;
                            rowAccum = (rowAccum & 0xffff) + 65536;
                        } else {
                            // Rows outside the road area only move y and keep the fraction.
                            y += (rowAccum >> 16) + 1;
                            rowAccum = (rowAccum & 0xffff) - 65536;
                        }
                        int rowSeg;
                        // Objects on every segment between this row and the nearer one.
                        int span = (rowSeg = laneOffsets[row]) - laneOffsets[row - 1];
                        int objSeg;
                        if ((objSeg = rowSeg + base) >= 123) {
                            objSeg -= 123;
                        }
                        while (span-- > 0) {
                            int leftObj;
                            // Left objects sit at minus their offset and right ones at plus,
                            // scaled for depth. The cell takes a size step from carFrames by
                            // segment distance, bit 8 picks the slot's palette page and bits 9 to
                            // 11 the row.
                            if ((leftObj = roadSegments[(objSeg << 2) + 0]) != -1) {
                                drawCell(graphics, 98 + roadX - (roadSegments[(objSeg << 2) + 1] * slopeTable[depth] >> 8), y + 1,
                                        (leftObj & 0xff) + carFrames[laneOffsets[row]],
                                        instance.pageSlice(slotPages[(leftObj & 0x100) >> 8], (leftObj & 0xe00) >> 9));
                            }
                            int rightObj;
                            if ((rightObj = roadSegments[(objSeg << 2) + 2]) != -1) {
                                drawCell(graphics, 98 + roadX + (roadSegments[(objSeg << 2) + 3] * slopeTable[depth] >> 8), y + 1,
                                        (rightObj & 0xff) + carFrames[laneOffsets[row]],
                                        instance.pageSlice(slotPages[(rightObj & 0x100) >> 8], (rightObj & 0xe00) >> 9));
                            }
                            if (--objSeg < 0) {
                                objSeg += 123;
                            }
                        }
                        // Depth grows by 197/256 per row.
                        y++;
                        depth = (depthAccum += sway) >> 8;
                    }
                    // With a branch chosen, the branches slide 35 px further apart each paint.
                    if (turnDir != 0) {
                        splitOffset += 35;
                    }
                    graphics.setClip(0, 28, 128, 100);
                    // The cockpit uses the same shake formula as the view.
                    int tilt = (frameCounter & 1) == 0 ? steerAngle >> 9 : -(steerAngle + 256 >> 9);
                    if (steerSpeed < 0) {
                        tilt -= -steerSpeed >> 11;
                    }
                    if (steerSpeed > 0) {
                        tilt += steerSpeed >> 11;
                    }
                    int cockpitBounce;
                    if ((cockpitBounce = tilt + drift) > 4) {
                        cockpitBounce = 4;
                    }
                    if (cockpitBounce < -4) {
                        cockpitBounce = -4;
                    }
                    // While sliding the cockpit shifts against the steering up to half its extra
                    // width. With hudWidth 160 and yawRate -1024 the shift is 16 px.
                    int carShift = 0;
                    if (offRoad) {
                        if (yawRate < 0) {
                            if ((carShift = -(yawRate * ((hudWidth - 128 << 7) * 64 >> 8)) >> 16) > hudWidth - 128 >> 1) {
                                carShift = hudWidth - 128 >> 1;
                            }
                        } else if ((carShift = -(yawRate * ((hudWidth - 128 << 7) * 64 >> 8) >> 16)) < -(hudWidth - 128 >> 1)) {
                            carShift = -(hudWidth - 128 >> 1);
                        }
                    }
                    graphics.drawImage(speedometerImage, -(hudWidth - 128 >> 1) + carShift, -4 + cockpitBounce + 28, 0);
                    graphics.drawImage(hudImage, -(hudWidth - 128 >> 1) + carShift, 128 - hudImage.getHeight() + 4 + cockpitBounce, 0);
                    // Wheel angle is 166/256 of the steering size when gripping and eases toward
                    // it while sliding.
                    int absYaw = absInt(yawRate);
                    if (!offRoad) {
                        needleAngle = absYaw * 166 >> 8;
                    } else {
                        needleAngle += (absYaw - needleAngle + 1) * 192 >> 8;
                    }
                    if (needleAngle > 1024) {
                        needleAngle = 1024;
                    }
                    int wheel;
                    if (yawRate < 0) {
                        wheel = -needleAngle;
                    } else {
                        wheel = needleAngle;
                    }
                    // Wheel angle 0 maps to -256, a quarter cycle back; the knob cell moves on a
                    // 34 by 31 px ellipse around (52, 128).
                    int wheelAngle = (wheel * 36 >> 8) - 256 & 0x3ff;
                    drawCell(graphics, 52 + carShift + ((sineTable[wheelAngle + 256 & 0x3ff] >> 8) * 34 >> 8),
                            128 + cockpitBounce + ((sineTable[wheelAngle] >> 8) * 31 >> 8), tileFirstCell[(slotHandles[0] & 0xfff) + 1],
                            instance.pageSlice(slotPages[0], 4));
                    // A curve or fork sign takes precedence over the jump warning; each counts its
                    // frames down to removal.
                    if (eventSprite != -1) {
                        if (eventTicks == 0) {
                            eventSprite = -1;
                        } else {
                            int signX = 56;
                            if (eventSide == 1) {
                                signX = 72;
                            }
                            drawCell(graphics, signX, 28 + speedometerImage.getHeight(),
                                    tileFirstCell[(slotHandles[0] & 0xfff) + (eventSprite & 0xfff)] + ((eventSprite & 0xf000) >> 12),
                                    instance.pageSlice(slotPages[0], 1));
                            eventTicks--;
                        }
                    } else if (flashSprite != -1) {
                        if (flashTicks == 0) {
                            flashSprite = -1;
                        } else {
                            drawCell(graphics, 64, 28 + speedometerImage.getHeight(), tileFirstCell[(slotHandles[0] & 0xfff) + flashSprite],
                                    instance.pageSlice(slotPages[0], 1));
                            flashTicks--;
                        }
                    }
                    if (hitSprite != -1) {
                        if (hitTicks == 0) {
                            hitSprite = -1;
                        } else {
                            // Pickup icon blinks, skipped on every fourth frame.
                            if ((hitTicks & 3) != 0) {
                                drawCell(graphics, 15, 61, tileFirstCell[(slotHandles[0] & 0xfff) + hitSprite], instance.pageSlice(slotPages[0], 3));
                            }
                            hitTicks--;
                        }
                    }
                    // The HUD strip is cleared and its labels redrawn only when dirty.
                    if (hudDirty) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 128, 28);
                        graphics.fillRect(0, 0, 128, 28);
                        drawSprite(graphics, 43, 13, ((slotHandles[0] & ~0xffff) >> 16) + 45, 0, instance.pageSlice(slotPages[0], 2));
                        drawSprite(graphics, 86, 13, ((slotHandles[0] & ~0xffff) >> 16) + 44, 0, instance.pageSlice(slotPages[0], 2));
                        drawSprite(graphics, 29, 3, ((slotHandles[0] & ~0xffff) >> 16) + 43, 0, instance.pageSlice(slotPages[0], 2));
                    }
                    // Status tiles drawn at (128, 128) rely on their cells' own offsets for
                    // placement.
                    drawCell(graphics, 128, 128, tileFirstCell[(slotHandles[0] & 0xfff) + 5], instance.pageSlice(slotPages[0], 1));
                    int boostIcon = -1;
                    // Icons appear at about one third (21626) and two thirds (43253) of 65536.
                    if (stabilityBoost >= 43253) {
                        boostIcon = 1;
                    } else if (stabilityBoost >= 21626) {
                        boostIcon = 0;
                    }
                    if (boostIcon >= 0) {
                        drawCell(graphics, 128, 128, tileFirstCell[(slotHandles[0] & 0xfff) + 4] + boostIcon, instance.pageSlice(slotPages[0], 1));
                    }
                    int damageIcon = -1;
                    if (damage >= 43253) {
                        damageIcon = 3;
                    } else if (damage >= 21626) {
                        damageIcon = 2;
                    }
                    if (damageIcon >= 0) {
                        drawCell(graphics, 128, 128, tileFirstCell[(slotHandles[0] & 0xfff) + 4] + damageIcon, instance.pageSlice(slotPages[0], 1));
                    }
                    // Tachometer sprite 2 to 10: 45 * engineLoad / 65536, e.g. 12800 gives 8.
                    int rpm = 9 * engineLoad * 5 >> 16;
                    if (hudCache[0] != rpm || hudDirty) {
                        graphics.setClip(0, 0, 128, 128);
                        drawSprite(graphics, 2, 2, ((slotHandles[0] & ~0xffff) >> 16) + 2 + rpm, 0, instance.pageSlice(slotPages[0], 2));
                        hudCache[0] = rpm;
                    }
                    graphics.setColor(0);
                    // Speed shown as (150 * (speed / 256) + 256) * 3495 / 2^20; full speed 76800
                    // gives 150.
                    String digits = Integer.toString((150 * (speed >> 8) + 256) * 3495 >> 20);
                    while (digits.length() < 3) {
                        digits = "0" + digits;
                    }
                    int digitX = 19;
                    for (int d = 0; d < 3; d++) {
                        int digit = digits.charAt(d) - 48;
                        if (hudCache[1 + d] != digit || hudDirty) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.fillRect(digitX, 19, 5, 6);
                            drawSprite(graphics, digitX, 19, ((slotHandles[0] & ~0xffff) >> 16) + 32 + digit, 0, instance.pageSlice(slotPages[0], 2));
                            hudCache[1 + d] = digit;
                        }
                        digitX += 6;
                    }
                    // Gear sprite shows gear + 1, so gears 0 to 5 read 1 to 6.
                    if (hudCache[6] != gear || hudDirty) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.fillRect(13, 12, 5, 6);
                        drawSprite(graphics, 13, 12, ((slotHandles[0] & ~0xffff) >> 16) + 32 + (gear + 1), 0, instance.pageSlice(slotPages[0], 2));
                        hudCache[6] = gear;
                    }
                    // Clock digits minutes, tens, seconds, tenths; separator sprite 42 is drawn
                    // before the second and fourth with 2 px gaps.
                    int lapDigit = 4;
                    int lapX = 96;
                    for (int d = 0; d < 4; d++) {
                        if (d == 1 || d == 3) {
                            if (hudDirty) {
                                drawSprite(graphics, lapX, 15, ((slotHandles[0] & ~0xffff) >> 16) + 32 + 10, 0, instance.pageSlice(slotPages[0], 2));
                            }
                            lapX += 2;
                        }
                        int value = lapDigits[lapDigit--];
                        if (hudCache[7 + d] != value || hudDirty) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.fillRect(lapX, 15, 5, 6);
                            drawSprite(graphics, lapX, 15, ((slotHandles[0] & ~0xffff) >> 16) + 32 + value, 0, instance.pageSlice(slotPages[0], 2));
                            hudCache[7 + d] = value;
                        }
                        lapX += 6;
                    }
                    // Same layout for the reference time at x 56.
                    int bestDigit = 4;
                    int bestX = 56;
                    for (int d = 0; d < 4; d++) {
                        if (d == 1 || d == 3) {
                            if (hudDirty) {
                                drawSprite(graphics, bestX, 15, ((slotHandles[0] & ~0xffff) >> 16) + 32 + 10, 0, instance.pageSlice(slotPages[0], 2));
                            }
                            bestX += 2;
                        }
                        int value = timeDigits[bestDigit--];
                        if (hudCache[11 + d] != value || hudDirty) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.fillRect(bestX, 15, 5, 6);
                            drawSprite(graphics, bestX, 15, ((slotHandles[0] & ~0xffff) >> 16) + 32 + value, 0, instance.pageSlice(slotPages[0], 2));
                            hudCache[11 + d] = value;
                        }
                        bestX += 6;
                    }
                    int progress = 65;
                    int passed;
                    // Progress is the highest event count reached; in state 4 the bar is full, 65
                    // px.
                    if ((passed = eventOffset - 3) < speedBar) {
                        passed = speedBar;
                    } else {
                        speedBar = passed;
                    }
                    if (gameState != 4) {
                        progress = 65 * passed * speedScale >> 16;
                    }
                    if (hudCache[15] != progress || hudDirty) {
                        graphics.setColor(65280);
                        graphics.setClip(0, 0, 128, 28);
                        graphics.fillRect(43, 5, progress, 3);
                        hudCache[15] = progress;
                    }
                    int fuelBar;
                    // The fuel bar grows 24 px down as fuel is used and blinks below a third.
                    if ((fuelBar = 24 * (65536 - fuel) >> 16) > 0) {
                        if (fuel < 21626 && (frameCounter & 1) != 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.setClip(0, 28, 128, 100);
                        graphics.fillRect(123, 100, 2, fuelBar);
                    }
                    hudDirty = false;
                    graphics.setClip(0, 0, 128, 128);
                    String[] countdown = {"3", "2", "1", "GO!"};
                    // Each countdown label shows in the last 750 ms of its one second step. "GO!"
                    // starts the race with sound 4 and a vibration, and the other steps play sound
                    // 3 once.
                    if (countdownIndex < countdown.length) {
                        if (timerExpired) {
                            setDeadline(1000);
                            countdownIndex++;
                            raceDone = false;
                        }
                        if (System.currentTimeMillis() >= phaseDeadline - 750L) {
                            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            graphics.setColor(0);
                            int textX = 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(countdown[countdownIndex]) >> 1;
                            drawOutlined(graphics, countdown[countdownIndex], textX, (screenBottom >> 1) - 8);
                            if (gameState == 0 && countdownIndex == countdown.length - 1) {
                                gameState = 1;
                                raiseBoostPeak(1536);
                                if (!raceDone) {
                                    raceDone = true;
                                    requestSound(4);
                                    requestVibra(500);
                                }
                            } else if (!raceDone) {
                                raceDone = true;
                                requestSound(3);
                            }
                        }
                    }
                    // Out of fuel shows text entries 16 and 17.
                    if (gameState == 2 || gameState == 3) {
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        graphics.setColor(0);
                        String first = text(16);
                        String second = text(17);
                        int firstX = 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(first) >> 1;
                        int secondX = 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(second) >> 1;
                        int height = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
                        drawOutlined(graphics, first, firstX, (screenBottom >> 1) - 8);
                        drawOutlined(graphics, second, secondX, (screenBottom >> 1) - 8 + height);
                    }
                    if (gameState == 4) {
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        graphics.setColor(0);
                        String message = text(18);
                        int messageX = 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(message) >> 1;
                        drawOutlined(graphics, message, messageX, (screenBottom >> 1) - 8);
                    }
                }
                // Pause box: two rows with a highlight while running, or the end text after
                // quitting.
                if (paused) {
                    graphics.setColor(10526912);
                    graphics.fillRect(2, 38, 124, 41);
                    graphics.setColor(5267648);
                    graphics.fillRect(4, 40, 120, 37);
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    if (!raceOver) {
                        graphics.setColor(16752704);
                        graphics.fillRect(8, 42 + pauseSelection * 17, 112, 16);
                        graphics.setColor(0);
                        drawOutlined(graphics, labelStart, 61 - (labelStartWidth >> 1), 41);
                        drawOutlined(graphics, labelRace, 61 - (labelRaceWidth >> 1), 58);
                    } else {
                        graphics.setColor(0);
                        drawOutlined(graphics, labelTitle, 61 - (labelTitleWidth >> 1), 49);
                    }
                }
                return;
            case 5:
                {
                    String title = "";
                    String subtitle = "";
                    // Line height from sprite 72 of the loaded font resource.
                    int lineHeight = spriteHeight[72] + spriteOffsetY[72];
                    int timeY;
                    // Times sit four lines down unless that would crowd the bottom.
                    if ((timeY = 16 + lineHeight * 4) + lineHeight * 2 > 128 - lineHeight * 2) {
                        timeY = 128 - lineHeight * 4;
                    }
                    int mode;
                    // Three outcomes: the player beat the time (mode 1), a mode-1 race without a
                    // win (mode 2), or a series race without a win (mode 0, no screen, titleDrawn
                    // set).
                    if (timerValue > finishTime) {
                        mode = 1;
                        graphics.drawImage(resultImage, 0, 0, 0);
                        title = text(19);
                        subtitle = text(20);
                        String caption = text(21);
                        drawText(graphics, caption, 128 - measure(caption, 0, hudFontId, 7) >> 1, timeY, 0, hudFontId, 7, instance.pageSlice(fontId, 1));
                        // The time blinks until the race ends.
                        if (raceOver || (frameCounter & 7) < 5) {
                            int minutes = this.lapDigits[4];
                            int seconds = this.lapDigits[3] * 10 + this.lapDigits[2];
                            int tenths = this.lapDigits[1];
                            String minStr = (minutes < 10 ? "0" : "") + Integer.toString(minutes);
                            String secStr = (seconds < 10 ? "0" : "") + Integer.toString(seconds);
                            String tenthStr = Integer.toString(tenths);
                            drawText(graphics, minStr, 25, timeY + lineHeight, 32778, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, "'", 51, timeY + lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, secStr, 53, timeY + lineHeight, 32778, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, ",", 80, timeY + lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, tenthStr, 82, timeY + lineHeight, 32778, hudFontId, 7, instance.pageSlice(fontId, 1));
                        }
                        // Series win shows both soft-key icons once the 30 frame wait is over.
                        if (instance.saveData[64] == 0 && idleTicks == 30) {
                            instance.drawSprite(graphics, 0, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                            instance.drawSprite(graphics, 103, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                        }
                    } else if (instance.saveData[64] == 1) {
                        mode = 2;
                        graphics.drawImage(resultImage, 0, 0, 0);
                        title = text(22);
                        subtitle = text(23);
                    } else {
                        mode = 0;
                        titleDrawn = true;
                    }
                    if (mode != 0) {
                        int titleX = 128 - measure(title, 0, hudFontId, 7) >> 1;
                        int subtitleX = 128 - measure(subtitle, 0, hudFontId, 7) >> 1;
                        drawText(graphics, title, titleX, 16, 0, hudFontId, 7, instance.pageSlice(fontId, 1));
                        drawText(graphics, subtitle, subtitleX, 16 + lineHeight, 0, hudFontId, 7, instance.pageSlice(fontId, 1));
                    }
                    return;
                }
            case 6:
                {
                    // Standings are drawn once; rows stop when the next would pass y 112.
                    int lineHeight = spriteHeight[72] + spriteOffsetY[72];
                    int top = 1 + (384 * lineHeight >> 8);
                    if (!finished) {
                        graphics.drawImage(resultImage, 0, 0, 0);
                        String header = text(9) + "  " + Integer.toString(lastLevel + 1);
                        String plus = "";
                        drawText(graphics, header, 128 - measure(header, 0, hudFontId, 7) >> 1, 1, 0, hudFontId, 7, instance.pageSlice(fontId, 1));
                        for (int rank = 0; rank < 8 && top + rank * lineHeight + lineHeight + (lineHeight >> 1) <= 112; rank++) {
                            // Times in tenths from the 16.16 values: minutes, seconds and tenths.
                            int minutes = rankings[rank * 2 + 1] / 600 >> 16;
                            int seconds = (rankings[rank * 2 + 1] / 10 >> 16) % 60;
                            int tenths = (rankings[rank * 2 + 1] >> 16) % 10;
                            String place = Integer.toString(rank + 1);
                            // Name is the driver's text entry without its first two characters.
                            String name = " - " + text(trackOrder[rankings[rank * 2 + 0]]).substring(2);
                            String minStr = (minutes < 10 ? "0" : "") + Integer.toString(minutes);
                            String secStr = (seconds < 10 ? "0" : "") + Integer.toString(seconds);
                            String tenthStr = Integer.toString(tenths);
                            drawText(graphics, place, -2, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, name, 2, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, plus, 72, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, minStr, 74, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, "'", 94, top + rank * lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, secStr, 92, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, ",", 113, top + rank * lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, tenthStr, 112, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            // Rows after the first show a "+" before the gap.
                            plus = "+";
                        }
                    }
                    finished = true;
                    // Soft-key icons appear after the wait when the player won.
                    if (instance.saveData[67] == 2 && idleTicks == 30) {
                        instance.drawSprite(graphics, 0, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                        instance.drawSprite(graphics, 103, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                    }
                    return;
                }
            case 7:
                graphics.drawImage(resultImage, 0, 0, 0);
                instance.drawSprite(graphics, 0, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                instance.drawSprite(graphics, 103, 112, ((hudFontId & ~0xffff) >> 16) + 2, 0, instance.pageSlice(fontId, 2));
                return;
            case 8:
                {
                    int lineHeight = spriteHeight[72] + spriteOffsetY[72];
                    int top = 1 + (384 * lineHeight >> 8);
                    // Totals table: repeated pick of the lowest unlisted total, each row after the
                    // first shown as a gap to the leader.
                    if (!finished) {
                        graphics.drawImage(resultImage, 0, 0, 0);
                        String header = text(10);
                        String plus = "";
                        int leaderTotal = 0;
                        boolean[] listed = new boolean[8];
                        int best = 0;
                        drawText(graphics, header, 128 - measure(header, 0, hudFontId, 7) >> 1, 1, 0, hudFontId, 7, instance.pageSlice(fontId, 1));
                        for (int rank = 0; rank < 8 && top + rank * lineHeight + lineHeight + (lineHeight >> 1) <= 112; rank++) {
                            int lowest = Integer.MAX_VALUE;
                            for (int k = 0; k < 8; k++) {
                                if (totals[k] < lowest && !listed[k]) {
                                    lowest = totals[k];
                                    best = k;
                                }
                            }
                            listed[best] = true;
                            int shown;
                            if (rank == 0) {
                                shown = leaderTotal = totals[best];
                            } else {
                                shown = totals[best] - leaderTotal;
                            }
                            int minutes = shown / 600 >> 16;
                            int seconds = (shown / 10 >> 16) % 60;
                            int tenths = (shown >> 16) % 10;
                            String place = Integer.toString(rank + 1);
                            String name = " - " + text(trackOrder[best]).substring(2);
                            String minStr = (minutes < 10 ? "0" : "") + Integer.toString(minutes);
                            String secStr = (seconds < 10 ? "0" : "") + Integer.toString(seconds);
                            String tenthStr = Integer.toString(tenths);
                            drawText(graphics, place, -2, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, name, 2, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, plus, 72, top + rank * lineHeight, -1, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, minStr, 74, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, "'", 94, top + rank * lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, secStr, 92, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, ",", 113, top + rank * lineHeight, 32768, hudFontId, 7, instance.pageSlice(fontId, 1));
                            drawText(graphics, tenthStr, 112, top + rank * lineHeight, 32776, hudFontId, 7, instance.pageSlice(fontId, 1));
                            plus = "+";
                            // After the final level (index 6) the result code records whether the
                            // player (driver 0) leads the totals: 4 if so, 3 if not.
                            if (rank == 0 && levelIndex == 6 && best == 0) {
                                instance.saveData[67] = 4;
                            } else if (rank == 0 && levelIndex == 6) {
                                instance.saveData[67] = 3;
                            }
                        }
                    }
                    finished = true;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Keeps the largest request of the frame.
     */
    private void raiseBoostPeak(int amount) {
        if (boostPeak < amount) {
            boostPeak = amount;
        }
    }

    private void loadTrack(int levelIdx) {
        // Loads the level's road image, its sprite resources and palette pages, side image, colors
        // and event table.
        Image source = loadImage(bgPaths[levelTable[levelIdx][2][0]]);
        // Only a mutable image gives a Graphics for getPixels, so the image is drawn into a blank
        // mutable copy first.
        Image copy = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        DirectUtils.getDirectGraphics(copy.getGraphics()).drawImage(source, 0, 0, 0, 0);
        System.gc();
        // Needs slotHandles and slotPages allocated and the tile counters cleared beforehand,
        // which startRace does.
        carSprite = new short[copy.getWidth() * copy.getHeight()];
        DirectUtils.getDirectGraphics(copy.getGraphics())
                .getPixels(carSprite, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight(), 4444);
        System.gc();
        // Row 0 holds triples: slot, menuPaths index, page offset in "/4".
        int length = levelTable[levelIdx][0].length;
        int pos = 0;
        while (pos < length) {
            int slot = levelTable[levelIdx][0][pos++];
            slotHandles[slot] = addResource(menuPaths[levelTable[levelIdx][0][pos++]]);
            slotPages[slot] = instance.addPage("/4", levelTable[levelIdx][0][pos++]);
        }
        // All slots are decoded together, so handles from addResource match the arrays.
        buildTiles();
        loadPages();
        System.gc();
        horizonImage = loadImage(sideImagePaths[levelTable[levelIdx][3][0]]);
        carWidth = horizonImage.getWidth();
        roadColor = levelTable[levelIdx][1][0];
        grassColor = levelTable[levelIdx][1][1];
        eventRecord = levelTable[levelIdx][4][0];
        eventTable = loadIntMatrix(eventRecord);
    }

    // Builds the race result table against the rivals and stores the best time.
    private void recordTime(int time) {
        // Series mode places the player among seven rivals finishing at the reference time plus
        // growing random gaps.
        lastLevel = levelIndex;
        if (instance.saveData[64] == 0) {
            int placed = 0;
            int gap = 0;
            int lead = 0;
            int found = 0;
            boolean[] used = new boolean[7];
            for (int rank = 0; rank < 8; rank++) {
                // The player takes the first rank whose reference plus gap is not faster than the
                // time.
                if (found == 0 && lapTimes[levelIndex] + gap >= time) {
                    found = 1;
                    rankings[rank * 2 + 0] = 0;
                    // A player on rank 0 keeps an absolute time, and lead is the margin over the
                    // reference. With reference 1200 and time 1150 in tenths, lead is 50 and the
                    // next rival at gap 100 shows 150.
                    if (gap == 0) {
                        if (this.bestTime > time) {
                            this.bestTime = time;
                        }
                        rankings[1] = time;
                        lead = lapTimes[levelIndex] - time;
                        instance.saveData[67] = 2;
                    } else {
                        // The player's row holds the gap to the leader.
                        rankings[rank * 2 + 1] = time - lapTimes[levelIndex];
                        if (rank == 0) {
                            instance.saveData[67] = 2;
                        } else {
                            instance.saveData[67] = 3;
                        }
                    }
                    totals[0] += time;
                } else if (placed < 7) {
                    int rival;
                    // Rivals are drawn at random and probed linearly for an unused one.
                    for (rival = absInt(random.nextInt() % 7); used[rival]; rival++, rival %= 7) {
                    }
                    used[rival] = true;
                    rankings[rank * 2 + 0] = rival + 1;
                    // The first rival row holds the reference time; later rows hold gap plus lead,
                    // their distance from the leader.
                    if (gap == 0) {
                        rankings[rank * 2 + 1] = lapTimes[levelIndex];
                    } else {
                        rankings[rank * 2 + 1] = gap + lead;
                    }
                    // Each rival's total gets its finishing time.
                    totals[rival + 1] += lapTimes[levelIndex] + gap;
                    placed++;
                }
                // Gaps grow by 100 tenths plus or minus up to 50 per rank.
                gap += 6553600 + random.nextInt() % 3276800;
            }
            // Slower than every rival: the player takes the last row, a lower place.
            if (found == 0) {
                // The player's row is the eighth, with its gap.
                instance.saveData[67] = 3;
                rankings[14] = 0;
                rankings[15] = time - lapTimes[levelIndex];
                totals[0] += time;
            }
            // Only a win persists totals and unlocks the next level, capped at 6; otherwise the
            // next startRace reloads the saved totals.
            if (instance.saveData[67] == 2) {
                for (int i = 0; i < 8; i++) {
                    saveData[4 + i * 4 + 0] = (byte) (totals[i] & 0xff);
                    saveData[4 + i * 4 + 1] = (byte) (totals[i] >> 8 & 0xff);
                    saveData[4 + i * 4 + 2] = (byte) (totals[i] >> 16 & 0xff);
                    saveData[4 + i * 4 + 3] = (byte) (totals[i] >> 24 & 0xff);
                }
                levelIndex++;
                if (levelIndex > 6) {
                    levelIndex = 6;
                }
                instance.saveData[2] = (byte) levelIndex;
            }
        } else if (this.bestTime > time) {
            // Mode 1 only keeps a faster time.
            this.bestTime = time;
        }
        // The best time is stored for the level raced and the first 64 bytes are saved.
        saveData[36 + lastLevel * 4 + 0] = (byte) (this.bestTime & 0xff);
        saveData[36 + lastLevel * 4 + 1] = (byte) (this.bestTime >> 8 & 0xff);
        saveData[36 + lastLevel * 4 + 2] = (byte) (this.bestTime >> 16 & 0xff);
        saveData[36 + lastLevel * 4 + 3] = (byte) (this.bestTime >> 24 & 0xff);
        saveRecord("S", saveData, 64);
    }

    private void initSave() {
        // Fresh save: sound and vibration on, totals zero, default best times, series at level 0.
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[0] = 1;
        saveData[1] = 1;
        for (int i = 0; i < 32; i++) {
            saveData[4 + i] = 0;
        }
        writeTimes();
        saveData[2] = 0;
        saveRecord("S", saveData, 64);
    }

    private void writeTimes() {
        int sum = 0;
        // Default best times per level, plus their sum in bytes 60 to 63.
        for (int i = 0; i < 6; i++) {
            saveData[36 + i * 4 + 0] = (byte) (lapTimes[i] & 0xff);
            saveData[36 + i * 4 + 1] = (byte) (lapTimes[i] >> 8 & 0xff);
            saveData[36 + i * 4 + 2] = (byte) (lapTimes[i] >> 16 & 0xff);
            saveData[36 + i * 4 + 3] = (byte) (lapTimes[i] >> 24 & 0xff);
            sum += lapTimes[i];
        }
        saveData[60] = (byte) (sum & 0xff);
        saveData[61] = (byte) (sum >> 8 & 0xff);
        saveData[62] = (byte) (sum >> 16 & 0xff);
        saveData[63] = (byte) (sum >> 24 & 0xff);
    }

    // Maps a key code to an input bit; slot 0 is a press, slot 2 a release.
    private void updateKey(int key, int slot) {
        int bit;
        // Keypad 2, 8, 4, 6 or codes -1 to -4 give bits 1, 2, 4, 8. Fire, 5 and 0 give 16; 1 and 7
        // give 32; 3 and 9 give 64; codes -6 and -7 give bits 24 and 25. Other keys are ignored.
        switch (key) {
            case -7:
                bit = 33554432;
                break;
            case -6:
                bit = 16777216;
                break;
            case -5:
            case KEY_NUM0:
            case KEY_NUM5:
                bit = 16;
                break;
            case -4:
            case KEY_NUM6:
                bit = 8;
                break;
            case -3:
            case KEY_NUM4:
                bit = 4;
                break;
            case -2:
            case KEY_NUM8:
                bit = 2;
                break;
            case -1:
            case KEY_NUM2:
                bit = 1;
                break;
            case KEY_NUM1:
            case KEY_NUM7:
                bit = 32;
                break;
            case KEY_NUM3:
            case KEY_NUM9:
                bit = 64;
                break;
            default:
                return;
        }
        // A press sets the down and new-press bits and withdraws a release not yet applied; a
        // release sets the release bit.
        inputState[slot] |= bit;
        inputState[slot + 1] |= bit;
        inputState[slot + 2] &= ~bit;
    }

    private void initSplash() {
        // Loading screen for up to 9 seconds.
        loadingImage = loadImage("/13");
        setPhase(3, 9000);
        menuPending = false;
        phaseTicks = 0;
        System.gc();
    }

    private void setPhase(int phase, int durationMs) {
        // Every phase change restarts the wait.
        this.phase = phase;
        setDeadline(durationMs);
    }

    private void releaseSplash() {
        initSlots(0, 0);
        releaseTiles();
        splashImage = null;
        loadingImage = null;
        System.gc();
    }

    private byte updatePhase() {
        // Startup order: 3 loading, 4 switch, 1 splash, 2 leaving, then 0 hands over to the menu.
        switch (phase) {
            case 0:
                timerExpired = true;
                return 2;
            case 1:
            case 3:
                // Tick 0 requests the first sound, and tick 1 builds every sound and the splash
                // image while the loading screen shows.
                if (phaseTicks == 0) {
                    requestSound(0);
                    break;
                }
                if (phaseTicks == 1) {
                    instance.loadAllSounds();
                    splashImage = loadImage("/5");
                    break;
                }
                if (phaseTicks > 15) {
                    // From the splash phase, the menu is built once the tick count passes 15.
                    if (menuPending) {
                        silence();
                        releaseTiles();
                        releaseSplash();
                        initMenuState();
                        menuPending = false;
                    }
                    // Waits for the timer or any direction, fire or soft key.
                    if (!timerExpired && (keysPressed & 0x300001f) == 0) {
                        break;
                    }
                    phase++;
                }
                break;
            case 2:
                // Phase 0 sets timerExpired and returns 2 so the loop enters the menu.
                setPhase(0, 0);
                break;
            case 4:
                // The splash shows for up to 6 seconds.
                setPhase(1, 6000);
                menuPending = true;
                break;
            default:
                break;
        }
        phaseTicks++;
        return 0;
    }

    private void paintPhase(Graphics graphics) {
        switch (phase) {
            case 1:
            case 2:
                // Splash image bottom-centered with text 8 outlined in black, drawn from four
                // offset copies.
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 128 - splashImage.getWidth() >> 1, 128 - splashImage.getHeight(), 0);
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(0);
                    graphics.drawString(instance.text(8), 7, 115, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(instance.text(8), 5, 115, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(instance.text(8), 6, 116, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(instance.text(8), 6, 114, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(16777215);
                    graphics.drawString(instance.text(8), 6, 115, Graphics.BOTTOM | Graphics.LEFT);
                    return;
                }
                return;
            case 3:
            case 4:
                // Loading image bottom-centered.
                graphics.drawImage(loadingImage, 128 - loadingImage.getWidth() >> 1, 128 - loadingImage.getHeight(), 0);
                return;
            default:
                return;
        }
    }

    public RacingCanvas(CTmidlet midlet) {
        // 64 saved bytes plus five transient ones.
        saveData = new byte[69];
        inputState = new int[5];
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        repaintPending = false;
        fullRepaint = false;
        showPending = false;
        stopRequested = false;
        hidden = false;
        firstRun = true;
        // On failure the shared instance is cleared and no thread starts.
        if (!initGame()) {
            instance = null;
            return;
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    private boolean initGame() {
        // The constructor and run both call this; firstRun makes the second call do nothing.
        if (firstRun) {
            System.gc();
            timerExpired = true;
            random = new Random(System.currentTimeMillis());
            // Creates default save data when none is stored.
            if (!loadRecord("S", saveData)) {
                initSave();
            }
            instance.resetSound();
            loadResourceHeaders();
            // Transient bytes from 64 on always start at 0.
            for (int i = 64; i < saveData.length; ++i) {
                saveData[i] = 0;
            }
            // The text table sits at the start of "/12".
            loadText("/12", 0);
            nextFrameTime = System.currentTimeMillis();
            frameCounter = 0;
            initSplash();
            stateMachine = 3;
            display.setCurrent(this);
            // Keeps the display lights at full level.
            DeviceControl.setLights(0, 100);
            System.gc();
            firstRun = false;
        }
        return true;
    }

    /**
     * Game loop: input, one state update, sound, vibration, a synchronous repaint, then pacing to
     * 66 ms.
     */
    @Override
    public final void run() {
        if (!initGame()) {
            instance = null;
            midlet.quit();
            return;
        }
        while (!stopRequested) {
            pollKeys();
            switch (stateMachine) {
                case 1: {
                    switch (menuTick()) {
                        case 1: {
                            // Quitting from the menu ends the loop after freeing the menu.
                            stopRequested = true;
                            leaveMenu();
                            break;
                        }
                        case 3: {
                            // Starting a race drops keys from the menu. startRace and one update
                            // run before the state switches, so the first race paint has road.
                            keysHeld = 0;
                            keysPressed = 0;
                            leaveMenu();
                            startRace();
                            updateRace();
                            stateMachine = 2;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (updateRace()) {
                        case 2: {
                            // Leaving a race frees its assets, rebuilds the menu and runs one
                            // menuTick before the menu state takes over.
                            keysHeld = 0;
                            keysPressed = 0;
                            endRace();
                            initMenuState();
                            menuTick();
                            stateMachine = 1;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (updatePhase()) {
                        case 2: {
                            stateMachine = 1;
                        }
                    }
                    break;
                }
            }
            // Plays the frame's last sound request.
            instance.playRequested();
            // A vibration request runs at strength 100 and is then cleared.
            if (vibraMillis != 0) {
                try {
                    DeviceControl.startVibra(100, vibraMillis);
                }
                catch (Exception exception) {
                }
                vibraMillis = 0;
            }
            // Waits until paint has run, so update and drawing never overlap.
            if (!hidden) {
                instance.repaintPending = true;
                instance.repaint(0, 0, 128, 128);
                instance.serviceRepaints();
                do {
                    Thread.yield();
                } while (instance.repaintPending);
            }
            // Frames start at least 66 ms after the previous wait ended.
            do {
                Thread.yield();
            } while (nextFrameTime > System.currentTimeMillis());
            nextFrameTime = System.currentTimeMillis() + 66L;
            ++frameCounter;
            // Once the deadline passes, timerExpired stays set until the next setDeadline.
            if (timerExpired || System.currentTimeMillis() < phaseDeadline) continue;
            timerExpired = true;
        }
        instance.stopAllSounds();
        DeviceControl.stopVibra();
        DeviceControl.setLights(0, 0);
        midlet.quit();
    }

    /**
     * Draws the current state only when the loop asked for it; both flags are always cleared so
     * the loop's wait ends.
     */
    @Override
    protected final void paint(Graphics graphics) {
        if (!firstRun) {
            // After the canvas is shown again, this paint becomes a full repaint.
            if (showPending) {
                showPending = false;
                repaintPending = true;
                fullRepaint = true;
            }
            if (repaintPending) {
                switch (stateMachine) {
                    case 1: {
                        paintMenuLayer(graphics);
                        break;
                    }
                    case 2: {
                        paintRace(graphics);
                        break;
                    }
                    case 3: {
                        paintPhase(graphics);
                    }
                }
            }
        }
        repaintPending = false;
        fullRepaint = false;
    }

    /**
     * Being hidden stops sound and vibration and pauses a running race; later sound requests are
     * dropped while hidden.
     */
    @Override
    protected final synchronized void hideNotify() {
        if (hidden) {
            return;
        }
        hidden = true;
        System.gc();
        instance.stopAllSounds();
        DeviceControl.stopVibra();
        if (!stopRequested && stateMachine == 2) {
            pauseGame();
        }
    }

    /**
     * Being shown again only flags a full repaint; a paused race stays paused.
     */
    @Override
    protected final synchronized void showNotify() {
        if (!hidden) {
            return;
        }
        hidden = false;
        System.gc();
        showPending = true;
    }

    /**
     * Turns the latches filled by the key callbacks into this frame's input. keysPressed gets the
     * keys newly pressed since the last poll, so it is set for one frame only. keysHeld gets
     * every key that is still down. A press and release inside one frame still shows in both for
     * that frame, because the release is applied to the down latch only after it has been read.
     */
    private synchronized void pollKeys() {
        keysPressed = inputState[1];
        keysHeld = inputState[0];
        // Clears the new-press bit of keys that are still down, so each press shows in keysPressed
        // exactly once.
        inputState[1] &= ~inputState[0];
        inputState[0] &= ~inputState[2];
        inputState[2] = 0;
        // Opposite keys held together cancel: bits 4 and 8 both down drop both, and so do bits 1
        // and 2. Only keysHeld is filtered; keysPressed keeps both bits.
        if ((keysHeld & 12) == 12) {
            keysHeld &= 0xFFFFFFF3;
        }
        if ((keysHeld & 3) == 3) {
            keysHeld &= 0xFFFFFFFC;
        }
    }

    /**
     * Synchronized with pollKeys so a key event never splits a poll.
     */
    @Override
    protected final synchronized void keyPressed(int key) {
        updateKey(key, 0);
    }

    @Override
    protected final synchronized void keyReleased(int key) {
        updateKey(key, 2);
    }

    private void setDeadline(int ms) {
        // Starts a wait of ms milliseconds; the loop sets timerExpired when it ends.
        phaseDeadline = System.currentTimeMillis() + ms;
        timerExpired = false;
    }

    private void requestVibra(int millis) {
        // Vibration requests are ignored when saveData[1] is 0; the last request of a frame wins.
        if (instance.saveData[1] != 0) {
            vibraMillis = millis;
        }
    }
}
