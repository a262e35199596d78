import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AnimatedSplash {

	public static RecordStore recordStore;

	public static int recordAdded = 0;

	public static int recordCount = -1;

	public static Image sprite = null;

	public static long lastToggleTime;

	public static boolean blinkOn = false;

	public static long blinkInterval = 500;

	public static boolean pendingSave = false;

	public static int unusedCountA = 0;

	public static int unusedCountB = 0;

	public int spriteSize = 0;

	public GloftNYN midlet;

	public String urls[];

	public String upperNames[];

	public String upperPair[];

	public int screenMode;

	public int urlCount = 0;

	public AnimatedSplash(int screenWidth, int smode, GloftNYN midlet, Engine cas,
			int intent, boolean clearScreen, String internal_rbn, String[] ks,
			String[] ns, String soft1, String soft2) {
		this.screenMode = smode;
		this.midlet = midlet;
		this.urlCount = intent;
		// The store is static and opened once for all instances; if opening fails it stays null.
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("igp_nyn", true);
			} catch (Exception ex) {
				System.out.println("Error opening Recordstore : " + ex);
			}
		}
		// Only these four screen widths set spriteSize; any other value leaves it 0.
		if (screenWidth == 352) {
			spriteSize = 24;
		}
		if (screenWidth == 176) {
			spriteSize = 12;
		}
		if (screenWidth == 240) {
			spriteSize = 16;
		}
		if (screenWidth == 128) {
			spriteSize = 9;
		}

		// one URL per key plus the operator URL at the end
		urls = new String[urlCount + 1];
		for (int k = 0; k < urlCount; k++) {
			// ks needs at least urlCount keys; key "X" reads property "URL-X".
			urls[k] = midlet.getAppProperty("URL-" + ks[k]);
		}
		urls[urlCount] = midlet.getAppProperty("URL-OPERATOR");
		upperNames = new String[urlCount + 1];
		// ns needs urlCount + 1 entries, one per URL including the operator one.
		for (int i = 0; i < (urlCount + 1); i++) {
			upperNames[i] = ns[i].toUpperCase();
		}
		upperPair = new String[2];
		upperPair[0] = soft1.toUpperCase();
		upperPair[1] = soft2.toUpperCase();
		// start the first blink by storing the system time
		lastToggleTime = System.currentTimeMillis();
		System.currentTimeMillis();

	}

	/**
	 * Adds a marker record if the record store is empty, then closes it.
	 */

	public static final void initRecordStore() {
		try {
			if (recordStore.getNumRecords() == 0) {

				byte[] data = new byte[1];
				data[0] = 0;
				recordStore.addRecord(data, 0, data.length);
				recordStore.closeRecordStore();
				recordAdded = 1;

			}
		} catch (Exception e) {
			System.out.println("Exception in recordstore: " + e);
		}
	}

	/**
	 * Returns true while no marker record has been stored yet.
	 */
	public static final boolean isFirstRun() {
		try {
			recordCount = recordStore.getNumRecords();

		} catch (Exception e) {
			System.out.println("Exception in getting record : " + e);
		}

		// recordCount starts at -1, so if the count was never read this check falls through.
		if (recordCount > 0) {

			return false;
		}

		// Once initRecordStore has closed the store, getNumRecords throws and recordCount keeps
		// its old value, so this flag keeps later calls returning false.
		if (recordAdded == 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Draw the splash sprite anchored at its top-left corner.
	 */
	public static final void drawSprite(Graphics g, int x, int y) {

		drawBlinkingSprite(g, x, y, (Graphics.TOP | Graphics.LEFT));
	}

	/**
	 * Draw the splash sprite and make it blink.
	 */
	public static final void drawBlinkingSprite(Graphics g, int x, int y,
			int anchor) {
		// This is not a first run, so return.
		if (!isFirstRun()) {
			System.out.println("HERE THAT I COME..........Jordan");
			return;
		}
		// Check the time elapsed since the last time when the state was
		// toggled.
		// If the interval has been attained toggle the state. Toggling state at
		// every interval
		// makes the sprite blink.
		if ((System.currentTimeMillis() - lastToggleTime) > blinkInterval) {
			blinkOn = !blinkOn;
			lastToggleTime = System.currentTimeMillis();
		}
		if (blinkOn) {
			// Since there is just one sprite, load it on demand.
			if (sprite == null) {
				try {
					sprite = Image.createImage("/ig_new");
				} catch (Exception ex) {
					System.out.println("Exception loading sprites: " + ex);
				}

			}

			g.drawImage(sprite, x, y, anchor);
		}

	}

}
