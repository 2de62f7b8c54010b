import java.lang.reflect.Field;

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
        hold();
    }

    /**
     * The test runs the frames itself from here on, once the phone has shown the canvas
     * (showNotify unpauses the loop) and the loop has ended its frame.
     */
    public static void hold() throws InterruptedException {
        midlet = MIDletController.getInstance();
        display = midlet.screenManager;
        for (int i = 0; i < 250 && !display.isShown(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        GameDisplay.paused = true;
        Thread.sleep(150);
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
     * The start menu: after the intro, story and title on the first call.
     */
    public static PopupPanel startMenu() {
        if (display.scene instanceof IntroScreen) {
            return toStartMenu();
        }
        display.setScene(MenuScreen.createStartMenu());
        return (PopupPanel) until(PopupPanel.class, 2);
    }

    /**
     * Moves the selection of the current popup to index with its keys, then confirms it.
     */
    public static void choose(int index) {
        PopupPanel popup = (PopupPanel) display.scene;
        for (int i = 0; i < 10 && popup.selectedIndex2 != index; i++) {
            tap(popup.type == 2 ? '8' : '4');
        }
        fire();
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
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

    /**
     * From the start menu: Play, then Fire on the level select, then frames until play runs.
     */
    public static PlayScene playLevel(int level) {
        startMenu();
        choose(0);
        until(GameScreen.class, 5);
        GameScreen.selectedSlot = level;
        fire();
        PlayScene scene = (PlayScene) until(PlayScene.class, 5);
        for (int i = 0; i < 400 && scene.state != 3; i++) {
            frames(1);
        }
        return scene;
    }

    public static GameScreen2 game() {
        return midlet.gameState;
    }
}
