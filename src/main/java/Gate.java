// Toggle gate sprite (direction-based visual states)
public final class Gate extends Sprite {
  
  /**
   * Copied from the player's facing in place; 0 selects the flipped, left-shifted layout.
   */
  public int direction;
  
  public Gate( final int x, final int y, final Animation[] animations, final int type )
  {
    super( x, y, animations, type );
  }
  
  /**
   * Places the gate through Sprite.place, then mirrors it to the player's facing. Facing 0 flips
   * animations 4 and 5, starts animation 5's box 18 px in and moves the gate 8 px left. Any other
   * facing leaves them unflipped, starts the box 14 px in and moves the gate 8 px right.
   */
  public final void place( final int i, final int j )
  {
    super.place( i, j );
    this.direction = Sprite.game.player.facing;
    if ( this.direction == 0 ) {
        animations[ 5 ].bounds = new Bounds( 18, 20, 8, 12 );
        animations[ 5 ].flipped = true;
        animations[ 4 ].flipped = true;
        posX -= 8;
    }
    else {
        animations[ 5 ].bounds = new Bounds( 14, 20, 8, 12 );
        animations[ 5 ].flipped = false;
        animations[ 4 ].flipped = false;
        posX += 8;
    }
  }
  
  public final void trigger()
  {    
    int code = 0;
    // The state-3 shift is applied before super.trigger runs.
    if( state == 3 )
    {
      posY -= 16;
      posX -= 8;
    }
    if( state == 5 )
    {
      code = 1;
    }
    
    super.trigger();
    
    // The local code is 1 only if state was 5 before super.trigger, so such a gate opens no menus
    // even if state reads 4 afterwards.
    if( state == 4 && code == 0 )
    {
      // Each menu is one tile above the gate, at posX and posX + 16, with its own box offset 16 px
      // to that side.
      Bounds b1 = new Bounds(-16, 32, 16, 16);
      Bounds b2 = new Bounds(16, 32, 16, 16);
      Animation a1 = new Animation(5, 8, 16, 2, 0, false, b1);
      Animation a2 = new Animation(5, 8, 16, 2, 0, false, b2);
      leftChild = new ChoiceMenu(posX, posY-16, new Animation[]{a1}, this);
      rightChild = new ChoiceMenu(posX + 16, posY-16, new Animation[]{a2}, this);
      
      int xTile = posX / 16;
      int yTile = posY / 16 + 1;
      // Marks the two cells under the gate as 100 plus the field kind. With x 40, columns 2 and 3
      // are marked.
      Sprite.game.tileMap[ ( xTile++ ) ][ yTile ] = 100 + this.kind;
      Sprite.game.tileMap[ xTile ][ yTile ] = 100 + this.kind;
    }
    else if( state == 2)
    {
      // Dropping both menus makes update stop polling them.
      leftChild = null;
      rightChild = null;
    }
    
    // Relinked after every trigger, so the end of animation 5's run calls this method again.
    animations[5].owner = this;
  }
  
  public final void update()
  {
    super.update();
    
    // slotIndex counts the updates in a row in which the player overlaps the menu, and drops to 0
    // as soon as they part; the right menu works the same way.
    if ( this.leftChild != null ) {
        this.leftChild.update();
        if ( Sprite.game.player.collidesWith( this.leftChild ) ) {
            ++this.leftChild.slotIndex;
        }
        else {
            this.leftChild.slotIndex = 0;
        }
    }
    if ( this.rightChild != null ) {
        this.rightChild.update();
        if ( Sprite.game.player.collidesWith( this.rightChild ) ) {
            ++this.rightChild.slotIndex;
        }
        else {
            this.rightChild.slotIndex = 0;
        }
    }
  }
}
