/**
 * The column (kind 2). Placed, it stands four tiles high in one map column, which the coins
 * climb, with a ChoiceMenu on each side of its foot.
 */
public final class Crate extends Sprite {
    public Crate(int x, int y, Animation[] animations, int kind) {
        super(x, y, animations, kind);
    }

    public final void trigger() {
        super.trigger();
        if (this.state == 4) {
            this.leftChild = new ChoiceMenu(this.posX, this.posY - 16, new Animation[]{new Animation(5, 8, 16, 2, 0, false, new Bounds(-16, 16, 16, 16))}, this);
            this.rightChild = new ChoiceMenu(this.posX, this.posY - 16, new Animation[]{new Animation(5, 8, 16, 2, 0, false, new Bounds(16, 16, 16, 16))}, this);
            // Raised so its bottom stays on the placed tile; it fills the four rows above that
            // bottom, which PlayerActor.pushBlocks clears again.
            this.posY -= this.animations[4].getHeight2() - 16;
            for (int j = 0; j < 4; ++j) {
                Sprite.game.tileMap[this.posX / 16][this.posY / 16 + j] = 100 + this.kind;
            }
        } else if (this.state == 2) {
            this.leftChild = null;
            this.rightChild = null;
        }
    }

    public final void update() {
        super.update();
        updateChild(this.leftChild);
        updateChild(this.rightChild);
    }

    /**
     * slotIndex counts consecutive frames of player contact, as for the other placed objects.
     */
    private static void updateChild(ChoiceMenu child) {
        if (child != null) {
            child.update();
            child.slotIndex = Sprite.game.player.collidesWith(child) ? child.slotIndex + 1 : 0;
        }
    }
}
