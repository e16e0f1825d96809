import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Campaign play from the main menu: the chapter lock, a chapter played until it is lost, the
 * build grid's refusals, a turret and its upgrades, bounty and lives over one wave, leaving (saved
 * at the wave's end) and Continue. The tests run in order, each from the main menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignIT {

    // cells of map0c..2c: build cells in rows 6 and 10 (x 2..12) beside the corridor (rows 7..9);
    // the enemy's default turret stands at (3,10)
    private static final int BUILD_X = 4, BUILD_Y = 10;

    private static int savedMoney, savedLives;
    private static int[] savedHitPoints;

    @BeforeClass
    public static void start() {
        Emulator.startToMainMenu();
    }

    private static void startChapter(int action) {
        Emulator.choose(1); // Play
        Emulator.waitForState(102);
        Emulator.choose(6); // Campaign
        Emulator.waitForState(111);
        Emulator.choose(action);
        Emulator.waitFor("the chapter to play", () -> GameState.state == 1, 20000);
    }

    private static void tapCell(int x, int y) {
        // the view eases toward its target: wait until it stands still
        int left, top;
        do {
            left = Camera.viewRect.left;
            top = Camera.viewRect.top;
            Emulator.pause(150);
        } while (left != Camera.viewRect.left || top != Camera.viewRect.top);
        Emulator.tap(x * TowerMap.tileSize + 12 - Camera.viewRect.left, y * TowerMap.tileSize + 12 - Camera.viewRect.top);
    }

    /** A tap on a corridor cell closes a message box (a tap while one shows only closes it). */
    private static void closeMessage() {
        for (int i = 0; i < 10 && MessageBox.visible; i++) {
            tapCell(6, 8);
            Emulator.pause(200);
        }
        assertFalse(MessageBox.visible);
    }

    /** Two taps on a build cell: the first moves the cursor there, the second opens the build grid. */
    private static void openBuildGrid(int x, int y) {
        tapCell(x, y);
        Emulator.waitFor("the cursor on the cell", () -> Buttons.tilePos.x == x && Buttons.tilePos.y == y && Buttons.mode == 0, 5000);
        tapCell(x, y);
        Emulator.waitForState(5);
    }

    private static Object hud(String field) throws Exception {
        Field f = HudPanel.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static String messageText() throws Exception {
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        return ((String) f.get(null)).trim();
    }

    private static void quitToMainMenu() {
        Emulator.key(Emulator.SOFT_RIGHT); // back: pause menu
        Emulator.waitForState(9);
        Emulator.choose(35); // quit
        Emulator.waitForState(10);
        Emulator.choose(36); // yes
        Emulator.waitForState(101);
    }

    @Test
    public void a_lockedChaptersShowTheirMessageAndDoNotLoad() throws Exception {
        assertFalse(GameState.isFlagSet(1));
        Emulator.choose(1);
        Emulator.waitForState(102);
        Emulator.choose(6);
        Emulator.waitForState(111);
        for (int chapter = 1; chapter <= 2; chapter++) {
            Emulator.key(Emulator.DOWN);
            assertEquals(8 + chapter, CampaignMap.nodes[CampaignMap.selItem].action);
            assertTrue(MessageBox.visible);
            assertEquals(FontText.getLineText(77).trim(), messageText());
            Emulator.key(Emulator.FIRE);
            Emulator.pause(500);
            assertEquals(111, GameState.state);
            assertEquals(2, GameState.loadMode);
        }
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(101);
    }

    @Test
    public void b_chapterPlaysFromTheMenuUntilLost() throws Exception {
        startChapter(8);
        assertEquals(0, GameState.loadMode);
        assertEquals(0, GameState.loadArg);
        // state 1010 turned the view to the enemy's entry (the left edge: clamped to the bound)
        assertEquals(Camera.bounds.left, Camera.viewRect.left);
        Emulator.pause(300);
        assertEquals("$350", hud("moneyText"));
        assertEquals("30", hud("livesText"));
        assertEquals("1", hud("waveText")); // wave number

        // a press that closes the message box, moved before its release, leaves the next tap a tap
        Emulator.waitFor("the chapter's message", () -> MessageBox.visible, 5000);
        GameMidlet.canvas.pointerPressed(Screen.screenWidth / 2, Screen.screenHeight / 2);
        for (int i = 0; i < 6; i++) {
            GameMidlet.canvas.pointerDragged(Screen.screenWidth / 2, Screen.screenHeight / 2);
        }
        GameMidlet.canvas.pointerReleased(Screen.screenWidth / 2, Screen.screenHeight / 2);
        Emulator.pause(200);
        closeMessage();
        tapCell(BUILD_X, BUILD_Y);
        Emulator.waitFor("the cursor on the tapped cell", () -> Buttons.tilePos.x == BUILD_X && Buttons.tilePos.y == BUILD_Y, 5000);

        // a held direction key glides the cursor; the view follows it
        int cursorX = Buttons.pixelPos.x, viewX = Camera.viewRect.left;
        Emulator.hold(Emulator.RIGHT, 1500);
        assertTrue(Buttons.pixelPos.x > cursorX);
        assertTrue(Camera.viewRect.left > viewX);
        Emulator.waitFor("the view to settle", () -> !Camera.isMoving(), 5000);
        assertEquals(Camera.viewRect.right, Camera.drawRect.right); // the draw rectangle follows the view

        // the speed key cycles 24, 48, 96
        assertEquals(24, Screen.currentMode);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(48, Screen.currentMode);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(96, Screen.currentMode);

        Emulator.waitFor("the chapter to be lost", () -> GameState.state == 8, 90000);
        assertEquals(0, GameState.enemySide.countdown);
        assertTrue(WaveState.level >= 2);
        Emulator.pause(300);
        Emulator.choose(36);
        Emulator.waitForState(101);
        assertEquals(-1, GameState.settings[5]); // a lost game leaves nothing to continue
        assertEquals(1, CampaignMap.nodes[0].action);
    }

    @Test
    public void c_buildRefusalsUpgradesBountyLivesAndQuitSaving() throws Exception {
        startChapter(8);
        closeMessage();
        LevelState player = GameState.playerSide;

        openBuildGrid(BUILD_X, BUILD_Y);
        Emulator.key(Emulator.DOWN); // the 1000 turret: more than the player has
        Emulator.key(Emulator.FIRE);
        Emulator.pause(300);
        assertEquals(5, GameState.state);
        assertEquals(350, player.money);

        // a scout aimed at a corridor cell is refused and costs nothing; the path stays open
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(2);
        Emulator.key(Emulator.UP);
        assertEquals(BUILD_Y - 1, Buttons.tilePos.y);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(1);
        assertEquals(-1, TowerMap.getTowerIndex(BUILD_X, BUILD_Y - 1));
        assertEquals(350, player.money);
        assertTrue(GameState.enemySide.isSolvable());

        // a catapult (130) on the build cell
        openBuildGrid(BUILD_X, BUILD_Y);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the catapult", () -> TowerMap.getTowerIndex(BUILD_X, BUILD_Y) >= 0, 5000);
        Unit catapult = TowerMap.turrets[TowerMap.getTowerIndex(BUILD_X, BUILD_Y)];
        assertEquals(12, catapult.level);
        assertEquals(220, player.money);

        // upgrades: power takes its cost (130) and doubles it and the damage; range and rate (130
        // each) are refused with 90 left
        Emulator.waitFor("the own-turret cursor", () -> Buttons.mode == 2, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(6);
        Emulator.choose(43);
        assertEquals(90, player.money);
        assertEquals(1, catapult.powerLevel);
        assertEquals(260, catapult.powerCost);
        assertEquals(400, catapult.strength);
        Emulator.choose(44);
        Emulator.choose(45);
        assertEquals(90, player.money);
        assertEquals(0, catapult.rangeLevel);
        assertEquals(0, catapult.rateLevel);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(1);

        // the pause menu's bonus wave spends one of settings[6] and doubles the bounty for a wave
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(9);
        int bonusWaves = GameState.settings[6];
        assertTrue(bonusWaves > 0);
        Emulator.choose(42);
        assertEquals(bonusWaves - 1, GameState.settings[6]);
        assertEquals(2, player.waves.scale);
        Emulator.key(Emulator.UP);
        Emulator.choose(34); // resume
        Emulator.waitForState(1);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.SOFT_LEFT); // speed 96

        // first wave: each kill pays the unit's bounty (9) twice over, each leak takes a life
        Emulator.waitFor("the first wave's end", () -> WaveState.level == 1, 60000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(9);
        int kills = GameState.enemySide.penalty, leaks = GameState.enemySide.bonus;
        assertTrue(kills > 0);
        assertEquals(90 + 18 * kills, player.money);
        assertEquals(30 - leaks, GameState.enemySide.countdown);
        assertEquals(1, player.waves.scale); // the bonus wave is over
        savedMoney = player.money;
        savedLives = GameState.enemySide.countdown;
        savedHitPoints = GameState.enemySide.hitPoints.clone(); // the enemy's units in wave 2

        // quitting asks first; the game saved at the wave's end is offered by Continue
        Emulator.choose(35);
        Emulator.waitForState(10);
        Emulator.choose(37); // no
        Emulator.waitForState(9);
        Emulator.choose(35);
        Emulator.waitForState(10);
        Emulator.choose(36); // yes
        Emulator.waitForState(101);
        assertEquals(0, GameState.settings[5]);
        assertEquals(0, CampaignMap.nodes[0].action);
    }

    @Test
    public void d_continueLoadsTheSavedGame() {
        Emulator.choose(0);
        Emulator.waitFor("the saved game", () -> GameState.state == 1, 20000);
        assertEquals(0, GameState.loadArg);
        assertEquals(1, WaveState.level);
        assertEquals(savedMoney, GameState.playerSide.money);
        assertEquals(savedLives, GameState.enemySide.countdown);
        assertArrayEquals(savedHitPoints, GameState.enemySide.hitPoints);
        Unit catapult = TowerMap.turrets[TowerMap.getTowerIndex(BUILD_X, BUILD_Y)];
        assertEquals(12, catapult.level);
        assertSame(GameState.playerSide, catapult.owner);
        assertEquals(1, catapult.powerLevel);
        assertEquals(260, catapult.powerCost);
        assertEquals(400, catapult.strength);
    }
}
