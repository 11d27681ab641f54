/**
 * A ghost of a pinball table: it floats within its spawn area, wandering,
 * following its path or chasing the ball, and the ball kills it by hitting it.
 * Positions and speeds are fixed point world values; GameCore.moveGhost puts
 * the sprite where the position projects to.
 */
public final class Ghost {

	/** Waiting (hidden) to appear. */
	public static final int WAIT = 0;
	/** Floating about; the ball can hit it. */
	public static final int MOVE = 1;
	/** Just hit: flashes for a moment, then goes on to nextState. */
	public static final int HIT = 2;
	/** Killed: kind 1 sleeps until revived, the others come back after their delay. */
	public static final int DEAD = 3;

	private static final int HIT_TICKS = 12;

	/** Ghosts take part in play (they move, show and can be hit). */
	public static boolean active;
	/** Areas {left, top, right, bottom} (fixed point) that ghosts float in. */
	public static int[][] spawnAreas = new int[0][4];
	/** Speed of each ghost kind, in hundredths of a pixel per frame. */
	public static int[] speeds = { 100, 80, 150, 100, 100, 100, 100, 100 };
	/** Frames before a killed ghost of each kind comes back. */
	public static int[] delays = { 200, 200, 300, 200, 200, 200, 200, 200 };
	/** Distance in pixels within which a chasing ghost of each kind goes for the ball. */
	public static int[] ranges = { 60, 60, 80, 60, 60, 60, 60, 60 };
	/** Speed factor of a ghost chasing the ball. */
	public static int chaseFactor = FixedMath.one;
	/** Bonus points {least, most} still needed after sleeping ghosts were revived. */
	public static int[] reviveRange = { 5, 10 };

	/** Table the ghost belongs to. */
	public GameLevel level;
	/** Number of the ghost in its room. */
	public int id;
	public Point position;
	public Vector2 velocity;
	/** 0 plain, 1 sleeps when killed until bonus points revive it, 2 cannot be killed. */
	public int kind;
	/** Sprite type of the ghost. */
	public int spriteId;
	public Sprite sprite;
	/** 0 wanders (turns now and then), 1 keeps its direction. */
	public int behavior;
	/** At the edge of its area it bounces back, else it turns towards the area's middle. */
	public boolean bounces;
	/** Points that the ghost goes along, in turn, when it follows them. */
	public Point[] path;
	public boolean follows;
	/** Drawn; an unseen ghost still floats and can be hit. */
	public boolean visible = true;
	/** Goes for the ball when it is near. */
	public boolean chases;
	/** WAIT, MOVE, HIT or DEAD. */
	public int state;
	/** State that follows HIT. */
	public int nextState;

	private int timer;
	private int turnTimer;
	private int area = -1;
	private int pathIndex;
	private Point home;
	private boolean appeared;
	/** Ball last tested against this ghost: the one it chases. */
	private Ball target;

	public Ghost(GameLevel level) {
		this.level = level;
		position = new Point();
		velocity = new Vector2();
		home = new Point();
	}

	/** Puts every ghost into its waiting state, each appearing after a short while of its own. */
	public static void spawnAll(Ghost[] ghosts) {
		for (int i = 0; i < ghosts.length; i++) {
			Ghost ghost = ghosts[i];
			if (ghost == null || ghost.state == DEAD && ghost.kind == 1) {
				continue;
			}
			ghost.state = WAIT;
			// Sleeping kind 1 ghosts are left dead. For example, a delay of 200 waits 1 plus
			// nextRandom(100) frames; max keeps the bound positive when the delay is 0.
			ghost.timer = 1 + Engine.nextRandom(Math.max(1, delays[ghost.slot()] >> 1));
			if (ghost.sprite != null) {
				ghost.sprite.visible = false;
			}
		}
	}

	/** Index of the ghost's kind into speeds, delays and ranges. */
	private int slot() {
		// A kind outside the tables uses the values of kind 0.
		return kind >= 0 && kind < speeds.length ? kind : 0;
	}

	private int speed() {
		// For example, 150 hundredths becomes 1.5 in fixed point.
		return FixedMath.div(FixedMath.fromInt(speeds[slot()]), FixedMath.fromInt(100));
	}

	private static int radius() {
		return GameConfig.hitRadius >> 1;
	}

	/** Sets the ghost up once its sprite is made: finds its area and keeps its start point. */
	public final void init() {
		home.x = position.x;
		home.y = position.y;
		area = -1;
		for (int i = 0; i < spawnAreas.length; i++) {
			int[] a = spawnAreas[i];
			if (position.x >= a[0] && position.x <= a[2] && position.y >= a[1] && position.y <= a[3]) {
				area = i;
				break;
			}
		}
		// The area stays -1 only when there are no areas, and then the ghost is not bounded.
		if (area == -1 && spawnAreas.length > 0) {
			area = Engine.nextRandom(spawnAreas.length);
		}
		pathIndex = 0;
		appeared = false;
		// This needs the sprite, so init runs only after the sprite is made.
		sprite.flashing = 0;
		sprite.setAnimation(0);
		turn();
	}

	/** Brings the ghost into play now (true), or leaves it waiting hidden until spawnAll (false). */
	public final void activate(boolean now) {
		if (now) {
			appear();
		} else {
			state = WAIT;
			// A timer of -1 keeps update from bringing the ghost in.
			timer = -1;
			sprite.visible = false;
		}
	}

	/** The ghost shows: first at its start point, later anywhere in its area. */
	private void appear() {
		if (path != null && follows && path.length > 0) {
			position.x = path[0].x;
			position.y = path[0].y;
			pathIndex = 0;
		} else if (!appeared || area == -1) {
			position.x = home.x;
			position.y = home.y;
		} else {
			int[] a = spawnAreas[area];
			position.x = Engine.randomRange(a[0], a[2]);
			position.y = Engine.randomRange(a[1], a[3]);
		}
		appeared = true;
		state = MOVE;
		nextState = MOVE;
		sprite.flashing = 0;
		sprite.restartAnimation(0);
		sprite.visible = visible;
		turn();
	}

	/** Heads the ghost in a random direction at its speed. */
	private void turn() {
		int angle = FixedMath.toRadians(FixedMath.fromInt(Engine.nextRandom(360)));
		velocity.x = FixedMath.mul(FixedMath.cos(angle), speed());
		velocity.y = FixedMath.mul(FixedMath.sin(angle), speed());
		turnTimer = 30 + Engine.nextRandom(60);
	}

	/** Heads the ghost to (x, y) at the given speed; false when it is already there. */
	private boolean headFor(int x, int y, int speed) {
		int dx = x - position.x;
		int dy = y - position.y;
		int d = Vector2.lengthOf(dx, dy);
		// Within one step of the point it reports arrival and leaves the velocity unchanged, so
		// path following moves on to the next point instead of overshooting.
		if (d <= speed || d == 0) {
			return false;
		}
		velocity.x = FixedMath.mul(FixedMath.div(dx, d), speed);
		velocity.y = FixedMath.mul(FixedMath.div(dy, d), speed);
		return true;
	}

	/** One frame of the ghost: appearing, moving, flashing after a hit, coming back. */
	public final void update() {
		if (sprite == null) {
			return;
		}
		if (!active) {
			sprite.visible = false;
			return;
		}
		switch (state) {
			case WAIT :
			case DEAD :
				sprite.visible = false;
				// A timer of 0 or -1 never reaches zero here, so the ghost stays hidden until
				// something else sets the timer.
				if (timer > 0 && --timer == 0) {
					appear();
				}
				break;
			case MOVE :
				sprite.visible = visible;
				sprite.flashing = 0;
				steer();
				step();
				break;
			case HIT :
				if (--timer <= 0) {
					sprite.flashing = 0;
					state = nextState;
					if (state == DEAD) {
						sprite.visible = false;
						// Kind 1 sleeps (timer -1); the others return after their delay, at least
						// one frame.
						timer = kind == 1 ? -1 : Math.max(1, delays[slot()]);
					} else {
						sprite.setAnimation(0);
					}
				}
				break;
			default :
				break;
		}
	}

	/** Picks the ghost's velocity: after the ball, along its path, or its own way. */
	private void steer() {
		int speed = speed();
		if (chases && target != null && target.state != 0) {
			int dx = target.position.x - position.x;
			int dy = target.position.y - position.y;
			int range = FixedMath.fromInt(ranges[slot()]);
			if (FixedMath.abs(dx) < range && FixedMath.abs(dy) < range
					&& Vector2.lengthOf(dx, dy) < range
					&& headFor(target.position.x, target.position.y, FixedMath.mul(speed, chaseFactor))) {
				return;
			}
		}
		if (follows && path != null && path.length > 0) {
			if (!headFor(path[pathIndex].x, path[pathIndex].y, speed)) {
				// Moves to the next path point, wrapping to the first.
				pathIndex = (pathIndex + 1) % path.length;
			}
			return;
		}
		if (behavior == 0 && --turnTimer <= 0) {
			turn();
			return;
		}
		// Brings the speed back to normal after a chase or a turn towards the area's middle; a
		// zero velocity gets a new direction.
		int length = velocity.length();
		if (length == 0) {
			turn();
		} else if (length != speed) {
			Vector2.normalizeInPlace(velocity);
			Vector2.scale(velocity, speed);
		}
	}

	/** Moves the ghost by its velocity (half of it in slow motion), kept within its area. */
	private void step() {
		// A ghost on a path is not kept within its area.
		if (area != -1 && !(follows && path != null)) {
			int[] a = spawnAreas[area];
			int nx = position.x + velocity.x;
			int ny = position.y + velocity.y;
			boolean outX = nx < a[0] || nx > a[2];
			boolean outY = ny < a[1] || ny > a[3];
			if (outX || outY) {
				if (bounces) {
					if (outX) {
						velocity.x = -velocity.x;
					}
					if (outY) {
						velocity.y = -velocity.y;
					}
				} else {
					// The test uses the next position, but the ghost still moves this frame with
					// the changed velocity.
					headFor((a[0] + a[2]) >> 1, (a[1] + a[3]) >> 1, speed());
				}
			}
		}
		// While fastMode is set the ghost moves by half its velocity.
		if (GameLevel.fastMode) {
			position.x += velocity.x >> 1;
			position.y += velocity.y >> 1;
		} else {
			position.x += velocity.x;
			position.y += velocity.y;
		}
	}

	/**
	 * Tells whether the ball (at its predicted position) touches the ghost; a ball
	 * that is not ghostly bounces off it. The ball becomes the one the ghost chases.
	 */
	public final boolean hits(Ball ball) {
		target = ball;
		// The ball is kept as the chase target even when no hit is possible.
		if (!active || state != MOVE) {
			return false;
		}
		int dx = ball.nextPosition.x - position.x;
		int dy = ball.nextPosition.y - position.y;
		int r = radius() + ball.radius;
		// The box test comes first and keeps dx and dy below r, so the squares stay small; dx
		// points from the ghost to the ball.
		if (FixedMath.abs(dx) >= r || FixedMath.abs(dy) >= r
				|| FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) >= FixedMath.mul(r, r)) {
			return false;
		}
		int d = Vector2.lengthOf(dx, dy);
		if (!ball.ghostly && d > 0) {
			int nx = FixedMath.div(dx, d);
			int ny = FixedMath.div(dy, d);
			// This is negative when the ball moves towards the ghost. Subtracting twice that part
			// mirrors the velocity with no loss of speed. A ghostly ball is not turned, but it
			// still counts as a hit.
			int towards = Vector2.dot(ball.velocity.x, ball.velocity.y, nx, ny);
			if (towards < 0) {
				ball.velocity.x -= FixedMath.mul(nx, towards << 1);
				ball.velocity.y -= FixedMath.mul(ny, towards << 1);
			}
		}
		return true;
	}

	/** Tells whether two floating ghosts overlap. */
	public final boolean hits(Ghost other) {
		if (other == this || !active || state != MOVE || other.state != MOVE) {
			return false;
		}
		int dx = other.position.x - position.x;
		int dy = other.position.y - position.y;
		int r = radius() << 1;
		// Two ghosts at exactly the same point do not count as overlapping.
		if (dx == 0 && dy == 0 || FixedMath.abs(dx) >= r || FixedMath.abs(dy) >= r) {
			return false;
		}
		return FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) < FixedMath.mul(r, r);
	}

	/**
	 * The ball hit the ghost: it flashes, then dies (true), except a kind 2
	 * ghost, which only flashes and floats on (false).
	 */
	public final boolean kill() {
		// Only a floating ghost can be hit, so a hit counts once during its flash.
		if (state != MOVE) {
			return false;
		}
		state = HIT;
		timer = HIT_TICKS;
		sprite.flashing = 1;
		// A kind 2 ghost takes a new direction and floats on after flashing.
		if (kind == 2) {
			nextState = MOVE;
			turn();
			return false;
		}
		nextState = DEAD;
		velocity.x = 0;
		velocity.y = 0;
		// The death animation plays only when the sprite has one.
		if (sprite.animationCount() > 1) {
			sprite.setAnimation(1);
		}
		return true;
	}

	/** Draws the ghost while it is in play, at its sprite position plus the offset. */
	public final void render(Painter painter, int offsetX, int offsetY) {
		if (sprite != null && active && (state == MOVE || state == HIT)) {
			sprite.render(offsetX, offsetY);
		}
	}

	/** Gives up the ghost's sprite type and its references. */
	public final void dispose() {
		if (sprite != null) {
			Sprite.free(sprite.handle);
			// With sprite null, update returns at once.
			sprite = null;
		}
		path = null;
		target = null;
		level = null;
	}
}
