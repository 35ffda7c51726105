import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// To determine whether the end of media has been reached.
//
public class SoundPlayer implements PlayerListener
{
    // Sounds are played only while this is 1.
    //
    static byte playEnabled = 1;
     
    // A map of sound names which contain its playable file name, type, and other properties.
    //
    Hashtable sounds = new Hashtable();
    
    // Current sound name.
    //
    String currentName = "";
    
    // Current sound player.
    //
    Player currentPlayer;
    
    // Deallocate flag of the last loaded sound; set again when a sound reaches its end.
    //
    boolean deallocate = true;
    
    public final void stopAll()
    {
        // The map holds each sound's registration; the only player is the current one.
        stop();
    }

/**
 * Registers a sound under the given name with its resource path, media type,
 * deallocate flag and loop count.
 */
    public final void registerSound( String name, String fileName, String mediaType, boolean deallocate, int nloops )
    {
        // Stored as an array in the order load reads it: source, media type, deallocate flag, loop
        // count.
        Object[] args = { fileName, mediaType, new Boolean( deallocate ), new Integer( nloops ) };
        this.sounds.put( name, args );
    }

/**
 * Plays a previously-registered sound, stopping the current one first.
 * The sound is loaded anew on every call.
 */
     public final void play( String name )
     {
         // Any value other than 1 mutes all play calls without touching a sound that is already
         // playing.
         if ( playEnabled != 1 ) 
         {
             return;
         }
   
         // Switching to a different sound fully releases the old player before the new one is
         // loaded.
         if ( ! this.currentName.equals( name ) )
         {
            try 
            {
                if ( this.currentPlayer != null )
                {                                      
                    this.currentPlayer.stop();
                    this.currentPlayer.deallocate();
                }
               
                Player p = load( name );                        
                this.currentName = name;                      
                this.currentPlayer = p; 
                // If load failed and returned null, this start throws and the exception is
                // printed; currentName and currentPlayer are already updated by then.
                this.currentPlayer.start();
            } 
            catch ( Exception e )
            {
                System.err.println( "play (stop) " + e );
            }     
         }
         else
         {
             // Replaying the same sound stops and deallocates the old player, then loads a fresh
             // one.
             if ( this.currentPlayer != null )
             {
                 try
                 {
                     this.currentPlayer.stop();
                     this.currentPlayer.deallocate();
                 }
                 catch ( Exception e )
                 {}
             }
                 
             try 
             {
                 Player p =load( name );
                 this.currentName = name; 
                 this.currentPlayer = p;
                 this.currentPlayer.start();
             } 
             catch ( Exception e )
             {
                 System.err.println( "play (stop) " + e );
             }    
         }    
     }
 
/**
 * Creates, realizes and prefetches a player for a registered sound.
 * On failure it prints a diagnostic message and returns null.
 */
     public final Player load( String name )
     {
         // Stays null when the name is unknown or any step fails, so callers must handle null.
         Player player = null;
         
        try
        {
            Object[] fields = ( Object[] ) sounds.get( name );
            InputStream in = null;
            
            // A source is either a resource path or an in-memory stream given as a
            // ByteArrayInputStream.
            if ( fields[ 0 ] instanceof String )
            {
                in =  "a".getClass().getResourceAsStream( ( String )fields[ 0 ] );
            }
            else
            {
                in = ( ByteArrayInputStream ) fields[ 0 ];
            }
            
            player = Manager.createPlayer( in, ( String ) fields[ 1 ] );
            player.addPlayerListener( this );
            // Realize and prefetch run before returning so that start begins with less delay.
            player.realize();
            player.prefetch();           
            this.deallocate = ( ( Boolean ) fields[ 2 ] ).booleanValue();
            // Loop count follows the MMAPI convention where -1 means loop indefinitely.
            player.setLoopCount( ( ( Integer ) fields[ 3 ] ).intValue() );
        } 
        catch ( Exception e )
        {
            System.err.println( name + "Add Sound " + e );
        }
        
        return player;
     }
     
     public final void stop()
     {
       if ( this.currentPlayer != null )
       {
           try 
           {
               this.currentPlayer.stop();
               this.currentPlayer.deallocate();
               // Cleared only if stop and deallocate both succeed, so a failure leaves the player
               // referenced.
               this.currentPlayer = null;
               this.currentName = "";
            }
            catch ( Exception e )
            {
                System.err.println( "stop " + e );
            }
        }
     }

     public final void playerUpdate( Player p, String event, Object eventData )
     {
        // Only END_OF_MEDIA is handled; it re-arms the deallocate flag.
        if ( event.equals( PlayerListener.END_OF_MEDIA ) ) 
        {
            try 
            {
                this.deallocate = true;
            } 
            catch ( Exception e ) 
            {
            }
        }
      }
}
