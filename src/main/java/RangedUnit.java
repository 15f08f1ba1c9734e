import javax.microedition.lcdui.Graphics;

// enemy that chases the player and attacks when the player stands in front of it
public final class RangedUnit extends Actor
{
    // frame indices per state; states 5 and 6 hold
    // one group of four facings per mode
    public static final short[][] FRAME_TABLE = 
    {
        { 0, 0, 1, 2 }, 
        { 3, 3, 4, 5 }, 
        { 0, 0, 1, 2 },
        { 0, 0, 1, 2 },
        { 3, 3, 4, 5 },        
        { 6, 6, 7, 8, 39, 39, 39, 39 },
        { 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 27, 27, 28, 29 },        
        { 9, 9, 10, 11 },
        { 24, 24, 25, 26 },
        { 3, 3, 4, 5 },
        { 30, 30, 31, 32 },
        { 21, 21, 22, 23 },
        { 33, 33, 34, 35 }
        
    };
    
    private int attackCooldown;
    private int waitTimer;
    
    
    public final void initStats()
    {
        // 37 slots are needed because the highest index written is stats[36].
        stats = new short[ 37 ];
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
        stats[ 36 ] = attributes[ 41 ];
        stats[ 19 ] = attributes[ 42 ];
        
        stats[ 11 ] = attributes[ 31 ];
        stats[ 10 ] = attributes[ 32 ];
        stats[ 20 ] = attributes[ 43 ];
        
        // Only one of stats[12], [13] and [14] gets attributes[34], picked by attributes[35]; the
        // other two are -1. Other values leave all three as they were.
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
        
        // Same pattern for stats[15], [16] and [17] by attributes[37]; cases 4 and 5 return, but
        // nothing follows, so they act like break.
        switch( attributes[ 37 ] )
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
                stats[ 15 ] = -1;
                stats[ 17 ] = -1;
                return;
            }
            
            case 5:
            {
                stats[ 17 ] = attributes[ 38 ];
                stats[ 15 ] = -1;
                stats[ 16 ] = -1;
                return;
            }
        }
    }
    
    
    public final boolean handleState()
    {
        // The cooldown counts down before the base handling, so it also runs on ticks the base
        // class consumes.
        if( attackCooldown > 0 )
        {
            --attackCooldown;
        }
        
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

        return false;
    }
    
            
    // selects the frames for the current state, mode and facing
    public final void applyFrame()
    {
        if( attributes[ 3 ] == 2 )
        {            
            byte frameCount = animations[ attributes[ 6 ] ].frameCounts[ attributes[ 7 ] ];
            animState[ 1 ] = 0;
            animState[ 0 ] = ( short ) ( frameCount - 1 );
        }
        else 
        {
            byte group = 0;
            
            switch( attributes[ 3 ] )
            {
                case 5:
                    group = variant;
                    break;

                case 6:
                    group = subMode;
                    break;
            }
            
            // Each facing group holds four entries, so offset << 2 picks the group; e.g. sub mode
            // 2 with facing 3 gives index 11.
            super.setAnimFrame( FRAME_TABLE[ attributes[ 3 ] ][ ( group << 2 ) + 
                attributes[ 14 ] ] );

            // in state 6 with sub mode 2, move toward the opposite facing
            if( attributes[ 3 ] == 6 && subMode == 2 )
            {                
                int oppositeFacing = 0;
                // Facing pairs 0/1 and 2/3 are opposites, so the target lies opposite the current
                // facing.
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
                
                // The distance is the sum of the current animation's frame steps, so the target
                // must be set after setAnimFrame has picked the animation.
                int[] targetXY = getOffset( oppositeFacing, attributes[ 8 ], 
                    attributes[ 9 ], animationDistance( attributes[ 6 ], attributes[ 7 ] ) );
                targetX = targetXY[ 0 ];
                targetY = targetXY[ 1 ];                                 
            }
        } 
    }
    
    
    // idle state logic. wait, then chase the player
    // if in range, else start walking
    public final void updateIdle()
    {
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
    
    
    public final void updateWalk()
    {
        moveAlong( attributes[ 14 ] );
        
        // Spotting the player while walking switches to chasing at once.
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
                waitTimer = 15;
                super.changeState( ( short ) 0 );
            }
        }
    }
    
    
    public final void updateChase()
    {
        ++stateTicks;
        
        // face the player again once the turn delay has run out
        if( ( stateTicks == 1 || isAnimFinished() ) && turnDelay == 0 )
        {            
            setDirection( faceTarget( GameContext.hero ) );
            // The cast to byte keeps only the low 8 bits of stats[36].
            turnDelay = ( byte ) stats[36];
        }
                               
        moveAlong( attributes[ 14 ] );

        // Leaving range sets idle but does not return, so the attack check below can still switch
        // to state 5 on this same tick.
        if( !isPlayerInSight() )
        {
            waitTimer = 15;
            super.changeState( ( short ) 0 );
        }

        // attack when the player stands in front and the cooldown is over
        if( isPlayerInReach() && attackCooldown == 0 )
        {
            // stats[26] is the chance of attack mode 1; otherwise mode 0 is used. Mode picks the
            // frame group in applyFrame.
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
    
    
    public final void updateAttack()                                                                 
    {                                                                                    
        // A frame with an attack box carries the unit forward by its step; the hit test runs once
        // per frame, and a swing that hits nothing skips half of the frame's remaining ticks.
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
            super.changeState( ( short ) 0 );
        }  
    }  
    
    
    public final boolean tryHit( Actor attacker )
    {
        // No hit or dodge while dodging (7), in state 2, attacking (5), hurt (6), or in state 10
        // unless the attacker's attack variant is 3.
        if( attributes[ 3 ] == 7 || attributes[ 3 ] == 2 || attributes[ 3 ] == 5 || 
            attributes[ 3 ] == 6 || ( attributes[ 3 ] == 10 && attacker.variant != 3 ) )
        {
            return false;
        }
        
        // E.g. stats[28] = 30 gives 30 when the unit faces the player, 10 when its back is to
        // the player, and 20 otherwise (30 / 3 * 2, integer math).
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
            setDirection( faceTarget( attacker ) );
            changeState( ( short ) 7 );

            // An attacker in mode 6 is sent to its state 22 once; it is not set again if already
            // there.
            if( attacker.variant == 6 )
            {
                if( attacker.attributes[ 3 ] != 22 )
                {
                    attacker.changeState( ( short ) 22 );
                }
            }
            
            // A dodged hit reports false, so it does not count as a landed hit for the attacker.
            return false;
        }
        else 
        {
            return super.tryHit( attacker );
        }
    }
    
    
    public final void updateDodge()                                                                
    {    
        // move using the current frame's value in place of stats[2]
        short savedSpeed = stats[2];
        // The old value must be restored right after moveAlong; other code reads stats[2] as the
        // move speed.
        stats[2] = (short) animations[attributes[6]].getStep( attributes[7], animState[0] );

        moveAlong( oppositeFacing() );
        stats[2] = savedSpeed;
        
        if( isAnimFinished() ) 
        {
            // At the end of the step, stats[29] is the chance to attack at once in mode 0;
            // otherwise the unit goes idle.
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
        // stateTicks > 1 below keeps the state from ending on its first tick even if the animation
        // is already at its end.
        ++stateTicks;

        boolean endEarly = false;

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

        if( endEarly || ( stateTicks > 1 && isAnimFinished() ) )
        {
            if( subMode == 2 )
            {
                // no flag 4 on the tile below
                if( ( TileMap.flagsAt( attributes[ 8 ], attributes[ 9 ] ) & 4 ) != 4 )
                {
                    super.changeState( ( short ) 11 );
                    return;
                }
                
                // Flag 128 is set before the player gains experience and the state changes to 8.
                setFlag( 128 );                        
                
                GameContext.hero.gainExpFrom( this );
                
                super.changeState( ( short ) 8 );  
                
                // The allocated effect replaces the sprite in draw until updateDeath removes it.
                effectSlot = GameContext.claimEffectSlot();

                if( GameContext.musicOn )
                {
                   // The fall-into-water sound, played only while sound is on.
                   GameUtil.playSound( GameContext.sounds[ 4 ], 1 );
                }
            }
            else 
            {
                // Ending a non-2 sub mode sets a fixed 10-tick cooldown, not stats[27].
                attackCooldown = 10;
                changeState( ( short ) 0 );
            }
        }
    }
    
    
    /**
     * States chain on animation end: 11 goes to 10, 10 goes to 12, and 12 goes to idle.
     */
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
            
            // Rounds down to the tile's corner and adds 1; e.g. x 37 with 16-wide tiles gives 33,
            // and the end x is 33 + 14 = 47.
            left = ( ( attributes[ 8 ] / TileMap.tileWidth() ) * TileMap.tileWidth() ) + 1;
            
            top = ( ( attributes[ 9 ] / TileMap.tileHeight() ) * TileMap.tileHeight() ) + 1;
            
            int right, bottom;
            
            right = left + TileMap.tileWidth() - 2;
            bottom = top + TileMap.tileHeight() - 2;
            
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
                // The gold is dropped only when stats[11] is positive; the item needs only
                // attributes[30] to be 0 or more.
                if( stats[ 11 ] > 0 )
                {
                    Effect drop = Effect.spawn( Effect.GOLD, stats[ 11 ] );
                    drop.setPosition( ( short ) right, ( short ) bottom );
                }
            }                                                                     
        }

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
        // the facing. Its depth is stats[25] and its width is stats[24].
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
        
        // Only each character's position point is tested, not its box; the first match returns.
        for( int index = 0; index < GameContext.characterSlots.length; index++ )
        {
            if( GameUtil.pointInRect( GameContext.characterSlots[ index ].attributes[ 8 ], GameContext.characterSlots[ index ].attributes[ 9 ], x1, y1, x2, y2 ) )
            {                
                return true;
            }            
        }     
        
        return false;
    }
    
       
    public final boolean isPlayerInSight()
    {
        return GameUtil.inFacingBox( directionCodeFor( attributes[ 14 ] ),
                attributes[ 8 ], attributes[ 9 ], stats[ 22 ], stats[ 23 ],
                GameContext.hero.attributes[ 8 ], GameContext.hero.attributes[ 9 ] );
    }
    
    
    // true if any overlapping player character took a hit from this one
    public final boolean hitsPlayer()
    {        
        boolean found = false;
                        
        // All overlapping characters are tried, not just the first, so one swing can hit several.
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
    
    
    public final byte[][] getSaveIndices()
    {
        return new byte[][] { savedAttributeIndices, { } };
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
        }
    }
}
