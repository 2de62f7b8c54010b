/**
 * Runs the player sprite as a state machine on the numeric Sprite state. Press and release methods
 * drive it, and update replays the held-key flags each tick. update counts down timers, acts on
 * the current state, asks the game for tile collision flags, lets applyPhysics move the sprite and
 * handle map edges and falls, then moves the camera. pressDown in state 0 lifts a touching object
 * out of the shared tile grid into stockCount, and trigger puts one back after a drop. setState
 * keeps the feet level and marks which animation belongs to this sprite.
 */
public final class PlayerActor extends Sprite
{
    /**
     * 0 means animations are drawn flipped (left), 1 means unflipped (right). update re-applies
     * this to every animation each tick.
     */
    public int facing;
    /**
     * While set, horizontal speed is clamped to ±2 and falling speed to 2. pressUp sets it while
     * airborne; pressDown and state 6 clear it.
     */
    public boolean onGround;
    /**
     * When set, a jump starts with velY -16 instead of -11. It is cleared whenever any collision
     * flag is set and at every map edge.
     */
    public boolean jumping;
    /**
     * Counted down in update; reaching 0 makes the sprite visible again.
     */
    public int hitTimer;
    /**
     * While above 0, up and down set velY to -4 or 4 and state 9 is used. dropBlock sets it to
     * 400.
     */
    public int stunTimer;
    /**
     * trigger returns to this state when states 7 and 10 end.
     */
    public int lastAction;
    /**
     * The four held flags are replayed by update every tick.
     */
    public boolean rightHeld;
    public boolean leftHeld;
    public boolean upHeld;
    public boolean downHeld;
    /**
     * Starts at 3, set in the constructor.
     */
    public int lives;
    /**
     * Where the level put the player; a fall below the map puts it back there.
     */
    public int startX;
    /**
     * Together with startX, where a fall below the map returns the player.
     */
    public int startY;
    public int[] stockCount;
    /**
     * -1 means none; otherwise a kind used as an index into stockCount. update clears it once
     * blinkTimer is 0, except in state 8, where trigger still needs it.
     */
    public int carriedBlock;
    /**
     * Counted down by one each update.
     */
    public int blinkTimer;
    /**
     * applyDamage sets 50 and ignores further hits until it reaches 0. The sprite blinks every 4
     * ticks meanwhile, except in state 11.
     */
    public int invulnTimer;
    private GameScreen2 game;
    /**
     * The game's tile map, indexed [column][row] in 16-pixel tiles. pushBlocks writes -1 into it
     * and treats 100 or more as something standing on a tile.
     */
    public int[][] grid;
    /**
     * The game's enemies array, scanned by kind.
     */
    public Sprite[] world;
    /**
     * Result of collideTiles in the latest update. 0x1 stops vertical motion, 0x2 lands on a tile
     * row, and 0x4 and 0x8 each stop horizontal motion.
     */
    private int collisionFlags;
    /**
     * Counts ticks spent in state 0 or 1 during play. At 100, a random idle animation starts.
     */
    private int idleTicks;
    private Animation[] idleAnims;
    private int idleIndex;
    
    /**
     * grid and world are the game's arrays at construction time. If the game later assigns new
     * arrays, this sprite keeps the old ones.
     */
    public PlayerActor(final int n, final int n2, final Animation[] array, final int facing, final Animation[] idleAnims) {
        super(n, n2, array);
        this.lives = 3;
        // Indexed by object kind; pushBlocks increments it for kinds 1..4, and
        // dropBlock/trigger decrement it.
        this.stockCount = new int[5];
        this.carriedBlock = -1;
        this.facing = facing;
        this.game = MIDletController.getInstance().gameState;
        this.world = this.game.enemies;
        this.grid = this.game.tileMap;
        this.visible = true;
        this.idleAnims = idleAnims;
    }
    
    /**
     * Walking (state 2) stops only if facing right. In states 5 and 9, only horizontal speed is
     * cleared and the state is kept.
     */
    public final void releaseRight() {
        if (this.state == 2 && this.facing == 1) {
            super.velX = 0;
            this.setState(0);
        }
        else if (this.state == 5 || this.state == 9) {
            super.velX = 0;
        }
    }
    
    /**
     * Mirror of releaseRight for the left direction.
     */
    public final void releaseLeft() {
        if (this.state == 2 && this.facing == 0) {
            super.velX = 0;
            this.setState(0);
        }
        else if (this.state == 5 || this.state == 9) {
            super.velX = 0;
        }
    }
    
    /**
     * Has an effect only while stunned: stops vertical drift and returns to state 9 unless in
     * state 10.
     */
    public final void releaseUp() {
        if (this.stunTimer > 0) {
            super.velY = 0;
            if (this.state != 10) {
                this.setState(9);
            }
        }
    }
    
    public final void releaseDown() {
        if (this.stunTimer > 0) {
            super.velY = 0;
        }
    }
    
    /**
     * Runs each release handler, then clears the matching flag so update stops replaying that key.
     */
    public final void resetInputs() {
        this.releaseDown();
        this.downHeld = false;
        this.releaseLeft();
        this.leftHeld = false;
        this.releaseRight();
        this.rightHeld = false;
        this.releaseUp();
        this.upHeld = false;
    }
    
    /**
     * From state 0, 1 or 2, enters state 3 with velY -16 if jumping, -11 normally, or state 9 with
     * velY -4 if stunned. In other states, stunned means rising at 4, and otherwise state 5 or
     * falling (velY > 0) outside state 7 sets onGround and state 5.
     */
    public final void pressUp() {
        if (this.state != 0 && this.state != 2 && this.state != 1) {
            if (this.stunTimer > 0) {
                super.velY = -4;
            }
            else if (this.state == 5 || (super.velY > 0 && this.state != 7)) {
                this.onGround = true;
                this.setState(5);
            }
        }
        else {
            this.setState(3);
            if (this.jumping) {
                super.velY = -16;
            }
            else if (this.stunTimer > 0) {
                this.setState(9);
                super.velY = -4;
            }
            else {
                super.velY = -11;
            }
        }
        // Moving left flips the animations, but the end of update re-applies facing anyway.
        if (super.velX < 0) {
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].flipped = true;
            }
        }
    }
    
    /**
     * In state 0, tries to lift an object. Stunned, it sinks at 4. Otherwise it clears onGround so
     * the fall is no longer limited to 2.
     */
    public final void pressDown() {
        if (this.state == 0) {
            this.pushBlocks();
        }
        else if (this.stunTimer > 0) {
            super.velY = 4;
        }
        else {
            this.onGround = false;
        }
    }
    
    /**
     * Scans world in order and acts only on the first match: an object of kind 1 to 4 in mode 2
     * that touches the player through leftChild or rightChild. Each kind clears different tiles,
     * then the object gets state 2 and mode 1, stockCount[kind] goes up by one, and a hint is
     * shown. A kind-2 object at (48, 32) clears grid[3][2] through grid[3][5].
     */
    private void pushBlocks() {
        for (int i = 0; i < this.world.length; ++i) {
            if (this.world[i].kind == 2) {
                final Crate crate = (Crate)this.world[i];
                // A null child counts as not touching.
                if (((crate.leftChild != null) ? this.collidesWith(crate.leftChild) : false) || ((crate.rightChild != null) ? this.collidesWith(crate.rightChild) : false)) {
                    if (crate.mode == 2) {
                        for (int j = 0; j < 4; ++j) {
                            this.grid[crate.posX / 16][crate.posY / 16 + j] = -1;
                        }
                        crate.setState(2);
                        crate.mode = 1;
                        final int[] stockCount = this.stockCount;
                        final int kind = crate.kind;
                        ++stockCount[kind];
                        this.game.showHint(this.world[i].kind);
                        return;
                    }
                }
            }
            else if (this.world[i].kind == 3) {
                final Gate gate = (Gate)this.world[i];
                if (((gate.leftChild != null) ? this.collidesWith(gate.leftChild) : false) || ((gate.rightChild != null) ? this.collidesWith(gate.rightChild) : false)) {
                    if (gate.mode == 2) {
                        final int posX = gate.posX / 16;
                        // A kind-3 object clears two side-by-side tiles one row below its top row.
                        final int n = gate.posY / 16 + 1;
                        this.grid[posX][n] = -1;
                        this.grid[posX + 1][n] = -1;
                        gate.setState(2);
                        gate.mode = 1;
                        final int[] stockCount2 = this.stockCount;
                        final int kind2 = gate.kind;
                        ++stockCount2[kind2];
                        this.game.showHint(this.world[i].kind);
                        return;
                    }
                }
            }
            else if (this.world[i].kind == 4) {
                final SpawnerSprite spawnerSprite = (SpawnerSprite)this.world[i];
                if (((spawnerSprite.leftChild != null) ? this.collidesWith(spawnerSprite.leftChild) : false) || ((spawnerSprite.rightChild != null) ? this.collidesWith(spawnerSprite.rightChild) : false)) {
                    if (spawnerSprite.mode == 2) {
                        // A kind-4 object clears the single tile one row below its top row.
                        this.grid[spawnerSprite.posX / 16][spawnerSprite.posY / 16 + 1] = -1;
                        spawnerSprite.setState(2);
                        spawnerSprite.mode = 1;
                        final int[] stockCount3 = this.stockCount;
                        final int kind3 = spawnerSprite.kind;
                        ++stockCount3[kind3];
                        this.game.showHint(spawnerSprite.kind);
                        return;
                    }
                }
            }
            else {
                if (this.world[i].kind != 1) {
                    continue;
                }
                final Platform platform = (Platform)this.world[i];
                if (platform.mode == 2) {
                    if (((platform.leftChild != null) ? this.collidesWith(platform.leftChild) : false) || ((platform.rightChild != null) ? this.collidesWith(platform.rightChild) : false)) {
                        final int n2 = platform.posX / 16;
                        // n3 is the row above the platform. A platform at posY 64 sits in row 4,
                        // so row 3 is checked.
                        final int n3 = platform.posY / 16 - 1;
                        // a platform with something standing on it stays
                        for (int k = n2; k < n2 + platform.tiles; ++k) {
                            if (this.grid[k][n3] >= 100) {
                                // This return ends the whole scan, so no later object is tried
                                // either.
                                return;
                            }
                        }
                        final int n4 = platform.posY / 16;
                        // Clears the platform's own row across its tiles columns.
                        for (int l = n2; l < n2 + platform.tiles; ++l) {
                            this.grid[l][n4] = -1;
                        }
                        platform.setState(2);
                        platform.mode = 1;
                        final int[] stockCount4 = this.stockCount;
                        final int kind4 = platform.kind;
                        ++stockCount4[kind4];
                        this.game.showHint(platform.kind);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Standing or idle while already facing left starts walking. Standing while facing right only
     * turns around, without speed. Outside states 0, 1 and 8, speed is -2 with onGround and -4
     * without; a fresh walk, now state 2, gets it too.
     */
    public final void pressLeft() {
        if ((this.state == 0 || this.state == 1) && this.facing == 0) {
            this.setState(2);
        }
        if (this.state == 12) {
            return;
        }
        if (this.state != 0 && this.state != 8 && this.state != 1) {
            if (this.onGround) {
                super.velX = -2;
            }
            else {
                super.velX = -4;
            }
        }
        // The 10 and 8 pixel shifts undo the offsets setState applies to states 7 and 10 when
        // facing left. State 8 keeps its facing.
        if (this.state != 8) {
            if (this.facing == 1 && this.state == 7) {
                super.posX -= 10;
            }
            else if (this.facing == 1 && this.state == 10) {
                super.posX -= 8;
            }
            this.facing = 0;
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].flipped = true;
            }
        }
    }
    
    /**
     * Mirror of pressLeft with positive speeds and facing 1.
     */
    public final void pressRight() {
        if ((this.state == 0 || this.state == 1) && this.facing == 1) {
            this.setState(2);
        }
        if (this.state == 12) {
            return;
        }
        if (this.state != 0 && this.state != 8 && this.state != 1) {
            if (this.onGround) {
                super.velX = 2;
            }
            else {
                super.velX = 4;
            }
        }
        if (this.state != 8) {
            if (this.facing == 0 && this.state == 7) {
                super.posX += 10;
            }
            else if (this.facing == 0 && this.state == 10) {
                super.posX += 8;
            }
            this.facing = 1;
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].flipped = false;
            }
        }
    }
    
    /**
     * With kind 0 carried, one is used up and the player is stunned for 400 ticks in state 9 with
     * all inputs released; the kind is dropped once none remain or blinkTimer is 0. Otherwise, in
     * state 0 or 1, the target is the tile beside the body's front edge, one row above the feet's
     * row. Facing right with posX 40, left 4 and width 12 gives column (40 + 16) / 16 + 1 = 4. A
     * free tile starts state 8, and trigger does the placing.
     */
    public final void dropBlock() {
        if (this.carriedBlock == 0) {
            final int[] stockCount = this.stockCount;
            final int carriedBlock = this.carriedBlock;
            --stockCount[carriedBlock];
            if (this.stockCount[this.carriedBlock] == 0 || this.blinkTimer == 0) {
                this.carriedBlock = -1;
            }
            this.stunTimer = 400;
            this.visible = true;
            this.setState(9);
            this.resetInputs();
            return;
        }
        if (this.state == 0 || this.state == 1) {
            final Bounds bounds = this.animations[this.state].bounds;
            int n;
            if (this.facing == 0) {
                // Facing left, the hit box is mirrored: its left edge is posX + frameWidth - left
                // - width.
                n = (super.posX + this.animations[this.state].frameWidth - bounds.left - bounds.width) / 16 - 1;
            }
            else {
                n = (super.posX + bounds.left + bounds.width) / 16 + 1;
            }
            final int n2 = (super.posY + bounds.top + bounds.height) / 16 - 1;
            if (Sprite.canPlaceBlock(this.carriedBlock, n, n2, this.facing)) {
                this.setState(8);
                this.game.scrollTimer = 0;
            }
            else if (this.state == 0) {
                // A refused placement in state 0 vibrates and plays a sound; in state 1 nothing
                // happens.
                GameScreen2.vibrate(50, 100);
                this.game.sound.play();
            }
        }
    }
    
    /**
     * Applies the latest collision flags, then gravity, then the map-edge clamps, in that order.
     */
    private void applyPhysics() {
        if ((this.collisionFlags & 0x4) != 0x0) {
            super.velX = 0;
        }
        else if ((this.collisionFlags & 0x8) != 0x0) {
            super.velX = 0;
        }
        else {
            super.posX += super.velX;
        }
        if ((this.collisionFlags & 0x1) != 0x0) {
            super.velY = 0;
        }
        else if ((this.collisionFlags & 0x2) != 0x0) {
            // snap the feet onto the tile row
            final Bounds bounds = this.animations[this.state].bounds;
            // n is where the feet would be, and subtracting n % 16 puts them on the tile line.
            // posY 30, velY 5, top 2, height 28 gives n = 65, so posY becomes 64 - 30 = 34.
            final int n = super.posY + super.velY + bounds.top + bounds.height;
            final int n2 = n % 16;
            super.posY = n - n2 - bounds.top - bounds.height;
            // Landing at 16, the falling-speed cap, costs a life through applyDamage.
            if (super.velY >= 16) {
                this.applyDamage();
            }
            super.velY = 0;
        }
        else {
            // Stunned and not jumping, no gravity is added; the sprite drifts at whatever velY up
            // or down set.
            if (this.stunTimer != 0 && !this.jumping) {
                if (this.state != 7 && this.state != 10 && this.state != 9) {
                    this.setState(9);
                }
            }
            else {
                if (this.state != 5 && this.state != 7 && super.velY >= 0) {
                    this.setState(5);
                }
                // Gravity adds 1 per tick, capped at 2 with onGround and at 16 otherwise.
                ++super.velY;
                if (this.onGround && super.velY > 2) {
                    super.velY = 2;
                }
                else if (super.velY > 16) {
                    super.velY = 16;
                }
            }
            super.posY += super.velY;
        }
        // The map is tileMap.length columns of 16 pixels; 20 columns clamp the right edge to 320 -
        // frameWidth.
        if (super.posX + this.animations[this.state].frameWidth > this.game.tileMap.length * 16) {
            super.posX = this.game.tileMap.length * 16 - this.animations[this.state].frameWidth;
            this.jumping = false;
            super.velX = 0;
        }
        else if (super.posX < 0) {
            super.posX = 0;
            this.jumping = false;
            super.velX = 0;
        }
        if (super.posY < 0) {
            super.posY = 0;
            this.jumping = false;
            super.velY = 0;
        }
        // Dropping below the map bottom ends the level with no lives left; otherwise it costs one
        // life and the player starts again where the level put it.
        if (super.velY > 0 && super.posY >= this.game.tileMap[0].length * 16) {
            this.jumping = false;
            if (this.lives == 0) {
                this.game.endLevel();
                return;
            }
            if (this.lives > 0) {
                --this.lives;
                this.stunTimer = 0;
                super.posX = this.startX;
                super.posY = this.startY;
                super.velX = 0;
                super.velY = 0;
            }
        }
    }
    
    /**
     * A negative hit-box width on either sprite means no overlap. Each box's x is mirrored when
     * facing left or flipped, then both rectangles go to rectOverlap.
     */
    public final boolean collidesWith(final Sprite sprite) {
        if (sprite.animations[sprite.state].bounds.width < 0 || this.animations[this.state].bounds.width < 0) {
            return false;
        }
        int n = super.posX;
        selfOffset: {
            if (this.facing == 0) {
                // In states 7 and 10, a Walker is tested with the unmirrored left offset when
                // facing left, and with animation 0's frameWidth when facing right.
                if (this.state == 7 || this.state == 10) {
                    if (sprite instanceof Walker) {
                        n += this.animations[this.state].bounds.left;
                        break selfOffset;
                    }
                }
                n += this.animations[this.state].frameWidth - this.animations[this.state].bounds.left - this.animations[this.state].bounds.width;
            }
            else if (this.state == 7 || this.state == 10) {
                if (sprite instanceof Walker) {
                    n += this.animations[0].frameWidth;
                }
                else {
                    n += this.animations[this.state].bounds.left;
                }
            }
            else {
                n += this.animations[this.state].bounds.left;
            }
        }
        int n2 = sprite.posX;
        // The other sprite's mirroring comes from its animation's flipped flag.
        if (sprite.animations[sprite.state].flipped) {
            n2 += sprite.animations[sprite.state].frameWidth - sprite.animations[sprite.state].bounds.left - sprite.animations[sprite.state].bounds.width;
        }
        else {
            n2 += sprite.animations[sprite.state].bounds.left;
        }
        return this.game.rectOverlap(n, super.posY + this.animations[this.state].bounds.top, this.animations[this.state].bounds.width, this.animations[this.state].bounds.height, n2, sprite.posY + sprite.animations[sprite.state].bounds.top, sprite.animations[sprite.state].bounds.width, sprite.animations[sprite.state].bounds.height);
    }
    
    /**
     * Hits within 50 ticks of the previous one are ignored. A hit ends any stun, and a stunned
     * player in state 9 drops to state 5 with velY 0.
     */
    public final void applyDamage() {
        if (this.invulnTimer == 0) {
            GameScreen2.vibrate(50, 100);
            this.game.sound.play();
            this.invulnTimer = 50;
            --this.lives;
            this.stunTimer = 0;
            if (this.state == 9) {
                this.setState(5);
                super.velY = 0;
            }
        }
    }
    
    /**
     * Order matters: timers and the state dispatch run before collideTiles, so the flags reflect
     * this tick's velocities before applyPhysics moves the sprite.
     */
    public final void update() {
        super.update();
        if (this.blinkTimer > 0) {
            --this.blinkTimer;
        }
        else if (this.state != 8) {
            this.carriedBlock = -1;
        }
        if (this.stunTimer > 0) {
            // At 1, visibility and state 0 are restored before the counter reaches 0.
            if (this.stunTimer == 1) {
                this.visible = true;
                this.setState(0);
            }
            --this.stunTimer;
            // Toggles at 76, 72 and so on down to 4, blinking the sprite through the last 80 ticks
            // of a stun.
            if (this.stunTimer > 1 && this.stunTimer < 80 && this.stunTimer % 4 == 0) {
                this.visible = !this.visible;
            }
        }
        if (this.invulnTimer > 0 && this.state != 11) {
            if (this.invulnTimer % 4 == 0) {
                this.visible = !this.visible;
            }
            --this.invulnTimer;
            if (this.invulnTimer == 0) {
                this.visible = true;
            }
        }
        // States 1, 8 and 12 do nothing here; trigger ends them.
        switch (this.state) {
            case 0: {
                if (this.upHeld) {
                    this.pressUp();
                }
                if (this.facing == 1 && this.rightHeld) {
                    this.pressRight();
                    break;
                }
                if (this.facing == 0 && this.leftHeld) {
                    this.pressLeft();
                    break;
                }
                break;
            }
            case 2: {
                if (this.upHeld) {
                    this.pressUp();
                }
                if (super.velX == 0) {
                    this.setState(0);
                    break;
                }
                break;
            }
            case 3: {
                // A jump turns into state 4 once vertical speed reaches 0, and any held direction
                // is applied again.
                if (super.velY == 0) {
                    this.setState(4);
                    if (this.rightHeld) {
                        this.pressRight();
                        break;
                    }
                    if (this.leftHeld) {
                        this.pressLeft();
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                this.setState(5);
                if (this.upHeld) {
                    this.onGround = true;
                    break;
                }
                break;
            }
            case 5: {
                if (this.rightHeld) {
                    this.pressRight();
                    break;
                }
                if (this.leftHeld) {
                    this.pressLeft();
                    break;
                }
                break;
            }
            // State 6 lasts one tick: back to standing, and horizontal speed is cleared unless a
            // direction is held.
            case 6: {
                this.setState(0);
                this.onGround = false;
                if (this.rightHeld) {
                    this.pressRight();
                    break;
                }
                if (this.leftHeld) {
                    this.pressLeft();
                    break;
                }
                super.velX = 0;
                break;
            }
            case 7:
            case 10: {
                if (this.rightHeld) {
                    this.pressRight();
                    break;
                }
                if (this.leftHeld) {
                    this.pressLeft();
                    break;
                }
                super.velX = 0;
                break;
            }
            case 9: {
                if (this.rightHeld) {
                    this.pressRight();
                }
                else if (this.leftHeld) {
                    this.pressLeft();
                }
                if (this.upHeld) {
                    this.pressUp();
                    break;
                }
                if (this.downHeld) {
                    this.pressDown();
                    break;
                }
                break;
            }
            case 11: {
                super.velX = 0;
                break;
            }
        }
        // Idle ticks count only while the scene is in play (state 3) and the player is in state 0 or 1.
        if (this.game.gameState.state == 3 && (this.state == 0 || this.state == 1)) {
            ++this.idleTicks;
        }
        else {
            this.idleTicks = 0;
        }
        if (this.hitTimer > 0) {
            --this.hitTimer;
            if (this.hitTimer <= 0) {
                this.visible = true;
            }
        }
        // nextInt() % n can be negative in Java, so the index is made positive: -7 % 3 = -1
        // becomes 1.
        if (this.idleTicks >= 100) {
            this.idleIndex = GameScreen2.random.nextInt() % this.idleAnims.length;
            if (this.idleIndex < 0) {
                this.idleIndex = -this.idleIndex;
            }
            // Slot 1 of animations is swapped to the chosen idle animation before entering state
            // 1.
            this.animations[1] = this.idleAnims[this.idleIndex];
            this.setState(1);
            this.idleTicks = 0;
        }
        // With onGround, any horizontal speed is forced to exactly ±2 each tick.
        if (this.onGround) {
            if (super.velX > 0) {
                super.velX = 2;
            }
            else if (super.velX < 0) {
                super.velX = -2;
            }
        }
        this.collisionFlags = this.game.collideTiles(this);
        // Without 0x2 while standing, idle or walking and not stunned, the player starts falling
        // (state 5). Landing with 0x2 in state 5 moves to state 6.
        if ((this.collisionFlags & 0x2) == 0x0 && (this.state == 0 || this.state == 1 || this.state == 2) && this.stunTimer == 0) {
            this.setState(5);
        }
        else if ((this.collisionFlags & 0x2) != 0x0 && this.state == 5) {
            this.setState(6);
        }
        if (this.collisionFlags != 0) {
            this.jumping = false;
        }
        this.applyPhysics();
        // Facing is re-applied to every animation, undoing any flip pressUp made this tick.
        for (int i = 0; i < this.animations.length; ++i) {
            this.animations[i].flipped = (this.facing == 0);
        }
        this.game.updateCamera();
    }
    
    /**
     * Leaves states 1, 8, 12, 7, 10 and 11; other states are left as they are.
     */
    public final void trigger() {
        if (this.state == 1) {
            // The idle chain plays idleAnims from the chosen index down to 0, then returns to
            // standing.
            if (this.idleIndex == 0) {
                this.setState(0);
                this.animations[this.state].owner = null;
                return;
            }
            this.animations[1] = this.idleAnims[--this.idleIndex];
            this.setState(1);
        }
        else if (this.state == 12) {
            this.setState(0);
            this.animations[this.state].owner = null;
        }
        else if (this.state == 8) {
            final Bounds bounds = this.animations[this.state].bounds;
            // The same target tile that dropBlock checked with canPlaceBlock.
            final int n = (this.facing == 0) ? ((super.posX + this.animations[this.state].frameWidth - bounds.left - bounds.width) / 16 - 1) : ((super.posX + bounds.left + bounds.width) / 16 + 1);
            final int n2 = (super.posY + bounds.top + bounds.height) / 16 - 1;
            // The count drops even if no matching object is found below.
            --this.stockCount[this.carriedBlock];
            for (int i = 0; i < this.world.length; ++i) {
                // The first object of the carried kind in mode 1, a lifted one, is placed at the
                // target tile.
                if (this.world[i].kind == this.carriedBlock && this.world[i].mode == 1) {
                    this.world[i].place(n, n2);
                    break;
                }
            }
            // Ownership moves from the drop animation to the state-12 animation.
            this.animations[this.state].owner = null;
            this.setState(12);
            this.animations[this.state].owner = this;
            this.carriedBlock = -1;
        }
        else if (this.state == 7) {
            // Undoes the 10-pixel left shift setState applied when entering state 7 facing left.
            if (this.facing == 0) {
                super.posX += 10;
            }
            this.setState(this.lastAction);
        }
        else if (this.state == 10) {
            if (this.facing == 0) {
                super.posX += 8;
            }
            this.setState(this.lastAction);
        }
        else if (this.state == 11) {
            // State 11 ends the level.
            this.game.endLevel();
        }
    }
    
    @Override
    public final void setState(final int n) {
        // keep the feet at the same height when switching between standing frames
        if (this.state == 1 || this.state == 0 || this.state == 2) {
            // Only when leaving state 0, 1 or 2. Moving from feet at 2 + 28 = 30 to a frame with
            // feet at 0 + 20 = 20 adds 10 to posY.
            super.posY = super.posY + this.animations[this.state].bounds.top + this.animations[this.state].bounds.height - (this.animations[n].bounds.top + this.animations[n].bounds.height);
        }
        // Entering state 4 while stunned clears jumping, and clears horizontal speed unless
        // left or right is held.
        if (n == 4 && this.stunTimer > 0) {
            if (!this.leftHeld && !this.rightHeld) {
                super.velX = 0;
            }
            this.jumping = false;
        }
        // Each new state's animation is claimed by this sprite and restarts at offset 0.
        super.setState(n);
        this.animations[this.state].owner = this;
        this.animations[this.state].currentOffset = 0;
        // Facing left, entering state 7 moves left 10 pixels and state 10 moves left 8; trigger
        // and the press handlers undo these shifts.
        if (this.state == 7 && this.facing == 0) {
            super.posX -= 10;
        }
        else if (this.state == 10 && this.facing == 0) {
            super.posX -= 8;
        }
    }
}
