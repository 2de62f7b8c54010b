import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts MIDletController in MicroEmulator, as the phone does, then runs the game loop's steps
 * from the test: keys go to the current scene, and each frame updates and draws it.
 */
public final class Phone {
    public static final String DESCRIPTOR = "target/classes/META-INF/MANIFEST.MF";
    public static MIDletController midlet;
    public static GameDisplay display;

    public static void start(String descriptor) throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", descriptor, "MIDletController"});
        for (int i = 0; i < 500 && (MIDletController.getInstance() == null || MIDletController.getInstance().screenManager == null); i++) {
            Thread.sleep(20);
        }
        midlet = MIDletController.getInstance();
        display = midlet.screenManager;
        // The test runs the frames itself from here on.
        GameDisplay.paused = true;
        Thread.sleep(200);
    }

    public static void start() throws Exception {
        start(DESCRIPTOR);
    }

    public static MenuScreen scene() {
        return display.scene;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            display.scene.update();
            display.render();
        }
    }

    /**
     * Runs frames until the scene is of that class; fails after limit frames.
     */
    public static MenuScreen until(Class type, int limit) {
        for (int i = 0; i < limit && !type.isInstance(display.scene); i++) {
            frames(1);
        }
        if (!type.isInstance(display.scene)) {
            throw new AssertionError("no " + type.getName() + " but " + display.scene);
        }
        return display.scene;
    }

    public static int action(int gameAction) {
        return display.getKeyCode(gameAction);
    }

    /**
     * A key press, mapped as GameDisplay maps it and handed to the scene as its loop does.
     */
    public static void press(int keyCode) {
        MenuScreen next = display.scene.onKey(display.mapKey(keyCode));
        if (next != null) {
            display.setScene(next);
        }
    }

    public static void release(int keyCode) {
        MenuScreen next = display.scene.nextScreen(display.mapKey(keyCode));
        if (next != null) {
            display.setScene(next);
        }
    }

    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        frames(1);
    }

    public static void fire() {
        tap(action(Canvas.FIRE));
    }

    /**
     * From the first start to the start menu: intro, story skipped with Back, title.
     */
    public static PopupPanel toStartMenu() {
        until(StoryScreen.class, 100);
        tap(GameScreen2.keyBack);
        // the title animates, then waits for Fire
        frames(30);
        fire();
        until(PopupPanel.class, 5);
        return (PopupPanel) display.scene;
    }
}
