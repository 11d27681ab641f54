import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * Base of the three room scenes (pinball table, cannon bonus room, tilt labyrinth):
 * the room data readers, the sprite layers, the camera, the fade, the HUD and the
 * ball helpers that they share, and the tuning values of a room.
 */
public abstract class GameCore {

	// ---- tuning values -------------------------------------------------

	/** Push of a bumper (fixed point), the default Repulsor strength. */
	public static int repulsorStrength = FixedMath.parseFixed("1.5");
	/** Part of the speed towards a flipper or gate line that a bounce keeps. */
	public static int flipperRestitution = FixedMath.parseFixed("0.5");
	/** Sprite type of the bonus pickups (animation = bonus type). */
	public static int defaultSheet = 1;
	/** Sprite type of the ball in every scene. */
	public static int ballSprite = 2;
	/** Sprite type of the big ball power-up. */
	public static int bigBallSprite = 3;
	/** Sprite type of the item icons shown in entry dialogs (animation = entry). */
	public static int iconSheet = 4;
	/** Sprite type of the hint marker (animations 0..3). */
	public static int hintSheet = 5;
	/** Sprite type of the cannon room walls. */
	public static int wallSpriteId = 6;
	/** Stage value of the alternate (lit) table layout. */
	public static int altStage = 1;
	/** Barrier stage value meaning: active in both stages. */
	public static int bothStages = 2;
	/** Frames a captured ball stays in a teleporter or warp zone. */
	public static int warpDelay = 30;
	/** Frames of the freeze, ghost-ball, fast and big-ball power-ups. */
	public static int freezeDuration = 300;
	public static int ghostDuration = 300;
	public static int fastDuration = 300;
	public static int bigDuration = 300;
	/** Odds tables (cumulative percent) for the bonus kinds; the first slot, an extra ball, is rare. */
	public static int[] bonusOddsLinear = {3, 60, 85, 100};
	public static int[] bonusOddsFree = {3, 50, 80, 100};
	public static int[] specialDropOdds = {3, 40, 80, 100};
	/**
	 * Five kinds here: 20, 25, 25, 15 and 15 percent.
	 */
	public static int[] ghostDropOdds = {20, 45, 70, 85, 100};
	/** Points given for a collected bonus, by bonus type. */
	public static int[] bonusPoints = {500, 500, 500, 500, 1000, 500, 500, 500, 250, 100, 100, 1000};
	/**
	 * View tilt in degrees for each room id (Viewport.setBounds); 0 keeps the room
	 * flat, so that its world coordinates are the map's pixels.
	 */
	public static int[] viewAngles = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/** Hint mode per room id (0 point at the exit, 1 point when the exit is active, 2 none). */
	public static int[] hintModes = {0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1};
	/** Blink period of the HUD bar when nearly full (frames, fixed point). */
	public static int timeBase = GameConfig.blinkFrames;
	/** Frames a released ball blinks after a warp (fixed point). */
	public static int shieldTime = GameConfig.shieldTime;
	/** Fade step per frame, fixed point percent. */
	public static int FADE_STEP = GameConfig.fadeSpeed;

	// ---- room state shared by the scenes -------------------------------

	/** Bar of the HUD: value, top, and "almost full / almost out" flag. */
	public static int progress;
	public static int maxProgress;
	public static boolean nearFull;
	/** Bar values added by the small and big bonus (set from room data) and their steps. */
	public static int smallAddonTime;
	public static int bigAddonTime;
	public static int smallStep;
	public static int bigStep;
	public static int smallTicks;
	public static int bigTicks;
	public static int decayStep;
	/** Running power-up (bonus type) or -1. */
	public static int powerUp = -1;
	/** Ghost count at which the next revive bonus drops. */
	public static int reviveThreshold;
	/** Frames of the white flash, and of the stage blink after it (-1: no end). */
	public static int flashTicks;
	public static int stageTicks = -1;
	/** Points of the game (saved with the progress). */
	public static int score;
	/** True while the ball leaves the room through the goal. */
	public static boolean transitioning;
	/** Frames the room's name is still shown at the start. */
	public static int nameTicks;
	/** Countdown of a scene's timed state. */
	public static int stateTimer;
	/** Hint state: mode, arrow (a room sprite), marker (drawn by the HUD), shown flag. */
	public static int hintMode;
	public static Sprite hintArrow;
	public static Sprite hintMarker;
	public static boolean hintShown;
	/** Icon of the item entry dialogs. */
	public static Sprite icon;
	/** Scratch point for projections. */
	public static Point tmpPoint = new Point();
	/** Last curve step: x, y, dx, dy (fixed point). */
	public static int[] curveStep = new int[4];

	// ---- fade -----------------------------------------------------------

	/** True while a fade runs. */
	public static boolean fading;
	private static int fadeLevel;
	private static boolean fadeIn;
	private static int fadeColor;

	// ---- camera (one scene plays at a time) ----------------------------

	/** The playing scene's tile map. */
	protected static TileMap tileMap;
	/** Top-left of the tile map on screen, in map pixels. */
	protected static int tileScrollX;
	protected static int tileScrollY;
	/** Offset added to sprite positions when drawing (= -tileScroll). */
	protected static int viewX;
	protected static int viewY;
	/** Screen margins the followed ball stays inside (all 0: the ball is centred). */
	protected static int marginLeft;
	protected static int marginTop;
	protected static int marginRight;
	protected static int marginBottom;
	private static int cameraTargetX;
	private static int cameraTargetY;
	/**
	 * Starts true so the first scroll puts the camera on its target at once.
	 */
	private static boolean cameraSnap = true;

	// ---- sprite layers ---------------------------------------------------

	/** Layers read by readSprites that collectSprites walks, in reading order. */
	private static Vector layers = new Vector();
	/**
	 * Set far in the past, so a ball never released does not blink at the start, as long as
	 * shieldTime is under 1000 frames.
	 */
	private static int lastRelease = -1000;
	/** Room whose tile picture AppScreen.images[31] holds. */
	private static int backgroundRoom = -1;

	// ---- per scene -------------------------------------------------------

	/** Sizes of the scene's object lists (meaning per scene). */
	protected int[] counts;
	/** Scene state machine value. */
	public int state;
	/** Sprites collected from the room layers (triggers, pickups, obstacles). */
	protected Sprite[] sprites;
	/** Back and decoration sprite layers. */
	protected Sprite[] backSprites;
	protected Sprite[] decorSprites;
	/** Ball physics of the room: gravity per step, speed limits. */
	protected int gravity;
	protected int maxSpeed;
	protected int maxSpeedSq;
	/** Countdown of a captured ball, -1 when none. */
	protected int warpTimer = -1;

	protected GameCore() {
		// The layer list is static. Clearing it here makes collectSprites see only the layers this
		// scene reads, so the scene must be built before its readSprites calls.
		layers.removeAllElements();
		marginLeft = marginTop = marginRight = marginBottom = 0;
		nameTicks = 0;
		// a room entered after a fade-out starts by fading in
		if (fadeLevel > 0 && !fading) {
			fade(fadeColor, true);
		}
	}

	/** Frees what the scene holds; scenes extend it. */
	public void dispose() {
		layers.removeAllElements();
		sprites = null;
		backSprites = null;
		decorSprites = null;
		tileMap = null;
	}

	// ---- room data readers -------------------------------------------------
	// All numbers are big-endian as DataReader reads them; coordinates are pixels
	// of the room's world and are turned into fixed point here.

	/**
	 * Reads a block of lines:
	 * short n, then n times: short x1, y1, x2, y2 (start to end; the normal, the side
	 * that bounces, is on the left of that direction, up for left to right), byte id,
	 * byte kick (tenths of a pixel per frame added along the normal), byte friction
	 * (percent of the speed along the line taken off), byte oneSided (1: only the normal side).
	 */
	public static Line[] readLines(DataReader reader) {
		int n = reader.readShort();
		Line[] lines = new Line[n];
		for (int i = 0; i < n; i++) {
			int x1 = FixedMath.fromInt(reader.readShort());
			int y1 = FixedMath.fromInt(reader.readShort());
			int x2 = FixedMath.fromInt(reader.readShort());
			int y2 = FixedMath.fromInt(reader.readShort());
			int id = reader.readByte();
			// The kick byte is signed tenths: 25 gives 2.5, and the range is -12.8..12.7. Friction
			// is a percent: 30 gives 0.3.
			int kick = FixedMath.div(FixedMath.fromInt(reader.readByte()), FixedMath.fromInt(10));
			int friction = FixedMath.div(FixedMath.fromInt(reader.readByte()), FixedMath.fromInt(100));
			// Only the exact byte 1 makes a line one-sided.
			boolean oneSided = reader.readByte() == 1;
			lines[i] = new Line();
			// Room lines keep the full speed towards the normal (restitution one); flippers use
			// flipperRestitution.
			lines[i].set(x1, y1, x2, y2, kick, friction, FixedMath.one, oneSided);
			lines[i].id = id;
		}
		return lines;
	}

	/**
	 * Reads a sprite layer:
	 * short n, then n times: short type, short x, short y, byte kind (-1 none), byte id,
	 * byte direction, short param, short originX, short originY, byte flags
	 * (1 touchable, 2 stepping, 4 hidden), byte animation.
	 * With collect set, collectSprites walks this layer.
	 */
	public static Sprite[] readSprites(DataReader reader, boolean collect) {
		int n = reader.readShort();
		Sprite[] layer = new Sprite[n];
		for (int i = 0; i < n; i++) {
			int type = reader.readShort();
			Sprite.preload(type);
			Sprite s = new Sprite(type);
			s.x = reader.readShort();
			s.y = reader.readShort();
			s.kind = reader.readByte();
			s.id = reader.readByte();
			s.direction = reader.readByte();
			s.param = reader.readShort();
			// Origins become fixed point, while x and y stay whole pixels.
			s.originX = FixedMath.fromInt(reader.readShort());
			s.originY = FixedMath.fromInt(reader.readShort());
			int flags = reader.readByte();
			s.touchable = (flags & 1) != 0;
			s.stepping = (flags & 2) != 0;
			// Bit 4 hides the sprite, so it is visible when that bit is clear.
			s.visible = (flags & 4) == 0;
			s.setAnimation(reader.readByte());
			layer[i] = s;
		}
		if (collect) {
			// The stored array is the one returned, so later changes to its sprites show in
			// collectSprites.
			layers.addElement(layer);
		}
		return layer;
	}

	/**
	 * Reads bumpers: short n, then n times: short x, short y, short radius,
	 * [byte stage, when withStage], [short strength in hundredths, when withStrength].
	 */
	public static Repulsor[] readBarriers(DataReader reader, boolean withStage, boolean withStrength) {
		int n = reader.readShort();
		Repulsor[] barriers = new Repulsor[n];
		for (int i = 0; i < n; i++) {
			int x = FixedMath.fromInt(reader.readShort());
			int y = FixedMath.fromInt(reader.readShort());
			int radius = FixedMath.fromInt(reader.readShort());
			barriers[i] = new Repulsor(x, y, radius);
			// Without a stage byte a bumper is active in both stages.
			barriers[i].stage = withStage ? reader.readByte() : bothStages;
			if (withStrength) {
				// Hundredths: 150 gives 1.5. Without the short, the strength is left as Repulsor
				// sets it.
				barriers[i].strength = FixedMath.div(FixedMath.fromInt(reader.readShort()), FixedMath.fromInt(100));
			}
		}
		return barriers;
	}

	/**
	 * Reads a flipper or gate: 4 lines as in readLines without the count and id
	 * (body down, body up, sensor down, sensor up: short x1, y1, x2, y2 each),
	 * short pivotX, pivotY, short reach, short minX, minY, maxX, maxY (swept box).
	 */
	public static void readPatroller(Patroller p, DataReader reader) {
		for (int i = 0; i < 4; i++) {
			int x1 = FixedMath.fromInt(reader.readShort());
			int y1 = FixedMath.fromInt(reader.readShort());
			int x2 = FixedMath.fromInt(reader.readShort());
			int y2 = FixedMath.fromInt(reader.readShort());
			Line line = new Line();
			// Flipper lines have no kick or friction; a bounce keeps flipperRestitution of the
			// speed.
			line.set(x1, y1, x2, y2, 0, 0, flipperRestitution, false);
			// Record order matters: the first two lines are the bodies, the last two the sensors.
			if (i < 2) {
				p.bodies[i] = line;
			} else {
				p.sensors[i - 2] = line;
			}
		}
		p.origin.x = FixedMath.fromInt(reader.readShort());
		p.origin.y = FixedMath.fromInt(reader.readShort());
		p.reach = FixedMath.fromInt(reader.readShort());
		p.minX = FixedMath.fromInt(reader.readShort());
		p.minY = FixedMath.fromInt(reader.readShort());
		p.maxX = FixedMath.fromInt(reader.readShort());
		p.maxY = FixedMath.fromInt(reader.readShort());
		// A flipper starts in its down pose.
		p.currentBody = p.bodies[0];
		p.currentSensor = p.sensors[0];
	}

	/** Reads a point list (a path or a curve): short n, then n times short x, short y. */
	public static Point[] readPoints(DataReader reader) {
		int n = reader.readShort();
		Point[] points = new Point[n];
		for (int i = 0; i < n; i++) {
			int x = FixedMath.fromInt(reader.readShort());
			int y = FixedMath.fromInt(reader.readShort());
			points[i] = new Point(x, y);
		}
		return points;
	}

	/** Skips a block the scene does not use: short length, then length bytes. */
	public static void skipBlock(DataReader reader) {
		// Unsigned length, up to 65535 bytes, skipped one by one.
		int length = reader.readUnsignedShort();
		for (int i = 0; i < length; i++) {
			reader.readByte();
		}
	}

	/**
	 * Loads a room's background into map: the resource "/m" + room holds the
	 * TileMap.load data followed by byte tilesPerRow; the tile picture is the PNG
	 * "/t" + room, kept in AppScreen.images[31] while the room plays.
	 */
	public static void loadBackground(int room, TileMap map) {
		DataReader reader = Platform.openResource(new StringBuffer().append("/m").append(room).toString());
		map.load(reader);
		// tilesPerRow is static, so the room loaded last sets it for every map.
		TileMap.tilesPerRow = reader.readUnsignedByte();
		reader.close();
		// The tile picture is read again only for another room; replaying the same room keeps it.
		if (AppScreen.images[31] == null || backgroundRoom != room) {
			AppScreen.images[31] = Platform.loadImage(new StringBuffer().append("/t").append(room).toString());
			backgroundRoom = room;
		}
		map.tileSheet = AppScreen.images[31];
		map.configure(0, 0, Engine.screenWidth, Engine.screenHeight);
		map.createBuffer(Engine.screenWidth, Engine.screenHeight);
		tileMap = map;
		// The first scroll in the new room jumps to its target instead of sliding from the old
		// spot.
		cameraSnap = true;
	}

	/**
	 * Gathers the sprites of the collected layers that have a kind (kind != -1).
	 * With grouped set, every sprite whose param p is a valid index also joins
	 * groups[p], and every group is made non-null.
	 */
	public static Vector collectSprites(boolean grouped, Vector[] groups) {
		Vector found = new Vector();
		for (int l = 0; l < layers.size(); l++) {
			Sprite[] layer = (Sprite[]) layers.elementAt(l);
			for (int i = 0; i < layer.length; i++) {
				Sprite s = layer[i];
				// A grouped sprite joins its group whatever its kind, so groups may hold sprites
				// missing from the result. Groups already non-null are appended to, not cleared.
				if (grouped && s.param >= 0 && s.param < groups.length) {
					if (groups[s.param] == null) {
						groups[s.param] = new Vector();
					}
					groups[s.param].addElement(s);
				}
				if (s.kind != -1) {
					found.addElement(s);
				}
			}
		}
		if (grouped) {
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] == null) {
					groups[i] = new Vector();
				}
			}
		}
		return found;
	}

	// ---- shared sprites ------------------------------------------------------

	/** Asks for the sheets of the shared sprites (bonuses, ball, icons, hint marker). */
	public static void beginLoad() {
		Sprite.preload(defaultSheet);
		Sprite.preload(ballSprite);
		Sprite.preload(iconSheet);
		Sprite.preload(hintSheet);
	}

	/** Makes the shared sprites once their sheets are loaded. */
	public static void endLoad() {
		icon = new Sprite(iconSheet);
		hintMarker = new Sprite(hintSheet);
		hintMarker.visible = false;
		hintShown = false;
	}

	/** Prepares the shared room state and sprites of a cannon room or labyrinth. */
	public static void initPlayfield() {
		beginLoad();
		endLoad();
		powerUp = -1;
		flashTicks = 0;
		stageTicks = -1;
		transitioning = false;
		stateTimer = 0;
	}

	/** Puts the camera at the map's top-left; the next scroll jumps to its target. */
	public static void initCamera() {
		tileScrollX = 0;
		tileScrollY = 0;
		viewX = 0;
		viewY = 0;
		cameraSnap = true;
	}

	// ---- camera --------------------------------------------------------------

	/** Aims the camera at the ball. */
	public static void followBall(Ball ball) {
		followBall(ball, true, true, 0, 0);
	}

	/**
	 * Aims the camera so that the ball (on the axes followed) or the given map
	 * point (on the others) is at the screen's centre.
	 */
	public static void followBall(Ball ball, boolean followX, boolean followY, int x, int y) {
		int cx = followX ? ball.view.x : x;
		int cy = followY ? ball.view.y : y;
		int w = Engine.screenWidth;
		int h = Engine.screenHeight;
		// With no margins the ball is centred: a ball at x 300 on a 240-wide screen gives target
		// 180.
		if (marginLeft + marginRight + marginTop + marginBottom == 0) {
			cameraTargetX = cx - (w >> 1);
			cameraTargetY = cy - (h >> 1);
			return;
		}
		// keep the ball between the margins; the camera stays put while it is
		cameraTargetX = tileScrollX;
		cameraTargetY = tileScrollY;
		if (cx - tileScrollX < marginLeft) {
			cameraTargetX = cx - marginLeft;
		} else if (cx - tileScrollX > w - marginRight) {
			cameraTargetX = cx - w + marginRight;
		}
		if (cy - tileScrollY < marginTop) {
			cameraTargetY = cy - marginTop;
		} else if (cy - tileScrollY > h - marginBottom) {
			cameraTargetY = cy - h + marginBottom;
		}
	}

	/**
	 * Moves the camera towards its target by 1/divisor of the distance, at most
	 * maxStep pixels per axis, inside the map, and scrolls the tile map.
	 */
	public static void scroll(int divisor, int maxStep) {
		int maxX = 0;
		int maxY = 0;
		if (tileMap != null) {
			maxX = Math.max(0, tileMap.pixelWidth - Engine.screenWidth);
			maxY = Math.max(0, tileMap.pixelHeight - Engine.screenHeight);
		}
		// The target is held inside the map; a map no bigger than the screen keeps the camera at
		// 0.
		int tx = Math.max(0, Math.min(maxX, cameraTargetX));
		int ty = Math.max(0, Math.min(maxY, cameraTargetY));
		if (cameraSnap) {
			tileScrollX = tx;
			tileScrollY = ty;
			cameraSnap = false;
		} else {
			// With divisor 4 a distance of 10 moves 2. A distance of 3 gives 0 and is raised to 1
			// below, so the camera always reaches its target. A divisor of 0 throws
			// ArithmeticException.
			int dx = (tx - tileScrollX) / divisor;
			int dy = (ty - tileScrollY) / divisor;
			if (dx == 0 && tx != tileScrollX) {
				dx = tx > tileScrollX ? 1 : -1;
			}
			if (dy == 0 && ty != tileScrollY) {
				dy = ty > tileScrollY ? 1 : -1;
			}
			// maxStep caps the move per axis, whatever the divisor gives.
			tileScrollX += Math.max(-maxStep, Math.min(maxStep, dx));
			tileScrollY += Math.max(-maxStep, Math.min(maxStep, dy));
		}
		viewX = -tileScrollX;
		viewY = -tileScrollY;
		if (tileMap != null) {
			tileMap.scrollTo(tileScrollX, tileScrollY);
		}
	}

	// ---- ball helpers ----------------------------------------------------------

	/**
	 * Puts the ball's sprite where its world position projects to; in slow motion
	 * the sprite animates every other frame.
	 */
	public static void moveBall(Ball ball, boolean slow) {
		ball.syncView();
		// In slow motion the sprite animates on even frames only, at half speed.
		if (!slow || (Engine.frameIndex & 1) == 0) {
			ball.view.animate();
		}
		// a ball just out of a warp blinks for shieldTime frames
		if (!ball.fixed && Engine.frameIndex - lastRelease < FixedMath.toInt(shieldTime)) {
			ball.view.visible = (Engine.frameIndex & 2) == 0;
		} else if (!ball.fixed && Engine.frameIndex - lastRelease == FixedMath.toInt(shieldTime)) {
			ball.view.visible = true;
		}
	}

	/** Puts a ghost's sprite where its world position projects to. */
	public static void moveGhost(Ghost ghost, boolean slow) {
		tmpPoint.x = ghost.position.x;
		tmpPoint.y = ghost.position.y;
		// The projection works on a copy, so the ghost's position is left untouched.
		Viewport.transformPoint(tmpPoint);
		ghost.sprite.x = FixedMath.toInt(tmpPoint.x);
		ghost.sprite.y = FixedMath.toInt(tmpPoint.y);
		if (!slow || (Engine.frameIndex & 1) == 0) {
			ghost.sprite.animate();
		}
	}

	/**
	 * Takes the ball out of play (teleporter, warp zone): hidden and not moved by
	 * collisions until releaseBall.
	 */
	public static void captureBall(Ball ball) {
		ball.hideView();
		ball.fixed = true;
		ball.hasMoved = false;
		playSound(5);
	}

	/** Puts a captured ball back into play at its current position. */
	public static void releaseBall(Ball ball) {
		// All three positions are set to where the ball was captured, so none of them holds a
		// point from before the capture.
		ball.nextPosition.x = ball.position.x;
		ball.nextPosition.y = ball.position.y;
		ball.previousPosition.x = ball.position.x;
		ball.previousPosition.y = ball.position.y;
		ball.fixed = false;
		ball.showView();
		moveBall(ball, false);
		// Starts the blink in moveBall.
		lastRelease = Engine.frameIndex;
	}

	/**
	 * True when the ball crosses the curve's entry line this step while heading
	 * towards the curve's first point within angle (radians, fixed point).
	 */
	public static boolean entersCurve(Line entry, Ball ball, Point start, int angle) {
		if (!entry.hits(ball)) {
			return false;
		}
		int speed = ball.velocity.length();
		int dx = start.x - ball.position.x;
		int dy = start.y - ball.position.y;
		int distance = Vector2.lengthOf(dx, dy);
		// A still ball, or one already at the first point, counts as entering; this also keeps the
		// division below from dividing by zero.
		if (speed == 0 || distance == 0) {
			return true;
		}
		// Cosine of the angle between the velocity and the way to the first point: an angle of
		// pi/4 accepts headings up to 45 degrees off.
		int cos = FixedMath.div(Vector2.dot(ball.velocity.x, ball.velocity.y, dx, dy),
				FixedMath.mul(speed, distance));
		return cos >= FixedMath.cos(angle);
	}

	/**
	 * Moves a point along a chain of quadratic Bezier segments (points 2s, 2s+1, 2s+2
	 * form segment s) at the speed of velocity, which step (the room's gravity) raises
	 * going down and lowers going up; out of speed going up it turns back. progress = {segment, t (fixed point 0..1), direction
	 * (1 forward, 0 back)}. closed: past an end, go on from the other end;
	 * holdAtEnds: stay at the end; bounceAtEnds: turn back. Otherwise false is
	 * returned at an end (the ball leaves the curve by its last step). The position moves to the new
	 * point, velocity becomes the step's direction at the speed along the rail, curveStep = {x, y, dx, dy}.
	 */
	public static boolean tryMove(Point[] path, int[] progress, boolean closed, Point position, Vector2 velocity,
			int step, boolean holdAtEnds, boolean bounceAtEnds) {
		// Segments share their end points, three points each: 5 points give 2 segments, 4 give 1
		// with the last point unused, and fewer than 3 give none.
		int segments = (path.length - 1) >> 1;
		if (segments < 1) {
			return false;
		}
		// A stored segment out of range is pulled back into 0 .. segments - 1.
		int s = Math.max(0, Math.min(segments - 1, progress[0]));
		Point p0 = path[s << 1];
		Point p1 = path[(s << 1) + 1];
		Point p2 = path[(s << 1) + 2];
		// segment length: mean of the chord and the control polygon
		int length = (Vector2.lengthOf(p2.x - p0.x, p2.y - p0.y) + Vector2.lengthOf(p1.x - p0.x, p1.y - p0.y)
				+ Vector2.lengthOf(p2.x - p1.x, p2.y - p1.y)) >> 1;
		// the speed along the rail grows going down and drops going up, by step per frame
		int t = progress[1];
		// This is half the derivative of the quadratic Bezier at t. Only its direction and the
		// sign of ty are used.
		int tx = FixedMath.mul(FixedMath.one - t, p1.x - p0.x) + FixedMath.mul(t, p2.x - p1.x);
		int ty = FixedMath.mul(FixedMath.one - t, p1.y - p0.y) + FixedMath.mul(t, p2.y - p1.y);
		int tangent = Vector2.lengthOf(tx, ty);
		int speed = velocity.length();
		if (tangent > 0) {
			// ty over the tangent's length is the sine of the slope, positive going down the
			// screen. Example: going forward with step 0.2 where down is 0.5 adds 0.1 to the
			// speed.
			int down = FixedMath.div(ty, tangent);
			speed += FixedMath.mul(step, progress[2] == 1 ? down : -down);
		}
		// The speed never drops below step. The direction turns only while heading uphill, so a
		// slow ball on a downhill keeps going.
		if (speed < step) {
			// out of speed going up: the ball rolls back down
			if (tangent > 0 && (progress[2] == 1 ? ty : -ty) < 0) {
				progress[2] ^= 1;
			}
			speed = step;
		}
		// t advances by speed over the segment length: speed 2 on a length of 20 adds 0.1 per
		// frame.
		int dt = length > 0 ? FixedMath.div(speed, length) : FixedMath.one;
		t += progress[2] == 1 ? dt : -dt;
		// Leftover t carries into the next segment, so 1.1 becomes 0.1 of the next one. A t of
		// exactly one stays at the end of this segment.
		if (t > FixedMath.one) {
			if (s + 1 < segments) {
				s++;
				t -= FixedMath.one;
			} else if (closed) {
				s = 0;
				t -= FixedMath.one;
			} else if (bounceAtEnds) {
				progress[2] = 0;
				t = FixedMath.one;
			} else if (holdAtEnds) {
				t = FixedMath.one;
			} else {
				// The velocity is still that of the previous frame here, and leave moves the point
				// by it.
				return leave(position, velocity);
			}
		} else if (t < 0) {
			if (s > 0) {
				s--;
				t += FixedMath.one;
			} else if (closed) {
				s = segments - 1;
				t += FixedMath.one;
			} else if (bounceAtEnds) {
				progress[2] = 1;
				t = 0;
			} else if (holdAtEnds) {
				t = 0;
			} else {
				return leave(position, velocity);
			}
		}
		progress[0] = s;
		progress[1] = t;
		p0 = path[s << 1];
		p1 = path[(s << 1) + 1];
		p2 = path[(s << 1) + 2];
		int u = FixedMath.one - t;
		// Bernstein weights u², 2ut and t²; they add up to one.
		int a = FixedMath.mul(u, u);
		int b = FixedMath.mul(FixedMath.two, FixedMath.mul(u, t));
		int c = FixedMath.mul(t, t);
		int x = FixedMath.mul(a, p0.x) + FixedMath.mul(b, p1.x) + FixedMath.mul(c, p2.x);
		int y = FixedMath.mul(a, p0.y) + FixedMath.mul(b, p1.y) + FixedMath.mul(c, p2.y);
		// the speed stays that of the rail, however far the parameter moved the point on the segment
		int moved = Vector2.lengthOf(x - position.x, y - position.y);
		// The step is rescaled to the rail speed, so a 3-pixel step at speed 2 gives a velocity of
		// length 2. A zero step keeps the zero vector.
		velocity.x = moved > 0 ? FixedMath.div(FixedMath.mul(x - position.x, speed), moved) : x - position.x;
		velocity.y = moved > 0 ? FixedMath.div(FixedMath.mul(y - position.y, speed), moved) : y - position.y;
		curveStep[0] = x;
		curveStep[1] = y;
		curveStep[2] = velocity.x;
		curveStep[3] = velocity.y;
		position.x = x;
		position.y = y;
		return true;
	}

	/** The ball leaves a curve's end by its last step, clear of the entry line; false. */
	private static boolean leave(Point position, Vector2 velocity) {
		position.x += velocity.x;
		position.y += velocity.y;
		return false;
	}

	/** Ends a bonus the ball caught: its points are added and it goes at its next tick. */
	public static void collectBonus(Cooldown bonus) {
		// Out-of-range types score nothing.
		if (bonus.type >= 0 && bonus.type < bonusPoints.length) {
			score += bonusPoints[bonus.type];
		}
		if (bonus.effect != null) {
			bonus.effect.visible = false;
		}
		bonus.secondaryTicks = 0;
	}

	// ---- sound -------------------------------------------------------------------

	/**
	 * Plays a sound effect (0 none .. 7 bumper) as a short tone, one pitch per
	 * effect, at the sound level; nothing when sound is off or the phone has no
	 * tone player. The callers that shake the phone call LevelController.vibrate.
	 */
	public static void playSound(int effect) {
		if (effect > 0 && AppScreen.getFlag(1) > 0) {
			try {
				// Manager.playTone takes note 64 + 2 × effect (effect 7 gives 78), 60 ms, and
				// volume level × 33 (level 3 gives 99). The catch covers a phone without tone
				// support.
				Manager.playTone(64 + effect * 2, 60, AppScreen.getFlag(1) * 33);
			} catch (Exception e) {
			}
		}
	}

	/** Asks for a music (0 menu and tables, 1 labyrinths, 2 and 3 rooms 20 and 10), played at the frame's end. */
	public static void playMusic(int music, boolean restart) {
		if (restart) {
			// Without restart, the playing music is not stopped here.
			MusicPlayer.stop();
		}
		Engine.pendingSoundId = music;
	}

	// ---- fade ---------------------------------------------------------------------

	/** Starts a fade from (in) or to (out) the colour. */
	public static void fade(int color, boolean in) {
		fadeColor = color;
		fadeIn = in;
		// A fade in starts fully covered and goes down to 0; a fade out goes from 0 up to 100.
		fadeLevel = in ? FixedMath.fromInt(100) : 0;
		fading = true;
	}

	/** True while a fade runs. */
	public static boolean isFading() {
		return fading;
	}

	/** One step of the running fade. */
	public static void updateFade() {
		if (!fading) {
			return;
		}
		if (fadeIn) {
			// A fade takes 100 / FADE_STEP steps, both in fixed point.
			fadeLevel -= FADE_STEP;
			if (fadeLevel <= 0) {
				fadeLevel = 0;
				fading = false;
			}
		} else {
			fadeLevel += FADE_STEP;
			if (fadeLevel >= FixedMath.fromInt(100)) {
				fadeLevel = FixedMath.fromInt(100);
				fading = false;
			}
		}
	}

	/** Covers the screen as far as the fade has gone: bands closing from top and bottom. */
	public static void drawFade(Painter g) {
		if (fadeLevel <= 0) {
			return;
		}
		int w = Engine.screenWidth;
		int h = Engine.screenHeight;
		// Each band reaches half the height plus one, so at 100 the two bands meet even on odd
		// heights: h 321 gives bands of 161. At 50 with h 320, each band is 80.
		int band = FixedMath.toInt(fadeLevel) * ((h >> 1) + 1) / 100;
		// The full-screen clip keeps a clip left by earlier drawing from cutting the bands.
		g.setClip(0, 0, w, h);
		g.setColor(fadeColor);
		g.fillRect(0, 0, w, band);
		g.fillRect(0, h - band, w, band);
	}

	/** Darkens the screen behind a dialog or the pause text (every other line). */
	public static void drawShade(Painter g) {
		int w = Engine.screenWidth;
		int h = Engine.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		// Every other line is black, so the screen darkens while what is behind it stays visible.
		for (int y = 0; y < h; y += 2) {
			g.drawLine(0, y, w - 1, y);
		}
	}

	/** A white flash over the screen on alternate frames. */
	public static void drawFlash(Painter g, int frame) {
		if ((frame & 1) == 0) {
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		}
	}

	// ---- HUD -------------------------------------------------------------------------

	/**
	 * A scene's last paint call: the hint marker, the bar (progress of maxProgress,
	 * blinking when nearFull), the room's name at its start, and the fade.
	 */
	public static void drawOverlay(Painter g) {
		int w = Engine.screenWidth;
		if (hintMarker != null && hintMarker.visible) {
			// The marker's animation restarts only on its first shown frame, until hintShown is
			// cleared again.
			if (!hintShown) {
				hintMarker.restartAnimation(0);
				hintShown = true;
			}
			hintMarker.render(viewX, viewY);
		}
		g.setClip(0, 0, w, Engine.screenHeight);
		// the table and the labyrinth show the bar, the cannon room does not
		if (maxProgress > 0 && !transitioning && Engine.screenMode != 1) {
			int barW = w - 60;
			// The product goes through long so that barW times a large progress cannot overflow
			// int. The clamp keeps fill within 0..barW. Example: barW 180 with progress 50 of 200
			// fills 45.
			int fill = (int) ((long) barW * Math.max(0, Math.min(progress, maxProgress)) / maxProgress);
			// Alternates between white and blue every timeBase frames. The period is at least 1,
			// so the division never divides by zero.
			boolean blink = nearFull && (Engine.frameIndex / Math.max(1, FixedMath.toInt(timeBase)) & 1) == 0;
			g.setColor(0x202040);
			g.fillRect(30, 4, barW, 6);
			g.setColor(blink ? 0xffffff : 0x40a0ff);
			g.fillRect(30, 4, fill, 6);
		}
		if (nameTicks > 0) {
			// The name counts down in paint, one tick per paint.
			nameTicks--;
			FontRenderer.drawText(2, GameConfig.roomNames[Engine.level], w >> 1, Engine.screenHeight >> 1, 3);
		}
		if (fading) {
			// The fade advances here, once per overlay paint, and is drawn last so it covers the
			// whole frame.
			updateFade();
		}
		drawFade(g);
	}

	/** LevelController's top line during play: balls left and points. */
	public static void drawHud(Painter g, int points) {
		int w = Engine.screenWidth;
		g.setClip(0, 0, w, Engine.screenHeight);
		FontRenderer.drawText(2, String.valueOf(LevelController.lives), 4, 14, 20);
		FontRenderer.drawText(2, String.valueOf(points), w - 4, 14, 24);
	}
}
