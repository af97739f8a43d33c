/*
 * Walks the main menu by key presses: the title gives way to the menu, the selection wraps, help
 * and about open and close, and exit ends the MIDlet. The methods run in name order on one booted
 * game, so each starts from the page and selection the previous one left, and e, which ends the
 * MIDlet, has to run last.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue: build, start and main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
	@Test
	public void a_titleThenMainMenu() throws Exception {
		assertEquals(100, state());
		assertNotNull(get(game, "titleImage"));
		long started = System.currentTimeMillis();
		// The title must stay up for over a second before the menu state 101 comes.
		waitState(101, 5000);
		assertTrue(System.currentTimeMillis() - started > 1000);
		assertNotNull(get(game, "menuBackground"));
		assertEquals(0, call(get(game, "mainMenu"), "getSelectedIndex"));
		// the screen frame is optional: with none loaded, the screen is still painted
		Object frame = get(game, "frameBorderImage");
		set(game, "frameBorderImage", null);
		// A 176 by 208 image gives paint a Graphics to draw on, and any exception paint throws
		// without the frame fails the test.
		call(game, "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
		set(game, "frameBorderImage", frame);
	}

	@Test
	public void b_navigationWraps() throws Exception {
		Object menu = get(game, "mainMenu");
		// With five items, 0 to 4, one UP from 0 wraps to 4, and later three UPs from 2 wrap to 4
		// as well.
		press(UP);
		assertEquals(4, call(menu, "getSelectedIndex"));
		press(DOWN);
		assertEquals(0, call(menu, "getSelectedIndex"));
		press(DOWN);
		press(DOWN);
		assertEquals(2, call(menu, "getSelectedIndex"));
		press(UP);
		press(UP);
		press(UP);
		assertEquals(4, call(menu, "getSelectedIndex"));
		press(DOWN);
		assertEquals(0, call(menu, "getSelectedIndex"));
	}

	@Test
	public void c_helpScrollsAndReturns() throws Exception {
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(106, state());
		press(DOWN);
		press(DOWN);
		// Each DOWN lowers scrollY by 16, so two give -32 and one UP brings it back to -16.
		assertEquals(-32, num(game, "scrollY"));
		press(UP);
		assertEquals(-16, num(game, "scrollY"));
		press(LEFT_SOFT);
		assertEquals(101, state());
		assertEquals(0, num(game, "scrollY"));
	}

	@Test
	public void d_aboutReturns() throws Exception {
		// Five UPs go once round all five items, so the three DOWNs reach 3 only if the menu came
		// back from help with 0 selected.
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, call(get(game, "mainMenu"), "getSelectedIndex"));
		press(FIRE);
		assertEquals(107, state());
		press(LEFT_SOFT);
		assertEquals(101, state());
	}

	@Test
	public void e_exitEndsTheMidlet() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		press(UP);
		// Likewise a single UP reaches 4 only from 0, which is where returning from the about page
		// leaves the selection.
		assertEquals(4, call(get(game, "mainMenu"), "getSelectedIndex"));
		press(FIRE);
		assertEquals(-1, state());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertNull(get("MainMidlet", "instance"));
	}
}
