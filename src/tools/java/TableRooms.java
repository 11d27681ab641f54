import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the rooms of the pinball tables (kind 0, GameLevel.load): /l<id> and their backgrounds.
 * Every table is 240 pixels wide: the ball is kept inside by its bounds (left, top, right), two slopes lead down to
 * the flippers that GameConfig.gatePositions places, a drain is left between the flipper tips, and the playfield above
 * holds bumpers, ghosts, an orbit curve over the top, a teleporter and the sprites that GameLevel.setupSprites looks
 * up by kind. Coordinates are world pixels = map pixels (GameCore.viewAngles is 0).
 */
final class TableRooms {
    private TableRooms() {
    }

    /** Table rooms: id, left flipper x, right flipper x, flipper y (GameConfig.gatePositions), colour of the floor. */
    static final int[][] ROOMS = {
        { 0, 95, 144, 290, 0x203848 },
        { 3, 81, 159, 301, 0x302848 },
        { 6, 81, 158, 304, 0x283020 },
        { 10, 81, 159, 317, 0x402828 },
        { 20, 81, 159, 301, 0x283838 },
        { 21, 81, 159, 575, 0x303030 },
    };

    static final int WIDTH = 240;
    /** Half the length of the flippers of types 26 and 27; heights of pivot, lowered tip, raised tip. */
    static final int[] TYPES_HALF = { 16, 22 };
    static final int PIVOT_Y = -3, DOWN_Y = 6, UP_Y = -16;
    /** The ball's sprite is 8 pixels wide, but it bounces at 9 pixels: walls are drawn 5 pixels from its path. */
    static final int GAP = 5;
    /** Bumpers bounce the ball at 3 + 9 pixels, where the 16 pixel picture touches the 8 pixel ball. */
    static final int BUMPER_RADIUS = 3;
    static final int TILES_PER_ROW = 16;

    /**
     * Draws animation a of the table's own sprite types into the sheet at x, y (ResourceMaker.sheet): a flipper as
     * a bar from its pivot to its tip, lowered (animation 0) or raised (the others), the left one (the right one is
     * drawn mirrored); the paddle as a disc. False for the other types.
     */
    static boolean draw(Graphics2D g, int type, int a, int x, int y) {
        int w = ResourceMaker.TYPES[type][0];
        int h = ResourceMaker.TYPES[type][1];
        if (type == FLIPPER || type == FLIPPER_LONG) {
            int half = TYPES_HALF[type - FLIPPER];
            int cx = x + w / 2;
            int cy = y + h / 2 - GAP + 3;
            g.setColor(new Color(a == 0 ? 0xd04040 : 0xff8060));
            g.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(cx - half + 2, cy + PIVOT_Y, cx + half - (a == 0 ? 2 : 5), cy + (a == 0 ? DOWN_Y : UP_Y));
            // Resets the stroke so later drawing with g is not 6 pixels wide.
            g.setStroke(new BasicStroke(1));
            return true;
        }
        if (type == PADDLE) {
            g.setColor(new Color(ResourceMaker.TYPES[type][2]));
            g.fillOval(x, y, w, h);
            g.setColor(new Color(ResourceMaker.ANIMATION_COLOURS[a]));
            g.drawOval(x + 4, y + 4, w - 9, h - 9);
            return true;
        }
        return false;
    }
    /** Sprite types (ResourceMaker.TYPES). */
    static final int BONUS = 1, GHOST = 8, EXIT = 10, DOOR = 11, GOAL = 12, LAUNCHER = 13, ARROW = 14, PICKUP = 15,
            SWITCH = 18, WARP = 21, BUMPER = 22, FLIPPER = 26, FLIPPER_LONG = 27, PADDLE = 28;

    static void write() throws IOException {
        for (int r = 0; r < ROOMS.length; ++r) {
            final Table t = new Table(ROOMS[r]);
            ResourceMaker.file("/l" + t.room, new ResourceMaker.Body() {
                public void write(DataOutputStream d) throws IOException {
                    t.write(d);
                }
            });
            // background() draws the rails that t.write collected, so it comes after the room
            // file.
            t.background(ROOMS[r][4]);
        }
    }

    /** One table: its layout follows from the flipper positions. */
    static final class Table {
        final int room, leftX, rightX, flipperY, height, bottomY, gravity, maxSpeed;
        /** Pivot and tips of the left flipper; the right one is its mirror image about the middle axis. */
        final int axis2, pivotX, pivotY, tipX, downY, upY, upX;

        Table(int[] r) {
            room = r[0];
            leftX = r[1];
            rightX = r[2];
            flipperY = r[3];
            // Rounds flipperY + 30 up to a multiple of 20 so the picture splits into whole 20
            // pixel tiles: 317 gives 360, 575 gives 620, 290 gives the minimum 320.
            height = Math.max(320, (flipperY + 30 + 19) / 20 * 20);
            bottomY = height - 10;
            // a tall table needs a faster ball to reach its top
            gravity = 15;
            maxSpeed = flipperY > 400 ? 12 : 8;
            // Twice the axis between the flippers, so mirror(x) = axis2 - x stays whole. Room 0's
            // 239 puts the axis at 119.5.
            axis2 = leftX + rightX;
            // Index 0 is the short flipper. It must agree with the type that write() puts first
            // (FLIPPER only in room 0).
            int half = TYPES_HALF[room == 0 ? 0 : 1];
            // Same offsets from the flipper's place as draw() uses: pivot half - 2 to the left,
            // lowered tip half - 2 to the right, raised tip 3 further in, heights PIVOT_Y, DOWN_Y,
            // UP_Y. So the lines lie on the drawn bar unless the tip is capped below.
            pivotX = leftX - half + 2;
            pivotY = flipperY + PIVOT_Y;
            // the tips leave a drain of at least a ball's width (radius 9)
            tipX = Math.min(leftX + half - 2, (axis2 - 21) / 2);
            downY = flipperY + DOWN_Y;
            upX = tipX - 3;
            upY = flipperY + UP_Y;
        }

        /** The chute the ball starts on; the next one brings it back after a lost ball. */
        int startCurve() {
            // Room 3's curves 0 and 1 are loops, so its chutes start one index later.
            return room == 3 ? 2 : 1;
        }

        int mirror(int x) {
            return axis2 - x;
        }

        void write(DataOutputStream d) throws IOException {
            d.writeByte(room == 0 ? FLIPPER : FLIPPER_LONG);
            // left flipper: lines drawn left to right, so that their normals point up
            flipper(d, pivotX, pivotY, tipX, downY, pivotX, pivotY, upX, upY, pivotX, pivotY);
            // The right flipper's lines start at the tip so that, mirrored, they still run left to
            // right. Reach and swept box are taken from the left flipper's fields, which mirroring
            // keeps.
            flipper(d, mirror(tipX), downY, mirror(pivotX), pivotY, mirror(upX), upY, mirror(pivotX), pivotY,
                    mirror(pivotX), pivotY);
            d.writeShort(bottomY);
            d.writeShort(room == 0 ? 3 : 2);
            d.writeByte(0);
            ResourceMaker.lines(d, walls());
            d.writeByte(3);
            int[][] bumpers = bumpers();
            d.writeShort(bumpers.length);
            for (int i = 0; i < bumpers.length; ++i) {
                d.writeShort(bumpers[i][0]);
                d.writeShort(bumpers[i][1]);
                d.writeShort(BUMPER_RADIUS);
                d.writeShort(150);
            }
            if (room == 0) {
                // the shield across the drain (room 0 after the last labyrinth)
                d.writeByte(2);
                d.writeShort(1);
                d.writeShort(WIDTH / 2);
                d.writeShort(flipperY + 24);
                d.writeShort(16);
                d.writeShort(150);
            }
            curves(d);
            d.writeByte(1);
            d.writeShort(0);
            d.writeShort(20);
            d.writeShort(WIDTH);
            d.writeShort(height);
            d.writeShort(gravity);
            d.writeByte(maxSpeed);
            d.writeShort(2);
            d.writeByte(0);
            // The chute after a lost ball is the next index; the teleporter uses it too.
            d.writeShort(startCurve());
            d.writeByte(1);
            d.writeShort(startCurve() + 1);
            ghosts(d);
            // bar: small and big bonus add 35 and 60 of 100; a full bar drains in 4000 frames
            d.writeShort(35);
            d.writeShort(60);
            d.writeShort(100);
            d.writeShort(4000);
            d.writeShort(1);
            d.writeByte(0);
            d.writeShort(400);
            d.writeShort(0);
            d.writeShort(0);
            sprites(d);
        }

        /** PATROLLER: body down, body up, sensors (the same lines), pivot, reach, swept box. */
        void flipper(DataOutputStream d, int dx1, int dy1, int dx2, int dy2, int ux1, int uy1, int ux2, int uy2,
                int px, int py) throws IOException {
            int[] l = { dx1, dy1, dx2, dy2, ux1, uy1, ux2, uy2 };
            // The same eight numbers twice: body, then sensors.
            for (int k = 0; k < 2; ++k) {
                for (int i = 0; i < 8; ++i) {
                    d.writeShort(l[i]);
                }
            }
            d.writeShort(px);
            d.writeShort(py);
            // Same for both flippers. In room 0: 109 - 81 = 28.
            d.writeShort(tipX - pivotX);
            // The box holds both positions plus margins; upY and downY serve both flippers, which
            // share their heights.
            d.writeShort(Math.min(dx1, ux1) - 6);
            d.writeShort(upY - 8);
            d.writeShort(Math.max(dx2, ux2) + 6);
            d.writeShort(downY + 4);
        }

        /** The walls: the slopes down to the flippers, the corners at the top, the slingshots (kick 1.5). */
        int[][] walls() {
            int slopeTop = flipperY - 56;
            // Every wall runs with the playfield on the same side as on the slopes: on the left
            // they go down, on the right up. The fifth value is the kick in tenths; picture()
            // shows kicked walls in yellow.
            return new int[][] {
                { 0, slopeTop, pivotX, pivotY, 0 },
                { mirror(pivotX), pivotY, WIDTH, slopeTop, 0 },
                { 40, 20, 0, 60, 0 },
                { WIDTH, 60, WIDTH - 40, 20, 0 },
                { 24, flipperY - 110, 24, flipperY - 70, 15 },
                { WIDTH - 24, flipperY - 70, WIDTH - 24, flipperY - 110, 15 },
            };
        }

        int[][] bumpers() {
            // In room 0 (flipper y 290) the bumpers stand at (70, 140), (170, 140) and (120, 30).
            int y = flipperY - 150;
            if (flipperY > 400) {
                return new int[][] { { 70, y }, { 170, y }, { 120, y - 110 }, { 80, 180 }, { 160, 180 }, { 120, 230 } };
            }
            return new int[][] { { 70, y }, { 170, y }, { 120, y - 110 } };
        }

        /**
         * Curves (GameLevel.readCurve): 0 the orbit over the top (entered from the left lane, left at the right
         * side), 1 and 2 chutes from the top corners (the start and after a lost ball), then more chutes up to
         * index 7 (room 0 brings the ball back on curves 5 to 7 in its last phase). Room 3's curves 0 and 1 are
         * its loops, left through their ends with the ball held (curve end sprites 24 and 25).
         */
        void curves(DataOutputStream d) throws IOException {
            // a ball enters a curve when it moves towards the curve's first point (GameCore.entersCurve), which then
            // becomes the ball's position, about 8 pixels below the entry line: the first points lie 20 pixels above
            // the entry lines, so that only a ball going up through a lane goes in, and the first control points
            // halfway between where the ball comes in and the next point

            int count = room == 0 ? 8 : room == 3 ? 4 : 3;
            // Must exceed startCurve() + 1, the chute after a lost ball: 3 curves when the start
            // is 1, 4 in room 3 where 0 and 1 are loops.
            d.writeShort(count);
            for (int i = 0; i < count; ++i) {
                d.writeShort(0);
                // Even indices start from the right corner, odd ones from the left: chute 1 is on
                // the left, chute 2 on the right.
                boolean right = i % 2 == 0;
                if (room == 3 && i < 2) {
                    // a loop up one side: entered going up, over the top, held at its end beside the loop
                    int x = i == 0 ? 36 : WIDTH - 36;
                    int s = i == 0 ? 1 : -1;
                    int y = flipperY - 130;
                    // The first point lies 20 above the entry line (y - 10 against y + 10). The
                    // arc begins at (x, y - 40), the last point before it, so path() adds no
                    // joint. It runs from 180 to 360 about a centre 30 to the right (or 360 to 180
                    // about one 30 to the left), passing 270, the top at y - 70.
                    curve(d, new int[] { x - 16, y + 10, x + 16, y + 10 }, 50,
                            path(new int[] { x, y - 10 }, new int[] { x, y - 10, x, y - 11, x, y - 40 },
                                    arc(x + s * 30, y - 40, 30, 30, i == 0 ? 180 : 360, i == 0 ? 360 : 180, 10)),
                            true, true);
                } else if (i == 0) {
                    // the orbit: up the left lane, over the top, down the right lane
                    curve(d, new int[] { 10, 92, 50, 92 }, 45,
                            path(new int[] { 30, 72 }, new int[] { 30, 72, 30, 75, 30, 50 },
                                    arc(WIDTH / 2, 50, WIDTH / 2 - 30, 26, 180, 360, 14), new int[] { WIDTH - 30, 100 }),
                            true, false);
                } else {
                    // a chute from a top corner, turning towards the middle
                    int x = right ? WIDTH - 30 : 30;
                    int s = right ? -1 : 1;
                    // The left chute goes from (30, 30) straight down to (30, 70), then a quarter
                    // circle about (70, 70) to (70, 110). The right one mirrors it from (210, 30)
                    // to (170, 110). Not enabled, so never drawn as a rail.
                    curve(d, new int[] { 0, 0, 1, 0 }, 45,
                            path(new int[] { x, 30 }, arc(x + s * 40, 70, 40, 40, right ? 0 : 180, 90, 6)), false, false);
                }
            }
        }

        /**
         * An arc of the ellipse about (cx, cy) from angle a0 to a1 (degrees, y down) as straight segments: end points
         * on the ellipse, control points halfway (GameCore.tryMove keeps the ball's pace only on such segments).
         */
        static int[] arc(int cx, int cy, int rx, int ry, int a0, int a1, int segments) {
            int[] p = new int[segments * 4 + 2];
            // Even k are the 2 * segments + 1 end points, kept at index 2k of p. The odd k filled
            // below are the control points.
            for (int k = 0; k <= 2 * segments; k += 2) {
                // 2.0 keeps the fraction of the angle from being cut to a whole number.
                double a = Math.toRadians(a0 + (a1 - a0) * k / (2.0 * segments));
                p[2 * k] = (int) Math.round(cx + rx * Math.cos(a));
                p[2 * k + 1] = (int) Math.round(cy + ry * Math.sin(a));
            }
            for (int k = 1; k < 2 * segments; k += 2) {
                // A control point halfway between its ends makes each quadratic piece straight.
                // Integer division rounds towards zero.
                p[2 * k] = (p[2 * k - 2] + p[2 * k + 2]) / 2;
                p[2 * k + 1] = (p[2 * k - 1] + p[2 * k + 3]) / 2;
            }
            return p;
        }

        /** Joins pieces of a curve: a single point is joined to the next piece by a straight segment. */
        static int[] path(int[]... pieces) {
            List<Integer> out = new ArrayList<Integer>();
            for (int i = 0; i < pieces.length; ++i) {
                int[] p = pieces[i];
                // A single point after earlier points gets a straight piece with its control point
                // halfway. The first piece must be a single point: a longer piece reads the last
                // point of out.
                if (p.length == 2 && !out.isEmpty() || p.length == 2 && i > 0) {
                    int lx = out.get(out.size() - 2), ly = out.get(out.size() - 1);
                    out.add((lx + p[0]) / 2);
                    out.add((ly + p[1]) / 2);
                    out.add(p[0]);
                    out.add(p[1]);
                } else if (p.length == 2) {
                    out.add(p[0]);
                    out.add(p[1]);
                } else {
                    int lx = out.get(out.size() - 2), ly = out.get(out.size() - 1);
                    // A piece starting where the path stands is copied from its control point on,
                    // so the shared point is not doubled.
                    if (lx != p[0] || ly != p[1]) {
                        out.add((lx + p[0]) / 2);
                        out.add((ly + p[1]) / 2);
                        out.add(p[0]);
                        out.add(p[1]);
                    }
                    for (int k = 2; k < p.length; ++k) {
                        out.add(p[k]);
                    }
                }
            }
            int[] r = new int[out.size()];
            for (int k = 0; k < r.length; ++k) {
                r[k] = out.get(k);
            }
            return r;
        }

        void curve(DataOutputStream d, int[] entry, int angle, int[] points, boolean enabled, boolean held)
                throws IOException {
            for (int k = 0; k < 4; ++k) {
                d.writeShort(entry[k]);
            }
            d.writeShort(angle);
            // Points are counted in pairs. The list is end, control, end, ..., end, which
            // picture() walks four numbers at a time.
            d.writeShort(points.length / 2);
            for (int k = 0; k < points.length; ++k) {
                d.writeShort(points[k]);
            }
            d.writeByte(enabled ? 1 : 0);
            if (enabled) {
                // picture() draws only these. background() reads the list, so the room must be
                // written before its picture.
                railCurves.add(points);
            }
            if (held) {
                d.writeShort(2);
                d.writeByte(2);
                // The sign picks the side: loop 0 ends at x 96, left of 120, and gets 2. Loop 1
                // ends at 144 and gets -2.
                d.writeShort(points[points.length - 2] < WIDTH / 2 ? 2 : -2);
                d.writeByte(3);
                d.writeShort(-2);
            } else {
                d.writeShort(0);
            }
        }

        /**
         * Ghosts: their areas (clear of the side lanes) and timings, then each ghost: kind 0 is killed, drops a
         * bonus and comes back; kind 1 drops a power-up and sleeps until bonuses wake it; kind 2 only flashes and
         * drops a bonus at every hit.
         */
        void ghosts(DataOutputStream d) throws IOException {
            int[][] areas = flipperY > 400
                    ? new int[][] { { 64, 60, 176, 250 }, { 64, 300, 176, flipperY - 120 } }
                    : new int[][] { { 64, 60, 176, flipperY - 110 } };
            int count = room == 10 ? 4 : 3;
            d.writeShort(count);
            // The count of numbers, 4 per area, not of areas.
            d.writeShort(areas.length * 4);
            for (int i = 0; i < areas.length; ++i) {
                for (int k = 0; k < 4; ++k) {
                    d.writeShort(areas[i][k]);
                }
            }
            int[] speeds = { 80, 60, 120 };
            d.writeShort(speeds.length);
            for (int i = 0; i < speeds.length; ++i) {
                d.writeShort(speeds[i]);
            }
            d.writeShort(0);
            d.writeShort(3);
            d.writeShort(150);
            d.writeShort(200);
            d.writeShort(250);
            d.writeShort(3);
            d.writeShort(60);
            d.writeShort(60);
            d.writeShort(80);
            d.writeBoolean(false);
            d.writeShort(150);
            d.writeShort(2);
            d.writeShort(5);
            d.writeShort(10);
            for (int i = 0; i < count; ++i) {
                // On tall tables the ghosts alternate between the two areas.
                int[] a = areas[i % areas.length];
                d.writeShort(i);
                // Spreads the ghosts evenly across the area: 3 ghosts in x 64 to 176 stand at 92,
                // 120 and 148.
                d.writeShort(a[0] + (a[2] - a[0]) * (i + 1) / (count + 1));
                d.writeShort((a[1] + a[3]) / 2);
                // Kinds cycle 0, 1, 2. The last flag is true only for kind 1.
                d.writeByte(i % 3);
                d.writeShort(GHOST);
                d.writeShort(3);
                d.writeByte(0);
                d.writeByte(i % 2);
                d.writeByte(1);
                d.writeBoolean(true);
                d.writeByte(5);
                d.writeBoolean(i % 3 == 1);
            }
        }

        /** The picture of the table: a floor, the walls as bands that the ball touches, the rails of the curves. */
        BufferedImage picture(int rgb) {
            BufferedImage image = ResourceMaker.image(WIDTH, height);
            Graphics2D g = ResourceMaker.painter(image);
            Color floor = new Color(rgb);
            // height is a multiple of 20, so the squares cover the picture exactly.
            for (int row = 0; row < height / 20; ++row) {
                for (int col = 0; col < WIDTH / 20; ++col) {
                    g.setColor(((row + col) & 1) == 0 ? floor : floor.brighter());
                    g.fillRect(col * 20, row * 20, 20, 20);
                }
            }
            Color wall = new Color(0xb0b0c8);
            g.setColor(wall);
            // the ball's bounds: left, top and right
            g.fillRect(0, 0, GAP, height);
            g.fillRect(WIDTH - GAP, 0, GAP, height);
            // The band ends at 20 + GAP because write() puts the top bound at y 20.
            g.fillRect(0, 0, WIDTH, 20 + GAP);
            // A stroke 2 * GAP wide reaches GAP pixels to each side of a wall's line.
            g.setStroke(new BasicStroke(2 * GAP, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int[][] l = walls();
            for (int i = 0; i < l.length; ++i) {
                g.setColor(l[i][4] > 0 ? new Color(0xe0e060) : wall);
                g.drawLine(l[i][0], l[i][1], l[i][2], l[i][3]);
            }
            // the slopes go on under the flipper pivots and the walls beside them
            g.setColor(wall);
            // Drawn on the edges, so only the inner half, GAP wide, shows.
            g.drawLine(0, flipperY - 56, 0, height);
            g.drawLine(WIDTH, flipperY - 56, WIDTH, height);
            g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(0x80ffff));
            for (int c = 0; c < railCurves.size(); ++c) {
                int[] p = railCurves.get(c);
                for (int k = 0; k + 5 < p.length; k += 4) {
                    int px = p[k], py = p[k + 1];
                    for (int step = 1; step <= 16; ++step) {
                        double u = step / 16.0, v = 1 - u;
                        // A quadratic Bézier through end, control and end, drawn in 16 steps.
                        int qx = (int) Math.round(v * v * p[k] + 2 * u * v * p[k + 2] + u * u * p[k + 4]);
                        int qy = (int) Math.round(v * v * p[k + 1] + 2 * u * v * p[k + 3] + u * u * p[k + 5]);
                        g.drawLine(px, py, qx, qy);
                        px = qx;
                        py = qy;
                    }
                }
            }
            g.dispose();
            return image;
        }

        /** Curves drawn as rails (the ones that the ball enters in play), gathered while the room is written. */
        final List<int[]> railCurves = new ArrayList<int[]>();

        /**
         * /m<room> and /t<room> (GameCore.loadBackground, TileMap.load): the picture cut into 20 pixel tiles, the
         * same tiles kept once; the map's tile bytes are 1 + the tile's number, and the tile table maps every byte
         * from 3 on to itself (TileMap.drawTile: tile byte n >= 3 draws tile table[n - 3] + 2).
         */
        void background(int rgb) throws IOException {
            BufferedImage image = picture(rgb);
            final int cols = WIDTH / ResourceMaker.TILE;
            final int rows = height / ResourceMaker.TILE;
            final int t = ResourceMaker.TILE;
            List<int[]> tiles = new ArrayList<int[]>();
            final byte[] map = new byte[cols * rows];
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // Tiles are compared pixel by pixel; equal ones share one index.
                    int[] pixels = image.getRGB(col * t, row * t, t, t, null, 0, t);
                    int index = -1;
                    for (int i = 0; i < tiles.size() && index < 0; ++i) {
                        if (Arrays.equals(tiles.get(i), pixels)) {
                            index = i;
                        }
                    }
                    if (index < 0) {
                        index = tiles.size();
                        tiles.add(pixels);
                    }
                    map[row * cols + col] = (byte) (index + 1);
                }
            }
            final int count = tiles.size();
            // Map bytes are index + 1, so 255 tiles are the most that one byte holds.
            if (count > 255) {
                throw new IOException("room " + room + ": too many tiles " + count);
            }
            ResourceMaker.file("/m" + room, new ResourceMaker.Body() {
                public void write(DataOutputStream d) throws IOException {
                    d.writeByte(0);
                    d.writeByte(t);
                    d.writeByte(0);
                    d.writeShort(cols);
                    d.writeShort(rows);
                    d.write(map);
                    // One table entry for each byte from 3 to count, count - 2 of them: 40 tiles
                    // give 38. Fewer than 3 tiles give none.
                    int extra = Math.max(0, count - 2);
                    d.writeByte(extra);
                    d.writeByte(Math.max(0, extra - 1));
                    for (int n = 3; n <= count; ++n) {
                        d.writeShort(n);
                        d.writeByte(n);
                    }
                    d.writeByte(0);
                    d.writeShort(0);
                    d.writeShort(0);
                    d.writeShort(0);
                    d.writeByte(TILES_PER_ROW);
                }
            });
            // Rows are rounded up: 40 tiles fill 3 rows of 16.
            BufferedImage sheet = ResourceMaker.image(TILES_PER_ROW * t, (count + TILES_PER_ROW - 1) / TILES_PER_ROW * t);
            for (int i = 0; i < count; ++i) {
                sheet.setRGB(i % TILES_PER_ROW * t, i / TILES_PER_ROW * t, t, t, tiles.get(i), 0, t);
            }
            ResourceMaker.write("/t" + room, ResourceMaker.png(sheet));
        }

        /** A sprite of a table's layer: no param, its origin at its own place. */
        static void sprite(DataOutputStream d, int type, int x, int y, int kind, int id, int direction, int flags,
                int animation) throws IOException {
            ResourceMaker.sprite(d, type, x, y, kind, id, direction, -1, x, y, flags, animation);
        }

        /**
         * The five layers: back (bumper pictures, launcher), mid (exit, door, goal), front (hint arrow, room
         * objects), teleporters (kind = curve the ball comes out on), decor. Sprites of id 2 show in both stages of
         * room 0; exit, door and goal start closed (animation 1).
         */
        void sprites(DataOutputStream d) throws IOException {
            int[][] bumpers = bumpers();
            // One more for the launcher.
            d.writeShort(bumpers.length + 1);
            for (int i = 0; i < bumpers.length; ++i) {
                sprite(d, BUMPER, bumpers[i][0], bumpers[i][1], -1, 2, 0, 0, 0);
            }
            sprite(d, LAUNCHER, WIDTH - 8, flipperY - 20, 4, 2, 0, 0, 0);

            // where the flipper shots rise: the exit over the middle, the door and the goal on either side
            d.writeShort(3);
            sprite(d, EXIT, WIDTH / 2, flipperY - 200, 0, 2, 0, 0, 1);
            sprite(d, DOOR, WIDTH - 70, flipperY - 200, 2, 2, 0, 0, 1);
            sprite(d, GOAL, 70, flipperY - 200, 3, 2, 0, 0, 1);

            // Must equal the number of sprites that the case below writes for the room (the arrow
            // is the 1), or the layer's count and its sprites disagree.
            int extra = room == 0 ? 3 : room == 6 ? 2 : room == 10 ? 3 : room == 3 ? 2 : 0;
            d.writeShort(1 + extra);
            sprite(d, ARROW, WIDTH / 2, 70, 7, 2, 0, 4, 0);
            switch (room) {
                case 0:
                    // shield markers beside the drain
                    sprite(d, SWITCH, WIDTH / 2 - 20, flipperY + 20, 20, 2, 0, 4, 0);
                    sprite(d, SWITCH, WIDTH / 2 + 20, flipperY + 20, 21, 2, 1, 4, 0);
                    // the item that opens the goal (to room 21)
                    sprite(d, PICKUP, 96, 56, 36, 2, 0, 0, 0);
                    break;
                case 3:
                    // the ends of the two loops
                    sprite(d, SWITCH, 96, flipperY - 170, 24, 2, 0, 0, 1);
                    sprite(d, SWITCH, WIDTH - 96, flipperY - 170, 25, 2, 0, 0, 1);
                    break;
                case 6:
                    // the paddle that crosses the table, and the meter of the bar
                    sprite(d, PADDLE, 190, flipperY - 90, 8, 2, 0, 0, 0);
                    sprite(d, BONUS, 14, 30, -20, 2, 0, 0, 0);
                    break;
                case 10:
                    // the lock that wakes the ghosts, and the two pulses that kick the ball sideways
                    sprite(d, SWITCH, WIDTH / 2, flipperY - 75, 31, 2, 0, 0, 0);
                    sprite(d, BONUS, 30, flipperY - 120, 32, 2, 0, 0, 0);
                    sprite(d, BONUS, WIDTH - 30, flipperY - 120, 32, 2, 1, 0, 0);
                    break;
                default:
                    break;
            }

            // a teleporter in the left lane (in room 3 inside the left loop, whose way in is there): the ball comes
            // out of the chute that brings it back after a lost ball
            d.writeShort(1);
            d.writeShort(WARP);
            // In room 3 this is the centre of the left loop: x 36 + 30 = 66, y flipperY - 130 -
            // 40.
            d.writeShort(room == 3 ? 66 : 30);
            d.writeShort(flipperY - (room == 3 ? 170 : 130));
            d.writeByte(startCurve() + 1);
            d.writeByte(2);
            d.writeByte(0);
            d.writeShort(-1);
            d.writeShort(WIDTH - 30);
            d.writeShort(30);
            d.writeByte(0);
            d.writeByte(0);

            d.writeShort(0);
        }
    }
}
