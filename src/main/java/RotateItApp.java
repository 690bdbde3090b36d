/*
 * Runs a tile-rotation puzzle game as a MIDlet whose own thread does all loading, input polling,
 * game logic and frame pacing. The board is a grid of cells whose corner tiles are shared with
 * neighbouring cells: cellStarts and cellSlots map cells to tile indices, tileColors holds each
 * tile's sprite and tileAnim its clear or rotation stage, so turning one cell's colours also
 * changes what its neighbours show. run() switches between menu screens (screenState below 28) and
 * a level loop in which each frame of at least 50 ms spawns pickup objects, advances and queues
 * tile sprites in animateAndDraw, updates objects, clears single-colour cells and applies cursor
 * input. Progress, the countdown and per-level tallies decide when a level ends, and the tallies
 * become score at rates multiplied by the mode. Settings, high scores, resume data and seen tips
 * go to and from one RecordStore record through accessRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the Runnable handed to gameThread, so run() is the body of the single game
 * thread; most state lives in static fields that the methods here read and write directly rather
 * than passing values between them.
 */
public class RotateItApp extends MIDlet implements Runnable {
	public static Player      musicPlayer;
	/**
	 * Board size in units of 8 pixels: shifted left by 3 it is the pixel width (30 gives 240),
	 * shifted left by 2 it is the horizontal centre (120) that cellPixelX centres cells around.
	 */
	public static int         boardWidth;
	/**
	 * Frames left in a timer freeze: while positive the play loop counts it down instead of taking
	 * a tick off timeLeft, and a collected type-2 object sets it to 150.
	 */
	public static int         waitFrames = 0;
	/**
	 * Cursor animation counter: the play loop adds 1 each frame and wraps at 8, so the cursor
	 * cycles sprites 248 to 251; rotateGroup sets it to 8, so the next frames run 9, 10, 11
	 * (sprites 252, 253, 253) before it wraps at 12.
	 */
	public static int         frame      = 0;
	public static int         boardHeight;
	/**
	 * Level progress, clamped to 0..100 wherever it changes; paint draws one 2-pixel segment per
	 * point, and the play loop ends a normal level when the displayed value reaches 100.
	 */
	public static int         progress       = 0;
	/**
	 * Chosen background, cycled 0 to 5 on the options screen and stored in the record; it forms
	 * the name of the background image resource.
	 */
	public static int         backgroundIndex = 0;
	/**
	 * High-score row whose name is being edited, or -1 when no entry is being edited.
	 */
	public static int         selectedHigh    = -1;
	/**
	 * Added to every coordinate queued with the renderer; run sets them once from the board size
	 * and also passes them to updateCamera before each game.
	 */
	int       offsetX = 0, offsetY = 0;
	/**
	 * Board model: cellStarts gives each cell's first position in cellSlots, negated when the cell
	 * is switched off; cellSlots maps each cell corner to a tile index; tileColors holds each
	 * tile's sprite index; tileAnim holds each tile's stage counter (0 idle, negative while hidden
	 * after a rotation, positive while clearing).
	 */
	private static int[]      cellStarts, cellSlots, tileColors, tileAnim;
	/**
	 * Tiles per cell, which also picks the board shape and sprite base: 3 uses base 56, 4 uses
	 * base 0, 6 uses base 152; set on the shape menu or from resume data.
	 */
	static int                groupSize;
	/**
	 * musicTrack names the numbered MIDI resource to play; soundtrackTimer climbs by 2 per frame
	 * to 40 before that track starts; maxLevel (0 to 5) is the highest track reachable and is
	 * raised by score.
	 */
	public static byte        musicTrack = 0, soundtrackTimer = 0, maxLevel = 0;
	/**
	 * Resume data: index 0 level, 1 groupSize, 2 score, 3 mode; a positive level means a saved
	 * game exists and the menus offer to resume it.
	 */
	public static int[]       savedState;
	/**
	 * HUD images drawn by paint, loaded near the end of showSplash.
	 */
	private static Image      bottomImage, bottomFillImage, soundtrackAnim, topImage, topFillImage, topGlow1,
	        topGlow2, topGlow3, verticalFill, verticalMove;
	/**
	 * cellCount equals gridRows * gridCols: 28 (4 rows of 7) for groupSize 3 and 25 (5 by 5) for
	 * the other shapes, set before each game.
	 */
	static int                cellCount, gridRows, gridCols;
	/**
	 * Number of tiles with a non-zero stage counter, recounted each frame; matching, colour
	 * rotation and the phase-1 win test wait for it to be zero. Some blocks reuse it as a scratch
	 * counter of objects.
	 */
	static byte               pendingCount = 0;
	/**
	 * Cursor cell; it only moves onto cells whose cellStarts entry is not negative, and each level
	 * starts it at 0, 0.
	 */
	static int                cursorRow    = 0, cursorCol = 0;
	Random                    rng;
	/**
	 * Non-zero once a mode-1 running total passes 4000; the mode menu only accepts its second and
	 * third entries while it is set.
	 */
	public static byte        extraUnlock = 0;
	public static int         score      = 0;
	/**
	 * mode is 1, 2 or 4 and multiplies every score term; phase 0 is a normal level, 1 a level
	 * where a centre figure must be made one colour, 2 a level where one colour (colorRotation, 0
	 * to 3) is shown as its variant sprite and changes over time.
	 */
	static int                mode       = 1, phase = 0, colorRotation = 0;
	/**
	 * Countdown in frames; each play frame takes at least 50 ms, so the default 3000 lasts at
	 * least 150 seconds. Only mode 2 normal levels and special phases end when it runs out;
	 * otherwise it only paces object spawning.
	 */
	public static long        timeLeft   = 0;
	public static int         level      = 0;
	/**
	 * Lifetime in frames of most board objects; objects spawn when timeLeft is a multiple of
	 * animLimit + 50, which is 190.
	 */
	private static int        animLimit  = 140;
	/**
	 * 64 object records of {type, extra, row, col, timer}; type 0 marks a free record. For type 11
	 * the row and col fields hold pixel x and y instead of a cell.
	 */
	private static int[][]    objects;
	/**
	 * Colours of the cursor cell's tiles right after the last rotation; type-10 objects read them
	 * to draw the turning tiles.
	 */
	private static int[]      spriteIdx;
	/**
	 * Ring of free record indices: addObject reads at objectCount & 63 and removeObject writes at
	 * freeCount & 63, so objectCount - freeCount is the number of live records.
	 */
	private static byte[]     freeSlots;
	private static int        objectCount = 0, freeCount = 0;
	private static int        spriteWidthBase;
	public static int         spriteHeightBase;
	/**
	 * Frames since the centre figure of a phase-1 level was completed; while non-zero it blocks
	 * rotation and the win test, and when it reaches 15 the level ends.
	 */
	public static int         clearTimer;
	private static short[]    paletteCache;
	/**
	 * soundOn gates all music and the track-change key; colorRotationDue is set on a phase-2
	 * schedule and stays set, blocking rotation, until no tile is animating and the locked colour
	 * moves on.
	 */
	boolean                   soundOn, colorRotationDue;
	/**
	 * Per-level tallies that become score: matchedCount plain tiles cleared, lockedCount variant
	 * tiles cleared, bonus objects collected, specialCount type-5 objects collected.
	 */
	static int                matchedCount = 0, lockedCount = 0, bonus = 0, specialCount = 0;
	private static Thread     gameThread;
	private static TileEngine renderer;
	private static GameScreen canvas;
	/**
	 * Cycles 0 to 4 each drawn frame; variant tiles show their plain sprite when it is 3 or 4.
	 */
	byte                      animPhase    = 0;
	/**
	 * The tallies already turned into progress, so only the change since the last update is added
	 * or taken off.
	 */
	int                       prevLocked   = 0, prevMatched = 0;
	private boolean           started;
	/**
	 * Five high-score rows, highest first, with names in the parallel array highNames.
	 */
	public static int[]       highScores;
	public static String[]    highNames;
	public static byte        warnCode = 0;
	/**
	 * Highlighted entry for whichever menu screenState shows; while a high-score name is edited it
	 * is the character position instead.
	 */
	int                       menuSelection;
	/**
	 * Screen code: values below 28 are menu screens handled in run's menu loop; 28 is active play,
	 * and other codes of 28 and above are in-game screens such as tips, pause and level results.
	 */
	int screenState;
	/**
	 * One-time tip flags: entries 0 to 8 belong to object types 1 to 9, entries 9 and 10 to the
	 * level-2 and level-4 tips; stored in the record so each tip appears once.
	 */
	byte[] tipShown = new byte[11];
	int    spare;
	/**
	 * shownProgress is the value the HUD bar has caught up to, and progressAnim counts the glow
	 * frames played while catching up; the play loop tests shownProgress, not progress, to end a
	 * normal level.
	 */
	int    shownProgress;
	int    progressAnim;
	boolean paused;
	/**
	 * Called at each level start so the tallies and their progress baselines restart together;
	 * resetting one without the other would make the next progress update see a false difference.
	 */
	private void resetCounters() {
		matchedCount = 0;
		lockedCount  = 0;
		bonus        = 0;
		specialCount = 0;
		prevLocked   = 0;
		prevMatched  = 0;
	}
	/**
	 * Marks the cells of the phase-1 target figure by negating their cellStarts entries; matching,
	 * rotation and cursor movement skip negative cells, while the win test in animateAndDraw reads
	 * them back through Math.abs.
	 */
	private void setupSpecialLevel() {
		// Index of the middle cell: on the 4 by 7 board this is 2 * 7 + 3 = 17.
		int center = (gridRows >> 1) * gridCols + (gridCols >> 1);

		// Triangles: the centre, its left and right neighbours and the cell above it.
		if (groupSize == 3) {
			cellStarts[center]              *= -1;
			cellStarts[center - 1]          *= -1;
			cellStarts[center + 1]          *= -1;
			cellStarts[center - gridCols] *= -1;
		}

		// Squares: every inner cell, leaving only the outer ring; on the 5 by 5 board this is the
		// 3 by 3 block starting at cell 6, set to -1 rather than negated.
		if (groupSize == 4) {
			center = gridCols + 1;

			for (int i = 0; i < gridCols - 2; i++) {
				for (int j = 0; j < gridRows - 2; j++) {
					cellStarts[center + i + j * gridCols] = -1;
				}
			}
		}

		// Hexagons: the centre and its left and right neighbours, plus two cells in the row above
		// and two in the row below.
		if (groupSize == 6) {
			cellStarts[center]                    *= -1;
			cellStarts[center + 1]                *= -1;
			cellStarts[center - 1]                *= -1;
			cellStarts[center - gridCols]       *= -1;
			cellStarts[center - gridCols + 1] *= -1;
			cellStarts[center + gridCols]       *= -1;
			cellStarts[center + gridCols + 1] *= -1;
		}
	}
	/**
	 * Drops the old tables and asks for collection before allocating new ones; afterwards every
	 * record is free, freeSlots holds 0 to 63 in order and both ring counters restart at zero.
	 */
	private void clearObjects() {
		objects   = null;
		freeSlots = null;
		System.gc();
		objects     = new int[64][5];
		freeSlots   = new byte[64];

		for (int i = 0; i < 64; i++) {
			freeSlots[i] = (byte) i;
		}

		objectCount = 0;
		freeCount   = 0;
	}
	void log(String msg) {
		System.out.println(msg);
	}
	/**
	 * Adds a board object with no extra data; every spawn in the play loop and the rotation effect
	 * go through here.
	 */
	public void queueEffect(int type, int row, int col) {
		addObject(type, row, col, 0);
	}
	/**
	 * Stores an object in the next free record. Objects are only accepted during play (state 28)
	 * and while at least one record is free, and some types are filtered by mode or by how many
	 * already exist.
	 */
	public void addObject(int type, int row, int col, int extra) {
		if (screenState != 28) return ;

		// objectCount - freeCount is the number of live records, so this passes while fewer than
		// 64 are in use.
		if ((objectCount < freeCount + 64)) {
			// Type 9 only in mode 2, type 2 never in mode 1, type 3 never, and at most ten type-5
			// objects at once.
			if ((type == 9) && (mode != 2)) return;

			if ((type == 2) && (mode == 1)) return;

			if ((type == 3)) return;

			if (type == 5) {
				int sameType = 0;

				for (int index = 0; index < objects.length; index++) {
					if (objects[index][0] == type) sameType++;
				}

				if (sameType >= 10) return;
			}

			// The first object of each type 1 to 9 switches to its tip screen, 47 + type - 1 (type
			// 4 gives 50), and marks that tip as shown; later objects of the type leave play
			// running. The play loop then holds on that screen until it is confirmed.
			if ((type >= 1) && (type <= 9)) {
				screenState = 47 + (type - 1);

				if (tipShown[screenState - 47] > 0) {
					screenState = 28;
				} else {
					tipShown[screenState - 47]++;
				}
			}

			// Take the next free record index from the ring; the mask keeps the read position
			// within 0..63, and the timer starts at zero.
			int[] slot = objects[freeSlots[(objectCount++ & 0x3f)]];
			slot[0] = type;
			slot[1] = extra;
			slot[2] = row;
			slot[3] = col;
			slot[4] = 0;
		}
	}
	/**
	 * Turns the cursor cell's tiles one step: each slot takes the colour of the slot before it and
	 * slot 0 takes the last, so {A, B, C, D} becomes {D, A, B, C}. Because neighbouring cells
	 * share tile indices, the neighbours' shown colours change too.
	 */
	private void rotateGroup() {
		// Puts the cursor animation on its post-rotation frames.
		frame = 8;
		int cell = cursorRow * gridCols + cursorCol;
		int[] colors = new int[groupSize];
		int[] slots = new int[groupSize];
		int   start = cellStarts[cell];

		for (int index = 0; index < groupSize; index++) {
			slots[index] = cellSlots[(start + index)];
			colors[index]  = tileColors[slots[index]];
		}

		for (int index = groupSize - 1; index > 0; index--) {
			tileColors[slots[index]] = colors[(index - 1)];
		}

		tileColors[slots[0]]          = colors[(groupSize - 1)];

		// Records the new colours for the type-10 effect and hides the tiles: -3 counts up to 0
		// over three frames, and for the first two only the effect draws them.
		for (int index = 0; index < groupSize; index++) {
			spriteIdx[index] = tileColors[slots[index]];

			// Variant colours (base + 4 and above) get a further 4 in spriteIdx for triangles and
			// hexagons; squares keep the raw value.
			if ((groupSize == 3) && (spriteIdx[index] - 56 >= 4)) {
				spriteIdx[index] += 4;
			}

			if ((groupSize == 6) && (spriteIdx[index] - 152 >= 4)) {
				spriteIdx[index] += 4;
			}

			tileAnim[slots[index]] = -3;
		}
	}
	/**
	 * Returns a tile's sprite index: a random colour 0 to 3, or forced when forced is not
	 * negative, moved to the variant range when it equals the locked colour of a phase-2 level,
	 * plus the shape's base. Example: groupSize 3, colour 2, phase 0 gives 58.
	 */
	public int randomColor(int forced) {
		// Masking with 3 already yields 0..3 for any remainder, including negative ones, so the
		// result always lies in that range.
		int color = Math.abs((rng.nextInt() % 10 & 0x03));

		if (forced > -1) color = forced;

		if ((phase == 2) && (color == colorRotation)) color += 4;

		return color + ((groupSize == 4) ? 0 : (groupSize == 3) ? 56 : 152);
	}
	/**
	 * Draws one frame through the canvas and flushes it; many wait loops call it over and over
	 * while polling keys, and errors are printed so one bad frame does not end the game thread.
	 */
	private void refreshDisplay() {
		try {
			canvas.renderScreen();
			canvas.flushGraphics();
		} catch (Exception e) {
			System.out.println("exception in update function" + e);
		}
	}
	/**
	 * Frees a record: type 0 makes updateObjects and the match scan ignore it, and its index goes
	 * back into the ring at freeCount.
	 */
	private static void removeObject(int index) {
		objects[index][0] = 0;
		freeSlots[freeCount++ & 0x3f] = (byte) index;
	}
	/**
	 * Advances every live object one frame and queues its sprite. Most types count their timer up
	 * and vanish after animLimit frames; type 5 never expires and leaves only when collected;
	 * types 10 and 11 are short effects of a few frames.
	 */
	private void updateObjects() {
		for (int i = 0; i < 64; i++) {
			int[] obj = objects[i];

			if (obj[0] != 0) {
				// Board objects sit at the cell centre, plus the shape's small nudge for types
				// below 10; type 10 adds its own offsets to the plain centre, and type 11 ignores
				// these and uses its stored pixels.
				int x = cellPixelX(obj[2], obj[3]);
				int y = cellPixelY(obj[2], obj[3]);

				if (obj[0] < 10) {
					x = cellScreenX(cellPixelX(obj[2], obj[3]), obj[2], obj[3]);
					y = cellScreenY(cellPixelY(obj[2], obj[3]),
					        obj[2], obj[3]);
				}

				// Type 5 alternates between two sprites, switching every two frames, and stays
				// until its cell is matched.
				if (obj[0] == 5) {
					obj[4]++;
					renderer.enqueueDraw(offsetX + x, offsetY + y,
					    287 + (obj[4] >> 1 & 1), 0, 0);
				} else if (obj[0] == 7) {
					// Type 7: in its last ten frames it switches to a warning sprite set, and
					// exactly five frames before expiry it takes 10 off progress, not below 0.
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else if (obj[4] >= animLimit - 10) {
						if (obj[4] == animLimit - 5) {
							progress -= 10;

							if (progress < 0) progress = 0;
						}

						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    301 + (obj[4] >> 1) % 3, 0, 0);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    297 + (obj[4] >> 1) % 3, 0, 0);
					}
				} else if (obj[0] == 9) {
					// Type 9 takes one extra tick off timeLeft for every frame it lives.
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						timeLeft -= 1;
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    289 + (obj[4] >> 1) % 8, 0, 0);
					}
				} else if (obj[0] == 1) {
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    262 + (obj[4] >> 1 & 3), 0, 0);
					}
				} else if (obj[0] == 2) {
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    279 + (obj[4] >> 1) % 8, 0, 0);
					}
				} else if (obj[0] == 3) {
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    273 + (obj[4] >> 1) % 6, 0, 0);
					}
				} else if (obj[0] == 4) {
					// Type 4 expires at animLimit. When its cell is matched the scan sets the
					// timer to animLimit + 1, which skips both the expiry and the drawing; 29
					// frames later, at animLimit + 30, the whole board is rebuilt and the record
					// freed.
					obj[4]++;

					if (obj[4] == animLimit) {
						removeObject(i);
					} else if (obj[4] == animLimit + 30) {
						buildBoard();
						removeObject(i);
					} else if (obj[4] < animLimit) {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    266 + (obj[4] >> 1 & 3), 0, 0);
					}
				} else if (obj[0] == 8) {
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    254 + (obj[4] >> 1) % 8, 0, 0);
					}
				} else if (obj[0] == 6) {
					if (obj[4]++ > animLimit) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + x, offsetY + y,
						    270 + (obj[4] >> 1) % 3, 0, 0);
					}
				} else if (obj[0] == 11) {
					// Type 11 is debris from a clearing tile: y grows by 10 * timer each frame, so
					// it falls 10, 20, 30 and 40 pixels over four drawn frames and is removed on
					// the fifth.
					if (obj[4]++ > 3) {
						removeObject(i);
					} else {
						renderer.enqueueDraw(offsetX + obj[2],
						    offsetY + (obj[3] += 10 * obj[4]),
						    obj[1], 1, 0);
					}
				} else if (obj[0] == 10) {
					// Type 10 draws the cursor cell turning, in one pose at timer 1 and another at
					// timer 2; at timer 3 nothing is drawn and the frame after it is removed. The
					// offsets are placed by hand for each shape.
					x += 12;

					if (groupSize != 4) {
						y += 12;
					}

					if (obj[4]++ > 2) {
						removeObject(i);
					} else if (obj[4] < 2) {
						if (groupSize == 4) {
							renderer.enqueueDraw(offsetX + x - 24,
							    offsetY + y - 2,
							    spriteIdx[1] + 8, 1, 1);
							renderer.enqueueDraw(offsetX + x - 6,
							    offsetY + y - 9,
							    spriteIdx[2] + 8, 1, 0);
							renderer.enqueueDraw(offsetX + x + 1,
							    offsetY + y + 9,
							    spriteIdx[3] + 8, 1, 1);
							renderer.enqueueDraw(offsetX + x - 18,
							    offsetY + y + 17,
							    spriteIdx[0] + 8, 1, 0);
						} else if (groupSize == 3) {
							// Triangle cells alternate orientation with the parity of the cell
							// index, so even and odd cells use different pose offsets.
							if ((obj[2] * gridCols + obj[3]) % 2 == 0) {
								renderer.enqueueDraw(offsetX + x - 7 + 3,
								    offsetY + y - 15 + 10,
								    spriteIdx[2] + 72 - 56 + 4,
								    1, 0);
								renderer.enqueueDraw(offsetX + x - 17,
								    offsetY + y - 1 + 6,
								    spriteIdx[0] + 72 - 56, 1, 0);
								renderer.enqueueDraw(offsetX + x - 17,
								    offsetY + y - 22 + 7,
								    spriteIdx[1] + 72 - 56 - 8,
								    1, 1);
							} else {
								renderer.enqueueDraw(offsetX + x - 25,
								    offsetY + y - 11 + 4 - 11,
								    spriteIdx[1] + 72 - 56 + 4,
								    1, 0);
								renderer.enqueueDraw(offsetX + x - 6,
								    offsetY + y - 20 + 4 - 11,
								    spriteIdx[2] + 72 - 56, 1, 0);
								renderer.enqueueDraw(offsetX + x - 6,
								    offsetY + y - 2 + 4 - 11,
								    spriteIdx[0] + 72 - 56 - 8,
								    1, 1);
							}
						} else if (groupSize == 6) {
							renderer.enqueueDraw(offsetX + x - 2 + 1,
							    offsetY + y - 19 - 1,
							    spriteIdx[3] - 152 + 168 + 4, 1, 1);
							renderer.enqueueDraw(offsetX + x - 20,
							    offsetY + y - 2,
							    spriteIdx[0] - 152 + 168 + 4, 1, 1);
							renderer.enqueueDraw(offsetX + x + 1 + 1,
							    offsetY + y - 7,
							    spriteIdx[4] - 152 + 168, 1, 0);
							renderer.enqueueDraw(offsetX + x - 25,
							    offsetY + y - 14 - 1,
							    spriteIdx[1] - 152 + 168, 1, 0);
							renderer.enqueueDraw(offsetX + x - 14,
							    offsetY + y - 22 - 2,
							    spriteIdx[2] - 152 + 168, 1, 7);
							renderer.enqueueDraw(offsetX + x - 8,
							    offsetY + y + 2,
							    spriteIdx[5] - 152 + 168, 1, 7);
						}
					} else if ((obj[4] >= 2) & (obj[4] < 3)) {
						if (groupSize == 4) {
							renderer.enqueueDraw(offsetX + x - 17,
							    offsetY + y - 3 - 6,
							    spriteIdx[1] + 16, 1, 1);
							renderer.enqueueDraw(offsetX + x - 3 + 3,
							    offsetY + y - 9 + 7,
							    spriteIdx[2] + 16, 1, 0);
							renderer.enqueueDraw(offsetX + x - 7,
							    offsetY + y + 9 + 7,
							    spriteIdx[3] + 16, 1, 1);
							renderer.enqueueDraw(offsetX + x - 15 - 9,
							    offsetY + y + 16 - 7,
							    spriteIdx[0] + 16, 1, 0);
						} else if (groupSize == 3) {
							if ((obj[2] * gridCols + obj[3]) % 2 == 0) {
								renderer.enqueueDraw(offsetX + x - 25,
								    offsetY + y - 11 + 4,
								    spriteIdx[0] + 72 - 56 + 4,
								    1, 0);
								renderer.enqueueDraw(offsetX + x - 6,
								    offsetY + y - 20 + 4,
								    spriteIdx[1] + 72 - 56, 1, 0);
								renderer.enqueueDraw(offsetX + x - 6,
								    offsetY + y - 2 + 4,
								    spriteIdx[2] + 72 - 56 - 8,
								    1, 1);
							} else {
								renderer.enqueueDraw(offsetX + x - 7 + 3,
								    offsetY + y - 15 + 10 - 11,
								    spriteIdx[2] + 72 - 56 + 4,
								    1, 0);
								renderer.enqueueDraw(offsetX + x - 17,
								    offsetY + y - 1 + 6 - 11,
								    spriteIdx[0] + 72 - 56, 1, 0);
								renderer.enqueueDraw(offsetX + x - 17,
								    offsetY + y - 22 + 7 - 11,
								    spriteIdx[1] + 72 - 56 - 8,
								    1, 1);
							}
						} else if (groupSize == 6) {
							renderer.enqueueDraw(offsetX + x - 3 + 2,
							    offsetY + y - 3,
							    spriteIdx[4] - 152 + 168 + 4, 1, 0);
							renderer.enqueueDraw(offsetX + x - 23 + 2,
							    offsetY + y - 21,
							    spriteIdx[1] - 152 + 168 + 4, 1, 0);
							renderer.enqueueDraw(offsetX + x + 2,
							    offsetY + y - 17,
							    spriteIdx[3] - 152 + 168, 1, 4);
							renderer.enqueueDraw(offsetX + x - 25 + 1,
							    offsetY + y - 7,
							    spriteIdx[0] - 152 + 168, 1, 4);
							renderer.enqueueDraw(offsetX + x - 10 + 2,
							    offsetY + y - 24,
							    spriteIdx[2] - 152 + 168, 1, 1);
							renderer.enqueueDraw(offsetX + x - 14,
							    offsetY + y + 2,
							    spriteIdx[5] - 152 + 168, 1, 3);
						}
					}
				}
			}
		}
	}
	/**
	 * With reshuffle true, re-rolls colours until no enabled cell is a single colour and returns
	 * false; with reshuffle false it passes on the checkMatches result.
	 */
	private boolean resolveMatches(boolean reshuffle) {
		if (reshuffle) {
			while (checkMatches(true)) {
				;
			}

			return false;
		} else {
			return checkMatches(false);
		}
	}
	/**
	 * Looks for enabled cells whose tiles all share one colour. In reshuffle mode each such cell
	 * gets fresh random colours and the result says whether any changed; otherwise it returns
	 * false at the first such cell and true when there is none.
	 */
	private boolean checkMatches(boolean reshuffle) {
		boolean changed = false;

		for (int i = 0; i < cellStarts.length; i++) {
			int start = cellStarts[i];

			if (start >= 0) {
				int same = 0;

				// same counts the tiles equal to the first one; groupSize - 1 means the whole cell
				// is one colour.
				for (int slot = start + 1; slot < start + groupSize; slot++) {
					if (tileColors[cellSlots[start]] == tileColors[cellSlots[slot]]) same++;
				}

				if (same == groupSize - 1) {
					if (!reshuffle) {
						return false;
					}

					for (int slot = start; slot < start + groupSize; slot++) {
						tileColors[cellSlots[slot]] = randomColor(-1);
					}

					changed = true;
				}
			}
		}

		if (!reshuffle) return true;

		return changed;
	}
	/**
	 * Flood-clears same-coloured tiles from a position in cellSlots (cell * groupSize + corner).
	 * It walks around the cell in both directions while colours match, follows each matching tile
	 * into the other cells that share it, then marks the tile as clearing and checks same-coloured
	 * tiles in neighbouring cells through shape-specific links.
	 */
	private void propagateColor(int slot, int color) {
		log("p");

		try {
			// Positions are read as cell * groupSize + corner, matching the cellStarts values
			// buildBoard sets for enabled cells.
			int    cell     = slot / groupSize;
			int[]  forward  = new int[groupSize - 1];
			int[]  backward = new int[groupSize - 1];
			int corner = slot % groupSize;

			// forward lists the following corners with wrap, offset to this cell: for a square at
			// corner 1 that is corners 2, 3, 0.
			for (int index = 0; index < forward.length; index++) {
				forward[index] = (corner + index + 1) % groupSize;
				forward[index] += cell * groupSize;
			}

			// backward lists the preceding corners with wrap: for a square at corner 1 that is
			// corners 0, 3, 2.
			for (int index = 0; index < backward.length; index++) {
				backward[index] = corner - 1 - index;

				if (backward[index] < 0) backward[index] += groupSize;

				backward[index] += cell * groupSize;
			}

			boolean stop = false;

			// Stop at the first corner of another colour, so only the run of matching tiles next
			// to the start is followed into the cells sharing them.
			for (int index = 0; index < forward.length; index++) {
				if (!stop) {
					if (tileColors[cellSlots[forward[index]]] == color) {
						for (int other = 0; other < cellSlots.length; other++) {
							if ((cellSlots[other] == cellSlots[forward[index]]) &&
							        (other / groupSize != cell)) {
								propagateColor(other, color);
							}
						}
					} else {
						stop = true;
					}
				}
			}

			stop = false;

			for (int index = 0; index < backward.length; index++) {
				if (!stop) {
					if (tileColors[cellSlots[backward[index]]] == color) {
						for (int other = 0; other < cellSlots.length; other++) {
							if ((cellSlots[other] == cellSlots[backward[index]]) &&
							        (other / groupSize != cell)) {
								propagateColor(other, color);
							}
						}
					} else {
						stop = true;
					}
				}
			}

			// A positive counter means the tile is already clearing, so the neighbour checks below
			// run at most once per tile; the increment starts its clear stages.
			if (tileAnim[cellSlots[slot]] > 0) return;

			tileAnim[cellSlots[slot]]++;
			int col = cell % gridCols;
			int row = cell / gridCols;

			// Squares: odd corners link to the left and right cells at the same corner, corner 1
			// also to the cell above (corners 0 and 2) and corner 3 to the cell below; even
			// corners link up and down at the same corner, corner 0 also to the left cell (corners
			// 1 and 3) and corner 2 to the right cell.
			if (groupSize == 4) {
				if ((corner & 0x01) == 1) {
					if ((col > 0) && (color ==
					        tileColors[cellSlots[(cell - 1) * groupSize +
					        corner]])) {
						propagateColor((cell - 1) * groupSize +
						    corner, color);
					}

					if ((col < gridCols - 1) && (color ==
					        tileColors[cellSlots[(cell + 1) * groupSize +
					        corner]])) {
						propagateColor((cell + 1) * groupSize +
						    corner, color);
					}

					if ((row > 0) && (corner == 1)) {
						if (color ==
						        tileColors[cellSlots[(cell - gridCols) *
						        groupSize + corner - 1]]) {
							propagateColor((cell - gridCols) *
							    groupSize + corner - 1, color);
						}

						if (color ==
						        tileColors[cellSlots[(cell - gridCols) *
						        groupSize + corner + 1]]) {
							propagateColor((cell - gridCols) *
							    groupSize + corner + 1, color);
						}
					}

					if ((row < gridRows - 1) && (corner == 3)) {
						if (color ==
						        tileColors[cellSlots[(cell + gridCols) *
						        groupSize + corner - 1]]) {
							propagateColor((cell + gridCols) *
							    groupSize + corner - 1, color);
						}

						if (color ==
						        tileColors[cellSlots[(cell + gridCols) *
						        groupSize]]) {
							propagateColor((cell + gridCols) *
							    groupSize, color);
						}
					}
				} else {
					if ((row > 0) && (color ==
					        tileColors[cellSlots[(cell - gridCols) * groupSize +
					        corner]])) {
						propagateColor((cell - gridCols) * groupSize + corner, color);
					}

					if ((row < gridRows - 1) && (color ==
					        tileColors[cellSlots[(cell + gridCols) * groupSize +
					        corner]])) {
						propagateColor((cell + gridCols) * groupSize + corner, color);
					}

					if ((col > 0) && (corner == 0)) {
						if (color ==
						        tileColors[cellSlots[(cell - 1) * groupSize +
						        corner + 1]]) {
							propagateColor((cell - 1) * groupSize + corner + 1,
							    color);
						}

						if (color ==
						        tileColors[cellSlots[(cell - 1) * groupSize +
						        corner + 3]]) {
							propagateColor((cell - 1) * groupSize + corner + 3,
							    color);
						}
					}

					if ((col < gridCols - 1) && (corner == 2)) {
						if (color ==
						        tileColors[cellSlots[(cell + 1) * groupSize +
						        corner - 1]]) {
							propagateColor((cell + 1) * groupSize + corner - 1,
							    color);
						}

						if (color ==
						        tileColors[cellSlots[(cell + 1) * groupSize +
						        corner + 1]]) {
							propagateColor((cell + 1) * groupSize + corner + 1,
							    color);
						}
					}
				}
			} else if (groupSize == 3) {
				// Triangles: links are listed per corner and per cell parity; cells two apart in a
				// row are the nearest cells with the same orientation.
				if ((corner == 0) && ((cell & 1) == 0)) {
					if ((row < gridRows - 1) && (color ==
					        tileColors[cellSlots[(cell + gridCols) * groupSize +
					        corner]])) {
						propagateColor((cell + gridCols) * groupSize + corner, color);
					}

					if ((col < gridCols - 1) && (color ==
					        tileColors[cellSlots[(cell + 1) * groupSize +
					        corner + 1]])) {
						propagateColor((cell + 1) * groupSize + corner + 1, color);
					}

					if (row > 0) {
						if (color ==
						        tileColors[cellSlots[(cell - gridCols) * groupSize +
						        2]]) {
							propagateColor((cell - gridCols) * groupSize + 2, color);
						}

						if (color ==
						        tileColors[cellSlots[(cell - gridCols) * groupSize]]) {
							propagateColor((cell - gridCols) * groupSize, color);
						}
					}

					if (col > 0) {
						if (color ==
						        tileColors[cellSlots[(cell + gridCols - 1) * groupSize]]) {
							propagateColor((cell + gridCols - 1) * groupSize, color);
						}

						if (color ==
						        tileColors[cellSlots[(cell + gridCols - 1) * groupSize +
						        1]]) {
							propagateColor((cell + gridCols - 1) * groupSize +
							    1, color);
						}
					}
				}

				if (corner == 1) {
					if ((cell & 1) == 0) {
						if ((row < gridRows - 1) && (color ==
						        tileColors[cellSlots[(cell + gridCols) *
						        groupSize + 2]])) {
							propagateColor((cell + gridCols) *
							    groupSize + 2, color);
						}

						if ((col > 0) && (color ==
						        tileColors[cellSlots[(cell - 1) * groupSize +
						        1]])) {
							propagateColor((cell - 1) * groupSize + 1, color);
						}

						if (row > 0) {
							if (color ==
							        tileColors[cellSlots[(cell - gridCols) *
							        groupSize]]) {
								propagateColor((cell - gridCols) *
								    groupSize, color);
							}

							if (color ==
							        tileColors[cellSlots[(cell - gridCols) *
							        groupSize + 2]]) {
								propagateColor((cell - gridCols) *
								    groupSize + 2, color);
							}
						}

						if (col < gridCols - 1) {
							if (color ==
							        tileColors[cellSlots[(cell + gridCols) *
							        groupSize + 2]]) {
								propagateColor((cell + gridCols) *
								    groupSize + 2, color);
							}

							if (color ==
							        tileColors[cellSlots[(cell + gridCols + 1) *
							        groupSize + 1]]) {
								propagateColor((cell + gridCols + 1) *
								    groupSize + 1, color);
							}
						}
					} else {
						if ((col < gridCols - 1) && (color ==
						        tileColors[cellSlots[(cell + 2) * groupSize +
						        corner]])) {
							propagateColor((cell + 2) * groupSize + corner, color);
						}

						if ((col > 0) && (color ==
						        tileColors[cellSlots[(cell - 2) * groupSize +
						        corner]])) {
							propagateColor((cell - 2) * groupSize + corner, color);
						}
					}
				}

				if ((corner == 2) && ((cell & 1) == 0)) {
					if ((col < gridCols - 1) && (color ==
					        tileColors[cellSlots[(cell + 2) * groupSize +
					        corner]])) {
						propagateColor((cell + 2) * groupSize + corner, color);
					}

					if ((col > 0) && (color ==
					        tileColors[cellSlots[(cell - 2) * groupSize +
					        corner]])) {
						propagateColor((cell - 2) * groupSize + corner, color);
					}
				}
			}
		} catch (Exception e) {
			// an out-of-range neighbour ends the cascade
		}
	}
	/**
	 * Reads two exponents and sets sizes as powers of two: bytes 5 and 4 give 32 and 16, so a
	 * level of 256 by 128 pixels at 8 pixels each. Cached palette and tile references are dropped
	 * first.
	 */
	private void loadLevelHeader(DataInputStream stream) throws IOException {
		paletteCache  = null;
		renderer.tileRefs = null;
		spriteWidthBase   = (short) (1 << stream.readUnsignedByte());
		spriteHeightBase   = (short) (1 << stream.readUnsignedByte());
		renderer.tileCount   = spriteWidthBase;
		renderer.spriteCount  = spriteHeightBase;
		renderer.levelWidth = spriteWidthBase << 3;
		renderer.levelHeight = spriteHeightBase << 3;
	}
	/**
	 * Loads assets and creates the game thread; the thread is only started by startApp.
	 */
	public RotateItApp() {
		loadAssets();
		gameThread = new Thread(this);
	}
	/**
	 * Reads the sprite and palette resources into the renderer, then creates the canvas and makes
	 * it current. The stream carries no counts, so 304 sprites and 2 palettes of 256 entries must
	 * match the resource files.
	 */
	public void loadAssets() {
		renderer = new TileEngine(this);

		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/spr"));
			renderer.tileData = new byte[304][];

			for (int sprite = 0; sprite < 304; sprite++) {
				// Each sprite record is three header bytes (kind, width, height) and then width *
				// height + 2 bytes; the stored array keeps the header in bytes 0 to 2, which is
				// where spriteWidth and spriteHeight read.
				int kind = stream.readUnsignedByte();
				int width = stream.readUnsignedByte();
				int height = stream.readUnsignedByte();
				renderer.tileData[sprite] = new byte[width * height + 5];
				stream.readFully(renderer.tileData[sprite], 3, width * height +
				    2);
				renderer.tileData[sprite][0] = (byte) kind;
				renderer.tileData[sprite][1]      = (byte) width;
				renderer.tileData[sprite][2]      = (byte) height;
			}

			stream.close();
			System.gc();
			System.out.println("before loading palette");
			DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/pal"));
			renderer.palettes = new short[2][];

			for (int index = 0; index < 2; index++) {
				renderer.palettes[index] = readPalette(paletteStream, 256);
			}

			paletteStream.close();
			System.gc();
			System.out.println("After loading palette");
		} catch (Exception e) {
			e.printStackTrace();
		}

		canvas = new GameScreen(this, renderer);
		renderer.initTables();
		Display.getDisplay(this).setCurrent(canvas);
	}
	/**
	 * Builds a new board for the current groupSize and grid size: new arrays, random colours, the
	 * corner-to-tile table, then a re-roll of any cell that starts as a single colour.
	 */
	void buildBoard() {
		progressAnim = 0;
		// Fresh arrays each time, so stage counters, objects and colours from the previous board
		// are dropped.
		cellStarts    = new int[cellCount];
		cellSlots     = new int[cellCount * groupSize];
		clearObjects();
		tileColors   = new int[cellCount * groupSize];
		tileAnim     = new int[cellCount * groupSize];
		int nextSlot = 0;
		int        cellIndex = 0;
		spriteIdx     = new int[groupSize];

		// Every tile gets a random colour first; the layout below only decides which tile index
		// each cell corner uses.
		for (int index = 0; index < cellCount * groupSize; index++) {
			tileColors[index] = randomColor(-1);
		}

		// Square layout with shared tiles: left to right, a cell's corner 0 is its left
		// neighbour's corner 2, and from the second row on corner 1 is the corner 3 of the cell
		// above; every other corner takes the next new tile index.
		for (int row = 0; row < gridRows; row++) {
			if (row == 0) {
				for (int col = 0; col < cellCount / gridRows; col++) {
					if (col == 0) {
						for (int corner = 0; corner < groupSize; corner++) {
							cellSlots[row * (gridCols * groupSize) +
							col * groupSize + corner] = nextSlot;
							nextSlot++;
						}
					} else {
						cellSlots[row * (gridCols * groupSize) + col *
						groupSize] = cellSlots[row * (gridCols * groupSize) +
						    (col - 1) * groupSize + 2];

						for (int corner = 1; corner < groupSize; corner++) {
							cellSlots[row * (gridCols * groupSize) +
							col * groupSize + corner] = nextSlot;
							nextSlot++;
						}
					}

					// In the first row this is col * groupSize, the same value the general formula
					// below gives for row 0.
					cellStarts[cellIndex]        = (row + col) * groupSize;
					cellIndex++;
				}
			} else {
				for (int col = 0; col < cellCount / gridRows; col++) {
					if (col == 0) {
						for (int corner = 0; corner < groupSize; corner++) {
							if (corner == 1) {
								cellSlots[row * (gridCols * groupSize) +
								col * groupSize + corner] = cellSlots[(row - 1) *
								    (gridCols * groupSize) +
								    col * groupSize + 3];
							} else {
								cellSlots[row * (gridCols * groupSize) + col *
								groupSize + corner] = nextSlot;
								nextSlot++;
							}
						}
					} else if (col == gridCols - 1) {
						cellSlots[row * (gridCols * groupSize) + col *
						groupSize] = cellSlots[row * (gridCols * groupSize) +
						    (col - 1) * groupSize + 2];

						for (int corner = 1; corner < groupSize; corner++) {
							if (corner == 1) {
								cellSlots[row * (gridCols * groupSize) +
								col * groupSize + corner] = cellSlots[(row - 1) *
								    (gridCols * groupSize) +
								    col * groupSize + 3];
							} else {
								cellSlots[row * (gridCols * groupSize) + col *
								groupSize + corner] = nextSlot;
								nextSlot++;
							}
						}
					} else {
						for (int corner = 0; corner < groupSize; corner++) {
							if (corner == 0) {
								cellSlots[row * (gridCols * groupSize) + col *
								groupSize + corner] = cellSlots[row * (gridCols * groupSize) +
								    (col - 1) * groupSize + 2];
							} else if (corner == 1) {
								cellSlots[row * (gridCols * groupSize) + col *
								groupSize + corner] = cellSlots[(row - 1) *
								    (gridCols * groupSize) +
								    col * groupSize + 3];
							} else {
								cellSlots[row * (gridCols * groupSize) + col *
								groupSize + corner] = nextSlot;
								nextSlot++;
							}
						}
					}

					cellStarts[cellIndex]        = row *
					    (gridCols * groupSize) + col *
					    groupSize;
					cellIndex++;
				}
			}
		}

		// Triangles and hexagons replace the square layout with fixed corner-to-tile tables
		// written out for the board sizes those shapes use.
		if (groupSize == 3) {
			cellSlots = new int[] { 0, 1, 2, 1, 3, 4, 4, 5, 6, 5, 7, 8, 8, 9, 10, 9, 11, 12, 12, 13, 14, 15, 2, 16, 16, 17, 18, 17, 6, 19, 19,
				    20, 21, 20, 10, 22, 22, 23, 24, 23, 14, 25, 26, 27, 28,
				    27, 18, 29, 29, 30, 31, 30, 21, 32, 32, 33, 34, 33, 24,
				    35, 35, 36, 37, 38, 28, 39, 39, 40, 41, 40, 31, 42, 42,
				    43, 44, 43, 34, 45, 45, 46, 47, 46, 37, 48, 49, 50, 51,
				    50, 41, 52, 52, 53, 54, 53, 44, 55, 55, 56, 57, 56, 47,
				    58, 58, 59, 60 };
		}

		if (groupSize == 6) {
			cellSlots = new int[] { 0, 1, 2, 3, 4, 5, 3, 6, 7, 8, 9, 10, 8, 11, 12, 13, 14, 15, 13, 16, 17, 18, 19, 20, 18, 21, 22, 23, 24, 25, 26,
				    27, 5, 28, 29, 30, 28, 4, 10, 31, 32, 33, 31, 9, 15, 34, 35,
				    36, 34, 14, 20, 37, 38, 39, 37, 19, 25, 40, 41, 42, 43, 29,
				    33, 44, 45, 46, 44, 32, 36, 47, 48, 49, 47, 35, 39, 50, 51,
				    52, 50, 38, 42, 53, 54, 55, 53, 41, 56, 57, 58, 59, 60,
				    61, 46, 62, 63, 64, 62, 45, 49, 65, 66, 67, 65, 48, 52, 68,
				    69, 70, 68, 51, 55, 71, 72, 73, 71, 54, 59, 74, 75, 76, 77,
				    63, 67, 78, 79, 80, 78, 66, 70, 81, 82, 83, 81, 69, 73, 84,
				    85, 86, 84, 72, 76, 87, 88, 89, 87, 75, 90, 91, 92, 93 };
		}

		// No board starts with a single-colour cell, which would otherwise clear at once.
		resolveMatches(true);
	}
	/**
	 * Reads count big-endian 16-bit entries in stream order.
	 */
	private static short[] readPalette(DataInputStream stream, int count) throws
	    IOException {
		short[] palette = new short[count];

		for (int index = 0; index < count; index++) {
			palette[index] = stream.readShort();
		}

		return palette;
	}
	/**
	 * Small horizontal nudge for sprites placed at a cell centre (objects and the cursor):
	 * triangles on even rows at odd columns add 2, every other case adds 1.
	 */
	public int cellScreenX(int x, int row, int col) {
		if (groupSize == 3) {
			if (row % 2 != 0) {
				if (col % 2 != 0) {
					return x + 1;
				}

				return x + 1;
			}

			if (col % 2 != 0) {
				return x + 2;
			}

			return x + 1;
		}

		if (groupSize == 6) {
			return x + 1;
		} else {
			return x + 1;
		}
	}
	/**
	 * Vertical nudge; for triangles it follows the cell's orientation: row and column of the same
	 * parity give +4 (odd) or +5 (even), mixed parity gives -3; hexagons add 1 and squares 4.
	 */
	public int cellScreenY(int y, int row, int col) {
		if (groupSize == 3) {
			if (row % 2 != 0) {
				if (col % 2 != 0) {
					return y + 4;
				} else {
					return y - 3;
				}
			}

			if (col % 2 != 0) {
				return y - 3;
			} else {
				return y + 5;
			}
		} else if (groupSize == 6) {
			return y + 1;
		} else {
			return y + 4;
		}
	}
	/**
	 * Returns a cell's centre x: the board centre (boardWidth * 4, 120 for 30) minus half the row
	 * width, plus the column offset and half a cell. For squares the cell width is sprite 0's
	 * width + 6, so with a 20-pixel sprite and 5 columns column 0 lands at 120 - 65 + 0 + 13 = 68.
	 */
	public int cellPixelX(int row, int col) {
		int base = groupSize == 4 ? 0 : groupSize == 3 ? 56 : 152;
		int cellWidth = spriteWidth(base);

		if (groupSize == 3) {
			cellWidth = spriteWidth(base + 8) + 1;
		}

		if (groupSize == 4) {
			cellWidth = spriteWidth(base) + 6;
		}

		if (groupSize == 6) {
			cellWidth = (spriteWidth(base + 8) * 2) + 2;
		}

		int offset = col * cellWidth;

		// Hexagon rows are staggered: even rows shift right by one small-sprite width plus 1, and
		// all rows move left 4.
		if (groupSize == 6) {
			if ((row & 1) == 0) {
				offset += spriteWidth(base + 8) + 1;
			}

			offset -= 4;
		}

		if (groupSize == 3) {
			offset += 5;
		}

		return (boardWidth << 2) - ((cellWidth * gridCols) >> 1) + offset +
		(cellWidth >> 1);
	}
	/**
	 * Returns a cell's centre y, centred on boardHeight * 4 (148 for 37) in the same way; hexagon
	 * rows overlap, each row after the first moving up by the small-sprite height plus 1.
	 */
	public int cellPixelY(int row, int col) {
		int base = groupSize == 4 ? 0 : groupSize == 3 ? 56 : 152;
		int cellHeight = spriteWidth(base) + 2;

		if (groupSize == 4) {
			cellHeight = spriteWidth(base) + 6;
		}

		if (groupSize == 6) {
			cellHeight = spriteHeight(base) + (spriteHeight(base + 8) * 2) + 3;
		}

		int offset = row * cellHeight;

		if (groupSize == 3) {
			offset -= 4;
		}

		if (groupSize == 4) {
			offset -= 6;
		}

		if (groupSize == 6) {
			offset += 15;

			if (row > 0) {
				offset -= (spriteHeight(base + 8) + 1) * row;
			}
		}

		return (boardHeight << 2) - ((cellHeight * gridRows) >> 1) + offset +
		(cellHeight >> 1);
	}
	/**
	 * Advances every tile's stage counter, recolours tiles at the end of clearing, turns new
	 * tallies into progress, queues all tile sprites and, in phase 1, tests whether the target
	 * figure is one colour. Returns true only for that win; both try blocks print and swallow
	 * errors so a drawing problem does not stop the frame.
	 */
	public boolean animateAndDraw() {
		try {
			// Outside play animPhase stays 0, so variant tiles do not blink behind tip and result
			// screens.
			animPhase = (byte) ((animPhase + 1) % 5);

			if (screenState != 28) {
				animPhase = 0;
			}

			int        row = 0;
			int[]      finished = new int[tileColors.length];
			int finishedCount = 0;

			for (int index = 0; index < finished.length; index++) {
				finished[index] = -1;
			}

			// A clearing tile's counter runs 1 to 6 for the burst, jumps to 10 in the draw below,
			// reaches 11 for recolouring and tallies, 12 to 25 for the reveal, then goes back to
			// 0. Counters made negative by a rotation just count up to 0.
			for (int index = 0; index < tileAnim.length; index++) {
				if (tileAnim[index] != 0) {
					tileAnim[index]++;
				}

				// At 11 the tile's old colour decides the tally: variant colours count as locked,
				// plain ones as matched.
				if (tileAnim[index] == 11) {
					finished[finishedCount] = index;
					finishedCount++;
					int base = groupSize == 4 ? 0 : groupSize == 3 ? 56 : 152;

					if (tileColors[index] - base >= 4) {
						lockedCount++;
					} else {
						matchedCount++;
					}
				}

				// When a counter finishes, tallies not yet applied become progress: each new
				// locked tile adds 2, each new matched tile adds 1 (or takes 1 off in phase 2),
				// clamped to 0..100. Example: 4 new locked and 3 new matched in phase 0 add 8 + 3
				// = 11.
				if (tileAnim[index] > 25) {
					tileAnim[index] = 0;

					if (prevLocked != lockedCount) {
						progress += ((-prevLocked + lockedCount) << 1);

						if (progress > 100) progress = 100;

						prevLocked = lockedCount;
					}

					if (prevMatched != matchedCount) {
						if (phase == 2) {
							progress -= ( -prevMatched + matchedCount);

							if (progress < 0) progress = 0;
						} else {
							progress += ( -prevMatched + matchedCount);

							if (progress > 100) progress = 100;
						}

						prevMatched = matchedCount;
					}
				}
			}

			// When 1 to groupSize tiles finish in one frame, the first two by index get colours 0
			// and 1 and the rest random colours; larger batches get random colours throughout.
			// Example: four tiles finish together, so two get colours 0 and 1 and two get random
			// ones.
			if ((finishedCount <= groupSize) && (finishedCount > 0)) {
				for (int index = 0; index < 2; index++) {
					if (finished[index] != -1) {
						tileColors[finished[index]] =
						        randomColor(index & 3);
					}
				}

				for (int index = 2; index < finishedCount; index++) {
					if (finished[index] != -1) {
						tileColors[finished[index]] =
						        randomColor(-1);
					}
				}
			} else {
				for (int index = 0; index < finishedCount; index++) {
					if (finished[index] != -1) {
						tileColors[finished[index]] =
						        randomColor(-1);
					}
				}
			}

			try {
				// Draw pass: cells are walked in order with row derived step by step at each
				// first-column cell; x and y start at the cell centre and each corner moves them
				// from the previous corner's position, so the corner order matters.
				for (int cell = 0; cell < cellStarts.length; cell++) {
					int start = cellStarts[cell];

					if (start >= 0) {
						int col;

						if ((cell % gridCols) == 0) {
							if (cell == 0) {
								row = 0;
							} else {
								row++;
							}

							col       = 0;
						} else {
							col = cell % gridCols;
						}

						int x       = cellPixelX(row, col);
						int y       = cellPixelY(row, col);

						for (int corner = 0; corner < groupSize; corner++) {
							int slot = cellSlots[start];
							int sprite = tileColors[slot];

							// Variant tiles show their plain sprite while animPhase is 3 or 4, so
							// they blink for two frames in five.
							if ((sprite - (groupSize == 4 ? 0 : groupSize == 3 ? 56 : 152)) >= 4) {
								if (animPhase > 2) sprite -= 4;
							}

							if (groupSize == 3) {
								switch (corner) {
								case 0:
									x -= (spriteWidth(sprite + 8) >> 1);
									break;

								case 1:
									if ((cell & 0x01) == 0) {
										x += spriteWidth(sprite + 8) + 2;
									} else {
										x += (spriteWidth(sprite) >> 1) - (spriteWidth(sprite + 8) >> 1) + 4;
										y -= (renderer.tileData[sprite][1] >> 1) + 1;
									}

									break;

								case 2:
									if ((cell & 0x01) == 0) {
										x -= (spriteWidth(sprite + 8) >> 1) + 2;
										y += (spriteWidth(sprite) >> 1) + 2;
									} else {
										x += spriteWidth(sprite) - spriteWidth(sprite + 8);
										y += (renderer.tileData[sprite][1] >> 1) + 1;
									}

									break;

								default:
									break;
								}
							} else if (groupSize == 4) {
								switch (corner) {
								case 0:
									x         -= ((renderer.tileData[sprite][1] >> 1) + 4);
									y         += 4;
									break;

								case 1:
									x         += ((renderer.tileData[sprite][1] >> 1) + 4);
									y         -= ((renderer.tileData[sprite][1] >> 1) + 4);
									break;

								case 2:
									x         += ((renderer.tileData[sprite][1] >> 1) + 4);
									y         += ((renderer.tileData[sprite][1] >> 1) + 4);
									break;

								case 3:
									x         -= ((renderer.tileData[sprite][1] >> 1) + 4);
									y         += ((renderer.tileData[sprite][1] >> 1) + 4);
									break;

								default:
									break;
								}
							} else if (groupSize == 6) {
								switch (corner) {
								case 0:
									x -= spriteWidth(sprite + 8);
									break;

								case 1:
									x += (spriteWidth(sprite + 8) >> 1) + 1;
									y -= (spriteHeight(sprite) >> 1) + (spriteHeight(sprite + 8) >> 1) + 1;
									break;

								case 2:
									x += spriteWidth(sprite + 8) + 1;
									break;

								case 3:
									x += (spriteWidth(sprite + 8) >> 1);
									y += (spriteHeight(sprite) >> 1) + (spriteHeight(sprite + 8) >> 1) + 1;
									break;

								case 4:
									x -= ((spriteWidth(sprite + 8) >> 1) - 2);
									y += (spriteHeight(sprite) >> 1) + (spriteHeight(sprite + 8) >> 1) + 1;
									break;

								case 5:
									x -= spriteWidth(sprite + 8) + 4;
									break;

								default:
									break;
								}
							}

							// A negative counter hides the tile while the rotation effect draws
							// it; start still advances to the next corner.
							if (tileAnim[slot] < 0) {
								start++;
							} else {
								if (groupSize == 6) {
									// Hexagons: idle tiles draw their sprite; counters 1 to 6 draw
									// burst frames from 192 + colour * 7 + counter, and at 6 a
									// debris object is spawned and the counter jumps to 10; 10 to
									// 17 draw a fixed sprite; 18 to 25 draw the new colour under
									// an overlay that steps every five counts.
									if (tileAnim[slot] == 0) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, corner == 0 || corner == 3 ? sprite : sprite + 8, 1, corner == 1 || corner == 4 ? 4 : 0);
									} else if (tileAnim[slot] < 7) {
										if (sprite >= 156) sprite -= 4;

										renderer.enqueueDraw(offsetX + x, offsetY + y, 192 + ((corner == 0 || (corner == 3) ? sprite - 152 : sprite + 4 - 152) * 7) + tileAnim[slot], 1, corner == 1 || (corner == 4) ? 4 : 0);

										if (tileAnim[slot] == 6) {
											addObject(11, x, y, (192 + (((corner == 0 || (corner == 3)) ? sprite - 152 : sprite + 4 - 152) * 7) + tileAnim[slot]));
											tileAnim[slot] = 10;
										}
									} else if ((tileAnim[slot] >= 10) && (tileAnim[slot] < 18)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, corner == 0 || corner == 3 ? 184 : 188, 1, corner == 1 || corner == 4 ? 4 : 0);
									} else if ((tileAnim[slot] >= 18) && (tileAnim[slot] < 26)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, corner == 0 || corner == 3 ? sprite : sprite + 8, 1, corner == 1 || corner == 4 ? 4 : 0);
										renderer.enqueueDraw(offsetX + x, offsetY + y, (corner == 0 || (corner == 3) ? 187 : 191) - ((tileAnim[slot] - 18) / 5), 1, corner == 1 || (corner == 4) ? 4 : 0);
									}
								} else if (groupSize == 3) {
									// Triangles follow the same stages with burst frames from 96;
									// which corner uses the full sprite and which the +8 sprite
									// depends on the cell's parity.
									if (tileAnim[slot] == 0) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, (cell & 0x01) == 0 ? (corner == 2 ? sprite : sprite + 8) : (corner == 1 ? sprite : sprite + 8), 1, (cell & 0x01) == 0 ? (corner == 0 ? 4 : 0) : (corner == 2 ? 4 : 0));
									} else if (tileAnim[slot] < 7) {
										if (sprite >= 4 + 56) sprite -= 4;

										renderer.enqueueDraw(offsetX + x, offsetY + y, 96 + ((cell & 0x01) == 0 ? (corner == 2 ? sprite - 56 : sprite + 4 - 56) : (corner == 1 ? sprite - 56 : sprite + 4 - 56)) * 7 + tileAnim[slot], 1, (cell & 0x01) == 0 ? (corner == 0 ? 4 : 0) : (corner == 2 ? 4 : 0));

										if (tileAnim[slot] == 6) {
											addObject(11, x, y, (96 + (((cell & 0x01) == 0 ? (corner == 2 ? sprite - 56 : sprite + 4 - 56) : (corner == 1 ? sprite - 56 : sprite + 4 - 56)) * 7) + tileAnim[slot]));
											tileAnim[slot] = 10;
										}
									} else if ((tileAnim[slot] >= 10) && (tileAnim[slot] < 18)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, ((cell & 0x01) == 0 ? (corner == 2 ? 88 : 92) : (corner == 1 ? 88 : 92)) + ((tileAnim[slot] - 10) / 2), 1, (cell & 0x01) == 0 ? (corner == 0 ? 4 : 0) : (corner == 2 ? 4 : 0));
									} else if ((tileAnim[slot] >= 18) && (tileAnim[slot] < 26)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, (cell & 0x01) == 0 ? (corner == 2 ? sprite : sprite + 8) : (corner == 1 ? sprite : sprite + 8), 1, (cell & 0x01) == 0 ? (corner == 0 ? 4 : 0) : (corner == 2 ? 4 : 0));
										renderer.enqueueDraw(offsetX + x, offsetY + y, ((cell & 0x01) == 0 ? (corner == 2 ? 91 : 95) : (corner == 1 ? 91 : 95)) - ((tileAnim[slot] - 18) / 5), 1, (cell & 0x01) == 0 ? (corner == 0 ? 4 : 0) : (corner == 2 ? 4 : 0));
									}
								} else if (groupSize == 4) {
									// Squares follow the same stages with burst frames from 28 +
									// colour * 7 and the 10 to 17 frames stepping from 24 every
									// two counts.
									if (tileAnim[slot] == 0) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, sprite, 1, (start & 0x01) == 0 ? 1 : 0);
									} else if (tileAnim[slot] < 7) {
										if (sprite >= 4) sprite -= 4;

										renderer.enqueueDraw(offsetX + x, offsetY + y, 28 + (sprite * 7) + tileAnim[slot], 1, (start & 0x01) == 0 ? 1 : 0);

										if (tileAnim[slot] == 6) {
											addObject(11, x, y, (28 + (sprite * 7) + tileAnim[slot]));
											tileAnim[slot] = 10;
										}
									} else if ((tileAnim[slot] >= 10) && (tileAnim[slot] < 18)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, 24 + ((tileAnim[slot] - 10) / 2), 1, (start & 0x01) == 0 ? 1 : 0);
									} else if ((tileAnim[slot] >= 18) && (tileAnim[slot] < 26)) {
										renderer.enqueueDraw(offsetX + x, offsetY + y, sprite, 1, (start & 0x01) == 0 ? 1 : 0);
										renderer.enqueueDraw(offsetX + x, offsetY + y, 27 - ((tileAnim[slot] - 18) / 5), 1, (start & 0x01) == 0 ? 1 : 0);
									}
								}

								start++;
							}
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in here " + e);
			}
		} catch (Exception e) {
			System.out.println("Exception in draw objects");
		}

		// The phase-1 win test only runs while play is idle: no tile animating and no clear under
		// way. Switched-off cells are read through Math.abs because their cellStarts entries were
		// negated.
		if ((phase == 1) && (screenState == 28) && (pendingCount == 0) &&
		        (clearTimer == 0)) {
			int center = (gridRows >> 1) * gridCols + (gridCols >> 1);

			// Triangles: five tiles around the centre figure must equal the first tile of the cell
			// left of the centre.
			if (groupSize == 3) {
				if ((tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileColors[cellSlots[Math.abs(cellStarts[center - 1]) +
				        2]] - 56) && (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileColors[cellSlots[Math.abs(cellStarts[center + 1]) +
				        1]] - 56) && (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] - 56 ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + 1]) +
				        2]] - 56) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileColors[cellSlots[Math.abs(cellStarts[center - gridCols])]] - 56) && (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] - 56 ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols]) +
				        1]] - 56)) {
					log("You Won");
					return true;
				}
			} else if (groupSize == 4) {
				// Squares: compares a reference tile (corner 3 of cell 1, above the first inner
				// cell) with four tiles per step around the 3 by 3 hole; index * 5 moves one row
				// on the five-column board. matches reaches 12 only when all 3 by 4 comparisons
				// succeed.
				int size = gridCols + 1;
				int matches = 0;

				for (int index = 0; index < gridRows - 2; index++) {
					if (tileColors[cellSlots[Math.abs(cellStarts[size - gridCols]) + 3]] ==
					        tileColors[cellSlots[Math.abs(cellStarts[size + index - gridCols]) +
					        3]]) {
						matches++;
					}

					if (tileColors[cellSlots[Math.abs(cellStarts[size - gridCols]) + 3]] ==
					        tileColors[cellSlots[Math.abs(cellStarts[size - 1 + index * 5]) +
					        2]]) {
						matches++;
					}

					if (tileColors[cellSlots[Math.abs(cellStarts[size - gridCols]) + 3]] ==
					        tileColors[cellSlots[Math.abs(cellStarts[size + 3 + index * 5]) +
					        0]]) {
						matches++;
					}

					if (tileColors[cellSlots[Math.abs(cellStarts[size - gridCols]) + 3]] ==
					        tileColors[cellSlots[Math.abs(cellStarts[size + index + 3 * gridCols]) +
					        1]]) {
						matches++;
					} else {
						matches = 0;
					}

				}

				if (matches == 12) {
					log("You Won the Square" + matches);
					return true;
				}
			} else if (groupSize == 6) {
				// Hexagons: seventeen tiles around the centre figure must equal the first tile of
				// the cell left of the centre.
				if ((tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - 1]) +
				        1]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - 1]) +
				        5]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + 1]) +
				        2]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + 1]) +
				        3]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + 1]) +
				        4]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols])]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols]) +
				        1]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols]) +
				        2]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols +
				        1]) +
				        3]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols +
				        1]) + 1]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center - gridCols +
				        1]) + 2]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center +
				        gridCols])]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center +
				        gridCols]) +
				        5]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center +
				        gridCols]) + 4]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + gridCols +
				        1]) +
				        3]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + gridCols +
				        1]) + 4]]) &&
				        (tileColors[cellSlots[Math.abs(cellStarts[center - 1])]] ==
				        tileColors[cellSlots[Math.abs(cellStarts[center + gridCols +
				        1]) + 5]])) {
					log("Hexagon is over");
					return true;
				}
			}
		}

		return false;
	}
	/**
	 * Reads the width byte that loadAssets stored at index 1 of the sprite's data.
	 */
	public int spriteWidth(int sprite) {
		return renderer.tileData[sprite][1];
	}
	public int spriteHeight(int sprite) {
		return renderer.tileData[sprite][2];
	}
	/**
	 * The platform can call startApp again after a pause; the flag keeps gameThread from being
	 * started twice.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (!started) {
			gameThread.start();
		}

		started = true;
	}
	/**
	 * Saves settings, scores and resume data before telling the platform the MIDlet is done.
	 */
	protected void destroyApp(boolean unconditional) {
		accessRecords((byte) 1);
		notifyDestroyed();
	}
	protected void pauseApp() {
	}
	/**
	 * Each key reader returns a slot of the canvas key-state array; a slot stays set until
	 * clearKeys, so handlers clear after acting to avoid acting again next frame.
	 */
	private boolean isUp() {
		return canvas.keyStates[1];
	}
	private boolean isRight() {
		return canvas.keyStates[5];
	}
	private boolean isDown() {
		return canvas.keyStates[6];
	}
	private boolean isLeft() {
		return canvas.keyStates[2];
	}
	/**
	 * Reads the same slot as isSelect.
	 */
	private boolean isConfirmAlt() {
		return canvas.keyStates[8];
	}
	private boolean isAction() {
		return canvas.keyStates[13];
	}
	private boolean isRightSoftKey() {
		return canvas.keyStates[12];
	}
	private boolean isSelect() {
		return canvas.keyStates[8];
	}
	private boolean isLeftSoftKey() {
		return canvas.keyStates[11];
	}
	/**
	 * Clears every slot the readers above use.
	 */
	public void clearKeys() {
		canvas.keyStates[6]  = false;
		canvas.keyStates[1]   = false;
		canvas.keyStates[2]  = false;
		canvas.keyStates[5]  = false;
		canvas.keyStates[8] = false;
		canvas.keyStates[12]   = false;
		canvas.keyStates[11] = false;
		canvas.keyStates[13] = false;
	}
	/**
	 * Finds the first row with a lower score, moves that row and those below it down one (the last
	 * row drops off), sets selectedHigh and returns 1; the caller then writes the name and score.
	 * Example: scores 10000, 6000, 4500, 3000, 1500 and a score of 5000 give row 2. A score of 0
	 * never ranks.
	 */
	public byte rankScore() {
		byte rank;

		if (score == 0) return 0;

		for (rank = 0; rank < 5; rank++) {
			if (highScores[rank] < score) {
				byte index = 4;

				for (; index > rank; index--) {
					highScores[index] = highScores[index - 1];
					highNames[index]   = highNames[index - 1];
				}

				selectedHigh = rank;
				return 1;
			}
		}

		return 0;
	}
	/**
	 * Default table, highest score first.
	 */
	private static void resetHighScores() {
		highNames = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		highScores  = new int[] { 10000, 6000, 4500, 3000, 1500 };
	}
	/**
	 * action 0 loads settings, scores, resume data and tip flags from the record store, or sets
	 * defaults when it holds no record; action 1 writes all of them as a single record.
	 */
	private void accessRecords(byte action) {
		RecordStore       store = null;
		ByteArrayInputStream byteIn = null;
		DataInputStream   dataIn = null;
		ByteArrayOutputStream byteOut = null;
		DataOutputStream        dataOut  = null;

		// Saving deletes the whole store first, so the write below starts from an empty store.
		if (action == 1) {
			for (byte index = 0; index < savedState.length; index++) {
				System.out.println(savedState[index]);
			}

			try {
				RecordStore.deleteRecordStore(
				    "rotateit06");
			} catch (Throwable e) {
			}
		}

		try {
			store = RecordStore.openRecordStore("rotateit06", true);

			if (action == 0) {
				if (store.getNumRecords() > 0) {
					// The read order must match the write branch exactly: sound flag, background,
					// maxLevel, extraUnlock, five name and score pairs, the savedState ints, then
					// the tipShown bytes.
					byte[] record = store.getRecord(1);

					if (record != null) {
						byteIn = new ByteArrayInputStream(record);
						dataIn = new DataInputStream(byteIn);
						soundOn  = dataIn.readBoolean();
						backgroundIndex   = dataIn.readInt();
						maxLevel  = dataIn.readByte();
						// Music starts on the highest unlocked track.
						musicTrack = maxLevel;
						extraUnlock   = dataIn.readByte();

						for (byte index = 0; index < 5; index++) {
							highNames[index] = dataIn.readUTF();
							highScores[index] = dataIn.readInt();
						}

						for (byte index = 0; index < savedState.length; index++) {
							savedState[index] = dataIn.readInt();
						}

						for (byte index = 0; index < tipShown.length; index++) {
							tipShown[index] = dataIn.readByte();
						}

						dataIn.close();
						byteIn.close();
					}
				} else {
					soundOn  = true;
					backgroundIndex   = 0;
					maxLevel  = 0;
					resetHighScores();
				}
			} else if (action == 1) {
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);
				dataOut.writeBoolean(soundOn);
				dataOut.writeInt(backgroundIndex);
				dataOut.writeByte(maxLevel);
				dataOut.writeByte(extraUnlock);

				for (byte index = 0; index < 5; index++) {
					dataOut.writeUTF(highNames[index]);
					dataOut.writeInt(highScores[index]);
				}

				for (byte index = 0; index < savedState.length; index++) {
					dataOut.writeInt(savedState[index]);
				}

				for (byte index = 0; index < tipShown.length; index++) {
					dataOut.writeByte(tipShown[index]);
				}

				byte[] data = byteOut.toByteArray();
				dataOut.close();
				byteOut.close();

				// addRecord creates record 1 in an empty store, as after a successful delete;
				// otherwise record 1 is overwritten.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception accessing RMS" + e);
		}
	}
	/**
	 * Loads menu images 1, 2, 4 and 5 into uiImages, a banner and twelve glyph images; a failed
	 * load ends the rest silently, leaving the remaining entries null.
	 */
	private void loadMenuImages() {
		canvas.uiImages  = new Image[17];
		int index = 1;

		try {
			for (; index < 6; index++) {
				if (index != 3) {
					String path = "/menu" + index + ".png";
					canvas.uiImages[index] = Image.createImage(path);
				}
			}

			canvas.bannerImage = Image.createImage("/screen_quadrant.png");
			canvas.sceneImages   = new Image[12];

			for (int glyph = 0; glyph < 12; glyph++) {
				canvas.sceneImages[glyph] =
				        Image.createImage("/alphabet" + glyph + ".png");
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Startup sequence run once from run(): each screen state is drawn for a fixed number of
	 * frames (80, 50, 80) while the next resources load, and it ends on the main menu state -1
	 * with a default board and the HUD images ready.
	 */
	private void showSplash() {
		screenState = -6;

		try {
			canvas.logoImage =
			        Image.createImage("/iglogo.png");
		} catch (Exception e) {
		}

		canvas.animFrame = 0;

		while (canvas.animFrame++ < 80) {
			refreshDisplay();
		}

		screenState = -5;
		canvas.animFrame = 0;

		try {
			canvas.sliderKnob = Image.createImage("/arrows.png");
			canvas.sliderTrack =
			        Image.createImage("/beatthis.png");
		} catch (Exception e) {
		}

		while (canvas.animFrame++ < 50) {
			refreshDisplay();
		}

		canvas.animFrame = 0;
		screenState = -3;
		canvas.loadData("EnglishRotate");

		try {
			canvas.logoImage =
			        Image.createImage("/title.png");
		} catch (Exception e) {
		}

		canvas.sliderKnob = null;
		canvas.sliderTrack   = null;
		System.gc();
		canvas.animFrame = 0;
		// The record is read before deciding whether to start the title music, since soundOn comes
		// from it.
		accessRecords((byte) 0);

		if (soundOn) {
			try {
				musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("title.mid"), "audio/midi");
				musicPlayer.setLoopCount( -1);
				musicPlayer.start();
			} catch (Exception e) {
				System.out.println("Exception in creating player object" + e);
			}
		}

		while (canvas.animFrame++ < 80) {
			refreshDisplay();
		}

		loadMenuImages();
		screenState = -1;
		canvas.fontGlyphs  = new Image[2];

		for (int index = 0; index < 2; index++) {
			try {
				canvas.fontGlyphs[index] = Image.createImage("/font" + index + ".png");
			} catch (Exception e) {
			}
		}

		canvas.logoImage = null;
		System.gc();

		// The level header from resource 0 sets the renderer's sizes before the first board is
		// built.
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/0"));
			loadLevelHeader(stream);
			stream.close();
			buildBoard();
		} catch (IOException e) {
			System.out.println("here in Hello World");
			e.printStackTrace();
		}

		try {
			bottomImage   = Image.createImage("/bottom.png");
			bottomFillImage   = Image.createImage("/bottom_fill.png");
			soundtrackAnim   = Image.createImage("/soundtrackanim01.png");
			topImage   = Image.createImage("/top.png");
			topFillImage   = Image.createImage("/top_fill.png");
			topGlow1   = Image.createImage("/topglow1.png");
			topGlow2   = Image.createImage("/topglow2.png");
			topGlow3   = Image.createImage("/topglow3.png");
			verticalFill   = Image.createImage("/vertical_fill.png");
			verticalMove   = Image.createImage("/vertical_move.png");
		} catch (Exception e) {
			System.out.println("Error loading game interface images" + e);
		}

		// The draw buffer is sized from the board dimensions, 30 by 37 at this point.
		renderer.createBuffer(boardWidth, boardHeight);
	}
	/**
	 * Game thread body: loading, the splash, building sprite images, then an endless loop of menus
	 * and games that returns only when the player quits from the exit screen.
	 */
	public void run() {
		loadAssets();
		resetHighScores();
		savedState = new int[5];
		loadAssets();
		boardWidth      = 30;
		boardHeight     = 37;
		rng              = new Random();
		showSplash();
		accessRecords((byte) 0);
		canvas.animFrame = 0;

		// Builds an image for each sprite, with scaled set to 1 for sprites below 254; every
		// fourth sprite the loading screen is repainted and serviced so the progress shows.
		for (int sprite = 0; sprite < 304; sprite++) {
			int scaled = 0;

			if (sprite < 254) {
				scaled = 1;
			}

			renderer.buildTileImage(sprite, scaled);

			if ((sprite & 3) == 0) {
				canvas.animFrame++;
				canvas.repaint();
				canvas.serviceRepaints();

			}
		}

		screenState     = -1;
		// offsetX = (512 - 30) * 4 = 1928 and offsetY = (32 - 37) * 4 = -20; both are added to
		// every queued draw and passed to updateCamera before each game.
		offsetX           = ( (512 - boardWidth) << 2);
		offsetY           = ((32 - boardHeight) << 2);

		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}

		try {
			if (soundOn && (musicPlayer != null) &&
			        (musicPlayer.getState() == Player.STARTED)) {
				musicPlayer.stop();
			}
		} catch (Exception e) {
			System.out.println("Exception in stopping sound" + e);
		}

		// Menu screens run until screenState reaches 28 or more; a game is then set up and levels
		// played until screenState drops back below 28.
		while (true) {
			menuSelection = 0;

			while (screenState < 28) {
				// Main menu: down and up wrap over six entries; entry 0 offers to resume (-15)
				// when a saved game exists and goes to mode select (-9) otherwise.
				if (screenState == -1) {
					if (isDown()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 6;
					} else if (isUp()) {
						clearKeys();
						menuSelection--;

						if (menuSelection < 0) menuSelection = 5;
					} else if (isRightSoftKey() || isSelect()) {
						clearKeys();

						if (menuSelection == 0) {
							screenState = -9;

							if (savedState[0] > 0) {
								screenState = -15;
							}
						} else if (menuSelection == 1) {
							screenState = -12;
						} else if (menuSelection == 2) {
							screenState = -13;
						} else if (menuSelection == 3) {
							if (backgroundIndex >= 0) {
								try {
									canvas.backgroundPreview = Image.createImage("/BG_" + backgroundIndex +
									".png");
								} catch (Exception e) {
								}
							} else {
								canvas.backgroundPreview = null;
							}

							screenState = -11;
						} else if (menuSelection == 4) {
							screenState = -14;
						} else if (menuSelection == 5) {
							screenState = 6;
						}
					}
				} else if (screenState == 6) {
					if (isLeftSoftKey()) {
						accessRecords((byte) 1);
						destroyApp(true);
						return;
					} else if (isRightSoftKey()) {
						accessRecords((byte) 1);
						screenState = -1;
						clearKeys();
					}
				} else if (screenState == 7) {
					if (isLeftSoftKey()) {
						resetHighScores();
						screenState = -13;
						clearKeys();
					}

					if (isRightSoftKey()) {
						screenState = -11;
						clearKeys();
					}
				} else if (screenState == -9) {
					if (isDown()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUp()) {
						clearKeys();
						menuSelection--;

						if (menuSelection < 0) menuSelection = 2;
					} else if (isRightSoftKey() || isSelect()) {
						clearKeys();
						mode = menuSelection == 0 ? 1 : (menuSelection == 1 ? 2 : 4);

						if ((extraUnlock != 0) || (menuSelection <= 0)) {
							screenState = -10;

							if ((mode != 4) && (savedState[0] > 0)) {
								screenState = -16;
							}
						}
					} else if (isLeftSoftKey()) {
						screenState = -1;
					}
				} else if (screenState == -16) {
					if (isLeftSoftKey()) {
						savedState = new int[5];
						clearKeys();
						screenState = -10;
					} else if (isRightSoftKey()) {
						clearKeys();
						screenState = -15;
					}
				} else if (screenState == -10) {
					if (isDown()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUp()) {
						clearKeys();
						menuSelection--;

						if (menuSelection < 0) menuSelection = 2;
					} else if (isLeftSoftKey()) {
						clearKeys();
						screenState = -1;
					} else if (isRightSoftKey() || isSelect()) {
						clearKeys();

						if (menuSelection == 1) {
							groupSize = 4;
						} else if (menuSelection == 0) {
							groupSize = 3;
						} else {
							groupSize = 6;
						}

						soundtrackTimer = 0;
						musicTrack = maxLevel;
						canvas.backgroundPreview = null;
						System.gc();
						screenState = 28;
						break;
					}
				} else if ((screenState == -12) || (screenState == -14)) {
					if (isUp()) {
						canvas.scrollLine--;
					}

					if (isDown()) {
						canvas.scrollLine++;
					} else if (isLeftSoftKey()) {
						clearKeys();
						screenState = -1;
					}
				} else if (screenState == -15) {
					if (isDown() || isUp()) {
						clearKeys();
						menuSelection = 1 - menuSelection;
					} else if (isRightSoftKey() || isSelect()) {
						clearKeys();

						if (menuSelection == 1) {
							screenState = -9;
						} else {
							screenState = 30;
							break;
						}
					} else if (isLeftSoftKey()) {
						clearKeys();
						screenState = -1;
					}
				} else if (screenState == -13) {
					if (selectedHigh != -1) {
						if (isUp()) {
							StringBuffer name = new StringBuffer(highNames[selectedHigh]);

							if (name.charAt(menuSelection) != 'A') {
								name.setCharAt(menuSelection,
								        (char) (name.charAt(menuSelection) - 1));
							} else {
								name.setCharAt(menuSelection, 'Z');
							}

							highNames[selectedHigh] =
							        new String(name);
						}

						if (isDown()) {
							StringBuffer name = new StringBuffer(highNames[selectedHigh]);

							if (name.charAt(menuSelection) != 'Z') {
								name.setCharAt(menuSelection,
								        (char) (name.charAt(menuSelection) + 1));
							} else {
								name.setCharAt(menuSelection, 'A');
							}

							highNames[selectedHigh] =
							        new String(name);
						}

						if (isRight()) {
							if (menuSelection < (highNames[selectedHigh].length() - 1)) {
								menuSelection++;
							} else {
								menuSelection = 0;
							}
						}

						if (isLeft()) {
							if (menuSelection > 0) {
								menuSelection--;
							} else {
								menuSelection =
								        highNames[selectedHigh].length() -
								        1;
							}
						}

						if ((isRightSoftKey() || isSelect()) &&
						        (selectedHigh != -1)) {
							selectedHigh = -1;
							menuSelection = 0;
						}

						if (isLeftSoftKey() && (selectedHigh == -1)) {
							selectedHigh = -1;
							menuSelection = 0;
							screenState = -1;
						}

						clearKeys();
					}

					if (isLeftSoftKey()) {
						clearKeys();
						screenState = -1;
					}
				} else if (screenState == -11) {
					if (isDown()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUp()) {
						clearKeys();
						menuSelection--;

						if (menuSelection < 0) menuSelection = 2;
					} else if (isRightSoftKey() || isSelect()) {
						clearKeys();

						if (menuSelection == 0) {
							soundOn = !soundOn;
						} else if (menuSelection == 1) {
							screenState = 7;
						} else if (menuSelection == 2) {
							// Background cycles 0 to 5; entry 0 has its own preview image while
							// the others preview with the background itself.
							backgroundIndex++;
							backgroundIndex %= 6;
							System.out.println("bgToDisplay" + backgroundIndex);

							if (backgroundIndex >= 0) {
								try {
									renderer.background = Image.createImage("/BG_" + backgroundIndex +
									    ".png");
									if (backgroundIndex == 0) {
										canvas.backgroundPreview = Image.createImage("/bg0.png");
									} else {
										canvas.backgroundPreview = Image.createImage("/BG_" + backgroundIndex +
										    ".png");
									}
								} catch (Exception e) {
									System.out.println("aaaaaaaaaaaaaaaaa");
								}
							} else {
								canvas.backgroundPreview = null;
							}
						}
					}

					if (isLeftSoftKey()) {
						clearKeys();
						screenState = -1;
					}
				}

				// Each pass through the menu loop draws one frame; no frame delay is applied here.
				refreshDisplay();
			}

			// Game setup: fresh objects, cleared keys, camera at the fixed offsets, and a player
			// for the current track that is realized but not started; updateSoundtrack starts it
			// later.
			clearObjects();
			clearKeys();
			renderer.updateCamera(offsetX, offsetY);

			try {
				if ((musicPlayer != null) &&
				        (musicPlayer.getState() > Player.UNREALIZED)) {
					musicPlayer.close();
				}

				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicTrack +
				    ".mid"), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount( -1);
			} catch (Exception e) {
				System.out.println("Exception in creating player object 1" + e);
			}

			// Resuming reloads the background and restores level, shape, score and mode from
			// savedState.
			if (screenState == 30) {
				canvas.backgroundPreview = null;
				System.gc();

				try {
					renderer.background = Image.createImage("/BG_" + backgroundIndex +
					    ".png");
				} catch (Exception e) {
				}

				level     = savedState[0];
				groupSize  = savedState[1];
				score = savedState[2];
				mode   = savedState[3];
				screenState   = 28;
			} else {
				score = 0;
				level  = 0;
			}

			// Triangles play on 4 rows of 7 cells; squares and hexagons on 5 by 5.
			if ((groupSize != 4) && (groupSize != 6)) {
				cellCount  = 28;
				gridRows  = 4;
				gridCols  = 7;
			} else {
				cellCount  = 25;
				gridRows  = 5;
				gridCols  = 5;
			}

			// phase starts at 1 so the special-level test, which needs phase 0, fails on the first
			// pass; a resumed game therefore opens on a normal level.
			phase        = 1;
			timeLeft      = 0;

			// Level loop: one pass per level until a result screen or quit sends screenState below
			// 28.
			while (screenState >= 28) {
				// Records the level just finished for resuming; mode 4 progress is never written
				// here.
				if ((level > 0) && (mode != 4)) {
					savedState[0] = level;
					savedState[1] = groupSize;
					savedState[2] = score;
					savedState[3] = mode;
				}

				level++;
				colorRotationDue = false;
				cursorCol  = 0;
				cursorRow  = 0;
				resetCounters();

				// A special level follows every fourth normal level (numbers 5, 9, 13 ...) outside
				// mode 4, picking phase 1 or 2 at random. Because a special level ends with
				// level--, the next pass gets the same number again with phase non-zero, so it is
				// played as a normal level.
				if ((mode != 4) && (((level - 1) & 3) == 0) && (level > 1) &&
				        (phase == 0)) {
					phase = 1 + (Math.abs(rng.nextInt()) & 1);

					if (phase == 1) {
						buildBoard();
						setupSpecialLevel();
					} else {
						colorRotation = Math.abs(rng.nextInt()) & 0x03;
						buildBoard();
					}
				} else {
					phase = 0;
					buildBoard();
				}

				clearObjects();
				progress = 0;

				if (mode == 4) {
					progress = 50;
				}

				// Default countdown; outside mode 2 and special levels it only paces object
				// spawning.
				timeLeft = 3000;

				// Mode 2 time shrinks with level: 300 up to level 5, 20 less per level after it,
				// 200 from level 11, times 18. Example: level 8 gives (300 - 60) * 18 = 4320
				// ticks.
				if ((mode == 2) && (phase == 0)) {
					timeLeft = level < 6 ? 300 : (level > 10 ? 200 : 300 - ((level - 5) * 20));
					timeLeft *= 18;
				}

				// Special levels get 180, 240 or 300 for triangles, squares or hexagons, times 10,
				// so 1800 to 3000 ticks.
				if (phase != 0) {
					timeLeft = (groupSize == 3 ? 180 : (groupSize == 4 ? 240 : 300));
					timeLeft *= 10;
				}

				waitFrames     = 0;
				frame       = 0;

				// Level 1 always shows screen 42; levels 2 and 4 in mode 1 show their tips once;
				// special levels show screen 44. Each waits for confirm while the board keeps
				// animating behind it.
				if (level == 1) {
					screenState  = 42;

					while (true) {
						renderer.clearQueue();
						animateAndDraw();

						if (isRightSoftKey() || isSelect()) {
							break;
						}

						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
				}

				if ((level == 2) && (mode == 1) && (tipShown[9] == 0)) {
					clearKeys();
					tipShown[9] = 1;
					screenState = 60;

					while (true) {
						renderer.clearQueue();
						animateAndDraw();

						if (isRightSoftKey() || isSelect()) {
							break;
						}

						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
				}

				if ((level == 4) && (mode == 1) && (tipShown[10] == 0)) {
					clearKeys();
					tipShown[10] = 1;
					screenState  = 61;

					while (true) {
						renderer.clearQueue();
						animateAndDraw();

						if (isRightSoftKey() || isSelect()) {
							break;
						}

						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
				}

				if (phase > 0) {
					screenState = 44;

					while (true) {
						renderer.clearQueue();
						animateAndDraw();

						if (isRightSoftKey() || isSelect()) {
							break;
						}

						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
				}

				screenState      = 28;
				shownProgress   = progress;
				clearTimer = 0;

				// One pass per frame. The loop ends when the HUD's shown progress reaches 100,
				// except in mode 4 and phase 1, which only end through the breaks below.
				while (true) {
					if ((shownProgress < 100) || (mode == 4) || (phase == 1)) {
						if (waitFrames > 0) {
							waitFrames--;
						} else {
							waitFrames = 0;
						}

						frame++;

						if ((frame == 8) || (frame == 12)) {
							frame = 0;
						}

						// Pause: stops the music and runs the pause menu (31) and its quit
						// confirmation (36) until play resumes or the player quits.
						if (isRightSoftKey() || (screenState == 31)) {
							clearKeys();

							try {
								if (musicPlayer != null) {
									musicPlayer.stop();
									musicPlayer.close();
								}
							} catch (Exception e) {
								System.out.println("Exception in stopping sound" + e);
							}

							screenState = 31;

							while ((screenState == 31) || (screenState == 36)) {
								while (screenState == 31) {
									if (isUp()) {
										if (menuSelection > 0) {
											menuSelection--;
										} else {
											menuSelection = 2;
										}
									}

									if (isDown()) {
										if (menuSelection < 2) {
											menuSelection++;
										} else {
											menuSelection = 0;
										}
									}

									// Confirmation is only taken once the pause screen's animation
									// counter reaches 55.
									if ((isRightSoftKey() || isSelect()) &&
									        (canvas.animFrame >= 55)) {
										clearKeys();

										// Resume creates a player for the current track but does
										// not start it; updateSoundtrack starts it once
										// soundtrackTimer allows.
										if (menuSelection == 0) {
											try {
												if (musicPlayer != null) {
													musicPlayer.close();
												}

												musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicTrack +
												".mid"), "audio/midi");
												musicPlayer.setLoopCount( -1);
											} catch (Exception e) {
												System.out.println("Exception in creating sound");
											}

											screenState = 28;
											break;
										}

										if (menuSelection == 1) {
											soundOn = !soundOn;
										} else if (menuSelection == 2) {
											screenState = 36;
											break;
										}
									}

									clearKeys();
									refreshDisplay();
								}

								// On the quit confirmation the left soft key sets the menu state,
								// which ends this level loop; the score is then added and ranked
								// below.
								while (screenState == 36) {
									if (isLeftSoftKey()) {
										GameScreen.sceneProgress = 0;
										clearKeys();
										screenState      = -1;
										System.gc();
										break;
									}

									if (isRightSoftKey()) {
										clearKeys();
										screenState = 31;
										break;
									}

									refreshDisplay();
								}
							}
						}

						if (screenState == 28) {
							long startTime = System.currentTimeMillis();

							// One tick per frame unless a freeze is running.
							if (waitFrames == 0) timeLeft -= 1;

							// Mode 4 drains one progress point every 20 ticks when no freeze is
							// running; at 0 the level, and the game, ends.
							if (mode == 4) {
								if ((timeLeft % 20 == 0) && (progress > 0) &&
								        (waitFrames == 0)) {
									progress--;
								}

								if (progress <= 0) {
									break;
								}
							}

							if (((mode == 2) || (phase != 0)) && (timeLeft <= 0)) {
								break;
							}

							// Picks a random cell without an object, up to eleven tries; attempts
							// < 10 below means a free cell was found within the first ten. A spawn
							// happens when timeLeft is a multiple of 190.
							if (phase == 0) {
								int attempts = 0;
								int row;
								int col;

								do {
									row = Math.abs(rng.nextInt()) % gridRows;
									col = Math.abs(rng.nextInt()) % gridCols;
								} while (isOccupied(row, col) && attempts++ <= 10);

								// Mode 1 levels up to 5 bring in object types by level: type 1 on
								// level 2, types 2 or 3 on level 3, 4 or 5 on level 4, 6 or 7 on
								// level 5. Other modes and later levels draw any type 1 to 8.
								if ((mode == 1) && (level <= 5)) {
									if (((timeLeft % (animLimit + 50)) == 0) &&
									        (attempts < 10)) {
										if (level == 2) {
											queueEffect(1, row, col);
										}

										if (level == 3) {
											queueEffect(2 + (Math.abs(rng.nextInt()) % 2), row, col);
										}

										if (level == 4) {
											queueEffect(4 + (Math.abs(rng.nextInt()) % 2), row, col);
										}

										if (level == 5) {
											queueEffect(6 + (Math.abs(rng.nextInt()) % 2), row, col);
										}

										if (level == 6) {
											queueEffect(8 + (Math.abs(rng.nextInt()) % 2), row, col);
										}
									}
								} else if (((timeLeft % (animLimit + 50)) == 0) &&
								        (attempts < 10)) {
									queueEffect(1 + (Math.abs(rng.nextInt()) % 8), row, col);
								}
							}

							// A tip screen chosen by addObject holds play until it is confirmed.
							if ((screenState >= 47) && (screenState <= 55)) {
								while (true) {
									if ((isRightSoftKey() || isSelect()) &&
									        (canvas.animFrame >= 55)) {
										clearKeys();
										screenState = 28;
										break;
									}

									refreshDisplay();
								}
							}

							// The draw queue is rebuilt every frame: tiles from animateAndDraw,
							// then objects, then the cursor.
							renderer.clearQueue();
							pendingCount = 0;

							for (int index = 0; index < tileAnim.length; index++) {
								if (tileAnim[index] != 0) {
									pendingCount++;
								}
							}

							// The phase-1 win starts the clear timer.
							if (animateAndDraw() && (phase == 1)) {
								clearTimer++;
							}

							// During the clear each frame adds 10 progress, capped at 100, and the
							// level ends when the timer reaches 15, fourteen frames after the win.
							if ((clearTimer > 0) && (phase == 1)) {
								progress += 10;

								if (progress > 100) {
									progress = 100;
								}

								clearTimer++;

								if (clearTimer == 15) {
									clearTimer = 0;
									break;
								}
							}

							// The running total is the score plus this level's tallies at the
							// rates used when the level ends; passing 4000 on a normal mode-1
							// level unlocks the other modes once, saves, and shows screen 45.
							if (((score + (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode)) > 4000) &&
							        (mode == 1) && (phase == 0) &&
							        (extraUnlock == 0)) {
								extraUnlock = 2;
								screenState     = 45;
								accessRecords((byte) 1);

								while (true) {
									renderer.clearQueue();
									animateAndDraw();

									if (isRightSoftKey() || isSelect()) {
										break;
									}

									refreshDisplay();
								}

								screenState = 28;
								clearKeys();
							}

							// Outside mode 4 and phase 1, and while nothing animates, the running
							// total / 1500 (at most 5) raises maxLevel; a rise shows screen 41.
							// Example: a total of 4600 gives 3.
							byte previousMax = maxLevel;

							if ((mode != 4) && (phase != 1) &&
							        (pendingCount == 0)) {
								int reached = (score + (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode)) / 1500;

								if (reached > 5) reached = 5;

								if (reached > maxLevel) {
									maxLevel = (byte) reached;
								}
							}

							if (previousMax < maxLevel) {
								screenState = 41;

								while (true) {
									if ((isRightSoftKey() || isSelect()) && (canvas.animFrame >= 55)) {
										screenState = 28;
										clearKeys();
										break;
									}

									refreshDisplay();
								}
							}

							updateObjects();

							// Phase 2: every 200, 250 or 300 ticks (triangles, squares, hexagons)
							// the locked colour is due to change; it changes once no tile is
							// animating.
							if (phase == 2) {
								if (timeLeft % ((groupSize == 3 ? 20 : (groupSize == 4 ? 25 : 30)) * 10) == 0) {
									colorRotationDue = true;
								}

								if ((pendingCount == 0) && colorRotationDue) {
									colorRotationDue = !colorRotationDue;

									// Moves to the next colour that fills at least 10 corner
									// positions, then makes every tile of that colour a variant
									// and every other tile plain.
									do {
										colorRotation++;
										colorRotation &= 0x03;
									} while (countColor(colorRotation) < 10);

									for (int index = 0; index < tileColors.length; index++) {
										int base = groupSize == 4 ? 0 : (groupSize == 3 ? 56 : 152);

										if (tileColors[index] - base >= 4) {
											tileColors[index] -= 4;
										}

										if (tileColors[index] == colorRotation + base) {
											tileColors[index] += 4;
										}
									}
								}
							}

							// Match scan, only while nothing animates: every enabled single-colour
							// cell is handled in cell order, and a type-8 hit stops the scan for
							// this frame.
							if (pendingCount == 0) {
								for (int cell = 0; (cell < cellStarts.length) && (pendingCount == 0); cell++) {
									int start = cellStarts[cell];

									if (start >= 0) {
										int same = 0;

										for (int slot = start + 1; slot < start + groupSize; slot++) {
											if (tileColors[cellSlots[start]] == tileColors[cellSlots[slot]]) {
												same++;
											}
										}

										if (same == groupSize - 1) {
											byte hits = 0;

											// Each object on the matched cell takes effect and,
											// except type 4, is removed.
											for (int obj = 0; obj < objects.length; obj++) {
												if (objects[obj][0] == 3) {
													// Type 3: flood-clears matching tiles from this cell
													// through propagateColor and counts as a hit.
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														hits++;
														bonus++;

														try {
															propagateColor(cellStarts[cell], tileColors[cellSlots[cellStarts[cell]]]);
														} catch (Exception e) {
															log("error " + e);
														}

														removeObject(obj);
													}
												} else if (objects[obj][0] == 7) {
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;
														removeObject(obj);
													}
												} else if (objects[obj][0] == 9) {
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;
														removeObject(obj);
													}
												} else if (objects[obj][0] == 4) {
													// Type 4 jumps its timer past expiry, so
													// updateObjects rebuilds the board 29 frames later.
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;
														objects[obj][4] = animLimit + 1;
													}
												} else if (objects[obj][0] == 6) {
													// Type 6: every tile on the board with this cell's
													// colour starts clearing.
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;
														int remaining = tileColors.length;

														while ( (--remaining >= 0)) {
															if (tileColors[cellSlots[start]] == tileColors[remaining]) {
																tileAnim[remaining]++;
															}
														}

														removeObject(obj);
													}
												} else if (objects[obj][0] == 8) {
													// Type 8: collects this cell and the other cells
													// sharing a tile with it, then paints all their
													// tiles in this cell's colour. pendingCount++ ends
													// the scan for this frame, and the hit keeps this
													// cell from clearing now.
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;

														int[] group = new int[groupSize + 2];
														int groupCount = 0;
														group[groupCount++] = cell;

														for (int slotIndex = 0; slotIndex < cellSlots.length; slotIndex++) {
															for (int member = cellStarts[cell]; member < cellStarts[cell] + groupSize; member++) {
																if (cellSlots[slotIndex] == cellSlots[member]) {
																	boolean seen = false;

																	for (int known = 0; known < group.length; known++) {
																		if (slotIndex / groupSize == group[known]) {
																			seen = true;
																		}
																	}

																	if (!seen) {
																		group[groupCount++] = slotIndex / groupSize;
																	}
																}
															}
														}

														try {
															for (int member = 0; member < groupCount; member++) {
																for (int slot = cellStarts[group[member]]; slot < cellStarts[group[member]] + groupSize; slot++) {
																	tileColors[cellSlots[slot]] = tileColors[cellSlots[start]];
																}
															}
														} catch (Exception e) {
														}

														pendingCount++;
														hits++;
														removeObject(obj);
													}
												} else if (objects[obj][0] == 5) {
													// Type 5 counts toward specialCount, worth 250 per
													// mode point.
													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														specialCount++;
														removeObject(obj);
													}
												} else {
													if ((objects[obj][0] != 1) && (objects[obj][0] != 2)) {
														continue;
													}

													if (cell == objects[obj][2] * gridCols + objects[obj][3]) {
														bonus++;

														// Type 1 turns the cell's tiles into variant
														// colours, so the clear started below counts them as
														// locked; type 2 freezes the timer for 150 frames.
														if (objects[obj][0] == 1) {
															for (int slot = start; slot < start + groupSize; slot++) {
																tileColors[cellSlots[slot]] += 4;
															}
														} else {
															waitFrames = 150;
														}

														removeObject(obj);
													}
												}
											}

											// Unless a type 3 or type 8 object handled the cell,
											// its tiles start clearing.
											if (hits == 0) {
												for (int slot = start; slot < start + groupSize; slot++) {
													tileAnim[cellSlots[slot]]++;
												}
											}
										}
									}
								}
							}

							// Recount animating tiles after the scan so rotation and the next
							// frame's tests see the new clears.
							pendingCount = 0;

							for (int index = 0; index < tileColors.length; index++) {
								if (tileAnim[index] != 0) {
									pendingCount++;
								}
							}

							// The cursor is queued at its cell centre with the shape nudge, using
							// the current cursor animation frame.
							renderer.enqueueDraw(offsetX + cellScreenX(cellPixelX(cursorRow, cursorCol), cursorRow, cursorCol), offsetY + cellScreenY(cellPixelY(cursorRow, cursorCol), cursorRow, cursorCol), 248 + (frame >> 1), 1, 0);
							updateSoundtrack();

							// The cursor moves one cell per key press, only within the grid and
							// only onto enabled cells.
							if (isLeft()) {
								if ((cursorCol > 0) && (cellStarts[cursorRow * gridCols + cursorCol - 1] >= 0)) {
									cursorCol--;
								}
							} else if (isRight()) {
								if ((cursorCol < gridCols - 1) && (cellStarts[cursorRow * gridCols + cursorCol + 1] >= 0)) {
									cursorCol++;
								}
							} else if (isUp()) {
								if ((cursorRow > 0) && (cellStarts[ (cursorRow - 1) * gridCols + cursorCol] >= 0)) {
									cursorRow--;
								}
							} else if (isDown()) {
								if ((cursorRow < gridRows - 1) && (cellStarts[ (cursorRow + 1) * gridCols + cursorCol] >= 0)) {
									cursorRow++;
								}
							} else if ((!isConfirmAlt() && !isSelect()) || (clearTimer != 0) || colorRotationDue) {
								if (isAction() && (clearTimer == 0) && !colorRotationDue && soundOn) {
									// With no track unlocked beyond the first, only a warning code
									// is set.
									if (maxLevel == 0) {
										warnCode = 12;
									} else {
										if (musicPlayer != null) musicPlayer.close();

										pendingCount = 0;

										for (int index = 0; index < 64; index++) {
											if ( (objects[index][0] == 10) ||
											        (objects[index][0] == 11)) {
												pendingCount++;
											}
										}

										// The track advances only when the previous one has
										// finished its wait and no rotation or debris effect is
										// live, wrapping to 0 after maxLevel; for example maxLevel
										// 2 and track 2 give track 0. Setting soundtrackTimer to 0
										// makes updateSoundtrack wait 20 frames before starting
										// it.
										if ((soundtrackTimer == 40) && (pendingCount == 0)) {
											soundtrackTimer = 0;

											if (musicTrack < maxLevel) {
												musicTrack++;
											} else {
												musicTrack = 0;
											}

											try {
												musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicTrack +
												        ".mid"), "audio/midi");
												musicPlayer.setLoopCount( -1);
											} catch (Exception e) {
												System.out.println("Exception in creating sound");
											}
										}
									}
								}
							} else {
								// Rotation is refused while a type-10 effect is still live or a
								// type-5 object sits on the cursor cell; otherwise the effect is
								// queued and the colours turn at once.
								for (int index = 0; index < 64; index++) {
									if (objects[index][0] == 5) {
										if ((cursorRow == objects[index][2]) && (cursorCol == objects[index][3])) {
											pendingCount++;
										}
									} else if (objects[index][0] == 10) {
										pendingCount++;
									}
								}

								if (pendingCount == 0) {
									queueEffect(10, cursorRow, cursorCol);
									rotateGroup();
								}
							}

							clearKeys();
							refreshDisplay();

							// Busy-waits with yields until 50 ms have passed since the frame
							// began, so play runs at most 20 frames a second.
							while (System.currentTimeMillis() - startTime < 50L) {
								Thread.yield();
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

				// Music stops whenever a level ends, whatever the reason.
				try {
					if ((musicPlayer != null) &&
					        (musicPlayer.getState() == Player.STARTED)) {
						musicPlayer.stop();
						musicPlayer.deallocate();
					}
				} catch (Exception e) {
					System.out.println("Exception in stopping sound" + e);
				}

				// Quit from pause: this level's tallies are added, the game-over screen waits for
				// confirm, and a ranking score opens name editing on the high-score screen.
				if (screenState == -1) {
					// Score rates are 5, 10, 50 and 250 per matched tile, locked tile, bonus and
					// special, times the mode. Example: mode 2 with 20 matched, 5 locked and 1
					// bonus adds 200 + 100 + 100 = 400.
					score += (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode);
					screenState = 33;

					while (!isRightSoftKey() && !isSelect()) {
						refreshDisplay();
					}

					clearKeys();

					if (rankScore() > 0) {
						highNames[selectedHigh]  = "NAME";
						highScores[selectedHigh] = score;
						screenState            = -13;
						continue;
					}

					screenState = -1;
					continue;
				}

				// A completed normal level in mode 1 or 2: tallies are added, screen 32 waits for
				// confirm, and the loop goes on to the next level.
				if ((progress >= 100) &&
				        ((mode == 2) || (mode == 1)) &&
				        (phase == 0)) {
					score += (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode);
					screenState  = 32;

					while (!isRightSoftKey() && !isSelect()) {
						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
					continue;
				}

				// Game over when mode 4 runs out of progress or a mode-2 normal level runs out of
				// time; the score then goes through ranking as after a quit.
				if (((mode == 4) && (progress <= 0)) ||
				        ((mode == 2) && (timeLeft <= 0) && (phase == 0))) {
					score += (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode);
					screenState  = 33;

					while (!isRightSoftKey() && !isSelect()) {
						refreshDisplay();
					}

					clearKeys();

					if (rankScore() > 0) {
						highNames[selectedHigh]  = "NAME";
						highScores[selectedHigh] = score;
						screenState            = -13;
						continue;
					}

					screenState = -1;
					continue;
				}

				// Special level end: phase 2 adds its tallies and phase 1 adds 2000 only when won
				// before time ran out; screen 34 shows a timeout and 35 a success, and level--
				// makes the next pass reuse this level number.
				if (phase != 0) {
					if (phase == 2) {
						score += (matchedCount * 5 * mode) + (lockedCount * 10 * mode) + (bonus * 50 * mode) + (250 * specialCount * mode);
					}

					if (timeLeft <= 0) {
						screenState = 34;
					} else {
						if (phase == 1) {
							score += 2000;
						}

						screenState = 35;
					}

					while (!isRightSoftKey() && !isSelect()) {
						refreshDisplay();
					}

					clearKeys();
					screenState = 28;
					level--;
				}
			}
		}
	}
	/**
	 * True when any of the 64 records, whatever its type, holds this row and col.
	 */
	boolean isOccupied(int row, int col) {
		for (int index = 0; index < objects.length; index++) {
			if ((objects[index][2] == row) && (objects[index][3] == col)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Counts corner positions in cellSlots whose tile has the given colour, variants included; a
	 * tile shared by two cells is counted once for each.
	 */
	int countColor(int color) {
		int count = 0;
		int base = groupSize == 4 ? 0 : (groupSize == 3 ? 56 : 152);

		for (int index = 0; index < cellSlots.length; index++) {
			int value = tileColors[cellSlots[index]] - base;

			if (value >= 4) {
				value -= 4;
			}

			if (color == value) {
				count++;
			}
		}

		return count;
	}
	/**
	 * Counts soundtrackTimer up by 2 per call until it reaches 40 (20 frames); from then on, with
	 * sound on and no player already running, it closes any old player and starts the current
	 * track looping. Setting the timer to 0 elsewhere restarts the wait.
	 */
	void updateSoundtrack() {
		if (soundtrackTimer >= 40) {
			try {
				if (soundOn) {
					if ((musicPlayer != null) && (musicPlayer.getState() ==
					        Player.STARTED)) {
						return;
					}

					if ((musicPlayer != null) &&
					        (musicPlayer.getState() > Player.UNREALIZED)) {
						musicPlayer.close();
					}

					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicTrack +
					        ".mid"), "audio/midi");
					musicPlayer.realize();
					musicPlayer.prefetch();
					musicPlayer.setLoopCount( -1);
					musicPlayer.start();
				}

				return;
			} catch (Exception e) {
				return;
			}
		}

		soundtrackTimer += 2;
	}
	/**
	 * Draws the HUD around the board: fixed panels, an effect for each tile in its later clearing
	 * stages, the progress bar with a catch-up glow, the music indicator and a fixed row of glyph
	 * images. Errors are printed so a missing image does not stop the caller.
	 */
	public void paint(Graphics graphics) {
		try {
			graphics.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(verticalFill, 0, 26, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(bottomFillImage, 0, 277, Graphics.TOP | Graphics.LEFT);

			// Tiles with counters 10 to 21 each draw a bar that grows by 20 pixels and moves 35
			// pixels left every two counts; above 21 a strip of moving images is drawn inside a
			// clip, after which the clip is reset to the full 240 by 296 area.
			for (int index = 0; index < tileAnim.length; index++) {
				if ((tileAnim[index] >= 10) && (tileAnim[index] <= 21)) {
					graphics.setColor(65280);
					graphics.fillRect((boardWidth << 3) - 15 -
					        ((tileAnim[index] - 10) / 2 * 35),
					        (boardHeight << 3) + 2 - bottomFillImage.getHeight(),
					        5 + ((tileAnim[index] - 10) / 2 * 20), 3);
				} else if (tileAnim[index] > 21) {
					graphics.setColor(65280);
					graphics.fillArc(6, 280, 8, 8, 0, 360);
					graphics.setClip(3, 36, 11, 270);

					for (int step = 0; step < 20; step++) {
						graphics.drawImage(verticalMove, 3, 304 -
						        (tileAnim[index] + 18) - (step *
						        12), Graphics.TOP | Graphics.LEFT);
					}

					graphics.setClip(0, 0, boardWidth << 3, boardHeight << 3);
					graphics.setColor(65280);
					graphics.fillArc(6, 28, 8, 8, 0, 360);
				}
			}

			graphics.drawImage(bottomImage, 0, 320 - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);

			// When progress differs from what is shown, three glow images play for four paints
			// each; on the twelfth paint shownProgress catches up, which the play loop uses to end
			// a level.
			if (progress != shownProgress) {
				progressAnim++;

				if (progressAnim < 4) {
					graphics.drawImage(topGlow1, 20, 7, Graphics.TOP | Graphics.LEFT);
				} else if (progressAnim < 8) {
					graphics.drawImage(topGlow2, 20, 4, Graphics.TOP | Graphics.LEFT);
				} else if (progressAnim < 12) {
					graphics.drawImage(topGlow3, 20, 2, Graphics.TOP | Graphics.LEFT);
				} else {
					shownProgress = progress;
					progressAnim  = 0;
				}
			}

			// One fill image per progress point at 2-pixel steps, so 100 fills 200 pixels starting
			// at x 20.
			for (int index = 0; index < progress; index++) {
				graphics.drawImage(topFillImage, 20 + index * 2, 8, Graphics.TOP | Graphics.LEFT);
			}

			// While the track waits to start (timer under 40) the animation strip is shifted 37
			// pixels per step inside a 37 by 37 clip, giving 20 frames as the timer climbs by 2;
			// once playing, the track number is drawn instead.
			if (soundOn) {
				if (soundtrackTimer < 40) {
					graphics.setClip(134, 276, 37, 37);
					graphics.drawImage(soundtrackAnim, 134 - (soundtrackTimer / 2) *
					        37, 276, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, boardWidth << 3, boardHeight << 3);
				} else {
					canvas.drawText(graphics, "" + musicTrack, 149, 288, Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			// A fixed sequence of glyph images placed 17 pixels apart, one lowered by 8 pixels.
			graphics.drawImage(canvas.sceneImages[0], 45, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[1], 62, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[2], 79, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[3], 96, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[2], 113, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[4], 130, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[11], 147, 260, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[5], 164, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[2], 181, 252, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(canvas.sceneImages[10], 198, 252, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("Exception in drawing game Interface" + e);
		}

		graphics.setColor(0);
	}

}
