/**
 * Patrols back and forth around its spawn x. Within 48 px of startX it speeds up to 3 toward an
 * active actor ahead, or to 2 toward a nearby player. The magnitude of velX is the speed in
 * pixels per frame.
 */
public final class Walker extends Sprite {
    /**
     * Added to velY each airborne update, capped by maxFallSpeed.
     */
    private static int gravity = 1;
    /**
     * Half-width of the zone around startX where chase checks run, and the unit of the patrol
     * limit.
     */
    private static int halfWidth = 48;
    /**
     * Updates after a chase starts before another actor or player check is made.
     */
    private static int cooldownTime = 50;
    private static int maxFallSpeed = 16;
    private int startX;
    private GameScreen2 game;
    /**
     * Counts down to a switch into state 0; refilled by resetRespawnTimer.
     */
    private int respawnTimer;
    /**
     * Starts at -1 so chase checks are allowed on the first update.
     */
    private int cooldown;

    public Walker(int x, int y, Animation[] anims) {
        super(x, y, anims);
        this.startX = x;
        this.game = MIDletController.getInstance().gameState;
        this.kind = 50;
        this.velX = 1;
        setState(1);
        resetRespawnTimer();
        this.cooldown = -1;
    }

    private void resetRespawnTimer() {
        // Random.nextInt can be negative and Java's % keeps its sign, so the result is 1 to 399
        // updates.
        this.respawnTimer = 200 + GameScreen2.random.nextInt() % 200;
    }

    public final void update() {
        super.update();
        this.respawnTimer--;
        this.cooldown--;
        // Only a walker at base speed and not in state 2 switches to state 0; trigger brings state
        // 0 back to state 1.
        if (this.respawnTimer <= 0 && this.state != 2 && (this.velX == 1 || this.velX == -1)) {
            setState(0);
            resetRespawnTimer();
        }
        // Bit 2 of the result is treated as ground below; bits 8 and 4 block moves to the right
        // and left.
        int collisions = this.game.collideTiles(this);
        if ((collisions & 2) == 0) {
            if (this.state != 2) {
                this.velY += gravity;
                if (this.velY > maxFallSpeed) {
                    this.velY = maxFallSpeed;
                }
            }
        } else if (this.state != 2) {
            // Snaps the bounds' bottom down to a 16-pixel tile edge: posY 100, velY 3, top 4 and
            // height 20 give a bottom of 127, rounded to 112, so posY becomes 88.
            Bounds b = this.animations[this.state].bounds;
            int offset = ((this.posY + this.velY) + b.top) + b.height;
            this.posY = ((offset - (offset % 16)) - b.top) - b.height;
            this.velY = 0;
        }
        // State 2 ignores collideTiles for falling and uses the smaller box of
        // computeCollisionFlags instead.
        if (this.state == 2) {
            int collisions2 = computeCollisionFlags();
            if ((collisions2 & 2) != 0) {
                this.velY = 0;
            } else {
                this.velY += gravity;
                if (this.velY > maxFallSpeed) {
                    this.velY = maxFallSpeed;
                }
            }
        }
        this.posY += this.velY;
        if (this.state == 1) {
            // A blocked side reverses the walk and mirrors the animation, keeping the speed
            // magnitude.
            if ((this.velX > 0 && (collisions & 8) == 0) || (this.velX < 0 && (collisions & 4) == 0)) {
                this.posX += this.velX;
            } else {
                this.velX *= -1;
                this.animations[this.state].flipped = !this.animations[this.state].flipped;
            }
            // Tile row of the bounds' bottom, used to match rows with other sprites.
            int lowY = this.posY + this.animations[this.state].bounds.top + this.animations[this.state].bounds.height;
            int row = lowY / 16;
            if (this.posX > this.startX - halfWidth && this.posX < this.startX + halfWidth) {
                if (this.cooldown < 0) {
                    for (int i = 0; i < this.game.actors.length; i++) {
                        Sprite o = this.game.actors[i];
                        // Only actors on the side the walker faces are tested; an actor behind
                        // resets the speed to 1 in the facing direction, and the loop goes on.
                        if (o != null && o.active && ((this.animations[this.state].flipped && this.posX > o.posX) || (!this.animations[this.state].flipped && this.posX < o.posX))) {
                            int lowY2 = o.posY + o.animations[o.state].bounds.top + o.animations[o.state].bounds.height;
                            int row2 = lowY2 / 16;
                            // follow an active actor ahead on the same row
                            if (row == row2 && Math.abs(this.posX - o.posX) < 96) {
                                this.cooldown = cooldownTime;
                                if (this.animations[this.state].flipped) {
                                    this.velX = -3;
                                    break;
                                }
                                this.velX = 3;
                                break;
                            }
                        } else if (this.animations[this.state].flipped) {
                            this.velX = -1;
                        } else {
                            this.velX = 1;
                        }
                    }
                }
                // The player check runs only at base speed and with no cooldown, so an actor chase
                // takes priority.
                if ((this.velX == -1 || this.velX == 1) && this.cooldown < 0) {
                    Sprite player = this.game.player;
                    int lowY3 = player.posY + player.animations[player.state].bounds.top + player.animations[player.state].bounds.height;
                    int pRow = lowY3 / 16;
                    if (row == pRow && Math.abs(this.posX - player.posX) < 64) {
                        // Turns to face the player before setting speed 2 toward it.
                        if (this.animations[this.state].flipped && this.posX < player.posX) {
                            this.animations[this.state].flipped = false;
                        } else if (!this.animations[this.state].flipped && this.posX > player.posX) {
                            this.animations[this.state].flipped = true;
                        }
                        this.cooldown = cooldownTime;
                        if (this.animations[this.state].flipped) {
                            this.velX = -2;
                        } else {
                            this.velX = 2;
                        }
                    } else if (this.animations[this.state].flipped) {
                        this.velX = -1;
                    } else {
                        this.velX = 1;
                    }
                }
            }
            // The patrol limit scales with speed. velX 3 allows startX+144, and velX -2
            // allows startX-96.
            int lim = this.velX * halfWidth;
            if (this.velX > 0 && this.posX > this.startX + lim) {
                this.velX = -1;
                this.animations[this.state].flipped = true;
            } else if (this.velX < 0 && this.posX < this.startX + lim) {
                this.velX = 1;
                this.animations[this.state].flipped = false;
            }
            int checkCollision = 0;
            // probe the ground one step ahead and turn back at ledges
            if (this.velX > 0) {
                this.posX += 8;
            } else {
                this.posX -= 8;
            }
            // posX is restored right after, so the probe does not move the walker; only the
            // collision bits are kept.
            int collisions3 = this.game.collideTiles(this);
            if (this.velX > 0) {
                this.posX -= 8;
            } else {
                this.posX += 8;
            }
            // No ground ahead reverses at base speed, dropping any chase speed.
            if ((collisions3 & 2) == 0) {
                if (this.velX > 0) {
                    this.velX = -1;
                    this.animations[this.state].flipped = true;
                } else {
                    this.velX = 1;
                    this.animations[this.state].flipped = false;
                }
            }
        }
    }

    @Override
    public final void trigger() {
        if (this.state == 2) {
            // State 2 restarts its animation at offset 216. State 0 returns to walking.
            this.animations[this.state].currentOffset = 216;
        } else if (this.state == 0) {
            setState(1);
        }
    }

    @Override
    public final void setState(int state) {
        // Entering state 2 lifts the sprite 12 pixels before the new animation takes over.
        if (state == 2) {
            this.posY -= 12;
        }
        super.setState(state);
        // States 2 and 0 set their animation's owner to this walker.
        if (this.state == 2 || this.state == 0) {
            this.animations[this.state].owner = this;
        }
        // The new animation's mirroring is taken from the sign of velX, not carried over from
        // the old animation.
        if (this.velX < 0) {
            this.animations[this.state].flipped = true;
        } else {
            this.animations[this.state].flipped = false;
        }
    }

    // Ground check for a 10x10 box below the sprite against the tile map
    private int computeCollisionFlags() {
        int collisionResult = 0;
        // The box's top-left is posX, posY+32; with velY 0 it moves down one more pixel so a
        // resting walker still overlaps the floor tile.
        int newY = this.posY + 32;
        int x = this.posX;
        // tileMap is indexed [tileX][tileY], so row1 and row2 are tile columns, clamped to the
        // map; posX 40 covers columns 2 to 3.
        int row1 = x / 16;
        if (row1 >= this.game.tileMap.length) {
            row1 = this.game.tileMap.length - 1;
        } else if (row1 < 0) {
            row1 = 0;
        }
        if (this.velY == 0) {
            newY++;
        }
        int row2 = ((this.posX + 10) + 1) / 16;
        if (row2 >= this.game.tileMap.length) {
            row2 = this.game.tileMap.length - 1;
        } else if (row2 < 0) {
            row2 = 0;
        }
        // col is the tile row under the box bottom: posY 100 at rest gives newY 133 and row 8.
        int col = (newY + 10) / 16;
        if (((newY + 10) / 16) >= this.game.tileMap[0].length) {
            col = this.game.tileMap[0].length - 1;
        } else if (col < 0) {
            col = 0;
        }
        for (int ftry = row1; ftry <= row2; ftry++) {
            // Negative cells are skipped, and values outside the listed cases never set the flag.
            if (this.game.tileMap[ftry][col] >= 0) {
                switch (this.game.tileMap[ftry][col]) {
                    // These tiles count only when the box bottom is not below the tile's bottom
                    // edge.
                    case 5:
                    case 6:
                    case 37:
                    case 38:
                        if (this.game.rectOverlap(this.posX, newY, 10, 10, ftry * 16, col * 16, 16, 16) && newY + 10 <= (col * 16) + 16) {
                            collisionResult |= 2;
                            break;
                        }
                        break;
                    case 7:
                    case 13:
                    case 39:
                    case 45:
                    // 101 is the value SpawnerSprite writes for a spawner of kind 1 in state 4;
                    // each listed value passes the extra check, so overlap decides.
                    case 101:
                        if ((this.game.tileMap[ftry][col] < 100 || this.game.tileMap[ftry][col] - 100 == 1) && this.game.rectOverlap(this.posX, newY, 10, 10, ftry * 16, col * 16, 16, 16)) {
                            collisionResult |= 2;
                            break;
                        }
                        break;
                    // Plain overlap counts for these tiles.
                    case 0:
                    case 8:
                    case 9:
                    case 10:
                    case 32:
                    case 40:
                    case 41:
                    case 42:
                        if (this.game.rectOverlap(this.posX, newY, 10, 10, ftry * 16, col * 16, 16, 16)) {
                            collisionResult |= 2;
                            break;
                        }
                        break;
                }
            }
        }
        return collisionResult;
    }
}
