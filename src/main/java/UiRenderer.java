import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Collection of reusable UI drawing routines.
 * Renders various widgets, icons, numbers and animated sprites.
 *
 * Common images are loaded in the constructor.  Stage images are
 * loaded via {@link #loadStage(int)}, which can also release them.
 */
public final class UiRenderer {

    // Screen dimensions used when computing centered positions.
    public int screenWidth, screenHeight;
    public int loadProgress;

    // Cached image resources shared between all methods.  They are
    // loaded once in the constructor.
    public Image utilImage = null;
    public Image rectImage = null;
    public Image fontImage = null;
    public Image numImage = null;
    public Image num2Image = null;
    public Image missImage = null;
    public Image miss2Image = null;
    public Image tileImage = null;
    public Image mjImage = null;
    public Image images[] = null;

    public int frames[][];

    // Helper objects created at startup.
    public Placeholder[] particles;

    // Frame counter for effect animations
    public int tick = 0;

    /**
     * Constructs the renderer with the current screen size and loads
     * the commonly used bitmaps.
     */
    public UiRenderer(int width, int height) {
        int attrProgress[] = new int[8];

        // Store screen dimensions for later layout calculations
        screenWidth  = width;
        screenHeight = height;

        // Load commonly used bitmaps once up front
        utilImage = loadImage("/UI/1util.png");      // utility glyphs
        rectImage = loadImage("/UI/1rect.png");      // panel corners
        fontImage = loadImage("/UI/1fnt.png");       // badge overlays
        numImage  = loadImage("/UI/num.png");        // number font
        num2Image = loadImage("/UI/num2.png");       // alternate number font
        missImage = loadImage("/UI/miss.png");
        miss2Image = loadImage("/UI/miss2.png");
        mjImage = loadImage("/mj.png");

        // Create helper instances
        particles  = new Placeholder[16];
        for (int i = 0; i < 16; i++) {
            particles[i] = new Placeholder();
        }
    }

    // Loads the image set for the given stage ID.  Passing 99 releases the loaded images instead.
    public void loadStage(int stageID) {

        String[] imagePaths = new String[0];

        loadProgress = 0;

        // Stage specific resources (image, animation lists)
        if (stageID == 0) {
            imagePaths        = new String[]{"/SYS/1snd.p", "/SYS/1sp1.png", "/SYS/1sp2.png", "/SYS/dev.p", "/SYS/1tit1.png", "/SYS/menu.png"};

            frames            = null;
            // Each row has 7 entries: {image index, source x, source y, width, height, anchor x,
            // anchor y}. drawTableFrame relies on this layout. Entry 0 indexes into images, so 5
            // selects the sixth file loaded below.
            frames            = new int[][]{{5, 0, 0, 66, 20, 0, 0}, {5, 0, 20, 66, 20, 0, 20}, {5, 0, 40, 66, 20, 0, 40}, {5, 0, 60, 66, 20, 0, 60}, {5, 0, 80, 66, 20, 0, 80}, {5, 0, 100, 66, 20, 0, 100},}; // {img idx,startX,startY,width,height,anchorX,anchorY}
            // This table is local and is dropped when the method returns; only frames outlives the
            // call.
            int frameAnimations[][]           = new int[][]{{0, 0, 0, 0, 1, 2, 3, 4, 5, -1}, {1, 0, 0, 0, 1, 2, 3, 4, -1, -1}, {999, 0, 0, 0, 1, 2, 3, 4, -1, -1},};
            tileImage         = null;
        }

        // Release everything if stageID equals 99
        if (stageID == 99) {
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        images[i] = null;
                    }
                }
            }
            images = null;
            return;
        }

        // Load images
        images = null;
        // For any stage other than 0 and 99, imagePaths is still the initial empty array, so no image
        // is loaded.
        int n  = imagePaths.length;
        images = new Image[n];
        for (int i = 0; i < n; i++) {
            images[i] = loadImage(imagePaths[i]);
            // Integer division truncates: with 6 files each step adds 8, reaching 48. The line
            // below pins the total to 50 regardless.
            loadProgress += (50 / n);
        }
        // Loading stops at 50; the other half of loadProgress is left for the caller.
        loadProgress = 50;
    }


    /**
     * Draws a compact signed number. When the value is non-negative a
     * small sign icon is shown on the left.
     */
    public void drawSignedNumber(Graphics grf, int x, int y, long val) {

        // The gap is 8: a 5-pixel icon plus spacing. Negative values carry their own minus from
        // drawSmallNumber.
        if (val >= 0) {
            drawImageRegion(grf, utilImage, 58, 9, 5, 5, x, y + 2);
            drawSmallNumber(grf, x + 8, y, val);
        } else {
            drawSmallNumber(grf, x, y, val);
        }
    }

    /**
     * Renders a number using the tiny bitmap font.  Handles negative
     * values by drawing a minus sign before the digits.
     *
     * @return x position after drawing the number
     */
    public int drawSmallNumber(Graphics grf, int x, int y, long val) {
        boolean foundFirstDigit = false;
        int digit;
        long place, remaining = val;
        // Zero is handled separately because the suppression loop would otherwise draw nothing.
        if (val == 0) {
            drawImageRegion(grf, utilImage, 0, 0, 6, 9, x, y);
            x += 7;
        } else {
            if (val < 0) {
                drawImageRegion(grf, utilImage, 45 - 10, 9, 6, 3, x, y + 3);
                x += 7;
                // Negating Long.MIN_VALUE leaves it negative, so no digits would print for that
                // value.
                remaining = -remaining;
            }

            // Starting at 100000 allows six digits. Larger magnitudes make the first digit exceed
            // 9, which matches no case, so that glyph is skipped but x still advances.
            for (place = 100000; place > 0; place /= 10) {
                // Leading zeros are suppressed until the first nonzero digit. Zeros after it are
                // drawn, so 1005 prints all four digits.
                if (((remaining / place) > 0)) {
                    foundFirstDigit = true;
                }
                digit    = (int) (remaining / place);
                remaining %= place;

                if (foundFirstDigit == true) {
                    switch (digit) {
                        case 0:
                            drawImageRegion(grf, utilImage, 0, 0, 6, 9, x, y);
                            break;

                        case 1:
                            drawImageRegion(grf, utilImage, 6, 0, 6, 9, x, y);
                            break;

                        case 2:
                            drawImageRegion(grf, utilImage, 12, 0, 6, 9, x, y);
                            break;

                        case 3:
                            drawImageRegion(grf, utilImage, 18, 0, 6, 9, x, y);
                            break;

                        case 4:
                            drawImageRegion(grf, utilImage, 24, 0, 6, 9, x, y);
                            break;

                        case 5:
                            drawImageRegion(grf, utilImage, 30, 0, 6, 9, x, y);
                            break;

                        case 6:
                            drawImageRegion(grf, utilImage, 36, 0, 6, 9, x, y);
                            break;

                        case 7:
                            drawImageRegion(grf, utilImage, 42, 0, 6, 9, x, y);
                            break;

                        case 8:
                            drawImageRegion(grf, utilImage, 48, 0, 6, 9, x, y);
                            break;

                        case 9:
                            drawImageRegion(grf, utilImage, 54, 0, 6, 9, x, y);
                            break;
                    }

                    x += 7;
                }
            }
        }

        return x;
    }

 
    /** Draws two numbers separated by a separator glyph using the small font. */
    public int drawNumberPair(Graphics grf, int x, int y, long top, long bottom) {
        byte numDraw[] = null;

        // If the check returns true, nothing is drawn and 0 is returned instead of an x position.
        if(GameCanvas.checkIntegrity1()==true)
            return 0;

        // The return value chains x, so the separator and the second number follow the first
        // number's actual width.
        x = drawSmallNumber(grf, x, y, top);
        drawImageRegion(grf, utilImage, 42, 9, 6, 5, x, y + 2);
        x += 6;
        x = drawSmallNumber(grf, x, y, bottom);
        return x;
    }

    /** Draws a number of up to ten digits using the 3x5 utility digits. */
    public int drawLargeNumber(Graphics grf, int x, int y, long val) {
        boolean foundFirstDigit = false;
        int digit;
        long place, remaining = val;
        if (val == 0) {
            drawImageRegion(grf, utilImage, 0, 9, 3, 5, x, y);
            x += 4;
        } else {
            if (val < 0) {
                drawImageRegion(grf, utilImage, 42 - 7, 13, 3, 1, x, y + 2);
                x += 4;
                remaining = -remaining;
            }

            // Ten digits are allowed. Each glyph is 3 px wide with a 4 px advance, so 1234 moves x
            // by 16.
            for (place = 1000000000; place > 0; place /= 10) {
                if (((remaining / place) > 0)) {
                    foundFirstDigit = true;
                }
                digit    = (int) (remaining / place);
                remaining %= place;

                if (foundFirstDigit == true) {
                    switch (digit) {
                        case 0:
                            drawImageRegion(grf, utilImage, 0, 9, 3, 5, x, y);
                            break;

                        case 1:
                            drawImageRegion(grf, utilImage, 3, 9, 3, 5, x, y);
                            break;

                        case 2:
                            drawImageRegion(grf, utilImage, 6, 9, 3, 5, x, y);
                            break;

                        case 3:
                            drawImageRegion(grf, utilImage, 9, 9, 3, 5, x, y);
                            break;

                        case 4:
                            drawImageRegion(grf, utilImage, 12, 9, 3, 5, x, y);
                            break;

                        case 5:
                            drawImageRegion(grf, utilImage, 15, 9, 3, 5, x, y);
                            break;

                        case 6:
                            drawImageRegion(grf, utilImage, 18, 9, 3, 5, x, y);
                            break;

                        case 7:
                            drawImageRegion(grf, utilImage, 21, 9, 3, 5, x, y);
                            break;

                        case 8:
                            drawImageRegion(grf, utilImage, 24, 9, 3, 5, x, y);
                            break;

                        case 9:
                            drawImageRegion(grf, utilImage, 27, 9, 3, 5, x, y);
                            break;
                    }

                    x += 4;
                }
            }
        }

        return x;
    }

    /**
     * Draws a number using one of the two main bitmap fonts.  The
     * font style is selected by {@code type} where 1 uses the regular
     * numerals and other values choose the secondary font.
     */
    public int drawNumber(Graphics grf, int x, int y, long val, int type) {
        boolean foundFirstDigit = false;
        int digit;
        long place, remaining = val;
        // Negative values fall here too and draw the zero glyph of the chosen font, so no minus
        // sign is ever shown.
        if (val <= 0) {
            drawImageRegion(grf, type == 1 ? numImage : num2Image, 0, 0, 13, 13, x, y);
            x += 13;
        } else {
            for (place = 100000; place > 0; place /= 10) {
                if (((remaining / place) > 0)) {
                    foundFirstDigit = true;
                }
                digit    = (int) (remaining / place);
                remaining %= place;

                if (foundFirstDigit == true) {
                    if (type == 1) {
                        // Digits sit in 13 px cells along row 0, so digit 7 starts at x 91.
                        drawImageRegion(grf, numImage, 13 * digit, 0, 13, 13, x, y);
                    } else {
                        drawImageRegion(grf, num2Image, 13 * digit, 0, 13, 13, x, y);
                    }

                    x += 13;
                }
            }
        }

        return x;
    }

    /** Draws icon A from the utility sheet. */
    public void drawIconA(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 60, 0, 7, 9, x, y);
    }

    /** Draws icon B from the utility sheet. */
    public void drawIconB(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 67, 0, 7, 9, x, y);
    }

    /** Draws icon C from the utility sheet. */
    public void drawIconC(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 137, 0, 9, 7, x, y);
    }

    /** Icon E variant drawn below icon C. */
    public void drawIconE(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 137, 7, 9, 7, x, y);
    }

    /** Draws icon F from the utility sheet. */
    public void drawIconF(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 74, 0, 12, 9, x, y);
    }

    /** Draws icon G from the utility sheet. */
    public void drawIconG(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 125, 0, 12, 11, x, y);
    }

    /** Draws icon H from the utility sheet. */
    public void drawIconH(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 86, 0, 14, 11, x, y);
    }

    /** Draws icon I and returns the x position after it. */
    public int drawIconI(Graphics grf, int x, int y) {
        drawImageRegion(grf, utilImage, 63, 9, 13, 5, x, y);
        return x + 15;
    }

    /** Draws a horizontal gauge with up to five level segments. */
    public void drawGauge(Graphics grf, int x, int y, int length) {
        drawImageRegion(grf, utilImage, 111, 0, 10, 14, x, y);

        // length is clamped to 0..5, the number of 4 px segments placed 5 px apart after the 10 px
        // cap.
        if (length < 0) {
            length = 0;
        }
        if (length > 5) {
            length = 5;
        }

        // An empty gauge overlays icon G at the cap position instead of drawing segments.
        if (length == 0) {
            drawIconG(grf, x, y);
        } else {
            for (int segment = 0; segment < length; segment++) {
                drawImageRegion(grf, utilImage, 121, 0, 4, 14, x + 11 + (segment * 5), y);
            }
        }
    }

    /**
     * Draws a progress bar.  The filled portion is clipped to the
     * bar length.
     */
    public void drawProgressBar(Graphics grf, int x, int y, int colorIdx, int progress, int length) {
        // The colour is chosen by source column: colorIdx 0 reads column 30 of utilImage, 1 reads
        // column 31, and so on.
        colorIdx += 30;
        // Clamping keeps the fill inside the bar; a negative progress simply draws no fill.
        if (progress > length) {
            progress = length;
        }
        for (int k = 0; k < length; k++) {
            drawImageRegion(grf, utilImage, 65 - 10, 9, 1, 5, x + k, y);
        }
        for (int k = 0; k < progress; k++) {
            drawImageRegion(grf, utilImage, colorIdx, 11, 1, 3, x + k, y + 1);
        }
        // The end caps are drawn last, over the first and last 2 px of the track.
        drawImageRegion(grf, utilImage, 63 - 10, 9, 2, 5, x, y);
        drawImageRegion(grf, utilImage, 56, 9, 2, 5, x + length - 2, y);
    }

    /**
     * Draws a bordered rectangle filled with the given background color.
     * Uses simple primitives as well as the corner image for styling.
     */
    public void drawPanel(Graphics grf, int x, int y, int width, int height, int color) {
        grf.setColor(color);
        grf.fillRect(x, y, width, height);  // Background
        // Colours are 0xAARRGGBB; the top byte is ignored by setColor, which takes the low 24 bits
        // as RGB.
        grf.setColor(0xFF000000);
        // drawRect covers width+1 by height+1 pixels, so the outer border extends one pixel past
        // the fill.
        grf.drawRect(x, y, width, height);  // Outer border
        grf.setColor(0xFFFFF0E7);
        grf.drawRect(x + 1, y + 1, width - 2, height - 2);  // Inner border
        grf.setColor(0xFFFFF0E7);
        grf.drawRect(x + 2, y + 2, width - 4, height - 4);  // Inner border
        grf.setColor(0xFF462E20);
        grf.drawRect(x + 3, y + 3, width - 6, height - 6);  // Inner border

        // Anchor 0x14 is TOP|LEFT. One 9x9 corner is mirrored or rotated for the other three
        // corners, offset by 8 so that it meets the border.
        grf.drawRegion(rectImage, 0, 0, 9, 9, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        grf.drawRegion(rectImage, 0, 0, 9, 9, Sprite.TRANS_MIRROR, x + width - 8, y, Graphics.TOP | Graphics.LEFT);
        grf.drawRegion(rectImage, 0, 0, 9, 9, Sprite.TRANS_ROT270, x, y + height - 8, Graphics.TOP | Graphics.LEFT);
        grf.drawRegion(rectImage, 0, 0, 9, 9, Sprite.TRANS_ROT180, x + width - 8, y + height - 8, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a panel covering the whole screen. */
    public void drawFrame(Graphics grf) { // Menu Borders
        drawPanel(grf, 0, 0, screenWidth, screenHeight, 0xFF694F40);
    }

    public void drawBadge(Graphics grf, int badgeID, int x, int y) {
        switch (badgeID) {
            case 1:
                drawImageRegion(grf, fontImage, 0, 26, 25, 13, x, y);
                // The right half, at x+24, overlaps the left half by one pixel. Most badges reuse
                // row 0 of fontImage as their right half.
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                drawImageRegion(grf, fontImage, 0, 13, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                drawImageRegion(grf, fontImage, 0, 0, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 143, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                drawImageRegion(grf, fontImage, 0, 0, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 39, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 6:
                drawImageRegion(grf, fontImage, 0, 52, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 7:
                drawImageRegion(grf, fontImage, 0, 65, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 8:
                drawImageRegion(grf, fontImage, 0, 78, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 9:
                drawImageRegion(grf, fontImage, 0, 91, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 10:
                drawImageRegion(grf, fontImage, 0, 104, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 11:
                drawImageRegion(grf, fontImage, 0, 117, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 0, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 12:
                drawImageRegion(grf, fontImage, 0, 104, 25, 13, x, y);
                grf.drawRegion(fontImage, 0, 130, 25, 13, Sprite.TRANS_NONE, x + 24, y, Graphics.TOP | Graphics.LEFT);
                break;

            // IDs from 14 upward draw only a single 25 px half. IDs not listed, such as 3 and 13,
            // draw nothing.
            case 14:
                grf.drawRegion(fontImage, 0, 156, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 15:
                grf.drawRegion(fontImage, 0, 169, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 16:
                grf.drawRegion(fontImage, 0, 91, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 17:
                grf.drawRegion(fontImage, 0, 182, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 18:
                grf.drawRegion(fontImage, 0, 195, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 19:
                grf.drawRegion(fontImage, 0, 208, 25, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    // Menu Borders
    public static void drawBox(Graphics grf, int x1, int y1, int w, int h, int color) {
        grf.setColor(color);
        grf.fillRect(x1, y1, w, h);  // Background
        grf.setColor(0xFF492200);
        grf.drawRect(x1, y1, w, h);  // Outer border
        grf.setColor(0xFFFFDAA4);
        grf.drawRect(x1 + 1, y1 + 1, w - 2, h - 2);  // Inner border
        grf.setColor(0xFF492200);
        grf.drawRect(x1 + 2, y1 + 2, w - 4, h - 4);  // Inner border
    }


    public void drawAvatar(Graphics gc, int x, int y, int avatarID, int msgID) {
        drawPanel(gc, x, y, 40, 20, 0xFF694F40);

        switch (msgID) {
            case 0:
                drawBadge(gc, avatarID, x + 8, y + 4);
                break;

            case 1:
                drawBadge(gc, avatarID, x + 3, y + 4);
                // Icons shift by up to 3 px, following tick % 4, for a bobbing motion.
                drawIconC(gc, x + 29, y + 7 - (tick % 4));
                break;

            case 2:
                drawBadge(gc, avatarID, x + 3, y + 4);
                drawIconE(gc, x + 29, y + 7 + (tick % 4));
                break;

            case 3:
                drawBadge(gc, avatarID, x + 3, y + 4);
                drawIconA(gc, x + 29 - (tick % 4), y + 6);
                break;

            case 4:
                drawBadge(gc, avatarID, x + 3, y + 4);
                drawIconB(gc, x + 29 + (tick % 4), y + 6);
                break;
        }

        // tick advances once per avatar drawn, so a dialog with two avatars animates twice as
        // fast.
        tick++;
    }

    /** Draws a dialog panel with optional avatar boxes along the bottom edge. */
    public void drawDialog(Graphics gc, int x, int y, int width, int height, int dialogType) {
        drawPanel(gc, x, y, width, height, 0xFF2D211A);

        if (dialogType == 1) {
            // This box is centred on the screen, not on the dialog. It sits 25 px above the bottom
            // edge, leaving 5 px below the 20 px box.
            drawAvatar(gc, (screenWidth - 40) / 2, (y + height) - 25, 15, 0);
        }

        if (dialogType == 2) {
            drawAvatar(gc, x + 10, (y + height) - 25, 15, 0);
            // The right box is 50 px in from the right edge: 40 px wide plus a 10 px margin,
            // mirroring the left box.
            drawAvatar(gc, (x + width) - 50, (y + height) - 25, 16, 0);
        }
    }

    // Loads an image resource.  Files ending in "p" carry a 5 byte header
    // whose bytes 3 and 4 hold the length of the image data that follows.
    public static Image loadImage(String fileName) {
        byte[] imgData = null;
        Image img = null;

        // Any name ending in "p" takes the header path, so "/SYS/1snd.p" and "/SYS/dev.p" are read
        // this way. ".png" names end in "g" and take the plain path.
        if (fileName.endsWith("p")) {
            // Size of the image data following the header
            int imgSize = 0;

            try {
                byte[] header = new byte[5];

                InputStream is = "".getClass().getResourceAsStream(fileName);

                // Read the header and take the data size from bytes 3 and 4
                is.read(header);
                // The size is little-endian: byte 3 is the low byte and byte 4 the high byte.
                // Example: bytes 3 and 4 of 0x34 and 0x12 give 0x1234, which is 4660.
                imgSize = (header[3] & 0x00FF) + ((header[4] & 0x00FF) << 8);

                // Now reads in all the data
                imgData = new byte[imgSize];
                // readFully keeps reading until imgData is full.
                new DataInputStream(is).readFully(imgData);
                is.close();
            } catch(Exception ex) {}

            try {
                img = Image.createImage(imgData, 0, imgSize);
            } catch (Exception e) {}
        } else {
            try {
                img = Image.createImage(fileName);
            } catch (IOException e) {}
        }

        // Every failure is swallowed, so callers get null rather than an exception and must check
        // for it.
        return img;
    }

    // Draws a whole image loaded by loadStage, optionally mirrored
    private void drawImageFrame(Graphics g, int imageIndex, int posX, int posY, int flipped) {
        // imageIndex must index a non-null image loaded by loadStage, or this throws.
        int imageWidth  = images[imageIndex].getWidth();
        int imageHeight = images[imageIndex].getHeight();
        if (flipped == 0) {
            g.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, Sprite.TRANS_NONE, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Centers an image loaded by loadStage on the screen
    public void drawCentered(Graphics g, int imageIndex) {
        drawImageFrame(g, imageIndex, (screenWidth - images[imageIndex].getWidth()) / 2, (screenHeight - images[imageIndex].getHeight()) / 2, 0);
    }

    // Centers an image loaded by loadStage on the screen (x)
    public void drawCenteredX(Graphics g, int imageIndex, int posY) {
        drawImageFrame(g, imageIndex, (screenWidth - images[imageIndex].getWidth()) / 2, posY, 0);
    }

    // Draws a frame from the frame table, optionally mirrored
    private void drawTableFrame(Graphics g, int frameIndex, int posX, int posY, int flipped) {
        if (flipped == 0) {
            // The anchor is relative to the frame's source origin, so the anchor point lands on
            // posX/posY. With {5,0,20,66,20,0,20} the offset is zero.
            g.drawRegion(images[frames[frameIndex][0]], frames[frameIndex][1], frames[frameIndex][2], frames[frameIndex][3], frames[frameIndex][4], Sprite.TRANS_NONE, posX - (frames[frameIndex][5] - frames[frameIndex][1]), posY - (frames[frameIndex][6] - frames[frameIndex][2]), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(images[frames[frameIndex][0]], frames[frameIndex][1], frames[frameIndex][2], frames[frameIndex][3], frames[frameIndex][4], Sprite.TRANS_MIRROR, posX - (frames[frameIndex][5] - frames[frameIndex][1]), posY - (frames[frameIndex][6] - frames[frameIndex][2]), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Centers the specified frame in the image on the screen (x)
    public void drawTableCentered(Graphics g, int frameIndex, int posY) {
        // Centring uses the frame width (entry 3), not the whole image width.
        drawTableFrame(g, frameIndex, (screenWidth - frames[frameIndex][3]) / 2, posY, 0);
    }

    // Draws an untransformed region of an image at the given position
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        g.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the current animation frame of a sprite at its position
    public static void drawSprite(Graphics g, AnimationPlayer animation) {
        int partGroup;
        if (animation.sheet.image == null) {
            return;
        }
        // The current frame's entry 0 selects a part group. Each part is {region index, dx, dy,
        // transform code}.
        partGroup = animation.sheet.mapObjects[animation.animId].grid[animation.frameIndex][0];
        for (int part = 0; part < animation.sheet.frames[partGroup].table.length; part++) {
            // Transform codes 0 to 3 map to none, mirror, mirror+rot180 and rot180. Any other code
            // skips that part.
            if (animation.sheet.frames[partGroup].table[part][3] == 0) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_NONE, animation.posX + animation.sheet.frames[partGroup].table[part][1], animation.posY + animation.sheet.frames[partGroup].table[part][2], Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 1) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_MIRROR, animation.posX + animation.sheet.frames[partGroup].table[part][1], animation.posY + animation.sheet.frames[partGroup].table[part][2], Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 2) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_MIRROR_ROT180, animation.posX + animation.sheet.frames[partGroup].table[part][1], animation.posY + animation.sheet.frames[partGroup].table[part][2], Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 3) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_ROT180, animation.posX + animation.sheet.frames[partGroup].table[part][1], animation.posY + animation.sheet.frames[partGroup].table[part][2], Graphics.TOP | Graphics.LEFT);

            }
        }
    }

    // Draws the current animation frame of a sprite shifted by the given offset
    public static void drawSpriteOffset(Graphics g, AnimationPlayer animation, int offsetX, int offsetY) {
        int partGroup;
        if (animation.sheet.image == null) {
            return;
        }
        // Same as drawSprite, except the given offset is subtracted, for example a camera
        // position.
        partGroup = animation.sheet.mapObjects[animation.animId].grid[animation.frameIndex][0];
        for (int part = 0; part < animation.sheet.frames[partGroup].table.length; part++) {
            if (animation.sheet.frames[partGroup].table[part][3] == 0) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_NONE, (animation.posX + animation.sheet.frames[partGroup].table[part][1]) - offsetX, (animation.posY + animation.sheet.frames[partGroup].table[part][2]) - offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 1) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_MIRROR, (animation.posX + animation.sheet.frames[partGroup].table[part][1]) - offsetX, (animation.posY + animation.sheet.frames[partGroup].table[part][2]) - offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 2) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_MIRROR_ROT180, (animation.posX + animation.sheet.frames[partGroup].table[part][1]) - offsetX, (animation.posY + animation.sheet.frames[partGroup].table[part][2]) - offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (animation.sheet.frames[partGroup].table[part][3] == 3) {
                g.drawRegion(animation.sheet.image, animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][0], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][1], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][2], animation.sheet.tileInfo[animation.sheet.frames[partGroup].table[part][0]][3], Sprite.TRANS_ROT180, (animation.posX + animation.sheet.frames[partGroup].table[part][1]) - offsetX, (animation.posY + animation.sheet.frames[partGroup].table[part][2]) - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
