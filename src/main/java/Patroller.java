/**
 * Models a two-position striker made of line segments, using the first shape while phase is 0 and
 * the second after it swings. reset sets phase 0. advancePhase moves phase 0 to phase 2 and, after
 * three more calls, to phase 1. collide uses the phase to choose between a plain line bounce and a
 * kick that sets the ball's velocity from its distance to origin. When automatic is set, push
 * triggers kicks from the ball's next position and a countdown, and activate turns that mode off.
 */
public final class Patroller {

    /**
     * 0 after reset, 2 after the first advancePhase, and 1 once phaseTimer has counted down from
     * 3.
     */
    private int phase;
    public Sprite sprite;
    public Sprite marker = null;
    private int phaseTimer;
    /**
     * Index 0 is the rest shape and index 1 the swung shape; currentBody and currentSensor point
     * into these arrays and stay null until reset, activate or advancePhase sets them.
     */
    Line[] bodies;
    Repulsor[] velocities;
    Line[] sensors;
    Line currentBody;
    Line currentSensor;
    public int side;
    public int reach;
    public Point origin;
    public Sprite animator;
    /** Works by itself (an inner gate that kicks the ball back), not moved by the keys. */
    public boolean automatic;
    private int autoTimer;
    /**
     * The box is read only in phase 2: a ball whose current or next position lies strictly inside
     * it counts as hit without the line test.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;



    /**
     * Leaves sprite, the line and sensor elements, reach and the box unset; these must be assigned
     * before reset or collide, which read them.
     */
    Patroller(int side) {
        this.side = side;
        this.bodies = new Line[2];
        this.velocities = new Repulsor[2];
        this.sensors = new Line[2];
        this.origin = new Point();

    }

    /**
     * Moves the sprite and, if present, the marker to the same point, animating each one first.
     */
    public final void setPosition(int x, int y) {

        sprite.animate();
        sprite.setPosition(x, y);

        if (marker != null) {

            marker.animate();
            marker.setPosition(x, y);

        }

    }

    /**
     * From phase 0 this switches to the swung shapes with phaseTimer 3. Each later call decrements
     * the timer, so the third such call moves to phase 1.
     */
    public final void advancePhase() {

        if (this.phase == 0) {

            this.phase = 2;
            this.phaseTimer = 3;
            this.currentBody = this.bodies[1];
            this.currentSensor = this.sensors[1];

        } else if (--this.phaseTimer == 0) {

            this.phase = 1;

        }

        this.sprite.setAnimation(1);

        if (this.marker != null) {

            this.marker.setAnimation(1);

        }

    }

    public final void reset() {

        this.phase = 0;
        this.currentBody = this.bodies[0];
        this.currentSensor = this.sensors[0];

        this.sprite.setAnimation(0);

        if (this.marker != null) {

            this.marker.setAnimation(0);

        }

    }

    public final void activate() {

        this.automatic = false;
        // a flipper that was down swings up first (phase 2 strikes the ball in its box)
        if (this.phase != 1) {
            this.advancePhase();
            return;
        }
        this.currentBody = this.bodies[1];
        this.currentSensor = this.sensors[1];

        this.sprite.setAnimation(1);

        if (this.marker != null) {

            this.marker.setAnimation(1);

        }

    }

    /**
     * Returns true when the ball hit the body or the rest sensor, after applying the bounce or
     * kick. A ball with state 0 skips the body tests and can only reach the sensor branch.
     */
    public final boolean collide(Ball ball) {
        Line body = this.currentBody;
        boolean collided = false;
        if (ball.state != 0) {
            // A locked ball lying on the rest shape is struck whenever the phase is 2.
            if (ball.locked && this.bodies[0].containsPoint(ball.position) && this.phase == 2) {
                collided = true;
            } else if ((this.phase != 2 || (ball.position.x <= this.minX || ball.position.x >= this.maxX || ball.position.y <= this.minY || ball.position.y >= this.maxY) && (ball.nextPosition.x <= this.minX || ball.nextPosition.x >= this.maxX || ball.nextPosition.y <= this.minY || ball.nextPosition.y >= this.maxY))) {
                int startProj = Vector2.dot(body.start.x - ball.position.x, body.start.y - ball.position.y, body.normal.x, body.normal.y);
                int lastProj = FixedMath.abs(Vector2.dotWithSpan(ball.nextPosition, body.start, body.normal));
                int endProj = Vector2.dot(body.start.x - ball.nextPosition.x, body.start.y - ball.nextPosition.y, body.normal.x, body.normal.y);
                // Opposite signs of the two dot values mean the step from position to nextPosition
                // crossed the line.
                boolean crossedLine = FixedMath.isNonNegative(startProj) != FixedMath.isNonNegative(endProj);
                if (lastProj < ball.radius || crossedLine) {
                    int proj = Vector2.dotWithSpan(ball.position, body.start, body.normal);
                    // Starting at the ball's position, the walk adds heading until the projection
                    // is at most radius + one. The hit counts only if that point lies on the
                    // segment; the ball is then moved there and its old position saved.
                    int step = ball.radius + FixedMath.one;
                    int nx = ball.position.x;
                    int ny = ball.position.y;
                    // Advance along the ball's velocity until it is within reach of the line
                    for (; proj > step; proj = Vector2.dotWithPoints(nx, ny, body.start.x, body.start.y, body.normal.x, body.normal.y)) {
                        nx += ball.heading.x;
                        ny += ball.heading.y;
                    }
                    if (body.contains(nx, ny)) {
                        ball.previousPosition.x = ball.position.x;
                        ball.previousPosition.y = ball.position.y;
                        ball.position.x = nx;
                        ball.position.y = ny;
                        collided = true;
                    }
                }
            } else {
                collided = true;
            }
        }

        if (collided) {
            if (this.phase != 0 && this.phase != 1) {
                int dx = ball.position.x - this.origin.x;
                int dy = ball.position.y - this.origin.y;
                int dist = Vector2.lengthOf(dx, dy);
                // Distance from origin as a fraction of reach: a ball at reach gives one, and a
                // ball halfway gives half.
                int normalizedDist = FixedMath.abs(FixedMath.div(dist, this.reach));
                if (ball.locked && this.phase == 2) {
                    int sx = body.normal.x;
                    int sy = body.normal.y;
                    // Shifts the shot's x by normalizedDist - 0.5, added for side 0 and subtracted
                    // otherwise. A ball at reach on side 0 therefore leaves along (normal.x +
                    // 2048, normal.y) at 12 bits, scaled by heldShotSpeed.
                    int targetX = this.side == 0
                        ? sx + (normalizedDist - GameConfig.halfStep)
                        : sx - (normalizedDist - GameConfig.halfStep);
                    ball.velocity.x = FixedMath.mul(targetX, GameConfig.heldShotSpeed);
                    ball.velocity.y = FixedMath.mul(sy, GameConfig.heldShotSpeed);
                    ball.locked = false;
                } else if (this.phase == 2) {
                    // x is 0.5 * (1 - normalizedDist), negative for side 0, and y is -one; the
                    // vector is then normalized and scaled to the old speed plus the kick. At
                    // normalizedDist 0.5 on side 0, x is -1024 before normalizing. An automatic
                    // gate flips y to +one and uses half of flipperKick, fromInt(15).
                    int speed = ball.getSpeed();
                    ball.velocity.x = 0;
                    ball.velocity.y = -FixedMath.one;
                    int add;
                    if (this.automatic) {
                        add = FixedMath.div(GameConfig.flipperKick, FixedMath.two);
                        ball.velocity.y = -ball.velocity.y;
                    } else {
                        add = GameConfig.flipperKick;
                    }
                    if (this.side == 0) {
                        ball.velocity.x = -FixedMath.mul(GameConfig.halfStep, FixedMath.one - normalizedDist);
                    } else {
                        ball.velocity.x = FixedMath.mul(GameConfig.halfStep, FixedMath.one - normalizedDist);
                    }
                    Vector2.normalizeInPlace(ball.velocity);
                    Vector2.scale(ball.velocity, add + speed);
                }
            } else {
                // In phases 0 and 1 the ball bounces off the current line instead of being kicked.
                this.currentBody.bounce(ball);
            }
            return true;
        } else {
            // The sensor is checked only for a gate that is key-driven and not in phase 2.
            if (!this.automatic && (this.phase == 0 || this.phase == 1) && this.currentSensor.hits(ball)) {
                this.currentSensor.bounce(ball);
                return true;
            }
            return false;
        }
    }



    public final void push(Ball ball) {

        if (!this.automatic) {

            return;
        }

        // A kick sets autoTimer to 3, so if the ball leaves the kick zone, the third push after
        // the last kick resets the gate; each new kick restarts the count.
        if (--this.autoTimer == 0) {

            this.reset();


        } else if (Vector2.dotWithSpan(ball.nextPosition, this.bodies[0].start, this.bodies[0].normal) < GameConfig.gateKickRange && (this.side == 0 ? ball.nextPosition.x < this.bodies[0].end.x : ball.nextPosition.x > this.bodies[0].start.x)) {

            // Reached when nextPosition's dotWithSpan value against the rest body is below
            // gateKickRange and its x lies before the rest body's end (side 0) or beyond its start
            // (other side).
            this.advancePhase();
            this.autoTimer = 3;

        }

    }

    /** Tells whether the gate works by itself and is shown. */
    public final boolean isActive() {

        return this.automatic && this.sprite.visible;

    }

    /** Puts the gate down and ends its count to the next move. */
    public final void stop() {

        this.autoTimer = 0;
        this.reset();

    }

    /** Hides the gate and its marker. */
    public final void hide() {

        this.sprite.visible = false;

        if (this.marker != null) {

            this.marker.visible = false;

        }

    }

    /** Animates and draws the gate at its position plus the offset. */
    public final void render(int offsetX, int offsetY) {

        this.sprite.animate();
        this.sprite.render(offsetX, offsetY);

    }

    public final boolean hasCompanion() {

        if (this.marker != null) {

            return true;

        }

        return false;
    }

    public final void pulseCompanion() {

        if (this.hasCompanion()) {

            this.marker.setAnimation(3);

        }

    }

    public final void release() {

        // After this, bodies and sensors are null, so reset, which reads bodies[0], would throw
        // NullPointerException; the object should not be used again.
        Sprite.free(this.sprite.handle);

        if (this.marker != null) {

            Sprite.free(this.marker.handle);
            this.marker = null;

        }

        this.bodies = null;
        this.sensors = null;
        this.velocities = null;
        this.animator = null;


    }

}
