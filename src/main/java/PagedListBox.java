/*
 * Draws and navigates a grid menu of strings laid out in columns, showing visibleRows rows at a
 * time from topRow. The constructor computes the row count, wraps an optional hint into lines and
 * makes this box the static current one. paint draws a framed panel and the visible cells, with
 * the selected item in red. handleKey reports fire presses to the static listener with the
 * selected index, and moves the selection by whole rows on up and down, scrolling topRow to keep
 * it near the middle of the view.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedListBox {

	public int cellWidth;
	public int rowHeight;
	public int columns;
	public String[] items;
	public int itemCount;
	public int visibleRows;
	public int originX;
	public int originY;
	public boolean enabled;
	public boolean highlighted;
	public boolean ready;
	int selected;
	int topRow;
	int rowCount;
	static PagedListBox current;
	boolean stopAtEnds;
	public byte align;
	public String[] hintLines;
	int normalColor;
	int textShift;
	public int step;
	int gap;
	boolean autoCenter;
	boolean shown;

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
	public static MenuListener listener;

	public PagedListBox(String hint, String[] items, int x, int y, int rows,
			int columns, int cellWidth) {
		this.selected = -1;
		this.enabled = true;
		this.ready = true;
		this.hintLines = null;
		this.normalColor = 0;
		this.gap = 2;
		this.autoCenter = true;
		this.step = 1;
		this.items = items;
		setLayout(this.items == null ? 0 : this.items.length, x, y, rows,
				columns);
		// setLayout has just set cellWidth to 35, so this assignment must follow it; the hint
		// below is wrapped to the final width less 16.
		this.cellWidth = cellWidth;
		if (hint != null) {
			this.hintLines = GameMain.wrapText(hint, getWidth() - 16);
		}

		reset();
		activate();
	}

	public void centerX() {
		// A box wider than the screen gets a negative originX.
		this.originX = (GameMain.screenWidth2 - getWidth()) / 2;
	}

	public void centerY() {
		this.originY = (GameMain.screenHeight2 - getHeight()) / 2;
	}

	public int getWidth() {
		// Eight extra pixels frame the cells; for example 3 columns of 35 give 113.
		return this.cellWidth * this.columns + 8;
	}

	public int getHeight() {
		// Each hint line takes 14 pixels, plus 16 of padding; for example 4 rows of 19 with two
		// hint lines give 76 + 28 + 16 = 120.
		return this.rowHeight * this.visibleRows
				+ (this.hintLines == null ? 0 : 14 * this.hintLines.length)
				+ 16;
	}

	private void setLayout(int itemCount, int x, int y, int rows, int columns) {
		this.originX = x;
		this.originY = y;
		this.visibleRows = rows;
		this.columns = columns;
		this.cellWidth = 35;
		this.rowHeight = 19;
		this.itemCount = itemCount;
		// Ceiling division: 7 items in 3 columns give 2 rows, then 3.
		this.rowCount = this.itemCount / this.columns;
		if (this.rowCount * this.columns < this.itemCount) {
			this.rowCount += 1;
		}
	}

	public void reset() {
		this.topRow = 0;
		this.selected = 0;
	}

	protected final void notifyPressed(int commandId, int itemIndex) {
		if (listener != null) {
			listener.onMenuSelect(this, commandId, itemIndex);
		}
	}

	public void activate() {
		// Only one box is current at a time; activating another replaces this static reference.
		PagedListBox.current = this;
		setShown(true);
	}

	public void setShown(boolean f) {
		// While autoCenter is set, every show or hide recenters, so the x passed to the
		// constructor is overwritten.
		if (this.autoCenter) {
			centerX();
		}
		this.shown = f;
	}

	public void paint(Graphics g) {
		if (!this.shown)
			return;
		// Each hint line pushes the items down by 14 pixels, plus 2.
		int y2 = this.hintLines == null ? 0
				: this.hintLines.length * 14 + 2;

		g.setColor(255, 255, 255);
		// The panel is a fixed 85 by 88 rectangle at (20, 15), independent of originX, originY,
		// getWidth and getHeight; its outline is drawn in blue (255).
		g.fillRect(30 + -10, 15, 85, 88);
		g.setColor(255);
		g.drawLine(30 + -10, 15, 30 + 85 + -10, 15);
		g.drawLine(30 + -10, 15, 30 + -10, 88 + 15);
		g.drawLine(30 + -10, 15 + 88, 30 + 85 + -10, 15 + 88);
		g.drawLine(30 + 85 + -10, 15, 30 + 85 + -10, 15 + 88);

		// Visits every cell of the visible window. offset is the row-major item index, and cells
		// past the end of items draw nothing.
		for (int i = this.topRow; i < this.topRow + this.visibleRows; i++)
			for (int j = 0; j < this.columns; j++) {
				int x2 = this.originX + this.cellWidth * j;
				int y = this.originY + this.rowHeight * (i - this.topRow) + y2;
				int offset = i * this.columns + j;

				int xOffset = 0;
				if (this.items != null) {
					if (this.highlighted) {
						g.setColor(0);
					} else {
						g.setColor(10059776);
					}
					// Centered alignment measures across the whole row, not the cell, less 5
					// pixels; for example a 40-pixel string in 3 columns of 35 gives (105 - 40) /
					// 2 - 5 = 27.
					if (this.align == 1 && offset < this.items.length) {
						xOffset = (this.cellWidth * this.columns - GameMain
								.measureText(this.items[offset],
										GameMain.smallFont))
								/ 2 - 5;
					}

					// The selected cell is red and the others use normalColor; a disabled box
					// paints all text white, overriding both.
					if (this.selected == offset) {
						g.setColor(16711680);
					} else {
						g.setColor(this.normalColor);
					}

					if (!this.enabled) {
						g.setColor(16777215);
					}

					if (this.align == 1 && offset < this.items.length) {
						xOffset = (this.cellWidth * this.columns - GameMain
								.measureText(this.items[offset],
										GameMain.smallFont))
								/ 2 - 5;
					}

					if (offset < this.items.length) {
						// x adds a net 7 pixels (9 + 8 - 10) of inset; y moves up by textShift and
						// down by 5.
						g.drawString(this.items[offset], x2 + 9
								+ xOffset + 8 + -10, y - this.textShift + 5, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		// Resets the clip to the full screen for later drawing.
		g.setClip(0, 0, GameMain.screenWidth2, GameMain.screenHeight2);
	}

	public int getSelectedIndex() {
		// Gives -1 for an empty list or a selection past the last item, as after reset on an empty
		// list.
		if ((this.itemCount > 0) && (this.selected < this.itemCount))
			return this.selected;
		return -1;
	}

	public void handleKey(int key) {
		if (!this.enabled) {
			return;
		}
		// Fire sends command 0 with the selection to the listener; the switch below still runs for
		// the same key.
		if (GameMain.isFireKey(key)) {
			if ((getSelectedIndex() >= 0) && (getSelectedIndex() < this.itemCount)) {
				notifyPressed(0, getSelectedIndex());
			}
		}

		switch (key) {
		case BaseCanvas.KEY_NUM2:
		case 1:
			// A list with a single row ignores vertical keys.
			if (this.rowCount <= 1) {
				break;
			}	
			// Scrolls up one row when the selection is in the upper half of the view; for example,
			// visibleRows 4, topRow 2 and selection in row 4 give 4 - 2 = 2 <= 2, so topRow
			// becomes 1.
			if ((this.topRow > 0) && (this.selected / this.columns - this.topRow <= this.visibleRows / 2))
					this.topRow -= 1;
			// Moves a whole row; at the top edge, stopAtEnds stops the move, otherwise it wraps.
			if (this.selected >= this.columns) {
					this.selected -= this.columns;
				} else {
					if (this.stopAtEnds)
						break;
					// Wrapping jumps to the first cell of the last row and scrolls so that row is
					// visible, or to the top when everything fits.
					this.selected = (this.rowCount - 1) * this.columns;
					if (this.visibleRows > this.rowCount)
						this.topRow = 0;
					else {
						this.topRow = (this.rowCount - this.visibleRows);
					}
				}
			break;
		case BaseCanvas.KEY_NUM8:
		case 2:
			if (this.rowCount <= 1) {
				break;
			}
			// Scrolls down one row when rows remain below the window and the selection is in the
			// lower half; for example, rowCount 10, topRow 0, visibleRows 4 and selection row 2
			// give topRow 1.
			if ((this.rowCount - this.topRow > this.visibleRows) && (this.selected / this.columns - this.topRow >= this.visibleRows / 2))
					this.topRow += 1;
			if (this.selected < (this.rowCount - 1) * this.columns) {
					this.selected += this.columns;
				} else {
					if (this.stopAtEnds)
						break;
					// Moving down from the last row wraps to item 0 and the top unless stopAtEnds
					// is set.
					this.selected = 0;
					this.topRow = 0;
				}
			break;
		}
	}
}
