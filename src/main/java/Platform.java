/**
 * A sprite that spans up to five free cells of a row beside the player. When its state reaches 4,
 * it marks those cells in tileMap and offers a choice menu at each end. place picks the start
 * cell, counts the free cells in the player's facing direction into tiles, and centers posX over
 * the span. trigger undoes the centering, writes 100 plus kind into each spanned cell and builds
 * the menus, and state 2 drops them. update advances both menus and counts the updates in a row in
 * which the player overlaps each.
 */
public final class Platform extends Sprite
{
  public int tiles;

    public Platform(final int x, final int y, final Animation[] animations, final int imageId, final int type) {
        super(x, y, animations, type);
    }
    
    public final void place( int tileX, final int tileY )
    {
        this.tiles = 0;
        int row = tileY + 1;
    	// Moves the start one cell back, left for facing 1 and right for facing 0, when that cell
    	// in the row below tileY is negative.
    	if ( Sprite.game.player.facing == 1 && Sprite.game.tileMap[tileX - 1][row] < 0)
    	{
    		tileX = tileX - 1;
    	}
    	else if ( Sprite.game.player.facing == 0 && Sprite.game.tileMap[tileX + 1][row] < 0 )
    	{
    		tileX = tileX + 1;
    	}
    	
    	super.place( tileX, row );
    	
    	int found = 0;
        // count free cells in the facing direction, at most 5
        for(int i = 0; i < 5 && found == 0; i++)
        {
          
        	if ( Sprite.game.player.facing == 1 )
	        {
	        	if(Sprite.game.tileMap[tileX + i][row] >= 0)
	        		found = 1;
	        	else
	        		tiles++;
	        }
	        else
	        {
	        	if(Sprite.game.tileMap[tileX - i][row] >= 0)
	        		found = 1;
	        	else
	        		tiles++;
	        }
        }
        
        // Facing 0 scanned leftward, so posX moves to the span's left end. tileX 10 with 3 free
        // cells gives 128, and the next line adds 16.
        if ( Sprite.game.player.facing == 0 )
        	posX = ( tileX - tiles + 1 ) * 16;
    	
        posX += (tiles - 1) * 8;
    }
    
    public final void trigger()
    {
    	super.trigger();
    	
    	if(state == 4)
        {
    		// Undoing the centering makes xTile the span's first column.
    		posX -= (tiles - 1) * 8;
    		
    		int xTile = posX / 16;
            int yTile = posY / 16;
                        
            for (int i = 0; i < tiles; i++)
            {
              Sprite.game.tileMap[xTile + i][yTile] = 100 + kind;
            }
            
            Bounds b1 = new Bounds(-16, 0, 16, 16);
            Bounds b2 = new Bounds(16, 0, 16, 16);
            Animation a1 = new Animation(5, 8, 16, 2, 0, false, b1);
            Animation a2 = new Animation(5, 8, 16, 2, 0, false, b2);
            leftChild = new ChoiceMenu(posX, posY-16, new Animation[]{a1}, this);
            rightChild = new ChoiceMenu(posX + (tiles-1)*16, posY-16, new Animation[]{a2}, this);
        }
    	else if(state == 2)
        {
          leftChild = null;
          rightChild = null;
        }
    }
    
    public final void update()
    {
      super.update();
      
      if( leftChild != null )
      {
        leftChild.update();
        if( Sprite.game.player.collidesWith( leftChild ) )
          leftChild.slotIndex++;
        else
          leftChild.slotIndex = 0;
      }
      if( rightChild != null )
      {
        rightChild.update();
        if( Sprite.game.player.collidesWith( rightChild ) )
          rightChild.slotIndex++;
        else
          rightChild.slotIndex = 0;
      }
    }
}
