/*
 * Exercises stage-one play: loading, walking and jumping, the hero's attacks and the player states
 * they set, charged waves, enemy behaviour, dropped items and the loss of lives. Enemies are
 * spawned with '<' script lines, found again with Phone.actor by kind, and fought through approach
 * and defeat. Some tests overwrite fields such as random, hp, chaseRange or invulnTimer, so that
 * results depend neither on chance nor on how a fight happens to go. Each test after a starts from
 * its own new game.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue: game data and play; stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {
	@Test
	public void a_newGameLoadsStageOne() throws Exception {
		waitState(101, 5000);
		press(FIRE);
		// The wait catches loading state 13 once more than five items are counted, so
		// loadingFrames is checked before play begins.
		waitFor(() -> state() == 13 && num(game, "loadTotal") > 5, 5000);
		assertNotNull(get(game, "loadingFrames"));
		playing();
		assertEquals("第一关", get(game, "stageTitle"));
		assertTrue(num("GameMain", "frameTick") < 40);
		assertEquals(1, num(get("GameMain", "session"), "stage"));
		assertNotNull(get(game, "hudBar"));
		assertEquals(4, ((Object[]) get(game, "iconFrames")).length);
		assertEquals(100, num(player(), "hp"));
		assertEquals(3, num(player(), "lives"));
		assertEquals(1, num("GameMain", "heartCount"));
		// actorCount includes slot 0, which Phone.actor never scans, so five other actors are
		// placed at the start.
		assertEquals(5, num("GameMain", "actorCount") - 1);
	}

	@Test
	public void b_walkScrollsAndJumpLands() throws Exception {
		newGame();
		Object hero = player();
		int ground = num(hero, "posY");
		int x = num(hero, "posX");
		hold(RIGHT, 1000);
		// A second of RIGHT moves the hero over 50 and scrolls the map, which makes mapOffsetX
		// negative.
		assertTrue(num(hero, "posX") > x + 50);
		assertTrue(num(game, "mapOffsetX") < 0);
		int right = num(hero, "posX");
		hold(LEFT, 500);
		assertTrue(num(hero, "posX") < right - 20);
		// UP jumps: 400 ms later the hero is over 20 above the ground line, and once state 0
		// returns posY is back exactly on it.
		press(UP);
		Thread.sleep(400);
		assertTrue(num(hero, "posY") < ground - 20);
		waitFor(() -> num(hero, "state") == 0, 3000);
		assertEquals(ground, num(hero, "posY"));
	}

	@Test
	public void c_comboAndAirAttack() throws Exception {
		newGame();
		// The third field of a '<' line is a column of 16 pixel cells; state 3 is awaited before
		// attacking.
		script("<4,l,5,4");
		Object boar = actor(4);
		waitFor(() -> num(boar, "state") == 3, 3000);
		int hp = num(boar, "hp");
		boolean combo = false;
		// Three FIRE taps, each waiting for state 0, must give attackKind 0, 1 and 2 in turn, and
		// comboHits above zero in any sampled frame counts as a combo.
		for (int attack = 0; attack < 3; attack++) {
			waitFor(() -> num(player(), "state") == 0, 2000);
			press(FIRE);
			assertEquals(4, num(player(), "state"));
			assertEquals(attack, num(player(), "attackKind"));
			for (int frame = 0; frame < 5; frame++) {
				Thread.sleep(100);
				combo |= num("GameMain", "comboHits") > 0;
			}
		}
		assertTrue(num(boar, "hp") < hp);
		assertTrue(combo);
		// FIRE 200 ms into a jump gives state 2 with attacking set.
		press(UP);
		Thread.sleep(200);
		press(FIRE);
		assertEquals(2, num(player(), "state"));
		assertTrue((Boolean) get(player(), "attacking"));
	}

	@Test
	public void d_spinThenCooldown() throws Exception {
		newGame();
		press(DOWN);
		assertEquals(6, num(player(), "state"));
		waitFor(() -> num(player(), "state") == 0, 2000);
		// A second DOWN straight after the spin does nothing; after a two second wait DOWN spins
		// again.
		press(DOWN);
		assertEquals(0, num(player(), "state"));
		Thread.sleep(2000);
		press(DOWN);
		assertEquals(6, num(player(), "state"));
	}

	@Test
	public void e_doubleTapDashes() throws Exception {
		newGame();
		int x = num(player(), "posX");
		// A tap then a held RIGHT gives the dash state 7, which covers at least 40 in 300 ms.
		press(RIGHT);
		down(RIGHT);
		assertEquals(7, num(player(), "state"));
		Thread.sleep(300);
		up(RIGHT);
		assertTrue(num(player(), "posX") >= x + 40);
		waitFor(() -> num(player(), "state") == 0, 1000);
	}

	@Test
	public void f_chargeFiresLevelOneWave() throws Exception {
		newGame();
		script("<1,l,7,4");
		Object bandit = actor(1);
		down(STAR);
		assertEquals(8, num(player(), "state"));
		Thread.sleep(1000);
		// One second of STAR stores 12; release fires level 1 and sets maxCharge to 0, so the next
		// STAR stays in state 0.
		assertEquals(12, num("GameMain", "charge"));
		up(STAR);
		assertEquals(1, num("GameMain", "attackLevel"));
		assertEquals(0, num("GameMain", "maxCharge"));
		waitFor(() -> num(bandit, "hp") < 12, 1000);
		waitFor(() -> num(player(), "state") == 0, 2000);
		down(STAR);
		assertEquals(0, num(player(), "state"));
		up(STAR);
		// melee hits grow the cap back, 2 a hit, up to 12 for the one heart
		set(bandit, "hp", 1000);
		set(bandit, "chaseRange", 0);
		// The loop stops once more than 30 hp is lost, enough hits for the cap to climb from 0 and
		// stop at 12.
		for (int tap = 0; tap < 40 && num(bandit, "hp") > 970; tap++) {
			approach(bandit);
			waitFor(() -> num(player(), "state") == 0, 2000);
			press(FIRE);
			Thread.sleep(500);
		}
		assertEquals(12, num("GameMain", "maxCharge"));
	}

	@Test
	public void g_enemiesChaseAttackAndDie() throws Exception {
		newGame();
		// Each kind spawns four columns ahead of the hero; kind 5 is not approached, yet must
		// still hurt him.
		for (int kind : new int[] { 1, 3, 4, 5 }) {
			set(player(), "hp", 100);
			script("<" + kind + ",l," + (num(player(), "posX") / 16 + 4) + ",4");
			Object enemy = actor(kind);
			waitFor(() -> num(enemy, "state") == 3, 3000);
			int x = num(enemy, "posX");
			waitFor(() -> num(enemy, "posX") != x, 3000);
			if (kind != 5) {
				approach(enemy);
			}
			waitFor(() -> num(player(), "hp") < 100, 6000);
			// defeat is true only if some hit pushed the enemy at least 3 pixels the way the hero
			// faced.
			assertTrue("kind " + kind, defeat(enemy));
		}
	}

	@Test
	public void h_enemiesTurnAtLedges() throws Exception {
		newGame();
		// The bandit starts at column 22, x 352; within four seconds it must turn to face right
		// while chasing, stay at x 336 or more and above y 80, and still be listed.
		script("018,1", "<1,l,22,4");
		Object bandit = actor(1);
		boolean turned = false;
		for (int frame = 0; frame < 40; frame++) {
			Thread.sleep(100);
			turned |= num(bandit, "state") == 3 && num(bandit, "facing") == 4;
		}
		assertTrue(turned);
		assertTrue(num(bandit, "posX") >= 336);
		assertTrue(num(bandit, "posY") < 80);
		assertNotEquals(-1, call("GameMain", "findActorIndex", num(bandit, "id")));
	}

	@Test
	public void i_defeatedEnemyDropsItems() throws Exception {
		newGame();
		// The random returns 0, then 6, repeating; with these draws the drop is kind 3, and
		// picking it up takes lives from 3 to 4.
		int[] draws = { 0, 6 };
		set("GameMain", "random", new Random() {
			int next;

			public int nextInt() {
				return draws[next++ % draws.length];
			}
		});
		script("<1,l,6,4");
		defeat(actor(1));
		assertEquals(3, num("GameMain", "burstKind"));
		pickUp();
		assertEquals(4, num(player(), "lives"));
		set(player(), "hp", 50);
		// the hero's blink after a hit, made to outlast the fight, so that only the item changes hp
		set("GameMain", "invulnTimer", 600);
		set("GameMain", "canDamage", false);
		set("GameMain", "random", new Random() {
			public int nextInt() {
				return 0;
			}
		});
		script("<3,l,6,4");
		defeat(actor(3));
		set("GameMain", "invulnTimer", 0);
		assertEquals(2, num("GameMain", "burstKind"));
		pickUp();
		// With every draw 0 the drop is kind 2, and picking it up raises hp by 20, from 50 to 70.
		assertEquals(70, num(player(), "hp"));
	}

	@Test
	public void j_pitAndHpCostLivesThenGameOver() throws Exception {
		newGame();
		// The pit costs a life and respawns the hero left of x 100 at full hp; hits at 1 hp cost
		// the next, again restoring 100; the last pit gives game over, state 102.
		loseLife(false, () -> num(player(), "lives") == 2);
		assertTrue(num(player(), "posX") < 100);
		assertEquals(100, num(player(), "hp"));
		loseLife(true, () -> num(player(), "lives") == 1);
		assertEquals(100, num(player(), "hp"));
		playing();
		loseLife(false, () -> state() == 102);
	}
}
