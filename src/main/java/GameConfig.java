/**
 * Holds the game's tables and tuning values: per-room arrays indexed 0 to 21, gate coordinate
 * tables, and physics, timing and layout constants. Values built with FixedMath.fromInt, div or
 * parseFixed are in FixedMath's fixed-point format. The plain int arrays (gate coordinates, spawn
 * points, ghostTargetRange, pauseFrames, lastLabyrinths) are not scaled. Initializing this class
 * first triggers FixedMath's static block, so every fixed-point value follows the precision that
 * block accepted.
 */
public final class GameConfig {

    /**
     * Takes only the values 0, 1 and 2. Its 22 entries line up by index with roomNames, roomLinks
     * and roomGroups, so adding a room means extending all four arrays.
     */
    public static final int[] levelKinds = new int[]{
        0,
        2,
        1,
        0,
        2,
        1,
        0,
        2,
        2,
        2,
        0,
        1,
        1,
        2,
        2,
        2,
        2,
        2,
        1,
        1,
        0,
        0};


    /**
     * Indices 13 to 17 hold the "Labyrinth 1 n" names, which roomGroups pairs with rooms 1, 4, 7,
     * 8 and 9.
     */
    public static final String[] roomNames = new String[]{
        "Courtyard",
        "Labyrinth 1",
        "Graveyard",
        "Stretch.room",
        "Labyrinth 2",
        "Library",
        "Foyer",
        "Labyrinth 3",
        "Labyrinth 4",
        "Labyrinth 5",
        "Swinging wake",
        "Graveyard 2",
        "Graveyard 3",
        "Labyrinth 1 1",
        "Labyrinth 1 2",
        "Labyrinth 1 3" ,
        "Labyrinth 1 4" ,
        "Labyrinth 1 5",
        "Library 2",
        "Library 3",
        "Attic",
        "Cemetery"
    };

        /**
         * Each row starts with its own room index; the other three entries are room indices or -1.
         * Rows 10 and 21 are the only ones without a -1.
         */
        public static final int[][] roomLinks = new int[][]{
            new int[]{
                0,
                6,
                -1,
                0},
            new int[]{
                1,
                6,
                -1,
                0},
            new int[]{
                2,
                -1,
                -1,
                -1},
            new int[]{
                3,
                7,
                -1,
                6},
            new int[]{
                4,
                3,
                -1,
                6},
            new int[]{
                5,
                -1,
                -1,
                -1},
            new int[]{
                6,
                4,
                -1,
                0},
            new int[]{
                7,
                10,
                -1,
                3},
            new int[]{
                8,
                20,
                -1,
                10},
            new int[]{
                9,
                0,
                -1,
                20},
            new int[]{
                10,
                8,
                5,
                3},
            new int[]{
                11,
                -1,
                -1,
                -1},
            new int[]{
                12,
                -1,
                -1,
                -1},
            new int[]{
                13,
                6,
                -1,
                0},
            new int[]{
                14,
                3,
                -1,
                6},
            new int[]{
                15,
                10,
                -1,
                3},
            new int[]{
                16,
                20,
                -1,
                10},
            new int[]{
                17,
                0,
                -1,
                20},
            new int[]{
                18,
                -1,
                -1,
                -1},
            new int[]{
                19,
                -1,
                -1,
                -1},
            new int[]{
                20,
                9,
                -1,
                10},
            new int[]{
                21,
                0,
                2,
                0}
        };

    /**
     * Row i always starts with i. The pairs 1/13, 4/14, 7/15, 8/16 and 9/17 list each other. Rows
     * 2 and 5 list 11, 12 and 18, 19, but those rows do not list them back.
     */
    public static final int[][] roomGroups = new int[][] {
            new int[]{0},
            new int[]{
                1,
                13
        },
            new int[]{
                2,
                11,
                12
        },
            new int[]{
                3
        },
            new int[]{
                4,
                14
        },
            new int[]{
                5,
                18,
                19
        },
            new int[]{
                6
        },
            new int[]{
                7,
                15
        },
            new int[]{
                8,
                16
        },
            new int[]{
                9,
                17
        },
            new int[]{
                10
        },
            new int[]{
                11
        },
            new int[]{
                12
        },
            new int[]{
                13,
                1
        },
            new int[]{
                14,
                4
        },
            new int[]{
                15,
                7
        },
            new int[]{
                16,
                8
        },
            new int[]{
                17,
                9
        },
            new int[]{
                18
        },
            new int[]{
                19
        },
            new int[]{
                20
        },
            new int[]{
                21
        }
    };

        /**
         * Each row begins with a distinct room index (0, 10, 21, 3, 20, 6) followed by four
         * unscaled integers, so a lookup by the first column matches at most one row.
         */
        public static final int[][] gatePositions = new int[][]{
            new int[]{
                0,
                95,
                290,
                144,
                291},
            new int[]{
                10,
                81,
                317,
                159,
                317},
            new int[]{
                21,
                81,
                575,
                159,
                575},
            new int[]{
                3,
                81,
                301,
                159,
                301},
            new int[]{
                20,
                81,
                301,
                159,
                301},
            new int[]{
                6,
                81,
                304,
                158,
                304}
        };

        /**
         * innerGates and outerGates hold four unscaled integers each, the same count as the last
         * four columns of gatePositions.
         */
        public static final int[] innerGates = new int[]{
        98,
        103,
        142,
        103};

        public static final int[] outerGates = new int[]{
        81,
        624,
        159,
        624};


    /**
     * parseFixed("0.5") is 2048 at 12 fractional bits, equal to one / 2.
     */
    public static final int halfStep = FixedMath.parseFixed("0.5");

    public static final int heldShotSpeed = FixedMath.fromInt(30);
    public static final int flipperKick = FixedMath.fromInt(30);
    public static final int gateKickRange = FixedMath.fromInt(20);
    /**
     * These are plain room indices, not fixed-point values: 9 and 17 are "Labyrinth 5" and
     * "Labyrinth 1 5" in roomNames.
     */
    public static final int[] lastLabyrinths = new int[] {9,17};
    public static final int shotMaxSpeed = FixedMath.fromInt(15);
    public static final int kickX = FixedMath.fromInt(5);
    public static final int pushSpeed = FixedMath.fromInt(3);
    public static final int ballMass = FixedMath.fromInt(1);

    public static final int kickY = FixedMath.fromInt(4);

    public static final int bumperMass = FixedMath.fromInt(10);


    public static final int hitRadius = FixedMath.fromInt(20);
    public static final int ballHitMaxSpeed = FixedMath.fromInt(5);

    /**
     * parseFixed("1.5") gives 6144 at 12 bits.
     */
    public static final int curveGravityDivisor = FixedMath.parseFixed("1.5");
    /**
     * Unscaled integers, unlike the fixed-point constants around them.
     */
    public static final int[] ghostTargetRange = new int[] {40, 50};

    /**
     * Counts such as startLives, maxHealth and blinkFrames are fixed-point too: fromInt(1) is 4096
     * at 12 bits. Compare them with fixed-point values, or convert them with FixedMath.toInt
     * before using them as plain counts.
     */
    public static final int startLives = FixedMath.fromInt(1);
    public static final int maxHealth = FixedMath.fromInt(5);
    /**
     * beginPadding is a static method, so calling it here before its declaration is allowed; it
     * returns fromInt(10).
     */
    public static final int padding = beginPadding();

        /**
         * Two groups of three unscaled x, y pairs.
         */
        public static final  int[][][] spawnPoints = new int[][][]{
            new int[][]{
                new int[]{ 22, 115 },
                new int[]{ 10, 131 },
                new int[]{ 7, 162}
            },
            new int[][]{
                new int[]{ 230, 130 },
                new int[]{ 235, 178 },
                new int[]{ 207, 106}
            }
        };

        static int beginPadding(){
            return FixedMath.fromInt(10);
        }

    public static final int paddleSize = FixedMath.fromInt(20);
    /**
     * Unscaled frame numbers.
     */
    public static final int[] pauseFrames = new int[] {1,5,8,11};
    public static final int paddleMinX = FixedMath.fromInt(35);
    public static final int paddleMaxX = FixedMath.fromInt(190);


    public static final int paddleStrength = FixedMath.fromInt(4);
    public static final int edgeWidth = FixedMath.fromInt(2);
    public static final int wallLength = FixedMath.fromInt(40);
    public static final int wallOffset = FixedMath.fromInt(20);
    /**
     * wallKick evaluates to 0. wallFriction and wallRestitution come out as 2867 and 2252 at 12
     * bits, just below 0.70 and 0.55, because div truncates.
     */
    public static final int wallKick = FixedMath.div(FixedMath.fromInt(0), FixedMath.fromInt(100));
    public static final int wallFriction = FixedMath.div(FixedMath.fromInt(70), FixedMath.fromInt(100));
    public static final int wallRestitution = FixedMath.div(FixedMath.fromInt(55), FixedMath.fromInt(100));
    public static final int blinkFrames = FixedMath.fromInt(25);

public static final int fadeSpeed = FixedMath.fromInt(10);
public static final int shieldTime = FixedMath.fromInt(40);

}
