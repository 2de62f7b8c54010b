/**
 * Places two ChoiceMenu sprites above itself while in state 4, and clears them in state 2.
 */
public final class SpawnerSprite extends Sprite {
    public SpawnerSprite(int x, int y, Animation[] anims, int tile) {
        super(x, y, anims, tile);
    }

    @Override
    public final void reset() {
        super.reset();
        if (this.state == 4) {
            int tileX = this.posX / 16;
            int tileY = this.posY / 16;
            Bounds bounds = new Bounds(-16, 24, 16, 16);
            Bounds bounds1 = new Bounds(16, 24, 16, 16);
            Animation a = new Animation(5, 8, 16, 2, 0, false, bounds);
            Animation a2 = new Animation(5, 8, 16, 2, 0, false, bounds1);
            this.leftSpawn = new ChoiceMenu(this.posX, this.posY - 24, new Animation[]{a}, this);
            this.rightSpawn = new ChoiceMenu(this.posX, this.posY - 24, new Animation[]{a2}, this);
            // The map cell holds tileType+100 while the spawner is in state 4.
            Sprite.game.tileMap[tileX][tileY] = this.tileType + 100;
            // Raises the sprite by the animation height minus one tile, so its bottom stays on the
            // tile. Each reset in state 4 raises it again.
            this.posY -= this.animations[4].getHeight2() - 16;
        } else if (this.state == 2) {
            this.leftSpawn = null;
            this.rightSpawn = null;
        }
    }

    @Override
    public final void update() {
        super.update();
        if (this.leftSpawn != null) {
            this.leftSpawn.update();
            if (Sprite.game.player.collidesWith(this.leftSpawn)) {
                // slotIndex counts consecutive frames of player contact and drops to 0 when
                // contact ends.
                this.leftSpawn.slotIndex++;
            } else {
                this.leftSpawn.slotIndex = 0;
            }
        }
        if (this.rightSpawn != null) {
            this.rightSpawn.update();
            if (Sprite.game.player.collidesWith(this.rightSpawn)) {
                this.rightSpawn.slotIndex++;
            } else {
                this.rightSpawn.slotIndex = 0;
            }
        }
    }
}
