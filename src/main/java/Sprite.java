/**
 * Base of everything drawn in a level. state indexes animations. Objects from the level file run
 * their life cycle through trigger: animation 0 lying pickup, 1 extra-life pickup, 2 collected, 3
 * smoke after place, 4 placed and working, 5 gate throwing.
 */
public class Sprite {
    /**
     * The game of the running MIDlet, whose map and player the sprites read.
     */
    public static GameScreen2 game;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int state;
    public Animation[] animations;
    /**
     * 0 lying in the level, 1 in stock, 2 placed. For a coin, 0 caged and 1 released.
     */
    public int mode;
    public int kind;
    public ChoiceMenu leftChild;
    public ChoiceMenu rightChild;
    public boolean visible = true;
    public boolean active = true;

    public Sprite(int x, int y, Animation[] animations) {
        this(x, y, animations, 0);
    }

    public Sprite(int x, int y, Animation[] animations, int kind) {
        this.posX = x;
        this.posY = y;
        this.animations = animations;
        this.kind = kind;
        game = MIDletController.getInstance().gameState;
    }

    public void update() {
        this.animations[this.state].advance();
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Puts an object from stock at that tile and starts the smoke, whose end triggers it.
     */
    public void place(int col, int row) {
        this.posX = col * 16;
        this.posY = row * 16;
        this.mode = 2;
        this.visible = true;
        setState(3);
        this.animations[3].owner = this;
    }

    /**
     * Called by Animation.advance when the animation of the current state ends. The end of the
     * collected animation, or of the extra life's, hides the object; the smoke and the gate's
     * throw go on to the placed state 4.
     */
    public void trigger() {
        if (this.state == 2 || (this.state == 4 && this.kind == 5)) {
            this.visible = false;
        } else if (this.state == 3 || this.state == 5) {
            setState(4);
        }
    }

    public void dispose() {
        for (int i = 0; i < this.animations.length; i++) {
            if (this.animations[i] != null) {
                this.animations[i].clear();
            }
        }
    }

    /**
     * Whether an object of that kind fits with the player's feet at (col, row): the map cells it
     * fills once placed must be free (negative) and inside the map. A bridge (1) fills the row
     * under the feet from the cell where Platform.place starts, a column (2) four rows up, a gate
     * (3) two cells toward facing, and a turn (4) one cell.
     */
    public static boolean canPlaceBlock(int kind, int col, int row, int facing) {
        int side = facing == 0 ? -1 : 1;
        switch (kind) {
        case 1:
            return isFree(col - side, row + 1) || isFree(col, row + 1);
        case 2:
            return isFree(col, row) && isFree(col, row - 1) && isFree(col, row - 2) && isFree(col, row - 3);
        case 3:
            return isFree(col, row) && isFree(col + side, row);
        case 4:
            return isFree(col, row);
        default:
            return false;
        }
    }

    private static boolean isFree(int col, int row) {
        int[][] map = game.tileMap;
        return col >= 0 && col < map.length && row >= 0 && row < map[0].length && map[col][row] < 0;
    }
}
