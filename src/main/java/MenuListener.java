/**
 * Receives the choice made in a PagedListBox.
 */
public interface MenuListener {
	void onMenuSelect(Object source, int command, int index);
}
