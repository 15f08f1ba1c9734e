/**
 * Player-controlled actor whose kind selects the frame table and the sprite sheet.
 */
public final class TypedActor extends PlayerCharacter {
	private int kind;

	public TypedActor(int kind) {
		this.kind = kind;
	}

	public final boolean handleState() {
		// Dead or dying actors, with flag 128 or 256, skip regeneration and input but still run
		// their state update.
		if (!this.hasFlag(128) && !this.hasFlag(256)) {
			this.regenerate();
			this.pendingAction = -1;
			if ((this.attributes[2] & 2048) != 2048 && !this.statusFlags[2]) {
				this.chooseAction();
			}
		}
		this.updateStatusEffects();
		switch (this.attributes[3]) {
			case 0: {
				this.updateIdle();
				return true;
			}
			case 1: {
				this.updateWalk();
				return true;
			}
			case 5: {
				this.updateAttack();
				return true;
			}
			case 6: {
				this.updateKnockBack();
				return true;
			}
			case 8: {
				this.updateDeath();
				return true;
			}
		}
		return false;
	}

	/**
	 * For state 5 the break sits outside the case block, so that case still ends there and does
	 * not fall through.
	 */
	public final void applyFrame() {
		byte variant = 0;
		switch (this.attributes[3]) {
			case 5: {
				variant = this.variant;
			}
			break;
			case 6: {
				variant = this.subMode;
			}
		}
		// The kind must be 0-8; any other value leaves the frame unchanged.
		switch (this.kind) {
			case 0: {
				super.setAnimFrame(WalkFrames.frameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 1: {
				super.setAnimFrame(WalkFrames.altFrameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 2: {
				super.setAnimFrame(WalkFrames.thirdFrameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 3: {
				super.setAnimFrame(WalkFrames.fourthFrameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 4: {
				super.setAnimFrame(AttackFrames.frameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 5: {
				super.setAnimFrame(HurtFrames.frameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 6: {
				super.setAnimFrame(TrailingUnit.FRAME_TABLE[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 7: {
				super.setAnimFrame(RangedUnit.FRAME_TABLE[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
			break;
			case 8: {
				super.setAnimFrame(MonsterActor.frameTable[this.attributes[3]][(variant << 2) + this.attributes[14]]);
			}
		}
	}

	public final void initStats() {
		super.initStats();
		this.stats[2] = 6;
		this.stats[8] = 20;
		this.stats[9] = 20;
		this.stats[4] = this.stats[5] = 10;
		this.stats[6] = this.stats[7] = 10;
	}

	/**
	 * Kind maps to a sheet through typeSheets; the indices do not follow kind order, for example kind
	 * 4 uses entry 7.
	 */
	public final void setKind(int kind) {
		this.kind = kind;
		switch (kind) {
			case 0: {
				this.attributes[6] = (short) GameContext.typeSheets[6];
			}
			break;
			case 1: {
				this.attributes[6] = (short) GameContext.typeSheets[9];
			}
			break;
			case 2: {
				this.attributes[6] = (short) GameContext.typeSheets[11];
			}
			break;
			case 3: {
				this.attributes[6] = (short) GameContext.typeSheets[12];
			}
			break;
			case 4: {
				this.attributes[6] = (short) GameContext.typeSheets[7];
			}
			break;
			case 5: {
				this.attributes[6] = (short) GameContext.typeSheets[8];
			}
			break;
			case 6: {
				this.attributes[6] = (short) GameContext.typeSheets[14];
			}
			break;
			case 7: {
				this.attributes[6] = (short) GameContext.typeSheets[15];
			}
			break;
			case 8: {
				this.attributes[6] = (short) GameContext.typeSheets[16];
			}
		}
	}

	/**
	 * Checked in priority order: attack, then taps (1), then holds (0), then presses that only
	 * turn. Key bits 1, 2, 4 and 8 map to directions 2, 3, 0 and 1.
	 */
	public final void chooseAction() {
		this.pendingAction = -1;
		this.pendingFacing = -1;
		switch (this.attributes[3]) {
			case 0: {
				if (KeyInput.matchesPressed(16384)) {
					this.pendingAction = 6;
					this.pendingFacing = this.attributes[14];
					break;
				}
				if (KeyInput.isTapped(1)) {
					this.pendingAction = 1;
					this.pendingFacing = 2;
					break;
				}
				if (KeyInput.isTapped(2)) {
					this.pendingAction = 1;
					this.pendingFacing = 3;
					break;
				}
				if (KeyInput.isTapped(4)) {
					this.pendingAction = 1;
					this.pendingFacing = 0;
					break;
				}
				if (KeyInput.isTapped(8)) {
					this.pendingAction = 1;
					this.pendingFacing = 1;
					break;
				}
				if (KeyInput.isHeld(1)) {
					this.pendingAction = 0;
					this.pendingFacing = 2;
					break;
				}
				if (KeyInput.isHeld(2)) {
					this.pendingAction = 0;
					this.pendingFacing = 3;
					break;
				}
				if (KeyInput.isHeld(4)) {
					this.pendingAction = 0;
					this.pendingFacing = 0;
					break;
				}
				if (KeyInput.isHeld(8)) {
					this.pendingAction = 0;
					this.pendingFacing = 1;
					break;
				}
				if (KeyInput.matchesPressed(1)) {
					this.pendingFacing = 2;
					break;
				}
				if (KeyInput.matchesPressed(2)) {
					this.pendingFacing = 3;
					break;
				}
				if (KeyInput.matchesPressed(4)) {
					this.pendingFacing = 0;
					break;
				}
				if (KeyInput.matchesPressed(8)) {
					this.pendingFacing = 1;
					break;
				}
				// Key 512 starts the special move unless flag 4096 is set.
				if (!KeyInput.matchesPressed(512) || this.hasFlag(4096)) break;
				this.pendingAction = 11;
				this.pendingFacing = this.attributes[14];
				break;
			}
			case 1: {
				if (KeyInput.isHeld(1)) {
					this.pendingAction = 0;
					this.pendingFacing = 2;
					break;
				}
				if (KeyInput.isHeld(2)) {
					this.pendingAction = 0;
					this.pendingFacing = 3;
					break;
				}
				if (KeyInput.isHeld(4)) {
					this.pendingAction = 0;
					this.pendingFacing = 0;
					break;
				}
				if (!KeyInput.isHeld(8)) break;
				this.pendingAction = 0;
				this.pendingFacing = 1;
			}
		}
		// Key 16 cycles modeIndex 0 to 3 and wraps; each step sets the modeA/modeB pair as the
		// switch below shows.
		if (KeyInput.matchesPressed(16)) {
			GameContext.modeIndex++;
			if (GameContext.modeIndex > 3) {
				GameContext.modeIndex = 0;
			}
			switch (GameContext.modeIndex) {
				case 0: {
					GameContext.modeA = false;
					GameContext.modeB = false;
				}
				break;
				case 1: {
					GameContext.modeA = false;
					GameContext.modeB = true;
				}
				break;
				case 2: {
					GameContext.modeA = true;
					GameContext.modeB = true;
				}
				break;
				case 3: {
					GameContext.modeA = true;
					GameContext.modeB = false;
				}
			}
		}
		// Uses item 0 before item 1, only when one is in stock.
		if (KeyInput.matchesPressed(1024)) {
			if (this.consumableCounts[0] > 0) {
				this.useItem(0);
			} else if (this.consumableCounts[1] > 0) {
				this.useItem(1);
			}
		}
		if (KeyInput.matchesPressed(2048)) {
			// Returning here skips nothing that follows, since this is the last step.
			if (this.consumableCounts[6] > 0) {
				this.useItem(6);
				return;
			}
			if (this.consumableCounts[7] > 0) {
				this.useItem(7);
			}
		}
	}

	public final void updateIdle() {
		if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
			this.setDirection((short) this.pendingFacing);
		}
		switch (this.pendingAction) {
			case 0: {
				this.changeState((short) 1);
				return;
			}
			case 6: {
				if (this.hasFlag(4096)) {
					return;
				}
				this.variant = 0;
				this.changeState((short) 5);
				return;
			}
			case 11: {
				if (this.kind == 1 || this.kind == 2) {
					return;
				}
				// Kinds 1 and 2 have no special move; kind 8 uses variant 2 and every other kind
				// uses variant 1.
				this.variant = this.kind == 8 ? (byte) 2 : 1;
				this.changeState((short) 5);
			}
		}
	}

	public final void updateWalk() {
		switch (this.pendingAction) {
			case -1: {
				this.changeState((short) 0);
			}
		}
		// The state may have just changed to idle above, so walking logic runs only while still
		// walking.
		if (this.attributes[3] != 1) {
			return;
		}
		if (this.pendingFacing != -1 && this.attributes[14] != this.pendingFacing) {
			this.setDirection((short) this.pendingFacing);
		}
		this.moveAlong(this.attributes[14]);
	}

	public final void updateAttack() {
		this.stateTicks++;
		if (this.stateTicks == 1 && GameContext.musicOn) {
			GameUtil.playSound(GameContext.sounds[0], 1);
		}
		if (this.isAttacking()) {
			this.moveByFrameStep();
			if (this.isHitTestDue() && !this.hitNearbyEnemies()) {
				this.animState[1] += this.ticksSkippedOnMiss();
			}
		}
		if (this.attributes[3] != 5) {
			return;
		}
		if (this.isAnimFinished()) {
			this.changeState((short) 0);
		}
	}

	public final void updateKnockBack() {
		this.moveTowardTarget();
		if (this.isAnimFinished()) {
			if (this.subMode == 1) {
				this.changeState((short) 21);
			} else {
				this.changeState((short) 0);
			}
			this.subMode = 0;
			this.variant = 0;
		}
	}

	public final void updateDeath() {
		// At the end of the death animation, flag 128 (dying) becomes 256 (dead), and the frame is
		// held at frame 4.
		if (this.isAnimFinished()) {
			this.clearFlag(128);
			this.setFlag(256);
			this.clearFlag(8);
			this.animState[0] = 4;
			this.animState[1] = 0;
		}
	}

	public final byte[][] getSaveIndices() {
		return null;
	}
}
