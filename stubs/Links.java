/*
 * Stand-in for the maker's in-game promotion component ("more games"), which no registry serves.
 * It holds only the members the game calls. It lists the games whose URL-<code> property holds an
 * address, moves its cursor by the action codes that the game sends (21 up, 32 down, 25 select)
 * and, on select, asks the game to quit and open that address: the game loop ends once
 * exitRequested is set, and destroyApp hands exitUrl to platformRequest.
 */
import javax.microedition.lcdui.Graphics;

public final class Links {
    public static String exitUrl;
    public static String exitRequested;

    private static final String[] codes = { "MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH",
            "BS", "SIMULATIONS", "OPERATOR" };
    private static String[] names;
    private static String[] urls;
    private static int count;
    private static int cursor;

    public static void init(String title, int first) {
        names = new String[codes.length];
        urls = new String[codes.length];
        count = 0;
        cursor = first;
        for (int i = 0; i < codes.length; i++) {
            String url = GloftNYN.instance.getAppProperty("URL-" + codes[i]);
            // Like the game, a value shorter than 6 characters (such as "DEL") is no address.
            if (url != null && url.trim().length() >= 6) {
                names[count] = codes[i];
                urls[count++] = url.trim();
            }
        }
    }

    public static void handleKey(int action) {
        if (count == 0) {
            return;
        }
        if (action == 21) {
            cursor = (cursor + count - 1) % count;
        } else if (action == 32) {
            cursor = (cursor + 1) % count;
        } else if (action == 25) {
            exitUrl = urls[cursor];
            exitRequested = exitUrl;
        }
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 298);
        for (int i = 0; i < count; i++) {
            g.setColor(i == cursor ? 0xff0000 : 0);
            g.drawString(names[i], 120, 20 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
