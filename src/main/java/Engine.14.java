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
    public static String[] menuLabels;
    private static String[] labels4;
    private static String[] commands;
    private static boolean needsRedraw;
    private static String labelText;
    public static short[][] stageGatingTable;

    private static String[] helpLines;
    private static final String[] categoryCodes = new String[]{"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"};

    public String saveName;
    public config config;
    public static boolean skipIntro;
    public static boolean waitingForInput;
    public static boolean active;
    public static short bestScore;
    private static Actor audio;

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
}
