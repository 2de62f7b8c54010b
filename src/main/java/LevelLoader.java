/*
 * Reads a numbered level resource byte by byte into a GameScreen2, and draws the backdrop behind
 * it. loadLevel drops the old layer and images, opens the resource, then calls the section readers
 * in a fixed order. The order is map size, two strings, spawn points, cells, player, objects,
 * items, settings, a skipped section and windows. The format has no markers, and each reader takes
 * its bytes from the shared static levelStream. The readers fill tileMap, tileLayer, player,
 * enemies, items and actors on the passed state, which then passes tileMap and enemies to the
 * player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelLoader
{
  /**
   * Each read advances this one stream, so readers must run in section order. It is static across
   * loads, which lets loadLevel close a stream left open by a load that threw.
   */
  private static InputStream levelStream;

  /**
   * Built once per class, so every animation made with one of these boxes in any load holds the
   * same instance.
   */
  private static Bounds bigBox = new Bounds( 0, 0, 24, 24 );
  private static Bounds smallBox = new Bounds( 0, 0, 16, 16 );
  private static Bounds pickupBox = new Bounds( 20, 20, 8, 12 );
  private static Bounds coinBox = new Bounds( 5, 3, 13, 21 );
  private static Bounds itemBox = new Bounds( 5, 3, 7, 11 );


  /**
   * Loads level levelNum into state and passes on IOException from the stream. If the resource is
   * missing, it returns with tileLayer null and only the reset fields changed.
   */
  public static final void loadLevel( final int levelNum, final GameScreen2 state)
    throws IOException
  {
    state.tileLayer = null;
    MenuScreen.releaseImages();
    // The sound flag and collected count are reset even when the level then fails to open.
    MenuScreen.soundOn = false;
    PlayScene.collected = 0;

    // Images and the old layer are already dropped, so a missing resource leaves tileLayer null.
    // The stream of a load that failed partway is closed first.
    if ( levelStream != null )
      levelStream.close();
    // Level 3, for example, opens "/3.lvl".
    levelStream = MIDletController.getInstance().getResourceStream(
        "/" + levelNum + ".lvl");
    if ( levelStream == null )
    {
      return;
    }

    // The first two bytes are the column and row counts, and tileMap is indexed [x][y]: bytes 40
    // and 15 give 40 columns by 15 rows, or 640 by 240 px.
    state.tileMap = new int[ levelStream.read() ][ levelStream
        .read() ];

    // Two length-prefixed strings follow; they are read only to move past them.
    readString( levelStream );

    readString( levelStream );

    // The layer uses 16 by 16 tiles from image 68, with the same column and row counts as tileMap.
    state.tileLayer = new TiledLayer( state.tileMap.length,
        state.tileMap[ 0 ].length, MenuScreen.loadImage( 68 ), 16, 16 );

    state.spawnPoints = readGrid( levelStream );

    // Clamps each spawn x to at most columns - 11 and y to at most rows - 14. In a 40-column map
    // an x of 35 becomes 29, while 28 is kept.
    for ( int i = 0; i < state.spawnPoints.length; ++i )
    {
      if ( state.spawnPoints[ i ][ 0 ] + 11 >= state.tileMap.length )
        state.spawnPoints[ i ][ 0 ] = state.tileMap.length - 11;

      if ( state.spawnPoints[ i ][ 1 ] + 14 >= state.tileMap[ 0 ].length )
        state.spawnPoints[ i ][ 1 ] = state.tileMap[ 0 ].length - 14;
    }

    readCells( state );

    // These kinds become -1, the unset value from readCells, in tileMap only, so tileLayer still
    // draws the tiles readCells gave them.
    for ( int i = 0; i < state.tileMap.length; ++i )
    {
      for ( int j = 0; j < state.tileMap[ 0 ].length; ++j )
      {
	if ( ( state.tileMap[ i ][ j ] >= 0
	    && state.tileMap[ i ][ j ] < 100 )
	    && ( state.tileMap[ i ][ j ] == 18
		|| state.tileMap[ i ][ j ] == 19
		|| state.tileMap[ i ][ j ] == 20
		|| state.tileMap[ i ][ j ] == 21
		|| state.tileMap[ i ][ j ] == 22
		|| state.tileMap[ i ][ j ] == 23
		|| state.tileMap[ i ][ j ] == 24
		|| state.tileMap[ i ][ j ] == 25
		|| state.tileMap[ i ][ j ] == 26
		|| state.tileMap[ i ][ j ] == 27
		|| state.tileMap[ i ][ j ] == 28
		|| state.tileMap[ i ][ j ] == 29
		|| state.tileMap[ i ][ j ] == 30
		|| state.tileMap[ i ][ j ] == 31
		|| state.tileMap[ i ][ j ] == 50
		|| state.tileMap[ i ][ j ] == 51
		|| state.tileMap[ i ][ j ] == 52
		|| state.tileMap[ i ][ j ] == 53
		|| state.tileMap[ i ][ j ] == 54
		|| state.tileMap[ i ][ j ] == 55
		|| state.tileMap[ i ][ j ] == 59
		|| state.tileMap[ i ][ j ] == 60
		|| state.tileMap[ i ][ j ] == 61
		|| state.tileMap[ i ][ j ] == 48
		|| state.tileMap[ i ][ j ] == 49
		|| state.tileMap[ i ][ j ] == 62
		|| state.tileMap[ i ][ j ] == 63
		|| state.tileMap[ i ][ j ] == 35 || state.tileMap[ i ][ j ] == 36 ) )
	{
	  state.tileMap[ i ][ j ] = -1;
	}
      }
    }

    // These follow the cell section in the stream, in this order.
    readPlayer( state );
    readObjects( state );
    readCoins( state );

    readSettings( state );
    // The settings section, then one unused section, then the windows.
    skipSection();
    readWindows( state );
    levelStream.close();

    // The player gets this load's map and object array as references.
    state.player.grid = state.tileMap;
    state.player.world = state.enemies;
  }

  /**
   * Reads a count of kinds, each a byte followed by a grid of cells of that kind.
   */
  private static void readCells( GameScreen2 state ) throws IOException
  {
    int count = levelStream.read();

    // Every cell starts at -1, so a cell listed in no group reads as unset; a later group
    // overwrites an earlier one on the same cell.
    for ( int i = 0; i < state.tileMap.length; ++i )
    {
      for ( int j = 0; j < state.tileMap[ 0 ].length; ++j )
      {
	state.tileMap[ i ][ j ] = -1;
      }
    }

    // count-- > 0 runs exactly count times, and a count of -1 at end of stream runs none.
    while ( count-- > 0 )
    {
      int type = levelStream.read();

      int[][] grid = readGrid( levelStream );
      for ( int i = 0; i < grid.length; ++i )
      {
	state.tileMap[ grid[ i ][ 0 ] ][ grid[ i ][ 1 ] ] = type;

	// Kinds 100 and up go into tileMap only. Lower kinds are also drawn, at TiledLayer index kind
	// + 1 because index 0 is an empty cell, so kind 0 draws tile 1.
	if ( type < 100 )
	  state.tileLayer.setCell( grid[ i ][ 0 ], grid[ i ][ 1 ],
	      type + 1 );
      }
    }
  }

  /**
   * Builds the player's animations on the first load only and reuses them after. Every load then
   * reads three bytes (tile x, tile y and facing) and resets the player's runtime fields.
   */
  private static void readPlayer( GameScreen2 state ) throws IOException
  {
    if ( state.player == null )
    {
      Animation[] animations = new Animation[ 13 ];

      Animation[] animations2 = new Animation[ 2 ];
      Bounds b2 = new Bounds( 8, 7, 10, 19 );
      Bounds b3 = new Bounds( 6, 7, 16, 25 );

      animations[ 0 ] = new Animation( 53, 5, 26, 12, 0, true, b2 );
      animations[ 0 ].frames = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, -1 };
      animations[ 1 ] = new Animation( 54, 4, 26, 8, 0, false, b2 );
      animations[ 1 ].frames = new int[] { 0, 1, 1, 1, 2, 3, 3, 3, -1 };
      animations[ 2 ] = new Animation( 56, 3, 26, 6, 0, true, b2 );
      animations[ 3 ] = new Animation( 51, 4, 26, 4, 0, true, b2 );
      animations[ 4 ] = new Animation( 52, 10, 26, 1, 0, true, b2 );
      animations[ 5 ] = new Animation( 50, 4, 26, 2, 0, true, b2 );
      animations[ 6 ] = new Animation( 51, 10, 26, 4, 0, true, b2 );
      animations[ 6 ].frames = new int[] { 0, -1 };
      animations[ 7 ] = new Animation( 47, 2, 36, 5, 0, true, b2 );
      animations[ 8 ] = new Animation( 55, 4, 26, 6, 0, true, b2 );
      animations[ 8 ].frames = new int[] { 0, 1, 2, 3, 4, 3, 4, -1 };
      animations[ 12 ] = new Animation( 55, 4, 26, 6, 5, true, b2 );
      animations[ 12 ].frames = new int[] { 5, 5, 5, -1 };
      animations[ 9 ] = new Animation( 48, 3, 28, 3, 0, true, b3 );
      animations[ 9 ].frames = new int[] { 0, 1, 2, 1, -1 };
      animations[ 10 ] = new Animation( 49, 3, 36, 4, 0, true, b3 );
      animations[ 11 ] = new Animation( 28, 3, 34, 8, 0, false, b2 );

      // The second set holds animation 1 itself, so a change to one shows in both.
      animations2[ 0 ] = animations[ 1 ];
      animations2[ 1 ] = new Animation( 57, 4, 26, 8, 0, false, b2 );
      animations2[ 1 ].frames = new int[] { 0, 0, 1, 1, 1, 1, 0, 0, -1 };

      state.player = new PlayerActor( 0, 0, animations, 1, animations2 );
    }

    int tileX = levelStream.read();
    int tileY = levelStream.read();
    int facing = levelStream.read();

    // Lifts the player so its image bottom meets the bottom of row tileY: a 32 px image gives
    // offset 16, so tileY 5 sets posY to 80 - 16 = 64, with the bottom at 96.
    int height = state.player.animations[ 0 ].getHeight2();
    
    // 16 = tile size
    int offset = height - 16;

    state.player.invulnTimer = 0;
    state.player.state = 0;
    state.player.downHeld = false;
    state.player.facing = facing;
    state.player.onGround = false;

    // Every stock slot is zeroed.
    for ( int i = 0; i < state.player.stockCount.length; ++i )
      state.player.stockCount[ i ] = 0;

    state.player.leftHeld = false;
    state.player.lives = 3;
    state.player.lastAction = 0;
    state.player.rightHeld = false;
    state.player.carriedBlock = -1;

    // Every animation starts unflipped on each load.
    for ( int i = 0; i < state.player.animations.length; ++i )
    {
      state.player.animations[ i ].flipped = false;
    }

    state.player.blinkTimer = 0;
    state.player.stunTimer = 0;

    state.player.upHeld = false;
    state.player.active = true;
    state.player.jumping = false;

    state.player.posX = tileX * 16;
    state.player.velX = 0;

    state.player.posY = tileY * 16 - offset;
    state.player.velY = 0;
    // The start position is the one just placed.
    state.player.startX = state.player.posX;
    state.player.startY = state.player.posY;
  }

  /**
   * Reads a count, then count records of type, tile x and tile y. enemies is filled from the last
   * index down, so with count 3 the records go to indices 2, 1 and 0.
   */
  private static void readObjects( GameScreen2 state )
      throws IOException
  {
    int count = levelStream.read();

    state.enemies = new Sprite[ count ];

    // This one instance is slot 3 of every object in the level.
    Animation animation2 = new Animation( 28, 2, 34, 8, 0, false,
        Bounds.EMPTY );

    int index = count - 1;
    while ( index >= 0 )
    {
      Animation[] animations;
      Sprite object;

      int type = levelStream.read();
      int x = levelStream.read();
      int y = levelStream.read();

      x *= 16;
      y *= 16;

      // Only type 3, built as a Gate, gets a sixth slot, which Gate reads as animations[5].
      if ( type == 3 )
        animations = new Animation[ 6 ];
      else
        animations = new Animation[ 5 ];

      // Slots 0 to 3 are laid out the same for every type; slot 4 depends on the type.
      animations[ 1 ] = new Animation( 21, 5, 17, 4, 0, false, bigBox );
      animations[ 0 ] = new Animation( 20, 5, 24, 3, 0, false, bigBox );
      animations[ 0 ].frames = new int[] { 0, 1, 2, 1, -1 };
      animations[ 2 ] = new Animation( 23, 4, 16, 2, 0, false,
          Bounds.EMPTY );
      animations[ 3 ] = animation2;

      switch ( type )
      {
      case 1:
        animations[ 4 ] = new Animation( 22, 5, 16, 4, 0, false,
            Bounds.EMPTY );
        animations[ 4 ].frames = new int[] { 0, 1, 2, 3, 2, 1, 0, -1 };

        object = new Platform( x, y, animations, 22, type );
        break;
      case 2:
        animations[ 4 ] = new Animation( 27, 6, 16, 3, 0, false,
            smallBox );
        animations[ 4 ].frames = new int[] { 0, 1, 2, 1, -1 };

        object = new Crate( x, y, animations, type );
        break;
      case 3:
        animations[ 4 ] = new Animation( 24, 3, 32, 4, 0, true,
            pickupBox );
        animations[ 4 ].frames = new int[] { 2, 1, 0, 1, 2, -1 };
        animations[ 5 ] = new Animation( 25, 2, 32, 3, 0, true,
            Bounds.EMPTY );

        object = new Gate( x, y, animations, type );
        // The gate's trigger runs at the end of animation 5's run.
        animations[ 5 ].owner = object;
        break;
      case 4:
        animations[ 4 ] = new Animation( 29, 4, 24, 8, 0, false,
            Bounds.EMPTY );
        animations[ 4 ].frames = new int[] { 0, 0, 1, 2, 3, 4, 4, 3, 2, 1,
            -1 };

        object = new SpawnerSprite( x, y, animations, type );
        break;
      case 5:
        animations[ 4 ] = new Animation( 26, 2, 21, 10, 0, false,
            Bounds.EMPTY );
        animations[ 4 ].frames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 4, -1 };

        object = new Sprite( x, y, animations, type );
        // Built as type 5, then its state is set to 1.
        object.state = 1;
        break;
      default:
        // Other types reuse slot 2 as slot 4, so both slots hold one instance.
        animations[ 4 ] = animations[ 2 ];

        object = new Sprite( x, y, animations, type );
        break;
      }

      // Slot 2 reports the end of its run to its own object.
      animations[ 2 ].owner = object;

      state.enemies[ index-- ] = object;
    }
  }

  /**
   * Reads item records the same way as readObjects, filling items from the end. Type 50 becomes a
   * Walker with three animations, and any other type a one-animation Sprite. kind is then set to
   * 50 or 51.
   */
  private static void readCoins( GameScreen2 state ) throws IOException
  {
    int count = levelStream.read();
    int index = count - 1;

    state.items = new Sprite[ count ];
    while ( index >= 0 )
    {
      Animation[] animations;

      int type = levelStream.read();
      int x = levelStream.read();
      int y = levelStream.read();

      x *= 16;

      if ( type == 50 )
      {
        animations = new Animation[ 3 ];

        animations[ 0 ] = new Animation( 9, 6, 24, 4, 0, false,
            coinBox );
	animations[ 0 ].frames = new int[] { 0, 1, 0, 1, -1 };
        animations[ 1 ] = new Animation( 10, 4, 24, 4, 0, true,
            coinBox );
        animations[ 2 ] = new Animation( 8, 4, 24, 8, 0, false,
            Bounds.EMPTY );

        // Both branches lift y by the image height minus 16, so the image bottom meets the bottom
        // of its row: a 24 px image on row 3 gets 48 - 8 = 40.
        int h = animations[ 0 ].getHeight2();
        
        h -= 16;
        y *= 16;

        y -= h;

        state.items[ index-- ] = new Walker( x, y, animations );
        // index was already decremented, so index + 1 is the slot just filled.
        state.items[ index + 1 ].kind = 50;
      } else {
      	animations = new Animation[ 1 ];
      	// A delay of 0 means advance never moves this animation.
      	animations[ 0 ] = new Animation( 69, 0, 16, 1, 0, false, itemBox );
      	
      	y *= 16;
        int h = animations[ 0 ].getHeight2();
        h -= 16;
        y -= h;
        
      	state.items[ index-- ] = new Sprite( x, y, animations );
      	state.items[ index + 1 ].kind = 51;
      }
    }
  }

  /**
   * Creates the three shared animations on the first load only, then reads count records of type,
   * x and y.
   */
  private static void readSettings( GameScreen2 state )
      throws IOException
  {
    int count = levelStream.read();

    if ( state.bgScroller == null )
    {
      state.bgScroller = new Animation( 33, 4, 32, 4, 0, false,
	  Bounds.EMPTY );
      state.bgScroller.frames = new int[] { 0, 1, 2, 1, -1 };
    }

    if ( state.progressBar == null )
    {
      state.progressBar = new Animation( 35, 2, 32, 4, 0, false,
	  Bounds.EMPTY );
    }

    if ( state.spriteScroller == null )
    {
      state.spriteScroller = new Animation( 34, 3, 15, 3, 0, false,
	  Bounds.EMPTY );
      state.spriteScroller.frames = new int[] { 0, 1, 0, 2, -1 };
    }

    while ( count-- > 0 )
    {
      int type = levelStream.read();
      int x = levelStream.read();
      int y = levelStream.read();

      // Only type 0 is used, and a later type-0 record overwrites an earlier one; other records
      // are read and dropped.
      switch ( type )
      {
      case 0:
	state.doorCol = x;
	state.doorRow = y;
	break;
      }
    }
  }

  /**
   * Takes a count byte and that many two-byte records without using them, so readWindows starts at
   * its own section.
   */
  private static void skipSection() throws IOException
  {
    int count = levelStream.read();

    while ( count-- > 0 )
    {
      levelStream.read();
      levelStream.read();
    }

    return;
  }

  /**
   * Skips one byte, then replaces any previous actors with ten Coin actors, all at the start cell
   * read next.
   */
  private static void readWindows( GameScreen2 state ) throws IOException
  {
    levelStream.read();

    Bounds b = new Bounds( 2, 1, 10, 15 );
    // Old actors are disposed of and their slots nulled before the array is replaced.
    if ( state.actors != null )
    {
      for ( int i = 0; i < state.actors.length; ++i )
      {
	if ( state.actors[ i ] != null )
	{
	  state.actors[ i ].dispose();
	  state.actors[ i ] = null;
	}
      }

      state.actors = null;
    }

    // There are always ten, whatever the stream holds, and Coin.coinCount restarts at 0.
    state.actors = new Coin[ 10 ];
    Coin.coinCount = 0;

    int startX = levelStream.read() * 16;
    int startY = levelStream.read() * 16;

    Animation[] animations = null;

    for ( int j = 0; j < state.actors.length; ++j )
    {
      // Each actor gets fresh animations, so each animation 2 can name its own owner.
      animations = new Animation[ 3 ];

      animations[ 0 ] = new Animation( 12, 2, 16, 4, 0, true, b );
      animations[ 1 ] = new Animation( 14, 2, 16, 3, 0, false, b );
      animations[ 1 ].frames = new int[] { 0, 1, 2, 1, -1 };
      animations[ 2 ] = new Animation( 28, 5, 16, 2, 0, false,
	  Bounds.EMPTY );

      state.actors[ j ] = new Coin( startX, startY, animations );
      animations[ 2 ].owner = state.actors[ j ];
    }

    // Set from the start cell in pixels: cell (4, 6) gives 64 - 5 = 59, and 96 minus image 11's
    // height.
    state.sceneTick = startX - 5;
    state.comboCount = startY - MenuScreen.loadImage( 11 ).getHeight();
  }

  /**
   * Reads a one-byte length and that many bytes, each taken as one char, so lengths past 255 and
   * multibyte characters do not fit. Throws IOException when in is null. At end of stream the size
   * is -1 and an empty string results.
   */
  private static String readString( InputStream in ) throws IOException
  {
    if ( in == null )
    {
      throw new IOException( "IOFunctions: readString: in == null" );
    }
    
    int size = in.read();
    StringBuffer sb = new StringBuffer();
    
    while( size-- > 0)
      sb.append( ( char ) in.read() );

    return sb.toString();
  }

  /**
   * Reads a one-byte count and that many (x, y) byte pairs, returning null at end of stream: bytes
   * 2, 3, 4, 5, 6 give {{3, 4}, {5, 6}}.
   */
  private static int[][] readGrid( InputStream stream )
      throws IOException
  {
    int[][] grid = null;

    int count;
    if ( ( count = stream.read() ) != -1 )
    {
      grid = new int[ count ][];

      for ( int i = 0; i < grid.length; ++i )
      {
        grid[ i ] = new int[2];
	grid[ i ][ 0 ] = stream.read();
	grid[ i ][ 1 ] = stream.read();
      }
    }

    return grid;
  }

  /**
   * Draws one of three backdrops shifted by half of startx. bgType 3 or less tiles image 2 over
   * the map. 4 to 6 fills two colored bands with image 1 along the top of the lower band. Higher
   * values fill one color with images 3 and 4 along the bottom. Anchor 20 is TOP|LEFT and 36 is
   * BOTTOM|LEFT.
   */
  public static final void drawBackground(final int bgType, final int startx,
      final int starty, final Graphics g) {
      final GameScreen2 gameState = MIDletController.getInstance().gameState;
      final int mapHeight = gameState.tileMap[0].length * 16;
      final int mapWidth = gameState.tileMap.length * 16;
      final int offsetX = startx / 2;
      int offsetY;
      // For maps 440 px or taller, offsetY is (starty - mapHeight / 2) / 2; otherwise it is (220 +
      // starty - mapHeight) / 2. With mapHeight 320 and starty 0, that gives -50.
      if (mapHeight / 2 >= 220) {
          offsetY = (starty - mapHeight / 2) / 2;
      }
      else {
          offsetY = (220 + starty - mapHeight) / 2;
      }
      if (bgType <= 3) {
          for (int i = 0; i < mapWidth; i += MenuScreen.loadImage(2).getWidth()) {
              g.drawImage(MenuScreen.loadImage(2), offsetX + i, offsetY + mapHeight - MenuScreen.loadImage(2).getHeight(), 20);
          }
          // Rows above the bottom row are filled upward in steps of the image height. With
          // mapHeight 240 and height 64, the bottom row is at 176, then 112, 48 and -16; -80 fails
          // row > -64.
          for (int row = mapHeight - MenuScreen.loadImage(2).getHeight() - MenuScreen.loadImage(2).getHeight(); row > 0 - MenuScreen.loadImage(2).getHeight(); row -= MenuScreen.loadImage(2).getHeight()) {
              for (int j = 0; j < mapWidth; j += MenuScreen.loadImage(2).getWidth()) {
                  g.drawImage(MenuScreen.loadImage(2), offsetX + j, offsetY + row, 20);
              }
          }
      }
      else if (bgType <= 6) {
          int start = 0;
          g.setColor(4650494);
          g.fillRect(offsetX, offsetY, mapWidth, mapHeight);
          g.setColor(1289713);
          // The lower band starts 66 px above the map bottom and covers the first fill there.
          g.fillRect(offsetX, offsetY + mapHeight - 66, mapWidth, mapHeight);
          for (int k = 0; k < mapWidth; k += MenuScreen.loadImage(1).getWidth()) {
              g.drawImage(MenuScreen.loadImage(1), offsetX + k, offsetY + mapHeight - 66, 36);
          }
      }
      else {
          g.setColor(620922);
          g.fillRect(offsetX, offsetY, mapWidth, mapHeight);
          for (int l = 0; l < mapWidth; l += MenuScreen.loadImage(3).getWidth()) {
              g.drawImage(MenuScreen.loadImage(3), offsetX + l, offsetY + mapHeight, 36);
          }
          for (int i = 0; i < mapWidth; i += MenuScreen.loadImage(4).getWidth()) {
              // Image 4 sits directly on top of image 3.
              g.drawImage(MenuScreen.loadImage(4), offsetX + i, offsetY + mapHeight - MenuScreen.loadImage(3).getHeight(), 36);
          }
      }
  }

  /**
   * Replaces the clip of g with the given rectangle.
   */
  public final static void setClipRect(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
  }
}
