/**
 * An animated picture: the sprite types loaded from /spr at start, the per-room
 * loading of the sheets they draw from, and the instances that the scenes place,
 * animate, draw and test for contact.
 *
 * Format of the resource /spr (big-endian, as DataReader reads it):
 * <pre>
 * short frameCount                          (allocFrames)
 * frameCount times, a frame                 (loadSpriteData):
 *   byte  sheet     index into AppScreen.images of the picture that holds the frame
 *   short sx, sy    top-left corner of the frame's rectangle in that picture
 *   short w, h      size of the rectangle
 *   short dx, dy    where the rectangle's top-left corner is drawn, relative to the
 *                   sprite's x, y (for a mirrored sprite: x - dx - w)
 * short typeCount                           (allocSprites)
 * typeCount times, a sprite type            (read):
 *   byte  typeId    0: an empty type, nothing more follows for it; 1: a picture
 *   short left, top, width, height
 *                   bounding box relative to the sprite's x, y (mirrored with the sprite)
 *   byte  animationCount
 *   animationCount times, an animation:
 *     byte event    0 none; else the code handed to the running Engine's
 *                   onAnimationEnd(sprite, animation index, event) when the animation ends
 *     byte loop     1: starts again after its last frame; 0: stays on its last frame
 *     byte stepCount
 *     stepCount times: short frame (index into the frame table), byte ticks
 *                   (how many animate() calls the frame stays; 0 counts as 1)
 * </pre>
 * A sheet that a loaded type draws from and that is missing from AppScreen.images
 * (a scene clears the ones it no longer needs) is loaded by loadPending() from the
 * PNG resource "/i" + sheet index, for example /i31.
 */
public final class Sprite {
	/** The sprite types, by type index, as read from /spr. */
	public static Sprite[] spriteTable;

	/** The frame table: per frame sheet, sx, sy, w, h, dx, dy. */
	private static short[] frameData;
	/** Sprite types whose sheets are wanted for the next loadPending(). */
	private static boolean[] pending;
	/** Sprite types whose sheets are loaded. */
	private static boolean[] loaded;
	/** Sheets that loadPending() loaded and that are given up when no loaded type uses them. */
	private static boolean[] loadedSheets;

	private static final int FRAME_SIZE = 7;

	/** Kind of type: 0 for an empty type. */
	private int typeCode;
	/** Bounding box relative to x, y. */
	private int boxLeft;
	private int boxTop;
	private int boxWidth;
	private int boxHeight;
	/** Per animation: its frame indices, their ticks, the end event and whether it repeats. */
	private short[][] steps;
	private byte[][] stepTicks;
	private byte[] events;
	private boolean[] loops;

	/** Position in pixels. */
	public int x;
	public int y;
	/** Whether the sprite is drawn and takes part in the scenes' contact tests. */
	public boolean visible = true;
	/** Engine.frameIndex of the last contact that a scene counted. */
	public int lastTouch = -100;
	/** Whether the ball touches it also while riding a curve (GameLevel) or falling in (LevelScreen). */
	public boolean touchable;
	/** The role that the room data gives the sprite in its scene. */
	public int kind;
	/** Number of the sprite within its role (for a type in spriteTable: its type index). */
	public int id;
	/** A fixed-point world point from the room data (a warp or teleport target, a wall corner). */
	public int originX;
	public int originY;
	/** The sprites that a scene links to this one (shown together when it is touched). */
	public Sprite[] linked;
	/** 0 as drawn, 1 mirrored left to right. */
	public byte direction;
	/** A number from the room data (time bonus, moving axis). */
	public int param;
	/** Whether each touch moves it on to its next animation. */
	public boolean stepping;
	/** 0 normal; otherwise the sprite is drawn flickering. */
	public int flashing;
	/** The running animation. */
	public int animationIndex;
	/** Type index that the sprite was made from; free(handle) gives its sheets up. */
	public int handle;

	/** Position within the running animation, ticks spent on it, and whether it ended. */
	private int step;
	private int tickCount;
	private boolean finished;
	private int blink;

	/** An empty sprite type, filled by read(). */
	public Sprite() {
	}

	/** A new sprite of type spriteTable[type], at 0, 0, showing animation 0. */
	public Sprite(int type) {
		Sprite proto = spriteTable[type];
		typeCode = proto.typeCode;
		boxLeft = proto.boxLeft;
		boxTop = proto.boxTop;
		boxWidth = proto.boxWidth;
		boxHeight = proto.boxHeight;
		steps = proto.steps;
		stepTicks = proto.stepTicks;
		events = proto.events;
		loops = proto.loops;
		handle = type;
	}

	/** Makes room for the frame table. */
	public static void allocFrames(short count) {
		frameData = new short[count * FRAME_SIZE];
	}

	/** Reads the frame table. */
	public static void loadSpriteData(DataReader in) {
		for (int i = 0; i < frameData.length; i += FRAME_SIZE) {
			frameData[i] = (short) (in.readByte() & 0xff);
			for (int k = 1; k < FRAME_SIZE; k++) {
				frameData[i + k] = in.readShort();
			}
		}
	}

	/** Makes room for the sprite types. */
	public static void allocSprites(short count) {
		spriteTable = new Sprite[count];
		pending = new boolean[count];
		loaded = new boolean[count];
	}

	/** Reads one sprite type into this sprite. */
	public final void read(DataReader in) {
		typeCode = in.readByte();
		if (typeCode == 0) {
			steps = new short[0][];
			return;
		}
		boxLeft = in.readShort();
		boxTop = in.readShort();
		boxWidth = in.readShort();
		boxHeight = in.readShort();
		int count = in.readByte() & 0xff;
		steps = new short[count][];
		stepTicks = new byte[count][];
		events = new byte[count];
		loops = new boolean[count];
		for (int a = 0; a < count; a++) {
			events[a] = in.readByte();
			loops[a] = in.readByte() != 0;
			int stepCount = in.readByte() & 0xff;
			steps[a] = new short[stepCount];
			stepTicks[a] = new byte[stepCount];
			for (int s = 0; s < stepCount; s++) {
				steps[a][s] = in.readShort();
				stepTicks[a][s] = in.readByte();
			}
		}
	}

	/** The kind of type: 0 for an empty one. */
	public final int typeId() {
		return typeCode;
	}

	/** Asks for the sheets of a sprite type to be loaded by the next loadPending(). */
	public static void preload(int type) {
		if (type >= 0 && type < pending.length) {
			pending[type] = true;
		}
	}

	/** Loads the missing sheets of every type asked for by preload(). */
	public static void loadPending() {
		OffscreenImage[] images = AppScreen.images;
		if (loadedSheets == null) {
			loadedSheets = new boolean[images.length];
		}
		for (int t = 0; t < pending.length; t++) {
			if (!pending[t]) {
				continue;
			}
			pending[t] = false;
			loaded[t] = true;
			short[][] anims = spriteTable[t].steps;
			for (int a = 0; a < anims.length; a++) {
				for (int s = 0; s < anims[a].length; s++) {
					int sheet = sheetOf(anims[a][s]);
					if (sheet >= 0 && sheet < images.length && images[sheet] == null) {
						images[sheet] = Platform.loadImage("/i".concat(String.valueOf(sheet)));
						if (images[sheet] != null) {
							loadedSheets[sheet] = true;
						}
					}
				}
			}
		}
	}

	/** Gives up a sprite type: the sheets loaded for it that no loaded type still uses are dropped. */
	public static void free(int type) {
		if (type >= 0 && type < loaded.length) {
			loaded[type] = false;
			pending[type] = false;
			dropUnusedSheets();
		}
	}

	/** Gives up every sprite type from index first on. */
	public static void resetAll(int first) {
		for (int t = Math.max(0, first); t < loaded.length; t++) {
			loaded[t] = false;
			pending[t] = false;
		}
		dropUnusedSheets();
	}

	private static void dropUnusedSheets() {
		if (loadedSheets == null) {
			return;
		}
		for (int sheet = 0; sheet < loadedSheets.length; sheet++) {
			if (loadedSheets[sheet] && !sheetInUse(sheet)) {
				loadedSheets[sheet] = false;
				AppScreen.images[sheet] = null;
			}
		}
	}

	private static boolean sheetInUse(int sheet) {
		for (int t = 0; t < loaded.length; t++) {
			if (!loaded[t]) {
				continue;
			}
			short[][] anims = spriteTable[t].steps;
			for (int a = 0; a < anims.length; a++) {
				for (int s = 0; s < anims[a].length; s++) {
					if (sheetOf(anims[a][s]) == sheet) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static int sheetOf(int frame) {
		int i = frame * FRAME_SIZE;
		return i >= 0 && i < frameData.length ? frameData[i] : -1;
	}

	/** Switches to an animation from its first frame; nothing changes if it is the running one. */
	public final void setAnimation(int animation) {
		if (animation == animationIndex) {
			return;
		}
		restartAnimation(animation);
	}

	/** Starts an animation from its first frame. */
	public final void restartAnimation(int animation) {
		animationIndex = animation;
		step = 0;
		tickCount = 0;
		finished = false;
	}

	/** Shows a given frame (position within the animation) of an animation. */
	public final void setFrame(int animation, int frame) {
		restartAnimation(animation);
		int count = frameCount(animation);
		step = frame < 0 ? 0 : frame >= count ? Math.max(0, count - 1) : frame;
	}

	/** Number of animations of the sprite's type. */
	public final int animationCount() {
		return steps == null ? 0 : steps.length;
	}

	/** Number of frames of an animation. */
	public final int frameCount(int animation) {
		return animation >= 0 && animation < animationCount() ? steps[animation].length : 0;
	}

	/** Position of the shown frame within the running animation. */
	public final int currentFrame() {
		return step;
	}

	/** Height of the bounding box (the size of a square icon). */
	public final int getSize() {
		return boxHeight;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Moves the animation on by one tick. When an animation ends, it starts again
	 * or stays on its last frame, and its event goes to the running Engine.
	 */
	public final void animate() {
		int anim = animationIndex;
		if (finished || anim < 0 || anim >= animationCount() || steps[anim].length == 0) {
			return;
		}
		if (++tickCount < stepTicks[anim][step]) {
			return;
		}
		tickCount = 0;
		if (step + 1 < steps[anim].length) {
			step++;
			return;
		}
		if (loops[anim]) {
			step = 0;
		} else {
			finished = true;
		}
		if (events[anim] != 0 && AppScreen.game != null) {
			AppScreen.game.onAnimationEnd(this, anim, events[anim]);
		}
	}

	/** Draws the shown frame at x + offsetX, y + offsetY, mirrored when direction is 1. */
	public final void render(int offsetX, int offsetY) {
		int anim = animationIndex;
		if (!visible || anim < 0 || anim >= animationCount() || steps[anim].length == 0) {
			return;
		}
		if (flashing != 0 && (++blink & 2) != 0) {
			return;
		}
		int f = steps[anim][step] * FRAME_SIZE;
		if (f < 0 || f >= frameData.length) {
			return;
		}
		int sheet = frameData[f];
		if (sheet >= AppScreen.images.length || AppScreen.images[sheet] == null) {
			return;
		}
		int w = frameData[f + 3];
		int h = frameData[f + 4];
		int dx = frameData[f + 5];
		int left = direction != 0 ? x - dx - w : x + dx;
		// transform 2 mirrors the region left to right, anchor 20 is top left
		Platform.getCanvas().drawRegion(AppScreen.images[sheet], frameData[f + 1], frameData[f + 2], w, h,
				direction != 0 ? 2 : 0, left + offsetX, y + frameData[f + 6] + offsetY, 20);
	}

	/** Whether the bounding boxes of a (moved by ax, ay) and b (moved by bx, by) overlap. */
	public static boolean overlaps(Sprite a, int ax, int ay, Sprite b, int bx, int by) {
		if (a == null || b == null || a.boxWidth <= 0 || a.boxHeight <= 0 || b.boxWidth <= 0 || b.boxHeight <= 0) {
			return false;
		}
		int aLeft = a.x + ax + (a.direction != 0 ? -a.boxLeft - a.boxWidth : a.boxLeft);
		int aTop = a.y + ay + a.boxTop;
		int bLeft = b.x + bx + (b.direction != 0 ? -b.boxLeft - b.boxWidth : b.boxLeft);
		int bTop = b.y + by + b.boxTop;
		return aLeft < bLeft + b.boxWidth && bLeft < aLeft + a.boxWidth
				&& aTop < bTop + b.boxHeight && bTop < aTop + a.boxHeight;
	}
}
