/*
 * Draws every screen of the game on a 240 by 320 MIDP Graphics, and owns the sprites, images and
 * fonts it draws with, which loadResource fills and unloadResource clears by slot number. Menus,
 * prompts, rankings and result pages read their text and state from GameState statics. The race
 * view layers an offscreen tile buffer, track objects, cars, weather and the HUD. initMap builds
 * that buffer with redrawTiles, each scroll method rewrites one edge row or column and moves the
 * wrap point in halfViewW and halfViewH, and drawTiledBackground stitches the buffer back together
 * around that point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    /**
     * Wrap point of the tile buffer: the buffer pixel where the view's first tile column
     * (halfViewW) and first tile row (halfViewH) are stored. redrawTiles sets them to half the
     * buffer size, the scroll methods move them by one tileSize, and drawTiledBackground splits
     * the buffer at them.
     */
    private static int halfViewW;
    private static int halfViewH;
    private static GameState game;
    /**
     * Slot tables filled by loadResource and emptied by unloadResource; the slot number is the
     * type argument of those calls. Draw methods index them directly, so a slot must be loaded
     * before a screen that uses it is drawn.
     */
    public static Sprite[] sprites = new Sprite[19];
    /**
     * Among the image slots, 22 to 36 hold the fifteen level previews and 20 is a mutable
     * full-screen image. drawInfoScreen reads 6 to 9 as world type plus 6 and 10 to 13 as weather
     * type plus 10.
     */
    public static Image[] images = new Image[43];
    public static BitmapFont[] fonts = new BitmapFont[5];
    public static int speedoWidth;
    /**
     * These anchor values are sums of the MIDP Graphics anchor bits: 20 is TOP|LEFT, 24 is
     * TOP|RIGHT, 17 is TOP|HCENTER and 3 is HCENTER|VCENTER.
     */
    public static int anchorLeft = 20;
    public static int anchorRight = 24;
    public static int anchorCenter = 17;
    public static int anchorMiddle = 3;
    /**
     * Height of the loading bar frame in drawLoadBar; drawRect covers barHeight + 1 rows, so the
     * clip there is one pixel taller to keep the frame's bottom edge.
     */
    public static short barHeight = 6;
    public static ResourceTable strings = null;
    public static short defaultTileSize = 40;
    /**
     * Tile edge in pixels for the map tiles, the tile buffer and the tileset in images[2]. windowW
     * and windowH are computed from it once, when the class is initialised: 32 * 7 = 224.
     */
    public static short tileSize = 32;
    public static int lineHeight;
    private static Image tileImage;
    public static String playerName;
    public static short fallbackTile = 39;
    /**
     * Reach of one path segment along each axis. findTile treats a record as covering a point when
     * the point lies between the record's start and that start plus this value.
     */
    public static short windowW = (short)(tileSize * 7);
    public static short windowH = (short)(tileSize * 7);
    /**
     * World position of the view. Screen positions are world minus camera, and for objects, road
     * lines and cars also minus one tileSize, matching the one-tile margin in drawTiledBackground.
     */
    public static short cameraX;
    public static short cameraY;
    public static short viewW;
    public static short viewH;
    /**
     * Number of tiles in the buffer, gridCols * gridRows, set by initMap; redrawTiles visits this
     * many.
     */
    public static short tileCount;
    public static short tilesPerRow = 8;
    /**
     * The value GameState.findTrack is compared with to mean that no segment was found; findTile
     * then falls back to fallbackTile.
     */
    public static short noTile = -1;
    /**
     * pathData and objectData are read as records of stride shorts. Field tileIdOffset is the id
     * or segment type, xIndexOffset the x, and yIndexOffset the y. Indices into these arrays point
     * at a record start and move by stride.
     */
    public static short xIndexOffset = 1;
    public static short yIndexOffset = 2;
    public static short tileIdOffset = 0;
    public static short stride = 3;
    /**
     * Size of the clip square each object sprite is drawn in, and the margin used when choosing
     * which objects lie near the camera.
     */
    public static short spriteRadius = 120;
    public static short visRange = 100;
    /**
     * Object ids below 27 come from sprites[2]. Ids 27 to 51 come from sprites[7] with 27
     * subtracted, and ids from 52 up come from sprites[8] with 52 subtracted. drawSprite,
     * getObjectWidth and getTileExtent share this split.
     */
    public static short firstBlockIdx = 27;
    public static short zeroValue = 0;
    public static int roadLinesLength = 0;
    /**
     * A value of 1 means the track's records are searched by x, and any other value means by y. It
     * picks the axis in findTile and updateCameraRange, and when it is 1 it turns off the object
     * pass in drawTrackObjects and updateVisibleRange.
     */
    public static short axisMode = 0;
    public static short[] pathData = null;
    public static short[] objectData = null;
    /**
     * Road line endpoints, four shorts per line (x1, y1, x2, y2), in world pixels. loadResource
     * puts both cars at the midpoint of the first line.
     */
    public static short[] roadLines = null;
    /**
     * Records of five shorts; fields 1 to 4 are the endpoints drawSignLines draws.
     */
    public static short[] signData = null;
    /**
     * tileMatrix holds one row-major tile grid per segment type, and tileStride gives that grid's
     * row width. findTile indexes both with the type stored in a path record.
     */
    public static short[][] tileMatrix = null; public static String optionsA[];
    /**
     * Graphics of tileImage. Every tile drawn for the race background goes through it: redrawTiles
     * and all four scroll methods draw here.
     */
    public static Graphics tileBuffer;
    public static short[] tileStride = null;
    public static short[] shadowData = null;
    public static short[] extraData = null;
    /**
     * World tile column and row that the buffer's first stored column and row hold. The scroll
     * methods move them by one and compute the world position of the new edge from them.
     */
    public static short scrollColumn = 0;
    public static short scrollRow = 0;
    public static String resultTitle;
    public static String[] menuItems; public static String subItems[];
    public static int focusIndex;  public static String optionsB[];
      public static String levelNames[];
      public static String resultValue;
    /**
     * imageBaseA, imageBaseB and imageBaseC are the current choices of the three selector rows.
     * Each one is both the index of the label in subItems, optionsA or optionsB and the offset
     * added to that row's base image slot. highlightIndex marks a row drawn in the plain style.
     */
    public static int imageBaseA; public static int highlightIndex;
    /**
     * menuTopY and marginY are vertical offsets added to the fixed row positions of the selector
     * screens.
     */
    public static int imageBaseB; public static int  imageBaseC; public static int menuTopY = 15; public static int marginY = 5;public static int scrollBase;
    /**
     * visibleRows and scrollOffset choose the window of menuItems that drawMenuList draws.
     */
    private static int iconW = 7; private static int iconH = 5;  public static int visibleRows = 7;  public static int scrollOffset = 0;
    /**
     * There is one starting heading per level, indexed by GameState.slot, so GameState.slot must
     * be below 16 whenever a car is set up.
     */
    public static int pageSize = 9; public static int pageOffset = 0; public static short[] angleTable = new short[]{90, 90, 90, 90, 0, 0, 90, 0, 90, 90, 90, 0, 270, 270, 90, 90};
    public static int rankSelected;
    /**
     * Direction in degrees, shared by updateSnow and drawSnow; initSnow sets it to 250.
     */
    public static int weatherAngle;
    /**
     * Twenty particle positions and gray levels, created by initSnow. updateSnow and drawSnow
     * index all three arrays up to 20, so they must exist before either method runs.
     */
    public static int[] snowX; public static int[] snowY; public static int[] snowShade;
    public static int speedoHeight;
    /**
     * visibleLo and visibleHi bound the object records that drawTrackObjects walks;
     * updateVisibleRange sets them. rangeLo and rangeHi are set by updateCameraRange around the
     * rival car.
     */
    public static String playerPhone; public static int visibleLo; public static int visibleHi; public static int rangeHi;
    /**
     * Size of the tile buffer in tiles, 10 by 12 after initMap.
     */
    public static int rangeLo;  public static int gridCols; public static int gridRows;
    public static int totalDistance;
    /**
     * Graphics of images[20], the mutable full-screen image that loadResource creates.
     * drawScreenBackground shows that image for a group of states.
     */
    public static Graphics offscreenGfx;
    public static String title;
    /**
     * When textLength is above 9, drawTitledPopup switches to scrollable text. textSpacing and
     * textLines are passed to the font's paged and scrollable text calls.
     */
    public static int textLines;
    public static int textSpacing;
    public static int textLength;
    public static MultiTapTextBox textBox; public static String lastMessage;

    /**
     * Both fields are static, so the game stored by the last renderer constructed is the one
     * loadResource uses for segment types. The resource table that opens every file is replaced
     * here too.
     */
    public ScreenRenderer(GameState game) {
        this.game = game;
        this.strings = new ResourceTable();
    }

    /**
     * The shop list has exactly 30 rows, 32 pixels apart, clipped to the band from y 30 to 232.
     * GameState.achievementNames, achieved and achievementPoints need at least 30 entries each.
     */
    private static void drawAchievementList(Graphics g) {
        int i;
        // ease the list scroll toward its target offset
        int scrollDelta = GameState.menuBottomDefault - GameState.menuBottom;
        if (scrollDelta != 0) {
            // Each frame menuBottom moves a third of the way toward menuBottomDefault, but at
            // least one pixel, so it always arrives. A gap of 30 closes by 10, then 6, 4, 3 and
            // onward.
            int step = Math.max(1, Math.abs(scrollDelta / 3));
            if (Math.abs(scrollDelta) < step) {
                GameState.menuBottom = GameState.menuBottomDefault;
            } else if (scrollDelta > 0) {
                GameState.menuBottom += step;
            } else if (scrollDelta < 0) {
                GameState.menuBottom -= step;
            }
        }

        // The target is then moved so that the focused row's top, menuBottomDefault + menuIndex *
        // 32, sits at y 114. From above, it becomes exactly 114 - menuIndex * 32, which is -46 for
        // menuIndex 5. From below, the raise is measured from the current menuBottom.
        if (GameState.menuBottomDefault + GameState.menuIndex * 32 < 114) {
            GameState.menuBottomDefault += 114 - GameState.menuBottom - GameState.menuIndex * 32;
        } else if (GameState.menuBottomDefault + GameState.menuIndex * 32 > 114) {
            GameState.menuBottomDefault -= GameState.menuBottomDefault + GameState.menuIndex * 32 - 14 - 100;
        }

        // Clamps the list so that its first row never starts below y 30, the top of the clip band.
        if (GameState.menuBottom > 30) {
            GameState.menuBottom = 30;
        }

        // The 30 rows are 960 pixels tall. If the list would end above y 230, it is pinned at -730
        // so that its bottom lands exactly on 230.
        if (GameState.menuBottom + 960 < 230) {
            GameState.menuBottom = -730;
        }

        // drawY walks down the list from menuBottom at 32 pixels per row. drawX comes from menuTop
        // and is also the left edge of the clip.
        GameState.drawX = GameState.menuTop;
        GameState.drawY = GameState.menuBottom;

        for (i = 0; i < 30; ++i) {
            // Each row is clipped to the band starting at y 30, 202 pixels tall, so rows that are
            // scrolled partly out are cut at its edges.
            g.setClip(GameState.drawX, 30, 200, 202);
            if (i == GameState.menuIndex) {
                // The selector animation is drawn behind the focused row, with lastKeyTime - now
                // as its time.
                sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, GameState.drawY + 10, false, 0);
            }

            char[] label;
            // The separator under the row, 22 pixels below its top, is drawn only while that y
            // lies between 30 and 230.
            if (30 <= GameState.drawY + 20 && GameState.drawY + 20 <= 230) {
                g.setColor(16777215);
                g.setStrokeStyle(1);
                g.drawLine(GameState.drawX, GameState.drawY + 22, GameState.drawX + 240 - 25, GameState.drawY + 22);
            }

            // The name and the price are drawn only while the row's top plus 5 lies between 30 and
            // 220.
            if (30 <= GameState.drawY + 5 && GameState.drawY + 5 <= 220) {
                char[] nameChars = GameState.achievementNames[i].toCharArray();
                char[] shortened;
                // long names are cut and end in "..."
                if (nameChars.length > 30) {
                    // shortened has 33 chars. The loop copies indices 0 to 30, and the three dots
                    // then overwrite indices 30 to 32, so a 40-char name becomes its first 30
                    // chars plus three dots.
                    int keep = 30;
                    shortened = new char[3 + keep];
                    for (int j = 0; j < shortened.length - 2; ++j) {
                        shortened[j] = nameChars[j];
                    }
                    shortened[shortened.length - 1] = '.';
                    shortened[shortened.length - 2] = '.';
                    shortened[shortened.length - 3] = '.';
                    label = shortened;
                } else {
                    label = nameChars;
                }

                if (i == GameState.menuIndex) {
                    // The focused row uses font 4 and the others font 1. The wrap width 240 - 2 *
                    // drawX keeps the same margin on both sides.
                    fonts[4].drawWrappedText(g, label, GameState.drawX, GameState.drawY + marginY, 240 - GameState.drawX * 2, 22, 20);
                } else {
                    fonts[1].drawWrappedText(g, label, GameState.drawX, GameState.drawY + marginY, 240 - GameState.drawX * 2, 22, 20);
                }

                // Reached entries show sprites[16] near the row's right end, with sequence 1 when
                // focused and 0 otherwise. The others show their points right-aligned at drawX +
                // 193.
                if (GameState.achieved[i]) {
                    if (i == GameState.menuIndex) {
                        sprites[16].drawSequence(g, 1, GameState.now, GameState.drawX + 200 - 15, GameState.drawY + 11, true);
                    } else {
                        sprites[16].drawSequence(g, 0, GameState.now, GameState.drawX + 200 - 15, GameState.drawY + 11, true);
                    }
                } else {
                    int priceX = GameState.drawX + 200 - 7;
                    label = Integer.toString(GameState.achievementPoints[i]).toCharArray();
                    fonts[1].drawText(g, label, priceX, GameState.drawY + marginY, anchorRight);
                }
            }

            GameState.drawY += 32;
        }

        int barX;
        g.setColor(16777215);
        g.setStrokeStyle(0);
        barX = 217;
        // The thumb's offset is menuIndex * 32 * 200 / 960, the focused row's share of the
        // 200-pixel track. It is capped at 159 so that the 41-pixel thumb stays inside: menuIndex
        // 10 gives 66, and menuIndex 29 gives 193, which is capped.
        int thumbY = Math.min(159, GameState.menuIndex * 32 * 200 / 960);
        g.setClip(barX, 32, 5, 202);
        g.drawRect(barX, 32, 4, 200);
        g.fillRect(barX + 1, thumbY + 32, 3, 41);
    }

    // draws the wrapping tile buffer as four quadrants
    private static void drawTiledBackground(Graphics g) {
        // firstWidth and firstHeight measure the buffer from the wrap point to its right and
        // bottom edges. That part holds the view's first columns and rows and goes to the left and
        // top of the screen; the part before the wrap point goes after it.
        int firstWidth = viewW - halfViewW;
        int firstHeight = viewH - halfViewH;
        // Everything is shifted by the camera's position inside its tile plus tileSize - 1, so the
        // buffer's first column and row hang off the screen edge. cameraX 70 with tileSize 32
        // gives 6 + 31 = 37.
        int offsetX = cameraX % tileSize + tileSize - 1;
        int offsetY = cameraY % tileSize + tileSize - 1;
        // Each quadrant gets its own clip and a copy of the whole buffer image, placed so that
        // only the wanted piece falls inside the clip.
        g.setClip(0 - offsetX, 0 - offsetY, firstWidth, firstHeight);
        g.drawImage(tileImage, -halfViewW - offsetX, -halfViewH - offsetY, anchorLeft);
        g.setClip(firstWidth - offsetX, 0 - offsetY, halfViewW, firstHeight);
        g.drawImage(tileImage, firstWidth - offsetX, -halfViewH - offsetY, anchorLeft);
        g.setClip(0 - offsetX, firstHeight - offsetY, firstWidth, halfViewH);
        g.drawImage(tileImage, -halfViewW - offsetX, firstHeight - offsetY, anchorLeft);
        g.setClip(firstWidth - offsetX, firstHeight - offsetY, halfViewW, halfViewH);
        g.drawImage(tileImage, firstWidth - offsetX, firstHeight - offsetY, anchorLeft);
    }

    private static void drawTrackObjects(Graphics g) {
        // Order of drawing: weather, then objects that isObstacle rejects, then the rival car,
        // then the remaining objects merged with the player car by y.
        boolean roadFlag;
        roadFlag = false;

        if (GameState.weatherType == 2 || GameState.weatherType == 3) {
            drawSnow(g);
        }

        // When axisMode is 1, no track objects are drawn here, and only the player car is drawn,
        // at the end.
        if (axisMode != 1) {
            int index;
            // Records are walked from visibleHi down to, but not including, visibleLo, one stride
            // at a time. An object is drawn only when its x lies strictly between cameraX -
            // spriteRadius and cameraX + viewH.
            for (index = visibleHi; index > visibleLo; index -= stride) {
                if (!RaceCar.isObstacle(objectData[index]) && objectData[xIndexOffset + index] > cameraX - spriteRadius && objectData[xIndexOffset + index] < cameraX + viewH) {
                    drawSprite(g, objectData[tileIdOffset + index], objectData[xIndexOffset + index] - cameraX, objectData[yIndexOffset + index] - cameraY);
                }
            }

            // The rival car is drawn only in states 10 and 11, and only when it exists.
            if (GameState.rivalCar != null && (GameState.state == 11 || GameState.state == 10)) {
                GameState.rivalCar.render(g);
            }

            // the player car is drawn before the first object lying below it
            for (index = visibleHi; index > visibleLo; index -= stride) {
                if (RaceCar.isObstacle(objectData[index]) && objectData[xIndexOffset + index] > cameraX - spriteRadius && objectData[xIndexOffset + index] < cameraX + viewH) {
                    // posY >> 10 turns the car's fixed-point y into pixels, dropping 10 fractional
                    // bits, the same scale the draw code uses for posX. roadFlag stops the car
                    // from being drawn twice.
                    if (GameState.playerCar.posY >> 10 < objectData[yIndexOffset + index] && roadFlag == false) {
                        GameState.playerCar.render(g);
                        roadFlag = true;
                    }

                    drawSprite(g, objectData[tileIdOffset + index], objectData[xIndexOffset + index] - cameraX, objectData[yIndexOffset + index] - cameraY);
                }
            }
        }

        // If no obstacle lay below the car, it is drawn last, over every object.
        if (roadFlag == false) {
            GameState.playerCar.render(g);
        }
    }

    private static void drawRoadLines(Graphics g) {
        resetClip(g);
        g.setColor(16777215);
        // Debug overlay: each group of four shorts is one world-space line, moved into screen
        // space by the camera plus one tileSize. The array length must be a multiple of 4, or the
        // last group reads past the end.
        for (int i = 0; i < roadLines.length; i += 4) {
            g.drawLine(roadLines[i] - (cameraX + tileSize), roadLines[i + 1] - (cameraY + tileSize), roadLines[i + 2] - (cameraX + tileSize), roadLines[i + 3] - (cameraY + tileSize));
        }
    }

    public static void drawSignLines(Graphics g) {
        resetClip(g);
        g.setColor(16776960);
        // Same screen transform, over records of five shorts; field 0 of each record is not drawn.
        for (int i = 0; i < signData.length; i += 5) {
            g.drawLine(signData[i + 1] - (cameraX + tileSize), signData[i + 2] - (cameraY + tileSize), signData[i + 3] - (cameraX + tileSize), signData[i + 4] - (cameraY + tileSize));
        }
    }

    private static void drawPopupFrame(Graphics g) {
        // The clip limits the full-screen images[19] to the 180 by 240 box at (30, 40). The
        // outline is one pixel smaller, so it falls inside that clip.
        g.setClip(30, 40, 180, 240); g.drawImage(images[19], 0, 0, anchorLeft);
        g.setColor(16777215);
        g.drawRect(30, 40, 179, 239);
    }

    private static void drawScreenBackground(Graphics g) {
        // The clip is reset first so that the fills below cover the whole 240 by 320 screen,
        // whatever clip an earlier draw left.
        resetClip(g);
        switch (GameState.state) {
            case 1:
            case 3:
            case 15:
            case 16:
            case 17:
            case 21:
            case 43:
            case 45:
            case 46:
            case 47:
            case 50:
            case 51:
                // images[4] may not be loaded; a solid fill takes its place.
                if (images[4] == null) {
                    g.setColor(10916752);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    g.drawImage(images[4], 0, 0, anchorLeft);
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 5:
            case 13:
            case 14:
            case 26:
            case 40:
            case 42:
                // This group has no fallback, so images[3] must be loaded before any of these
                // states is drawn.
                g.drawImage(images[3], 0, 0, anchorLeft);
                break;
            case 9:
            case 12:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 48:
            case 60:
            case 61:
            case 62:
            case 63:
                // images[20] is the mutable image created by loadResource and painted through
                // offscreenGfx. Until it exists, the screen is filled with a solid color.
                if (images[20] == null) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                } else {
                    g.drawImage(images[20], 0, 0, anchorLeft);
                }
                break;

            // Any state not listed above gets a solid fill.
            default:
                g.setColor(7342641);
                g.fillRect(0, 0, 240, 320);
        }
        return;
    }

    private static void drawPrevArrow(Graphics g) {
        int baseY;
        // images[42] holds both arrows stacked, each iconH pixels tall, and this method clips to
        // the top band. Most states put the arrow above the list at (117, 101). States 18 and 19
        // put it at x 200, at y 77 for 18 and y 101 for 19. State 45 puts it at x 5, beside its
        // list.
        if (GameState.state != 18 && GameState.state != 19 && GameState.state != 45) {
            baseY = 106;
            g.setClip(120 - iconW / 2, baseY - iconH + 0, iconW, iconH);
            g.drawImage(images[42], 120 - iconW / 2, baseY - iconH, anchorLeft);
        } else if (GameState.state != 45 && GameState.state != 46 && GameState.state != 47) {
            if (GameState.state == 18) {
                baseY = 82;
                g.setClip(120 - iconW * 3 / 2 + 90, baseY - iconH, iconW, iconH);
                g.drawImage(images[42], 120 - iconW * 3 / 2 + 90, baseY - iconH, anchorLeft);
            } else {
                baseY = 106;
                g.setClip(120 - iconW * 3 / 2 + 90, baseY - iconH, iconW, iconH);
                g.drawImage(images[42], 120 - iconW * 3 / 2 + 90, baseY - iconH, anchorLeft);
            }
        } else {
            baseY = 5;
            g.setClip(baseY, fonts[0].ascent * 4 + 106 + iconH - 0 - 4, iconW, iconH);
            g.drawImage(images[42], baseY, fonts[0].ascent * 4 + 106 + iconH - 4, anchorLeft);
        }
    }

    private static void drawNextArrow(Graphics g) {
        int baseY;
        // In every branch the image is drawn iconH pixels above its clip, so the clip shows the
        // lower band of images[42], the second arrow.
        if (GameState.state != 18 && GameState.state != 19 && GameState.state != 45) {
            // Most states put this arrow at (117, 291). State 45 puts it at x 5, at
            // fonts[0].ascent * 10 + 110, and states 18 and 19 put it at (200, 281).
            baseY = 292;
            g.setClip(120 - iconW / 2, baseY - iconH + 4 + 0 + 0, iconW, iconH);
            g.drawImage(images[42], 120 - iconW / 2, baseY - iconH * 2 + 4, anchorLeft);
        } else if (GameState.state == 45) {
            baseY = 5;
            g.setClip(baseY, fonts[0].ascent * 10 + 106 - 0 + 4, iconW, iconH);
            g.drawImage(images[42], baseY, fonts[0].ascent * 10 + 106 - iconH + 4, anchorLeft);
        } else {
            baseY = 292;
            g.setClip(120 - iconW * 3 / 2 + 90, baseY - iconH * 3 + 4 + 0, iconW, iconH);
            g.drawImage(images[42], 120 - iconW * 3 / 2 + 90, baseY - iconH * 4 + 4, anchorLeft);
        }
    }

    private static int currentSpeed() {
        // Speed is scaled so that the top threshold reads 160: mode 1 divides by
        // speedThresholds[5], and other modes divide by speedThresholdsRoad[2]. A speed equal to
        // the threshold gives 160 and half of it gives 80; negative speeds read 0.
        int speed = GameState.playerCar.speed;
        return GameState.playerCar.mode == 1 ? Math.max(speed * 160 / RaceCar.speedThresholds[5], 0) : Math.max(speed * 160 / RaceCar.speedThresholdsRoad[2], 0);
    }

    private static int iconForLabel(int index, boolean selected) {
        int icon = 0;
        // Items are matched with == against GameState.texts, so only labels that are those same
        // String objects match, which is how loadResource builds the menu arrays. The sound label
        // is built by concatenation, so it is matched with equals against both its on and off
        // forms.
        if (menuItems[index] == GameState.texts[5]) {
            icon = 4;
        } else if (menuItems[index] == GameState.texts[11]) {
            icon = 5;
        } else if (menuItems[index].equals(GameState.texts[10] + ": " + GameState.texts[249]) || menuItems[index].equals(GameState.texts[10] + ": " + GameState.texts[250])) {
            icon = 1;
        } else if (menuItems[index] == GameState.texts[14]) {
            icon = 2;
        } else if (menuItems[index] == GameState.texts[9]) {
            icon = 3;
        }

        // Selected icons are the same icons six frames further on in sprites[12]. Unmatched labels
        // use frame 0, or 6 when selected.
        if (selected) {
            icon += 6;
        }

        return icon;
    }

    public static int getObjectWidth(short tileId) {
        int result;
        // Picks the sheet by the id split described at firstBlockIdx and passes the local id and 0
        // to measureWidth.
        if (tileId < firstBlockIdx) {
            result = sprites[2].measureWidth(tileId, 0);
        } else if (tileId < 52) {
            result = sprites[7].measureWidth(tileId - firstBlockIdx, 0);
        } else {
            result = sprites[8].measureWidth(tileId - 52, 0);
        }
        return result;
    }

    // formats a tick count as three two-digit fields separated by ':'
    public static String formatTime(int ticks) {
        // Twenty ticks make one unit of the middle field. The last field is (ticks % 20) * 3, the
        // middle is (ticks / 20) % 60 and the first is ticks / 1200. For example, 1234 ticks gives
        // 1, 1 and 42, shown as 01:01:42.
        int seconds = ticks % 20 * 3;
        int minutes = ticks / 20 % 60;
        int hours = ticks / 20 / 60;

        String hoursStr;
        String minutesStr;
        String secStr;
        // Values from 0 to 9 get a leading zero. Larger and negative values are used as they are,
        // so a negative tick count prints with minus signs and no padding.
        if (hours < 10 && hours >= 0) {
            hoursStr = (new StringBuffer()).append("0").append(hours).toString();
        } else {
            hoursStr = (new StringBuffer()).append("").append(hours).toString();
        }

        if (minutes < 10 && minutes >= 0) {
            minutesStr = (new StringBuffer()).append("0").append(minutes).toString();
        } else {
            minutesStr = (new StringBuffer()).append("").append(minutes).toString();
        }

        if (seconds < 10 && seconds >= 0) {
            secStr = (new StringBuffer()).append("0").append(seconds).toString();
        } else {
            secStr = (new StringBuffer()).append("").append(seconds).toString();
        }

        return (new StringBuffer()).append("").append(hoursStr).append(":").append(minutesStr).append(":").append(secStr).toString();
    }

    // finds the map segment holding the point, then reads the tile from its grid
    private static short findTile(int x, int y) {
        int index;
        int segmentStart;
        // lowerBound finds a record by the coordinate on the search axis. The loop then steps back
        // one record at a time while the earlier record starts at or before the point and reaches
        // it within windowW or windowH, stopping at index 0. segmentStart is the first record of
        // that run, and findTrack starts looking there.
        if (axisMode == 1) {
            index = GameState.lowerBound(pathData, xIndexOffset, stride, x);
            for (index -= stride; index > 0 && pathData[xIndexOffset + index] <= x && windowW + pathData[xIndexOffset + index] >= x; index -= stride) {
            }

            segmentStart = index + stride;
        } else {
            index = GameState.lowerBound(pathData, yIndexOffset, stride, y);
            for (index -= stride; index > 0 && pathData[yIndexOffset + index] <= y && windowH + pathData[yIndexOffset + index] >= y; index -= stride) {
            }

            segmentStart = index + stride;
        }

        int segment = GameState.findTrack(pathData, segmentStart, x, y);
        short tile;
        // Inside the found segment, the column is (x - segment x) / tileSize and the row is (y -
        // segment y) / tileSize, read from that segment type's grid as column + row * width. For a
        // segment at (100, 200) with tileSize 32 and width 7, the point (170, 270) gives column 2,
        // row 2 and cell 16.
        if (segment != noTile && segment < pathData.length) {
            int column = (x - pathData[xIndexOffset + segment]) / tileSize;
            short rowWidth = tileStride[pathData[segment]];
            tile = tileMatrix[pathData[segment]][column + (y - pathData[segment + yIndexOffset]) / tileSize * rowWidth];
        } else {
            // With no segment, or an index past the end of pathData, the tile is fallbackTile, 39.
            tile = fallbackTile;
        }

        return tile;
    }

    public static void updateSnow() {
        int i = 0;
        int dx;
        int dy;
        // The step per call comes from the shared angle. The factor of 10 for type 2 and 5 for
        // type 3 sets the speed, and >> 10 divides by 1024 rounding down, so a product of -3500
        // gives -4. Other weather types leave the particles in place.
        if (GameState.weatherType == 2) {
            dx = ResourceUtil.cosDegrees(weatherAngle) * 10 >> 10;
            dy = ResourceUtil.sinDegrees(weatherAngle) * 10 >> 10;
        } else if (GameState.weatherType == 3) {
            dx = ResourceUtil.cosDegrees(weatherAngle) * 5 >> 10;
            dy = ResourceUtil.sinDegrees(weatherAngle) * 5 >> 10;
        } else {
            dy = 0;
            dx = 0;
        }

        // x moves by dx and y by -dy. A particle that passes x -10 or y 320 restarts just above
        // the top, at y -10, with x from Math.abs(GameState.nextRandom(360)).
        while (i < 20) {
            snowX[i] += dx;
            snowY[i] -= dy;
            if (snowX[i] <= -10 || snowY[i] >= 320) {
                snowX[i] = Math.abs(GameState.nextRandom(360));
                snowY[i] = -10;
            }
            ++i;
        }
    }

    public static void loadResource(byte type, byte param) {
        (new StringBuffer()).append("   Load resource res=").append(type).append(" type=").append(param).toString();
        // param picks the table: 0 sprites, 1 images, 2 fonts, 3 menu text arrays, 4 level data.
        // type is the slot or the set within it. For the first three tables, a slot that is
        // already filled turns type into -1, which does nothing, so a second load keeps the first
        // object.
        switch (param) {
            case 0:
                // Sprite slots 0 and 6 skip that check because their cases also place the cars, so
                // the car setup runs on every call even when the sprite is kept.
                if (sprites[type] != null && type != 0 && type != 6) {
                    (new StringBuffer()).append("     RES_CACHE: LQA resource number ").append(type).append(" already loaded").toString();
                    type = -1;
                }
                switch (type) {
                    case -1:
                        break;
                    case 0: {
                        if (sprites[type] == null) {
                            // The first load picks the car sheet by difficulty 0 or 1; with any
                            // other difficulty, sprites[0] stays null.
                            if (GameState.difficulty == 0) {
                                sprites[type] = new Sprite(strings.openResource("coche.lqa"), 0);
                            } else if (GameState.difficulty == 1) {
                                sprites[type] = new Sprite(strings.openResource("coche.lqa"), 1);
                            }
                        }
                        // Both cars start at the midpoint of the first road line, so roadLines
                        // must hold at least four values. A line from (100, 200) to (140, 200)
                        // starts the car at (120, 200).
                        int startX = (roadLines[0] + roadLines[2]) / 2;
                        int startY = (roadLines[1] + roadLines[3]) / 2;
                        short heading = angleTable[GameState.slot];
                        // An existing car object is reset in place rather than replaced, so
                        // references to GameState.playerCar stay valid.
                        if (GameState.playerCar == null) {
                            GameState.playerCar = new RaceCar(startX, startY, 0, GameState.view, false);
                        } else {
                            GameState.playerCar.reset(startX, startY, 0, GameState.view, false);
                        }

                        // The heading from angleTable is written after reset, and setMode runs
                        // after that.
                        GameState.playerCar.heading = heading;
                        GameState.playerCar.setMode(GameState.selectedVariant);
                        break;
                    }
                    case 2:
                        // worldType selects the object sheet, with types 0 and 2 sharing one file.
                        // Any other value leaves the slot as it was.
                        if (GameState.worldType == 3) {
                            sprites[type] = new Sprite(strings.openResource("obj_nieve.lqa"));
                        } else if (GameState.worldType == 1) {
                            sprites[type] = new Sprite(strings.openResource("obj_desierto.lqa"));
                        } else if (GameState.worldType == 2) {
                            sprites[type] = new Sprite(strings.openResource("obj_bosque.lqa"));
                        } else if (GameState.worldType == 0) {
                            sprites[type] = new Sprite(strings.openResource("obj_bosque.lqa"));
                        }
                        break;
                    case 3:
                        sprites[type] = new Sprite(strings.openResource("sombra.lqa"));
                        break;
                    case 4:
                        sprites[type] = new Sprite(strings.openResource("speedometer.lqa"));
                        // The size of the speedometer's first frame feeds the HUD layout:
                        // speedoHeight takes its height and speedoWidth takes its width.
                        speedoHeight = sprites[type].getFrameHeight(0);
                        speedoWidth = sprites[type].getFrameWidth(0);
                        break;
                    case 5:
                        sprites[type] = new Sprite(strings.openResource("timeclock.lqa"));
                        break;
                    case 6: {
                        if (sprites[type] == null) {
                            // The rival's sheet is created with variant 0, whatever the
                            // difficulty.
                            sprites[type] = new Sprite(strings.openResource("coche.lqa"), 0);
                        }

                        int startX = (roadLines[0] + roadLines[2]) / 2;
                        int startY = (roadLines[1] + roadLines[3]) / 2;
                        short heading = angleTable[GameState.slot];
                        if (GameState.rivalCar == null) {
                            GameState.rivalCar = new RaceCar(startX, startY, 0, GameState.view, true);
                        } else {
                            GameState.rivalCar.reset(startX, startY, 0, GameState.view, true);
                        }

                        GameState.rivalCar.heading = heading;
                        // With fromSave the rival's mode comes from its own variant.
                        // Otherwise both cars use GameState.selectedVariant.
                        if (GameState.fromSave)
                            GameState.rivalCar.setMode(GameState.rivalCar.variant);
                        else
                            GameState.rivalCar.setMode(GameState.selectedVariant);
                        break;
                    }
                    case 7:
                        sprites[type] =new Sprite(strings.openResource("obj_comunes.lqa"));
                        break;
                    case 8:
                        sprites[type] =new Sprite(strings.openResource("publico.lqa"));
                        break;
                    case 9:
                        sprites[type] =new Sprite(strings.openResource("efectos.lqa"));
                        break;
                    case 10:
                        sprites[type] =new Sprite(strings.openResource("arrows.lqa"));
                        break;
                    case 12:
                        sprites[type] =new Sprite(strings.openResource("iconos_menu.lqa"));
                        break;
                    case 13:
                        sprites[type] =new Sprite(strings.openResource("selector_animado.lqa"));
                        break;
                    case 14:
                        sprites[type] =new Sprite(strings.openResource("tires.lqa"));
                        break;
                    case 15:
                        sprites[type] =new Sprite(strings.openResource("efectos2.lqa"));
                        break;
                    case 16:
                        sprites[type] =new Sprite(strings.openResource("money.lqa"));
                        break;
                    case 17:
                        sprites[type] =new Sprite(strings.openResource("321go.lqa"));
                        break;
                    case 18:
                        sprites[type] =new Sprite(strings.openResource("logo.lqa"));
                        break;
                    default:
                        (new StringBuffer()).append("ERRROR: Can't load LQA resource number ").append(type).toString();
                        break;
                }
                break;
            case 1:
                // Image slots follow the same cache rule. Slot 18 is accepted and returns without
                // loading anything.
                if (images[type] != null) {
                    (new StringBuffer()).append("      RES_CACHE: PNG resource number ").append(type).append(" already loaded").toString();
                    type = -1;
                }

                switch (type) {
                    case -1:
                    case 18:
                        return;
                    case 0:
                        images[type] = strings.createImage("splash.png");
                        return;
                    case 1:
                        images[type] = strings.createImage("cover.png");
                        return;
                    case 2:
                        // images[2] is the tileset that drawTile reads, chosen by worldType. It is
                        // set only for worldType 0 to 3.
                        if (GameState.worldType == 3) {
                            images[type] = strings.createImage("mockup.png");
                        } else if (GameState.worldType == 1) {
                            images[type] = strings.createImage("mockup3.png");
                        } else if (GameState.worldType == 2) {
                            images[type] = strings.createImage("mockup4.png");
                        } else if (GameState.worldType == 0) {
                            images[type] = strings.createImage("mockup5.png");
                        }
                        return;
                    case 3:
                        images[type] = strings.createImage("menu_bg.png");
                        return;
                    case 4:
                        images[type] = strings.createImage("menu2_bg.png");
                        return;
                    case 5:
                        images[type] = strings.createImage("ranking_header.png");
                        return;
                    case 6:
                        images[type] = strings.createImage("terrain_asphalt.png");
                        return;
                    case 7:
                        images[type] = strings.createImage("terrain_desert.png");
                        return;
                    case 8:
                        images[type] = strings.createImage("terrain_dirt.png");
                        return;
                    case 9:
                        images[type] = strings.createImage("terrain_snow.png");
                        return;
                    case 10:
                        images[type] = strings.createImage("time_sunny.png");
                        return;
                    case 11:
                        images[type] = strings.createImage("time_night.png");
                        return;
                    case 12:
                        images[type] = strings.createImage("time_rainy.png");
                        return;
                    case 13:
                        images[type] = strings.createImage("time_snowy.png");
                        return;
                    case 14:
                        images[type] = strings.createImage("trans_auto.png");
                        return;
                    case 15:
                        images[type] = strings.createImage("trans_manual.png");
                        return;
                    case 16:
                        images[type] = strings.createImage("select_car.png");
                        return;
                    case 17:
                        images[17] = strings.createImage("select_car2.png");
                        return;
                    case 19:
                        images[type] = strings.createImage("night.png");
                        return;
                    case 20:
                        // A blank mutable 240 by 320 image. Its Graphics is kept in offscreenGfx,
                        // so it can be painted into and then shown by drawScreenBackground.
                        images[type] = Image.createImage(240, 320);
                        offscreenGfx = images[type].getGraphics();
                        return;
                    case 21:
                        images[type] = strings.createImage("popup.png");
                        return;
                    case 22:
                        // The fifteen level previews, circuito0 to circuito14, go to slots 22..36.
                        // drawInfoScreen reads them as images[GameState.slot + 22].
                        for (int i = 0; i < 15; ++i) {
                            images[type + i] = strings.createImage((new StringBuffer()).append("circuito").append(i).append(".png").toString());
                        }
                        return;
                    case 38:
                        images[type] = strings.createImage("niveles.png");
                        return;
                    case 39:
                        images[type] = strings.createImage("icono_ranking1.png");
                        return;
                    case 40:
                        images[type] = strings.createImage("icono_ranking2.png");
                        return;
                    case 42:
                        images[type] = strings.createImage("flechas.png");
                        return;
                    default:
                        (new StringBuffer()).append("ERRROR: Can't load PNG resource number ").append(type).toString();
                        return;
                }

            case 2:
                // Fonts follow the same cache rule.
                if (fonts[type] != null) {
                    (new StringBuffer()).append("      RES_CACHE: SSF resource number ").append(type).append(" already loaded").toString();
                    type = -1;
                }

                switch (type) {
                    case -1:
                        return;
                    case 0:
                        fonts[0] = new BitmapFont(strings.openResource("fontMenu.ssf"), null);
                        // lineHeight, used for spacing throughout the menus, is set only here, so
                        // font 0 must be loaded before any screen that is spaced by it.
                        lineHeight = fonts[0].ascent + fonts[0].lineSpacing;
                        return;
                    case 1:
                        fonts[1] = new BitmapFont(strings.openResource("fontSmall.ssf"), null);
                        return;
                    case 2:
                        fonts[2] = new BitmapFont(strings.openResource("fontSmall2.ssf"), null);
                        return;
                    case 3:
                        fonts[3] = new BitmapFont(strings.openResource("numbers.ssf"), null);
                        return;
                    case 4:
                        fonts[4] = new BitmapFont(strings.openResource("fontGame.ssf"), null);
                        return;
                    default:
                        (new StringBuffer()).append("ERRROR: Can't load SSF resource number ").append(type).toString();
                        return;
                }
            case 3:
                // Menu text sets are rebuilt on every call, with no cache. The entries are the
                // GameState.texts objects themselves, which the == checks in iconForLabel depend
                // on.
                switch (type) {
                    case -1:
                        return;
                    case 0:
                        // With moreGamesEnabled, the main menu gets texts[14] as an extra item,
                        // which iconForLabel maps to icon 2.
                        if (GameState.moreGamesEnabled)
                            menuItems = new String[]{GameState.texts[5], GameState.texts[9], GameState.texts[244], GameState.texts[11], GameState.texts[14], GameState.texts[12], GameState.texts[13]};
                        else
                            menuItems = new String[]{GameState.texts[5], GameState.texts[9], GameState.texts[244], GameState.texts[11], GameState.texts[12], GameState.texts[13]};
                        return;
                    case 1:
                        menuItems = new String[]{GameState.texts[7], GameState.texts[8], GameState.texts[52]};
                        return;
                    case 2:
                        menuItems = new String[]{GameState.texts[10], GameState.texts[246]};
                        // The first label becomes texts[10] plus ": " plus texts[249] when sound
                        // is on, or texts[250] when it is off. These are the exact forms
                        // iconForLabel tests for.
                        if (GameState.soundOn)
                            menuItems[0] = (new StringBuffer()).append(menuItems[0]).append(": ").append(GameState.texts[249]).toString();
                        else
                            menuItems[0] = (new StringBuffer()).append(menuItems[0]).append(": ").append(GameState.texts[250]).toString();

                        if (GameState.vibrationOn)
                            menuItems[1] = (new StringBuffer()).append(menuItems[1]).append(": ").append(GameState.texts[249]).toString();
                        else
                            menuItems[1] = (new StringBuffer()).append(menuItems[1]).append(": ").append(GameState.texts[250]).toString();

                        return;
                    case 3:
                        // Each selector set resets the focus to the first row and its choices to
                        // their first entries.
                        focusIndex = 0;
                        imageBaseA = 0;
                        imageBaseB = 0;
                        menuItems = new String[]{GameState.texts[28], GameState.texts[256]};
                        subItems = new String[]{GameState.texts[30], GameState.texts[29], GameState.texts[31]};
                        optionsA = new String[]{GameState.texts[38], GameState.texts[39]};
                        return;
                    case 4:
                        focusIndex = 0;
                        imageBaseA = 0;
                        menuItems = new String[]{GameState.texts[253]};
                        subItems = new String[]{GameState.texts[257], GameState.texts[258]};
                        return;
                    case 5:
                        focusIndex = 0;
                        imageBaseA = 0;
                        imageBaseB = 0;
                        imageBaseC = 0;
                        menuItems = new String[]{GameState.texts[263], GameState.texts[23], GameState.texts[32]};
                        subItems = new String[15];

                        // The fifteen level names are texts 99 to 113, in slot order.
                        for (int i = 0; i < subItems.length; ++i)
                            subItems[i] = GameState.texts[i + 99];

                        optionsA = new String[]{GameState.texts[24], GameState.texts[243], GameState.texts[26], GameState.texts[27]};
                        optionsB = new String[]{GameState.texts[260], GameState.texts[34], GameState.texts[262], GameState.texts[261]};
                        return;
                    case 6:
                        menuItems = new String[]{GameState.texts[15], GameState.texts[290], GameState.texts[291], GameState.texts[244], GameState.texts[292], GameState.texts[13]};
                        return;
                    case 7:
                        menuItems = new String[]{GameState.texts[316], GameState.texts[317]};
                        return;
                    case 8:
                        menuItems = new String[]{GameState.texts[10], GameState.texts[246], GameState.texts[64]};
                        if (GameState.soundOn)
                            menuItems[0] = (new StringBuffer()).append(menuItems[0]).append(": ").append(GameState.texts[249]).toString();
                        else
                            menuItems[0] = (new StringBuffer()).append(menuItems[0]).append(": ").append(GameState.texts[250]).toString();

                        if (GameState.vibrationOn)
                            menuItems[1] = (new StringBuffer()).append(menuItems[1]).append(": ").append(GameState.texts[249]).toString();
                        else
                            menuItems[1] = (new StringBuffer()).append(menuItems[1]).append(": ").append(GameState.texts[250]).toString();

                        return;
                    case 20:
                        // In the first round only texts[16] is offered; later rounds add
                        // texts[15].
                        if (GameState.roundIndex == 0)
                            menuItems = new String[]{GameState.texts[16]};
                        else
                            menuItems = new String[]{GameState.texts[16], GameState.texts[15]};

                        return;
                    case 21:
                        focusIndex = 0;
                        // This set starts the three selectors at 1, 2 and 3 instead of 0. It also
                        // fills levelNames, which drawInfoScreen reads by slot.
                        imageBaseA = 1;
                        imageBaseB = 2;
                        imageBaseC = 3;
                        menuItems = new String[]{GameState.texts[263], GameState.texts[23], GameState.texts[32]};
                        subItems = new String[15];

                        for (int i = 0; i < subItems.length; ++i)
                            subItems[i] = GameState.texts[i + 99];

                        optionsA = new String[]{GameState.texts[24], GameState.texts[243], GameState.texts[26], GameState.texts[27]};
                        optionsB = new String[]{GameState.texts[260], GameState.texts[262], GameState.texts[261]};
                        levelNames = new String[15];

                        for (int i = 0; i < 15; ++i)
                            levelNames[i] = GameState.texts[i + 99];

                        return;
                    case 22:
                        focusIndex = 0;
                        menuItems = new String[]{GameState.texts[293], GameState.texts[294], GameState.texts[64]};
                        return;
                    default:
                        (new StringBuffer()).append("ERRROR: Can't load SSF resource number ").append(type).toString();
                        return;
                }

            case 4:
                switch (type) {
                    case 0: {
                        int level = GameState.slot;
                        // The level file name is built from the slot, so slot 3 reads mapa3.lev.
                        // initSnow runs after the file load, and only for weather types 2 and 3.
                        GameState.loadTrackFile((new StringBuffer()).append("mapa").append(level).append(".lev").toString());
                        if (GameState.weatherType == 2 || GameState.weatherType == 3) {
                            initSnow();
                        }

                        return;
                    }
                    case 1:
                        game.loadSegmentTypes();
                        break;
                    case 2:
                        // Builds the tile buffer. The camera, path data, tileMatrix, tileStride
                        // and images[2] must be ready before this call.
                        initMap();
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    public static void drawRefuelScene(Graphics g) {
        drawTiledBackground(g);
        // Car position on screen: the fixed-point world position >> 10, minus the camera and one
        // tileSize, as drawTrackObjects does for objects.
        int carX = (GameState.playerCar.posX >> 10) - cameraX - tileSize;
        int carY = (GameState.playerCar.posY >> 10) - cameraY - tileSize;
        // For 1200 units of now after effectStart, the one-shot sequence 0 plays. After that,
        // GameState.phase picks the sequence and whether it loops.
        if (GameState.now < GameState.effectStart + 1200L)
            sprites[8].playSequence(g, 0, GameState.now - GameState.effectStart, (GameState.playerCar.posX >> 10) - cameraX - tileSize - 20, (GameState.playerCar.posY >> 10) - cameraY - tileSize, false, 0);
        else if (GameState.phase == 0)
            sprites[8].playSequence(g, 1, GameState.now - GameState.phaseStart, carX - 20, carY, true, 0);
        else if (GameState.phase == 1)
            sprites[8].playSequence(g, 1, GameState.now - GameState.phaseStart, carX - 20, carY, false, 0);
        else if (GameState.phase == 2)
            sprites[8].playSequence(g, 2, GameState.now - GameState.phaseStart, carX - 20, carY, false, 0);

        // Objects and cars are drawn over the effect sprite, and the clock and time are drawn over
        // them.
        drawTrackObjects(g);
        sprites[5].playSequence(g, 0, GameState.now, 80, 5, true, 0);
        fonts[3].drawText(g, formatTime(GameState.tick).toCharArray(),100, 10, anchorLeft);
        // In phase 0 a fuel gauge stands 40 pixels right of the car. It has a 17 by 100 frame, a
        // 12 by 92 well, and a fill fuel * 92 / 200 pixels tall rising from the bottom, so fuel
        // 100 fills 46 pixels and fuel 200 fills the whole well.
        if (GameState.phase == 0) {
            sprites[10].playSequence(g, 75, GameState.now, carX, carY - 40, true, 0);
            g.setClip(carX + 40, carY - 50, 19, 102);  g.setColor(13421772);
            g.fillRoundRect(carX + 40, carY - 50, 17, 100, 5, 5);
            int fillH = GameState.fuel * 92 / 200; g.setColor(0);
            g.fillRect(carX + 40 + 2, carY - 50 + 4, 12, 92); g.setColor(16711680);
            g.fillRect(carX + 40 + 4, carY - 50 + 4 + (92 - fillH), 9, fillH);
            g.setColor(16777215);
            g.drawRect(carX + 40 + 2, carY - 50 + 4, 12, 92);
        }
    }

    private static void drawSpeedoNeedle(Graphics g, int centerX, int centerY) {
        int angle;
        // The needle angle runs from 180 at rest down to 0 at the chosen threshold: speed * 180 /
        // threshold is subtracted from 180. A throttle above 0 indexes the threshold table,
        // otherwise entry 1 is used. A speed at half the threshold gives 90, straight up.
        if (GameState.playerCar.mode == 1) {
            if (GameState.playerCar.throttle > 0) {
                angle = 180 - GameState.playerCar.speed * 180 / RaceCar.speedThresholds[GameState.playerCar.throttle];
            } else {
                angle = 180 - GameState.playerCar.speed * 180 / RaceCar.speedThresholds[1];
            }
        } else if (GameState.playerCar.throttle > 0) {
            angle = 180 - GameState.playerCar.speed * 180 / RaceCar.speedThresholdsRoad[GameState.playerCar.throttle];
        } else {
            angle = 180 - GameState.playerCar.speed * 180 / RaceCar.speedThresholdsRoad[1];
        }
        // Speeds above the threshold would go below 0, so the needle stops at 0.
        if (angle < 0)
            angle = 0;

        // The tip is 26 pixels from the center. y is negated because screen y grows downward,
        // which puts angles 0 to 180 above the center; the clip keeps only that upper half.
        int tipX = centerX + (ResourceUtil.cosDegrees(angle) * 26 >> 10);
        int tipY = centerY + (-ResourceUtil.sinDegrees(angle) * 26 >> 10);
        g.setClip(centerX - 26, centerY - 26, 52, 27);
        g.setColor(16777215);
        // Two lines one pixel to each side, then the center line in another color, make a needle
        // three pixels wide.
        g.drawLine(centerX - 1, centerY, tipX - 1, tipY);
        g.setColor(16777215);
        g.drawLine(centerX + 1, centerY, tipX + 1, tipY);
        g.setColor(16711680);
        g.drawLine(centerX, centerY, tipX, tipY);
    }

    private static void drawPager(Graphics g, int imgIdx, int y, boolean selected) {
        int imgH;
        // The row's image is the base slot plus imageBaseA, so the picture follows the choice:
        // imgIdx 16 shows images[16] or images[17]. With imgIdx -1 no image is drawn and the label
        // sits at y + 5.
        if (imgIdx != -1) {
            imgH = images[imageBaseA + imgIdx].getHeight();
            g.setClip(0, y, 240, imgH);
            g.drawImage(images[imageBaseA + imgIdx], 120, y, anchorCenter);
        } else
            imgH = 0;

        // The selected row uses font 4 and the others font 1, with arrows at x 30 and 210 around
        // the centered label subItems[imageBaseA].
        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 30, y + imgH + 5, anchorLeft);
            fonts[4].drawText(g, ">".toCharArray(), 210, y + imgH + 5, anchorRight);
            fonts[4].drawText(g, subItems[imageBaseA].toCharArray(), 120, y + imgH + 5, anchorCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 30, y + imgH + 5, anchorLeft);
            fonts[1].drawText(g, ">".toCharArray(), 210, y + imgH + 5, anchorRight);
            fonts[1].drawText(g, subItems[imageBaseA].toCharArray(), 120, y + imgH + 5, anchorCenter);
        }

    }

    public static void drawCarSelectScreen(Graphics g, String message) {

        drawScreenBackground(g);
        drawHeader(g, message, GameState.texts[251]);
        // The selector animation is drawn at a fixed y of 195, since this screen has one row.
        sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, 195, false, 0);
        drawPager(g, 16, marginY + 80, focusIndex == 0);
        // Choice 1 stays locked until achieved[0] is set. While it is locked, its notice text is
        // drawn and the left soft key label is hidden.
        if (imageBaseA == 1 && !GameState.achieved[0])
            fonts[4].drawText(g, GameState.texts[259].toCharArray(), 120, 106, anchorCenter);

       drawRightFooter(g, GameState.texts[64]);
        if (imageBaseA == 0 || GameState.achieved[0])
            drawLeftFooter(g, GameState.texts[62]);

    }

    public static void drawTitledPopup(Graphics g, String title, String body) {
        drawScreenBackground(g);
        drawPopupFrame(g);
        fonts[4].drawText(g, title.toCharArray(), 120, 45, anchorCenter);
        g.setClip(30, 40, 180, 240);
        g.setColor(16777215);
        g.drawLine(35, lineHeight + 40, 205, lineHeight + 40);
        int textY;
        // Bodies with textLength over 9 use the scrollable text call; shorter ones are laid out in
        // pages inside a box nine lines tall.
        if (textLength > 9) {
            textY = lineHeight + 40;
            fonts[1].drawScrollable(g, body.toCharArray(), 35, textY + 4, 160, 240 - lineHeight * 3 - 8, anchorCenter, textSpacing, 6, 16777215);
        } else {
            textY = lineHeight + 40;
            fonts[1].drawPagedText(g, body.toCharArray(), 35, textY, 170, lineHeight * 9, anchorCenter, textSpacing, textLines);
        }
        // After state 8 in mode 2, the bottom line shows texts[62]; otherwise it shows texts[248].
        if (GameState.previousState == 8 && GameState.mode == 2)
            fonts[2].drawText(g, GameState.texts[62].toCharArray(), 120, 280 - lineHeight, anchorCenter);
        else
            fonts[2].drawText(g, GameState.texts[248].toCharArray(), 120, 280 - lineHeight, anchorCenter);
    }

    private static void drawTile(Graphics g, short tile, int x, int y) {
        // The tileset image is tilesPerRow tiles wide, so with tileSize 32, tile 19 is column 3,
        // row 2, at source (96, 64). Clipping to one tile and drawing the whole sheet shifted by
        // that source leaves just that tile visible.
        int srcX = tile % tilesPerRow * tileSize;
        int srcY = tile / tilesPerRow * tileSize;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(images[2], x - srcX, y - srcY, anchorLeft);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        boolean overlap;
        // All four tests are strict, so rectangles that only touch do not overlap: (0, 0, 10, 10)
        // and (10, 0, 5, 5) give false.
        if (y1 + h1 > y2 && y1 < y2 + h2 && x1 < x2 + w2 && x1 + w1 > x2) {
            overlap = true;
        } else {
            overlap = false;
        }

        return overlap;
    }

    /**
     * This uses the same id ranges as getObjectWidth. The result is the frame height plus the y of
     * its first part.
     */
    public static int getTileExtent(short tileId) {
        int result;
        if (tileId < firstBlockIdx) {
            result = sprites[2].measureHeight(tileId) + sprites[2].getFirstPartY(tileId);
        } else if (tileId < 52) {
            result = sprites[7].measureHeight(tileId - firstBlockIdx) + sprites[7].getFirstPartY(tileId - firstBlockIdx);
        } else {
            result = sprites[8].measureHeight(tileId - 52) + sprites[8].getFirstPartY(tileId - 52);
        }

        return result;
    }

    public static void redrawTiles() {

        // remX and remY snap the camera to its tile, so every tile is read at a tile-aligned world
        // position.
        short index = 0; int remX = cameraX % tileSize;
        int remY = cameraY % tileSize;
       // Resetting the wrap point to half the buffer is what lets the quadrant swap below line up
       // with drawTiledBackground.
       halfViewW = viewW / 2; halfViewH = viewH / 2;

        while (index < tileCount) {
            int tileX = index % gridCols * tileSize;
            int tileY = index / gridCols * tileSize;
            // Each view tile is read at the aligned camera plus its offset and stored half a
            // buffer away, wrapping around. With viewW 320, tileX 0 goes to buffer x 160 and tileX
            // 192 goes to x 32.
            if (tileX < halfViewW && tileY < halfViewH) {
                drawTile(tileBuffer, findTile(cameraX - remX + tileX, cameraY - remY + tileY), tileX + halfViewW, tileY + halfViewH);
            } else if (tileX >= halfViewW && tileY < halfViewH) {
                drawTile(tileBuffer, findTile(cameraX - remX + tileX, cameraY - remY + tileY), tileX - halfViewW, tileY + halfViewH);
            } else if (tileX < halfViewW && tileY >= halfViewH) {
                drawTile(tileBuffer, findTile(cameraX - remX + tileX, cameraY - remY + tileY), tileX + halfViewW, tileY - halfViewH);
            } else {
                drawTile(tileBuffer, findTile(cameraX - remX + tileX, cameraY - remY + tileY), tileX - halfViewW, tileY - halfViewH);
            }
            index = (short)(index + 1);
        }
    }

    public static void unloadResource(byte resource, byte kind) {
        // Mirrors the kinds in loadResource: 0 sprites, 1 images, 2 fonts. Image slot 22 clears
        // all fifteen previews, 22 to 36. Kind 4 with resource 2 drops tileImage and leaves
        // tileBuffer as it was.
        switch (kind) {
            case 0:
                sprites[resource] = null;
                break;
            case 1:
                switch (resource) {
                    case 22:
                        for (int i = 0; i < 15; ++i) {
                            images[resource + i] = null;
                        }
                        break;
                    default:
                        images[resource] = null;
                }
                break;
            case 2:
                fonts[resource] = null;
                break;
            case 4:
                switch (resource) {
                    case 2:
                        tileImage = null;
                    default:
                }
            default:
        }
    }

    public static void drawGameScene(Graphics g) {
        // Layer order: tile background, then objects and cars, then the debug lines, then weather,
        // then the HUD.
        drawTiledBackground(g);
        drawTrackObjects(g);
        if (GameState.debugMode)
            drawRoadLines(g);
        if (GameState.debugMode)
            drawSignLines(g);
        // drawTrackObjects has already drawn the weather under the objects; this pass draws it
        // again over them.
        if (GameState.weatherType == 2 || GameState.weatherType == 3)
            drawSnow(g);

            // While cooldown is above 0, the checkpoint bonus and the gap to the neighbour are
            // shown. cooldown drops by one per frame, so the message lasts that many frames.
            if (GameState.playerCar.cooldown > 0) {
            fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[76]).append(" ").append(formatTime(GameState.playerCar.checkpointBonus)).toString().toCharArray(), 120, 106, anchorCenter);
            // The bonus shows with "-" only when mode is 1 and visibleStart is 1; every other
            // case shows "+".
            if (GameState.mode == 1 && GameState.visibleStart == 1) {
                fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[284]).append(" ").append(GameState.visibleStart).append(" -").append(formatTime(GameState.gapToNeighbour)).toString().toCharArray(), 120, lineHeight + 106, anchorCenter);
            } else {
                fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[284]).append(" ").append(GameState.visibleStart).append(" +").append(formatTime(GameState.gapToNeighbour)).toString().toCharArray(), 120, lineHeight + 106, anchorCenter);
            }

                --GameState.playerCar.cooldown;
            }

        // While flashTimer is above 0, sprites[10] plays the sequence stored at
        // signData[trackIndex], near the screen center.
        if (GameState.playerCar.flashTimer > 0)
            sprites[10].playSequence(g, signData[GameState.playerCar.trackIndex], GameState.now, 120, 94, true, 0);

        // Throttle -1 plays sequence 7; any other throttle value is itself the sequence number.
        // The x is (speedoWidth + 55) >> 2, because + binds tighter than >>: a width of 100 gives 38.
        if (GameState.playerCar.throttle == -1)
            sprites[4].playSequence(g, 7, GameState.now, speedoWidth + 55 >> 2, speedoHeight + 280, true, 0);
        else {
            if (GameState.playerCar.mode == 1) {
            }
            sprites[4].playSequence(g, GameState.playerCar.throttle, GameState.now, speedoWidth+ 55 >> 2, speedoHeight + 280, true, 0);
        }

        // courseType 0 and 1 select clock sequences 0 and 1; any other value shows sequence 2.
        if (GameState.playerCar.courseType == 0)
            sprites[5].playSequence(g, 0, GameState.now, 80, 5, true, 0);
        else if (GameState.playerCar.courseType == 1)
            sprites[5].playSequence(g, 1, GameState.now, 80, 5, true, 0);
        else
            sprites[5].playSequence(g, 2, GameState.now, 80, 5, true, 0);

        // Speed readout from currentSpeed, left-aligned at speedoWidth - 25, with the race time
        // beside the clock.
        fonts[3].drawText(g, (new StringBuffer()).append("").append(currentSpeed() ).toString().toCharArray(), speedoWidth - 25, 285, anchorLeft);
        fonts[3].drawText(g, formatTime(GameState.tick).toCharArray(), 100, 10, anchorLeft);
        drawSpeedoNeedle(g, speedoWidth + 55 >> 2, speedoHeight + 280);
        // The countdown sprite plays once, timed from countdownStart, while inside countdownLen.
        // The soft key label appears only after that time is over.
        if (GameState.now < GameState.countdownStart + GameState.countdownLen)
            sprites[17].playSequence(g, 0, GameState.now - GameState.countdownStart, 120, 160, false, 0);

        if (  GameState.softKeysOn&& GameState.now > GameState.countdownStart + GameState.countdownLen)
            fonts[2].drawText(g, GameState.texts[0].toCharArray(), 235, 306, anchorRight);
    }

    private static void drawSelector(Graphics g,int imgIdx, int y,
                                     boolean selected) {
        int imgH;
        // Same layout as drawPager, but the image follows imageBaseB, the label is
        // optionsA[imageBaseB], and the arrows sit at x 40 and 200.
        if (imgIdx != -1) {
            imgH = images[imageBaseB + imgIdx].getHeight();
            g.setClip(0, y, 240, imgH);
            g.drawImage(images[imageBaseB + imgIdx], 120, y, anchorCenter);
        } else
            imgH = 0;

        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 40, y + imgH + 5, anchorLeft);
            fonts[4].drawText(g, ">".toCharArray(), 200, y + imgH + 5, anchorRight);
            fonts[4].drawText(g, optionsA[imageBaseB].toCharArray(), 120, y + imgH + 5, anchorCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 40, y + imgH + 5, anchorLeft);
            fonts[1].drawText(g, ">".toCharArray(), 200, y + imgH + 5, anchorRight);
            fonts[1].drawText(g, optionsA[imageBaseB].toCharArray(), 120, y + imgH + 5, anchorCenter);
        }

    }

    public static void drawMenuScreen(Graphics g, String header) {
        drawScreenBackground(g);
        drawHeader(g, header, GameState.texts[251]);
        // The selector animation marks the focused row: y 165 for row 0 and y 260 for row 1.
        if (focusIndex == 0)
            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, 165, false, 0);

        // Row 0 is drawn with sprites[14] and its world-type sequence, and row 1 is the imageBaseB
        // selector with images from slot 14.
        drawArrowRow(g, 14, marginY + 80, focusIndex == 0);
        if (focusIndex == 1)
            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, 260, false, 0);

        drawSelector(g, 14, marginY + 213, focusIndex == 1);
        drawRightFooter(g, GameState.texts[64]);
        drawLeftFooter(g, GameState.texts[62]);
    }

    private static void drawHeader(Graphics g, String title, String subtitle) {
        // Title in font 0 at y 5, subtitle in font 4 at lineHeight + 5, just under it.
        fonts[0].drawText(g, title.toCharArray(), 120, 5, anchorCenter);
        fonts[4].drawText(g, subtitle.toCharArray(), 120, lineHeight + 10 - 5, anchorCenter);
    }

    private static void drawSprite(Graphics g, short spriteId, int x, int y) {
        // Clips to a spriteRadius square at the object's position. Ids 52 and 53 are tested first
        // and play sprites[15], so sprites[8] only draws ids from 54 up, 10 pixels higher. Every
        // sprite is drawn one tileSize up and left, and -1 draws nothing.
        g.setClip(x, y, spriteRadius, spriteRadius);
        if (spriteId != -1) {
            if (spriteId == 53) {
                sprites[15].playSequence(g, 1, GameState.now, x - tileSize, y - tileSize, true, 0);
            } else if (spriteId == 52) {
                sprites[15].playSequence(g, 0, GameState.now, x - tileSize, y - tileSize, true, 0);
            } else if (spriteId < firstBlockIdx) {
                sprites[2].playSequence(g, spriteId, GameState.now, x - tileSize, y - tileSize, true, 0);
            } else if (spriteId < 52) {
                sprites[7].playSequence(g, spriteId - firstBlockIdx, GameState.now, x - tileSize, y - tileSize, true, 0);
            } else {
                sprites[8].playSequence(g, spriteId - 52, GameState.now, x - tileSize, y - tileSize - 10, true, 0);
            }
        }

    }

    // the tile buffer wraps around; halfViewW/halfViewH hold where it wraps
    public static void scrollRight() {

            // The column leaving the left edge sits at the wrap point halfViewW. It is overwritten
            // with world column scrollColumn + gridCols - 1, the new right edge.
            ++scrollColumn;
          int column = halfViewW;
          short row = 0;

        while (row < gridRows) {
            int rowY = tileSize * row;
            int worldX = (scrollColumn + gridCols - 1) * tileSize;
            int worldY = (scrollRow + row) * tileSize;
            // Rows are placed with the vertical wrap: rows before the split go below halfViewH,
            // and the rest wrap to the top.
            if (rowY < viewH - halfViewH) {
                drawTile(tileBuffer, findTile(worldX, worldY), column, rowY + halfViewH);
            } else {
                drawTile(tileBuffer, findTile(worldX, worldY), column, rowY - (viewH - halfViewH));
            }
            row = (short)(row + 1);
        }

        // Then the wrap point moves one tile right and wraps to 0 at the buffer width. With 10
        // columns of 32, 288 becomes 320 and then 0.
        halfViewW += tileSize;
        if (halfViewW == gridCols * tileSize)
            halfViewW = 0;
    }

    public static void drawInfoScreen(Graphics g) {
        drawScreenBackground(g);
        drawHeader(g, GameState.texts[7], GameState.texts[21]);
        // The preview, world image and weather image come from slot + 22, world type + 6 and
        // weather type + 10. So slots 22 to 36, 6 to 9 and 10 to 13 must be loaded, and levelNames
        // must be filled by menu set 21.
        int height = images[GameState.slot + 22].getHeight();
        g.setClip(0, 64, 240, height);
        g.drawImage(images[GameState.slot + 22], 120, 64, anchorCenter);
        fonts[1].drawText(g, levelNames[GameState.slot].toCharArray(), 120, 64 + height + 5 - 4, anchorCenter);
        height = images[GameState.circuitWorldTypes[GameState.slot] + 6].getHeight();
        g.setClip(0, 160, 240, height);
        g.drawImage(images[GameState.circuitWorldTypes[GameState.slot] + 6], 120, 160, anchorCenter);
        // The world label is texts[24 + world type].
        fonts[2].drawText(g, (new StringBuffer()).append(GameState.texts[23]).append(": ").append(GameState.texts[GameState.circuitWorldTypes[GameState.slot] + 24]).toString().toCharArray(), 120, 160 + height + 5 - 3, anchorCenter);
        height = images[GameState.circuitWeatherTypes[GameState.slot] + 10].getHeight();
        g.setClip(0, 245, 240, height);
        g.drawImage(images[GameState.circuitWeatherTypes[GameState.slot] + 10], 80, 245, anchorCenter);
        fonts[1].drawText(g, (new StringBuffer()).append(GameState.texts[32]).append(": ").toString().toCharArray(), 105, 245, anchorLeft);
        // Weather type 3 uses texts[261]; other weather types use texts[33 + type].
        if (GameState.circuitWeatherTypes[GameState.slot] == 3) {
            fonts[1].drawText(g, GameState.texts[261].toCharArray(), 105, 245 + height / 2 + 0, anchorLeft);
        } else {
            fonts[1].drawText(g, GameState.texts[GameState.circuitWeatherTypes[GameState.slot]  + 33].toCharArray(), 105, 245 + height / 2 + 0, anchorLeft);
        }
        drawRightFooter(g, GameState.texts[64]);
        drawLeftFooter(g, GameState.texts[62]);
    }

    private static void drawOptionRow(Graphics g, int imgIdx, int y, boolean selected) {
        int imgH;
        if (imgIdx != -1) {
            // Third selector row: the image follows imageBaseC and the label is
            // optionsB[imageBaseC], with arrows at x 40 and 200.
            imgH = images[imageBaseC + imgIdx].getHeight();
            g.setClip(0, y, 240, imgH);
            g.drawImage(images[imageBaseC + imgIdx], 120, y, anchorCenter);
        } else {
            imgH = 0;
        }

        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 40, y + imgH + 5, anchorLeft);
            fonts[4].drawText(g, ">".toCharArray(), 200, y + imgH + 5, anchorRight);
            fonts[4].drawText(g, optionsB[imageBaseC].toCharArray(), 120, y + imgH + 5, anchorCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 40, y + imgH + 5, anchorLeft);
            fonts[1].drawText(g, ">".toCharArray(), 200, y + imgH + 5, anchorRight);
            fonts[1].drawText(g, optionsB[imageBaseC].toCharArray(), 120, y + imgH + 5, anchorCenter);
        }

    }

    public static void drawListScreen(Graphics g, String title) {
        drawScreenBackground(g);
        drawPopupFrame(g);
        fonts[4].drawText(g, title.toCharArray(), 120, 45, anchorCenter);
        g.setClip(30, 40, 180, 240);
        g.setColor(16777215);
        g.drawLine(35, lineHeight + 40, 205, lineHeight + 40);

        // Items are centered one lineHeight apart, starting two lines below the title; the focused
        // item uses font 4.
        for (int i = 0; i < menuItems.length; ++i) {
            if (i == focusIndex) {
                fonts[4].drawText(g, menuItems[i].toCharArray(), 120, lineHeight * 2 + 45 + lineHeight * i, anchorCenter);
            } else {
                fonts[2].drawText(g, menuItems[i].toCharArray(), 120, lineHeight * 2 + 45 + lineHeight * i, anchorCenter);
            }
        }

        fonts[2].drawText(g, GameState.texts[65].toCharArray(), 35, 266, anchorLeft);
    }

    private static void initSnow() {
        snowX = new int[20];
        snowY = new int[20];
        snowShade = new int[20];
        // There are 20 particles, scattered over the 240x320 screen. The shade is a gray level: 80
        // plus Math.abs(GameState.nextRandom(155)) for type 2, and 255 for type 3. Other types leave
        // it at 0.
        for (int i = 0; i < 20; ++i) {
            snowX[i] = Math.abs(GameState.nextRandom(240));
            snowY[i] = Math.abs(GameState.nextRandom(320));
            if (GameState.weatherType == 2) {
                snowShade[i] = Math.abs(GameState.nextRandom(155)) + 80;
            } else if (GameState.weatherType == 3) {
                snowShade[i] = 255;
            }
        }

        weatherAngle = 250;
    }
    public static void scrollLeft() {

        // The wrap point moves back one tile first, so the new column is written where the leaving
        // right-edge column was. The reset value (gridRows - 3) * tileSize is 288 with 12 rows of
        // 32 pixels, the start of the last column of the 10-column buffer.
        halfViewW -= tileSize;
        if (halfViewW < 0) {
            halfViewW = (gridRows - 3) * tileSize;
        }

        --scrollColumn;
        short row = 0;

        while (row < gridRows) {
            int rowY = tileSize * row;
            // The new left edge is world column scrollColumn after the decrement.
            int worldX = scrollColumn * tileSize;
            int worldY = (scrollRow + row) * tileSize;
            tileBuffer.setColor(16776960);
            if (rowY < viewH - halfViewH) {
                drawTile(tileBuffer, findTile(worldX, worldY), halfViewW, rowY + halfViewH);
            } else {
                drawTile(tileBuffer, findTile(worldX, worldY), halfViewW, rowY - (viewH - halfViewH));
            }
            row = (short)(row + 1);
        }

    }
    public static void drawChampionshipWonScreen(Graphics g) {
        drawScreenBackground(g);
        // drawTitledPopup draws the background and frame itself before the title and body.
        drawTitledPopup(g, GameState.texts[318], GameState.texts[299]);
    }

    private static void drawArrowRow(Graphics g, int spriteId, int y, boolean selected) {
         int height;
        if (spriteId != -1) {

             byte frame;
            // World type 3 plays sequence 1, types 1 and 2 play sequence 0, and any other value
            // plays sequence 2.
            if (GameState.worldType == 3) {
                 frame = 1;
            } else if (GameState.worldType != 2 && GameState.worldType != 1) {
                frame = 2;
            } else {
                 frame = 0;
            }

            sprites[spriteId].playSequence(g,frame, GameState.now, 120, y,true, 0);
            // The label is placed below the height of the frame whose index equals focusIndex.
            height = sprites[spriteId].getFrameHeight(focusIndex);
        } else {
            height = 0;
        }

        if (selected) {
            fonts[4].drawText(g, "<".toCharArray(), 30, y + height + 5, anchorLeft);
            fonts[4].drawText(g, ">".toCharArray(), 210, y + height + 5, anchorRight);
            fonts[4].drawText(g, subItems[imageBaseA].toCharArray(), 120, y + height + 5, anchorCenter);
        } else {
            fonts[1].drawText(g, "<".toCharArray(), 30, y + height + 5, anchorLeft);
            fonts[1].drawText(g, ">".toCharArray(), 210, y + height + 5, anchorRight);
            fonts[1].drawText(g, subItems[imageBaseA].toCharArray(), 120, y + height + 5, anchorCenter);
        }

    }

    public static void drawTextEntryScreen(Graphics g, String text) {
        drawPopupFrame(g);

        int textH = lineHeight * 9;


        fonts[1].drawPagedText(g, text.toCharArray(), 35, 45, 170, textH, anchorCenter, 0, 4);
        // 90 - width / 2 + 30 equals 120 - width / 2, so the textBox is centred on x 120.
        textBox.paint(g, 90 - textBox.width / 2 + 30, 160);
        // The soft key labels texts[62] and texts[64] are drawn at the popup's bottom corners
        // whatever softKeysOn is, and textBox must exist before this screen is drawn.
        fonts[1].drawText(g, GameState.texts[62].toCharArray(), 35, 280 - lineHeight, anchorLeft);
        fonts[1].drawText(g, GameState.texts[64].toCharArray(), 205, 280 - lineHeight, anchorRight);
    }

    public static void scrollUp() {

        // The wrap point moves up one row first and wraps to (gridRows - 1) * tileSize, the last
        // row start. Row scrollRow, after its decrement, is then written there as the new top
        // edge.
        halfViewH -= tileSize;
        if (halfViewH < 0) {
            halfViewH = (gridRows - 1) * tileSize;
        }

        short column = 0;
        --scrollRow;

        while (column < gridCols) {
            int columnX = tileSize * column;
            int worldX = (scrollColumn + column) * tileSize;
            int worldY = scrollRow * tileSize;
            // Columns are placed with the horizontal wrap, split at viewW - halfViewW.
            if (columnX < viewW - halfViewW) {
                drawTile(tileBuffer, findTile(worldX, worldY), columnX + halfViewW, halfViewH);
            } else {
                drawTile(tileBuffer, findTile(worldX, worldY), columnX - (viewW - halfViewW), halfViewH);
            }

            column = (short)(column + 1);
        }

    }
    public static void drawSendRecordPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[89]);
    }

    private static void drawLeftFooter(Graphics g, String text) { if (GameState.softKeysOn){
        fonts[1].drawText(g, text.toCharArray(), 5, 306, anchorLeft);
    } }

    public static void scrollDown() {
        short column = 0;

        // The row leaving the top sits at halfViewH. It is overwritten with world row scrollRow +
        // gridRows, the new bottom edge, and only then does the wrap point move down.
        while (column < gridCols) {
            int columnX = tileSize * column;
            int worldX = (scrollColumn + column) * tileSize;
            int worldY = (scrollRow + gridRows) * tileSize;
            if (columnX < viewW - halfViewW) {
                drawTile(tileBuffer, findTile(worldX, worldY), columnX + halfViewW, halfViewH);
            } else {
                drawTile(tileBuffer, findTile(worldX, worldY), columnX - (viewW - halfViewW), halfViewH);
            }

            column = (short)(column + 1);
        }

        halfViewH += tileSize;
        // The wrap point returns to 0 at the buffer height.
        if (halfViewH >= gridRows * tileSize) {
            halfViewH = 0;
        }

        ++scrollRow;
    }
    public static void drawRetrySendPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[279]);
    }

    private static void drawRightFooter(Graphics g, String text) {if (GameState.softKeysOn){
        fonts[1].drawText(g, text.toCharArray(), 235, 306, anchorRight);
    } }

    public static void updateVisibleRange() {
        if (axisMode != 1) {
            // Only for y-sorted tracks: the bounds are the lowerBound results for cameraY - 60 and
            // cameraY + 440, the screen height plus spriteRadius margins.
            visibleHi = GameState.lowerBound(objectData, yIndexOffset, stride, cameraY - spriteRadius / 2);
            visibleLo = GameState.lowerBound(objectData, yIndexOffset, stride, cameraY + 320 + spriteRadius);
        }
    }
    public static void drawNewChampionshipPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[17]);
    }

    private static void drawYesNoPrompt(Graphics g, String text) {
        drawPopupFrame(g);

        int textH = lineHeight * 9;

        // The question text starts two lines above y 160. The labels texts[2] and texts[3] sit in
        // the popup's bottom corners whatever softKeysOn is.
        fonts[1].drawPagedText(g, text.toCharArray(), 35, 160 - lineHeight * 2, 170, textH, anchorCenter, 0, 4);
        fonts[1].drawText(g, GameState.texts[2].toCharArray(), 35, 280 - lineHeight, anchorLeft);
        fonts[1].drawText(g, GameState.texts[3].toCharArray(), 205, 280 - lineHeight, anchorRight);
    }


    public static void updateCameraRange() {
        if (axisMode == 1) {
            // Bounds the records lying within visRange, 100 pixels, of the rival car along the
            // track's axis, so GameState.rivalCar must exist.
            rangeLo = GameState.lowerBound(objectData, xIndexOffset, stride, (GameState.rivalCar.posX >> 10) - visRange);
            rangeHi = GameState.lowerBound(objectData, xIndexOffset, stride, (GameState.rivalCar.posX >> 10) + visRange);
        } else {
            rangeLo = GameState.lowerBound(objectData, yIndexOffset, stride, (GameState.rivalCar.posY >> 10) - visRange);
            rangeHi = GameState.lowerBound(objectData, yIndexOffset, stride, (GameState.rivalCar.posY >> 10) + visRange);
        }

    }
    public static void drawConnectPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[276]);
    }
   public static void drawSoundPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[1]);
    }

    private static void initMap() {
        // A buffer of 10 by 12 tiles, 320 by 384 pixels at tileSize 32. Even with the largest
        // drawTiledBackground offset, 63, added to the 240 by 320 screen, the view stays inside
        // it. redrawTiles then fills it completely.
        gridCols = 10;
        gridRows = 12;
        viewW = (short)(gridCols * tileSize);
        viewH = (short)(gridRows * tileSize);
        tileCount =(short)(gridCols * gridRows);
        tileImage = Image.createImage(viewW, viewH);
        tileBuffer = tileImage.getGraphics();
        redrawTiles();
    }

    public static void drawConfirmPrompt(Graphics g) {
        drawScreenBackground(g);
        drawYesNoPrompt(g,GameState.texts[245]); }
    public static void drawAchievementsScreen(Graphics g) {
        // The footer sits two lines below y 210 and shows the reached count out of 30 and the
        // score out of 5000, the second line one font ascent lower.
        int footerY = lineHeight * 2 + 210;
        drawScreenBackground(g);
        fonts[0].drawText(g, GameState.texts[266].toCharArray(), 120, 12, anchorCenter);
        drawAchievementList(g);
        fonts[1].drawText(g, GameState.texts[269].toCharArray(), 15, footerY, anchorLeft);
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.achievedCount).append("/").append(30).toString().toCharArray(), 225, footerY, anchorRight);
        fonts[1].drawText(g, GameState.texts[270].toCharArray(), 15, footerY + fonts[1].ascent, anchorLeft);
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.achievementScore).append("/").append(5000).toString().toCharArray(),  225, footerY + fonts[4].ascent, anchorRight);
        drawLeftFooter(g, GameState.texts[267]);
        drawRightFooter(g, GameState.texts[64]);
    }


    public static void drawAchievementDetail(Graphics g) {
        drawScreenBackground(g);
        fonts[0].drawText(g, GameState.texts[272].toCharArray(), 120, 12, anchorCenter);
        // Shows the entry at menuIndex, the row focused in drawAchievementList.
        fonts[4].drawText(g, GameState.achievementNames[GameState.menuIndex].toCharArray(), 120, 40, anchorCenter);
        fonts[1].drawPagedText(g, GameState.achievementTexts[GameState.menuIndex].toCharArray(), 5, 50, 230, 30, anchorCenter, 0, 3);
        sprites[16].drawSequence(g, 1, GameState.now, 120, 125, true);
        String priceLabel = (new StringBuffer()).append(Integer.toString(GameState.achievementPoints[GameState.menuIndex])).append(" LEMONCOINS").toString();
        fonts[1].drawText(g, priceLabel.toCharArray(), 120, 138, anchorCenter);
        // texts[268] is shown for a reached entry, and texts[273] otherwise.
        if (GameState.achieved[GameState.menuIndex]) {
            fonts[1].drawText(g, GameState.texts[268].toCharArray(), 120, 170, anchorCenter);
        } else {
            fonts[1].drawText(g, GameState.texts[273].toCharArray(), 120, 170, anchorCenter);
        }

        fonts[2].drawText(g, GameState.texts[274].toCharArray(), 120, 213, anchorCenter);
        fonts[2].drawText(g, GameState.texts[269].toCharArray(), 15, fonts[2].ascent * 2 + 213, anchorLeft);
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.achievedCount).append("/").append(30).toString().toCharArray(), 225, fonts[2].ascent * 2 + 213, anchorRight);
        fonts[2].drawText(g, GameState.texts[270].toCharArray(), 15, fonts[2].ascent * 3 + 213, anchorLeft);
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.achievementScore).append("/").append(5000).toString().toCharArray(), 225, fonts[2].ascent * 3 + 213, anchorRight);
        drawRightFooter(g, GameState.texts[64]);
    }

    public static void drawMenuList(Graphics g) {
        drawScreenBackground(g);
        // visibleRows becomes the number of items, so rows scrollOffset to scrollOffset +
        // visibleRows - 1 are drawn, and they must all lie inside menuItems.
        visibleRows = menuItems.length;
        if (menuItems.length < visibleRows)
            visibleRows = menuItems.length;

        int nextY = 106;
        int i = scrollOffset;

        // Rows start at y 106 and step down by lineHeight.
        while (i < scrollOffset + visibleRows) {
            g.setClip(0, 0, 240, 320);
            if (i == focusIndex) {
                // While lastKeyTime is below now + 250, the one-shot sequence 0 plays with
                // lastKeyTime - now as its time. Otherwise sequence 1 loops.
                if (GameState.lastKeyTime < GameState.now + 250L)
                    sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, nextY + 5, false, 0);
                else
                    sprites[13].playSequence(g, 1, GameState.now, 0, nextY + 5, true, 0);

                sprites[12].playSequence(g, iconForLabel(i, true), GameState.now, 26, nextY + 5, true, 0);
                fonts[4].drawText(g, menuItems[i].toCharArray(),50, nextY, anchorLeft);
            } else if (i == highlightIndex) {
                sprites[12].playSequence(g, iconForLabel(i, false), GameState.now, 26, nextY + 5, true, 0);
                fonts[1].drawText(g, menuItems[i].toCharArray(), 50, nextY, anchorLeft);
            } else {
                sprites[12].playSequence(g, iconForLabel(i, false), GameState.now, 26, nextY + 5, true, 0);
                fonts[1].drawText(g, menuItems[i].toCharArray(), 50, nextY, anchorLeft);
            }

            nextY = lineHeight + nextY;
            ++i;
        }
        drawLeftFooter(g, GameState.texts[65]);
        // State 5 has no right soft key label.
        if (GameState.state != 5) {
            drawRightFooter(g, GameState.texts[64]);
        }

    }

    public static void drawMenuItems(Graphics g) {
        drawScreenBackground(g);

        for (int i = 0; i < menuItems.length; ++i) {

             // Same row drawing as drawMenuList, but for every item from index 0, at y lineHeight
             // * i + 106.
             int nextY = lineHeight * i + 106;
            g.setClip(0, 0, 240, 320);
            if (i == focusIndex) {
                if (GameState.lastKeyTime < GameState.now + 250L)
                    sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, nextY + 5, false, 0);
                else
                    sprites[13].playSequence(g, 1, GameState.now, 0, nextY + 5, true, 0);

                sprites[12].playSequence(g, iconForLabel(i, true), GameState.now, 26, nextY + 5, true, 0);
                fonts[4].drawText(g, menuItems[i].toCharArray(), 50, nextY, anchorLeft);
            } else if (i == highlightIndex) {
                sprites[12].playSequence(g, iconForLabel(i, false), GameState.now, 26, nextY + 5, true, 0);
                fonts[1].drawText(g, menuItems[i].toCharArray(), 50, nextY, anchorLeft);
            } else {
                sprites[12].playSequence(g, iconForLabel(i, false), GameState.now, 26, nextY + 5, true, 0);
                fonts[1].drawText(g, menuItems[i].toCharArray(), 50, nextY, anchorLeft);
            }
        }

        drawRightFooter(g, GameState.texts[64]);
        drawLeftFooter(g, GameState.texts[65]);
    }

    public static void drawLevelPicker(Graphics g) {

        drawScreenBackground(g);
        drawHeader(g,GameState.texts[280], "");
        fonts[0].drawText(g, GameState.texts[281].toCharArray(), 120, 106, anchorCenter);
        g.setClip(0, 58, 240, 20);
        g.setColor(16777215);
        g.drawLine(15, 63, 225, 63);
        // An end mark is drawn on the track line: at the left for slots 0 to 2, and at the right
        // for slot 14.
        if (GameState.slot + 1 < 4)
            g.drawLine(15, 58, 15, 68);
        else if (GameState.slot + 1 > 14)
            g.drawLine(225, 58, 225, 68);

        g.setClip(0, 51, 240, 80);
        // Four thumbnails of images[38] at x 48, 96, 144 and 192, which is i * 240 / 5.
        for (int xPos = 1; xPos < 5; ++xPos) {
            g.drawImage(images[38], xPos * 240 / 5, 53, anchorCenter);
        }
        // The frame marks the current level's thumbnail: the first for slot 0, the second for slot
        // 1, the third for slots 2 to 13 and the fourth for any later slot.
        if (GameState.slot == 0) {
            g.setColor(16711680);
            g.drawRect(30, 51, 35, 27);
            g.drawRect(31, 52, 33, 25);
        } else if (GameState.slot == 1) {
            g.setColor(16711680);
            g.drawRect(78, 51, 35, 27);
            g.drawRect(79, 52, 33, 25);
        } else if (GameState.slot + 1 < 15) {
            g.setColor(16711680);
            g.drawRect(126, 51, 35, 27);
            g.drawRect(127, 52, 33, 25);
        } else {
            g.setColor(16711680);
            g.drawRect(174, 51, 35, 27);
            g.drawRect(175, 52, 33, 25);
        }

        String levelPrefix = (new StringBuffer()).append(GameState.texts[263]).append(" ").toString();
        // From index 2 up, the four labels are slot - 1 through slot + 2, or
        // slot - 2 through slot + 1 at index 14. Below index 2 they are 1 to 4.
        if (GameState.slot + 1 >= 3) {
            int nextLevel;
            int xPos;
            if (GameState.slot + 1 < 15) {
                nextLevel = GameState.slot - 1;

                for (xPos = 1; nextLevel < GameState.slot + 3; ++xPos) {
                    fonts[1].drawText(g, (new StringBuffer()).append(levelPrefix).append(nextLevel).toString().toCharArray(), xPos * 240 / 5, 40, anchorCenter);
                    ++nextLevel;
                }
            } else {
                nextLevel = GameState.slot - 2;

                for (xPos = 1; nextLevel < GameState.slot + 2; ++xPos) {
                    fonts[1].drawText(g, (new StringBuffer()).append(levelPrefix).append(nextLevel).toString().toCharArray(), xPos * 240 / 5, 40, anchorCenter);
                    ++nextLevel;
                }
            }
        } else {
            for (int xPos = 1; xPos < 5; ++xPos) {
                String levelName = (new StringBuffer()).append(levelPrefix).append(xPos).toString();
                fonts[1].drawText(g, levelName.toCharArray(), xPos * 240 / 5, 40, anchorCenter);
            }
        }

        // Column headings, one ascent pair below the subtitle, then the seven rows below them.
        fonts[4].drawText(g, GameState.texts[282].toCharArray(), 20, fonts[0].ascent * 2 + 106, anchorLeft);
        fonts[4].drawText(g, GameState.texts[283].toCharArray(), 120, fonts[0].ascent * 2 + 106, anchorLeft);
        fonts[4].drawText(g, GameState.texts[284].toCharArray(), 200, fonts[0].ascent * 2 + 106, anchorCenter);

        int fontIndex;

        char[] levelName;
        // Seven rows are drawn, totals[pageOffset] to totals[pageOffset + 6], numbered from
        // pageOffset + 1. Rows whose first value is 0 use font 1 and the others use font 2. That
        // first value plus 130 indexes the name text.
        for (int rank = pageOffset + 4; rank < pageOffset + 11; ++rank) {
            int rankOffset = rank - pageOffset;
            if (GameState.totals[rank - 4][0] == 0) {
                fontIndex = 1;
            } else {
                fontIndex = 2;
            }

            levelName = GameState.texts[GameState.totals[rank - 4][0] + 130].toCharArray();
            fonts[fontIndex].drawText(g, levelName, 20, fonts[0].ascent * rankOffset + 106, anchorLeft);
            fonts[fontIndex].drawText(g, formatTime(GameState.totals[rank - 4][1]).toCharArray(), 120, fonts[0].ascent * rankOffset + 106, anchorLeft);
            fonts[fontIndex].drawText(g, (new StringBuffer()).append("").append(rank - 3).toString().toCharArray(), 200, fonts[0].ascent * rankOffset + 106, anchorCenter);
        }

        if (pageOffset > 0) {
            drawPrevArrow(g);
        }

        // The next arrow shows while pageOffset is below 8, so the last page ends at row 14 and
        // totals needs 15 rows.
        if (pageOffset < 8) {
            drawNextArrow(g);
        }

        drawRightFooter(g, GameState.texts[13]);
        drawLeftFooter(g, GameState.texts[62]);
    }

    public static void drawResultScreen(Graphics g)   {
        int rankOffset;
        int fontIndex;

        drawScreenBackground(g);
        // A strip as tall as images[5], clipped to the top 62 pixels, is cleared before the header
        // image is centered on it.
        g.setClip(0, 0, 240, 62);
        g.setColor(0);
        g.fillRect(0, 0, 240, images[5].getHeight());
        g.drawImage(images[5], 120, 0, anchorCenter);
        drawHeader(g, GameState.texts[286], "");
        fonts[4].drawText(g,  resultTitle.toCharArray(), 120, 29, anchorCenter);
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[81]).append(": ").append(resultValue).toString().toCharArray(), 120, fonts[4].ascent + 29, anchorCenter);

        fonts[4].drawText(g, GameState.texts[284].toCharArray(), 20, 80, anchorCenter);
        fonts[4].drawText(g, GameState.texts[282].toCharArray(), 40, 80, anchorLeft);
        fonts[4].drawText(g, GameState.texts[283].toCharArray(), 140, 80, anchorLeft);
        fonts[4].drawText(g, GameState.texts[285].toCharArray(), 234, 80, anchorRight);

        // pageSize rows are drawn from pageOffset, numbered from 1. Column 2 of a row picks a
        // textBox icon (1 or 2), column 0 plus 130 picks the name text, and column 1 is the time.
        for (int rank = pageOffset + 0; rank < pageSize + pageOffset; ++rank) {
            rankOffset = rank - pageOffset;
            if (GameState.roundStats[rank][2] == 1) {
                g.drawImage(images[39], 30, lineHeight * (rankOffset + 2) + 64, anchorLeft);
            } else if (GameState.roundStats[rank][2] == 2) {
                g.drawImage(images[40], 30, lineHeight * (rankOffset + 2) + 64, anchorLeft);
            }

            fonts[2].drawText(g, (new StringBuffer()).append("").append(rank + 1).toString().toCharArray(), 20, lineHeight * (rankOffset + 2) + 64, anchorCenter);
            char rankColor[] = GameState.texts[GameState.roundStats[rank][0] + 130].toCharArray();
            char renderText[];
            // long names are cut and end in "..."
            if (rankColor.length > 11) {
                 // renderText has 14 chars. The loop copies indices 0 to 11 and the dots then
                 // overwrite indices 11 to 13, so a 15-char name shows its first 11 chars plus
                 // three dots.
                 fontIndex = 11;
                renderText = new char[fontIndex + 3];

                for (int i = 0; i <= renderText.length - 3; ++i) {
                    renderText[i] = rankColor[i];
                }

                renderText[renderText.length - 1] = '.';
                renderText[renderText.length - 2] = '.';
                renderText[renderText.length - 3] = '.';
            } else {
                renderText = rankColor;
            }

            fonts[1].drawText(g, renderText, 40, lineHeight * (rankOffset + 2) + 64, anchorLeft);
            fonts[2].drawText(g, formatTime(GameState.roundStats[rank][1]).toCharArray(), 144, lineHeight * (rankOffset + 2) + 64, anchorLeft);
            // The last column is multipliers[rank], centered at x 230.
            fonts[2].drawText(g, (new StringBuffer()).append("").append(GameState.multipliers[rank]).toString().toCharArray(), 230, lineHeight * (rankOffset + 2) + 64, anchorCenter);
        }

        if (pageOffset > 0) {
            drawPrevArrow(g);
        }

        // The next arrow shows while pageOffset is below 15 - pageSize. With pageSize 9, offsets
        // run 0..6, so roundStats and multipliers need 15 rows.
        if (pageOffset < 15 - pageSize) {
            drawNextArrow(g);
        }

        drawRightFooter(g, GameState.texts[277]);
        drawLeftFooter(g, GameState.texts[62]);
    }

    public static void drawLevelSummary(Graphics g){
        drawScreenBackground(g); g.setClip(0, 0, 240, 62);
        g.setColor(0); g.fillRect(0, 0, 240, images[5].getHeight());
        g.drawImage(images[5], 0, 0, anchorLeft);
        drawHeader(g, GameState.texts[7], "");
        // The subtitle shows the level number as slot + 1 out of 15.
        fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[298]).append(" ").append(GameState.slot + 1).append(" / ").append(15).toString().toCharArray(), 120, 29, anchorCenter);
       fonts[4].drawText(g, GameState.texts[284].toCharArray(), 20, 80, anchorCenter);
        fonts[4].drawText(g, GameState.texts[282].toCharArray(), 40, 80, anchorLeft);
        fonts[4].drawText(g, GameState.texts[285].toCharArray(), 240, 80, anchorRight);

        // Rows are numbered pageOffset + 1 to pageOffset + pageSize and read totals[i - 1].
        // They sit one line higher than the rows on the result screen.
        for(int i = pageOffset + 1; i <= pageSize + pageOffset; ++i) {
            int rowOffset = i - pageOffset;

            fonts[2].drawText(g, (new StringBuffer()).append("").append(i).toString().toCharArray(), 20, lineHeight * (rowOffset + 2 - 1) + 64, anchorCenter);
            fonts[2].drawText(g, GameState.texts[GameState.totals[i - 1][0] + 130].toCharArray(), 40, lineHeight * (rowOffset + 2 - 1) + 64, anchorLeft);
            // The third column is totals[i - 1][2], centered at x 220.
            fonts[2].drawText(g, (new StringBuffer()).append("").append(GameState.totals[i - 1][2]).toString().toCharArray(), 220, lineHeight * (rowOffset + 2 - 1) + 64, anchorCenter);

        }

        if (pageOffset > 0) {
            drawPrevArrow(g);
        }

        if (pageOffset < 15 - pageSize) {
            drawNextArrow(g);
        }
        drawLeftFooter(g, GameState.texts[62]);
    }
    public static void drawTripleMenu(Graphics g) {
        boolean selected = false;
        drawScreenBackground(g);
        drawHeader(g,GameState.texts[8], GameState.texts[251]);
        // Row 0 is the imageBaseA pager over the level previews from slot 22, row 1 is the
        // imageBaseB selector with no image, and row 2 is the imageBaseC row over the weather
        // images from slot 10. The selector animation is drawn beside whichever row has focus.
        if (focusIndex == 0)
            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, menuTopY + 145 + 2, false, 0);

        drawPager(g,22, marginY + 80, focusIndex == 0);
        if (focusIndex == 1)
            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, menuTopY + 180, false, 0);

        drawSelector(g,-1, marginY + 180, focusIndex == 1);
        if (focusIndex == 2)
            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, 240 - menuTopY + 50, false, 0);

        // selected stays false, so only focusIndex 2 highlights this row.
        drawOptionRow(g,10, 240 - menuTopY + marginY + 4, focusIndex == 2 ? true : selected);
        drawRightFooter(g, GameState.texts[64]);   drawLeftFooter(g, GameState.texts[62]);
    }

    public static void drawRankingScreen(Graphics g) {

         int coinsY = 315 - lineHeight - 10;
        // Counts the rows that fit below the title and tabs, at most 10. lineHeight 20 gives 245 /
        // 20 = 12, capped to 10, and lineHeight 25 gives 9.
        GameState.maxRows = (305 - lineHeight * 3) / lineHeight;
        if (GameState.maxRows > 10)     GameState.maxRows = 10;
        if (GameState.maxRows > 10)     GameState.maxRows = 10;
        // This clamp writes back to GameState.rowCounts, so the stored count for the level is
        // reduced as well.
        if (GameState.rowCounts[GameState.slot] > 10)         GameState.rowCounts[GameState.slot] = 10;

        drawScreenBackground(g);
        fonts[0].drawText(g, GameState.texts[GameState.slot + 99].toCharArray(), 120, 10, anchorCenter);
        // Only one side arrow shows: "<" when showingMyBest is false and ">" when it is true.
        if (!GameState.showingMyBest)
            fonts[1].drawText(g, "<".toCharArray(), 5, lineHeight + 10, anchorLeft);

        fonts[1].drawText(g, "/".toCharArray(), 120, lineHeight + 10, anchorCenter);
        if (GameState.showingMyBest)
            fonts[1].drawText(g, ">".toCharArray(), 235, lineHeight + 10, anchorRight);

        String formatted;
        int i;
        if (GameState.showingMyBest) {
            fonts[4].drawText(g, GameState.texts[40].toCharArray(), 60, lineHeight + 10, anchorCenter);

            fonts[1].drawText(g, GameState.texts[41].toCharArray(), 180, lineHeight + 10, anchorCenter);
            fonts[4].drawText(g, GameState.texts[45].toCharArray(), 120, 106, anchorCenter);
            // A best time of 0 shows dashes instead of a formatted time.
            if (GameState.bestTimes[GameState.slot] == 0)
                fonts[1].drawText(g, "--:--:--".toCharArray(), 120, lineHeight + 106, anchorCenter);
            else
                fonts[1].drawText(g, formatTime(GameState.bestTimes[GameState.slot]).toCharArray(), 120, lineHeight + 106, anchorCenter);

            sprites[13].playSequence(g, 0, GameState.lastKeyTime - GameState.now, 0, lineHeight + 160, false, 0);
            fonts[4].drawText(g, (new StringBuffer()).append(GameState.texts[96]).append(": ").toString().toCharArray(), 115, lineHeight + 160, 10);
            if (GameState.ghostOn)
                fonts[2].drawText(g, GameState.texts[249].toCharArray(), 125, lineHeight + 160, 6);
            else
                fonts[2].drawText(g, GameState.texts[250].toCharArray(), 125, lineHeight + 160, 6);
        } else {
            fonts[1].drawText(g, GameState.texts[40].toCharArray(), 60, lineHeight + 10, anchorCenter);
            fonts[4].drawText(g, GameState.texts[41].toCharArray(), 180, lineHeight + 10, anchorCenter);
            // Rows beyond the level's count show dashes. Filled rows read the name from field 1
            // and the time from field 2, which is parsed with Integer.parseInt, so text that is
            // not an integer throws NumberFormatException.
            for(i = 0; i < GameState.maxRows; i++) {
                if (i < GameState.rowCounts[GameState.slot]) {
                    String position;
                    // rankSelected picks the row drawn in font 4.
                    if (i == rankSelected) {
                        position = (new StringBuffer()).append(Integer.toString(i + 1)).append(".").toString();
                        fonts[4].drawText(g, position.toCharArray(), 10, lineHeight * (i + 2) + 10, anchorLeft);
                        fonts[4].drawText( g, GameState.rankings[GameState.slot][i][1].toCharArray(),25, lineHeight * (i + 2) + 10, anchorLeft);
                        formatted = formatTime(Integer.parseInt(GameState.rankings[GameState.slot][i][2]));
                        fonts[4].drawText(g, formatted.toCharArray(),
                                 230, lineHeight * (i + 2) + 10, anchorRight);
                    } else {
                        position = (new StringBuffer()).append(Integer.toString(i + 1)).append(".").toString();
                        fonts[2].drawText(g, position.toCharArray(), 10, lineHeight * (i + 2) + 10, anchorLeft);
                        fonts[2].drawText(g, GameState.rankings[GameState.slot][i][1].toCharArray(), 25, lineHeight * (i + 2) + 10, anchorLeft);
                        formatted = formatTime(Integer.parseInt(GameState.rankings[GameState.slot][i][2]));
                        fonts[2].drawText(g, formatted.toCharArray(), 230, lineHeight * (i + 2) + 10, anchorRight);
                    }
                } else {
                    String position = (new StringBuffer()).append(Integer.toString(i + 1)).append(".").toString();
                    fonts[2].drawText(g, position.toCharArray(), 10, lineHeight * (i + 2) + 10, anchorLeft);
                    fonts[2].drawText(g, "--------".toCharArray(), 25, lineHeight * (i + 2) + 10, anchorLeft);
                    fonts[2].drawText(g, "--:--:--".toCharArray(), 230, lineHeight * (i + 2) + 10, anchorRight);
                }
            }

             // The attempts for the level are shown between arrows at the bottom.
             String coinsLabel = (new StringBuffer()).append("< ").append(GameState.texts[275]).append(": ").append(GameState.attempts[GameState.slot]).append(" >").toString();
            fonts[4].drawText(g, coinsLabel.toCharArray(), 120, coinsY, anchorCenter);
        }
        drawRightFooter(g, GameState.texts[64]);
        // This condition reduces to showingMyBest, or attempts for the level being above 0.
        if (GameState.showingMyBest || !GameState.showingMyBest && GameState.attempts[GameState.slot] > 0)
            drawLeftFooter(g, GameState.texts[62]);
    }

    public static void drawLogoScreen(Graphics g) {
        // anchorMiddle centers images[21] on the screen center.
        drawScreenBackground(g); g.drawImage(images[21], 120, 160, anchorMiddle);
        fonts[4].drawText(g, GameState.texts[318].toCharArray(), 120, 106, anchorCenter);
        fonts[4].drawText(g, GameState.texts[15].toCharArray(), 120, 213, anchorCenter);
    }
    public static void drawLoadingScreen(Graphics g) {  drawScreenBackground(g);
        drawPopupFrame(g);
        // A fixed "..." text inside the popup, laid out like the titled popup body.
        fonts[1].drawPagedText(g, "...".toCharArray(), 35, lineHeight + 40, 170, lineHeight * 9, anchorCenter, textSpacing, textLines);
    }
    public static void drawLogoAnimation(Graphics g) {
        drawScreenBackground(g);
        // Played once, timed from when the state was entered.
        sprites[18].playSequence(g, 0, GameState.now - GameState.stateEnteredTime, 120, 160, false, 0);
    }
    public static void drawLoadBar(Graphics g)    {
        // When nextState is 4, the label and bar sit 12 pixels higher than in the other branch, at
        // y 254.
        if (GameState.nextState == 4) {
            drawLogo(g);
            fonts[1].drawPagedText(g, GameState.texts[319].toCharArray(), 30, 266, 180, 53, 3, 0, 2);

            fonts[1].drawText(g, GameState.texts[4].toCharArray(), 120, 242, anchorMiddle);
            g.setClip(48, 254, 145, barHeight + 1);
            // The fill is stepCounter * 144 / stepTarget - 2 wide, so stepTarget must not be 0. At
            // stepCounter == stepTarget the fill is 142 wide from x 50, inside the 144-wide frame at x
            // 48. Stage 4 draws over the cover image; other stages draw over the screen
            // background.
            g.setColor(16711677); g.fillRect( 50,  256, GameState.stepCounter * 144 / GameState.stepTarget - 2, 3);
            g.setColor(14990592); g.drawRect( 48,  254, 144, barHeight);
        } else {
            drawScreenBackground(g);
            fonts[1].drawText(g, GameState.texts[4].toCharArray(), 120, 254, anchorMiddle);
            g.setClip(48, 266, 145, barHeight + 1);
            g.setColor(16711677); g.fillRect( 50,  268, GameState.stepCounter * 144 / GameState.stepTarget - 2, 3);
            g.setColor(14990592);    g.drawRect( 48,  266, 144, barHeight);
        }
    }

public static void drawLogo(Graphics g) {
    // anchorMiddle centers the cover image on (120, 160).
    g.drawImage(images[1], 120, 160, anchorMiddle);
}
    public static void resetClip(Graphics g) {
        // Covers the full 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
    }

    private static void drawSnow(Graphics g) {
        // For weather type 2, the streak vector is the negated x and the y of the direction, each
        // scaled by 10 and shifted right by 10. Weather type 3 draws 4 by 4 filled circles
        // instead. Each particle uses its snowShade value for red, green and blue alike.
        int dx = -(ResourceUtil.cosDegrees(weatherAngle) * 10) >> 10;
        int dy = ResourceUtil.sinDegrees(weatherAngle) * 10 >> 10;
         g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 20; ++i) {
             int color = snowShade[i];
            g.setColor(color, color, color);
            if (GameState.weatherType == 2) {
                g.drawLine(snowX[i], snowY[i], snowX[i] + dx, snowY[i] + dy);
            } else if (GameState.weatherType == 3) {
                g.fillArc(snowX[i], snowY[i], 4, 4, 0, 360);
            }
        }

    }
}
