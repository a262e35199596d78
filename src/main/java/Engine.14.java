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
    public boolean dirty = false;
    private volatile boolean painting;
    private volatile boolean hidden;
    public Graphics graphics;

    public static int cursor = 0;
    private boolean loading = false;
    public static int[][][] tileData;
    public static int[][][] paletteIndexTables;
    public static String[] menuLabels;
    private static String[] labels4;
    private static String[] commands;
    private static boolean needsRedraw;
    private static String labelText;
    public static byte[] attempts;
    public static short[][] stageGatingTable;

    public static byte lives;
    public static byte dayCounter;

    private static String[] helpLines;
    private static final String[] categoryCodes = new String[]{"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"};
    private static byte[] unlockFlags;

    public String saveName;
    public config config;
    public static boolean skipIntro;
    public static boolean waitingForInput;
    public static boolean active;
    public static boolean resetDone;
    public static boolean saveNeeded;
    public static int currentSlot;
    public static short bestScore;
    private static Actor audio;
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
    private static byte difficulty2;
    private static byte speedLevel;
    private static byte[] flags2;
    private static byte[] levelCosts;
    private static byte[] counters;
    private static byte[] eventFlagsD;

    public static short[] npcPositions;
    public static short[] npcDirections;
    public static short[][] npcMessages;
    public static int npcMessageCount;

    public static byte activeSlot;
    public static byte failCount;
    public static byte colIndex;
    private static boolean tutorialDone;
    private static boolean actionDone;

    public static short[][] itemData;
    public static short[][] entryData;
    public static long[] levelTimes;
    public static int entryCount;

    private static String saveLog;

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

        Actor.spriteBytes = new byte[3];
        in.read(Actor.spriteBytes);
        Actor.normalFrames = new int[3];
        Actor.sideFrames = new int[4];
        Actor.paletteData = new byte[3];
        in.read(Actor.paletteData);
        Actor.layer = in.readInt();
        Actor.baseValue = in.readInt();
        Actor.label = in.readUTF();
        Actor.normalFrames = new int[]{tileData[Actor.baseValue][0][Actor.spriteBytes[0]], tileData[Actor.baseValue][1][Actor.spriteBytes[1]], tileData[Actor.baseValue][2][Actor.spriteBytes[2]]};
        Actor.sideFrames = new int[]{paletteIndexTables[Actor.baseValue][0][Actor.spriteBytes[0]], paletteIndexTables[Actor.baseValue][1][Actor.spriteBytes[1]], paletteIndexTables[Actor.baseValue][2][Actor.spriteBytes[2]], 0x50219C};
        Actor.freezeStart = in.readLong();
        Actor.freezeEnd = in.readLong();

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
                out.write(Actor.spriteBytes);
                out.write(Actor.paletteData);
                out.writeInt(Actor.layer);
                out.writeInt(Actor.baseValue);
                out.writeUTF(Actor.label);
                out.writeLong(Actor.freezeStart);
                out.writeLong(Actor.freezeEnd);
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
}
