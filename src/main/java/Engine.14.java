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
}
