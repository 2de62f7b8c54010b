/**
 * Places two ChoiceMenu sprites above itself while in state 4, and clears them in state 2.
 */
public final class SpawnerSprite extends Sprite {
    public SpawnerSprite(int x, int y, Animation[] anims, int tile) {
        super(x, y, anims, tile);
    }

    @Override
    public final void trigger() {
        super.trigger();
        if (this.state == 4) {
            int tileX = this.posX / 16;
            int tileY = this.posY / 16;
            Bounds bounds = new Bounds(-16, 24, 16, 16);
            Bounds bounds1 = new Bounds(16, 24, 16, 16);
            Animation a = new Animation(5, 8, 16, 2, 0, false, bounds);
            Animation a2 = new Animation(5, 8, 16, 2, 0, false, bounds1);
            this.leftChild = new ChoiceMenu(this.posX, this.posY - 24, new Animation[]{a}, this);
            this.rightChild = new ChoiceMenu(this.posX, this.posY - 24, new Animation[]{a2}, this);
            // The map cell holds kind+100 while the spawner is in state 4.
            Sprite.game.tileMap[tileX][tileY] = this.kind + 100;
            // Raises the sprite by the animation height minus one tile, so its bottom stays on the
            // tile. Each trigger in state 4 raises it again.
            this.posY -= this.animations[4].getHeight2() - 16;
        } else if (this.state == 2) {
            this.leftChild = null;
            this.rightChild = null;
        }
    }

    @Override
    public final void update() {
        super.update();
        if (this.leftChild != null) {
            this.leftChild.update();
            if (Sprite.game.player.collidesWith(this.leftChild)) {
                // slotIndex counts consecutive frames of player contact and drops to 0 when
                // contact ends.
                this.leftChild.slotIndex++;
            } else {
                this.leftChild.slotIndex = 0;
            }
        }
        if (this.rightChild != null) {
            this.rightChild.update();
            if (Sprite.game.player.collidesWith(this.rightChild)) {
                this.rightChild.slotIndex++;
            } else {
                this.rightChild.slotIndex = 0;
            }
        }
    }
}
