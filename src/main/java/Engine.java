import java.util.Random;

public abstract class Engine {
	private static final Random random = new Random();

	public static int screenMode;
	static int repeatCounter;
	static int suspendedKeyFlag;
	static int lastKey;
	static int pressedKeys = 0;
	static int heldKeys;
	private static boolean paused = false;
	static int stopRequest;
	static boolean suspended;
	static int suspendedKeyState;
	static int suspendedFrameSkip;
	static int halfWidth;
	static int partialFlag;

	/** Pending sound ID to play. Set to -1 when no sound is pending. */
	public static int pendingSoundId = -1;

	protected static long lastVibration;

	static boolean releaseDetected;

	private static int windowTimeMs = 0;
	private static int frameWindowCount = 0;
	private static int busyTime = 0; // time spent in update()
	private static int idleTime = 0; // time spent presenting the frame
	public static int frameIndex = 0; // engine frame index.
	public static int lastFrameTime = 0; // the last frame run time.

	/** The id of the room being played (an index into GameConfig's room tables). */
	public static int level;
	/** Screen width in pixels; LevelController sets it from the canvas. */
	public static int screenWidth = 240;
	/** Screen height in pixels; LevelController sets it from the canvas. */
	public static int screenHeight = 320;
	/** Half the screen height in pixels. */
	public static int halfHeight = 160;
	/** The number of rooms. */
	public static final int roomCount = GameConfig.levelKinds.length;

	public final void pressKey(int code) {
		// Code 13 is handled exactly as 15.
		if (code == 13) {
			code = 15;
		}
		lastKey = code;

		if (code == 15) {
			suspended = true;
			heldKeys = 0;
			pressedKeys = 0;
			return;
		}
		// keyBits(14) is 0, so releaseKey leaves these hold bits set. Only suspend, resume or code
		// 15 clear them.
		if (code == 14) {
			pressedKeys = 0x80;
			heldKeys |= 7;
			return;
		}

		int pressed;
		switch (code) {
		case 1:
			pressed = 0x100;
			break;
		case 2:
			pressed = 0x28;
			break;
		case 3:
		case 17:
			pressed = 0x20;
			break;
		case 4:
			pressed = 0x30;
			break;
		case 5:
		case 19:
			pressed = 8;
			break;
		case 6:
		case 16:
			pressed = 0x02;
			break;
		case 7:
		case 20:
			pressed = 0x10;
			break;
		case 8:
			pressed = 0x48;
			break;
		case 9:
		case 18:
			pressed = 0x40;
			break;
		case 10:
			pressed = 0x50;
			break;
		default:
			pressed = 0;
			break;
		}

		// pressedKeys is replaced, not added to: only the latest press counts. Codes 2, 4, 8 and
		// 10 give press bits but no hold bits.
		pressedKeys = pressed;
		int bits = keyBits(code);
		heldKeys |= bits;
	}

	public final void releaseKey(int code) {
		releaseDetected = true;
		int bits = keyBits(code);
		heldKeys &= ~bits;
	}

	/** Returns the hold bit for a key code, or 0 if the key has none. */
	private static int keyBits(int code) {
		switch (code) {
		case 1:
			return 0x100;
		case 3:
		case 17:
			return 0x20;
		case 5:
		case 19:
			return 0x08;
		case 6:
		case 16:
			return 0x02;
		case 7:
		case 20:
			return 0x10;
		case 9:
		case 18:
			return 0x40;
		default:
			return 0;
		}
	}

	protected void suspend() {
		suspended = true;
		pressedKeys = 0;
		lastKey = 0;
		heldKeys = 0;
	}

	protected void resume() {
		pressedKeys = 0;
		lastKey = 0;
		heldKeys = 0;
		suspended = false;
	}

	public void onInput(int key) {
	}

	/**
	 * Runs one frame step.
	 * 
	 * @return true when a stop has been requested.
	 */
	public final boolean updateFrame() {
		int frameStart = (int) Platform.currentTimeMillis();

		update();
		busyTime += ((int) Platform.currentTimeMillis()) - frameStart;

		// While suspended no sound, present or sleep happens, so frames run unpaced.
		if (!suspended) {
			if (pendingSoundId > -1) {
				MusicPlayer.play(pendingSoundId);
				pendingSoundId = -1;
			}

			int presentStart = (int) Platform.currentTimeMillis();
			Platform.present();
			idleTime += ((int) Platform.currentTimeMillis()) - presentStart;

			// Statistics restart once a window passes 2000 ms. The check runs before this frame is
			// counted.
			if (windowTimeMs > 2000) {
				windowTimeMs = 0;
				busyTime = 0;
				idleTime = 0;
				frameWindowCount = 0;
			}

			// sleep for the rest of a 50 ms frame, at least 10 ms
			int remaining = 50 - ((int) Platform.currentTimeMillis() - frameStart);

			if (remaining > 10) {
				Platform.sleepMs(Math.min(50, remaining));
			} else {
				Platform.sleepMs(10);
			}
		}

		lastFrameTime = ((int) Platform.currentTimeMillis()) - frameStart;
		windowTimeMs += lastFrameTime;
		frameWindowCount++;
		frameIndex++;

		if (stopRequest != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws one frame.
	 */
	public final void renderFrame() {
		render();
	}

	protected void render() {

	}

	public static void requestStop(int code) {
		// The code is ignored; any request stores 3.
		stopRequest = 3;
	}

	public void cancelStop() {
		stopRequest = 0;
	}

	public abstract void update();

	public void onAnimationEnd(Sprite sprite, int animation, int event) {

	}

	public static int nextRandom(int max) {
		// The unsigned shift clears the sign bit, so the result lies in [0, max). max must be
		// above 0.
		return (random.nextInt() >>> 1) % max;
	}

	/**
	 * Returns a value in [min, max), or min when the two are equal.
	 */
	public static int randomRange(int min, int max) {
		if (min == max) {
			return min;
		}
		return min + nextRandom(max - min);
	}

	/**
	 * Counts the number of digits in the decimal representation of a non-negative integer.
	 */
	public static int digitCount(int value) {
		// Negative values fall through the loop and give 0.
		if (value == 0) {
			return 1;
		}
		int count = 0;
		while (value > 0) {
			value /= 10;
			count++;
		}
		return count;
	}

	/**
	 * Draws a nine-slice frame using frame image 24.
	 */
	public static void drawFrame(int x, int y, int width, int height, int margin) {
		// The image is cut into a 3x3 grid of cells. The centre is tiled first, then edges, then
		// corners, each drawn over the last.
		OffscreenImage frame = AppScreen.images[24];
		Platform.getCanvas().setClip(0, 0, AppScreen.canvasWidth, AppScreen.canvasHeight);
		int cornerW = frame.image.getWidth() / 3;
		int cornerH = frame.image.getHeight() / 3;

		int mCol = 1;
		int mRow = 1;

		FrameRenderer.tile(x + cornerW, y, width - cornerW * 2, height, frame, cornerW * mCol, cornerH * mRow, cornerW, cornerH);

		FrameRenderer.tile(x + cornerW, y, width - cornerW * 2, cornerH, frame, cornerW * mCol, cornerH * 0, cornerW, cornerH);
		FrameRenderer.tile(x + cornerW, y + height - cornerH, width - cornerW * 2, cornerH, frame, cornerW * mCol, cornerH * 2, cornerW, cornerH);

		FrameRenderer.tile(x, y + cornerH, cornerW, height - cornerH * 2, frame, cornerW * 0, cornerH * mRow, cornerW, cornerH);
		FrameRenderer.tile(x + width - cornerW, y + cornerH, cornerW, height - cornerH * 2, frame, cornerW * 2, cornerH * mRow, cornerW, cornerH);

		FrameRenderer.blit(frame, cornerW * 0, cornerH * 0, cornerW, cornerH, x, y, 0);
		FrameRenderer.blit(frame, cornerW * 2, cornerH * 0, cornerW, cornerH, x + width - cornerW, y, 0);

		FrameRenderer.blit(frame, cornerW * 0, cornerH * 2, cornerW, cornerH, x, y + height - cornerH, 0);
		FrameRenderer.blit(frame, cornerW * 2, cornerH * 2, cornerW, cornerH, x + width - cornerW, y + height - cornerH, 0);
	}

}
