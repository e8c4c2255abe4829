/**
 * A car on the track, or the driver (human or AI) that controls one. They come in pairs: a
 * driver's configure links car.driver and driver.car. Positions, speeds and stats are 16.16
 * fixed point. x is sideways (+x is right on screen), z the unwrapped distance from the start
 * line, negative on the grid, so lap n runs from (n-1)*trackLength to n*trackLength.
 *
 * Per race frame GameState calls update() on every driver, then move() on every car, then
 * collisionSide/resolveCollision for each touching pair. The simulation depends only on the
 * input bits, getStepTime(), raceRandom and the track, so two linked phones stay in step.
 */
final class Actor {
    /** Part id to part sheet (sprite 56 + value); -1 skips the part. Part 9 is the brake light. */
    static final byte[] partMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    private static final int ONE = 65536;
    // car size: 2.0 wide and 1.2 long, the limits GameState tests before collisionSide
    private static final int WIDTH = 131072;
    private static final int LENGTH = 78643;
    // grid: two columns 1.5 either side of the centre, a row every 3.0, staggered by half a row
    private static final int COLUMN = 98304;
    private static final int ROW = 196608;
    // 14.5 units/s at power 1.0; the HUD shows speed * 20, so 290
    private static final int TOP_SPEED = 950272;
    // the throttle gains 0.35 of the speed still missing to the top each second
    private static final int ACCEL = 22938;
    // decelerations in units/s^2: rolling without throttle, and full brake
    private static final int COAST = 98304;
    private static final int BRAKE = 917504;
    // A car with fuel never stands still, from the grid on, so GameState's finish estimate never
    // divides by 0.
    private static final int CREEP = 16384;
    // top speed factor off the marked road (getMarkerType 0)
    private static final int OFF_ROAD = 32768;
    // pit lane (getMarkerType 2): speed limit, and the speed under which the car is serviced
    private static final int PIT_SPEED = 327680;
    private static final int SERVICE_SPEED = 163840;
    // sideways speed at full lock: 1.5 + 0.4 * speed, times handling
    private static final int STEER_BASE = 98304;
    private static final int STEER_GAIN = 26214;
    // health lost per unit/s of impact, before toughness
    private static final int DAMAGE = 6554;
    // AI: the share of the steering a bend's drift may use before the driver brakes
    private static final int CORNER = 39322;
    private static final int FAR = 1 << 28;

    // ---- car ----
    Actor driver;
    int x;
    int y;
    int z;
    /** Track point hint for findSegment; the renderer reuses it. */
    int segment;
    int blockHint;
    /** Units per second. */
    int speed;
    /** Sideways speed left from a knock; it dies away in about a quarter second. */
    int slide;
    /** Controls written by the driver: steer -1.0 (left) .. 1.0 (right), throttle and brake 0 .. 1.0. */
    int steer;
    int throttle;
    int brake;
    /** Power (top speed), acceleration, handling and toughness, 1.0 = baseline. */
    final int[] stats = new int[4];
    /** AI tuning: share of top speed, steering gain, cornering, braking, look-ahead distance. */
    final int[] pace = new int[5];
    /** Full tank and full health; the HUD bars are fuel and health over levelMax. */
    int levelMax;
    int fuel;
    int health;
    /** Race clock (ms) at the finish or retirement; 0 while racing. */
    int finishTime;
    int rank;
    boolean hidden;
    /** Left out of car-car collisions: a ghost, or a car that finished or retired. */
    boolean finished;
    boolean showLapTime;
    int lapTime;
    private int lapStart;
    private int lapShown;
    private int lastLap;
    private int flash;
    /** Composite sprite resource of the car. */
    int model = 66;

    // ---- driver ----
    Actor car;
    /** 0 human, 1 AI. */
    int kind;
    String name;
    int team;
    int points;
    /** This frame's controls as input bits: 1 left, 2 right, 4 brake (lights part 9). */
    int flags;
    /** 1 racing, 2 in the pit lane. */
    int state;
    private int input;
    private boolean auto;
    private int line;
    private int lineTime;

    Actor() {
        init();
    }

    static String driverName(int i) {
        return GameState.getString(10 + i);
    }

    private static int mul(int a, int b) {
        return GameState.multiplyFixed(a, b);
    }

    /** Default car: baseline stats, capacity 12.0, AI pace 0.95. */
    void init() {
        setStats(ONE, ONE, ONE, ONE, 786432);
        setPace(62259, ONE, ONE, ONE, 786432);
    }

    void setStats(int power, int accel, int handling, int toughness, int capacity) {
        stats[0] = power;
        stats[1] = accel;
        stats[2] = handling;
        stats[3] = toughness;
        fuel = health = levelMax = capacity;
    }

    void setPace(int share, int steering, int cornering, int braking, int look) {
        pace[0] = share;
        pace[1] = steering;
        pace[2] = cornering;
        pace[3] = braking;
        pace[4] = look;
    }

    /** Grid place for the race mode; in qualifying (2) every car starts alone from one spot. */
    void placeOnGrid(int mode, int position) {
        rank = position + 1;
        y = 0;
        if (mode == 2) {
            x = 0;
            z = -ROW;
        } else {
            x = (position & 1) == 0 ? -COLUMN : COLUMN;
            z = -ROW * (position / 2 + 1) - (position & 1) * (ROW / 2);
        }
    }

    void setGhost(boolean hide, boolean ghost) {
        hidden = hide;
        finished = ghost;
    }

    /** Race start. No track call here: startMatch resets before the level is loaded. */
    void reset() {
        speed = CREEP;
        slide = steer = throttle = brake = 0;
        segment = blockHint = 0;
        fuel = health = levelMax;
        finishTime = lapTime = lapStart = lapShown = flash = 0;
        showLapTime = false;
        lastLap = 1;
        if (driver != null) {
            driver.input = driver.flags = driver.line = driver.lineTime = 0;
            driver.state = 1;
            driver.auto = false;
        }
    }

    /** Puts the car back at z (tutorial retry) with the given sideways speed and steering. */
    void setMotion(int slide, int steer, int z) {
        this.slide = slide;
        this.steer = steer;
        this.z = z;
        segment = blockHint = 0;
    }

    void configure(int kind, Actor car, String name, int team) {
        this.kind = kind;
        this.car = car;
        car.driver = this;
        this.name = name;
        this.team = team;
        points = 0;
        state = 1;
    }

    /** This frame's input bits (GameState collectInput), local or received over the link. */
    void applyInput(int bits) {
        input = bits;
    }

    /** The finished car is driven by the AI from now on. */
    void autopilot() {
        auto = true;
    }

    int getLap() {
        int len = GameState.trackLength;
        return z < 0 || len <= 0 ? 1 : z / len + 1;
    }

    boolean isRetired() {
        return health <= 0 || fuel <= 0 && speed <= 0;
    }

    int getFlashLevel() {
        return flash;
    }

    /** Cockpit frame: 2 * wheel position (0 full left .. 4 full right) + wheel turn phase. */
    int getWheelFrame() {
        int s = GameState.clamp(steer * 2 + ONE / 2 >> 16, -2, 2);
        return 2 * (s + 2) + (speed > 0 ? z >> 15 & 1 : 0);
    }

    /** 12 frames: 3 * view angle (0 from behind .. 3 from the side) + turn (0 toward, 1 straight, 2 away). */
    int getFrame() {
        Actor cam = GameState.currentPlayer();
        int a = 0;
        if (cam != this) {
            int dz = GameState.max(z - cam.z, WIDTH);
            a = GameState.min(GameState.divideFixed(GameState.abs(x - cam.x), dz) >> 14, 3);
        }
        int s = isFlipped() ? -steer : steer;
        return a * 3 + (s < -ONE / 3 ? 0 : s > ONE / 3 ? 2 : 1);
    }

    /** Mirrored when seen from the left, or for the followed car when it steers left. */
    boolean isFlipped() {
        Actor cam = GameState.currentPlayer();
        return (cam == this || x == cam.x ? steer : x - cam.x) < 0;
    }

    /** Decides this frame's controls of the driver's car. */
    void update() {
        Actor c = car;
        int dt = GameState.getStepTime();
        if (kind != 0 || auto) {
            drive(c, dt);
            return;
        }
        int b = input;
        int depth = 0;
        if ((b & ~15) != 0) {
            // Sensor (GameState setAccel): 0..255 in bits 4-11 to the right, in bits 12-19 to the
            // left, and the forward tilt (depth) 0..255 in bits 20-27; it brakes.
            c.steer = ((b >> 4 & 255) - (b >> 12 & 255)) * ONE / 255;
            depth = (b >> 20 & 255) * ONE / 255;
        } else {
            // Keys turn the wheel at 4.0 a second and centre it at the same rate.
            int step = dt * 262144 / 1000;
            int target = (b & 3) == 1 ? -ONE : (b & 3) == 2 ? ONE : 0;
            c.steer += GameState.clamp(target - c.steer, -step, step);
        }
        c.brake = (b & 4) != 0 ? ONE : depth;
        c.throttle = ONE - c.brake;
        flags = b & 3 | (c.brake != 0 ? 4 : 0);
    }

    private void drive(Actor c, int dt) {
        int look = c.pace[4];
        int za = c.z + look;
        int sa = GameState.findSegment(za, c.segment);
        // drivable bounds ahead (lane 1), read through getOverlapOffset
        int left = GameState.getOverlapOffset(-FAR, -FAR, za, sa) - FAR;
        int right = GameState.getOverlapOffset(FAR, FAR, za, sa) + FAR;
        int mid = left + right >> 1;
        if ((lineTime -= dt) <= 0) {
            // a new line now and then; raceRandom keeps linked phones in step
            line = GameState.randomRange(GameState.raceRandom, -ONE / 2, ONE / 2);
            lineTime = GameState.randomRange(GameState.raceRandom, 2000, 6000);
        }
        int tx = mid + mul(line, GameState.max((right - left >> 1) - WIDTH, 0));
        boolean service = c.fuel < c.levelMax / 4 || c.health < c.levelMax / 3
                || state == 2 && (c.fuel < c.levelMax - (c.levelMax >> 4) || c.health < c.levelMax);
        int pit = GameState.findPitSection(sa, tx);
        if (service && pit >= 0) {
            tx = GameState.sectionEdges[pit << 1] + GameState.sectionEdges[(pit << 1) + 1] >> 1;
        } else if (GameState.getMarkerType(sa, tx, za) == 2) {
            tx = mid;
        }
        int vt = mul(mul(TOP_SPEED, c.stats[0]), c.pace[0]);
        if (service && state == 2) {
            vt = GameState.min(vt, SERVICE_SPEED - ONE / 2);
        }
        // Go round a slower car ahead on the side with more room; wait behind it when too close.
        Actor[] all = GameState.players;
        for (int i = all.length; --i >= 0;) {
            Actor o = all[i];
            int dz = GameState.positiveMod(o.z - c.z, GameState.trackLength);
            if (o != c && !o.finished && !c.finished && dz < look && o.speed < c.speed
                    && GameState.abs(o.x - tx) < WIDTH + ONE / 4) {
                tx = o.x - left > right - o.x ? o.x - WIDTH - ONE / 2 : o.x + WIDTH + ONE / 2;
                if (dz < look / 2 && GameState.abs(o.x - c.x) < WIDTH) {
                    vt = GameState.min(vt, o.speed);
                }
            }
        }
        // scenery on the path: step aside by its push, or round it if it is square ahead
        int[] hit = GameState.findSpriteHit(c.z, za, c.x, tx, WIDTH, c.blockHint);
        tx += hit[0] == WIDTH ? (tx < mid ? WIDTH : -WIDTH) : hit[0] * 2;
        if (right - left > 2 * WIDTH) {
            tx = GameState.clamp(tx, left + ONE, right - ONE);
        }
        // brake when a bend's drift would take more than its share of the steering
        int cap = mul(STEER_BASE + mul(STEER_GAIN, c.speed), c.stats[2]);
        int v2 = mul(c.speed, c.speed);
        int curve = GameState.getCurveAt(c.z, c.segment);
        int bend = GameState.max(GameState.abs(GameState.getCurveAt(za, sa)), GameState.abs(curve));
        boolean slow = mul(bend, v2) / 12 > mul(mul(cap, c.pace[2]), CORNER);
        c.brake = slow || c.speed > vt + ONE ? GameState.min(c.pace[3], ONE) : 0;
        c.throttle = c.brake == 0 && c.speed < vt ? ONE : 0;
        // sideways speed to reach the line, plus what the bend's drift takes away
        int want = mul(mul(tx - c.x, 2 * ONE), c.pace[1]) + mul(curve, v2) / 12;
        c.steer = cap > 0 ? GameState.clamp(GameState.divideFixed(want, cap), -ONE, ONE) : 0;
        flags = (c.brake != 0 ? 4 : 0) | (c.steer < -ONE / 4 ? 1 : c.steer > ONE / 4 ? 2 : 0);
    }

    /** One physics step of getStepTime() ms. */
    void move() {
        Actor d = driver;
        int dt = GameState.getStepTime();
        int t = (dt << 16) / 1000;
        int oldX = x;
        int oldZ = z;
        int seg = segment = GameState.findSegment(z, segment);
        boolean out = isRetired();
        int mark = GameState.getMarkerType(seg, x, z);
        int top = mul(TOP_SPEED, stats[0]);
        if (mark == 0) {
            top = mul(top, OFF_ROAD);
        }
        int go = out || fuel <= 0 ? 0 : throttle;
        speed += mul(mul(mul(mul(top - speed, ACCEL), stats[1]), go), t);
        // the surface value (getSurfaceDrag) is an extra drag in units/s^2
        int drag = GameState.getSurfaceDrag(seg, x, z) + (go == 0 ? COAST : 0) + (out ? BRAKE : mul(brake, BRAKE));
        if (mark == 2) {
            // pit lane: limiter, and fuel and repairs while slow
            d.state = 2;
            if (speed > PIT_SPEED) {
                drag += BRAKE;
            }
            if (speed <= SERVICE_SPEED) {
                int add = mul(levelMax, t) / 3;
                fuel = GameState.min(fuel + add, levelMax);
                health = GameState.min(health + add, levelMax);
            }
        } else if (d.state == 2) {
            d.state = 1;
        }
        speed = GameState.max(speed - mul(drag, t), 0);
        // a full throttle at power 1.0 burns 1.0 in 30 s: a human tank (7.0) lasts 210 s
        fuel = GameState.max(fuel - mul(mul(go, stats[0]), t) / 30, 0);
        if (!out && fuel > 0 && speed < CREEP) {
            speed = CREEP;
        }
        // Steering moves the car sideways; a bend pushes it outward by curve * speed^2 / 12, the
        // road's own bend in the renderer.
        int lat = out ? 0 : mul(steer, mul(STEER_BASE + mul(STEER_GAIN, speed), stats[2]));
        lat += slide - mul(GameState.getCurveAt(z, seg), mul(speed, speed)) / 12;
        slide -= mul(slide, GameState.min(t << 2, ONE));
        x += mul(lat, t);
        z += mul(speed, t);
        // walls and the drivable limit push the car back sideways
        seg = segment = GameState.findSegment(z, seg);
        int half = WIDTH >> 1;
        int push = GameState.pickCollision(x - half, x + half, z + LENGTH / 2, z - LENGTH / 2, oldX, oldZ, seg);
        int bound = GameState.getOverlapOffset(x - half, x + half, z, seg);
        if (GameState.abs(bound) > GameState.abs(push)) {
            push = bound;
        }
        int[] hit = GameState.findSpriteHit(oldZ, z, oldX, x, WIDTH, blockHint);
        blockHint = hit[2];
        if (hit[0] == WIDTH) {
            // square into scenery: stop a quarter unit short of it
            z += hit[1] - ONE / 4;
            knock(speed > 2 * ONE ? speed : 0);
            speed = 0;
        } else if (GameState.abs(hit[0]) > GameState.abs(push)) {
            push = hit[0];
        }
        x += push;
        if (push != 0 && t > 0) {
            // scraping costs half the speed a second and wears by the speed into the obstacle
            knock(mul(GameState.min(GameState.divideFixed(GameState.abs(push), t), speed), t));
            speed -= mul(speed, t) / 2;
        }
        // laps, lap time popup, finish and retirement
        int lap = getLap();
        if (lap > lastLap) {
            lastLap = lap;
            lapTime = GameState.raceTime - lapStart;
            lapStart = GameState.raceTime;
            lapShown = 3000;
        }
        if (lapShown > 0) {
            lapShown -= dt;
        }
        showLapTime = lapShown > 0;
        flash = GameState.max(flash - 2 * t, 0);
        checkEnd();
        // The tutorial's overtaking lesson ends when the player passes a visible car.
        if (this == GameState.currentPlayer()) {
            Actor[] all = GameState.players;
            for (int i = all.length; --i >= 0;) {
                if (all[i] != this && !all[i].hidden && oldZ < all[i].z && z >= all[i].z) {
                    GameState.onPlayerOvertake();
                }
            }
        }
    }

    /** Damage by an impact in units/s; shakes and vibrates for the player's car. */
    private void knock(int impact) {
        if (impact <= 0) {
            return;
        }
        health = GameState.max(health - GameState.divideFixed(mul(impact, DAMAGE), GameState.max(stats[3], ONE >> 2)), 0);
        flash = GameState.max(flash, GameState.min(impact >> 4, ONE));
        if (this == GameState.currentPlayer()) {
            GameState.startShake(0, 1 + (impact >> 17));
            GameState.vibrateIfEnabled();
        }
        checkEnd();
    }

    private void checkEnd() {
        if (finishTime == 0 && (isRetired() || getLap() > GameState.raceLaps)) {
            finishTime = GameState.max(GameState.raceTime, 1);
            finished = true;
        }
    }

    /** 0 other car ahead, 1 behind, 2 to the right, 3 to the left. */
    int collisionSide(Actor o) {
        int dz = o.z - z;
        int dx = o.x - x;
        // the smaller overlap, relative to length 1.2 and width 2.0 (3:5), tells the side
        if ((LENGTH - GameState.abs(dz)) * 5 < (WIDTH - GameState.abs(dx)) * 3) {
            return dz > 0 ? 0 : 1;
        }
        return dx > 0 ? 2 : 3;
    }

    /** Separates both cars and shares out speed and damage. */
    void resolveCollision(Actor o, int side) {
        if (side < 2) {
            Actor back = side == 0 ? this : o;
            Actor front = side == 0 ? o : this;
            int closing = back.speed - front.speed;
            back.z = front.z - LENGTH;
            if (closing > 0) {
                back.speed -= closing * 3 / 4;
                front.speed += closing / 2;
                back.knock(closing);
                front.knock(closing);
            }
        } else {
            Actor l = side == 2 ? this : o;
            Actor r = side == 2 ? o : this;
            int gap = WIDTH - (r.x - l.x) >> 1;
            l.x -= gap;
            r.x += gap;
            l.slide = -2 * ONE;
            r.slide = 2 * ONE;
            int rub = GameState.abs(l.speed - r.speed) + ONE >> 2;
            l.speed -= l.speed >> 5;
            r.speed -= r.speed >> 5;
            l.knock(rub);
            r.knock(rub);
        }
    }
}
