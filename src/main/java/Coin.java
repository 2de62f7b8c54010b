/**
 * One of the ten fairies of a level. They wait caged at the start point (mode 0) and leave one by
 * one while play runs, then walk along velX with gravity: they turn at walls and at a placed turn
 * (cells 104), climb a placed column (cells 102), cross a placed bridge (cells 101, solid in
 * GameScreen2.collideTiles) and are done at the door. Animations: 0 walk, 1 climb, 2 vanish.
 */
public final class Coin extends Sprite {
    /**
     * Index of the next caged coin.
     */
    public static int coinCount;
    /**
     * Frames between two coins leaving the cage.
     */
    private static final int RELEASE_FRAMES = 50;
    public boolean done;
    public int hitTimer;
    public int facing = 1;
    private int cageTimer;

    public Coin(int x, int y, Animation[] animations) {
        super(x, y, animations);
        this.active = false;
    }

    public final void update() {
        super.update();
        if (this.done) {
            // Keeps the door opening until GameScreen2 has counted this coin.
            Sprite.game.gameState.alternate = true;
            return;
        }
        if (this.mode == 0) {
            if (Sprite.game.actors[coinCount] == this && ++this.cageTimer >= RELEASE_FRAMES) {
                this.active = true;
                this.velX = 1;
                this.mode = 1;
                coinCount++;
            }
            return;
        }
        // A gate throw takes the coin out of play for hitTimer frames.
        if (this.hitTimer > 0 && --this.hitTimer == 0) {
            this.active = true;
        }
        // Mirrored to facing, which a gate throw sets too, as PlayerActor mirrors its frames.
        this.animations[0].flipped = this.facing == 0;
        this.animations[1].flipped = this.facing == 0;
        if (this.state == 2) {
            return;
        }
        Bounds b = this.animations[this.state].bounds;
        int frontX = this.velX > 0 ? this.posX + b.left + b.width + this.velX : this.posX + b.left + this.velX;
        int bottom = this.posY + b.top + b.height;
        if (this.state == 1) {
            // Climbs until its feet are above the column, then steps onto it.
            this.posY--;
            if (cell(frontX, bottom - 1) != 102) {
                setState(0);
            }
            return;
        }
        int ahead = cell(frontX, bottom - b.height / 2);
        if (ahead == 102) {
            setState(1);
            this.velY = 0;
            return;
        }
        int flags = Sprite.game.collideTiles(this);
        // The top of a placed column carries a coin like a floor.
        if ((flags & 2) == 0 && this.velY >= 0 && (cell(this.posX + b.left, bottom + this.velY) == 102 || cell(this.posX + b.left + b.width, bottom + this.velY) == 102)) {
            flags |= 2;
        }
        if ((flags & 2) != 0) {
            // Lands on the tile row, as Walker does.
            int offset = bottom + this.velY;
            this.posY = offset - offset % 16 - b.top - b.height;
            this.velY = 0;
            // A thrown coin walks on at 1 px a frame.
            this.velX = this.facing == 1 ? 1 : -1;
        } else {
            if ((flags & 1) != 0) {
                this.velY = 0;
            }
            this.velY = Math.min(this.velY + 1, 16);
            this.posY += this.velY;
        }
        if ((this.velX > 0 && (flags & 8) != 0) || (this.velX < 0 && (flags & 4) != 0) || ahead == 104) {
            this.velX = -this.velX;
            this.facing = this.velX > 0 ? 1 : 0;
            this.animations[0].flipped = this.facing == 0;
            this.animations[1].flipped = this.facing == 0;
        } else {
            this.posX += this.velX;
        }
        int row = (this.posY + b.top + b.height / 2) / 16;
        int col = (this.posX + b.left + b.width / 2) / 16;
        if (row == Sprite.game.doorRow && (col == Sprite.game.doorCol || col == Sprite.game.doorCol + 1)) {
            this.done = true;
            Sprite.game.gameState.alternate = true;
        } else if (this.posY >= Sprite.game.tileMap[0].length * 16) {
            // Fell out of the map.
            setState(2);
        }
    }

    /**
     * The end of the vanish animation ends the coin.
     */
    public final void trigger() {
        if (this.state == 2) {
            this.active = false;
            this.visible = false;
        }
    }

    private static int cell(int x, int y) {
        int[][] map = Sprite.game.tileMap;
        if (x < 0 || y < 0 || x / 16 >= map.length || y / 16 >= map[0].length) {
            return -1;
        }
        return map[x / 16][y / 16];
    }
}
