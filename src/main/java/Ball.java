/**
 * A moving ball with position, velocity and collision state.
 */

public final class Ball {

	public static int IDLE = 0;

	public static int DOWN = 1;
	private static int RIGHT = 2;
	private static int UP = 3;
	private static int LEFT = 4;
	public static int STATE_WAIT = 5;
	public static int STATE_DONE = 6;
	/**
	 * Moves shorter than 0.2 count as standing still. The square is kept so update() compares
	 * squared lengths and needs no square root; 0.2 squared is 0.04.
	 */
	private static int minMove = FixedMath.parseFixed("0.2");
	private static int minMoveSquared = FixedMath
			.mul(minMove, minMove);

	/**
	 * State 0 rides a curve through GameCore.tryMove, state 1 moves freely under gravity. Other
	 * values skip movement in update().
	 */
	public int state = 1;
	public int curve = -1;

	public Point position;

	public Point previousPosition;
	public Point nextPosition;
	private Vector2 savedVelocity;
	private Vector2 scratchVelocity;

	public Vector2 velocity;
	public Vector2 heading;
	public int radius;
	public int[] savedState;
	public int frames;

	public int mass;

	public int counter;
	public int points;

	public boolean hasMoved;
	public int waitTicks;
	public int lapCount;

	public boolean finished;
	/**
	 * Points of the curve being ridden; element 0 holds its start.
	 */
	public Point[] path;
	public boolean fixed;
	private boolean moved;
	public boolean bounceEnabled;
	public int originX;
	public int originY;
	/**
	 * Index 2 is the direction along the curve, 1 or 0. collideWith flips it with 1 - x, and
	 * leaving the curve with it at 0 sets reversed.
	 */
	public int[] curveProgress = { 0, 0, 1 };
	public int anchorA = -1;
	public int anchorB = -1;
	boolean locked;
	boolean removed;
	boolean disabled;
	public int gravity;
	public int facing;
	public int prevFacing;
	public boolean steering;
	public boolean flagged;
	public Sprite view = null;
	/** Reference to the containing GameLevel. */
	public GameLevel arena;
	/** Box of the table {left, top, right, bottom}; the ball stays within left, top and right. */
	public int[] bounds = new int[4];
	/** Curve that the ball is put on at the start of the room, and after a lost ball (-1: none). */
	public int startCurve = -1;
	public int respawnCurve = -1;
	/** The curve being ridden is closed: the ball goes round it. */
	public boolean loops;
	/** The ball left its curve backwards, through the curve's start. */
	public boolean reversed;
	/** Ghost power-up: the ball passes through ghosts; frames left. */
	public boolean ghostly;
	public int ghostTimer;
	/** Big ball power-up; frames left. */
	public boolean big;
	public int bigTimer;
	/** The ball rides a loop: its sprite plays the loop animation. */
	public boolean onRail;
	/** The ball waits at its start spot until it is put on a curve. */
	public boolean onPlunger;
	/** Sprite animation played while the ball rides a loop. */
	private static int LOOP = 2;

	public Ball() {
		savedState = new int[4];
		position = new Point();
		previousPosition = new Point();
		nextPosition = new Point();
		velocity = new Vector2();
		savedVelocity = new Vector2();
		scratchVelocity = new Vector2();

		heading = velocity.normalized();
		mass = GameConfig.ballMass;
	}

	public final void syncView() {
		GameCore.tmpPoint.x = position.x;
		GameCore.tmpPoint.y = position.y;
		Viewport.transformPoint( GameCore.tmpPoint );
		view.x = FixedMath.toInt(GameCore.tmpPoint.x);
		view.y = FixedMath.toInt(GameCore.tmpPoint.y);
	}

	public final void syncCorners() {
		// Puts the curve's start back to originX/originY. Callers run this before leaving state 0.
		path[0].x = this.originX;
		path[0].y = this.originY;
	}

	public final void update() {
		// Recorded before the disabled check, so a disabled ball reports no change of facing.
		prevFacing = facing;
		if (disabled) {
			return;
		}
		int speed;
		switch (state) {
		case 0:
			// Fast mode halves gravity here, as move() does for free flight.
			speed = GameLevel.fastMode ? FixedMath.div(gravity, FixedMath.two) : gravity;
			moved = GameCore.tryMove(path, curveProgress, loops, position, velocity,
					FixedMath.div(speed,
							GameConfig.curveGravityDivisor), false,
					this.bounceEnabled);
			if (!moved) {
				syncCorners();
				// Must be read before the direction is reset to 1 on the next line.
				reversed = curveProgress[2] == 0;
				curveProgress[2] = 1;

				// A forward exit from a curve with an exit entry hands this ball to the arena
				// (state 5). The ball is stepped back by one velocity step.
				if (!reversed && arena.curveExits[this.curve] != null) {
					arena.state = 5;
					arena.exitingBall = this;
					position.x -= velocity.x;
					position.y -= velocity.y;
				} else {
					this.curve = -1;
					// A ball dropped off its curve starts free flight no faster than the arena's
					// maxSpeed.
					this.clampSpeed(arena.maxSpeed);
				}
				this.state = 1;
			}
			break;
		case 1:
			move(this.position, this.velocity, true);
			keepInBounds();
			break;
		default:
			break;
		}

		// face along the current movement once the ball has moved far enough
		if (!steering) {
			final int stepX = previousPosition.x - position.x;
			final int stepY = previousPosition.y - position.y;
			if (FixedMath.mul(stepX, stepX) + FixedMath.mul(stepY, stepY) < minMoveSquared) {
				this.facing = IDLE;
			} else {
				// On a curve the facing follows GameCore.curveStep, not the velocity.
				final int dx = ((this.state == 0) ? GameCore.curveStep[2] : this.velocity.x);
				final int dy = ((this.state == 0) ? GameCore.curveStep[3] : this.velocity.y);
				// Ties go to the vertical: equal |dx| and |dy| give UP or DOWN.
				if (Math.abs(dx) > Math.abs(dy)) {
					facing = (dx < 0) ? LEFT : RIGHT;
				} else {
					this.facing = (dy < 0) ? UP : DOWN;
				}
			}
		}

	}

	/**
	 * Computes the predicted next position into nextPosition, used in the next collision detection phase.
	 */
	public final void predictMove() {
		// Works on copies, so position and velocity stay as they are; collideWith reads
		// nextPosition.
		nextPosition.x = position.x;
		nextPosition.y = position.y;
		scratchVelocity.x = velocity.x;
		scratchVelocity.y = velocity.y;
		move(nextPosition, scratchVelocity,false);
	}

	final void clampSpeed(int maxSpeed) {
		int speed = velocity.length();
		if (speed > maxSpeed) {
			// Scales to unit length, then to maxSpeed. Example: (6,8) with speed 10 and max 5
			// gives (0.6,0.8), then (3,4).
			speed = FixedMath.div(FixedMath.one, speed);
			velocity = Vector2.scale(velocity, speed);
			velocity = Vector2.scale(velocity, maxSpeed);
		}
	}

	// used to both predict position in the next Turn and keep track of the real
	// position
	private void move(Point next,  Vector2 velocity,boolean commit) {
		// Only a real move saves the previous position and velocity; a prediction leaves them.
		if ( commit) {
			previousPosition.x = this.position.x;
			previousPosition.y = this.position.y;
			savedVelocity.x = this.velocity.x;
			savedVelocity.y = this.velocity.y;
		}

		final int oldVy = velocity.y;
		int fall = this.gravity;
		if (GameLevel.fastMode)
			fall = FixedMath.div(fall, FixedMath.two);
		velocity.y += fall;// gravity

		// Steps by the mean of the vertical speed before and after gravity. Example: vy 2, gravity
		// 1 gives vy 3 and a step of 2.5.
		int dy = FixedMath.div(oldVy + velocity.y, FixedMath.two);
		int dx =velocity.x;
		// Fast mode halves the step but not the stored horizontal speed.
		if (GameLevel.fastMode) {
			dy = FixedMath.div(dy, FixedMath.two);
			dx = FixedMath.div(dx, FixedMath.two);
		}
		next.y =  this.position.y+ dy;
		next.x =  this.position.x + dx;

	}

	/**
	 * Ball collision resolution. 1) Collision detection as diameter check on the predicted position. 2) Collision response as impulse along the line of collision and separation of overlapping balls.
	 * 
	 * @param b the other ball
	 */
	public final boolean collideWith(Ball b) {
		int combinedRadius = b.radius + radius;

		// Compares squared lengths, avoiding a square root on the miss path.
		int minDistForCollision = FixedMath.mul(combinedRadius, combinedRadius);
		int distance2 = FixedMath.mul(nextPosition.x - b.nextPosition.x,
				nextPosition.x - b.nextPosition.x)
				+ FixedMath.mul(nextPosition.y - b.nextPosition.y,
						nextPosition.y - b.nextPosition.y);

		// Check if colliding
		if (distance2 <= minDistForCollision) {
			// Two balls on curves only swap their directions along their curves; no impulse is
			// applied.
			if (b.state == 0 && this.state == 0) {
				b.curveProgress[2] = 1 - b.curveProgress[2];
				this.curveProgress[2] = 1 - this.curveProgress[2];
			} else {
				int lx = b.position.x - position.x;
				int ly = b.position.y - position.y;

				// Axis-aligned contacts get a unit normal without a square root. Coincident
				// centres take this branch and get (0,-1).
				if (lx == 0)
					ly = ly > 0 ? FixedMath.one : -FixedMath.one;
				else if (ly == 0)
					lx = lx > 0 ? FixedMath.one : -FixedMath.one;
				else {
					int distance = FixedMath.sqrt(FixedMath.mul(lx, lx)
							+ FixedMath.mul(ly, ly));
					lx = FixedMath.div(lx, distance);
					ly = FixedMath.div(ly, distance);
				}

				Vector2 otherVelocity = b.velocity;
				Vector2 ownVelocity = this.velocity;

				int dot1 = Vector2.dot(otherVelocity.x, otherVelocity.y, lx, ly);
				int dot2 = Vector2.dot(ownVelocity.x, ownVelocity.y, lx, ly);

				// Conserve linear momentum along the impact vector
				int m1 = b.mass;
				int m2 = this.mass;
				// Impulse 2(dot1 - dot2)/(m1 + m2). Example with equal masses 1, dot1 0 and dot2
				// 3: magnitude is -3. The balls swap their normal speeds, 3 and 0.
				int magnitude = FixedMath.div(FixedMath
						.mul(FixedMath.two, (dot1 - dot2)), m1 + m2);

				int vMag = FixedMath.mul(magnitude, m2);
				int bMag = FixedMath.mul(magnitude, m1);

				int posX = this.position.x;
				int posY = this.position.y;
				int newVx1 = otherVelocity.x - FixedMath.mul(lx, vMag);
				int newVy1 = otherVelocity.y - FixedMath.mul(ly, vMag);
				int newVx2 = ownVelocity.x + FixedMath.mul(lx, bMag);
				int newVy2 = ownVelocity.y + FixedMath.mul(ly, bMag);

				velocity.x= newVx2;
				velocity.y=newVy2;
				b.velocity.x= newVx1;
				b.velocity.y=newVy1;

				// Both results are capped at GameConfig.ballHitMaxSpeed, whatever the masses gave.
				b.clampSpeed(GameConfig.ballHitMaxSpeed);
				this.clampSpeed(GameConfig.ballHitMaxSpeed);

				// Prevent overlapping
				lx = b.position.x - posX;
				ly = b.position.y - posY;
				int squaredMinDist = FixedMath.mul(b.radius + this.radius,
						b.radius + this.radius);
				int squaredDistance = FixedMath.mul(lx, lx)
						+ FixedMath.mul(ly, ly);
				// Separation tests the current positions, not the predicted ones, so it may do
				// nothing even when a collision was reported.
				if (squaredDistance <= squaredMinDist) {
					int distance = FixedMath.sqrt(FixedMath.mul(lx, lx)
							+ FixedMath.mul(ly, ly));
					lx = FixedMath.div(lx, distance);
					ly = FixedMath.div(ly, distance);
					// Each ball moves half the overlap. Example: radii sum 10 and distance 8 push
					// each ball 1 apart.
					distance = FixedMath.div(combinedRadius - distance, FixedMath.two);

					b.position.x += FixedMath.mul(lx, distance);
					b.position.y += FixedMath.mul(ly, distance);
					this.position.x -= FixedMath.mul(lx, distance);
					this.position.y -= FixedMath.mul(ly, distance);
				}
			}
			// True also for the curve-to-curve case, where no velocity changed.
			return true;
		} else
			return false;
	}

	public final int getSpeed() {
		return velocity.length();
	}

	public final void restorePosition() {
		position.x = savedState[0];
		position.y = savedState[1];
		velocity.x = savedState[2];
		velocity.y =  savedState[3];
	}

	/**
	 * Copies the saved start state and setup only; the current position and velocity are not
	 * taken.
	 */
	public final void copyFrom(Ball other) {
		savedState[0] = other.savedState[0];
		savedState[1] = other.savedState[1];
		savedState[2] = other.savedState[2];
		savedState[3] = other.savedState[3];
		this.anchorB = other.anchorB;
		this.anchorA = other.anchorA;
		radius = other.radius;
		gravity = other.gravity;
		arena = other.arena;
		startCurve = other.startCurve;
		respawnCurve = other.respawnCurve;
		System.arraycopy(other.bounds, 0, bounds, 0, 4);
	}

	/** Keeps the ball within the left, top and right sides of its box, bouncing back. */
	private void keepInBounds() {
		// A box with right <= left, such as the new int[4] default, turns the clamping off.
		if (bounds[2] <= bounds[0]) {
			return;
		}
		// Along with clamping, the speed is turned to point back inside. The bottom is never
		// checked.
		if (position.x - radius < bounds[0]) {
			position.x = bounds[0] + radius;
			velocity.x = Math.abs(velocity.x);
		} else if (position.x + radius > bounds[2]) {
			position.x = bounds[2] - radius;
			velocity.x = -Math.abs(velocity.x);
		}
		if (position.y - radius < bounds[1]) {
			position.y = bounds[1] + radius;
			velocity.y = Math.abs(velocity.y);
		}
	}

	/** Puts the ball back to its start: free, still, at the top middle of its box, off any curve. */
	public final void reset() {
		if (state == 0) {
			syncCorners();
		}
		if (onRail) {
			stopLoop();
		}
		state = 1;
		curve = -1;
		curveProgress[0] = 0;
		curveProgress[1] = 0;
		curveProgress[2] = 1;
		loops = false;
		reversed = false;
		onRail = false;
		locked = false;
		finished = false;
		// Midpoint of left and right. Example: 0 and 200 give 100.
		position.x = (bounds[0] + bounds[2]) >> 1;
		position.y = bounds[1] + radius;
		// place() clears onPlunger, so onPlunger must be set after it.
		place();
		onPlunger = true;
	}

	/** Sets the ball down still at its position; restorePosition() brings it back here. */
	public final void place() {
		velocity.x = 0;
		velocity.y = 0;
		nextPosition.x = previousPosition.x = position.x;
		nextPosition.y = previousPosition.y = position.y;
		savedState[0] = position.x;
		savedState[1] = position.y;
		savedState[2] = 0;
		savedState[3] = 0;
		onPlunger = false;
	}

	/** Takes the ball off the curve it rides: the curve's start is put back, the ball moves freely. */
	public final void leaveCurve() {
		if (state == 0) {
			syncCorners();
		}
		state = 1;
		curve = -1;
		curveProgress[2] = 1;
		loops = false;
		if (onRail) {
			stopLoop();
		}
	}

	/** The ball starts riding a loop: its sprite plays the loop animation. */
	public final void startLoop() {
		onRail = true;
		// Only switches when the sprite has an animation at index LOOP.
		if (view != null && view.animationCount() > LOOP) {
			view.setAnimation(LOOP);
		}
	}

	/** The ball is off the loop: its sprite goes back to its default animation. */
	public final void stopLoop() {
		onRail = false;
		if (view != null) {
			view.setAnimation(DOWN);
		}
	}

	public final void hideView() {
		view.visible = false;
	}

	public final void showView() {
		view.visible = true;
	}
	public final void releaseResources() {
		Sprite.free(view.handle);
	}
}
