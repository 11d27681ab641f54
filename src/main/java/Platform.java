import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {

	static final Painter g = new Painter();
	static Font[] fonts;
	static Graphics screenGraphics;

	static void initFonts() {
		fonts = new Font[6];
		Font[] baseFonts = fonts;
		int fontStyle = 0;
		int fontWeight = 0;
		int fontSize = 8;
		// small plain and bold
		baseFonts[0] = Font.getFont(fontStyle, fontWeight, fontSize);
		// Font.getFont takes face, style, size; style 1 is bold. Even indices hold plain fonts,
		// odd ones bold.
		Font font = Font.getFont(fontStyle, 1, fontSize);
		Font[] fonts2 = fonts;
		fonts2[1] = font;

		// medium plain and bold
		Font font2 = Font.getFont(fontStyle, fontWeight, 0);
		fonts2[2] = font2;
		Font font3 = Font.getFont(fontStyle, 1, 0);
		fonts2[3] = font3;

		// large plain and bold
		fonts2[4] = Font.getFont(fontStyle, fontWeight, 16);
		fonts2[5] = Font.getFont(fontStyle, 1, 16);
	}

	public static void exit() {
		GameCanvas.stop();
	}

	/**
	 * Vibrates the device for 200 ms.
	 * @param durationMs ignored
	 */
	public static void vibrate(int durationMs) {
		PlatformMIDlet.display.vibrate(200);
	}

	public static void sleepMs(int ms) {
		// Zero or negative waits only yield. An interrupt ends the sleep early and is swallowed.
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		} else {
			Thread.yield();
		}
	}

	/** Returns the current system time in ms. */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();

	}

	/**
	 * Copies elements from one array to another.
	 * @param src source array
	 * @param srcStart start index in source
	 * @param dst destination array
	 * @param dstStart start index in destination
	 * @param length number of elements to copy
	 */
	public static void copyArray(Object src, int srcStart, Object dst, int dstStart, int length) {
		System.arraycopy(src, srcStart, dst, dstStart, length);
	}

	public static String getLocale() {
		return System.getProperty("microedition.locale");
	}

	/** Gets a MIDlet application property. */
	public static String getAppProperty(String key) {
		return PlatformMIDlet.instance.getAppProperty(key);
	}

	/**
	 * Opens a URL in the browser and exits the app.
	 * @param url the URL to open
	 */
	public static void launchUrl(String url) {
		// Screen data is saved first because the app exits below, whether or not the request
		// succeeds.
		AppScreen.instance.saveScreenData(1);
		try {
			PlatformMIDlet.instance.platformRequest(url);
		} catch (Exception ex) {
		}
		sleepMs(300);
		// Exit app
		PlatformMIDlet.instance.destroyApp(true);
	}

	/**
	 * Opens a resource file and returns a data reader.
	 * @param name the resource path
	 * @return DataReader wrapping the resource stream, or null if not found
	 */
	public static DataReader openResource(String name) {
		InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
		if (is == null)
			return null;
		DataInputStream dis = new DataInputStream(is);
		return new DataReader(dis);
	}

	/**
	 * Reads a record from RMS by ID.
	 * @param recordId record ID
	 * @return the record data, or null if not found
	 */
	public static byte[] loadRecord(int recordId) {
		// Each id has its own store, and the data always lives in its record 1.
		String storeName = "RMS" + recordId;
		byte[] data = readRecord(storeName, 0);
		return data;
	}

	/**
	 * Writes a record to RMS.
	 * @param recordId record ID
	 * @param data the record data
	 * @param length number of bytes to write
	 */
	public static void saveRecord(int recordId, byte[] data, int length) {
		try {
			String storeName = "RMS" + recordId;
			writeRecord(storeName, 0, data, length);
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the sound of a channel from its bytes.
	 * @param index sound channel (channel 0 loops until stopped)
	 * @param data the MIDI or WAV bytes
	 * @return the sound playing those bytes
	 */
	public static Storage createSound(int index, byte[] data) {
		return new RecordBuffer(index, data);
	}

	public static Painter getCanvas() {
		return g;
	}

	public static int getScreenWidth() {
		return GameCanvas.screenWidth;
	}

	public static int getScreenHeight() {
		return GameCanvas.screenHeight;
	}

	/**
	 * Creates an image from raw encoded data, always starting at index 0.
	 */
	public static OffscreenImage createImage(byte[] data, int offset, int length) {
		// The offset is ignored: length bytes are read from index 0.
		Image img = Image.createImage(data, 0, length);
		OffscreenImage result = new OffscreenImage(img);
		return result;
	}

	/**
	 * Loads an image from classpath by path. Returns null on failure.
	 * @param path the image resource path
	 * @return OffscreenImage
	 */
	public static OffscreenImage loadImage(String path) {
		Image img = tryLoadImage(path);
		if (img == null) {
			return null;
		}
		OffscreenImage result = new OffscreenImage(img);
		return result;
	}

	/**
	 * Tries to load an image via the platform resource API. Returns null on failure.
	 */
	private static Image tryLoadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
			Platform.sleepMs(50);
		} catch (Exception ex) {
		}
		return img;
	}

	/**
	 * Creates a mutable offscreen image.
	 * @param width image width
	 * @param height image height
	 * @return mutable OffscreenImage
	 */
	public static OffscreenImage createMutableImage(int width, int height) {
		Image img = Image.createImage(width, height);
		OffscreenImage result = new OffscreenImage(img);
		result.mutable = true;
		return result;
	}

	public static void present() {
		// Only requests a repaint; drawing happens later on the canvas.
		GameCanvas.requestRepaint();
	}

	/**
	 * Reads record 1 of a RecordStore. Returns null on failure or if the store has no records.
	 */
	private static byte[] readRecord(String storeName, int recordId) {
		RecordStore rs = null;
		try {
			// false: a missing store is not created; the exception gives null.
			rs = RecordStore.openRecordStore(storeName, false);
			int available = rs.getNumRecords();
			// RMS record ids start at 1.
			if (available >= 1)
				return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException ignored) {
			}
		}
		return null;
	}

	private static void writeRecord(String storeName, int recordId, byte[] data, int length) {
		RecordStore rs = null;
		try {
			// true: the store is created when missing.
			rs = RecordStore.openRecordStore(storeName, true);
			int available = rs.getNumRecords();
			if (available < 1) {
				// Empty store: add the data as record 1.
				int shift = 1 - available;
				for (int i = 0; i < shift - 1; i++)
					rs.addRecord(data, 0, 1);
				rs.addRecord(data, 0, length);
			} else {
				// Record 1 already exists: overwrite it.
				rs.setRecord(1, data, 0, length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
