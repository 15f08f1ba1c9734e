/**
 * Player-controlled actor whose kind selects the frame table and the sprite sheet.
 */
public final class TypedActor extends PlayerCharacter {
	private int kind;

	public TypedActor(int kind) {
		this.kind = kind;
	}

	public final boolean think() {
		// Dead or dying actors, with flag 128 or 256, skip regeneration and input but still run
		// their state update.
		if (!this.hasFlag(128) && !this.hasFlag(256)) {
			this.regenerate();
			this.pendingAction = -1;
			if ((this.values[2] & 2048) != 2048 && !this.blocked[2]) {
				this.chooseAction();
			}
		}
		this.syncState();
		switch (this.values[3]) {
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
				this.updateAction();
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
	public final void animate() {
		byte variant = 0;
		switch (this.values[3]) {
			case 5: {
				variant = this.subState;
			}
			break;
			case 6: {
				variant = this.mode;
			}
		}
		// The kind must be 0-8; any other value leaves the frame unchanged.
		switch (this.kind) {
			case 0: {
				super.setFrame(WalkFrames.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 1: {
				super.setFrame(WalkFrames.altFrameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 2: {
				super.setFrame(WalkFrames.thirdFrameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 3: {
				super.setFrame(WalkFrames.fourthFrameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 4: {
				super.setFrame(AttackFrames.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 5: {
				super.setFrame(HurtFrames.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 6: {
				super.setFrame(TrailingUnit.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 7: {
				super.setFrame(RangedUnit.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
			}
			break;
			case 8: {
				super.setFrame(MonsterActor.frameTable[this.values[3]][(variant << 2) + this.values[14]]);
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
	 * Kind maps to a sheet through itemIds; the indices do not follow kind order, for example kind
	 * 4 uses entry 7.
	 */
	public final void setKind(int kind) {
		this.kind = kind;
		switch (kind) {
			case 0: {
				this.values[6] = (short) GameContext.itemIds[6];
			}
			break;
			case 1: {
				this.values[6] = (short) GameContext.itemIds[9];
			}
			break;
			case 2: {
				this.values[6] = (short) GameContext.itemIds[11];
			}
			break;
			case 3: {
				this.values[6] = (short) GameContext.itemIds[12];
			}
			break;
			case 4: {
				this.values[6] = (short) GameContext.itemIds[7];
			}
			break;
			case 5: {
				this.values[6] = (short) GameContext.itemIds[8];
			}
			break;
			case 6: {
				this.values[6] = (short) GameContext.itemIds[14];
			}
			break;
			case 7: {
				this.values[6] = (short) GameContext.itemIds[15];
			}
			break;
			case 8: {
				this.values[6] = (short) GameContext.itemIds[16];
			}
		}
	}

	/**
	 * Checked in priority order: attack, then taps (1), then holds (0), then presses that only
	 * turn. Key bits 1, 2, 4 and 8 map to directions 2, 3, 0 and 1.
	 */
	public final void chooseAction() {
		this.pendingAction = -1;
		this.pendingTarget = -1;
		switch (this.values[3]) {
			case 0: {
				if (KeyInput.isPressed(16384)) {
					this.pendingAction = 6;
					this.pendingTarget = this.values[14];
					break;
				}
				if (KeyInput.isTapped(1)) {
					this.pendingAction = 1;
					this.pendingTarget = 2;
					break;
				}
				if (KeyInput.isTapped(2)) {
					this.pendingAction = 1;
					this.pendingTarget = 3;
					break;
				}
				if (KeyInput.isTapped(4)) {
					this.pendingAction = 1;
					this.pendingTarget = 0;
					break;
				}
				if (KeyInput.isTapped(8)) {
					this.pendingAction = 1;
					this.pendingTarget = 1;
					break;
				}
				if (KeyInput.isHeld(1)) {
					this.pendingAction = 0;
					this.pendingTarget = 2;
					break;
				}
				if (KeyInput.isHeld(2)) {
					this.pendingAction = 0;
					this.pendingTarget = 3;
					break;
				}
				if (KeyInput.isHeld(4)) {
					this.pendingAction = 0;
					this.pendingTarget = 0;
					break;
				}
				if (KeyInput.isHeld(8)) {
					this.pendingAction = 0;
					this.pendingTarget = 1;
					break;
				}
				if (KeyInput.isPressed(1)) {
					this.pendingTarget = 2;
					break;
				}
				if (KeyInput.isPressed(2)) {
					this.pendingTarget = 3;
					break;
				}
				if (KeyInput.isPressed(4)) {
					this.pendingTarget = 0;
					break;
				}
				if (KeyInput.isPressed(8)) {
					this.pendingTarget = 1;
					break;
				}
				// Key 512 starts the special move unless flag 4096 is set.
				if (!KeyInput.isPressed(512) || this.hasFlag(4096)) break;
				this.pendingAction = 11;
				this.pendingTarget = this.values[14];
				break;
			}
			case 1: {
				if (KeyInput.isHeld(1)) {
					this.pendingAction = 0;
					this.pendingTarget = 2;
					break;
				}
				if (KeyInput.isHeld(2)) {
					this.pendingAction = 0;
					this.pendingTarget = 3;
					break;
				}
				if (KeyInput.isHeld(4)) {
					this.pendingAction = 0;
					this.pendingTarget = 0;
					break;
				}
				if (!KeyInput.isHeld(8)) break;
				this.pendingAction = 0;
				this.pendingTarget = 1;
			}
		}
		// Key 16 cycles modeIndex 0 to 3 and wraps; each step sets the modeA/modeB pair as the
		// switch below shows.
		if (KeyInput.isPressed(16)) {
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
		if (KeyInput.isPressed(1024)) {
			int count;
			if ((count = this.statCounts[0]) > 0) {
				this.useItem(0);
			} else if ((count = this.statCounts[1]) > 0) {
				this.useItem(1);
			}
		}
		if (KeyInput.isPressed(2048)) {
			int count;
			// Returning here skips nothing that follows, since this is the last step.
			if ((count = this.statCounts[6]) > 0) {
				this.useItem(6);
				return;
			}
			if ((count = this.statCounts[7]) > 0) {
				this.useItem(7);
			}
		}
	}

	public final void updateIdle() {
		if (this.pendingTarget != -1 && this.values[14] != this.pendingTarget) {
			this.setDirection((short) this.pendingTarget);
		}
		switch (this.pendingAction) {
			case 0: {
				this.setState((short) 1);
				return;
			}
			case 6: {
				if (this.hasFlag(4096)) {
					return;
				}
				this.subState = (byte) 0;
				this.setState((short) 5);
				return;
			}
			case 11: {
				if (this.kind == 1 || this.kind == 2) {
					return;
				}
				// Kinds 1 and 2 have no special move; kind 8 uses variant 2 and every other kind
				// uses variant 1.
				this.subState = this.kind == 8 ? (byte) 2 : 1;
				this.setState((short) 5);
			}
		}
	}

	public final void updateWalk() {
		switch (this.pendingAction) {
			case -1: {
				this.setState((short) 0);
			}
		}
		// The state may have just changed to idle above, so walking logic runs only while still
		// walking.
		if (this.values[3] != 1) {
			return;
		}
		if (this.pendingTarget != -1 && this.values[14] != this.pendingTarget) {
			this.setDirection((short) this.pendingTarget);
		}
		this.faceDirection(this.values[14]);
	}

	public final void updateAttack() {
		this.tickCount++;
		if (this.tickCount == 1 && GameContext.bossActive) {
			Collision.playSound(GameContext.sounds[0], 1);
		}
		if (this.isAnimating()) {
			this.advance();
			if (this.isFinished() && !this.isIdleType()) {
				this.counters[1] += this.stepSize();
			}
		}
		if (this.values[3] != 5) {
			return;
		}
		if (this.isFrameEnd()) {
			this.setState((short) 0);
		}
	}

	public final void updateAction() {
		this.updateRun();
		if (this.isFrameEnd()) {
			if (this.mode == 1) {
				this.setState((short) 21);
			} else {
				this.setState((short) 0);
			}
			this.mode = 0;
			this.subState = 0;
		}
	}

	public final void updateDeath() {
		// At the end of the death animation, flag 128 (dying) becomes 256 (dead), and the frame is
		// held at frame 4.
		if (this.isFrameEnd()) {
			this.clearFlag(128);
			this.setFlag(256);
			this.clearFlag(8);
			this.counters[0] = 4;
			this.counters[1] = 0;
		}
	}

	public final byte[][] getFrames() {
		return (byte[][]) null;
	}
}
