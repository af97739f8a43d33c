/*
 * Covers stages 2 and 3, their enemies, the boss that blocks scrolling, the final boss and ending,
 * and the script commands one by one. Stages are reached with Phone.stage, which runs the trigger
 * scripts, or in a by walking onto the trigger cell. Enemy tests remove the starting actors, spawn
 * one kind at a time with '<' lines and overwrite hp, chaseRange or maxCharge so that each fight
 * ends in a known way. Test d needs the paid flag set before stage 3 is entered, and e checks each
 * script command by the variables or fields it changes.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue: stages 2 and 3, bosses and the ending; the script commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest extends Phone {
	@Test
	public void a_triggerCellLoadsStageTwo() throws Exception {
		newGame();
		// Holding RIGHT after this line reaches the cell that loads stage two, seen first as
		// loading state 13.
		script("057,1");
		waitFor(() -> num(player(), "state") == 0, 3000);
		down(RIGHT);
		waitFor(() -> state() == 13, 3000);
		up(RIGHT);
		playing();
		assertEquals("第二关", get(game, "stageTitle"));
		assertEquals(2, num(get("GameMain", "session"), "stage"));
		// Stage two is 48 columns wide, has one overlay and starts with three actors besides slot
		// 0.
		assertEquals(48, num("GameMain", "mapCols"));
		assertEquals(1, num(game, "overlayCount"));
		assertEquals(3, num("GameMain", "actorCount") - 1);
	}

	@Test
	public void b_stageTwoEnemiesAndHeartsForStrongerWaves() throws Exception {
		stage(2);
		// '@' removes an actor by id, so only the spawned enemy is left to fight.
		script("@1", "@2", "@3");
		for (int kind : new int[] { 6, 8, 7 }) {
			set(player(), "hp", 100);
			script("<" + kind + ",l," + (num(player(), "posX") / 16 + 4) + ",3");
			Object enemy = actor(kind);
			waitFor(() -> num(enemy, "state") == 3, 3000);
			set(enemy, "hp", 1000);
			// hp 1000 keeps the enemy alive until it has hurt the hero; kinds 6 and 8 must throw,
			// kind 7 must not.
			boolean thrown = false;
			for (int frame = 0; frame < 60 && num(player(), "hp") == 100; frame++) {
				if (kind != 6) {
					approach(enemy);
				}
				if (kind == 7) {
					// the general, taller than the hero, takes him on when he does not just stand
					down(STAR);
					Thread.sleep(1500);
					up(STAR);
				}
				Thread.sleep(100);
				thrown |= (Boolean) get(enemy, "projectileActive");
			}
			assertTrue("kind " + kind, num(player(), "hp") < 100);
			assertEquals(kind != 7, thrown);
			set(enemy, "hp", 5);
			// hp 5 lets defeat end the fight quickly; kinds 8 and 7 then drop kind 0, which adds
			// one heart.
			int hearts = num("GameMain", "heartCount");
			defeat(enemy);
			if (kind != 6) {
				assertEquals(0, num("GameMain", "burstKind"));
				pickUp();
				assertEquals(hearts + 1, num("GameMain", "heartCount"));
			}
		}
		// with three hearts the cap may grow to 36
		set("GameMain", "maxCharge", 34);
		script("<1,l," + (num(player(), "posX") / 16 + 2) + ",4");
		Object bandit = actor(1);
		set(bandit, "hp", 1000);
		set(bandit, "chaseRange", 0);
		// The cap starts at 34, and melee hits raise it until it reaches 36 and stays there.
		for (int tap = 0; tap < 20 && num("GameMain", "maxCharge") < 36; tap++) {
			approach(bandit);
			waitFor(() -> num(player(), "state") == 0, 3000);
			press(FIRE);
			Thread.sleep(500);
		}
		assertEquals(36, num("GameMain", "maxCharge"));
		waitFor(() -> num(player(), "state") == 0, 3000);
		// At cap 36 two seconds of STAR fire level 3, during which the hero is in state 13 and
		// hidden, visible again once back at 0.
		down(STAR);
		Thread.sleep(2000);
		up(STAR);
		assertEquals(3, num("GameMain", "attackLevel"));
		waitFor(() -> num(player(), "state") == 13, 1000);
		Thread.sleep(300);
		assertFalse((Boolean) get(player(), "visible"));
		waitFor(() -> num(player(), "state") == 0, 3000);
		assertTrue((Boolean) get(player(), "visible"));
		set("GameMain", "maxCharge", 24);
		// With the cap at 24, 1.5 seconds of STAR fire level 2 and the cap drops to 0.
		down(STAR);
		Thread.sleep(1500);
		up(STAR);
		assertEquals(2, num("GameMain", "attackLevel"));
		assertEquals(0, num("GameMain", "maxCharge"));
	}

	@Test
	public void c_livingBossOnTheLeftBlocksScrolling() throws Exception {
		stage(2);
		script("@1", "@2", "@3");
		hold(RIGHT, 1000);
		// With the boss two columns behind him, holding RIGHT moves the hero on screen but not the
		// map; once its hp is 0, scrolling resumes.
		script("<7,l," + (num(player(), "posX") / 16 - 2) + ",3");
		Object boss = actor(7);
		waitFor(() -> num(boss, "state") == 3, 3000);
		int offset = num(game, "mapOffsetX");
		int screenX = num(player(), "screenX");
		hold(RIGHT, 400);
		assertEquals(offset, num(game, "mapOffsetX"));
		assertTrue(num(player(), "screenX") > screenX);
		set(boss, "hp", 0);
		hold(RIGHT, 400);
		assertTrue(num(game, "mapOffsetX") < offset);
	}

	@Test
	public void d_stageThreePaidThenFinalBossEndsTheGame() throws Exception {
		set("org.microemu.cldc.sms.Connection", "paid", true);
		// Paid already, FIRE on the stage menu (state 15, menuKind 5) buys the stage, and
		// hostResumed closes the pause menu the host opens.
		stage(3);
		assertEquals(15, state());
		assertEquals(5, num(game, "menuKind"));
		press(FIRE);
		hostResumed();
		assertEquals("第三关", get(game, "stageTitle"));
		Object boss = actor(9);
		waitFor(() -> (Boolean) get(boss, "projectileActive"), 5000);
		waitFor(() -> num(player(), "hp") < 100, 5000);
		// Up to ten spins next to the boss, each followed by at most 3.3 seconds; the loop stops
		// once play leaves state 11.
		for (int spin = 0; spin < 10 && state() == 11; spin++) {
			approach(boss);
			press(DOWN);
			for (int frame = 0; frame < 33 && state() == 11; frame++) {
				Thread.sleep(100);
			}
		}
		// The ending, 103, ignores FIRE at first; after 2.1 seconds FIRE leads back to the main
		// menu.
		assertEquals(103, state());
		press(FIRE);
		assertEquals(103, state());
		Thread.sleep(2100);
		press(FIRE);
		waitState(101, 5000);
	}

	static int variable(String name) throws Exception {
		return (Integer) call(game, "getVariableValue", name);
	}

	@Test
	public void e_scriptCommands() throws Exception {
		newGame();
		assertEquals("8stage=1\r\nM/s1.pak\r\n6/1.s\r\n", call(get(game, "commonPak"), "getText", "/start.s"));
		// '7' declares a variable; the second '7hp' leaves hp at 10, so only the first declaration
		// sets it.
		script("7hp,10", "7x,0", "7y,0", "7hp,99");
		assertEquals(10, variable("hp"));
		// The arithmetic chains on hp: 10+5=15, 15-3=12, 12*2=24, 24/5=4 by integer division, then
		// 4%3=1.
		script("8hp=hp+5", "8x=hp");
		assertEquals(15, variable("x"));
		script("8hp=hp-3", "8x=hp");
		assertEquals(12, variable("x"));
		script("8hp=hp*2", "8x=hp");
		assertEquals(24, variable("x"));
		script("8hp=hp/5", "8x=hp");
		assertEquals(4, variable("x"));
		script("8hp=hp%3", "8x=hp", "8y=7");
		assertEquals(1, variable("x"));
		assertEquals(7, variable("y"));
		// hp is 1, so '9hp=1,yes' jumps over 8x=50 and x stays 1, while '9hp>1,no' does not jump,
		// so y becomes 60.
		script("9hp=1,yes", "8x=50", "yes:", "9hp>1,no", "8y=60", "no:");
		assertEquals(1, variable("x"));
		assertEquals(60, variable("y"));
		// Afterwards x is still 1 and y is 80: 8x=70, 8y=90 and 8y=100 are not run.
		script("9hp!1", "8x=70", "a", "8y=80", ":end", "8y=90", "end:", ";", "8y=100");
		assertEquals(1, variable("x"));
		assertEquals(80, variable("y"));
		int actors = num("GameMain", "actorCount");
		// Column 5 gives the bandit x 80; after '>u' facingCode is 3, and the 'W' line adds the
		// second overlay.
		script("<1,l,5,2", ">u", "W/bg1.png,5,6");
		Object bandit = ((Object[]) get("GameMain", "actors"))[actors];
		assertEquals(80, num(bandit, "posX"));
		assertEquals(3, num(player(), "facingCode"));
		assertEquals(2, num(game, "overlayCount"));
		int id = num(bandit, "id");
		// The 'C' line with false clears the actor's active flag, and '@' with the same id removes
		// it, bringing actorCount back.
		script("C" + id + ",false");
		assertFalse((Boolean) get(bandit, "active"));
		script("@" + id);
		assertEquals(actors, num("GameMain", "actorCount"));
		// After these four lines the title and background style are set, only slot 0 is left, the
		// hero is at x 80 and play is in state 11.
		script("H测试,1", "3/1.m,/t1.png", "05,1", "I");
		assertEquals("测试", get(game, "stageTitle"));
		assertEquals(1, num(game, "backgroundStyle"));
		assertEquals(1, num("GameMain", "actorCount"));
		assertEquals(80, num(player(), "posX"));
		assertEquals(11, state());
		// 'M' loads a pak and '6' runs a script from it, here starting stage two, and the
		// variables declared above are still listed.
		script("M/s2.pak", "6/2.s");
		playing();
		assertEquals("第二关", get(game, "stageTitle"));
		assertTrue(((Vector<?>) get("GameMain", "variables")).size() >= 4);
		// '2' ends play and returns to the main menu, 101.
		script("2");
		assertEquals(101, state());
	}
}
