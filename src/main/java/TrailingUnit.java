/*
 * An enemy actor that idles, wanders at random, chases the hero once the hero enters its sight
 * box, and attacks when a character stands in the box in front of it. It also has dodge,
 * knock-back, downed, fall and death behaviour. handleState counts down the attack cooldown and
 * defers to the base handler, handling states 9 to 12 itself only when the base declines.
 * initStats copies spawn attributes into stats, which the other methods then read. In state 5 with
 * attack mode 1, draw records each frame into a three-step ring buffer and redraws every stored
 * step as a trail; changeState empties that buffer on each entry to state 5.
 */
import javax.microedition.lcdui.Graphics;

// like RangedUnit, but draws a motion trail while attacking in mode 1
public final class TrailingUnit extends Actor
{
    // frame indices per state; states 5 and 6 hold
    // one group of four facings per mode
    public static final short [][] FRAME_TABLE = 
    {
        { 0, 0, 1, 2 }, 
        { 3, 3, 4, 5 }, 
        { 0, 0, 1, 2 },
        { 0, 0, 1, 2 },
        { 3, 3, 4, 5 },
        { 6, 6, 7, 8, 9, 9, 10, 11 },
        { 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 30, 30, 31, 32 },
        { 12, 12, 13, 14 },
        { 27, 27, 28, 29 },
        { 3, 3, 4, 5 },
        { 33, 33, 34, 35 },
        { 24, 24, 25, 26 },
        { 36, 36, 37, 38 }
    };
    
    /**
     * Decremented once per handleState call. It is set from stats[27] after an attack and to 10
     * after a knock-back, and updateChase starts an attack only when it is 0.
     */
    private int attackCooldown;
    /**
     * Idle ticks left before updateIdle makes its next decision; walking or losing sight of the
     * hero sets it to 15.
     */
    private int waitTimer;                                                    
    // five entries per trail step: animation, frame, x, y, facing
    private short[] trailBuffer = new short[ 15 ];
    /**
     * Offset of the next trail step to write, always 0, 5 or 10; after 10 it wraps to 0 because
     * the 15-entry buffer holds three five-entry steps.
     */
    private byte trailIndex;
    private byte trailCount;


    /**
     * stats is replaced by a new 36-slot array on each call, so older values are lost; the highest
     * index written is stats[35].
     */
    public final void initStats()
    {
        // 36 slots; here the turn delay is in stats[35], not stats[36].
        stats = new short[ 36 ];
        attributes[ 14 ] = attributes[ 14 ];
        stats[ 2 ] = attributes[ 16 ];
        stats[ 5 ] = attributes[ 15 ];
        stats[ 4 ] = attributes[ 15 ];
        stats[ 8 ] = attributes[ 24 ];
        // cooldown after an attack
        stats[ 27 ] = attributes[ 39 ];
        
        // size of the box checked in front of the unit
        stats[ 24 ] = attributes[ 23 ];
        stats[ 25 ] = attributes[ 22 ];
        // sight range
        stats[ 22 ] = attributes[ 19 ];
        stats[ 23 ] = attributes[ 18 ];
        
        // chance to dodge a hit
        stats[ 28 ] = attributes[ 40 ];
        stats[ 9 ] = attributes[ 25 ];
        stats[ 29 ] = attributes[ 28 ];
        stats[ 26 ] = attributes[ 26 ];
        stats[ 21 ] = attributes[ 33 ];
        // delay between turns toward the player
        stats[ 35 ] = attributes[ 41 ];
        stats[ 19 ] = attributes[ 42 ];
        
        stats[ 11 ] = attributes[ 31 ];
        stats[ 10 ] = attributes[ 32 ];
        stats[ 20 ] = attributes[ 43 ];
        
        
        // Exactly one of stats[12], [13] and [14] gets attributes[34], chosen by attributes[35] =
        // 0, 1 or 2, and the other two get -1. Any other value leaves all three at 0 from the
        // fresh array.
        switch( attributes[ 35 ] )
        {
            case 0:
            {
                stats[ 12 ] = attributes[ 34 ];
                stats[ 14 ] = -1;
                stats[ 13 ] = -1;
                break;
            }

            case 1:
            {
                stats[ 12 ] = -1;
                stats[ 14 ] = -1;
                stats[ 13 ] = attributes[ 34 ];
                break;
            }
            case 2:
            {
                stats[ 12 ] = -1;
                stats[ 14 ] = attributes[ 34 ];
                stats[ 13 ] = -1;
                break;
            }
        }
        
        stats[ 18 ] = attributes[ 36 ];
        
        // Same pattern for stats[15], [16] and [17], chosen by attributes[37] = 3, 4 or 5. The
        // returns in cases 4 and 5 act like break because nothing follows the switch.
        switch( attributes[ 37] )
        {
            case 3:
            {
                stats[ 15 ] = attributes[ 38 ];
                stats[ 16 ] = -1;
                stats[ 17 ] = -1;
                break;
            }

            case 4:
            {
                stats[ 16 ] = attributes[ 38 ];
                stats[ 15 ] =  -1;
                stats[ 17 ]= -1;
                return;
            }
            
            case 5:
            {
                stats[ 17 ] = attributes[ 38 ];
                stats[ 15] = -1;
                stats[ 16] = -1;
                return;
            }
        }
    }
    
    
    // selects the frames for the current state, mode and facing
    public final void applyFrame()
    {
        // State 2 parks the animation on its last frame with tick 0; for example, 6 frames give
        // frame index 5.
        if( attributes[ 3 ] == 2 )
        {            
            byte frameCount = animations[ attributes[ 6 ] ].frameCounts[ attributes[ 7 ] ];
            animState[ 1 ] = 0;
            animState[ 0 ] = ( short ) ( frameCount - 1 );
        }
        else 
        {
            byte group = 0;
            
            // The group selects a four-entry slice of the row: state 5 uses the attack mode in
            // variant, state 6 uses subMode, and other states use 0. For example, state 6 with
            // subMode 2 and facing 3 reads index 2*4+3 = 11, which is frame 23.
            switch( attributes[ 3 ] )
            {
                case 5:
                    group = variant;
                    break;

                case 6:
                    group = subMode;
                    break;
            }
            
            super.setAnimFrame( FRAME_TABLE[ attributes[ 3 ] ][ ( group << 2 ) + 
                attributes[ 14 ] ] );

            // in state 6 with sub mode 2, move toward the opposite facing
            if (  attributes[ 3 ]== 6 && subMode == 2 )
            {
                // Swaps facings 0 and 1, and 2 and 3.
                int oppositeFacing = 0;
                switch( attributes[ 14 ] )
                {
                    case 0:
                        oppositeFacing = 1;
                        break;
                        
                    case 1:
                        oppositeFacing = 0;
                        break;
                        
                    case 2:
                        oppositeFacing = 3;
                        break;
                        
                    case 3:
                        oppositeFacing = 2;
                        break;
                }
                
                // The distance is the sum of the current animation's frame steps, so this must run
                // after setAnimFrame has picked the animation. targetX and targetY get the point
                // that far away in the opposite facing.
                int [] targetXY = getOffset( oppositeFacing, attributes[ 8 ], 
                    attributes[ 9 ], animationDistance( attributes[ 6 ], attributes[ 7 ] ) );
                targetX = targetXY[ 0 ];
                targetY = targetXY[ 1 ];                                 
            }
        } 
    }
    
    
    public final boolean handleState()
    {
        // The cooldown is decremented before the base handler is called, so it runs down on every
        // tick, including ticks where the base handles the state.
        if( attackCooldown > 0 )
        {
            --attackCooldown;
        }
        
        // True from the base handler means the state was handled there; only otherwise are states
        // 9 to 12 dispatched below.
        if( super.handleState() ) 
        {
            return true;
        }
        
        switch( attributes[ 3 ] )
        {            
            case 9:
                updateChase();
                return true;

            case 10:
                updateDowned();
                return true;

            case 11:
                updateLanding();
                return true;

            case 12:
                updateRising();
                return true;
        }

        // False tells the caller that no handler here took the current state.
        return false;
    }
    
    
    // the trail starts clean on every switch to state 5
    public final void changeState( short state )
    {
        // Clearing before the switch means the first draw in state 5 sees only this attack's
        // steps; -1 marks an empty step.
        if( state == 5 )
        {
            clearTrail();
        }

        super.changeState( state );
    }

    
    // idle state logic. wait, then chase the player
    // if in range, else start walking
    public final void updateIdle()
    {
        // The wait is served first. While statusFlags[2] is set, the unit then stays idle without
        // looking for the hero.
        if( waitTimer > 0 ) 
        {
            --waitTimer;
            return;
        }
        
        else if( statusFlags[ 2 ] )
        {
            return;
        }
        
        else if( isPlayerInSight() )
        {
            changeState( ( short ) 9 );
        }
        
        else 
        {
            super.changeState( ( short ) 1 );
        }
    }
    
    
    // walk in the current facing until the player is in range or the
    // animation ends, then pick a random facing
    public final void updateWalk()
    {
        // The unit steps before the sight check, so it still moves on the tick it spots the hero.
        moveAlong( attributes[ 14 ] );
        
        if( isPlayerInSight() )
        {
            changeState( ( short ) 9 );
            return;
        }
        
        else 
        {
            if( isAnimFinished() )
            {
                // pick a random facing direction and rest
                setDirection( ( short ) GameUtil.randomInt( 4 ) );
                // The 15 ticks are spent in updateIdle before the next decision.
                waitTimer = 15;

                super.changeState( ( short ) 0 );
            }
        }
    }                                                                                    
    
    
    /**
     * stateTicks counts ticks spent in state 9. The unit re-aims at the hero on the first tick and
     * at each animation end, but only while turnDelay is 0.
     */
    public final void updateChase()                                                                 
    {
        ++stateTicks;
        
        // face the player again once the turn delay has run out
        if( ( stateTicks == 1 || isAnimFinished() ) && turnDelay == 0 )
        {            
            setDirection( faceTarget( GameContext.hero ) );
            // The cast to byte keeps only the low 8 bits of stats[35].
            turnDelay = ( byte ) stats[35];
        }
                               
        moveAlong( attributes[ 14 ] );
        
        if( !isPlayerInSight() )
        {
            // Losing sight returns the unit to idle with a 15-tick wait. Because the attack check
            // sits in the else branch, no attack can start on that tick.
            waitTimer = 15;
            changeState( ( short ) 0 );
        }
        else 
        {
            // attack when the player stands in front and the cooldown is over
            if( isPlayerInReach() && attackCooldown == 0 )
            {
                // stats[26] is the chance of attack mode 1, otherwise mode 0 is used. The mode
                // picks the frame group in applyFrame, and only mode 1 draws the trail.
                if( GameUtil.chance( stats[26] ) )
                {
                    variant = 1;
                    changeState( ( short ) 5 );
                }
                else 
                {
                    variant = 0;
                    changeState( ( short ) 5 );
                }
            }
        } 
    }    
    

    /**
     * A frame with an attack box carries the unit forward by its step, and the hit test runs once
     * per frame. A swing that hits nothing adds ticksSkippedOnMiss to the frame's tick counter,
     * shortening that frame.
     */
    public final void updateAttack()                                                   
    {                                                                                    
        if( isAttacking() )                                                        
        {                                                                                    
            moveByFrameStep();                                                                   

            if( isHitTestDue() )                                                        
            {
                if ( !hitsPlayer() ) 
                {                             
                    animState[ 1 ] += ticksSkippedOnMiss();  
                }
            }            
        } 
        
        if( isAnimFinished() )
        {
            // cooldown before the next attack
            attackCooldown = stats[27];
            // Going through this class's changeState to state 0 leaves the trail as it is; only a
            // switch to 5 clears it.
            changeState( ( short ) 0 );
        }  
    }  
    
    
    // true if any overlapping player character took a hit from this one
    public final boolean hitsPlayer()
    {        
        // Every overlapping character is offered the hit, so one swing can hit several; the result
        // is true if any of them accepted it.
        boolean found = false;
        
        for( int index = 0; index < GameContext.characterSlots.length; index++ )
        {
            if( GameUtil.boxesOverlap( getAttackBox(), GameContext.characterSlots[ index ].getBodyBox() ) )
            {                                   
                if( GameContext.characterSlots[ index ].tryHit( this ) )
                {                                                                                                                                                    
                    found = true;
                }                                 
            }
        }                
        
        if( found == true )
        {
            return true;
        }

        return false;
    }                                                                                    
    
    
    public final boolean tryHit( Actor attacker )
    {
        // No hit or dodge while dodging (7), in state 2, attacking (5), in state 6 while
        // immuneTicks is above 0, or in state 10 unless the attacker's variant is 3.
        if( attributes[ 3 ] == 7 || attributes[ 3 ] == 2 || attributes[ 3 ] == 5 || 
            ( attributes[ 3 ] == 6 && immuneTicks > 0 ) || ( attributes[ 3 ] == 10 && 
            attacker.variant != 3 ) )
        {
            return false;
        }
        
        // Example with stats[28] = 30: the chance is 30 when the unit faces the hero, 10 when its
        // back is to the hero, and 20 otherwise (30 / 3 * 2 in integer math). The direction is
        // taken toward the hero even when another actor is the attacker.
        int dodgeChance = 0;
        
        // dodge chance depends on how this unit faces the player
        if( faceTarget( GameContext.hero ) == attributes[ 14 ] )
        {
            dodgeChance = stats[ 28 ];
        }

        else if( oppositeFacing() == faceTarget( GameContext.hero ) )
        {
            dodgeChance = stats[ 28 ] / 3;
        }
        
        else 
        {
            dodgeChance = stats[ 28 ] / 3 * 2;
        }
        
        // dodged: turn to the attacker
        if( GameUtil.chance( dodgeChance ) && attributes[ 3 ] != 10 && !statusFlags[ 2 ] )
        {
            // On a dodge the unit turns to the attacker and enters state 7, and false means no hit
            // landed. An attacker with variant 6 is put into state 22 unless it is already there.
            // Dodging never happens in state 10 or while statusFlags[2] is set.
            setDirection( faceTarget( attacker ) );
            changeState( ( short ) 7 );

            if( attacker.variant == 6 )
            {
                if( attacker.attributes[ 3 ] != 22 )
                {
                    attacker.changeState( ( short ) 22 );
                }
            }

            return false;
        }
        else 
        {            
            // Without a dodge, the base class decides whether the hit lands.
            return super.tryHit( attacker );
        }
    }
    
    
    public final void updateDodge()                                                                
    {    
        // move using the current frame's value in place of stats[2]
        short savedSpeed = stats[2];
        // The frame's step stands in for stats[2] during one backward move. The old value is
        // restored right after moveAlong because other code reads stats[2] as the move speed.
        stats[2] = (short) animations[attributes[6]].getStep( attributes[7], animState[0] );

        moveAlong( oppositeFacing() );
        stats[2] = savedSpeed;
        
        if( isAnimFinished() ) 
        {
            // At the end of the step, stats[29] is the chance to counter-attack at once in mode 0,
            // which draws no trail; otherwise the unit goes idle.
            if( GameUtil.chance( stats[29] ) )
            {
                variant = 0;
                changeState( ( short ) 5 );
            }
            
            else 
            {
                changeState( ( short ) 0 );
            }
        }
    }                                                                                    
    
            
    public final void updateKnockBack()
    {
        ++stateTicks;

        boolean endEarly = false;

        // Sub mode 0 uses knockBackStep. Sub modes 1 and 2 move toward targetX and targetY, which
        // applyFrame sets for sub mode 2.
        switch( subMode )
        {
            case 0: 

                knockBackStep();
                break;

            case 1: 

                moveTowardTarget();
                break;

            case 2:
                
                moveTowardTarget();

                // on the last frame the state may end early
                if( ( animState[0] + 1 ) >= animations[attributes[6]].frameCounts[attributes[7]] )
                {
                    // Once the last frame has run for more than 20 ticks, each further tick rolls
                    // GameUtil.chance(1, 100) to end the state early.
                    if( animState[ 1 ] > 20 )
                    {
                        if( GameUtil.chance( 1, 100 ) )
                        {
                            endEarly = true;
                        }
                    }
                }
                break;
        }

        // stateTicks above 1 keeps the state from ending on its first tick, unless the early-end
        // roll succeeded.
        if( endEarly || ( stateTicks > 1 && isAnimFinished() ) )
        {
            if( subMode == 2 )
            {
                // no flag 4 on the tile below
                if( ( TileMap.flagsAt( attributes[ 8 ], attributes[ 9 ] ) & 4 ) != 4 )
                {
                    // Without flag 4 on the tile at the unit's position, the unit lands instead of
                    // falling. State 11 leads to 10 via updateLanding, then 12 via updateDowned,
                    // then idle via updateRising.
                    super.changeState( ( short ) 11 );
                    return;
                }
                
                // With flag 4, the unit falls: flag 128 is set, the hero gains experience from it,
                // and it enters state 8. An effect slot is claimed and drawn in place of the
                // sprite until updateDeath releases it; the sound plays only while musicOn is set.
                setFlag( 128 );
                                        
                GameContext.hero.gainExpFrom( this );
                
                super.changeState( ( short ) 8 );  
                
                effectSlot = GameContext.claimEffectSlot();

                if( GameContext.musicOn )
                {
                    GameUtil.playSound( GameContext.sounds[ 4 ], 1 );
                }
            }
            else 
            {
                // Ending sub mode 0 or 1 sets a fixed 10-tick cooldown, not stats[27].
                attackCooldown = 10;
                changeState( ( short ) 0 );
            }
        }
    }
    
    
    public final void updateDowned()
    {
        if( isAnimFinished() )
        {
            changeState( ( short ) 12 );
        }
    }
    
    
    public final void updateLanding() 
    {
        if( isAnimFinished() )
        {       
            super.changeState( ( short ) 10 );
        }
    }
    
    
    public final void updateRising()
    {
        if( isAnimFinished() )
        {
            super.changeState( ( short ) 0 );
        }
    }
    
    
    /**
     * Once the effect is done, its slot is released, set back to -1 and flag 16 is cleared, so
     * draw shows the sprite again.
     */
    public final void updateDeath()
    {
        // drop the effect drawn in place of the unit once it is done
        if( effectSlot != -1 && GameContext.isEffectDone( effectSlot ) )
        {
            GameContext.releaseEffectSlot( effectSlot );
            effectSlot = -1;
            clearFlag( 16 );
        }
               
        if( isAnimFinished() )
        {
            int left, top;
            
            // Positions snap to the unit's tile, one pixel inside its edges. For example, with
            // 16-pixel tiles and x = 37: left = 32 + 1 = 33 and right = 33 + 16 - 2 = 47. The item
            // goes at the top-left and the gold at the bottom-right.
            left = ( ( attributes[ 8 ] / TileMap.tileWidth() ) * TileMap.tileWidth() ) + 1;
            
            top = ( ( attributes[ 9 ] / TileMap.tileHeight() ) * TileMap.tileHeight() ) + 1;
            
            int right, bottom;
            
            right = left + TileMap.tileWidth() - 2;
            bottom = top + TileMap.tileHeight() - 2;
            
            // Two separate dropChance rolls make the item and the gold independent. The item needs
            // attributes[30] to be 0 or more; the gold needs stats[11] above 0.
            if( GameUtil.dropChance( attributes[ 29 ] ) )
            {
                if( attributes[ 30 ] >= 0 )
                {
                    Effect drop = Effect.spawn( Effect.ITEM, attributes[ 30 ] );
                    drop.setPosition( ( short ) left, ( short ) top );
                }
            }
            
            if( GameUtil.dropChance( attributes[ 29 ] ) )
            {
                if( stats[ 11 ] > 0 )
                {
                    Effect drop = Effect.spawn( Effect.GOLD, stats[ 11 ] );
                    drop.setPosition( ( short ) right, ( short ) bottom );
                }
            }                                                                     
        }

        // The base updateDeath runs on every tick after the drops are handled.
        super.updateDeath();
    }
    
    
    // checks whether a player character stands in the box in front of this one
    public final boolean isPlayerInReach()
    {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        
        // Facing 0 puts the box to the left, 1 to the right, 2 above and 3 below, centred across
        // the facing, with depth stats[25] and width stats[24]. For example, at (100, 50) facing 1
        // with depth 20 and width 10, the box spans x 100 to 120 and y 45 to 55. Any other facing
        // leaves the box at 0,0,0,0.
        switch( attributes[ 14 ] )
        {
            case 0:
            {
                x1 = attributes[ 8 ] - stats[ 25 ];
                y1 = attributes[ 9 ] - ( stats[ 24 ] >> 1 );
                x2 = x1 + stats[ 25 ];
                y2 = y1 + stats[ 24 ];
                break;
            }
            
            case 1:
            {
                x1 = attributes[ 8 ];
                y1 = attributes[ 9 ] - ( stats[ 24 ] >> 1 );
                x2 = x1 + stats[ 25 ];
                y2 = y1 + stats[ 24 ];
                break;
            }
            
            case 2:
            {
                x1 = attributes[ 8 ] - ( stats[ 24 ] >> 1 );
                y1 = attributes[ 9 ] - stats[ 25 ];
                x2 = x1 + stats[ 24 ];
                y2 = y1 + stats[ 25 ];
                break;
            }
            
            case 3:
            {
                x1 = attributes[ 8 ] - ( stats[ 24 ] >> 1 );
                y1 = attributes[ 9 ];
                x2 = x1 + stats[ 24 ];
                y2 = y1 + stats[ 25 ];
                break;
            }
        }
        
        // Only each character's position point is tested, not its box, and the first match
        // returns.
        for( int index = 0; index < GameContext.characterSlots.length; index++ )
        {
            if( GameUtil.pointInRect( GameContext.characterSlots[ index ].attributes[ 8 ], GameContext.characterSlots[ index ].attributes[ 9 ], x1, y1, x2, y2 ) )
            {                
                return true;
            }            
        }      
        
        return false;
    }
    
    
    // whether the player is within sight range in the current facing
    public final boolean isPlayerInSight()
    {
        // Only the hero is checked, against the sight box from stats[22] and stats[23] aimed by
        // the current facing.
        return GameUtil.inFacingBox( directionCodeFor( attributes[ 14 ] ),
                attributes[ 8 ], attributes[ 9 ], stats[ 22 ], stats[ 23 ],
                GameContext.hero.attributes[ 8 ], GameContext.hero.attributes[ 9 ] );
    }
    
    
    public final byte [][] getSaveIndices()
    {
        return new byte [][] { savedAttributeIndices, { } };
    }
    
    
    public final void draw( Graphics g, int left, int top )
    {            
        // while the effect is running it is drawn instead of the sprite
        if( effectSlot != -1 )
        {                        
            GameContext.drawSlot( g, effectSlot, left, top );
        }       
        
        else 
        {
            super.draw( g, left, top );

            // motion trail while attacking in mode 1
            if( attributes[3] == 5 && variant == 1 )
            {
                                                
                // Each frame drawn in mode 1 writes one step and then redraws all three, so the
                // trail shows the last three drawn positions.
                trailCount++;                    
                
                // store trail step: animation, frame, x, y, facing
                trailBuffer[ 0 + trailIndex ] = attributes[ 7 ];
                trailBuffer[ 1 + trailIndex ] = animState[ 0 ];
                trailBuffer[ 2 + trailIndex ] = attributes[ 8 ];
                trailBuffer[ 3 + trailIndex ] = attributes[ 9 ];   
                trailBuffer[ 4 + trailIndex ] = attributes[ 14 ];  
                                
                trailIndex += 5;                                
                
                // hit tail of buffer: reset index
                if( trailIndex == trailBuffer.length )
                {
                    trailIndex = 0;
                }
                
                // Empty steps, marked -1 in their first entry, are skipped. The others are drawn
                // at their world position minus the camera, and facing 1 is passed as true to
                // drawFrame.
                for( int index = 0; index < trailBuffer.length; index += 5 )
                {
                    if( trailBuffer[ index ] != -1 )
                    {
                        animations[ attributes[ 6 ] ].drawFrame( g, trailBuffer[ index + 0 ], 
                            trailBuffer[ index + 1 ], trailBuffer[ index + 2 ] - 
                            GameContext.cameraX, trailBuffer[ index + 3 ] - GameContext.cameraY, 
                            trailBuffer[ index + 4 ] == 1 );
                    }
                }
            }
        }      
    } 
    
    
    /**
     * Sets all 15 entries to -1, although draw checks only the first entry of each step.
     */
    private void clearTrail()
    {
        for( int index = 0; index < trailBuffer.length; index++ )
        {
            trailBuffer[ index ] = -1;
        }
    }
}
