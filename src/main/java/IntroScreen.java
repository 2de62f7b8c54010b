/*
 * Shows a two-phase splash. While frameCount is 1 to 29, one image is drawn centred on black; from
 * 30 to 59, another image is drawn on white. At 60, update creates a StoryScreen and hands it to
 * the screen manager. A fire key skips the current phase by moving the counter to that phase's
 * last tick.
 */
import javax.microedition.lcdui.Graphics;

final class IntroScreen extends MenuScreen
{
    private int frameCount;
    
    IntroScreen() {
        this.frameCount = 1;
    }
    
    public final void update() {
        if (this.frameCount < 60) {
            this.advanceFrame();
            return;
        }
        // frameCount stays at 60, so if creating or setting the story screen throws, the next
        // update tries again.
        try {
            final StoryScreen storyScreen = new StoryScreen();
            MenuScreen.midlet.screenManager.setScene(storyScreen);
        }
        catch (Exception ex) {}
    }
    
    public final void render(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (this.frameCount < 30) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on (88, 110), the middle of
            // the 176-by-220 area.
            graphics.drawImage(MenuScreen.loadImage(44), 88, 110, 3);
        }
        else if (this.frameCount < 60) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(MenuScreen.loadImage(67), 88, 110, 3);
        }
    }
    
    public final MenuScreen onKey(final int n) {
        if (n == GameScreen2.keyFire || n == GameScreen2.keyFireAlt || n == GameScreen2.keySoftRight) {
            if (this.frameCount < 30) {
                // With 29, the next update makes it 30 and the white phase begins.
                this.frameCount = 29;
            }
            else if (this.frameCount < 60) {
                this.frameCount = 59;
            }
        }
        return null;
    }
	
	public final void advanceFrame() {
		this.frameCount++;
	}
}
