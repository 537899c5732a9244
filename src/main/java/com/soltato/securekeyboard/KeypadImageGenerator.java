/*
 * Builds the images and the matching hit-region script for an on-screen keyboard with a five-row,
 * fourteen-column letter layout and a three-row number pad. Key art is read from image files under
 * the configured image root, drawn onto a background at a 40-pixel pitch from a caller-supplied
 * origin, and encoded to PNG bytes. generateKeypadScript emits JavaScript that pushes one VKT
 * polygon per key into qwerty or number arrays, using the same pitch and 37-pixel keys so each
 * region lines up with the drawn art. The public blankSlots and digitSlots arrays are shared state
 * read by both the renderers and the script, so the regions match the art only when both calls see
 * the same arrays. Every image read goes through loadImage, which refuses paths that resolve
 * outside the image root, and checked failures leave as unchecked exceptions through rethrow.
 */
package com.soltato.securekeyboard;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Instances carry only the two public slot arrays; all file access and encoding is done by the
 * static helpers below.
 */
public final class KeypadImageGenerator {
    /**
     * Blank columns for each letter row, indexed 0 to 3 for the first four rows: rows 0 and 3 read
     * two entries, rows 1 and 2 read four. A listed column is drawn with blank.png and gets a
     * region with an empty key name in the script. It starts null and must be assigned before the
     * qwerty render or the script runs.
     */
    public int[][] blankSlots = null;
    /**
     * Digit shown in each of the ten number-pad cells, five per row in reading order, with 10 and
     * 11 marking a blank cell. A digit d selects func/0d.png (7 gives 07.png) and is also the
     * index passed to keyName. At least ten entries are read.
     */
    public int[] digitSlots = null;

    /**
     * Reads one image only after checking that the path, made absolute and normalized, lies under
     * the image root; a path such as root/../other normalizes to a sibling of the root and is
     * refused with an exception naming the path.
     */
    private static BufferedImage loadImage(String filepath) {
        try {
            KeyboardConfig.getInstance();
            // Path.startsWith compares whole name elements, not characters, so a sibling folder
            // whose name merely begins with the root's name does not pass; the trailing slash is
            // dropped by normalization.
            Path base = Paths.get(KeyboardConfig.getImageRoot() + "/").toAbsolutePath().normalize();
            Path target = Paths.get(filepath).toAbsolutePath().normalize();
            if (!target.startsWith(base)) {
                throw new Exception(String.format("filepath = %s", filepath));
            }
            try {
                // ImageIO.read returns null instead of throwing when no installed reader
                // recognizes the file; a missing or unreadable file ends in the IOException
                // branch.
                return ImageIO.read(new File(filepath));
            } catch (IOException e) {
                throw new Exception(String.format("filepath = %s", filepath));
            }
        } catch (Throwable t) {
            // Both the path refusal and the read failure surface here as unchecked exceptions, so
            // callers need no throws clause.
            throw rethrow(t);
        }
    }

    /**
     * Root lookup shared by composeBaseImage and composeNumberImage, so the paths they build start
     * under the same base that loadImage checks.
     */
    private static String imageRoot() {
        try {
            KeyboardConfig.getInstance();
            return KeyboardConfig.getImageRoot();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns outerSize empty rows, each a Vector with initial room for innerSize images; callers
     * fill a row with addElement and later draw it in index order. The outer capacity of 5 is only
     * a starting size, so a larger outerSize still works because Vector grows.
     */
    private static Vector<Vector<BufferedImage>> createImageTable(int outerSize, int innerSize) {
        try {
            Vector<Vector<BufferedImage>> vector = new Vector<>(5);
            try {
                for (int i2 = 0; i2 < outerSize; i2++) {
                    vector.addElement(new Vector<>(innerSize));
                }
                return vector;
            } catch (Exception e) {
                throw new Exception("generateVirtualKeyboardTable error");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Encodes the image as PNG in memory. Closing a ByteArrayOutputStream has no effect on its
     * buffer, so callers can still call toByteArray on the returned stream.
     */
    private static ByteArrayOutputStream toPngBytes(BufferedImage image) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", byteArrayOutputStream);
            } finally {
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
            }
            return byteArrayOutputStream;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Produces JavaScript that declares qwerty and number arrays and pushes one VKT per key, each
     * with a keyname and corner points pushed clockwise from the top-left. Letter rows sit at y,
     * y+40, y+80, y+120 and y+160, and column c spans x+40c to x+40c+37, the same grid the images
     * use. Character key names come from keyNameSource with a running keyIndex that counts only
     * named character keys across all rows, so blanks and fixed keys never use up an index.
     */
    public final String generateKeypadScript(int x, int y, KeyNameSource keyNameSource) throws KeyboardException {
        String str = "";
        // One timestamp is taken up front and passed to every keyName call, so all names in one
        // script are produced against the same value.
        long timestamp = System.currentTimeMillis();
        String str2 = str + String.format("\nvar qwerty = new Array();\n");
        String str3 = str2 + String.format("var number = new Array();\n\n");
        int keyIndex = 0;
        int i6 = 0;
        // First row: column 13 is left out because backspace is emitted separately below in that
        // cell. Blank columns still get a region, with an empty name, and do not advance keyIndex;
        // with blanks at 3 and 8, columns 0 to 12 consume 11 names.
        while (i6 < 14) {
            String str4 = "";
            if (i6 != 13) {
                if (i6 == this.blankSlots[0][0] || i6 == this.blankSlots[0][1]) {
                    str4 = "";
                } else {
                    str4 = keyNameSource.keyName(keyIndex, timestamp);
                    keyIndex++;
                }
                String str5 = str3 + String.format("var keypad = new VKT();\n");
                String str6 = str5 + String.format("keypad.keyname = '%s';\n", str4);
                // Four corners of a 37-pixel square with a 3-pixel gap to the next key; for i6 = 2
                // and x = 10 the key spans x from 90 to 127.
                String str7 = str6 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i6 * 40)), Integer.valueOf(y));
                String str8 = str7 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i6 * 40) + 37), Integer.valueOf(y));
                String str9 = str8 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i6 * 40) + 37), Integer.valueOf(y + 37));
                String str10 = str9 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i6 * 40)), Integer.valueOf(y + 37));
                String str11 = str10 + String.format("qwerty.push(keypad);\n");
                str3 = str11 + String.format("\n");
            }
            i6++;
        }
        // i7 is the second row's top; backspace below is placed at i7 - 40, which equals y, so it
        // stays on the first row.
        int i7 = y + 40;
        String str12 = str3 + String.format("var keypad = new VKT();\n");
        String str13 = str12 + String.format("keypad.keyname = 'backspace';\n");
        // Backspace fills column 13 of the first row, since 520 is 13 times the 40-pixel pitch.
        String str14 = str13 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 520), Integer.valueOf(i7 - 40));
        String str15 = str14 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 520 + 37), Integer.valueOf(i7 - 40));
        String str16 = str15 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 520 + 37), Integer.valueOf(i7 - 40) + 37);
        String str17 = str16 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 520), Integer.valueOf(i7 - 40) + 37);
        String str18 = str17 + String.format("qwerty.push(keypad);\n");
        String str19 = str18 + String.format("\n");
        // Second row uses all 14 columns; up to four listed blanks get empty names and skip the
        // index.
        for (int i8 = 0; i8 < 14; i8++) {
            String str20 = "";
            if (i8 != this.blankSlots[1][0] && i8 != this.blankSlots[1][1] && i8 != this.blankSlots[1][2] && i8 != this.blankSlots[1][3]) {
                str20 = keyNameSource.keyName(keyIndex, timestamp);
                keyIndex++;
            }
            String str21 = str19 + String.format("var keypad = new VKT();\n");
            String str22 = str21 + String.format("keypad.keyname = '%s';\n", str20);
            String str23 = str22 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i8 * 40)), Integer.valueOf(i7));
            String str24 = str23 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i8 * 40) + 37), Integer.valueOf(i7));
            String str25 = str24 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i8 * 40) + 37), Integer.valueOf(i7 + 37));
            String str26 = str25 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i8 * 40)), Integer.valueOf(i7 + 37));
            String str27 = str26 + String.format("qwerty.push(keypad);\n");
            str19 = str27 + String.format("\n");
        }
        int i9 = i7 + 40;
        // Third row leaves out column 13, which is covered by the enter region emitted after the
        // fourth row.
        for (int i10 = 0; i10 < 14; i10++) {
            String str28 = "";
            if (i10 != 13) {
                if (i10 == this.blankSlots[2][0] || i10 == this.blankSlots[2][1] || i10 == this.blankSlots[2][2] || i10 == this.blankSlots[2][3]) {
                    str28 = "";
                } else {
                    str28 = keyNameSource.keyName(keyIndex, timestamp);
                    keyIndex++;
                }
                String str29 = str19 + String.format("var keypad = new VKT();\n");
                String str30 = str29 + String.format("keypad.keyname = '%s';\n", str28);
                String str31 = str30 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i10 * 40)), Integer.valueOf(i9));
                String str32 = str31 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i10 * 40) + 37), Integer.valueOf(i9));
                String str33 = str32 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i10 * 40) + 37), Integer.valueOf(i9) + 37);
                String str34 = str33 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i10 * 40)), Integer.valueOf(i9) + 37);
                String str35 = str34 + String.format("qwerty.push(keypad);\n");
                str19 = str35 + String.format("\n");
            }
        }
        int i11 = i9 + 40;
        // Fourth row: columns 0 to 2 belong to shift and 12 to 13 to enter, so only columns 3 to
        // 11 are emitted here; with two distinct blanks among them, seven names are consumed.
        for (int i12 = 0; i12 < 14; i12++) {
            String str36 = "";
            if (i12 != 0 && i12 != 1 && i12 != 2 && i12 != 12 && i12 != 13) {
                if (i12 == this.blankSlots[3][0] || i12 == this.blankSlots[3][1]) {
                    str36 = "";
                } else {
                    str36 = keyNameSource.keyName(keyIndex, timestamp);
                    keyIndex++;
                }
                String str37 = str19 + String.format("var keypad = new VKT();\n");
                String str38 = str37 + String.format("keypad.keyname = '%s';\n", str36);
                String str39 = str38 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i12 * 40)), Integer.valueOf(i11));
                String str40 = str39 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i12 * 40) + 37), Integer.valueOf(i11));
                String str41 = str40 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i12 * 40) + 37), Integer.valueOf(i11) + 37);
                String str42 = str41 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i12 * 40)), Integer.valueOf(i11) + 37);
                String str43 = str42 + String.format("qwerty.push(keypad);\n");
                str19 = str43 + String.format("\n");
            }
        }
        // Shift covers columns 0 to 2, from x to x+117. Shift and enter both carry keypad.index
        // set to the number of character keys named so far, and neither advances it.
        String str44 = str19 + String.format("var keypad = new VKT();\n");
        String str45 = str44 + String.format("keypad.keyname = 'shift';\n");
        String str46 = str45 + String.format("keypad.index = '%s';\n", Integer.valueOf(keyIndex));
        String str47 = str46 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x), Integer.valueOf(i11));
        String str48 = str47 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 80 + 37), Integer.valueOf(i11));
        String str49 = str48 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 80 + 37), Integer.valueOf(i11) + 37);
        String str50 = str49 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x), Integer.valueOf(i11) + 37);
        String str51 = str50 + String.format("qwerty.push(keypad);\n");
        String str52 = str51 + String.format("\n");
        String str53 = str52 + String.format("var keypad = new VKT();\n");
        String str54 = str53 + String.format("keypad.keyname = 'enter';\n");
        String str55 = str54 + String.format("keypad.index = '%s';\n", Integer.valueOf(keyIndex));
        // Enter is a six-point L shape covering columns 12 and 13 of the fourth row and rising
        // into column 13 of the third row. With x = 0 and y = 0, i11 is 120 and the points are
        // (480,120), (520,120), (520,80), (557,80), (557,157), (480,157).
        String str56 = str55 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480), Integer.valueOf(i11));
        String str57 = str56 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480 + 40), Integer.valueOf(i11));
        String str58 = str57 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480 + 40), Integer.valueOf(i11) - 40);
        String str59 = str58 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480 + 40 + 37), Integer.valueOf(i11) - 40);
        String str60 = str59 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480 + 40 + 37), Integer.valueOf(i11) + 37);
        String str61 = str60 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 480), Integer.valueOf(i11) + 37);
        String str62 = str61 + String.format("qwerty.push(keypad);\n");
        String str63 = str62 + String.format("\n");
        // Bottom row: column 0 is refresh and 13 is clear, columns 6 and 7 are left to the wide
        // key emitted after the loop, and the other ten columns consume names.
        int i13 = i11 + 40;
        for (int i14 = 0; i14 < 14; i14++) {
            if (i14 != 6 && i14 != 7) {
                String str64;
                String str65 = str63 + String.format("var keypad = new VKT();\n");
                if (i14 == 0) {
                    str64 = str65 + String.format("keypad.keyname = 'refresh';\n");
                } else if (i14 == 13) {
                    str64 = str65 + String.format("keypad.keyname = 'clear';\n");
                } else {
                    str64 = str65 + String.format("keypad.keyname = '%s';\n", keyNameSource.keyName(keyIndex, timestamp));
                    keyIndex++;
                }
                String str66 = str64 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i14 * 40)), Integer.valueOf(i13));
                String str67 = str66 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i14 * 40) + 37), Integer.valueOf(i13));
                String str68 = str67 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i14 * 40) + 37), Integer.valueOf(i13) + 37);
                String str69 = str68 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i14 * 40)), Integer.valueOf(i13) + 37);
                String str70 = str69 + String.format("qwerty.push(keypad);\n");
                str63 = str70 + String.format("\n");
            }
        }
        // The wide key over columns 6 and 7 takes its name from keyNameSource at the current
        // keyIndex, which is not advanced afterwards. It spans x+240 to x+317, two pitches minus
        // the 3-pixel gap.
        String str71 = keyNameSource.keyName(keyIndex, timestamp);
        String str72 = str63 + String.format("var keypad = new VKT();\n");
        String str73 = str72 + String.format("keypad.keyname = '%s';\n", str71);
        String str74 = str73 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 240), Integer.valueOf(i13));
        String str75 = str74 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 240 + 40 + 37), Integer.valueOf(i13));
        String str76 = str75 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 240 + 40 + 37), Integer.valueOf(i13) + 37);
        String str77 = str76 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + 240), Integer.valueOf(i13) + 37);
        String str78 = str77 + String.format("qwerty.push(keypad);\n");
        String str79 = str78 + String.format("\n");
        // The number pad reuses the same origin: its three rows sit at y, y+40 and y+80 and go
        // into the number array instead of qwerty. slot walks digitSlots from 0 to 9 across both
        // digit rows.
        int slot = 0;
        for (int i15 = 0; i15 < 5; i15++) {
            // Cells holding 10 or 11 get no region at all, unlike blank letter keys, and the
            // cell's digit itself is the index passed to keyName.
            if (this.digitSlots[slot] != 10 && this.digitSlots[slot] != 11) {
                String str80 = keyNameSource.keyName(this.digitSlots[slot], timestamp);
                String str81 = str79 + String.format("var keypad = new VKT();\n");
                String str82 = str81 + String.format("keypad.keyname = '%s';\n", str80);
                String str83 = str82 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i15 * 40)), Integer.valueOf(y));
                String str84 = str83 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i15 * 40) + 37), Integer.valueOf(y));
                String str85 = str84 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i15 * 40) + 37), Integer.valueOf(y + 37));
                String str86 = str85 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i15 * 40)), Integer.valueOf(y + 37));
                String str87 = str86 + String.format("number.push(keypad);\n");
                str79 = str87 + String.format("\n");
            }
            slot++;
        }
        for (int i16 = 0; i16 < 5; i16++) {
            if (this.digitSlots[slot] != 10 && this.digitSlots[slot] != 11) {
                String str88 = keyNameSource.keyName(this.digitSlots[slot], timestamp);
                String str89 = str79 + String.format("var keypad = new VKT();\n");
                String str90 = str89 + String.format("keypad.keyname = '%s';\n", str88);
                String str91 = str90 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i16 * 40)), Integer.valueOf(y + 40));
                String str92 = str91 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i16 * 40) + 37), Integer.valueOf(y + 40));
                String str93 = str92 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i16 * 40) + 37), Integer.valueOf(y + 40 + 37));
                String str94 = str93 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i16 * 40)), Integer.valueOf(y + 40 + 37));
                String str95 = str94 + String.format("number.push(keypad);\n");
                str79 = str95 + String.format("\n");
            }
            slot++;
        }
        // Function row of the pad: refresh, backspace, clear and enter in columns 0 to 3. i18
        // widens only enter, moving its right edge one pitch further, so it spans x+120 to x+197.
        for (int i17 = 0; i17 < 4; i17++) {
            int i18 = 0;
            String str96 = str79 + String.format("var keypad = new VKT();\n");
            if (i17 == 0) {
                str96 = str96 + String.format("keypad.keyname = 'refresh';\n");
            } else if (i17 == 1) {
                str96 = str96 + String.format("keypad.keyname = 'backspace';\n");
            } else if (i17 == 2) {
                str96 = str96 + String.format("keypad.keyname = 'clear';\n");
            } else if (i17 == 3) {
                i18 = 40;
                str96 = str96 + String.format("keypad.keyname = 'enter';\n");
            }
            String str97 = str96 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i17 * 40)), Integer.valueOf(y + 80));
            String str98 = str97 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i17 * 40) + i18 + 37), Integer.valueOf(y + 80));
            String str99 = str98 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i17 * 40) + i18 + 37), Integer.valueOf(y + 80 + 37));
            String str100 = str99 + String.format("keypad.pushPoint(%d, %d);\n", Integer.valueOf(x + (i17 * 40)), Integer.valueOf(y + 80 + 37));
            String str101 = str100 + String.format("number.push(keypad);\n");
            str79 = str101 + String.format("\n");
        }
        return str79;
    }

    /**
     * Returns PNG bytes for a file from type/common and writes its width and height into
     * imageSize[0] and imageSize[1]; imageSize needs at least two slots.
     */
    public final byte[] getImageBytesWithSize(String type, String imageName, int[] imageSize) {
        try {
            BufferedImage bufferedImageComposeBaseImage = composeBaseImage(type, imageName);
            ByteArrayOutputStream byteArrayOutputStreamPngBytes2 = toPngBytes(bufferedImageComposeBaseImage);
            // The size is read from the composed canvas, which is created at the source image's
            // size.
            imageSize[0] = bufferedImageComposeBaseImage.getWidth();
            imageSize[1] = bufferedImageComposeBaseImage.getHeight();
            return byteArrayOutputStreamPngBytes2.toByteArray();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * PNG bytes for one image from the type/func folder; a failure is printed and then rethrown
     * unchanged.
     */
    public final byte[] getKeypadImageBytes(String type, String func, String pngFile) {
        try {
            try {
                ByteArrayOutputStream byteArrayOutputStreamPngBytes = toPngBytes(composeKeypadImage(type, func, pngFile));
                return byteArrayOutputStreamPngBytes.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Chooses the full letter layout or the number pad by type, ignoring case, with the key grid
     * starting at x, y on the background.
     */
    public final byte[] renderKeypadPng(String type, String func, int x, int y) {
        try {
            BufferedImage bufferedImageComposeQwertyImage = null;
            if (type.compareToIgnoreCase("qwerty") == 0) {
                bufferedImageComposeQwertyImage = composeQwertyImage(type, func, x, y);
            } else if (type.compareToIgnoreCase("number") == 0) {
                bufferedImageComposeQwertyImage = composeNumberImage(type, func, x, y);
            }
            // Any other type leaves the image null, and ImageIO.write rejects a null image with
            // IllegalArgumentException.
            ByteArrayOutputStream byteArrayOutputStreamPngBytes2 = toPngBytes(bufferedImageComposeQwertyImage);
            return byteArrayOutputStreamPngBytes2.toByteArray();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Loads type/common/imageName and draws it onto a transparent ARGB canvas of the same size.
     */
    private BufferedImage composeBaseImage(String type, String imageName) {
        BufferedImage bufferedImageLoadImage = null;
        BufferedImage bufferedImageLoadImage2 = null;
        String imageRoot = imageRoot();
        try {
            // A name with exactly one dot keeps its own extension; any other name gets .png
            // appended, so logo.gif loads logo.gif, logo loads logo.png, and a.b.c loads
            // a.b.c.png.
            String[] strArrSplit = imageName.split("\\.");
            bufferedImageLoadImage = strArrSplit.length == 2 ? loadImage(String.format("%s/%s/common/%s.%s", imageRoot, type, strArrSplit[0], strArrSplit[1])) : loadImage(String.format("%s/%s/common/%s.png", imageRoot, type, imageName));
            int width = bufferedImageLoadImage.getWidth();
            int height = bufferedImageLoadImage.getHeight();
            bufferedImageLoadImage2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2DCreateGraphics = bufferedImageLoadImage2.createGraphics();
            // The Clear composite resets every pixel of the new canvas to fully transparent.
            graphics2DCreateGraphics.setComposite(AlphaComposite.Clear);
            graphics2DCreateGraphics.fillRect(0, 0, width, height);
            // Src makes the draws that follow replace destination pixels, alpha included, instead
            // of blending over them.
            graphics2DCreateGraphics.setComposite(AlphaComposite.Src);
            graphics2DCreateGraphics.setColor(Color.blue);
            graphics2DCreateGraphics.fillOval(10, 10, 480, 480);
            graphics2DCreateGraphics.drawImage(bufferedImageLoadImage, null, 0, 0);
            return bufferedImageLoadImage2;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same canvas steps as composeBaseImage, but the file comes from the type/func folder instead
     * of type/common, with the same one-dot extension rule.
     */
    private BufferedImage composeKeypadImage(String type, String func, String pngFile) {
        try {
            BufferedImage bufferedImageLoadImage = null;
            BufferedImage bufferedImageLoadImage2 = null;
            KeyboardConfig.getInstance();
            String imageRoot = KeyboardConfig.getImageRoot();
            try {
                String[] strArrSplit = pngFile.split("\\.");
                bufferedImageLoadImage = strArrSplit.length == 2 ? loadImage(String.format("%s/%s/%s/%s.%s", imageRoot, type, func, strArrSplit[0], strArrSplit[1])) : loadImage(String.format("%s/%s/%s/%s.png", imageRoot, type, func, pngFile));
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            int width = bufferedImageLoadImage.getWidth();
            int height = bufferedImageLoadImage.getHeight();
            bufferedImageLoadImage2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2DCreateGraphics = bufferedImageLoadImage2.createGraphics();
            graphics2DCreateGraphics.setComposite(AlphaComposite.Clear);
            graphics2DCreateGraphics.fillRect(0, 0, width, height);
            graphics2DCreateGraphics.setComposite(AlphaComposite.Src);
            graphics2DCreateGraphics.setColor(Color.blue);
            graphics2DCreateGraphics.fillOval(10, 10, 480, 480);
            graphics2DCreateGraphics.drawImage(bufferedImageLoadImage, null, 0, 0);
            return bufferedImageLoadImage2;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds the letter layout in two phases: it first fills five rows of up to 14 images, taking
     * common art for blanks and fixed keys and func/RNN.png for character keys, where R is the row
     * number 1 to 5 and NN counts that row's character keys from 00. It then draws the background
     * and each row at 40-pixel steps from x, y. Any failed load stops the whole render.
     */
    private BufferedImage composeQwertyImage(String type, String func, int x, int y) {
        try {
            BufferedImage bufferedImage = null;
            Vector<Vector<BufferedImage>> vectorCreateImageTable = null;
            KeyboardConfig.getInstance();
            String imageRoot = KeyboardConfig.getImageRoot();
            try {
                vectorCreateImageTable = createImageTable(5, 14);
                bufferedImage = loadImage(String.format("%s/%s/common/bground.png", imageRoot, type));
            } catch (Exception e) {
                throw e;
            }
            String str3;
            int i3 = 0;
            int[] iArr = this.blankSlots[0];
            for (int i4 = 0; i4 < 14; i4++) {
                if (i4 == iArr[0] || i4 == iArr[1]) {
                    str3 = String.format("%s/%s/common/blank.png", imageRoot, type);
                } else if (i4 == 13) {
                    str3 = String.format("%s/%s/common/del.png", imageRoot, type);
                } else {
                    // First row: a listed blank wins over column 13, so del.png appears only when
                    // 13 is not a blank; character keys load 100, 101 and onwards.
                    str3 = String.format("%s/%s/%s/1%02d.png", imageRoot, type, func, Integer.valueOf(i3));
                    i3++;
                }
                try {
                    vectorCreateImageTable.get(0).addElement(loadImage(str3));
                } catch (Exception e) {
                    throw e;
                }
            }
            String str4;
            int i5 = 0;
            int[] iArr2 = this.blankSlots[1];
            for (int i6 = 0; i6 < 14; i6++) {
                // Second row: four blank columns, and the rest load 200 upwards.
                if (i6 == iArr2[0] || i6 == iArr2[1] || i6 == iArr2[2] || i6 == iArr2[3]) {
                    str4 = String.format("%s/%s/common/blank.png", imageRoot, type);
                } else {
                    str4 = String.format("%s/%s/%s/2%02d.png", imageRoot, type, func, Integer.valueOf(i5));
                    i5++;
                }
                try {
                    vectorCreateImageTable.get(1).addElement(loadImage(str4));
                } catch (Exception e2) {
                    throw new Exception(e2.toString());
                }
            }
            String str5;
            int i7 = 0;
            int[] iArr3 = this.blankSlots[2];
            for (int i8 = 0; i8 < 14; i8++) {
                // Third row: column 13 is always enter.png, checked before the blank list.
                if (i8 == 13) {
                    str5 = String.format("%s/%s/common/enter.png", imageRoot, type);
                } else if (i8 == iArr3[0] || i8 == iArr3[1] || i8 == iArr3[2] || i8 == iArr3[3]) {
                    str5 = String.format("%s/%s/common/blank.png", imageRoot, type);
                } else {
                    // After nine character images, 300 to 308, further character columns add
                    // nothing to the row. With four distinct blanks in 0 to 12, exactly nine
                    // columns remain, so this applies only when blanks repeat or fall outside that
                    // range.
                    if (i7 == 9) {
                        continue;
                    }
                    str5 = String.format("%s/%s/%s/3%02d.png", imageRoot, type, func, Integer.valueOf(i7));
                    i7++;
                }
                try {
                    vectorCreateImageTable.get(2).addElement(loadImage(str5));
                } catch (Exception e3) {
                    throw e3;
                }
            }
            String str6;
            int i9 = 0;
            int[] iArr4 = this.blankSlots[3];
            for (int i10 = 0; i10 < 14; i10++) {
                // Fourth row: blanks are checked first; columns 0 to 2 load shift.png when func is
                // normal in any case and p_shift.png otherwise, and columns 12 and 13 load
                // enter.png.
                if (i10 == iArr4[0] || i10 == iArr4[1]) {
                    str6 = String.format("%s/%s/common/blank.png", imageRoot, type);
                } else if (i10 == 0 || i10 == 1 || i10 == 2) {
                    if (func.compareToIgnoreCase("normal") == 0) {
                        str6 = String.format("%s/%s/common/shift.png", imageRoot, type);
                    } else {
                        str6 = String.format("%s/%s/common/p_shift.png", imageRoot, type);
                    }
                } else if (i10 == 12 || i10 == 13) {
                    str6 = String.format("%s/%s/common/enter.png", imageRoot, type);
                } else {
                    str6 = String.format("%s/%s/%s/4%02d.png", imageRoot, type, func, Integer.valueOf(i9));
                    i9++;
                }
                try {
                    vectorCreateImageTable.get(3).addElement(loadImage(str6));
                } catch (Exception e4) {
                    throw new Exception(e4.toString());
                }
            }
            String str7;
            int i11 = 0;
            // Bottom row: refresh at 0, space at 6 and 7, clear at 13, and ten character images
            // 500 to 509 in the other columns.
            for (int i12 = 0; i12 < 14; i12++) {
                if (i12 == 0) {
                    str7 = String.format("%s/%s/common/refresh.png", imageRoot, type);
                } else if (i12 == 6 || i12 == 7) {
                    str7 = String.format("%s/%s/common/space.png", imageRoot, type);
                } else if (i12 == 13) {
                    str7 = String.format("%s/%s/common/clear.png", imageRoot, type);
                } else {
                    str7 = String.format("%s/%s/%s/5%02d.png", imageRoot, type, func, Integer.valueOf(i11));
                    i11++;
                }
                try {
                    vectorCreateImageTable.get(4).addElement(loadImage(str7));
                } catch (Exception e5) {
                    throw e5;
                }
            }
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();
            // The canvas takes the background's size, so any key drawn past its edge is clipped.
            BufferedImage bufferedImage2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2DCreateGraphics = bufferedImage2.createGraphics();
            graphics2DCreateGraphics.drawImage(bufferedImage, null, 0, 0);
            try {
                // x + i*2 + i*38 equals x + 40i, the pitch the script uses; each key image is
                // drawn at its own width and height.
                for (int i15 = 0; i15 < vectorCreateImageTable.get(0).size(); i15++) {
                    BufferedImage bufferedImageElementAt = vectorCreateImageTable.get(0).elementAt(i15);
                    graphics2DCreateGraphics.drawImage(bufferedImageElementAt, x + (i15 * 2) + (i15 * 38), y, bufferedImageElementAt.getWidth(), bufferedImageElementAt.getHeight(), null);
                }
                int i16 = y + 40;
                for (int i17 = 0; i17 < vectorCreateImageTable.get(1).size(); i17++) {
                    BufferedImage bufferedImageElementAt2 = vectorCreateImageTable.get(1).elementAt(i17);
                    graphics2DCreateGraphics.drawImage(bufferedImageElementAt2, x + (i17 * 2) + (i17 * 38), i16, bufferedImageElementAt2.getWidth(), bufferedImageElementAt2.getHeight(), null);
                }
                int i18 = i16 + 40;
                for (int i19 = 0; i19 < vectorCreateImageTable.get(2).size(); i19++) {
                    BufferedImage bufferedImageElementAt3 = vectorCreateImageTable.get(2).elementAt(i19);
                    // Index 13 of the third row, enter.png when the row is full, is drawn one
                    // pitch to the left, at x + 480.
                    if (i19 == 13) {
                        graphics2DCreateGraphics.drawImage(bufferedImageElementAt3, x + ((i19 - 1) * 2) + ((i19 - 1) * 38), i18, bufferedImageElementAt3.getWidth(), bufferedImageElementAt3.getHeight(), null);
                    } else {
                        graphics2DCreateGraphics.drawImage(bufferedImageElementAt3, x + (i19 * 2) + (i19 * 38), i18, bufferedImageElementAt3.getWidth(), bufferedImageElementAt3.getHeight(), null);
                    }
                }
                int i20 = i18 + 40;
                for (int i21 = 0; i21 < vectorCreateImageTable.get(3).size(); i21++) {
                    BufferedImage bufferedImageElementAt4 = vectorCreateImageTable.get(3).elementAt(i21);
                    // Only index 0 of the shift images is drawn, and none of the enter images at
                    // 12 and 13, so the shift art appears once, at column 0.
                    if (i21 == 0) {
                        graphics2DCreateGraphics.drawImage(bufferedImageElementAt4, x + (i21 * 2) + (i21 * 38), i20, bufferedImageElementAt4.getWidth(), bufferedImageElementAt4.getHeight(), null);
                    } else if (i21 != 1 && i21 != 2 && i21 != 12 && i21 != 13) {
                        graphics2DCreateGraphics.drawImage(bufferedImageElementAt4, x + (i21 * 2) + (i21 * 38), i20, bufferedImageElementAt4.getWidth(), bufferedImageElementAt4.getHeight(), null);
                    }
                }
                int i22 = i20 + 40;
                for (int i23 = 0; i23 < vectorCreateImageTable.get(4).size(); i23++) {
                    BufferedImage bufferedImageElementAt5 = vectorCreateImageTable.get(4).elementAt(i23);
                    // Index 7 holds the second space image and is not drawn, leaving a single
                    // space draw at column 6.
                    if (i23 != 7) {
                        graphics2DCreateGraphics.drawImage(bufferedImageElementAt5, x + (i23 * 2) + (i23 * 38), i22, bufferedImageElementAt5.getWidth(), bufferedImageElementAt5.getHeight(), null);
                    }
                }
                return bufferedImage2;
            } catch (Exception e6) {
                throw e6;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds the number pad: two rows of five digit cells taken from digitSlots, then refresh,
     * del, clear and enter on the third row, all drawn on bground.png at 40-pixel steps from x, y.
     */
    private BufferedImage composeNumberImage(String type, String func, int x, int y) {
        int i3 = 0;
        int i4 = 0;
        Vector<Vector<BufferedImage>> vectorCreateImageTable;
        BufferedImage bufferedImage2;
        String imageRoot = imageRoot();
        try {
            vectorCreateImageTable = createImageTable(3, 5);
            bufferedImage2 = loadImage(String.format("%s/%s/common/bground.png", imageRoot, type));
        } catch (Exception e) {
            throw e;
        }
        String str3;
        for (; i3 < 5; i3++) {
            // i4 carries on across both loops, so the first row reads digitSlots 0 to 4 and the
            // second 5 to 9; 10 and 11 load blank.png, and digit 3 loads func/03.png.
            if (this.digitSlots[i4] == 10 || this.digitSlots[i4] == 11) {
                str3 = String.format("%s/%s/common/blank.png", imageRoot, type);
            } else {
                str3 = String.format("%s/%s/%s/%02d.png", imageRoot, type, func, Integer.valueOf(this.digitSlots[i4]));
            }
            i4++;
            try {
                vectorCreateImageTable.get(0).addElement(loadImage(str3));
            } catch (Exception e) {
                throw e;
            }
        }
        for (int i5 = 0; i5 < 5; i5++) {
            if (this.digitSlots[i4] == 10 || this.digitSlots[i4] == 11) {
                str3 = String.format("%s/%s/common/blank.png", imageRoot, type);
            } else {
                str3 = String.format("%s/%s/%s/%02d.png", imageRoot, type, func, Integer.valueOf(this.digitSlots[i4]));
            }
            i4++;
            try {
                vectorCreateImageTable.get(1).addElement(loadImage(str3));
            } catch (Exception e2) {
                throw e2;
            }
        }
        try {
            // This order fixes the columns, refresh at 0, del at 1, clear at 2 and enter at 3,
            // matching the function row in the number script.
            vectorCreateImageTable.get(2).addElement(loadImage(String.format("%s/%s/common/refresh.png", imageRoot, type)));
            vectorCreateImageTable.get(2).addElement(loadImage(String.format("%s/%s/common/del.png", imageRoot, type)));
            vectorCreateImageTable.get(2).addElement(loadImage(String.format("%s/%s/common/clear.png", imageRoot, type)));
            vectorCreateImageTable.get(2).addElement(loadImage(String.format("%s/%s/common/enter.png", imageRoot, type)));
        } catch (Exception e4) {
            throw e4;
        }
        int width = bufferedImage2.getWidth();
        int height = bufferedImage2.getHeight();
        BufferedImage bufferedImage3 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2DCreateGraphics = bufferedImage3.createGraphics();
        graphics2DCreateGraphics.drawImage(bufferedImage2, null, 0, 0);
        try {
            for (int i8 = 0; i8 < vectorCreateImageTable.get(0).size(); i8++) {
                // With a null BufferedImageOp this overload draws the image unchanged at its own
                // size, the same as the sized calls below.
                graphics2DCreateGraphics.drawImage(vectorCreateImageTable.get(0).elementAt(i8), null, x + (i8 * 2) + (i8 * 38), y);
            }
            int i9 = y + 40;
            for (int i10 = 0; i10 < vectorCreateImageTable.get(1).size(); i10++) {
                BufferedImage bufferedImageElementAt = vectorCreateImageTable.get(1).elementAt(i10);
                graphics2DCreateGraphics.drawImage(bufferedImageElementAt, x + (i10 * 2) + (i10 * 38), i9, bufferedImageElementAt.getWidth(), bufferedImageElementAt.getHeight(), null);
            }
            int i11 = i9 + 40;
            for (int i12 = 0; i12 < vectorCreateImageTable.get(2).size(); i12++) {
                BufferedImage bufferedImageElementAt2 = vectorCreateImageTable.get(2).elementAt(i12);
                graphics2DCreateGraphics.drawImage(bufferedImageElementAt2, x + (i12 * 2) + (i12 * 38), i11, bufferedImageElementAt2.getWidth(), bufferedImageElementAt2.getHeight(), null);
            }
            return bufferedImage3;
        } catch (Exception e3) {
            throw e3;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable
        // leaves unchanged; at call sites T is inferred as RuntimeException, and the throw
        // rethrow(t) form lets the compiler see that the branch ends.
        throw (T) thrown;
    }
}
