/*
 * Runs one side-scrolling level: it loads the map, tileset, unit list and sprite archives, then
 * each frame moves the player and enemies, resolves hits, spawns and frees pooled sprites, scrolls
 * the camera and draws the scene with a HUD. The constructor calls initLevel, which fills level
 * data, map, sprites, viewport and scene in that order, because each step reads fields the step
 * before it wrote. update() first handles pause and menu input, then runs collisions before the
 * per-group updates. render() paints background, scene, effects, sparks, HUD, enemy bars and
 * overlay. All actors live in one sprites array split into fixed index ranges, and player HP and
 * MP are static, so they carry over from one level object to the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game level — map, actors, AI, collision, camera
public final class GameLevel implements Renderable {

	// === Core game objects ===
	public SceneMap scene;
	public Viewport[] viewports;

	// === Level & Map ===
	public static int levelIndex = 0;
	/**
	 * screenX and screenY copy GameView's origin when the object is built; every draw call and the
	 * viewport offset the 176 by 208 play area from this point.
	 */
	public final int screenX = GameView.originX;
	public final int screenY = GameView.originY;
	/**
	 * Indexes mapPaths and the per-map tables in initMap. initLevelData overwrites it from the
	 * level number, and nextLevel advances it, wrapping to 0 at mapCount.
	 */
	public static int mapIndex = 0;
	/**
	 * Counts how many times nextLevel wrapped mapIndex back to 0; nothing in this class reads it.
	 */
	public static int loopCount = 0;
	/**
	 * Map size in tiles and tile size in pixels. Each is read as an unsigned byte from the first
	 * four bytes of the map entry, so each lies in 0 to 255.
	 */
	public short mapWidth;
	public short mapHeight;
	public short tileWidth;
	public short tileHeight;
	/**
	 * Entry names of the map archive, listed once when the class loads; mapIndex selects the entry
	 * initMap reads, and mapCount is how many there are.
	 */
	public static String[] mapPaths = Debug.listEntries("/n_mapdata.pak");
	public static int mapCount = mapPaths.length;
	/**
	 * initMap creates a single layer, and initViewport, updateCamera, isInView's viewport and
	 * initScene all work from tileMaps[0].
	 */
	public TileMap[] tileMaps;

	// === Unit Configuration ===
	public short unitCount;
	/**
	 * Parallel per-unit arrays sized by unitCount: type, start point, end point, the sprite slot
	 * last spawned for the unit, and whether the unit may spawn again. The start and end x also
	 * give a spawned enemy its patrol range.
	 */
	public short[] unitTypes;
	public int[] unitX;
	public int[] unitY;
	public int[] unitEndX;
	public int[] unitEndY;
	public int[] unitSlots;
	public boolean[] unitOffscreen;

	// === Sprite Arrays ===
	public Sprite[] sprites;
	/**
	 * Separate pools of 20 effect and 10 spark sprites. render paints them after the scene, and
	 * they are not in the sprites array, so resolveCollisions does not test them.
	 */
	public Sprite[] effects;
	public Sprite[] sparks;

	// === Sprite Indices ===
	public int fortSlot = 0;
	/**
	 * fortSlot, dummySlot and ghostSlot all resolve to index 0. initSprites puts an invisible
	 * actor there, and resolveCollisions reads index 0 as the fort.
	 */
	public int dummySlot = fortSlot + 0;
	public int ghostSlot = dummySlot + 0;

	/**
	 * With these offsets the layout is: player 1, player shots 2 to 5, items 6 to 9, enemy groups
	 * 10 to 13, 14 to 17, 18 to 21 and 22 to 25, and enemy shots 26 to 29. Every End value is
	 * inclusive (Start + 3), so loops over these ranges use <= and each group holds four slots.
	 */
	public int playerSlot = ghostSlot + 1;
	public int playerMagicStart = playerSlot + 1;
	public int playerMagicEnd = playerMagicStart + 3;
	public int itemStart = playerMagicEnd + 1;
	public int itemEnd = itemStart + 3;
	public int enemy1Start = itemEnd + 1;
	public int enemy1End = enemy1Start + 3;
	public int enemy2Start = enemy1End + 1;
	public int enemy2End = enemy2Start + 3;
	public int enemy3Start = enemy2End + 1;
	public int enemy3End = enemy3Start + 3;
	public int enemy4Start = enemy3End + 1;
	public int enemy4End = enemy4Start + 3;
	public int enemyStart = enemy1Start;
	public int enemyEnd = enemy4End;
	public int enemyMagicStart = enemyEnd + 1;
	public int enemyMagicEnd = enemyMagicStart + 3;
	/**
	 * One past enemyMagicEnd (29 + 1 = 30); it sizes the sprites array built in initSprites.
	 */
	public int spriteCount = enemyMagicEnd + 1;

	// === Effect Slots ===
	public int sparkStart = 0;
	/**
	 * Spark and effect End values are exclusive. They size the arrays (10 and 20), and their loops
	 * use <, unlike the inclusive sprite ranges above.
	 */
	public int sparkEnd = sparkStart + 10;
	public int effectStart = 0;
	public int effectEnd = effectStart + 20;

	// === Enemy Data Tables ===
	public byte[] unitGroups;     // unitType → enemy group (1-4), 0 = player start
	public byte[] enemyFileIds;   // group(1-4) → pak file ID
	public byte[] unitAiKinds;    // unitType → AI type

	// === Player Stats ===
	private static int playerHp = 20;
	private static int magicPoints = 30;
	/**
	 * Set when the player's dying animation ends or when the player falls below the map. Once set,
	 * update stops camera tracking and watches only the restart and menu keys, while the rest of
	 * the world keeps updating.
	 */
	public boolean gameOver = false;
	/**
	 * Turns off the left and right exit checks in updateCamera. initLevelData sets it for level 5,
	 * and nothing in this class clears it.
	 */
	public boolean lastStage = false;
	/**
	 * While set, updateCamera calls nextLevel on every frame. initLevelData clears it, and nothing
	 * in this class sets it true.
	 */
	public boolean nextLevelForced = false;
	/**
	 * Cleared on every grounded frame of updatePlayer. It is set by the single air jump and by the
	 * mid-air recovery from knockback.
	 */
	public boolean doubleJumpUsed = false;

	// === Physics ===
	public int GRAVITY = 256;
	/**
	 * Speeds are in 1/256 pixel units and act() moves by speed / 256 each frame. GRAVITY 256 adds
	 * 1 px per frame, RUN_SPEED 768 is 3 px, JUMP_SPEED 2560 is 10 px and MAX_FALL_SPEED 3072 is
	 * 12 px per frame. Negative speedY moves up.
	 */
	public int RUN_SPEED = 768;
	public int JUMP_SPEED = 2560;
	public int MAX_FALL_SPEED = 12 * GRAVITY;
	public int MAGIC_SPEED = 1024;

	// === Enemy AI ===
	public int AIM_SPEED = 1024;
	public Random random = new Random();
	/**
	 * ENEMY_SPEED 768 is 3 px per frame. Dying enemies drift at half their moveSpeed, 384, which
	 * the /256 in act truncates to 1 px per frame.
	 */
	public int ENEMY_SPEED = 768;
	/**
	 * RISE_SPEED -1280 moves up 5 px on its first frame. With GRAVITY 256 added each airborne
	 * frame it moves 4, 3, 2 and 1 px and peaks after 5 frames. It equals the player's knockback,
	 * -2560 >> 1.
	 */
	public int RISE_SPEED = -1280;

	// === System Flags ===
	public boolean enemiesEnabled = true;
	/**
	 * While set, update returns before any game logic, so the whole world is frozen behind the
	 * prompt.
	 */
	public boolean showMenu = false;

	// === Static Resources ===
	private static Image uiImage;
	public static PakFile bgPak;
	public static PakFile mapPak;
	public static PakFile itemPak;
	public static PakFile enemyPak1;
	public static PakFile enemyPak2;
	public static PakFile enemyPak3;
	public static PakFile enemyPak4;
	public static PakFile magicPak;
	public static PakFile actorPak;
	public static PakFile emagicPak;
	public static PakFile sparkPak;
	public static PakFile objsPak;

	// === Background ===
	public int[] bgOriginX = new int[2];
	public int[] bgOffsetX = new int[2];
	public int[] bgOffsetY = new int[2];
	public int[] bgScrollX = new int[2];
	/**
	 * drawBackground reads only bgFrame[1]. initBackground sets it to the map number, so map N
	 * shows frame N of the background archive.
	 */
	public int[] bgFrame = new int[2];
	public int[] bgTile = new int[2];
	public int[] bgExtra = new int[2];
	public int[] bgPeriod = new int[2];
	public boolean[] bgFlag = new boolean[2];

	/**
	 * Restores the starting 20 HP and 30 MP, the same maxima drawHud caps at. restartGame and
	 * returnToMenu call it; nextLevel does not, so stats carry across levels.
	 */
	private static void resetStats() {
		playerHp = 20;
		magicPoints = 30;
	}

	// === Player Input Handling ===

	private void updatePlayer() {
		// act runs first so that states[1] is already 1 (grounded) or 2 (airborne) for this frame
		// before input is read. states[3] is the damage state (0 normal, 1 knocked back, 2 dying,
		// 3 blinking), and states[2] is the action (0 idle, 1 run, 2 attack, 3 cast, 6 rising, 7
		// falling, 8 dash).
		act(playerSlot, 1, 2, 1);

		switch (sprites[playerSlot].states[3]) {
		case 3:
			// Visibility toggles every frame. Box 4, the box resolveCollisions tests when the
			// player is hit, stays disabled until the counter passes 30, which takes 31 frames.
			sprites[playerSlot].visible = !sprites[playerSlot].visible;
			sprites[playerSlot].timers[3]++;
			sprites[playerSlot].boxes[4].enabled = false;

			if (sprites[playerSlot].timers[3] > 30) {
				sprites[playerSlot].visible = true;
				sprites[playerSlot].states[3] = 0;
				sprites[playerSlot].timers[3] = 0;
				sprites[playerSlot].boxes[4].enabled = true;
			}
			// blinking while invincible, then handle input as normal

		case 0:
			// Ground or air is chosen from states[1] as written by act above. The idle, run and
			// dash branches share the same jump, attack and cast checks, tested in that priority
			// order.
			switch (sprites[playerSlot].states[1]) {
			case 1:
				doubleJumpUsed = false;

				switch (sprites[playerSlot].states[2]) {
				case 0:
					// Idle zeroes speedX every frame, so the player stops at once when no
					// direction key is held.
					sprites[playerSlot].speedX = 0;
					sprites[playerSlot].setAction(0);

					// Masks 16400 and 32832 turn the player left and right. A flip happens only
					// when transform disagrees with the wanted facing (0 faces right, 2 faces
					// left), and facingRight is kept in step because shots read it.
					if (GameView.isKeyHeld(16400)) {
						if (sprites[playerSlot].transform == 0) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = false;
						}
						sprites[playerSlot].setAction(1);
						sprites[playerSlot].states[2] = 1;
					} else if (GameView.isKeyHeld(32832)) {
						if (sprites[playerSlot].transform == 2) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = true;
						}
						sprites[playerSlot].setAction(1);
						sprites[playerSlot].states[2] = 1;
					} else {
						sprites[playerSlot].setAction(0);
					}

					// Mask 8448 starts a dash and overrides the run chosen above. A jump, attack
					// or cast tested next can still replace it on the same frame.
					if (GameView.isKeyHeld(8448)) {
						sprites[playerSlot].setAction(8);
						sprites[playerSlot].states[2] = 8;
					}

					if (GameView.isKeyHeld(4100)) {
						sprites[playerSlot].setAction(6);
						// speedY becomes -2560, which is 10 px up on the next act. Gravity removes
						// 256 a frame, so the rise lasts about 10 frames before the air branch
						// switches to falling.
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed;
						sprites[playerSlot].states[2] = 6;
					} else if (GameView.isKeyPressed(262176)) {
						sprites[playerSlot].setAction(2);
						sprites[playerSlot].states[2] = 2;
						sprites[playerSlot].boxes[5].enabled = true;
					} else if (GameView.isKeyPressed(8) && magicPoints >= 1) {
						sprites[playerSlot].setAction(3);
						sprites[playerSlot].states[2] = 3;
						// The 4 delays the shot. The cast branch below spawns when the
						// post-decrement reads 0, which is on the fifth frame of the cast (4, 3,
						// 2, 1, 0).
						sprites[playerSlot].timers[2] = 4;
						sprites[playerSlot].speedX = 0;
					}
					break;

				case 1:
					sprites[playerSlot].setAction(1);

					if (sprites[playerSlot].facingRight) {
						// Running moves 768 / 256 = 3 px per frame in the facing direction.
						// Releasing both direction keys drops back to idle with speed 0.
						sprites[playerSlot].speedX = RUN_SPEED;
					} else {
						sprites[playerSlot].speedX = -RUN_SPEED;
					}

					sprites[playerSlot].animateLoop();

					if (GameView.isKeyHeld(16400)) {
						if (sprites[playerSlot].transform == 0) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = false;
						}
					} else if (GameView.isKeyHeld(32832)) {
						if (sprites[playerSlot].transform == 2) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = true;
						}
					} else {
						sprites[playerSlot].setAction(0);
						sprites[playerSlot].states[2] = 0;
						sprites[playerSlot].speedX = 0;
					}

					if (GameView.isKeyHeld(8448)) {
						sprites[playerSlot].setAction(8);
						sprites[playerSlot].states[2] = 8;
					}

					if (GameView.isKeyHeld(4100)) {
						sprites[playerSlot].setAction(6);
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed;
						sprites[playerSlot].states[2] = 6;
					} else if (GameView.isKeyPressed(262176)) {
						sprites[playerSlot].setAction(2);
						sprites[playerSlot].states[2] = 2;
						sprites[playerSlot].boxes[5].enabled = true;
					} else if (GameView.isKeyPressed(8) && magicPoints >= 1) {
						sprites[playerSlot].setAction(3);
						sprites[playerSlot].states[2] = 3;
						sprites[playerSlot].timers[2] = 4;
						sprites[playerSlot].speedX = 0;
					}
					break;

				case 2:
					// Box 5 is the player's attack box, which resolveCollisions tests against
					// enemies, enemy shots and the fort. When animate() reports the end of the
					// attack, it is switched off and the player idles.
					if (sprites[playerSlot].currentFrame >= 2) {
						sprites[playerSlot].boxes[5].enabled = true;
					}

					if (sprites[playerSlot].animate()) {
						sprites[playerSlot].boxes[5].enabled = false;
						sprites[playerSlot].states[2] = 0;
						sprites[playerSlot].setAction(0);
					}
					break;

				case 3:
					// Post-decrement fires once, when the timer reads 0. The timer then goes
					// negative and stays there until the cast ends and resets it. The shot starts
					// at the player's position and moves 1024, 4 px per frame, the way the player
					// faces.
					if (sprites[playerSlot].timers[2]-- == 0) {
						if (sprites[playerSlot].facingRight) {
							spawnMagic(sprites[playerSlot].x, sprites[playerSlot].y, MAGIC_SPEED, 0);
						} else {
							spawnMagic(sprites[playerSlot].x, sprites[playerSlot].y, -MAGIC_SPEED, 0);
						}
					}

					if (sprites[playerSlot].animate()) {
						sprites[playerSlot].states[2] = 0;
						sprites[playerSlot].setAction(0);
						sprites[playerSlot].timers[2] = 0;
					}
					break;

				case 8:
					sprites[playerSlot].setAction(8);

					if (sprites[playerSlot].facingRight) {
						// Dash speed is 768 * 3 / 2 = 1152, which act truncates to 4 px per frame.
						// Pressing toward the back turns the player around and ends the dash,
						// whereas running only turns.
						sprites[playerSlot].speedX = RUN_SPEED * 3 / 2;
					} else {
						sprites[playerSlot].speedX = -RUN_SPEED * 3 / 2;
					}

					sprites[playerSlot].animateLoop();

					if (GameView.isKeyHeld(16400)) {
						if (sprites[playerSlot].transform == 0) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = false;
							sprites[playerSlot].setAction(0);
							sprites[playerSlot].states[2] = 0;
							sprites[playerSlot].speedX = 0;
						}
					} else if (GameView.isKeyHeld(32832) && sprites[playerSlot].transform == 2) {
						sprites[playerSlot].flip((byte) 2);
						sprites[playerSlot].facingRight = true;
						sprites[playerSlot].setAction(0);
						sprites[playerSlot].states[2] = 0;
						sprites[playerSlot].speedX = 0;
					}

					if (GameView.isKeyHeld(4100)) {
						sprites[playerSlot].setAction(6);
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed;
						sprites[playerSlot].states[2] = 6;
					} else if (GameView.isKeyPressed(262176)) {
						sprites[playerSlot].setAction(2);
						sprites[playerSlot].states[2] = 2;
						sprites[playerSlot].boxes[5].enabled = true;
					} else if (GameView.isKeyPressed(8) && magicPoints >= 1) {
						sprites[playerSlot].setAction(3);
						sprites[playerSlot].states[2] = 3;
						sprites[playerSlot].timers[2] = 4;
						sprites[playerSlot].speedX = 0;
					}
					break;

				// Any other action on the ground, such as 6 or 7 left over from a landing, is
				// reset to idle for the next frame.
				default:
					sprites[playerSlot].states[2] = 0;
					sprites[playerSlot].setAction(0);
					break;
				}
				break;

			// Airborne. Action 2 here is an air attack. Any other action goes to the default
			// branch, which picks rising (6) or falling (7) from the sign of speedY on every
			// frame.
			case 2:
				switch (sprites[playerSlot].states[2]) {
				case 2:
					if (sprites[playerSlot].currentFrame >= 2) {
						sprites[playerSlot].boxes[5].enabled = true;
					}

					if (sprites[playerSlot].animate()) {
						sprites[playerSlot].boxes[5].enabled = false;
						sprites[playerSlot].states[2] = 0;
						// An air attack ends in the falling animation with states[2] set to 0, so
						// next frame the default branch chooses 6 or 7 again.
						sprites[playerSlot].setAction(7);
					}
					break;

				default:
					sprites[playerSlot].animate();

					if (sprites[playerSlot].speedY > 0) {
						sprites[playerSlot].setAction(7);
						sprites[playerSlot].states[2] = 7;
					} else {
						sprites[playerSlot].setAction(6);
						sprites[playerSlot].states[2] = 6;
					}

					// A re-jump is allowed only while falling (state 7) and only once per airtime.
					// doubleJumpUsed blocks another until the ground branch clears it.
					if (sprites[playerSlot].states[2] == 7 && !doubleJumpUsed && GameView.isKeyPressed(4100)) {
						sprites[playerSlot].setAction(6);
						sprites[playerSlot].states[2] = 6;
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed;
						doubleJumpUsed = true;
					}

					// In the air a direction key sets speedX to plus or minus moveSpeed. With no
					// key the previous speedX is kept, so the player carries momentum through the
					// jump.
					if (GameView.isKeyHeld(16400)) {
						if (sprites[playerSlot].transform == 0) {
							sprites[playerSlot].flip((byte) 2);
							sprites[playerSlot].facingRight = false;
						}
						sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
					} else {
						if (GameView.isKeyHeld(32832)) {
							if (sprites[playerSlot].transform == 2) {
								sprites[playerSlot].flip((byte) 2);
								sprites[playerSlot].facingRight = true;
							}
							sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
						}
					}

					// The air attack starts without enabling box 5; the attack branch above turns
					// it on once the animation reaches frame 2.
					if (GameView.isKeyPressed(262176)) {
						sprites[playerSlot].setAction(2);
						sprites[playerSlot].states[2] = 2;
						return;
					}
					break;
				}
				break;
			}
			break;

		// Knockback state, set by resolveCollisions along with a half-strength upward push.
		// Landing (states[1] equal to 1) moves the player into the blink state. Boxes 4 and 5 are
		// switched off at the end of every frame spent here.
		case 1:
			sprites[playerSlot].boxes[2].enabled = true;
			sprites[playerSlot].boxes[3].enabled = true;

			if (sprites[playerSlot].states[1] == 1) {
				sprites[playerSlot].states[3] = 3;
				sprites[playerSlot].states[2] = 0;
				sprites[playerSlot].boxes[4].enabled = true;
				sprites[playerSlot].timers[3] = 0;
				sprites[playerSlot].visible = true;
			}

			// Mask 266284 recovers mid-air. It applies a half jump (-2560 >> 1 = -1280, 5 px up),
			// enters the blink state, and sets doubleJumpUsed so that no further air jump is
			// possible before landing.
			if (GameView.isKeyPressed(266284)) {
				sprites[playerSlot].setAction(6);
				sprites[playerSlot].states[2] = 6;
				sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
				sprites[playerSlot].states[3] = 3;
				sprites[playerSlot].boxes[4].enabled = true;
				sprites[playerSlot].timers[3] = 0;
				sprites[playerSlot].visible = true;
				doubleJumpUsed = true;
			}

			sprites[playerSlot].boxes[5].enabled = false;
			sprites[playerSlot].boxes[4].enabled = false;
			break;

		// Dying. Horizontal speed stops once the player is grounded, and when the death animation
		// (action 5, set by resolveCollisions) finishes, gameOver is raised.
		case 2:
			if (sprites[playerSlot].states[1] == 1) {
				sprites[playerSlot].speedX = 0;
			}

			if (sprites[playerSlot].animate()) {
				gameOver = true;
			}
			break;
		}
	}

	// === Actor Movement (Common) ===
	private void act(int slot, int groundState, int airState, int stateIdx) {
		// Moves one slot by its fixed-point speeds. It writes groundState into states[stateIdx]
		// when tiles are under the sprite and airState otherwise. Inactive slots are left untouched.
		// When moveSprite returns true, the speed on that axis is zeroed.
		if (!sprites[slot].active) {
			return;
		}

		// Vertical motion is applied before the ground test, so a fall that reaches the floor
		// counts as grounded in the same call. Division truncates toward zero: a speedY of 300
		// moves 1 px, and any speed from -255 to 255 moves nothing.
		if (sprites[slot].speedY >= 0) {
			if (scene.moveSprite(slot, 0, 0, sprites[slot].speedY / 256)) {
				sprites[slot].speedY = 0;
			}
		} else if (sprites[slot].speedY < 0) {
			if (scene.moveSprite(slot, 0, 0, sprites[slot].speedY / 256)) {
				sprites[slot].speedY = 0;
			}
		}

		if (scene.checkTiles(slot, 3, 0, true)) {
			// Zeroing speedY on the ground keeps gravity from building up while standing, and it
			// cancels any leftover upward speed.
			sprites[slot].speedY = 0;
			sprites[slot].states[stateIdx] = groundState;

			if (sprites[slot].speedX > 0) {
				if (scene.moveSprite(slot, 0, sprites[slot].speedX / 256, 0)) {
					sprites[slot].speedX = 0;
				}
			} else if (sprites[slot].speedX < 0) {
				if (scene.moveSprite(slot, 0, sprites[slot].speedX / 256, 0)) {
					sprites[slot].speedX = 0;
				}
			}
		} else {
			sprites[slot].states[stateIdx] = airState;

			// Gravity is added after the move, so it takes effect next frame. The cap compares
			// with MAX_FALL_SPEED, not the sprite's own maxFallSpeed; with gravity 256 it stops at
			// exactly 3072, 12 px per frame. A sprite with gravity 0, such as a flyer, keeps its
			// speedY.
			if (sprites[slot].speedY < MAX_FALL_SPEED) {
				sprites[slot].speedY += sprites[slot].gravity;
			}

			if (sprites[slot].speedX != 0 && scene.moveSprite(slot, 0, sprites[slot].speedX / 256, 0)) {
				sprites[slot].speedX = 0;
			}
		}
	}

	// === Collision Resolution ===
	private void resolveCollisions() {
		// Five checks run in order: player shots against enemies and the fort, enemy shots against
		// the player, player melee against enemies, enemy contact against the player, then melee
		// and contact with the fort. Each hit only changes HP and state values. The update methods
		// that follow in the same frame act on them.
		int other;
		int actorIdx;

		for (actorIdx = playerMagicStart; actorIdx <= playerMagicEnd; actorIdx++) {
			if (sprites[actorIdx].active) {
				for (other = enemyStart; other <= enemyEnd; other++) {
					if (scene.collides(actorIdx, 5, other, 5, true)) {
						// A player shot takes 3 HP. A group 1 enemy with 10 HP is left with 1
						// after three shots and dies on the fourth. Setting stats[2] to 0 restarts
						// the hurt or dying sequence in updateEnemyAI, even one already under way.
						sprites[other].stats[0] -= 3;

						if (sprites[other].stats[0] > 0) {
							sprites[other].states[2] = 4;
							sprites[other].stats[2] = 0;
						} else {
							sprites[other].states[2] = 5;
							sprites[other].stats[2] = 0;
						}

						spawnSpark(sprites[other].x, sprites[other].y);
						// State 0 makes updateMagic, which runs after this method, burst the shot
						// and free its slot in the same frame.
						sprites[actorIdx].states[2] = 0;
					}
				}

				// The fort check uses index 0 and runs once for each active shot, apart from the
				// enemy loop.
				if (scene.collides(actorIdx, 5, fortSlot, 5, true)) {
					sprites[fortSlot].stats[0] -= 3;

					if (sprites[fortSlot].stats[0] > 0) {
						sprites[fortSlot].states[2] = 4;
						sprites[fortSlot].stats[2] = 0;
					} else {
						sprites[fortSlot].states[2] = 5;
						sprites[fortSlot].stats[2] = 0;
					}

					spawnSpark(sprites[fortSlot].x, sprites[fortSlot].y);
				}
			}
		}

		for (actorIdx = enemyMagicStart; actorIdx <= enemyMagicEnd; actorIdx++) {
			if (sprites[actorIdx].active) {
				// Type 3 enemy shots carry their damage box at index 4, and types 1 and 2 at index
				// 6 (see spawnEnemyMagic); both are tested against the player's box 4. A hit costs
				// 2 HP, so from 20 the tenth shot brings the player to 0.
				if (scene.collides(playerSlot, 4, actorIdx, 4, true) || scene.collides(playerSlot, 4, actorIdx, 6, true)) {
					playerHp -= 2;

					// While HP stays above 0 the player is knocked back (states[3] 1, action 4);
					// otherwise the player starts dying (states[3] 2, action 5). In both cases the
					// push is -1280 upward and moveSpeed away from the shot, to the left when the
					// shot is on the right.
					if (playerHp > 0) {
						sprites[playerSlot].states[3] = 1;
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
						sprites[playerSlot].setActionFrame(4, 0);

						if (sprites[actorIdx].x > sprites[playerSlot].x) {
							sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
						} else {
							sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
						}
					} else {
						sprites[playerSlot].states[3] = 2;
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
						sprites[playerSlot].setActionFrame(5, 0);

						if (sprites[actorIdx].x > sprites[playerSlot].x) {
							sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
						} else {
							sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
						}
					}

					spawnSpark(sprites[playerSlot].x, sprites[playerSlot].y);
					sprites[actorIdx].states[2] = 0;
				}

				// The player's attack box meeting a shot's box 5 bursts the shot without any HP
				// change.
				if (scene.collides(playerSlot, 5, actorIdx, 5, true)) {
					spawnSpark(sprites[actorIdx].x, sprites[actorIdx].y);
					sprites[actorIdx].states[2] = 0;
				}
			}
		}

		for (actorIdx = enemyStart; actorIdx <= enemyEnd; actorIdx++) {
			if (sprites[actorIdx].active) {
				// A melee hit takes 2 HP, so a 10 HP enemy needs five. The enemy's hurt state in
				// updateEnemyAI switches its box 5 off until it recovers.
				if (scene.collides(playerSlot, 5, actorIdx, 5, true)) {
					sprites[actorIdx].stats[0] -= 2;

					if (sprites[actorIdx].stats[0] > 0) {
						sprites[actorIdx].states[2] = 4;
						sprites[actorIdx].stats[2] = 0;
					} else {
						sprites[actorIdx].states[2] = 5;
						sprites[actorIdx].stats[2] = 0;
					}

					spawnSpark(sprites[actorIdx].x, sprites[actorIdx].y);
				}
			}
		}

		for (actorIdx = enemyStart; actorIdx <= enemyEnd; actorIdx++) {
			if (sprites[actorIdx].active) {
				if (scene.collides(actorIdx, 4, playerSlot, 4, true)) {
					// Contact costs 1 HP, taken by pre-decrement before the comparison: at 1 HP
					// the test sees 0 and the player starts dying.
					if (--playerHp > 0) {
						sprites[playerSlot].states[3] = 1;
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
						sprites[playerSlot].setActionFrame(4, 0);

						if (sprites[actorIdx].x > sprites[playerSlot].x) {
							sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
						} else {
							sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
						}
					} else {
						sprites[playerSlot].states[3] = 2;
						sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
						sprites[playerSlot].setActionFrame(5, 0);

						if (sprites[actorIdx].x > sprites[playerSlot].x) {
							sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
						} else {
							sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
						}
					}
				}
			}
		}

		// The fort loses 2 HP to the player's attack box and costs the player 1 HP on contact with
		// its box 4. The knockback rules are the same as for enemies, and no spark is spawned for
		// the melee hit.
		if (sprites[fortSlot].active) {
			if (scene.collides(playerSlot, 5, fortSlot, 5, true)) {
				sprites[fortSlot].stats[0] -= 2;

				if (sprites[fortSlot].stats[0] > 0) {
					sprites[fortSlot].states[2] = 4;
					sprites[fortSlot].stats[2] = 0;
				} else {
					sprites[fortSlot].states[2] = 5;
					sprites[fortSlot].stats[2] = 0;
				}
			}

			if (scene.collides(playerSlot, 4, fortSlot, 4, true)) {
				playerHp--;

				if (playerHp > 0) {
					sprites[playerSlot].states[3] = 1;
					sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
					sprites[playerSlot].setActionFrame(4, 0);

					if (sprites[fortSlot].x > sprites[playerSlot].x) {
						sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
					} else {
						sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
					}
				} else {
					sprites[playerSlot].states[3] = 2;
					sprites[playerSlot].speedY = -sprites[playerSlot].jumpSpeed >> 1;
					sprites[playerSlot].setActionFrame(5, 0);

					if (sprites[fortSlot].x > sprites[playerSlot].x) {
						sprites[playerSlot].speedX = -sprites[playerSlot].moveSpeed;
					} else {
						sprites[playerSlot].speedX = sprites[playerSlot].moveSpeed;
					}
				}
			}
		}
	}

	// === Magic Spawning (Player) ===
	private boolean spawnMagic(int x, int y, int velX, int velY) {
		// Takes the first inactive player-shot slot from 2 to 5 while MP is above 0, spending one
		// point. It returns false when no slot is free or MP is 0.
		int iMagicSlot;

		for (iMagicSlot = playerMagicStart; iMagicSlot <= playerMagicEnd; iMagicSlot++) {
			if (!sprites[iMagicSlot].active && magicPoints > 0) {
				magicPoints--;
				sprites[iMagicSlot].active = true;
				sprites[iMagicSlot].visible = true;
				sprites[iMagicSlot].collidable = true;
				sprites[iMagicSlot].solid = false;
				sprites[iMagicSlot].x = x;
				sprites[iMagicSlot].y = y;
				// Position is kept both in pixels and in 1/256 units. updateMagic moves fixedX and
				// derives x from it, so both must start in step.
				sprites[iMagicSlot].fixedY = sprites[iMagicSlot].y * 256;
				sprites[iMagicSlot].fixedX = sprites[iMagicSlot].x * 256;
				sprites[iMagicSlot].states[2] = 1;
				sprites[iMagicSlot].boxes[5].enabled = true;
				sprites[iMagicSlot].setAction(0);
				sprites[iMagicSlot].speedY = velY;
				sprites[iMagicSlot].speedX = velX;

				// Any mirroring left from the slot's previous use is undone first, then the sprite
				// is mirrored again for a zero or leftward velocity, so the image matches the new
				// direction.
				if (sprites[iMagicSlot].transform == 2) {
					sprites[iMagicSlot].flip((byte) 2);
				}

				if (velX <= 0) {
					sprites[iMagicSlot].flip((byte) 2);
				}

				Debug.log("NEW MAGIC OK!!");
				return true;
			}
		}

		if (iMagicSlot > playerMagicEnd) {
			Debug.log("MAGIC Full! -_-!");
		}

		return false;
	}

	// === Player Magic Update ===
	private void updateMagic() {
		// Player shots ignore tiles and gravity; only fixedX moves. At MAGIC_SPEED 1024 that is 4 px
		// per frame. State 0, set by a hit, frees the slot with a spark.
		for (int iMagicSlot = playerMagicStart; iMagicSlot <= playerMagicEnd; iMagicSlot++) {
			if (sprites[iMagicSlot].active) {
				switch (sprites[iMagicSlot].states[2]) {
				case 0:
					spawnSpark(sprites[iMagicSlot].x, sprites[iMagicSlot].y);
					killSprite(iMagicSlot);
					break;

				case 1:
					if (!isInView(sprites[iMagicSlot].x, sprites[iMagicSlot].y)) {
						killSprite(iMagicSlot);
					}

					sprites[iMagicSlot].animateLoop();
					sprites[iMagicSlot].fixedX += sprites[iMagicSlot].speedX;
					sprites[iMagicSlot].x = sprites[iMagicSlot].fixedX / 256;
				}
			}
		}
	}

	// === Enemy Magic Update ===
	private void updateEnemyMagic() {
		for (int iEnemyMagicSlot = enemyMagicStart; iEnemyMagicSlot <= enemyMagicEnd; iEnemyMagicSlot++) {
			if (sprites[iEnemyMagicSlot].active) {
				switch (sprites[iEnemyMagicSlot].states[2]) {
				case 0:
					// Bursting clears both damage boxes and gravity before the slot is freed, so
					// the next shot built in this slot starts without a lob's gravity.
					sprites[iEnemyMagicSlot].boxes[6].enabled = false;
					sprites[iEnemyMagicSlot].boxes[4].enabled = false;
					sprites[iEnemyMagicSlot].gravity = 0;
					spawnSpark(sprites[iEnemyMagicSlot].x, sprites[iEnemyMagicSlot].y);
					killSprite(iEnemyMagicSlot);
					break;

				case 1:
					// stateIdx 2 makes act() write into this shot's own state. Grounded sets
					// states[2] to 0, so a shot that lands on tiles bursts on the next frame;
					// airborne keeps it at 1.
					act(iEnemyMagicSlot, 0, 1, 2);

					if (!isInView(sprites[iEnemyMagicSlot].x, sprites[iEnemyMagicSlot].y)) {
						killSprite(iEnemyMagicSlot);
					}

					sprites[iEnemyMagicSlot].animateLoop();
					// act zeroes speedX when a horizontal move is blocked, so a shot that strikes
					// a wall bursts on the next frame.
					if (sprites[iEnemyMagicSlot].speedX == 0) {
						sprites[iEnemyMagicSlot].states[2] = 0;
					}

					Debug.log(new StringBuffer("E MAGIC x=").append(sprites[iEnemyMagicSlot].speedX).append(" y=").append(sprites[iEnemyMagicSlot].speedY).toString());
				}
			}
		}
	}

	// === Camera Visibility (Spawn/Despawn) ===
	private void updateCameraVisibility() {
		// A unit spawns when its start point, or failing that its end point, comes within
		// isInView's 200 px margin. It becomes eligible again only after both points are out of
		// view. Each unit therefore spawns once per camera approach, and an enemy killed while its
		// points stay in view does not come back.
		int i;

		for (i = 0; i < unitCount; i++) {
			if (unitOffscreen[i]) {
				if (isInView(unitX[i], unitY[i])) {
					Debug.log(new StringBuffer("Unit[")
							.append(i)
							.append("] in the camera")
							.toString());

					// unitOffscreen is cleared before spawnEnemy runs, so a spawn that finds its
					// group full or disabled is not retried until the camera leaves and returns.
					unitOffscreen[i] = false;
					spawnEnemy(i, unitTypes[i], unitX[i], unitY[i]);
				} else if (isInView(unitEndX[i], unitEndY[i])) {
					Debug.log(new StringBuffer("Unit[")
							.append(i)
							.append("] in the camera")
							.toString());

					unitOffscreen[i] = false;
					spawnEnemy(i, unitTypes[i], unitEndX[i], unitEndY[i]);
				}
			} else {
				if (!isInView(unitX[i], unitY[i]) && !isInView(unitEndX[i], unitEndY[i])) {
					Debug.log(new StringBuffer("Unit[")
							.append(i)
							.append("] out the camera")
							.toString());

					unitOffscreen[i] = true;
				}
			}
		}
	}

	// === Enemy Update ===
	private void updateEnemies() {
		// Visits slots 10 to 25 in order; updateEnemyAI returns at once for inactive ones.
		for (int iEnemySlot = enemyStart; iEnemySlot <= enemyEnd; iEnemySlot++) {
			updateEnemyAI(iEnemySlot);
		}
	}

	// === Enemy AI (by ID) ===
	/**
	 * Enemy AI types:
	 *   1 = Walk type (patrol between waypoints)
	 *   2 = Suicide type
	 *   3 = Guard type (attacks on proximity)
	 *   4 = Fly type (patrols, shoots at player)
	 *   5 = Turret type (lobs shots at the player)
	 *   6 = Moving turret
	 */
	private void updateEnemyAI(int i) {
		// Runs physics first, then frees the enemy once it leaves the view margin. spr.kind comes
		// from unitAiKinds, and states[2] is the AI state: 0 spawning, 1-3 per type, 4 hurt, 5
		// dying. For enemies, transform 0 moves left (negative speedX) and transform 2 moves
		// right.
		Sprite spr;
		int minX;
		int maxX;
		int unit;

		if (!(spr = sprites[i]).active) {
			return;
		}

		// act writes ground or air into states[1], while the AI state lives in states[2], so
		// physics does not disturb the AI.
		act(i, 1, 2, 1);

		// Leaving the 200 px margin frees the slot at once, with no item drop; the unit can spawn
		// again after both its points leave view.
		if (!isInView(spr.x, spr.y)) {
			killSprite(i);
			return;
		}

		// stats[1] is the unit index stored by spawnEnemy, so minX and maxX are that unit's start
		// and end x, its patrol range.
		unit = spr.stats[1];
		minX = unitX[unit];
		maxX = unitEndX[unit];

		// Kinds 1 to 6 come from unitAiKinds via initActor. A state value that a kind does not
		// list, such as 1 or 3 for kind 2, does nothing that frame.
		switch (spr.kind) {
		case 1:
			switch (spr.states[2]) {
			case 0:
				// The spawn animation plays first. On its last frame the enemy becomes collidable,
				// turns on its boxes, takes speed and gravity, and sets off toward the player's
				// side.
				if (spr.animate()) {
					spr.timers[2] = 0;
					spr.collidable = true;
					spr.setAction(1);
					spr.states[2] = 1;
					spr.boxes[1].enabled = true;
					spr.boxes[2].enabled = true;
					spr.boxes[3].enabled = true;
					spr.boxes[4].enabled = true;
					spr.boxes[5].enabled = true;
					spr.gravity = GRAVITY;
					spr.moveSpeed = ENEMY_SPEED;
					spr.jumpSpeed = RISE_SPEED;
					spr.speedX = -spr.moveSpeed;

					if (sprites[playerSlot].x > spr.x) {
						spr.speedX *= -1;

						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				// This log runs on every frame of the spawn state, not only when it ends.
				Debug.log("\u6b65\u884c\u7cfb\u521d\u59cb\u5316");
				return;

			case 1:
				// Spawn passes through state 1 for one frame to switch to the walking animation;
				// hurt recovery goes straight to state 2.
				spr.setAction(2);
				spr.states[2] = 2;
				break;

			case 2:
				spr.animateLoop();

				// act zeroes speedX when a wall blocks the move, so a zero speed here means a wall
				// and the enemy turns around. For a right-facing enemy, 0 minus moveSpeed gives
				// -768, leftward.
				if (spr.speedX == 0) {
					if (spr.transform == 0) {
						spr.speedX = spr.moveSpeed;
						spr.flip((byte) 2);
					} else {
						spr.speedX -= spr.moveSpeed;
						spr.flip((byte) 2);
					}
				}

				// The sum of the distances to both ends exceeds the range width exactly when x
				// lies outside minX to maxX. With minX 100, maxX 200 and x 250, 150 + 50 = 200 >
				// 100, and 250 is past the midpoint 150, so the enemy is made to face left
				// (transform 0) and heads back.
				if (Math.abs(spr.x - minX) + Math.abs(spr.x - maxX) > Math.abs(maxX - minX)) {
					if (spr.x > (minX + maxX) / 2) {
						if (spr.transform == 2) {
							spr.flip((byte) 2);
						}
					} else {
						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				// Speed is set again from transform every frame, so a flip above takes effect at
				// once.
				if (spr.transform == 0) {
					spr.speedX = -spr.moveSpeed;
					return;
				}

				spr.speedX = spr.moveSpeed;
				break;

			case 4:
				// Hurt. On the first frame (stats[2] 0) the enemy switches off boxes 4 and 5,
				// plays action 4 and is pushed at 1536, 6 px per frame, away from the player. The
				// timer starts at 4 and is tested by post-decrement, so recovery comes on the
				// fifth frame after, restoring the boxes and walking. A new hit resets stats[2]
				// and starts the sequence over.
				if (spr.stats[2] != 0) {
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						spr.boxes[4].enabled = true;
						spr.speedX = 0;
						spr.setActionFrame(2, 0);
						spr.states[2] = 2;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 4;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
				}
				break;

			case 5:
				// Dying. The first frame pops the enemy up at RISE_SPEED, drifts it away from the
				// player at half moveSpeed and clears both boxes. It then blinks by toggling
				// visibility each frame; after the 30 count runs out (31 frames) it rolls for an
				// item at its position and frees the slot.
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;

		// Unlike kinds 1, 3, 4 and 6, this kind has no patrol clamp: it walks in its facing
		// direction and turns only at walls.
		case 2:
			switch (spr.states[2]) {
			case 0:
				if (spr.animate()) {
					spr.collidable = true;
					spr.setAction(2);
					spr.states[2] = 2;
					spr.boxes[1].enabled = true;
					spr.boxes[2].enabled = true;
					spr.boxes[3].enabled = true;
					spr.boxes[4].enabled = true;
					spr.boxes[5].enabled = true;
					spr.gravity = GRAVITY;
					spr.moveSpeed = ENEMY_SPEED;
					spr.jumpSpeed = 0;
					spr.speedX = -spr.moveSpeed;

					if (sprites[playerSlot].x > spr.x) {
						spr.speedX *= -1;

						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}

					// Speed is set again from transform after the flip, so an enemy that turned to
					// face right (transform 2) starts walking right at 768.
					if (spr.transform == 0) {
						spr.speedX = -spr.moveSpeed;
					} else {
						spr.speedX = spr.moveSpeed;
					}
				}

				Debug.log("\u81ea\u6740\u7cfb\u521d\u59cb\u5316");
				return;

			case 2:
				spr.animateLoop();

				if (spr.speedX == 0) {
					if (spr.transform == 0) {
						spr.speedX = spr.moveSpeed;
						spr.flip((byte) 2);
						return;
					}

					spr.speedX -= spr.moveSpeed;
					spr.flip((byte) 2);
				}
				break;

			case 4:
				if (spr.stats[2] != 0) {
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						spr.boxes[4].enabled = true;
						spr.speedX = 0;
						spr.setActionFrame(2, 0);
						spr.states[2] = 2;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 4;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
					return;
				}
				break;

			case 5:
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;

		case 3:
			switch (spr.states[2]) {
			// The guard spawns with box 4, its contact-damage box, switched off; box 4 is live
			// only during the attack below.
			case 0:
				if (spr.animate()) {
					spr.states[2] = 1;
					spr.boxes[1].enabled = true;
					spr.boxes[2].enabled = true;
					spr.boxes[3].enabled = true;
					spr.boxes[4].enabled = false;
					spr.boxes[5].enabled = true;
					spr.gravity = GRAVITY;
					spr.moveSpeed = ENEMY_SPEED;
					spr.jumpSpeed = 0;
				}

				Debug.log("\u536b\u5175\u7cfb\u521d\u59cb\u5316");
				return;

			case 1:
				// State 1 waits until the player is less than 80 px away on both axes, then chases
				// in state 2, still held inside its patrol range.
				if (Math.abs(sprites[playerSlot].x - spr.x) < 80
						&& Math.abs(sprites[playerSlot].y - spr.y) < 80) {
					spr.setAction(2);
					spr.states[2] = 2;
					spr.speedX = -spr.moveSpeed;

					if (sprites[playerSlot].x > spr.x) {
						spr.speedX *= -1;

						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}
				break;

			case 2:
				spr.setAction(2);
				spr.animateLoop();

				if (spr.speedX == 0) {
					if (spr.transform == 0) {
						spr.speedX = spr.moveSpeed;
						spr.flip((byte) 2);
					} else {
						spr.speedX -= spr.moveSpeed;
						spr.flip((byte) 2);
					}
				}

				if (Math.abs(spr.x - minX) + Math.abs(spr.x - maxX) > Math.abs(maxX - minX)) {
					if (spr.x > (minX + maxX) / 2) {
						if (spr.transform == 2) {
							spr.flip((byte) 2);
						}
					} else {
						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				if (spr.transform == 0) {
					spr.speedX = -spr.moveSpeed;
				} else {
					spr.speedX = spr.moveSpeed;
				}

				// Within 40 px on both axes the guard stops and attacks. Box 4 goes live from
				// animation frame 3, and when the animation ends the guard returns to waiting in
				// state 1.
				if (Math.abs(sprites[playerSlot].x - spr.x) < 40
						&& Math.abs(sprites[playerSlot].y - spr.y) < 40) {
					spr.states[2] = 3;
					spr.setActionFrame(3, 0);
					spr.speedX = 0;
				}
				break;

			case 3:
				if (spr.currentFrame >= 3) {
					spr.boxes[4].enabled = true;
				}

				if (spr.animate()) {
					spr.boxes[4].enabled = false;
					spr.setActionFrame(1, 0);
					spr.states[2] = 1;
				}
				break;

			case 4:
				// Guard recovery restores only box 5; box 4 stays off until the next attack.
				if (spr.stats[2] != 0) {
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						spr.speedX = 0;
						spr.setActionFrame(2, 0);
						spr.states[2] = 2;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 4;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
					return;
				}
				break;

			case 5:
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;

		case 4:
			switch (spr.states[2]) {
			// Flyers spawn with gravity 0 and keep their height; the hurt and dying states switch
			// gravity on.
			case 0:
				if (spr.animate()) {
					spr.collidable = true;
					spr.setAction(2);
					spr.states[2] = 2;
					spr.boxes[4].enabled = true;
					spr.boxes[5].enabled = true;
					spr.gravity = 0;
					spr.moveSpeed = ENEMY_SPEED;
					spr.jumpSpeed = RISE_SPEED;
					spr.speedX = -spr.moveSpeed;

					if (sprites[playerSlot].x > spr.x) {
						spr.speedX *= -1;

						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				Debug.log("\u98de\u884c\u7cfb\u521d\u59cb\u5316");
				return;

			case 2:
				spr.animateLoop();

				if (spr.speedX == 0) {
					if (spr.transform == 0) {
						spr.speedX = spr.moveSpeed;
						spr.flip((byte) 2);
					} else {
						spr.speedX -= spr.moveSpeed;
						spr.flip((byte) 2);
					}
				}

				if (Math.abs(spr.x - minX) + Math.abs(spr.x - maxX) > Math.abs(maxX - minX)) {
					if (spr.x > (minX + maxX) / 2) {
						if (spr.transform == 2) {
							spr.flip((byte) 2);
						}
					} else {
						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				if (spr.transform == 0) {
					// Facing left (transform 0), a shot is tried when the player is 1 to 79 px
					// ahead, within 30 px vertically, and random.nextInt() % 8 is 0. The remainder
					// of a signed int lies in -7 to 7, so this passes about one frame in eight.
					// The timer chooses the firing frame: 3 here, 6 when facing right.
					if (spr.x - sprites[playerSlot].x < 80
							&& spr.x - sprites[playerSlot].x > 0
							&& Math.abs(spr.y - sprites[playerSlot].y) < 30
							&& random.nextInt() % 8 == 0) {
						spr.states[2] = 3;
						spr.setActionFrame(3, 0);
						spr.timers[2] = 3;
						return;
					}

					spr.speedX = -spr.moveSpeed;
					return;
				}

				if (sprites[playerSlot].x - spr.x < 80
						&& sprites[playerSlot].x - spr.x > 0
						&& Math.abs(spr.y - sprites[playerSlot].y) < 30
						&& random.nextInt() % 8 == 0) {
					spr.states[2] = 3;
					spr.setActionFrame(3, 0);
					spr.timers[2] = 6;
					return;
				}

				spr.speedX = spr.moveSpeed;
				return;

			case 3:
				spr.speedX = 0;
				spr.speedY = 0;

				if (spr.animate()) {
					spr.states[2] = 2;
					spr.setActionFrame(2, 0);
					spr.timers[2] = 0;
					return;
				}

				// Post-decrement tests the old value, so a timer of 3 fires on the third attack
				// frame and 6 on the sixth, provided the animation has not ended first.
				if (spr.timers[2]-- == 1) {
					int dx = sprites[playerSlot].x - spr.x;
					int dy = sprites[playerSlot].y - spr.y;
					// |dx| + |dy| scaled by 8/10 stands in for the distance, floored at 1 so a
					// player at the same spot does not divide by zero. With the player 100 px
					// right and 20 px up: len = 120 * 8 / 10 = 96, ux = 1024 * 100 / 96 = 1066, uy
					// = 1024 * -20 / 96 = -213.
					int len = Math.max(1, (Math.abs(dx) + Math.abs(dy)) * 8 / 10);
					int ux = AIM_SPEED * dx / len;
					int uy = AIM_SPEED * dy / len;

					spawnEnemyMagic(3, spr.x, spr.y, ux, uy);
					return;
				}
				break;

			case 4:
				if (spr.stats[2] != 0) {
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						// Recovery sets gravity back to 0 and clears both speeds, so the flyer
						// hovers again at whatever height the knockback left it.
						spr.gravity = 0;
						spr.speedY = 0;
						spr.speedX = 0;
						spr.setActionFrame(2, 0);
						spr.states[2] = 2;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 6;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;
					spr.gravity = GRAVITY;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
					return;
				}
				break;

			case 5:
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					// Gravity goes on so the dying flyer falls while it blinks.
					spr.gravity = GRAVITY;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;

		case 5:
			switch (spr.states[2]) {
			case 0:
				// Gravity stays 0 during the spawn animation and goes on at its end. moveSpeed 0
				// keeps the turret in place, and its dying drift (half of 0) is 0 as well.
				spr.gravity = 0;

				if (spr.animate()) {
					spr.collidable = true;
					spr.setAction(1);
					spr.states[2] = 1;
					spr.timers[2] = 0;
					spr.boxes[1].enabled = true;
					spr.boxes[2].enabled = true;
					spr.boxes[3].enabled = true;
					spr.boxes[5].enabled = true;
					spr.gravity = GRAVITY;
					spr.moveSpeed = 0;
					spr.facingRight = false;

					if (sprites[playerSlot].x > spr.x && spr.transform == 0) {
						spr.flip((byte) 2);
						spr.facingRight = true;
					}
				}

				Debug.log("\u70ae\u53f0\u7cfb\u521d\u59cb\u5316");
				return;

			case 1:
				spr.animateLoop();

				// The turret turns to face the player every frame, and facingRight picks the side
				// it fires from.
				if (sprites[playerSlot].x > spr.x) {
					if (spr.transform == 0) {
						spr.flip((byte) 2);
						spr.facingRight = true;
					}
				} else if (spr.transform == 2) {
					spr.flip((byte) 2);
					spr.facingRight = false;
				}

				// Post-increment fires when the counter reads 30, on the 31st frame, then restarts
				// it. The lob starts 10 px ahead and 10 px up at (plus or minus 2048, -1024): 8 px
				// a frame sideways and 4 up. spawnEnemyMagic type 2 gives it gravity, so it peaks
				// after 4 frames.
				if (spr.timers[2]++ == 30) {
					spr.timers[2] = 0;

					if (!spr.facingRight) {
						spawnEnemyMagic(2, spr.x - 10, spr.y - 10, -AIM_SPEED * 2, -AIM_SPEED);
						return;
					}

					spawnEnemyMagic(2, spr.x + 10, spr.y - 10, AIM_SPEED * 2, -AIM_SPEED);
					return;
				}
				break;

			case 4:
				if (spr.stats[2] != 0) {
					// Turret recovery returns to state 1, its firing loop, rather than to a
					// walking state.
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						spr.boxes[4].enabled = true;
						spr.speedX = 0;
						spr.setActionFrame(1, 0);
						spr.states[2] = 1;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 3;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
				}
				break;

			case 5:
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						// The turret's death also shows effect 42, which spawnEffect maps to
						// sequence 2.
						spawnEffect(42, spr.x, spr.y);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;

		// Works like the flyer but keeps gravity on, uses a 20 px vertical window and a
		// one-in-four chance, and fires a type 1 shot straight and level at AIM_SPEED toward the
		// player on the fourth attack frame.
		case 6:
			switch (spr.states[2]) {
			case 0:
				if (spr.animate()) {
					spr.collidable = true;
					spr.setAction(2);
					spr.states[2] = 2;
					spr.boxes[4].enabled = true;
					spr.boxes[5].enabled = true;
					spr.gravity = GRAVITY;
					spr.moveSpeed = ENEMY_SPEED;
					spr.jumpSpeed = RISE_SPEED;
					spr.speedX = -spr.moveSpeed;

					if (sprites[playerSlot].x > spr.x) {
						spr.speedX *= -1;

						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				Debug.log("\u79fb\u52a8\u70ae\u53f0\u521d\u59cb\u5316");
				return;

			case 2:
				spr.animateLoop();

				if (spr.speedX == 0) {
					if (spr.transform == 0) {
						spr.speedX = spr.moveSpeed;
						spr.flip((byte) 2);
					} else {
						spr.speedX -= spr.moveSpeed;
						spr.flip((byte) 2);
					}
				}

				if (Math.abs(spr.x - minX) + Math.abs(spr.x - maxX) > Math.abs(maxX - minX)) {
					if (spr.x > (minX + maxX) / 2) {
						if (spr.transform == 2) {
							spr.flip((byte) 2);
						}
					} else {
						if (spr.transform == 0) {
							spr.flip((byte) 2);
						}
					}
				}

				if (spr.transform == 0) {
					if (spr.x - sprites[playerSlot].x < 80
							&& spr.x - sprites[playerSlot].x > 0
							&& Math.abs(spr.y - sprites[playerSlot].y) < 20
							&& random.nextInt() % 4 == 0) {
						spr.states[2] = 3;
						spr.setActionFrame(3, 0);
						spr.timers[2] = 4;
						return;
					}

					spr.speedX = -spr.moveSpeed;
					return;
				}

				if (sprites[playerSlot].x - spr.x < 80
						&& sprites[playerSlot].x - spr.x > 0
						&& Math.abs(spr.y - sprites[playerSlot].y) < 20
						&& random.nextInt() % 4 == 0) {
					spr.states[2] = 3;
					spr.setActionFrame(3, 0);
					spr.timers[2] = 4;
					return;
				}

				spr.speedX = spr.moveSpeed;
				return;

			case 3:
				spr.speedX = 0;
				spr.speedY = 0;

				if (spr.animate()) {
					spr.states[2] = 2;
					spr.setActionFrame(2, 0);
					spr.timers[2] = 0;
					return;
				}

				if (spr.timers[2]-- == 1) {
					if (sprites[playerSlot].x > spr.x) {
						spawnEnemyMagic(1, spr.x + 10, spr.y, AIM_SPEED, 0);
						return;
					}

					spawnEnemyMagic(1, spr.x - 10, spr.y, -AIM_SPEED, 0);
					return;
				}
				break;

			case 4:
				if (spr.stats[2] != 0) {
					if (spr.timers[2]-- <= 0) {
						spr.boxes[5].enabled = true;
						spr.boxes[4].enabled = true;
						spr.speedX = 0;
						spr.setActionFrame(2, 0);
						spr.states[2] = 2;
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 4;
					spr.setActionFrame(4, 0);
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = 1536;
						return;
					}

					spr.speedX = -1536;
					return;
				}
				break;

			case 5:
				if (spr.stats[2] != 0) {
					spr.visible = !spr.visible;
					spr.animate();

					if (spr.timers[2]-- <= 0) {
						spawnItem(spr.x, spr.y);
						killSprite(i);
						return;
					}
				} else {
					spr.stats[2] = 1;
					spr.timers[2] = 30;
					spr.setActionFrame(5, 0);
					spr.speedY = RISE_SPEED;
					spr.boxes[5].enabled = false;
					spr.boxes[4].enabled = false;

					if (spr.x > sprites[playerSlot].x) {
						spr.speedX = spr.moveSpeed >> 1;
						return;
					}

					spr.speedX = -spr.moveSpeed >> 1;
				}
				break;
			}
			break;
		}
	}

	// === Enemy Spawning ===
	private boolean spawnEnemy(int idx, int unitType, int x, int y) {
		// unitGroups picks which four-slot group to use and unitAiKinds picks the AI kind. Nothing
		// spawns when enemies are disabled, when the group is 0, or when all four slots of the
		// group are busy. HP starts at the group's stats[3] (10, 12, 10, 20 from initSprites).
		if (!enemiesEnabled) {
			return false;
		}

		int actorIdx;

		switch (unitGroups[unitType]) {
		case 1:
			Debug.log("new enemy1 0_0?");

			for (actorIdx = enemy1Start; actorIdx <= enemy1End; actorIdx++) {
				// initActor returns true on every path, so the first inactive slot of the group is
				// taken.
				if (!sprites[actorIdx].active && initActor(actorIdx, x, y, unitAiKinds[unitType], (byte) 0)) {
					// unitSlots maps the unit to its slot, and stats[1] maps the slot back to the
					// unit for updateEnemyAI's patrol range. stats[0] is refilled from the group
					// maximum because a slot may be reused after an earlier death.
					unitSlots[idx] = actorIdx;
					sprites[actorIdx].stats[1] = idx;
					sprites[actorIdx].stats[0] = sprites[actorIdx].stats[3];
					return false;
				}
			}
			break;

		case 2:
			Debug.log("new enemy2 0_0?");

			for (actorIdx = enemy2Start; actorIdx <= enemy2End; actorIdx++) {
				if (!sprites[actorIdx].active && initActor(actorIdx, x, y, unitAiKinds[unitType], (byte) 0)) {
					unitSlots[idx] = actorIdx;
					sprites[actorIdx].stats[1] = idx;
					sprites[actorIdx].stats[0] = sprites[actorIdx].stats[3];
					return false;
				}
			}
			break;

		case 3:
			Debug.log("new enemy3 0_0?");

			for (actorIdx = enemy3Start; actorIdx <= enemy3End; actorIdx++) {
				if (!sprites[actorIdx].active && initActor(actorIdx, x, y, unitAiKinds[unitType], (byte) 0)) {
					unitSlots[idx] = actorIdx;
					sprites[actorIdx].stats[1] = idx;
					sprites[actorIdx].stats[0] = sprites[actorIdx].stats[3];
					return false;
				}
			}
			break;

		case 4:
			Debug.log("new enemy4 0_0?");

			for (actorIdx = enemy4Start; actorIdx <= enemy4End; actorIdx++) {
				if (!sprites[actorIdx].active && initActor(actorIdx, x, y, unitAiKinds[unitType], (byte) 0)) {
					unitSlots[idx] = actorIdx;
					sprites[actorIdx].stats[1] = idx;
					sprites[actorIdx].stats[0] = sprites[actorIdx].stats[3];
					return false;
				}
			}
			break;

		default:
			return false;
		}

		return false;
	}

	// === Actor Initialization ===
	private boolean initActor(int slot, int x, int y, byte type, byte action) {
		// Resets a pooled slot for a fresh spawn: all four state values, the position in pixels
		// and 1/256 units, and the body boxes 1 to 3 on. The damage boxes 4 and 5 stay off until
		// the AI's spawn state enables them.
		sprites[slot].active = true;
		sprites[slot].visible = true;
		sprites[slot].touchable = true;
		sprites[slot].collidable = true;
		sprites[slot].solid = true;
		sprites[slot].states[0] = 0;
		sprites[slot].states[1] = 0;
		sprites[slot].states[2] = 0;
		sprites[slot].states[3] = 0;
		sprites[slot].x = x;
		sprites[slot].y = y;
		sprites[slot].fixedX = sprites[slot].x * 256;
		sprites[slot].fixedY = sprites[slot].y * 256;
		sprites[slot].boxes[1].enabled = true;
		sprites[slot].boxes[2].enabled = true;
		sprites[slot].boxes[3].enabled = true;
		sprites[slot].boxes[4].enabled = false;
		sprites[slot].boxes[5].enabled = false;
		// kind is the AI kind passed in by spawnEnemy, replacing any value set in initSprites.
		sprites[slot].kind = type;
		sprites[slot].setActionFrame(action, 0);
		sprites[slot].stats[2] = 0;
		// Boxes 4 and 5 take the player's flag values for those boxes, 4 and 2 as set in
		// initSprites.
		sprites[slot].boxes[4].flags = sprites[playerSlot].boxes[4].flags;
		sprites[slot].boxes[5].flags = sprites[playerSlot].boxes[5].flags;

		// Undoing a leftover mirror means every spawn starts with transform 0; the AI turns toward
		// the player when its spawn animation ends.
		if (sprites[slot].transform == 2) {
			sprites[slot].flip((byte) 2);
		}

		// push the actor up and aside until it no longer overlaps the tiles
		while (scene.overlapsTiles(slot, 1, 1, true, 0, true)) {
			// Each step moves a quarter of the width right and a quarter of the height up. (-h) >>
			// 2 rounds down, so a 30 px tall sprite moves 8 px up. fixedX and fixedY are
			// recomputed so the fixed-point pair matches the new pixel position.
			sprites[slot].move(sprites[slot].getWidth() >> 2, -sprites[slot].getHeight() >> 2);
			sprites[slot].fixedX = sprites[slot].x * 256;
			sprites[slot].fixedY = sprites[slot].y * 256;
		}

		sprites[slot].maxFallSpeed = MAX_FALL_SPEED;
		// Effect 46 plays sequence 6 at the final spawn point.
		spawnEffect(46, sprites[slot].x, sprites[slot].y);
		Debug.log(new StringBuffer("new enemy")
				.append(type)
				.append(" ok!")
				.toString());
		return true;
	}

	// === Enemy Magic Spawning ===
	private boolean spawnEnemyMagic(int type, int x, int y, int velX, int velY) {
		// Fills the first free slot from 26 to 29. When all four are busy the shot is dropped and
		// false is returned.
		int i;

		for (i = enemyMagicStart; i <= enemyMagicEnd; i++) {
			if (!sprites[i].active) {
				sprites[i].active = true;
				sprites[i].visible = true;
				sprites[i].collidable = true;
				sprites[i].touchable = true;
				sprites[i].solid = false;
				sprites[i].x = x;
				sprites[i].y = y;
				sprites[i].fixedY = sprites[i].y * 256;
				sprites[i].fixedX = sprites[i].x * 256;
				sprites[i].states[2] = 1;
				sprites[i].speedY = velY;
				sprites[i].speedX = velX;

				if (sprites[i].transform == 2) {
					sprites[i].flip((byte) 2);
				}

				if (velX <= 0) {
					sprites[i].flip((byte) 2);
				}

				// Type 1 is a straight shot and type 2 a lob with gravity, both damaging through
				// box 6; type 3 is an aimed shot damaging through box 4. Each selects its own
				// animation, 0, 1 or 2.
				switch (type) {
				case 1:
					sprites[i].kind = 1;
					sprites[i].boxes[6].enabled = true;
					sprites[i].setAction(0);
					break;

				case 2:
					sprites[i].kind = 2;
					sprites[i].gravity = GRAVITY;
					sprites[i].boxes[6].enabled = true;
					sprites[i].setAction(1);
					break;

				case 3:
					sprites[i].kind = 3;
					sprites[i].boxes[4].enabled = true;
					sprites[i].setAction(2);
					break;
				}

				Debug.log(new StringBuffer("NEW MAGIC x=")
						.append(sprites[i].speedX)
						.append(" y=")
						.append(sprites[i].speedY)
						.toString());
				return true;
			}
		}

		if (i > enemyMagicEnd) {
			Debug.log("MAGIC Full! -_-!");
		}

		return false;
	}

	// === View Check ===
	private boolean isInView(int targetX, int targetY) {
		// The view rectangle is widened by 200 px on every side, and the bounds are strict. With
		// the viewport at x 0 and width 176, x from -199 to 375 counts as in view.
		if (targetY > viewports[0].y - 200
				&& targetY < viewports[0].y + viewports[0].height + 200
				&& targetX > viewports[0].x - 200
				&& targetX < viewports[0].x + viewports[0].width + 200) {
			return true;
		}

		return false;
	}

	// === Background Rendering ===
	private void drawBackground(Graphics g) {
		// The clip keeps the background inside the 176 by 208 play area. The frame is drawn at the
		// screen origin every time, so it does not scroll with the camera.
		g.setClip(screenX, screenY, 176, 208);
		bgPak.drawFrame(g, bgFrame[1], screenX, screenY);
	}

	// === Game Over / Menu / Pause Overlay ===
	private void drawOverlay(Graphics g) {
		// Only one overlay is drawn, chosen in the order game over, menu prompt, pause. The
		// centred title alternates white and green with the parity of GameView.frameCount, and the
		// smaller labels sit in the bottom-left and bottom-right corners.
		if (gameOver) {
			// resetClip lifts the play-area clip set by drawBackground before text is drawn.
			GameView.resetClip();
			FontUtil.drawString(GameView.graphics, "\u6e38\u620f\u7ed3\u675f\uff01",
					screenX + (176 - FontUtil.stringWidth("\u6e38\u620f\u7ed3\u675f\uff01")) / 2,
					screenY + (208 - FontUtil.fontHeight) / 2,
					GameView.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00,
					0xFF000000, 253456);
			FontUtil.drawString(g, "\u91cd\u6765",
					screenX,
					screenY + 208 - FontUtil.fontHeight,
					0xFFFFFFFF, 0xFF000000, 253456);
			FontUtil.drawString(g, "\u8fd4\u56de",
					screenX + 176 - FontUtil.stringWidth("\u8fd4\u56de"),
					screenY + 208 - FontUtil.fontHeight,
					0xFFFFFFFF, 0xFF000000, 253456);
		} else if (showMenu) {
			GameView.resetClip();
			FontUtil.drawString(GameView.graphics, "\u8fd4\u56de\u83dc\u5355\uff1f",
					screenX + (176 - FontUtil.stringWidth("\u8fd4\u56de\u83dc\u5355\uff1f")) / 2,
					screenY + (208 - FontUtil.fontHeight) / 2,
					GameView.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00,
					0xFF000000, 253456);
			FontUtil.drawString(g, "\u662f",
					screenX,
					screenY + 208 - FontUtil.fontHeight,
					0xFFFFFFFF, 0xFF000000, 253456);
			FontUtil.drawString(g, "\u5426",
					screenX + 176 - FontUtil.stringWidth("\u5426"),
					screenY + 208 - FontUtil.fontHeight,
					0xFFFFFFFF, 0xFF000000, 253456);
		} else if (GameView.paused) {
			GameView.resetClip();
			FontUtil.drawString(GameView.graphics, "\u6682\u505c",
					screenX + (176 - FontUtil.stringWidth("\u6682\u505c")) / 2,
					screenY + (208 - FontUtil.fontHeight) / 2,
					GameView.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00,
					0xFF000000, 253456);
			FontUtil.drawString(g, "\u7ee7\u7eed\u6e38\u620f",
					screenX,
					screenY + 208 - FontUtil.fontHeight,
					0xFFFFFFFF, 0xFF000000, 253456);
		}
	}

	// === Item Spawning ===
	private void spawnItem(int x, int y) {
		// nextInt() % 4 lies in -3 to 3, and Math.abs folds it to 0 to 3.
		byte type = (byte) Math.abs(random.nextInt() % 4);

		Debug.log(new StringBuffer("type=").append(type).toString());

		for (int i = itemStart; i <= itemEnd; i++) {
			Debug.log(new StringBuffer("i=").append(i).toString());

			// Only the first free item slot is considered; when all four are busy nothing drops.
			if (!sprites[i].active) {
				sprites[i].boxes[4].enabled = true;

				switch (type) {
				case 1:
					sprites[i].setActionFrame(0, 0);
					sprites[i].x = x;
					sprites[i].y = y;
					sprites[i].active = true;
					sprites[i].visible = true;
					sprites[i].kind = type;
					Debug.log(new StringBuffer("type=").append(type).toString());
				}

				return;
			}
		}
	}

	// === Item Update (Movement + Pickup) ===
	private void updateItems() {
		for (int i = itemStart; i <= itemEnd; i++) {
			if (sprites[i].active) {
				sprites[i].animateLoop();

				if (!isInView(sprites[i].x, sprites[i].y)) {
					killSprite(i);
				}

				// Pickup tests the player's box 1 against the item's box 4. Kind 1 gives 6 HP and
				// 10 MP, kind 2 gives 50 MP and kind 3 gives 9 HP. Totals above 20 HP or 30 MP are
				// cut back by drawHud on the next render.
				if (scene.collides(playerSlot, 1, i, 4, true)) {
					switch (sprites[i].kind) {
					case 1:
						playerHp += 6;
						magicPoints += 10;
						break;

					case 2:
						magicPoints += 50;
						break;

					case 3:
						playerHp += 9;
						break;
					}

					killSprite(i);
					// Effect 43 plays sequence 3 at the player.
					spawnEffect(43, sprites[playerSlot].x, sprites[playerSlot].y);
				}
			}
		}
	}

	// === Visual Effects ===
	private void spawnEffect(int type, int x, int y) {
		// Types 40 to 46 choose sequences 1, 0, 2, 3, 4, 5 and 6, which initSprites builds. Any
		// other type keeps the slot's previous sequence. With all 20 slots busy the effect is
		// dropped.
		for (int i = effectStart; i < effectEnd; i++) {
			if (!effects[i].active) {
				effects[i].x = x;
				effects[i].y = y;

				switch (type) {
				case 40:
					effects[i].setActionFrame(1, 0);
					break;

				case 41:
					effects[i].setActionFrame(0, 0);
					break;

				case 42:
					effects[i].setActionFrame(2, 0);
					break;

				case 43:
					effects[i].setActionFrame(3, 0);
					break;

				case 44:
					effects[i].setActionFrame(4, 0);
					break;

				case 45:
					effects[i].setActionFrame(5, 0);
					break;

				case 46:
					effects[i].setActionFrame(6, 0);
				}

				effects[i].active = true;
				effects[i].visible = true;
				return;
			}
		}
	}

	private void updateEffects() {
		for (int i = effectStart; i < effectEnd; i++) {
			if (effects[i].active) {
				// When animate() reports the end of the sequence, the slot is freed for
				// spawnEffect.
				if (effects[i].animate()) {
					effects[i].active = false;
					effects[i].visible = false;
				}
			}
		}
	}

	/**
	 * Every spark uses sequence 1. With all ten slots busy the spark is skipped without any sign
	 * to the caller.
	 */
	private void spawnSpark(int x, int y) {
		for (int i = sparkStart; i < sparkEnd; i++) {
			if (!sparks[i].active) {
				sparks[i].x = x;
				sparks[i].y = y;
				sparks[i].setActionFrame(1, 0);
				sparks[i].active = true;
				sparks[i].visible = true;
				Debug.log("new spark OK");
				return;
			}
		}
	}

	private void updateSparks() {
		for (int i = sparkStart; i < sparkEnd; i++) {
			if (sparks[i].active) {
				if (sparks[i].animate()) {
					sparks[i].active = false;
					sparks[i].visible = false;
				}
			}
		}
	}

	// === HUD Drawing (HP/MP bars) ===
	private void drawHud(Graphics g) {
		// Values above the maximum are written back to the static fields, so the cap is enforced
		// here at render time. Negative values are floored only for drawing and stay negative in
		// the fields.
		int drawHp = playerHp;
		int drawMp = magicPoints;

		if (playerHp > 20) {
			playerHp = 20;
			drawHp = 20;
		}
		if (playerHp < 0) {
			drawHp = 0;
		}
		if (magicPoints > 30) {
			magicPoints = 30;
			drawMp = 30;
		}
		if (magicPoints < 0) {
			drawMp = 0;
		}

		final int barX = screenX + 26;
		final int barY = screenY + 9;

		// Scale: 20 HP = 100px, 30 MP = 100px
		final int hpWidth = drawHp * 100 / 20;
		final int mpWidth = drawMp * 100 / 30;

		g.drawImage(uiImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);

		// Bar outlines
		g.setColor(0);
		// Each outline covers 102 by 7 px, because drawRect includes its far edges. Inside it the
		// 3 px fill sits at the bottom with a darker 2 px strip above.
		g.drawRect(barX - 1, barY - 3, 101, 6);
		g.drawRect(barX - 1, barY + 3, 101, 6);

		// HP fill + shade
		g.setColor(0xFFFF0000);
		g.fillRect(barX, barY, hpWidth, 3);
		g.setColor(0xFF800000);
		g.fillRect(barX, barY - 2, hpWidth, 2);

		// MP fill + shade
		g.setColor(0xFF0000FF);
		g.fillRect(barX, barY + 6, mpWidth, 3);
		g.setColor(0xFF000080);
		g.fillRect(barX, barY + 4, mpWidth, 2);
	}

	/**
	 * Draws a bar for each visible enemy with HP left, at x minus half the bar width and y -
	 * height / 2 - 4, converted to screen space for viewport 0. At 7 of 10 HP and width 40 the
	 * fill is 28 px. Dying enemies show no bar because their HP is at or below 0.
	 */
	private void drawHealthBars(Graphics g, int color, int barWidth) {
		for (int slot = enemyStart; slot <= enemyEnd; slot++) {
			if (sprites[slot].visible && sprites[slot].stats[0] > 0) {
				int barX = scene.toScreenX(0, sprites[slot].x - barWidth / 2);
				int barY = scene.toScreenY(0, sprites[slot].y - sprites[slot].getHeight() / 2 - 4);
				int hpWidth = sprites[slot].stats[0] * barWidth / sprites[slot].stats[3];

				g.setColor(0xFF000000);
				g.drawRect(barX - 1, barY - 1, barWidth + 1, 6);
				g.setColor(color);
				g.fillRect(barX, barY, hpWidth, 5);
			}
		}
	}

	/**
	 * Each id loads one archive into its static field; id 3 loads the UI image instead. The
	 * constructor builds sprites and the background from these fields, so the ones it uses must be
	 * loaded before a GameLevel is created.
	 */
	public static void loadPak(int fileId) {
		switch (fileId) {
		case 0:
			actorPak = new PakFile(null, Debug.listEntries("/actor.pak").length);
			actorPak.load("/actor.pak");
			actorPak.prepare();
			return;
		case 1:
			magicPak = new PakFile(null, Debug.listEntries("/magic.pak").length);
			magicPak.load("/magic.pak");
			magicPak.prepare();
			return;
		case 2:
			bgPak = new PakFile(null, Debug.listEntries("/bg.pak").length);
			bgPak.load("/bg.pak");
			bgPak.prepare();
			return;
		case 3:
			uiImage = Debug.loadImage("/UI.png");
			return;
		case 4:
			itemPak = new PakFile(null, Debug.listEntries("/item.pak").length);
			itemPak.load("/item.pak");
			return;
		case 5:
			emagicPak = new PakFile(null, Debug.listEntries("/emagic.pak").length);
			emagicPak.load("/emagic.pak");
			emagicPak.prepare();
			return;
		case 6:
			objsPak = new PakFile(null, Debug.listEntries("/objs.pak").length);
			objsPak.load("/objs.pak");
			objsPak.prepare();
			return;
		case 7:
			sparkPak = new PakFile(null, Debug.listEntries("/spark.pak").length);
			sparkPak.load("/spark.pak");
			sparkPak.prepare();
			return;
		}
	}

	/**
	 * Builds "/enemy<id>.pak" from enemyFileIds[1] to [4]; for level 0, group 3 has id 5 and so
	 * loads "/enemy5.pak". initSprites names the .spt files from the same ids, so archive and
	 * sprite definition come from one table.
	 */
	private void loadEnemyPaks() {
		enemyPak1 = new PakFile(null, Debug.listEntries(new StringBuffer("/enemy")
				.append(enemyFileIds[1])
				.append(".pak")
				.toString()).length);

		enemyPak1.load(new StringBuffer("/enemy")
				.append(enemyFileIds[1])
				.append(".pak")
				.toString());
		enemyPak1.prepare();

		enemyPak2 = new PakFile(null, Debug.listEntries(new StringBuffer("/enemy")
				.append(enemyFileIds[2])
				.append(".pak")
				.toString()).length);

		enemyPak2.load(new StringBuffer("/enemy")
				.append(enemyFileIds[2])
				.append(".pak")
				.toString());
		enemyPak2.prepare();

		enemyPak3 = new PakFile(null, Debug.listEntries(new StringBuffer("/enemy")
				.append(enemyFileIds[3])
				.append(".pak")
				.toString()).length);

		enemyPak3.load(new StringBuffer("/enemy")
				.append(enemyFileIds[3])
				.append(".pak")
				.toString());
		enemyPak3.prepare();

		enemyPak4 = new PakFile(null, Debug.listEntries(new StringBuffer("/enemy")
				.append(enemyFileIds[4])
				.append(".pak")
				.toString()).length);

		enemyPak4.load(new StringBuffer("/enemy")
				.append(enemyFileIds[4])
				.append(".pak")
				.toString());
		enemyPak4.prepare();
	}

	// === Level Loading ===
	private void initLevel(int levelIdx) {
		// Order matters: initLevelData sets mapIndex and loads the enemy archives that initSprites
		// uses, initMap sets the map size that initSprites and initViewport read, and initScene
		// needs the viewports, tile map and sprites built before it.
		initLevelData(levelIdx);
		initMap();
		initSprites();
		initViewport();
		initScene();
		initBackground(mapIndex);
	}

	// === Map Initialization ===
	private void initMap() {
		// Each mapFlags row holds one collision flag per tile of that map's tileset: 35 for map 0
		// (5 by 7 tiles) and 25 for the others (5 by 5), matching mapTileSetColumns and
		// mapTileSetRows below.
		tileMaps = new TileMap[1];

		// per-map table: tile index → collision flag
		final byte[][] mapFlags = {
				// map0
				{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0,
						1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1},
				// map1
				{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1,
						1, 0, 0, 0, 1, 1},
				// map2
				{0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1,
						1, 0, 0, 1, 1, 1},
				// map3
				{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1,
						1, 1, 1, 1, 1, 1}
		};
		int mapReadPos = 0;
		// === Map Data Loading ===
		byte[] mapFile = Debug.readEntry("/n_mapdata.pak", mapPaths[mapIndex]);
		mapReadPos++;
		mapWidth = (short) (mapFile[mapReadPos - 1] & 0xFF);
		mapReadPos++;
		mapHeight = (short) (mapFile[mapReadPos - 1] & 0xFF);
		mapReadPos++;
		tileWidth = (short) (mapFile[mapReadPos - 1] & 0xFF);
		mapReadPos++;
		tileHeight = (short) (mapFile[mapReadPos - 1] & 0xFF);

		byte[][] tileData = new byte[mapHeight][mapWidth];
		byte[][] cdFlagData = new byte[mapHeight][mapWidth];

		Debug.log(new StringBuffer("Creat Map ").append(mapWidth).append("x").append(mapHeight).toString());

		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				tileData[y][x] = mapFile[mapReadPos++];
				// The tile byte is read unsigned with 0xFF and used to index this map's flag row,
				// so each cell's collision flag comes from its tile.
				cdFlagData[y][x] = mapFlags[mapIndex][0xFF & tileData[y][x]];
			}
		}

		unitCount = (short) (mapFile[mapReadPos++] & 0xFF);
		unitTypes = new short[unitCount];
		unitX = new int[unitCount];
		unitY = new int[unitCount];
		unitEndX = new int[unitCount];
		unitEndY = new int[unitCount];
		unitSlots = new int[unitCount];
		unitOffscreen = new boolean[unitCount];

		Debug.log(new StringBuffer("UnitCout = ").append(unitCount).toString());

		// coordinates are 16-bit little-endian
		for (int i = 0; i < unitCount; i++) {
			unitTypes[i] = (short) (mapFile[mapReadPos++] & 0xFF);
			// By Java precedence this is (lo & 0xFF) | ((hi << 8) & 0xFF00), and the operands are
			// read left to right, so the low byte comes first. Bytes 0x2C, 0x01 give 300, and
			// values range from 0 to 65535.
			unitX[i] = mapFile[mapReadPos++] & 0xFF | mapFile[mapReadPos++] << 8 & 0xFF00;
			unitY[i] = mapFile[mapReadPos++] & 0xFF | mapFile[mapReadPos++] << 8 & 0xFF00;
			unitEndX[i] = mapFile[mapReadPos++] & 0xFF | mapFile[mapReadPos++] << 8 & 0xFF00;
			unitEndY[i] = mapFile[mapReadPos++] & 0xFF | mapFile[mapReadPos++] << 8 & 0xFF00;
			// Every unit starts eligible to spawn; the constructor then clears the player's start
			// unit.
			unitOffscreen[i] = true;
		}

		final short[] mapTileSetColumns = {5, 5, 5, 5};
		final short[] mapTileSetRows = {7, 5, 5, 5};

		// The tileset image is cut into columns times rows tiles of tileWidth by tileHeight,
		// starting at its top-left corner.
		mapPak = new PakFile(Debug.loadPakImage("/maptile.pak",
				new StringBuffer("maptile").append(mapIndex).append(".png").toString()),
				mapTileSetColumns[mapIndex] * mapTileSetRows[mapIndex]);
		mapPak.splitTiles(0, 0, mapTileSetColumns[mapIndex] * tileWidth,
				mapTileSetRows[mapIndex] * tileHeight, tileWidth, tileHeight);
		mapPak.prepare();
		System.gc();

		tileMaps[0] = new TileMap(mapPak, tileData, cdFlagData,
				tileWidth, tileHeight,
				0, 0, tileWidth, 1, 0);
		Debug.log("void init_map() \\(-0-)/ OK!!");
	}

	// === Sprite System Initialization ===
	private void initSprites() {
		// Each pool is built from one template and then filled with copy() of it, so any change to
		// a template must come before its copy loop.
		sprites = new Sprite[spriteCount];
		effects = new Sprite[effectEnd];
		sparks = new Sprite[sparkEnd];

		// Index 0, shared by the dummy, fort and ghost names, gets an invisible actor.
		sprites[dummySlot] = new Sprite(actorPak, "/sprite/actor.spt");
		sprites[dummySlot].setPosition(0, 0);
		sprites[dummySlot].boxes[1].enabled = true;
		sprites[dummySlot].visible = false;
		sprites[dummySlot].setCd(1, 65535, 0, 0, 2,
				mapHeight * tileHeight);

		sprites[playerSlot] = new Sprite(actorPak, "/sprite/actor.spt");
		sprites[playerSlot].kind = 1;
		// The player's states and timers have five entries. states[1] starts at 1 (grounded), [2]
		// is the action and [3] the damage state; timers[2] times the cast and timers[3] the
		// blink.
		sprites[playerSlot].states = new int[5];
		sprites[playerSlot].states[1] = 1;
		sprites[playerSlot].timers = new int[5];
		sprites[playerSlot].timers[0] = 0;
		// The pivot is placed at the centre of box 1.
		sprites[playerSlot].setPivot(sprites[playerSlot].boxes[1].x + sprites[playerSlot].boxes[1].width / 2, sprites[playerSlot].boxes[1].y + sprites[playerSlot].boxes[1].height / 2);
		sprites[playerSlot].boxes[4].enabled = true;
		sprites[playerSlot].boxes[5].enabled = false;
		sprites[playerSlot].boxes[3].enabled = true;
		sprites[playerSlot].boxes[2].enabled = true;
		sprites[playerSlot].boxes[1].enabled = true;
		// For the player, resolveCollisions tests box 4 when it is hit and box 5 when it attacks,
		// and initActor copies these two flag values to enemies. For boxes 1 to 3, enemies use
		// 512, 8192 and 8704 where the player uses 256, 4096 and 4352.
		sprites[playerSlot].boxes[4].flags = 4;
		sprites[playerSlot].boxes[5].flags = 2;
		sprites[playerSlot].boxes[3].flags = 4352;
		sprites[playerSlot].boxes[2].flags = 4096;
		sprites[playerSlot].boxes[1].flags = 256;
		sprites[playerSlot].boxes[0].flags = 0;
		sprites[playerSlot].solid = true;
		sprites[playerSlot].facingRight = true;
		sprites[playerSlot].gravity = GRAVITY;
		sprites[playerSlot].moveSpeed = RUN_SPEED;
		sprites[playerSlot].jumpSpeed = JUMP_SPEED;
		sprites[playerSlot].maxFallSpeed = MAX_FALL_SPEED;
		sprites[playerSlot].layer = 1;

		sprites[playerMagicStart] = new Sprite(magicPak, "/sprite/magic.spt");
		sprites[playerMagicStart].kind = 0;
		sprites[playerMagicStart].states = new int[3];
		sprites[playerMagicStart].timers = new int[3];
		sprites[playerMagicStart].boxes[5].flags = 2;
		sprites[playerMagicStart].boxes[0].flags = 0;
		sprites[playerMagicStart].solid = false;
		sprites[playerMagicStart].active = false;
		sprites[playerMagicStart].layer = 2;

		for (int i = playerMagicStart + 1; i <= playerMagicEnd; i++) {
			sprites[i] = sprites[playerMagicStart].copy();
		}

		sprites[enemyMagicStart] = new Sprite(emagicPak, "/sprite/emagic.spt");
		sprites[enemyMagicStart].kind = 0;
		sprites[enemyMagicStart].states = new int[3];
		sprites[enemyMagicStart].timers = new int[3];
		sprites[enemyMagicStart].boxes[3].flags = 4352;
		sprites[enemyMagicStart].boxes[2].flags = 0;
		sprites[enemyMagicStart].boxes[1].flags = 0;
		sprites[enemyMagicStart].boxes[5].flags = 2;
		sprites[enemyMagicStart].boxes[4].flags = 4;
		sprites[enemyMagicStart].boxes[6].flags = 4;
		sprites[enemyMagicStart].boxes[4].enabled = false;
		sprites[enemyMagicStart].boxes[0].flags = 0;
		sprites[enemyMagicStart].solid = false;
		sprites[enemyMagicStart].active = false;
		sprites[enemyMagicStart].layer = 1;

		for (int i = enemyMagicStart + 1; i <= enemyMagicEnd; i++) {
			sprites[i] = sprites[enemyMagicStart].copy();
		}

		sprites[enemy1Start] = new Sprite(enemyPak1, new StringBuffer("/sprite/enemy")
				.append(enemyFileIds[1])
				.append(".spt").toString());

		sprites[enemy1Start].states = new int[4];
		sprites[enemy1Start].timers = new int[4];
		sprites[enemy1Start].stats = new int[4];
		sprites[enemy1Start].setPivot(sprites[enemy1Start].boxes[1].x + sprites[enemy1Start].boxes[1].width / 2, sprites[enemy1Start].boxes[1].y + sprites[enemy1Start].boxes[1].height / 2);
		sprites[enemy1Start].active = false;
		sprites[enemy1Start].visible = false;
		// Group HP maximum. spawnEnemy copies stats[3] into stats[0], and drawHealthBars divides
		// by it. The four groups hold 10, 12, 10 and 20.
		sprites[enemy1Start].stats[3] = 10;
		sprites[enemy1Start].boxes[5].flags = 2;
		sprites[enemy1Start].boxes[4].flags = 4;
		sprites[enemy1Start].boxes[3].flags = 8704;
		sprites[enemy1Start].boxes[2].flags = 8192;
		sprites[enemy1Start].boxes[1].flags = 512;
		sprites[enemy1Start].boxes[0].flags = 0;
		sprites[enemy1Start].maxFallSpeed = MAX_FALL_SPEED;
		sprites[enemy1Start].layer = 3;

		for (int i = enemy1Start + 1; i <= enemy1End; i++) {
			sprites[i] = sprites[enemy1Start].copy();
		}

		sprites[enemy2Start] = new Sprite(enemyPak2, new StringBuffer("/sprite/enemy")
				.append(enemyFileIds[2])
				.append(".spt").toString());

		sprites[enemy2Start].states = new int[4];
		sprites[enemy2Start].timers = new int[4];
		sprites[enemy2Start].stats = new int[4];
		sprites[enemy2Start].setPivot(sprites[enemy2Start].boxes[1].x + sprites[enemy2Start].boxes[1].width / 2, sprites[enemy2Start].boxes[1].y + sprites[enemy2Start].boxes[1].height / 2);
		sprites[enemy2Start].active = false;
		sprites[enemy2Start].visible = false;
		sprites[enemy2Start].stats[3] = 12;
		sprites[enemy2Start].boxes[5].flags = 2;
		sprites[enemy2Start].boxes[4].flags = 4;
		sprites[enemy2Start].boxes[3].flags = 8704;
		sprites[enemy2Start].boxes[2].flags = 8192;
		sprites[enemy2Start].boxes[1].flags = 512;
		sprites[enemy2Start].boxes[0].flags = 0;
		sprites[enemy2Start].maxFallSpeed = MAX_FALL_SPEED;
		sprites[enemy2Start].layer = 3;

		for (int i = enemy2Start + 1; i <= enemy2End; i++) {
			sprites[i] = sprites[enemy2Start].copy();
		}

		sprites[enemy3Start] = new Sprite(enemyPak3, new StringBuffer("/sprite/enemy")
				.append(enemyFileIds[3])
				.append(".spt").toString());

		sprites[enemy3Start].states = new int[4];
		sprites[enemy3Start].timers = new int[4];
		sprites[enemy3Start].stats = new int[4];
		sprites[enemy3Start].setPivot(sprites[enemy3Start].boxes[1].x + sprites[enemy3Start].boxes[1].width / 2, sprites[enemy3Start].boxes[1].y + sprites[enemy3Start].boxes[1].height / 2);
		sprites[enemy3Start].active = false;
		sprites[enemy3Start].visible = false;
		sprites[enemy3Start].stats[3] = 10;
		sprites[enemy3Start].boxes[5].flags = 2;
		sprites[enemy3Start].boxes[4].flags = 4;
		sprites[enemy3Start].boxes[3].flags = 8704;
		sprites[enemy3Start].boxes[2].flags = 8192;
		sprites[enemy3Start].boxes[1].flags = 512;
		sprites[enemy3Start].boxes[0].flags = 0;
		// Groups 3 and 4 also get gravity and speeds on the template; most kinds' spawn states in
		// updateEnemyAI set these again.
		sprites[enemy3Start].gravity = GRAVITY;
		sprites[enemy3Start].moveSpeed = ENEMY_SPEED;
		sprites[enemy3Start].jumpSpeed = RISE_SPEED;
		sprites[enemy3Start].maxFallSpeed = MAX_FALL_SPEED;
		sprites[enemy3Start].layer = 3;

		for (int i = enemy3Start + 1; i <= enemy3End; i++) {
			sprites[i] = sprites[enemy3Start].copy();
		}

		sprites[enemy4Start] = new Sprite(enemyPak4, new StringBuffer("/sprite/enemy")
				.append(enemyFileIds[4])
				.append(".spt").toString());

		sprites[enemy4Start].kind = 4;
		sprites[enemy4Start].states = new int[4];
		sprites[enemy4Start].timers = new int[4];
		sprites[enemy4Start].stats = new int[4];
		sprites[enemy4Start].setPivot(sprites[enemy4Start].boxes[1].x + sprites[enemy4Start].boxes[1].width / 2, sprites[enemy4Start].boxes[1].y + sprites[enemy4Start].boxes[1].height / 2);
		sprites[enemy4Start].active = false;
		sprites[enemy4Start].visible = false;
		sprites[enemy4Start].stats[3] = 20;
		sprites[enemy4Start].boxes[5].flags = 2;
		sprites[enemy4Start].boxes[4].flags = 4;
		sprites[enemy4Start].boxes[3].flags = 8704;
		sprites[enemy4Start].boxes[2].flags = 8192;
		sprites[enemy4Start].boxes[1].flags = 512;
		sprites[enemy4Start].boxes[0].flags = 0;
		sprites[enemy4Start].gravity = GRAVITY;
		sprites[enemy4Start].moveSpeed = RUN_SPEED;
		sprites[enemy4Start].jumpSpeed = JUMP_SPEED;
		sprites[enemy4Start].maxFallSpeed = MAX_FALL_SPEED;
		sprites[enemy4Start].layer = 3;

		for (int i = enemy4Start + 1; i <= enemy4End; i++) {
			sprites[i] = sprites[enemy4Start].copy();
		}

		sprites[itemStart] = new Sprite(itemPak, "/sprite/item.spt");
		sprites[itemStart].kind = 15;
		sprites[itemStart].states = new int[2];
		sprites[itemStart].timers = new int[1];
		sprites[itemStart].stats = new int[1];
		sprites[itemStart].setPosition(50, 50);
		sprites[itemStart].kind = 0;
		sprites[itemStart].states[0] = 0;
		sprites[itemStart].states[1] = 0;
		sprites[itemStart].touchable = true;
		sprites[itemStart].solid = false;
		sprites[itemStart].collidable = true;
		sprites[itemStart].active = false;
		sprites[itemStart].visible = false;
		sprites[itemStart].gravity = GRAVITY;
		sprites[itemStart].boxes[1].enabled = true;
		sprites[itemStart].boxes[1].flags = 512;
		sprites[itemStart].boxes[2].flags = 512;
		sprites[itemStart].boxes[3].flags = 512;
		sprites[itemStart].boxes[4].flags = 256;

		for (int i = itemStart + 1; i <= itemEnd; i++) {
			sprites[i] = sprites[itemStart].copy();
		}

		sparks[sparkStart] = new Sprite(sparkPak, "/sprite/spark.spt");
		sparks[sparkStart].setPosition(0, 0);
		sparks[sparkStart].touchable = false;
		sparks[sparkStart].collidable = false;
		sparks[sparkStart].active = false;
		sparks[sparkStart].visible = false;

		for (int i = sparkStart + 1; i < sparkEnd; i++) {
			sparks[i] = sparks[sparkStart].copy();
		}

		effects[effectStart] = new Sprite(objsPak, 0, objsPak.count, 1);
		effects[effectStart].initUnits(objsPak, true);
		effects[effectStart].setPosition(0, 0);
		effects[effectStart].collidable = false;
		effects[effectStart].active = false;
		effects[effectStart].visible = false;
		// Sequence 0 is set here and addAnimation appends 1 to 6 in order; spawnEffect relies on
		// that numbering.
		effects[effectStart].setAnimation(0, new byte[]{
				0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3
		});
		effects[effectStart].addAnimation(new byte[]{4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 7});
		effects[effectStart].addAnimation(new byte[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 16});
		effects[effectStart].addAnimation(new byte[]{17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 21});
		effects[effectStart].addAnimation(new byte[]{22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 26});
		effects[effectStart].addAnimation(new byte[]{27, 27, 28, 28, 29, 29, 30, 30, 31, 31, 31});
		effects[effectStart].addAnimation(new byte[]{32, 33, 34, 35, 36, 37, 38, 39, 38, 37, 36, 35, 34, 33, 32, 32});

		for (int i = effectStart + 1; i < effectEnd; i++) {
			effects[i] = effects[effectStart].copy();
		}

		Debug.logDivider();
		Debug.log("void initObj(void) OK! \\(^0^)/");
	}

	// === Viewport Definition ===
	private void initViewport() {
		// The level uses a single viewport; isInView, the camera code and the health bars all read
		// viewports[0].
		viewports = new Viewport[1];

		int vpX = screenX;
		int vpY = screenY;
		int vpW = 176;
		int vpH = 208;

		// A map narrower or shorter than the 176 by 208 area is centred. A 128 px wide map gives
		// vpX = screenX + (176 - 128 >> 1) = screenX + 24 and width 128; subtraction binds tighter
		// than >>, so the whole difference is halved.
		if (vpW < tileMaps[0].getWidth()) {
			vpX = screenX;
		} else {
			vpX = screenX + (vpW - tileMaps[0].getWidth() >> 1);
		}

		if (vpH < tileMaps[0].getHeight()) {
			vpY = screenY;
		} else {
			vpY = screenY + (vpH - tileMaps[0].getHeight() >> 1);
		}

		if (vpW < tileMaps[0].getWidth()) {
			vpW = 176;
		} else {
			vpW = tileMaps[0].getWidth();
		}

		if (vpH < tileMaps[0].getHeight()) {
			vpH = 208;
		} else {
			vpH = tileMaps[0].getHeight();
		}

		viewports[0] = new Viewport(vpX, vpY, vpW, vpH, tileWidth, tileHeight, 0, false);
	}

	// === SceneMap Initialization ===
	private void initScene() {
		// The scene holds the same arrays as this class, so a sprite changed here is the one it
		// paints and moves.
		scene = new SceneMap();
		scene.drawBoxes = false;
		scene.viewports = viewports;
		scene.tileMaps = tileMaps;
		scene.sprites = sprites;
		scene.init();
	}

	// === Background Initialization ===
	private void initBackground(int mapNum) {
		// bgFrame[1] takes the map number for maps 0 to 3 and keeps its value for any other map
		// number. bgOffsetX and bgOffsetY take the size of frame bgFrame[0].
		bgOriginX[0] = screenX;
		bgOriginX[1] = screenX;
		bgScrollX[0] = screenX * 256;
		bgScrollX[1] = screenX * 256;

		switch (mapNum) {
		default:
			break;

		case 0:
			bgFrame[0] = 0;
			bgTile[1] = 1;
			bgFrame[1] = mapNum;
			bgExtra[1] = 0;
			bgPeriod[1] = 3;
			bgFlag[1] = true;
			break;

		case 1:
			bgFrame[0] = 0;
			bgTile[1] = 1;
			bgFrame[1] = mapNum;
			bgExtra[1] = 0;
			bgPeriod[1] = 3;
			bgFlag[1] = true;
			break;

		case 2:
			bgTile[1] = 1;
			bgFrame[1] = mapNum;
			bgExtra[1] = 0;
			bgPeriod[1] = 3;
			bgFlag[1] = true;
			break;

		case 3:
			bgTile[1] = 1;
			bgFrame[1] = mapNum;
			bgExtra[1] = 0;
			bgPeriod[1] = 3;
			bgFlag[1] = true;
			break;
		}

		bgOffsetX[1] = bgPak.getWidth(bgFrame[0]);
		bgOffsetY[1] = bgPak.getHeight(bgFrame[0]);
		Debug.log("BG0");
	}

	// === Game Control ===
	private static void restartGame() {
		// levelIndex is not changed here, and HP and MP are refilled to 20 and 30. Scene 10006 is
		// the same id that nextLevel loads.
		MainMenuScreen.saveSettings();
		GameView.loadScene(10006);
		resetStats();
	}

	// === Level Data Loading ===
	private void initLevelData(int levelIdx) {
		// unitAiKinds maps unit type to AI kind: 1 to 4, 2-4 to 3, 5 to 2, 6 to 6, 7 to 5. For each
		// level, enemyFileIds picks the archive for each group 1-4 (index 0 is unused), and
		// unitGroups picks the group for each unit type. A 0 in unitGroups means that type is never
		// spawned.
		nextLevelForced = false;
		unitAiKinds = new byte[8];
		unitAiKinds[1] = 4;
		unitAiKinds[2] = 3;
		unitAiKinds[3] = 3;
		unitAiKinds[4] = 3;
		unitAiKinds[5] = 2;
		unitAiKinds[6] = 6;
		unitAiKinds[7] = 5;

		switch (levelIdx) {
		case 0:
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 1;
			enemyFileIds[2] = 2;
			enemyFileIds[3] = 5;
			enemyFileIds[4] = 4;
			unitGroups = new byte[8];
			unitGroups[1] = 1;
			unitGroups[2] = 2;
			unitGroups[4] = 4;
			unitGroups[5] = 3;
			mapIndex = 0;
			break;

		case 1:
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 1;
			enemyFileIds[2] = 4;
			enemyFileIds[3] = 6;
			enemyFileIds[4] = 5;
			unitGroups = new byte[8];
			unitGroups[1] = 1;
			unitGroups[4] = 2;
			unitGroups[5] = 4;
			unitGroups[6] = 3;
			mapIndex = 1;
			break;

		case 2:
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 7;
			enemyFileIds[2] = 3;
			enemyFileIds[3] = 6;
			enemyFileIds[4] = 2;
			unitGroups = new byte[8];
			unitGroups[2] = 4;
			unitGroups[3] = 2;
			unitGroups[6] = 3;
			unitGroups[7] = 1;
			mapIndex = 2;
			break;

		case 3:
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 1;
			enemyFileIds[2] = 2;
			enemyFileIds[3] = 5;
			enemyFileIds[4] = 7;
			unitGroups = new byte[8];
			unitGroups[1] = 1;
			unitGroups[2] = 2;
			unitGroups[5] = 3;
			unitGroups[7] = 4;
			mapIndex = 3;
			break;

		case 4:
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 2;
			enemyFileIds[2] = 3;
			enemyFileIds[3] = 4;
			enemyFileIds[4] = 5;
			unitGroups = new byte[8];
			unitGroups[2] = 1;
			unitGroups[3] = 2;
			unitGroups[4] = 3;
			unitGroups[5] = 4;
			mapIndex = 4;
			break;

		case 5:
			lastStage = true;
			enemyFileIds = new byte[5];
			enemyFileIds[1] = 1;
			enemyFileIds[2] = 2;
			enemyFileIds[3] = 3;
			enemyFileIds[4] = 6;
			unitGroups = new byte[8];
			unitGroups[1] = 1;
			unitGroups[2] = 2;
			unitGroups[3] = 3;
			unitGroups[6] = 4;
			mapIndex = 5;
			break;
		}

		loadEnemyPaks();
	}

	// === Camera & Level Transition ===
	private void updateCamera() {
		// Outside the last stage, the level changes when the player leaves the map to the left (x
		// < 0) or right (x > map width), or at once while nextLevelForced is set. Falling 40 px
		// below the map bottom ends the game and empties both stats.
		if (!lastStage) {
			if (sprites[playerSlot].x >= 0 && !nextLevelForced) {
				if (sprites[playerSlot].x > tileMaps[0].getWidth()
						|| nextLevelForced) {
					nextLevel();
				}
			} else {
				nextLevel();
			}
		}

		if (sprites[playerSlot].y > tileMaps[0].getHeight() + 40
				&& !gameOver) {
			gameOver = true;
			playerHp = 0;
			magicPoints = 0;
		}
	}

	// === Level Transition ===
	private static void nextLevel() {
		// mapIndex wraps to 0 after the last map entry, and loopCount counts the wraps.
		// initLevelData sets mapIndex again from the level number when the next level is built.
		mapIndex++;

		if (mapIndex >= mapCount) {
			mapIndex = 0;
			loopCount++;
		}

		levelIndex++;

		// Stopping and clearing the music controller lets the next constructor, which creates one
		// only when it is null, start the music again.
		if (GameView.controller != null) {
			GameView.controller.close();
			GameView.controller = null;
		}

		// At levelIndex 4 and above, scene 7 loads instead of another level. Otherwise the level
		// text is built from levelIndex + 1, so moving to index 1 shows 2.
		if (levelIndex > 3) {
			GameView.loadSceneWithText(7, "");
		} else {
			GameView.loadSceneWithTexts(10006, new String[]{
					new StringBuffer("\u8fdb\u5165\u7b2c")
							.append(levelIndex + 1)
							.append("\u5173")
							.toString()
			});
		}
	}

	private static void returnToMenu() {
		// Refills stats, stops the music so the next level starts it fresh, and resets the menu
		// screen state and saves settings before scene 2 loads.
		resetStats();

		if (GameView.controller != null) {
			GameView.controller.close();
			GameView.controller = null;
		}

		MainMenuScreen.screenState = 0;
		MainMenuScreen.saveSettings();
		GameView.loadScene(2);
	}

	private void killSprite(int slot) {
		// Only the flags change. The object stays in its slot, and the spawn methods reuse it by
		// looking for active == false.
		sprites[slot].active = false;
		sprites[slot].visible = false;
		Debug.log(new StringBuffer("KILL OBJ ").append(slot).toString());
	}

	// === Renderable ===

	public final void render(Graphics g) {
		// Paint order sets the stacking: background, tiles and sprites, effects, sparks, HUD,
		// enemy bars, and the text overlay on top.
		drawBackground(g);
		scene.paint(g, 0);
		scene.paintSprites(g, 0, effects);
		scene.paintSprites(g, 0, sparks);
		drawHud(g);
		drawHealthBars(g, 0xFFEFEC30, 40);
		drawOverlay(g);
	}

	public final void update() {
		// On game over, key 65536 restarts and 131072 returns to the menu. In the menu prompt they
		// confirm and cancel, and while paused 65536 resumes. The menu and pause branches return
		// before any game logic and so freeze the world; game over does not, so enemies and
		// effects keep moving.
		if (gameOver) {
			if (GameView.isKeyPressed(65536)) {
				restartGame();
			}
			if (GameView.isKeyPressed(131072)) {
				returnToMenu();
			}
		} else {
			if (showMenu) {
				if (GameView.isKeyPressed(65536)) {
					showMenu = false;
					returnToMenu();
				}
				if (GameView.isKeyPressed(131072)) {
					GameView.clearScreen(0);
					showMenu = false;
				}
				return;
			}
			if (GameView.paused) {
				if (GameView.isKeyPressed(65536)) {
					GameView.clearScreen(0);
					GameView.paused = false;
				}
				return;
			}
			// A pause or menu request takes effect next frame; the rest of this frame's logic
			// still runs.
			if (GameView.isKeyPressed(131072)) {
				GameView.paused = true;
			}
			if (GameView.isKeyPressed(65536)) {
				showMenu = true;
			}
		}

		if (!gameOver) {
			// Half the gap between the player and the viewport centre is passed to scrollCamera
			// each frame; a player 100 px right of centre passes 50.
			int trackX = sprites[playerSlot].x
					- (viewports[0].x
					+ (viewports[0].width >> 1));
			int trackY = sprites[playerSlot].y
					- (viewports[0].y
					+ (viewports[0].height >> 1));
			scene.scrollCamera(0, 0, trackX >> 1, trackY >> 1);
			updateCamera();
		}

		// Collisions run before any movement, so hits use positions from the end of the last
		// frame. The hurt, dying and burst states they set are handled by the updates that follow
		// in this same frame.
		resolveCollisions();
		updateMagic();
		updateEnemyMagic();
		updatePlayer();
		updateCameraVisibility();
		updateEnemies();
		updateItems();
		updateSparks();
		updateEffects();

		// The scene update comes last, after every state and speed for the frame has been set.
		scene.update();
	}

	// === Level Setup ===
	public GameLevel() {
		Debug.logDivider();
		Debug.log(new StringBuffer("Init Begin : Total Memory = ")
				.append(Runtime.getRuntime().totalMemory() / 1024L)
				.append("(K byte)").toString());
		Debug.log(new StringBuffer("Init Begin : Free  Memory = ")
				.append(Runtime.getRuntime().freeMemory() / 1024L)
				.append("(K byte)").toString());

		// initLevel reads the static levelIndex, which nextLevel advanced before this object was
		// built.
		initLevel(levelIndex);

		int i = 0;
		// the first unit of type 0 is the player's start position
		while (i < unitCount) {
			if (unitTypes[i] != 0) {
				i++;
				continue;
			}

			sprites[playerSlot].setPosition(unitX[i], unitY[i]);
			// Marking the start unit as on screen keeps updateCameraVisibility from passing it to
			// spawnEnemy while it is in view.
			unitOffscreen[i] = false;
			Debug.logDivider();
			Debug.log(new StringBuffer("Set Actor X =")
					.append(unitX[i])
					.append(" Y= ")
					.append(unitY[i]).toString());
			Debug.logDivider();
			break;
		}

		// The camera starts with the player at the centre of the viewport.
		scene.setCamera(0, 0, sprites[playerSlot].x - (viewports[0].width >> 1), sprites[playerSlot].y - (viewports[0].height >> 1));

		// Music starts only when no controller exists and the stored volume is not 0.
		if (GameView.controller == null) {
			if (MainMenuScreen.soundVolume != 0) {
				GameView.controller = new AppController("/bgm.mid", "audio/midi", -1);
				GameView.controller.play();
				GameView.controller.setVolume(MainMenuScreen.soundVolume);
			}
		}
	}
}
