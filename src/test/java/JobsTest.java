/*
 * Plays each feature end to end through Emu. A test launches or restarts the MIDlet, walks the
 * menus with key presses and waits for scene and step numbers. It then reads or changes the canvas
 * state under its lock to check what the screens show and what gets saved. All tests share one
 * emulator and its in-memory record stores, so most begin with a wiped launch. The restart tests
 * write saves by hand and relaunch without wiping to prove the saves are read back. Direct writes
 * to hands, stage or save data skip play when only one outcome matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job, run through the real MIDlet in the emulator and driven by keys. */
public class JobsTest {

    @Test
    public void startShowsTitleThenMainMenuOnAnyKey() throws Exception {
        // A wiped start, so no save changes what the title shows.
        PokerCanvas c = Emu.launch(true);
        Emu.at(0, 5);
        synchronized (c) {
            assertEquals(GameText.menuLabels[33], Emu.text(c.mainLayout, "key"));
        }
        // RIGHT rather than FIRE, to show that any key leaves the title.
        Emu.press(Emu.RIGHT);
        Emu.at(0, 7);
        synchronized (c) {
            assertNull(c.mainLayout);
            assertTrue(c.titleLayout.enabled[c.titleLayout.indexOf("start")]);
        }
    }

    @Test
    public void storyShowsKingdomStageTitleAndTwoSpeeches() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        Emu.newGame(false);
        // RIGHT moves to face 1, which the kingdom page then shows in name2 as
        // generalFullNames[1].
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.at(1, 4);
        synchronized (c) {
            assertEquals("吴国篇", Emu.text(c.titleLayout, "vol"));
            assertEquals(GameText.generalFullNames[1], Emu.text(c.titleLayout, "name2"));
        }
        Emu.press(Emu.FIRE);
        // Step 1 of scene 2 is the stage title: its number, the battle name and the enemy general,
        // here generalFullNames[4].
        Emu.at(2, 1);
        synchronized (c) {
            assertEquals("1关", Emu.text(c.titleLayout, "num"));
            assertEquals(GameText.battleNames[0], Emu.text(c.titleLayout, "title"));
            assertEquals(GameText.generalFullNames[4], Emu.text(c.titleLayout, "enemy"));
        }
        Emu.press(Emu.FIRE);
        // Each speech is checked only once its box has typed the whole page: the first at step 3
        // in dialogBox, the second at step 4 in dialogBox2.
        Emu.until("the first speech typed", x -> x.step == 3 && x.dialogBox.isFinished());
        synchronized (c) {
            assertEquals("好！提升自己", c.dialogBox.lines[0]);
        }
        Emu.press(Emu.FIRE);
        Emu.until("the second speech typed", x -> x.step == 4 && x.dialogBox2.isFinished());
        synchronized (c) {
            assertEquals("主公与下属磨", c.dialogBox2.lines[0]);
        }
        Emu.press(Emu.FIRE);
        Emu.at(3, 2);
        synchronized (c) {
            // At the table the player, hand 3, starts at level 1 against hand 0 at level 4.
            assertEquals(4, c.hands[0].level);
            assertEquals(1, c.hands[3].level);
        }
    }

    @Test
    public void matchTakesAnteBetsAndPaysTheWinner() throws Exception {
        Emu.storyToTable();
        PokerCanvas c = Emu.canvas;
        synchronized (c) {
            // All three computer hands call every action, so only the player's keys change the
            // bets.
            for (int i = 0; i < 3; i++) Emu.plays(c.hands[i], 0, 0);
            // hand 1 holds four of a kind, the best hand at the table
            c.hands[1].cards = new short[] {0x10C, 0x20C, 0x30C, 0x40C, 0x108};
        }
        // Suits sit in the high byte and ranks in the low byte, as RulesTest's S | 9 shows, so
        // these cards are four 12s and an 8.
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        synchronized (c) {
            // 16 + 3 * 2 = 22: the player, hand 3, is down 4 from 50 and hand 0 is down 6, two
            // more, as is each of the three computer hands that play alike.
            assertEquals(16 + 3 * 2, c.payoutTotal);
            assertEquals(44, c.hands[0].chips);
            assertEquals(46, c.hands[3].chips);
        }
        // raise: the box starts at the lowest amount, which only calls and raises by one
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // Step 12 is the raise box; FIRE there confirms its lowest amount.
        Emu.at(3, 12);
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        synchronized (c) {
            // A call plus a raise of one leaves the player with 3 committed and 46 - 3 = 43 chips,
            // and hand 0, calling every action, matches the 3.
            assertEquals(3, c.hands[3].committed);
            assertEquals(43, c.hands[3].chips);
            assertEquals(3, c.hands[0].committed);
        }
        // the raise box goes up to the chips left less one, and never below its lowest amount
        int chips = c.hands[3].chips;
        // With 5 chips, six UP presses stop at 4, one below the chips; with 1 chip that cap would
        // be 0, so the box stays at its lowest amount, 1.
        for (int left : new int[] {5, 1}) {
            synchronized (c) {
                c.hands[3].chips = left;
            }
            Emu.press(Emu.FIRE);
            Emu.press(Emu.DOWN);
            Emu.press(Emu.FIRE);
            Emu.at(3, 12);
            for (int i = 0; i < 6; i++) Emu.press(Emu.UP);
            synchronized (c) {
                assertEquals(1, c.betMin);
                assertEquals(Math.max(left - 1, 1), c.betAmount);
                c.hands[3].chips = chips;
            }
            // Two LEFT presses lead back from the raise box to step 10.
            Emu.press(Emu.LEFT);
            Emu.press(Emu.LEFT);
            Emu.at(3, 10);
        }
        // call
        Emu.press(Emu.FIRE);
        // FIRE opens the action menu and FIRE again takes its first entry, the call; one DOWN
        // picks the raise and two DOWN the drop.
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        // drop
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // With the player out the deal runs on alone, so it may be caught at the showdown step 17
        // or already past it.
        Emu.until("the showdown", x -> x.step == 17 || x.step >= 19);
        Emu.pressUntil(Emu.FIRE, "the payout", x -> x.step == 20 || x.step == 0);
        synchronized (c) {
            assertTrue(c.hands[3].folded);
            // Hand 1's four of a kind takes the pot, payoutTotal is back to 0 once it is paid, and
            // the four stacks still add up to the 4 * 50 = 200 they started with.
            assertEquals(1, c.winner);
            assertEquals(0, c.payoutTotal);
            int sum = 0;
            for (int i = 0; i < 4; i++) sum += c.hands[i].chips;
            assertEquals(200, sum);
            // A hand left with no chips is marked eliminated once the next deal starts.
            c.hands[2].chips = 0;
        }
        Emu.at(3, 2);
        Emu.press(Emu.FIRE);
        Emu.until("the next deal", x -> x.step >= 3);
        synchronized (c) {
            assertTrue(c.hands[2].eliminated);
            assertEquals(0, c.hands[2].chips);
        }
    }

    @Test
    public void freeModeMatchEntersTheRanking() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        synchronized (c) {
            c.stageIndex = 4; // as a story played to its fifth stage leaves it
        }
        Emu.newGame(true);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.at(1, 2);
        synchronized (c) {
            assertEquals(GameText.menuLabels[9], Emu.text(c.titleLayout, "cap"));
        }
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.at(3, 2);
        synchronized (c) {
            // In free mode too the player, hand 3, starts at level 1 against hand 0 at level 4.
            assertEquals(1, c.hands[3].level);
            assertEquals(4, c.hands[0].level);
        }
        Emu.playerWinsDeal();
        Emu.at(4, 1);
        int score;
        synchronized (c) {
            score = c.hands[3].chips;
            assertEquals("天下了!", c.dialogBox.script[c.dialogBox.scriptIndex + 1]);
        }
        // The speech length varies, so FIRE repeats until scene 5 shows the ranking, memoKind 4.
        Emu.pressUntil(Emu.FIRE, "the ranking", x -> x.scene == 5 && x.memoKind == 4 && !x.loading);
        synchronized (c) {
            // A wiped start holds the default table 150, 100, 50. The player's score takes third
            // place, so it lies below 100 here, and save_rank keeps it at byte 14.
            assertArrayEquals(new int[] {150, 100, score}, c.rankScores);
            assertEquals(String.valueOf(score), Emu.text(c.optLayout, "p2"));
            assertEquals(score, c.readRecord("save_rank")[14]);
        }
        Emu.press(Emu.FIRE);
        Emu.at(0, 7);
    }

    @Test
    public void freeModeLossLeavesTheResultForTheRankingUnchanged() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        Emu.newGame(true);
        Emu.press(Emu.FIRE);
        Emu.at(1, 2);
        Emu.press(Emu.FIRE);
        Emu.at(3, 2);
        Emu.playerLosesDeal();
        Emu.at(4, 1);
        Emu.pressUntil(Emu.FIRE, "the ranking", x -> x.scene == 5 && !x.loading);
        synchronized (c) {
            assertEquals(4, c.memoKind);
            // A loss leaves the default table as it was, and byte 14 of save_rank still holds 50.
            assertArrayEquals(new int[] {150, 100, 50}, c.rankScores);
            assertEquals(50, c.readRecord("save_rank")[14]);
        }
    }

    @Test
    public void storyResultSavesAWinForTheNextStageAndRetriesALoss() throws Exception {
        Emu.storyToTable();
        PokerCanvas c = Emu.canvas;
        Emu.playerWinsDeal();
        Emu.at(4, 1);
        synchronized (c) {
            // c1 on the result screen shows menuLabels[6] after a win and menuLabels[7] after a
            // loss.
            assertEquals(GameText.menuLabels[6], Emu.text(c.titleLayout, "c1"));
        }
        // FIRE repeats through the result speech to step 3, the save prompt, where FIRE saves and
        // moves on to the next stage's title.
        Emu.pressUntil(Emu.FIRE, "the save prompt", x -> x.step == 3);
        Emu.press(Emu.FIRE);
        Emu.at(2, 1);
        synchronized (c) {
            assertEquals(1, c.stageIndex);
            byte[] save = c.readRecord("save_data");
            // Face 0 after the first stage leaves bytes 1 and 2 at 1 and 2;
            // continueResumesTheSavedStageAfterARestart writes 3 and 2 for face 2.
            assertEquals(1, save[1]);
            assertEquals(2, save[2]);
        }
        Emu.press(Emu.FIRE);
        Emu.pressUntil(Emu.FIRE, "the table", x -> x.scene == 3);
        Emu.at(3, 2);
        Emu.playerLosesDeal();
        Emu.at(4, 1);
        synchronized (c) {
            assertEquals(GameText.menuLabels[7], Emu.text(c.titleLayout, "c1"));
        }
        Emu.pressUntil(Emu.FIRE, "the retry prompt", x -> x.step == 3);
        Emu.press(Emu.FIRE);
        Emu.at(3, 2);
        synchronized (c) {
            assertEquals(1, c.stageIndex);
            // A retry plays the same stage again with the player's chips back at 50.
            assertEquals(50, c.hands[3].chips);
        }
    }

    @Test
    public void fifthStageWinShowsTheFinalScreen() throws Exception {
        Emu.storyToTable();
        PokerCanvas c = Emu.canvas;
        synchronized (c) {
            // With stageIndex 4 the win is the fifth stage's, which leads to scene 8 instead of
            // the result scene 4.
            c.stageIndex = 4;
        }
        Emu.playerWinsDeal();
        Emu.at(8, 1);
        synchronized (c) {
            assertTrue(c.titleLayout.enabled[c.titleLayout.indexOf("all")]);
        }
        // The 'all' entry shows during the speech and gives way to 'fin' at step 2.
        Emu.pressUntil(Emu.FIRE, "the end of the speech", x -> x.step == 2);
        synchronized (c) {
            assertFalse(c.titleLayout.enabled[c.titleLayout.indexOf("all")]);
            assertTrue(c.titleLayout.enabled[c.titleLayout.indexOf("fin")]);
        }
        Emu.press(Emu.FIRE);
        Emu.at(0, 7);
    }

    @Test
    public void pauseMenuShowsRulesResumesAndQuits() throws Exception {
        Emu.storyToTable();
        PokerCanvas c = Emu.canvas;
        synchronized (c) {
            // The computer hands call, so the deal stops at step 10 and waits for the player.
            for (int i = 0; i < 3; i++) Emu.plays(c.hands[i], 0, 0);
        }
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        // LEFT at step 10 opens the pause menu, step 25; FIRE there opens the rules page, step 29,
        // where DOWN turns to the next page.
        Emu.press(Emu.LEFT);
        Emu.at(3, 25);
        Emu.press(Emu.FIRE);
        Emu.at(3, 29);
        Emu.press(Emu.DOWN);
        synchronized (c) {
            assertEquals(GameText.rulesText[7], Emu.text(c.titleLayout, "m0"));
        }
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        // KEY_1 opens the same pause menu as LEFT; DOWN then FIRE resumes the deal at step 10.
        Emu.press(Emu.KEY_1);
        Emu.at(3, 25);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(3, 10);
        synchronized (c) {
            assertNotNull(c.mainLayout);
        }
        Emu.press(Emu.LEFT);
        Emu.at(3, 25);
        // UP from the top of the pause menu reaches its last entry, which quits to the main menu.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.at(0, 7);
    }

    @Test
    public void continueResumesTheSavedStageAfterARestart() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        synchronized (c) {
            // as the save prompt leaves it after face 2 won the first stage
            c.saveData[1] = 3;
            c.saveData[2] = 2;
            // saveProgress writes saveData to the record store, so the restart below reads it
            // back.
            c.saveProgress();
        }
        // No wipe, so the store written above survives the restart.
        c = Emu.mainMenu(false);
        Emu.press(Emu.FIRE);
        Emu.at(0, 9);
        synchronized (c) {
            // With a save present, the start submenu lists two entries, and DOWN picks the second,
            // which continues.
            assertEquals(2, c.menuCount);
        }
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(2, 1);
        synchronized (c) {
            assertEquals(2, c.playerFace);
            assertEquals(1, c.stageIndex);
            assertEquals(PokerCanvas.stageTable[11][1], c.enemyFace);
            // The stage number shown is stageIndex plus one.
            assertEquals("2关", Emu.text(c.titleLayout, "num"));
        }
    }

    @Test
    public void infoPagesShowRulesIntroductionAndContact() throws Exception {
        // Entry i of the info submenu opens scene 5 step i + 1. The cursor starts at the top each
        // time, so UP wraps to the last entry, contact, at step 4.
        PokerCanvas c = Emu.mainMenu(true);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(0, 13);
        Emu.press(Emu.FIRE);
        Emu.at(5, 1);
        synchronized (c) {
            assertEquals(GameText.menuLabels[0], Emu.text(c.mainLayout, "t0"));
            assertEquals(GameText.rulesText[0], Emu.text(c.mainLayout, "m0"));
        }
        Emu.press(Emu.DOWN);
        synchronized (c) {
            assertEquals(GameText.rulesText[7], Emu.text(c.mainLayout, "m0"));
        }
        Emu.press(Emu.FIRE);
        Emu.at(0, 13);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(5, 2);
        synchronized (c) {
            assertEquals(GameText.introText[0], Emu.text(c.mainLayout, "m0"));
        }
        // SOFT_RIGHT leaves the page as FIRE does on the rules page.
        Emu.press(Emu.SOFT_RIGHT);
        Emu.at(0, 13);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.at(5, 4);
        synchronized (c) {
            assertEquals(GameText.contactInfo[5], Emu.text(c.mainLayout, "m5"));
            // A line past the contact text holds a single space.
            assertEquals(" ", Emu.text(c.mainLayout, "m6"));
        }
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(0, 13);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(5, 3);
        // RIGHT changes the first setting and, after DOWN, RIGHT changes the second; FIRE leaves
        // the page, which stores them.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.at(0, 13);
        // The new canvas reads the settings from the store, so 1 and 1 prove they were saved.
        c = Emu.launch(false);
        synchronized (c) {
            assertEquals(1, c.soundSetting);
            assertEquals(1, c.vibraSetting);
        }
    }

    @Test
    public void rankingIsShownAndKeptAcrossRestarts() throws Exception {
        PokerCanvas c = Emu.mainMenu(true);
        synchronized (c) {
            // The ranking is set and saved here, then read back after a restart without wiping.
            c.rankFaces = new int[] {2, 5, 1};
            c.rankScores = new int[] {200, 130, 5};
            c.saveProgress();
        }
        c = Emu.mainMenu(false);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.at(5, 5);
        synchronized (c) {
            assertEquals("200", Emu.text(c.optLayout, "p0"));
            assertEquals("130", Emu.text(c.optLayout, "p1"));
            assertEquals(GameText.characterNames[5], Emu.text(c.optLayout, "n1"));
            assertEquals(GameText.menuLabels[29], Emu.text(c.optLayout, "r2"));
        }
        Emu.press(Emu.FIRE);
        Emu.at(0, 7);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Emu.mainMenu(true);
        // Kept to see the MIDlet replaced once it quits.
        Object game = MIDletBridge.getCurrentMIDlet();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        // The last main menu entry quits. The key is sent without press, since press waits for
        // frames that a quit MIDlet may no longer paint.
        Emu.display().keyPressed(Emu.FIRE);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the current MIDlet to change.
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
