/*
 * JUnit tests drive the real menu through GameDriver: each test loads scene 2 in a chosen
 * MainMenuScreen.screenState, taps or holds keys frame by frame, then checks the static menu
 * fields, the next scene and the save record. All tests share one emulator and static state, so
 * setUp starts the game only once and tearDown resets exitRequested and screenState.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The loading screen and the main menu with its settings, help, about and exit.
 */
public class MenuTest {
    @Before
    public void setUp() throws Exception {
        GameDriver.start();
    }

    @After
    public void tearDown() {
        GameMIDlet.exitRequested = false;
        MainMenuScreen.screenState = 0;
    }

    /**
     * The state is set before loading so that the new MainMenuScreen opens in it; here 0 is the
     * main list, 2 settings, 3 help and 4 about.
     */
    private static MainMenuScreen menu(final int state) throws Exception {
        MainMenuScreen.screenState = state;
        return GameDriver.load(2, MainMenuScreen.class);
    }

    @Test
    public void loadingScreenLoadsTheSharedPaksThenOpensTheMenu() throws Exception {
        GameDriver.load(1, LoadingScreen.class);
        assertNotNull(GameDriver.next(MainMenuScreen.class).titleImage);
        assertEquals(2, GameLevel.sparkPak.count);
    }

    @Test
    public void leftAndRightWrapAndTheLeftSoftKeyConfirms() throws Exception {
        menu(0);
        MainMenuScreen.menuIndex = 0;
        // Left from index 0 wraps to 5, the last entry, and right from 5 wraps back to 0.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, MainMenuScreen.menuIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, MainMenuScreen.menuIndex);
        for (int i = 0; i < 3; ++i) {
            GameDriver.press(GameDriver.RIGHT);
        }
        // Index 3, confirmed with the left soft key, opens state 3, the help pages.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.next(MainMenuScreen.class);
        assertEquals(3, MainMenuScreen.screenState);
    }

    @Test
    public void newGameSavesTheFirstLevelAndOpensIt() throws Exception {
        // Saving level 2 first lets the later check show that a new game rewrote the record's
        // level byte at offset 10 to 0.
        GameLevel.levelIndex = 2;
        MainMenuScreen.saveSettings();
        menu(0);
        MainMenuScreen.menuIndex = 0;
        GameDriver.press(GameDriver.FIRE);
        final GameLevel level = GameDriver.next(GameLevel.class);
        assertEquals(0, GameLevel.mapIndex);
        assertEquals(0, Debug.readRecord()[10]);
        assertEquals(40, level.sprites[level.playerSlot].x);
    }

    @Test
    public void continueOpensTheSavedLevel() throws Exception {
        GameLevel.levelIndex = 2;
        MainMenuScreen.saveSettings();
        GameLevel.levelIndex = 0;
        menu(0);
        // A saved level puts the initial selection on index 1, which FIRE then confirms.
        assertEquals(1, MainMenuScreen.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.next(GameLevel.class);
        assertEquals(2, GameLevel.mapIndex);
    }

    @Test
    public void settingsChangeTheVolumeWithinItsRangeAndSaveIt() throws Exception {
        final MainMenuScreen screen = menu(2);
        final int volume = MainMenuScreen.soundVolume;
        // Each held frame moves the volume by one: 5 frames give +5, and 120 frames from anywhere
        // pin it at 0 or at 100.
        GameDriver.hold(GameDriver.RIGHT, 5);
        assertEquals(volume + 5, MainMenuScreen.soundVolume);
        assertEquals(String.valueOf(volume + 5), screen.optionValues[0]);
        GameDriver.hold(GameDriver.LEFT, 120);
        assertEquals(0, MainMenuScreen.soundVolume);
        GameDriver.hold(GameDriver.RIGHT, 120);
        assertEquals(100, MainMenuScreen.soundVolume);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.next(MainMenuScreen.class);
        assertEquals(0, MainMenuScreen.screenState);
        // Byte 0 of the save record holds the volume.
        assertEquals(100, Debug.readRecord()[0]);
        // Puts 50 back both in memory and in the record, so later tests start from a known volume.
        MainMenuScreen.soundVolume = 50;
        MainMenuScreen.saveSettings();
    }

    @Test
    public void helpTurnsAndWrapsItsPagesAndAboutGoesBack() throws Exception {
        final MainMenuScreen help = menu(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, help.helpPageIndex);
        // Five more presses take the index from page 1 back to 0 through the wrap.
        for (int i = 0; i < 5; ++i) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(0, help.helpPageIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // assertNotSame shows that the soft key reloaded the menu rather than leaving this
        // instance standing.
        assertNotSame(help, GameDriver.next(MainMenuScreen.class));
        assertEquals(0, MainMenuScreen.screenState);
        menu(4);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.next(MainMenuScreen.class);
        assertEquals(0, MainMenuScreen.screenState);
    }

    @Test
    public void exitAsksTheMidletLoopToEnd() throws Exception {
        menu(0);
        MainMenuScreen.menuIndex = 5;
        GameDriver.press(GameDriver.FIRE);
        // Only the flag is checked, because the MIDlet's loop is parked in a near-endless sleep
        // and the emulator keeps running.
        assertTrue(GameMIDlet.exitRequested);
    }

    @Test
    public void aKeyPressedWhileAScreenIsLoadingIsDropped() throws Exception {
        menu(0);
        MainMenuScreen.menuIndex = 0;
        // The key arrives while the reload is pending, and the unchanged index shows it was
        // dropped rather than applied to the new menu.
        GameView.loadScene(2);
        GameDriver.view.keyPressed(GameDriver.RIGHT);
        GameDriver.next(MainMenuScreen.class);
        assertEquals(0, MainMenuScreen.menuIndex);
    }
}
