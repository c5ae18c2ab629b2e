/*
 * Checks the game's rule methods directly: hand ranking and its tie data, the computers' choices,
 * the winner search, the one-left check, ranking inserts and the save format. The agents are built
 * here, and the tests that need a canvas use the one launched once for the class. Cards are shorts
 * with the suit in the high byte, S to D, and the rank in the low byte, with 14 for the ace, as
 * the royal flush shows. Canvas tests put in their own hands under the canvas lock and set hands
 * to null when done.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: hand values, the computers' choices, the winner, ranking and saves. */
public class RulesTest {
    static final int S = 0x100, H = 0x200, C = 0x300, D = 0x400;

    static PokerCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The canvas is only needed for its methods; the class stops at the title, step 5, where
        // no deal is running.
        canvas = Emu.launch(true);
        Emu.at(0, 5);
    }

    static PokerAgent hand(int... cards) {
        // A lone agent with 50 chips, whose five cards are set directly.
        PokerAgent agent = new PokerAgent(0, 0, 50);
        for (int i = 0; i < 5; i++) agent.cards[i] = (short) cards[i];
        return agent;
    }

    static void assertHand(int type, int highCard, int[] keep, PokerAgent agent) {
        // evaluateHand returns the hand type and fills highCard and keep as tie data.
        assertEquals(type, agent.evaluateHand(5, false));
        assertEquals(highCard, agent.highCard);
        assertArrayEquals(keep, agent.keep);
    }

    @Test
    public void evaluateHandRatesEveryKindWithItsTieData() {
        // keep holds the kickers in card order, with 0 for the cards that make the hand: for a
        // pair of 9s the 12, 13 and 14 stay, and straights and flushes keep nothing.
        assertHand(PokerAgent.HIGH_CARD, 14, new int[] {8, 10, 12, 13, 14},
                hand(S | 8, H | 10, C | 12, D | 13, S | 14));
        assertHand(PokerAgent.ONE_PAIR, 9, new int[] {0, 0, 12, 13, 14},
                hand(S | 9, H | 9, C | 12, D | 13, S | 14));
        assertHand(PokerAgent.TWO_PAIR, 13, new int[] {0, 0, 0, 0, 14},
                hand(S | 9, H | 9, C | 13, D | 13, S | 14));
        assertHand(PokerAgent.THREE_OF_A_KIND, 9, new int[] {0, 0, 0, 13, 14},
                hand(S | 9, H | 9, C | 9, D | 13, S | 14));
        assertHand(PokerAgent.STRAIGHT, 14, new int[5], hand(S | 10, H | 11, C | 12, D | 13, S | 14));
        assertHand(PokerAgent.FLUSH, 14, new int[5], hand(H | 8, H | 10, H | 12, H | 13, H | 14));
        // A full house takes the rank of its three of a kind as high card whatever the order: 13
        // both times.
        assertHand(PokerAgent.FULL_HOUSE, 13, new int[5], hand(S | 13, H | 13, C | 13, D | 9, S | 9));
        assertHand(PokerAgent.FULL_HOUSE, 13, new int[5], hand(S | 9, H | 9, C | 13, D | 13, S | 13));
        assertHand(PokerAgent.FOUR_OF_A_KIND, 9, new int[] {14, 0, 0, 0, 0},
                hand(S | 14, H | 9, C | 9, D | 9, S | 9));
        assertHand(PokerAgent.STRAIGHT_FLUSH, 13, new int[5], hand(C | 9, C | 10, C | 11, C | 12, C | 13));
        assertHand(PokerAgent.ROYAL_FLUSH, 14, new int[5], hand(D | 14, D | 13, D | 12, D | 11, D | 10));
    }

    @Test
    public void evaluateHandOnShownCardsFoldedHandsAndThePlayersHiddenCard() {
        PokerAgent agent = hand(S | 9, H | 9, C | 9, D | 9, S | 14);
        // The first argument is how many cards are rated: two 9s rate a pair and three rate three
        // of a kind.
        assertEquals(PokerAgent.ONE_PAIR, agent.evaluateHand(2, false));
        assertEquals(PokerAgent.THREE_OF_A_KIND, agent.evaluateHand(3, false));
        PokerAgent four = hand(S | 8, H | 9, C | 10, D | 11, S | 14);
        // Four shown cards, 8 to 11, already rate a straight.
        assertEquals(PokerAgent.STRAIGHT, four.evaluateHand(4, false));
        PokerAgent player = hand(S | 9, H | 9, C | 12, D | 13, S | 14);
        player.kind = 3;
        // With true the hidden card is not rated as dealt, so any of high card, one pair or two
        // pair is accepted, and cards[0] is left as it was.
        int type = player.evaluateHand(5, true);
        assertTrue(type == PokerAgent.HIGH_CARD || type == PokerAgent.ONE_PAIR
                || type == PokerAgent.TWO_PAIR);
        assertEquals(S | 9, player.cards[0]);
        player.fold();
        // A folded hand rates -1, below every type.
        assertEquals(-1, player.evaluateHand(5, false));
    }

    static PokerAgent[] table(int s0, int s1, int s2, int s3) {
        PokerAgent[] hands = new PokerAgent[4];
        int[] strength = {s0, s1, s2, s3};
        for (int i = 0; i < 4; i++) {
            hands[i] = new PokerAgent(i, 0, 50);
            // Seats differ only in strength; each starts with 50 chips.
            hands[i].strength = strength[i];
        }
        return hands;
    }

    @Test
    public void decideFoldsOnDebtAndOtherwiseCallsWhenBroke() {
        PokerAgent[] hands = table(1, 1, 1, 1);
        hands[0].chips = -20;
        // At -20 chips the hand folds at once: decide returns the bet, 6, unchanged and lastAction
        // becomes 3. At -19 it calls instead, going to -19 - 6 = -25.
        assertEquals(6, hands[0].decide(hands, 6, 2));
        assertTrue(hands[0].folded);
        assertEquals(3, hands[0].lastAction);
        hands[1].chips = -19;
        assertEquals(6, hands[1].decide(hands, 6, 2));
        assertEquals(1, hands[1].lastAction);
        assertEquals(-25, hands[1].chips);
        hands[0].chips = 50;
        hands[0].lastAction = 0;
        // Back at 50 chips with lastAction reset to 0, hand 0 bets 9 and lastAction stays 0.
        assertEquals(9, hands[0].decide(hands, 9, 2));
        assertEquals(0, hands[0].lastAction);
    }

    @Test
    public void decideCallsAfterItsRaiseAndFoldsInRoundFiveToAStrongerHand() {
        PokerAgent[] hands = table(2, 2, 3, 2);
        Emu.plays(hands[0], 0, 100);
        hands[0].raised = true;
        // After its own raise, a hand set to raise calls instead: lastAction 1 and 8 committed.
        assertEquals(8, hands[0].decide(hands, 8, 3));
        assertEquals(1, hands[0].lastAction);
        assertEquals(8, hands[0].committed);
        // In round 5 hand 1 folds to the stronger hand 2 (strength 3 against 2), while hand 2
        // calls.
        hands[1].decide(hands, 8, 5);
        assertTrue(hands[1].folded);
        Emu.plays(hands[2], 0, 0);
        hands[2].decide(hands, 8, 5);
        assertFalse(hands[2].folded);
        assertEquals(1, hands[2].lastAction);
    }

    @Test
    public void decideFoldsRaisesOrCallsByItsBands() {
        PokerAgent[] hands = table(3, 3, 3, 5);
        Emu.plays(hands[0], 100, 100);
        // Fold 100 folds, and folding sets strength to -1.
        hands[0].decide(hands, 4, 2);
        assertTrue(hands[0].folded);
        assertEquals(-1, hands[0].strength);
        Emu.plays(hands[1], 0, 100);
        int bet = hands[1].decide(hands, 4, 2);
        assertTrue(hands[1].raised);
        // A raise adds between lowThreshold and highThreshold to the bet of 4, and the whole bet
        // comes out of the 50 chips; the plain call that follows leaves 50 - 4 = 46.
        assertTrue(bet >= 4 + hands[1].lowThreshold && bet <= 4 + hands[1].highThreshold);
        assertEquals(50 - bet, hands[1].chips);
        Emu.plays(hands[2], 0, 0);
        assertEquals(4, hands[2].decide(hands, 4, 2));
        assertEquals(1, hands[2].lastAction);
        assertEquals(46, hands[2].chips);
    }

    static PokerAgent[] dealt(PokerAgent... hands) {
        // Each hand's kind is set to its seat index.
        for (int i = 0; i < 4; i++) hands[i].kind = i;
        return hands;
    }

    @Test
    public void findBestHandBreaksTiesByHighCardThenKickerThenSeat() {
        synchronized (canvas) {
            canvas.hands = dealt(hand(S | 9, H | 9, C | 12, D | 13, S | 14),
                    hand(C | 10, D | 10, S | 8, H | 11, C | 13),
                    hand(S | 8, H | 10, C | 12, D | 13, S | 14),
                    hand(D | 10, H | 10, D | 8, S | 11, H | 12));
            // Hands 1 and 3 both hold a pair of 10s; hand 1 wins on the kicker, 13 against 12.
            assertEquals(1, canvas.findBestHand());
            canvas.hands[3].cards[4] = (short) (H | 14);
            // With an ace, hand 3 wins; with both kickers at 13 the lower seat, 1, wins; with both
            // folded, hand 0's pair of 9s beats hand 2's high card.
            assertEquals(3, canvas.findBestHand());
            canvas.hands[3].cards[4] = (short) (H | 13);
            assertEquals(1, canvas.findBestHand());
            canvas.hands[1].fold();
            canvas.hands[3].fold();
            assertEquals(0, canvas.findBestHand());
            canvas.hands = null;
        }
    }

    @Test
    public void allButOneFoldedNeedsExactlyThreeFolds() {
        synchronized (canvas) {
            canvas.hands = table(0, 0, 0, 0);
            canvas.winner = -1;
            canvas.hands[0].fold();
            canvas.hands[1].fold();
            // Two folds are not enough. With three folded, the one left, seat 2, becomes the
            // winner; with all four folded the check fails again.
            assertFalse(canvas.allButOneFolded());
            canvas.hands[3].fold();
            assertTrue(canvas.allButOneFolded());
            assertEquals(2, canvas.winner);
            canvas.hands[2].fold();
            assertFalse(canvas.allButOneFolded());
            canvas.hands = null;
        }
    }

    @Test
    public void insertRankPlacesTheScoreBeforeEqualOrLowerOnes() {
        synchronized (canvas) {
            canvas.hands = table(0, 0, 0, 0);
            canvas.hands[3].level = 2;
            canvas.rankFaces = new int[] {0, 1, 4};
            canvas.rankScores = new int[] {150, 100, 50};
            canvas.playerBusted = false;
            canvas.hands[3].chips = 100;
            // With chips of 100 against 150, 100, 50, the player goes before the equal 100 at
            // index 1, the 50 drops off, and level 2 goes into rankFaces.
            assertTrue(canvas.insertRank());
            assertArrayEquals(new int[] {150, 100, 100}, canvas.rankScores);
            assertArrayEquals(new int[] {0, 2, 1}, canvas.rankFaces);
            canvas.hands[3].chips = 99;
            // 99 is below the last score, now 100, so it is not placed; a busted player is never
            // placed, even with 200.
            assertFalse(canvas.insertRank());
            canvas.hands[3].chips = 200;
            canvas.playerBusted = true;
            assertFalse(canvas.insertRank());
            assertArrayEquals(new int[] {150, 100, 100}, canvas.rankScores);
            canvas.hands = null;
        }
    }

    @Test
    public void saveBytesAreReadBackUnsigned() {
        synchronized (canvas) {
            // With no saveData, saveProgress writes the defaults, which loadSaveData reads back as
            // 150, 100, 50.
            canvas.saveData = null;
            canvas.saveProgress();
            canvas.rankScores = new int[] {0, 0, 0};
            canvas.loadSaveData();
            assertArrayEquals(new int[] {150, 100, 50}, canvas.rankScores);
            canvas.rankFaces = new int[] {5, 3, 0};
            canvas.rankScores = new int[] {255, 128, 300};
            canvas.soundSetting = 1;
            canvas.vibraSetting = 0;
            canvas.saveProgress();
            canvas.soundSetting = 0;
            canvas.vibraSetting = 1;
            canvas.loadSaveData();
            // Each score takes one byte and comes back unsigned: 255 and 128 return as they were,
            // and 300 wraps to 300 - 256 = 44.
            assertArrayEquals(new int[] {255, 128, 44}, canvas.rankScores);
            assertArrayEquals(new int[] {5, 3, 0}, canvas.rankFaces);
            assertEquals(1, canvas.soundSetting);
            assertEquals(0, canvas.vibraSetting);
            assertEquals(20, canvas.readRecord("save_data").length);
        }
    }
}
