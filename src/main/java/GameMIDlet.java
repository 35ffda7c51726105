/*
 * Runs the game as a MIDlet. The first startApp reads a locale list and a text encoding from
 * application properties, builds the MainCanvas and starts its loop; every startApp then shows
 * that canvas. pauseApp pauses the game, and destroyApp stops sounds, asks the loop to stop and
 * saves the current level.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
     public static MainCanvas game;
     public static Display display = null;
     static GameMIDlet instance;
     String localeList = "en,de,fr,it,es,pt";
     String locale = "en";
     String encoding = "iso-8859-1";

    public GameMIDlet() {
        instance = this;
    }

    public final void startApp() {
        if (display == null)
            display = Display.getDisplay(this);
        // game is static, so a resume after pauseApp skips this setup and only shows the canvas
        // again.
        if (game == null) {
            try {
                String localeProp = getAppProperty("ikkyoulocales");
                if (localeProp != null)
                    localeList = localeProp;
                // The locale is the first two characters of the list, lowercased, so "en,de,fr"
                // gives "en".
                locale = localeList.substring(0,2).toLowerCase();
                encoding = getAppProperty("ikkyouencoding");
                if (encoding == null || encoding.equals(""))
                    encoding = "iso-8859-1";
            }
            catch (Exception e) {
            }

            game = new MainCanvas(this);

            game.startGameLoop();

        }

        display.setCurrent(game);
    }

    public final void shutdown() {
        if (game!=null) {
            GameView.soundPlayer.stopAll();
            game.stopRequested = true;
            if (MainCanvas.level != null) MainCanvas.level.save();
        }
    }

    public final void pauseApp() {
        if (game != null)
        {
        	game.pauseGame();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        shutdown();
        notifyDestroyed();
    }
}
