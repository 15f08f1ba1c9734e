/*
 * Runs the game's full-screen menus and the in-play HUD as a stack of screen ids. pushScreen
 * records an id and calls its init routine, updateCurrentScreen sends input to the top screen
 * only, and drawScreenStack paints every stacked screen from bottom to top. initGame loads and
 * indexes binary frame data, and loadUiImages fills the image slots those frames draw from;
 * placeholder rectangles inside each frame then give the positions of text, list cells and icons.
 * Lists use seven-byte pagers and short menus use three-byte selectors, both changed in place by
 * key handlers that return -1 for fire and -2 for cancel. Description popups scroll through
 * scrollOffset, whose lower bound scrollLimit is written by the draw pass and read by the next
 * update.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen/menu controller. Holds the static UI state of the full-screen menus
 * (main menu, help, about, status, equipment, items, skills, tasks, system,
 * shop and trade screens) plus the in-game HUD, and dispatches init, update
 * and drawing to the current screen.
 */
public final class GameScreens {

	// ------------------------------------------------------------------
	// Shared UI resource data (loaded from uidata_n73.bin / uires.bin)
	// ------------------------------------------------------------------
	public static short[][] subImages;
	/**
	 * Each frameTable leaf, indexed [action][frame][sub-frame], is a flat run of triplets
	 * {sub-image index, dx, dy}. subImages rows are {image slot, source x, source y, width,
	 * height, optional rotation}, and a negative first field marks a placeholder rectangle that is
	 * laid out but never drawn.
	 */
	public static short[][][][] frameTable;
	/**
	 * Maps String.valueOf of a packed frame id (action << 16 | frame << 8 | sub-frame) to that
	 * frame's placeholder rectangles in screen coordinates. Frames without placeholders get no
	 * entry, so getFrameRects returns null for them.
	 */
	private static Hashtable frameCache;
	/**
	 * Slots are addressed by the first field of a sub-image. loadUiImages fills only the slots the
	 * resource lists, and drawFrame prints a diagnostic when it meets an empty slot.
	 */
	private static Image[] uiImages = new Image[16];
	/**
	 * Rectangles in this class are {kind, x, y, width, height}. This one covers the whole 240x320
	 * canvas, so drawFrameAt anchors a frame at its centre (120, 160), the same origin
	 * buildFrameCache assumes when it turns offsets into screen positions.
	 */
	private static final int[] screenRect = {0, 0, 0, 240, 320};

	// Colours handed to the panel and menu drawing.
	public static int backdropTopColor = 0;
	/**
	 * Together with backdropTopColor, handed to GameUtil.drawPanel for every full-screen backdrop
	 * and popup panel in this class; highlightColor and whiteColor colour the main-menu rows.
	 */
	public static int backdropBottomColor = 533528;
	public static int highlightColor = 986895;
	public static int whiteColor = 16777215;

	// ------------------------------------------------------------------
	// Screen stack
	// ------------------------------------------------------------------
	private static int currentScreen;
	/**
	 * Holds screen ids from index 0 up to stackTop, with -1 in unused slots. pushScreen cuts the
	 * stack back to an id that is already present instead of stacking it again, so no id appears
	 * twice.
	 */
	private static int[] screenStack = new int[15];
	/**
	 * Index of the topmost entry; -1 means no screen is active and currentScreen is then -1 too.
	 */
	private static int stackTop = -1;

	/**
	 * Source of every stat, gold, inventory and skill-point value shown here. It is dereferenced
	 * without null checks, so setPlayer has to run before any game screen is pushed.
	 */
	private static PlayerCharacter player;

	// ------------------------------------------------------------------
	// Stat labels/values
	// ------------------------------------------------------------------
	private static final String[] statLabels = {
		"等级 :", "生命 :", "内力 :", "经验 :", "金钱:",
		"攻击 :", "防御 :", "回血 :", "会心 :"};
	/**
	 * Display strings parallel to statLabels, rebuilt by refreshStatValues. Index 4 is the gold
	 * text that most screens show in their gold box.
	 */
	private static String[] statValues = new String[statLabels.length];

	// ------------------------------------------------------------------
	// Main menu
	// ------------------------------------------------------------------
	private static final String[] mainMenuItems = {
		"踏入江湖", "再续征程", "挑战模式", "更多游戏",
		"江湖宝典", "关于我们", "声音", "归隐山林"};
	/**
	 * Key mode 1, so keys 1 and 2 move it. The count covers all eight entries, including the sound
	 * toggle.
	 */
	private static byte[] menuCursor;                     // {index, count, mode}
	/**
	 * Checked last among the main-menu dialogs. Either fire or cancel clears it, pops the menu and
	 * calls beginNewGame(0).
	 */
	public static boolean confirmReturn;
	public static boolean confirmQuit;                    // quit-game dialog
	public static boolean confirmBrowserExit;             // open-browser dialog
	public static boolean noSaveNotice;                   // "no save" notice
	/**
	 * Fire only sets this; confirmBrowserExit stays set, so the overlay remains until cancel
	 * clears both flags.
	 */
	public static boolean exitConfirmed = false;          // browser-exit confirmed

	// ------------------------------------------------------------------
	// Help screen
	// ------------------------------------------------------------------
	private static int introDrawCount;
	/**
	 * Sub-frame of the title animation, from 0 to 6. drawMainScreen raises it once every two draws
	 * and holds it at 6, and the menu reads keys only at 6.
	 */
	private static int introFrame;
	/**
	 * helpCursor is sized from this array, though updateHelpScreen acts only on cancel.
	 */
	private static final String[] helpItems;
	private static byte[] helpCursor;
	private static byte[] aboutCursor;
	/**
	 * Read by drawSoftKeys. drawTaskScreen and drawSaveScreen set it just around their own call
	 * and clear it afterwards.
	 */
	public static boolean showSelectionBox;

	// ------------------------------------------------------------------
	// Status / tab bar
	// ------------------------------------------------------------------
	private static byte[] tabCursor;
	/**
	 * While set, updateTabMenu waits for fire (leave to scene 2) or cancel (dismiss), and
	 * drawStatusScreen draws the confirmation overlay.
	 */
	public static boolean confirmMenuReturn;
	/**
	 * Tab index i opens screen id i + 4 in updateTabMenu, so this order has to match screen ids 4
	 * to 8.
	 */
	private static final String[] tabNames;

	/**
	 * Animation state passed to Sprite2.advance and drawFrame for the status-screen hero; element
	 * 0 is passed as the frame to draw.
	 */
	private static short[] heroAnimState;

	// ------------------------------------------------------------------
	// Equip screen
	// ------------------------------------------------------------------
	private static byte[] equipCategoryCursor;
	/**
	 * One pager per equipment category, three rows per page, row format 1 (name only, no count
	 * column).
	 */
	private static byte[][] equipListState;
	/**
	 * Written every update by both the equip and the item screen from their category cursors. The
	 * item screen also reads it when a consumable is used.
	 */
	private static int selectedCategory;
	/**
	 * Id parsed from the highlighted row when the action popup opens. selectedEquipped is set by
	 * comparing it with the four equipped-slot stats.
	 */
	private static int selectedItemId;
	private static final String[] equipCategories;
	private static boolean selectedEquipped;
	private static final String[] equipMessages;
	/**
	 * Category name plus the equipped item's name, or a space when that slot is empty; rebuilt by
	 * refreshEquipValues.
	 */
	private static String[] equipSlotLabels;
	/**
	 * [category][row] holds {"id name" plus an equipped suffix when worn, "X" + count,
	 * description}. parseLeadingInt recovers the leading id.
	 */
	private static String[][][] equipRows;
	private static boolean equipActionOpen;
	private static boolean equipWarningOpen;
	/**
	 * Mode-0 selector over the popup's two actions.
	 */
	private static byte[] equipActionCursor;

	// ------------------------------------------------------------------
	// Item screen
	// ------------------------------------------------------------------
	private static byte[] itemCategoryCursor;
	/**
	 * Pagers for the two item tabs, three rows per page, row format 2 (name plus count column).
	 */
	private static byte[][] itemListState;
	private static final String[] itemCategories;
	private static String[][][] itemRows;
	private static boolean consumableActionOpen;
	private static boolean storyItemActionOpen;
	private static boolean itemUnusableNotice;
	private static byte[] itemActionCursor;

	// ------------------------------------------------------------------
	// Skill screen
	// ------------------------------------------------------------------
	private static final String[] skillNames;
	public static boolean skillLearnMode;
	private static byte[] skillCursor;
	private static boolean skillDetailOpen;
	private static boolean skillNotLearned;
	private static boolean skillMaxed;
	private static boolean skillPointsLow;
	/**
	 * Vertical offset of the description text in whichever popup is open: 0 at the top, negative
	 * once scrolled. One value is shared by every popup, so each opener resets it.
	 */
	private static int scrollOffset;
	/**
	 * Most negative allowed scrollOffset. The draw pass writes it as panel height minus text
	 * height when the text overflows. Openers reset it to 0, so scrolling stays locked until the
	 * first draw of the popup.
	 */
	private static int scrollLimit;

	// ------------------------------------------------------------------
	// Task screen
	// ------------------------------------------------------------------
	private static byte[] taskCursor;
	private static String[][] taskRows;
	private static boolean taskDetailOpen;
	// text lines shown for each save slot
	protected static String[][] saveSlotInfo;

	// ------------------------------------------------------------------
	// Sound settings
	// ------------------------------------------------------------------
	private static byte[] soundCursor;
	private static byte[] settingsCursor;

	// ------------------------------------------------------------------
	// Shop
	// ------------------------------------------------------------------
	private static final String[] shopActions;
	private static final String[] shopBuyActions;
	private static final String[] shopSellActions;
	private static byte[] shopCursor;          // top-level buy/sell action selector
	private static byte[] shopBuyCursor;
	private static byte[] shopSellCursor;
	private static byte[][] shopListState;     // {buyState, sellState}
	private static String[][][] shopRows;
	/**
	 * Group set through setShopMode before screen 9 is pushed: 0, 2 and 4 list consumables, while
	 * 1, 3, 5 and 6 list equipment from Item.itemsOfGroup.
	 */
	private static byte shopMode;
	private static boolean shopUsesPlayerItems;
	/**
	 * Equipment offered in equipment mode. Buy rows carry the index into this array, not an
	 * inventory id.
	 */
	private static Item[] shopItems;
	/**
	 * Price parsed from the selected row's second column when a buy or sell panel opens; the
	 * confirm step reuses it.
	 */
	private static int shopPrice;
	private static boolean notEnoughMoney;
	public static boolean buyPanelOpen;
	private static boolean buyConfirmOpen;
	private static boolean soldOutNotice;
	private static boolean sellPanelOpen;
	private static boolean sellConfirmOpen;
	private static boolean bagFullNotice;
	public static boolean purchaseResultOpen;

	// ------------------------------------------------------------------
	// HUD
	// ------------------------------------------------------------------
	public static int scrollPos;         // help/about text scroll offset
	public static int mpFlashTicks;     // MP bar flash counter

	static {
		// Selectors are {index, count, key mode}. Pagers are {index on page, page, page count, per
		// page, items on last page, scroll mode, row format}. Every list starts empty and gets its
		// real count from setPagerItemCount when its screen is built.
		menuCursor = new byte[3];
		initSelector(menuCursor, mainMenuItems.length, 1);
		helpItems = new String[]{"1. 游戏简介", "2. 操作指南", "3. 主角属性", "4. 技能提升",
				"5. 装备系统", "6. 关于任务", "7. 即时战斗", "8. 附加属性"};
		helpCursor = new byte[3];
		initSelector(helpCursor, helpItems.length, 1);

		aboutCursor = new byte[3];
		initSelector(aboutCursor, 2, 1);
		showSelectionBox = false;
		tabNames = new String[]{"装备", "物品", "技能", "任务", "系统"};
		tabCursor = new byte[3];
		initSelector(tabCursor, tabNames.length, 1);

		heroAnimState = new short[2];

		equipCategories = new String[]{"武器", "防具", "靴子", "饰品"};
		equipMessages = new String[]{"此装备已穿无法丢弃！", "是否扔掉？", "等级不够！"};
		equipSlotLabels = new String[equipCategories.length];
		equipCategoryCursor = new byte[3];
		initSelector(equipCategoryCursor, equipCategories.length, 0);
		equipListState = new byte[equipCategories.length][];
		for (int i = 0; i < equipListState.length; i++) {
			equipListState[i] = new byte[7];
			// An empty start: initPager with 0 items gives zero pages and zero items on the last
			// page, so list input and drawing do nothing until refreshEquipValues counts the rows.
			initPager(equipListState[i], 0, 3, (byte) -1, (byte) 1);
		}
		equipRows = new String[equipCategories.length][][];
		equipActionCursor = new byte[3];
		initSelector(equipActionCursor, 2, 0);

		itemCategories = new String[]{"药品", "其他"};
		itemCategoryCursor = new byte[3];
		initSelector(itemCategoryCursor, itemCategories.length, 0);
		itemListState = new byte[itemCategories.length][];
		for (int i = 0; i < itemCategories.length; i++) {
			itemListState[i] = new byte[7];
			initPager(itemListState[i], 0, 3, (byte) -1, (byte) 2);
		}
		itemRows = new String[itemCategories.length][][];

		itemActionCursor = new byte[3];
		initSelector(itemActionCursor, 2, 0);

		// The skill list is the skill-book name table itself, so its length sets both the cursor
		// range and how many rects drawSkillScreen reads.
		skillNames = Item.skillBookNames;
		skillCursor = new byte[3];
		initSelector(skillCursor, skillNames.length, 1);

		taskCursor = new byte[7];
		// Five rows per page, matching the five cells rects[2..6] that drawTaskScreen passes.
		initPager(taskCursor, 0, 5, (byte) -1, (byte) 1);

		soundCursor = new byte[3];
		initSelector(soundCursor, 2, 0);
		settingsCursor = new byte[3];
		initSelector(settingsCursor, 2, 0);
		saveSlotInfo = new String[2][];

		shopActions = new String[]{"购买", "出售"};
		shopBuyActions = new String[]{"购买", "返回"};
		shopSellActions = new String[]{"出售", "返回"};
		shopCursor = new byte[3];
		initSelector(shopCursor, shopActions.length, 0);
		shopBuyCursor = new byte[3];
		// The buy and sell panel cursors are sized by shopActions.length, which is 2 and matches
		// the two labels in shopBuyActions and shopSellActions.
		initSelector(shopBuyCursor, shopActions.length, 0);
		shopSellCursor = new byte[3];
		initSelector(shopSellCursor, shopActions.length, 0);
		shopListState = new byte[shopActions.length][];
		shopListState[0] = new byte[7];
		// Both shop lists page seven rows, matching the seven cells rects[4..10] passed by the
		// shop draw routines.
		initPager(shopListState[0], 0, 7, (byte) -1, (byte) 2);
		shopListState[1] = new byte[7];
		initPager(shopListState[1], 0, 7, (byte) -1, (byte) 2);
		shopRows = new String[shopActions.length][][];
	}

	// =====================   pager helpers   =====================

	private static void initPager(byte[] pager, int totalItems, int perPage,
			byte scrollMode, byte rowFormat) {
		// With 7 items at 3 per page, 7 / 3 = 2 plus one for the remainder gives 3 pages, and 7 %
		// 3 = 1 item on the last page. With 6 items there are 2 pages and the last holds a full 3.
		// With 0 items both counts are 0.
		pager[0] = 0;
		pager[1] = 0;
		byte pageTotal = (byte) (totalItems / perPage);
		if (totalItems % perPage != 0) {
			pageTotal++;
		}
		pager[2] = pageTotal;
		pager[3] = (byte) perPage;
		byte lastPageItems = (byte) (totalItems % perPage);
		if (totalItems != 0 && totalItems % perPage == 0) {
			lastPageItems = pager[3];
		}
		pager[4] = lastPageItems;
		pager[5] = scrollMode;
		pager[6] = rowFormat;
	}

	/**
	 * Recounts a pager after its list was rebuilt while keeping the selection close to where it
	 * was. Example at 3 per page: 7 items shrink to 6 while the cursor sits on the lone last item
	 * (page 2, index 0). The first check wraps the index to 2, the page count drops to 2 so the
	 * page moves to 1, and the last page now holds 3. The cursor ends on item 5, the new last
	 * item.
	 */
	private static void setPagerItemCount(byte[] pager, int totalItems) {
		// An empty list clears position and counts but keeps per-page size, scroll mode and row
		// format, so later recounts still work.
		if (totalItems == 0) {
			pager[0] = 0;
			pager[1] = 0;
			pager[2] = 0;
			pager[4] = 0;
			return;
		}
		byte oldPageTotal = pager[2];
		// move the cursor back when the last item of the last page went away
		if (pager[1] == pager[2] - 1
				&& totalItems < (pager[2] - 1) * pager[3] + pager[4]
				&& pager[0] == pager[4] - 1) {
			// The prefix decrement writes pager[0] before the test. A result below 0 becomes the
			// last index of a full page, which fits the previous page that the next step moves to.
			pager[0] = (byte) (--pager[0] < 0 ? pager[3] - 1 : pager[0]);
		}
		byte pageTotal = (byte) (totalItems / pager[3]);
		if (totalItems % pager[3] != 0) {
			pageTotal++;
		}
		pager[2] = pageTotal;
		if (pageTotal < oldPageTotal && totalItems < (oldPageTotal - 1) * pager[3] + pager[4]) {
			pager[1] = (byte) (--pager[1] < 0 ? 0 : pager[1]);
		}
		byte lastPageItems = (byte) (totalItems % pager[3]);
		if (totalItems % pager[3] == 0) {
			lastPageItems = pager[3];
		}
		pager[4] = lastPageItems;
		// A selection still past the end, for example after many rows vanished at once, resets the
		// pager to the first item of the first page.
		if (selectedIndex(pager) >= (pager[2] - 1) * pager[3] + pager[4]) {
			initPager(pager, totalItems, pager[3], pager[5], pager[6]);
		}
	}

	/**
	 * Rebuilds the item count from pages and last-page size: 3 pages of 3 with 1 on the last gives
	 * 2 * 3 + 1 = 7. An empty pager yields a negative value, which still stops the row loops at
	 * once.
	 */
	private static int getItemTotal(byte[] pager) {
		return (pager[2] - 1) * pager[3] + pager[4];
	}

	/** Handles up/down/fire navigation. Returns -1 on fire, -2 on cancel else 0. */
	private static int handlePagerInput(byte[] pager) {
		// Key 2 steps forward. Past the last row of a page it moves to row 0 of the next page, and
		// past the last page it wraps to the first. Empty pagers ignore the movement keys but
		// still report fire and cancel.
		if (KeyInput.matchesPressed(2)) {
			if (pager[2] <= 0) return 0;
			pager[0]++;
			if (pager[0] > itemsOnCurrentPage(pager) - 1) {
				pager[0] = 0;
				pager[1]++;
				if (pager[1] > pager[2] - 1) {
					pager[1] = 0;
				}
			}
		} else if (KeyInput.matchesPressed(1)) {
			if (pager[2] <= 0) return 0;
			// Stepping back from row 0 goes to the last row of the previous page. From the first
			// page it wraps to the last page's last row, using pager[4] because that page may be
			// partial.
			pager[0]--;
			if (pager[0] < 0) {
				pager[1]--;
				if (pager[1] < 0) {
					pager[1] = (byte) (pager[2] - 1);
					pager[0] = (byte) (pager[4] - 1);
				} else {
					pager[0] = (byte) (pager[3] - 1);
				}
			}
		} else if (KeyInput.matchesPressed(20480)) {
			return -1;
		} else if (KeyInput.matchesPressed(8192)) {
			return -2;
		}
		return 0;
	}

	/**
	 * The last page may hold fewer rows than the others, for example 1 of 3.
	 */
	private static byte itemsOnCurrentPage(byte[] pager) {
		if (pager[1] == pager[2] - 1) return pager[4];
		return pager[3];
	}

	/**
	 * Flat index of the selection: at 3 per page, page 1 row 2 gives 5.
	 */
	private static byte selectedIndex(byte[] pager) {
		return (byte) (pager[1] * pager[3] + pager[0]);
	}

	/**
	 * Draws the current page into cellRects, one cell per row, so the array needs at least perPage
	 * entries. Each row's first entry is "id name", and only the text after the first space is
	 * shown. Formats 2 and 3 also right-align the second entry at the cell's right edge. The
	 * selected row gets highlightFrame and outlined text; other rows get normalFrame, where -1
	 * skips the frame.
	 */
	private static final void drawPagedList(Graphics g, byte[] pager,
			String[][] rows, int[][] cellRects, int[] scrollBarRect,
			int highlightFrame, int normalFrame, int markerFrame) {
		if (pager[2] <= 0) return;
		int textX = 0;
		byte curPage = pager[1];
		byte perPage = pager[3];
		String nameText = null;
		String detailText = null;
		g.setFont(FontSet.menuFont);
		for (int i = 0; i < pager[3]; i++) {
			int[] cell = cellRects[i];
			int itemIdx = perPage * curPage + i;
			if (itemIdx >= getItemTotal(pager)) break;
			// Format 1 leaves detailText null, so no count column is drawn.
			if (pager[6] == 1) {
				// name only
				String rowStr = rows[itemIdx][0];
				int sp = rowStr.indexOf(" ");
				nameText = rowStr.substring(sp + 1);
			} else if (pager[6] == 2) {
				// name + second column
				String rowStr = rows[itemIdx][0];
				int sp = rowStr.indexOf(" ");
				nameText = rowStr.substring(sp + 1);
				detailText = rows[itemIdx][1];
			} else if (pager[6] == 3) {
				// name + second column
				String rowStr = rows[itemIdx][0];
				int sp = rowStr.indexOf(" ");
				nameText = rowStr.substring(sp + 1);
				detailText = rows[itemIdx][1];
			}
			if (i == pager[0]) {
				// highlighted cell
				if (highlightFrame != -1) {
					drawFrameAt(g, highlightFrame, cellRects[i]);
				}
				if (nameText != null) {
					textX = cell[1] + 3;
					// centY centres one text line in the cell height, and the +2 below nudges it
					// down. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so names start 3 px inside
					// the left edge and details end on the right edge.
					int centY = cell[2] + (cell[4] - g.getFont().getHeight()) / 2;
					GameUtil.drawOutlinedString(
							g, nameText, textX, centY + 2, 20, 6158336, 0);
				}
				if (detailText != null) {
					textX = cell[1] + cell[3];
					int centY = cell[2] + (cell[4] - g.getFont().getHeight()) / 2;
					GameUtil.drawOutlinedString(
							g, detailText, textX, centY + 2, 24, 6158336, 0);
				}
			} else {
				// normal cell
				g.setColor(16777215);
				if (normalFrame != -1) {
					drawFrameAt(g, normalFrame, cellRects[i]);
				}
				if (nameText != null) {
					textX = cell[1] + 3;
					int centY = cell[2] + (cell[4] - g.getFont().getHeight()) / 2;
					g.drawString(nameText, textX, centY + 2, 20);
				}
				if (detailText != null) {
					textX = cell[1] + cell[3];
					int centY = cell[2] + (cell[4] - g.getFont().getHeight()) / 2;
					g.drawString(detailText, textX, centY + 2, 24);
				}
			}
		}
		// Drawn after all rows so the marker sits on top of them.
		drawScrollMarker(g, pager, scrollBarRect, markerFrame);
	}

	/** Draws a marker on the scroll bar at the position of the selected item. */
	private static final void drawScrollMarker(Graphics g, byte[] pager,
			int[] scrollBarRect, int markerFrame) {
		// markerY spreads the items evenly over the bar height: with 7 items and a 60 px bar, item
		// 3 lands at top + 3 * 60 / 6 = 30, and the last item lands on the bottom edge. A single
		// item stays at the top, which avoids dividing by zero.
		if (pager[2] <= 0) return;
		int markerX = 0;
		int markerY = 0;
		byte curItem = pager[0];              // index within page
		byte curPage = pager[1];              // page index
		byte perPage = pager[3];              // items per page
		byte itemTotal = (byte) getItemTotal(pager);
		int globalIdx = perPage * curPage + curItem;
		markerX = scrollBarRect[1] + scrollBarRect[3] / 2;
		markerY = scrollBarRect[2];
		if (itemTotal == 1) {
			markerY += 0;
		} else {
			markerY += globalIdx * scrollBarRect[4] / (itemTotal - 1);
		}
		// The marker rect has zero size, so drawFrameAt centres the frame exactly on (markerX,
		// markerY).
		drawFrameAt(g, markerFrame, new int[]{0, markerX, markerY, 0, 0});
	}

	/**
	 * Builds the three-byte selector {index, count, mode} used by handleSelectorInput. The third
	 * argument is stored as the mode that picks the key pair (0 or 1), not as a page size.
	 */
	private static void initSelector(byte[] selector, int itemCount, int keyMode) {
		selector[0] = 0;
		selector[1] = (byte) itemCount;
		selector[2] = (byte) keyMode;
	}

	/**
	 * Simple selector navigation on {index, count, mode}; the mode picks which
	 * key pair moves the index. Returns -1 on fire, -2 on cancel, else 0.
	 */
	private static int handleSelectorInput(byte[] selector) {
		// Both direction checks run in the same call and wrap at the ends: with 8 items, moving
		// back from 0 gives 7 and forward from 7 gives 0. Fire is tested before cancel, so fire
		// wins when both report pressed.
		int result = 0;
		if ((selector[2] == 0 && KeyInput.matchesPressed(4))
				|| (selector[2] == 1 && KeyInput.matchesPressed(1))) {
			selector[0] = (byte) (--selector[0] < 0 ? selector[1] - 1 : selector[0]);
		}
		if ((selector[2] == 0 && KeyInput.matchesPressed(8))
				|| (selector[2] == 1 && KeyInput.matchesPressed(2))) {
			selector[0] = (byte) (++selector[0] > selector[1] - 1 ? 0 : selector[0]);
		}
		if (KeyInput.matchesPressed(20480)) {
			result = -1;
		} else if (KeyInput.matchesPressed(8192)) {
			result = -2;
		}
		return result;
	}

	// =====================   init / frame cache   =====================

	public static final void initGame() {
		// Frame data has to be loaded before buildFrameCache, which scans subImages and frameTable
		// for placeholders. The stack slots are cleared to -1, and no screen is current until the
		// first pushScreen.
		loadFrameData("uidata_n73.bin");
		currentScreen = -1;
		for (int i = screenStack.length - 1; i >= 0; i--) {
			screenStack[i] = -1;
		}
		buildFrameCache();
		// The More Games link comes from the application properties, with the text "null" as
		// fallback.
		GameContext.moreGamesUrl = GameContext.getPropertyOrDefault("Glu-More-Games-URL", "null");
		// result unused
		GameContext.getPropertyOrDefault("MIDlet-Version", "null");
		// Debug switches come from application properties. parseBoolean receives null when the
		// property is absent.
		GameFlags.heroInvincible = GameContext.parseBoolean(
				GameContext.getPropertyOrDefault("MIG-Hero-Invincible", null));
		GameFlags.heroNoCollision = GameContext.parseBoolean(
				GameContext.getPropertyOrDefault("MIG-Hero-No-Collision", null));
		GameContext.loadTexts();
	}

	/**
	 * Decodes each non-null image block into the slot of the same index, the index sub-images name
	 * in their first field. Slots left null make drawFrame print a diagnostic when used.
	 */
	public static final void loadUiImages() {
		byte[][] imageBytes = loadImageBytes("uires.bin");
		for (int i = 0; i < imageBytes.length; i++) {
			if (imageBytes[i] != null) {
				uiImages[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
			}
		}
	}

	/** Returns the cached rectangles of a frame, or null. */
	private static int[][] getFrameRects(int id) {
		// Returns null for a frame without placeholder rectangles. The draw routines index the
		// result directly, so they only use frame ids that carry placeholders.
		return (int[][]) frameCache.get(String.valueOf(id));
	}

	/** Collects the placeholder rectangles of every frame, keyed by packed frame id. */
	private static void buildFrameCache() {
		// Works in two passes. First it gathers every sub-image whose first field is negative,
		// then it scans each frame's triplets and turns those that reference a placeholder into
		// screen rectangles. Data without any placeholder leaves the cache empty.
		frameCache = new Hashtable();
		Hashtable placeholders = new Hashtable();
		for (int i = 0; i < subImages.length; i++) {
			if (subImages[i][0] < 0) {
				placeholders.put(String.valueOf(i), subImages[i]);
			}
		}
		if (placeholders.size() == 0) return;
		for (int s = 0; s < frameTable.length; s++) {
			for (int f = 0; f < frameTable[s].length; f++) {
				for (int e = 0; e < frameTable[s][f].length; e++) {
					Vector rects = new Vector();
					int count = frameTable[s][f][e].length / 3;
					if (count == 0) count = 1;
					for (int i = 0; i < count; i++) {
						String k = String.valueOf(frameTable[s][f][e][i * 3]);
						if (placeholders.containsKey(k)) {
							short[] placeholder = (short[]) placeholders.get(k);
							short subImgID = placeholder[0];
							short w = placeholder[4], h = placeholder[5];
							short dx = frameTable[s][f][e][i * 3 + 1];
							short dy = frameTable[s][f][e][i * 3 + 2];
							// Offsets are relative to a frame drawn at the screen centre, so the
							// rect's top-left is dx - w/2 + 120, dy - h/2 + 160. For w 40, h 20,
							// dx 10, dy -30 that gives x 110, y 120. Field 0 keeps the
							// placeholder's negative marker.
							rects.addElement(new int[]{
								subImgID, dx - (w >> 1) + 120, dy - (h >> 1) + 160, w, h
							});
						}
					}
					if (rects.size() != 0) {
						int[][] frameRects = new int[rects.size()][5];
						for (int i = 0, s2 = i; i < frameRects.length; i++, s2++) {
							frameRects[i] = (int[]) rects.elementAt(s2);
						}
						// The key packs action, frame and sub-frame the same way drawFrame unpacks
						// ids, so getFrameRects(s << 16 | f << 8 | e) finds these rects.
						frameCache.put(String.valueOf(s << 16 | f << 8 | e), frameRects);
					}
				}
			}
		}
	}

	// =====================   rendering primitives   =====================

	public static final void drawFrame(Graphics g, int id, int anchorX, int anchorY) {
		// Unpacks the id into three bytes: 131328 is action 2, frame 1, sub-frame 0. Each triplet
		// is drawn top-left anchored so that its centre lands at anchor plus (dx, dy).
		short[] subImage;
		int actionID = id >> 16 & 255;
		int frameID = id >> 8 & 255;
		int subFrameID = id >> 0 & 255;
		int x = anchorX;
		int y = anchorY;
		short[] frameData = frameTable[actionID][frameID][subFrameID];
		int n = frameData.length;
		int pos = 0;
		while (pos < n) {
			short subImgID = frameData[pos++];
			// A placeholder still takes a whole triplet, so its two offset values are skipped to
			// keep the walk aligned.
			if ((subImage = subImages[subImgID])[0] < 0) {
				// placeholder rect: skip x,y
				pos++;
				pos++;
			} else {
				// Sub-images longer than five fields carry a rotation as their sixth field, which
				// is passed on to GameContext.drawRotated. Shorter ones pass 0.
				short rotation = subImage.length > 5 ? subImage[5] : 0;
				short dx = frameData[pos++];
				short dy = frameData[pos++];
				if (uiImages[subImage[0]] == null) {
					System.out.println(new StringBuffer()
						.append("UI image=null! subImgID=").append(subImgID).toString());
					System.out.println(new StringBuffer()
						.append("\tid=").append(actionID).append("  state=")
						.append(frameID).append("  frameID=").append(subFrameID).toString());
				}
				// Anchor 20 is TOP|LEFT; subtracting half the width and height turns the centre
				// offset into the corner position.
				GameContext.drawRotated(g, uiImages[subImage[0]], subImage[1], subImage[2], subImage[3], subImage[4],
						x + dx - (subImage[3] >> 1), y + dy - (subImage[4] >> 1), 20, rotation);
			}
		}
	}

	public static final void drawFrameAt(Graphics g, int id, int[] rect) {
		// Anchors the frame at the rect's centre. Zero-size rects, as the arrow and marker callers
		// pass, anchor it at their corner point.
		drawFrame(g, id, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
	}

	public static final void drawFullscreenFrame(Graphics g, int id) {
		drawFrameAt(g, id, screenRect);
	}

	public static final void drawMessageBox(Graphics g, String title,
			String okText, String cancelText) {
		// Covers the screen with fillAlphaRect, then splits a title wider than the screen (length
		// times charWidth above 240) at half its character count onto two baseline-centred lines
		// at 160 ± lineHeight / 2. For example, 20 characters at width 13 give 260 px and split 10
		// and 10. Anchor 65 is BASELINE|HCENTER. The soft-key labels sit bottom-left (36) and
		// bottom-right (40), and null omits either one.
		GameUtil.fillAlphaRect(g, 0, 0, 240, 320, -532660160);
		g.setColor(16777215);
		if (title.length() * FontSet.charWidth > 240) {
			// two-line centered
			g.drawString(title.substring(0, title.length() >> 1),
					120, 160 - FontSet.lineHeight / 2, 65);
			g.drawString(title.substring(title.length() >> 1, title.length()),
					120, 160 + FontSet.lineHeight / 2, 65);
		} else {
			g.drawString(title, 120, 160, 65);
		}
		if (okText != null) g.drawString(okText, 8, 315, 36);
		if (cancelText != null) g.drawString(cancelText, 232, 315, 40);
	}

	/**
	 * Reads the id before the first space of a row's first entry, the prefix every row builder
	 * here writes. A non-numeric prefix logs the exception and yields 0.
	 */
	private static int parseLeadingInt(String s) {
		try {
			return Integer.parseInt(s.substring(0, s.indexOf(" ")), 10);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return 0;
		}
	}

	// =====================   text-array helpers   =====================

	protected static final String[] toStringArray(Vector v) {
		// Copies the elements in order into a new array; each one has to be a String.
		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) v.elementAt(i);
		}
		return result;
	}

	/**
	 * Converts a Vector of row Vectors into String[][] and then empties the source, so callers
	 * cannot reuse that Vector after the call.
	 */
	protected static final String[][] toStringMatrix(Vector v) {
		String[][] result = new String[v.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = toStringArray((Vector) v.elementAt(i));
		}
		v.removeAllElements();
		return result;
	}

	// =====================   screen stack   =====================

	public static final void setPlayer(PlayerCharacter p) {
		// Has to run before any screen that reads stats or inventory is pushed.
		player = p;
	}

	public static final void updateCurrentScreen() {
		// Only the top screen receives input; lower stacked screens are drawn but not updated.
		updateScreen(currentScreen);
	}

	public static final void drawScreenStack(Graphics g) {
		// Painted bottom to top, so the topmost screen's drawing covers the ones below.
		for (int i = 0; i <= stackTop; i++) {
			drawScreen(g, screenStack[i]);
		}
	}

	/**
	 * If the id is already stacked, everything above it is dropped and it becomes current again;
	 * otherwise it is pushed. In both cases scrollPos is reset and the screen's init routine runs.
	 * Menus therefore pop themselves and push the next id, which rebuilds that screen from current
	 * player data. Example: with [0] stacked, pushScreen(1) gives [0, 1], and pushScreen(0) then
	 * cuts back to [0].
	 */
	public static final void pushScreen(int screenId) {
		boolean found = false;
		for (int i = 0; i <= stackTop; i++) {
			if (screenStack[i] == screenId) {
				found = true;
				stackTop = i;
				currentScreen = screenStack[stackTop];
				break;
			}
		}
		if (!found) {
			currentScreen = screenId;
			screenStack[++stackTop] = currentScreen;
		}
		scrollPos = 0;
		initScreen(currentScreen);
	}

	/**
	 * Popping does not rerun init for the screen below. An empty stack leaves currentScreen at -1
	 * and stackTop clamped at -1.
	 */
	public static final void popScreen() {
		if (--stackTop >= 0) {
			currentScreen = screenStack[stackTop];
		} else {
			currentScreen = -1;
			if (stackTop < -1) stackTop = -1;
		}
	}

	// =====================   stat value refresh   =====================

	private static void refreshStatValues() {
		// Formats the player's stats into the nine display strings, in statLabels order. Index 4
		// uses getGold rather than a stat slot, and screens append the maxima themselves.
		statValues[0] = new StringBuffer().append(player.stats[0]).append("级").toString();
		statValues[1] = new StringBuffer().append(player.stats[4]).append("").toString();
		statValues[2] = new StringBuffer().append(player.stats[6]).append("").toString();
		statValues[3] = new StringBuffer().append(player.stats[10]).append("").toString();
		statValues[4] = new StringBuffer().append(player.getGold()).append("两").toString();
		statValues[5] = new StringBuffer().append(player.stats[8]).append(" ").toString();
		statValues[6] = new StringBuffer().append(player.stats[9]).append(" ").toString();
		statValues[7] = new StringBuffer().append(player.stats[30]).append("").toString();
		statValues[8] = new StringBuffer().append(player.stats[32]).append("%").toString();
	}

	// =====================   Main menu   =====================

	private static final void initMainScreen() {
		// Resets the intro animation, stops a playing track, and recreates the title track (music
		// file 0), starting it only when sound is on. Particles are then spawned over the whole
		// 240x320 screen.
		introFrame = 0;
		introDrawCount = 0;
		if (GameContext.music != null && GameContext.music.getState() == 400) {
			GameUtil.stopPlayer(GameContext.music);
		}
		GameContext.music = GameUtil.createPlayer(GameContext.musicFileNames[0]);
		if (GameContext.musicOn) {
			GameUtil.play(GameContext.music);
			GameContext.currentMusicIndex = 0;
			GameContext.currentMusicLoops = 0;
		}
		GameContext.spawnParticles(0, 0, 240, 320);
	}

	/**
	 * If the title track has stopped while sound is on, it is recreated and started looping.
	 * currentMusicLoops -1 asks for endless looping.
	 */
	private static final void updateMainScreen() {
		// A track that was null is only created here, not started. On the next update with sound
		// on it is not in state 400, so it is recreated and started looping.
		if (GameContext.music == null) {
			GameContext.music = GameUtil.createPlayer(GameContext.musicFileNames[0]);
		} else if (GameContext.musicOn && GameContext.music.getState() != 400) {
			GameContext.currentMusicLoops = -1;
			GameContext.currentMusicIndex = 0;
			GameContext.music = GameUtil.createPlayer(GameContext.musicFileNames[0]);
			GameUtil.playLooped(GameContext.music, GameContext.currentMusicLoops);
		}
		GameContext.updateParticles();

		int fireAction;
		// Dialogs are checked in priority order and each one takes the keys, so the menu cursor
		// cannot move while any of them is open.
		if (confirmBrowserExit) {
			if (KeyInput.matchesPressed(20480)) {
				// Fire only records exitConfirmed. The dialog flag stays set, so the overlay stays
				// on screen, and cancel clears both.
				exitConfirmed = true;
			} else if (KeyInput.matchesPressed(8192)) {
				exitConfirmed = false;
				confirmBrowserExit = false;
			}
		} else if (confirmQuit) {
			if (KeyInput.matchesPressed(20480)) {
				popScreen();
				GameContext.exitGame();
			} else if (KeyInput.matchesPressed(8192)) {
				confirmQuit = false;
			}
		} else if (noSaveNotice) {
			if (KeyInput.matchesPressed(8192)) {
				noSaveNotice = false;
			}
		} else if (confirmReturn) {
			// Either key accepts this notice. It pops the menu and starts a new game with the same
			// call the first menu entry uses.
			if (KeyInput.matchesPressed(20480) || KeyInput.matchesPressed(8192)) {
				confirmReturn = false;
				popScreen();
				GameContext.beginNewGame(0);
			}
		} else {
			fireAction = 0;
			// Menu input is ignored until the intro animation has reached its last frame
			// (introFrame 6).
			if (introFrame == 6) {
				fireAction = handleSelectorInput(menuCursor);
			}
			switch (fireAction) {
				case -1:
					switch (menuCursor[0]) {
						case 0:
							popScreen();
							GameContext.beginNewGame(0);
							break;
						case 1:
							// Continue first refreshes the save-slot flags and checks slot 0 only.
							// The game record and the shop record are both loaded before
							// continueSavedGame(0).
							GameContext.readSaveSlots();
							if (GameContext.saveSlotFilled[0]) {
								popScreen();
								GameContext.loadRecord("WULIN2_V1.0.0_RMS_GAME", 1);
								GameContext.loadRecord("WULIN2_V1.0.0_RMS_SHOP_INFO", 1);
								GameContext.continueSavedGame(0);
							} else {
								noSaveNotice = true;
							}
							break;
						case 2:
							popScreen();
							GameContext.startChallenge(28);
							break;
						case 3:
							confirmBrowserExit = true;
							break;
						case 4:
							popScreen();
							// Help and About replace the main menu instead of stacking on it.
							// Their cancel pushes 0 again, which reruns initMainScreen and
							// restarts the intro.
							pushScreen(1);
							break;
						case 5:
							popScreen();
							pushScreen(2);
							break;
						case 6:
							// Turning sound on builds a fresh title player; turning it off stops
							// the current one.
							GameContext.musicOn = !GameContext.musicOn;
							if (GameContext.musicOn) {
								GameContext.music = GameUtil.createPlayer(GameContext.musicFileNames[0]);
								GameUtil.play(GameContext.music);
							} else {
								GameUtil.stopPlayer(GameContext.music);
							}
							break;
						case 7:
							confirmQuit = true;
							break;
					}
					break;
			}
		}
	}

	/**
	 * 327680 is action 5 in the packed frame id, so introFrame picks sub-frame 0..6 of the title
	 * animation. The frame's placeholder rects give the row positions for the eight menu items.
	 */
	private static final void drawMainScreen(Graphics g) {
		// The rects come from the same intro sub-frame as the art, so each animation frame carries
		// its own row positions and the items move with it.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawFullscreenFrame(g, 327680 + introFrame);
		int[][] rects = getFrameRects(327680 + introFrame);
		g.setColor(16777215);
		g.setFont(FontSet.menuFont);
		int i;
		// After the intro, rows are right-aligned (anchor 24). The selected row sits at x 230
		// behind highlight frame 328192 (action 5, frame 2), shifted 18 px left, and the others
		// sit at x 239. Row 6 adds the sound-state suffix.
		if (introFrame == 6) {
			g.setFont(FontSet.menuFont);
			String suffix = null;
			for (i = 0; i < rects.length; i++) {
				if (i == 6) {
					suffix = GameContext.musicOn ? " 开" : " 关";
				} else {
					suffix = "";
				}
				g.setColor(highlightColor);
				if (i == menuCursor[0]) {
					drawFrameAt(g, 328192, new int[]{
						rects[i][0], rects[i][1] - 18, rects[i][2], rects[i][3], rects[i][4]
					});
					GameUtil.drawOutlinedString(g,
							new StringBuffer().append(mainMenuItems[i]).append(suffix).toString(),
							230, rects[i][2]
									+ (rects[i][4] - g.getFont().getHeight()) / 2,
							24, whiteColor, 0);
				} else {
					g.drawString(new StringBuffer().append(mainMenuItems[i]).append(suffix)
							.toString(), 239,
							rects[i][2] + (rects[i][4] - g.getFont().getHeight()) / 2, 24);
				}
			}
		} else {
			g.setColor(highlightColor);
			g.setFont(FontSet.menuFont);
			for (i = 0; i < rects.length; i++) {
				g.drawString(mainMenuItems[i], 239,
						rects[i][2] + (rects[i][4] - g.getFont().getHeight()) / 2, 24);
			}
		}

		// advance the menu intro animation
		introDrawCount++;
		// Two draws per sub-frame: starting from 0, the twelfth draw reaches sub-frame 6, which is
		// then held and unlocks menu input.
		if (introDrawCount >= 2) {
			introFrame++;
			if (introFrame >= 7) introFrame = 6;
			introDrawCount = 0;
		}

		// left soft key label
		g.setColor(16777215);
		g.setFont(FontSet.menuFont);
		g.drawString("选择", 0, 320, 36);

		// The three overlays come after the menu so they cover it; particles are painted last,
		// over everything.
		if (confirmBrowserExit) {
			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, -532660160);
			g.setColor(16777215);
			g.drawString("是否退出游戏并打开浏览器？", 120, 160, 65);
			g.drawString("是", 8, 317, 36);
			g.drawString("否", 232, 317, 40);
		}
		if (confirmQuit) {
			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, -532660160);
			g.setColor(16777215);
			g.drawString("确定退出游戏吗？", 120, 160, 65);
			g.drawString("是", 8, 317, 36);
			g.drawString("否", 232, 317, 40);
		}
		if (noSaveNotice) {
			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, -532660160);
			g.setColor(16777215);
			g.drawString("没有有效的存档!", 120, 160, 65);
			g.drawString("返回", 237, 320, 40);
		}
		GameContext.paintParticles(g);
	}

	// =====================   Help screen   =====================

	public static final void initHelpScreen() {
		// Stops a playing track without recreating it, then reloads the texts before helpText is
		// drawn.
		if (GameContext.music != null && GameContext.music.getState() == 400) {
			GameUtil.stopPlayer(GameContext.music);
		}
		GameContext.loadTexts();
	}

	private static final void updateHelpScreen() {
		// Only cancel acts: it replaces the help screen with a freshly initialised main menu.
		switch (handleSelectorInput(helpCursor)) {
			case -2:
				popScreen();
				pushScreen(0);
				break;
		}
	}

	public static final void drawHelpScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		drawFullscreenFrame(g, 0);
		int[][] rects = getFrameRects(0);
		g.setColor(16777215);

		// The text starts at the bottom of text rect 2 (offset rects[2][4] - scrollPos) and moves
		// up 2 px per draw. Once scrollPos passes the rect height plus the text height plus 5, the
		// text has left the top and restarts from 0. drawWrappedText returns the height it used.
		int textHeight = GameUtil.drawWrappedText(g, GameContext.helpText,
				rects[2][4] - scrollPos, rects[2], 17);
		scrollPos += 2;
		if (scrollPos > rects[2][4] + textHeight + 5) {
			scrollPos = 0;
		}
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		// The screen title is centred in rect 1 near the bottom edge and the game title in rect 0.
		// Anchor 17 is TOP|HCENTER.
		g.drawString("帮助", rects[1][1] + rects[1][3] / 2,
				320 - g.getFont().getHeight() - 2, 17);
		g.drawString("武林传之刀剑江湖录", rects[0][1] + rects[0][3] / 2,
				(rects[0][2] + (rects[0][4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);
		drawSoftKeys(g);
	}

	// =====================   About screen   =====================

	private static final void initAboutScreen() {
		// Same steps as initHelpScreen, here before aboutText is drawn.
		if (GameContext.music != null && GameContext.music.getState() == 400) {
			GameUtil.stopPlayer(GameContext.music);
		}
		GameContext.loadTexts();
	}

	private static final void updateAboutScreen() {
		switch (handleSelectorInput(aboutCursor)) {
			case -2:
				popScreen();
				pushScreen(0);
				break;
		}
	}

	private static final void drawAboutScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		drawFullscreenFrame(g, 0);
		int[][] rects = getFrameRects(0);
		g.setColor(15979397);
		g.drawString("武林传之刀剑江湖录", rects[0][1] + rects[0][3] / 2,
				(rects[0][2] + (rects[0][4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);
		g.setColor(16777215);
		// Scrolls like the help text; the reset test adds the same three terms in another order.
		int textHeight = GameUtil.drawWrappedText(g, GameContext.aboutText,
				rects[2][4] - scrollPos, rects[2], 17);
		scrollPos += 2;
		if (scrollPos > textHeight + rects[2][4] + 5) {
			scrollPos = 0;
		}
		g.setColor(15979397);
		g.drawString("关于", rects[1][1] + rects[1][3] / 2,
				320 - g.getFont().getHeight() - 2, 17);
		drawSoftKeys(g);
	}

	/**
	 * Resets the clip to the full screen, then fills the left soft-key backing at (8, 298) and
	 * adds a two-line edge at its bottom. With showSelectionBox set, a further box and a vertical
	 * line are drawn just left of it.
	 */
	private static final void drawSoftKeys(Graphics g) {
		g.setColor(336149);
		g.setClip(0, 0, 240, 320);
		if (showSelectionBox) {
			g.fillRect(5, 298, 42, 13);
			g.setColor(0);
			g.drawLine(4, 298, 4, 309);
			g.setColor(336149);
		}
		g.fillRect(8, 298, 45, 18);
		g.setColor(10800087);
		g.drawLine(8, 316, 53, 316);
		g.setColor(0);
		g.drawLine(8, 315, 53, 315);
	}

	// =====================   Status / tab menu   =====================

	private static final void initStatusScreen() {
		// GameContext.musicPaused records that the in-game track was stopped here. The shop exit path
		// uses it when deciding to restart.
		if (GameContext.music != null && GameContext.music.getState() == 400) {
			GameContext.musicPaused = true;
			GameUtil.stopPlayer(GameContext.music);
		}
		// Stat strings are refreshed only on entry, so the values shown are those from when the
		// tab menu opened.
		refreshStatusValues();
	}

	private static void refreshStatusValues() {
		refreshStatValues();
	}

	private static final void updateTabMenu() {
		// Fire on the return dialog pops the tab menu, stops the music and switches to scene 2.
		if (confirmMenuReturn) {
			if (KeyInput.matchesPressed(20480)) {
				confirmMenuReturn = false;
				popScreen();
				if (GameContext.music != null && GameContext.music.getState() == 400) {
					GameUtil.stopPlayer(GameContext.music);
				}
				GameContext.setScene((byte) 2);
			} else if (KeyInput.matchesPressed(8192)) {
				confirmMenuReturn = false;
			}
		} else {
			switch (handleSelectorInput(tabCursor)) {
				case -2:
					// Closing the tab menu restarts the current game track if sound is on and
					// returns to game state 4; with no track recorded (-1) nothing restarts.
					popScreen();
					if (GameContext.musicOn && GameContext.currentMusicIndex >= 0) {
						GameContext.music = GameUtil.createPlayer(
								GameContext.musicFileNames[GameContext.currentMusicIndex]);
						GameUtil.play(GameContext.music);
					}
					GameContext.setScene((byte) 4);
					break;
				case -1:
					// Tab i opens screen i + 4 (equip 4, items 5, skills 6, tasks 7, system 8) in
					// place of the tab menu. Those screens come back by pushing 3, which reruns
					// initStatusScreen.
					switch (tabCursor[0]) {
						case 0:
							popScreen();
							pushScreen(4);
							break;
						case 1:
							popScreen();
							pushScreen(5);
							break;
						case 2:
							popScreen();
							pushScreen(6);
							break;
						case 3:
							popScreen();
							pushScreen(7);
							break;
						case 4:
							popScreen();
							pushScreen(8);
							break;
					}
					break;
			}
		}
	}

	/**
	 * Layout comes from frame 131072 (action 2, frame 0): rect 0 title, rects 1 to 5 tabs, 7 hero
	 * sprite, 8 name, 9 level, 10 to 15 label/value pairs for statLabels 1, 2 and 3, and 16 gold.
	 */
	private static final void drawStatusScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		drawFullscreenFrame(g, 131072);
		int[][] rects = getFrameRects(131072);
		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);

		int i = 0;
		while (i < tabNames.length) {
			int[] cell = rects[i + 1];
			if (i == tabCursor[0]) {
				drawFrameAt(g, 2, cell);
				g.setColor(16777215);
			} else {
				g.setColor(9101542);
			}
			g.drawString(tabNames[i], cell[1] + cell[3] / 2,
					cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 1, 17);
			if (i == 4) {
				g.setColor(336149);
				g.fillRect(cell[1] + cell[3] / 2 - 28,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 29, 58, 22);
			}
			i++;
		}
		drawHeroSprite(g, rects[7]);
		int[] r2 = rects[8];
		// The name is looked up in the text table by stats[19] and drawn outlined and centred.
		GameUtil.drawOutlinedString(g, GameContext.getString(player.stats[19]),
				r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2,
				17, 16777215, 0);
		int[] r3 = rects[9];
		g.setColor(3190519);
		g.drawString(statValues[0], r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()), 17);
		g.setColor(336149);
		g.fillRect(11, 176, 156, 99);

		int[] r4 = rects[10];
		g.setColor(16777215);
		g.drawString(statLabels[1], r4[1] + r4[3] / 2,
				r4[2] + (r4[4] - g.getFont().getHeight()) / 2, 17);
		int[] r5 = rects[11];
		// Values show current over maximum: stats 4 over 5, 6 over 7, and 10 over 24.
		g.drawString(new StringBuffer().append(statValues[1]).append("/")
				.append(player.stats[5]).toString(),
				r5[1] + r5[3] / 2, r5[2] + (r5[4] - g.getFont().getHeight()) / 2, 17);
		int[] r6 = rects[12];
		g.drawString(statLabels[2], r6[1] + r6[3] / 2,
				r6[2] + (r6[4] - g.getFont().getHeight()) / 2, 17);
		int[] r7 = rects[13];
		g.drawString(new StringBuffer().append(statValues[2]).append("/")
				.append(player.stats[7]).toString(),
				r7[1] + r7[3] / 2, r7[2] + (r7[4] - g.getFont().getHeight()) / 2, 17);
		int[] r8 = rects[14];
		g.drawString(statLabels[3], r8[1] + r8[3] / 2,
				r8[2] + (r8[4] - g.getFont().getHeight()) / 2, 17);
		int[] r9 = rects[15];
		g.drawString(new StringBuffer().append(statValues[3]).append("/")
				.append(player.stats[24]).toString(),
				r9[1] + r9[3] / 2, r9[2] + (r9[4] - g.getFont().getHeight()) / 2, 17);
		g.setColor(15979397);
		int[] r10 = rects[16];
		g.drawString(statValues[4], r10[1] + r10[3] / 2,
				r10[2] + (r10[4] - g.getFont().getHeight()) / 2 - 2, 17);

		// The return confirmation covers the whole screen while updateTabMenu waits for fire or
		// cancel.
		if (confirmMenuReturn) {
			GameUtil.fillAlphaRect(g, 0, 0, 240, 320, -532660160);
			g.setColor(16777215);
			GameUtil.drawWrappedText(g,
					"确定返回主菜单?&尚未保存的游戏进度将丢失!",
					20, new int[]{0, 10, 106, 220, 106}, 17);
			g.drawString("是", 8, 315, 36);
			g.drawString("否", 232, 315, 40);
		}
	}

	/**
	 * Two-tone line, one colour a pixel above y and the other on y. The save screen draws it above
	 * and below its heading.
	 */
	private static final void drawSeparatorLine(Graphics g, int x1, int x2, int y) {
		g.setColor(8882054);
		g.drawLine(x1, y - 1, x2, y - 1);
		g.setColor(4605510);
		g.drawLine(x1, y, x2, y);
	}

	/** Draws the hero's sprite centred near the bottom of the rect. */
	private static final void drawHeroSprite(Graphics g, int[] rect) {
		// The sprite is chosen by the hero's attribute 6 and advanced one step of action 5 per
		// draw, so its speed follows the draw rate. It is centred horizontally and placed 15 px
		// above the rect's bottom.
		short spriteId = GameContext.hero.attributes[6];
		Sprite2 heroSprite;
		(heroSprite = Actor.animations[spriteId]).advance(5, heroAnimState);
		heroSprite.drawFrame(g, 5, heroAnimState[0],
				rect[1] + (rect[3] >> 1),
				rect[2] + rect[4] - 15, false);
	}

	// =====================   Equip screen   =====================

	private static final void initEquipScreen() {
		refreshEquipValues();
	}

	/**
	 * Rebuilds the slot labels and the four category lists from the inventory Hashtable. Row order
	 * follows Hashtable enumeration, not id order, so positions can shift between rebuilds;
	 * setPagerItemCount then refits each pager.
	 */
	private static final void refreshEquipValues() {
		Item weapon;
		Item armour;
		Item boots;
		Item accessory;
		// Stats 26 to 29 hold the inventory ids worn in the four category slots. getItem resolves
		// them, and a null result shows a blank name.
		weapon = player.getItem(player.stats[26]);
		equipSlotLabels[0] = new StringBuffer()
				.append(equipCategories[0]).append("：")
				.append(weapon != null ? weapon.name : " ").toString();
		armour = player.getItem(player.stats[27]);
		equipSlotLabels[1] = new StringBuffer()
				.append(equipCategories[1]).append("：")
				.append(armour != null ? armour.name : " ").toString();
		boots = player.getItem(player.stats[28]);
		equipSlotLabels[2] = new StringBuffer()
				.append(equipCategories[2]).append("：")
				.append(boots != null ? boots.name : " ").toString();
		accessory = player.getItem(player.stats[29]);
		equipSlotLabels[3] = new StringBuffer()
				.append(equipCategories[3]).append("：")
				.append(accessory != null ? accessory.name : " ").toString();

		Vector cat0Rows = new Vector();
		Vector cat1Rows = new Vector();
		Vector cat2Rows = new Vector();
		Vector cat3Rows = new Vector();
		Enumeration invIds = player.items.keys();
		while (invIds.hasMoreElements()) {
			String idStr = (String) invIds.nextElement();
			Item it = (Item) player.items.get(idStr);
			int invId = Integer.parseInt(idStr);
			Vector rowVec = new Vector();
			if (!(invId == player.stats[26]
					|| invId == player.stats[27]
					|| invId == player.stats[28]
					|| invId == player.stats[29])) {
				rowVec.addElement(new StringBuffer().append(idStr)
						.append(" ").append(it.name).toString());
			} else {
				rowVec.addElement(new StringBuffer().append(idStr)
						.append(" ").append(it.name).append("(已装备)").toString());
			}
			rowVec.addElement(new StringBuffer()
					.append("X").append(String.valueOf(it.stats[18])).toString());
			rowVec.addElement(it.describe());
			short category;
			// Items whose category falls outside 0 to 3 are left out of every list.
			if ((category = it.getCategory()) == 0) {
				cat0Rows.addElement(rowVec);
			} else if (category == 1) {
				cat1Rows.addElement(rowVec);
			} else if (category == 2) {
				cat2Rows.addElement(rowVec);
			} else if (category == 3) {
				cat3Rows.addElement(rowVec);
			}
		}
		equipRows[0] = toStringMatrix(cat0Rows);
		equipRows[1] = toStringMatrix(cat1Rows);
		equipRows[2] = toStringMatrix(cat2Rows);
		equipRows[3] = toStringMatrix(cat3Rows);

		// Counts are applied only after all four matrices exist, and stats are refreshed because
		// equipping changes them.
		setPagerItemCount(equipListState[0], equipRows[0].length);
		setPagerItemCount(equipListState[1], equipRows[1].length);
		setPagerItemCount(equipListState[2], equipRows[2].length);
		setPagerItemCount(equipListState[3], equipRows[3].length);
		refreshStatValues();
	}

	private static final void updateEquipScreen() {
		// The level warning takes any key and blocks everything else for that frame.
		if (equipWarningOpen) {
			if (KeyInput.isPressed()) {
				equipWarningOpen = false;
			}
			return;
		}
		if (equipActionOpen) {
			// The popup re-reads the highlighted row on every frame rather than using
			// selectedItemId.
			byte cat = equipCategoryCursor[0];
			byte selIdx = selectedIndex(equipListState[cat]);
			String[] row = equipRows[cat][selIdx];
			int selectedId = parseLeadingInt(row[0]);

			int actionResult = handleSelectorInput(equipActionCursor);
			// Holding key 2 scrolls the description by 8 px per frame toward scrollLimit, and key
			// 1 scrolls back toward 0. A 60 px panel with 140 px of text has a limit of -80,
			// reached after ten frames.
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			switch (actionResult) {
				case -2:
					equipActionOpen = false;
					break;
				case -1:
					switch (equipActionCursor[0]) {
						case 0: {
							// Unequipping and a successful equip both rebuild lists and stats.
							// When equipItem returns false, the item stays unworn and the level
							// warning opens instead.
							if (selectedEquipped) {
								player.unequipItem(selectedId);
								equipActionOpen = false;
								refreshEquipValues();
							} else if (!player.equipItem(selectedId)) {
								equipWarningOpen = true;
								equipActionOpen = false;
							} else {
								equipActionOpen = false;
								refreshEquipValues();
							}
							break;
						}
						case 1:
							equipActionOpen = false;
							break;
					}
					return;
			}
			return;
		}

		// The category cursor (key mode 0) and the list pager (keys 1 and 2) are both read each
		// frame. Each category keeps its own pager position when the category changes.
		handleSelectorInput(equipCategoryCursor);
		selectedCategory = equipCategoryCursor[0];
		switch (handlePagerInput(equipListState[selectedCategory])) {
			case -2:
				popScreen();
				pushScreen(3);
				break;
			case -1: {
				// Fire on an empty category opens nothing but still resets the scroll.
				if (equipListState[selectedCategory][2] > 0) {
					equipActionOpen = true;
					String[] info = equipRows[selectedCategory][selectedIndex(
							equipListState[selectedCategory])];
					selectedItemId = parseLeadingInt(info[0]);
					info[0].endsWith("(已装备)");
					// Whether the item is worn is decided by comparing its id with the four
					// equipped-slot stats.
					if (selectedItemId == player.stats[26]
							|| selectedItemId == player.stats[27]
							|| selectedItemId == player.stats[29]
							|| selectedItemId == player.stats[28]) {
						selectedEquipped = true;
					} else {
						selectedEquipped = false;
					}
				}
				scrollLimit = 0;
				scrollOffset = 0;
				return;
			}
		}
	}

	/**
	 * Layout comes from frame 131328 (action 2, frame 1): rects 1 to 12 are label/value pairs, 13
	 * to 16 category tabs, 17 the icon, 18 to 20 list cells, 21 the scroll bar and 22 gold. The
	 * action popup uses frame 131335.
	 */
	private static final void drawEquipScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(131328);
		drawFullscreenFrame(g, 131328);

		Item selItem = null;
		Item equipped = null;
		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);

		int i;
		g.setColor(16777215);
		int[] r2 = rects[1];
		g.drawString(statLabels[1], r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r3 = rects[2];
		g.drawString(statValues[1], r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()) / 2, 17);
		int[] r4 = rects[3];
		g.drawString(statLabels[2], r4[1] + r4[3] / 2,
				r4[2] + (r4[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r5 = rects[4];
		g.drawString(statValues[2], r5[1] + r5[3] / 2,
				r5[2] + (r5[4] - g.getFont().getHeight()) / 2, 17);
		int[] r6 = rects[5];
		g.drawString(statLabels[5], r6[1] + r6[3] / 2,
				r6[2] + (r6[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r7 = rects[6];
		g.drawString(statValues[5], r7[1] + r7[3] / 2,
				r7[2] + (r7[4] - g.getFont().getHeight()) / 2, 17);
		int[] r8 = rects[7];
		g.drawString(statLabels[6], r8[1] + r8[3] / 2,
				r8[2] + (r8[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r9 = rects[8];
		g.drawString(statValues[6], r9[1] + r9[3] / 2,
				r9[2] + (r9[4] - g.getFont().getHeight()) / 2, 17);
		int[] r10 = rects[9];
		g.drawString(statLabels[7], r10[1] + r10[3] / 2,
				r10[2] + (r10[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r11 = rects[10];
		g.drawString(statValues[7], r11[1] + r11[3] / 2,
				r11[2] + (r11[4] - g.getFont().getHeight()) / 2, 17);
		int[] r12 = rects[11];
		g.drawString(statLabels[8], r12[1] + r12[3] / 2,
				r12[2] + (r12[4] - g.getFont().getHeight()) / 2 + 1, 17);
		int[] r13 = rects[12];
		g.drawString(statValues[8], r13[1] + r13[3] / 2,
				r13[2] + (r13[4] - g.getFont().getHeight()) / 2, 17);

		i = 0;
		while (i < equipCategories.length) {
			int[] cell = rects[i + 13];
			if (i == equipCategoryCursor[0]) {
				drawFrameAt(g, 131333, cell);
				GameUtil.drawOutlinedString(g, equipCategories[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 1, 17, 16777215, 0);
			} else {
				g.setColor(10393493);
				g.drawString(equipCategories[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 1, 17);
			}
			i++;
		}

		byte category = equipCategoryCursor[0];
		String[][] catRows = equipRows[category];
		int[] r14 = rects[17];
		// The icon frame is 256 plus the item's stats[15], that is, action 0, frame 1, sub-frame
		// stats[15].
		if (catRows.length != 0) {
			selItem = player.getItem(parseLeadingInt(catRows[selectedIndex(equipListState[category])][0]));
			drawFrameAt(g, 256 + selItem.stats[15], r14);
		}

		int[][] slotRects = new int[][]{rects[18], rects[19], rects[20]};
		drawPagedList(g, equipListState[category], equipRows[category], slotRects, rects[21], 131334, -1, 3);

		// Category c is compared against the item worn in slot stats[26 + c].
		switch (category) {
			case 0:
				i = 26;
				break;
			case 1:
				i = 27;
				break;
			case 2:
				i = 28;
				break;
			default:
				i = 29;
		}
		equipped = player.getItem(player.stats[i]);
		// Beside each stat row, frame 8 marks a gain and frame 7 a loss of the selected item
		// against the worn one, for item stats 7, 8, 0, 1, 9 and 10 in row order. With nothing
		// worn, any positive value counts as a gain; equal values show no arrow.
		if (selItem != null) {
			// up/down arrows comparing the selected item with the equipped one
			r14 = rects[1];
			if ((equipped == null && selItem.stats[7] > 0)
					|| (equipped != null && selItem.stats[7] > equipped.stats[7])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[7] < equipped.stats[7]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
			r14 = rects[3];
			if ((equipped == null && selItem.stats[8] > 0)
					|| (equipped != null && selItem.stats[8] > equipped.stats[8])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[8] < equipped.stats[8]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
			r14 = rects[5];
			if ((equipped == null && selItem.stats[0] > 0)
					|| (equipped != null && selItem.stats[0] > equipped.stats[0])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[0] < equipped.stats[0]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
			r14 = rects[7];
			if ((equipped == null && selItem.stats[1] > 0)
					|| (equipped != null && selItem.stats[1] > equipped.stats[1])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[1] < equipped.stats[1]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
			r14 = rects[9];
			if ((equipped == null && selItem.stats[9] > 0)
					|| (equipped != null && selItem.stats[9] > equipped.stats[9])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[9] < equipped.stats[9]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
			r14 = rects[11];
			if ((equipped == null && selItem.stats[10] > 0)
					|| (equipped != null && selItem.stats[10] > equipped.stats[10])) {
				drawFrameAt(g, 8, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			} else if (equipped != null && selItem.stats[10] < equipped.stats[10]) {
				drawFrameAt(g, 7, new int[]{0, r14[1] + r14[3] + 6, r14[2] + r14[4] / 2, 0, 0});
			}
		}

		// gold display
		int[] r17 = rects[22];
		g.setColor(15979397);
		g.drawString(statValues[4], r17[1] + r17[3] / 2,
				r17[2] + (r17[4] - g.getFont().getHeight()) / 2 - 2, 17);

		// equip action menu popup
		if (equipActionOpen) {
			int[][] confirmRects;
			// The panel fills rect 0 of frame 131335, then the frame gives two action buttons
			// (rects 1 and 2) and the description area (rect 3). The first label is swapped when
			// the item is not worn.
			GameUtil.drawPanel(g, (confirmRects = getFrameRects(131335))[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 131335);

			String[] actions = {"卸下", "返回"};
			if (!selectedEquipped) {
				actions[0] = "装备";
			}
			i = 0;
			while (i < actions.length) {
				int[] actBtn = confirmRects[i + 1];
				if (i == equipActionCursor[0]) {
					drawFrameAt(g, 131333, actBtn);
					GameUtil.drawOutlinedString(g, actions[i],
							actBtn[1] + actBtn[3] / 2,
							actBtn[2] + (actBtn[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
				} else {
					g.setColor(16777215);
					g.drawString(actions[i], actBtn[1] + actBtn[3] / 2,
							actBtn[2] + (actBtn[4] - g.getFont().getHeight()) / 2, 17);
				}
				i++;
			}
			int[] descRect = confirmRects[3];
			g.setColor(16777215);
			g.setFont(FontSet.menuFont);
			int textHeight = GameUtil.drawWrappedText(
					g, equipRows[equipCategoryCursor[0]][
					selectedIndex(
					equipListState[equipCategoryCursor[0]])][2],
					scrollOffset, descRect, 17);
			// Arrows appear only when the text overflows. At the top only frame 7 shows at the
			// bottom corner; at the limit only frame 8 shows at the top corner; in between both
			// show. The limit written here is read by the next update.
			if (textHeight > descRect[4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
				} else if (scrollOffset == descRect[4] - textHeight) {
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				}
				scrollLimit = descRect[4] - textHeight;
			}
		}

		// Shows equipMessages[2] in a box; update clears it on any key.
		if (equipWarningOpen) {
			GameUtil.fillAlphaRect(g, 10, 106, 220, 106, -532660160);
			g.setColor(16777215);
			g.drawString(equipMessages[2], 120, 160, 65);
		}
	}

	// =====================   Item screen   =====================

	private static final void initItemScreen() {
		buildItemRows();
	}

	/**
	 * The consumables tab lists consumableCounts slots with count > 0 and the other tab lists
	 * storyItemCounts. Rows are {"slot name", count, "<name>&text"}. The slot index doubles as the id
	 * given to useItem.
	 */
	private static final void buildItemRows() {
		// Consumable counts show as "X" + count, while story items show the bare count. Slots with
		// a zero count are skipped, so using the last of a stack removes its row.
		Vector cat0Rows = new Vector();
		Vector cat1Rows = new Vector();
		int slot;
		for (slot = 0; slot < player.consumableCounts.length; slot++) {
			if (player.consumableCounts[slot] <= 0) continue;
			Vector rowVec = new Vector();
			rowVec.addElement(new StringBuffer()
					.append(String.valueOf(slot)).append(" ")
					.append(Item.consumableTexts[slot][0]).toString());
			rowVec.addElement(new StringBuffer()
					.append("X").append(player.consumableCounts[slot]).toString());
			rowVec.addElement(new StringBuffer()
					.append("<").append(Item.consumableTexts[slot][0]).append(">&")
					.append(Item.consumableTexts[slot][1]).toString());
			cat0Rows.addElement(rowVec);
		}
		for (slot = 0; slot < player.storyItemCounts.length; slot++) {
			if (player.storyItemCounts[slot] <= 0) continue;
			Vector rowVec = new Vector();
			rowVec.addElement(new StringBuffer()
					.append(String.valueOf(slot)).append(" ")
					.append(Item.storyTexts[slot][0]).toString());
			rowVec.addElement(String.valueOf(player.storyItemCounts[slot]));
			rowVec.addElement(new StringBuffer()
					.append("<").append(Item.storyTexts[slot][0]).append(">&")
					.append(Item.storyTexts[slot][1]).toString());
			cat1Rows.addElement(rowVec);
		}
		itemRows[0] = toStringMatrix(cat0Rows);
		itemRows[1] = toStringMatrix(cat1Rows);
		setPagerItemCount(itemListState[0], itemRows[0].length);
		setPagerItemCount(itemListState[1], itemRows[1].length);
		refreshStatValues();
	}

	/**
	 * The popups and the notice are tested in order. The story popup raises itemUnusableNotice and
	 * closes, so the notice takes the keys from the next frame on.
	 */
	private static final void updateItemScreen() {
		int fireAction;
		if (consumableActionOpen) {
			fireAction = handleSelectorInput(itemActionCursor);
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			switch (fireAction) {
				case -2:
					consumableActionOpen = false;
					break;
				case -1:
					switch (itemActionCursor[0]) {
						case 0: {
							// The consumable popup opens only from tab 0, so selectedCategory is 0
							// here and the row comes from itemRows[0]. Rows are rebuilt right
							// after use, which keeps counts and the pager in step.
							int selectedId = parseLeadingInt(
									itemRows[0][selectedIndex(itemListState[selectedCategory])][0]);
							player.useItem(selectedId);
							buildItemRows();
							consumableActionOpen = false;
							break;
						}
						case 1:
							consumableActionOpen = false;
							break;
					}
					return;
			}
			return;
		}
		if (storyItemActionOpen) {
			fireAction = handleSelectorInput(itemActionCursor);
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			switch (fireAction) {
				case -2:
					storyItemActionOpen = false;
					break;
				case -1:
					switch (itemActionCursor[0]) {
						case 0:
							// Story items cannot be used: the popup closes and a notice says so.
							storyItemActionOpen = false;
							itemUnusableNotice = true;
							break;
						case 1:
							storyItemActionOpen = false;
							break;
					}
					return;
			}
			return;
		}
		if (itemUnusableNotice) {
			if (KeyInput.isPressed()) {
				itemUnusableNotice = false;
			}
			return;
		}
		// Fire opens the popup that matches the tab; an empty tab ignores fire.
		handleSelectorInput(itemCategoryCursor);
		selectedCategory = itemCategoryCursor[0];
		switch (fireAction = handlePagerInput(itemListState[selectedCategory])) {
			case -2:
				popScreen();
				pushScreen(3);
				break;
			case -1:
				if (itemRows[selectedCategory].length > 0) {
					if (selectedCategory == 0) {
						consumableActionOpen = true;
					} else {
						storyItemActionOpen = true;
					}
					scrollOffset = 0;
					scrollLimit = 0;
					return;
				}
				break;
		}
	}

	/**
	 * The same stat block as the equip screen, from frame 131584 (action 2, frame 2). Rects 13 and
	 * 14 are tabs, 15 the icon, 16 to 18 list cells, 19 the bar and 20 gold. Only consumables get
	 * an icon, frame 512 plus the slot, that is, action 0, frame 2.
	 */
	private static final void drawItemScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(131584);
		drawFullscreenFrame(g, 131584);

		int i = 0;
		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);

		int[] r2 = rects[1];
		g.setColor(16777215);
		g.drawString(statLabels[1], r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r3 = rects[2];
		g.drawString(statValues[1], r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()) / 2, 17);
		int[] r4 = rects[3];
		g.drawString(statLabels[2], r4[1] + r4[3] / 2,
				r4[2] + (r4[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r5 = rects[4];
		g.drawString(statValues[2], r5[1] + r5[3] / 2,
				r5[2] + (r5[4] - g.getFont().getHeight()) / 2, 17);
		int[] r6 = rects[5];
		g.drawString(statLabels[5], r6[1] + r6[3] / 2,
				r6[2] + (r6[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r7 = rects[6];
		g.drawString(statValues[5], r7[1] + r7[3] / 2,
				r7[2] + (r7[4] - g.getFont().getHeight()) / 2, 17);
		int[] r8 = rects[7];
		g.drawString(statLabels[6], r8[1] + r8[3] / 2,
				r8[2] + (r8[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r9 = rects[8];
		g.drawString(statValues[6], r9[1] + r9[3] / 2,
				r9[2] + (r9[4] - g.getFont().getHeight()) / 2, 17);
		int[] r10 = rects[9];
		g.drawString(statLabels[7], r10[1] + r10[3] / 2,
				r10[2] + (r10[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r11 = rects[10];
		g.drawString(statValues[7], r11[1] + r11[3] / 2,
				r11[2] + (r11[4] - g.getFont().getHeight()) / 2, 17);
		int[] r12 = rects[11];
		g.drawString(statLabels[8], r12[1] + r12[3] / 2,
				r12[2] + (r12[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r13 = rects[12];
		g.drawString(statValues[8], r13[1] + r13[3] / 2,
				r13[2] + (r13[4] - g.getFont().getHeight()) / 2, 17);

		i = 0;
		while (i < itemCategories.length) {
			int[] cell = rects[i + 13];
			if (i == itemCategoryCursor[0]) {
				drawFrameAt(g, 2, cell);
				GameUtil.drawOutlinedString(g, itemCategories[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 2, 17, 16777215, 0);
			} else {
				g.setColor(10393493);
				g.drawString(itemCategories[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2 + 2, 17);
			}
			i++;
		}

		byte category = itemCategoryCursor[0];
		// An empty tab draws neither a list nor a scroll marker.
		if (itemRows[category].length != 0) {
			int itemId = parseLeadingInt(itemRows[category][selectedIndex(itemListState[category])][0]);
			if (category == 0) {
				drawFrameAt(g, 512 + itemId, rects[15]);
			}
			int[][] pagerRects = new int[][]{rects[16], rects[17], rects[18]};
			drawPagedList(g, itemListState[category], itemRows[category], pagerRects, rects[19], 131334, -1, 3);
		}

		// gold
		int[] r14 = rects[20];
		g.setColor(15979397);
		g.drawString(statValues[4], r14[1] + r14[3] / 2,
				r14[2] + (r14[4] - g.getFont().getHeight()) / 2 - 2, 17);

		// Both popups share frame 131335 and the same two labels.
		if (consumableActionOpen || storyItemActionOpen) {
			int[][] confirmRects;
			GameUtil.drawPanel(g, (confirmRects = getFrameRects(131335))[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 131335);

			String[] actions = {"使用", "返回"};
			i = 0;
			while (i < actions.length) {
				int[] actBtn = confirmRects[i + 1];
				if (i == itemActionCursor[0]) {
					drawFrameAt(g, 131333, actBtn);
					GameUtil.drawOutlinedString(g, actions[i],
							actBtn[1] + actBtn[3] / 2,
							actBtn[2] + (actBtn[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
				} else {
					g.setColor(16777215);
					g.drawString(actions[i], actBtn[1] + actBtn[3] / 2,
							actBtn[2] + (actBtn[4] - g.getFont().getHeight()) / 2, 17);
				}
				i++;
			}
			int[] descRect = confirmRects[3];
			int textHeight = GameUtil.drawWrappedText(g,
					itemRows[category][selectedIndex(itemListState[category])][2],
					scrollOffset, descRect, 17);
			if (textHeight > descRect[4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
				} else if (scrollOffset == descRect[4] - textHeight) {
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				}
				scrollLimit = descRect[4] - textHeight;
			}
		}
		if (itemUnusableNotice) {
			// The notice has no cancel label; update clears it on any key.
			drawMessageBox(g, "该物品不能使用！", "确定", null);
		}
	}

	// =====================   Skill screen   =====================

	private static final void initSkillScreen() {
		// Entering the screen resets learn mode to off.
		refreshSkillStats();
		skillLearnMode = false;
	}

	private static final void refreshSkillStats() {
		refreshStatValues();
	}

	private static final void updateSkillScreen() {
		// The three notices take any key and are checked before the detail popup.
		if (skillMaxed) {
			if (KeyInput.isPressed()) {
				skillMaxed = false;
			}
			return;
		}
		if (skillNotLearned) {
			if (KeyInput.isPressed()) {
				skillNotLearned = false;
			}
			return;
		}
		if (skillPointsLow) {
			if (KeyInput.isPressed()) {
				skillPointsLow = false;
			}
			return;
		}
		if (skillDetailOpen) {
			// The detail view closes on fire or cancel; otherwise held keys 1 and 2 scroll it.
			if (!KeyInput.matchesPressed(20480) && !KeyInput.matchesPressed(8192)) {
				if (KeyInput.isHeld(2)) {
					scrollOffset -= 8;
					if (scrollOffset < scrollLimit) {
						scrollOffset = scrollLimit;
					}
				} else if (KeyInput.isHeld(1)) {
					scrollOffset += 8;
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
				}
				return;
			}
			skillDetailOpen = false;
			return;
		}
		int fireAction = handleSelectorInput(skillCursor);
		// Key 8 enters learn mode and key 4 leaves it. Both are read after handleSelectorInput, which
		// in mode 1 moves on 1/2 only, so they do not move the cursor.
		if (KeyInput.matchesPressed(8)) {
			skillLearnMode = true;
		}
		if (KeyInput.matchesPressed(4)) {
			skillLearnMode = false;
		}
		byte selIdx = skillCursor[0];
		switch (fireAction) {
			case -2:
				popScreen();
				pushScreen(3);
				break;
			case -1:
				if (skillLearnMode) {
					// spendSkillPoint decides the outcome. Only when it fails are the reasons
					// checked, in this order: skill not learned, no points (stats[25] at or below
					// 0), level 17 or more. If none applies, nothing is shown.
					if (player.spendSkillPoint(selIdx)) {
						refreshSkillStats();
						return;
					}
					if (!Item.isSkillLearned(selIdx)) {
						skillNotLearned = true;
						return;
					}
					if (player.stats[25] <= 0) {
						skillPointsLow = true;
						return;
					}
					if (Item.getSkillLevel(selIdx) >= 17) {
						skillMaxed = true;
						return;
					}
					break;
				}
				// Outside learn mode, fire opens the description of the selected skill with the
				// scroll reset.
				skillDetailOpen = true;
				scrollOffset = 0;
				scrollLimit = 0;
				return;
		}
	}

	/**
	 * Frame 132096 (action 2, frame 4): rect 19 + 2 * skill holds a name and the next rect its
	 * level, so n skills need rects up to 18 + 2n. Rect 31 is the points label, 32 the point count
	 * and 33 gold.
	 */
	private static final void drawSkillScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(132096);
		drawFullscreenFrame(g, 132096);

		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);

		int[] r2 = rects[1];
		g.setColor(16777215);
		g.drawString(statLabels[1], r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r3 = rects[2];
		g.drawString(statValues[1], r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()) / 2, 17);
		int[] r4 = rects[3];
		g.drawString(statLabels[2], r4[1] + r4[3] / 2,
				r4[2] + (r4[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r5 = rects[4];
		g.drawString(statValues[2], r5[1] + r5[3] / 2,
				r5[2] + (r5[4] - g.getFont().getHeight()) / 2, 17);
		int[] r6 = rects[5];
		g.drawString(statLabels[5], r6[1] + r6[3] / 2,
				r6[2] + (r6[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r7 = rects[6];
		g.drawString(statValues[5], r7[1] + r7[3] / 2,
				r7[2] + (r7[4] - g.getFont().getHeight()) / 2, 17);
		int[] r8 = rects[7];
		g.drawString(statLabels[6], r8[1] + r8[3] / 2,
				r8[2] + (r8[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r9 = rects[8];
		g.drawString(statValues[6], r9[1] + r9[3] / 2,
				r9[2] + (r9[4] - g.getFont().getHeight()) / 2, 17);
		int[] r10 = rects[9];
		g.drawString(statLabels[7], r10[1] + r10[3] / 2,
				r10[2] + (r10[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r11 = rects[10];
		g.drawString(statValues[7], r11[1] + r11[3] / 2,
				r11[2] + (r11[4] - g.getFont().getHeight()) / 2, 17);
		int[] r12 = rects[11];
		g.drawString(statLabels[8], r12[1] + r12[3] / 2,
				r12[2] + (r12[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r13 = rects[12];
		g.drawString(statValues[8], r13[1] + r13[3] / 2,
				r13[2] + (r13[4] - g.getFont().getHeight()) / 2, 17);

		byte selIdx = skillCursor[0];
		g.setColor(336149);
		g.fillRect(126, 162, 68, 90);
		g.fillRect(9, 162, 68, 90);

		for (int skill = 0; skill < skillNames.length; skill++) {
			int nameColor = 16777215;
			// Unlearned skills are drawn in a second colour instead of white.
			if (!Item.isSkillLearned((byte) skill)) {
				nameColor = 8354425;
			}
			int[] nameRect = rects[19 + skill * 2];
			if (skill == selIdx) {
				if (!skillLearnMode) {
					GameUtil.drawOutlinedString(g, skillNames[skill],
							nameRect[1] + nameRect[3] / 2 - 3,
							nameRect[2] + (nameRect[4] - g.getFont().getHeight()) / 2, 17, 16776960, 0);
				} else {
					g.setColor(nameColor);
					g.drawString(skillNames[skill],
							nameRect[1] + nameRect[3] / 2 - 3,
							nameRect[2] + (nameRect[4] - g.getFont().getHeight()) / 2, 17);
					// The index 19 + 2 * skill - 6 - skill reduces to 13 + skill, so skill 2
					// places its learn-mode marker on rects[15].
					drawFrameAt(g, 5, rects[19 + 2 * skill - 6 - skill]);
				}
			} else {
				g.setColor(nameColor);
				g.drawString(skillNames[skill],
						nameRect[1] + nameRect[3] / 2 - 3,
						nameRect[2] + (nameRect[4] - g.getFont().getHeight()) / 2, 17);
			}
			short skillLevel = Item.getSkillLevel((byte) skill);
			int[] levelRect = rects[19 + skill * 2 + 1];
			g.setColor(16777215);
			g.drawString(new StringBuffer().append(skillLevel).append("").toString(),
					levelRect[1] + levelRect[3] / 2 - 3 + 5,
					levelRect[2] + (levelRect[4] - g.getFont().getHeight()) / 2, 17);
		}

		// skill points left
		int[] r14 = rects[31];
		g.setColor(16777215);
		g.drawString("剩余技能点:", r14[1] + r14[3], r14[2]
				+ (r14[4] - g.getFont().getHeight()) / 2, 24);
		int[] r15 = rects[32];
		g.drawString(new StringBuffer().append("").append(player.stats[25]).toString(),
				r15[1] + r15[3] / 2, r15[2] + (r15[4] - g.getFont().getHeight()) / 2, 17);

		int[] r16 = rects[33];
		g.setColor(15979397);
		g.drawString(statValues[4], r16[1] + r16[3] / 2,
				r16[2] + (r16[4] - g.getFont().getHeight()) / 2 - 2, 17);

		if (skillNotLearned) {
			GameUtil.fillAlphaRect(g, 10, 106, 220, 106, -532660160);
			g.setColor(16777215);
			g.drawString("尚未习得该技能", 120, 160, 65);
		}
		if (skillMaxed) {
			GameUtil.fillAlphaRect(g, 10, 106, 220, 106, -532660160);
			g.setColor(16777215);
			g.drawString("技能等级已达到顶峰", 120, 160, 65);
		}
		// The detail popup uses frame 132102 (action 2, frame 4, sub-frame 6), with the name in
		// rect 1 and the text in rect 2; the task screen shares it.
		if (skillDetailOpen) {
			int[][] detailRects = getFrameRects(132102);
			GameUtil.drawPanel(g, detailRects[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 132102);
			g.setColor(16777215);

			int[] nameRect = detailRects[1];
			g.drawString(Item.skillBookNames[selIdx],
					nameRect[1] + nameRect[3] / 2,
					nameRect[2] + (nameRect[4] - g.getFont().getHeight()) / 2, 17);

			int[] descRect = detailRects[2];
			int descHeight = GameUtil.drawWrappedText(g, Item.describeSkill(selIdx),
					scrollOffset, descRect, 20);
			if (descHeight > descRect[4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
				} else if (scrollOffset == descRect[4] - descHeight) {
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				}
				scrollLimit = descRect[4] - descHeight;
			}
		}
		if (skillPointsLow) {
			GameUtil.fillAlphaRect(g, 10, 106, 220, 160, -532660160);
			g.setColor(16777215);
			g.drawString("没有足够的技能点", 120, 160, 65);
			g.setColor(14753053);
			g.drawString("请到藏经阁购买", 120, 185, 65);
		}
	}

	// =====================   Task screen   =====================

	private static final void initTaskScreen() {
		// one row for every quest whose state check with 0 fails
		Vector rows = new Vector();
		// Quest q takes its title from questLog[2q] and its text from questLog[2q + 1]. The id
		// prefix keeps q so that the draw can query the same counter.
		for (int q = 0; q < 18; q++) {
			if (!GameContext.counterEquals(q, (byte) 0)) {
				Vector row = new Vector();
				row.addElement(new StringBuffer()
						.append(String.valueOf(q)).append(" ")
						.append(Item.questLog[q << 1]).toString());
				row.addElement(" ");
				row.addElement(Item.questLog[(q << 1) + 1]);
				rows.addElement(row);
			}
		}
		taskRows = toStringMatrix(rows);
		setPagerItemCount(taskCursor, taskRows.length);
		scrollOffset = 0;
	}

	private static final void updateTaskScreen() {
		// While the detail is open only cancel closes it; fire is ignored.
		if (taskDetailOpen) {
			if (KeyInput.matchesPressed(8192)) {
				taskDetailOpen = false;
				return;
			}
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			return;
		}
		switch (handlePagerInput(taskCursor)) {
			case -2:
				popScreen();
				pushScreen(3);
				break;
			case -1:
				if (taskCursor[2] > 0) {
					taskDetailOpen = true;
					scrollOffset = 0;
					scrollLimit = 0;
					return;
				}
				break;
		}
	}

	/**
	 * Frame 131840 (action 2, frame 3): rects 2 to 6 are the five list cells, 7 the bar and 8
	 * gold.
	 */
	private static final void drawTaskScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320},
				backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(131840);
		drawFullscreenFrame(g, 131840);
		int[] r = rects[0];
		g.setColor(13277498);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);
		int[] r2 = rects[1];
		g.setColor(16777215);
		g.drawString("任务表", r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2 + 2, 17);
		int[] r3 = rects[8];
		g.setColor(15979397);
		g.drawString(statValues[4], r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()) / 2 - 2, 17);
		drawPagedList(g, taskCursor, taskRows,
				new int[][]{rects[2], rects[3], rects[4], rects[5], rects[6]}, rects[7], 131841, -1, 3);
		byte curPage = taskCursor[1];
		byte perPage = taskCursor[3];
		// A second pass over the visible rows. A quest whose counter equals 100 gets marker 131843
		// and any other gets 131842, centred in a 20 px wide box right of the cell.
		for (int i = 0; i < taskCursor[3]; i++) {
			int[] cell = rects[2 + i];
			int rowIdx = perPage * curPage + i;
			if (rowIdx >= getItemTotal(taskCursor)) {
				break;
			}
			// state marker to the right of each row
			if (GameContext.counterEquals(parseLeadingInt(taskRows[rowIdx][0]), (byte) 100)) {
				drawFrameAt(g, 131843, new int[]{0, cell[1] + cell[3], cell[2], 20, cell[4]});
			} else {
				drawFrameAt(g, 131842, new int[]{0, cell[1] + cell[3], cell[2], 20, cell[4]});
			}
		}
		if (taskDetailOpen) {
			int[][] detailRects = getFrameRects(132102);
			GameUtil.drawPanel(g, detailRects[0], backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 132102);
			g.setColor(16777215);
			int[] nameRect = detailRects[1];
			String title = taskRows[selectedIndex(taskCursor)][0];
			g.drawString(title.substring(title.indexOf(" ") + 1), nameRect[1] + nameRect[3] / 2,
					nameRect[2] + (nameRect[4] - g.getFont().getHeight()) / 2, 17);
			int[] descRect = detailRects[2];
			int descHeight = GameUtil.drawWrappedText(g, taskRows[selectedIndex(taskCursor)][2],
					scrollOffset, descRect, 17);
			if (descHeight > descRect[4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
				} else if (scrollOffset == descRect[4] - descHeight) {
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				}
				scrollLimit = descRect[4] - descHeight;
			}
			// The soft-key selection box is drawn only while the detail is open.
			showSelectionBox = true;
			drawSoftKeys(g);
			showSelectionBox = false;
		}
	}

	// =====================   Shop screen   =====================

	private static final void initShopScreen() {
		// Stops a playing track and records musicPaused for the exit path. With fadeLevel 2 the
		// list holds only storeOffers entry cursorStep - 500 under id 0 (cursorStep 503 reads
		// storeOffers[6] and [7]), and the buy panel opens at once. Otherwise every name/text pair
		// of serviceOffers is listed with its index as id.
		if (GameContext.music != null && GameContext.music.getState() == 400) {
			GameContext.musicPaused = true;
			GameUtil.stopPlayer(GameContext.music);
		}
		shopCursor[0] = 0;
		int i = 0;
		Vector rows = new Vector();
		shopUsesPlayerItems = false;
		shopItems = null;
		if (GameContext.fadeLevel == 2) {
			i = GameContext.cursorStep - 500;
			Vector rowVec = new Vector();
			rowVec.addElement(new StringBuffer()
					.append(String.valueOf(0)).append(" ")
					.append(Item.storeOffers[i << 1]).toString());
			rowVec.addElement(" ");
			rowVec.addElement(Item.storeOffers[(i << 1) + 1]);
			rows.addElement(rowVec);
			buyPanelOpen = true;
		} else {
			// shop listing
			for (int j = Item.serviceOffers.length / 2, k = 0; k < j; k++) {
				i = k;
				Vector rowVec = new Vector();
				rowVec.addElement(new StringBuffer()
						.append(String.valueOf(i)).append(" ")
						.append(Item.serviceOffers[i << 1]).toString());
				rowVec.addElement(" ");
				rowVec.addElement(Item.serviceOffers[(i << 1) + 1]);
				rows.addElement(rowVec);
				buyPanelOpen = false;
			}
		}
		shopRows[0] = toStringMatrix(rows);
		setPagerItemCount(shopListState[0], shopRows[0].length);
		scrollOffset = 0;
	}

	/** Returns whether the given product may still be bought. */
	public static final boolean canPurchase(int productId) {
		// Limits follow the counters applyPurchasedEffect raises. The level product gives 5, 10,
		// then 15 levels by hudAlpha and is refused once level plus gain reaches 70, or after
		// three purchases. For example, level 60 at hudAlpha 1 gives 70 and is refused. Ids
		// without a case (6, 500, 505, 506 and others) are available.
		boolean available = true;
		switch (productId) {
			case 0:
			case 503: {
				int levelGain;
				switch (GameContext.hudAlpha) {
					case 0:
						levelGain = 5;
						break;
					case 1:
						levelGain = 10;
						break;
					default:
						levelGain = 15;
						break;
				}
				if (player.stats[0] + levelGain >= 70) {
					available = false;
				}
				if (GameContext.hudAlpha >= 3) {
					available = false;
				}
				break;
			}
			case 1:
			case 502: {
				int gold;
				switch (GameContext.mapIndexB) {
					case 0:
						gold = 5000;
						break;
					case 1:
						gold = 10000;
						break;
					default:
						gold = 20000;
						break;
				}
				// Refused when the reward would push gold past 59999: 50000 gold at mapIndexB 1
				// would give 60000.
				if (player.getGold() + gold > 59999) {
					available = false;
				}
				break;
			}
			case 2:
			case 504:
				if (GameContext.mapIndexC >= 3) {
					available = false;
				}
				break;
			case 3:
				// Product 3 doubles cursorTargetY, so starting from 1 it can be bought at 1 and at
				// 2 but not at 4. Product 4 sets the value to 5 and needs 1.
				if (GameContext.cursorTargetY != 1 && GameContext.cursorTargetY != 2) {
					available = false;
				}
				break;
			case 4:
				if (GameContext.cursorTargetY != 1) {
					available = false;
				}
				break;
			case 5:
				if (GameContext.animSpeed >= 4) {
					available = false;
				}
				break;
			case 7:
				if (GameContext.shopSoldOut) {
					available = false;
				}
				break;
			case 8:
			case 501:
				if (GameContext.inputLocked) {
					available = false;
				}
				break;
		}
		return available;
	}

	private static final void updateShopScreen() {
		// Overlays run in order: result box, sold-out notice, buy confirmation, buy panel, then
		// the list.
		if (purchaseResultOpen) {
			if (KeyInput.matchesPressed(20480)) {
				purchaseResultOpen = false;
				// After a purchase with soundMuted set, which the draw shows as success,
				// single-offer mode closes the screen back to scene 4.
				if (GameContext.soundMuted && GameContext.fadeLevel == 2) {
					popScreen();
					GameContext.setScene((byte) 4);
				}
			}
			return;
		}
		if (soldOutNotice) {
			if (KeyInput.matchesPressed(20480)) {
				soldOutNotice = false;
			}
			return;
		}
		if (buyConfirmOpen) {
			if (KeyInput.matchesPressed(20480)) {
				if (shopRows[0].length > 0) {
					if (GameContext.fadeLevel == 2) {
						// An accepted purchase is handed to GameContext: repeatCount holds the
						// product id, lastKey its stack limit, and menuOpen is set. A refused one
						// shows the sold-out notice.
						if (canPurchase(GameContext.cursorStep)) {
							GameContext.repeatCount = GameContext.cursorStep;
							GameContext.lastKey = Item.getStackLimit(GameContext.repeatCount);
							GameContext.menuOpen = true;
						} else {
							soldOutNotice = true;
						}
					} else {
						int productId = parseLeadingInt(shopRows[0][selectedIndex(shopListState[0])][0]);
						if (canPurchase(productId)) {
							GameContext.repeatCount = productId;
							GameContext.lastKey = Item.getStackLimit(GameContext.repeatCount);
							GameContext.menuOpen = true;
						} else {
							soldOutNotice = true;
						}
					}
				}
				buyConfirmOpen = false;
				return;
			}
			if (KeyInput.matchesPressed(8192)) {
				buyConfirmOpen = false;
			}
			return;
		}
		if (buyPanelOpen) {
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			// In single-offer mode fire hands the offer to GameContext directly, without the
			// confirm box. Cancel leaves to scene 4, setting player flag 256 first for offers 500
			// and 506.
			if (GameContext.fadeLevel == 2) {
				if (KeyInput.matchesPressed(20480)) {
					buyPanelOpen = false;
					if (shopRows[0].length > 0) {
						GameContext.repeatCount = GameContext.cursorStep;
						GameContext.lastKey = Item.getStackLimit(GameContext.repeatCount);
						GameContext.menuOpen = true;
						return;
					}
				} else if (KeyInput.matchesPressed(8192)) {
					popScreen();
					switch (GameContext.cursorStep) {
						case 500:
						case 506:
							player.setFlag(256);
							break;
					}
					GameContext.setScene((byte) 4);
					return;
				}
			} else {
				if (KeyInput.matchesPressed(20480)) {
					buyConfirmOpen = true;
					buyPanelOpen = false;
					return;
				}
				if (KeyInput.matchesPressed(8192)) {
					buyPanelOpen = false;
				}
			}
			return;
		}
		handleSelectorInput(shopCursor);
		switch (shopCursor[0]) {
			case 0:
				switch (handlePagerInput(shopListState[0])) {
					case -2:
						// Leaving returns to scene 4 and restores music. With a track object
						// present and no pause menu, the current track is recreated and played
						// once (loops 0) or looped (loops above 0). Otherwise a track that was
						// paused on entry resumes when the scene is 4.
						popScreen();
						GameContext.setScene((byte) 4);
						if (GameContext.musicOn && GameContext.music != null && !GameContext.pauseMenuOpen) {
							GameContext.music = GameUtil.createPlayer(
									GameContext.musicFileNames[GameContext.currentMusicIndex]);
							if (GameContext.currentMusicLoops == 0) {
								GameUtil.play(GameContext.music);
								return;
							}
							if (GameContext.currentMusicLoops > 0) {
								GameUtil.playLooped(GameContext.music, GameContext.currentMusicLoops);
								return;
							}
							return;
						}
						if (GameContext.musicOn && GameContext.currentScene == 4 && GameContext.musicPaused) {
							GameUtil.play(GameContext.music);
						}
						return;
					case -1:
						if (shopRows[0].length > 0) {
							buyPanelOpen = true;
							scrollOffset = 0;
							scrollLimit = 0;
						}
						return;
					default:
						return;
				}
		}
	}

	/**
	 * Frame 65536 (action 1, frame 0) lays out the title, header rect 1, cells 4 to 10 and bar 11.
	 * The buy panel uses frame 65548.
	 */
	private static final void drawShopScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320}, backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(65536);
		drawFullscreenFrame(g, 65536);
		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("藏经阁", r[1] + r[3] / 2,
				r[2] + (r[4] - g.getFont().getHeight()) / 2, 17);
		int[] r2 = rects[1];
		g.setColor(0);
		g.fillRect(r2[1], r2[2], 3 * r2[3], r2[4] + 2);
		GameUtil.drawOutlinedString(g, "名称", r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
		g.setColor(16777215);
		g.setColor(15979397);
		drawPagedList(g, shopListState[0], shopRows[0],
				new int[][]{rects[4], rects[5], rects[6], rects[7], rects[8], rects[9], rects[10]},
				rects[11], 65546, -1, 3);
		if (buyPanelOpen) {
			// In single-offer mode a full-screen fill covers the list before the panel, and the
			// text comes from row 0.
			if (GameContext.fadeLevel == 2) {
				g.setColor(3586);
				g.fillRect(0, 0, 240, 320);
			}
			int[][] confirmRects;
			GameUtil.drawPanel(g, (confirmRects = getFrameRects(65548))[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 65548);
			for (int i = 0; i < shopBuyActions.length; i++) {
				int[] cell = confirmRects[i + 1];
				g.setColor(16777215);
				g.drawString(shopBuyActions[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17);
			}
			int[] descRect = confirmRects[3];
			g.setColor(16777215);
			int textHeight;
			if (GameContext.fadeLevel == 2) {
				textHeight = GameUtil.drawWrappedText(g, shopRows[0][0][2], scrollOffset, descRect, 17);
			} else {
				textHeight = GameUtil.drawWrappedText(g,
						shopRows[0][selectedIndex(shopListState[0])][2], scrollOffset, descRect, 17);
			}
			if (textHeight > descRect[4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
				} else if (scrollOffset == descRect[4] - textHeight) {
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, descRect[1] + descRect[3], descRect[2], 1, 1});
				}
				scrollLimit = descRect[4] - textHeight;
			}
		}
		if (buyConfirmOpen) {
			drawMessageBox(g, "确定购买吗?", "是", "否");
		}
		if (soldOutNotice) {
			drawMessageBox(g, "该商品已售完！", "确定", null);
		}
		if (purchaseResultOpen) {
			// soundMuted selects the success or the failure message.
			if (GameContext.soundMuted) {
				drawMessageBox(g, "购买成功！", "确定", null);
				return;
			}
			drawMessageBox(g, "购买失败！", "确定", null);
		}
	}

	// =====================   System screen (sound + save info)   =====================

	private static final void initSystemScreen() {
		// The cursor is placed from musicOn, because updateSoundSettings writes musicOn back from
		// the cursor on every frame.
		if (GameContext.musicOn) {
			soundCursor[0] = 0;
		} else {
			soundCursor[0] = 1;
		}
		loadSaveSlots();
	}

	/**
	 * Each filled slot's bytes begin with an int play time, an int scene index, a skipped short
	 * and a short level. Play time counts 70 ms ticks: 100000 ticks give 7000 s, shown as
	 * 01:56:40. A failed read leaves the previous slot's values or the zero defaults, and empty
	 * slots keep their earlier text.
	 */
	private static void loadSaveSlots() {
		GameContext.readSaveSlots();
		int playTime = 0;
		int sceneIndex = 0;
		short level = 0;
		for (int slot = 0; slot < 2; slot++) {
			if (GameContext.saveSlotFilled[slot]) {
				ByteArrayInputStream bais =
						new ByteArrayInputStream(GameContext.saveSlotBytes[slot]);
				DataInputStream dis = new DataInputStream(bais);
				try {
					playTime = dis.readInt();
					sceneIndex = dis.readInt();
					dis.readShort();
					level = dis.readShort();
					bais.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// stored play time is in 70 ms units
				int totalSeconds = playTime * 70 / 1000;
				int hours = totalSeconds / 3600;
				int minutes = totalSeconds % 3600 / 60;
				int seconds = totalSeconds % 60;
				saveSlotInfo[slot] = new String[]{
					GameContext.mapNames[sceneIndex],
					new StringBuffer().append("级别:").append(String.valueOf(level)).toString(),
					new StringBuffer().append("总时间:")
						.append(GameUtil.padNumber(hours, 10, 2, '0'))
						.append(":")
						.append(GameUtil.padNumber(minutes, 10, 2, '0'))
						.append(":")
						.append(GameUtil.padNumber(seconds, 10, 2, '0')).toString()
				};
			}
		}
	}

	private static final void updateSoundSettings() {
		// Moving the cursor switches musicOn at once. A direction press with sound on plays the
		// last music file once as a preview, creating that player on first use; | evaluates both
		// key checks.
		int fireAction = handleSelectorInput(soundCursor);
		if (soundCursor[0] == 0) {
			GameContext.musicOn = true;
		} else if (soundCursor[0] == 1) {
			GameContext.musicOn = false;
		}
		switch (fireAction) {
			case -2:
				popScreen();
				pushScreen(3);
				break;
			case -1:
				return;
			case 0:
				if (KeyInput.matchesPressed(4) | KeyInput.matchesPressed(8)) {
					if (GameContext.soundOnPlayer == null) {
						GameContext.soundOnPlayer = GameUtil.createPlayer(
								GameContext.musicFileNames[GameContext.musicFileNames.length - 1]);
					}
					if (GameContext.musicOn) {
						GameUtil.playLooped(GameContext.soundOnPlayer, 1);
						return;
					}
				}
				break;
		}
	}

	/**
	 * Frame 132352 (action 2, frame 5). Only slot 0's three lines are drawn, one lineHeight apart
	 * starting 10 px below rect 2's top, and nothing appears while that slot has no text.
	 */
	private static final void drawSaveScreen(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320}, backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(132352);
		drawFullscreenFrame(g, 132352);

		int[] r = rects[0];
		g.setColor(13277498);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);
		int[] r2 = rects[1];
		GameUtil.drawOutlinedString(g, "存档",
				r2[1] + r2[3] / 2,
				r2[2] + (r2[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
		drawSeparatorLine(g, 3, 237, r2[2]);
		drawSeparatorLine(g, 3, 237, r2[2] + r2[4]);

		int[] r3 = rects[2];
		g.setColor(16777215);
		if (saveSlotInfo[0] != null) {
			g.drawString(saveSlotInfo[0][0], r3[1] + (r3[3] >> 1), r3[2] + 10, 17);
			g.drawString(saveSlotInfo[0][1], r3[1] + r3[3] / 2, r3[2] + FontSet.lineHeight + 10, 17);
			g.drawString(saveSlotInfo[0][2], r3[1] + r3[3] / 2, r3[2] + FontSet.lineHeight * 2 + 10, 17);
		}
		int[] r4 = rects[3];
		g.setColor(15979397);
		g.drawString(statValues[4], r4[1] + r4[3] / 2,
				r4[2] + (r4[4] - g.getFont().getHeight()) / 2 - 2, 17);

		showSelectionBox = true;
		drawSoftKeys(g);
		showSelectionBox = false;
	}

	// =====================   Shop transaction screen   =====================

	private static final void buildBuyList() {
		// Consumable groups list slots from Item.copyGroupIndices with " " + price as the second
		// column. Equipment groups list shopItems with their array index as id. The leading space
		// in the price column is why updateShopTransaction trims before parseInt.
		shopCursor[0] = 0;
		int i = 0;
		Vector buyRows = new Vector();
		switch (shopMode) {
			case 0:
			case 2:
			case 4: {
				shopUsesPlayerItems = false;
				shopItems = null;
				byte[] groupIndices = Item.copyGroupIndices(shopMode);
				i = 0;
				while (i < groupIndices.length) {
					byte slot = groupIndices[i];
					Vector rowVec = new Vector();
					rowVec.addElement(new StringBuffer()
							.append(String.valueOf(slot)).append(" ")
							.append(Item.consumableTexts[slot][0]).toString());
					rowVec.addElement(new StringBuffer().append(" ").append(Item.consumablePrices[slot]).toString());
					rowVec.addElement(Item.consumableTexts[slot][1]);
					buyRows.addElement(rowVec);
					i++;
				}
			}
			break;
			case 1:
			case 3:
			case 5:
			case 6:
				shopUsesPlayerItems = true;
				shopItems = Item.itemsOfGroup(shopMode);
				for (int t = 0; t < shopItems.length; t++) {
					Item it = shopItems[t];
					Vector rowVec = new Vector();
					rowVec.addElement(new StringBuffer()
							.append(String.valueOf(t)).append(" ")
							.append(it.name).toString());
					rowVec.addElement(new StringBuffer().append(" ").append(it.getBuyPrice()).toString());
					rowVec.addElement(it.describe());
					buyRows.addElement(rowVec);
				}
				break;
		}
		shopRows[0] = toStringMatrix(buyRows);
		setPagerItemCount(shopListState[0], shopRows[0].length);
		buildSellList();
	}

	/**
	 * Sell prices are half the buy price by shift, so 301 becomes 150. In equipment mode worn ids
	 * are skipped and the id is the inventory key; in consumable mode the id is the slot. The
	 * count is appended after the name, so only the display text changes.
	 */
	private static final void buildSellList() {
		Vector sellRows = new Vector();
		if (shopUsesPlayerItems) {
			Enumeration invIds = player.items.keys();
			while (invIds.hasMoreElements()) {
				String idStr = (String) invIds.nextElement();
				int invId = Integer.parseInt(idStr);
				if (invId == player.stats[26]
						|| invId == player.stats[27]
						|| invId == player.stats[28]
						|| invId == player.stats[29]) {
					continue;
				}
				Item it = (Item) player.items.get(idStr);
				Vector rowVec = new Vector();
				rowVec.addElement(new StringBuffer()
						.append(idStr).append(" ").append(it.name)
						.append("X").append(it.stats[18]).toString());
				rowVec.addElement(new StringBuffer().append(" ").append(it.getBuyPrice() >> 1).toString());
				rowVec.addElement(new StringBuffer().append(" ").append(it.describe()).toString());
				sellRows.addElement(rowVec);
			}
		} else {
			for (int slot = 0; slot < Item.consumableTexts.length; slot++) {
				if (player.consumableCounts[slot] > 0) {
					Vector rowVec = new Vector();
					rowVec.addElement(new StringBuffer()
							.append(String.valueOf(slot)).append(" ")
							.append(Item.consumableTexts[slot][0])
							.append("X").append(player.consumableCounts[slot]).toString());
					rowVec.addElement(new StringBuffer().append(" ").append(Item.consumablePrices[slot] >> 1).toString());
					rowVec.addElement(Item.consumableTexts[slot][1]);
					sellRows.addElement(rowVec);
				}
			}
		}
		shopRows[1] = toStringMatrix(sellRows);
		setPagerItemCount(shopListState[1], shopRows[1].length);
		refreshStatValues();
	}

	/**
	 * Has to be set before screen 9 is pushed, since buildBuyList reads it during init.
	 */
	public static final void setShopMode(byte mode) {
		shopMode = mode;
	}

	/**
	 * Notices, confirm boxes and panels are checked in order before the tab list, and any open one
	 * takes all keys for the frame.
	 */
	private static final void updateShopTransaction() {
		int fireAction;
		if (notEnoughMoney) {
			if (KeyInput.isPressed()) {
				notEnoughMoney = false;
			}
			return;
		}
		if (bagFullNotice) {
			if (KeyInput.isPressed()) {
				bagFullNotice = false;
			}
			return;
		}
		if (buyConfirmOpen) {
			if (KeyInput.matchesPressed(20480)) {
				if (shopRows[0].length > 0) {
					// The row id is an index into shopItems in equipment mode, or a consumable
					// slot otherwise. Gold is taken only when the add succeeds, and only the sell
					// list is rebuilt because buying does not change what is offered.
					int sel = parseLeadingInt(shopRows[0][selectedIndex(shopListState[0])][0]);
					boolean added;
					if (shopUsesPlayerItems) {
						added = player.addItem(shopItems[sel]);
					} else {
						// Consumables are added one at a time. addConsumable's result decides whether
						// gold is taken.
						added = player.addConsumable((short) sel, 1);
					}
					if (added) {
						player.setGold(player.getGold() - shopPrice);
						buildSellList();
					} else {
						bagFullNotice = true;
					}
				}
				buyConfirmOpen = false;
				return;
			}
			if (KeyInput.matchesPressed(8192)) {
				buyConfirmOpen = false;
			}
			return;
		}
		if (sellConfirmOpen) {
			if (KeyInput.matchesPressed(20480)) {
				// Selling removes the inventory entry by key, or one consumable, then adds the
				// half price saved when the sell panel opened.
				int sel = parseLeadingInt(shopRows[1][selectedIndex(shopListState[1])][0]);
				sellConfirmOpen = false;
				sellPanelOpen = false;
				if (shopUsesPlayerItems) {
					player.items.remove(String.valueOf(sel));
				} else {
					player.addConsumable((short) sel, -1);
				}
				player.addGold(shopPrice);
				buildSellList();
				return;
			}
			if (KeyInput.matchesPressed(8192)) {
				sellConfirmOpen = false;
			}
			return;
		}
		if (buyPanelOpen) {
			fireAction = handleSelectorInput(shopBuyCursor);
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			switch (fireAction) {
				case -2:
					buyPanelOpen = false;
					break;
				case -1:
					if (shopBuyCursor[0] == 0) {
						// Gold is checked before the confirm box, so the box opens only when gold
						// covers shopPrice.
						shopPrice = Integer.parseInt(shopRows[0][selectedIndex(shopListState[0])][1].trim());
						if (player.getGold() >= shopPrice) {
							buyConfirmOpen = true;
							buyPanelOpen = false;
							return;
						}
						notEnoughMoney = true;
						buyPanelOpen = false;
						return;
					}
					if (shopBuyCursor[0] == 1) {
						buyPanelOpen = false;
						return;
					}
					break;
			}
			return;
		}
		if (sellPanelOpen) {
			fireAction = handleSelectorInput(shopSellCursor);
			if (KeyInput.isHeld(2)) {
				scrollOffset -= 8;
				if (scrollOffset < scrollLimit) {
					scrollOffset = scrollLimit;
				}
			} else if (KeyInput.isHeld(1)) {
				scrollOffset += 8;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			switch (fireAction) {
				case -2:
					sellPanelOpen = false;
					break;
				case -1:
					if (shopSellCursor[0] == 0) {
						sellConfirmOpen = true;
						sellPanelOpen = false;
						return;
					}
					if (shopSellCursor[0] == 1) {
						sellPanelOpen = false;
						return;
					}
					break;
			}
			return;
		}
		// no active sub-panel
		handleSelectorInput(shopCursor);
		// Key mode 0 on shopCursor switches tabs while keys 1 and 2 move that tab's list. Cancel
		// on either tab leaves to scene 8.
		switch (shopCursor[0]) {
			case 0:
				switch (fireAction = handlePagerInput(shopListState[0])) {
					case -2:
						popScreen();
						GameContext.setScene((byte) 8);
						break;
					case -1:
						if (shopRows[0].length > 0) {
							buyPanelOpen = true;
							scrollOffset = 0;
							scrollLimit = 0;
						}
						break;
				}
				return;
			case 1:
				fireAction = handlePagerInput(shopListState[1]);
				if (fireAction == -1 && shopRows[1].length > 0) {
					shopPrice = Integer.parseInt(shopRows[1][selectedIndex(shopListState[1])][1].trim());
					sellPanelOpen = true;
					scrollOffset = 0;
					scrollLimit = 0;
					return;
				}
				if (fireAction == -2) {
					popScreen();
					GameContext.setScene((byte) 8);
				}
				break;
		}
	}

	/**
	 * Shares frame 65536 with the shop list: rects 1 and 2 are tabs, 3 the price header, 4 to 10
	 * cells, 11 the bar, and 12 gold with its label.
	 */
	private static final void drawShopTransaction(Graphics g) {
		GameUtil.drawPanel(g, new int[]{0, 0, 0, 240, 320}, backdropTopColor, backdropBottomColor, true);
		int[][] rects = getFrameRects(65536);
		drawFullscreenFrame(g, 65536);

		int[] r = rects[0];
		g.setColor(15979397);
		g.setFont(FontSet.menuFont);
		g.drawString("武林传之刀剑江湖录", r[1] + r[3] / 2,
				(r[2] + (r[4] - g.getFont().getHeight()) / 2 - 2) + 0, 17);

		// action tabs (buy / sell)
		int i = 0;
		while (i < shopActions.length) {
			int[] cell = rects[1 + i];
			if (i == shopCursor[0]) {
				drawFrameAt(g, 65538, cell);
				GameUtil.drawOutlinedString(g, shopActions[i],
						cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
			} else {
				g.setColor(10393493);
				g.drawString(shopActions[i], cell[1] + cell[3] / 2,
						cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17);
			}
			i++;
		}

		// price header
		int[] r2 = rects[3];
		g.setColor(16777215);
		g.drawString("价格", r2[1] + r2[3], r2[2]
				+ (r2[4] - g.getFont().getHeight()) / 2, 24);

		// gold
		int[] r3 = rects[12];
		g.setColor(15979397);
		g.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(),
				r3[1] + r3[3] / 2,
				r3[2] + (r3[4] - g.getFont().getHeight()) / 2 - 2, 17);

		// item list
		byte tab = shopCursor[0];
		int[][] cells = new int[][]{
			rects[4], rects[5], rects[6], rects[7], rects[8], rects[9], rects[10]
		};
		drawPagedList(g, shopListState[tab], shopRows[tab], cells, rects[11], 65546, -1, 3);

		if (buyPanelOpen) {
			int[][] confirmRects;
			GameUtil.drawPanel(g, (confirmRects = getFrameRects(65548))[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 65548);
			for (i = 0; i < shopBuyActions.length; i++) {
				int[] cell = confirmRects[i + 1];
				if (i == shopBuyCursor[0]) {
					drawFrameAt(g, 65537, cell);
					GameUtil.drawOutlinedString(g, shopBuyActions[i],
							cell[1] + cell[3] / 2,
							cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
				} else {
					g.setColor(16777215);
					g.drawString(shopBuyActions[i], cell[1] + cell[3] / 2,
							cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17);
				}
			}
			g.setColor(16777215);
			int textHeight;
			// Both panels describe the selected row of the active tab, so the sell panel reads the
			// sell list.
			if ((textHeight = GameUtil.drawWrappedText(
					g, shopRows[tab][
					selectedIndex(shopListState[tab])][2],
					scrollOffset, confirmRects[3], 17)) > confirmRects[3][4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2] + confirmRects[3][4], 1, 1});
				} else if (scrollOffset == confirmRects[3][4] - textHeight) {
					drawFrameAt(g, 8, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2] + confirmRects[3][4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2], 1, 1});
				}
				scrollLimit = confirmRects[3][4] - textHeight;
			}
		}
		if (sellPanelOpen) {
			int[][] confirmRects;
			GameUtil.drawPanel(g, (confirmRects = getFrameRects(65548))[0],
					backdropTopColor, backdropBottomColor, true);
			drawFullscreenFrame(g, 65548);
			for (i = 0; i < shopSellActions.length; i++) {
				int[] cell = confirmRects[i + 1];
				if (i == shopSellCursor[0]) {
					drawFrameAt(g, 65537, cell);
					GameUtil.drawOutlinedString(g, shopSellActions[i],
							cell[1] + cell[3] / 2,
							cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17, 16777215, 0);
				} else {
					g.setColor(16777215);
					g.drawString(shopSellActions[i], cell[1] + cell[3] / 2,
							cell[2] + (cell[4] - g.getFont().getHeight()) / 2, 17);
				}
			}
			g.setColor(16777215);
			int textHeight;
			if ((textHeight = GameUtil.drawWrappedText(
					g, shopRows[tab][
					selectedIndex(shopListState[tab])][2],
					scrollOffset, confirmRects[3], 17)) > confirmRects[3][4]) {
				if (scrollOffset == 0) {
					drawFrameAt(g, 7, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2] + confirmRects[3][4], 1, 1});
				} else if (scrollOffset == confirmRects[3][4] - textHeight) {
					drawFrameAt(g, 8, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2], 1, 1});
				} else {
					drawFrameAt(g, 7, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2] + confirmRects[3][4], 1, 1});
					drawFrameAt(g, 8, new int[]{
						0, confirmRects[3][1] + confirmRects[3][3],
						confirmRects[3][2], 1, 1});
				}
				scrollLimit = confirmRects[3][4] - textHeight;
			}
		}
		if (buyConfirmOpen) {
			drawMessageBox(g, "确定购买吗?", "是", "否");
		}
		if (sellConfirmOpen) {
			drawMessageBox(g, "确定卖出吗?", "是", "否");
		}
		// These two notices have no soft-key labels; any key clears them in update.
		if (notEnoughMoney) {
			drawMessageBox(g, "金钱不足!请到藏经阁购买", null, null);
		}
		if (bagFullNotice) {
			drawMessageBox(g, "装备栏已满!请到藏经阁扩容", null, null);
		}
	}

	// =====================   HUD (playing-state overlay)   =====================

	public static final void drawHud(Graphics g, int part) {
		// Frame 196609 (action 3, frame 0, sub-frame 1): rects 0 and 1 are bars filled by stats 4
		// over 5 and 6 over 7. The art is drawn full and the missing part is blacked out: 30 of
		// 120 over an 80 px bar keeps 20 px and blanks 60.
		drawFullscreenFrame(g, 196609);
		int[][] rects = getFrameRects(196609);

		// HP bar
		int hpWidth = GameContext.hero.stats[4] * rects[0][3] / GameContext.hero.stats[5];
		g.setColor(0);
		g.fillRect(rects[0][1] + hpWidth, rects[0][2],
				rects[0][3] - hpWidth, rects[0][4]);

		// MP bar
		int mpWidth = GameContext.hero.stats[6] * rects[1][3] / GameContext.hero.stats[7];
		g.setColor(0);
		g.fillRect(rects[1][1] + mpWidth, rects[1][2],
				rects[1][3] - mpWidth, rects[1][4]);

		// flash the MP bar while the counter runs
		if (mpFlashTicks > 0) {
			mpFlashTicks--;
		}
		// flashMpBar sets the counter to 8, and it is decremented before this test, so the white
		// fill shows on seven draws.
		if (mpFlashTicks > 0) {
			g.setColor(16777215);
			g.fillRect(rects[1][1], rects[1][2], mpWidth, rects[1][4]);
		}

		// slide the map panel in or out
		if (!GameContext.miniMapOn) {
			// The map panel slides 2 px per draw, X toward 50 while the map is off and back toward
			// 0 while it is on, with Y moving the opposite way. A full slide takes 25 draws.
			if (GameContext.miniMapOffsetX < 50) {
				GameContext.miniMapOffsetX += 2;
				GameContext.miniMapOffsetY -= 2;
			}
			g.translate(GameContext.miniMapOffsetX, GameContext.miniMapOffsetY);
		} else {
			if (GameContext.miniMapOffsetX > 0) {
				GameContext.miniMapOffsetX -= 2;
				GameContext.miniMapOffsetY += 2;
			}
			g.translate(GameContext.miniMapOffsetX, GameContext.miniMapOffsetY);
		}

		// mini-map
		int[][] miniMapRects = getFrameRects(196608);
		drawFullscreenFrame(g, 196608);
		drawMapMarkers(g, miniMapRects[0]);

		// Resets the translation to zero rather than undoing only the slide offset.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/** Starts or extends the MP bar flash, shown when MP is too low for a skill. */
	public static final void flashMpBar() {
		// Repeated calls top the counter up to 8 rather than adding beyond it.
		mpFlashTicks += 8;
		if (mpFlashTicks > 8) {
			mpFlashTicks = 8;
		}
	}

	/**
	 * Positions are scaled from map size into the area: x 480 on a 960-wide map in a 60 px area
	 * lands 30 px in. Actors are skipped when null, when attribute 0 is -99, without flag 16, or
	 * with type 4 or 17 to 36. The rest get a cross when their typeFlags entry has bit 2 or bit 4
	 * set.
	 */
	private static void drawMapMarkers(Graphics g, int[] area) {
		// The clip is left on the map area when this returns.
		g.setClip(area[1], area[2], area[3] + 2, area[4] + 2);
		g.setColor(207146);                           // map border colour
		g.drawRoundRect(area[1], area[2], area[3], area[4], 8, 8);

		for (int npcIdx = GameContext.sceneActors.length - 1; npcIdx >= 0; npcIdx--) {
			if (GameContext.sceneActors[npcIdx] != null) {
				Actor npc;
				if ((npc = GameContext.sceneActors[npcIdx]).attributes[0] == -99) {
					continue;
				}
				if (npc.hasFlag(16)) {
					int markerType = -1;
					if ((npc.attributes[0] < 17 || npc.attributes[0] > 36) && npc.attributes[0] != 4) {
						byte npcFlags;
						if (((npcFlags = GameContext.typeFlags[npc.attributes[0]]) & 2) == 2
								|| (npcFlags & 4) == 4) {
							markerType = 2;
						}
						if (markerType != -1) {
							int px = area[1] + npc.attributes[8] * area[3] / TileMap.mapWidth();
							int py = area[2] + npc.attributes[9] * area[4] / TileMap.mapHeight();
							switch (markerType) {
								case 0:
									g.setColor(10027212);
									g.fillRect(px - 1, py - 1, 2, 2);
									break;
								case 1:
									if (GameContext.playTime % 3 == 0) {
										g.setColor(16777215);
										g.fillRect(px - 1, py - 1, 2, 2);
									}
									break;
								case 2:
									g.setColor(16711680);
									g.drawLine(px - 1, py - 1, px + 1, py + 1);
									g.drawLine(px + 1, py - 1, px - 1, py + 1);
									break;
							}
						}
					}
				}
			}
		}
		// hero marker
		for (int heroIdx = 0; heroIdx >= 0; heroIdx--) {
			// Only character slot 0 is checked, and it is drawn as a 3x3 dot.
			if (GameContext.characterSlots[heroIdx].hasFlag(16)) {
				int px = area[1] + GameContext.characterSlots[heroIdx].attributes[8] * area[3] / TileMap.mapWidth();
				int py = area[2] + GameContext.characterSlots[heroIdx].attributes[9] * area[4] / TileMap.mapHeight();
				g.setColor(16777011);
				g.fillRect(px - 1, py - 1, 3, 3);
			}
		}
	}

	// =====================   small common helpers   =====================

	/** Draws a frame over a panel filling the frame's first rectangle. */
	public static final void drawFrameWithBackdrop(Graphics g, int id) {
		// Clips to the frame's first rect for the panel, then opens the clip to the full screen
		// again before the frame itself is drawn.
		int[] rects = lookupFrameRects(id)[0];
		g.setClip(rects[1], rects[2], rects[3], rects[4]);
		GameUtil.drawPanel(g, rects, 2338, 1589858, true);
		g.setClip(0, 0, 240, 320);
		drawFullscreenFrame(g, id);
	}

	/** Returns the rects of a cached frame. */
	public static final int[][] lookupFrameRects(int id) {
		return getFrameRects(id);
	}

	// =====================   screen dispatch   =====================

	private static void initScreen(int screen) {
		// Screen ids: 0 main menu, 1 help, 2 about, 3 tab menu, 4 equip, 5 items, 6 skills, 7
		// tasks, 8 system, 9 shop transaction, 10 shop list. Unknown ids do nothing here or in the
		// other two dispatchers.
		switch (screen) {
			case 0:
				initMainScreen();
				break;
			case 1:
				initHelpScreen();
				break;
			case 2:
				initAboutScreen();
				break;
			case 3:
				initStatusScreen();
				break;
			case 4:
				initEquipScreen();
				break;
			case 5:
				initItemScreen();
				break;
			case 6:
				initSkillScreen();
				break;
			case 7:
				initTaskScreen();
				break;
			case 8:
				initSystemScreen();
				break;
			case 9:
				buildBuyList();
				break;
			case 10:
				initShopScreen();
				break;
		}
	}

	private static void updateScreen(int screen) {
		// Screen 8 is updated by the sound settings and drawn by drawSaveScreen, so one id serves
		// both.
		switch (screen) {
			case 0:
				updateMainScreen();
				break;
			case 1:
				updateHelpScreen();
				break;
			case 2:
				updateAboutScreen();
				break;
			case 3:
				updateTabMenu();
				break;
			case 4:
				updateEquipScreen();
				break;
			case 5:
				updateItemScreen();
				break;
			case 6:
				updateSkillScreen();
				break;
			case 7:
				updateTaskScreen();
				break;
			case 8:
				updateSoundSettings();
				break;
			case 9:
				updateShopTransaction();
				break;
			case 10:
				updateShopScreen();
				break;
		}
	}

	private static void drawScreen(Graphics g, int screen) {
		switch (screen) {
			case 0:
				drawMainScreen(g);
				break;
			case 1:
				drawHelpScreen(g);
				break;
			case 2:
				drawAboutScreen(g);
				break;
			case 3:
				drawStatusScreen(g);
				break;
			case 4:
				drawEquipScreen(g);
				break;
			case 5:
				drawItemScreen(g);
				break;
			case 6:
				drawSkillScreen(g);
				break;
			case 7:
				drawTaskScreen(g);
				break;
			case 8:
				drawSaveScreen(g);
				break;
			case 9:
				drawShopTransaction(g);
				break;
			case 10:
				drawShopScreen(g);
				break;
		}
	}

	// ==================================================================
	//   Resource loading (frame & image data from the uidata/uires bins)
	// ==================================================================

	private static void loadFrameData(String fileName) {
		// Reads big-endian shorts through DataInputStream: a sub-image count, then each sub-image
		// as a length followed by that many values; then an action count, and for each action,
		// frame and sub-frame a count followed by its entries. Any read error prints a marker and
		// leaves the arrays partly filled.
		try {
			DataInputStream dis = GameContext.openBinResource(fileName);
			int i;
			subImages = new short[dis.readShort()][];
			for (i = 0; i < subImages.length; i++) {
				subImages[i] = new short[dis.readShort()];
				for (int j = 0; j < subImages[i].length; j++) {
					subImages[i][j] = dis.readShort();
				}
			}
			frameTable = new short[dis.readShort()][][][];
			for (i = 0; i < frameTable.length; i++) {
				frameTable[i] = new short[dis.readShort()][][];
				for (int j = 0; j < frameTable[i].length; j++) {
					frameTable[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < frameTable[i][j].length; k++) {
						frameTable[i][j][k] = new short[dis.readShort()];
						for (int e = 0; e < frameTable[i][j][k].length; e++) {
							frameTable[i][j][k][e] = dis.readShort();
						}
					}
				}
			}
			dis.close();
		} catch (Exception ex) {
			System.out.println("readDataInfo()");
		}
	}

	/**
	 * Layout: short slot count, short image count, then for each image a short slot index, an int
	 * byte length and the bytes. Slots that are not listed stay null, and an error returns null.
	 */
	private static byte[][] loadImageBytes(String fileName) {
		try {
			DataInputStream dis = GameContext.openBinResource(fileName);
			int i;
			byte[][] images = new byte[dis.readShort()][];
			short numImages = dis.readShort();
			for (i = 0; i < numImages; i++) {
				short imageIndex = dis.readShort();
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				images[imageIndex] = data;
			}
			dis.close();
			return images;
		} catch (Exception ex) {
			System.out.println("readPicInfo()");
			return null;
		}
	}

	// =====================   purchased item effect   =====================

	/**
	 * Applies the effect of a purchased product and saves the shop record.
	 * Negative ids are ignored.
	 */
	public static final void applyPurchasedEffect(int effectId) {
		// Mirrors canPurchase: each purchase raises the counter that sizes the next reward, and
		// the shop record is saved for every non-negative id, including ids without a case.
		if (effectId < 0) {
			return;
		}
		switch (effectId) {
			case 0:                                  // level up
			case 503: {
				int levelGain;
				switch (GameContext.hudAlpha) {
					case 0:
						levelGain = 5;
						break;
					case 1:
						levelGain = 10;
						break;
					default:
						levelGain = 15;
						break;
				}
				short newLevel;
				// Level 58 at hudAlpha 1 rises to 68. A result of 70 or more is clamped to 70 and
				// shown with the maximum-level message.
				if ((newLevel = (short) (player.stats[0] + levelGain)) < 70) {
					player.showMessage(0, new StringBuffer().append("升至")
							.append(newLevel).append("级").toString());
				} else {
					player.showMessage(0, "已升至最高70等级");
					newLevel = 70;
				}
				player.setLevel(newLevel, false);
				player.showLevelUp = true;
				GameContext.hudAlpha++;
				break;
			}
			case 1:                                  // gold + experience
			case 502: {
				int gold;
				int experience;
				switch (GameContext.mapIndexB) {
					case 0:
						gold = 5000;
						experience = 1000;
						break;
					case 1:
						gold = 10000;
						experience = 2000;
						break;
					default:
						gold = 20000;
						experience = 3000;
						break;
				}
				player.addGold(gold);
				// Experience is added straight to stats[10]; no level check runs here.
				player.stats[10] += experience;
				GameContext.mapIndexB++;
				break;
			}
			case 2:                                  // skill points + gold
			case 504: {
				int skillPoints;
				int extraGold;
				switch (GameContext.mapIndexC) {
					case 0:
						skillPoints = 10;
						extraGold = 500;
						break;
					case 1:
						skillPoints = 20;
						extraGold = 1000;
						break;
					default:
						skillPoints = 40;
						extraGold = 2000;
						break;
				}
				player.stats[25] += skillPoints;
				player.addGold(extraGold);
				GameContext.mapIndexC++;
				break;
			}
			case 3:
				GameContext.cursorTargetY *= 2;
				break;
			case 4:
				GameContext.cursorTargetY = 5;
				break;
			case 5:
				GameContext.animSpeed++;
				break;
			case 6:
			case 505: {
				// Products 6 and 505 add 30 each of consumable slots 1 and 7. Product 500 refills
				// HP and MP to stats 5 and 7 and adds 10 of each slot.
				player.addConsumable((short) 1, 30);
				player.addConsumable((short) 7, 30);
				break;
			}
			case 7:
				GameContext.shopSoldOut = true;
				break;
			case 8:
			case 501:
				GameContext.inputLocked = true;
				break;
			case 500:                                // refill HP and MP, add stacks
				player.setHp((int) player.stats[5]);
				player.setMp((int) player.stats[7]);
				player.addConsumable((short) 1, 10);
				player.addConsumable((short) 7, 10);
				break;
			case 506:
				GameContext.restartFlag = true;
				GameContext.fadeActive = false;
				break;
		}
		GameContext.saveRecord("WULIN2_V1.0.0_RMS_SHOP_INFO", 1);
	}
}
