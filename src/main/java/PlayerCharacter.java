/*
 * Runs the player-controlled actor: its inventory, gold, levels, equipment bonuses and the
 * per-tick state machine that turns key input into moves and attacks. Each handleState call counts
 * down buffs, regenerates, and lets chooseAction read KeyInput into pendingAction and
 * pendingFacing. If the base handleState does not handle the tick, states 9 to 23 are handled by
 * the update methods here, which consume those pending values and call changeState. changeState
 * sets jump targets and clears afterimages before the base change, and always drops actionQueued.
 * Equipment, level and SP-derived bonuses are added to and taken out of the shared stats array in
 * matched pairs, so each removal must use the value its apply used.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class PlayerCharacter extends Actor {
    /**
     * Rows are indexed by state (attributes[3]) and columns by facing (attributes[14], 0 to 3);
     * each entry is the animation id passed to setAnimFrame. The 24 rows cover states 0 to 23, and
     * every row gives facings 0 and 1 the same id.
     */
    public static final short[][] animTable = {
        { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 },
        { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 24, 24, 25, 26 },
        { 46, 46, 47, 48 }, { 0, 0, 1, 2 }, { 55, 55, 56, 57 },
        { 15, 15, 16, 17 }, { 12, 12, 13, 14 }, { 9, 9, 10, 11 },
        { 6, 6, 7, 8 }, { 52, 52, 53, 54 }, { 27, 27, 28, 29 },
        { 30, 30, 31, 32 }, { 33, 33, 34, 35 }, { 36, 36, 37, 38 },
        { 39, 39, 40, 41 }, { 42, 42, 43, 44 }, { 45, 45, 45, 45 },
        { 58, 58, 58, 58 }, { 21, 21, 22, 23 }, { 18, 18, 19, 20 }
    };

    /**
     * Countdown ticks per buff slot, decremented by tickBuffs. useItem adds effect seconds * 1000
     * / 70, so a tick counts as 70 ms. For example, 10 seconds gives 142 ticks. Slot 4 is counted
     * down but has no matching buffAmounts entry.
     */
    public int[] buffTimers = new int[5];

    /**
     * Set when a follow-up press arrives during a move, read at that move's chain frame, and
     * cleared by every changeState so it never carries into the next state.
     */
    public boolean actionQueued = false;

    /**
     * Reset to 0 when a dodge (state 11) starts and capped at 10. updateCounterAttack sets it to
     * 9, so a counter needs a new dodge before the next one.
     */
    private int ticksSinceDodge;
    /**
     * Counts regenerate calls; only every 14th call restores HP and SP at the normal rates.
     */
    public int tickCount;
    /**
     * Amount each buff added when it started, subtracted again by tickBuffs when its timer reaches
     * zero. Index 0 pairs with stats[30], 1 with stats[31], 2 with stats[8] and 3 with stats[9].
     */
    public int[] buffAmounts = new int[4];

    // Ring buffer of afterimages, five shorts per entry: frame, anim frame, x, y, facing
    private short[] afterimages = new short[15];
    /**
     * Offset of the next entry to write in afterimages; it steps by 5 and wraps at 15, giving
     * three entries.
     */
    private byte afterimageHead;
    private byte afterimageCount;
    /**
     * Candidate key for the next new items entry. addItem moves it past keys already taken and
     * never lowers it, so keys freed by removeItem below it are not reused.
     */
    public short nextItemKey;
    /**
     * Keys are String.valueOf of a number; equipment slots stats[26..29] store that number, or -1
     * when empty. A stack's size is kept in the item's stats[18].
     */
    public Hashtable items = new Hashtable(50);
    public int[] consumableCounts = new int[Item.consumableTexts.length];
    public int[] storyItemCounts = new int[Item.storyTexts.length];
    /**
     * Action code picked by chooseAction for this tick, or -1 for none; the update methods map it
     * to a state change.
     */
    protected short pendingAction;
    /**
     * Facing 0 to 3 requested this tick, or -1 to keep the current one.
     */
    protected short pendingFacing;
    public int runningJumpDistance;
    public int jumpDistance;
    public boolean showLevelUp;
    /**
     * Set to 5 by each direction input that keeps a run going, and counted down by updateRun on
     * ticks with no action.
     */
    private int runTimer;
    /**
     * Frame and tick of the level-up animation, advanced once per draw; when both return to 0 the
     * effect stops.
     */
    public short[] levelUpFrame = new short[2];

    /**
     * Counts distinct entries, not units, so a merged stack takes one place toward the limit.
     */
    private int countItems() {
        return this.items.size();
    }

    /**
     * The limit is 50 entries when GameContext.inputLocked is set and 25 otherwise, checked with
     * >, so with exactly 25 entries a 26th is still added and the next call is refused. The
     * capacity check comes before the merge, so a full bag also refuses items that would only
     * stack onto an existing entry. A refusal shows a message and returns false.
     */
    public final boolean addItem(Item item) {
        if (GameContext.inputLocked) {
            if (this.countItems() > 50) {
                this.showMessage(0, "\u88c5\u5907\u680f\u5df2\u6ee1\uff01");
                return false;
            }
        } else if (this.countItems() > 25) {
            this.showMessage(0, "\u88c5\u5907\u680f\u5df2\u6ee1\uff01\u8bf7\u5230\u85cf\u7ecf\u9601\u6269\u5bb9");
            return false;
        }
        // Example: with keys "0", "1" and "3" and nextItemKey 0, the loop stops at 2. It runs even
        // when the item ends up merged.
        while (this.items.containsKey(String.valueOf(this.nextItemKey))) {
            ++this.nextItemKey;
        }
        // An item equal to an existing entry under Item.isSameItem only raises that entry's stack
        // count in stats[18]; only a new item takes a key.
        boolean merged = false;
        Enumeration keys = this.items.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Item existing;
            if (!Item.isSameItem(existing = (Item)this.items.get(key), item)) continue;
            existing.stats[18] = (short)(existing.stats[18] + 1);
            merged = true;
            break;
        }
        if (!merged) {
            item.stats[18] = (short)(item.stats[18] + 1);
            this.items.put(String.valueOf(this.nextItemKey), item);
        }
        return true;
    }

    /**
     * Drops the first entry found with the given templateId, whatever its stack count. Hashtable
     * enumeration order is unspecified, so with several matches which one goes is not fixed.
     * Returns false when nothing matches or the table is empty.
     */
    public final boolean removeItem(int templateId) {
        if (this.countItems() > 0) {
            Enumeration keys = this.items.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (((Item)this.items.get(key)).templateId != templateId) continue;
                this.items.remove(key);
                return true;
            }
        }
        return false;
    }

    /**
     * The capacity check applies only to positive amounts, so useItem's -1 always goes through.
     * The limit counts items entries, not consumables, with the same 50 or 25 limit as addItem.
     * The count has no lower bound, so callers check it is above 0 first.
     */
    public final boolean addConsumable(short slot, int amount) {
        if (GameContext.inputLocked) {
            if (amount > 0 && this.countItems() > 50) {
                this.showMessage(0, "\u88c5\u5907\u7bee\u5df2\u6ee1\uff01");
                return false;
            }
        } else if (amount > 0 && this.countItems() > 25) {
            this.showMessage(0, "\u88c5\u5907\u7bee\u5df2\u6ee1\uff01\u8bf7\u5230\u85cf\u7ecf\u9601\u6269\u5bb9");
            return false;
        }
        this.consumableCounts[slot] += amount;
        return true;
    }

    /**
     * Caps gold at 59999. Example: with 59000 gold, adding 1000 meets 60000 - 59000 and sets 59999
     * with false, while adding 999 reaches 59999 and returns true.
     */
    public final boolean addGold(int amount) {
        if (amount >= 60000 - this.getGold()) {
            this.setGold(59999);
            return false;
        }
        this.setGold(this.getGold() + amount);
        return true;
    }

    /**
     * Masking with 65535 reads the short as unsigned, so 40000 stored by setGold as -25536 reads
     * back as 40000.
     */
    public final int getGold() {
        return this.stats[11] & 65535;
    }

    public final void setGold(int amount) {
        this.stats[11] = (short)amount;
    }

    /**
     * Fails when stats[0] is below the item's required level; key must name an entry in items. The
     * slot comes from the item category (0, 1, 2, otherwise 29). Any item already there is
     * unequipped first, so each slot carries only one item's bonuses. Then each nonzero
     * toPlayerStats entry is added to stats, stats[15..17] are raised, and the SP-derived attack
     * and defense bonus is recomputed.
     */
    public final boolean equipItem(int key) {
        Item item = (Item)this.items.get(String.valueOf(key));
        if (this.stats[0] < item.getRequiredLevel()) {
            return false;
        }
        // Equipment slots live in stats[26..29]
        int slot;
        switch (item.getCategory()) {
            case 0: {
                slot = 26;
                break;
            }
            case 1: {
                slot = 27;
                break;
            }
            case 2: {
                slot = 28;
                break;
            }
            default: {
                slot = 29;
            }
        }
        // -1 marks an empty slot; initStats sets all four slots to it.
        if (this.stats[slot] != -1) {
            this.unequipItem(this.stats[slot]);
        }
        this.stats[slot] = (short)key;
        // Read before the bonus loop because the item may change stats[7], and removeSpBonus needs
        // the value the current bonus was built from.
        short oldMaxSp = this.stats[7];
        short[] bonus = item.toPlayerStats(this.stats.length);
        int index = 0;
        while (index < bonus.length) {
            if (bonus[index] != 0) {
                this.stats[index] = (short)(this.stats[index] + bonus[index]);
            }
            ++index;
        }
        // stats[15..17] start at -1, and each gains enhanceLevels[3..5] + 1, capped at 3. Example:
        // -1 with level 0 becomes 0, while 2 with level 2 would be 5 and is cut to 3.
        index = 3;
        while (index <= 5) {
            this.stats[15 + (index - 3)] = (short)(this.stats[15 + (index - 3)] + (item.enhanceLevels[index] + 1));
            if (this.stats[15 + (index - 3)] >= 4) {
                this.stats[15 + (index - 3)] = 3;
            }
            ++index;
        }
        // removeSpBonus and applySpBonus must run with the old and new stats[7] in that order, or
        // stats[8] and stats[9] drift on every equip.
        this.removeSpBonus(oldMaxSp);
        this.applySpBonus(this.stats[7]);
        return true;
    }

    /**
     * Reverses equipItem for the item under key: it empties the slot of the item's category,
     * subtracts its bonus, lowers stats[15..17] with negatives set to -1, then recomputes the
     * SP-derived bonus from the old and new stats[7].
     */
    public final void unequipItem(int key) {
        Item item;
        int slot;
        switch ((item = (Item)this.items.get(String.valueOf(key))).getCategory()) {
            case 0: {
                slot = 26;
                break;
            }
            case 1: {
                slot = 27;
                break;
            }
            case 2: {
                slot = 28;
                break;
            }
            default: {
                slot = 29;
            }
        }
        short oldMaxSp = this.stats[7];
        this.stats[slot] = -1;
        short[] bonus = item.toPlayerStats(this.stats.length);
        int index = 0;
        while (index < bonus.length) {
            if (bonus[index] != 0) {
                this.stats[index] = (short)(this.stats[index] - bonus[index]);
            }
            ++index;
        }
        index = 3;
        while (index <= 5) {
            this.stats[15 + (index - 3)] = (short)(this.stats[15 + (index - 3)] - (item.enhanceLevels[index] + 1));
            if (this.stats[15 + (index - 3)] < 0) {
                this.stats[15 + (index - 3)] = -1;
            }
            ++index;
        }
        this.removeSpBonus(oldMaxSp);
        this.applySpBonus(this.stats[7]);
    }

    public final Item getItem(int key) {
        return (Item)this.items.get(String.valueOf(key));
    }

    /**
     * Does nothing when the count in that slot is 0. effect[1] is the amount and effect[2] the
     * duration in seconds. Slots 0 and 1 restore HP, 2 clears status 1 if set, 3 adds a skill
     * point, 4 and 5 buff stats[8] and stats[9], and 6 and 7 restore SP. refreshStats runs after
     * any use.
     */
    public final void useItem(int slot) {
        if (this.consumableCounts[slot] > 0) {
            this.addConsumable((short)slot, -1);
            short[] effect = Item.consumableEffects[slot];
            switch (slot) {
                case 0: 
                case 1: {
                    this.restoreHp(effect[1]);
                    break;
                }
                case 2: {
                    if (this.statusFlags[1]) {
                        this.clearStatus((byte)1);
                    }
                    break;
                }
                case 3: {
                    this.stats[25]++;
                    break;
                }
                case 4: {
                    // The amount is added only when no buff of this kind is running; a second use
                    // while active only extends the timer, so amounts never stack.
                    if (this.buffTimers[2] == 0) {
                        this.stats[8] = (short)(this.stats[8] + effect[1]);
                        this.buffAmounts[2] = effect[1];
                    }
                    this.buffTimers[2] += effect[2] * 1000 / 70;
                    this.showMessage(0, effect[2] + "\u79d2\u5185\u653b\u51fb\u52a0\u5f3a");
                    break;
                }
                case 5: {
                    if (this.buffTimers[3] == 0) {
                        this.stats[9] = (short)(this.stats[9] + effect[1]);
                        this.buffAmounts[3] = effect[1];
                    }
                    this.buffTimers[3] += effect[2] * 1000 / 70;
                    this.showMessage(0, effect[2] + "\u79d2\u5185\u9632\u5fa1\u52a0\u5f3a");
                    break;
                }
                case 6: 
                case 7: {
                    this.restoreSp(effect[1]);
                    break;
                }
                default: {
                    break;
                }
            }
            this.refreshStats();
        }
    }

    /**
     * Called once per update. Every 14th tick restores HP and SP by the base rates in stats[30]
     * and stats[31], scaled by the regeneration level in GameContext.animSpeed (1 to 4); other
     * values restore nothing.
     */
    public final void regenerate() {
        ++this.tickCount;
        if (this.tickCount % 14 == 0) {
            switch (GameContext.animSpeed) {
                case 1: {
                    this.restoreHp(this.stats[30]);
                    this.restoreSp(this.stats[31]);
                    break;
                }
                case 2: {
                    this.restoreHp(this.stats[30] * 3);
                    this.restoreSp(this.stats[31] * 2);
                    break;
                }
                case 3: {
                    this.restoreHp(this.stats[30] * 5);
                    this.restoreSp(this.stats[31] * 3);
                    break;
                }
                case 4: {
                    this.restoreHp(this.stats[30] * 6);
                    this.restoreSp(this.stats[31] * 4);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // While GameFlags.heroInvincible is set, HP and SP also rise by 32 times the base rate every
        // tick.
        if (GameFlags.heroInvincible) {
            this.restoreHp(this.stats[30] << 5);
            this.restoreSp(this.stats[31] << 5);
        }
    }

    /**
     * Reads from the item in slot 26 the enhanceChances row for enhanceType at that item's current
     * enhance level. Index 2 is returned here and index 1 by getEquipMin; both give 0 when the
     * slot is empty.
     */
    public final short getEquipMax(int enhanceType) {
        if (this.stats[26] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[26]));
            return Item.enhanceChances[enhanceType][item.enhanceLevels[enhanceType]][2];
        }
        return 0;
    }

    public final short getEquipMin(int enhanceType) {
        if (this.stats[26] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[26]));
            return Item.enhanceChances[enhanceType][item.enhanceLevels[enhanceType]][1];
        }
        return 0;
    }

    /**
     * Replaces stats with a fresh 33-entry array before setLevel, because setLevel adds to
     * stats[5], [7], [8] and [9]. The start level is 30, or 70 with GameFlags.heroInvincible; gold
     * starts at 200. Base regeneration is 3 HP and 1 SP. Equipment slots and stats[12..17] start
     * at -1.
     */
    public void initStats() {
        this.stats = new short[33];
        int startLevel = 30;
        if (GameFlags.heroInvincible) {
            startLevel = 70;
        }
        this.stats[2] = this.attributes[15];
        this.stats[10] = 0;
        this.stats[11] = 200;
        this.stats[19] = this.attributes[17];
        this.stats[26] = -1;
        this.stats[27] = -1;
        this.stats[28] = -1;
        this.stats[29] = -1;
        this.stats[30] = 3;
        this.stats[31] = 1;
        this.stats[12] = -1;
        this.stats[14] = -1;
        this.stats[13] = -1;
        this.stats[15] = -1;
        this.stats[16] = -1;
        this.stats[17] = -1;
        this.computeJumpDistances();
        // With isInit true nothing is removed first. Level 30 gives stats[5] = 30*40+50 = 1250,
        // stats[7] = 80, stats[8] += 160, stats[9] += 56, a threshold of 4550 and 0 skill points.
        this.setLevel((short)startLevel, true);
        this.clearAfterimages();
    }

    /**
     * Learns skills 0 to 5 and raises each four times, then copies stats[5] into stats[4] and
     * stats[7] into stats[6], the same refill setLevel does.
     */
    public final void learnStartingSkills() {
        Item.learnSkill((byte)3);
        Item.learnSkill((byte)1);
        Item.learnSkill((byte)4);
        Item.learnSkill((byte)5);
        Item.learnSkill((byte)0);
        Item.learnSkill((byte)2);
        int skill = 0;
        while (skill <= 5) {
            int step = 0;
            while (step < 4) {
                Item.levelUpSkill((byte)skill);
                ++step;
            }
            ++skill;
        }
        this.stats[4] = this.stats[5];
        this.stats[6] = this.stats[7];
    }

    /**
     * Animations 12 and 15 of sheet attributes[6] give the distances getOffset uses for states 10 and 9.
     */
    public final void computeJumpDistances() {
        this.runningJumpDistance = Actor.animationDistance(this.attributes[6], 12);
        this.jumpDistance = Actor.animationDistance(this.attributes[6], 15);
    }

    /**
     * While effectSlot is set (after drowning) only that slot is drawn and the sprite is skipped.
     * In states 11 and 19 each draw stores the current frame in the ring and then draws every
     * stored entry at its world position minus the camera, mirrored when its facing was 1.
     * Recording happens per draw, so at most three images trail the hero.
     */
    public final void draw(Graphics g, int drawX, int drawY) {
        if (this.effectSlot != -1) {
            GameContext.drawSlot(g, this.effectSlot, drawX, drawY);
            return;
        }
        super.draw(g, drawX, drawY);
        if (this.attributes[3] == 11 || this.attributes[3] == 19) {
            ++this.afterimageCount;
            this.afterimages[this.afterimageHead + 0] = this.attributes[7];
            this.afterimages[this.afterimageHead + 1] = this.animState[0];
            this.afterimages[this.afterimageHead + 2] = this.attributes[8];
            this.afterimages[this.afterimageHead + 3] = this.attributes[9];
            this.afterimages[this.afterimageHead + 4] = this.attributes[14];
            // Example: the head moves 0, 5, 10 and back to 0.
            this.afterimageHead = (byte)(this.afterimageHead + 5);
            if (this.afterimageHead == this.afterimages.length) {
                this.afterimageHead = 0;
            }
            int index = 0;
            while (index < this.afterimages.length) {
                // Entries set to -1 by clearAfterimages are skipped until the ring fills them.
                if (this.afterimages[index] != -1) {
                    Actor.animations[this.attributes[6]].drawFrame(g, this.afterimages[index + 0], this.afterimages[index + 1], this.afterimages[index + 2] - GameContext.cameraX, this.afterimages[index + 3] - GameContext.cameraY, this.afterimages[index + 4] == 1);
                }
                index += 5;
            }
        }
        // The effect uses animation 61 from the hero's sheet, advanced once per draw. It stops
        // when advance brings frame and tick back to 0, so it plays once per level-up burst.
        if (this.showLevelUp) {
            Sprite2 effectSprite = Actor.animations[GameContext.hero.attributes[6]];
            effectSprite.advance((short)61, this.levelUpFrame);
            if (this.levelUpFrame[0] == 0 && this.levelUpFrame[1] == 0) {
                this.showLevelUp = false;
                return;
            }
            effectSprite.drawFrame(g, 61, this.levelUpFrame[0], drawX, drawY, false);
        }
    }

    /**
     * Needs a point in stats[25], a learned skill and a skill level below 17; on success it spends
     * one point.
     */
    public final boolean spendSkillPoint(byte skill) {
        if (this.stats[25] > 0 && Item.isSkillLearned(skill) && Item.getSkillLevel(skill) < 17) {
            this.stats[25]--;
            Item.levelUpSkill(skill);
            return true;
        }
        return false;
    }

    /**
     * Only the states listed can be hit; in them the method returns true even when flag 1024 or
     * the invincibility switch blocks the damage, so the caller still counts a hit.
     */
    public final boolean tryHit(Actor attacker) {
        switch (this.attributes[3]) {
            case 0: 
            case 1: 
            case 3: 
            case 5: 
            case 12: 
            case 14: 
            case 16: {
                if ((this.attributes[2] & 1024) != 1024 && !GameFlags.heroInvincible) {
                    int damage;
                    // Damage comes from the attacker's stats[8] against this actor's stats[9]; a
                    // number is shown only when it is positive.
                    if ((damage = this.computeDamage(attacker.stats[8], this.stats[9])) > 0) {
                        this.showMessage(damage, null);
                    }
                    // With flag 128 set the hit goes straight to state 8. Otherwise the attacker's
                    // facing is kept in hitDirection, then damage, state 6 and status rolls
                    // follow.
                    if (this.hasFlag(128)) {
                        this.changeState((short)8);
                    } else {
                        this.hitDirection = attacker.attributes[14];
                        this.applyDamage(attacker, 0);
                        this.changeState((short)6);
                        this.rollStatusEffects(attacker);
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Some target states set up data before the base change: 9 and 10 find a point in front using
     * jumpDistance or runningJumpDistance, and 11 and 19 reset the afterimage buffer. actionQueued is
     * always cleared afterwards.
     */
    public final void changeState(short newState) {
        switch (newState) {
            case 9: {
                int[] point = Actor.getOffset(this.attributes[14], this.attributes[8], this.attributes[9], this.jumpDistance);
                this.targetX = point[0];
                this.targetY = point[1];
                break;
            }
            case 10: {
                int[] point = Actor.getOffset(this.attributes[14], this.attributes[8], this.attributes[9], this.runningJumpDistance);
                this.targetX = point[0];
                this.targetY = point[1];
                break;
            }
            case 11: {
                this.ticksSinceDodge = 0;
                this.clearAfterimages();
                break;
            }
            case 19: {
                this.clearAfterimages();
                break;
            }
            // State 22 turns the hero around first; updateRecoil turns it back when the animation
            // ends.
            case 22: {
                this.setDirection((short)this.oppositeFacing());
                break;
            }
            default: {
                break;
            }
        }
        super.changeState(newState);
        // Cleared after the base change, so a follow-up queued in the old state never fires in the
        // new one.
        this.actionQueued = false;
    }

    /**
     * State 2 resets frame and tick to 0 and returns without choosing an animation.
     */
    public void applyFrame() {
        if (this.attributes[3] == 2) {
            this.animState[1] = 0;
            this.animState[0] = 0;
            return;
        }
        byte variant = 0;
        switch (this.attributes[3]) {
            case 6: {
                variant = this.subMode;
                break;
            }
            default: {
                break;
            }
        }
        // Each animTable row has four facings, so the index is variant * 4 + facing; only state 6
        // uses a variant, and a row without that group falls back to the first one.
        if ((variant << 2) + 4 > PlayerCharacter.animTable[this.attributes[3]].length) {
            variant = 0;
        }
        // Example: state 6 with facing 2 uses animTable[6][2], which is 46. With every row four
        // long, a subMode of 1 gives 8 > 4 and falls back to group 0.
        super.setAnimFrame(PlayerCharacter.animTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
    }

    /**
     * Returns true when the tick was handled, by the base class or by states 9 to 22. State 23 and
     * any other state return false even after their update runs.
     */
    public boolean handleState() {
        // ticksSinceDodge counts up to 10; chooseAction reads values below 6 as a counter attack.
        if (this.ticksSinceDodge < 10) {
            ++this.ticksSinceDodge;
        }
        this.tickBuffs();
        if (!this.hasFlag(128) && !this.hasFlag(256)) {
            this.regenerate();
            // When input is blocked by flag 2048 or status 2, chooseAction is skipped, and this
            // leaves the update methods with no action.
            this.pendingAction = -1;
            if ((this.attributes[2] & 2048) != 2048 && !this.statusFlags[2]) {
                this.chooseAction();
            }
        }
        if (super.handleState()) {
            return true;
        }
        switch (this.attributes[3]) {
            case 9: {
                this.updateJump();
                return true;
            }
            case 10: {
                this.updateRunningJump();
                return true;
            }
            case 11: {
                this.updateDodge();
                return true;
            }
            case 12: {
                this.updateRun();
                return true;
            }
            case 13: {
                return true;
            }
            case 14: {
                this.updateSecondAttack();
                return true;
            }
            case 15: {
                this.updateCounterAttack();
                return true;
            }
            case 16: {
                this.updateThirdAttack();
                return true;
            }
            case 17: {
                this.updateCombo();
                return true;
            }
            case 18: {
                this.updateJumpSlash();
                return true;
            }
            case 19: {
                this.updateRunningSlash();
                return true;
            }
            case 20: {
                this.updateUltimate();
                return true;
            }
            case 21: {
                return true;
            }
            case 22: {
                this.updateRecoil();
                return true;
            }
            case 23: {
                this.updateLanding();
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Each running timer loses one tick. When it reaches zero, the stored amount is taken back
     * from the stat its slot raised; slot 4 only counts down. Timers already at 0 are left alone.
     */
    private void tickBuffs() {
        int slot = 0;
        while (slot < this.buffTimers.length) {
            if (this.buffTimers[slot] > 0) {
                this.buffTimers[slot]--;
                if (this.buffTimers[slot] == 0) {
                    switch (slot) {
                        case 0: {
                            this.stats[30] -= this.buffAmounts[0];
                            break;
                        }
                        case 1: {
                            this.stats[31] -= this.buffAmounts[1];
                            break;
                        }
                        case 2: {
                            this.stats[8] -= this.buffAmounts[2];
                            break;
                        }
                        case 3: {
                            this.stats[9] -= this.buffAmounts[3];
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            ++slot;
        }
    }

    /**
     * pendingFacing is applied even when there is no action, which is how a plain press turns the
     * hero in place. Codes 0, 1 and 2 start walk (1), run (12) and dodge (11). 3 starts a jump
     * unless flag 8192 is set. 6, 8, 10 and 13 start states 5, 15, 17 and 20 unless flag 4096 is
     * set. 5 starts state 22.
     */
    public void updateIdle() {
        if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
            this.setDirection(this.pendingFacing);
        }
        switch (this.pendingAction) {
            case 0: {
                this.changeState((short)1);
                break;
            }
            case 1: {
                this.changeState((short)12);
                break;
            }
            case 2: {
                this.changeState((short)11);
                break;
            }
            case 3: {
                if (!this.hasFlag(8192)) {
                    this.changeState((short)9);
                }
                break;
            }
            case 5: {
                this.changeState((short)22);
                break;
            }
            case 6: {
                if (!this.hasFlag(4096)) {
                    this.changeState((short)5);
                }
                break;
            }
            case 8: {
                if (!this.hasFlag(4096)) {
                    this.changeState((short)15);
                }
                break;
            }
            case 10: {
                if (!this.hasFlag(4096)) {
                    this.changeState((short)17);
                }
                break;
            }
            case 13: {
                if (!this.hasFlag(4096)) {
                    this.changeState((short)20);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * With no action the walk ends in state 0; jump and attack codes switch state as in
     * updateIdle. Movement only happens if the state is still 1 after that.
     */
    public void updateWalk() {
        switch (this.pendingAction) {
            case -1: {
                this.changeState((short)0);
                break;
            }
            case 3: {
                if (!this.hasFlag(8192)) {
                    this.changeState((short)9);
                }
                break;
            }
            case 6: {
                if (!this.hasFlag(4096)) {
                    this.changeState((short)5);
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.attributes[3] != 1) {
            return;
        }
        if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
            this.setDirection(this.pendingFacing);
        }
        this.moveAlong(this.attributes[14]);
    }

    public final void reset() {
        this.resetMotion();
    }

    /**
     * variant 6 makes getAttack use plain stats[8]. A pending code 7 (attack pressed at frames 3
     * or 4) returns at once, skipping movement and the hit test for that tick; only with flag 4096
     * clear does it also queue the follow-up.
     */
    public void updateAttack() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)6;
        if (this.pendingAction == 7) {
            if (!this.hasFlag(4096)) {
                this.actionQueued = true;
                return;
            }
            return;
        }
        if (this.isAttacking()) {
            this.moveByFrameStep();
            // A swing that hit nothing skips half of what is left of its frame.
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        // Stops if this tick changed the state, so the chain and finish checks apply only while
        // still in state 5. A queued follow-up chains to state 14 at frame 4.
        if (this.attributes[3] != 5) {
            return;
        }
        if (this.actionQueued && this.animState[0] == 4) {
            this.changeState((short)14);
        } else if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * At the end of the animation, subMode 1 leads to state 21 and anything else to state 0.
     * subMode and variant are then reset for the next state.
     */
    public void updateKnockBack() {
        this.moveTowardTarget();
        if (this.isAnimFinished()) {
            if (this.subMode == 1) {
                this.changeState((short)21);
            } else {
                this.changeState((short)0);
            }
            this.subMode = 0;
            this.variant = 0;
        }
    }

    public final void updateJump() {
        ++this.stateTicks;
        // Code 11 comes from chooseAction during state 9 frames 0 to 5, with the skill 3 SP
        // already paid.
        if (this.pendingAction == 11 && !this.hasFlag(4096)) {
            this.actionQueued = true;
        }
        // The leap moves by the current frame's step toward targetX and targetY, set by
        // changeState(9).
        if (this.isAttacking()) {
            this.leapToward(this.attributes[14], Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]), this.targetX, this.targetY);
        }
        // A follow-up chains into state 18 at frame 5. When the jump ends on water (tile flag 4),
        // the hero drowns (state 8 with a splash effect) unless a ready type 43 actor is there to
        // land on.
        if (this.actionQueued && this.animState[0] == 5) {
            this.changeState((short)18);
        } else if (this.isAnimFinished()) {
            if ((TileMap.flagsAt(this.attributes[8], this.attributes[9]) & 4) == 4) {
                int platformId = this.findWaterPlatform(this.targetX, this.targetY);
                if (platformId == -1) {
                    this.changeState((short)8);
                    this.effectSlot = GameContext.claimEffectSlot();
                    if (GameContext.musicOn) {
                        GameUtil.playSound(GameContext.sounds[4], 1);
                    }
                } else {
                    Actor platform = GameContext.sceneActors[platformId];
                    // The platform's id is an index into GameContext.sceneActors; it is set to
                    // state 1 and the hero lands normally.
                    platform.changeState((short)1);
                    this.changeState((short)23);
                }
            } else {
                this.changeState((short)23);
            }
        }
    }

    public final void updateRunningJump() {
        ++this.stateTicks;
        // For state 10, chooseAction accepts the follow-up in frames 0 to 6.
        if (this.pendingAction == 11 && !this.hasFlag(4096)) {
            this.actionQueued = true;
        }
        if (this.isAttacking()) {
            this.leapToward(this.attributes[14], Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]), this.targetX, this.targetY);
        }
        // Same as updateJump but the chain frame is 6.
        if (this.actionQueued && this.animState[0] == 6) {
            this.changeState((short)18);
        } else if (this.isAnimFinished()) {
            if ((TileMap.flagsAt(this.attributes[8], this.attributes[9]) & 4) == 4) {
                int platformId = this.findWaterPlatform(this.targetX, this.targetY);
                if (platformId == -1) {
                    this.changeState((short)8);
                    this.effectSlot = GameContext.claimEffectSlot();
                    if (GameContext.musicOn) {
                        GameUtil.playSound(GameContext.sounds[4], 1);
                    }
                } else {
                    Actor platform = GameContext.sceneActors[platformId];
                    platform.changeState((short)1);
                    this.changeState((short)23);
                }
            } else {
                this.changeState((short)23);
            }
        }
    }

    public final void updateLanding() {
        // moveAlong steps by stats[2], so it is swapped for the current frame's own step during
        // the call and then put back.
        short savedSpeed = this.stats[2];
        this.stats[2] = (short)Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]);
        this.moveAlong(this.attributes[14]);
        this.stats[2] = savedSpeed;
        // State 23 ends back in state 0; it has no chain or water check.
        if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * Same flow as updateAttack one step later: code 9 (attack at frames 3 or 4 of state 14)
     * queues a follow-up, which chains to state 16 at frame 4.
     */
    public final void updateSecondAttack() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)6;
        if (this.pendingAction == 9) {
            if (!this.hasFlag(4096)) {
                this.actionQueued = true;
                return;
            }
            return;
        }
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 14) {
            return;
        }
        if (this.actionQueued && this.animState[0] == 4) {
            this.changeState((short)16);
        } else if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * Has no follow-up. Finishing sets ticksSinceDodge to 9, above the 6 chooseAction needs for a
     * counter, so the next attack press is a plain attack.
     */
    public final void updateCounterAttack() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)6;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 15) {
            return;
        }
        if (this.isAnimFinished()) {
            this.ticksSinceDodge = 9;
            this.changeState((short)0);
        }
    }

    /**
     * Reads no pendingAction, so this state has no chain; it returns to state 0 when the animation
     * ends.
     */
    public final void updateThirdAttack() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)6;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 16) {
            return;
        }
        if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * State 17 follows the same move, hit and skip pattern and returns to state 0 when done.
     */
    public final void updateCombo() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)6;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 17) {
            return;
        }
        if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * The dodge started facing away (chooseAction asks for the opposite facing), and both endings
     * flip back after changeState. Code 8 queues a counter and returns without moving that tick;
     * when the animation ends, a queued counter starts state 15.
     */
    public final void updateDodge() {
        if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
            this.setDirection(this.pendingFacing);
        }
        if (this.pendingAction == 8) {
            this.actionQueued = true;
            return;
        }
        this.moveAlong(this.attributes[14]);
        if (this.isAnimFinished()) {
            if (this.actionQueued) {
                this.changeState((short)15);
                this.setDirection((short)this.oppositeFacing());
            } else {
                this.changeState((short)0);
                this.setDirection((short)this.oppositeFacing());
            }
        }
    }

    /**
     * When the animation ends it pins frame 4 tick 0, so the pose holds until something else
     * changes state.
     */
    public void updateDeath() {
        ++this.stateTicks;
        super.updateDeath();
        if (this.isAnimFinished()) {
            this.animState[0] = 4;
            this.animState[1] = 0;
        }
    }

    public final void updateRun() {
        ++this.stateTicks;
        if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
            this.setDirection(this.pendingFacing);
        }
        if (this.pendingAction == -1) {
            // With no input the run counts runTimer down and returns to idle at zero.
            --this.runTimer;
            if (this.runTimer <= 0) {
                this.changeState((short)0);
            }
        }
        // A jump press during a run starts the running jump (10). Code 12, whose skill 2 SP
        // chooseAction has already taken, starts the running slash (19).
        if (this.pendingAction == 3) {
            if (!this.hasFlag(8192)) {
                this.changeState((short)10);
            }
        } else if (this.pendingAction == 12 && !this.hasFlag(4096)) {
            this.changeState((short)19);
        }
        if (this.attributes[3] != 12) {
            return;
        }
        // Run speed comes from attributes[16], swapped into stats[2] for moveAlong and restored
        // the same way as in updateLanding.
        short runSpeed = this.attributes[16];
        short savedSpeed = this.stats[2];
        this.stats[2] = runSpeed;
        this.moveAlong(this.attributes[14]);
        this.stats[2] = savedSpeed;
    }

    /**
     * variant 3 makes getAttack add skill 3's stat, the skill whose SP paid for this move. A miss
     * plays the swing sound again. Ending over water (tile flag 4) goes to state 8 with an effect
     * slot and no platform check.
     */
    public final void updateJumpSlash() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = 3;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
                if (GameContext.musicOn) {
                    GameUtil.playSound(GameContext.sounds[0], 1);
                }
            }
        }
        if (this.attributes[3] != 18) {
            return;
        }
        if (this.isAnimFinished()) {
            if ((TileMap.flagsAt(this.attributes[8], this.attributes[9]) & 4) == 4) {
                this.changeState((short)8);
                this.effectSlot = GameContext.claimEffectSlot();
            } else {
                this.changeState((short)0);
            }
        }
    }

    /**
     * variant 2 matches skill 2, whose SP chooseAction charged for the running slash.
     */
    public final void updateRunningSlash() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = (byte)2;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 19) {
            return;
        }
        if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * variant 1 matches skill 1, whose SP chooseAction charged for code 13.
     */
    public final void updateUltimate() {
        ++this.stateTicks;
        if (this.stateTicks == 1 && GameContext.musicOn) {
            GameUtil.playSound(GameContext.sounds[0], 1);
        }
        this.variant = 1;
        if (this.isAttacking()) {
            this.moveByFrameStep();
            if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
                this.animState[1] = (short)(this.animState[1] + this.ticksSkippedOnMiss());
            }
        }
        if (this.attributes[3] != 20) {
            return;
        }
        if (this.isAnimFinished()) {
            this.changeState((short)0);
        }
    }

    /**
     * Moves by the current frame's step in the facing changeState(22) reversed, then turns back
     * and ends in state 0.
     */
    public final void updateRecoil() {
        ++this.stateTicks;
        short savedSpeed = this.stats[2];
        this.stats[2] = (short)Actor.animations[this.attributes[6]].getStep(this.attributes[7], this.animState[0]);
        this.moveAlong(this.attributes[14]);
        this.stats[2] = savedSpeed;
        if (this.isAnimFinished()) {
            this.setDirection((short)this.oppositeFacing());
            this.changeState((short)0);
        }
    }

    public final int checkLevelUp() {
        short level = -1;
        // Spends experience a threshold at a time, so one large gain can raise several levels. The
        // positive threshold check stops an endless loop when stats[24] is 0. At level 70 the
        // level and its stats are kept but the loop still subtracts experience.
        while (this.stats[10] >= this.stats[24] && this.stats[24] > 0) {
            this.stats[10] = (short)(this.stats[10] - this.stats[24]);
            if ((level = this.stats[0]) < 70) {
                ++level;
                this.showMessage(0, "\u5347\u81f3" + level + "\u7ea7");
                this.setLevel(level, false);
            } else {
                this.showMessage(0, "\u5df2\u5347\u81f3\u6700\u9ad870\u7b49\u7ea7");
            }
            this.showLevelUp = true;
        }
        // Returns the last level reached, 70 once capped, or -1 when no threshold was crossed.
        // Example: at level 30 with threshold 4550 and 5000 experience, 450 is left and level 31
        // needs 31*31*5+50 = 4855.
        return level;
    }

    /**
     * On a real level-up the old SP bonus is removed before the old level stats, because it was
     * built from stats[7] before removeLevelStats lowers it. The new values are then applied in
     * the reverse order. Current HP and SP are refilled, the next threshold is level*level*5+50
     * (24550 at 70, within a short), and one skill point is granted unless isInit zeroes it.
     */
    public final void setLevel(short level, boolean isInit) {
        if (!isInit) {
            this.removeSpBonus(this.stats[7]);
            this.removeLevelStats(this.stats[0]);
        }
        this.stats[0] = level;
        this.applyLevelStats(level);
        this.stats[4] = this.stats[5];
        this.stats[6] = this.stats[7];
        this.applySpBonus(this.stats[7]);
        this.stats[24] = (short)(level * level * 5 + 50);
        this.stats[25] = (short)(this.stats[25] + 1);
        this.stats[0] = level;
        if (isInit) {
            this.stats[25] = 0;
        }
    }

    /**
     * Must get the same level applyLevelStats used. Example: level 31 takes 1290 from stats[5] and
     * 82 from stats[7].
     */
    public final void removeLevelStats(short level) {
        this.stats[5] = (short)(this.stats[5] - (short)(level * 40 + 50));
        this.stats[7] = (short)(this.stats[7] - (short)(level * 2 + 20));
    }

    public final void applyLevelStats(short level) {
        this.stats[5] = (short)(this.stats[5] + (short)(level * 40 + 50));
        this.stats[7] = (short)(this.stats[7] + (short)(level * 2 + 20));
    }

    /**
     * Must get the stats[7] value applySpBonus used, or stats[8] and stats[9] shift. Example: 82
     * takes 164 from stats[8] and 82*7/10 = 57 from stats[9], using integer division.
     */
    public final void removeSpBonus(short maxSp) {
        this.stats[8] = (short)(this.stats[8] - maxSp * 2);
        this.stats[9] = (short)(this.stats[9] - maxSp * 7 / 10);
    }

    public final void applySpBonus(short maxSp) {
        this.stats[8] = (short)(this.stats[8] + maxSp * 2);
        this.stats[9] = (short)(this.stats[9] + maxSp * 7 / 10);
    }

    /**
     * Only the nearby list is checked. An actor counts when it has flag 8, its type has bit 1 in
     * typeFlags, it has neither flag 128 nor 256, its body box overlaps the attack box, and it
     * accepts tryHit. The && order means tryHit runs only after all other tests pass.
     */
    public final boolean hitNearbyEnemies() {
        boolean hitSomething = false;
        short[] hitArea = this.getAttackBox();
        Actor actor = null;
        int index = 0;
        while (index < GameContext.nearbyCount) {
            actor = GameContext.sceneActors[GameContext.nearbyIds[index]];
            if (actor != null && actor.hasFlag(8) && (GameContext.typeFlags[actor.attributes[0]] & 1) == 1 && !actor.hasFlag(128) && !actor.hasFlag(256) && GameUtil.boxesOverlap(hitArea, actor.getBodyBox()) && actor.tryHit(this)) {
                hitSomething = true;
            }
            ++index;
        }
        return hitSomething;
    }

    public void chooseAction() {
        this.pendingAction = -1;
        this.pendingFacing = -1;
        short frame = this.animState[0];
        switch (this.attributes[3]) {
            case 0: {
                // A press within 6 ticks of a dodge starting becomes a counter (8); later presses
                // are a plain attack (6).
                if (KeyInput.matchesPressed(16384)) {
                    if (this.ticksSinceDodge < 6) {
                        this.pendingAction = 8;
                        this.pendingFacing = this.attributes[14];
                    } else {
                        this.pendingAction = 6;
                        this.pendingFacing = this.attributes[14];
                    }
                    break;
                }
                // Taps start a run with runTimer 5, holds walk, and a bare press only turns. Keys
                // 1, 2, 4 and 8 map to facings 2, 3, 0 and 1 everywhere in this method.
                if (KeyInput.isTapped(1)) {
                    this.pendingAction = 1;
                    this.pendingFacing = 2;
                    this.runTimer = 5;
                    break;
                }
                if (KeyInput.isTapped(2)) {
                    this.pendingAction = 1;
                    this.pendingFacing = 3;
                    this.runTimer = 5;
                    break;
                }
                if (KeyInput.isTapped(4)) {
                    this.pendingAction = 1;
                    this.pendingFacing = 0;
                    this.runTimer = 5;
                    break;
                }
                if (KeyInput.isTapped(8)) {
                    this.pendingAction = 1;
                    this.pendingFacing = 1;
                    this.runTimer = 5;
                    break;
                }
                if (KeyInput.isHeld(1)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 2;
                } else if (KeyInput.isHeld(2)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 3;
                } else if (KeyInput.isHeld(4)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 0;
                } else if (KeyInput.isHeld(8)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 1;
                } else if (KeyInput.matchesPressed(1)) {
                    this.pendingFacing = 2;
                } else if (KeyInput.matchesPressed(2)) {
                    this.pendingFacing = 3;
                } else if (KeyInput.matchesPressed(4)) {
                    this.pendingFacing = 0;
                } else if (KeyInput.matchesPressed(8)) {
                    this.pendingFacing = 1;
                } else if (KeyInput.matchesPressed(64)) {
                    this.pendingAction = 3;
                    this.pendingFacing = this.attributes[14];
                } else if (KeyInput.matchesPressed(32)) {
                    // The dodge asks for the opposite facing, so updateIdle turns the hero before
                    // the dodge moves it.
                    this.pendingAction = 2;
                    this.pendingFacing = (short)this.oppositeFacing();
                } else if (KeyInput.matchesPressed(512)) {
                    // SP is taken here, when the action is chosen. With flag 4096 set and enough
                    // SP nothing happens; the MP bar flashes only when SP is short.
                    if (!this.hasFlag(4096) && this.stats[6] >= Item.getSkillSpCost((byte)1)) {
                        this.pendingAction = 13;
                        this.pendingFacing = this.attributes[14];
                        this.stats[6] -= Item.getSkillSpCost((byte)1);
                    } else if (this.stats[6] < Item.getSkillSpCost((byte)1)) {
                        GameScreens.flashMpBar();
                    }
                } else if (KeyInput.matchesPressed(256)) {
                    this.pendingAction = 10;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            case 1: {
                // While walking, jump or either attack key changes action; releasing all
                // directions leaves -1, which updateWalk turns into state 0.
                if (KeyInput.matchesPressed(64)) {
                    this.pendingAction = 3;
                    this.pendingFacing = this.attributes[14];
                    break;
                }
                if (KeyInput.matchesPressed(128) || KeyInput.matchesPressed(16384)) {
                    this.pendingAction = 6;
                    this.pendingFacing = this.attributes[14];
                    break;
                }
                if (KeyInput.isHeld(1)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 2;
                } else if (KeyInput.isHeld(2)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 3;
                } else if (KeyInput.isHeld(4)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 0;
                } else if (KeyInput.isHeld(8)) {
                    this.pendingAction = 0;
                    this.pendingFacing = 1;
                }
                break;
            }
            case 5: {
                // Only frames 3 and 4 accept the follow-up press.
                if (KeyInput.matchesPressed(16384) && frame >= 3 && frame <= 4) {
                    this.pendingAction = 7;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            case 9: {
                // The jump slash costs skill 3 SP, taken only inside the frame window.
                if (KeyInput.matchesPressed(16384) && frame >= 0 && frame <= 5) {
                    if (!this.hasFlag(4096) && this.stats[6] >= Item.getSkillSpCost((byte)3)) {
                        this.pendingAction = 11;
                        this.pendingFacing = this.attributes[14];
                        this.stats[6] -= Item.getSkillSpCost((byte)3);
                    } else if (this.stats[6] < Item.getSkillSpCost((byte)3)) {
                        GameScreens.flashMpBar();
                    }
                }
                break;
            }
            case 10: {
                if (KeyInput.matchesPressed(16384) && frame >= 0 && frame <= 6) {
                    if (!this.hasFlag(4096) && this.stats[6] >= Item.getSkillSpCost((byte)3)) {
                        this.pendingAction = 11;
                        this.pendingFacing = this.attributes[14];
                        this.stats[6] -= Item.getSkillSpCost((byte)3);
                    } else if (this.stats[6] < Item.getSkillSpCost((byte)3)) {
                        GameScreens.flashMpBar();
                    }
                }
                break;
            }
            case 11: {
                // Any attack press during a dodge asks for a counter, which updateDodge queues.
                if (KeyInput.matchesPressed(16384)) {
                    this.pendingAction = 8;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            case 12: {
                if (KeyInput.matchesPressed(64)) {
                    this.pendingAction = 3;
                    this.pendingFacing = this.attributes[14];
                    break;
                }
                if (KeyInput.matchesPressed(16384)) {
                    // The running slash costs skill 2 SP, taken here before updateRun reads code
                    // 12.
                    if (!this.hasFlag(4096) && this.stats[6] >= Item.getSkillSpCost((byte)2)) {
                        this.pendingAction = 12;
                        this.pendingFacing = this.attributes[14];
                        this.stats[6] -= Item.getSkillSpCost((byte)2);
                    } else if (this.stats[6] < Item.getSkillSpCost((byte)2)) {
                        GameScreens.flashMpBar();
                    }
                    break;
                }
                if (KeyInput.isHeld(1)) {
                    // Holding the direction opposite the facing zeroes runTimer, so the run ends.
                    if (2 != this.oppositeFacing()) {
                        this.pendingAction = 1;
                        this.pendingFacing = 2;
                        this.runTimer = 5;
                        break;
                    }
                    this.runTimer = 0;
                    break;
                }
                if (KeyInput.isHeld(2)) {
                    if (3 != this.oppositeFacing()) {
                        this.pendingAction = 1;
                        this.pendingFacing = 3;
                        this.runTimer = 5;
                        break;
                    }
                    this.runTimer = 0;
                    break;
                }
                if (KeyInput.isHeld(4)) {
                    if (0 != this.oppositeFacing()) {
                        this.pendingAction = 1;
                        this.pendingFacing = 0;
                        this.runTimer = 5;
                        break;
                    }
                    this.runTimer = 0;
                    break;
                }
                if (KeyInput.isHeld(8)) {
                    if (1 != this.oppositeFacing()) {
                        this.pendingAction = 1;
                        this.pendingFacing = 1;
                        this.runTimer = 5;
                        break;
                    }
                    this.runTimer = 0;
                }
                break;
            }
            case 14: {
                // Frames 3 and 4 of the second attack accept the press that leads to state 16.
                if (KeyInput.matchesPressed(16384) && frame >= 3 && frame <= 4) {
                    this.pendingAction = 9;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            case 16: {
                if (KeyInput.matchesPressed(16384)) {
                    this.pendingAction = 9;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            case 17: {
                if (KeyInput.matchesPressed(16384)) {
                    this.pendingAction = 10;
                    this.pendingFacing = this.attributes[14];
                }
                break;
            }
            default: {
                break;
            }
        }
        // These keys are read in every state that reaches chooseAction. Key 16 opens scene 18 with
        // a fade, except in scene 12.
        if (KeyInput.matchesPressed(16) && GameContext.currentScene != 12) {
            GameContext.fadeLevel = 1;
            GameContext.setScene((byte)18);
        }
        // HP consumable 0 is used before 1. With neither, screen 505 opens unless in scene 12.
        if (KeyInput.matchesPressed(1024)) {
            if (this.consumableCounts[0] > 0) {
                this.useItem(0);
            } else {
                if (this.consumableCounts[1] > 0) {
                    this.useItem(1);
                } else if (GameContext.currentScene != 12) {
                    GameContext.openScreen(505);
                }
            }
        }
        // Same order for SP consumables 6 then 7, returning after a use.
        if (KeyInput.matchesPressed(2048)) {
            if (this.consumableCounts[6] > 0) {
                this.useItem(6);
                return;
            }
            if (this.consumableCounts[7] > 0) {
                this.useItem(7);
                return;
            }
            if (GameContext.currentScene != 12) {
                GameContext.openScreen(505);
            }
        }
    }

    /**
     * Experience gained is the enemy's stats[10] times GameContext.cursorTargetY. The sum is cast
     * to short, so totals above 32767 wrap negative.
     */
    public final void gainExpFrom(Actor enemy) {
        this.stats[10] = (short)(this.stats[10] + enemy.stats[10] * GameContext.cursorTargetY);
        this.checkLevelUp();
    }

    public byte[][] getSaveIndices() {
        return null;
    }

    /**
     * Sets all 15 values to -1; draw checks each entry's first value and skips it while it is -1.
     */
    private void clearAfterimages() {
        int index = 0;
        while (index < this.afterimages.length) {
            this.afterimages[index] = -1;
            ++index;
        }
    }

    /**
     * True only for states 0, 1, 3, 4 and 12.
     */
    public final boolean isIdleType() {
        switch (this.attributes[3]) {
            case 0: 
            case 1: 
            case 3: 
            case 4: 
            case 12: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns attributes[1] of the first nearby type 43 actor that is ready, which callers use as
     * a sceneActors index, or -1 when there is none.
     */
    public final int findWaterPlatform(int targetX, int targetY) {
        Actor actor = null;
        int index = 0;
        while (index < GameContext.nearbyCount) {
            actor = GameContext.sceneActors[GameContext.nearbyIds[index]];
            if (actor != null && actor.attributes[0] == 43 && actor.isReady()) {
                return actor.attributes[1];
            }
            ++index;
        }
        return -1;
    }

    public final int getAttack() {
        // variant 6 means a plain attack with no skill bonus.
        if (this.variant == 6) {
            return this.stats[8];
        }
        // The attack update methods set variant to 3, 2 or 1 for the jump slash, running slash and
        // code 13 move, adding that skill's stat 0.
        return this.stats[8] + Item.getSkillStat(this.variant, (byte)0);
    }
}
