/*
 * Runs an enemy that fires a vertical lightning bolt from its center down to a depth set by
 * offsetTiles, costing a life to a non-invincible player standing in it. readState derives the
 * bolt geometry from the base entity's position and size. update times the bolt: a 500 ms flash
 * starts only while a grounded player is in the zone below, then waits a gap taken in turn from
 * flashIntervals. render draws the bolt during a flash and runs the hit test through isOverLine.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class LightningEnemy extends Entity
{
    byte offsetTiles;
    int centerX;
    int centerY;
    final static int[] palette = { 0xFF88FF, 0xFF00FF, 0xBB00BB, 0x9900FF, 0xAA88FF, 0xCCAAFF };
    /**
     * Gaps in milliseconds after each flash; flashIndex walks them in order and wraps after the
     * fifth.
     */
    final static long[] flashIntervals = { 500, 1000, 750, 750, 1500 };
    byte flashIndex = 0;
    int reach;
    byte strikeOffset;
    boolean flashing;
    long flashEnd;
    long nextFlash;
    int hitPoints;
    
    public LightningEnemy( MainCanvas game )
    { 
        super( game );
        this.frame = 0;
    }
    
    public final void writeState( DataOutputStream out ) throws IOException
    {
        super.writeState( out );
        // Written after the base state, in the same order readState reads it.
        out.writeByte( this.offsetTiles );
    }
    
    public final void readState( DataInputStream in, boolean persistent ) throws IOException
    {
        super.readState( in, persistent );
        this.offsetTiles = in.readByte();
        // Example: x=32, w=16 gives centerX 39; y=10, h=16 gives centerY 18; offsetTiles 3 with
        // 16-pixel tiles gives reach 66, the bolt's bottom in world pixels.
        this.centerX = this.x + this.w / 2 - 1;
        this.centerY = this.y + this.h / 2;
        this.reach = this.centerY + this.offsetTiles * Level.tileHeight;
        if ( this.hitPoints <= 0 ) 
        {
            this.hitPoints = 1;
        }
    }
    
    public final void render( Graphics g )
    {
        if ( this.flashing )
        {
            int idx = Math.abs( world.random.nextInt())% palette.length;
    
            g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );    
            g.setColor( palette[ idx ] );

            // World coordinates become screen coordinates by subtracting the camera position.
            int x1 =  this.centerX - Level.cameraX;
            int y1 =  this.centerY - Level.cameraY;
            int y2 =  this.reach - Level.cameraY;

            // Two adjacent lines make the bolt two pixels wide.
            g.drawLine( x1, y1, x1 + this.strikeOffset, y2 );   
            g.drawLine( x1 + 1, y1, x1 + 1 + this.strikeOffset, y2 );   
            
             // The hit test runs only while a flash is being drawn.
             if ( isOverLine() && world.gameActive && ! world.player.invincible)
             {
                 world.loseLife();
             }
        }
       
        super.render( g );
    }
    
    public final boolean isOverLine()
    {
        Player2 player = world.player;
        short x = player.x;
        short y = player.y;
        Rect[] frames = player.frames();
        
        for ( int i = 0; i < frames.length; i++ )
        {
            Rect bbox =  frames[ i ];
        
            int x1 =  x + bbox.x;
            int y1 =  y + bbox.y;
            
            // The middle test holds only when strikeOffset is zero; a box counts when its top lies
            // between centerY and reach and its span covers centerX.
            if ( ( this.centerY <= y1 && y1 <= this.reach  ) && this.centerX + this.strikeOffset == this.centerX 
                && ( x1 <= this.centerX && this.centerX <= x1 + bbox.w ) )
            {
                return true;
            }
        }
                  
        return false;  
    }
    
    public final void update()
    {        
        Player2 player =  world.player;
        
        if ( player != null )
        {
            frameCount++;
            
            // Outside this zone the flash state is left unchanged.
            if ( Math.abs( player.x - this.x ) < Level.tileWidth * this.h 
                   && ( player.y - this.y ) > 0  && player.y < this.reach )
            {
                if ( player.airborne )
                {
                    // A jumping player cancels the flash without scheduling the next one.
                    this.flashing = false;
                }
                else
                {     
                    long now = System.currentTimeMillis();
                     
                    if ( this.flashing )
                    {
                        if ( ( this.flashEnd - System.currentTimeMillis() ) < 0 )
                        {
                             this.flashing = false;
                             // Example: flashIndex 4 waits 1500 ms, then wraps to 0.
                             this.nextFlash = now + flashIntervals[ flashIndex ];
                             flashIndex = ( byte )( ( flashIndex + 1 ) % flashIntervals.length );
                        }
                    }
                    else if ( now > nextFlash )
                    {
                        flashing = true;
                        this.flashEnd  = now + 500L;  
                        this.strikeOffset = 0;
                    }
                }
            }
        }
    }
}
