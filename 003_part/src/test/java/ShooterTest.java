import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The shooter's jobs, each from its start (Hag) through the phone. */
public class ShooterTest {

    /** The logos, then the title menu; up and down step through its five entries. */
    @Test
    public void startShowsTheTitleMenu() throws Exception {
        Shooter game = new Shooter();
        assertEquals(20, game.screen());
        game.title();
        assertTrue(game.shows("新游戏"));
        String[] entries = { "新游戏", "设定", "帮助", "关于", "退出" };
        for (int i = 1; i < entries.length; i++) {
            game.phone.press(Phone.DOWN);
            assertTrue(game.shows(entries[i]));
        }
        game.phone.press(Phone.UP);
        assertTrue(game.shows("关于"));
    }

    /**
     * A new game starts at the caption of its first stage; the ship moves with the arrows
     * and fires; enemies come and are shot down; the boss dialogue opens at the end of the stage
     * (the test winds the stage clock on to it); flown into the boss, the ship loses a life and
     * its power-ups; the boss shot down, the next stage begins; with the last life the game ends.
     */
    @Test
    public void newGamePlaysThroughAStageToGameOver() throws Exception {
        Shooter game = new Shooter();
        game.title();
        game.choose(0);
        Phone.until("caption", () -> game.screen() == Shooter.CAPTION && game.num("stateTimer") > 0);
        assertTrue(game.shows("考验1") && game.shows("梦幻森林"));
        game.phone.press('5');
        Phone.until("play", () -> game.screen() == Shooter.PLAY && game.num("moveTimer") >= 10);

        int x = game.num("playerX"), y = game.num("playerY");
        game.phone.hold(Phone.RIGHT, 400);
        game.phone.hold(Phone.DOWN, 400);
        assertTrue(game.num("playerX") > x && game.num("playerY") > y);
        game.phone.press('0');
        assertEquals(1, (int) (Integer) Reach.call(game.canvas(), "countShots", 0));

        Phone.until("enemies", () -> game.enemy(false) != null);
        game.shootAt(false, 40, "an enemy hit", () -> game.num("score") > 0, 20000);

        Object canvas = game.canvas();
        Reach.set(canvas, "stageClock", 1100);
        Phone.until("boss dialogue", () -> game.screen() == Shooter.DIALOGUE);
        assertTrue(game.shows("哼...(很生气的样子)"));
        Phone.until("dialogue shown", () -> game.num("stateTimer") >= 5);
        game.phone.press('5');
        assertTrue(game.shows("哇...好大的东东，这是什么怪物啊哇！"));
        game.phone.press('5');
        Phone.until("boss", () -> game.enemy(true) != null);
        int lives = game.num("lives");
        game.crash("a life lost", () -> game.num("lives") < lives);
        assertEquals(lives - 1, game.num("lives"));
        assertEquals(80, game.num("healthWidth"));
        assertEquals(0, game.num("weaponType") + game.num("armorLevel") + game.num("stageIndex"));
        assertEquals(1, game.num("shotLevel"));
        assertTrue(game.num("playerX") < 8);
        // Spare lives (the status bar's five): the boss's shots may take more than the two left.
        Reach.set(canvas, "lives", 5);
        game.shootAt(true, 45, "boss shot down", () -> game.num("quakeTimer") > 0, Phone.WAIT);
        Phone.until("next stage", () -> game.screen() == Shooter.CAPTION && game.num("stateTimer") > 0);
        assertEquals(3, game.num("stage"));
        assertTrue(game.shows("考验2") && game.shows("墓地之主"));
        game.phone.press('5');
        // The last life, one hit from its end (the test takes the rest): the game ends with it.
        Reach.set(canvas, "lives", 1);
        Reach.set(canvas, "healthWidth", 20);
        game.crash("game over", () -> game.screen() != Shooter.PLAY);
        assertEquals(Shooter.GAME_OVER, game.screen());
        assertEquals(0, game.num("lives"));
        assertTrue(game.shows("游戏结束"));
    }

    /** Settings turns the sound off and on; Help pages; About pages; Exit ends. */
    @Test
    public void settingsHelpAboutExit() throws Exception {
        Shooter game = new Shooter();
        game.title();
        game.choose(1);
        assertEquals(Shooter.SETTINGS, game.screen());
        assertTrue(game.shows("< 音效 开启>"));
        game.phone.press(Phone.LEFT);
        assertEquals(0, game.num("soundVolume"));
        assertTrue(game.shows("< 音效 关闭>"));
        game.phone.press('5');
        game.title();
        // With the sound off the stage tune does not start.
        Object stageTune = ((Object[]) Reach.get(game.canvas(), "sounds"))[2];
        game.choose(0);
        Phone.until("caption", () -> game.screen() == Shooter.CAPTION);
        assertEquals(1, Shooter.num(stageTune, "state"));
        // Back to the title through the pause menu (left soft key, Exit), then sound on.
        game.phone.press('5');
        game.phone.press(Phone.SOFT1);
        assertTrue(game.shows("继续") && game.shows("设置") && game.shows("帮助") && game.shows("退出"));
        game.phone.press(Phone.UP);
        for (int i = 0; i < 3; i++) {
            game.phone.press(Phone.DOWN);
        }
        game.phone.press(Phone.SOFT1);
        // the title's intro slides in again: the key that left the game does not skip it
        assertTrue(game.screen() == Shooter.TITLE && game.num("stateTimer") < 10);
        game.title();
        game.choose(1);
        game.phone.press(Phone.RIGHT);
        assertTrue(game.shows("< 音效 开启>"));
        game.phone.press('5');
        Object titleTune = ((Object[]) Reach.get(game.canvas(), "sounds"))[0];
        assertEquals(0, Shooter.num(titleTune, "state"));

        game.title();
        game.choose(2);
        assertEquals(Shooter.HELP, game.screen());
        String[] pages = { "游戏简介", "按键说明", "物品說明", "物品說明", "物品說明" };
        for (String page : pages) {
            assertTrue(game.shows(page));
            game.phone.press(Phone.DOWN);
        }
        assertEquals(5, game.num("subPage"));
        game.phone.press(Phone.UP);
        assertEquals(4, game.num("subPage"));
        game.phone.press(Phone.DOWN);
        game.phone.press(Phone.DOWN);
        assertEquals(Shooter.TITLE, game.screen());

        game.title();
        game.choose(3);
        assertEquals(Shooter.ABOUT, game.screen());
        for (String page : new String[] { "示例(深圳)计算机", "内容提供：", "程序" }) {
            assertTrue(game.shows(page));
            game.phone.press('5');
        }
        assertEquals(Shooter.TITLE, game.screen());

        game.title();
        while (game.num("selection") != 4) {
            game.phone.press(Phone.DOWN);
        }
        // Exit ends the application as the key goes down, before it is released.
        game.phone.display().keyPressed('5');
        Phone.until("the end", game.phone::ended);
    }

    /** Keys the title menu does not use change nothing; the cursor stops at both ends. */
    @Test
    public void unknownKeysOnTheTitleDoNothing() throws Exception {
        Shooter game = new Shooter();
        game.title();
        for (int key : new int[] { '7', '#', '*', Phone.FIRE, Phone.SOFT2, Phone.LEFT, Phone.RIGHT, Phone.UP }) {
            game.phone.press(key);
            assertEquals(Shooter.TITLE, game.screen());
            assertEquals(0, game.num("selection"));
        }
        for (int i = 0; i < 6; i++) {
            game.phone.press(Phone.DOWN);
        }
        assertEquals(4, game.num("selection"));
        assertTrue(game.shows("退出"));
        assertEquals(Shooter.TITLE, game.screen());
    }

    /**
     * The table's rule: a score goes in at the first rank it beats, ties keep the older score
     * ahead, the last drops out; a score that beats none changes nothing.
     */
    @Test
    public void aScoreTakesTheFirstRankItBeats() throws Exception {
        Shooter game = new Shooter();
        game.title();
        Object canvas = game.canvas();
        int[] table = (int[]) Reach.get(canvas, "hiscores");
        System.arraycopy(new int[] { 500, 300, 200, 100, 50 }, 0, table, 0, 5);
        Reach.set(canvas, "score", 300);
        Reach.call(canvas, "insertScore");
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100 }, table);
        Reach.set(canvas, "score", 100);
        Reach.call(canvas, "insertScore");
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100 }, table);
    }
}
