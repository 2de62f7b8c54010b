/*
 * Drives the menu screens, the start splash and the bitmap-font text drawing. A MenuScreen is one
 * of three kinds: 0 for text and table screens from createScreen, 1 for the settings and
 * confirmation submenus from createSubScreen, and 2 for the start screen from createStartMenu. On
 * each render a screen either paints directly or passes a PopupPanel to GameDisplay.setScene.
 * onAction sends a chosen index to one handler, which returns the next screen or null. The panels,
 * splash stage, remembered selections and music flags are static and shared by every instance, and
 * the image cache loads on demand and empties itself when memory runs out.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements ActionListener {
    /**
     * Set by MIDletController.startApp before any screen is built; startApp also allocates images
     * with 71 slots, one per imagePaths entry.
     */
    static MIDletController midlet;
    static Font smallFont;
    static Image[] images;

    /**
     * The kind picks the work: kind 0 hands its panel to the display, kind 2 paints the splash
     * itself, and kind 1 refreshes its labels and shows a submenu.
     */
    public void render(Graphics g) {
        if(this.kind == 0) {
            showMenu();
        } else if (this.kind == 2) {
            drawBackground(g);
        } else{    
            showSettings();
        }
    }

    /**
     * Only the start screen handles raw keys, and it always returns null; other kinds take input
     * through their PopupPanel.
     */
    public MenuScreen onKey(int keyCode) {
        if (this.kind == 2) return this.handleSelection(keyCode);
        return null;
    }

    public MenuScreen nextScreen(int keyCode) {
        return null;
    }

    /**
     * Routes a chosen panel index by kind: text screens go back, the start screen opens a section,
     * and submenus toggle or confirm. Choice -1 is handled as back by the two handlers that test
     * for it.
     */
    public MenuScreen onAction(int choice, PopupPanel source) {
        return kind == 0 
          ? this.backScreen(choice)
          : kind == 2
            ? this.createNextScreen(choice)
            : this.handleMenuAction(choice, source);
    }

    public void update() {
        this.updateAnimation();
    }

    /**
     * Uses frame 0 of a one-frame font, so no frame offset is applied.
     */
    final public static void drawText(String text, int x, int y, int font, int anchor, Graphics g) {
        drawTextAligned(text, x, y, font, 0, 1, 1, anchor, g);
    }

    /**
     * Draws the text one glyph at a time from a font strip image, where glyph n sits n cells from
     * the left. Each glyph is clipped to one cell, and the whole strip is drawn shifted so only
     * the wanted glyph shows. Characters missing from the charset draw nothing but still advance.
     * Fonts 0, 1 and 2 use images 31, 32 and 45 (letters_big, letters_little, numbers); any other
     * font throws IllegalArgumentException.
     */
    final public static void drawTextAligned(String text, int x, int y, int font, int frame, int frames, int frameLayout, int anchor, Graphics g) {
        String charset;
        int charWidth;
        int charHeight;
        int imageId;
        int charIndex;
        if (font == 0) {
            charWidth = 8;
            charHeight = 15;
            charset = baseCharset;
            imageId = 31;
        } else if (font == 1) {
            charWidth = 7;
            charHeight = 12;
            charset = extendedCharset;
            imageId = 32;
        } else {
            if (font != 2) {
                throw new IllegalArgumentException();
            }
            charWidth = 9;
            charHeight = 12;
            charset = hexCharset;
            imageId = 45;
        }
        // Only the clip size is saved; after the loop the clip is set back at origin 0,0 with this
        // width and height.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawX = x;
        int drawCount = 0;
        for (int i = 0; i < text.length(); i++) {
            charIndex = i;
            int step = charWidth;
            // right-anchored text is laid out from the last character backwards
            if (anchor == 24) {
                // With anchor 24 (Graphics.RIGHT | Graphics.TOP), x is the left edge of the last
                // cell: drawing "AB" from x 100 in font 0 puts B at 100 and A at 92.
                charIndex = text.length() - 1 - i;
                step = -step;
            }
            int glyph;
            // Each character is uppercased first, so the charsets hold capitals only. In font 0,
            // 'b' becomes 'B' at index 9, so the strip is drawn 9 * 8 = 72 px left of drawX.
            if ((glyph = charset.indexOf(String.valueOf(toUpperLatin(text.charAt(charIndex))))) != -1) {
                LevelLoader.setClipRect(g, drawX, y, charWidth, charHeight);
                // The anchor only sets the direction; the font image is always placed by its
                // top-left corner, so the glyph lands in the clipped cell.
                if (frameLayout == 0) {
                    // Frame layout 0 puts animation frames side by side, each getWidth() / frames
                    // wide. frame % frames keeps any frame number in range, so frame 5 of 4 frames
                    // uses frame 1.
                    g.drawImage(loadImage(imageId), drawX - glyph * charWidth - frame % frames * (loadImage(imageId).getWidth() / frames), y, 20);
                } else {
                    // Any other layout stacks the frames vertically, one charHeight apart, so the
                    // strip moves up by charHeight for each frame.
                    g.drawImage(loadImage(imageId), drawX - glyph * charWidth, y - frame % frames * charHeight, 20);
                }
            }
            drawX += step;
        }
        LevelLoader.setClipRect(g, 0, 0, clipWidth, clipHeight);
    }

    /**
     * When Character.toUpperCase returns the character unchanged and it lies in 224..254, the code
     * subtracts 0x20 instead. This maps 'é' (233) to 'É' (201) so it matches the charsets.
     */
    public static final char toUpperLatin(char c) {
        char upper = Character.toUpperCase(c);
        if (c == upper && c >= 224 && c <= 254) {
            upper = (char)('\u00c0' + (c - '\u00e0'));
        }

        return upper;
    }

    protected MenuScreen() {
    }

    /**
     * Builds a start screen of kind 2. The seven-item panel is cached in startMenu and built only
     * while that field is null, with its highlight restored from lastChoice. createNextScreen
     * clears the cache after every choice, so the next call rebuilds it with the new highlight.
     * game is taken from the MIDlet the first time it is needed.
     */
    public static final MenuScreen createStartMenu() {
        MenuScreen screen;
        (screen = new MenuScreen()).kind = 2;
        if (game == null) {
            game = MIDletController.getInstance().gameState;
        }
        if (startMenu == null) {
            String[] items;
            (items = new String[7])[0] = Strings.strings[0];
            items[1] = Strings.strings[1];
            items[2] = Strings.strings[2];
            items[3] = Strings.strings[3];
            items[4] = Strings.strings[4];
            items[5] = Strings.strings[5];
            items[6] = Strings.strings[6];
            startMenu = new PopupPanel(screen, null, items, 0, 0, 2, 120, 100);
            startMenu.selectedIndex2 = lastChoice;
        }

        return screen;
    }

    /**
     * Paints the splash for the current animStep on a 176x220 screen. Steps 10 to 15 alternate a
     * white flash with image 62, later steps add images 60 and 61, and images 59, 63 and 64 are
     * drawn on every step that is not a flash.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        LevelLoader.setClipRect(g, 0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        int x = 0;
        int y = 0;
        // the screen flashes white on odd steps between 10 and 15
        if(animStep>=10 && animStep<=15 && animStep%2!=0){
            g.setColor(255, 255, 255);
            g.fillRect(x, y, 176, 220);
        }else{
            if(animStep>=10 && animStep<=15){
                // The rows are placed from the height of image 61: for a 40 px image y is 158, the
                // first piece lands at 16 + 158 = 174 and the second at 16 + 136 = 152.
                y= 220 - loadImage(61).getHeight()-22;
                g.drawImage(loadImage(62), 117, 16+y, 20);
                y  -= 22;
                GameDisplay.drawRegion(loadImage(62), 59, 16+y, 24, 2, g);
            }else if(animStep>15){
                g.drawImage(loadImage(60), 83, 0, 17);
                // After step 15, a 40 px image 61 gives y 158 for the first copy, then 128 for the
                // second.
                y= 220 - loadImage(61).getHeight()-22;
                g.drawImage(loadImage(61), 88, y, 20);
                y  -= 30;
                GameDisplay.drawRegion(loadImage(61), 83, y, 24, 2, g);
            }
            // Anchors are Graphics constants: 33 is BOTTOM | HCENTER and 36 is BOTTOM | LEFT,
            // which put these images on the bottom edge at 220; 17 is TOP | HCENTER.
            g.drawImage(loadImage(64), 88, 220, 33);
            g.drawImage(loadImage(63), 88, 144, 17);
            g.drawImage(loadImage(59), 10, 220, 36);
            GameDisplay.drawRegion(loadImage(59), 171, 57, 24, 2, g);
        }
        // In stage 2 a close button sits 4 px from the right edge and 2 px from the bottom. It is
        // clipped to one button width, and currentOffset picks the frame within its image.
        if(stage==2){
            PopupPanel.closeButton.advance();
            int buttonX = 176 - PopupPanel.closeButton.frameWidth - 4;
            int buttonY = 220 - PopupPanel.closeButton.getHeight2() - 2;
            LevelLoader.setClipRect(g, buttonX, buttonY, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
            g.drawImage(loadImage(PopupPanel.closeButton.tileId), buttonX - PopupPanel.closeButton.currentOffset, buttonY, 20);
        }
        // Once a key has moved the splash to stage 3, every render hands the start menu panel to
        // the display after painting.
        if(stage==3){
           MIDletController.getInstance().screenManager.setScene(startMenu);
        }
    }

    /**
     * Fire, the right soft key and the alternate fire key skip to the start menu only in stage 2,
     * after the splash ends; earlier presses are ignored. The method returns null even then,
     * because the switch happens through setScene and stage 3.
     */
    private MenuScreen handleSelection(int keyCode) {
        if (stage == 2) {
            if (keyCode == GameScreen2.keyFire || keyCode == GameScreen2.keySoftRight || keyCode == GameScreen2.keyFireAlt) {
                MIDletController.getInstance().screenManager.setScene(startMenu);
                stage=3;
            }
        }

        return null;
   }

    /**
     * Opens the section picked on the start menu and records it in lastChoice so the rebuilt menu
     * highlights it. Choice -1 returns to the running game only when that game's state is 4 and
     * its menu2 highlights item 5; otherwise it falls through to the story screen. An unknown
     * choice yields null, and the start panel is cleared in every case.
     */
    private MenuScreen createNextScreen(int choice) {
        MenuScreen next = null;
        switch(choice) {
        case -1:
            if (game.gameState != null && game.gameState.state == 4 && game.gameState.menu2.selectedIndex2 == 5) {
                next = game.gameState;
                break;
            }
            // otherwise continue as for the story screen
        case 5:
           next = new StoryScreen();
           lastChoice = choice;
           break;
        case 0:
           GameScreen.openedFrom = 0;
           game.gameMode = 0;
           GameScreen.selectedSlot = 1;
           next = new GameScreen();
           lastChoice = choice;
           break;
        case 1:
           // selectedIndex 0 marks the settings as opened from the start menu, so leaving them in
           // handleMenuAction returns to a start screen rather than to the game.
           selectedIndex = 0;
           next = createSubScreen(MENU_MAIN);
           // menuId is set here because createSubScreen does not store the id it was given.
           next.menuId = MENU_MAIN;
           lastChoice = choice;
           break;
        case 2:
           // Type 2 is the total-score screen, type 1 the legend table and type 0 the nine-line
           // text page.
           next = createScreen(2, null);
           lastChoice = choice;
           break;
        case 3:
           next = createScreen(1, null);
           lastChoice = choice;
           break;
        case 4:
           next = createScreen(0, null);
           lastChoice = choice;
           break;
        case 6:
            selectedIndex = 0;
            next = createSubScreen(MENU_HELP);
            next.menuId = MENU_HELP;
            lastChoice = choice;
            break;
        default:
            break;
        }
        clearStartMenu();
        return next;
    }

    /**
     * Advances the splash only in stage 1. animStep climbs by one per call up to 25, so the 26th
     * call refreshes the score and enters stage 2, where keys are accepted. soundOn is raised on
     * each step so resumeMusic may start any queued music.
     */
    public final void updateAnimation() {
        if (stage != 3 && stage == 1) {
            if (animStep < 25) {
                soundOn=true;
                ++animStep;
            } else {
                game.refreshScore();
                stage = 2;
            }
        }
    }

    private void clearStartMenu() {
        startMenu = null;
    }

    /**
     * Builds a kind 0 screen for the given type; types outside 0 to 5 leave menu null. The parent
     * is stored only for type 1, and backScreen returns to it.
     */
    public static final MenuScreen createScreen(int type, MenuScreen back) {
        MenuScreen screen;
        (screen = new MenuScreen()).kind = 0;
        screen.screenType = type;
        if (type == 0) {
            String[] lines;
            (lines = new String[9])[0] = Strings.strings[126];
            lines[1] = Strings.strings[127];
            lines[2] = " ";
            lines[3] = Strings.strings[128];
            lines[4] = Strings.strings[129];
            lines[5] = " ";
            lines[6] = Strings.strings[130];
            lines[7] = Strings.strings[131];
            lines[8] = Strings.strings[132];
            screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 0, 140, 145);
            screen.menu.align=1;
        } else if (type == 1) {
            // These sixteen legend lines, blanks included, set the table width, which never drops
            // below 136.
            String[] legend = new String[]{" ", " ", Strings.strings[52], " ", Strings.strings[53], Strings.strings[54], Strings.strings[55], Strings.strings[56], Strings.strings[57], Strings.strings[58], Strings.strings[59], Strings.strings[60], Strings.strings[61], " ", Strings.strings[62], " "};
            int maxWidth = 0;

            for (int i = 0; i < legend.length; ++i) {
                if (maxWidth < smallFont.stringWidth(legend[i])) {
                    maxWidth = smallFont.stringWidth(legend[i]);
                }
            }

            int width = Math.max(maxWidth + 8, 136);
            String[] intro = PopupPanel.wrapText(Strings.strings[51], smallFont, width - 8);
            String[] textLines;
            // textLines holds the wrapped intro followed by exactly the 16 legend lines, which
            // fill pos from intro.length to the end.
            System.arraycopy(intro, 0, textLines = new String[intro.length + 16], 0, intro.length);
            int pos = intro.length - 1;

            int total;
            int n;
            for (n = 0; n < legend.length; ++n) {
                ++pos;
                textLines[pos] = legend[n];
            }

            String[][] entries;
            (entries = new String[12][])[0] = PopupPanel.wrapText(Strings.strings[63], smallFont, width - 40);
            entries[1] = PopupPanel.wrapText(Strings.strings[64], smallFont, width - 40);
            entries[2] = PopupPanel.wrapText(Strings.strings[65], smallFont, width - 40);
            entries[3] = PopupPanel.wrapText(Strings.strings[66], smallFont, width - 40);
            entries[4] = PopupPanel.wrapText(Strings.strings[67], smallFont, width - 40);
            entries[5] = PopupPanel.wrapText(Strings.strings[68], smallFont, width - 40);
            entries[6] = PopupPanel.wrapText(Strings.strings[69], smallFont, width - 40);
            entries[7] = PopupPanel.wrapText(Strings.strings[70], smallFont, width - 40);
            entries[8] = PopupPanel.wrapText(Strings.strings[71], smallFont, width - 40);
            entries[9] = PopupPanel.wrapText(Strings.strings[72], smallFont, width - 40);
            entries[10] = PopupPanel.wrapText(Strings.strings[73], smallFont, width - 40);
            entries[11] = PopupPanel.wrapText(Strings.strings[74], smallFont, width - 40);
            total = 0;

            for (n = 0; n < entries.length; ++n) {
                total += entries[n].length;
            }

            String[] entryLines = new String[total];
            int offset = 0;

            for (int i = 0; i < 12; ++i) {
                System.arraycopy(entries[i], 0, entryLines, offset, entries[i].length);
                offset += entries[i].length;
            }

            int[] entryValues;
            (entryValues = new int[12])[0] = 12;
            entryValues[1] = 10;
            entryValues[2] = 36;
            entryValues[3] = 69;
            entryValues[4] = 20;
            entryValues[5] = 48;
            entryValues[6] = 24;
            entryValues[7] = 29;
            entryValues[8] = 27;
            entryValues[9] = 22;
            entryValues[10] = 5;
            entryValues[11] = 50;
            int[] entryKinds;
            (entryKinds = new int[12])[0] = 3;
            entryKinds[1] = 1;
            entryKinds[2] = 0;
            entryKinds[3] = 0;
            entryKinds[4] = 1;
            entryKinds[5] = 2;
            entryKinds[6] = 1;
            entryKinds[7] = 1;
            entryKinds[8] = 1;
            entryKinds[9] = 0;
            entryKinds[10] = 0;
            entryKinds[11] = 0;
            // entryValues, entryKinds and entryLengths are parallel arrays indexed by entry.
            // entryLengths gives how many of the flattened entryLines belong to each entry.
            int[] entryLengths = new int[12];

            for (int i = 0; i < 12; ++i) {
                entryLengths[i] = entries[i].length;
            }

            screen.menu = PopupPanel.createTable(screen, screen, textLines, entryLines, entryValues, entryLengths, entryKinds, 0, 0, width, 162);
            screen.parent = back;
        } else if (type == 2) {
            // Shows the stored total score; choice 0 here leads to submission through backScreen.
            int total = ScoreStore.getInstance().getTotalScore();
            String[] lines = new String[]{Strings.strings[2], LocaleLoader.levelText(total) + " " + Strings.strings[118]};
            screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 1,140,195);
            screen.menu.align=1;
        } else if (type == 4) {
            // Type 4 follows choice 0 or below on a type 5 screen while the total is positive, and
            // its choice 0 opens type 5 again.
            String[] lines = new String[]{" ", Strings.strings[120] + " \n " + Strings.strings[121] + " \n "};
            screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 1,140,195);
            screen.menu.align=1;
        } else if (type == 3) {
            GameScreen2 current = MIDletController.getInstance().gameState;
            String[] lines = new String[]{Strings.strings[2], Strings.strings[123], LocaleLoader.stageText(current.scoreBonus)};
            screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 0,140,140);
            screen.menu.align=1;
            
        } else if (type == 5) {
            // A total of 0 or less gets a plain wrapped message. A positive total gets a panel of
            // type 3, which backScreen reads as the cue to submit the score.
            int total;
            if ((total = ScoreStore.getInstance().getTotalScore()) <= 0) {
                String[] lines = PopupPanel.wrapText(Strings.strings[122], smallFont, 132);
                screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 0,140,140);
            } else {
                String[] lines = new String[]{Strings.strings[119]};
                screen.menu = new PopupPanel(screen, screen, lines, 0, 0, 3,140,140);
            }
            screen.menu.align=1;
        }
        return screen;
   }

    private void showMenu() {
        if (this.screenType == 1) {
            // The legend table is laid out again before each display.
            this.menu.layoutTable();
        }

        MIDletController.getInstance().screenManager.setScene(this.menu);
    }

    /**
     * Returns the screen that follows a choice on a kind 0 screen. On type 2 or 4, choice 0 opens
     * type 5 and submits the total with that screen when its panel is type 3. On type 5, a
     * positive choice opens type 3, and otherwise a positive total opens type 4. Types 2 and 4
     * with other choices, and types 1 and 3, return the parent if one is set; every remaining path
     * gives a fresh start screen.
     */
    private MenuScreen backScreen(int choice) {
        if (this.screenType == 0) {
            this.menu.selectedIndex2 = 0;
            this.menu = null;
        } else if (this.screenType == 2 || this.screenType == 4) {
            if (choice == 0) {
               int total = ScoreStore.getInstance().getTotalScore();
               MenuScreen next;
               if ((next = createScreen(5, null)).menu.type == 3) {
                   ScoreStore.getInstance().submit(total, next);
               }

               return next;
            }

            if (this.parent != null) {
               return this.parent;
            }
        } else if (this.screenType == 5) {
            int total = ScoreStore.getInstance().getTotalScore();
            if (choice > 0) {
               return createScreen(3, null);
            }

            if (total > 0) {
               return createScreen(4, null);
            }
        } else if (this.parent != null) {
            return this.parent;
        }

        return createStartMenu();
    }

    /**
     * Builds a kind 1 screen whose panel is picked by id, but menuId stays at its default 0, equal
     * to MENU_MAIN, so callers opening another submenu set it themselves. The main panel is cached
     * in settingsMenu and built from this screen's labels array. Each confirmation panel is
     * rebuilt into the shared helpMenu on every call.
     */
    public static final MenuScreen createSubScreen(int id) {
        MenuScreen screen;
        (screen = new MenuScreen()).kind = 1;
        game = MIDletController.getInstance().gameState;
        String[] items = new String[2];
        if (id == MENU_MAIN) {
            if (settingsMenu == null) {
                screen.labels[0] = Strings.strings[7];
                screen.labels[2] = Strings.strings[11];
                screen.labels[3] = Strings.strings[20];

                // Labels start from the current flags: string 7 or 8 by the sound flag, and 9 or
                // 10 by vibration.
                if (!game.soundEnabled) {
                    screen.labels[0] = Strings.strings[8];
                }

                screen.labels[1] = Strings.strings[9];
                if (!GameScreen2.vibrationEnabled) {
                    screen.labels[1] = Strings.strings[10];
                }
                settingsMenu = new PopupPanel(screen, screen, screen.labels, 0, 0, 2, 120, 120);
                // The highlight returns to the last settings item acted on.
                settingsMenu.selectedIndex2 = lastAction;
            }
        } else if (id == MENU_SETTINGS) {
            items[0] = Strings.strings[11];
            items[1] = Strings.strings[22];
            helpMenu = new PopupPanel(screen, screen, items, 0, 0, 1, 140, 100);
        } else if (id == MENU_HELP) {
            items[0] = Strings.strings[6];
            items[1] = Strings.strings[133];
            helpMenu = new PopupPanel(screen, screen, items, 0, 0, 1, 110, 100);
        }
        return screen;
    }

    /**
     * Runs on every render, so the sound and vibration labels follow toggles made in
     * handleMenuAction at once. The confirmation panels get their two items rewritten before
     * display.
     */
    private void showSettings() {
        if (this.menuId == MENU_MAIN) {
            if (game.soundEnabled) {
                this.labels[0] = Strings.strings[7];
            } else {
                this.labels[0] = Strings.strings[8];
            }
            if (GameScreen2.vibrationEnabled) {
                this.labels[1] = Strings.strings[9];
            } else {
                this.labels[1] = Strings.strings[10];
            }
            MIDletController.getInstance().screenManager.setScene(settingsMenu);
        } else if (this.menuId == MENU_SETTINGS) {
            helpMenu.items[0] = Strings.strings[11];
            helpMenu.items[1] = Strings.strings[22];
            MIDletController.getInstance().screenManager.setScene(helpMenu);
        } else if (menuId == MENU_HELP) {
            helpMenu.items[0] = Strings.strings[6];
            helpMenu.items[1] = Strings.strings[133];
            MIDletController.getInstance().screenManager.setScene(helpMenu);
        }
    }

    /**
     * Handles submenu choices and returns the next screen or null. On the settings panel, -1 and 3
     * save the store and go to a start screen when selectedIndex is 0, or to game.gameState
     * otherwise. Both then clear the cached panels so they are rebuilt next time, and only 3 is
     * remembered as lastAction. Items 0 and 1 toggle sound and vibration, and item 2 opens the
     * MENU_SETTINGS confirmation.
     */
    private MenuScreen handleMenuAction(int choice, PopupPanel source) {
        MenuScreen next = null;
        if (source == settingsMenu) {
            switch(choice) {
            case -1:
            case 3:
                ScoreStore.getInstance().save();
                if (selectedIndex == 0) {
                    next = createStartMenu();
                 } else {
                    next = game.gameState;
                 }

                 if (choice == 3) {
                    lastAction = choice;
                 }
                 clearMenus();
                break;
            case 0:
                lastAction = choice;
                game.soundEnabled = !game.soundEnabled;
                if (!game.soundEnabled) {
                    game.sound.stop();
                } else {
                    // Turning sound on only queues the music; resumeMusic starts it.
                    musicPending = true;
                }
                break;
            case 1:
                lastAction = choice;
                // Falls through into default, which only breaks.
                GameScreen2.vibrationEnabled = !GameScreen2.vibrationEnabled;
            default:
                break;
            case 2:
                next = createSubScreen(MENU_SETTINGS);
                next.menuId = MENU_SETTINGS;
                lastAction = choice;
            }
        } else if (source == helpMenu) {
            // menuId tells the two confirmations apart. Confirming MENU_SETTINGS resets the store,
            // sets the level to 1 and queues music if soundOn was still false. Declining goes back
            // to the main settings, whose default menuId already equals MENU_MAIN. Confirming
            // MENU_HELP calls exitGame and leaves next null.
            if (menuId == MENU_SETTINGS) {
                if (choice == 0) {
                    ScoreStore.getInstance().reset();
                    game.levelNumber = 1;
                    next = createStartMenu();
                    if (!soundOn) {
                        musicPending = true;
                        soundOn = true;
                    }
                 } else {
                    next = createSubScreen(MENU_MAIN);
                 }
            } else if (menuId == MENU_HELP) {
                if (choice == 0) {
                    game.exitGame();
                 } else {
                    next = createStartMenu();
                 }
            }
        }

        return next;
    }

    /**
     * Clearing the panels and this screen's labels makes the next createSubScreen rebuild
     * settingsMenu from the current flags.
     */
    private void clearMenus() {
        helpMenu = null;
        labels = null;
        settingsMenu = null;
    }

    /**
     * Returns a cached image, loading it from imagePaths on first use. An Exception returns null
     * with no retry. Any other Throwable leaves the slot empty, so the whole cache is released and
     * the load is retried recursively.
     */
    static final Image loadImage(int imageId) {
        if (images[imageId] == null) {
            try {
                images[imageId] = Image.createImage(imagePaths[imageId]);
            } catch (Exception error) {
                // a missing or unreadable image is no memory shortage: the slot stays empty
                return null;
            } catch (Throwable error) {
            }

            // out of memory: drop every cached image and try again
            if (images[imageId] == null) {
                releaseImages();
                return loadImage(imageId);
            }
        }

        return images[imageId];
    }

    /**
     * Drops every cached image so later draws reload them one by one; gc and yield give the
     * collector a chance to run before the retry.
     */
    static final void releaseImages() {
        for(int i = 0; i < images.length; ++i) {
            images[i] = null;
        }

        System.gc();
        Thread.yield();
    }

    /**
     * Starts the music once per request. musicPending is cleared here and set again by startApp,
     * the sound toggle and the reset, and nothing plays until soundOn is true.
     */
    static final void resumeMusic() {
        if (musicPending && soundOn) {
            musicPending = false;
            game.sound.play();
        }
    }

    static final String[] imagePaths = {
        "/arrow.png", "/bg_bridge.png", "/bg_castle.png", "/bg_forest.png", "/bg_forest_sky.png", "/collect.png", "/corner.png",
        "/dialog_selector.png", "/enemy_dead.png", "/enemy_stand.png", "/enemy_walk.png", "/fairy_cage.png",
        "/fairys.png", "/fairys_bar.png", "/fairys_climbing.png", "/icon_back.png", "/icon_forward.png", "/icon_menu.png",
        "/icon_navegate.png", "/icon_skip.png", "/item.png", "/item2.png", "/item_bridge.png", "/item_collect.png",
        "/item_elevation.png", "/item_elevation_action.png", "/item_life.png", "/item_plant.png", "/item_smoke.png",
        "/item_turn.png", "/items.png", "/letters_big.png", "/letters_little.png", "/level_exit.png", "/level_exit_light.png",
        "/level_exit_open.png", "/level_exit_peq.png", "/level_map.png", "/life.png", "/life_bar.png", "/line_horizontal_bottom.png",
        "/line_horizontal_top.png", "/line_vertical_left.png", "/line_vertical_right.png", "/meantime_logo.png",
        "/numbers.png", "/pattern.png", "/player_attack.png", "/player_flight.png", "/player_flight_attack.png",
        "/player_jump_fall.png", "/player_jump_start.png", "/player_jump_turn.png", "/player_stand.png", "/player_swing.png",
        "/player_use_item.png", "/player_walk.png", "/player_yo.png", "/score.png", "/splash_fairy.png", "/splash_logo.png",
        "/splash_pumpkin.png", "/splash_pumpkin_eyes.png", "/splash_zaap_arms1.png", "/splash_zaap_body.png",
        "/splash_zaap_hat.png", "/splash_zaap_smile.png", "/superscape_logo.png", "/tile_set.png", "/trap.png", "/tutorials.png"
  };

    /**
     * Glyph order must match the letters_big strip cell by cell: 62 characters, capitals only,
     * since text is uppercased before lookup.
     */
    private static final char[] baseCharCodes = new char[]{
        '?', '¿', '!', '¡', ':', '.', ',', '-', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z', '\'', '/', '#', 'Á', 'À', 'Â', 'Ã', 'Ä', 'É', 'È', 'Ê', 'Ë', 'Í', 'Ì', 'Î', 'Ï', 'Ó', 'Ò', 'Ô', 'Õ', 'Ö',
        'Ú', 'Ù', 'Û', 'Ü', 'Ç', 'Ñ', 'ß'
    };

    static {
        // Font.getFont(0, 0, 8) is the small plain system font, used to measure and wrap the table
        // and message text.
        smallFont = Font.getFont(0, 0, 8);
    }

    public static final String baseCharset = new String(baseCharCodes);

    /**
     * The same 62 characters as the base set, followed by digits at indices 62 to 71, for the
     * letters_little strip.
     */
    private static final char[] extendedCharCodes = new char[]{
        '?', '¿', '!', '¡', ':', '.', ',', '-', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z', '\'', '/', '#', 'Á', 'À', 'Â', 'Ã', 'Ä', 'É', 'È', 'Ê', 'Ë', 'Í', 'Ì', 'Î', 'Ï', 'Ó', 'Ò', 'Ô', 'Õ', 'Ö',
        'Ú', 'Ù', 'Û', 'Ü', 'Ç', 'Ñ', 'ß',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    public static final String extendedCharset = new String(extendedCharCodes);
    /**
     * Twelve glyphs for the numbers strip: ten digits, 'A' and '%'.
     */
    private static final char[] hexCharCodes = new char[]{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', '%'
    };
    public static final String hexCharset = new String(hexCharCodes);
    /**
     * 0, 1 or 2; selects the branch taken in render, onKey and onAction.
     */
    private int kind;
    /**
     * Splash stage: 1 while animating, 2 while waiting for a key, 3 once the start menu is shown.
     * It is static and starts at 1 only once, so later start screens go straight to the menu.
     */
    private static int stage = 1;
    /**
     * Index of the last start-menu choice, restored as the highlight when the panel is rebuilt.
     */
    private static int lastChoice;
    private static PopupPanel startMenu;
    private static int animStep = 0;
    private PopupPanel menu;
    /**
     * Screen that backScreen returns to; only type 1 screens get one.
     */
    private MenuScreen parent;
    protected int screenType;
    /**
     * 0 when the settings were opened from the start menu; any other value sends the settings exit
     * to game.gameState.
     */
    public static int selectedIndex;

    /**
     * Last settings item acted on, restored as the highlight of a rebuilt settings panel.
     */
    private static int lastAction;

    /**
     * A pending request to start music, consumed by resumeMusic.
     */
    static boolean musicPending = true;
    /**
     * Stays false until the splash starts animating, so no music plays before then.
     */
    static boolean soundOn = false;

    private static GameScreen2 game;
    /**
     * Four settings labels, used as the settingsMenu item array when this screen builds it.
     */
    private String[] labels = new String[4];
    private static PopupPanel settingsMenu;
    private static PopupPanel helpMenu;
    public int menuId;
    /**
     * Submenu ids compared with menuId.
     */
    public static int MENU_MAIN = 0;
    public static int MENU_SETTINGS = 1;
    public static int MENU_HELP = 2;
    /**
     * pauseApp in MIDletController sets this to 2.
     */
    static int pauseState = 0;
}
