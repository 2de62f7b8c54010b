/*
 * Hosts the running game: a full-screen canvas whose own thread updates and draws the current
 * MenuScreen at most once every 60 ms until quitting is set, then destroys the MIDlet. keyPressed
 * and keyReleased only write the static key fields. run reads them once per frame, calls onKey for
 * a new press and nextScreen once that key is released, and installs any screen either one returns
 * through setScene. hideNotify and showNotify toggle paused, which skips all per-frame work while
 * the thread keeps polling.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameDisplay extends GameCanvas implements Runnable {

	public static boolean paused = false;
	public MenuScreen scene;
	static boolean quitting;
	static MIDletController midlet;
	private Graphics canvasGraphics;
	/**
	 * heldKey is a key already delivered to onKey whose release is still owed; queuedKey is a
	 * press not yet handled; lastKey is the key now down, and any release sets it to 0.
	 */
	public static int heldKey;
	public static int queuedKey;
	public static int lastKey;

	public GameDisplay(MIDletController midlet) {
		super(false);
		setFullScreenMode(true);
		canvasGraphics = getGraphics();
		GameDisplay.midlet = midlet;
		scene = new IntroScreen();
		Display.getDisplay(midlet).setCurrent(this);
		quitting = false;
		Thread appThread = new Thread(this);
		appThread.start();
	}

	public final void render() {
		LevelLoader.setClipRect(canvasGraphics, 0, 0,
				176, 220);
		canvasGraphics.setFont(MenuScreen.smallFont);
		if (scene != null) {
			try {
				scene.render(canvasGraphics);
			} catch (Exception exception) {
			}
		}
		flushGraphics();
	}

	protected final int mapKey(int key) {
		// The digits 48 to 57, star 42, pound 35 and the two GameScreen2 keys keep their raw
		// codes; any other key becomes its game action when it has one.
		if ((key < 48 || key > 57) && key != 42 && key != 35 && key != GameScreen2.keyBack
				&& key != GameScreen2.keySoftRight) {
			try {
				int ga = 0;
				if ((ga = getGameAction(key)) != 0) {
					key = ga;
				}
			} catch (Exception exception) {
			}
		}
		return key;
	}

	protected final void keyReleased(int key) {
		lastKey = 0;
	}

	protected final void keyPressed(int key) {
		// the '5' key only counts while it is reported as fire
		key = key == GameScreen2.keyFireAlt
		  && getKeyStates() != GameCanvas.FIRE_PRESSED
		  ? 0 : key;
		int mkey = mapKey(key);
		queuedKey = mkey;
		lastKey = queuedKey;
		if(MIDletController.running)
			MIDletController.sessionStartTime = System.currentTimeMillis();
		else
			MIDletController.startTimer();
	}

	public final void setScene(MenuScreen scene) {
		this.scene = scene;
		System.gc();
		render();
	}

	protected final void hideNotify() {
		if (MIDletController.getInstance() != null) {
			MIDletController.getInstance().pauseApp();
			paused = true;
		}
	}

	protected final void showNotify() {
		if (MIDletController.getInstance() != null) {
			try {
				MIDletController.getInstance().startApp();
				paused = false;
			} catch (MIDletStateChangeException exception) {
			}
		}
	}

	public final void run() {
		long lastFrameTime = System.currentTimeMillis();
		while (!quitting) {
			if (!paused) {
				// A new press arrived while the old key still counts as held, so the old key's
				// release goes to nextScreen first and presses and releases stay paired.
				if (heldKey != 0 && (lastKey != heldKey || queuedKey != 0)) {
					MenuScreen result;
					if (scene != null && (result = scene.nextScreen(heldKey)) != null) {
						setScene(result);
					}
					heldKey = 0;
				}
				if (queuedKey != 0) {
					// Taken before the scene runs, so a press that comes meanwhile waits for the
					// next frame.
					int key = queuedKey;
					queuedKey = 0;
					MenuScreen result;
					if (scene != null && (result = scene.onKey(key)) != null) {
						setScene(result);
					}
					// If the key was already released before this frame, lastKey is 0 and the next
					// block delivers the release in this same frame.
					heldKey = key;
				}
				if (heldKey != 0 && lastKey != heldKey) {
					MenuScreen result;
					if (scene != null && (result = scene.nextScreen(heldKey)) != null) {
						setScene(result);
					}
					heldKey = 0;
				}

				if(lastFrameTime - MIDletController.sessionStartTime > 30000 && MIDletController.running) {
					MIDletController.accumulatePlayTime();
				}

				if (scene != null) {
					scene.update();
				}
				render();
				if (MenuScreen.pauseState > 0) {
					MenuScreen.pauseState--;
				}
				if (MenuScreen.pauseState == 0) {
					MenuScreen.resumeMusic();
				}
				// keep each frame at least 60 ms long
				while (lastFrameTime < System
						.currentTimeMillis()
						&& (System.currentTimeMillis() - lastFrameTime) < 60L) {
					Thread.yield();
				}
				// Frame timing restarts here, so a frame with 45 ms of work waits about 15 ms
				// more, and one with 75 ms does not wait.
				lastFrameTime = System.currentTimeMillis();
			}
			Thread.yield();
			try {
				Thread.sleep(10L);
			} catch (Exception exception) {
			}
		}
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	public static final void drawRegion(Image image, int x, int y, int anchor,
			int transform, Graphics g) {
		g.drawRegion(image, 0, 0, image.getWidth(),
				image.getHeight(), transform, x, y, anchor);
	}
}
