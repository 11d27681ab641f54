/*
 * Runs one level of a ball-and-flipper table: load reads the level's binary description into
 * lines, barriers, flipper gates, curves, ghosts, teleporters and sprite layers, and update then
 * drives a per-frame state machine held in the inherited state field. The main play state (1)
 * predicts each ball's move, fires touched trigger sprites, runs teleporters and curve entries,
 * resolves collisions in a fixed priority order and then moves the ball. handleEvent is the shared
 * switch for bonuses, ghost hits, lost balls and curve entry, and it is fed by update, the bonus
 * list and returning rooms. paint draws the layers back to front and also advances the stage
 * flash. Much progress, hint and mode state lives in static fields of GameCore and LevelController
 * that this class reads and writes.
 */
import java.util.Vector;

public final class GameLevel extends GameCore {
	/**
	 * Set by clearLevel in mode 0; while true the progress bar stops changing and the paddle stays
	 * parked in its waiting states.
	 */
	private boolean cleared;
	/**
	 * Read in load; checkBall treats a ball as lost once its sprite y reaches this value plus the
	 * sprite size.
	 */
	private int bottomY;
	private Sprite doorSprite;
	private boolean doorOpen = false;
	/**
	 * Set when the level-0 door swallows a ball; sprite event 1 then resets the launcher animation
	 * and clears it.
	 */
	private boolean doorUsed;
	private Sprite exitSprite;
	private boolean exitOpen;
	private boolean exitActive = false;
	/**
	 * Frames until an open exit closes again; counts down every frame and acts only when it lands
	 * exactly on zero, so -1 means idle.
	 */
	private int exitTimer;
	/**
	 * Frames of the exit and goal transitions (states 2 and 6); both start it at 10.
	 */
	private int exitCountdown;
	private Sprite goalSprite;
	private boolean goalOpen;
	private boolean goalActive;
	private int goalTimer;
	private int goalDelay;
	/**
	 * Read by state 7 when play resumes after a room: -1 opens the goal, 10 closes it, and any
	 * other value is replayed through handleEvent.
	 */
	public int returnAction;
	private Sprite lockSprite;
	/**
	 * -1 while idle; trigger kind 31 sets it to lockDuration and level 10 counts it down,
	 * switching ghosts off when it reaches zero.
	 */
	public int lockTimer = -1;
	private static int lockDuration = 400;
	/**
	 * Created lazily by setupSprites for every sprite whose kind is -20 or lower.
	 */
	private Vector meterSprites = null;
	private Sprite[] lampSprites = new Sprite[3];
	/**
	 * Frames until each wanderer sprite jumps to a new spawn point on level 6.
	 */
	private int[] wanderTimers = new int[2];
	private Sprite[] wanderers = new Sprite[2];
	private static boolean frozen;
	private static int frozenTimer;
	public static boolean fastMode;
	private static int fastTimer;
	private Line[] lines = null;
	private Repulsor[] barriers = null;
	private Ghost[] ghosts = null;
	private Ball[] balls = null;
	/**
	 * The curve arrays below are parallel, indexed by curve number and sized in load from the
	 * stored curve count.
	 */
	private Point[][] curves = null;
	/**
	 * Row 0 holds each curve's entry line; readCurve leaves row 1 null.
	 */
	private Line[][] curveEntries = null;
	private int[] curveAngles = null;
	private boolean[] curveEnabled = null;
	private boolean[] curveLoops = null;
	public Vector2[] curveExits = null;
	private static int[] curveFlags = null;
	/**
	 * Index of the teleporter that gates each curve, or -1; a gated curve can be entered only
	 * while that teleporter is in its ready state 0.
	 */
	private int[] curveTeleporter = null;
	private Sprite launcherSprite;
	private Vector[] curveSprites;
	private Vector[] curveSpriteIds;
	private int gateSpriteId;
	private int innerGateSpriteId;
	private int outerGateSpriteId;
	private Patroller leftFlipper = new Patroller(0);
	private Patroller rightFlipper = new Patroller(1);
	private Patroller leftInner = null;
	private Patroller rightInner = null;
	private Patroller leftOuter = null;
	private Patroller rightOuter = null;
	/**
	 * -1 while no ball is held at a curve end; state 5 sets it to 50 on its first frame.
	 */
	private int curveExitTimer = -1;
	private Sprite[] curveEndSprites;
	public Ball exitingBall;
	private static int[] paddleWaitRange = {80, 120};
	private Repulsor paddle = null;
	private Sprite paddleSprite = null;
	/**
	 * Fixed-point distance the paddle travels per frame while it moves.
	 */
	private int paddleSpeed = FixedMath.parseFixed("1.5");
	/**
	 * Paddle cycle: 0 moves right, 5 turns, 1 waits, 2 moves left, 4 turns, 3 waits, then back to
	 * 0.
	 */
	private int paddleState;
	private boolean paddleHit;
	private Vector bonuses;
	private boolean idle = false;
	private static int linearKills;
	private int eventIndex = 0;
	private int[] collidingGhosts = new int[2];
	/**
	 * Slot 0 carries the curve index into handleEvent(16); slot 1 is zeroed on entry.
	 */
	private int[] curveEvent = new int[5];
	/**
	 * load reads a byte here and then fixes the capacity at two balls, which also sizes the balls
	 * array.
	 */
	private int maxBalls = 1;
	private Ball eventBall = null;
	private int exitBallIndex;
	/**
	 * Level-0 exit touch counter: hit 2 shows a marker, 4 starts a flash, 6 opens the exit and
	 * door, 8 pulls the ball in.
	 */
	private int exitHits;
	private short startDelay;
	/**
	 * Per teleporter: 0 ready, 1 carrying a ball, 2 dormant, 4 waking; one-way teleporters start
	 * in state 2.
	 */
	private int[] teleportState;
	private boolean[] teleportOneWay;
	private int[] teleportTimers;
	private Sprite[] teleporters;
	private int teleportX;
	private int teleportY;
	private int teleportCurve;
	private Sprite[] barrierSprites;
	private Sprite[] lineLights;
	private int[][] lineGroups;
	/**
	 * Row chosen by the ball's curve number when state 5 holds it at a curve end, so it covers
	 * curves 0 and 1 only.
	 */
	private int[][] exitVelocities = {{FixedMath.fromInt(-2), FixedMath.fromInt(2)}, {0, 0}};
	private boolean hitLeft;
	private boolean hitRight;
	private boolean hitLeftOuter;
	private boolean hitRightOuter;
	private boolean hitLeftInner;
	private boolean hitRightInner;
	private static int exitStage = 1;
	private Repulsor shieldBarrier = null;
	private boolean shieldActive;
	private Sprite[] shieldMarkers = new Sprite[2];
	private int shieldTimer;
	private Sprite[] pulseSprites;
	private int pulseTimer;
	private int paddleTimer;
	private int paddleHitTimer;
	private int paddleSavedState;
	private static int startOffset;
	// table layout shown: 0 or GameCore.altStage; flashing while the layouts alternate
	private int stage;
	private boolean flashing;
	private Sprite[] midSprites;
	private Sprite[] frontSprites;
	// speed a ball keeps after a bumper
	private int minSpeed;

	/**
	 * Only allocates the per-level containers; the table data arrives through load, which must run
	 * before paint or update because both read arrays that only load assigns.
	 */
	public GameLevel(LevelController controller) {
		barrierSprites = new Sprite[10];
		bonuses = new Vector();
		fastMode = false;
		// Inherited counters: slot 0 balls in play, 1 lines, 2 ghosts, 3 barriers, 5 curves, 6 to
		// 8 the three sprite layers and 9 teleporters.
		counts = new int[10];
		curveEndSprites = new Sprite[2];
		pulseSprites = new Sprite[2];
		for (int i = 0; i < 2; i++) {
			wanderers[i] = null;
		}
	}

	/**
	 * Called with true from state 10 once the opening fade ends, and with false each time a ball
	 * is served from state 0.
	 */
	private void startLevel(boolean firstStart) {
		GameCore.hintMode = GameCore.hintModes[Engine.level];
		GameCore.hintArrow.lastTouch = Engine.frameIndex;
		if (firstStart) {
			bonuses.removeAllElements();
			switch (LevelController.mode) {
				case 0 : {
					if (counts[2] > 0) {
						Ghost.active = true;
						Ghost.spawnAll(ghosts);
					}
					// Each level owns one bit of clearedMask; for level 3 the test is mask & 8,
					// and an uncleared level starts with an empty bar.
					if ((LevelController.clearedMask & 1 << Engine.level) == 0) {
						GameCore.progress = 0;
					}
					if (Engine.level == 10 && !LevelController.isCleared(Engine.level)) {
						GameCore.hintArrow.x = lockSprite.x;
						GameCore.hintArrow.y = lockSprite.y + 20;
						GameCore.hintArrow.animate();
						GameCore.hintArrow.setAnimation(0);
						GameCore.hintArrow.visible = true;
					}
					break;
				}
				case 1 : {
					// In mode 1 ghosts appear only when this room rolled a key in load; otherwise
					// fifteen bonuses are scattered instead.
					if (counts[2] > 0 && LevelController.hasKey) {
						Ghost.active = true;
						LevelController.ghostCount = 0;
						Ghost.spawnAll(ghosts);
						break;
					}
					Ghost.active = false;
					// the free world starts with bonuses scattered over the ghost areas
					for (int i = 0; i < 15; i++) {
						int type = pickBonus(GameCore.bonusOddsFree, false);
						Cooldown bonus = new Cooldown(type);
						int area = Engine.nextRandom(Ghost.spawnAreas.length);
						// Picks a random point inside the chosen area (x between corners 0 and 2,
						// y between corners 1 and 3), then Viewport maps it from table to screen
						// space before it is truncated to whole pixels.
						int x = Engine.randomRange(Ghost.spawnAreas[area][0], Ghost.spawnAreas[area][2]);
						int y = Engine.randomRange(Ghost.spawnAreas[area][1], Ghost.spawnAreas[area][3]);
						bonus.offsetX = 0;
						bonus.offsetY = 0;
						GameCore.tmpPoint.x = x;
						GameCore.tmpPoint.y = y;
						Viewport.transformPoint(GameCore.tmpPoint);
						bonus.start(FixedMath.toInt(GameCore.tmpPoint.x), FixedMath.toInt(GameCore.tmpPoint.y));
						bonuses.addElement(bonus);
					}
					break;
				}
				default : {
					break;
				}
			}
		}
		if (Engine.level == 10 && LevelController.mode != 1) {
			Ghost.active = false;
		}
		// State 4 is the return-entry countdown, which chooses the serving curve from the previous
		// level.
		state = LevelController.specialVisited && Engine.level == 0 ? 4 : 0;
		startDelay = 30;
		GameCore.reviveThreshold = LevelController.bonusPoints + 5;
		if (Engine.level == 0) {
			// Back-dates the hint arrow so hint mode 0 shows it after 40 frames rather than 300:
			// 300 - 260 = 40.
			GameCore.hintArrow.lastTouch = Engine.frameIndex - 260;
		}
	}

	/**
	 * Draws back to front: tile map, teleporters, back and mid layers, balls, shield, inner gates,
	 * bonuses, ghosts, paddle, front layer, flippers and outer gates, then the flash and overlay,
	 * so later items cover earlier ones.
	 */
	public final void paint(Painter painter) {
		tileMap.render(tileScrollX, tileScrollY);
		painter.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		for (int i = 0; i < teleporters.length; i++) {
			teleporters[i].render(viewX, viewY);
		}
		if (Engine.level == 0) {
			for (int i = 0; i < backSprites.length; i++) {
				// On level 0 a back sprite with id 0 shows only on stage 0 and one with id 1 only
				// on the alternate stage; any other id always draws.
				if (stage == GameCore.altStage && backSprites[i].id != 0 || stage == 0 && backSprites[i].id != 1) {
					backSprites[i].render(viewX, viewY);
				}
			}
		} else {
			for (int i = 0; i < backSprites.length; i++) {
				backSprites[i].render(viewX, viewY);
			}
		}
		// Mid sprites use the same id filter on every level, not just level 0.
		for (int i = 0; i < midSprites.length; i++) {
			if (stage == GameCore.altStage && midSprites[i].id != 0 || stage == 0 && midSprites[i].id != 1) {
				midSprites[i].render(viewX, viewY);
			}
		}
		for (int i = 0; i < counts[0]; i++) {
			balls[i].view.render(viewX, viewY);
		}
		if (shieldActive) {
			shieldMarkers[0].render(viewX, viewY);
			shieldMarkers[1].render(viewX, viewY);
			shieldMarkers[0].animate();
			shieldMarkers[1].animate();
		}
		if (leftInner != null && rightInner != null) {
			leftInner.render(viewX, viewY);
			rightInner.render(viewX, viewY);
		}
		for (int i = 0; i < bonuses.size(); i++) {
			Cooldown bonus = (Cooldown) bonuses.elementAt(i);
			bonus.draw(viewX, viewY);
		}
		for (int i = 0; i < counts[2]; i++) {
			ghosts[i].render(painter, viewX, viewY);
		}
		if (paddle != null) {
			paddleSprite.render(viewX, viewY);
		}
		if (Engine.level == 0) {
			for (int i = 0; i < frontSprites.length; i++) {
				if (stage == GameCore.altStage && frontSprites[i].id != 0 || stage == 0 && frontSprites[i].id != 1) {
					frontSprites[i].render(viewX, viewY);
				}
			}
		} else {
			for (int i = 0; i < frontSprites.length; i++) {
				frontSprites[i].render(viewX, viewY);
			}
		}
		leftFlipper.render(viewX, viewY);
		rightFlipper.render(viewX, viewY);
		if (leftOuter != null && rightOuter != null) {
			leftOuter.render(viewX, viewY);
			rightOuter.render(viewX, viewY);
		}
		// The first flashing frame switches to the alternate layout; with stageTicks at -1, as
		// startFlash leaves it, the layout then stays alternate and flashing stays on.
		if (flashing) {
			if (stage == 0) {
				stage = GameCore.altStage;
			} else if (GameCore.stageTicks != -1 && --GameCore.stageTicks < 0) {
				stage = 0;
				flashing = false;
			}
		}
		if (GameCore.flashTicks > 0) {
			GameCore.drawFlash(painter, Engine.frameIndex);
			// When the flash runs out on a level other than 0 and 21, a hint is shown.
			if (--GameCore.flashTicks == 0 && Engine.level != 0 && Engine.level != 21) {
				LevelController.showHint(2, 9);
				GameCore.flashTicks--;
			}
		}
		GameCore.drawOverlay(painter);
	}

	/**
	 * Recomputed every play frame from the level's stored view angle, centred on the middle of the
	 * tile map.
	 */
	private void updateView() {
		int angle = FixedMath.toRadians(FixedMath.fromInt(GameCore.viewAngles[Engine.level]));
		Viewport.setBounds(FixedMath.fromInt(tileMap.pixelWidth >> 1), FixedMath.fromInt(0), FixedMath.fromInt(100), angle);
		Viewport.setScreenHeight(FixedMath.fromInt(Engine.screenHeight));
	}

	/**
	 * Only the first line the ball touches is bounced, and every light group containing that line
	 * id restarts its light; a ball in state 0, riding a curve, is never tested.
	 */
	private boolean hitLines(Ball ball) {
		for (int i = 0; i < counts[1]; i++) {
			if (ball.state != 0 && lines[i].hits(ball)) {
				lines[i].bounce(ball);
				for (int group = 0; group < lineGroups.length; group++) {
					for (int k = 0; k < lineGroups[group].length; k++) {
						if (lineGroups[group][k] == lines[i].id) {
							lineLights[group].restartAnimation(0);
							GameCore.playSound(7);
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Barriers belong to one stage or to both; one for the other stage is ignored. The first hit
	 * wins and passes minSpeed to clampSpeed.
	 */
	private boolean hitBarriers(Ball ball) {
		for (int i = 0; i < counts[3]; i++) {
			if (ball.state != 0 && (barriers[i].stage == GameCore.bothStages || barriers[i].stage == stage)
					&& barriers[i].resolveCollision(ball)) {
				ball.clampSpeed(minSpeed);
				if (barrierSprites[i] != null) {
					barrierSprites[i].setAnimation(0);
				}
				GameCore.playSound(7);
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the three methods below each report one gate's collide result; the outer gates
	 * answer false on levels without them.
	 */
	private final boolean checkLeftFlipper(Ball ball) {
		if (leftFlipper.collide(ball)) {
			return true;
		}
		return false;
	}

	private final boolean checkLeftOuter(Ball ball) {
		if (leftOuter != null && leftOuter.collide(ball)) {
			return true;
		}
		return false;
	}

	private final boolean checkRightFlipper(Ball ball) {
		if (rightFlipper.collide(ball)) {
			return true;
		}
		return false;
	}

	private final boolean checkRightOuter(Ball ball) {
		if (rightOuter != null && rightOuter.collide(ball)) {
			return true;
		}
		return false;
	}

	/**
	 * One frame of the level, chosen by the inherited state: 0 serve countdown, 1 play, 2 exit
	 * pull, 4 return countdown, 5 curve-end hold, 6 goal transition, 7 rebuild after a room, 8
	 * final fade, 10 opening fade, 11 post-clear dialog, 12 fall back. A shared tail then animates
	 * scenery, runs timers, hints, per-level props and the camera.
	 */
	public final void update() {
		switch (state) {
			case 0 : {
				// Runs on the countdown's first frame, since startDelay starts at 30: one life
				// left shows message 13, two show 12, three show 11.
				if (startDelay == 30) {
					int message = -1;
					switch (LevelController.lives) {
						case 1 :
							message = 13;
							break;
						case 2 :
							message = 12;
							break;
						case 3 :
							message = 11;
							break;
						default :
							break;
					}
					if (message != -1 && (LevelController.mode == 0 || LevelController.mode == 1 && Engine.level == 0)) {
						LevelController.showMessage(2, message, false);
					}
					// Kind 1 marks a return from level 20, so the exit is shown opening for 50
					// frames.
					if (LevelController.lastExitKind == 1 && !exitOpen) {
						exitSprite.setAnimation(0);
						exitTimer = 50;
					}
				}
				if (--startDelay == 0) {
					LevelController.hideMessage();
					// A ball back from level 20 is served into the respawn curve, any other into
					// the start curve.
					int curve = LevelController.lastExitKind == 1 ? balls[0].respawnCurve : balls[0].startCurve;
					if (launcherSprite != null) {
						launcherSprite.setAnimation(1);
					}
					if (LevelController.lastExitKind == 1) {
						exitSprite.lastTouch = Engine.frameIndex;
					}
					LevelController.lastExitKind = 3;
					respawn(0, curve);
					// startLevel(false) resets state to 0 or 4 and startDelay to 30, so state must
					// be set to 1 after it or the countdown would start over.
					startLevel(false);
					state = 1;
					if (!cleared && rightInner != null && leftInner != null && rightInner.isActive() && leftInner.isActive()) {
						rightInner.marker.setAnimation(2);
						leftInner.marker.setAnimation(2);
						leftInner.marker.visible = true;
						rightInner.marker.visible = true;
					}
				}
				// Timers and ghosts keep running during the countdown even though no ball is in
				// play.
				updateTimers();
				for (int i = 0; i < counts[2]; i++) {
					ghosts[i].update();
					GameCore.moveGhost(ghosts[i], fastMode);
				}
				break;
			}
			case 1 : {
				updateView();
				// While the flash runs, play halts completely: this return also skips the shared
				// tail, so scenery, the camera and the input reset wait too.
				if (GameCore.flashTicks > 0) {
					return;
				}
				updateTimers();
				// Every ball predicts its move and stores its unit heading before any collision of
				// this frame is resolved.
				for (int i = 0; i < counts[0]; i++) {
					balls[i].predictMove();
					balls[i].heading.x = balls[i].velocity.x;
					balls[i].heading.y = balls[i].velocity.y;
					Vector2.normalizeInPlace(balls[i].heading);
				}
				for (int i = 0; i < counts[0]; i++) {
					// A ball that dropped below bottomY is handled through event 15 and skips the
					// rest of this frame's processing.
					if (!checkBall(balls[i], 3)) {
						Ball ball = balls[i];
						int triggerCount = sprites.length;
						// Touching the hint arrow refreshes its lastTouch, which postpones the
						// periodic hint in the shared tail.
						if (GameCore.hintArrow != null && Sprite.overlaps(ball.view, 0, 0, GameCore.hintArrow, 0, 0)) {
							GameCore.hintArrow.lastTouch = Engine.frameIndex;
						}
						// only the first trigger sprite touched by the ball fires
						for (int t = 0; t < triggerCount; t++) {
							Sprite trigger = sprites[t];
							// A trigger is skipped if hidden, if touched in the last 50 frames
							// (one touched at frame 1000 waits until 1050), if the ball is riding
							// a curve and the trigger is not touchable, or if there is no overlap.
							if (!trigger.visible || ball.state == 0 && !trigger.touchable || Engine.frameIndex - trigger.lastTouch < 50
									|| !Sprite.overlaps(ball.view, 0, 0, trigger, 0, 0)) {
								continue;
							}
							trigger.lastTouch = Engine.frameIndex;
							// Linked sprites are the group setupSprites gathered for this
							// trigger's kind; exit triggers (kind 0) light their group only on
							// levels 3 and 6.
							if (trigger.linked != null && (trigger.kind != 0 || Engine.level == 3 || Engine.level == 6)) {
								int linkedCount = trigger.linked.length;
								for (int k = 0; k < linkedCount; k++) {
									// Other linked sprites with several animations switch to
									// animation 1, the trigger itself to 0; kinds 15 to 17 instead
									// choose 1, 3 or 5, since kind 16 gives (1 << 1) + 1 = 3.
									int animation = trigger.linked[k] != trigger && trigger.linked[k].animationCount() != 1 ? 1 : 0;
									if (trigger.kind >= 15 && trigger.kind <= 17) {
										animation = (trigger.kind - 15 << 1) + 1;
									}
									trigger.linked[k].visible = true;
									trigger.linked[k].setAnimation(animation);
								}
							}
							// A stepping trigger advances one animation per touch and stays on its
							// last one.
							if (trigger.stepping && trigger.animationIndex < trigger.animationCount() - 1) {
								trigger.animationIndex++;
								trigger.restartAnimation(trigger.animationIndex);
							}
							if (Engine.level == 0) {
								switch (trigger.kind) {
									case 0 :
										switch (LevelController.mode) {
											case 0 :
												if (!LevelController.specialVisited) {
													exitHits++;
													// Counted only in mode 0 before the special room is
													// visited; openExit jumps the count to 6, and
													// exitTimer expiry takes 2 back off.
													switch (exitHits) {
														case 2 :
															if (exitSprite.linked != null) {
																for (int k = 0; k < exitSprite.linked.length; k++) {
																	exitSprite.linked[k].setAnimation(0);
																}
															}
															GameCore.hintMarker.x = exitSprite.x;
															GameCore.hintMarker.y = exitSprite.y;
															GameCore.hintMarker.visible = true;
															GameCore.hintMarker.setAnimation(3);
															break;
														case 4 :
															startFlash(true, true);
															break;
														case 6 :
															exitSprite.setAnimation(0);
															exitOpen = true;
															exitTimer = 500;
															doorOpen = true;
															doorSprite.setAnimation(0);
															break;
														case 8 :
															exitBallIndex = i;
															pullBall(balls[i], exitSprite.x, exitSprite.y);
															state = 2;
															exitCountdown = 10;
															break;
														default :
															break;
													}
												}
												break;
											case 1 :
												// In mode 1 the first touch of the exit already
												// pulls the ball in.
												exitBallIndex = i;
												pullBall(balls[i], exitSprite.x, exitSprite.y);
												state = 2;
												exitCountdown = 10;
												break;
											default :
												break;
										}
										break;
									case 2 :
										// Touching the open door closes it and draws ball 0
										// towards it unless that ball is already locked.
										if (doorOpen) {
											doorSprite.setAnimation(1);
											doorOpen = false;
											doorUsed = true;
											if (!balls[0].locked) {
												pullBall(balls[0], doorSprite.x, doorSprite.y);
											}
										}
										break;
									case 3 :
										// The goal needs itemsFound[1]: the first touch opens it
										// for 1000 frames and a touch while open jumps to level
										// 21; without the item the arrow points at the goal.
										if (LevelController.itemsFound[1]) {
											if (!goalOpen) {
												goalTimer = 1000;
												goalOpen = true;
												goalSprite.setAnimation(1);
												break;
											}
											LevelController.jumpToLevel(21);
											LevelController.lastExitKind = 0;
											break;
										}
										GameCore.hintArrow.setAnimation(4);
										GameCore.hintArrow.visible = true;
										GameCore.hintArrow.x = goalSprite.x;
										GameCore.hintArrow.y = goalSprite.y;
										break;
									case 9 :
										// Kind 9 toggles the door, but only while the alternate
										// stage is shown.
										if (stage == GameCore.altStage) {
											if (doorOpen) {
												doorSprite.setAnimation(1);
												doorOpen = false;
												break;
											}
											doorSprite.setAnimation(0);
											doorOpen = true;
										}
										break;
									case 36 :
										// Picking up the kind-36 item hides it for good;
										// setupSprites hides it again on later loads.
										LevelController.itemsFound[1] = true;
										LevelController.openDialog(8, 5);
										trigger.visible = false;
										AppScreen.instance.saveScreenData(1);
										break;
									case 37 :
										LevelController.jumpToLevel(20);
										LevelController.lastExitKind = 1;
										break;
									default :
										break;
								}
							} else {
								switch (trigger.kind) {
									case 0 :
										// On level 3 an exit touch before the exit is active moves
										// exitStage from 1 to 3 and plays animation 2.
										if (!exitActive && Engine.level == 3) {
											if (Engine.level == 3 && exitStage == 1) {
												exitStage = 3;
											}
											exitSprite.setAnimation(2);
											break;
										}
										// An active exit opens on the first touch; the next touch
										// pulls every ball to the trigger and starts state 2 with
										// a fade.
										if (exitActive) {
											if (!exitOpen) {
												exitSprite.setAnimation(0);
												exitOpen = true;
												break;
											}
											exitBallIndex = i;
											for (int k = 0; k < balls.length; k++) {
												if (balls[k] != null) {
													pullBall(balls[k], trigger.x, trigger.y);
												}
											}
											state = 2;
											exitCountdown = 10;
											GameCore.fade(0, false);
										}
										break;
									case 2 :
										if (doorOpen) {
											// An open door on other levels requests level 2 and
											// records this level as the one to return to.
											LevelController.levelChangePending = true;
											LevelController.nextLevel = 2;
											LevelController.keepScenes = true;
											LevelController.returnLevel = Engine.level;
											doorOpen = false;
										}
										break;
									case 3 :
										// goalDelay stays non-negative for 20 frames after state
										// 7, so a ball back from a room is not taken straight out
										// again.
										if (goalActive && goalOpen && goalDelay < 0) {
											state = 6;
											exitCountdown = 10;
											eventIndex = i;
											for (int k = 0; k < balls.length; k++) {
												if (balls[k] != null) {
													pullBall(balls[k], trigger.x, trigger.y);
												}
											}
										}
										break;
									case 24 :
										curveEndSprites[0].setAnimation(0);
										break;
									case 25 :
										curveEndSprites[1].setAnimation(0);
										break;
									case 31 :
										// Only mode 0 starts the lock, and not while one is
										// running: ghosts are activated for 400 frames with their
										// own music.
										if (lockTimer < 0 && LevelController.mode == 0) {
											Ghost.active = true;
											lockTimer = lockDuration;
											LevelController.startMusic(3);
										}
										break;
									case 32 :
										ball.velocity.x = trigger.direction == 0 ? GameConfig.kickX : -GameConfig.kickX;
										ball.velocity.y = GameConfig.kickY;
										break;
									default :
										break;
								}
							}
							break;
						}
						ball = balls[i];
						// Each teleporter runs its own state machine, advanced once per ball per
						// frame, so its timers also tick once per ball in play.
						teleports: for (int t = 0; t < counts[9]; t++) {
							Sprite teleporter = teleporters[t];
							switch (teleportState[t]) {
								case 0 : {
									// A one-way teleporter is ready only while its timer runs; at
									// zero it turns dormant, and the labelled break ends the scan
									// for this ball.
									if (teleportOneWay[t] && --teleportTimers[t] == 0) {
										teleportState[t] = 2;
										teleporters[t].setAnimation(2);
										break teleports;
									}
									boolean touching;
									// Two-way teleporters need sprite overlap; one-way ones use
									// the distance test below instead.
									if (teleportOneWay[t] || !Sprite.overlaps(ball.view, 0, 0, teleporter, 0, 0)) {
										if (teleportOneWay[t]) {
											Sprite ballSprite = ball.view;
											// one-way teleporters catch the ball within 12 pixels of their centre
											touching = (ballSprite.x - teleporter.x) * (ballSprite.x - teleporter.x)
													+ (ballSprite.y - teleporter.y) * (ballSprite.y - teleporter.y) < 144;
										} else {
											touching = false;
										}
									} else {
										touching = true;
									}
									// Capture locks the ball and stores the destination (this
									// teleporter's origin) and the curve, taken from the
									// teleporter's kind; the shared warpTimer then counts down in
									// state 1.
									if (touching && Engine.frameIndex - teleporter.lastTouch > 50) {
										GameCore.captureBall(ball);
										warpTimer = GameCore.warpDelay;
										teleportX = teleporter.originX;
										teleportY = teleporter.originY;
										teleportCurve = teleporter.kind;
										ball.locked = true;
										if (ball.state == 0) {
											ball.leaveCurve();
										}
										teleportState[t] = 1;
										teleporter.lastTouch = Engine.frameIndex;
										teleporter.setAnimation(0);
									}
									break;
								}
								case 1 :
									// On arrival the ball is placed at the stored origin with zero
									// velocity and sent into the stored curve; a one-way
									// teleporter then goes dormant again.
									if (--warpTimer == 0) {
										ball.position.x = teleportX;
										ball.position.y = teleportY;
										GameCore.releaseBall(ball);
										warpTimer = -1;
										ball.velocity.x = 0;
										ball.velocity.y = 0;
										enterCurve(ball, teleportCurve);
										if (teleportOneWay[t]) {
											teleportState[t] = 2;
											teleporters[t].setAnimation(2);
											break;
										}
										teleportState[t] = 0;
									}
									break;
								case 2 :
									// Waking a dormant teleporter needs itemsFound[2]; without it
									// the arrow points there. It then spends 40 frames in state 4
									// and becomes ready for 200 more.
									if (Engine.frameIndex - teleporter.lastTouch > 50 && Sprite.overlaps(ball.view, 0, 0, teleporter, 0, 0)) {
										if (!LevelController.itemsFound[2]) {
											GameCore.hintArrow.setAnimation(4);
											GameCore.hintArrow.visible = true;
											GameCore.hintArrow.x = teleporter.x;
											GameCore.hintArrow.y = teleporter.y;
											break;
										}
										teleportState[t] = 4;
										teleportTimers[t] = 40;
										teleporter.lastTouch = Engine.frameIndex;
										teleporters[t].setAnimation(1);
									}
									break;
								case 4 :
									if (--teleportTimers[t] == 0) {
										teleportState[t] = 0;
										teleportTimers[t] = 200;
									}
									break;
								default :
									break;
							}
						}
						// Tests entry to any curve; the result is not used and the ball is
						// reloaded from the array before the next checks.
						checkBall(balls[i], 4);
						ball = balls[i];
						int bonusCount = bonuses.size();
						// Only the first bonus the ball touches is used; eventIndex lets
						// handleEvent collect that entry.
						for (int b = 0; b < bonusCount; b++) {
							Cooldown bonus = (Cooldown) bonuses.elementAt(b);
							if (bonus.effect.visible && bonus.collidesWith(ball)) {
								eventBall = ball;
								eventIndex = b;
								handleEvent(bonus.type);
								break;
							}
						}
						boolean ballHit = false;
						// Each pair of balls is tested once, with j above i, and testing stops at
						// the first contact.
						for (int j = i + 1; j < counts[0]; j++) {
							if (balls[i].collideWith(balls[j])) {
								ballHit = true;
								break;
							}
						}
						hitLeftInner = false;
						hitRightInner = false;
						hitLeftOuter = false;
						hitRightOuter = false;
						hitLeft = false;
						hitRight = false;
						// Automatic inner gates push the ball first, and the collision is then
						// checked on the pushed ball.
						if (leftInner != null && balls[i].state != 0 && leftInner.automatic) {
							leftInner.push(balls[i]);
							hitLeftInner = balls[i].state != 0 && leftInner.collide(balls[i]);
						}
						if (rightInner != null && balls[i].state != 0 && rightInner.automatic) {
							rightInner.push(balls[i]);
							hitRightInner = balls[i].state != 0 && rightInner.collide(balls[i]);
						}
						// The right flipper is tried only when the left one missed; the outer pair
						// works the same way.
						hitLeft = checkLeftFlipper(balls[i]);
						if (!hitLeft) {
							hitRight = checkRightFlipper(balls[i]);
						}
						hitLeftOuter = checkLeftOuter(balls[i]);
						if (!hitLeftOuter) {
							hitRightOuter = checkRightOuter(balls[i]);
						}
						boolean gateHit = hitLeft || hitRight || hitRightInner || hitLeftInner || hitRightOuter || hitLeftOuter;
						boolean hit;
						// Collision priority: any ball or gate contact suppresses the shield,
						// shield then paddle then barriers run only while nothing has hit, ghosts
						// only when no gate hit, and lines last.
						if (!(hit = ballHit || gateHit) && shieldActive && (hit = shieldBarrier.resolveCollision(balls[i]))) {
							shieldMarkers[0].setAnimation(0);
							shieldMarkers[1].setAnimation(0);
						}
						if (!hit && paddle != null) {
							Ball paddleBall = balls[i];
							boolean paddleTouched;
							if (paddle != null && paddle.resolveCollision(paddleBall)) {
								paddleBall.clampSpeed(minSpeed);
								// The first paddle contact freezes the paddle for 20 frames,
								// keeping its state to restore once the timer ends.
								if (!paddleHit) {
									paddleHit = true;
									paddleHitTimer = 20;
									paddleSavedState = paddleState;
									paddleSprite.setAnimation(2);
								}
								paddleTouched = true;
							} else {
								paddleTouched = false;
							}
							hit = paddleTouched;
						}
						if (!hit) {
							hit = hitBarriers(balls[i]);
						}
						if (!gateHit) {
							Ball ghostBall = balls[i];
							boolean ghostHit = false;
							if (Ghost.active) {
								for (int g = 0; g < counts[2]; g++) {
									if (ghosts[g].hits(ghostBall)) {
										eventIndex = g;
										handleEvent(14);
										// Ghostly balls pass through with their speed unchanged;
										// others pass minSpeed to clampSpeed.
										if (!ghostBall.ghostly) {
											ghostBall.clampSpeed(minSpeed);
										}
										ghostHit = true;
										break;
									}
								}
							}
							hit = hit || ghostHit;
						}
						if (!hit) {
							hit = hitLines(balls[i]);
						}
						// After any hit, gates not yet hit are tested again, then lines, with
						// barriers only if no line hit, so a bounce that pushed the ball into a
						// second surface is resolved in the same frame.
						if (hit) {
							Ball hitBall = balls[i];
							if (!hitLeft) {
								hitLeft = checkLeftFlipper(hitBall);
							}
							if (!hitRight) {
								hitRight = checkRightFlipper(hitBall);
							}
							if (!hitLeftOuter) {
								hitLeftOuter = checkLeftOuter(hitBall);
							}
							if (!hitRightOuter) {
								hitRightOuter = checkRightOuter(hitBall);
							}
							if (!hitLines(hitBall)) {
								hitBarriers(hitBall);
							}
						}
						balls[i].clampSpeed(maxSpeed);
						balls[i].update();
						Ball loopBall = balls[i];
						// On level 3, curves 0 and 1 run startLoop while curveProgress is at
						// segment 0 with at least 0.25 or at segment 1 with at most 0.75, and
						// stopLoop otherwise.
						if (Engine.level == 3 && (loopBall.curve == 0 || loopBall.curve == 1)) {
							if (loopBall.curveProgress[0] == 0 && loopBall.curveProgress[1] >= FixedMath.parseFixed("0.25")) {
								loopBall.startLoop();
							} else if (loopBall.curveProgress[0] == 1 && loopBall.curveProgress[1] <= FixedMath.parseFixed("0.75")) {
								loopBall.startLoop();
							} else {
								loopBall.stopLoop();
							}
						}
						moveBall(balls[i], fastMode);
					}
				}
				// Every overlapping ghost pair is sent to event 13, which turns the two apart.
				for (int i = 0; i < counts[2]; i++) {
					Ghost ghost = ghosts[i];
					for (int j = i + 1; j < counts[2]; j++) {
						if (ghost.hits(ghosts[j])) {
							collidingGhosts[0] = i;
							collidingGhosts[1] = j;
							handleEvent(13);
						}
					}
				}
				for (int i = 0; i < counts[2]; i++) {
					ghosts[i].update();
					GameCore.moveGhost(ghosts[i], fastMode);
				}
				for (int i = 0; i < bonuses.size(); i++) {
					if (((Cooldown) bonuses.elementAt(i)).tick()) {
						// tick returns true once a bonus expires; i-- makes up for the removal so
						// the element that moves into slot i is not skipped.
						bonuses.removeElementAt(i--);
					}
				}
				break;
			}
			case 2 : {
				// The first exit frame starts the fade and keeps only the exiting ball; at 5 the
				// exit sprite closes except on level 6; the level changes once the fade ends.
				if (exitCountdown == 10) {
					GameCore.fade(0, false);
					keepOnlyBall(exitBallIndex);
				}
				if (exitCountdown == 5 && Engine.level != 6) {
					exitSprite.setAnimation(1);
				}
				exitCountdown--;
				if (!GameCore.isFading()) {
					resetPowerUps();
					LevelController.enterStage();
				}
				exitSprite.animate();
				for (int i = 0; i < counts[0]; i++) {
					moveBall(balls[i], fastMode);
					balls[i].update();
				}
				break;
			}
			case 4 : {
				// Returning from level 6 serves into curve 6, from 9, 17 or 20 into curve 5, from
				// 21 into curve 7; any other level uses the start curve.
				if (--startDelay == 0) {
					int curve = balls[0].startCurve;
					switch (LevelController.previousLevel) {
						case 6 :
							curve = 6;
							break;
						case 9 :
						case 17 :
						case 20 :
							curve = 5;
							break;
						case 21 :
							curve = 7;
							goalSprite.lastTouch = Engine.frameIndex;
							break;
						default :
							break;
					}
					respawn(0, curve);
					LevelController.lastExitKind = 3;
				}
				break;
			}
			case 5 : {
				// The first frame of the hold gives the ball its curve's entry from exitVelocities
				// and shows a message; 50 frames later, or the frame after the action key, play
				// resumes.
				if (curveExitTimer == -1) {
					curveExitTimer = 50;
					exitingBall.velocity.x = exitVelocities[exitingBall.curve][0];
					exitingBall.velocity.y = exitVelocities[exitingBall.curve][1];
					LevelController.showMessage(2, 10, false);
					exitingBall.startLoop();
					break;
				}
				if (--curveExitTimer == 0) {
					state = 1;
					curveExitTimer = -1;
					curveEndSprites[exitingBall.curve].setAnimation(2);
					exitingBall.curve = -1;
					LevelController.hideMessage();
					exitingBall.stopLoop();
					exitingBall = null;
				}
				break;
			}
			case 6 : {
				// The first goal frame stops music and power-ups and keeps one ball; at zero the
				// next room comes from column 2 of roomLinks and the tile map is dropped, so the
				// method returns before the tail can touch it.
				if (exitCountdown == 10) {
					GameCore.transitioning = true;
					resetPowerUps();
					MusicPlayer.stop();
					keepOnlyBall(exitBallIndex);
				}
				if (--exitCountdown == 0) {
					LevelController.levelChangePending = true;
					LevelController.nextLevel = GameConfig.roomLinks[Engine.level][2];
					LevelController.keepScenes = true;
					LevelController.returnLevel = Engine.level;
					GameCore.transitioning = false;
					AppScreen.images[31] = null;
					tileMap.tileSheet = null;
					tileMap = null;
					System.gc();
					return;
				}
				for (int i = 0; i < counts[0]; i++) {
					moveBall(balls[i], fastMode);
					balls[i].update();
				}
				goalSprite.animate();
				break;
			}
			case 7 : {
				// Rebuilds the sprites and tile map that state 6 released, stops and frees every
				// ball, holds the goal shut for 20 frames, then applies returnAction.
				loadSprites();
				tileMap = new TileMap(Engine.screenWidth, Engine.screenHeight);
				GameCore.loadBackground(Engine.level, tileMap);
				for (int i = 0; i < counts[0]; i++) {
					if (balls[i] != null) {
						balls[i].velocity.x = 0;
						balls[i].velocity.y = 0;
						GameCore.releaseBall(balls[i]);
						balls[i].onRail = false;
						balls[i].locked = false;
						balls[i].onPlunger = false;
					}
				}
				state = 1;
				goalDelay = 20;
				switch (returnAction) {
					case -1 :
						openGoal();
						break;
					case 10 :
						closeGoal();
						if (Engine.level == 21) {
							LevelController.openDialog(8, 6);
							LevelController.itemsFound[2] = true;
							break;
						}
						if (Engine.level == 10) {
							openExit();
							LevelController.itemsFound[0] = true;
							LevelController.openDialog(5, 1);
						}
						break;
					default :
						eventIndex = -1;
						handleEvent(returnAction);
						break;
				}
				break;
			}
			case 8 : {
				// After the fade, no lives left opens screen mode 6 with HUD page 9; otherwise
				// screen mode 5 with page 7.
				if (!GameCore.isFading()) {
					if (LevelController.lives <= 0) {
						Engine.screenMode = 6;
						LevelController.pageIndex = 0;
						LevelController.openHud(8, 9);
						GameCore.fade(0, true);
						break;
					}
					Engine.screenMode = 5;
					LevelController.pageIndex = 0;
					LevelController.openHud(8, 7);
					GameCore.fade(0, true);
				}
				break;
			}
			case 10 : {
				// Waits for load's fade; startLevel(true) then moves to state 0 or 4.
				if (!GameCore.isFading()) {
					startLevel(true);
					LevelController.showRoomHint();
				}
				break;
			}
			case 11 : {
				// Reached after clearLevel finishes level 21; shows the dialog once and restarts
				// the serve countdown.
				LevelController.openDialog(8, 4);
				state = 0;
				startDelay = 30;
				LevelController.lastExitKind = 3;
				break;
			}
			case 12 : {
				if (!GameCore.isFading()) {
					LevelController.fallBack();
				}
				break;
			}
			default :
				break;
		}
		// in fast mode the scenery animates only every third frame
		if (!fastMode || Engine.frameIndex % 3 == 0) {
			for (int i = 0; i < frontSprites.length; i++) {
				frontSprites[i].animate();
			}
			for (int i = 0; i < backSprites.length; i++) {
				backSprites[i].animate();
			}
			for (int i = 0; i < midSprites.length; i++) {
				midSprites[i].animate();
			}
			for (int i = 0; i < teleporters.length; i++) {
				teleporters[i].animate();
			}
		}
		// load sets shieldTimer to -1 for a permanent shield: -1 decrements to -2 and never
		// reaches zero.
		if (shieldActive && --shieldTimer == 0) {
			shieldActive = false;
			shieldMarkers[0].visible = false;
			shieldMarkers[1].visible = false;
		}
		// Same pattern: openGoal leaves goalTimer at -1 so the goal stays open, while the 1000
		// from a level-0 touch closes it again.
		if (--goalTimer == 0) {
			goalSprite.setAnimation(0);
			goalOpen = false;
			goalTimer = -1;
		}
		if (--goalDelay == 0) {
			goalDelay = -1;
		}
		// When a level-0 exit closes unused, exitHits drops by two: at 7 it falls to 5, so the
		// next touch returns it to 6 and reopens.
		if (--exitTimer == 0) {
			exitSprite.setAnimation(1);
			exitOpen = false;
			exitTimer = -1;
			exitHits -= 2;
		}
		GameCore.hintMarker.animate();
		if (LevelController.mode == 0 && !LevelController.specialVisited) {
			// Hint mode 0 re-points the arrow at the exit after 300 frames without a touch, and on
			// level 0 also exactly 100 frames after a ball is served back from level 20; mode 1
			// only re-shows it once the exit is active.
			switch (GameCore.hintMode) {
				case 0 :
					if (GameCore.hintArrow != null && Engine.frameIndex - GameCore.hintArrow.lastTouch > 300) {
						GameCore.hintArrow.setAnimation(0);
						GameCore.hintArrow.visible = true;
						GameCore.hintArrow.x = exitSprite.x;
						GameCore.hintArrow.y = exitSprite.y;
						GameCore.hintArrow.lastTouch = Engine.frameIndex;
					}
					if (Engine.level == 0 && Engine.frameIndex - exitSprite.lastTouch == 100) {
						GameCore.hintArrow.setAnimation(0);
						GameCore.hintArrow.visible = true;
						GameCore.hintArrow.x = exitSprite.x;
						GameCore.hintArrow.y = exitSprite.y;
					}
					break;
				case 1 :
					if (GameCore.hintArrow != null && exitActive && Engine.frameIndex - GameCore.hintArrow.lastTouch > 300) {
						GameCore.hintArrow.visible = true;
						GameCore.hintArrow.setAnimation(0);
					}
					break;
				default :
					break;
			}
		}
		int meterCount = 0;
		if (meterSprites != null) {
			meterCount = meterSprites.size();
		}
		switch (Engine.level) {
			case 3 :
				break;
			case 6 :
				for (int i = 0; i < meterCount; i++) {
					Sprite meter = (Sprite) meterSprites.elementAt(i);
					switch (meter.kind) {
						case -20 :
							// A kind -20 meter shows progress as a share of its animations: half
							// the bar with 8 animations gives 4; a full bar would give 8, capped
							// to 7.
							meter.setAnimation(Math.min(FixedMath.toInt(FixedMath.mul(FixedMath.div(GameCore.progress, GameCore.maxProgress),
									FixedMath.fromInt(meter.animationCount()))), meter.animationCount() - 1));
							break;
						default :
							break;
					}
				}
				if (paddle != null) {
					paddleSprite.visible = true;
					// the paddle holds still during these frames of its animation
					boolean pausing = paddleSprite.currentFrame() >= GameConfig.pauseFrames[0] && paddleSprite.currentFrame() <= GameConfig.pauseFrames[1]
							|| paddleSprite.currentFrame() >= GameConfig.pauseFrames[2] && paddleSprite.currentFrame() <= GameConfig.pauseFrames[3];
					if (!paddleHit) {
						// Moving states stop while the animation is in a pause frame; turns last 3
						// frames, waits 100, and the waits do not end once the level is cleared.
						switch (paddleState) {
							case 0 :
								if (!pausing) {
									paddle.position.x += paddleSpeed;
								}
								if (paddle.position.x > GameConfig.paddleMaxX) {
									paddleState = 5;
									paddleTimer = 3;
									paddleSprite.setAnimation(3);
								}
								break;
							case 1 :
								if (--paddleTimer == 0 && !cleared) {
									paddleState = 2;
									paddleSprite.setAnimation(1);
								}
								break;
							case 2 :
								if (!pausing) {
									paddle.position.x -= paddleSpeed;
								}
								if (paddle.position.x < GameConfig.paddleMinX) {
									paddleState = 4;
									paddleTimer = 3;
									paddleSprite.setAnimation(3);
								}
								break;
							case 3 :
								if (--paddleTimer == 0 && !cleared) {
									paddleState = 0;
									paddleSprite.setAnimation(1);
								}
								break;
							case 4 :
								if (--paddleTimer == 0) {
									paddleState = 3;
									paddleTimer = 100;
									paddleSprite.setAnimation(0);
								}
								break;
							case 5 :
								if (--paddleTimer == 0) {
									paddleState = 1;
									paddleTimer = 100;
									paddleSprite.setAnimation(0);
								}
								break;
							default :
								break;
						}
					} else if (--paddleHitTimer == 0) {
						paddleHit = false;
						paddleState = paddleSavedState;
						int animation = 0;
						switch (paddleState) {
							case 0 :
							case 2 :
								animation = 1;
								break;
							case 1 :
							case 3 :
								animation = 0;
								break;
							case 4 :
							case 5 :
								animation = 2;
								break;
							default :
								break;
						}
						paddleSprite.setAnimation(animation);
					}
					// The sprite follows the paddle's table position only outside a hit; it faces
					// direction 1 in states 1, 2 and 4.
					if (!paddleHit) {
						GameCore.tmpPoint.x = paddle.position.x;
						GameCore.tmpPoint.y = paddle.position.y;
						Viewport.transformPoint(GameCore.tmpPoint);
						paddleSprite.x = FixedMath.toInt(GameCore.tmpPoint.x);
						paddleSprite.y = FixedMath.toInt(GameCore.tmpPoint.y);
						paddleSprite.direction = paddleState != 0 && paddleState != 3 && paddleState != 5 ? (byte) 1 : (byte) 0;
					}
					paddleSprite.animate();
				}
				for (int i = 0; i < 2; i++) {
					// A wanderer's direction field selects its spawn-point group; each time its
					// timer runs out it jumps to a random point in that group and waits 60 to 120
					// frames.
					if (wanderers[i] != null && --wanderTimers[i] == 0) {
						byte group = wanderers[i].direction;
						int spot = Engine.nextRandom(GameConfig.spawnPoints[group].length);
						wanderers[i].x = GameConfig.spawnPoints[group][spot][0];
						wanderers[i].y = GameConfig.spawnPoints[group][spot][1];
						wanderTimers[i] = Engine.randomRange(60, 120);
						wanderers[i].setAnimation(0);
					}
				}
				break;
			case 10 :
				// The lock counts down each frame; at zero ghosts stop, the lock's linked sprites
				// hide and the music ends.
				if (lockTimer == 0) {
					Ghost.active = false;
					if (lockSprite.linked != null) {
						for (int i = 0; i < lockSprite.linked.length; i++) {
							lockSprite.linked[i].visible = false;
						}
					}
					MusicPlayer.stop();
					lockTimer = -1;
				} else {
					lockTimer--;
				}
				if (pulseSprites[0] != null && pulseSprites[1] != null) {
					// pulses speed up as the progress bar fills
					int period = 100 - 75 * GameCore.progress / GameCore.maxProgress;
					// The second pulse starts half a period after the first: progress 0 gives a
					// period of 100 frames, a full bar 100 - 75 = 25.
					if (pulseTimer == 0) {
						pulseSprites[0].visible = true;
						pulseSprites[0].restartAnimation(0);
						pulseTimer = period;
					}
					if (pulseTimer == period >> 1) {
						pulseSprites[1].visible = true;
						pulseSprites[1].restartAnimation(0);
					}
					pulseTimer--;
				}
				break;
			default :
				break;
		}
		if (state != 10 && state != 0) {
			// With several balls the camera follows the one lowest on screen (largest y), scanning
			// every slot and skipping nulls.
			if (counts[0] > 1) {
				int lowest = Integer.MIN_VALUE;
				int lowestIndex = 0;
				for (int i = 0; i < balls.length; i++) {
					if (balls[i] != null && balls[i].view.y > lowest) {
						lowest = balls[i].view.y;
						lowestIndex = i;
					}
				}
				followBall(balls[lowestIndex], counts[0] <= 1, true, tileMap.pixelWidth >> 1, 0);
				scroll(5, 25);
			} else {
				followBall(balls[0]);
				scroll(5, 25);
			}
		}
		// Input is consumed once per frame; the early returns above leave it set.
		LevelController.input = 0;
	}

	/** Sends the ball towards a screen point (an exit, door or goal) at minSpeed and locks it. */
	private void pullBall(Ball ball, int x, int y) {
		int dx = FixedMath.fromInt(x - ball.view.x);
		int dy = FixedMath.fromInt(y - ball.view.y);
		int distance = Vector2.lengthOf(dx, dy);
		ball.locked = true;
		// A zero distance would divide by zero, so the ball just stops; otherwise dx 30 and dy 40
		// give distance 50 and a velocity of 0.6 and 0.8 times minSpeed.
		if (distance == 0) {
			ball.velocity.x = 0;
			ball.velocity.y = 0;
			return;
		}
		ball.velocity.x = FixedMath.mul(FixedMath.div(dx, distance), minSpeed);
		ball.velocity.y = FixedMath.mul(FixedMath.div(dy, distance), minSpeed);
	}

	/**
	 * Moves the chosen ball to slot 0 and empties every other slot, leaving one ball in play.
	 */
	private void keepOnlyBall(int index) {
		balls[0] = balls[index];
		for (int i = 1; i < balls.length; i++) {
			balls[i] = null;
		}
		counts[0] = 1;
	}

	/**
	 * Reads the level stream strictly in order, so every read must match the stored layout: gates,
	 * bottomY, tagged blocks, curves, ball bounds and speeds, ghost tables, bar timing, light
	 * groups, sprite lists. It then builds sprites and the view, and waits in state 10 for the
	 * fade.
	 */
	public final void load(DataReader reader) {
		LevelController.tilted = true;
		GameCore.timeBase = GameConfig.blinkFrames;
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		gateSpriteId = reader.readByte();
		GameCore.readPatroller(leftFlipper, reader);
		GameCore.readPatroller(rightFlipper, reader);
		bottomY = reader.readShort();
		// Each block starts with a tag byte; tags outside 0 to 10 read nothing more.
		short blockCount = reader.readShort();
		for (int i = 0; i < blockCount; i++) {
			switch (reader.readByte()) {
				case 0 :
					lines = GameCore.readLines(reader);
					counts[1] = lines.length;
					break;
				case 1 :
					GameCore.skipBlock(reader);
					break;
				case 2 :
					shieldBarrier = GameCore.readBarriers(reader, false, true)[0];
					break;
				case 3 :
					barriers = GameCore.readBarriers(reader, false, true);
					counts[3] = barriers.length;
					break;
				case 4 :
					leftInner = new Patroller(0);
					GameCore.readPatroller(leftInner, reader);
					leftInner.automatic = true;
					break;
				case 5 :
					rightInner = new Patroller(1);
					GameCore.readPatroller(rightInner, reader);
					rightInner.automatic = true;
					break;
				case 6 :
					innerGateSpriteId = reader.readByte();
					break;
				case 7 :
					leftOuter = new Patroller(0);
					GameCore.readPatroller(leftOuter, reader);
					break;
				case 8 :
					rightOuter = new Patroller(1);
					GameCore.readPatroller(rightOuter, reader);
					break;
				case 9 :
					outerGateSpriteId = reader.readByte();
					break;
				case 10 : {
					reader.readByte();
					break;
				}
				default :
					break;
			}
		}
		short curveCount = reader.readShort();
		counts[5] = curveCount;
		curves = new Point[curveCount][];
		curveEntries = new Line[2][curveCount];
		curveAngles = new int[curveCount];
		curveEnabled = new boolean[curveCount];
		curveLoops = new boolean[curveCount];
		curveExits = new Vector2[curveCount];
		curveFlags = new int[curveCount];
		curveTeleporter = new int[curveCount];
		curveSprites = new Vector[curveCount];
		curveSpriteIds = new Vector[curveCount];
		for (int i = 0; i < curveCount; i++) {
			readCurve(reader, i);
		}
		maxBalls = reader.readByte();
		maxBalls = 2;
		counts[0] = 1;
		balls = new Ball[maxBalls];
		for (int i = 1; i < maxBalls; i++) {
			balls[i] = null;
		}
		int left = FixedMath.fromInt(reader.readShort());
		int top = FixedMath.fromInt(reader.readShort());
		int right = FixedMath.fromInt(reader.readShort());
		int bottom = FixedMath.fromInt(reader.readShort());
		// Gravity is stored in hundredths, so 50 gives 0.5 per frame.
		gravity = FixedMath.div(FixedMath.fromInt(reader.readShort()), FixedMath.fromInt(100));
		maxSpeed = FixedMath.fromInt(reader.readByte());
		// A stored maxSpeed of 12 gives minSpeed 3 and maxSpeedSq 144.
		minSpeed = FixedMath.div(maxSpeed, FixedMath.parseFixed("4"));
		maxSpeedSq = FixedMath.mul(maxSpeed, maxSpeed);
		// Only ball 0 is built here; extra balls are copied from it by event 6.
		for (int i = 0; i < counts[0]; i++) {
			balls[i] = new Ball();
			balls[i].arena = this;
			balls[i].bounds[0] = left;
			balls[i].bounds[1] = top;
			balls[i].bounds[2] = right;
			balls[i].bounds[3] = bottom;
			balls[i].reset();
			balls[i].radius = FixedMath.fromInt(9);
			balls[i].gravity = gravity;
		}
		short ballBlocks = reader.readShort();
		for (int i = 0; i < ballBlocks; i++) {
			switch (reader.readByte()) {
				case 0 :
					balls[0].startCurve = reader.readShort();
					break;
				case 1 :
					balls[0].respawnCurve = reader.readShort();
					break;
				default :
					break;
			}
		}
		counts[2] = reader.readShort();
		ghosts = new Ghost[counts[2]];
		// The stored count is in shorts, four per area, so 12 means three areas of x1, y1, x2, y2.
		int areaCount = reader.readShort() / 4;
		Ghost.spawnAreas = new int[areaCount][4];
		for (int i = 0; i < areaCount; i++) {
			Ghost.spawnAreas[i][0] = FixedMath.fromInt(reader.readShort());
			Ghost.spawnAreas[i][1] = FixedMath.fromInt(reader.readShort());
			Ghost.spawnAreas[i][2] = FixedMath.fromInt(reader.readShort());
			Ghost.spawnAreas[i][3] = FixedMath.fromInt(reader.readShort());
		}
		short speedCount = reader.readShort();
		for (int i = 0; i < speedCount; i++) {
			Ghost.speeds[i] = reader.readShort();
		}
		// These values are read only to keep the stream aligned.
		reader.readShort();
		short delayCount = reader.readShort();
		for (int i = 0; i < delayCount; i++) {
			Ghost.delays[i] = reader.readShort();
		}
		short rangeCount = reader.readShort();
		for (int i = 0; i < rangeCount; i++) {
			Ghost.ranges[i] = reader.readShort();
		}
		reader.readBoolean();
		// The chase factor is stored in hundredths, like gravity.
		Ghost.chaseFactor = FixedMath.div(FixedMath.fromInt(reader.readShort()), FixedMath.fromInt(100));
		short reviveCount;
		Ghost.reviveRange = new int[reviveCount = reader.readShort()];
		for (int i = 0; i < reviveCount; i++) {
			Ghost.reviveRange[i] = reader.readShort();
		}
		// All ghosts exist before their records are read because each record is addressed by
		// index.
		for (int i = 0; i < counts[2]; i++) {
			Ghost ghost = new Ghost(this);
			ghosts[i] = ghost;
		}
		for (int i = 0; i < counts[2]; i++) {
			ghosts[i].id = reader.readShort();
			ghosts[i].position.x = FixedMath.fromInt(reader.readShort());
			ghosts[i].position.y = FixedMath.fromInt(reader.readShort());
			ghosts[i].kind = reader.readByte();
			ghosts[i].spriteId = reader.readShort();
			short propertyCount = reader.readShort();
			for (int j = 0; j < propertyCount; j++) {
				switch (reader.readByte()) {
					case 0 :
						ghosts[i].behavior = reader.readByte();
						break;
					case 1 :
						ghosts[i].bounces = reader.readBoolean();
						break;
					case 2 :
						ghosts[i].path = GameCore.readPoints(reader);
						break;
					case 3 :
						ghosts[i].follows = reader.readBoolean();
						break;
					case 4 :
						ghosts[i].visible = reader.readBoolean();
						break;
					case 5 :
						ghosts[i].chases = reader.readBoolean();
						break;
					default :
						break;
				}
			}
		}
		GameCore.smallAddonTime = reader.readShort() * 1000;
		GameCore.bigAddonTime = reader.readShort() * 1000;
		// Bar times are stored in thousands: a 30 and a 600 give maxProgress 30000 and a decay of
		// 50 per frame, so a full bar drains in 600 frames.
		GameCore.decayStep = (GameCore.maxProgress = reader.readShort() * 1000) / reader.readShort();
		// A bonus adds 10 ticks, so each step is a tenth of the addon and the whole addon arrives
		// over 10 frames.
		GameCore.smallStep = GameCore.smallAddonTime / 10;
		GameCore.bigStep = GameCore.bigAddonTime / 10;
		short bonusBlocks = reader.readShort();
		for (int i = 0; i < bonusBlocks; i++) {
			switch (reader.readByte()) {
				case 0 :
					Cooldown.defaultTicks = reader.readShort();
					break;
				default :
					break;
			}
		}
		// Each group lists line ids that share one light; the short after each group is skipped.
		short groupCount = reader.readShort();
		lineGroups = new int[groupCount][];
		for (int i = 0; i < groupCount; i++) {
			short groupSize = reader.readShort();
			lineGroups[i] = new int[groupSize];
			for (int j = 0; j < groupSize; j++) {
				lineGroups[i][j] = reader.readShort();
			}
			reader.readShort();
		}
		reader.readShort();
		// Five sprite lists in stored order: back, mid, front, teleporters, decor.
		backSprites = GameCore.readSprites(reader, true);
		midSprites = GameCore.readSprites(reader, true);
		frontSprites = GameCore.readSprites(reader, true);
		teleporters = GameCore.readSprites(reader, false);
		decorSprites = GameCore.readSprites(reader, true);
		counts[9] = teleporters.length;
		tileMap = new TileMap(Engine.screenWidth, Engine.screenHeight);
		GameCore.loadBackground(Engine.level, tileMap);
		// loadSprites needs the gate ids and ghosts read above, and setupSprites needs the sprite
		// lists.
		loadSprites();
		setupSprites();
		updateView();
		// Half of the map width beyond the screen, plus maxSpeed in whole pixels.
		startOffset = (tileMap.pixelWidth - Engine.screenWidth >> 1) + FixedMath.toInt(maxSpeed);
		state = 10;
		stage = 0;
		Ghost.active = true;
		GameCore.fade(0, true);
		// After the special room, level 0 opens on the alternate stage with a shield whose timer
		// of -1 never runs out.
		if (LevelController.specialVisited && Engine.level == 0) {
			stage = GameCore.altStage;
			shieldActive = true;
			shieldTimer = -1;
			shieldMarkers[0].setAnimation(0);
			shieldMarkers[1].setAnimation(0);
			shieldMarkers[0].visible = true;
			shieldMarkers[1].visible = true;
		}
		if (LevelController.mode == 1 && !LevelController.resumed) {
			// A fresh mode-1 room has an even chance of holding a key, except levels 0 and 20, and
			// draws its ghost target from the configured range.
			LevelController.hasKey = Engine.nextRandom(100) < 50 && Engine.level != 20 && Engine.level != 0;
			LevelController.ghostTarget = Engine.randomRange(GameConfig.ghostTargetRange[0], GameConfig.ghostTargetRange[1]);
		}
		LevelController.resumed = false;
		if (LevelController.isCleared(Engine.level)) {
			// A cleared level whose next level is a labyrinth not yet unlocked loses its cleared
			// bit and must be cleared again; otherwise it is re-cleared silently.
			if (LevelController.nextIsLabyrinth(Engine.level) && !LevelController.isNextUnlocked(Engine.level)) {
				LevelController.clearedMask &= ~(1 << Engine.level);
			} else {
				clearLevel(false);
			}
		}
		linearKills = 0;
		GameCore.powerUp = -1;
		balls[0].startLoop();
	}

	/**
	 * Reads one curve: a skipped short, the entry line's endpoints, its angle in degrees, the path
	 * points, an enabled byte, then tagged properties. Exit vector and teleporter stay null and -1
	 * unless a property sets them.
	 */
	private void readCurve(DataReader reader, int index) {
		reader.readShort();
		int x1 = FixedMath.fromInt(reader.readShort());
		int y1 = FixedMath.fromInt(reader.readShort());
		int x2 = FixedMath.fromInt(reader.readShort());
		int y2 = FixedMath.fromInt(reader.readShort());
		curveAngles[index] = FixedMath.toRadians(FixedMath.fromInt(reader.readShort()));
		curveEntries[0][index] = new Line();
		curveEntries[0][index].set(x1, y1, x2, y2, 0, 0, FixedMath.one, false);
		curves[index] = GameCore.readPoints(reader);
		curveEntries[1][index] = null;
		curveEnabled[index] = reader.readByte() == 1;
		curveLoops[index] = false;
		curveExits[index] = null;
		curveTeleporter[index] = -1;
		curveSpriteIds[index] = new Vector();
		curveSprites[index] = new Vector();
		short propertyCount = reader.readShort();
		for (int i = 0; i < propertyCount; i++) {
			switch (reader.readByte()) {
				case 0 :
					curveLoops[index] = reader.readBoolean();
					break;
				case 1 :
					if (reader.readBoolean()) {
						curveFlags[index] |= 1;
					}
					break;
				case 2 :
					// The exit vector is created by whichever of the x or y tags comes first; the
					// other part stays 0 until its own tag.
					if (curveExits[index] == null) {
						curveExits[index] = new Vector2(FixedMath.fromInt(reader.readShort()), 0);
						break;
					}
					curveExits[index].x = FixedMath.fromInt(reader.readShort());
					break;
				case 3 :
					if (curveExits[index] == null) {
						curveExits[index] = new Vector2(0, FixedMath.fromInt(reader.readShort()));
						break;
					}
					curveExits[index].y = FixedMath.fromInt(reader.readShort());
					break;
				case 4 :
					curveTeleporter[index] = reader.readShort();
					break;
				case 5 : {
					short idCount = reader.readShort();
					for (int j = 0; j < idCount; j++) {
						curveSpriteIds[index].addElement(new Integer(reader.readShort()));
					}
					break;
				}
				default :
					break;
			}
		}
	}

	/**
	 * Always restarts ball 0, putting it into the curve unless curve is -1, and returns to play.
	 */
	private void respawn(int index, int curve) {
		GameCore.releaseBall(balls[0]);
		balls[0].locked = false;
		balls[0].reset();
		if (curve != -1) {
			enterCurve(balls[0], curve);
		}
		state = 1;
		moveBall(balls[0], fastMode);
	}

	/**
	 * Places the ball on the curve's first point moving down at 3; event 16 then clears its x
	 * velocity and puts it on the path.
	 */
	private void enterCurve(Ball ball, int curve) {
		ball.view.visible = true;
		ball.locked = false;
		Point start = curves[curve][0];
		ball.position.x = start.x;
		ball.position.y = start.y;
		ball.place();
		ball.velocity.y = FixedMath.fromInt(3);
		this.eventBall = ball;
		curveEvent[0] = curve;
		handleEvent(16);
	}

	/**
	 * Check 3 reports a lost ball through event 15; check 4 looks for an enabled, open curve whose
	 * entry the ball crosses and starts it through event 16.
	 */
	private boolean checkBall(Ball ball, int check) {
		switch (check) {
			case 3 :
				if (ball.view.y >= bottomY + ball.view.getSize()) {
					this.eventBall = ball;
					handleEvent(15);
					return true;
				}
				break;
			case 4 : {
				// with several balls in play, no ball may enter a curve while one is riding one
				if (counts[0] > 1) {
					for (int i = 0; i < counts[0]; i++) {
						if (balls[i].state == 0) {
							return false;
						}
					}
				}
				if (ball.state != 0) {
					for (int i = 0; i < counts[5]; i++) {
						// A curve gated by a teleporter opens only while that teleporter is in
						// ready state 0.
						boolean open = curveTeleporter[i] == -1 || teleportState[curveTeleporter[i]] == 0;
						Line entry = curveEntries[0][i];
						if (open && curveEnabled[i] && GameCore.entersCurve(entry, ball, curves[i][0], curveAngles[i])) {
							this.eventBall = ball;
							curveEvent[0] = i;
							curveEvent[1] = 0;
							handleEvent(16);
							return true;
						}
					}
					return false;
				}
				break;
			}
			default :
				break;
		}
		return false;
	}

	/**
	 * Runs once per frame in states 0 and 1: ends expired power-ups, then moves the progress bar
	 * by mode.
	 */
	private void updateTimers() {
		if (frozen && --frozenTimer == 0) {
			frozen = false;
			GameCore.powerUp = -1;
		}
		if (fastMode && --fastTimer == 0) {
			fastMode = false;
			GameCore.powerUp = -1;
		}
		for (int i = 0; i < counts[0]; i++) {
			if (balls[i].ghostly && --balls[i].ghostTimer == 0) {
				balls[i].ghostly = false;
				balls[i].view.flashing = 0;
				GameCore.powerUp = -1;
			}
			// The big ball ends with a fresh normal sprite, which starts at the sprite's default
			// place until the ball is next moved.
			if (balls[i].big && --balls[i].bigTimer == 0) {
				balls[i].big = false;
				balls[i].view = new Sprite(GameCore.ballSprite);
				balls[i].radius = FixedMath.fromInt(9);
				GameCore.powerUp = -1;
			}
		}
		// while frozen the bar only drains on every other frame in fast mode
		boolean decay = !frozen || fastMode && Engine.frameIndex % 2 == 0;
		// Mode 0: queued ticks fill the bar, a full bar clears the level, otherwise it decays;
		// nearFull means above 80%, so with maxProgress 30000 above 24000.
		switch (LevelController.mode) {
			case 0 :
				if (!cleared) {
					if (GameCore.smallTicks != 0) {
						GameCore.progress = FixedMath.min(GameCore.maxProgress, GameCore.progress + GameCore.smallStep);
						GameCore.smallTicks--;
					}
					if (GameCore.bigTicks != 0) {
						GameCore.progress = FixedMath.min(GameCore.maxProgress, GameCore.progress + GameCore.bigStep);
						GameCore.bigTicks--;
					}
					if (GameCore.progress >= GameCore.maxProgress) {
						clearLevel(true);
					} else if (decay) {
						GameCore.progress = FixedMath.max(0, GameCore.progress - GameCore.decayStep);
					}
					GameCore.nearFull = GameCore.progress != GameCore.maxProgress && GameCore.progress > GameCore.maxProgress * 80 / 100;
					return;
				}
				break;
			// Mode 1 uses a fixed 100000 scale: small ticks add 800, decay takes 25 a frame, so a
			// full bar lasts 4000 frames; when empty it costs 20 kills, floored at 0, and refills.
			case 1 :
				if (GameCore.bigTicks != 0) {
					GameCore.progress = FixedMath.min(GameCore.maxProgress, GameCore.progress + GameCore.bigStep);
					GameCore.bigTicks--;
				}
				if (GameCore.smallTicks != 0) {
					GameCore.progress = FixedMath.min(100000, GameCore.progress + 800);
					GameCore.smallTicks--;
				}
				if (decay && (GameCore.progress = FixedMath.max(0, GameCore.progress - 25)) <= 0) {
					LevelController.openDialog(8, 1);
					LevelController.ghostKills = Math.max(0, LevelController.ghostKills - 20);
					GameCore.progress = 100000;
				}
				GameCore.nearFull = false;
				break;
			default :
				break;
		}
	}

	/**
	 * odds hold rising cutoffs against a 0–99 roll: with {40, 70, 90, 99}, 55 lands in slot 1 and
	 * gives type 9; a roll above every cutoff gives type 0. Types match handleEvent numbers.
	 */
	private static int pickBonus(int[] odds, boolean special) {
		int roll = Engine.nextRandom(100);
		int type = 0;
		int slot;
		for (slot = 0; slot < odds.length && roll > odds[slot]; slot++) {}
		switch (slot) {
			case 0 :
				type = 4;
				break;
			case 1 :
				type = 9;
				break;
			case 2 :
				type = special ? 2 : 8;
				break;
			case 3 :
				type = 11;
				break;
			default :
				break;
		}
		return type;
	}

	/**
	 * Same cutoff scheme as pickBonus with its own slot-to-type mapping.
	 */
	private static int pickDrop(int[] odds) {
		int roll = Engine.nextRandom(100);
		int type = 0;
		int slot;
		for (slot = 0; slot < odds.length && roll > odds[slot]; slot++) {}
		switch (slot) {
			case 0 :
				type = 0;
				break;
			case 1 :
				type = 3;
				break;
			case 2 :
				type = 1;
				break;
			case 3 :
				type = 6;
				break;
			case 4 :
				type = 7;
				break;
			default :
				break;
		}
		return type;
	}

	/**
	 * 999 kills end the run through state 8 with a fade and message 14.
	 */
	private boolean checkVictory() {
		if (LevelController.ghostKills >= 999) {
			GameCore.fade(0, false);
			state = 8;
			LevelController.showMessage(2, 14, false);
			return true;
		}
		return false;
	}

	private void closeGoal() {
		if (goalSprite != null) {
			goalActive = false;
			goalOpen = false;
			goalSprite.setAnimation(1);
		}
	}

	/**
	 * Leaves goalTimer at -1, so the goal stays open until something closes it.
	 */
	private void openGoal() {
		if (goalSprite != null) {
			goalOpen = true;
			goalActive = true;
			goalSprite.setAnimation(Engine.level == 0 ? 1 : 0);
			goalTimer = -1;
			if (LevelController.mode == 0) {
				GameCore.hintArrow.x = goalSprite.x;
				GameCore.hintArrow.y = goalSprite.y;
				GameCore.hintArrow.animate();
				GameCore.hintArrow.setAnimation(Engine.level == 10 ? 5 : 0);
				GameCore.hintArrow.visible = true;
			}
		}
	}

	/**
	 * On level 0 exitHits jumps to 6, so two more exit touches reach 8 and pull the ball in.
	 */
	private void openExit() {
		if (exitSprite != null) {
			exitActive = true;
			exitOpen = true;
			exitSprite.setAnimation(0);
			if (Engine.level == 0) {
				exitHits = 6;
			}
			if (LevelController.mode != 1) {
				pointArrow(exitSprite.x, exitSprite.y);
			}
		}
	}

	private static void pointArrow(int x, int y) {
		GameCore.hintArrow.visible = true;
		GameCore.hintArrow.x = x;
		GameCore.hintArrow.y = y;
		GameCore.hintArrow.setAnimation(0);
	}

	/**
	 * announce is true when the bar fills during play and false from load. Mode 0 opens goal or
	 * exit depending on clear and unlock state, parks gates, ghosts and bonuses; level 21 also
	 * switches the game to mode 1. Mode 1 opens the exit only in a room without a key.
	 */
	private void clearLevel(boolean announce) {
		MusicPlayer.stop();
		resetPowerUps();
		switch (LevelController.mode) {
			case 0 :
				if (LevelController.isCleared(Engine.level)) {
					if (Engine.level != 0 && !LevelController.specialVisited) {
						openGoal();
						openExit();
					}
				} else {
					if (LevelController.isUnlocked(Engine.level)) {
						openGoal();
						if (Engine.level == 10 && LevelController.itemsFound[0]) {
							openExit();
						}
					} else {
						openExit();
					}
					LevelController.vibrate();
				}
				if (Engine.level == 0) {
					startFlash(true, false);
				}
				GameCore.nearFull = false;
				cleared = true;
				LevelController.clearedMask |= 1 << Engine.level;
				if (leftInner != null && rightInner != null) {
					leftInner.stop();
					rightInner.stop();
					leftInner.hide();
					rightInner.hide();
					leftInner.automatic = false;
					rightInner.automatic = false;
				}
				for (int i = 0; i < 2; i++) {
					if (wanderers[i] != null) {
						wanderers[i].visible = false;
					}
				}
				// Zeroing the ghost count hides and freezes every ghost, since loops use the
				// count, not the array length.
				counts[2] = 0;
				bonuses.removeAllElements();
				if (announce) {
					if (Engine.level == 21) {
						Engine.screenMode = 4;
						LevelController.mode = 1;
						state = 11;
						LevelController.pageIndex = 0;
						GameCore.maxProgress = 100000;
						GameCore.progress = 100000;
						LevelController.openHud(8, 2);
						resetPowerUps();
						balls[0].startLoop();
						LevelController.markUnlocked();
						GameCore.flashTicks = 15;
						AppScreen.instance.saveScreenData(1);
					}
					GameCore.flashTicks = 15;
					return;
				}
				// A silent clear shows the bar as full.
				GameCore.progress = GameCore.maxProgress;
				return;
			case 1 :
				if (LevelController.hasKey) {
					exitActive = false;
					exitOpen = false;
				} else {
					openExit();
				}
				if (Engine.level == 21 && !LevelController.itemsFound[2] || Engine.level == 0) {
					openGoal();
				} else {
					closeGoal();
				}
				if (Engine.level == 0) {
					startFlash(true, false);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Event numbers match bonus types where they overlap: 0 freeze, 1 ghostly ball, 2 and 8 bar
	 * ticks, 3 fast, 4 life, 6 extra ball, 7 big ball, 9 and 11 bonus points, plus 13 ghost
	 * collision, 14 ghost hit, 15 lost ball, 16 curve entry. eventIndex of -1 means no bonus to
	 * collect.
	 */
	private void handleEvent(int event) {
		switch (event) {
			case 0 :
				frozen = true;
				frozenTimer = GameCore.freezeDuration;
				GameCore.powerUp = 0;
				LevelController.announce(3, 0);
				GameCore.playSound(3);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 1 :
				eventBall.ghostly = true;
				eventBall.ghostTimer = GameCore.ghostDuration;
				eventBall.view.flashing = 1;
				GameCore.powerUp = 1;
				LevelController.announce(3, 1);
				GameCore.playSound(3);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 2 :
			case 8 :
				if (event == 8) {
					GameCore.smallTicks += 10;
				} else {
					GameCore.bigTicks += 10;
				}
				LevelController.announce(3, 8);
				GameCore.playSound(1);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 3 :
				fastMode = true;
				fastTimer = GameCore.fastDuration;
				GameCore.powerUp = 3;
				LevelController.announce(3, 3);
				GameCore.playSound(3);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 4 :
				LevelController.announce(3, 4);
				LevelController.lives++;
				GameCore.playSound(6);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 6 : {
				// The extra ball copies ball 0, gets its own sprite and enters the respawn curve
				// if one is set; at the two-ball cap only the announcement plays.
				if (counts[0] < maxBalls) {
					int slot = counts[0];
					balls[slot] = new Ball();
					counts[0]++;
					balls[slot].arena = this;
					balls[slot].copyFrom(balls[0]);
					resetBallSprite(slot);
					GameCore.releaseBall(balls[slot]);
					balls[slot].locked = false;
					if (balls[slot].respawnCurve != -1) {
						enterCurve(balls[slot], balls[slot].respawnCurve);
					}
					moveBall(balls[slot], fastMode);
				}
				GameCore.powerUp = 6;
				LevelController.announce(3, 6);
				GameCore.playSound(3);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			}
			case 7 :
				eventBall.view = new Sprite(GameCore.bigBallSprite);
				eventBall.radius = FixedMath.fromInt(7);
				GameCore.powerUp = 7;
				eventBall.big = true;
				eventBall.bigTimer = GameCore.bigDuration;
				LevelController.announce(3, 7);
				GameCore.playSound(3);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
					return;
				}
				break;
			case 9 :
			case 11 :
				// enough bonus points bring sleeping ghosts back
				if ((LevelController.bonusPoints += event == 11 ? 10 : 1) >= GameCore.reviveThreshold) {
					for (int i = 0; i < ghosts.length; i++) {
						if (ghosts[i].kind == 1 && ghosts[i].state == Ghost.DEAD) {
							ghosts[i].nextState = Ghost.MOVE;
							ghosts[i].state = Ghost.MOVE;
						}
					}
					GameCore.reviveThreshold = LevelController.bonusPoints + Engine.randomRange(Ghost.reviveRange[0], Ghost.reviveRange[1]);
				}
				LevelController.announce(3, 9);
				if (this.eventIndex != -1) {
					GameCore.collectBonus((Cooldown) bonuses.elementAt(this.eventIndex));
				}
				GameCore.playSound(3);
				return;
			case 13 : {
				// Each ghost keeps its own speed but is turned along the line through both
				// centres, pointing away from the other.
				Ghost first = ghosts[collidingGhosts[0]];
				Ghost second = ghosts[collidingGhosts[1]];
				int dx = first.position.x - second.position.x;
				int dy = first.position.y - second.position.y;
				int distance = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy));
				int normalX = FixedMath.div(dx, distance);
				int normalY = FixedMath.div(dy, distance);
				int firstSpeed = first.velocity.length();
				int secondSpeed = second.velocity.length();
				first.velocity.x = normalX;
				first.velocity.y = normalY;
				second.velocity.x = -normalX;
				second.velocity.y = -normalY;
				Vector2.scale(first.velocity, firstSpeed);
				Vector2.scale(second.velocity, secondSpeed);
				return;
			}
			case 14 : {
				int index = this.eventIndex;
				GameCore.playSound(2);
				Ghost ghost = ghosts[index];
				int x = ghost.sprite.x;
				int y = ghost.sprite.y;
				// kill reports whether the ghost died; kind-2 ghosts count either way. In mode 0
				// each 160th kill costs 50; in mode 1 reaching the target opens the exit.
				if (ghost.kill() || ghost.kind == 2) {
					LevelController.ghostKills++;
					checkVictory();
					switch (LevelController.mode) {
						case 0 : {
							if (++linearKills == 160) {
								LevelController.ghostKills = Math.max(0, LevelController.ghostKills - 50);
								LevelController.openDialog(8, 0);
								linearKills = 0;
							}
							break;
						}
						case 1 : {
							if (++LevelController.ghostCount >= LevelController.ghostTarget) {
								Ghost.active = false;
								openExit();
								pointArrow(exitSprite.x, exitSprite.y);
							}
							break;
						}
						default :
							break;
					}
					switch (ghost.kind) {
						case 0 : {
							int type = pickBonus(LevelController.mode == 0 ? GameCore.bonusOddsLinear : GameCore.bonusOddsFree, false);
							Cooldown drop = new Cooldown(type);
							drop.start(x, y);
							drop.offsetX = 0;
							drop.offsetY = 0;
							bonuses.addElement(drop);
							return;
						}
						case 1 : {
							int type;
							// A kind-1 ghost drops from ghostDropOdds only with a single ball in
							// play; otherwise it drops type 0, a freeze.
							if (counts[0] == 1) {
								type = pickDrop(GameCore.ghostDropOdds);
							} else {
								type = 0;
							}
							Cooldown drop = new Cooldown(type);
							drop.start(x, y);
							drop.offsetX = 0;
							drop.offsetY = 0;
							bonuses.addElement(drop);
							return;
						}
						case 2 : {
							int type = pickBonus(GameCore.specialDropOdds, true);
							Cooldown drop = new Cooldown(type);
							drop.start(x, y);
							bonuses.addElement(drop);
							break;
						}
						default :
							break;
					}
				}
				return;
			}
			case 15 :
				// With one ball: mode 0 level 0 and mode 1 level 0 spend a life and restart,
				// ending in state 8 at zero; on other levels mode 0 restarts while lives exceed 1
				// and falls back at 1, and mode 1 always falls back. With two balls the lost one
				// is removed and the rest shift down.
				if (counts[0] == 1) {
					LevelController.vibrate();
					switch (LevelController.mode) {
						case 0 :
							if (Engine.level == 0) {
								if (--LevelController.lives > 0) {
									state = 0;
									startDelay = 30;
									break;
								}
								state = 8;
								GameCore.fade(0, false);
								LevelController.showHint(2, 4);
								break;
							}
							if (LevelController.lives != 1) {
								if (LevelController.lives > 1) {
									state = 0;
									startDelay = 30;
									LevelController.lives--;
								}
								break;
							}
							GameCore.fade(0, false);
							state = 12;
							break;
						case 1 :
							if (Engine.level == 0) {
								if (--LevelController.lives == 0) {
									state = 8;
									GameCore.fade(0, false);
									LevelController.showHint(2, 4);
									break;
								}
								state = 0;
								startDelay = 30;
								break;
							}
							GameCore.fade(0, false);
							state = 12;
							break;
						default :
							break;
					}
				} else {
					for (int i = 0; i < maxBalls; i++) {
						if (balls[i] == eventBall) {
							for (int j = i; j < maxBalls - 1; j++) {
								balls[j] = balls[j + 1];
							}
							balls[maxBalls - 1] = null;
						}
					}
					counts[0]--;
					GameCore.powerUp = -1;
				}
				resetPowerUps();
				GameCore.playSound(4);
				return;
			// Saves the curve's first point in originX/originY and replaces it with the ball's
			// position, so a ride starts where the ball crossed the entry; the velocity is forced
			// downward.
			case 16 : {
				eventBall.originX = curves[curveEvent[0]][0].x;
				eventBall.originY = curves[curveEvent[0]][0].y;
				curves[curveEvent[0]][0].x = eventBall.position.x;
				curves[curveEvent[0]][0].y = eventBall.position.y;
				eventBall.state = 0;
				eventBall.reversed = false;
				eventBall.path = curves[curveEvent[0]];
				eventBall.curveProgress[0] = 0;
				eventBall.curveProgress[1] = 0;
				eventBall.velocity.x = 0;
				eventBall.velocity.y = FixedMath.abs(eventBall.velocity.y);
				eventBall.loops = curveLoops[curveEvent[0]];
				eventBall.curve = curveEvent[0];
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Each side's outer gate follows its flipper.
	 */
	private void setFlippers(boolean left, boolean raised) {
		if (left) {
			if (raised) {
				leftFlipper.activate();
				if (leftOuter != null) {
					leftOuter.activate();
				}
			} else {
				leftFlipper.reset();
				if (leftOuter != null) {
					leftOuter.reset();
				}
			}
		} else if (raised) {
			rightFlipper.activate();
			if (rightOuter != null) {
				rightOuter.activate();
			}
		} else {
			rightFlipper.reset();
			if (rightOuter != null) {
				rightOuter.reset();
			}
		}
	}

	/**
	 * Marks the level cleared and starts the stage flash; withFlash adds a 15-frame screen flash,
	 * and stageTicks of -1 keeps the alternate stage shown.
	 */
	private void startFlash(boolean first, boolean withFlash) {
		if (withFlash) {
			GameCore.flashTicks = 15;
		}
		GameCore.stageTicks = -1;
		LevelController.clearedMask |= 1 << Engine.level;
		flashing = true;
	}

	/**
	 * Preloads every sprite the level needs in one batch, then builds flipper, gate, ball and
	 * ghost sprites; gate positions come from rows of level, left x, left y, right x, right y.
	 */
	private void loadSprites() {
		GameCore.beginLoad();
		Sprite.preload(GameCore.ballSprite);
		Sprite.preload(GameCore.bigBallSprite);
		Sprite.preload(gateSpriteId);
		for (int i = 0; i < counts[2]; i++) {
			Sprite.preload(ghosts[i].spriteId);
		}
		if (leftInner != null && rightInner != null) {
			Sprite.preload(innerGateSpriteId);
		}
		if (leftOuter != null && rightOuter != null) {
			Sprite.preload(outerGateSpriteId);
		}
		Sprite.loadPending();
		GameCore.endLoad();
		leftFlipper.sprite = new Sprite(gateSpriteId);
		rightFlipper.sprite = new Sprite(gateSpriteId);
		leftFlipper.sprite.direction = 0;
		rightFlipper.sprite.direction = 1;
		if (leftInner != null && rightInner != null) {
			rightInner.sprite = new Sprite(innerGateSpriteId);
			leftInner.sprite = new Sprite(innerGateSpriteId);
			leftInner.sprite.direction = 0;
			rightInner.sprite.direction = 1;
			if (Engine.level == 6) {
				leftInner.sprite.x = GameConfig.innerGates[0];
				leftInner.sprite.y = GameConfig.innerGates[1];
				rightInner.sprite.x = GameConfig.innerGates[2];
				rightInner.sprite.y = GameConfig.innerGates[3];
			}
		}
		if (leftOuter != null && rightOuter != null) {
			leftOuter.sprite = new Sprite(outerGateSpriteId);
			rightOuter.sprite = new Sprite(outerGateSpriteId);
			leftOuter.sprite.direction = 0;
			rightOuter.sprite.direction = 1;
			if (Engine.level == 10) {
				leftOuter.sprite.x = GameConfig.outerGates[0];
				leftOuter.sprite.y = GameConfig.outerGates[1];
				rightOuter.sprite.x = GameConfig.outerGates[2];
				rightOuter.sprite.y = GameConfig.outerGates[3];
			}
		}
		for (int i = 0; i < GameConfig.gatePositions.length; i++) {
			if (Engine.level == GameConfig.gatePositions[i][0]) {
				leftFlipper.sprite.x = GameConfig.gatePositions[i][1];
				leftFlipper.sprite.y = GameConfig.gatePositions[i][2];
				rightFlipper.sprite.x = GameConfig.gatePositions[i][3];
				rightFlipper.sprite.y = GameConfig.gatePositions[i][4];
			}
		}
		resetBallSprite(0);
		for (int i = 0; i < counts[2]; i++) {
			ghosts[i].sprite = new Sprite(ghosts[i].spriteId);
			ghosts[i].init();
			ghosts[i].activate(false);
		}
		moveBall(balls[0], fastMode);
	}

	/**
	 * The sprite id equals the ball's slot so sprite event 3 can find the ball; it stays hidden
	 * until enterCurve shows it.
	 */
	private void resetBallSprite(int index) {
		balls[index].view = new Sprite(GameCore.ballSprite);
		balls[index].view.id = index;
		balls[index].view.restartAnimation(0);
		moveBall(balls[index], fastMode);
		balls[index].view.visible = false;
	}

	/**
	 * Releases balls, ghosts, sprites and gates before the inherited cleanup.
	 */
	public final void dispose() {
		AppScreen.images[31] = null;
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] != null) {
				balls[i].releaseResources();
				balls[i] = null;
			}
		}
		for (int i = 0; i < ghosts.length; i++) {
			ghosts[i].dispose();
			ghosts[i] = null;
		}
		if (launcherSprite != null) {
			Sprite.free(launcherSprite.handle);
			launcherSprite = null;
		}
		Sprite.free(GameCore.bigBallSprite);
		if (leftInner != null) {
			leftInner.release();
		}
		if (rightInner != null) {
			rightInner.release();
		}
		leftFlipper.release();
		rightFlipper.release();
		lines = null;
		barriers = null;
		ghosts = null;
		balls = null;
		bonuses.removeAllElements();
		bonuses = null;
		curves = null;
		curveTeleporter = null;
		curveLoops = null;
		curveEntries = null;
		curveExits = null;
		super.dispose();
	}

	/**
	 * Bit 1 raises the left side, 2 the right, 4 both; keys 5 raise both. Bit 0x10 in state 5
	 * gives the held ball its curve's exit vector and sets the timer to 1, ending the hold on the
	 * next update.
	 */
	public final void handleInput(int keys) {
		boolean both = (keys & 4) != 0;
		if ((keys & 1) == 0 && !both) {
			setFlippers(true, false);
		} else {
			setFlippers(true, true);
		}
		if ((keys & 2) == 0 && !both) {
			setFlippers(false, false);
		} else {
			setFlippers(false, true);
		}
		if ((keys & 0x10) != 0) {
			switch (state) {
				case 1 :
					return;
				case 5 :
					exitingBall.velocity.x = curveExits[exitingBall.curve].x;
					exitingBall.velocity.y = curveExits[exitingBall.curve].y;
					curveExitTimer = 1;
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Sorts trigger sprites by kind into the fields that drive play, links each to the group
	 * collectSprites built for its kind, and marks teleporters with three animations as one-way
	 * and dormant.
	 */
	private void setupSprites() {
		counts[6] = backSprites.length;
		counts[7] = midSprites.length;
		counts[8] = frontSprites.length;
		counts[9] = teleporters.length;
		Vector[] groups = new Vector[100];
		Vector curveMarkers = new Vector();
		Vector lightSprites = new Vector();
		Vector triggerList;
		int triggerCount = (triggerList = collectSprites(true, groups)).size();
		sprites = new Sprite[triggerCount];
		for (int i = 0; i < triggerCount; i++) {
			sprites[i] = (Sprite) triggerList.elementAt(i);
			int kind;
			if ((kind = sprites[i].kind) >= 0 && groups[kind].size() > 0) {
				int linkedCount = groups[kind].size();
				sprites[i].linked = new Sprite[linkedCount];
				for (int j = 0; j < linkedCount; j++) {
					sprites[i].linked[j] = (Sprite) groups[kind].elementAt(j);
				}
			}
			if (sprites[i].kind == -3) {
				// start at a random frame so these sprites do not animate in step
				int frame = Engine.randomRange(0, sprites[i].frameCount(sprites[i].animationIndex));
				sprites[i].setAnimation(sprites[i].animationIndex);
				sprites[i].setFrame(sprites[i].animationIndex, frame);
			}
			switch (sprites[i].kind) {
				case -16 :
					rightInner.marker = sprites[i];
					rightInner.marker.visible = false;
					break;
				case -15 :
					leftInner.marker = sprites[i];
					leftInner.marker.visible = false;
					break;
				case 0 :
					exitSprite = sprites[i];
					if (Engine.level != 3 && Engine.level != 6 && Engine.level != 10) {
						break;
					}
					exitSprite.touchable = true;
					break;
				case 2 :
					doorSprite = sprites[i];
					break;
				case 3 :
					goalSprite = sprites[i];
					goalSprite.touchable = true;
					break;
				case 4 :
					launcherSprite = sprites[i];
					break;
				case 7 :
					(GameCore.hintArrow = sprites[i]).visible = false;
					GameCore.hintMarker.visible = false;
					break;
				case 8 :
					paddle = new Repulsor(GameConfig.paddleMaxX, sprites[i].originY, GameConfig.paddleSize);
					paddle.strength = GameConfig.paddleStrength;
					paddleSprite = sprites[i];
					paddleState = sprites[i].direction == 0 ? 3 : 1;
					paddleSprite.visible = false;
					paddleTimer = Engine.randomRange(paddleWaitRange[0], paddleWaitRange[1]);
					break;
				case 20 :
					shieldMarkers[0] = sprites[i];
					shieldMarkers[0].visible = false;
					break;
				case 21 :
					shieldMarkers[1] = sprites[i];
					shieldMarkers[1].visible = false;
					shieldMarkers[1].direction = 1;
					break;
				case 24 :
					curveEndSprites[0] = sprites[i];
					break;
				case 25 :
					curveEndSprites[1] = sprites[i];
					break;
				case 26 :
				case 27 :
				case 28 :
					lampSprites[sprites[i].kind - 26] = sprites[i];
					break;
				case 30 : {
					for (int j = 0; j < 2; j++) {
						if (wanderers[j] == null) {
							wanderers[j] = sprites[i];
							wanderTimers[j] = Engine.nextRandom(60);
							wanderers[j].setAnimation(0);
							break;
						}
					}
					break;
				}
				case 31 :
					lockSprite = sprites[i];
					break;
				case 32 : {
					int slot = sprites[i].direction == 0 ? 0 : 1;
					pulseSprites[slot] = sprites[i];
					pulseTimer = 100;
					break;
				}
				case 34 :
					curveMarkers.addElement(sprites[i]);
					break;
				case 35 :
					lightSprites.addElement(sprites[i]);
					break;
				case 36 :
					if (LevelController.itemsFound[1]) {
						sprites[i].visible = false;
					}
					break;
				default :
					break;
			}
			if (sprites[i].kind <= -40 && sprites[i].kind > -50) {
				// Kinds -40 to -49 fill barrierSprites 0 to 9: -43 gives slot 3; these kinds are
				// also at or below -20 and so join meterSprites.
				barrierSprites[Math.abs(sprites[i].kind - -40)] = sprites[i];
			}
			if (sprites[i].kind <= -20) {
				if (meterSprites == null) {
					meterSprites = new Vector();
				}
				meterSprites.addElement(sprites[i]);
			}
		}
		teleportState = new int[teleporters.length];
		teleportTimers = new int[teleporters.length];
		teleportOneWay = new boolean[teleporters.length];
		for (int i = 0; i < counts[9]; i++) {
			if (teleporters[i].animationCount() == 3) {
				teleportState[i] = 2;
				teleportOneWay[i] = true;
			} else {
				teleportState[i] = 0;
				teleportOneWay[i] = false;
			}
		}
		for (int i = 0; i < curveSpriteIds.length; i++) {
			for (int j = 0; j < curveSpriteIds[i].size(); j++) {
				for (int k = 0; k < curveMarkers.size(); k++) {
					// Curve marker sprites are matched to curves by the ids each curve listed in
					// readCurve.
					if (((Integer) curveSpriteIds[i].elementAt(j)).intValue() == ((Sprite) curveMarkers.elementAt(k)).id) {
						curveSprites[i].addElement(curveMarkers.elementAt(k));
					}
				}
			}
		}
		lineLights = new Sprite[lightSprites.size()];
		for (int i = 0; i < lightSprites.size(); i++) {
			// Light sprites are stored by their own id, which is the light group index used by
			// hitLines.
			lineLights[((Sprite) lightSprites.elementAt(i)).id] = (Sprite) lightSprites.elementAt(i);
		}
	}

	/**
	 * Event 1 resets the launcher after the door, 2 launches ball 0 into curve 2, 3 frees the ball
	 * whose slot is the sprite id; the others hide a sprite or set its animation.
	 */
	public final void onSpriteEvent(Sprite sprite, int event) {
		switch (event) {
			case 1 :
				if (doorUsed) {
					launcherSprite.setAnimation(0);
					doorUsed = false;
				}
				break;
			case 2 :
				balls[0].onRail = false;
				balls[0].onPlunger = false;
				launcherSprite.setAnimation(1);
				enterCurve(balls[0], 2);
				break;
			case 3 :
				balls[sprite.id].view.setAnimation(Ball.DOWN);
				balls[sprite.id].locked = false;
				balls[sprite.id].onRail = false;
				break;
			case 4 :
				sprite.visible = false;
				break;
			case 9 :
				sprite.visible = false;
				break;
			case 11 :
				sprite.setAnimation(0);
				break;
			case 12 :
				sprite.setAnimation(0);
				break;
			case 13 :
				sprite.setAnimation(2);
				break;
			default :
				break;
		}
	}

	/**
	 * Each ball gets a fresh normal sprite at its old screen position with the normal radius of 9.
	 */
	private void resetPowerUps() {
		frozen = false;
		fastMode = false;
		for (int i = 0; i < counts[0]; i++) {
			balls[i].ghostly = false;
			balls[i].big = false;
			balls[i].view.flashing = 0;
			int x = balls[i].view.x;
			int y = balls[i].view.y;
			balls[i].view = new Sprite(GameCore.ballSprite);
			balls[i].view.x = x;
			balls[i].view.y = y;
			balls[i].radius = FixedMath.fromInt(9);
		}
		GameCore.powerUp = -1;
	}

	/**
	 * Code 34 fills the bar or sets the ghost count one short of its target; 51 adds cheatStep
	 * kills, and in mode 1 to the count as well; 119 sets 999 kills and ends the run.
	 */
	public final void applyCheat(int code) {
		switch (code) {
			case 34 :
				if (LevelController.mode == 0) {
					GameCore.progress = GameCore.maxProgress;
					return;
				}
				LevelController.ghostCount = LevelController.ghostTarget - 1;
				return;
			case 51 :
				if (LevelController.mode == 0) {
					LevelController.ghostKills += LevelController.cheatStep;
					return;
				}
				LevelController.ghostKills += LevelController.cheatStep;
				LevelController.ghostCount += LevelController.cheatStep;
				return;
			case 119 : {
				LevelController.ghostKills = 999;
				checkVictory();
				break;
			}
			default :
				break;
		}
	}
}
