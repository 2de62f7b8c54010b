import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point. The first started instance is kept in a static field so other classes can reach it
 * through getInstance.
 */
public class MIDletController extends MIDlet {
    private static MIDletController instance;
    public GameDisplay screenManager;
    public GameScreen2 gameState;

    public static long lastResumeTime;
    public static long sessionStartTime;
    public static boolean running;

    public static final MIDletController getInstance() {
        return instance;
    }

    public final InputStream getResourceStream(String path) {
        return this.getClass().getResourceAsStream(path);
    }

    protected final void startApp() throws MIDletStateChangeException {
      // startApp runs again after every pause. Setup happens only while instance is null, and
      // later calls only restart the play timer, unpause and queue the music. A failed setup is
      // passed on to the host, and clearing instance makes the next start set up again.
      if (instance == null) {
         try {
            instance = this;
            MenuScreen.midlet = this;
            // Holds 71 slots, one for each entry of MenuScreen.imagePaths, filled lazily by
            // loadImage.
            MenuScreen.images = new Image[71];
            LocaleLoader.initLocale();
            PopupPanel.initSharedButtons();
            this.gameState = new GameScreen2();
            this.screenManager = new GameDisplay(this);
            ScoreStore.getInstance().incrementPlayCount();
         } catch (Exception error) {
            instance = null;
            throw new MIDletStateChangeException(error.toString());
         }
      }

      startTimer();
      this.gameState.setPaused(false);
      MenuScreen.musicPending = true;
   }

    public final void pauseApp() {
        accumulatePlayTime();
        MenuScreen.pauseState = 2;
        this.gameState.setPaused(true);
        this.gameState.sound.stop();
    }

    /**
     * Play time is added and scores are saved before the references are dropped. Clearing instance
     * makes a later startApp rebuild everything.
     */
    protected final void destroyApp(boolean unconditional) {
        accumulatePlayTime();
        instance.gameState.setPaused(true);
        this.gameState.sound.stop();
        ScoreStore.getInstance().save();
        instance.screenManager = null;
        instance.gameState = null;
        instance = null;
    }

    public final void requestQuit() {
        // This only raises GameDisplay.quitting; the loop then destroys the MIDlet.
        GameDisplay.quitting = true;
    }

    /**
     * Adds the milliseconds since lastResumeTime, while the timer runs. For example, a resume at
     * 10000 and a pause at 70000 adds 60000.
     */
    public static final void accumulatePlayTime() {
        if (running) {
            ScoreStore.getInstance().addPlayTime(System.currentTimeMillis() - lastResumeTime);
        }
        running = false;
    }

    public static final void startTimer() {
        lastResumeTime = System.currentTimeMillis();
        sessionStartTime = lastResumeTime;
        running = true;
    }
}
