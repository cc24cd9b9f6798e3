/*
 * Drives a loaded level through GameDriver's simulated keys and frame steps, then checks sprite
 * fields, level flags and static screen state. setUp starts the driver and opens level 0 through
 * open, which sets the static GameLevel.levelIndex before loading and caches the player sprite
 * from playerSlot. Tests that switch levels call open again so both fields match the new level.
 * Private static counters such as magicPoints and playerHp are read by reflection through stat.
 * tearDown resets MainMenuScreen.screenState, a static that would otherwise keep its value into
 * the next test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A level from the player's keys: moves, fights, pause and menu, game over, level changes, the
 * credits and the interruption notice.
 */
public class PlayTest {
    private GameLevel level;
    /**
     * Refreshed only by open, so after GameDriver.next loads a new level it still refers to the
     * old level's sprite.
     */
    private Sprite player;

    @Before
    public void setUp() throws Exception {
        GameDriver.start();
        this.level = this.open(0);
    }

    @After
    public void tearDown() {
        // Static, so it must be reset here or the next test starts with whatever screen state this
        // one left.
        MainMenuScreen.screenState = 0;
    }

    private GameLevel open(final int index) throws Exception {
        // Set before the load so the tests that compare levels get the index they chose.
        GameLevel.levelIndex = index;
        this.level = GameDriver.load(10006, GameLevel.class);
        this.player = this.level.sprites[this.level.playerSlot];
        return this.level;
    }

    private static int stat(final String name) throws Exception {
        // getDeclaredField plus setAccessible reaches private fields, and getInt(null) only works
        // for static fields, throwing NullPointerException on an instance field.
        final Field field = GameLevel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void thePlayerWalksDashesJumpsOnceMoreInTheAirAndTheCameraFollows() throws Exception {
        GameDriver.hold(GameDriver.RIGHT, 30);
        // The expected x is 40 + 28 * 3 = 124 after 30 frames of holding right from the start at
        // 40.
        assertEquals(40 + 28 * 3, this.player.x);
        assertTrue(this.level.viewports[0].x > 0);
        GameDriver.frames(2);
        GameDriver.hold(GameDriver.DOWN, 5);
        assertEquals(8, this.player.states[2]);
        assertEquals(1152, this.player.speedX);
        GameDriver.hold(GameDriver.LEFT, 1);
        GameDriver.frames(2);
        GameDriver.hold(GameDriver.UP, 1);
        GameDriver.frames(1);
        assertTrue(this.player.y < 160);
        // States 6 and 7 are compared after each UP press: the first press in the air gives 6 and
        // the second leaves 7, so only one extra jump is allowed.
        while (this.player.states[2] != 7) {
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.UP);
        assertEquals(6, this.player.states[2]);
        while (this.player.states[2] != 7) {
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.UP);
        assertEquals(7, this.player.states[2]);
        GameDriver.frames(60);
        // After landing the player is back on the ground line at y 160 that the other tests also
        // use.
        assertEquals(160, this.player.y);
        assertEquals(1, this.player.states[1]);
    }

    @Test
    public void aStrikeTurnsOnTheStrikeBoxAndMagicCostsAPoint() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, this.player.states[2]);
        assertTrue(this.player.boxes[5].enabled);
        GameDriver.frames(10);
        assertFalse(this.player.boxes[5].enabled);
        final int points = stat("magicPoints");
        // Key '3' costs one magic point and, within 5 frames, activates the first player magic
        // slot.
        GameDriver.press('3');
        GameDriver.frames(5);
        assertEquals(points - 1, stat("magicPoints"));
        assertTrue(this.level.sprites[this.level.playerMagicStart].active);
    }

    @Test
    public void unitsSpawnAsTheyComeIntoView() throws Exception {
        assertTrue(this.level.unitOffscreen[3]);
        // Holds right one frame at a time for at most 300 frames, stopping as soon as unit 3
        // leaves the offscreen list.
        for (int i = 0; i < 300 && this.level.unitOffscreen[3]; ++i) {
            GameDriver.hold(GameDriver.RIGHT, 1);
        }
        assertFalse(this.level.unitOffscreen[3]);
        assertTrue(this.level.sprites[this.level.unitSlots[3]].active);
    }

    @Test
    public void strikesAndAttacksHurtBothWaysAndADeadEnemyFreesItsSlotAndDropsAnItem() throws Exception {
        final Sprite guard = this.level.sprites[this.level.enemy2Start];
        GameDriver.frames(6);
        // Standing 16 pixels left of the guard on the ground puts it inside the strike box, so one
        // FIRE takes 2 from its maximum stats[3] into stats[0].
        this.player.setPosition(guard.x - 16, 160);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(1);
        assertEquals(4, guard.states[2]);
        assertEquals(guard.stats[3] - 2, guard.stats[0]);
        final int hp = stat("playerHp");
        for (int i = 0; i < 60 && stat("playerHp") == hp; ++i) {
            GameDriver.frames(1);
        }
        assertTrue(stat("playerHp") < hp);
        // Repositions before each strike because hits and the guard's own moves can shift the two
        // apart.
        for (int i = 0; i < 60 && guard.stats[0] > 0; ++i) {
            this.player.setPosition(guard.x - 16, 160);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(3);
        }
        assertEquals(5, guard.states[2]);
        // Only the no-argument nextInt is overridden to return 1, which makes the item drop come
        // out the same on every run.
        this.level.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        this.player.setPosition(40, 160);
        GameDriver.frames(40);
        assertFalse(guard.active);
        final Sprite item = this.level.sprites[this.level.itemStart];
        assertTrue(item.active);
        final int hurt = stat("playerHp");
        this.player.setPosition(item.x, item.y);
        GameDriver.frames(1);
        assertFalse(item.active);
        // Picking up the item heals 6 up to a cap of 20: from 12 the result is 18, from 17 it is
        // 20.
        assertEquals(Math.min(hurt + 6, 20), stat("playerHp"));
    }

    @Test
    public void aFlyerFiresItsAimedShotAlsoAtAPlayerRightUnderIt() throws Exception {
        Sprite flyer = null;
        for (int i = 0; i < 100 && flyer == null; ++i) {
            GameDriver.frames(1);
            for (int slot = this.level.enemyStart; slot <= this.level.enemyEnd; ++slot) {
                if (this.level.sprites[slot].active && this.level.sprites[slot].kind == 4) {
                    flyer = this.level.sprites[slot];
                }
            }
        }
        // Clearing every enemy magic slot leaves the first one free, so the shot is expected in
        // enemyMagicStart.
        for (int slot = this.level.enemyMagicStart; slot <= this.level.enemyMagicEnd; ++slot) {
            this.level.sprites[slot].active = false;
        }
        flyer.boxes[4].enabled = false;
        flyer.speedX = flyer.speedY = flyer.gravity = 0;
        // Placing the still flyer exactly on the player checks that the aimed shot still fires
        // with no offset between them.
        flyer.setPosition(this.player.x, this.player.y);
        // State 3 with timer 1 makes the shot come on the very next frame.
        flyer.states[2] = 3;
        flyer.timers[2] = 1;
        GameDriver.frames(1);
        assertEquals(3, this.level.sprites[this.level.enemyMagicStart].kind);
        assertTrue(this.level.sprites[this.level.enemyMagicStart].active);
    }

    @Test
    public void theRightSoftKeyPausesAndTheInGameMenuReturnsToTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameView.paused);
        // While paused, holding right for 10 frames must leave x at its start of 40.
        GameDriver.hold(GameDriver.RIGHT, 10);
        assertEquals(40, this.player.x);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertFalse(GameView.paused);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(this.level.showMenu);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(this.level.showMenu);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // The first SOFT_LEFT opens the menu again and the second picks the return to the main
        // menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.next(MainMenuScreen.class);
    }

    @Test
    public void fallingEndsTheGameThenRestartOrReturn() throws Exception {
        // x 624 and y 100 is a spot where 40 frames of falling end the game.
        this.player.setPosition(624, 100);
        GameDriver.frames(40);
        assertTrue(this.level.gameOver);
        GameDriver.press(GameDriver.SOFT_LEFT);
        this.level = GameDriver.next(GameLevel.class);
        assertFalse(this.level.gameOver);
        // Uses level.sprites because player still belongs to the level before the restart.
        this.level.sprites[this.level.playerSlot].setPosition(624, 100);
        GameDriver.frames(40);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.next(MainMenuScreen.class);
        // After the second game over and the return to the menu, byte 10 of the save record reads
        // 0.
        assertEquals(0, Debug.readRecord()[10]);
    }

    @Test
    public void leavingTheMapOpensTheNextLevelAndAfterTheLastTheCredits() throws Exception {
        this.open(2);
        // Ten pixels short of the right edge of tile map 0, so holding right for 10 frames walks
        // off the map.
        this.player.setPosition(this.level.tileMaps[0].getWidth() - 10, 160);
        GameDriver.hold(GameDriver.RIGHT, 10);
        GameDriver.next(GameLevel.class);
        assertEquals(3, GameLevel.levelIndex);
        assertEquals(3, GameLevel.mapIndex);
        this.open(3);
        this.player.setPosition(this.level.tileMaps[0].getWidth() - 10, 160);
        GameDriver.hold(GameDriver.RIGHT, 10);
        // Level 3 is the last one, so leaving it leads to the credits instead of another level.
        GameDriver.next(CreditsScreen.class);
    }

    @Test
    public void theCreditsEndInTheMenuByTimeOrByAKey() throws Exception {
        final CreditsScreen credits = GameDriver.load(7, CreditsScreen.class);
        // One frame per row of 16 pixels per line plus the view height; the credits screen must
        // still be the scene after that many frames.
        GameDriver.frames(16 * credits.lines.length + credits.viewHeight);
        assertSame(credits, GameDriver.scene());
        GameDriver.next(MainMenuScreen.class);
        GameDriver.load(7, CreditsScreen.class);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.next(MainMenuScreen.class);
    }

    @Test
    public void afterAPauseOfTheMidletTheNoticeStaysUntilAKey() throws Exception {
        // Pausing the midlet raises the notice and stops frameCount until a key clears it.
        GameDriver.midlet.pauseApp();
        final int frame = GameView.frameCount;
        GameDriver.frames(10);
        assertTrue(GameView.interrupted);
        assertEquals(frame, GameView.frameCount);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameView.interrupted);
        GameDriver.frames(1);
        assertEquals(frame + 1, GameView.frameCount);
    }

    @Test
    public void musicStartsWithALevelUnlessTheVolumeIsZeroAndStopsInTheMenu() throws Exception {
        assertNotNull(GameView.controller);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.next(MainMenuScreen.class);
        assertNull(GameView.controller);
        MainMenuScreen.soundVolume = 0;
        this.open(0);
        assertNull(GameView.controller);
        // soundVolume is static, so it is set back to 50 for the tests that follow.
        MainMenuScreen.soundVolume = 50;
    }
}
