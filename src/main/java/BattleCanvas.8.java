import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javassist.runtime.DotClass;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    int counterI;
    int counterJ;
    int workValue;
    Image imgTurn;
    Image imgTurn1;
    Image imgNumber;
    Image imgName;
    Image imgB1;
    Image imgB3;
    Image imgB2;
    Image imgTitle;
    Image[] imgPlayers = new Image[2];
    Image imgHead;
    Image imgF;
    Image imgTurn3;
    Image imgB4;
    int state;
    int subState;
    boolean messageActive = false;
    int keyCode = 0;
    byte[][] sceneData = (byte[][]) null;
    byte[][] extraData = (byte[][]) null;
    byte[][] unitData;
    int stage = 1;
    byte stageMap = 0;
    byte byteFlag = 0;
    short progressValue;
    short[][] stats = new short[26][13];
    int[] options = {0, 0, 0};
    boolean enabled = false;
    byte[][] stageTable = {{7, 0}, {2, 0}, {11, 0}, {3, 0}, {14, 0}, {18, 0}};
    byte phase = 0;
    byte subPhase = 0;
    byte stepIndex = 0;
    int counter;
    byte actionCount = 3;
    int frame;
    byte cursor = 0;
    int[] values = new int[3];
    String messageText = "";
    int messagePage;
    int messageTag;
    public static int lineChars = 9;

    // Reads the packed resource: 4 header bytes, an entry count, then name/length/data entries
    void loadMainImages() {
        try {
            PlatformBridge owner = PlatformBridge.instance;
            Class resourceClass;
            if ((Object) owner instanceof XMessage) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.TextMessage");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else if ((Object) owner instanceof XConnection) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.MessageConnection");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else {
                resourceClass = ((Object) owner).getClass();
            }
            InputStream resourceAsStream = resourceClass.getResourceAsStream("/c.d");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(4);
            // The count is a signed byte, so a pack with more than 127 entries would read as
            // negative and load nothing.
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                // A single read may return fewer bytes than asked for; the stream would then fall
                // out of step with the entry layout.
                stream.read(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                byte[] data = new byte[dataLength];
                stream.read(data, 0, dataLength);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("f.png")) {
                    imgF = image;
                }
                if (name.equals("b4.png")) {
                    this.imgB4 = image;
                }
                if (name.equals("b1.png")) {
                    imgB1 = image;
                }
                if (name.equals("b3.png")) {
                    imgB3 = image;
                }
                if (name.equals("name.png")) {
                    imgName = image;
                }
                if (name.equals("number.png")) {
                    imgNumber = image;
                }
                if (name.equals("turn.png")) {
                    imgTurn = image;
                }
                if (name.equals("turn1.png")) {
                    imgTurn1 = image;
                }
                if (name.equals("head.png")) {
                    imgHead = image;
                }
                if (name.equals("turn3.png")) {
                    imgTurn3 = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadTitleImages() {
        try {
            PlatformBridge owner = PlatformBridge.instance;
            Class resourceClass;
            if ((Object) owner instanceof XMessage) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.TextMessage");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else if ((Object) owner instanceof XConnection) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.MessageConnection");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else {
                resourceClass = ((Object) owner).getClass();
            }
            InputStream resourceAsStream = resourceClass.getResourceAsStream("/t1.d");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.read(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                byte[] data = new byte[dataLength];
                stream.read(data, 0, dataLength);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("b2.png")) {
                    imgB2 = image;
                }
                if (name.equals("title.png")) {
                    imgTitle = image;
                    // The image from the pack is replaced at once by a separate resource file, so
                    // the pack's title entry is decoded but not kept.
                    imgTitle = Image.createImage("/imgTitleName.png");
                }
                if (name.equals("p1.png")) {
                    imgPlayers[0] = image;
                }
                if (name.equals("p2.png")) {
                    imgPlayers[1] = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(String text, int tag) {
        // New text is appended to any message still pending; callers that want a fresh message
        // clear messageText first.
        messageText = new StringBuffer().append(messageText).append(text).toString();
        this.messageTag = tag;
        messageActive = true;
        messagePage = 0;
    }

    void handleMessageKey() {
        switch (keyCode) {
            // Soft keys, down and key 5 page forward; up pages back but never below 0.
            case -7:
            case -6:
            case -2:
            case 53:
                messagePage++;
                break;
            case -1:
                if (messagePage > 0) {
                    messagePage--;
                }
                break;
            default:
                break;
        }
        resetKey();
    }

    void drawMessage(Graphics graphics) {
        int lines = 1;
        int top = 84;
        int left = 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawMessageBox(graphics, 7, top - 4, 162, 33, 8547885, 0);
        int lineCount = 0;
        int column = 0;
        int pos;
        // Skip the characters of the pages already shown
        for (pos = 0; pos < messageText.length() && lineCount / lines < messagePage; pos++) {
            column++;
            if (column >= lineChars || messageText.charAt(pos) == '\n') {
                lineCount++;
                column = 0;
            }
        }
        if (pos < messageText.length()) {
            graphics.setColor(15195071);
            drawWrappedText(graphics, messageText, left, top + 4, pos, lines, lineChars);
        } else {
            messagePage = 0;
            messageText = "";
            messageActive = false;
        }
    }

    void setDefaultFont(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
    }

    // '\n' breaks a line; '&' is not drawn and restarts the column count
    void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineLength) {
        String line = "";
        int lineNumber = 0;
        int column = 0;
        for (; start < text.length() && lineNumber < maxLines; start++) {
            if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
                line = new StringBuffer().append(line).append(text.charAt(start)).toString();
            }
            // The last character always flushes the current line, so a short tail is still drawn.
            if (++column >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
                graphics.drawString(line, x, y + lineNumber * 18, 0);
                lineNumber++;
                column = 0;
                line = "";
            }
            if (text.charAt(start) == '&') {
                column = 0;
            }
        }
    }

    public void saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // The record layout must match loadGame field by field: stage, progress, stat rows
            // 1..25 with columns 0..4 and 9..10, eight bytes per unit, then three option bytes.
            dataOut.writeInt(stage);
            dataOut.writeShort(progressValue);
            counterI = 1;
            while (counterI < stats.length) {
                counterJ = 0;
                while (counterJ < 11) {
                    // Columns 5..8 and 11..12 are not saved, so their values after a load come
                    // from whatever resetGameState or loadSceneData leaves.
                    if (counterJ < 5 || counterJ > 8) {
                        dataOut.writeShort(stats[counterI][counterJ]);
                    }
                    counterJ++;
                }
                counterI++;
            }
            counterI = 0;
            while (counterI < unitData.length) {
                dataOut.writeByte(unitData[counterI][1]);
                dataOut.writeByte(unitData[counterI][2]);
                dataOut.writeByte(unitData[counterI][7]);
                dataOut.writeByte(unitData[counterI][8]);
                dataOut.writeByte(unitData[counterI][9]);
                dataOut.writeByte(unitData[counterI][10]);
                dataOut.writeByte(unitData[counterI][13]);
                dataOut.writeByte(unitData[counterI][14]);
                counterI++;
            }
            for (int i = 0; i < 3; i++) {
                dataOut.writeByte(options[i]);
            }
            byte[] record = byteOut.toByteArray();
            dataOut.close();
            byteOut.close();
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            // The store holds one record; the first save adds it with id 1 and later saves
            // overwrite that id.
            if (store.getNumRecords() <= 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            System.gc();
            this.messageText = "";
            showMessage("\u4fdd\u5b58\u6210\u529f", -1);
        } catch (Exception e) {}
    }

    public byte loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            if (store.getNumRecords() > 0) {
                // State is reset before reading so fields not stored in the record start from
                // defaults.
                resetGameState();
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                stage = dataIn.readInt();
                progressValue = dataIn.readShort();
                // unitData must be allocated before its fields are filled below, so scene data is
                // loaded first if absent.
                if (sceneData == null) {
                    loadSceneData();
                }
                counterI = 1;
                while (counterI < stats.length) {
                    counterJ = 0;
                    while (counterJ < 11) {
                        if (counterJ < 5 || counterJ > 8) {
                            stats[counterI][counterJ] = dataIn.readShort();
                            if (counterJ == 4 && stats[counterI][counterJ] >= 0) {}
                        }
                        counterJ++;
                    }
                    counterI++;
                }
                counterI = 0;
                while (counterI < unitData.length) {
                    unitData[counterI][1] = dataIn.readByte();
                    unitData[counterI][2] = dataIn.readByte();
                    unitData[counterI][7] = dataIn.readByte();
                    unitData[counterI][8] = dataIn.readByte();
                    unitData[counterI][9] = dataIn.readByte();
                    unitData[counterI][10] = dataIn.readByte();
                    unitData[counterI][13] = dataIn.readByte();
                    unitData[counterI][14] = dataIn.readByte();
                    counterI++;
                }
                counterI = 0;
                while (counterI < 3) {
                    options[counterI] = dataIn.readByte();
                    counterI++;
                }
                dataIn.close();
                byteIn.close();
                System.gc();
                actionCount = 3;
                state = 2;
                subState = 3;
                // stage is used as an index into stageTable, so a saved value outside 0..5 throws
                // and is caught below.
                stageMap = stageTable[stage][0];
                return 1;
            }
            store.closeRecordStore();
            this.messageText = "";
            showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    // Direction 0..3: left, right, up, down
    void drawArrow(Graphics graphics, int x, int y, int direction, int outlineColor, int fillColor) {
        if (direction == 0) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 3, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 4, x + 7, y + 7);
            graphics.drawLine(x + 7, y + 0, x + 7, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 3, 2, 2);
            graphics.fillRect(x + 4, y + 2, 2, 4);
            graphics.fillRect(x + 6, y + 1, 1, 6);
        }
        if (direction == 1) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 3);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 4);
            graphics.drawLine(x + 0, y + 0, x + 0, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 2, 2);
            graphics.fillRect(x + 2, y + 2, 2, 4);
            graphics.fillRect(x + 1, y + 1, 1, 6);
        }
        if (direction == 2) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 6, 6, 1);
            graphics.fillRect(x + 2, y + 4, 4, 2);
            graphics.fillRect(x + 3, y + 2, 2, 2);
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 7);
            graphics.drawLine(x + 0, y + 7, x + 3, y + 0);
            graphics.drawLine(x + 4, y + 0, x + 7, y + 7);
        }
        if (direction == 3) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 0, x + 3, y + 7);
            graphics.drawLine(x + 4, y + 7, x + 7, y + 0);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, 6, 1);
            graphics.fillRect(x + 2, y + 2, 4, 2);
            graphics.fillRect(x + 3, y + 4, 2, 2);
        }
    }

    // Replaces colors in a PNG's PLTE chunk and rewrites the chunk's CRC
    public void recolorPalette(byte[] png, int[] fromColors, int[] toColors) {
        int paletteStart = png.length;
        // Starting the register at -1 (all ones) is the CRC-32 initial value that the complement
        // at the end pairs with.
        int crc = -1;
        try {
            counterI = 0;
            // Stops at the first "PLTE" chunk type tag (ASCII 80,76,84,69); if none is found
            // paletteStart stays png.length and the later reads throw, which the empty catch
            // swallows.
            while (counterI < paletteStart) {
                if (png[counterI] == 80 && png[counterI + 1] == 76 && png[counterI + 2] == 84 && png[counterI + 3] == 69) {
                    paletteStart = counterI;
                    break;
                }
                counterI++;
            }
            counterI = 0;
            // The PNG chunk CRC covers the four type bytes as well as the data, so they are fed in
            // before the palette entries.
            while (counterI < 4) {
                crc = crc32Step(png[paletteStart + counterI], crc);
                counterI++;
            }
            // The big-endian chunk length sits in the four bytes just before the type tag; a
            // palette of 16 colors gives 48.
            int paletteLength = (png[paletteStart - 4] & 0xff) << 24 | (png[paletteStart - 3] & 0xff) << 16
                    | (png[paletteStart - 2] & 0xff) << 8 | png[paletteStart - 1] & 0xff;
            // Each palette entry is three bytes, red, green, blue; every entry is hashed after any
            // replacement so the new CRC matches the rewritten bytes.
            for (int offset = 0; offset < paletteLength; offset += 3) {
                int red = png[paletteStart + 4 + offset] & 0xff;
                int green = png[paletteStart + 4 + offset + 1] & 0xff;
                int blue = png[paletteStart + 4 + offset + 2] & 0xff;
                counterJ = 0;
                // All pairs are tested in order, so a color changed by one pair can be changed
                // again by a later pair whose source equals the new value.
                while (counterJ < fromColors.length) {
                    if (red == (fromColors[counterJ] >> 16 & 0xff) && green == (fromColors[counterJ] >> 8 & 0xff) && blue == (fromColors[counterJ] & 0xff)) {
                        red = toColors[counterJ] >> 16 & 0xff;
                        green = toColors[counterJ] >> 8 & 0xff;
                        blue = toColors[counterJ] & 0xff;
                        png[paletteStart + 4 + offset] = (byte) red;
                        png[paletteStart + 4 + offset + 1] = (byte) green;
                        png[paletteStart + 4 + offset + 2] = (byte) blue;
                    }
                    counterJ++;
                }
                int crcRed = crc32Step(png[paletteStart + 4 + offset], crc);
                int crcGreen = crc32Step(png[paletteStart + 4 + offset + 1], crcRed);
                crc = crc32Step(png[paletteStart + 4 + offset + 2], crcGreen);
            }
            // The final CRC is the complement of the running register, written big-endian right
            // after the chunk data.
            int checksum = ~crc;
            png[paletteStart + 4 + paletteLength] = (byte) (checksum >> 24);
            png[paletteStart + 4 + paletteLength + 1] = (byte) (checksum >> 16);
            png[paletteStart + 4 + paletteLength + 2] = (byte) (checksum >> 8);
            png[paletteStart + 4 + paletteLength + 3] = (byte) checksum;
            return;
        } catch (Exception e) {}
    }

    // One byte of a CRC-32 (polynomial 0xedb88320)
    public int crc32Step(byte value, int crc) {
        // Also overwrites workValue, which loadPackedImage reads to pick a recoloring, and
        // counterJ, so calling this between uses of either field changes them.
        workValue = value & 0xff;
        int result = crc ^ workValue;
        counterJ = 0;
        while (counterJ < 8) {
            if ((result & 1) != 0) {
                // Reflected CRC-32 shift: when the low bit is set, shift right and XOR in the
                // polynomial.
                result = result >>> 1 ^ 0xedb88320;
            } else {
                result >>>= 1;
            }
            counterJ++;
        }
        return result;
    }

    public Image loadPackedImage(String imageName, String path) {
        try {
            PlatformBridge owner = PlatformBridge.instance;
            Class resourceClass;
            if ((Object) owner instanceof XMessage) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.TextMessage");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else if ((Object) owner instanceof XConnection) {
                try {
                    resourceClass = Class.forName("javax.wireless.messaging.MessageConnection");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else {
                resourceClass = ((Object) owner).getClass();
            }
            InputStream resourceAsStream = resourceClass.getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(4);
            byte count = stream.readByte();
            int i = 0;
            while (i < count) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.read(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                // Entries whose name does not match are skipped by their data length, so the
                // stream stays aligned on entry boundaries.
                if (!name.equals(imageName)) {
                    stream.skipBytes(dataLength);
                    i++;
                    continue;
                }
                byte[] data = new byte[dataLength];
                stream.read(data, 0, dataLength);
                // workValue acts as a mode: 100 or more requests recoloring and workValue % 100
                // chooses the color set; with any other remainder the arrays stay zero, so only
                // pure black entries are touched and mapped to black.
                if (workValue / 100 > 0) {
                    int[] fromColors = new int[3];
                    int[] toColors = new int[3];
                    switch (workValue % 100) {
                        case 1:
                            fromColors[0] = 13355373;
                            fromColors[1] = 12230483;
                            fromColors[2] = 11170624;
                            toColors[0] = 14656887;
                            toColors[1] = 11170624;
                            toColors[2] = 11422748;
                            break;
                        default:
                            break;
                    }
                    recolorPalette(data, fromColors, toColors);
                }
                Image image = Image.createImage(data, 0, data.length);
                stream.close();
                return image;
            }
            // Returns null when no entry matches; the stream is left open on that path and when an
            // exception is caught.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fire (-5) is stored as key 53, so code that handles 53 also handles the fire key.
     */
    public void keyPressed(int i) {
        int key = PlatformBridge.minisoyoKeyConvert(i);
        // Number keys 2/4/6/8 act as the direction keys
        switch (key) {
            case 50:
                key = -1;
                break;
            case 52:
                key = -3;
                break;
            case 54:
                key = -4;
                break;
            case 56:
                key = -2;
                break;
            default:
                break;
        }
        keyCode = key;
        if (key == -5) {
            keyCode = 53;
        }
    }

    public void keyReleased(int i) {
        int key = PlatformBridge.minisoyoKeyConvert(i);
        switch (key) {
            case 50:
                key = -1;
                break;
            case 52:
                key = -3;
                break;
            case 54:
                key = -4;
                break;
            case 56:
                key = -2;
                break;
            default:
                break;
        }
        // During free movement, or at step 11 or 23 of sub-state 1, releasing a direction key
        // clears it so movement stops; otherwise the key stays latched until handled.
        if (state == 2 && (subState == 0 || subState == 1 && (stepIndex == 11 || stepIndex == 23)) && !messageActive) {
            switch (key) {
                case -4:
                case -3:
                case -2:
                case -1:
                    resetKey();
                    break;
                default:
                    break;
            }
        }
    }

    void resetKey() {
        // 8888 is a value no handler matches, meaning no key is pending.
        keyCode = 8888;
    }
}
