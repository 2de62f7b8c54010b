import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI resources, one at a time, and only while the game's sound setting is on.
 * play() starts the last chosen tune again; the other calls choose a tune and start it. A player
 * the device cannot make or start is skipped.
 */
public final class SoundPlayer {
    private Player player;
    private String tune = "/music_title.mid";

    public final void play() {
        stop();
        GameScreen2 game = MIDletController.getInstance().gameState;
        // GameScreen2 builds this player before it becomes the MIDlet's game state.
        if (game == null || !game.soundEnabled) {
            return;
        }
        try {
            InputStream in = MIDletController.getInstance().getResourceStream(this.tune);
            this.player = Manager.createPlayer(in, "audio/midi");
            if (this.player != null) {
                this.player.start();
            }
        } catch (Throwable error) {
            this.player = null;
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable error) {
            }
            this.player = null;
        }
    }

    private void play(String tune) {
        this.tune = tune;
        play();
    }

    public final void playMusicSet1() {
        play("/music_castle.mid");
    }

    public final void playMusicSet2() {
        play("/music_bridge.mid");
    }

    public final void playMusicSet3() {
        play("/music_forest.mid");
    }

    public final void playCoin() {
        play("/coin.mid");
    }

    public final void playPickup() {
        play("/pickup.mid");
    }

    public final void playExtraLife() {
        play("/life.mid");
    }

    public final void playWin() {
        play("/win.mid");
    }

    public final void playLose() {
        play("/lose.mid");
    }
}
