import java.util.Vector;

/**
 * The cannon bonus room (kind 1).
 */
public final class PlayLevel extends GameCore {
	// values assigned to the three capsule slots
	private int[] slots = new int[3];
	// sprites for the capsules
	private Sprite[] feeders = new Sprite[3];
	// timer for capsule animations
	private int stepTimer = -1;
	// starting Y position of the ball
	private int launchY;
	// current aim position
	private Point aimPoint;

	// launch point and center of rotation for the aim
	private Point originPoint;
	// angle of the cannon (radians) and its upper limit
	private int aimAngle;
	private int maxAngle;
	// lower limit of the angle
	private int minAngle;
	// base rotation speed
	private int turnSpeed;
	private int cannonSpeed;

	private int chargeTicks = 0;
	// maximum distance traced for the aim trail
	private static int maxTraceDistance = FixedMath.fromInt(250);
	// static border lines
	private Line[] borderLines = null;
	// lines that select a capsule slot when crossed
	private Line[] powerLines = null;
	private Repulsor[] bumpers = null;
	// image used for the trail dots
	private OffscreenImage trailDot = null;
	// primary projectile
	private Ball ball = null;
	// border lines considered when tracing the aim trail
	private boolean[] lineEnabled;
	// repulsor objects for orbiting elements
	private Repulsor[] insideObjects;
	// current animation state of orbiting elements
	private int[] insideStates;
	private Sprite[] insideSprites;
	// obstacle sprites
	private Sprite[] obstacleSprites;
	private int[] obstacleHits;
	private Line[][] obstacleLines;
	private int obstacleLineCount;

	// slot indices that triggered level actions
	private int[] hitSlot = new int[2];
	// current movement offsets
	private int[][] insideOffsets;
	// movement direction flags
	private int[][] insideDirections;
	// min/max movement range per axis
	private int[][] moveRanges = {{0, 0}, {0, 0}};
	private int moveSpeed = FixedMath.one;
	// movement axis of each orbiting element (-1 for none)
	private int[] insideAxes;
	// positions of the active aim trajectory
	private Vector trailPoints;
	private int lastHitIndex = -1;
	// collectible items in the field
	private Vector pickups;
	private Sprite[] bumperSprites;
	private static int dropMaxSpeed = FixedMath.fromInt(4);
	// values that can be assigned to the capsule slots
	private int[] capsuleValues;
	// sprite layers of the room: enemies, markers drawn on top, and the last layer
	private Sprite[] enemySprites;
	private Sprite[] markerSprites;
	private Sprite[] stubSprites;
	// frames since the room started and the waits of its timed steps
	private int tickCount;
	private int delayA;
	private int delayB;
	private int delayC;
	private int delayD;
	// step of the map scroll in state 7: 0 wait, 1 up, 2 down
	private int scrollPhase;


	public PlayLevel(LevelController menuCtrl) {
		// image for the trail dots
		trailDot = AppScreen.images[20];
		aimPoint = new Point();
		originPoint = new Point();

		trailPoints = new Vector();
		pickups = new Vector();

		// Slots hold element counts: 0 border lines, 1 inside objects, 2 power lines, 4 obstacles,
		// 5 decor, 6 enemies, 7 markers, 8 bumpers.
		counts = new int[9];
		bumperSprites = new Sprite[10];
	}

	public final void dispose() {
		// free dynamic resources
		AppScreen.images[31] = null;
		// Must run before ball is cleared below.
		ball.releaseResources();
		Sprite.resetAll(0);
		// drop references that might be reused
		borderLines = null;
		bumpers = null;
		ball = null;

		super.dispose();
	}

	/**
	 * Builds a runtime level from recorded data.
	 */
	public final void loadLevel(DataReader stream) {
		LevelController.tilted = true;
		GameCore.shieldTime = GameConfig.shieldTime;

		borderLines = GameCore.readLines(stream);
		counts[0] = borderLines.length;
		powerLines = GameCore.readLines(stream);
		counts[2] = powerLines.length;

		// four unused values
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		// The stored short is in hundredths, so 25 gives a gravity of 0.25.
		gravity = FixedMath.div(FixedMath.fromInt(stream.readShort()),
				FixedMath.fromInt(100));
		maxSpeed = FixedMath.fromInt(stream.readByte());

		maxSpeedSq = FixedMath.mul(maxSpeed, maxSpeed);
		// border lines used when tracing the aim trail
		lineEnabled = new boolean[counts[0]];
		short numLineGroups = stream.readShort();
		for (int i = 0; i < numLineGroups; i++) {
			int idx = stream.readByte();
			// Indices come from the stream and must be below the border line count.
			lineEnabled[idx] = true; // mark enabled lines
		}

		// movement range along x
		moveRanges[0][0] = -FixedMath.fromInt(stream.readByte());
		// Ranges are symmetric about zero. A byte of 20 gives [-20, 20].
		moveRanges[0][1] = -moveRanges[0][0];
		// movement range along y
		moveRanges[1][0] = -FixedMath.fromInt(stream.readByte());
		moveRanges[1][1] = -moveRanges[1][0];
		// unused byte
		stream.readByte();

		// values that can appear in the capsule slots
		short valueCount = stream.readShort();
		capsuleValues = new int[valueCount];
		for (int i = 0; i < valueCount; i++) {
			capsuleValues[i] = stream.readShort();
		}

		numLineGroups = stream.readShort();
		for (int i = 0; i < numLineGroups; i++) {
			byte sectionType = stream.readByte();
			switch (sectionType) {
				case 0:
					// load solid bumpers
					bumpers = GameCore.readBarriers(stream, false, true);
					counts[8] = bumpers.length;
					break;
				default:
					break;
			}
		}

		// position and physics tuning values
		originPoint.x = FixedMath.fromInt(stream.readShort());
		originPoint.y = FixedMath.fromInt(stream.readShort());

		turnSpeed = FixedMath.toRadians(FixedMath.fromInt(stream.readByte()));
		minAngle = FixedMath.toRadians(FixedMath.fromInt(stream.readShort()));
		maxAngle = FixedMath.toRadians(FixedMath.fromInt(stream.readShort()));
		cannonSpeed = FixedMath.fromInt(stream.readShort());
		launchY = FixedMath.fromInt(stream.readShort());
		// unused value
		stream.readShort();

		// number of inside objects in the level
		counts[1] = stream.readByte();
		insideObjects = new Repulsor[counts[1]];
		insideStates = new int[counts[1]];
		insideSprites = new Sprite[counts[1]];
		insideAxes = new int[counts[1]];

		// Read and discarded only to keep the stream aligned with the fields that follow.
		stream.readShort();

		insideOffsets = new int[counts[1]][2];
		insideDirections = new int[counts[1]][2];

		ball = new Ball();
		// reset ball placement
		ball.position.x = originPoint.x;
		ball.position.y = originPoint.y;
		ball.radius = FixedMath.fromInt(9);
		ball.frames = 0;
		ball.gravity = gravity;

		// load the animated obstacles
		short numObstacles = stream.readShort();
		counts[4] = numObstacles;
		obstacleLines = new Line[numObstacles][];
		for (int i = 0; i < numObstacles; i++) {
			byte obstacleIndex = stream.readByte();
			// The obstacle index comes from the stream, so obstacles may appear in any order but
			// must cover 0 to numObstacles-1.
			obstacleLines[obstacleIndex] = GameCore.readLines(stream);

			// Discarded value, kept so the next obstacle record starts at the right place.
			stream.readShort();
		}

		if (numObstacles > 0) {
			// Every obstacle is tested for as many lines as obstacle 0 has. Each obstacle must
			// therefore have at least that many lines, and index 0 must be among those read.
			obstacleLineCount = obstacleLines[0].length;
		} else {
			obstacleLineCount = 0;
		}

		stream.readShort();

		decorSprites = GameCore.readSprites(stream, true);
		enemySprites = GameCore.readSprites(stream, true);
		markerSprites = GameCore.readSprites(stream, true);
		// A sprite layer this room does not use, read so the stub layer after it lines up.
		GameCore.readSprites(stream, true);
		stubSprites = GameCore.readSprites(stream, true);

		// prepare background tiles for rendering
		tileMap = new TileMap(Engine.screenWidth, Engine.screenHeight);
		GameCore.loadBackground(Engine.level, tileMap);
		GameCore.initPlayfield();
		Sprite.preload(0);
		Sprite.preload(GameCore.ballSprite);
		Sprite.preload(GameCore.wallSpriteId);
		// reload sprite definitions for the new level
		Sprite.loadPending();
		// initialize camera state and timers
		GameCore.initCamera();
		// create the ball's sprite at its start position
		ball.view = new Sprite(GameCore.ballSprite);
		ball.view.x = FixedMath.toInt(ball.position.x);
		ball.view.y = FixedMath.toInt(ball.position.y);
		ball.view.setAnimation(0);
		// gather loose sprites for quick access
		sortSprites();
		// prepare randomized offsets for the inside objects
		randomizeOffsets();
		tickCount = 0;
		delayA = 20;
		delayB = 30;
		delayC = 50;
		delayD = 60;
		// start gameplay music
		GameCore.playMusic(1, true);
		// wait before the first round
		state = 10;
		ball.hideView();

		int rotation = FixedMath.toRadians(FixedMath.fromInt(GameCore.viewAngles[Engine.level]));
		Viewport.setBounds(
				FixedMath.fromInt(tileMap.pixelWidth >> 1),
				FixedMath.fromInt(0),
				FixedMath.fromInt(100), rotation);

		Viewport.setScreenHeight(FixedMath.fromInt(Engine.screenHeight));
		if (!LevelController.skipRoomName) {
			GameCore.nameTicks = 100;
		}
	}

	public final void paint(Painter g) {
		// draw the background map
		tileMap.render(tileScrollX, tileScrollY);
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		// draw decorative sprites first so they stay behind gameplay elements
		for (int i = 0; i < counts[5]; i++) {
			decorSprites[i].render(viewX, viewY);
		}
		// draw animated enemies
		for (int i = 0; i < counts[6]; i++) {
			enemySprites[i].render(viewX, viewY);

		}
		if (state == 2) {
			// show predicted trajectory of the ball
			int trailSize = trailPoints.size();
			// Index 0 is the launch point itself, so drawing starts at 1.
			for (int i = 1; i < trailSize; i++) {
				Point p = (Point) trailPoints.elementAt(i);
				GameCore.tmpPoint.x = p.x;
				GameCore.tmpPoint.y = p.y;
				Viewport.transformPoint(GameCore.tmpPoint);
				g.drawImage(trailDot, FixedMath.toInt(GameCore.tmpPoint.x) + viewX,
						FixedMath.toInt(GameCore.tmpPoint.y) + viewY, 3);
			}
		}
		// draw the capsules
		if (state != 0) {
			for (int i = 0; i < counts[2]; i++) {
				if (slots[i] != -1)
					feeders[i].render(viewX, viewY);
			}
		}
		// draw the active cannon ball
		ball.view.render(viewX, viewY);
		// draw inside objects
		for (int i = 0; i < counts[1]; i++) {
			GameCore.tmpPoint.x = insideObjects[i].position.x;
			GameCore.tmpPoint.y = insideObjects[i].position.y;
			Viewport.transformPoint(GameCore.tmpPoint);
			insideSprites[i].x = FixedMath.toInt(GameCore.tmpPoint.x);
			insideSprites[i].y = FixedMath.toInt(GameCore.tmpPoint.y);
			insideSprites[i].render(viewX, viewY);
		}
		// draw stationary markers on top of gameplay elements
		for (int i = 0; i < counts[7]; i++) {
			markerSprites[i].render(viewX, viewY);
		}

		// draw overlay text and prompts last
		GameCore.drawOverlay(g);
	}

	/**
	 * Check collision with inside objects.
	 */
	private boolean tryInsideHit() {
		for (int i = 0; i < counts[1]; i++) {
			// collide against each orbiting obstacle
			if (insideObjects[i].resolveCollision(ball)) {
				ball.clampSpeed(GameConfig.shotMaxSpeed);
				GameCore.playSound(7);
				// Only an object's first hit reshuffles the slots. Setting its state to 1 blocks
				// further shuffles until resetLevel puts it back to 0.
				if (insideStates[i] == 0) {
					// shuffle the slot values on the first hit
					int previous0 = slots[0];
					int previous1 = slots[1];
					int previous2 = slots[2];
					int nextA = Engine.nextRandom(3);
					slots[nextA] = previous0;
					int nextB = Engine.nextRandom(3);
					// Shifting a collision by one (mod 3) keeps the two targets distinct, so the
					// three previous values form a permutation and none is lost or duplicated.
					if (nextA == nextB) {
						nextB = (nextB + 1) % 3;
					}
					slots[nextB] = previous1;
					// The three slot indices always sum to 0 + 1 + 2 = 3, so the third target is
					// whatever nextA and nextB left free. For example, nextA = 2 and nextB = 0
					// give 3 - 2 - 0 = 1.
					slots[3 - nextA - nextB] = previous2;
					for (int j = 0; j < slots.length; j++) {
						if (slots[j] != -1)
							feeders[j].setAnimation(slots[j]);
					}
					insideStates[i] = 1;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Responds if the ball collides with one of the obstacles.
	 */
	private boolean tryObstacleHit() {
		for (int i = 0; i < counts[4]; i++) {
			for (int j = 0; j < obstacleLineCount; j++) {
				if (obstacleLines[i][j].hits(ball)) {
					obstacleHits[i]++;
					// The hit count doubles as the animation index, so it is capped at the last
					// available frame.
					obstacleHits[i] = Math.min(obstacleHits[i], obstacleSprites[i].animationCount() - 1);
					obstacleLines[i][j].bounce(ball);
					GameCore.playSound(7);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles per-frame logic in the main level loop.
	 */
	public final void update() {
		ball.predictMove();
		ball.heading.x = ball.velocity.x;
		ball.heading.y = ball.velocity.y;
		// keep a normalized copy of the velocity
		Vector2.normalizeInPlace(ball.heading);
		switch (state) {
			case 0:
				// ball drops to the launch point

				if (ball.position.y >= originPoint.y) {
					ball.position.y = originPoint.y;
					state = 4;
				}

				ball.clampSpeed(dropMaxSpeed);
				// update physics when moving
				ball.update();
				moveBall(ball, false);
				break;
			case 2:
				// aiming phase
				ball.steering = true;
				ball.facing = Ball.IDLE;
				break;
			case 3: {
				// ball in flight
				int i = 0;
				// powerups can be collected while moving
				for (int n = pickups.size(); i < n; i++) {
					Sprite item = (Sprite) pickups.elementAt(i);
					if (!item.visible)
						continue;
					if (Sprite.overlaps(ball.view, 0, 0, item, 0, 0)) {
						// apply boni retrieved from pickups
						item.visible = false;

						// Animation 4 grants a life, 9 one bonus point, 11 ten bonus points.
						switch (item.animationIndex) {
							case 4:
								LevelController.lives++;
								GameCore.playSound(6);
								break;
							case 9:
								LevelController.bonusPoints++;
								GameCore.playSound(3);
								break;
							case 11:
								LevelController.bonusPoints +=10;
								GameCore.playSound(3);
								break;
							default:
								break;
						}
						// At most one pickup is collected per frame.
						break;
					}
				}
				boolean hit;

				hit = tryInsideHit();
				if (hit) GameCore.playSound(7);

				if (!hit) hit = tryBorderHit(ball);
				if (!hit) {
					hit = tryBumperHit(ball);
					if (hit) GameCore.playSound(7);
				}
				if (!hit) hit = tryObstacleHit();

				if (!hit) hit = tryLineHit(ball);
				// resolve collisions
				if (hit) {
					// After any hit the whole chain runs a second time. Each pass applies at most
					// one response, the first check that succeeds in the order inside, border,
					// bumper, obstacle, power line.
					if (!(hit = tryInsideHit())) {
						if (!(hit = tryBorderHit(ball))) {
							if (!(hit = tryBumperHit(ball))) {
								if (!(hit = tryObstacleHit())) {
									if (!(hit = tryLineHit(ball))) {
									}
								}
							}
						}
					}
				}
				ball.clampSpeed(GameConfig.shotMaxSpeed);
				// update physics when moving
				ball.update();
				moveBall(ball, false);

				break;
			}
			case 4:
				// roll the capsule values one after another
				if (stepTimer == -1) {
					// The roll takes 30 frames. Frames 30 to 21 spin capsule 0, frames 20 to 11
					// spin capsule 1 and settle capsule 0, frames 10 to 1 spin capsule 2 and
					// settle capsule 1. At 0 capsule 2 settles and the map scroll starts.
					stepTimer = 30;
				} else {
					if (stepTimer == 0) {
						stepTimer = -1;
						if (slots[2] != -1)
							feeders[2].setAnimation(slots[2]);
						scrollPhase = 2;
						state = 7;
					} else {
						int total = capsuleValues.length;
						if (stepTimer > 20) {
							feeders[0].setAnimation(Engine.nextRandom(total));
							feeders[0].visible = true;
						} else if (stepTimer > 10) {
							feeders[1].setAnimation(Engine.nextRandom(total));
							feeders[1].visible = true;
							if (slots[0] != -1)
								feeders[0].setAnimation(slots[0]);
						} else {
							feeders[2].setAnimation(Engine.nextRandom(total));
							feeders[2].visible = true;
							if (slots[1] != -1)
								feeders[1].setAnimation(slots[1]);
						}
						stepTimer--;
					}
				}
				break;
			case 7:
				// When the first capsule lies within the top screen height the scroll is skipped
				// and aiming starts at once.
				if (feeders[0].y < Engine.screenHeight) {
					changeState(1);
					break;
				}
				switch (scrollPhase) {
					case 0: {
						if (--GameCore.stateTimer == 0)
							scrollPhase = 1;
						break;
					}
					case 1: {
						// scroll map upward
						tileScrollY -= 4;
						if (tileScrollY <= 0) {
							tileScrollY = 0;
							changeState(1);
						}
						break;
					}
					case 2: {
						// scroll map downward
						tileScrollY += 4;
						// The scroll stops at the bottom edge of the map. A 480-pixel map on a
						// 320-pixel screen stops at 160, waits 30 frames, then scrolls back up to
						// 0.
						if (tileScrollY > tileMap.pixelHeight - Engine.screenHeight) {
							scrollPhase = 0;
							tileScrollY = tileMap.pixelHeight - Engine.screenHeight;
							GameCore.stateTimer = 30;
						}
						break;
					}
				}
				viewY = -tileScrollY;
				tileMap.scrollTo(tileScrollX, tileScrollY);
				break;
			case 10:
				if (!GameCore.isFading()) {
					resetLevel();
					switch (LevelController.returnLevel) {
						case 10: {
							if (LevelController.itemsFound[0] == false) {
								LevelController.openDialog(5, 1);
							}
							break;
						}
					}
				}
				break;
		}

		for (int i = 0; i < counts[1]; i++) {
			if (insideAxes[i] != -1) {
				// Direction 0 grows the offset and 1 shrinks it. The direction flips once the
				// offset leaves the range for its axis.
				if (insideDirections[i][insideAxes[i]] == 0) {
					insideOffsets[i][insideAxes[i]] += moveSpeed;
				} else {
					insideOffsets[i][insideAxes[i]] -= moveSpeed;
				}
				if (insideOffsets[i][insideAxes[i]] > moveRanges[insideAxes[i]][1] ||
						insideOffsets[i][insideAxes[i]] < moveRanges[insideAxes[i]][0]) {
					insideDirections[i][insideAxes[i]] = 1 - insideDirections[i][insideAxes[i]];
				}
				int delta = insideDirections[i][insideAxes[i]] == 0 ? moveSpeed : -moveSpeed;

				// move along the element's axis
				if (insideAxes[i] == 0) {
					insideObjects[i].position.x += delta;
				} else {
					insideObjects[i].position.y += delta;
				}
			}
			if (insideStates[i] < 2) {
				insideSprites[i].setAnimation(insideStates[i]);
				insideSprites[i].animate();
			} else {
				insideSprites[i].visible = false;
			}
		}

		for (int i = 0; i < counts[4]; i++) {
			obstacleSprites[i].setAnimation(obstacleHits[i]);
			obstacleSprites[i].animate();
		}

		for (int i = 0; i < markerSprites.length; i++) {
			markerSprites[i].animate();
		}
		for (int i = 0; i < decorSprites.length; i++) {
			decorSprites[i].animate();
		}
		for (int i = 0; i < enemySprites.length; i++) {
			enemySprites[i].animate();
		}
		for (int i = 0; i < 3; i++) {
			if (feeders[i] != null)
				feeders[i].animate();
		}
		// During state 7 the scroll drives viewY itself, so the camera must not follow the ball.
		if (state != 7) {
			followBall(ball);
			scroll(5, 25);
		}
	}

	/**
	 * Check collision against border lines.
	 */
	private boolean tryBorderHit(Ball target) {
		// test each border segment for a hit
		for (int i = 0; i < counts[0]; i++) {
			// A ball in state 0 passes through border lines.
			if (target.state != 0 && borderLines[i].hits(target)) {
				borderLines[i].bounce(target);
				return true;
			}
		}
		return false;
	}

	private boolean tryBumperHit(Ball target) {
		// test each repulsor for a hit
		for (int i = 0; i < counts[8]; i++) {
			if (target.state == 0)
				continue;
			if (bumpers[i].resolveCollision(target)) {
				GameCore.playSound(7);
				if (bumperSprites[i] != null)
					bumperSprites[i].setAnimation(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Adjust cannon rotation.
	 */
	private void turnCannon(int dir) {
		// Holding a turn key adds one degree per frame to the rotation step, capped at 15. After
		// 15 held frames each step is turnSpeed plus 15 degrees.
		chargeTicks = Math.min(15, chargeTicks);
		int boost = FixedMath.toRadians(FixedMath.fromInt(chargeTicks));
		int speed = turnSpeed + boost;
		if (state == 2) {
			switch (dir) {
				case 0:
					// rotate towards the lower limit
					if (aimAngle > minAngle) {
						// The step is clamped to the remaining distance, so aimAngle never leaves
						// [minAngle, maxAngle]. aimPoint turns by the same step, which keeps it in
						// line with aimAngle.
						int step = FixedMath.min(aimAngle - minAngle, speed);
						aimAngle -= step;
						aimPoint = Point.rotateAround(
								aimPoint, originPoint, -step);
					}
					break;
				case 1:
					// rotate towards the upper limit
					if (aimAngle >= maxAngle)
						break;
					int step = FixedMath.min(maxAngle - aimAngle, speed);
					aimAngle += step;
					aimPoint = Point.rotateAround(
							aimPoint, originPoint, step);
					break;
			}
			computeTrail();
			chargeTicks++;
		}
	}

	private void computeTrail() {
		// record aim when starting in cannon mode
		launchBall();
		// calculate how far we can travel before hitting anything
		int tmpVx = ball.velocity.x;
		int tmpVy = ball.velocity.y;
		int tmpBallX = ball.position.x;
		int tmpBallY = ball.position.y;
		int bounces = 0;
		// trace the ball path for a short trail
		int totalDist = 0;
		trailPoints.removeAllElements();
		// The trace stops after the second bounce or once 250 units of travel are covered. Only
		// border lines flagged in lineEnabled take part.
		while (bounces <= 1 && totalDist < maxTraceDistance) {
			for (int j = 0; j < counts[1]; j++) {
				if (insideObjects[j].resolveCollision(ball)) {
					bounces++;
					break;
				}
			}
			for (int j = 0; j < counts[4]; j++) {
				for (int k = 0; k < obstacleLineCount; k++) {
					if (obstacleLines[j][k].hits(ball)) {
						bounces++;
						break;
					}
				}
			}
			for (int j = 0; j < counts[0]; j++) {
				if (!lineEnabled[j])
					continue;
				if (borderLines[j].hits(ball)) {
					borderLines[j].bounce(ball);
					bounces++;
					break;
				}
			}
			trailPoints.addElement(new Point(ball.position));
			ball.update();

			totalDist += Vector2.lengthOf(
					ball.position.x - ball.previousPosition.x,
					ball.position.y - ball.previousPosition.y);
		}
		// restore ball state
		ball.position.x = tmpBallX;
		ball.position.y = tmpBallY;
		ball.velocity.x = tmpVx;
		ball.velocity.y = tmpVy;
		// Undoes launchBall's switch to state 3, so tracing the aim never fires the ball.
		state = 2;
	}

	private void launchBall() {
		if (state == 2) {
			ball.position.x = originPoint.x;
			ball.position.y = originPoint.y;
			// direction from the launch point towards the aim point
			ball.velocity.x = aimPoint.x - originPoint.x;
			ball.velocity.y = aimPoint.y - originPoint.y;
			ball.velocity = ball.velocity.normalized();
			ball.velocity = Vector2.scale(ball.velocity, cannonSpeed);
			state = 3;
			ball.syncView();
			// tryLineHit tests power lines only while this is -1.
			lastHitIndex = -1;
		}
	}

	/** Empties the three capsule slots and hides the capsules until the next roll. */
	private void clearFeeders() {
		stepTimer = -1;
		for (int i = 0; i < 3; i++) {
			slots[i] = -1;
			if (feeders[i] != null) {
				feeders[i].visible = false;
			}
		}
	}

	private void resetLevel() {
		clearFeeders();
		Vector numbers = new Vector();
		// build pool of possible slot values
		if (LevelController.returnLevel == 10 && !LevelController.itemsFound[0]
				|| LevelController.returnLevel == 21 && !LevelController.itemsFound[2]) {
			// Drawing three times from this three-entry pool uses it all up, so exactly one slot
			// holds 10 and the other two are empty.
			numbers.addElement(new Integer(-1));
			numbers.addElement(new Integer(-1));
			numbers.addElement(new Integer(10));
		} else {
			// Three values are removed without replacement, so capsuleValues needs at least three
			// entries.
			int total = capsuleValues.length;
			for (int i = 0; i < total; i++) {
				numbers.addElement(new Integer(capsuleValues[i]));
			}
		}

		// randomly fill the three slots
		for (int i = 0; i < 3; i++) {
			int idx = Engine.nextRandom(numbers.size());

			slots[i] = ((Integer) numbers.elementAt(idx)).intValue();
			numbers.removeElementAt(idx);
			if (slots[i] != -1) {
				// Slot values are used directly as animation indices of the capsule sprites.
				feeders[i].setAnimation(slots[i]);
			}
		}

		// reset inside objects
		for (int i = 0; i < counts[1]; i++) {
			insideStates[i] = 0;
		}
		aimPoint.x = FixedMath.fromInt(120);

		aimPoint.y = FixedMath.fromInt(100);

		aimAngle = FixedMath.toRadians(FixedMath.fromInt(270));
		// reset hint display
		GameCore.hintShown = false;
		changeState(0);
	}

	private boolean tryLineHit(Ball target) {
		// only when no line hit is recorded
		if (lastHitIndex != -1)
			return false;

		// check collision against each power line
		for (int i = 0; i < counts[2]; i++) {
			Line line = powerLines[i];
			// The ball counts as in front only when it is on the side opposite the line normal.
			// Crossing from the other side never selects a slot.
			boolean inFront = Vector2.dot(line.normal.x, line.normal.y,
					target.position.x - line.start.x, target.position.y - line.start.y) < 0;
			// test lines only from one side
			if (inFront && line.containsPoint(target.position)) {
				// The power line index doubles as the slot index. paint indexes slots and feeders
				// the same way, so the level needs at most three power lines.
				hitSlot[0] = i;
				changeState(2);
				return true;
			}
		}

		return false;
	}


	private void changeState(int next) {
		switch (next) {
			case 0:
				// prepare for the falling capsules
				ball.velocity.x = 0;
				ball.velocity.y = 0;
				ball.position.y = launchY;
				ball.position.x = originPoint.x;
				state = 0;
				for (int i = 0; i < 3; i++) {
					feeders[i].visible = false;
				}
				ball.showView();
				break;
			case 1:
				// switch back to aiming cannon
				state = 2;
				LevelController.keyMask = 0;

				Engine.heldKeys = 0;
				// State must already be 2 here, because launchBall does nothing in any other state
				// and the trail would start from a stale velocity.
				computeTrail();
				break;
			case 2:
				// act on the selected slot
				state = 5;
				// Any slot value other than 5, including -1 for an empty slot, is handed to
				// queueLevel. A 5 shows a message and rerolls the room.
				if (slots[hitSlot[0]] == -1 || slots[hitSlot[0]] != 5) {
					LevelController.queueLevel(slots[hitSlot[0]]);
				} else {
					LevelController.showMessage(3, 5, true);

					resetLevel();
				}
				feeders[hitSlot[0]].visible = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Randomize movement offsets before the level starts.
	 */
	private void randomizeOffsets() {
		{
			for (int i = 0; i < counts[1]; i++) {
				int firstDiff = FixedMath.toInt(FixedMath.abs(moveRanges[0][0]))
						+ FixedMath.toInt(FixedMath.abs(moveRanges[0][1]));
				int secondDiff = FixedMath.toInt(FixedMath.abs(moveRanges[1][0]))
						+ FixedMath.toInt(FixedMath.abs(moveRanges[1][1]));
				// random start offsets within each range
				int offA = Engine.nextRandom(firstDiff);
				int offB = Engine.nextRandom(secondDiff);
				insideOffsets[i][0] = moveRanges[0][0] + FixedMath.fromInt(offA);
				insideOffsets[i][1] = moveRanges[1][0] + FixedMath.fromInt(offB);
				insideDirections[i][0] = Engine.nextRandom(2);
				insideDirections[i][1] = Engine.nextRandom(2);
			}
		}
	}

	public final void handleInput(int key) {
		// process key inputs for the launcher

		if ((key & 1) != 0) {
			turnCannon(1);
		}
		if ((key & 2) != 0) {
			turnCannon(0);
		}

		// reset charge when no directional input
		if ((key & 2) == 0 && (key & 1) == 0) {
			chargeTicks = 0;
		}
		if ((key & 16) != 0 && state == 2) {
			launchBall();
		}
	}

	private void sortSprites() {
		// Separate sprites into category-specific arrays for faster lookup
		counts[5] = decorSprites.length;
		counts[6] = enemySprites.length;
		counts[7] = markerSprites.length;
		Vector found;

		int len = (found = collectSprites(false,
				new Vector[100])).size();
		sprites = new Sprite[len];
		obstacleHits = new int[counts[4]];
		obstacleSprites = new Sprite[counts[4]];
		// collect sprites for quick access by role
		for (int i = 0; i < len; i++) {
			sprites[i] = (Sprite) found.elementAt(i);
			switch (sprites[i].kind) {
				case 0: { // obstacle
					// Sprite ids index the role arrays, so they must be below the matching count.
					int m = sprites[i].id;
					// register each sprite based on its role
					obstacleSprites[m] = sprites[i];
					obstacleSprites[m].visible = true;
					obstacleSprites[m].setAnimation(0);
					obstacleHits[m] = 0;
					break;
				}
				case 1: { // inside object
					{
						int m = sprites[i].id;
						insideSprites[m] = sprites[i];
						insideSprites[m].visible = true;
						insideSprites[m].setAnimation(0);
						// Each inside sprite gets a repulsor of radius 11 at its origin, and its
						// param selects the movement axis.
						insideObjects[m] = new Repulsor(insideSprites[m].originX,
								insideSprites[m].originY, FixedMath.fromInt(11));
						insideObjects[m].damping = FixedMath.parseFixed("1.2");
						insideAxes[m] = sprites[i].param;
						break;
					}
				}
				case 2: { // feeder 1
					{
						feeders[0] = sprites[i];
						break;
					}
				}
				case 3: { // feeder 2
					{
						feeders[1] = sprites[i];
						break;
					}
				}
				case 4: { // feeder 3
					{
						feeders[2] = sprites[i];
						break;
					}
				}
				case 5: { // bumper sprites
					bumperSprites[sprites[i].id] = sprites[i];
					break;
				}
				case 6: {
					// collectible item
					pickups.addElement(sprites[i]);
					break;
				}
			}
		}
		// initialize movement offsets for the collected inside objects
		randomizeOffsets();
	}

	public static void handleSpriteEvent(Sprite sprite, int event) {
		switch (event) {
			case 9: {
				sprite.visible = false;
				break;
			}
			case 12: {
				sprite.setAnimation(0);
				break;
			}
		}
	}
}
