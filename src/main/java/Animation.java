import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animation consists of multiple frames (images), and each frame may consist of one or more sprites.
//
public class Animation 
{
    // The number of ticks to elapse before switching to the next frame.
    //
    public int frameDelay;
    public int frameTimer = 0;
    
    public byte id;
     
    // Sprite indices into the image strip
    //
    public byte[][] frames;  // we index first by animation, then by step
    
    public Rect[][] hitBoxes;
    
    // One point per animation, read from the stream.
    //
    Point[] points;
    
    // Copied along, but not filled in by readState.
    //
    byte[] extraBytes;
    
    // How wide is each sprite within the image strip?
    //
    byte[] widths;
    
    // Running sums of the widths, starting at zero.
    //
    byte[] offsets;
 
    String imagePath;
    Image image;
    
    
    public final Animation copy()
    {
        Animation c = new Animation();
        
        c.id = this.id;
        
        c.hitBoxes = this.hitBoxes;
        c.points =  this.points;
        c.extraBytes = this.extraBytes;
        c.frames = this.frames;
        c.widths = this.widths;
        c.offsets = this.offsets;
        
        c.frameDelay = this.frameDelay;
        c.frameTimer = this.frameTimer;
        c.imagePath = this.imagePath;
        c.image = this.image;
        
        return c;
    }

    public final int drawFrame( Graphics g, int x, int y, int x0, int y0, int step, byte animNo, boolean freeze, int incFrame )
    {
        // Both the animation number and the step index wrap, so out-of-range values never index
        // past the arrays.
        byte idx = ( byte )( animNo % this.frames.length );
        step = step % this.frames[ idx ].length;
        byte f = this.frames[ idx ][ step ];
        // Right edge for the visibility test uses the current sprite's width.
        int x1 = x0 + this.widths[ f ];
        int y1 = y0 + this.image.getHeight();
                
        // Drawing is skipped for sprites wholly outside the camera view, but timing still advances
        // below.
        if ( x0 < ( Level.cameraX + GameView.screenWidth ) && x1 >= Level.cameraX
            &&   y0 < ( Level.cameraY + GameView.screenHeight ) && y1 >= Level.cameraY )
        {
            int xb = g.getClipX();
            int yb = g.getClipY();
            int wb = g.getClipWidth();
            int hb = g.getClipHeight();
        
            // Clipping to one sprite's width shows a single cell of the horizontal strip; the old
            // clip is restored afterwards.
            g.setClip( x, y, this.widths[ f ], this.image.getHeight() );
        
            g.drawImage( this.image, x - this.offsetOf( f ), y, Graphics.TOP | Graphics.LEFT );
            
            g.setClip( xb, yb, wb, hb );
        }
        
        // Only a zero incFrame advances the timer; any other value draws without changing the
        // step.
        if ( incFrame == 0 )
        {
            this.frameTimer++;
            // frameDelay must be non-zero; with 4 the step changes every fourth call.
            this.frameTimer %= this.frameDelay;
            
            if ( freeze )
            {
                // A frozen animation always returns to step 0.
                step = 0;
            }
            else if ( this.frameTimer == 0 )
            {
                if ( step < ( this.frames[ idx ].length - 1 ) )
                {
                    step++;
                }
                else
                {
                    step = 0;
                }
            }
        }
        
        // The caller stores this returned step and passes it back next time.
        return step;
    }
    
/*
* The widths[ n ] byte array indicates how many display pixels constitute a snapshot.
* This function computes the left offset of a snapshot as the sum of the widths[ i ] for i from 0 to aniFrameNo - 1
*/
    public final int offsetOf( int aniFrameNo )
    {
        // For widths 8, 12, 10 the offset of sprite 2 is 20.
        int v = 0;
        
        for ( int i = 0; i < aniFrameNo; i++ )
        {
            v += this.widths[ i ];
        }
        
        return v;
    }
    
/**
 *
 * Read the state, and ( optionally ) the frames and ranges, of an animated sprite,
 * from an open DataInputStream.
 */
    public final void readState( DataInputStream in ) throws IOException
    {
        this.id = in.readByte();
        this.imagePath = in.readUTF();
        this.image = TileSet.loadImage( this.imagePath );
        this.frameDelay = in.readInt();
        byte nWidths = in.readByte();
    
        // With zero or negative counts the width arrays keep their previous values.
        if ( nWidths > 0 )
        {
            this.widths = new byte[ nWidths ];
            this.offsets = new byte[ nWidths ];
        
            for ( int i = 0; i < nWidths; i++ )
            {
                this.widths[ i ] = in.readByte();
                
                if ( i > 0 )
                {
                    // Offsets are stored in bytes, so running sums above 127 wrap.
                    this.offsets[ i ] = ( byte )( this.offsets[ i - 1 ] + this.widths[ i ] );
                }
                else 
                {
                    this.offsets[ i ] = 0;
                }
            }
        }
            
        byte nFrames = in.readByte();
    
        if ( nFrames > 0 )
        {
            this.frames = new byte[ nFrames ][];
            this.points = new Point[ nFrames ];
            this.hitBoxes = new Rect[ nFrames ][];
        
            for ( int i = 0; i < nFrames; i++ )
            {
                // One point and one set of hit boxes are read per animation before its sprite
                // list.
                this.points[ i ] = new Point( in.readInt(), in.readInt() );
                byte nHitBoxes = in.readByte();
                
                this.hitBoxes[ i ] = new Rect[ nHitBoxes ];
                
                for ( int j = 0; j < nHitBoxes; j++ )
                {
                    this.hitBoxes[ i ][ j ] = new Rect();
                    this.hitBoxes[ i ][ j ].x = ( short ) in.readInt();
                    this.hitBoxes[ i ][ j ].y = ( short ) in.readInt();
                    this.hitBoxes[ i ][ j ].w = ( short ) in.readInt();
                    this.hitBoxes[ i ][ j ].h = ( short ) in.readInt();
                }
                
                byte nSprites = in.readByte();
                this.frames[ i ] = new byte[ nSprites ];     
                in.readFully( this.frames[ i ] );
            }
        }
    }
}
