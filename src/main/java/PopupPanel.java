/*
 * Draws a framed popup centred on a 176 by 220 screen and maps key presses to the next screen. The
 * `type` field picks one of four layouts inside paintMenu: 0 is a scrolling list with icons, 1 is
 * a message with two choices, 2 is a vertical choice list, and 3 is a list with no close button
 * and no soft-right handling. The factory methods set `state` instead, which sends render and
 * onKey to the alert, stats, table or labeled-list painters and key handlers. A confirming key
 * passes the selection to owner.onAction, and parentScreen is the fallback when that returns null.
 * Some calls must come before the first paint: setMessage for alerts, layoutTable for tables and
 * layoutLabeledList for labeled lists. The static arrowButton and closeButton animations are
 * created once and shared by every panel; update advances them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupPanel extends MenuScreen {
	/**
	 * State 0, set by the protected constructor, falls through to paintMenu and handleNavKey.
	 * These four values pick the other painters in render, and 3 and 4 also pick their own key
	 * handlers in onKey.
	 */
	private static final int STATE_MESSAGE = 1;
	private static final int STATE_STATS = 2;
	private static final int STATE_TABLE = 3;
	private static final int STATE_LIST = 4;
	/**
	 * Receives onAction calls. handleNavKey checks it for null only on the soft-right path and the
	 * type 0 fire path, so a panel of type 1 or 2, and any labeled list, needs a non-null owner
	 * before a fire key is pressed.
	 */
	protected ActionListener owner;
	/**
	 * Returned as the next screen whenever the owner gives back null.
	 */
	protected MenuScreen parentScreen;
	protected int type;
	/**
	 * Top-left corner of the black interior. drawFrame paints the border outside this rectangle,
	 * and originX and originY are clamped at 0 so the interior never starts off screen.
	 */
	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	/**
	 * Width of one frame in the icon strip. The type 0 list and the alert pick frame n by shifting
	 * the strip left by n times this width under a clip of this width, and layoutTable replaces it
	 * with the largest entry in rowWidths.
	 */
	private int columnWidth;
	/**
	 * Frame index for each row in its icon strip, used together with rowWidths by paintTable and
	 * paintLabeledList.
	 */
	private int[] rowFrames;
	private int[] rowWidths;
	private int[] rowIcons;
	protected int iconId;
	private String[] leftLabels;
	private String[] rightLabels;
	/**
	 * Rows the type 0 and type 3 lists can show at once; scrollOffset never passes items.length
	 * minus this value.
	 */
	protected int visibleRows;
	protected String[] items;
	/**
	 * For type 1, 0 selects the left label and 1 the right label; for type 2 it indexes items.
	 * This value is passed to owner.onAction.
	 */
	public int selectedIndex2;
	/**
	 * Index of the first row drawn in the type 0 and type 3 lists.
	 */
	public int scrollOffset;
	/**
	 * When set, image 46 is tiled over the whole screen before the frame is drawn.
	 */
	public boolean tiled;
	/**
	 * A value of 1 centres each wrapped line of the type 0 and type 3 lists horizontally within
	 * the text column.
	 */
	public int align;
	/**
	 * Below 4, picks the frame of the iconId strip shown beside the text. Values 4 to 7 instead
	 * pick a fixed image and a text shift, in both setMessage and paintMessage.
	 */
	private int messageKind;
	/**
	 * Set to the small font height plus 2 by the base constructor; layoutLabeledList replaces it
	 * with the tallest row icon plus 2.
	 */
	private int lineHeight;
	private String[] lines;
	private String[] wrappedLines;
	/**
	 * Number of wrapped message lines drawn beside the icon. Lines at this index and beyond start
	 * at the left margin instead.
	 */
	public int lineCount;
	/**
	 * Static, so every panel shares these two animations, and update on any panel moves their
	 * frames forward.
	 */
	public static Animation arrowButton;
	public static Animation closeButton;
	/**
	 * Static labels set whenever a type 1 panel is built, so the latest such panel decides the
	 * text every type 1 panel shows.
	 */
	public static String leftLabel;
	public static String rightLabel;
	/**
	 * Fetched from the controller the first time any panel is built; handleLabeledKey uses it to
	 * switch scenes directly.
	 */
	public static GameDisplay screenStack;
	private int state;
	/**
	 * Game state read by paintStats, assigned by createStatsScreen.
	 */
	private static GameScreen2 gameData;
	/**
	 * Marks labeled-list rows whose right label moves to a line of its own.
	 */
	private boolean[] wideRows;
	/**
	 * Flat list of table text lines; row i uses the next rowLineCounts[i] entries in order.
	 */
	private String[] rowTitles;
	private int[] rowHeights;
	private int[] rowLineCounts;
	/**
	 * scrollY runs from 0 down to viewHeight minus contentHeight; both bounds are set by
	 * layoutTable.
	 */
	private int contentHeight;
	private int viewHeight;
	private int scrollY;
	/**
	 * Number of rows in the labeled list.
	 */
	private int rowCount;

	/**
	 * Builds a list or message panel and sizes it from the wrapped text of items, then centres it.
	 * For type 1, items[0] is the title and items[1] the body, so at least two items are needed.
	 * Types 0 and 3 measure every item against the icon column, and type 2 stacks one line per
	 * item.
	 */
	public PopupPanel(ActionListener owner, MenuScreen parentScreen, String[] items, int iconId, int columnWidth, int type, int width, int height) {
		this(owner, parentScreen, type, width, height);
		this.items = items;
		this.iconId = iconId;
		this.columnWidth = columnWidth;
		this.tiled = true;
		switch (this.type) {
		case 1: {
			// Type 1 starts with the right-hand choice selected.
			this.selectedIndex2 = 1;
			this.lines = PopupPanel.wrapText(this.items[1], MenuScreen.smallFont, this.width - 4);
			// The body lines plus one line for the title and one for the labels, plus padding.
			// Example: three body lines with lineHeight 14 give (3 + 2) * 14 + 6 = 76.
			this.height = (this.lines.length + 2) * this.lineHeight + 6;
			break;
		}
		case 0: 
		case 3: {
			int iconWidth = 0;
			int rowHeight = 0;
			int totalLines = 0;
			if(this.iconId != 0) {
				iconWidth = this.columnWidth;
			}

			// The two extra pixels are the gap between the icon column and the text.
			iconWidth += 2;
			int i = 0;
			while(i < this.items.length) {
				int itemLines = PopupPanel.wrapText(this.items[i], MenuScreen.smallFont, this.width - 2 - iconWidth).length;
				totalLines += itemLines;
				if(rowHeight < itemLines * this.lineHeight) {
					rowHeight = itemLines * this.lineHeight;
				}

				// A row is never shorter than the icon strip, even when its text takes a single
				// line.
				if(this.iconId != 0 && rowHeight < MenuScreen.loadImage(this.iconId).getHeight()) {
					rowHeight = MenuScreen.loadImage(this.iconId).getHeight();
				}

				++i;
			}

			// When one row is taller than the requested height, the panel grows to that row plus
			// room for the scroll arrows above and below it and 8 pixels of padding.
			if(rowHeight > this.height) {
				this.height = rowHeight;
				this.height += PopupPanel.arrowButton.getHeight2() * 2 + 8;
			}

			// Usable height divided by the tallest row. Example: height 90, an arrow height of 10
			// and rows 28 tall give (90 - 28) / 28 = 2 visible rows. At least one item is needed,
			// so that rowHeight is positive.
			this.visibleRows = (this.height - PopupPanel.arrowButton.getHeight2() * 2 - 8) / rowHeight;
			if(parentScreen != null && (parentScreen.screenType == 3 || parentScreen.screenType == 5)) {
				// Under a parent whose screenType is 3 or 5, the panel is sized to hold every line
				// of every item, with 2 pixels per item plus two more, so all rows show and
				// nothing scrolls.
				this.height = PopupPanel.arrowButton.getHeight2() * 2 + totalLines * this.lineHeight + (this.items.length + 2) * 2;
				this.visibleRows = this.items.length;
			}

			break;
		}
		case 2: {
			// One line per item, plus 2 pixels of top padding.
			this.height = this.items.length * this.lineHeight + 2;
			break;
		}
		}
		
		// Centres the panel on the 176 by 220 screen. Example: width 160 gives originX 8. A panel
		// larger than the screen is pinned to the top-left edge.
		this.originX = (176 - this.width) / 2;
		this.originY = (220 - this.height) / 2;
		if(this.originX < 0) {
			this.originX = 0;
		}

		if(this.originY < 0) {
			this.originY = 0;
		}
	}

	/**
	 * Shared setup for every panel. It makes sure the shared animations exist, fixes lineHeight
	 * from the small font, and leaves state 0, so a panel keeps the plain menu painter unless a
	 * factory method changes the state.
	 */
	protected PopupPanel(ActionListener owner, MenuScreen parentScreen, int type, int width, int height) {
		super();
		// Must run before the type-based layout in the public constructor, because that layout
		// reads arrowButton's height.
		PopupPanel.initSharedButtons();
		this.lineHeight = MenuScreen.smallFont.getHeight() + 2;
		this.owner = owner;
		this.parentScreen = parentScreen;
		this.type = type;
		this.width = width;
		this.height = height;
		if(type == 1) {
			PopupPanel.leftLabel = Strings.strings[23];
			PopupPanel.rightLabel = Strings.strings[24];
		}
		else if(type == 0) {
			this.scrollOffset = 0;
		}

		if(PopupPanel.screenStack == null) {
			PopupPanel.screenStack = MIDletController.getInstance().screenManager;
		}

		this.state = 0;
	}

	public final void render(Graphics g) {
		switch (this.state) {
			case STATE_MESSAGE:
				this.paintMessage(g);
				break;
			case STATE_STATS:
				this.paintStats(g);
				break;
			case STATE_TABLE:
				this.paintTable(g);
				break;
			case STATE_LIST:
				this.paintLabeledList(g);
				break;
			default:
				this.paintMenu(g);
		}
	}

	/**
	 * Paints the plain menu modes: an optional tiled background, the frame, and then content that
	 * depends on type. Each type leaves the clip changed, so the code resets it to the full screen
	 * around every clipped draw. All images use the top-left anchor (20).
	 */
	public final void paintMenu(Graphics g) {
		LevelLoader.setClipRect(g, 0, 0, 176, 220);
		if(this.tiled) {
			for(int tileX = 0; tileX < 176; tileX += MenuScreen.loadImage(46).getWidth()) {
				int tileY = 0;
				while(tileY < 220) {
					g.drawImage(MenuScreen.loadImage(46), tileX, tileY, 20);
					tileY += MenuScreen.loadImage(46).getHeight();
				}
			}
		}

		this.drawFrame(this.originX, this.originY, this.width, this.height, g);
		LevelLoader.setClipRect(g, 0, 0, 176, 220);
		// Vertical offset of the arrow frames from the top of a text row, taken from the font
		// height. Example: a font height of 13 gives (13 - 7) / 2 - 2 = 1.
		int arrowOffsetY = (MenuScreen.smallFont.getHeight() - 7) / 2 - 2;
		switch(this.type) {
		case 1: {
			int x = this.originX + 2;
			int y = this.originY + 2;
			if(this.state != 5) {
				g.setColor(0xEC7DFF);
				g.drawString(this.items[0], x, y, 20);
				y += this.lineHeight;
				y += 2;
			}

			g.setColor(0xFFFFFF);
			for(int i = 0; i < this.lines.length; ++i) {
				g.drawString(this.lines[i], x, y, 20);
				y += this.lineHeight;
			}

			y += 2;
			// Places the left label so that it ends near the first quarter of the panel, one arrow
			// width to the right. Example: originX 8, width 160, an arrow frame 10 wide and a
			// label 30 wide give 8 + 40 + 10 - 30 = 28.
			int labelX = this.originX + this.width / 4 + PopupPanel.arrowButton.frameWidth - MenuScreen.smallFont.stringWidth(PopupPanel.leftLabel);
			if(this.selectedIndex2 == 0) {
				g.setColor(0xEC7DFF);
			}

			g.drawString(PopupPanel.leftLabel, labelX, y, 20);
			// The selected label is flanked by two arrows. Each arrow is one frame of the same
			// strip, shown through a clip one frame wide, and currentOffset picks the animation
			// frame. The left arrow is drawn with drawRegion, and its shift is measured from the
			// right end of the strip.
			if(this.selectedIndex2 == 0) {
				int arrowX = labelX - PopupPanel.arrowButton.frameWidth - 2;
				LevelLoader.setClipRect(g, arrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), arrowX + PopupPanel.arrowButton.currentOffset - (MenuScreen.loadImage(PopupPanel.arrowButton.tileId).getWidth() - PopupPanel.arrowButton.frameWidth), y + arrowOffsetY, 20, 2, g);
				arrowX += PopupPanel.arrowButton.frameWidth + MenuScreen.smallFont.stringWidth(PopupPanel.leftLabel) + 2;
				LevelLoader.setClipRect(g, arrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
				g.drawImage(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), arrowX - PopupPanel.arrowButton.currentOffset, y + arrowOffsetY, 20);
				LevelLoader.setClipRect(g, 0, 0, 176, 220);
			}

			// The right label starts one quarter of the width plus one arrow frame in from the
			// right edge.
			labelX = this.originX + this.width - (this.width / 4 + PopupPanel.arrowButton.frameWidth);
			if(this.selectedIndex2 == 1) {
				g.setColor(0xEC7DFF);
			}
			else {
				g.setColor(0xFFFFFF);
			}

			g.drawString(PopupPanel.rightLabel, labelX, y, 20);
			if(this.selectedIndex2 == 1) {
				int arrowX = labelX - PopupPanel.arrowButton.frameWidth - 2;

				LevelLoader.setClipRect(g, arrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), arrowX + PopupPanel.arrowButton.currentOffset - (MenuScreen.loadImage(PopupPanel.arrowButton.tileId).getWidth() - PopupPanel.arrowButton.frameWidth), y + arrowOffsetY, 20, 2, g);
				arrowX += PopupPanel.arrowButton.frameWidth + MenuScreen.smallFont.stringWidth(PopupPanel.rightLabel) + 2;
				LevelLoader.setClipRect(g, arrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
				g.drawImage(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), arrowX - PopupPanel.arrowButton.currentOffset, y + arrowOffsetY, 20);
			}

			break;
		}
		case 0:
		case 3: {
			// Without an icon (iconId 0), the icon column and its height count as zero, so each
			// row is as tall as its text.
			int iconWidth = 0;
			int iconHeight = 0;
			if(this.iconId != 0) {
				iconWidth = this.columnWidth;
				iconHeight = MenuScreen.loadImage(this.iconId).getHeight();
			}

			int x = this.originX;
			// Rows start below the space kept for the up arrow.
			int y = this.originY + PopupPanel.arrowButton.getHeight2() + 4;
			g.setColor(0xFFFFFF);

			// Draws only the window of rows from scrollOffset up to scrollOffset plus visibleRows,
			// stopping early at the end of items.
			for(int row = this.scrollOffset; row < this.items.length && row < this.scrollOffset + this.visibleRows; ++row) {
				if(this.iconId != 0) {
					x = this.originX + 4;
					LevelLoader.setClipRect(g, x, y, iconWidth, MenuScreen.loadImage(this.iconId).getHeight());
					// Row n shows frame n of the icon strip. Example: with columnWidth 38, row 2
					// shifts the strip 76 pixels left.
					g.drawImage(MenuScreen.loadImage(this.iconId), x - row * iconWidth, y, 20);
					LevelLoader.setClipRect(g, 0, 0, 176, 220);
				}

				// Text is rewrapped on every paint, to the panel width minus the icon column and 8
				// pixels of padding.
				int textWidth = this.width - (iconWidth + 2 + 6);
				String[] rowLines = PopupPanel.wrapText(this.items[row], MenuScreen.smallFont, textWidth);

				for(int line = 0; line < rowLines.length; ++line) {
					g.setColor(0xFFFFFF);
					int textX = x + iconWidth + 4;
					if(this.align == 1) {
						// Centres the line in the text column; the 5 makes up for part of the
						// trailing space that wrapText leaves on each line.
						textX += (textWidth - (MenuScreen.smallFont.stringWidth(rowLines[line]) - 5)) / 2;
					}

					g.drawString(rowLines[line], textX, y + line * this.lineHeight, 20);
				}

				// The next row begins below whichever is taller, the icon or the wrapped text,
				// plus a 2 pixel gap.
				y += Math.max(iconHeight, rowLines.length * this.lineHeight);
				y += 2;
			}

			// The indicator at the top appears only when rows are hidden above; it is a
			// closeButton frame drawn with drawRegion at the top edge.
			if(this.scrollOffset > 0) {
				int arrowX = this.originX + (this.width - PopupPanel.arrowButton.frameWidth) / 2;
				int arrowY = this.originY;
				LevelLoader.setClipRect(g, arrowX, arrowY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), arrowX - PopupPanel.closeButton.currentOffset, arrowY, 20, 1, g);
			}

			// The indicator at the bottom appears while rows remain below the visible window.
			if(this.scrollOffset + this.visibleRows < this.items.length) {
				int arrowX = this.originX + (this.width - PopupPanel.arrowButton.frameWidth) / 2;
				int arrowY = this.originY + this.height - PopupPanel.arrowButton.getHeight2();
				LevelLoader.setClipRect(g, arrowX, arrowY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
				g.drawImage(MenuScreen.loadImage(PopupPanel.closeButton.tileId), arrowX - PopupPanel.closeButton.currentOffset, arrowY, 20);
			}

			break;
		}
		case 2: {
			g.setColor(0xFFFFFF);

			for(int i = 0; i < this.items.length; ++i) {
				String item = this.items[i];
				// Each item is centred on its own, and the selected one is drawn in the highlight
				// colour.
				int x = this.originX + (this.width - MenuScreen.smallFont.stringWidth(item)) / 2;
				int y = this.originY + 2;
				y += i * this.lineHeight;
				if(i == this.selectedIndex2) {
					g.setColor(0xEC7DFF);
				}
				else {
					g.setColor(0xFFFFFF);
				}

				g.drawString(item, x, y, 20);
			}

			// Arrows frame the selected item on both sides, with the same vertical offset as the
			// type 1 arrows.
			String selected = this.items[this.selectedIndex2];
			int textX = this.originX + (this.width - MenuScreen.smallFont.stringWidth(selected)) / 2;
			int arrowX = textX - (PopupPanel.arrowButton.frameWidth + 5);
			int y = this.originY + this.selectedIndex2 * this.lineHeight + 2;
			y += 2;
			LevelLoader.setClipRect(g, arrowX, y, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
			LevelLoader.setClipRect(g, 0, 0, 176, 220);
			g.clipRect(arrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
			GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), arrowX + PopupPanel.arrowButton.currentOffset - (MenuScreen.loadImage(PopupPanel.arrowButton.tileId).getWidth() - PopupPanel.arrowButton.frameWidth), y + arrowOffsetY, 20, 2, g);
			// Places the right arrow past the text, with a 10 pixel gap so that each side gets 5
			// pixels.
			int rightArrowX = arrowX + PopupPanel.arrowButton.frameWidth + MenuScreen.smallFont.stringWidth(selected) + 10;
			LevelLoader.setClipRect(g, 0, 0, 176, 220);
			g.clipRect(rightArrowX, y + arrowOffsetY, PopupPanel.arrowButton.frameWidth, PopupPanel.arrowButton.getHeight2());
			GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.arrowButton.tileId), rightArrowX - PopupPanel.arrowButton.currentOffset, y + arrowOffsetY, 20, 0, g);
			break;
		}
		}

		// Every type but 3 shows the animated close button in the bottom-right corner of the
		// screen.
		if(this.type != 3) {
			int closeX = 176 - PopupPanel.closeButton.frameWidth - 4;
			int closeY = 220 - PopupPanel.closeButton.getHeight2() - 2;
			LevelLoader.setClipRect(g, closeX, closeY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
			g.drawImage(MenuScreen.loadImage(PopupPanel.closeButton.tileId), closeX - PopupPanel.closeButton.currentOffset, closeY, 20);
		}
	}

	/**
	 * Table and labeled-list panels have their own key handlers. Every other state, including
	 * alerts and stats, uses the plain navigation handler.
	 */
	public final MenuScreen onKey(int key) {
		switch(this.state) {
			case STATE_TABLE:
				return this.handleTableKey(key);
			case STATE_LIST: {
				MenuScreen next = this.handleLabeledKey(key);
				// The shop flag is cleared after any key press while a labeled list is open.
				GameScreen2.shopOpen = false;

				return next;
			}
			default:
				return this.handleNavKey(key);
		}
	}

	/**
	 * Returns the screen to switch to, or null to stay on this panel. Soft-right closes every type
	 * except 3. Type 0 scrolls, type 2 moves the selection with wrap-around, and type 1 toggles
	 * its two choices. Type 3 ignores every key here.
	 */
	public final MenuScreen handleNavKey(int key) {
		MenuScreen next = null;
		if(key == GameScreen2.keySoftRight && this.type != 3) {
			// Type 0 always reports action 0 on close, while types 1 and 2 report their current
			// selection.
			int id = 0;
			if(this.type == 2 || this.type == 1) {
				id = this.selectedIndex2;
			}

			if(this.owner != null) {
				next = this.owner.onAction(id, this);
			}

			// When the owner returns null, the panel closes back to its parent, if it has one.
			if(next == null && this.parentScreen != null) {
				next = this.parentScreen;
			}
		}
		else if(this.type == 0) {
			// In type 0, Right and 8 scroll forward and Up and 2 scroll back, each stopping at
			// the ends of the list.
			if(key != GameScreen2.keyRight && key != GameScreen2.key8) {
				// Scrolling back stops at the first row.
				if(key == GameScreen2.keyUp || key == GameScreen2.key2) {
					if(this.scrollOffset > 0) {
						--this.scrollOffset;
					}
				}
				else if(key == GameScreen2.keyFire || key == GameScreen2.keyFireAlt || key == GameScreen2.keySoftRight) {
					if(this.owner != null) {
						next = this.owner.onAction(0, this);
					}

					if(next == null && this.parentScreen != null) {
						next = this.parentScreen;
					}
				}
			}
			else if(this.scrollOffset + this.visibleRows < this.items.length) {
				++this.scrollOffset;
			}
		}
		else if(this.type != 3) {
			// Reached only for types 1 and 2. Fire keys report the selection, and here the owner
			// is called without a null check.
			if(key == GameScreen2.keyFireAlt || key == GameScreen2.keyFire || key == GameScreen2.keySoftRight) {
				next = this.owner.onAction(this.selectedIndex2, this);
				if(next == null && this.parentScreen != null) {
					next = this.parentScreen;
				}

				if(this.type == 1) {
					// The type 1 choice resets to the second option unless the owner moved to the
					// screen whose menuId is MENU_MAIN.
					if(next == null || next.menuId != MenuScreen.MENU_MAIN) {
						this.selectedIndex2 = 1;
					}
				}
			}
			else if(key != GameScreen2.key4 && key != GameScreen2.keyDown && key != GameScreen2.key6 && key != GameScreen2.keyLeft) {
				if(key == GameScreen2.key2 || key == GameScreen2.keyUp) {
					if(this.type == 2) {
						// Moving up from the first item wraps to the last. Example: with 3 items,
						// index 0 becomes 2.
						--this.selectedIndex2;
						if(this.selectedIndex2 < 0) {
							this.selectedIndex2 = this.items.length - 1;
						}
					}
				}
				else if(key == GameScreen2.key8 || key == GameScreen2.keyRight) {
					if(this.type == 2) {
						// Moving down wraps to the start. Example: with 3 items, index 2 becomes
						// 0.
						this.selectedIndex2 = (this.selectedIndex2 + 1) % this.items.length;
					}
				}
			}
			else if(this.type == 1) {
				// Down, Left, 4 and 6 toggle between the two type 1 choices.
				this.selectedIndex2 = (this.selectedIndex2 + 1) % 2;
			}
		}

		return next;
	}

	/**
	 * Always returns null; key handling goes through onKey.
	 */
	public final MenuScreen nextScreen(int key) {
		return null;
	}

	/**
	 * Type 0 panels leave the arrow animation still, but the close button animates for every
	 * panel.
	 */
	public final void update() {
		if(this.type != 0) {
			arrowButton.advance();
		}

		closeButton.advance();
	}

	/**
	 * Builds the two shared animations only if they are missing, so repeated calls keep the
	 * existing frames.
	 */
	public static final void initSharedButtons() {
		if(arrowButton == null) {
			arrowButton = new Animation(7, 2, 10, 4, 0, true, Bounds.EMPTY);
		}

		if(closeButton == null) {
			closeButton = new Animation(0, 3, 11, 2, 0, false, Bounds.EMPTY);
		}
	}

	/**
	 * Splits text at spaces and packs words greedily into lines no wider than maxWidth. Every word
	 * costs its own width plus one space width, and each stored line keeps a trailing space, but
	 * for one closed by a word that ends in a newline.
	 * Example: with maxWidth 50, a 4 px space and three 20 px words, the running widths are 24 and
	 * 48, so two words fit. The third brings it to 72, so it starts line 1 with width 24.
	 */
	public static final String[] wrapText(String text, Font font, int maxWidth) {
		Vector vector = new Vector();
		int start = 0;

		// Splits the text at single spaces. Two spaces in a row give an empty word, which still
		// costs one space width. A trailing space ends the loop without adding an empty word, and
		// empty text returns a single null line.
		for(int space = 0; start < text.length() && space != -1; start = space + 1) {
			space = text.indexOf(' ', start);
			if(space != -1) {
				vector.addElement(text.substring(start, space));
			}
			else {
				vector.addElement(text.substring(start, text.length()));
			}
		}

		int line = 0;
		int lineWidth = 0;
		// One more slot than words, for the empty line after a last word that ends in a newline.
		String[] result = new String[vector.size() + 1];
		for(int i = 0; i < vector.size(); ++i) {
			// A slot stays null until its first word arrives.
			result[line] = result[line] == null ? "" : result[line];
			String word = (String)vector.elementAt(i);
			lineWidth += font.stringWidth(word) + font.stringWidth(" ");
			// A word ending in a newline ends the current line without its newline, and starts an
			// empty one with a zero running width.
			if(word.endsWith("\n")) {
				result[line] += word.substring(0, word.length() - 1);
				++line;
				lineWidth = 0;
				result[line] = "";
			}
			else {
				// A word wider than maxWidth stays on an empty line.
				if(lineWidth <= maxWidth || result[line].length() == 0) {
					result[line] += word + " ";
				}
				else {
					// Starting a new line resets the running width to this word and its space
					// alone.
					++line;
					lineWidth = font.stringWidth(word) + font.stringWidth(" ");
					result[line] = word + " ";
				}
			}
		}

		// Only the lines that were used are copied out.
		String[] trimmed = new String[line + 1];
		System.arraycopy(result, 0, trimmed, 0, line + 1);

		return trimmed;
	}

	/**
	 * Fills the rectangle black, then tiles the border outside it: image 41 above, 40 below, 42 on
	 * the left and 43 on the right. Image 6 then goes at each corner, 2 pixels further out. The
	 * tiles are clipped to the border box, so the last tile in each row or column is cut at the
	 * edge.
	 */
	public final void drawFrame(int x, int y, int width, int height, Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(x, y, width, height);
		int left = x - MenuScreen.loadImage(42).getWidth();
		int top = y - MenuScreen.loadImage(41).getHeight();
		LevelLoader.setClipRect(g, left, top, width + MenuScreen.loadImage(42).getWidth() * 2, height + MenuScreen.loadImage(40).getHeight() * 2);
		// One tile more than the span holds, and the loop runs up to count inclusive, so the tiles
		// always reach the far corner.
		int count = (width + MenuScreen.loadImage(42).getWidth() * 2) / MenuScreen.loadImage(41).getWidth() + 1;

		for(int i = 0; i <= count; ++i) {
			int tileX = left + i * MenuScreen.loadImage(41).getWidth();
			g.drawImage(MenuScreen.loadImage(41), tileX, top, 20);
			g.drawImage(MenuScreen.loadImage(40), tileX, top + height + MenuScreen.loadImage(41).getHeight(), 20);
		}

		count = (height + MenuScreen.loadImage(40).getHeight() * 2) / MenuScreen.loadImage(42).getHeight() + 1;
		for(int i = 0; i <= count; ++i) {
			int tileY = top + i * MenuScreen.loadImage(42).getHeight();
			g.drawImage(MenuScreen.loadImage(42), left, tileY, 20);
			g.drawImage(MenuScreen.loadImage(43), left + width + MenuScreen.loadImage(42).getWidth(), tileY, 20);
		}

		LevelLoader.setClipRect(g, 0, 0, 176, 220);
		g.drawImage(MenuScreen.loadImage(6), x - MenuScreen.loadImage(42).getWidth() - 2, y - MenuScreen.loadImage(41).getHeight() - 2, 20);
		int rightX = x + MenuScreen.loadImage(42).getWidth() + width - MenuScreen.loadImage(6).getWidth() + 2;
		g.drawImage(MenuScreen.loadImage(6), rightX, y - MenuScreen.loadImage(41).getHeight() - 2, 20);
		int bottomY = y + MenuScreen.loadImage(41).getHeight() + height - MenuScreen.loadImage(6).getHeight() + 2;
		g.drawImage(MenuScreen.loadImage(6), x - MenuScreen.loadImage(42).getWidth() - 2, bottomY, 20);
		g.drawImage(MenuScreen.loadImage(6), rightX, bottomY, 20);
	}

	/**
	 * Builds an alert panel 160 wide that shows frames of icon strip 70, each 38 wide. setMessage
	 * must be called before the first paint, because paintMessage reads wrappedLines, and
	 * paintMessage recentres the panel vertically each time.
	 */
	public static final PopupPanel createAlert(ActionListener owner, MenuScreen parentScreen) {
		PopupPanel panel = new PopupPanel(owner, parentScreen, 0, 160, 90);
		panel.state = 1;
		panel.iconId = 70;
		panel.columnWidth = 38;
		panel.originX = (176 - panel.width) / 2;
		return panel;
	}

	/**
	 * Wraps msg and sets the panel height for the given kind. Kinds below 4 keep the first lines
	 * beside the icon and rewrap the rest to the full width; higher kinds wrap everything into the
	 * narrowed column. Example: width 160 and columnWidth 38 with kind 0 give a first wrap width
	 * of 160 - 44 = 116.
	 */
	public final void setMessage(String msg, int kind) {
		this.items = new String[1];
		this.items[0] = msg;
		this.messageKind = kind;
		int widthAdjust = 0;
		// Kind 4 widens the text column by 5 pixels, and kinds above 4 narrow it by 10.
		if(kind == 4) {
			widthAdjust -= 5;
		}
		else if(kind > 4) {
			widthAdjust += 10;
		}

		String[] firstLines = PopupPanel.wrapText(this.items[0], MenuScreen.smallFont, this.width - (this.columnWidth + 6 + widthAdjust));
		int total = firstLines.length;
		this.lineCount = total;
		if(this.messageKind < 4) {
			// Lines beside the icon; the rest is rewrapped to the full width below it.
			this.lineCount = MenuScreen.loadImage(this.iconId).getHeight() / this.lineHeight + 1;
			if(total > this.lineCount) {
				String rest = "";
				for(int i = this.lineCount; i < total; ++i) {
					// The wrapped lines keep their trailing spaces, so joining them keeps the
					// words apart for the second wrap.
					rest += firstLines[i];
				}

				String[] restLines = PopupPanel.wrapText(rest, MenuScreen.smallFont, this.width - (2 + widthAdjust));
				total = this.lineCount + restLines.length;
				this.wrappedLines = new String[total];
				for(int i = 0; i < total; ++i) {
					if(i < this.lineCount) {
						this.wrappedLines[i] = firstLines[i];
					}
					else {
						this.wrappedLines[i] = restLines[i - this.lineCount];
					}
				}
			}
			else {
				this.wrappedLines = firstLines;
			}
		}
		else {
			this.wrappedLines = firstLines;
		}

		// The height is the greater of the text height and the image height, plus a fixed extra
		// for kinds 5 and 6 that matches how far paintMessage moves their image down.
		int panelHeight = 0;
		if(this.messageKind < 4) {
			panelHeight = Math.max(total * this.lineHeight + 4, MenuScreen.loadImage(this.iconId).getHeight() + 4);
		}
		else if(this.messageKind == 4) {
			panelHeight = Math.max(total * this.lineHeight + 4, MenuScreen.loadImage(21).getHeight() + 4);
		}
		else if(this.messageKind == 5) {
			int imageHeight = MenuScreen.loadImage(56).getHeight();
			panelHeight = Math.max(total * this.lineHeight + 4, imageHeight + 4 + 25);
		}
		else if(this.messageKind == 6) {
			int imageHeight = MenuScreen.loadImage(52).getHeight();
			panelHeight = Math.max(total * this.lineHeight + 4, imageHeight + 4 + 40);
		}
		else if(this.messageKind == 7) {
			int imageHeight = MenuScreen.loadImage(47).getHeight();
			panelHeight = Math.max(total * this.lineHeight + 4, imageHeight + 4);
		}

		this.height = panelHeight;
	}

	/**
	 * Draws the frame, one image chosen by messageKind in the left column, and then the wrapped
	 * lines. Each image is shown through a clip that exposes only one frame of a strip.
	 */
	public final void paintMessage(Graphics g) {
		this.originY = (220 - this.height) / 2;
		this.drawFrame(this.originX, this.originY, this.width, this.height, g);
		int x = this.originX;
		int y = this.originY + 2;
		x += 4;
		int textShift = 0;
		if(this.messageKind < 4) {
			LevelLoader.setClipRect(g, x, y, this.columnWidth, MenuScreen.loadImage(this.iconId).getHeight());
			// Kinds below 4 show frame messageKind of the iconId strip.
			g.drawImage(MenuScreen.loadImage(this.iconId), x - this.messageKind * this.columnWidth, y, 20);
		}
		else if(this.messageKind == 4) {
			textShift -= 10;
			LevelLoader.setClipRect(g, x + 5, y + 3, MenuScreen.loadImage(21).getWidth() / 4, MenuScreen.loadImage(21).getHeight());
			g.drawImage(MenuScreen.loadImage(21), x + 5, y + 3, 20);
		}
		else if(this.messageKind == 5) {
			int imageHeight = MenuScreen.loadImage(56).getHeight();
			textShift += 10;
			LevelLoader.setClipRect(g, x + 12, y + 25, MenuScreen.loadImage(56).getWidth() / 6, imageHeight);
			g.drawImage(MenuScreen.loadImage(56), x + 12, y + 25, 20);
			this.drawNumberBadge(4, x + 12, y + 25, g);
			this.drawNumberBadge(6, x + 12, y + 25, g);
		}
		else if(this.messageKind == 6) {
			int imageHeight = MenuScreen.loadImage(52).getHeight();
			textShift += 10;
			LevelLoader.setClipRect(g, x + 7, y + 35, MenuScreen.loadImage(52).getWidth(), imageHeight);
			g.drawImage(MenuScreen.loadImage(52), x + 7, y + 34, 20);
			this.drawNumberBadge(1, x + 7, y + 35, g);
			this.drawNumberBadge(2, x + 7, y + 35, g);
			this.drawNumberBadge(3, x + 7, y + 35, g);
		}
		else if(this.messageKind == 7) {
			int imageHeight = MenuScreen.loadImage(47).getHeight();
			textShift += 10;
			LevelLoader.setClipRect(g, x + 6, y, MenuScreen.loadImage(47).getWidth() / 5, imageHeight);
			// Shows the third of five equal frames of image 47 (index 2).
			g.drawImage(MenuScreen.loadImage(47), x + 6 - MenuScreen.loadImage(47).getWidth() / 5 * 2, y, 20);
		}

		LevelLoader.setClipRect(g, 0, 0, 176, 220);
		// Text beside the image starts past the icon column, a 4 pixel gap and the shift for this
		// kind.
		x += this.columnWidth + 4 + textShift;
		for(int i = 0; i < this.wrappedLines.length; ++i) {
			g.setColor(0xFFFFFF);
			// Lines past lineCount fall below the icon, so they start at the left margin.
			int lineX = i < this.lineCount ? x : this.originX + 4;
			g.drawString(this.wrappedLines[i], lineX, y, 20);
			y += this.lineHeight;
		}
	}

	/**
	 * Draws one closeButton frame at a spot relative to (x, y) picked by number, then a white ring
	 * 15 pixels wide with an 11 pixel filled disc inset by 2, and the number drawn inside it.
	 * Callers pass 1, 2, 3, 4 or 6, and each case sets its own clip and the spot for the ring.
	 */
	private void drawNumberBadge(int number, int x, int y, Graphics g) {
		int frameHeight = PopupPanel.closeButton.getHeight2();
		int frameWidth = PopupPanel.closeButton.frameWidth;
		int circleX = 0;
		int circleY = 0;
		switch(number) {
			case 1: {
				LevelLoader.setClipRect(g, x - 3, y - 15, frameWidth, frameHeight);
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), x - 3 - frameWidth * 2, y - 15, 20, 0, g);
				circleX = x - 3 - 4 + (frameWidth - 15) / 2;
				circleY = y - 17 - 15;
				break;
			}
			case 2: {
				LevelLoader.setClipRect(g, x + 11, y - 15, frameHeight, frameWidth);
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), x + 11, y - 15 - frameWidth * 3, 20, 5, g);
				circleX = x + 11 + (frameHeight - 15) / 2;
				circleY = y - 16 - 15;
				break;
			}
			case 3: {
				LevelLoader.setClipRect(g, x + 24, y - 15, frameWidth, frameHeight);
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), x + 24 + frameWidth + frameWidth * 2, y - 15, 24, 2, g);
				circleX = x + 24 + 4 + (frameWidth - 15) / 2;
				circleY = y - 17 - 15;
				break;
			}
			case 4: {
				LevelLoader.setClipRect(g, x - frameWidth + 2, y + 10, frameWidth, frameHeight);
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), x + 2, y + 10, 24, 0, g);
				circleX = x - frameWidth + 2 + 4 + (frameWidth - 15) / 2;
				circleY = y - 15 - 2;
				break;
			}
			case 6: {
				LevelLoader.setClipRect(g, x + 21, y + 10, frameWidth, frameHeight);
				GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), x + 21, y + 10, 20, 2, g);
				circleX = x + 21 - 5 + (frameWidth - 15) / 2;
				circleY = y - 15 - 2;
				break;
			}
		}

		if(number != -1) {
			LevelLoader.setClipRect(g, 0, 0, 176, 220);
			g.setColor(0xFFFFFF);
			g.drawArc(circleX, circleY, 15, 15, 0, 360);
			circleX += 2;
			circleY += 2;
			g.fillArc(circleX, circleY, 11, 11, 0, 360);
			LevelLoader.setClipRect(g, 0, 0, 176, 220);
			MenuScreen.drawText("" + number, circleX + 2, circleY - 1, 1, 20, g);
		}
	}

	/**
	 * The stats panel reads the controller's game state on every paint, so the numbers it shows
	 * always match the current state.
	 */
	public static final PopupPanel createStatsScreen(ActionListener owner, MenuScreen parentScreen) {
		PopupPanel panel = new PopupPanel(owner, parentScreen, new String[]{Strings.strings[36]}, 0, 0, 0, 80, 100);
		panel.state = 2;
		PopupPanel.gameData = MIDletController.getInstance().gameState;
		return panel;
	}

	/**
	 * Lays out a summary with fixed margins. It shows results only when levelNumber is not 0 and
	 * the player has lives left, and otherwise shows a larger panel with one image. Text is
	 * centred by estimating its width at a fixed number of pixels per character, 7, 8 or 9
	 * depending on the text style.
	 */
	public final void paintStats(Graphics g) {
		int showResults = 1;

		if(PopupPanel.gameData.levelNumber == 0 || PopupPanel.gameData.player.lives <= 0) {
			showResults = 0;
		}

		int marginX;
		int marginY;
		if(showResults != 0) {
			marginX = 14;
			marginY = 28;
		}
		else {
			marginX = 24;
			marginY = 60;
		}

		this.drawFrame(marginX, marginY, 176 - marginX * 2, 220 - marginY * 2, g);
		int y = marginY;
		y += 3;
		String title = showResults != 0 ? Strings.strings[39] : Strings.strings[36];
		MenuScreen.drawText(title, (176 - title.length() * 8) / 2, y, 0, 20, g);
		y += 15;

		// An extra line appears when levelNumber equals half the length of
		// GameScreen.selectorPositions.
		if(PopupPanel.gameData.levelNumber == GameScreen.selectorPositions.length / 2) {
			String completed = Strings.strings[40];
			MenuScreen.drawText(completed, (176 - completed.length() * 7) / 2, y, 1, 20, g);
		}

		if(showResults != 0) {
			y += 4;
			// Pairs of label and value; the final pair is drawn separately so that strings[50] can
			// follow its value.
			String[] stats = new String[]{Strings.strings[46] + " ", PopupPanel.gameData.killPercent + "%", Strings.strings[48] + " "
		, PopupPanel.gameData.coinPercent + "%", Strings.strings[47] + " ", PopupPanel.gameData.itemPercent + "%"
	, Strings.strings[49] + " ", PopupPanel.gameData.timePercent + ""};

			// The label column is as wide as the widest label and the value column as wide as the
			// widest value, so both columns line up. Example: a 6-character label is 48 wide.
			int labelWidth = 0;
			int valueWidth = 0;
			for(int i = 0; i < stats.length; i += 2) {
				int rowLabelWidth = stats[i].length() * 8;
				int rowValueWidth = stats[i + 1].length() * 9;
				if(i == stats.length - 2) {
					rowValueWidth += Strings.strings[50].length() * 7;
				}

				labelWidth = rowLabelWidth > labelWidth ? rowLabelWidth : labelWidth;
				valueWidth = rowValueWidth > valueWidth ? rowValueWidth : valueWidth;
			}

			int labelX = (176 - (labelWidth + valueWidth)) / 2;
			int valueX = labelX + labelWidth;
			int row;
			for(row = 0; row < stats.length - 2; row += 2) {
				y += 14;
				MenuScreen.drawText(stats[row], labelX, y, 0, 20, g);
				MenuScreen.drawText(stats[row + 1], valueX, y + 2, 2, 20, g);
			}

			y += 14;
			MenuScreen.drawText(stats[row], labelX, y, 0, 20, g);
			MenuScreen.drawText(stats[row + 1], valueX, y + 2, 2, 20, g);
			MenuScreen.drawText(Strings.strings[50], valueX + stats[row + 1].length() * 8 + 4, y + 1 + 2, 1, 20, g);
			y += 5;
		}

		y += 16;
		if(showResults != 0) {
			int shift = 0;
			String scoreLabel = Strings.strings[14];
			// The score label ends 17 pixels left of the centre line at x 88. If it would cross
			// the left margin, everything shifts right. Example: a 10-character label with marginX
			// 14 gives a shift of 15 - 88 + 80 + 17 = 24, so the label starts at x 15.
			if(88 - scoreLabel.length() * 8 - 17 < marginX + 1) {
				shift = marginX + 1 - 88 + scoreLabel.length() * 8 + 17;
			}

			// Anchor 17 is TOP with HCENTER, so the image is centred on x 88 plus the shift.
			g.drawImage(MenuScreen.loadImage(58), shift + 88, y, 17);
			MenuScreen.drawText(scoreLabel, shift + 88 - scoreLabel.length() * 8 - 17, y + 12, 0, 20, g);
			MenuScreen.drawText(PopupPanel.gameData.totalScore + "", shift + 88 + 17 - 3, y + 14, 2, 20, g);
		}
		else {
			// Shows only the left half of image 57, centred on the screen.
			LevelLoader.setClipRect(g, (176 - MenuScreen.loadImage(57).getWidth() / 2) / 2, y, MenuScreen.loadImage(57).getWidth() / 2, MenuScreen.loadImage(57).getHeight());
			g.drawImage(MenuScreen.loadImage(57), (176 - MenuScreen.loadImage(57).getWidth() / 2) / 2, y, 20);
		}

		y += 37;
		String footer = Strings.strings[37];
		// Centres the footer together with the digit that follows it.
		int footerX = (176 - footer.length() * 7 - 14) / 2;
		MenuScreen.drawText(footer, footerX, y, 1, 20, g);
		int countX = footerX + (footer.length() * 7 + 5);
		MenuScreen.drawText("5", countX, y, 2, 20, g);
		y += 10;
		String hint = Strings.strings[38];
		MenuScreen.drawText(hint, (176 - hint.length() * 7) / 2, y, 1, 20, g);
	}


	/**
	 * Builds a scrolling table panel through the main constructor with no icon. rowWidths gets
	 * fixed values for indices 0 to 11, so rowIcons needs at least 12 entries. layoutTable must
	 * run before the first paint.
	 */
	public static final PopupPanel createTable(ActionListener owner, MenuScreen parentScreen, String[] items, String[] rowTitles, int[] rowIcons, int[] rowLineCounts, int[] rowFrames, int columnWidth, int type, int width, int height) {
		PopupPanel panel = new PopupPanel(owner, parentScreen, items, 0, columnWidth, type, width, height);
		panel.state = 3;
		panel.rowTitles = rowTitles;
		panel.rowLineCounts = rowLineCounts;
		panel.rowIcons = rowIcons;
		panel.rowFrames = rowFrames;
		panel.rowWidths = new int[rowIcons.length];
		panel.rowWidths[0] = 16;
		panel.rowWidths[1] = 24;
		panel.rowWidths[2] = 24;
		panel.rowWidths[3] = 17;
		panel.rowWidths[4] = 24;
		panel.rowWidths[5] = 28;
		panel.rowWidths[6] = 32;
		panel.rowWidths[7] = 24;
		panel.rowWidths[8] = 16;
		panel.rowWidths[9] = 32;
		panel.rowWidths[10] = 16;
		panel.rowWidths[11] = 26;
		panel.rowHeights = new int[rowIcons.length];
		panel.originX = (176 - panel.width) / 2;
		return panel;
	}

	/**
	 * Gives each row the taller of its icon, rounded up to whole lines, and its text lines plus
	 * one. It then sets the icon column to the widest frame and works out the scroll range.
	 * Example: an icon 30 tall with lineHeight 14 and one text line gives max(3, 2) * 14 = 42.
	 */
	public final void layoutTable() {
		int rowsHeight = 0;
		int i = 0;
		while(i < this.rowHeights.length) {
			int iconHeight = MenuScreen.loadImage(this.rowIcons[i]).getHeight();
			this.rowHeights[i] = Math.max(iconHeight / this.lineHeight + (iconHeight % this.lineHeight == 0 ? 0 : 1), this.rowLineCounts[i] + 1) * this.lineHeight;
			rowsHeight += this.rowHeights[i];
			++i;
		}

		// The last row's spare line is not counted in the scrolling content.
		rowsHeight -= this.lineHeight;
		this.columnWidth = 0;
		i = 0;
		while(i < this.rowWidths.length) {
			if(this.columnWidth < this.rowWidths[i]) {
				this.columnWidth = this.rowWidths[i];
			}

			++i;
		}

		// The 12 and 7 are the top and bottom insets of the view, and the header lines from items
		// scroll along with the rows.
		this.contentHeight = 12 + 7 + rowsHeight + this.items.length * this.lineHeight;
		// Snap the panel height to whole text lines.
		this.height = 12 + 7 + (this.height - (12 + 7)) / this.lineHeight * this.lineHeight;
		this.viewHeight = this.height;
	}

	/**
	 * Paints the header lines and the table rows, shifted by scrollY and clipped to the view
	 * inside the frame. Each icon's clip is cut again where it reaches the frame's top or bottom.
	 * Arrows show when content is hidden above or below.
	 */
	public final void paintTable(Graphics g) {
		int viewTop = this.originY + 12;
		int viewSize = this.height - (12 + 7);
		LevelLoader.setClipRect(g, 0, 0, 176, 220);
		if(this.tiled) {
			for(int tileX = 0; tileX < 176; tileX += MenuScreen.loadImage(46).getWidth()) {
				int tileY = 0;
				while(tileY < 220) {
					g.drawImage(MenuScreen.loadImage(46), tileX, tileY, 20);
					tileY += MenuScreen.loadImage(46).getHeight();
				}
			}
		}

		this.originY = (220 - this.height) / 2;
		this.drawFrame(this.originX, this.originY, this.width, this.height, g);
		int x = this.originX;
		int y = this.originY + 12 + this.scrollY;
		x += 4;
		LevelLoader.setClipRect(g, this.originX, viewTop, this.width, viewSize);
		g.setColor(0xFFFFFF);
		int i = 0;
		while(i < this.items.length) {
			// The header lines move with scrollY, so they scroll off the top together with the
			// rows.
			g.drawString(this.items[i], x, y + i * this.lineHeight, 20);
			++i;
		}

		y += this.items.length * this.lineHeight;
		int titleIndex = 0;
		i = 0;
		while(i < this.rowIcons.length) {
			int iconHeight = MenuScreen.loadImage(this.rowIcons[i]).getHeight();
			// Each row icon is centred in the column at its own frame width, and rowFrames[i]
			// picks the frame.
			LevelLoader.setClipRect(g, x + (this.columnWidth - this.rowWidths[i]) / 2, y, this.rowWidths[i], iconHeight);
			if(y + iconHeight > this.originY + this.height) {
				LevelLoader.setClipRect(g, x + (this.columnWidth - this.rowWidths[i]) / 2, y, this.rowWidths[i], this.originY + this.height - y);
			}

			if(y < this.originY) {
				LevelLoader.setClipRect(g, x + (this.columnWidth - this.rowWidths[i]) / 2, this.originY, this.rowWidths[i], iconHeight);
			}

			// Icons that start below the view are not drawn.
			if(y < viewTop + viewSize) {
				g.drawImage(MenuScreen.loadImage(this.rowIcons[i]), x + (this.columnWidth - this.rowWidths[i]) / 2 - this.rowWidths[i] * this.rowFrames[i], y, 20);
			}

			LevelLoader.setClipRect(g, this.originX, viewTop, this.width, viewSize);
			int line = 0;
			while(line < this.rowLineCounts[i]) {
				g.drawString(this.rowTitles[titleIndex + line], x + this.columnWidth + 2, y + this.lineHeight * line, 20);
				++line;
			}

			// Moves past the title lines this row used in the flat rowTitles array.
			titleIndex += this.rowLineCounts[i];
			y += this.rowHeights[i];
			++i;
		}

		// A negative scrollY means content is hidden above.
		if(this.scrollY < 0) {
			int arrowX = this.originX + (this.width - PopupPanel.arrowButton.frameWidth) / 2;
			int arrowY = this.originY;
			LevelLoader.setClipRect(g, arrowX, arrowY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
			GameDisplay.drawRegion(MenuScreen.loadImage(PopupPanel.closeButton.tileId), arrowX - PopupPanel.closeButton.currentOffset, arrowY, 20, 1, g);
		}

		// Content remains below until scrollY reaches its lower bound.
		if(this.scrollY > this.viewHeight - this.contentHeight) {
			int arrowX = this.originX + (this.width - PopupPanel.arrowButton.frameWidth) / 2;
			int arrowY = this.originY + this.height - PopupPanel.arrowButton.getHeight2();
			LevelLoader.setClipRect(g, arrowX, arrowY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
			g.drawImage(MenuScreen.loadImage(PopupPanel.closeButton.tileId), arrowX - PopupPanel.closeButton.currentOffset, arrowY, 20);
		}

		int closeX = 176 - PopupPanel.closeButton.frameWidth - 4;
		int closeY = 220 - PopupPanel.closeButton.getHeight2() - 2;
		LevelLoader.setClipRect(g, closeX, closeY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
		g.drawImage(MenuScreen.loadImage(PopupPanel.closeButton.tileId), closeX - PopupPanel.closeButton.currentOffset, closeY, 20);
	}

	/**
	 * Up and 2 move the content down one line, never past scrollY 0. Right and 8 move it up one
	 * line, never below viewHeight - contentHeight.
	 */
	private void scrollTable(int key) {
		if(key != GameScreen2.keyRight && key != GameScreen2.key8) {
			if(key == GameScreen2.keyUp || key == GameScreen2.key2) {
				this.scrollY += this.lineHeight;
				if(this.scrollY > 0) {
					this.scrollY = 0;
				}
			}
		}
		else {
			this.scrollY -= this.lineHeight;
			// Example: viewHeight 89 with contentHeight 150 stops scrolling at -61.
			if(this.scrollY < this.viewHeight - this.contentHeight) {
				this.scrollY = this.viewHeight - this.contentHeight;
				return;
			}
		}
	}

	/**
	 * Scroll keys move the table, and then every key, scroll keys included, still goes through
	 * handleNavKey, so soft-right closes the table and a type 0 table also changes scrollOffset.
	 */
	public final MenuScreen handleTableKey(int key) {
		if(key == GameScreen2.keyRight || key == GameScreen2.keyUp || key == GameScreen2.key8 || key == GameScreen2.key2) {
			this.scrollTable(key);
		}

		return this.handleNavKey(key);
	}

	/**
	 * Builds a labeled list; its width of 150 and height of 90 hold only until layoutLabeledList
	 * replaces them. The caller's rowWidths array replaces the one allocated here, and rowFrames
	 * stays all zero until the layout call supplies frames.
	 */
	public static final PopupPanel createLabeledList(ActionListener owner, MenuScreen parentScreen, int rowCount, int[] rowIcons, int[] rowWidths, String[] leftLabels, String[] rightLabels) {
		PopupPanel panel = new PopupPanel(owner, parentScreen, 0, 150, 90);
		panel.state = 4;
		panel.rowCount = rowCount;
		panel.leftLabels = leftLabels;
		panel.rightLabels = rightLabels;
		panel.rowFrames = new int[panel.rowCount];
		panel.rowIcons = rowIcons;
		panel.rowWidths = new int[rowCount];
		panel.rowWidths = rowWidths;
		panel.wideRows = new boolean[panel.rowCount];
		panel.originX = (176 - panel.width) / 2;
		return panel;
	}

	/**
	 * Must run before painting. It sets lineHeight from the tallest non-zero icon, decides which
	 * rows wrap, and sizes and centres the panel. With no icons, lineHeight ends at 2, so the row
	 * spacing comes only from the extra height of the wide rows.
	 */
	public final void layoutLabeledList(int[] rowFrames) {
		this.rowFrames = rowFrames;
		this.lineHeight = 0;
		int maxWidth = 0;
		this.height = 0;
		int i = 0;
		while(i < this.rowCount) {
			int iconHeight = MenuScreen.loadImage(this.rowIcons[i]).getHeight();
			if(this.rowIcons[i] != 0 && this.lineHeight < iconHeight) {
				this.lineHeight = iconHeight;
			}

			// Rows too wide for the screen put the right label on its own line.
			if(MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i] + MenuScreen.smallFont.stringWidth(this.rightLabels[i]) + 8 >= 176) {
				this.wideRows[i] = true;
			}

			if(this.wideRows[i]) {
				if(maxWidth < MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i]) {
					maxWidth = MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i];
				}

				if(maxWidth < MenuScreen.smallFont.stringWidth(this.rightLabels[i].trim())) {
					maxWidth = MenuScreen.smallFont.stringWidth(this.rightLabels[i].trim());
				}

				// Each wide row adds one text line, which holds its right label.
				this.height += MenuScreen.smallFont.getHeight() + 2;
			}
			else if(maxWidth < MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i] + MenuScreen.smallFont.stringWidth(this.rightLabels[i])) {
				maxWidth = MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i] + MenuScreen.smallFont.stringWidth(this.rightLabels[i]);
			}

			++i;
		}

		this.lineHeight += 2;
		this.width = maxWidth + 8;
		// Example: three rows with lineHeight 18 and one wide row with a 12 pixel font give 14 +
		// 54 + 4 = 72.
		this.height += this.rowCount * this.lineHeight + 4;
		this.originX = (176 - this.width) / 2;
		this.originY = (220 - this.height) / 2;
	}

	/**
	 * Draws each left label centred in its row, then its icon frame just after the label, then the
	 * right label. The right label goes after the icon, or on the line below for wide rows. Every
	 * wide row pushes the rows after it down by one text line, and the loop runs over leftLabels,
	 * so its length must match rowCount.
	 */
	public final void paintLabeledList(Graphics g) {
		this.originY = (220 - this.height) / 2;
		this.drawFrame(this.originX, this.originY, this.width, this.height, g);
		int x = this.originX;
		int y = this.originY + 2;
		x += 4;
		g.setColor(0xFFFFFF);
		int i = 0;
		while(i < this.leftLabels.length) {
			g.drawString(this.leftLabels[i], x, y + i * this.lineHeight + (this.lineHeight - MenuScreen.smallFont.getHeight()) / 2, 20);
			if(this.rowIcons[i] != 0) {
				int labelWidth = MenuScreen.smallFont.stringWidth(this.leftLabels[i]);
				int rowY = y + i * this.lineHeight;
				int iconHeight = MenuScreen.loadImage(this.rowIcons[i]).getHeight();
				// Clips to one frame of the row's icon strip, centred vertically in the row.
				LevelLoader.setClipRect(g, x + labelWidth, rowY + (this.lineHeight - iconHeight) / 2, this.rowWidths[i], iconHeight);
				g.drawImage(MenuScreen.loadImage(this.rowIcons[i]), x + labelWidth - this.rowFrames[i] * this.rowWidths[i], rowY + (this.lineHeight - iconHeight) / 2, 20);
				LevelLoader.setClipRect(g, 0, 0, 176, 220);
				y = rowY - i * this.lineHeight;
			}

			if(this.wideRows[i]) {
				// Wide rows draw the trimmed right label at the left margin, one row below.
				g.drawString(this.rightLabels[i].trim(), x, this.lineHeight + y + i * this.lineHeight, 20);
				y += MenuScreen.smallFont.getHeight() + 2;
			}
			else {
				g.drawString(this.rightLabels[i], x + MenuScreen.smallFont.stringWidth(this.leftLabels[i]) + this.rowWidths[i], y + i * this.lineHeight + (this.lineHeight - MenuScreen.smallFont.getHeight()) / 2, 20);
			}

			++i;
		}
	}

	/**
	 * Fire keys report the selection to the owner, which must not be null. If the owner returns
	 * null, this sets the parent as the scene directly instead of returning it, so the method
	 * still returns null. Type 1 resets its selection to the second option.
	 */
	public final MenuScreen handleLabeledKey(int key) {
		MenuScreen next = null;
		if(key == GameScreen2.keyFireAlt || key == GameScreen2.keyFire || key == GameScreen2.keySoftRight) {
			next = this.owner.onAction(this.selectedIndex2, this);
			if(next == null && this.parentScreen != null) {
				PopupPanel.screenStack.setScene(this.parentScreen);
			}

			if(this.type == 1) {
				this.selectedIndex2 = 1;
			}
		}

		return next;
	}
}
