/*
 * Runs one level on screen as a state machine driven by render: state 0 picks an edge, 1 opens the
 * view from it, 2 walks the camera along game2's spawn points while showing the level number, 3 is
 * play, 4 hands over to the pause popup, and 5 to 7 draw further play views. update advances the
 * shared GameScreen2 once per frame. render turns world positions into screen positions from
 * cameraCol, cameraRow and their pixel offsets, then draws the map, actors and HUD. In states 3
 * and 5, key presses and releases go on to game2, and onAction carries out the popup's choices.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayScene extends MenuScreen implements ActionListener {

	public int state;
	public int nextState;
	public int frameCounter;
	public boolean alternate;
	public int delay = 60;
	private GameScreen2 game2 = MIDletController.getInstance().gameState;
	private Sprite[] enemies;
	private Sprite[] projectiles;
	private Coin[] items;
	private int direction;
	private int pathIndex;
	/**
	 * viewX, viewY, viewW and viewH form the screen rectangle that the opening transition reveals
	 * and that drawActors culls against; once the transition ends they span the full 176 by 220
	 * screen.
	 */
	private int viewX;
	private int viewY;
	private int viewH = 220;
	private int viewW = 176;
	public boolean escaped;
	public PopupPanel menu2;
	public boolean showHint;
	public int labelX;
	public int labelY;
	public int extraCounter;
	/**
	 * Static, so the count carries over to a new PlayScene; the HUD shows game2.actors.length
	 * minus this value.
	 */
	public static int collected = 0;
	public int coins;
	public int currentSlot;
	public boolean showSlot;
	public int pending;
	public int warning;
	public int messageTimer;

	public PlayScene() {
		// These assignments share game2's arrays rather than copying them; projectiles reads
		// game2.items and items reads game2.actors.
		enemies = game2.enemies;
		projectiles = game2.items;
		items = game2.actors;

		menu2 = new PopupPanel(this, this, new String[]{Strings.strings[17],
				Strings.strings[18], Strings.strings[19], Strings.strings[1],
				Strings.strings[3], Strings.strings[21] }, 0, 0,
				2,
				120, 80);
		showHint = false;
	}

	public final void update() {
		try {
			// If game2.update throws, tickTimers and the frame counter are skipped for that frame,
			// which also holds back the text drawn with frameCounter.
			game2.update();
			game2.tickTimers();
			frameCounter++;
		} catch (Exception exception) {
		}
	}

	public final void render(Graphics g) {
		switch (state) {
		default:
			return;

		case 0: { // pick the edge the level view opens from
			// nextInt() % 4 lies in -3..3 and the sign is then dropped, so -2 becomes 2. Direction
			// 0 opens from the top, 1 from the left, 2 from the bottom and 3 from the right.
			direction = GameScreen2.random.nextInt() % 4;

			if (direction < 0) {
				direction = -direction;
			}
			// This frame draws nothing; the transition starts on the next render.
			state = 1;
		}
			return;

		case 1: // opening transition
			drawTransition(g);
			drawMap(g);
			drawActors(g);
		return;

		case 2: // camera walks through the level before play starts
			// advanceWalk returns true only on the frame the walk ends on level 1; that frame
			// breaks out of the switch and draws nothing, although state is already 3.
			if (!advanceWalk()) {
				drawMap(g);
				drawActors(g);
				drawHud(g);
				drawStatus(g);
				return;
			}
			break;

		case 3:
		{
			drawMap(g);
			if (showHint)
			{
				drawSpeechBubble(g);
			}
			drawActors(g);
			drawHud(g);

			// Each arrow image sits 2 px above the bottom edge, the right one 4 px from the right
			// edge and the left one 2 px from the left, and each is drawn inside a clip of its own
			// size.
			int rightArrowX = 176
					- MenuScreen.loadImage(17).getWidth() - 4;
			int arrowY = 220
					- MenuScreen.loadImage(17).getHeight() - 2;
			LevelLoader.setClipRect(g, rightArrowX, arrowY,
					MenuScreen.loadImage(17).getWidth(),
					MenuScreen.loadImage(17).getHeight());
			g.drawImage(MenuScreen.loadImage(17), rightArrowX,
					arrowY, 20);

			LevelLoader.setClipRect(g, 2, arrowY,
					MenuScreen.loadImage(18).getWidth(),
					MenuScreen.loadImage(18).getHeight());
			g.drawImage(MenuScreen.loadImage(18), 2, arrowY,
					20);
		}
		return;

		case 4: // open the pause menu
			// The view is reset to full screen so this last play frame is drawn unclipped before
			// the images are released and menu2 becomes the scene.
			viewX = 0;
			viewY = 0;
			viewW = 176;
			viewH = 220;
			drawMap(g);
			drawActors(g);
			drawHud(g);
			game2.player.resetInputs();
			MenuScreen.releaseImages();
			if (MIDletController.getInstance() != null) {
				MenuScreen.midlet.screenManager.setScene(menu2);
			}
			return;

		case 5:
		{
			game2.player.resetInputs();
			drawMap(g);
			drawActors(g);
			drawHud(g);

			// Centres text on x 88 at 7 px per character, with the division done after the
			// multiply, so a 10-character string starts at 88 - 35 = 53.
			int textX = 88
					- 7
					* Strings.strings[35].length() / 2;

			drawTextAligned(Strings.strings[35], textX, 105, 1,
					frameCounter / 3, 2, 1,
					20, g);

			int arrowY = 220
					- MenuScreen.loadImage(15).getHeight() - 2;
			LevelLoader.setClipRect(g, 6, arrowY,
					MenuScreen.loadImage(15).getWidth(),
					MenuScreen.loadImage(15).getHeight());
			g.drawImage(MenuScreen.loadImage(15), 6, arrowY,
					20);
		}
		return;

		case 6:
			drawMap(g);
			drawHud(g);
			break;

		case 7:
		{
			drawMap(g);
			drawActors(g);
			drawHud(g);
			return;
		}
		}
	}

	public final void drawHud(Graphics g) {
		// Image 39 goes at the left, then one icon per life up to three, 14 px apart at x 23, 37
		// and 51; lives of 3 or more show all three.
		g.drawImage(MenuScreen.loadImage(39), 0, 2,
				20);
		if (game2.player.lives > 0) {
			g.drawImage(MenuScreen.loadImage(38), 23, 4,
					20);
		}
		if (game2.player.lives > 1) {
			g.drawImage(MenuScreen.loadImage(38), 37, 4,
					20);
		}
		if (game2.player.lives > 2) {
			g.drawImage(MenuScreen.loadImage(38), 51, 4,
					20);
		}
		g.drawImage(MenuScreen.loadImage(13), 70, 2,
				20);

		// Pads the number to two digits, so 7 prints as 07, while 123 keeps all three digits.
		String scoreText = "" + coins;
		if (scoreText.length() < 2) {
			scoreText = "0" + scoreText;
		}
		MenuScreen.drawText(scoreText, 92, 4,
				2, 20, g);

		// The number of game2.actors not yet collected, padded the same way.
		String livesText = "" + (game2.actors.length - collected);
		if (livesText.length() < 2) {
			livesText = "0" + livesText;
		}
		MenuScreen.drawText(livesText, 117, 4,
				2, 20, g);

		// Clips to a 40 by 40 box at the top-right corner. Drawing image 30 at 176 - (n + 1) * 40
		// puts its pixels 40n to 40n + 39 in that box, so n = 1 draws at 96 and strip pixels 40 to
		// 79 land at x 136.
		LevelLoader.setClipRect(g, 136, 0, 40, 40);

		if (pending > 0) {
			if (showSlot) {
				g.drawImage(MenuScreen.loadImage(30), 176
						- ((currentSlot + 1) * 40), 0, 20);
				MenuScreen.drawText("" + game2.player.stockCount[currentSlot], 163, 20,
						2, 20, g);
			} else {
				// The fixed offsets pick fixed cells: -104 shows pixels 240 to 279 (cell 6), and
				// -64 below shows cell 5.
				g.drawImage(MenuScreen.loadImage(30), -104, 0, 20);
			}
		} else if (game2.player.carriedBlock == -1) {
			g.drawImage(MenuScreen.loadImage(30), -64, 0, 20);
			MenuScreen
					.drawText("A", 163, 20,
							2,
							20, g);
		} else {
			g.drawImage(MenuScreen.loadImage(30), 176
					- ((game2.player.carriedBlock + 1) * 40), 0, 20);
			MenuScreen.drawText("" + game2.player.stockCount[game2.player.carriedBlock],
					163, 20, 2, 20, g);
		}

		// Restores the full-screen clip so the centred messages below are not cut down to the slot
		// box.
		LevelLoader.setClipRect(g, 0, 0, 176, 220);

		if (warning > 0) {
			int textX = 88
					- 7
					* Strings.strings[41].length() / 2;
			drawTextAligned(Strings.strings[41], textX, 68,
					1, frameCounter, 2, 1,
					20, g);
		}
		if (messageTimer > 0) {
			int textX = 88 - 7
					* Strings.strings[33].length() / 2;
			drawTextAligned(Strings.strings[33], textX, 68, 1,
					frameCounter / 3, 2, 1,
					20, g);
			textX = 88 - 7
					* Strings.strings[34].length() / 2;
			// The second line is placed half of image 32's height below the first.
			int textY = 68 + MenuScreen.loadImage(32).getHeight()
					/ 2;
			drawTextAligned(Strings.strings[34], textX,
					textY, 1, frameCounter / 3, 2, 1,
					20, g);
		}
	}

	// Widens the visible area step by step from the chosen edge, then moves on to state 2.
	private void drawTransition(Graphics g) {
		// The first call for each direction is recognised by the view still being full size in
		// state 1, and it collapses the view to a 4 px strip at that edge. Each later call grows
		// the strip by 8 px and clamps it. From the top, viewH runs 4, 12, … 220, reaching full
		// height after 27 steps.
		switch (direction) {
		case 0:
			if (state == 1 && viewH == 220) {
				viewH = 4;
				break;
			}

			viewH += 8;
			if (viewH >= 220) {
				viewH = 220;
				state = 2;
			}
			break;

		case 1:
			if (state == 1 && viewW == 176) {
				viewW = 4;
				break;
			}
			viewW += 8;
			if (viewW >= 176) {
				viewW = 176;
				state = 2;
			}
			break;

		case 2:
			if (state == 1 && viewY == 0) {
				// Bottom edge: the strip starts at y 216 with height 4, and each step moves its
				// top up 8 px while the height grows 8 px, so its bottom stays at 220.
				viewY = viewH - 4;
				viewH -= viewY;
				break;
			}

			viewY -= 8;
			viewH += 8;
			if (viewY <= 0) {
				viewY = 0;
				viewH = 220;
				state = 2;
			}
			break;

		case 3:
			if (state == 1 && viewX == 0) {
				// Same as the bottom case but horizontal, keeping the strip's right side at 176.
				viewX = viewW - 4;
				viewW -= viewX;
				break;
			}
			viewX -= 8;
			viewW += 8;
			if (viewX <= 0) {
				viewX = 0;
				viewW = 176;
				state = 2;
			}
			break;
		}
		// The clip is left set on g so that drawMap and drawActors in this frame draw only inside
		// the revealed area.
		LevelLoader.setClipRect(g, viewX, viewY, viewW, viewH);
	}

	private void drawStatus(Graphics g) {
		String messageText = null;
		// Levels 1 to 3, 4 to 6, and 7 upward each get their own message; levels 0 or below take
		// the first one.
		if (game2.levelNumber <= 3) {
			messageText = Strings.strings[43];
		} else if (game2.levelNumber <= 6) {
			messageText = Strings.strings[44];
		} else {
			messageText = Strings.strings[45];
		}
		// Centres the label plus room for two more characters at 8 px each. A 5-character label
		// starts at 88 - 8 * 7 / 2 = 60, and the number starts one character past its end, at 60 +
		// 48 = 108.
		int textX = 88 - 8
				* (Strings.strings[13].length() + 2) / 2;
		MenuScreen.drawText(Strings.strings[13], textX, 68,
				0, 20, g);

		textX = textX + 8
				* (Strings.strings[13].length() + 1);
		MenuScreen.drawText("" + game2.levelNumber, textX, 70,
				2, 20, g);

		textX = 88 - 8 * messageText.length() / 2;
		MenuScreen.drawText(messageText, textX, 83,
				0, 20, g);
	}

	// Moves the camera through the level's path points; returns true once the path is done on level 1.
	private boolean advanceWalk() {
		boolean shown = false;
		// With every path point reached, the camera steps right once per frame until cameraOffX
		// equals (posX - 88) % 16; posX 120 gives 0 and posX 130 gives 10.
		if (pathIndex == game2.spawnPoints.length) {
			int camOffset = (game2.player.posX - 88) % 16;

			// Within 11 columns (176 / 16) of the end of tileMap, the target offset becomes 0 so
			// the camera settles on a whole column. A negative result, from posX below 88, ends
			// the walk at once.
			if (game2.cameraCol >= game2.tileMap.length - 11
					&& camOffset > 0) {
				camOffset = 0;
			}
			if (camOffset >= 0 && camOffset != game2.cameraOffX) {
				game2.moveRight();
			} else {
				state = 3;
				game2.paused = false;
				try {
					if (game2.levelNumber == 1) {
						// Only level 1 returns true, which makes render skip drawing on this
						// frame.
						shown = true;
					}
				} catch (Exception exception) {
				}
			}
		} else {
			int targetX = game2.spawnPoints[pathIndex][0];
			int targetY = game2.spawnPoints[pathIndex][1];
			// A point counts as reached only when column and row match and the horizontal pixel
			// offset is 0. Until then each call makes at most one horizontal and one vertical step
			// toward it.
			if (targetX == game2.cameraCol && game2.cameraOffX == 0
					&& targetY == game2.cameraRow) {
				pathIndex++;
			} else {
				if (game2.cameraCol < targetX) {
					game2.moveRight();
				} else if (game2.cameraCol > targetX) {
					game2.moveLeft();
				} else {
					// In the right column but with a leftover pixel offset, the camera keeps
					// moving the way this leg heads, judged from the previous point. On the first
					// point, or when both points share a column, nothing moves horizontally.
					if (game2.cameraOffX != 0 && pathIndex > 0) {
						if (targetX < game2.spawnPoints[pathIndex - 1][0]) {
							game2.moveLeft();
						} else if (targetX > game2.spawnPoints[pathIndex - 1][0]) {
							game2.moveRight();
						}
					}
				}
				if (game2.cameraRow < targetY) {
					game2.moveDown();
				} else if (game2.cameraRow > targetY) {
					game2.moveUp();
				}
			}
		}
		return shown;
	}

	private void drawMap(Graphics g) {
		// The map's screen origin is the negated camera pixel position, so column 3 with offset 5
		// gives x -53.
		int mapOriginX = -(game2.cameraCol * 16 + game2.cameraOffX);
		int mapOriginY = -(game2.cameraRow * 16 + game2.cameraOffY);

		LevelLoader.drawBackground(game2.levelNumber, mapOriginX, mapOriginY, g);
		game2.tileLayer.setPosition(mapOriginX, mapOriginY);
		game2.tileLayer.paint(g);
	}

	private void drawSpeechBubble(Graphics g) {
		int bubbleX = labelX - game2.cameraCol * 16 - game2.cameraOffX;
		// Using cameraRow - 1 puts the bubble 16 px lower than the plain tile conversion used for
		// the map would.
		int bubbleY = labelY - (game2.cameraRow - 1) * 16 - game2.cameraOffY;

		drawTextAligned(Strings.strings[31], bubbleX, bubbleY,
				1, frameCounter / 3, 2,
				1, 20, g);

		// Shifts x by half the difference of the two strings' widths, so the second line is
		// centred under the first.
		bubbleX += MenuScreen.smallFont
				.stringWidth(Strings.strings[31])
				/ 2
				- MenuScreen.smallFont
						.stringWidth(Strings.strings[32]) / 2;
		bubbleY += 14;
		drawTextAligned(Strings.strings[32], bubbleX, bubbleY, 1,
				frameCounter / 3, 2,
				1, 20, g);

		if (game2.spriteScroller != null) {
			// The sprite is placed below the text at half the first line's width minus frameWidth
			// / (2 * frames.length) and clipped to one frame. Drawing its sheet at x -
			// currentOffset lets only the current frame show through the clip.
			bubbleX += MenuScreen.smallFont
					.stringWidth(Strings.strings[31]) / 2
					- game2.spriteScroller.frameWidth
							/ (2 * game2.spriteScroller.frames.length);
			bubbleY += 14;
			LevelLoader.setClipRect(g, bubbleX,
					bubbleY, game2.spriteScroller.frameWidth,
					game2.spriteScroller.getHeight2());
			g.drawImage(MenuScreen
					.loadImage(game2.spriteScroller.tileId),
					bubbleX
							- game2.spriteScroller.currentOffset,
					bubbleY, 20);
		}
		LevelLoader.setClipRect(g, 0, 0, 176, 220);
	}

	private void drawActors(Graphics g) {

		int spriteRenderX;
		// originX and originY hold the camera's world pixel position; the culling tests compare
		// world positions against it plus the view rectangle.
		int originX = game2.cameraCol * 16 + game2.cameraOffX;
		int originY = game2.cameraRow * 16 + game2.cameraOffY;
		// Image 11 is placed at the world point (sceneTick, comboCount), with y shifted one tile
		// lower as in the speech bubble, and is drawn only if part of it overlaps the view.
		int spriteBoxX = game2.sceneTick - game2.cameraCol * 16
				- game2.cameraOffX;
		int spriteBoxY = game2.comboCount - (game2.cameraRow - 1) * 16
				- game2.cameraOffY;
		if (spriteBoxX > viewX
				- MenuScreen.loadImage(11).getWidth()
				&& spriteBoxY > viewY
						- MenuScreen.loadImage(11).getHeight()
				&& spriteBoxX <= viewX + viewW
				&& spriteBoxY <= viewY + viewH) {
			g.drawImage(MenuScreen.loadImage(11),
					spriteBoxX, spriteBoxY, 20);
		}

		// The door is drawn one tile above doorRow; its 32 by 32 cell comes from progressBar when
		// alternate is set and from bgScroller otherwise.
		spriteBoxX = (game2.doorCol - game2.cameraCol) * 16
				- game2.cameraOffX;
		spriteBoxY = (game2.doorRow - game2.cameraRow - 1)
				* 16
				- game2.cameraOffY;
		if (spriteBoxX > viewX - 32 && spriteBoxY > viewY - 35
				&& spriteBoxX <= viewX + viewW
				&& spriteBoxY <= viewY + viewH) {
			LevelLoader.setClipRect(g, spriteBoxX, spriteBoxY, 32, 32);
			if (alternate) {
				g.drawImage(MenuScreen
						.loadImage(game2.progressBar.tileId),
						spriteBoxX - game2.progressBar.currentOffset,
						spriteBoxY, 20);
			} else {
				g.drawImage(MenuScreen
						.loadImage(game2.bgScroller.tileId),
						spriteBoxX - game2.bgScroller.currentOffset,
						spriteBoxY, 20);
			}

			// The extra sprite sits 8 px right of and 25 px above the door, and is skipped once
			// its x reaches 176.
			if (game2.spriteScroller != null
					&& spriteBoxX + 8 < 176) {
				LevelLoader.setClipRect(g, spriteBoxX + 8,
						spriteBoxY - 25, game2.spriteScroller.frameWidth,
						game2.spriteScroller.getHeight2());
				g.drawImage(MenuScreen
						.loadImage(game2.spriteScroller.tileId),
						spriteBoxX + 8 - game2.spriteScroller.currentOffset,
						spriteBoxY - 25, 20);
			}
		}

		// Unlike the next two loops, this one has no null check, so every entry of enemies must be
		// non-null.
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].visible) {
				continue;
			}
			final Animation currentAnim = enemies[i].animations[enemies[i].state];
			spriteRenderX = enemies[i].posX - game2.cameraCol
					* 16 - game2.cameraOffX;
			if (enemies[i].posX + enemies[i].animations[enemies[i].state].frameWidth > originX
					+ viewX
					&& enemies[i].posX <= originX + viewX
					+ viewW
					&& enemies[i].posY
							+ currentAnim.getHeight2() > originY
							+ viewY
					&& enemies[i].posY <= originY + viewY
					+ viewH) {
				// A sprite whose left edge lies exactly on the view's right edge still passes the
				// test above; moving it 1 px left puts its first column on the view's last column.
				if (enemies[i].posX == originX + viewX
						+ viewW) {
					spriteRenderX--;
				}

				spriteBoxY = enemies[i].posY - game2.cameraRow * 16
						- game2.cameraOffY;
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, currentAnim.frameWidth,
						currentAnim.getHeight2());
				// Transform 2 mirrors horizontally, so the frame offset counts from the sheet's
				// right side: draw at x + currentOffset - (sheet width - frame width).
				if (currentAnim.flipped) {
					GameDisplay.drawRegion(MenuScreen
							.loadImage(currentAnim.tileId), spriteRenderX
							+ currentAnim.currentOffset
							- (MenuScreen
									.loadImage(currentAnim.tileId)
									.getWidth() - currentAnim.frameWidth),
							spriteBoxY, 20, 2, g);
				} else {
					GameDisplay.drawRegion(MenuScreen
							.loadImage(currentAnim.tileId), spriteRenderX
							- currentAnim.currentOffset, spriteBoxY, 20,
							0, g);
				}
			}

			// left child: drawn in two halves, the lower one mirrored
			if (enemies[i].leftChild != null
					&& enemies[i].leftChild.slotIndex > 40) {
				spriteRenderX = enemies[i].leftChild.posX
						- game2.cameraCol * 16
						- game2.cameraOffX;
				spriteBoxY = enemies[i].leftChild.posY
						- game2.cameraRow * 16
						- game2.cameraOffY;
				spriteBoxY -= 16;
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, 16, 15);
				GameDisplay
						.drawRegion(
								MenuScreen
										.loadImage(enemies[i].leftChild.animations[0].tileId),
								spriteRenderX
										- enemies[i].leftChild.animations[0].currentOffset,
								spriteBoxY, 20, 0, g);
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY + 15, 16,
						enemies[i].leftChild.animations[0].getHeight2());
				GameDisplay
						.drawRegion(
								MenuScreen
										.loadImage(enemies[i].leftChild.animations[0].tileId),
								spriteRenderX
										+ enemies[i].leftChild.animations[0].currentOffset
										- (MenuScreen
												.loadImage(enemies[i].leftChild.animations[0].tileId)
												.getWidth() - enemies[i].leftChild.animations[0].frameWidth),
								spriteBoxY, 20, 2, g);
			}
			// The right child gets a single unmirrored draw, one tile up and clipped 16 px wide.
			if (enemies[i].rightChild != null
					&& enemies[i].rightChild.slotIndex > 40) {
				spriteRenderX = enemies[i].rightChild.posX
						- game2.cameraCol * 16 - game2.cameraOffX;
				spriteBoxY = enemies[i].rightChild.posY
						- game2.cameraRow * 16 - game2.cameraOffY;
				spriteBoxY -= 16;
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, 16,
						enemies[i].rightChild.animations[0].getHeight2());
				GameDisplay.drawRegion(
						MenuScreen
								.loadImage(enemies[i].rightChild.animations[0].tileId),
						spriteRenderX
								- enemies[i].rightChild.animations[0].currentOffset,
						spriteBoxY, 20, 0, g);
			}

			// The rest of the loop only handles kind 1 in mode 2 outside state 3, and such an
			// entry must be a Platform or the cast below throws ClassCastException.
			if (enemies[i].kind != 1
					|| enemies[i].mode != 2
					|| enemies[i].state == 3) {
				continue;
			}

			// platform body: alternating middle tiles and a mirrored end tile
			spriteRenderX = enemies[i].posX
					- game2.cameraCol * 16 - game2.cameraOffX;
			spriteBoxY = enemies[i].posY - game2.cameraRow
					* 16 - game2.cameraOffY;
			Platform platform = (Platform) enemies[i];
			LevelLoader.setClipRect(g, 0, 0,
					176, 220);

			// tiles counts the tiles: the head was drawn above, tiles 1 to tiles-2 alternate between two
			// source offsets, and one mirrored end tile follows. Size 5 puts middle tiles at +16,
			// +32 and +48 and the end at +64. Tiles at x 176 or beyond are skipped.
			for (int j = 1; j < platform.tiles - 1; j++) {
				spriteRenderX += 16;
				if (spriteRenderX < 176) {
					LevelLoader.setClipRect(g, spriteRenderX,
							spriteBoxY, 16, 16);
					if (j % 2 == 0) {
						GameDisplay
								.drawRegion(
										MenuScreen
												.loadImage(currentAnim.tileId),
										spriteRenderX
												- currentAnim.currentOffset,
										spriteBoxY, 20, 0, g);
					} else {
						// Odd tiles use the left child's frame offset on the platform's own sheet,
						// so platform.leftChild must be set whenever tiles is 3 or more.
						GameDisplay.drawRegion(
								MenuScreen
										.loadImage(currentAnim.tileId),
								spriteRenderX
										- platform.leftChild.animations[0].currentOffset,
								spriteBoxY, 20, 0, g);
					}
				}
			}
			// The mirrored end tile goes one step past the last middle tile; with tiles at 2 or
			// less it lands right after the head, at +16.
			spriteRenderX += 16;
			if (spriteRenderX < 176) {
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, currentAnim.frameWidth,
						currentAnim.getHeight2());
				GameDisplay
						.drawRegion(
								MenuScreen.loadImage(currentAnim.tileId),
								spriteRenderX
										+ currentAnim.currentOffset
										- (MenuScreen
												.loadImage(currentAnim.tileId)
												.getWidth() - currentAnim.frameWidth),
								spriteBoxY, 20, 2, g);
			}
		}

		for (int i = 0; i < projectiles.length; i++) {
			if (projectiles[i] == null
					|| !projectiles[i].visible) {
				continue;
			}

			final Animation currentAnim = projectiles[i].animations[projectiles[i].state];
			spriteRenderX = projectiles[i].posX - game2.cameraCol
					* 16 - game2.cameraOffX;

			// The left bound is widened by the frame bounds' left and width so sprites entering from
			// the left still draw.
			if (projectiles[i].posX + currentAnim.frameWidth > originX
					+ viewX - currentAnim.bounds.left
					- currentAnim.bounds.width
					&& projectiles[i].posX <= originX + viewX
					+ viewW
					&& projectiles[i].posY
							+ currentAnim.getHeight2() > originY
							+ viewY
					&& projectiles[i].posY <= originY + viewY
					+ viewH) {
				if (projectiles[i].posX == originX + viewX
						+ viewW) {
					spriteRenderX--;
				}
				spriteBoxY = projectiles[i].posY - game2.cameraRow
						* 16 - game2.cameraOffY;
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, currentAnim.frameWidth,
						currentAnim.getHeight2());
				if (currentAnim.flipped) {
					GameDisplay
							.drawRegion(
									MenuScreen.loadImage(currentAnim.tileId),
									spriteRenderX
											+ currentAnim.currentOffset
											- (MenuScreen
													.loadImage(currentAnim.tileId)
													.getWidth() - currentAnim.frameWidth),
									spriteBoxY, 20, 2, g);
				} else {
					GameDisplay.drawRegion(
							MenuScreen.loadImage(currentAnim.tileId),
							spriteRenderX - currentAnim.currentOffset,
							spriteBoxY, 20, 0, g);
				}
			}
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i] == null
					|| !items[i].visible) {
				continue;
			}

			final Animation currentAnim = items[i].animations[items[i].state];
			spriteRenderX = items[i].posX - game2.cameraCol * 16
					- game2.cameraOffX;
			if (items[i].posX > originX + viewX
					- currentAnim.bounds.left
					- currentAnim.bounds.width
					&& items[i].posX <= originX + viewX + viewW
					&& items[i].posY
							+ currentAnim.getHeight2() > originY + viewY
					&& items[i].posY <= originY + viewY + viewH) {
				if (items[i].posX == originX + viewX
						+ viewW) {
					spriteRenderX--;
				}
				spriteBoxY = items[i].posY - game2.cameraRow * 16
						- game2.cameraOffY;
				LevelLoader.setClipRect(g, spriteRenderX,
						spriteBoxY, currentAnim.frameWidth,
						currentAnim.getHeight2());
				// A done item still has its clip set here but is not drawn.
				if (!items[i].done) {
					if (currentAnim.flipped) {
						GameDisplay
								.drawRegion(
										MenuScreen
												.loadImage(currentAnim.tileId),
										spriteRenderX
												+ currentAnim.currentOffset
												- (MenuScreen
														.loadImage(currentAnim.tileId)
														.getWidth() - currentAnim.frameWidth),
										spriteBoxY, 20, 2, g);
					} else {
						GameDisplay
								.drawRegion(
										MenuScreen
												.loadImage(currentAnim.tileId),
										spriteRenderX
												- currentAnim.currentOffset,
										spriteBoxY, 20, 0, g);
					}
				}
			}
		}

		// Any exception while drawing the player is dropped, so the full-screen clip is still
		// restored below.
		try {

			if (game2.player != null && game2.player.visible) {
				final Animation currentAnim = game2.player.animations[game2.player.state];
				spriteRenderX = game2.player.posX
						- game2.cameraCol * 16
						- game2.cameraOffX;
				if (game2.player.posX > originX + viewX
						- currentAnim.bounds.width
						- currentAnim.bounds.left
						&& game2.player.posX <= originX + viewX
								+ viewW
						&& game2.player.posY <= originY + viewY
								+ viewH
						&& game2.player.posY
								+ currentAnim.getHeight2() > originY
								+ viewY) {
					spriteBoxY = game2.player.posY
							- game2.cameraRow * 16 - game2.cameraOffY;
					LevelLoader.setClipRect(g, spriteRenderX,
							spriteBoxY, currentAnim.frameWidth,
							currentAnim.getHeight2());
					if (currentAnim.flipped) {
						GameDisplay
								.drawRegion(
										MenuScreen
												.loadImage(currentAnim.tileId),
										spriteRenderX
												+ currentAnim.currentOffset
												- (MenuScreen
														.loadImage(currentAnim.tileId)
														.getWidth() - currentAnim.frameWidth),
										spriteBoxY, 20, 2, g);
					} else {
						GameDisplay.drawRegion(
								MenuScreen.loadImage(currentAnim.tileId),
								spriteRenderX - currentAnim.currentOffset,
								spriteBoxY, 20, 0, g);
					}
				}
			}
		} catch (Exception exception) {
		}
		LevelLoader.setClipRect(g, 0, 0, 176, 220);
	}

	public final void setLabelPosition(int x, int y) {
		// Stores x shifted left by half the width of strings[31], so the bubble's first line is
		// centred on x; y is kept as given.
		labelX = x
				- MenuScreen.smallFont
						.stringWidth(Strings.strings[31])
				/ 2;
		labelY = y;
	}

	public final MenuScreen onKey(int key) {
		// Any key during the camera walk skips it: play starts at once and game2 places its
		// camera, and on any level other than 1 shopForm is cleared.
		if (state == 2) {
			state = 3;
			game2.paused = false;
			game2.updateCamera();
			try {
				if (game2.levelNumber != 1) {
					game2.shopForm = null;
				}
			} catch (Exception exception) {
			}
			game2.sound.play();
		} else {
			if (state == 3 || state == 5) {
				// In states 3 and 5 game2 decides: a screen it returns becomes the next scene,
				// while null keeps this one.
				return game2.handleKeyPressed(key);
			}
			if (state == 7) {
				game2.showBanner();
			}
		}
		return null;
	}

	public final MenuScreen onAction(int action, PopupPanel panel) {
		// The first action from any panel other than menu2 only sets escaped and is otherwise
		// ignored; later ones go through the switch below.
		if (panel != menu2 && !escaped) {
			escaped = true;
			return null;
		}
		switch (action) {
		case 0:
		case -1: {
			game2.paused = false;
			state = 3;
			// -1 only resumes play. 0 also releases images and applies a queued nextState once, so
			// nextState 5 lands in state 5 with game2 paused and pendingKey cleared.
			if (action == -1) {
				return null;
			}
			MenuScreen.releaseImages();
			if (nextState != 0) {
				state = nextState;
				nextState = 0;
				if (state == 5) {
					game2.paused = true;
					game2.pendingKey = 0;
				}
			}
		}
			break;

		case 1: {
			try {
				// A failed restart is ignored and this scene stays current.
				game2.restartLevel();
			} catch (IOException exception) {
			}
		}
			break;

		case 2: {
			GameScreen.openedFrom = 1;
			return new GameScreen();
		}

		case 3: {
			MenuScreen.selectedIndex = 1;
			return MenuScreen
					.createSubScreen(MENU_MAIN);
		}

		case 4: {
			return MenuScreen.createScreen(1,
					this);
		}

		case 5: {
			soundOn = true;
			musicPending = true;
			return MenuScreen.createStartMenu();
		}
		}
		return null;
	}

	public final MenuScreen nextScreen(int key) {
		if (state == 3 || state == 5) {
			// Releases reach game2 only in states 3 and 5; this method returns null in every
			// state, so a release never changes the scene.
			game2.handleKeyReleased(key);
		}
		return null;
	}

	public final void reset() {
		alternate = false;
		// State 0 makes the next render pick a new opening edge, pathIndex 0 restarts the camera
		// walk, and the arrays are read again so drawing uses game2's current ones.
		state = 0;
		pathIndex = 0;
		enemies = game2.enemies;
		projectiles = game2.items;
		items = game2.actors;
	}

	public final void addTime(int amount) {
		frameCounter += amount;
	}
}
