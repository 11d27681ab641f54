/*
 * Runs one level of a ball game in fixed-point math. loadLevel reads the level's lines, start
 * values, warp zones and five sprite layers from a DataReader. buildObjectLists then sorts the
 * touchable sprites into switches, hazards, breakable walls, pickups and warp exits, and stores
 * each group's size in a slot of the shared counts array. On each tick, applyInput turns direction
 * bits into acceleration, and updateGame steps a state machine (0 countdown, 1 play, 3 exit
 * reached, 5 fade-in, 6 time out) that resolves touches, bounces and warps before moving the ball.
 */
import java.util.Vector;

public final class LevelScreen extends GameCore {

	private Sprite[] switches, breakableWalls, hazards;
	private Line[][] hazardBounds, breakableWallBounds;
	/**
	 * One entry per hazard, indexed by hazard id: 0 while the hazard's lines still bounce the
	 * ball, and 1 once its switch has been touched.
	 */
	private int[] switchStates;
	private Line[] borderLines;
	private Ball player;
	private int exitY;
	private Vector pickups;
	/**
	 * Fixed-point position the ball is dropped at when a running warp finishes.
	 */
	private int warpX, warpY;
	/**
	 * Ticks an axis has been held; 0 means no input on that axis, which lets updateGame decelerate
	 * it.
	 */
	private int moveRepeatX, moveRepeatY;
	/**
	 * Speed removed per tick from an axis with no input: 0.25 falls to 0.15, then 0.05, then
	 * clamps at 0.
	 */
	private static int decelStep = FixedMath.parseFixed("0.1");
	private int accelX, accelY;
	/**
	 * Added to accelX or accelY on each held tick, up to maxAccel.
	 */
	private int accelIncrement = FixedMath.parseFixed("0.0005");
	private static int maxAccel = FixedMath.parseFixed("0.02");

	private int halfFrameCount;
	private int stageCount;
	private int startX, startY, startVelX, startVelY;
	/**
	 * One row per zone: columns 0 to 3 hold the left, top, right and bottom edges in raw view
	 * coordinates, and columns 4 and 5 hold the fixed-point target position.
	 */
	private int[][] warpZones;
	/**
	 * Exit sprites of each zone, indexed like warpZones; while the ball overlaps one of them, that
	 * zone does not warp.
	 */
	private Sprite[][] warpExits;

	/**
	 * Per breakable wall: 0 means intact, and 3 means broken, after which its lines are no longer
	 * tested.
	 */
	private int[] breakableWallHits;
	private static int timerStep = FixedMath.parseFixed("0.5");

	// sprite layers: walls, moving walls, objects (warps, switches, pickups), effects
	private Sprite[] solidSprites, solidSprites_Moving, objSprites, effectSprites;
	// the sprite that shows a pickup's effect
	private Sprite effectSprite;
	// sprite type of the ball
	private int ballType;
	// speed limit per axis and its square
	private int maxAxisSpeed, maxAxisSpeedSq;
	// countdown before the ball is released, and its start value
	private int introTicks, introTicksStart = 30;

	public LevelScreen() {
		accelX = accelY = FixedMath.fromInt(0);
		counts = new int[10];
		pickups = new Vector();
	}

	/**
	 * Load level background sprites, static sprites, animated sprites, and level lines
	 * 
	 */

	public final void loadLevel(DataReader dis) {
		LevelController.tilted = false;
		FADE_STEP = GameConfig.fadeSpeed;

		// Fields are read strictly in file order; the discarded readShort and readByte calls skip
		// values so that later reads stay aligned.
		borderLines = readLines(dis);
		counts[0] = borderLines.length;
		// Gravity is stored in hundredths, so a raw 50 gives 0.5 in fixed point.
		gravity = FixedMath.div(FixedMath.fromInt(dis.readShort()), FixedMath.fromInt(100));
		ballType = dis.readByte();
		maxProgress = FixedMath.fromInt(dis.readShort());

		exitY = dis.readShort();
		dis.readShort();
		startX = FixedMath.fromInt(dis.readShort());
		startY = FixedMath.fromInt(dis.readShort());
		startVelX = FixedMath.fromInt(dis.readShort());
		startVelY = FixedMath.fromInt(dis.readShort());

		maxAxisSpeed = FixedMath.fromInt(dis.readByte());
		maxAxisSpeedSq = FixedMath.mul(maxAxisSpeed, maxAxisSpeed);

		stageCount = FixedMath.fromInt(dis.readByte());
		dis.readShort();
		player = new Ball();
		player.position.x = startX;
		player.position.y = startY;
		player.radius = FixedMath.fromInt(9);
		player.frames = 2;
		player.gravity = gravity;

		short zoneCount = dis.readShort();
		// buildObjectLists later sizes the warp exit groups by this zone count, so every exit
		// sprite id must be below it.
		warpZones = new int[zoneCount][6];

		for (int i = 0; i < zoneCount; i++) {
			dis.readByte();
			warpZones[i][0] = dis.readShort();
			warpZones[i][1] = dis.readShort();
			warpZones[i][2] = dis.readShort();
			warpZones[i][3] = dis.readShort();
			warpZones[i][4] = FixedMath.fromInt(dis.readShort());
			warpZones[i][5] = FixedMath.fromInt(dis.readShort());

			dis.readShort();
		}

		dis.readShort();
		// The five layers are read in this order; objSprites also feeds counts[1] and the portal
		// scan in updateGame.
		backSprites = readSprites(dis, true);
		solidSprites = readSprites(dis, true);
		solidSprites_Moving = readSprites(dis, true);
		objSprites = readSprites(dis, true);
		effectSprites = readSprites(dis, true);
		counts[1] = objSprites.length;

		tileMap = new TileMap(Engine.screenWidth, Engine.screenHeight);
		loadBackground(Engine.level, tileMap);
		initPlayfield();
		Sprite.preload(ballType);
		Sprite.loadPending();
		// Needs effectSprites from above; it also resets the warp timer and the countdown.
		clearPlayfield();
		player.view = new Sprite(ballType);
		player.view.visible = false;
		halfFrameCount = FixedMath.fromInt(player.view.animationCount() >> 1);
		viewX = 0;
		viewY = 0;
		// Must run after the sprite layers and warpZones are loaded.
		buildObjectLists();

		marginLeft = 40;
		marginTop = 60;
		marginRight = 40;
		marginBottom = 60;

		int angle = FixedMath.toRadians(FixedMath.fromInt(viewAngles[Engine.level]));
		Viewport.setBounds(FixedMath.fromInt(Engine.halfWidth), FixedMath.fromInt(0), FixedMath.fromInt(100), angle);
		Viewport.setScreenHeight(FixedMath.fromInt(Engine.screenHeight));

		// Fades in under state 5; when the fade ends, updateGame calls restart, which starts the
		// countdown.
		fade(0, true);
		state = 5;
		progress = maxProgress;
		nearFull = false;

		if (LevelController.mode == 1 && !LevelController.resumed)
			LevelController.resumed = false;
	}

	/**
	 * Later draws cover earlier ones, so moving solids pass over the ball and the effect sprite
	 * sits on top of everything.
	 */
	public final void render(Painter g) {
		tileMap.render(tileScrollX, tileScrollY);
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

		for (int i = 0; i < backSprites.length; i++)
			backSprites[i].render(viewX, viewY);
		for (int i = 0; i < solidSprites.length; i++)
			solidSprites[i].render(viewX, viewY);
		for (int i = 0; i < objSprites.length; i++)
			objSprites[i].render(viewX, viewY);
		player.view.render(viewX, viewY);
		for (int i = 0; i < solidSprites_Moving.length; i++)
			solidSprites_Moving[i].render(viewX, viewY);

		effectSprite.render(viewX, viewY);
		// Hidden after every frame; the touch handling in updateGame must set it visible again on
		// each tick the ball stays on a trigger.
		effectSprite.visible = false;

		drawOverlay(g);
	}

	/**
	 * One tick: the state switch runs the play logic, then deceleration, ball movement, animation
	 * and camera follow run in every state.
	 */
	public final void updateGame() {
		switch (state) {
		case 0:
			// countdown before the ball is released
			if (--introTicks == 0) {
				releaseBall(player);
				state = 1;
			}
			break;

		case 1:
			// ball in play
			LevelController.scoreBonus = 0;

			switch (LevelController.mode) {

			case 0:
				// Timed mode takes 0.5 off the timer each tick; reaching 0 fades out into state 6.
				progress = Math.max(0, progress - timerStep);

				if (progress == 0) {
					state = 6;
					fade(0, false);
				}

				// True below a quarter of the full timer, for example under 25 when maxProgress is
				// 100.
				nearFull = progress < maxProgress * 25 / 100;
				break;

			case 1:
				// Mode 1 drains 25 raw units per tick. When empty, it opens dialog 8, takes up to
				// 20 from ghostKills without going below 0, and refills to 100000.
				progress = FixedMath.max(0, progress - 25);
				if (progress == 0) {
					LevelController.openDialog(8, 1);
					LevelController.ghostKills = Math.max(0, LevelController.ghostKills - 20);
					progress = 100000;
				}
				break;
			}

			Ball ball = player;

			// The move is predicted before any collision test, and heading becomes the unit
			// direction of the velocity.
			ball.predictMove();

			ball.heading.x = ball.velocity.x;
			ball.heading.y = ball.velocity.y;
			Vector2.normalizeInPlace(ball.heading);

			ball = player;
			final int count = sprites.length;
			for (int i = 0; i < count; i++) {
				Sprite s;

				// A sprite is skipped if hidden, if untouchable while the ball is in state 0, or
				// if touched within the last 50 frames. The first overlap ends the scan, so at
				// most one touch is handled per tick.
				if (!(s = sprites[i]).visible)
					continue;
				if (ball.state == 0 && !s.touchable)
					continue;
				if (Engine.frameIndex - s.lastTouch <= 50)
					continue;
				if (Sprite.overlaps(ball.view, 0, 0, s, 0, 0)) {
					s.lastTouch = Engine.frameIndex;

					switch (s.kind) {
					case 3:
						if (s.animationIndex != 1) {
							effectSprite.visible = true;
							effectSprite.x = s.x;
							effectSprite.y = s.y - 10;
							effectSprite.setAnimation(2);
							// Resetting lastTouch to 0 removes the 50-frame wait, so the effect
							// appears again on every tick the ball stays on the sprite.
							s.lastTouch = 0;
						}
						break;

					case 5:
						if (s.animationIndex != 3) {
							effectSprite.visible = true;
							effectSprite.x = s.x;
							effectSprite.y = s.y - 10;
							effectSprite.setAnimation(1);
							s.lastTouch = 0;
						}
						break;

					case 6:
						if (s.animationIndex != 3) {
							effectSprite.visible = true;
							effectSprite.x = s.x;
							effectSprite.y = s.y - 10;
							effectSprite.setAnimation(1);
							s.lastTouch = 0;
						}
						break;

					case 4:
						// The pickup vanishes and its animationIndex picks the reward: 4 gives a
						// life, 8 refills the timer by param capped at maxProgress, and 9 and 11
						// add 1 and 10 bonus points.
						s.visible = false;
						switch (s.animationIndex) {
						case 4:
							LevelController.lives++;
							playSound(6);
							break;

						case 8:
							progress = Math.min(maxProgress, progress + FixedMath.fromInt(s.param));
							playSound(1);
							break;

						case 9:
							LevelController.bonusPoints++;
							playSound(3);
							break;

						case 11:
							LevelController.bonusPoints += 10;
							playSound(3);
							break;
						}
						break;

					case 10:
						ball.velocity.y += GameConfig.pushSpeed;
						s.setAnimation(2);
						break;

					case 11:
						s.setAnimation(0);
						break;

					}
					break;
				}
			}

			ball = player;

			// Only hazards whose switchStates entry is still 0 bounce the ball; the first line hit
			// ends the loop, so at most one hazard bounce happens per tick.
			for (int i = 0; i < counts[3]; i++) {
				if (switchStates[i] == 0) {
					if (hazardBounds[i][0].hits(ball)) {
						hazardBounds[i][0].bounce(ball);
						break;
					} else if (hazardBounds[i][1].hits(ball)) {
						hazardBounds[i][1].bounce(ball);
						break;
					}
				}
			}

			ball = player;

			// Speed is sampled before the bounce, and one wall contact per tick ends the outer
			// loop.
			outer: for (int i = 0; i < counts[8]; i++) {
				if (breakableWalls[i].kind == 5) {

					// Kind 5 breaks at once: a hit faster than 3 sets its hits to 3 and shows
					// frame 3, while a slower hit only bounces.
					if (breakableWallHits[i] == 0) {
						final int speed = ball.getSpeed();
						for (int j = 0; j < 2; j++) {
							if (breakableWallBounds[i][j].hits(ball)) {
								breakableWallBounds[i][j].bounce(ball);
								if (speed > FixedMath.fromInt(3)) {
									breakableWallHits[i] = 3;
									breakableWalls[i].setAnimation(3);
								}
								playSound(7);
								playSound(7);
								LevelController.vibrate();
								break outer;
							}
						}
					}
				}
				if (breakableWalls[i].kind == 6) {
					if (breakableWallHits[i] < 3) {
						final int speed = ball.getSpeed();
						for (int j = 0; j < 2; j++) {
							if (breakableWallBounds[i][j].hits(ball)) {
								breakableWallBounds[i][j].bounce(ball);
								if (speed > FixedMath.fromInt(2)) {
									// Kind 6 cracks one frame per hit faster than 2. With 4 frames
									// and animationIndex -1, hits show frames 1, 2 and 3; reaching
									// the last frame sets hits to 3 so its lines stop colliding.
									final int frame = Math.min(Math.max(0, breakableWalls[i].animationIndex) + 1, breakableWalls[i].animationCount() - 1);
									breakableWallHits[i] = frame == breakableWalls[i].animationCount() - 1 ? 3 : 0;
									breakableWalls[i].setAnimation(frame);
									playSound(7);
									LevelController.vibrate();
								}
								break outer;
							}
						}
					}
				}
			}

			ball = player;
			// Border lines only bounce the ball once it has left state 0.
			for (int i = 0; i < counts[0]; i++)
				if (ball.state != 0)
					if (borderLines[i].hits(ball)) {
						borderLines[i].bounce(ball);
					}

			boolean warped = false;

			ball = player;

			// warpTimer is -1 when idle; otherwise it is decremented here, and reaching 0 drops
			// the ball at the warp target and releases it.
			if (warpTimer == -1 || --warpTimer != 0) {
				int i = 0, zones = warpZones.length;
				zoneLoop: for (; i < zones; i++) {
					// Zone edges are exclusive and are compared with the ball's view position, not
					// its fixed-point position.
					if ((ball.view.x > warpZones[i][0] && ball.view.x < warpZones[i][2] && ball.view.y > warpZones[i][1] && ball.view.y < warpZones[i][3])) {
						// touching one of the zone's exits cancels the zone check
						for (int v = 0; v < warpExits[i].length; v++)
							if (Sprite.overlaps(ball.view, 0, 0, warpExits[i][v], 0, 0))
								break zoneLoop;

						// Entering a zone while idle captures the ball, stops it and starts
						// warpDelay ticks of waiting; during a running warp, being inside a zone
						// only marks warped.
						if (warpTimer == -1) {
							captureBall(ball);
							warpTimer = warpDelay;
							warpX = warpZones[i][4];
							warpY = warpZones[i][5];
							ball.velocity.x = 0;
							ball.velocity.y = 0;
						}
						warped = true;
						break;
					}
				}
			} else {
				ball.position.x = warpX;
				ball.position.y = warpY;
				releaseBall(ball);
				warpTimer = -1;
			}

			// Outside any zone, a running timer at 1 finishes the warp a tick early with the ball
			// stopped; while idle, portal sprites of kind 1 are checked instead.
			if (!warped) {
				ball = player;
				if (warpTimer != -1) {
					if (warpTimer == 1) {
						ball.position.x = warpX;
						ball.position.y = warpY;
						releaseBall(ball);
						warpTimer = -1;

						ball.velocity.x = 0;
						ball.velocity.y = 0;
					}
				} else {
					int i = 0;
					for (; i < counts[1]; i++) {
						final Sprite s = objSprites[i];
						if (s.kind == 1) {

							if (Sprite.overlaps(ball.view, 0, 0, s, 0, 0)) {
								if (warpTimer == -1) {
									captureBall(ball);
									warpTimer = warpDelay;
									warpX = s.originX;
									warpY = s.originY;
									// This velocity carries the ball onto the portal over
									// warpDelay ticks: a portal at x 100, the ball at 40 and 30
									// ticks give 2 per tick.
									ball.velocity.x = FixedMath.div(FixedMath.fromInt(s.x) - ball.position.x, FixedMath.fromInt(warpDelay));
									ball.velocity.y = FixedMath.div(FixedMath.fromInt(s.y) - ball.position.y, FixedMath.fromInt(warpDelay));
								}
								break;
							}
						}
					}
				}
			}

			Sprite sw;

			// A visible switch touched by the ball turns off the hazard with the same id, starts
			// that hazard's animation and hides itself; at most one switch fires per tick.
			for (int i = 0; i < counts[4]; i++) {
				if (!(sw = switches[i]).visible)
					continue;

				if (Sprite.overlaps(player.view, 0, 0, sw, 0, 0)) {
					final int id = sw.id;
					switchStates[id] = 1;
					hazards[id].setAnimation(1);
					hazards[id].animate();
					sw.visible = false;
					playSound(3);
					break;
				}
			}

			// Passing exitY by view y ends the level: 100 is added to ghostKills, the ball stops,
			// and the fade-out leads through state 3.
			if (player.view.y > exitY) {
				LevelController.ghostKills += 100;
				state = 3;
				fade(0, false);
				LevelController.showHint(2, 7);
				playSound(5);

				player.velocity.x = 0;
				player.velocity.y = 0;
			}

			// Each axis is clamped to plus or minus maxAxisSpeed on its own.
			player.velocity.x = player.velocity.x > 0 ? FixedMath.min(player.velocity.x, maxAxisSpeed) : FixedMath.max(player.velocity.x, -maxAxisSpeed);
			player.velocity.y = player.velocity.y > 0 ? FixedMath.min(player.velocity.y, maxAxisSpeed) : FixedMath.max(player.velocity.y, -maxAxisSpeed);

			player.update();

			break;

		case 3:
			// ball fell below the level
			MusicPlayer.stop();
			// Once the fade ends, each room group of this level is set as a bit in unlockedMask
			// before the next stage is entered.
			if (!isFading()) {
				for (int u = 0; u < GameConfig.roomGroups[Engine.level].length; u++)
					LevelController.unlockedMask |= (1 << GameConfig.roomGroups[Engine.level][u]);

				LevelController.enterStage();
			}
			break;

		case 5:
			if (!isFading()) {
				restart();
				LevelController.showRoomHint();
			}
			break;

		case 6:
			// time ran out
			if (!isFading()) {
				LevelController.fallBack();
			}
			break;
		}

		// With no input on an axis, velocity eases toward 0 by decelStep in every state and never
		// crosses zero.
		if (moveRepeatX == 0)
			if (player.velocity.x > 0)
				player.velocity.x = FixedMath.max(0, player.velocity.x - decelStep);
			else if (player.velocity.x < 0)
				player.velocity.x = FixedMath.min(0, player.velocity.x + decelStep);

		if (moveRepeatY == 0)
			if (player.velocity.y > 0)
				player.velocity.y = FixedMath.max(0, player.velocity.y - decelStep);
			else if (player.velocity.y < 0)
				player.velocity.y = FixedMath.min(0, player.velocity.y + decelStep);

		moveBall(player, false);

		for (int i = 0; i < solidSprites_Moving.length; i++)
			solidSprites_Moving[i].animate();
		for (int i = 0; i < backSprites.length; i++)
			backSprites[i].animate();
		for (int i = 0; i < solidSprites.length; i++)
			solidSprites[i].animate();
		for (int i = 0; i < objSprites.length; i++)
			objSprites[i].animate();

		effectSprite.animate();

		followBall(player);
		scroll(20, 20);
	}

	/**
	 * Direction of the previous accelerate call, or -1 before the first call.
	 */
	private int lastDirection = -1; 

	// directions 0 and 1 push along x, 2 and 3 along y
	private void accelerate(int direction) {
		
		// The push uses the acceleration and repeat count from before this call. Calls give pushes
		// of 0, then 0.0005 times 1, then 0.001 times 2, as acceleration rises by 0.0005 per call
		// up to 0.02. Reversing on an axis applies one push, then resets that axis.
		int speed;
		
		if (direction == 0 || direction == 1) {
			speed = FixedMath.mul(accelX, FixedMath.fromInt(moveRepeatX));
			moveRepeatX++;
			accelX = FixedMath.min(maxAccel, accelX + accelIncrement);
			
			// Direction 0 adds the push to x velocity and direction 1 subtracts it.
			player.velocity.x += (direction == 0) ? speed : -speed;
			
			 if ((lastDirection == 1 && direction == 0) ||
		                (lastDirection == 0 && direction == 1)) {
		            moveRepeatX = 0;
		            accelX = 0;
		        }
		} else {
			speed = FixedMath.mul(accelY, FixedMath.fromInt(moveRepeatY));
			moveRepeatY++;
			accelY = FixedMath.min(maxAccel, accelY + accelIncrement);
			
			// Direction 3 adds the push to y velocity and direction 2 subtracts it.
			player.velocity.y += (direction == 3) ? speed : -speed;
			
			if ((lastDirection == 2 && direction == 3) ||
	                (lastDirection == 3 && direction == 2)) {
	            moveRepeatY = 0;
	            accelY = 0;
	        }
		}
		
		lastDirection = direction;
	}

	/**
	 * Drops this level's references before the base class disposes.
	 */
	public final void dispose() {
		AppScreen.images[31] = null;
		hazardBounds = null;
		breakableWallBounds = null;
		borderLines = null;
		player = null;
		super.dispose();
	}

	public final void applyInput(int k) {
		// Bit 0x10 restarts only in state 4 and clears the controller's dialog state.
		if ((k & 0x10) != 0)
			if (state == 4) {
				restart();

				LevelController.lines = null;
				LevelController.dialogBlocking = false;
				LevelController.hasIcon = false;
			}

		// Bits 1 and 2 steer x (directions 1 and 0), and bits 4 and 8 steer y (directions 2 and
		// 3); both bits of one axis can fire in the same call.
		if ((k & 1) != 0)
			accelerate(1);

		if ((k & 2) != 0)
			accelerate(0);

		if ((k & 4) != 0)
			accelerate(2);

		if ((k & 8) != 0)
			accelerate(3);

		// An axis with neither bit set resets its repeat count, which lets updateGame decelerate
		// it; accelX and accelY keep their values.
		if ((k & 2) == 0 && (k & 1) == 0)
			moveRepeatX = 0;

		if ((k & 8) == 0 && (k & 4) == 0)
			moveRepeatY = 0;
	}

	/**
	 * Handles the levels logical objects
	 * 
	 */

	public final void onObjectEvent(Sprite s, int action) {
		// Actions 3 and 4 change the ball, 5 and 9 hide s, and 12 returns s to frame 0; other
		// actions do nothing.
		switch (action) {
		case 3:
			player.view.setAnimation(Ball.DOWN);
			player.steering = false;
			break;

		case 4:
			player.hideView();
			break;

		case 5:
			s.visible = false;
			break;

		case 9:
			s.visible = false;
			break;

		case 12:
			s.setAnimation(0);
			break;
		}
	}

	/**
	 * Resets the level for another attempt.
	 * 
	 */

	private void restart() {
		// Puts the ball back to its loaded start values, hidden, with a fresh countdown in state
		// 0; only timed mode 0 refills the timer.
		player.position.x = startX;
		player.position.y = startY;
		player.velocity.x = startVelX;
		player.velocity.y = startVelY;
		player.hideView();

		introTicks = introTicksStart;
		state = 0;

		switch (LevelController.mode) {

		case 1:
			break;
		case 0:
			progress = maxProgress;
			break;
		}
	}

	/** Readies the effect sprite, the pickup list and the release countdown of a new room. */
	private void clearPlayfield() {
		// A level without effect sprites gets one from the default sheet, so render and updateGame
		// always have a sprite to use.
		effectSprite = effectSprites.length > 0 ? effectSprites[0] : new Sprite(GameCore.defaultSheet);
		effectSprite.visible = false;
		pickups.removeAllElements();
		warpTimer = -1;
		introTicks = introTicksStart;
	}

	/**
	 * Every collected sprite is kept in sprites, and its kind chooses a group: 2 switch, 3 hazard,
	 * 4 pickup, 5 and 6 breakable wall, 8 warp exit.
	 */
	private void buildObjectLists() {
		Vector switchI = new Vector();
		Vector hazardI = new Vector();
		Vector walls = new Vector();
		Vector[] warpExitsVec = new Vector[warpZones.length];

		counts[5] = backSprites.length;
		counts[6] = solidSprites.length;
		counts[7] = solidSprites_Moving.length;

		Vector vec = collectSprites(false, new Vector[counts[5] + counts[7] + counts[6]]);

		final int s = vec.size();

		sprites = new Sprite[s];

		for (int i = 0; i < s; i++) {
			sprites[i] = (Sprite) vec.elementAt(i);
			switch (sprites[i].kind) {
			case 2:
				switchI.addElement(new Integer(i));
				break;

			case 3:
				hazardI.addElement(new Integer(i));
				break;

			case 4:
				pickups.addElement(sprites[i]);
				break;

			case 5:
			case 6:
				walls.addElement(new Integer(i));
				break;

			case 8:
				// A warp exit's id is its zone index and must be below warpZones.length.
				int u = sprites[i].id;

				if (warpExitsVec[u] == null)
					warpExitsVec[u] = new Vector();

				warpExitsVec[u].addElement(sprites[i]);

				break;
			}
		}

		counts[4] = switchI.size();
		counts[3] = hazardI.size();
		counts[8] = walls.size();

		switches = new Sprite[counts[4]];
		breakableWalls = new Sprite[counts[8]];
		hazards = new Sprite[counts[3]];

		// Sized by the hazard count, because a switch's id indexes the hazard it turns off.
		switchStates = new int[counts[3]];
		breakableWallHits = new int[counts[8]];
		breakableWallBounds = new Line[counts[8]][2];

		for (int i = 0; i < counts[8]; i++) {
			final int j = ((Integer) walls.elementAt(i)).intValue();
			final Sprite w = (Sprite) vec.elementAt(j);

			breakableWalls[i] = sprites[j];
			breakableWallHits[i] = 0;
			breakableWallBounds[i][0] = new Line();
			breakableWallBounds[i][1] = new Line();

			// Each wall gets two parallel lines: the top one runs left from the origin for
			// wallLength, and the lower one runs back to the right, wallOffset below.
			breakableWallBounds[i][0].set(w.originX, w.originY, w.originX - GameConfig.wallLength, w.originY, GameConfig.wallKick, GameConfig.wallFriction, GameConfig.wallRestitution, false);
			breakableWallBounds[i][1].set(w.originX - GameConfig.wallLength, w.originY + GameConfig.wallOffset, w.originX, w.originY + GameConfig.wallOffset, GameConfig.wallKick, GameConfig.wallFriction, GameConfig.wallRestitution, false);
		}

		for (int i = 0; i < counts[4]; i++)
			switches[i] = sprites[((Integer) switchI.elementAt(i)).intValue()];

		hazardBounds = new Line[counts[3]][2];

		for (int i = 0; i < counts[3]; i++) {
			final int j = ((Integer) hazardI.elementAt(i)).intValue();
			final Sprite w = (Sprite) vec.elementAt(j);
			final int id = w.id;
			// Hazards are stored at their id, not in scan order, so ids must be distinct and below
			// the hazard count.
			hazards[id] = w;
			hazardBounds[id][0] = new Line();
			hazardBounds[id][1] = new Line();

			hazardBounds[id][0].set(w.originX, w.originY, w.originX - GameConfig.wallLength, w.originY, GameConfig.wallKick, GameConfig.wallFriction, GameConfig.wallRestitution, false);
			hazardBounds[id][1].set(w.originX - GameConfig.wallLength, w.originY + GameConfig.wallOffset, w.originX, w.originY + GameConfig.wallOffset, GameConfig.wallKick, GameConfig.wallFriction, GameConfig.wallRestitution, false);
		}

		warpExits = new Sprite[warpExitsVec.length][];
		for (int i = 0; i < warpExitsVec.length; i++) {
			// Zones without exit sprites get empty arrays, so the zone loop in updateGame needs no
			// null checks.
			final int n = warpExitsVec[i] == null ? 0 : warpExitsVec[i].size();
			warpExits[i] = new Sprite[n];
			for (int j = 0; j < n; j++)
				warpExits[i][j] = (Sprite) warpExitsVec[i].elementAt(j);
		}
	}

	public final void applyCheat(int code) {
		switch (code) {

		case 34:

			// Moves the ball's view 5 past exitY, the test that ends the level during play.
			player.view.y = exitY + 5;

			break;

		}
	}
}
