/*
 * Runs one level of a tile-based platform game on a MIDP phone. loadLevel builds the level through
 * LevelLoader and resets the shared gameState. update advances coins, the player, enemies and
 * items once per frame and detects the end of the level. endLevel turns the results into four
 * percentages, stores a better score and frees the sprites. Key presses either drive the player
 * or, while gameState.state is 5, scroll the camera four pixels at a time; updateCamera otherwise
 * keeps the view on the player. Popup panels report choices through onAction, which resumes play,
 * reloads a level or returns a menu screen.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The key codes, the door, retry and next-level panels, endForm, the vibration flag and shopOpen
 * are static, so they outlive a level reload and are shared by every instance.
 */
public final class GameScreen2 implements ActionListener {
    
    
    public static final Random random = new Random();
    
    
    // Key codes, assigned in the constructor
    public static int keyUp;
    public static int keyRight;
    public static int keyDown;
    public static int keyLeft;
    public static int keyFire;
    public static int keyBack;
    public static int keySoftRight;
    public static int key1;
    public static int key2;
    public static int key3;
    public static int key4;
    public static int keyFireAlt;
    public static int key6;
    public static int key7;
    public static int key8;
    public static int key9;
    /**
     * Built once by initForms and bound to the gameState of that call. loadLevel keeps reusing the
     * same gameState object, so these panels stay usable from level to level. pauseForm is the
     * door prompt that checkDoor opens.
     */
    private static PopupPanel pauseForm;
    private static PopupPanel retryForm;
    private static PopupPanel nextLevelForm;
    /**
     * Set to null by loadLevel and created on demand in endLevel. onAction recognises the results
     * panel by comparing its source with this field.
     */
    public static PopupPanel endForm;
    
    
    /**
     * Indexed [column][row] in 16-pixel tiles. collideTiles skips negative ids and treats the
     * listed ids as solid from particular sides.
     */
    public int[][] tileMap;
    public TiledLayer tileLayer;
    /**
     * Its state field steers the screen. 3 is normal play and the only state that counts
     * elapsedFrames, 4 is set when play is paused and 5 is look-around. 6 marks the results, and 7
     * is the fast-forward after leaving through the door.
     */
    public PlayScene gameState;
    /**
     * In update, any enemy still in mode 0 is a collectable. Once collected (mode 1), a kind 3
     * enemy acts as a gate, and inactive kinds 6 to 8 serve as touch triggers for hints and the
     * shop.
     */
    public Sprite[] enemies;
    /**
     * Kind 50 entries are targets the player can defeat; every other item hurts on contact.
     */
    public Sprite[] items;
    
    /**
     * Coin actors. A slot becomes null once its coin is counted as arrived, and endLevel divides
     * the arrivals by this array's length.
     */
    public Coin[] actors;
    public PlayerActor player;
    /**
     * Tile coordinates of the door. checkDoor accepts the player in column doorCol or doorCol + 1,
     * on row doorRow.
     */
    public int doorCol;
    public int doorRow;
    public int sceneTick;
    public int comboCount;
    
    /**
     * update advances progressBar while gameState.alternate is set and bgScroller otherwise.
     * progressBar.currentOffset must equal 64 before a finished coin is counted.
     */
    public Animation bgScroller;
    public Animation progressBar;
    public Animation spriteScroller;
    
    /**
     * loadLevel starts the camera at column spawnPoints[0][0], row spawnPoints[0][1].
     */
    public int[][] spawnPoints;
    
    /**
     * cameraCol and cameraRow are the tile at the view's top-left corner, and cameraOffX and
     * cameraOffY are the pixel offset inside it, 0 to 15. The clamps in updateCamera and the move
     * methods keep 11 columns and 14 rows on screen.
     */
    public int cameraCol;
    public int cameraRow;
    public int cameraOffX;
    public int cameraOffY;
    
    /**
     * Only level 1 has the door and the stage timer. Levels 1 and 2 show the first-time dialogs.
     */
    public int levelNumber;
    /**
     * Mode 0 saves best scores and moves on to the next level after the results; any other mode
     * returns to the menu.
     */
    public int gameMode;
    /**
     * Set by onAction only when all nine stored scores equal 100.
     */
    public boolean levelWon;
    
    /**
     * While true, update runs no game logic and only repeats look-around scrolling. loadLevel and
     * endLevel both set it.
     */
    public boolean paused = true;
    /**
     * Remembers a second pause request, so the next setPaused(false) still leaves the game paused.
     */
    public boolean resumePending;
    /**
     * Lets the first touch of a kind 6 marker open the shop. loadLevel resets it.
     */
    public boolean hintShown;
    
    /**
     * Key held during look-around, which update repeats on every paused frame; 0 means none.
     */
    public int pendingKey;
    
    /**
     * Sum of the four percentages from endLevel, so it ranges from 0 to 400.
     */
    public int totalScore = 0;
    public int scoreBonus = 0;
    public int killPercent = 0;
    public int itemPercent = 0;
    public int coinPercent = 0;
    public int timePercent = 0;
    
    /**
     * Counts only frames spent in state 3; endLevel maps it to timePercent.
     */
    public int elapsedFrames = 0;
    
    /**
     * Frames left before the retry or next-level panel appears after the door exit. onAction sets
     * it and update counts it down.
     */
    private int countdownFrames;
    
    public SoundPlayer sound;
    
    public static boolean musicEnabled = true;
    
    /**
     * Both start from musicEnabled, then the constructor replaces them with the settings kept in
     * ScoreStore.
     */
    public boolean soundEnabled = musicEnabled;
    public static boolean vibrationEnabled = musicEnabled;
    
    /**
     * One flag per sprite kind 0 to 8, true while that kind's first-time dialog can still appear.
     * Showing the dialog clears it, and loadLevel sets the flags again.
     */
    private boolean[] keyEnabled = new boolean[9];
    
    /**
     * Dialog texts by sprite kind, Strings.strings 91 to 99.
     */
    private String[] effectNames = new String[9];
    
    /**
     * update calls checkDoor only while this is true, and the door prompt sets it to false so the
     * prompt opens once.
     */
    private boolean doorOpen = true;
    
    /**
     * Created by loadLevel for levels 1 and 2, and null on later levels.
     */
    private PopupPanel dialogForm;
    public PopupPanel shopForm;
    /**
     * -1 means not running. Level 1 starts at 45 frames and later restarts use 1500; see the stage
     * check in update.
     */
    private int stageTimer = -1;
    /**
     * Frames the hint label stays up after resetScroll. While it runs, each frame calls
     * gameState.addTime(1).
     */
    public int scrollTimer;
    
    /**
     * Set by showShop. While true, touching a hint marker opens nothing.
     */
    public static boolean shopOpen = false;
    
    /**
     * Reads the sound and vibration settings, fills the dialog texts and enables the dialogs, then
     * sets the key codes shared by all instances.
     */
    public GameScreen2() {
        ScoreStore store = ScoreStore.getInstance();
        
        this.sound = new SoundPlayer();
        
        this.soundEnabled = store.isSoundOn();
        vibrationEnabled = store.isVibrationOn();
        
        
        // Kind 0 never gets a dialog; kinds 1 to 8 can each show theirs once per level.
        keyEnabled[0] = false;
        keyEnabled[1] = true;
        keyEnabled[2] = true;
        keyEnabled[3] = true;
        keyEnabled[4] = true;
        keyEnabled[5] = true;
        keyEnabled[6] = true;
        keyEnabled[7] = true;
        keyEnabled[8] = true;
        
        effectNames[0] = Strings.strings[91];
        effectNames[1] = Strings.strings[92];
        effectNames[2] = Strings.strings[93];
        effectNames[3] = Strings.strings[94];
        effectNames[4] = Strings.strings[95];
        effectNames[5] = Strings.strings[96];
        effectNames[6] = Strings.strings[97];
        effectNames[7] = Strings.strings[98];
        effectNames[8] = Strings.strings[99];
        
        // game actions and soft keys
        keyUp          = 1;
        // These values are the MIDP Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
        keyDown        = 6;
        keyLeft        = 2;
        keyRight       = 5;
        keyFire        = 8;
        // Negative codes are device soft keys. In handleKeyPressed, keyBack enters look-around and
        // keySoftRight pauses.
        keyBack        = -6;
        keySoftRight   = -7;

        // numeric keypad '1' to '9'
        key1           = 49;
        // In play, keys 2, 8, 4 and 6 act like keyUp, keyDown, keyLeft and keyRight. Keys 1, 3, 7
        // and 9 are the diagonals when scrolling the camera. In play, keys 7 and 9 cycle the
        // carried block.
        key2           = 50;
        key3           = 51;
        key4           = 52;
        // 49 to 57 are the character codes of '1' to '9', so the '5' key fires just like keyFire.
        keyFireAlt     = 53;
        key6           = 54;
        key7           = 55;
        key8           = 56;
        key9           = 57;
    }
    
    /**
     * Takes the count of filled score entries from ScoreStore as GameScreen's selected slot.
     */
    public final void refreshScore() {
        GameScreen.selectedSlot = ScoreStore.getInstance().getFilledCount();
    }

    /**
     * Only duration, in milliseconds, reaches Display.vibrate; size is not used. Any exception is
     * swallowed, so play goes on on a device that cannot vibrate.
     */
    public static final void vibrate(int size, int duration) {
        try {
            if (vibrationEnabled) {
                Display.getDisplay(MIDletController.getInstance()).vibrate(duration);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * The null check on pauseForm means the three panels are built once. Later calls return at
     * once, even with another gameState.
     */
    public final void initForms() {
        if (pauseForm != null) return;
        pauseForm = new PopupPanel(this, this.gameState, new String[] { Strings.strings[25], Strings.strings[26], }, 0, 0, 1, 140, 100);
        retryForm = new PopupPanel(this, this.gameState, new String[] { Strings.strings[27], Strings.strings[28], }, 0, 0, 1, 140, 100);
        nextLevelForm = new PopupPanel(this, this.gameState, new String[] { Strings.strings[29], Strings.strings[30], }, 0, 0, 1, 140, 100);
    }
    
    /**
     * Kind 50 items count as targets, and state 2 means defeated. With no kind 50 items, this
     * returns true.
     */
    private boolean allTargetsDone() {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].kind == 50 && this.items[i].state != 2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True once at least one coin has arrived in this level.
     */
    private boolean hasCoins() {
        if (gameState.coins > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Shows the hint label 40 pixels above the target point for 240 frames and restarts the
     * scene's frame counter. update counts scrollTimer down and hides the label at zero.
     */
    private void resetScroll(int targetX, int targetY) {
        scrollTimer = 240;
        gameState.frameCounter = 0;
        gameState.showHint = true;
        gameState.setLabelPosition(targetX, targetY - 40);
    }
    
    /**
     * Builds a new shop list each time, with one of two sets of four rows depending on whether
     * every target is defeated, then puts it on screen. shopOpen stays set afterwards, which stops
     * further marker triggers in update.
     */
    public final void showShop() {
        shopOpen = true;
        if (allTargetsDone()) {
            shopForm = PopupPanel.createLabeledList(this, this.gameState, 4, new int[] { 0, 20, 12, 36 }, new int[] { 0, 24, 16, 24 }, new String[] { Strings.strings[108], Strings.strings[109], Strings.strings[111], Strings.strings[113] }, new String[] { " ", Strings.strings[110], Strings.strings[112], Strings.strings[114] });
            shopForm.layoutLabeledList(new int[] { 0, 1, 1, 0 });
        } else {
            shopForm = PopupPanel.createLabeledList(this, this.gameState, 4, new int[] { 20, 12, 36, 10 }, new int[] { 24, 16, 24, 24 }, new String[] {  Strings.strings[100], Strings.strings[102], Strings.strings[104], Strings.strings[106], }, new String[] { Strings.strings[101], Strings.strings[103], Strings.strings[105], Strings.strings[107] });
            shopForm.layoutLabeledList(new int[] { 1, 1, 0, 0 });
        }
        player.resetInputs();
        MIDletController.getInstance().screenManager.setScene(shopForm);
    }
    
    /**
     * Finds the tile the player stands in, using the vertical middle of the hitbox and an edge
     * chosen by direction. It opens the door prompt when that tile matches the door.
     */
    private void checkDoor() {
        Bounds bounds = this.player.animations[this.player.state].bounds;
        int row = (this.player.posY + bounds.top + bounds.height / 2) / 16;
        // Moving right uses the left edge, otherwise the mirrored edge. Example: posX 100,
        // bounds.left 4 and frameWidth 24 give column 104 / 16 = 6 when velX > 0, and (100 + 24 -
        // 4) / 16 = 7 otherwise.
        int col = (this.player.velX > 0) ? ((this.player.posX + bounds.left) / 16) : ((this.player.posX + this.player.animations[this.player.state].frameWidth - bounds.left) / 16);
        // Row 0 never matches. doorOpen is cleared before the prompt shows, so update will not
        // raise the prompt again.
        if (row > 0 && col < this.tileMap.length && (col == this.doorCol || col == this.doorCol + 1) && row == this.doorRow) {
            initForms();
            this.doorOpen = false;
            MIDletController.getInstance().screenManager.setScene(pauseForm);
        }
    }
    
    
    /**
     * Per-frame step in a fixed order: door countdown, paused early return, background animations,
     * coins, level-clear test, player, door, hint timer, enemies, items, stage timer and finally
     * the death check. Each actor's own update runs before its collisions are tested.
     */
    public final void update() {
        // When the door-exit countdown runs out it picks what follows. No coins opens the retry
        // panel, some but not all opens the next-level panel, and with every coin in the
        // level-clear test ends the level. Example: with delay 50, onAction sets 10 * (1000 / 50)
        // = 200 frames.
        if (countdownFrames > 0) {
            countdownFrames--;
            if (countdownFrames == 0) {
                if (gameState.coins == 0) {
                    retryForm.selectedIndex2 = 0;
                    MIDletController.getInstance().screenManager.setScene(retryForm);
                } else if (gameState.coins < actors.length) {
                    MIDletController.getInstance().screenManager.setScene(nextLevelForm);
                }
            }
        }
        
        if (paused) {
            // while looking around, keep scrolling with the held key
            if (gameState.state == 5) {
                handleKeyAction(pendingKey);
            }
            return;
        }
        
        if (gameState.state == 3) {
            elapsedFrames++;
        }
        
        // The level counts as clear only if no coin is in mode 0, none has hitTimer set, and none
        // is still active short of state 2. Null slots (coins already counted) never block it.
        boolean levelClear = true;
        
        // Update background animations
        if (gameState.alternate) {
            // The progress animation plays once to its last frame, where the offset equals the
            // image width minus one frame, then hands back to bgScroller. The level cannot end
            // while it runs.
            progressBar.advance();
            if (progressBar.currentOffset == MenuScreen.loadImage(progressBar.tileId).getWidth() - progressBar.frameWidth) {
                gameState.alternate = false;
                progressBar.currentOffset = 0;
            }
        } else {
            bgScroller.advance();
        }
        if (spriteScroller != null) {
            spriteScroller.advance();
        }
        
        // Update all coin actors and their collisions
        for (int i = actors.length - 1; i >= 0; i--) {
            if (actors[i] != null) {
                actors[i].update();
                if (actors[i] != null) {
                    
                    if (actors[i].mode == 0) {
                        levelClear = false;
                    }
                    if (actors[i].hitTimer > 0) {
                        levelClear = false;
                    }
                    // A coin still in play and short of state 2 blocks the level end and is tested
                    // against items and gates.
                    if (actors[i].active && actors[i].state != 2) {
                        levelClear = false;
                        
                        // coin vs item
                        for (int j = items.length - 1; j >= 0; j--) {
                            if (actors[i].active) {
                                if (items[j] != null && items[j].active && collides(items[j], actors[i])) {
                                    actors[i].setState(2);
                                    actors[i].velX = 0;
                                    actors[i].velY = 0;
                                    addCombo();
                                }
                            }
                        }
                        
                        // coin vs gate in mode 2: the gate throws the coin away
                        for (int k = enemies.length - 1; k >= 0; k--) {
                            // A gate in mode 2 throws the coin out of its side with velX ±2 and velY
                            // -16, and takes it out of play for 3 ticks.
                            if (enemies[k].kind == 3 && enemies[k].mode == 2 && collides(enemies[k], actors[i])) {
                                enemies[k].setState(5);
                                actors[i].posX = enemies[k].posX + enemies[k].animations[enemies[k].state].bounds.left;
                                if (((Gate)enemies[k]).direction == 0) {
                                    actors[i].velX = -2;
                                    actors[i].facing = 0;
                                } else {
                                    actors[i].velX = 2;
                                    actors[i].facing = 1;
                                }
                                actors[i].velY = -16;
                                actors[i].mode = 1;
                                actors[i].state = 0;
                                actors[i].active = false;
                                actors[i].hitTimer = 3;
                            }
                        }
                        
                        // release the remaining coins and run them faster
                        if (gameState.state == 7) {
                            if (Coin.coinCount < 10) {
                                actors[Coin.coinCount].active = true;
                                actors[Coin.coinCount].velX = 1;
                                actors[Coin.coinCount].mode = 1;
                                Coin.coinCount++;
                            }
                            for (int overTime = 0; overTime < 8; overTime++) {
                                actors[i].update();
                            }
                        }
                        
                        // coin has reached its target
                        if (actors[i].done && progressBar.currentOffset == 64) {
                            gameState.coins++;
                            if (gameState.state != 7) {
                                sound.playCoin();
                            }
                            actors[i] = null;
                        }
                    }
                    
                }
            } 
        }
        
        // level clear
        if (levelClear && !gameState.alternate) {
            endLevel();
            return;
        }
        
        // Update player action
        player.update();
        
        // Check door
        if (levelNumber == 1) {
            if (doorOpen) {
                checkDoor();
            }
        }
        
        // Update message timer
        if (scrollTimer > 0) {
            scrollTimer--;
            gameState.addTime(1);
        } else {
            gameState.showHint = false;
        }
        
        // Check player vs enemies
        if (this.enemies != null) {
            // Only active enemies are updated and can be touched by the player; inactive ones fall
            // through to the marker check below.
            for (int i = enemies.length - 1; i >= 0; i--) {
                if (enemies[i].active) {
                    enemies[i].update();
                    
                    if (collides(enemies[i], player)) {
                        
                        // Not yet collected
                        if (enemies[i].mode == 0) {
                            
                            // Extra life
                            if (enemies[i].kind == 5) {
                                enemies[i].setState(4);
                                enemies[i].animations[4].owner = enemies[i];
                                enemies[i].mode = 1;
                                enemies[i].posX += 8;
                                enemies[i].posY += 8;
                                if (player.lives < 3) {
                                    player.lives++;
                                    sound.playExtraLife();
                                }
                                if (keyEnabled[5]) {
                                    if (levelNumber == 1) {
                                        dialogForm.setMessage(effectNames[enemies[i].kind], 4);
                                        keyEnabled[enemies[i].kind] = false;
                                        MIDletController.getInstance().screenManager.setScene(dialogForm);
                                    }
                                }
                                
                            // Pick up into the stock
                            } else {
                                enemies[i].setState(2);
                                enemies[i].mode = 1;
                                player.stockCount[enemies[i].kind]++;

                                showHint(enemies[i].kind);
                                sound.playPickup();

                                // On levels 1 and 2, the first pickup of a kind shows its dialog
                                // and points the hint label at the pickup, or for kind 2 at a spot
                                // found on the map. Dialog index: kind 1 gives 1, 2 gives 2, 3
                                // gives 0, 4 gives 3, and any other kind gives 0.
                                if (levelNumber <= 2) {
                                    if (keyEnabled[enemies[i].kind]) {
                                        if (enemies[i].kind != 0) {

                                            int effectIndex = 0;
                                            switch (enemies[i].kind) {
                                                case 1: effectIndex = 1; break;
                                                case 2: effectIndex = 2; break;
                                                case 3: effectIndex = 0; break;
                                                case 4: effectIndex = 3; break;
                                            }
                                            dialogForm.setMessage(effectNames[enemies[i].kind], effectIndex);

                                            MIDletController.getInstance().screenManager.setScene(dialogForm);

                                            // Pixel position to tile: posX 70 and posY 130 give
                                            // column 4, row 8.
                                            int col = enemies[i].posX / 16;
                                            int row = enemies[i].posY / 16;
                                            if (enemies[i].kind == 2) {
                                                // For a kind 2 pickup, the hint target is found by
                                                // walking down from the pickup tile to the first
                                                // tile with id 0, 5, 6, 8, 9 or 10. It then steps
                                                // left while a column fits on the tile above, to
                                                // the wall or the map edge. The first loop has no
                                                // bound, so the map must hold such tiles.
                                                while (tileMap[col][row] != 0
                                                        && tileMap[col][row] != 5
                                                        && tileMap[col][row] != 6
                                                        && tileMap[col][row] != 9
                                                        && tileMap[col][row] != 8
                                                        && tileMap[col][row] != 10) {
                                                    row++;
                                                }
                                                while (Sprite.canPlaceBlock(2, col, row - 1, 0)) {
                                                    col--;
                                                }
                                                // The label's x is the found column's left pixel,
                                                // col * 16.
                                                resetScroll(col * 16, enemies[i].posY);
                                            } else {
                                                resetScroll(enemies[i].posX, enemies[i].posY);
                                            }
                                        }
                                        // The flag is cleared even when no dialog was shown, so on
                                        // levels 1 and 2 each kind triggers once per level.
                                        keyEnabled[enemies[i].kind] = false;
                                    }
                                }
                            }
                        
                        // Gate throws the player
                        } else if (enemies[i].kind == 3) {
                            // The gate throws the player only from states 0–2. The player is
                            // placed at the gate's left edge, or flush with its right edge, and
                            // sent off at velX ±3.
                            if (player.state == 0 || player.state == 1 || player.state == 2) {
                                enemies[i].setState(5);
                                player.jumping = true;
                                player.active = false;
                                player.hitTimer = 3;
                                if (((Gate)enemies[i]).direction == 0) {
                                    player.velX = -3;
                                    player.posX = enemies[i].posX;
                                } else {
                                    player.velX = 3;
                                    player.posX = enemies[i].posX + enemies[i].animations[enemies[i].state].frameWidth - player.animations[player.state].frameWidth;
                                }
                                player.pressUp();
                            }
                        }
                    }
                } else {
                    // inactive hint markers
                    if (enemies[i].kind == 6 || enemies[i].kind == 7 || enemies[i].kind == 8) {
                        if (keyEnabled[enemies[i].kind] && collides(enemies[i], player) && !shopOpen) {
                            int effectIndex = 0;
                            switch (enemies[i].kind) {
                                case 6: effectIndex = 5; break;
                                case 7: effectIndex = 6; break;
                                case 8: effectIndex = 7; break;
                            }
                            // The first touch of a kind 6 marker opens the shop instead and leaves
                            // its flag set. showShop then sets shopOpen, which blocks the markers
                            // afterwards.
                            if (enemies[i].kind == 6 && hintShown == false) {
                                showShop();
                                hintShown = true;
                            } else {
                                dialogForm.setMessage(effectNames[enemies[i].kind], effectIndex);
                                MIDletController.getInstance().screenManager.setScene(dialogForm);
                                keyEnabled[enemies[i].kind] = false;
                            }
                        }
                    }
                }
            }
            
        }
		
	// Check player vs items
        if (this.items != null) {
            // Kind 50 items are targets: a player in attack state 7 or 10 defeats one (state 2),
            // any other frame takes damage. Defeated targets are harmless. Every other item always
            // damages.
            for (int i = items.length - 1; i >= 0; i--) {
                if (items[i] != null && items[i].active) {
                    items[i].update();
                    if (items[i] != null && player.collidesWith(items[i])) {
                        if (items[i].kind == 50) {
                            // already defeated, ignore
                            if (items[i].state != 2) {
                                // Player in attack state defeats it
                                if (player.state == 7 || player.state == 10) {
                                    items[i].setState(2);
                                // otherwise the player gets hurt
                                } else{
                                    player.applyDamage();
                                }
                            } 
                        } else {
                            player.applyDamage();
                        }
                    }
                }
            }
        }
        
        // Check stage timer
        if (levelNumber == 1) {
            if (allTargetsDone()) {
                if (stageTimer == -1) {
                    stageTimer = 1500;
                } else if (stageTimer > 0) {
                    stageTimer--;
                } else if (!hasCoins()) {
                    stageTimer = -1;
                    showShop();
                }
            }
        }

        // The state 11 guard makes the death state start only once.
        if (player.lives <= 0 && player.state != 11) {
            player.setState(11);
            player.active = true;
        }
        
    }
    
    
    
    /**
     * Places the player 88 pixels from the left and 110 from the top of the view, splits the pixel
     * position into tile and offset, and clamps to the map. Example: posX 205 gives 117, column 7,
     * offset 5. posX 60 gives a negative value, so both become 0.
     */
    public final void updateCamera() {
        cameraCol = player.posX - 88;
        // During attack states 7 and 10 with facing 0, the view shifts a further 10 or 8 pixels.
        if (player.state == 7 && player.facing == 0) {
            cameraCol += 10;
        } else if (player.state == 10 && player.facing == 0) {
            cameraCol += 8;
        }
        // The remainder is taken before the sign check, and Java's % keeps the sign, so negative
        // positions are reset to 0 below.
        cameraOffX = cameraCol % 16;
        if (cameraCol < 0) {
            cameraCol = 0;
            cameraOffX = 0;
        } else {
            cameraCol /= 16;
        }
        // Stops the view before it runs past the last 11 columns.
        if (cameraCol >= tileMap.length - 11) {
            cameraCol = tileMap.length - 11;
            cameraOffX = 0;
        }
        cameraRow = player.posY - 110;
        cameraOffY = (player.posY - 110) % 16;
        if (cameraRow < 0) {
            cameraRow = 0;
            cameraOffY = 0;
        } else {
            cameraRow /= 16;
        }
        if (cameraRow >= tileMap[0].length - 14) {
            cameraRow = tileMap[0].length - 14;
            cameraOffY = 0;
        }
    }
    
    
    /**
     * Always returns null; the return type would let it hand back a screen.
     */
    public final MenuScreen handleKeyPressed(int keyCode) {
        if (!paused) {
            // Pause and look-around set paused here. The movement block below still runs in this
            // call, but neither soft key matches a move.
            if (keyCode == keySoftRight) {
                paused = true;
                gameState.state = 4;
            } else if (keyCode == keyBack) {
                paused = true;
                gameState.state = 5;
            }
            // Movement and actions are ignored while jumping, during the state 7 fast-forward, and
            // in the death state 11.
            if (!player.jumping && gameState.state != 7 && player.state != 11) {
                
                if (keyCode == key2 || keyCode == keyUp) {
                    player.upHeld = true;
                    player.pressUp();
                    
                } else if (keyCode == key8 || keyCode == keyDown) {
                    // Down tests the door on any level and whatever doorOpen holds, unlike update,
                    // which checks the door only on level 1.
                    checkDoor();
                    player.pressDown();
                    
                } else if (keyCode == key4 || keyCode == keyLeft) {
                    player.leftHeld = true;
                    player.pressLeft();
                    
                    
                } else if (keyCode == key6 || keyCode == keyRight) {
                    player.rightHeld = true;
                    player.pressRight();
                    
                    
                } else if (keyCode == key3) {
                    player.pressUp();
                    player.pressRight();
                    
                } else if (keyCode == key1) {
                    player.pressUp();
                    player.pressLeft();
                    
                } else if (keyCode == key7) {
                    // select the previous block in stock
                    if (player.state != 8) {
                        int i;
                        if (player.carriedBlock == -1) {
                            i = 4;
                            // The short-circuit ends the loop before stockCount[-1] would be read.
                            while (player.stockCount[i] == 0 && --i >= 0) {
                            }
                        } else {
                            for (i = player.carriedBlock; --i >= 0;) {
                                if (player.stockCount[i] != 0) break;
                            }
                        }
                        player.carriedBlock = i;
                        if (player.carriedBlock >= 0) {
                            // A valid selection blinks for 75 ticks.
                            player.blinkTimer = 75;
                        }
                    }
                } else if (keyCode == key9) {
                    // select the next block in stock
                    if (player.state != 8) {
                        int i;
                        if (player.carriedBlock == -1) {
                            i = 0;
                            while (player.stockCount[i] == 0 && ++i < 5) {
                            }
                        } else {
                            for (i = player.carriedBlock; ++i < 5;) {
                                if (player.stockCount[i] != 0) break;
                            }
                        }
                        if (i < 5) {
                            player.carriedBlock = i;
                            player.blinkTimer = 75;
                        } else {
                            player.carriedBlock = -1;
                        }
                    }
                } else if (keyCode == keyFireAlt || keyCode == keyFire) {
                    if (player.state != 8) {
                        // With a block selected, fire drops it. Otherwise it starts an attack:
                        // state 10 from state 9, state 7 from any other state. An attack already
                        // running is not restarted.
                        if (player.carriedBlock >= 0) {
                            player.dropBlock();
                            gameState.showHint = false;
                        } else if (player.state != 7 && player.state != 10) {
                            // lastAction keeps the state the attack started from.
                            player.lastAction = player.state;
                            if (player.lastAction != 9) {
                                player.setState(7);
                            } else {
                                player.setState(10);
                            }
                        }
                    }
                }
            }
            
        } else if (gameState.state == 5) {
            
            // In look-around, back resumes play in state 3; any other key scrolls and is kept for
            // repeating.
            if (keyCode == keyBack) {
                paused = false;
                gameState.state = 3;
            } else {
                handleKeyAction(keyCode);
            }
        }
        return null;
    }
    
    // Scrolls the camera while looking around
    private void handleKeyAction(int keyCode) {
        // update calls this with the stored key on every paused look-around frame. Holding a key
        // therefore scrolls 4 pixels per frame, one tile every four frames.
        pendingKey = keyCode;
        
        if (keyCode == key2 || keyCode == keyUp) {
            moveUp();
            
        } else if (keyCode == key8 || keyCode == keyDown) {
            moveDown();
            
        } else if (keyCode == key4 || keyCode == keyLeft) {
            moveLeft();
            
        } else if (keyCode == key6 || keyCode == keyRight) {
            moveRight();
            
        } else if (keyCode == key3) {
            moveUp();
            moveRight();
            
        } else if (keyCode == key1) {
            moveUp();
            moveLeft();
            
        } else if (keyCode == key7) {
            moveDown();
            moveLeft();
            
        } else if (keyCode == key9) {
            moveDown();
            moveRight();
            
        } else {
            // Any other key stops the repeat.
            pendingKey = 0;
        }
    }
    
    
    /**
     * Releases mirror the presses; the diagonal keys release both directions without touching the
     * held flags. In look-around, releasing the repeated key stops the scrolling.
     */
    public final void handleKeyReleased(int keyCode) {
        if (!paused) {
            if (keyCode == key2 || keyCode == keyUp) {
                player.upHeld = false;
                player.releaseUp();
                
            } else if (keyCode == key8 || keyCode == keyDown) {
                player.downHeld = false;
                player.releaseDown();
                
            } else if (keyCode == key4 || keyCode == keyLeft) {
                player.leftHeld = false;
                player.releaseLeft();
                
            
            } else if (keyCode == key6 || keyCode == keyRight) {
                player.rightHeld = false;
                player.releaseRight();
                
            } else if (keyCode == key3) {
                player.releaseUp();
                player.releaseRight();
                
            } else if (keyCode == key1) {
                player.releaseUp();
                player.releaseLeft();
            }
        } else if (gameState.state == 5) {
            if (pendingKey == keyCode) {
                pendingKey = 0;
            }
        }
    }
    
    
    /**
     * Pausing while already paused sets resumePending. Unpausing while the play scene is on screen
     * keeps the game paused in state 4, saving a state 7 or 5 in nextState. A pending resume also
     * keeps it paused once and clears the flag. So false only clears paused when another scene
     * shows and no resume is pending, or when gameState is null.
     */
    public final void setPaused(boolean value) {
        if (value && this.paused) {
            resumePending = true;
        }
        this.paused = value;
        
        if (gameState == null) {
            return;
        }
        if (!value) {
            if (MIDletController.getInstance().screenManager.scene == gameState) {
                paused = true;
                if (gameState.state == 7 || gameState.state == 5) {
                    gameState.nextState = gameState.state;
                }
                gameState.state = 4;
            }
            if (resumePending) {
                paused = true;
                resumePending = false;
            }
        }
    }
    
    // Called by popup panels on button press
    public final MenuScreen onAction(int commandId, PopupPanel source) {
        // Stops the sound before acting on any panel.
        sound.stop();
        
        // Door menu
        if (source == pauseForm) {
            // Leaving through the door starts the fast-forward and a ten-second countdown to the
            // follow-up panel. Inputs are reset whichever option is picked.
            if (commandId == 0) {
                gameState.state = 7;
                // Frames per second is 1000 / delay in integer math, so delay 40 gives 25 and 250
                // frames.
                countdownFrames = 10 * (1000 / this.gameState.delay);
            }
            player.resetInputs();
            
        // No coins collected: continue or restart
        } else if (source == retryForm) {
            // Option 0 resumes play and clears the message timer. Anything else reloads the level,
            // and a load failure is ignored.
            if (commandId == 0) {
                gameState.state = 3;
                gameState.messageTimer = 0;
            } else {
                try {
                    restartLevel();
                } catch (IOException ex) {}
            }
            
        // Some coins missing: continue or finish
        } else if (source == nextLevelForm) {
            // Here option 1 resumes, and option 0 ends the level at once and returns the results
            // panel.
            if (commandId == 1) {
                gameState.state = 3;
                gameState.messageTimer = 0;
            } else {
                endLevel();
                return endForm;
            }
            
        // Level result screen
        } else if (source == endForm) {
            // A level with no coins or no lives left is replayed.
            if (gameState.coins == 0 || player.lives <= 0) {
                try {
                    restartLevel();
                } catch (IOException ex) {}
            } else if (gameMode == 0) {
                // In mode 0, slots below 9 load the next level directly. Otherwise the nine stored
                // scores are checked, and levelWon is set only when each equals 100; a vibration
                // and a new menu screen follow.
                if (GameScreen.selectedSlot < 9) {
                    GameScreen.selectedSlot = levelNumber + 1;
                    try {
                        loadLevel(levelNumber + 1);
                    } catch (IOException ex) {}
                    return null;
                }
                
                // check whether every level scored 100
                int[] scores = ScoreStore.getInstance().scores;
                int i;
                for (i = 0; i < 9; i++) {
                    if (scores[i] != 100) break;
                }
                // all levels 100%
                if (i == 9) {
                    levelWon = true;
                }
                
                vibrate(50, 300);
                GameScreen screen = new GameScreen();
                GameScreen.openedFrom = 0;
                return screen;
            } else {
                GameScreen.openedFrom = 0;
                // return to main menu
                return new GameScreen();
            }
        } else if (source == dialogForm) {
            // A dialog choice only resets the player's inputs.
            player.resetInputs();
            return null;
        }
        return null;
    }
    
    
    /**
     * Camera steps move 4 pixels and carry into the tile index. Example: column 3 at offset 2
     * moves to column 2 at offset 14. At column 0 the offset is clamped to 0.
     */
    public final void moveLeft() {
        cameraOffX -= 4;
        if (cameraOffX < 0) {
            cameraCol--;
            cameraOffX += 16;
        }
        if (cameraCol < 0) {
            cameraCol = 0;
            cameraOffX = 0;
        }
    }
    
    
    /**
     * Clamped so that 11 columns stay visible: with a 40-column map the camera stops at column 29,
     * offset 0.
     */
    public final void moveRight() {
        cameraOffX += 4;
        if (cameraOffX >= 16) {
            cameraCol++;
            cameraOffX = cameraOffX - 16;
        }
        if (cameraCol + 11 >= tileMap.length) {
            cameraCol = tileMap.length - 11;
            cameraOffX = 0;
        }
    }
    
    
    /**
     * Clamped at both ends; the bottom check keeps 14 rows visible.
     */
    public final void moveUp() {
        cameraOffY -= 4;
        if (cameraOffY < 0) {
            cameraRow--;
            cameraOffY += 16;
        }
        if (cameraRow < 0) {
            cameraRow = 0;
            cameraOffY = 0;
        }
        if (cameraRow + 14 >= tileMap[0].length) {
            cameraRow = tileMap[0].length - 14;
            cameraOffY = 0;
        }
    }
    
    
    /**
     * Mirror of moveUp, without the top clamp that a downward step never needs.
     */
    public final void moveDown() {
        cameraOffY += 4;
        if (cameraOffY >= 16) {
            cameraRow++;
            cameraOffY = cameraOffY - 16;
        }
        if (cameraRow + 14 >= tileMap[0].length) {
            cameraRow = tileMap[0].length - 14;
            cameraOffY = 0;
        }
    }
    
    /**
     * Builds the level through LevelLoader, creates the play scene only on the first load and
     * reuses it later, resets every per-level counter, picks the music and opens the scene. The
     * game starts paused.
     */
    public final void loadLevel(int level) throws IOException {
        LevelLoader.loadLevel(level, this);
        
        if (gameState == null) {
            gameState = new PlayScene();
        }
        gameState.nextState = 0;
        resumePending = false;
        hintShown = false;
        gameState.showHint = false;
        gameState.messageTimer = 0;
        // The camera starts at the spawn tile with no pixel offset.
        cameraCol = spawnPoints[0][0];
        cameraOffX = 0;
        cameraRow = spawnPoints[0][1];
        cameraOffY = 0;
        levelNumber = level;
        gameState.pending = 0;
        gameState.warning = 0;
        gameState.coins = 0;
        progressBar.currentOffset = 0;
        paused = true;
        elapsedFrames = 0;
        countdownFrames = 0;
        if (level == 1) {
            stageTimer = 45;
        } else{
            stageTimer = -1;
        }
        scrollTimer = 0;
        endForm = null;
        
        try {
            // A 20 ms pause before the music starts; an interruption is ignored.
            Thread.sleep(20);
        } catch (InterruptedException ex) {
        }
        // Music set 1 plays for levels 1 to 3, set 2 for 4 to 6, and set 3 above.
        if (level <= 3) {
            sound.playMusicSet1();
        } else if (level <= 6) {
            sound.playMusicSet2();
        } else {
            sound.playMusicSet3();
        }
        
        gameState.reset();
        
        keyEnabled[0] = false;
        keyEnabled[1] = true;
        keyEnabled[2] = true;
        keyEnabled[3] = true;
        keyEnabled[4] = true;
        keyEnabled[5] = true;
        keyEnabled[6] = true;
        keyEnabled[7] = true;
        keyEnabled[8] = true;
        // hasAny is always true here because flags 1 to 8 were just set, so levels 1 and 2 always
        // get a dialog panel.
        if (level <= 2) {
            boolean hasAny = false;
            for (int i = 0; i < keyEnabled.length; i++) {
                if (hasAny) {
                    break;
                }
                if (keyEnabled[i]) {
                    hasAny = true;
                }
            }
            if (hasAny) {
                dialogForm = PopupPanel.createAlert(this, this.gameState);
            } else {
                dialogForm = null;
            }
            // Hint markers become inactive, so update treats them as triggers instead of
            // collectables.
            for (int i = 0; i < this.enemies.length; i++) {
                if (enemies[i].kind == 6 || enemies[i].kind == 7 || enemies[i].kind == 8) {
                    enemies[i].active = false;
                }
            }

        } else {
            dialogForm = null;
        }
        // The scene switch comes last, after all state is ready.
        MIDletController.getInstance().screenManager.setScene(gameState);
    }
    
    /**
     * Disposes and drops every item and enemy and forgets the shop panel. Afterwards items and
     * enemies are null; endLevel sets paused first, so update returns before reaching them.
     */
    private void clearLevel() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null) {
                    this.items[i].dispose();
                    this.items[i] = null;
                }
            }
            this.items = null;
        }

        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i] != null) {
                    this.enemies[i].dispose();
                    this.enemies[i] = null;
                }
            }
            this.enemies = null;
        }

        this.shopForm = null;
        
    }
    
    public final void restartLevel() throws IOException {
        loadLevel(levelNumber);
    }
    
    /**
     * Scores the level once, since the state 6 check makes later calls return at once. It counts
     * collected enemies and defeated targets, computes four percentages, saves a better total,
     * frees the sprites and shows the results panel.
     */
    public final void endLevel() {
        
        if (gameState.state == 6) return;
        
        countdownFrames = 0;
        paused = true;
        
        // Markers of kinds 6 to 8 are counted apart and left out of the ratio.
        int destroyedCount = 0;
        int specialCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                if (enemies[i].kind != 8 && enemies[i].kind != 7 && enemies[i].kind != 6) {
                    if (enemies[i].mode != 0) {
                        destroyedCount++;
                    }
                } else {
                    specialCount++;
                }
            }
        }
        int bonusCount = 0;
        int otherItems = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].kind != 50) {
                otherItems++;
            } else if (items[i].state == 2) {
                bonusCount++;
            }
        }
        // Every ratio falls back to 100 when its denominator is 0. killPercent is coins arrived
        // per coin actor. coinPercent is non-marker enemies with mode set per non-marker enemy.
        // itemPercent is defeated kind 50 items per kind 50 item. Null items count as "other".
        killPercent = actors.length != 0 ? gameState.coins * 100 / actors.length : 100;
        coinPercent = enemies.length - specialCount != 0 ? destroyedCount * 100 / (enemies.length - specialCount) : 100;
        itemPercent = items.length - otherItems != 0 ? bonusCount * 100 / (items.length - otherItems) : 100;
        
        // Up to 1080 frames scores 100, beyond 3780 scores 0, and in between the score falls
        // linearly over 2700 frames. Example: 7 of 10 coins gives 70, 6 of 9 non-marker enemies
        // 66, 1 of 2 targets 50, and 2000 frames 1780 * 100 / 2700 = 65, a total of 251.
        timePercent = 0;
        if (elapsedFrames < 1080) {
            timePercent = 100;
        } else if (elapsedFrames > 3780) {
            timePercent = 0;
        } else {
            timePercent = (3780 - elapsedFrames) * 100 / 2700;
        }
        
        totalScore = killPercent + coinPercent + itemPercent + timePercent;
        
        // In mode 0 the total is stored through setTime and killPercent through setScore. This
        // happens only when at least one coin arrived and the total beats the stored one.
        if (gameMode == 0 && totalScore > 0) {
            int best = ScoreStore.getInstance().getTime(levelNumber);
            if (killPercent > 0 && totalScore > best) {
                ScoreStore.getInstance().setTime(levelNumber, totalScore);
                ScoreStore.getInstance().setScore(levelNumber, killPercent);
            }
        }
        
        // Runs after the counting because it empties the arrays the counts read.
        clearLevel();
        
        // A results panel from an earlier call is reused; loadLevel clears it for each level.
        if (endForm == null) {
            endForm = PopupPanel.createStatsScreen(this, gameState);
        }
        if (gameState.coins == 0) {
            sound.playLose();
        } else {
            sound.playWin();
        }
        gameState.state = 6;
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().screenManager.setScene(endForm);
        }
    }
    
    
    /**
     * Saves the scores before asking the MIDlet to quit.
     */
    public final void exitGame() {
        ScoreStore.getInstance().save();
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().requestQuit();
        }
    }
    
    /**
     * Tests the hitboxes of the two sprites' current animation frames, and a negative width
     * switches a hitbox off. A flipped frame mirrors its box inside the frame: frameWidth 32, left
     * 4 and width 10 put it at posX + 18 instead of posX + 4.
     */
    public final boolean collides(Sprite s1, Sprite s2) {
        
        if (s1.animations[s1.state].bounds.width < 0 || s2.animations[s2.state].bounds.width < 0) {
            return false;
        }
        
        int s2x = s2.posX;
        if (s2.animations[s2.state].flipped) {
            s2x += (s2.animations[s2.state].frameWidth - s2.animations[s2.state].bounds.left - s2.animations[s2.state].bounds.width);
        } else {
            s2x += s2.animations[s2.state].bounds.left;
        }
        
        int s1x = s1.posX;
        if (s1.animations[s1.state].flipped) {
            s1x += (s1.animations[s1.state].frameWidth - s1.animations[s1.state].bounds.left - s1.animations[s1.state].bounds.width);
        } else {
            s1x += s1.animations[s1.state].bounds.left;
        }
        
        return rectOverlap(s2x, s2.posY + s2.animations[s2.state].bounds.top, 
                           s2.animations[s2.state].bounds.width, s2.animations[s2.state].bounds.height, 
                           s1x, s1.posY + s1.animations[s1.state].bounds.top, 
                           s1.animations[s1.state].bounds.width, s1.animations[s1.state].bounds.height);
    }
    
    // Returns flags: 1 above, 2 below, 4|0x10 left, 8|0x20 right
    public final int collideTiles(Sprite s) {
        int result = 0;
        // The test uses the position after applying velX and velY. The sprite is not moved here; only
        // the flags are returned.
        int s1x = s.posX + s.velX;
        if (s.animations[s.state].flipped) {
            s1x += (s.animations[s.state].frameWidth - s.animations[s.state].bounds.left - s.animations[s.state].bounds.width);
        } else {
            s1x += s.animations[s.state].bounds.left;
        }
        int s1y = s.posY + s.velY + s.animations[s.state].bounds.top;
        int s1w = s.animations[s.state].bounds.width;
        int s1h = s.animations[s.state].bounds.height;

        int startCol, endCol;
        int startRow, endRow;

        // Start and end tiles are clamped into the map, so a box partly outside still probes the
        // edge tiles.
        if ((startCol = s1x / 16) >= this.tileMap.length) {
            startCol = this.tileMap.length - 1;
        } else if (startCol < 0) {
            startCol = 0;
        }
        if ((startRow = s1y / 16) >= this.tileMap[0].length) {
            startRow = this.tileMap[0].length - 1;
        } else if (startRow < 0) {
            startRow = 0;
        }

        // vertical collisions
        if ((endCol = (s1x + s1w) / 16) >= this.tileMap.length) {
            endCol = this.tileMap.length - 1;
        } else if (endCol < 0) {
            endCol = 0;
        }
        // With no vertical motion the box is pushed one pixel down, so a sprite standing on a
        // floor still touches it. Top 139 with height 20 ends at 159 in row 9, and the shift moves
        // the probe to row 10.
        if (s.velY == 0) {
            s1y++;
        }
        if ((endRow = (s1y + s1h) / 16) >= this.tileMap[0].length) {
            endRow = this.tileMap[0].length - 1;
        } else if (endRow < 0) {
            endRow = 0;
        }
        // Moving down or standing still tests the bottom row against floor tiles; moving up tests
        // the top row against a larger set of ceiling tiles. Both groups in the downward switch
        // set the same flag.
        if (s.velY >= 0) {
            for (int i = startCol; i <= endCol; i++) {
                if (this.tileMap[i][endRow] >= 0) {
                    switch (this.tileMap[i][endRow]) {
                        case 0:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 32:
                        case 40:
                        case 41:
                        case 42:
                        case 58:
                        case 101:
                            if (rectOverlap(s1x, s1y, s1w, s1h, i * 16, endRow * 16, 16, 16)) {
                                result |= 2;
                            }
                            break;
                        case 5:
                        case 6:
                        case 37:
                        case 38:
                        case 56:
                        case 57:
                            if (rectOverlap(s1x, s1y, s1w, s1h, i * 16, endRow * 16, 16, 16)) {
                                result |= 2;
                            }
                            break;
                    }
                }
            }
        } else if (s.velY < 0) {
            for (int i = startCol; i <= endCol; i++) {
                if (this.tileMap[i][startRow] >= 0) { 
                    switch (this.tileMap[i][startRow]) { 
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 16:
                        case 17:
                        case 32:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 58:
                        case 101:
                            if (rectOverlap(s1x, s1y, s1w, s1h, i * 16, startRow * 16, 16, 16)) {
                                result |= 1;
                                // down to the row under the ceiling tile, so it is no wall below
                                s1y = (startRow + 1) * 16;
                            }
                            break;
                    }
                }
            }
        }
        // After a floor hit the box is lifted to end just above the floor row, so floor tiles are
        // not taken as walls in the side tests. Example: bottom 160 lifts by 0 + 1 to 159.
        if ((result & 2) != 0) {
            startRow = (s1y + s1h) % 16;
            s1y = s1y - (startRow + 1);
        }
        // horizontal collisions
        if ((startRow = s1y / 16) >= this.tileMap[0].length) {
            startRow = this.tileMap[0].length - 1;
        } else if (startRow < 0) {
            startRow = 0;
        }
        if ((endRow = (s1y + s1h) / 16) >= this.tileMap[0].length) {
            endRow = this.tileMap[0].length - 1;
        } else if (endRow < 0) {
            endRow = 0;
        }
        // Horizontal tests look only at the leading column: endCol when moving right, startCol
        // when moving left. With velX 0, no side flag is set.
        if (s.velX > 0) {
            for (int i = startRow; i <= endRow; i++) {
                if (this.tileMap[endCol][i] >= 0) {
                    switch (this.tileMap[endCol][i]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 16:
                        case 33:
                        case 37:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 46:
                        case 56:
                        case 58:
                        case 101:
                            if (rectOverlap(s1x, s1y, s1w, s1h, endCol * 16, i * 16, 16, 16)) {
                                result |= 8;
                                result |= 0x20;
                            }
                            break;
                    }
                }
            }
        }
        if (s.velX < 0) {
            for (int i = startRow; i <= endRow; i++) {
                if (this.tileMap[startCol][i] >= 0) {
                    switch (this.tileMap[startCol][i]) {
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 17:
                        case 34:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 47:
                        case 57:
                        case 58:
                        case 101:
                            if (rectOverlap(s1x, s1y, s1w, s1h, startCol * 16, i * 16, 16, 16)) {
                                result |= 4;
                                result |= 0x10;
                            }
                            break;
                    }
                }
            }
        }
        return result;
    }
    
    
    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: x 0 with width 16 and x
     * 16 overlap, since 0 + 16 < 16 is false.
     */
    public final boolean rectOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return !(x1 > x2 + width2 || x1 + width1 < x2 || y1 > y2 + height2 || y1 + height1 < y2);
    }
    
    
    /**
     * Per-tick countdowns. While the stock slot is shown, no block stays selected. The slot
     * visibility flips whenever pending is a multiple of 5, which includes every tick after
     * pending reaches 0.
     */
    public final void tickTimers() {
        if (gameState.pending > 0) {
            gameState.pending--;
            player.carriedBlock = -1;
        }
        if (gameState.pending % 5 == 0) {
            gameState.showSlot = !gameState.showSlot;
        }
        // The warning and message timers each advance extraCounter while they run.
        if (gameState.warning > 0) {
            gameState.warning--;
            gameState.extraCounter++;
        }
        if (gameState.messageTimer > 0) {
            gameState.messageTimer--;
            gameState.extraCounter++;
        }
    }
    
    /**
     * Shows the stock slot of the given kind for 20 ticks of tickTimers.
     */
    public final void showHint(int kind) {
        gameState.currentSlot = kind;
        gameState.pending = 20;
        gameState.showSlot = true;
    }
    
    /**
     * Adds one to the shared collected count and starts a 40-tick warning with its counter reset.
     */
    public final void addCombo() {
        PlayScene.collected++;
        gameState.warning = 40;
        gameState.extraCounter = 0;
    }
    
    /**
     * Starts a 40-tick message with its counter reset.
     */
    public final void showBanner() {
        gameState.messageTimer = 40;
        gameState.extraCounter = 0;
    }
}
