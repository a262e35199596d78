import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable {

    public static boolean sfxEnabled = false;
    public static boolean paused;
    public boolean dirty = false;
    private volatile boolean painting, hidden;
    public Graphics graphics;

    public static int cursor = 0;
    private boolean loading = false;

    public static String[] labelsA;
    public static String[] itemNames = new String[9];
    public static int[][][] tileData, paletteIndexTables;
    public static String[] dayNames, menuLabels;
    private static byte[] mapData3;
    private static String[] buttonTexts, labels4, commands;
    private static boolean needsRedraw;
    private static String labelText;
    public static byte[] attempts;
    public static short[][] stageGatingTable;

    public static byte lives, dayCounter;

    private static String[] helpLines;
    private static final String[] categoryCodes = new String[]{"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"};
    private static byte[] unlockFlags;

    public String saveName;
    public config config;
    public static boolean skipIntro, waitingForInput, active, resetDone, saveNeeded;
    public static int currentSlot;
    public static short bestScore;
    private static PathListener audio;
    private static byte[][] board;
    public static boolean endingShown;
    public static int currentLocation;
    public static Calendar calendar;
    public static Date date;
    public static long currentTime;
    private static short[][] eventData;
    private static long[] eventTimes;
    private static int eventCountA;
    private static byte[] doneFlags;
    private static short[] currentStats;
    private static short[] maxStats;
    private static short coinTotal;
    private static byte difficulty2, speedLevel;
    private static byte[] flags2, levelCosts, counters;
    private static byte[] eventFlagsD;

    public static short[] npcPositions;
    public static short[] npcDirections;
    public static short[][] npcMessages;
    public static int npcMessageCount;

    public static byte activeSlot, failCount, colIndex;
    private static boolean tutorialDone, actionDone;

    public static short[][] itemData, entryData;
    public static long[] levelTimes;
    public static int entryCount;

    private static String saveLog;

    public static int loadState;

    private static Object[] resourceCache;

    private static byte[] resourceFlags;

    private static int pendingLoads, pendingUnloads;

    public static byte[] eventTypes;
    public static int[] eventX;
    public static int[] eventY;
    public static int boxX, boxY;

    public static int eventCount;

    public static int boxState;

    public static final void removeEvent(int i) {
        eventData[i] = eventData[--eventCountA];
        eventTimes[i] = eventTimes[eventCountA];
    }

    public static final void addSms(int msgId, int senderId) {
        addSmsEntry(msgId, senderId, -1, -1, null);
    }

    public static final void addSmsWithParams(int msgId, int senderId, short[] params) {
        addSmsEntry(msgId, senderId, -1, -1, params);
    }


    public static final void replaceThreadSms(int msgId, int senderId, int threadId, short[] params) {
        removeSmsByTarget(threadId);
        addSmsEntry(msgId, senderId, -1, threadId, params);
    }

    public static final void addSmsEntry(int msgId, int senderId, int status, int threadId, short[] params) {
        if (entryCount >= 30) {
            removeSmsAt(0);
        }

        int cur = entryCount;
        int len = (params == null) ? 0 : params.length;

        itemData[cur] = new short[len + 2];
        if (len != 0) {
            System.arraycopy(params, 0, itemData[cur], 2, len);
        }

        itemData[cur][0] = (short) (msgId & 65535);
        itemData[cur][1] = (short) senderId;
        entryData[cur][0] = 0;
        entryData[cur][1] = (short) (status & 65535);
        entryData[cur][2] = -1;
        entryData[cur][3] = (short) threadId;
        levelTimes[cur] = currentTime;
        entryCount++;
    }

    public static final void removeSmsByTarget(int targetId) {
        for (int i = entryCount - 1; i >= 0; i--) {
            if (entryData[i][3] != -1 && entryData[i][3] == targetId) {
                removeSmsAt(i);
            }
        }
    }

    public static final void removeSmsAt(int index) {
        for (int i = index + 1; i < entryCount; i++) {
            itemData[i - 1] = itemData[i];
            entryData[i - 1] = entryData[i];
            levelTimes[i - 1] = levelTimes[i];
        }
        entryData[entryCount - 1] = new short[4];
        entryCount--;
    }

    public static final int getSmsIndexAt(int index) {
        int visibleCount = 0;
        for (int i = entryCount - 1; i >= 0; i--) {
            if (entryData[i][3] != -1) {
                if (visibleCount == index) {
                    return i;
                }
                visibleCount++;
            }
        }
        return visibleCount;
    }

    public static final int countUnreadSms() {
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryData[i][0] == 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countActiveSms() {
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryData[i][3] != -1) {
                count++;
            }
        }
        return count;
    }

    public static final void markSmsRead(int index) {
        byte threadType = doneFlags[entryData[index][3]];
        switch (threadType) {
            case 1:
                entryData[index][0] = 2;
                break;
            case 2:
                entryData[index][0] = 2;
                break;
        }
    }

    // Expands '%' placeholders and the conditional "[a:b]" / "<a:b>" sections of a text
    public static final String formatMessage(String source, int senderId, short[] params, int paramOffset) {
        StringBuffer sb = new StringBuffer();
        int literalStart = 0;
        int nestedDepth = 0;
        char closeChar = '\u0000';
        int paramIndex = paramOffset;

        for (int i = 0; i < source.length(); i++) {
            char ch;
            if ((ch = source.charAt(i)) == '[') {
                sb.append(source.substring(literalStart, i));

                int colonIndex = source.indexOf(':', i);
                if (colonIndex == -1) {
                    colonIndex = i;
                }

                i = PathListener.characters[PathListener.playerIndex].hasFlag(16) ? i : colonIndex;
                literalStart = i + 1;
                nestedDepth = 1;
                closeChar = ']';
                continue;
            } else if (ch == '<') {
                sb.append(source.substring(literalStart, i));

                i = PathListener.characters[PathListener.playerIndex].hasFlag(16) && PathListener.characters[senderId].hasFlag(16)
                        ? i : source.indexOf(':', i);
                literalStart = i + 1;
                nestedDepth = 1;
                closeChar = '>';
                continue;
            } else if ((ch != ':' || nestedDepth == 0) && ch != closeChar) {
                if (ch == '%') {
                    sb.append(source.substring(literalStart, i));
                    char placeholder = source.charAt(++i);

                    switch (placeholder) {
                        case 'c':
                            sb.append(itemNames[senderId]);
                            break;
                        case 'm':
                            sb.append(PathListener.playerName);
                            break;
                        case 'o':
                        case 'p':
                        case 'q':
                        case 'r':
                            sb.append(buttonTexts[placeholder - 'o']);
                            break;
                        case 's':
                            sb.append(buttonTexts[params[paramIndex++]]);
                            break;
                        case 'f':
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                            sb.append(labelsA[placeholder - 100]);
                            break;
                        case 'l':
                            sb.append(labelsA[params[paramIndex++]]);
                            break;
                        case 'n':
                            sb.append(itemNames[params[paramIndex++]]);
                            break;
                        case 'b':
                            sb.append(buttonTexts[mapData3[senderId]]);
                            break;
                        case 'd':
                            sb.append(params[paramIndex++]);
                            break;
                        case 'z':
                            sb.append(getText(params[paramIndex++] == 1 ? 524505 : 524506));
                            break;
                        case 't':
                            sb.append(formatTime(((params[paramIndex++] & 65535L) << 48) | ((params[paramIndex++] & 65535L) << 32) | ((params[paramIndex++] & 65535L) << 16) | (params[paramIndex++] & 65535L)));
                            break;
                        case 'D':
                            sb.append(dayNames[params[paramIndex++]]);
                            break;
                        case 'L':
                            int textId;
                            switch (params[paramIndex++]) {
                                case 1:
                                case 6:
                                    textId = 524509;
                                    break;
                                case 2:
                                case 5:
                                    textId = 524510;
                                    break;
                                case 3:
                                case 7:
                                    textId = 524511;
                                    break;
                                default:
                                    textId = 524512;
                                    break;
                            }
                            sb.append(formatMessage(getText(textId), 0, null, 0));
                            break;
                        case 'Q':
                            sb.append(getStringResource(11));
                            break;
                        case 'G':
                            sb.append("''");
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            sb.append(itemNames[placeholder - '0']);
                            break;
                        case '-':
                            sb.append("------------");
                            break;
                    }

                    literalStart = i + 1;
                    continue;
                } else {
                    continue;
                }
            } else {
                sb.append(source.substring(literalStart, i));
                i = source.indexOf(closeChar, i);
                literalStart = i + 1;
                nestedDepth = 0;
            }
        }

        sb.append(source.substring(literalStart, source.length()));
        return sb.toString();
    }

    public static final long[] readSaveHeader() {
        try {
            RecordStore store = RecordStore.openRecordStore("NYNights1", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            long[] result = new long[2];
            result[0] = in.readLong();
            result[1] = in.readBoolean() ? 1L : 0L;
            store.closeRecordStore();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static final void loadGame(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("NYNights" + slot, false);
        byte[] data = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        currentTime = in.readLong();
        date.setTime(currentTime);
        calendar.setTime(date);
        actionDone = in.readBoolean();
        endingShown = in.readBoolean();
        currentSlot = in.readInt();
        difficulty2 = in.readByte();
        speedLevel = in.readByte();
        lives = in.readByte();
        dayCounter = in.readByte();
        activeSlot = in.readByte();
        failCount = in.readByte();
        colIndex = in.readByte();
        saveNeeded = in.readBoolean();
        resetDone = in.readBoolean();
        tutorialDone = in.readBoolean();
        in.read(unlockFlags);

        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = in.readUTF();
        }

        PathListener.appearanceChoices = new byte[3];
        in.read(PathListener.appearanceChoices);
        PathListener.appearanceTiles = new int[3];
        PathListener.appearancePalettes = new int[4];
        PathListener.appearanceExtras = new byte[3];
        in.read(PathListener.appearanceExtras);
        PathListener.playerState = in.readInt();
        PathListener.playerType = in.readInt();
        PathListener.playerName = in.readUTF();
        PathListener.appearanceTiles = new int[]{tileData[PathListener.playerType][0][PathListener.appearanceChoices[0]], tileData[PathListener.playerType][1][PathListener.appearanceChoices[1]], tileData[PathListener.playerType][2][PathListener.appearanceChoices[2]]};
        PathListener.appearancePalettes = new int[]{paletteIndexTables[PathListener.playerType][0][PathListener.appearanceChoices[0]], paletteIndexTables[PathListener.playerType][1][PathListener.appearanceChoices[1]], paletteIndexTables[PathListener.playerType][2][PathListener.appearanceChoices[2]], 0x50219C};
        PathListener.playerStamp = in.readLong();
        PathListener.playerTally = in.readLong();

        readShorts(in, currentStats);
        readShorts(in, maxStats);
        coinTotal = in.readShort();
        in.read(flags2);
        in.read(levelCosts);
        in.read(counters);
        in.read(eventFlagsD);
        in.read(attempts);

        for (int i = 0; i < board.length; i++) {
            in.read(board[i]);
        }

        eventCountA = in.readInt();
        readLongs(in, eventTimes);

        for (int i = 0; i < eventData.length; i++) {
            eventData[i] = readNullableShorts(in);
        }

        in.read(doneFlags);

        for (int i = 0; i < itemData.length; i++) {
            itemData[i] = readNullableShorts(in);
        }

        for (int i = 0; i < entryData.length; i++) {
            readShorts(in, entryData[i]);
        }

        readLongs(in, levelTimes);
        entryCount = in.readInt();
        readShorts(in, npcPositions);
        readShorts(in, npcDirections);

        for (int i = 0; i < npcMessages.length; i++) {
            npcMessages[i] = readNullableShorts(in);
        }

        npcMessageCount = in.readInt();
        store.closeRecordStore();
    }

    public static final void saveGame(int slot) throws Exception {
        saveLog = "";
        saveLog += "[Save Game]|";
        saveLog += ("Removing old save game...|");
        while (true) {
            boolean removed = false;

            try {
                RecordStore.deleteRecordStore("NYNights" + slot);
                removed = true;
            } catch (Exception ex) {
                saveLog += ("NO RECORDSTORE TO DELETE|");
            }

            if (!removed) {
                saveLog += ("open recordstore...|");
                RecordStore store = RecordStore.openRecordStore("NYNights" + slot, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream(3000);
                DataOutputStream out = new DataOutputStream(stream);
                saveLog += ("General infos...|");
                out.writeLong(currentTime);
                out.writeBoolean(actionDone);
                out.writeBoolean(endingShown);
                out.writeInt(currentLocation);
                out.writeByte(difficulty2);
                out.writeByte(speedLevel);
                out.writeByte(lives);
                out.writeByte(dayCounter);
                out.writeByte(activeSlot);
                out.writeByte(failCount);
                out.writeByte(colIndex);
                out.writeBoolean(saveNeeded);
                out.writeBoolean(resetDone);
                out.writeBoolean(tutorialDone);
                out.write(unlockFlags);
                saveLog += ("NPC Names...|");

                int i;
                for (i = 0; i < itemNames.length; ++i) {
                    out.writeUTF(itemNames[i]);
                }

                saveLog += ("Player infos...|");
                out.write(PathListener.appearanceChoices);
                out.write(PathListener.appearanceExtras);
                out.writeInt(PathListener.playerState);
                out.writeInt(PathListener.playerType);
                out.writeUTF(PathListener.playerName);
                out.writeLong(PathListener.playerStamp);
                out.writeLong(PathListener.playerTally);
                saveLog += ("Stats...|");
                writeShorts(out, currentStats);
                writeShorts(out, maxStats);
                out.writeShort(coinTotal);
                out.write(flags2);
                out.write(levelCosts);
                out.write(counters);
                out.write(eventFlagsD);
                out.write(attempts);

                for (i = 0; i < board.length; ++i) {
                    out.write(board[i]);
                }

                saveLog += ("Triggers...|");
                out.writeInt(eventCountA);
                writeLongs(out, eventTimes);

                for (i = 0; i < eventData.length; ++i) {
                    writeNullableShorts(out, eventData[i]);
                }

                out.write(doneFlags);
                saveLog += ("SMS...|");

                for (i = 0; i < itemData.length; ++i) {
                    writeNullableShorts(out, itemData[i]);
                }

                for (i = 0; i < entryData.length; ++i) {
                    writeShorts(out, entryData[i]);
                }

                writeLongs(out, levelTimes);
                out.writeInt(entryCount);
                saveLog += ("NPC Messages...|");
                writeShorts(out, npcPositions);
                writeShorts(out, npcDirections);

                for (i = 0; i < npcMessages.length; ++i) {
                    writeNullableShorts(out, npcMessages[i]);
                }

                out.writeInt(npcMessageCount);
                saveLog += ("toByteArray...|");
                byte[] data = stream.toByteArray();
                saveLog += ("Adding record...(" + data.length + " bytes)|");
                store.addRecord(data, 0, data.length);
                saveLog += ("Closing recordstore...|");
                store.closeRecordStore();
                saveLog += ("Saving done.|");
                return;
            }
        }
    }

    public static final void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("NYNightsOptions", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            sfxEnabled = in.readBoolean();
            sfxEnabled = false;
            paused = in.readBoolean();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void saveOptions() {
        try {
            RecordStore.deleteRecordStore("NYNightsOptions");
        } catch (Exception ex) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("NYNightsOptions", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(sfxEnabled);
            out.writeBoolean(paused);
            byte[] data = stream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void writeShorts(DataOutputStream out, short[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    public static final void readShorts(DataInputStream in, short[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
    }

    public static final void writeLongs(DataOutputStream out, long[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            out.writeLong(values[i]);
        }
    }

    public static final void readLongs(DataInputStream in, long[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readLong();
        }
    }

    public static final void writeNullableShorts(DataOutputStream out, short[] values) throws Exception {
        if (values == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(values.length);
            writeShorts(out, values);
        }
    }

    public static final short[] readNullableShorts(DataInputStream in) throws Exception {
        int length = in.readInt();
        if (length == -1) {
            return null;
        } else {
            short[] values = new short[length];
            readShorts(in, values);
            return values;
        }
    }

    private static final Object getResource(int resourceId) {
        return resourceCache[resourceId];
    }

    public static final byte[] getResourceBytes(int resourceId) {
        return (byte[]) resourceCache[resourceId];
    }

    public static final String getStringResource(int resourceId) {
        try {
            byte[] data = ((byte[][]) resourceCache[resourceId >>> 16])[resourceId & '\uffff'];
            return new String(data, "ISO8859_1");
        } catch (Exception ex) {
            return "";
        }
    }

    private static final int readVarInt(DataInputStream in) {
        int value = 0;

        try {
            byte b;
            do {
                b = in.readByte();
                value = value << 7 | b & 127;
            } while (b < 0);
        } catch (Exception ex) {
        }

        return value;
    }

    public static final void initResources() {
        loadState = 1;
        resourceCache = new Object[29];
        resourceFlags = new byte[29];
    }

    public static final void retainResource(int resourceId) {
        if ((resourceFlags[resourceId] & 1) == 0) {
            resourceFlags[resourceId] = (byte) (resourceFlags[resourceId] | 1);
            int alreadyLoaded = 0;
            if ((resourceFlags[resourceId] & 2) == 0) {
                ++pendingLoads;
            } else {
                --pendingUnloads;
            }

            if (loadState == 1) {
                loadState = 2;
            }
        }

    }

    public static final void releaseResource(int resourceId) {
        if ((resourceFlags[resourceId] & 1) != 0) {
            resourceFlags[resourceId] = (byte) (resourceFlags[resourceId] & ~1);
            int toUnload = 0;
            if ((resourceFlags[resourceId] & 2) != 0) {
                ++pendingUnloads;
            } else {
                --pendingLoads;
            }

            if (loadState == 1) {
                loadState = 2;
            }
        }

    }

    // Drops released resources, then reads the retained ones from the "/0" resource file
    public static final void reloadResources() {
        loadState = 3;
        int offset = 0;
        int found = 0;

        while (pendingUnloads > 0) {
            if ((resourceFlags[offset] & 3) == 2) {
                resourceCache[offset] = null;
                resourceFlags[offset] = (byte) (resourceFlags[offset] & ~2);
                --pendingUnloads;
            }
            ++offset;
        }

        System.gc();
        loadState = 4;
        int i = 0;
        if (pendingLoads > 0) {
            try {
                DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));

                while (pendingLoads > 0) {
                    int length = readVarInt(in);
                    if ((resourceFlags[i] & 3) == 1) {
                        int dataLength = length;
                        int contentType = in.readUnsignedByte();
                        --dataLength;

                        int read;
                        switch (contentType) {
                            case 3:
                                byte[][] arrays = new byte[readVarInt(in)][];

                                for (int k = 0; k < arrays.length; ++k) {
                                    byte[] buffer = new byte[readVarInt(in)];

                                    for (int pos = 0; pos < buffer.length && (read = in.read(buffer, pos, buffer.length - pos)) != -1; pos += read) {
                                    }

                                    arrays[k] = buffer;
                                }

                                resourceCache[i] = arrays;
                                break;
                            default:
                                byte[] data = new byte[dataLength];

                                for (int pos = 0; pos < data.length && (read = in.read(data, pos, data.length - pos)) != -1; pos += read) {
                                }

                                resourceCache[i] = data;
                                break;
                        }

                        resourceFlags[i] = (byte) (resourceFlags[i] | 6);
                        --pendingLoads;
                        System.gc();
                        Thread.yield();
                    } else {
                        int skippedTotal = 0;

                        while (skippedTotal < length) {
                            int skipped = (int) in.skip(length - skippedTotal);
                            if (skipped < 0) {
                                continue;
                            }
                            skippedTotal += skipped;
                        }
                    }

                    ++i;
                }

                in.close();
                System.gc();
            } catch (Exception ex) {
            }
        }

        loadState = 1;
    }

    public final void pointerPressed(int x, int y) {
        if (eventCount < 1024) {
            eventTypes[eventCount] = 1;
            eventX[eventCount] = x;
            eventY[eventCount++] = y;
            boxX = x;
            boxY = y;
        }
        boxState = 0;
    }
}
