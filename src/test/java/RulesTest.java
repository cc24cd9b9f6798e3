/*
 * Checks the parts the game is built on, each called directly after GameDriver.start: Cd box
 * overlap, SceneMap tile checks and moves on loaded level 0, pak lookup through Debug, the save
 * record rebuilt by MainMenuScreen.loadSettings, and Sprite boxes, animation and flips.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game rests on: boxes, moving on the map, the pak reader, the save record and the
 * sprite files.
 */
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        GameDriver.start();
    }

    @Test
    public void boxesCollideOnlyWhenEnabledOverlappingAndWithASharedFlagWhenPrecise() {
        // Body spans x -8 to 8 and y -16 to 16; solid shares the 0x0100 flag bit, platform shares
        // none.
        final Cd body = Cd.create(0x0100, -8, -16, 16, 32);
        final Cd solid = Cd.create(0x0F00, 0, 0, 16, 16);
        final Cd platform = Cd.create(0xF000, 0, 0, 16, 16);
        // At (7, 15) the solid overlaps the body by one pixel on each axis; at (8, 0) or (0, 16)
        // the edges only touch, which does not count.
        assertTrue(Cd.collide(body, 0, 0, solid, 7, 15, true));
        assertFalse(Cd.collide(body, 0, 0, solid, 8, 0, true));
        assertFalse(Cd.collide(body, 0, 0, solid, 0, 16, true));
        // With precise true the boxes must share a flag bit, so the platform misses; with false
        // the flags are ignored.
        assertFalse(Cd.collide(body, 0, 0, platform, 0, 0, true));
        assertTrue(Cd.collide(body, 0, 0, platform, 0, 0, false));
        solid.enabled = false;
        assertFalse(Cd.collide(body, 0, 0, solid, 0, 0, false));
    }

    @Test
    public void spritesStopAtTileBoxesAndStandOnTheGround() throws Exception {
        GameLevel.levelIndex = 0;
        final GameLevel level = GameDriver.load(10006, GameLevel.class);
        final SceneMap scene = level.scene;
        final Sprite player = level.sprites[level.playerSlot];
        // At its spawn point the player counts as standing on tiles; at (100, 120) it is in the
        // air.
        assertTrue(scene.checkTiles(level.playerSlot, 3, 0, true));
        player.setPosition(100, 120);
        assertFalse(scene.checkTiles(level.playerSlot, 3, 0, true));
        // A 60 pixel drop from y 120 stops on the ground at 160 and returns true because the move
        // was stopped.
        assertTrue(scene.moveSprite(level.playerSlot, 0, 0, 60));
        assertEquals(160, player.y);
        assertTrue(scene.checkTiles(level.playerSlot, 3, 0, true));
        // A full 30 pixel move with nothing in the way returns false; from 330 a tile stops it at
        // 344 and it returns true.
        assertFalse(scene.moveSprite(level.playerSlot, 0, 30, 0));
        assertEquals(130, player.x);
        player.setPosition(330, 160);
        assertTrue(scene.moveSprite(level.playerSlot, 0, 30, 0));
        assertEquals(344, player.x);
        player.setPosition(500, 165);
        assertTrue(scene.overlapsTiles(level.playerSlot, 1, 1, true, 0, true));
    }

    @Test
    public void paksListTheirEntriesInOrderAndAnswerNullForAMissingOne() {
        final String[] names = Debug.listEntries("/maptile.pak");
        // Entries come back in the order they are stored, a missing entry gives null and a missing
        // pak an empty array.
        assertArrayEquals(new String[] {"maptile0.png", "maptile1.png", "maptile2.png", "maptile3.png"}, names);
        assertEquals(60, Debug.readEntry("/n_mapdata.pak", GameLevel.mapPaths[1])[0]);
        assertNull(Debug.readEntry("/n_mapdata.pak", "none.dat"));
        assertEquals(0, Debug.listEntries("/none.pak").length);
    }

    @Test
    public void aMissingOrWrongSizedSaveRecordIsReplacedByDefaults() throws Exception {
        RecordStore.deleteRecordStore("save");
        assertNull(Debug.readRecord());
        GameLevel.levelIndex = 3;
        // With no record, loadSettings resets levelIndex to 0 and writes a new 128-byte record.
        MainMenuScreen.loadSettings();
        assertEquals(0, GameLevel.levelIndex);
        assertEquals(128, Debug.readRecord().length);
        // A 3-byte record has the wrong size, so it is replaced and soundVolume goes back to 50.
        Debug.writeRecord(new byte[] {10, 10, 10});
        MainMenuScreen.soundVolume = 7;
        MainMenuScreen.loadSettings();
        assertEquals(50, MainMenuScreen.soundVolume);
        assertEquals(128, Debug.readRecord().length);
    }

    @Test
    public void spritesGiveTheBoxesAndAnimationsOfGroupZeroAndAFlipMirrorsThemAboutTheAnchor() {
        final Sprite actor = new Sprite(GameLevel.actorPak, "/sprite/actor.spt");
        assertEquals(6, actor.boxes.length);
        assertEquals(8, actor.boxes[5].x);
        // Flip value 2 mirrors box 5 from x 8 to -24, and flipping with 2 again restores transform
        // 0 and x 8.
        actor.flip((byte)2);
        assertEquals(2, actor.transform);
        assertEquals(-24, actor.boxes[5].x);
        actor.flip((byte)2);
        assertEquals(0, actor.transform);
        assertEquals(8, actor.boxes[5].x);
        actor.setActionFrame(2, 0);
        // Action 2 from frame 0 reports false on three calls and true on the fourth.
        assertFalse(actor.animate());
        assertFalse(actor.animate());
        assertFalse(actor.animate());
        assertTrue(actor.animate());
        final Sprite groups = new Sprite(GameLevel.itemPak, "/sprite/groups.spt");
        assertEquals(1, groups.boxes.length);
        groups.flip((byte)2);
        assertEquals(-8, groups.boxes[0].x);
        final Sprite effect = new Sprite(GameLevel.objsPak, 0, GameLevel.objsPak.count, 1);
        effect.initUnits(GameLevel.objsPak, true);
        final int unitX = effect.unitX[0];
        final int boxX = effect.boxes[0].x;
        // A flip must leave both unitX and the box position of this effect sprite unchanged.
        effect.flip((byte)2);
        assertEquals(unitX, effect.unitX[0]);
        assertEquals(boxX, effect.boxes[0].x);
    }
}
