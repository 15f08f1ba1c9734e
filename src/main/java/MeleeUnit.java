import javax.microedition.lcdui.Graphics;

// enemy that walks from waypoint unit to waypoint unit and watches for the player
public final class MeleeUnit extends Actor
{    
    // frame indices per state, one entry per facing
    public static final short[][] FRAME_TABLE = 
    {
        { 0, 0, 1, 2 }, 
        { 3, 3, 4, 5 }, 
        { 0, 0, 1, 2 },
        { 0, 0, 1, 2 },
        { 3, 3, 4, 5 },
        { 0, 0, 1, 2 },
        { },
        { },
        { 6, 6, 6, 6 },
        { 3, 3, 4, 5 },
        { 0, 0, 1, 2 }
    };
    
    public int waitTicks;
    
    
    /**
     * Copies spawn attributes into stats slots; the later methods read only the stats copies.
     */
    public final void initStats()
    {
        // Slots must be allocated before any copy below; stats is replaced, not reused, on every
        // call.
        stats = new short[ 27 ];
        attributes[ 14 ] = attributes[ 14 ];
        stats[ 2 ] = attributes[ 15 ];
        stats[ 22 ] = attributes[ 17 ];
        stats[ 23 ] = attributes[ 16 ];
        stats[ 24 ] = attributes[ 19 ];
        stats[ 25 ] = attributes[ 18 ];
        // index of the first waypoint unit
        stats[ 26 ] = attributes[ 24 ];
        stats[ 19 ] = attributes[ 22 ];
        stats[ 20 ] = attributes[ 23 ];
    }
    
    
    public final void applyFrame() 
    {
        // State 2 parks the animation on its last frame: tick 0, frame index frameCount - 1, e.g.
        // 6 frames gives index 5.
        if( attributes[ 3 ] == 2 )
        {
            byte frameCount = animations[ attributes[ 6 ] ].frameCounts[ attributes[ 7 ] ];
            animState[ 1 ] = 0;
            animState[ 0 ] = ( short ) ( frameCount - 1 );
        }
        else
        {
            
            // Any state but 2 picks its frames by current state and facing; attributes[14] is the
            // facing column, so it must stay in 0..3.
            super.setAnimFrame( FRAME_TABLE[ attributes[ 3 ] ][ 0 + attributes[ 14 ] ] );
        }
    }
    

    public final byte[][] getSaveIndices()
    {
        return new byte[][] { savedAttributeIndices, { } };
    }
    
    
    public final boolean handleState()
    {
        // Shared state handling runs first; states 9 and 10 are reached only when the base class
        // did not handle the tick.
        if( super.handleState() ) 
        {
            return true;
        }
        
        switch( attributes[ 3 ] )
        {
            
            case 9:
                walkToWaypoint();
                return true;

            case 10:
                lookAround();
                return true;
        }

        return false;
    }
    
    
    // idle state logic. wait, then head for the
    // waypoint unit if there is one, else start walking
    public final void updateIdle()
    {
        // waitTicks holds the unit idle for that many ticks before it picks its next action.
        if( waitTicks > 0 ) 
        {
            --waitTicks;
            return;
        }
        
        else if( stats[26] != -1 )
        {
            changeState( ( short ) 9 );
        }
        
        else 
        {
            super.changeState( ( short ) 1 );
            // Walking also raises the shared flag slot 50 to 3, which other code reads.
            GameContext.scriptFlags[ 50 ] = 3;
        }
    }
    
    
    public final void updateWalk()
    {
        // The move goes along the facing chosen earlier; a new facing is picked only once the walk
        // animation ends.
        moveAlong( attributes[ 14 ] );
        
        if( isAnimFinished() )
        {
            // pick a random facing direction and rest
            setDirection( ( short ) GameUtil.randomInt( 4 ) );
            // The 15-tick rest is spent in updateIdle before the next decision.
            waitTicks = 15;
            super.changeState( ( short ) 0 );
        }
    }
    
    
    // after 30 ticks go back to idle, flagging
    // whether the player is still in range
    public final void updateAttack()
    {
        ++stateTicks;

        // The attack state lasts 31 ticks, since the check is strictly greater than 30.
        if( stateTicks > 30 )    
        {
            if( !isPlayerInSight() )
            {
                super.changeState( ( short ) 0 );
            }

            else {

                super.changeState( ( short ) 0 );
                // Both branches return to idle; only the in-range branch sets flag slot 50 to 1.
                GameContext.scriptFlags[ 50 ] = 1;
            }
        }
    }
    
    
    // walk to the waypoint unit, then take over its follow-up index
    public final void walkToWaypoint()
    {    
        // The waypoint unit is looked up again on every tick, so stats[26] must stay a valid unit
        // index while in state 9.
        if( GameUtil.inSameTile( attributes[8], 
            attributes[9], GameContext.getSprite( stats[26] ).attributes[8],
            GameContext.getSprite( stats [26] ).attributes[9] ) )
        {
            // Both values are read before stats[26] is overwritten, because after that the lookup
            // points at the next waypoint.
            short waypointAction = GameContext.getSprite( stats[26] ).attributes[16];
            // The waypoint's attributes[14] becomes the next waypoint index, so a chain ends when
            // it holds -1.
            stats[26] = GameContext.getSprite( stats[26] ).attributes[14];
            
            // Waypoint kind 0 goes idle, kind 1 goes to look around (state 10), kind 2 goes idle
            // after a 15-tick rest; any other kind leaves the state unchanged.
            switch( waypointAction )
            {
                case 0:
                    super.changeState( ( short ) 0 );
                    break;

                case 1:
                    super.changeState( ( short ) 10 );
                    break;

                case 2:
                    waitTicks = 15;
                    super.changeState( ( short ) 0 );
                    break;
            }

            return;
        }

        short facing;

        // The facing is changed only when the waypoint lies in another direction, so an unchanged
        // facing keeps its current frames.
        if( ( facing = faceTarget( GameContext.getSprite( stats[26] ) ) ) 
            != attributes[14] )
        {
            setDirection( facing );
        }

        moveAlong( attributes[14] );
    }
    
    
    // look around for a while, switching to state 5 once the player is in range
    public final void lookAround()
    { 
        ++stateTicks;

        // Exact tick matches mean each step fires once: turn around at 20, turn aside at 40, turn
        // around again at 60, leave at 80.
        switch( stateTicks )
        {
            case 20:
                setDirection( ( short ) oppositeFacing() );
                break;

            case 40:

                // Facings 0 and 1 switch to 2, and facings 2 and 3 switch to 1.
                switch( attributes[14] )
                {
                    case 0: case 1:
                    {
                        setDirection( ( short ) 2 );
                        break;
                    }

                    case 2: case 3:
                    {
                        setDirection( ( short ) 1 );
                        break;
                    }
                }

                break;

            case 60:
                setDirection( ( short ) oppositeFacing() );
                break;

            case 80:
                // The wait is only 3 ticks after looking around, against 15 after a walk.
                waitTicks = 3;
                changeState( ( short ) 0 );
                break;
        }

        // The range check runs on every tick, so spotting the player cuts the look-around short at
        // any point.
        if( isPlayerInSight() )
        {
            changeState( ( short ) 5 );
        }
    }
    
    
    public final boolean isPlayerInSight()
    {
        // The check uses the sight box from stats[22] and stats[23], aimed by the current
        // facing.
        return GameUtil.inFacingBox( directionCodeFor( attributes[14] ),
                attributes[8], attributes[9], stats[22], stats[23],
                GameContext.hero.attributes[8], GameContext.hero.attributes[9] );
    }
    
    
    // whether the player stands inside this unit's foot box
    public final boolean isPlayerInZone() 
    {
        // getCollisionBox gives the foot box as x1, y1, x2, y2, the corners GameUtil.pointInRect takes.
        short [] box = getCollisionBox();

        return GameUtil.pointInRect( GameContext.hero.attributes[8], 
                GameContext.hero.attributes[9], box[ 0 ], box[ 1 ],
                box[ 2 ], box[ 3 ] );
    }
    
    
    public final void draw( Graphics g, int x, int y )
    {
        super.draw( g, x, y );                  
        
        // blinking red marker above the unit in state 5
        if( attributes[3] == 5 )
        {
            // The marker shows on every fifth tick of state 5 only, which makes it blink.
            if( stateTicks % 5 == 0 )
            {
                g.setColor( 0xFF0000 );
                // A 4x10 bar from 70 pixels above, then after a 2-pixel gap a 4x4 dot, drawn in
                // that order.
                g.fillRect( x - 2, y - 70, 4, 10 );
                g.fillRect( x - 2, y - 70 + 10 + 2, 4, 4 );
            }
        }
    }
}
