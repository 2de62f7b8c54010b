import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI resources, one at a time, and only while the game's sound setting is on.
 * play() starts the last chosen music again, looping until stopped; playMusicSet1..3 choose the
 * music and start it; the effects play once and leave the music chosen. A player the device
 * cannot make or start is skipped.
 */
public final class SoundPlayer {
    private Player player;
    private String tune = "/music_title.mid";

    public final void play() {
        play(this.tune, -1);
    }

    private void play(String tune, int loops) {
        stop();
        GameScreen2 game = MIDletController.getInstance().gameState;
        // GameScreen2 builds this player before it becomes the MIDlet's game state.
        if (game == null || !game.soundEnabled) {
            return;
        }
        try {
            InputStream in = MIDletController.getInstance().getResourceStream(tune);
            this.player = Manager.createPlayer(in, "audio/midi");
            if (this.player != null) {
                this.player.setLoopCount(loops);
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

    private void playMusic(String tune) {
        this.tune = tune;
        play();
    }

    public final void playMusicSet1() {
        playMusic("/music_castle.mid");
    }

    public final void playMusicSet2() {
        playMusic("/music_bridge.mid");
    }

    public final void playMusicSet3() {
        playMusic("/music_forest.mid");
    }

    public final void playCoin() {
        play("/coin.mid", 1);
    }

    public final void playPickup() {
        play("/pickup.mid", 1);
    }

    public final void playExtraLife() {
        play("/life.mid", 1);
    }

    public final void playWin() {
        play("/win.mid", 1);
    }

    public final void playLose() {
        play("/lose.mid", 1);
    }
}
