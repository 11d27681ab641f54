import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the rooms of the labyrinths (kind 2, LevelScreen.loadLevel): /l<id> and their backgrounds.
 * Every labyrinth is a walled shaft of 240 x 480 pixels in four floors, passed from top to bottom:
 * the ball starts at the top next to a switch that opens the gate in the first floor's wall; the second
 * floor holds the pickups (time, +1, +10, extra life) and a breakable wall that only a fast ball breaks;
 * the third floor's wall is closed, and its warp zone (or its warp trigger) carries the ball below it;
 * a lamp in the first floor goes out when touched, a pusher in the second throws the ball down, and a
 * wall in the third cracks a step further with each fast hit;
 * the last wall has a gap, and past the death line under it the game goes on to the next room.
 * The rooms differ in colour and time.
 */
final class LabyrinthRooms {
    private LabyrinthRooms() {
    }

    /** Room width and height in pixels (12 x 24 tiles of ResourceMaker.TILE). */
    static final int W = 240, H = 480;
    /** Inner side of the border, y of the four floor walls, the exit gap in the last wall, the death line. */
    static final int EDGE = 10, FLOOR_A = 100, FLOOR_B = 220, FLOOR_C = 330, FLOOR_D = 440;
    /**
     * The gap from 100 to 140 is centred on x 120, under the start. The death line at 460 lies
     * between the last wall (440) and the bottom (480).
     */
    static final int GAP_LEFT = 100, GAP_RIGHT = 140, DEATH_Y = 460;
    /** Ball start. */
    static final int START_X = 120, START_Y = 40;
    /**
     * Origins of the gate and of the breakable wall: LevelScreen bounds each with two lines 40 pixels long
     * (GameConfig.wallLength) to the left of its origin, at the origin's y and 20 pixels (wallOffset) below.
     */
    static final int GATE_X = W - EDGE, GATE_Y = FLOOR_A - 10, BREAK_X = EDGE + 40, BREAK_Y = FLOOR_B - 10;
    /**
     * The cracking wall's lines run from x 100 to 140 at y 280 and 300, inside the third floor
     * between the walls at 220 and 330.
     */
    static final int CRACK_X = 140, CRACK_Y = 280;
    /** The warp zone (a box of map pixels) and where it puts the ball; the warp trigger and its target. */
    static final int[] ZONE = { 160, 240, 230, 325 };
    /**
     * The zone box (x 160 to 230, y 240 to 325) lies in the third floor against the right border.
     * Both destinations, 60, 380 and 190, 400, lie in the fourth floor, between 330 and 440.
     */
    static final int ZONE_DEST_X = 60, ZONE_DEST_Y = 380, TRIGGER_X = 30, TRIGGER_Y = 312;
    static final int TRIGGER_DEST_X = 190, TRIGGER_DEST_Y = 400;

    /** Sprite kinds of LevelScreen.buildObjectLists (Sprite.kind) and sprite flags of GameCore.readSprites. */
    static final int PLAIN = -1, TRIGGER = 1, SWITCH = 2, HAZARD = 3, PICKUP = 4, BREAKABLE = 5, CRACKING = 6,
        WARP_EXIT = 8, PUSHER = 10, LAMP = 11;
    static final int TOUCHABLE = 1, HIDDEN = 4;
    /** Sprite types of ResourceMaker.TYPES. */
    static final int BONUS = 1, BIG_BALL = 3, WALL = 6, EXIT = 10, PICKUP_TYPE = 15, SWITCH_TYPE = 18,
        WARP = 21, GATE = 24, BREAKABLE_WALL = 25, PUSHER_TYPE = 29, LAMP_TYPE = 30;
    /** Pickup types (the pickup's animation): extra life, time, +1, +10. */
    static final int LIFE = 4, TIME = 8, ONE = 9, TEN = 11;

    static void write() throws IOException {
        // room id, background colour, time (bar units; the clock takes half a unit per frame)
        room(1, 0x283848, 900);
        // Rooms come in pairs of equal time, from 900 down to 500. At half a unit per frame, 900
        // lasts 1800 frames.
        room(13, 0x302848, 900);
        room(4, 0x284830, 800);
        room(14, 0x384828, 800);
        room(7, 0x482830, 700);
        room(15, 0x483828, 700);
        room(8, 0x284040, 600);
        room(16, 0x404028, 600);
        room(9, 0x402840, 500);
        room(17, 0x383838, 500);
    }

    /** The walls: x1, y1, x2, y2 each (all bounce on both sides). */
    static final int[][] WALLS = {
        { EDGE, EDGE, EDGE, H },
        { W - EDGE, H, W - EDGE, EDGE },
        { W - EDGE, EDGE, EDGE, EDGE },
        { EDGE, FLOOR_A, GATE_X - 40, FLOOR_A },
        { BREAK_X, FLOOR_B, W - EDGE, FLOOR_B },
        { EDGE, FLOOR_C, W - EDGE, FLOOR_C },
        { EDGE, FLOOR_D, GAP_LEFT, FLOOR_D },
        { GAP_RIGHT, FLOOR_D, W - EDGE, FLOOR_D },
    };

    /**
     * /l<id> as LevelScreen.loadLevel reads it (lines and sprite layers as GameCore.readLines and readSprites
     * read them), then the tile map /m<id> and tile picture /t<id>.
     */
    static void room(int id, int rgb, final int time) throws IOException {
        ResourceMaker.file("/l" + id, new ResourceMaker.Body() {
            public void write(DataOutputStream d) throws IOException {
                ResourceMaker.lines(d, WALLS); // border lines
                d.writeShort(0);           // gravity (hundredths): none, the keys move the ball
                d.writeByte(BIG_BALL);     // ball sprite type (its radius is 9 pixels)
                d.writeShort(time);        // time (the bar)
                d.writeShort(DEATH_Y);
                d.writeShort(0);
                d.writeShort(START_X);
                d.writeShort(START_Y);
                d.writeShort(0);           // start velocity
                d.writeShort(0);
                d.writeByte(5);            // speed limit per axis (pixels per frame)
                d.writeByte(1);            // stage count
                d.writeShort(0);
                // warp zones: byte -, box x1, y1, x2, y2, destination x, y, short -
                d.writeShort(1);
                d.writeByte(0);
                for (int j = 0; j < 4; ++j) {
                    d.writeShort(ZONE[j]);
                }
                d.writeShort(ZONE_DEST_X);
                d.writeShort(ZONE_DEST_Y);
                d.writeShort(0);
                d.writeShort(0);
                // back layer: the warp zone's and the exit's pictures
                List<int[]> back = new ArrayList<int[]>();
                // The zone picture sits at the box centre, 195, 282 with integer halving.
                back.add(sprite(WARP, (ZONE[0] + ZONE[2]) / 2, (ZONE[1] + ZONE[3]) / 2, PLAIN, 0, 0, 0, 0, 0, 0));
                // At 120, 470: centred on the gap and below the death line.
                back.add(sprite(EXIT, (GAP_LEFT + GAP_RIGHT) / 2, DEATH_Y + 10, PLAIN, 0, 0, 0, 0, 0, 0));
                layer(d, back);
                // solid layer: the walls' pictures, the gate (hazard 0) and the breakable wall
                List<int[]> solid = new ArrayList<int[]>();
                for (int i = 0; i < WALLS.length; ++i) {
                    wallSprites(solid, WALLS[i]);
                }
                // Drawn at 210, 100, the centre of the gate's 40 x 20 box, whose lines run from x
                // 190 to 230 at y 90 and 110. The first floor's wall stops at 190, so only the
                // gate closes 190 to 230.
                solid.add(sprite(GATE, GATE_X - 20, GATE_Y + 10, HAZARD, 0, 0, GATE_X, GATE_Y, TOUCHABLE, 0));
                // At 30, 220: its lines span x 10 to 50 at y 210 and 230, the stretch that the
                // second floor's wall leaves open at the left border.
                solid.add(sprite(BREAKABLE_WALL, BREAK_X - 20, BREAK_Y + 10, BREAKABLE, 0, 0, BREAK_X, BREAK_Y,
                    TOUCHABLE, 0));
                solid.add(sprite(BREAKABLE_WALL, CRACK_X - 20, CRACK_Y + 10, CRACKING, 0, 0, CRACK_X, CRACK_Y,
                    TOUCHABLE, 0));
                layer(d, solid);
                // moving solid layer: none
                layer(d, new ArrayList<int[]>());
                // objects: the switch of gate 0, the lamp (lit), the pickups, the pusher, the warp zone's exit,
                // the warp trigger
                List<int[]> objects = new ArrayList<int[]>();
                // The switch lies above the first floor's wall at y 100, on the start's side of
                // it.
                objects.add(sprite(SWITCH_TYPE, 40, 55, SWITCH, 0, 0, 0, 0, TOUCHABLE, 0));
                objects.add(sprite(LAMP_TYPE, 200, START_Y, LAMP, 0, 0, 0, 0, TOUCHABLE, 4));
                objects.add(sprite(PICKUP_TYPE, 80, 140, PICKUP, 0, 0, 0, 0, TOUCHABLE, ONE));
                objects.add(sprite(PICKUP_TYPE, 120, 140, PICKUP, 0, 200, 0, 0, TOUCHABLE, TIME));
                objects.add(sprite(PICKUP_TYPE, 160, 140, PICKUP, 0, 0, 0, 0, TOUCHABLE, TEN));
                objects.add(sprite(PICKUP_TYPE, 120, 185, PICKUP, 0, 0, 0, 0, TOUCHABLE, LIFE));
                objects.add(sprite(PUSHER_TYPE, 200, 160, PUSHER, 0, 0, 0, 0, TOUCHABLE, 0));
                // The warp exit sits on the zone's destination and has no TOUCHABLE flag.
                objects.add(sprite(WARP, ZONE_DEST_X, ZONE_DEST_Y, WARP_EXIT, 0, 0, 0, 0, 0, 1));
                // The trigger carries its target in the origin fields, which the gate and the
                // walls use for their lines.
                objects.add(sprite(WARP, TRIGGER_X, TRIGGER_Y, TRIGGER, 0, 0, TRIGGER_DEST_X, TRIGGER_DEST_Y,
                    TOUCHABLE, 2));
                layer(d, objects);
                // effects: the pickup effect (hidden until a pickup, gate or wall shows it)
                List<int[]> effects = new ArrayList<int[]>();
                // The only effect sprite starts hidden at 0, 0.
                effects.add(sprite(BONUS, 0, 0, PLAIN, 0, 0, 0, 0, HIDDEN, 0));
                layer(d, effects);
            }
        });
        // 240 / 20 and 480 / 20 give a map of 12 x 24 tiles.
        ResourceMaker.writeBackground(id, W / ResourceMaker.TILE, H / ResourceMaker.TILE, rgb);
    }

    static int[] sprite(int type, int x, int y, int kind, int spriteId, int param, int originX, int originY,
            int flags, int animation) {
        // The field order is what layer unpacks: type, x, y, kind, id, param, originX, originY,
        // flags, animation.
        return new int[] { type, x, y, kind, spriteId, param, originX, originY, flags, animation };
    }

    /** Wall pictures (16 x 16) along a straight wall, one every 16 pixels. */
    static void wallSprites(List<int[]> out, int[] wall) {
        int dx = wall[2] - wall[0];
        int dy = wall[3] - wall[1];
        // This gives one picture per 16 pixels of the longer extent, with at least one step. The
        // top wall, 220 long, gets 13 steps and 14 pictures about 16.9 apart.
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 16);
        // i runs up to steps inclusive, so both ends get a picture; dx * i / steps truncates
        // toward zero, also for walls drawn right to left or bottom to top.
        for (int i = 0; i <= steps; ++i) {
            out.add(sprite(WALL, wall[0] + dx * i / steps, wall[1] + dy * i / steps, PLAIN, 0, 0, 0, 0, 0, 0));
        }
    }

    /** A sprite layer (GameCore.readSprites): short n, then the sprites (ResourceMaker.sprite). */
    static void layer(DataOutputStream d, List<int[]> sprites) throws IOException {
        d.writeShort(sprites.size());
        for (int i = 0; i < sprites.size(); ++i) {
            int[] s = sprites.get(i);
            // The array has no slot for direction, so every sprite here is written with direction
            // 0.
            ResourceMaker.sprite(d, s[0], s[1], s[2], s[3], s[4], 0, s[5], s[6], s[7], s[8], s[9]);
        }
    }
}
