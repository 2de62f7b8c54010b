/*
 * Checks how the host's calls to pauseApp, startApp and destroyApp affect play time, the pause
 * menu and the saved progress.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LifecycleTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void hostPauseAddsPlayTimeAndResumesInThePauseMenu() throws Exception {
        PlayScene scene = Phone.playLevel(2);
        // This first pause sets the baseline, so the difference below covers only the 30 ms run
        // between startApp and the second pauseApp.
        Phone.midlet.pauseApp();
        long played = ScoreStore.getInstance().playTime;
        // the time paused and the time added before are not added again
        Thread.sleep(1000);
        Phone.midlet.startApp();
        Thread.sleep(30);
        Phone.midlet.pauseApp();
        long added = ScoreStore.getInstance().playTime - played;
        // About 30 ms of play, so the range 30 to 999 ms holds only if the 1000 ms sleep is left
        // out.
        assertTrue(added >= 30 && added < 1000);
        assertTrue(Phone.game().paused);
        Phone.midlet.startApp();
        // hold waits for the canvas to be shown again and then stops the loop; after a host pause,
        // the game comes back in the pause menu, not in play.
        Phone.hold();
        Phone.frames(1);
        assertSame(scene.menu2, Phone.scene());
        Phone.choose(0);
        // Continue in the pause menu puts the scene back in state 3.
        assertEquals(3, scene.state);
    }

    @Test
    public void aSecondStartReadsTheSavedProgressBack() throws Exception {
        ScoreStore store = ScoreStore.getInstance();
        store.setScore(3, 60);
        store.setUserId(42);
        Phone.game().soundEnabled = false;
        int plays = store.playCount;
        Phone.midlet.destroyApp(true);
        // a new process: no ScoreStore in memory, only the record store
        java.lang.reflect.Field instance = ScoreStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private singleton by reflection makes getInstance build a new store from
        // the record store.
        instance.set(null, null);
        Phone.midlet.startApp();
        Phone.hold();
        ScoreStore read = ScoreStore.getInstance();
        assertNotSame(store, read);
        assertEquals(60, read.getScore(3));
        assertEquals(42, read.userId);
        // The restart counts as one more play.
        assertEquals(plays + 1, read.playCount);
        assertFalse(read.isSoundOn());
        assertFalse(MIDletController.getInstance().gameState.soundEnabled);
    }
}
