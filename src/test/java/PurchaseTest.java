/*
 * Drives the purchase menus with the static paid flag of the connection class in BILLING, reset to
 * false before every test, and reads back what it recorded as sent. Lives are bought during play,
 * a game over offers two paid choices, and first entry to stage 3 asks for payment; each case is
 * tried unpaid and paid. Payments that revive or open a stage make the host hide and show the
 * canvas, so those paths wait in hostResumed.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue: purchases by text message, through the billing stand-in, which answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends Phone {
	static final String BILLING = "org.microemu.cldc.sms.Connection";

	@Before
	public void unpaid() throws Exception {
		set(BILLING, "paid", false);
		set(BILLING, "sentText", null);
	}

	@Test
	public void a_buyLives() throws Exception {
		newGame();
		// POUND opens menu 15, FIRE goes on to 109 and FIRE again confirms; unpaid, lives stay 3
		// and no text is recorded.
		press(POUND);
		assertEquals(15, state());
		press(FIRE);
		assertEquals(109, state());
		press(FIRE);
		assertEquals(11, state());
		assertEquals(3, num(player(), "lives"));
		assertNull(get(BILLING, "sentText"));
		set(BILLING, "paid", true);
		// Paid, the same three keys add 3 lives, taking them to 6, and record the text sent.
		press(POUND);
		press(FIRE);
		press(FIRE);
		assertEquals(11, state());
		assertEquals(6, num(player(), "lives"));
		assertEquals("sms://123456", get(BILLING, "sentAddress"));
		assertTrue(((String) get(BILLING, "sentText")).contains("短信买命"));
		// LEFT_SOFT at 109 backs out without buying, so lives stay at 6.
		press(POUND);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(11, state());
		assertEquals(6, num(player(), "lives"));
	}

	/**
	 * A new game, down to its last life, into the pit or, with hits, to a thrower's hits (the
	 * thrower then leaves): the game-over screen, then its menu.
	 */
	static void gameOverMenu(boolean hits) throws Exception {
		newGame();
		set(player(), "lives", 1);
		// With one life left, the pit or the hits lead straight to game over, 102; two FIREs then
		// reach its menu, 110.
		loseLife(hits, () -> state() == 102);
		if (hits) {
			call("GameMain", "removeActor", num(actor(5), "id"));
		}
		press(FIRE);
		assertEquals(15, state());
		press(FIRE);
		assertEquals(110, state());
	}

	@Test
	public void b_gameOverRankingAndRevive() throws Exception {
		gameOverMenu(false);
		set(BILLING, "paid", true);
		// smsCount is read before FIRE, so the ranking text can be checked to end with it followed
		// by ABIRD.
		int removed = num(get("GameMain", "session"), "smsCount");
		press(FIRE);
		waitState(101, 5000);
		assertTrue(((String) get(BILLING, "sentText")).endsWith(" " + removed + "ABIRD"));
		set(BILLING, "paid", false);
		gameOverMenu(true);
		// The second item, unpaid, returns to the main menu without reviving.
		press(DOWN);
		press(FIRE);
		waitState(101, 5000);
		for (boolean hits : new boolean[] { false, true }) {
			gameOverMenu(hits);
			int diedAt = num(player(), "posX");
			press(DOWN);
			set(BILLING, "paid", true);
			press(FIRE);
			hostResumed();
			assertTrue(((String) get(BILLING, "sentText")).contains("复活"));
			assertEquals(100, num(player(), "hp"));
			// Paid, the hero revives where he died with 100 hp, and three seconds later has 3
			// lives.
			assertEquals(diedAt, num(player(), "posX"));
			Thread.sleep(3000);
			assertEquals(3, num(player(), "lives"));
		}
	}

	/** The stored stage back to 2, so that stage 3 is entered for the first time again. */
	static void forgetStageThree() throws Exception {
		// openRecordStore with false needs the STAGE store to exist, which the first stage(3) in
		// c_paidStage already relies on.
		RecordStore store = RecordStore.openRecordStore("STAGE", false);
		store.setRecord(1, new byte[] { 2 }, 0, 1);
		store.closeRecordStore();
	}

	@Test
	public void c_paidStage() throws Exception {
		stage(3);
		// Unpaid, FIRE on the stage menu returns to the main menu, and so does LEFT_SOFT below;
		// only the third try, paid, stays on stage 3.
		assertEquals(5, num(game, "menuKind"));
		press(FIRE);
		waitState(101, 5000);
		forgetStageThree();
		stage(3);
		press(LEFT_SOFT);
		waitState(101, 5000);
		forgetStageThree();
		stage(3);
		set(BILLING, "paid", true);
		press(FIRE);
		hostResumed();
		assertEquals(3, num(get("GameMain", "session"), "stage"));
		assertTrue(((String) get(BILLING, "sentText")).contains("第3关"));
	}
}
