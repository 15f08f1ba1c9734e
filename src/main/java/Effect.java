import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Loot lying on the ground: a dropped item (kind -1, value = drop id for Item.rollDrop) or gold
 * (kind 2, value = amount). It lives in one of the run-time slots at the end of
 * GameContext.sceneActors, so the actor loop updates it and the map draws it; the hero collects it by
 * stepping on it. It disappears (flag 256, which frees the slot) when collected or after
 * LIFETIME ticks.
 */
public class Effect extends Actor {

	/** Kinds passed to spawn. */
	public static final byte ITEM = -1;
	public static final byte GOLD = 2;

	/** Ticks before an uncollected drop vanishes; it blinks during the last BLINK ticks. */
	private static final int LIFETIME = 600;
	private static final int BLINK = 100;

	private final byte kind;
	private final int value;
	private int age;
	/** True while the hero stands on the drop, so a full bag is reported once per visit. */
	private boolean touching;

	private Effect(byte kind, int value) {
		this.kind = kind;
		this.value = value;
		attributes = new short[15];
		// type 0, no script block, facing left
		attributes[5] = -1;
		initStats();
	}

	/**
	 * Creates a drop and puts it in a free run-time slot of GameContext.sceneActors. Never null: when
	 * every slot is taken, the drop is returned unplaced and is simply lost.
	 */
	public static Effect spawn(byte kind, int value) {
		Effect e = new Effect(kind, value);
		int slot = GameContext.findFreeSlot();
		if (slot >= 0) {
			e.attributes[1] = (short) slot;
			GameContext.sceneActors[slot] = e;
			e.setFlag(8);
			e.setFlag(16);
		}
		return e;
	}

	public void initStats() {
		stats = new short[40];
	}

	public void applyFrame() {
	}

	public byte[][] getSaveIndices() {
		return null;
	}

	/** Drops cannot be hit. */
	public boolean tryHit(Actor attacker) {
		return false;
	}

	public short[] getBodyBox() {
		short x = attributes[8];
		short y = attributes[9];
		return new short[] { (short) (x - 4), (short) (y - 4), (short) (x + 4), (short) (y + 4) };
	}

	public void update() {
		if (hasFlag(256)) {
			return;
		}
		if (++age > LIFETIME) {
			setFlag(256);
			return;
		}
		PlayerCharacter hero = GameContext.hero;
		if (hero == null || hero.hasFlag(256)) {
			return;
		}
		int tw = TileMap.tileWidth();
		int th = TileMap.tileHeight();
		boolean near = Math.abs(hero.attributes[8] - attributes[8]) < tw
				&& Math.abs(hero.attributes[9] - attributes[9]) < th;
		if (near && !touching && collect(hero)) {
			setFlag(256);
		}
		touching = near;
	}

	/** Gives the loot to the hero; false when it has to stay on the ground. */
	private boolean collect(PlayerCharacter hero) {
		if (kind == GOLD) {
			hero.addGold(value);
			hero.showMessage(0, "金钱+" + value);
			return true;
		}
		Vector extras = new Vector();
		Item item = Item.rollDrop(value, extras);
		if (item != null) {
			if (!hero.addItem(item)) {
				return false;
			}
			hero.showMessage(0, "获得" + item.name);
		}
		for (int i = 0; i < extras.size(); i++) {
			int id = Integer.parseInt((String) extras.elementAt(i));
			// Ids below the consumable count are item stacks, the rest quest items, as in the
			// script's give-item command.
			if (id < Item.consumableTexts.length) {
				if (hero.addConsumable((short) id, 1)) {
					hero.showMessage(0, "获得" + Item.consumableTexts[id][0]);
				}
			} else if (id - Item.consumableTexts.length < hero.storyItemCounts.length) {
				id -= Item.consumableTexts.length;
				hero.storyItemCounts[id]++;
				hero.showMessage(0, "获得" + Item.storyTexts[id][0]);
			}
		}
		return true;
	}

	/** Draws a coin or a small chest at screen position (x, y); blinks before vanishing. */
	public void draw(Graphics g, int x, int y) {
		if (age > LIFETIME - BLINK && (age & 4) != 0) {
			return;
		}
		int bob = (age >> 3) & 1;
		if (kind == GOLD) {
			g.setColor(0xFFD200);
			g.fillArc(x - 4, y - 4 - bob, 8, 8, 0, 360);
			g.setColor(0x8A5A00);
			g.drawArc(x - 4, y - 4 - bob, 8, 8, 0, 360);
		} else {
			g.setColor(0xB06020);
			g.fillRect(x - 5, y - 4 - bob, 10, 8);
			g.setColor(0xFFE080);
			g.drawRect(x - 5, y - 4 - bob, 10, 8);
			g.drawLine(x - 5, y - 1 - bob, x + 5, y - 1 - bob);
		}
	}
}
