import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An Enemy type that can either move along a vertical line between two points, 
 * or walk along a horizontal line between two points, changing rows on the way.
 */
public class PatrolEnemy extends Entity
{  
    int axis;
    short minBound;
    short maxBound;
    byte kind;
    byte step = 1;
    byte speed = 1;
    Point pointA;
    Point pointB;
    public byte direction = 1;
    /**
     * Set while stepping between rows; walk clears it and starts a pause.
     */
    boolean descending = false;
    /**
     * Vertical direction used while descending or climbing between rows.
     */
    boolean movingDown = true;
    int pauseTimer = 0;
   
    
    public PatrolEnemy( MainCanvas game )
    { 
        super( game );
    }
    
    public final void writeState( DataOutputStream out )  throws IOException
    {
        super.writeState( out );
        out.writeByte( this.kind );
        out.writeByte( this.step );
        out.writeByte( this.speed );
        out.writeInt( this.pointA.x );
        out.writeInt( this.pointA.y );
        out.writeInt( this.pointB.x );
        out.writeInt( this.pointB.y );
        // The write order here must match the persistent branch of readState.
        out.writeByte( this.axis );
        out.writeByte( this.direction );
        out.writeShort( this.minBound );
        out.writeShort( this.maxBound );
        out.writeBoolean( this.descending );
        out.writeBoolean( this.movingDown );
        out.writeInt( this.pauseTimer );
    }
    
    public final void readState( DataInputStream in, boolean persistent ) throws IOException
    {
        super.readState( in, persistent );
        this.kind =  in.readByte();
        this.step = in.readByte();
        this.speed = in.readByte();
        this.pointA = new Point( in );
        this.pointB = new Point( in );
        
        // A fresh level load derives axis and bounds from the endpoints; a saved game reads them
        // back.
        if ( ! persistent ) 
        {
            /*
             * A patrol line can either be horizontal or vertical.
             */
            if ( this.pointA.x == this.pointB.x )
            {
                this.axis = 0;
                // A vertical patrol is pinned to the spawn column and its y clamped between the
                // points.
                this.pointA.x = this.pointB.x = this.x;
                this.minBound = this.pointA.y;
                this.maxBound = this.pointB.y;
                
                if ( this.y < this.minBound ) this.y = this.minBound;
                 else if ( this.y > this.maxBound ) this.y = this.maxBound;
            }
            else if ( this.pointA.y == this.pointB.y )
            {
                this.axis = 1;
                // A horizontal patrol is pinned to the spawn row and its x clamped between the
                // points.
                this.pointA.y = this.pointB.y = this.y;
                this.minBound = this.pointA.x;
                this.maxBound = this.pointB.x;
                
                if ( this.x < this.minBound ) this.x = this.minBound;
                    else if ( this.x > this.maxBound ) this.x = this.maxBound;
            }
        }
        else
        {
            this.axis = in.readByte();    
            this.direction = in.readByte();
            this.minBound = in.readShort();
            this.maxBound = in.readShort();
            this.descending = in.readBoolean();
            this.movingDown = in.readBoolean();
            this.pauseTimer =  in.readInt();  
        }    
        // Both branches end unfrozen, with the stored frame applied.
        this.frozen = false;
        this.setFrame( this.frame );
    }
    
    public final void update()
    {
        this.frameCount++;
        
        if ( this.pauseTimer > 0 ) 
        {
            this.pauseTimer--;
        }
        
        if ( this.axis == 0 ) // up <-> down
        {
            // Moves first, then reverses on overshooting a bound, so the enemy can pass a bound by
            // up to speed pixels for one tick.
            this.y+= ( this.direction * this.speed );

            if ( this.y < this.minBound || this.y > this.maxBound )
            {
                this.direction = ( byte )( - this.direction );
                this.frame = 2;
                this.setFrame( this.frame );
                this.frameCount = 0; 
            }
        }
        else // this.axis == 1 // left <-> right
        {
             /* We will either be walking left or right or descending, depending
             * on the surrounding tiles if any.
             */
            int col = ( this.position.x + this.x ) / Level.tileWidth;
            // Tile one row below the enemy, clamped to the last row of the map.
            int row = ( this.position.y + this.y ) / Level.tileHeight + 1;
            row = Math.min( row, TileMap.height - 1 );
            // The tile map is stored column by column, height entries per column.
            int idx = col * TileMap.height + row;
            byte t1 = TileMap.tileData[ idx ];
            byte t2 = -1;
            
            if ( row > 0 )
            {
                t2 = TileMap.tileData[ idx - 1 ];    
            }
            
            // Tile 4 keeps the enemy stepping up or down, turning back via checkLedge.
            if ( t1 == 4 ) 
            {
                checkLedge( col, row );
            }
            else if ( t1 == 5 || t2 == 4 )
            {
                // Tile 5 or a tile 4 just above marks a place where a descent may start.
                if ( this.descending &&  Math.abs( this.y - this.pointA.y ) > Level.tileHeight )
                {
                    this.movingDown = this.y < this.pointA.y;
                    this.y =( short )( this.movingDown ? ( this.y + this.step ) : ( this.y - this.step ) );
                }
                else if ( ! this.descending && this.pauseTimer == 0 && 
                              Math.abs( world.random.nextInt() % ( Level.tileWidth / this.step ) ) == 0 )
                {
                    if ( t2 == 4 ) this.y = ( short ) ( this.y - Level.tileHeight / 2 );
                    descend( col, row );
                }
                else
                {
                    walk();
                }
            }
            else
            {
                // Away from the row of pointA by more than a tile, the enemy keeps moving
                // vertically back toward it.
                if ( Math.abs( this.y - this.pointA.y ) > Level.tileHeight )
                {
                    this.movingDown = this.y < this.pointA.y;
                    this.y =( short )( this.movingDown ? ( this.y + this.step ) : ( this.y - this.step ) );
                }
                else
                {
                    walk();
                }
            }
        }
    }
    
    /*
     * If we tried to step up or down some number of pixels, would we be on a ledge still?
     * If not, reverse direction.
     */
    public final void checkLedge( int col, int row )
    {
        // The position one step ahead vertically, tested before committing the move.
        short locus = ( short ) ( this.movingDown ? ( this.y + this.step ) : ( this.y - this.step ) );
        int column = ( this.position.x + this.x ) / Level.tileWidth;
        int idx = column * TileMap.height + ( this.position.y + locus ) / Level.tileHeight;
        byte t =  TileMap.tileData[ idx ]; 

        // If the target tile is empty, the tile one pixel below the current position is checked
        // instead.
        if ( t == 0 ) 
        {
            idx = column * TileMap.height + ( ( this.position.y + this.y + 1 ) / Level.tileHeight );
            t =  TileMap.tileData[ idx ]; 
        }
            
        if ( t == 5 || t == 4 ) 
        {
            this.y = locus;
        }
        else
        {
            this.movingDown = ! this.movingDown;
        }
    }
      
   
    /**
     * We walk left or right, depending on the current direction of travel,
     * turning around when we pass either end of the line.
     */
    public final void walk()
    {
        // finish a descent: pause for a while and face the direction of travel
        
        if ( this.descending )
        {
            // After a descent, walking pauses descents for three tiles' worth of steps; with
            // 16-pixel tiles and step 2 that is 24 ticks.
            this.pauseTimer = ( Level.tileWidth * 3 ) / this.step;
            this.descending = false;
            this.frame = ( byte )( ( this.direction == - 1 ) ? 1 : 0 );
        }
        
        this.x+=( this.direction * this.step );
        // Walking always snaps back to the patrol row.
        this.y = this.pointA.y;
        
        if (  this.x < this.minBound || this.x > this.maxBound )
        {
            this.direction = ( byte )( - this.direction );
            // Frames 0 and 1 are the two facing directions and swap on each turn.
            this.frame = ( this.frame == 0 ) ? ( byte ) 1 : ( byte ) 0;
            this.setFrame( this.frame );
            this.frameCount = 0; 
         } 
    }
    
    
    
    /**
     * Starts a descent at the given tile: centers on its column and moves half
     * a tile down or up, depending on the tile below it.
     */
    public final void descend( int col, int row )
    {
        this.descending = true;
        int idx2 = col * TileMap.height + row + 1;
        // Descends only if the tile below is 4; on the last map row it always moves up.
        this.movingDown = ( row < ( Level.mapRows - 1 ) ) ? ( TileMap.tileData[ idx2 ] == 4 ) : false;
        // Centers the enemy in the column; column 3 with 16-pixel tiles gives 56 before
        // subtracting position.x.
        this.x = ( short )( ( Level.tileWidth * ( 2 * col + 1 ) ) / 2 - this.position.x );
        this.y =( short )( this.movingDown ? ( this.y + Level.tileHeight / 2 ) : ( this.y - Level.tileHeight / 2 ) );
        this.frame = 2;
        this.frameCount = 0;   
    }
}
