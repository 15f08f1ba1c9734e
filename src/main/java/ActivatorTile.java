// tile that becomes the active tile when the player steps on it
public final class ActivatorTile extends Actor
{
    public boolean activated;
    public int kind;


    public ActivatorTile( int kind ) 
    {
        this.kind = kind;
        activated = false;
    }


    public final void initStats()
    {

    }

    
    public final byte[][] getSaveIndices()
    {
        if( kind == 1 )
        {
            return new byte[][] { savedAttributeIndices, { } };
        }
        
        return null;
    }


    public final void applyFrame()
    {

    }


    public final boolean handleState()
    {
        // Kind 0 strikes the actors its attack box overlaps and returns false when one takes the
        // hit; in every other case this returns true.
        if( kind == 0 && hitOverlappingActors() ) 
        {
            return false;
        }

        // The check is skipped while this tile is already active, so activating happens once.
        if( kind == 1 && GameContext.activeTile != this )
        {
            Actor player = GameContext.hero;
            short[] collisionBox = getCollisionBox();
                                        
            // when forced, or once the player stands inside this tile
            if ( activated || 
            GameUtil.pointInRect( player.attributes[ 8 ], player.attributes[ 9 ], 
                collisionBox[ 0 ], collisionBox[ 1 ], collisionBox[ 2 ], collisionBox[ 3 ] ) )
            {
                // The old active tile is unlinked, and flag 256 is set on this one, only when
                // another tile was active.
                if( GameContext.activeTile != null && GameContext.activeTile != this )
                {
                    GameContext.activeTile.linkedIndex = -1;

                    setFlag( 256 );
                }

                // make this the active tile
                GameContext.activeGroup = GameContext.findGroup( attributes[ 1 ] );
                GameContext.activeTile = this;
                // Setting the tile also resets the active index to -1.
                GameContext.tourStep = -1;

                // Only unit 0 is checked: a unit in state 8 is set back to idle.
                for( int index = 0; index < 1; index++ )
                {
                    if( GameContext.characterSlots[index].hasState( 8 ) )
                    {
                        GameContext.characterSlots[index].changeState( ( short ) 0 );
                    }
                }

                // Input is reset after the switch, so held keys do not carry over.
                KeyInput.reset();
            }
        }
        
        return true;
    }
}
