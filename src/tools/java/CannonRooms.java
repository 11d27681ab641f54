import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the rooms of the cannon bonus rooms (kind 1, PlayLevel.loadLevel): /l<id> and their backgrounds.
 * Every room is a walled shaft of 240 x 400 pixels: the cannon at the top, two bumpers, two moving inside
 * objects, two square obstacles and a pickup on the way down, and three cups at the bottom, each holding a
 * capsule (the feeders) over its power line. The rooms differ in colour and in where their objects stand.
 */
final class CannonRooms {
    private CannonRooms() {
    }

    /** Room width and height in pixels (12 x 20 tiles of ResourceMaker.TILE). */
    static final int W = 240, H = 400;
    /** The cannon's origin (the ball's launch point, where the aim turns) and the y the ball drops from. */
    static final int ORIGIN_X = 120, ORIGIN_Y = 40, LAUNCH_Y = 0;
    /**
     * The cups: power line y, floor y, top of the walls between cups, capsule y; cup borders in x. A ball is
     * taken by a power line when it is at most 12 px below it (Line.containsPoint), so the ball is kept slow
     * enough (gravity, shot speed) to stop inside that band as it falls, and the floor lies lower, to bounce a
     * ball that passed the band back up through it.
     */
    static final int POWER = 360, FLOOR = 392, DIVIDER_TOP = 330, CAPSULE_Y = 376;
    static final int[] CUPS = { 4, 80, 160, 236 };

    /** Sprite roles of PlayLevel.sortSprites (Sprite.kind). */
    static final int OBSTACLE = 0, INSIDE = 1, FEEDER = 2, BUMPER = 5, PICKUP = 6, PLAIN = -1;

    static void write() throws IOException {
        // room id, background colour, capsule values, horizontal shift of the bumpers and obstacles
        room(2, 0x304030, new int[] { 0, 3, 4, 6, 7, 9, 11 }, 0);
        room(5, 0x403020, new int[] { 0, 3, 4, 6, 7, 9, 11 }, 10);
        room(11, 0x203028, new int[] { 3, 4, 5, 7, 9, 11 }, -10);
        room(12, 0x283020, new int[] { 0, 4, 6, 9, 11 }, 16);
        room(18, 0x382818, new int[] { 0, 3, 4, 5, 9, 11 }, -16);
        room(19, 0x302838, new int[] { 3, 4, 6, 7, 11 }, 4);
    }

    /**
     * /l<id> as PlayLevel.loadLevel reads it (the records as GameCore's readers read them), then the tile map
     * /m<id> and tile picture /t<id>.
     */
    static void room(int id, int rgb, final int[] values, final int shift) throws IOException {
        ResourceMaker.file("/l" + id, new ResourceMaker.Body() {
            public void write(DataOutputStream d) throws IOException {
                // border lines (normals towards the inside): walls, ceiling, the floors of the cups and the
                // walls between them; the walls are cut into pieces of 100 px, as a line's length and normal
                // come out exact only up to about 130 px (FixedMath.sqrt)
                int[][] border = new int[8 + 3 + 3 + 2][];
                for (int i = 0; i < 4; ++i) {
                    border[i] = new int[] { 4, i * 100, 4, i * 100 + 100 };
                    border[4 + i] = new int[] { W - 4, i * 100 + 100, W - 4, i * 100 };
                }
                for (int i = 0; i < 3; ++i) {
                    border[8 + i] = new int[] { CUPS[i + 1], 0, CUPS[i], 0 };
                    border[11 + i] = new int[] { CUPS[i], FLOOR, CUPS[i + 1], FLOOR };
                }
                border[14] = new int[] { CUPS[1], DIVIDER_TOP, CUPS[1], FLOOR };
                border[15] = new int[] { CUPS[2], DIVIDER_TOP, CUPS[2], FLOOR };
                ResourceMaker.lines(d, border);
                // power lines, one per cup, drawn left to right: a ball below one (resting in the cup) takes it
                int[][] power = new int[3][];
                for (int i = 0; i < 3; ++i) {
                    power[i] = new int[] { CUPS[i] + 2, POWER, CUPS[i + 1] - 2, POWER };
                }
                ResourceMaker.lines(d, power);
                for (int i = 0; i < 4; ++i) {
                    d.writeShort(0);
                }
                d.writeShort(18); // gravity 0.18 px per frame per frame
                d.writeByte(12); // maximum speed
                // the border lines that bend the aim trail: all
                d.writeShort(border.length);
                for (int i = 0; i < border.length; ++i) {
                    d.writeByte(i);
                }
                d.writeByte(40); // inside objects move up to 40 px either way along x
                d.writeByte(20); // and 20 px along y
                d.writeByte(0);
                d.writeShort(values.length);
                for (int i = 0; i < values.length; ++i) {
                    d.writeShort(values[i]);
                }
                // one block: tag 0, the bumpers (x, y, radius, strength in hundredths)
                d.writeShort(1);
                d.writeByte(0);
                d.writeShort(2);
                int[][] bumpers = bumpers(shift);
                for (int i = 0; i < bumpers.length; ++i) {
                    d.writeShort(bumpers[i][0]);
                    d.writeShort(bumpers[i][1]);
                    d.writeShort(8);
                    d.writeShort(150);
                }
                // the cannon: origin, turn speed (deg per frame), turn limits (deg; 270 aims straight down),
                // shot speed, the y the ball drops from
                d.writeShort(ORIGIN_X);
                d.writeShort(ORIGIN_Y);
                d.writeByte(2);
                d.writeShort(200);
                d.writeShort(340);
                d.writeShort(5);
                d.writeShort(LAUNCH_Y);
                d.writeShort(0);
                d.writeByte(2); // inside objects
                d.writeShort(0);
                // obstacles: index, its four lines (a square, normals outwards), short 0
                int[][] obstacles = obstacles(shift);
                d.writeShort(obstacles.length);
                for (int i = 0; i < obstacles.length; ++i) {
                    int x = obstacles[i][0];
                    int y = obstacles[i][1];
                    d.writeByte(i);
                    ResourceMaker.lines(d, new int[][] {
                        { x - 8, y - 8, x + 8, y - 8 },
                        { x + 8, y - 8, x + 8, y + 8 },
                        { x + 8, y + 8, x - 8, y + 8 },
                        { x - 8, y + 8, x - 8, y - 8 },
                    });
                    d.writeShort(0);
                }
                d.writeShort(0);
                // decor: the cannon under the ball's launch point, wall blocks along the walls between the cups
                d.writeShort(1 + 2 * 4);
                sprite(d, 17, ORIGIN_X, ORIGIN_Y, PLAIN, 0, 0, 0, 0, 0);
                for (int i = 0; i < 8; ++i) {
                    sprite(d, 6, CUPS[1 + i / 4], DIVIDER_TOP + 8 + (i % 4) * 16, PLAIN, 0, 0, 0, 0, 0);
                }
                // drawn layer: obstacles, bumper sprites, the pickup (animation 9: one bonus point)
                d.writeShort(obstacles.length + bumpers.length + 1);
                for (int i = 0; i < obstacles.length; ++i) {
                    sprite(d, 6, obstacles[i][0], obstacles[i][1], OBSTACLE, i, -1, 0, 0, 0);
                }
                for (int i = 0; i < bumpers.length; ++i) {
                    sprite(d, 22, bumpers[i][0], bumpers[i][1], BUMPER, i, -1, 0, 0, 2);
                }
                sprite(d, 1, W / 2 - shift, 200, PICKUP, 0, -1, 0, 0, 9);
                // markers drawn on top: none
                d.writeShort(0);
                // sprites the scene draws itself: the three capsules (hidden until they roll) and the two
                // inside objects (param: moving axis 0 x, 1 y; origin: their world point)
                d.writeShort(5);
                for (int i = 0; i < 3; ++i) {
                    sprite(d, 16, (CUPS[i] + CUPS[i + 1]) / 2, CAPSULE_Y, FEEDER + i, i, -1, 0, 0, 4);
                }
                sprite(d, 8, W / 2, 130, INSIDE, 0, 0, W / 2, 130, 0);
                sprite(d, 8, W / 2 + shift, 250, INSIDE, 1, 1, W / 2 + shift, 250, 0);
                // last layer: none
                d.writeShort(0);
            }
        });
        ResourceMaker.writeBackground(id, W / ResourceMaker.TILE, H / ResourceMaker.TILE, rgb);
    }

    static int[][] bumpers(int shift) {
        return new int[][] { { 45 + shift, 190 }, { 195 + shift, 190 } };
    }

    static int[][] obstacles(int shift) {
        return new int[][] { { 40 - shift, 300 }, { 200 - shift, 300 } };
    }

    /** A sprite of a cannon room's layer, facing right; the capsules start hidden. */
    static void sprite(DataOutputStream d, int type, int x, int y, int kind, int id, int param, int originX,
            int originY, int animation) throws IOException {
        ResourceMaker.sprite(d, type, x, y, kind, id, 0, param, originX, originY,
                kind >= FEEDER && kind < FEEDER + 3 ? 4 : 0, animation);
    }
}
