public final class Patroller {

    private int phase;
    public Sprite mainRoute;
    public Sprite backupRoute = null;
    private int phaseTimer;
    Line[] bodies;
    Repulsor[] velocities;
    Line[] altBodies;
    Line currentBody;
    Line currentSensor;
    public int side;
    public int reach;
    public Point origin;
    public Sprite animator;
    /** Works by itself (an inner gate that kicks the ball back), not moved by the keys. */
    public boolean disabled;
    private int disableTimer;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;



    Patroller(int side) {
        this.side = side;
        this.bodies = new Line[2];
        this.velocities = new Repulsor[2];
        this.altBodies = new Line[2];
        this.origin = new Point();

    }

    public final void setPosition(int x, int y) {

        mainRoute.animate();
        mainRoute.setPosition(x, y);

        if (backupRoute != null) {

            backupRoute.animate();
            backupRoute.setPosition(x, y);

        }

    }

    public final void advancePhase() {

        if (this.phase == 0) {

            this.phase = 2;
            this.phaseTimer = 3;
            this.currentBody = this.bodies[1];
            this.currentSensor = this.altBodies[1];

        } else if (--this.phaseTimer == 0) {

            this.phase = 1;

        }

        this.mainRoute.setAnimation(1);

        if (this.backupRoute != null) {

            this.backupRoute.setAnimation(1);

        }

    }

    public final void reset() {

        this.phase = 0;
        this.currentBody = this.bodies[0];
        this.currentSensor = this.altBodies[0];

        this.mainRoute.setAnimation(0);

        if (this.backupRoute != null) {

            this.backupRoute.setAnimation(0);

        }

    }

    public final void activate() {

        this.disabled = false;
        // a flipper that was down swings up first (phase 2 strikes the ball in its box)
        if (this.phase != 1) {
            this.advancePhase();
            return;
        }
        this.phase = 1;
        this.currentBody = this.bodies[1];
        this.currentSensor = this.altBodies[1];

        this.mainRoute.setAnimation(1);

        if (this.backupRoute != null) {

            this.backupRoute.setAnimation(1);

        }

    }

    public final boolean collide(Ball ball) {
        Line body = this.currentBody;
        Ball b = ball;
        Patroller me = this;
        boolean collided = false;
        if (b.state != 0) {
            if (b.locked && me.bodies[0].containsPoint(b.position) && me.phase == 2) {
                collided = true;
            } else if ((me.phase != 2 || (b.position.x <= me.minX || b.position.x >= me.maxX || b.position.y <= me.minY || b.position.y >= me.maxY) && (b.lastPosition.x <= me.minX || b.lastPosition.x >= me.maxX || b.lastPosition.y <= me.minY || b.lastPosition.y >= me.maxY))) {
                int startProj = Vector2.componentSum(body.start.x - b.position.x, body.start.y - b.position.y, body.direction.x, body.direction.y);
                int lastProj = FixedMath.abs(Vector2.dotWithSpan(b.lastPosition, body.start, body.direction));
                int endProj = Vector2.componentSum(body.start.x - b.lastPosition.x, body.start.y - b.lastPosition.y, body.direction.x, body.direction.y);
                boolean crossedLine = FixedMath.isNonNegative(startProj) != FixedMath.isNonNegative(endProj);
                if (lastProj < b.radius || crossedLine) {
                    int proj = Vector2.dotWithSpan(b.position, body.start, body.direction);
                    int step = b.radius + FixedMath.one;
                    int nx = b.position.x;
                    int ny = b.position.y;
                    // Advance along the ball's velocity until it is within reach of the line
                    for (; proj > step; proj = Vector2.dotWithPoints(nx, ny, body.start.x, body.start.y, body.direction.x, body.direction.y)) {
                        nx += b.startVelocity.x;
                        ny += b.startVelocity.y;
                    }
                    if (body.contains(nx, ny)) {
                        b.goal.x = b.position.x;
                        b.goal.y = b.position.y;
                        b.position.x = nx;
                        b.position.y = ny;
                        collided = true;
                    }
                }
            } else {
                collided = true;
            }
        }

        if (collided) {
            if (this.phase != 0 && this.phase != 1) {
                Line sensor = this.currentBody;
                Ball ball2 = ball;
                Patroller me2 = this;
                int dx = ball2.position.x - me2.origin.x;
                int dy = ball2.position.y - me2.origin.y;
                int dist = Vector2.lengthOf(dx, dy);
                int normalizedDist = FixedMath.abs(FixedMath.div(dist, me2.reach));
                if (ball2.locked && me2.phase == 2) {
                    int sx = sensor.direction.x;
                    int sy = sensor.direction.y;
                    int targetX = me2.side == 0
                        ? sx + (normalizedDist - GameConfig.halfStep)
                        : sx - (normalizedDist - GameConfig.halfStep);
                    ball2.velocity.x = FixedMath.mul(targetX, GameConfig.heldShotSpeed);
                    ball2.velocity.y = FixedMath.mul(sy, GameConfig.heldShotSpeed);
                    ball2.locked = false;
                } else if (me2.phase == 2) {
                    int speed = ball2.getSpeed();
                    ball2.velocity.x = 0;
                    ball2.velocity.y = -FixedMath.one;
                    int add;
                    if (me2.disabled) {
                        add = FixedMath.div(GameConfig.flipperKick, FixedMath.two);
                        ball2.velocity.y = -ball2.velocity.y;
                    } else {
                        add = GameConfig.flipperKick;
                    }
                    if (me2.side == 0) {
                        ball2.velocity.x = -FixedMath.mul(GameConfig.halfStep, FixedMath.one - normalizedDist);
                    } else {
                        ball2.velocity.x = FixedMath.mul(GameConfig.halfStep, FixedMath.one - normalizedDist);
                    }
                    Vector2.normalizeInPlace(ball2.velocity);
                    Vector2.scale(ball2.velocity, add + speed);
                }
            } else {
                this.currentBody.bounce(ball);
            }
            return true;
        } else {
            if (!this.disabled && (this.phase == 0 || this.phase == 1) && this.currentSensor.hits(ball)) {
                this.currentSensor.bounce(ball);
                return true;
            }
            return false;
        }
    }



    public final void updateStun(Ball ball) {

        if (!this.disabled) {

            return;
        }

        if (--this.disableTimer == 0) {

            this.reset();


        } else if (Vector2.dotWithSpan(ball.lastPosition, this.bodies[0].start, this.bodies[0].direction) < GameConfig.gateKickRange && (this.side == 0 ? ball.lastPosition.x < this.bodies[0].end.x : ball.lastPosition.x > this.bodies[0].start.x)) {

            this.advancePhase();
            this.disableTimer = 3;

        }

    }

    /** Tells whether the gate works by itself and is shown. */
    public final boolean isActive() {

        return this.disabled && this.mainRoute.visible;

    }

    /** Puts the gate down and ends its count to the next move. */
    public final void stop() {

        this.disableTimer = 0;
        this.reset();

    }

    /** Hides the gate and its marker. */
    public final void hide() {

        this.mainRoute.visible = false;

        if (this.backupRoute != null) {

            this.backupRoute.visible = false;

        }

    }

    /** Animates and draws the gate at its position plus the offset. */
    public final void render(int offsetX, int offsetY) {

        this.mainRoute.animate();
        this.mainRoute.render(offsetX, offsetY);

    }

    public final boolean hasCompanion() {

        if (this.backupRoute != null) {

            return true;

        }

        return false;
    }

    public final void pulseCompanion() {

        if (this.hasCompanion()) {

            this.backupRoute.setAnimation(3);
            this.backupRoute.setAnimation(3);

        }

    }

    public final void release() {

        Sprite.free(this.mainRoute.handle);

        if (this.backupRoute != null) {

            Sprite.free(this.backupRoute.handle);
            this.backupRoute = null;

        }

        this.bodies = null;
        this.altBodies = null;
        this.velocities = null;
        this.animator = null;


    }

}
