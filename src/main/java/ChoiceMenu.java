/**
 * Sprite that starts visible at the given position with the given animations, and exposes a public
 * slotIndex.
 */
public final class ChoiceMenu extends Sprite {
   public int slotIndex;

   public ChoiceMenu(int x, int y, Animation[] animations, Sprite owner) {
      super(x, y, animations);
      this.visible = true;
   }
}
