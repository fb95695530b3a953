/*
 * Tests GrubbmGrunt's choice of target, radar and gun turns, fire power, lock loss and leg
 * movement by calling its handlers directly and checking what it asked the peer to do. Each test
 * builds robots with robot(), then feeds events through scan, onMessageReceived, onRobotDeath or
 * onHitRobot, or runs one more turn with tick. It then checks either the last argument recorded in
 * calls or the private target field read through target. The peer reads the shared values map at
 * every call, so a change to it affects the next event of every robot built in the same test.
 */
package gh.mini;

import gh.shared.Scan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls GrubbmGrunt's handlers as Robocode does, on a robot whose peer is a test double: the peer
 * answers getters from {@code values}, keeps the last argument of each other call in {@code calls},
 * and ends {@code run()} at its first {@code execute()}, so one call of {@link #tick} is one turn.
 */
class GrubbmGruntTest {

    /**
     * Both enemy names fail the teammate prefix test in the peer, while MATE passes it.
     */
    static final String ENEMY = "sampleteam.MyFirstRobot* (1)", OTHER = "sampleteam.MyFirstRobot* (2)";
    static final String MATE = "gh.mini.GrubbmGrunt* (2)";

    /**
     * Thrown by the peer's execute() to leave run() after exactly one turn.
     */
    static class EndOfTurn extends RuntimeException {
    }

    /**
     * Any getter missing here gets 0.0 for double, 0L for long, or null for other return types, so
     * heading, gun heat and velocity start at zero.
     */
    final Map<String, Object> values = new HashMap<>(Map.of("getX", 400.0, "getY", 300.0,
            "getEnergy", 100.0, "getTime", 10L, "getBattleFieldWidth", 800.0, "getBattleFieldHeight", 600.0));
    /**
     * Keyed by method name; holds only the first argument, and a later call to the same method
     * overwrites it.
     */
    final Map<String, Object> calls = new HashMap<>();

    GrubbmGrunt robot() {
        InvocationHandler peer = (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("execute")) {
                throw new EndOfTurn();
            }
            if (name.equals("isTeammate")) {
                // Teammates are recognised purely by name prefix, so MATE counts as a teammate and
                // both sample robots count as enemies.
                return ((String) args[0]).startsWith("gh.mini.GrubbmGrunt");
            }
            // Calls without arguments, such as getters, are not recorded.
            if (args != null) {
                calls.put(name, args[0]);
            }
            Class<?> type = method.getReturnType();
            return values.getOrDefault(name, type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L : null);
        };
        GrubbmGrunt robot = new GrubbmGrunt();
        robot.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ITeamRobotPeer.class}, peer));
        // Runs the first turn so that the robot's setup in run() has happened before any event
        // arrives.
        tick(robot);
        return robot;
    }

    void tick(GrubbmGrunt robot) {
        // Clearing first means a test sees only this turn's calls.
        calls.clear();
        // run() must end by reaching execute(); if it returned normally, assertThrows would fail
        // the test.
        assertThrows(EndOfTurn.class, robot::run);
    }

    void scan(GrubbmGrunt robot, String name, double energy, double bearing, double distance) {
        scan(robot, name, energy, bearing, distance, 0, 0);
    }

    void scan(GrubbmGrunt robot, String name, double energy, double bearing, double distance, double heading, double velocity) {
        calls.clear();
        robot.onScannedRobot(new ScannedRobotEvent(name, energy, bearing, distance, heading, velocity));
    }

    static Scan target(GrubbmGrunt robot) throws ReflectiveOperationException {
        // Reads the robot's private target field by reflection; it is null until an enemy has been
        // taken.
        Field target = GrubbmGrunt.class.getDeclaredField("target");
        target.setAccessible(true);
        return (Scan) target.get(robot);
    }

    /**
     * The teammate is ignored and no radar turn is issued. The enemy at bearing π/4 is then taken,
     * with a radar turn of 2.2 times that angle from radar heading 0 and a body turn to heading
     * -π/4, square to the enemy. A nearer teammate does not replace it, and a rescan of the same
     * enemy updates the stored distance and energy.
     */
    @Test
    void takesTheFirstEnemyNeverATeammateAndLocksOnIt() throws Exception {
        GrubbmGrunt robot = robot();
        scan(robot, MATE, 100, 0, 100);
        assertNull(target(robot));
        assertNull(calls.get("setTurnRadar"));

        scan(robot, ENEMY, 100, Math.PI / 4, 300);
        assertEquals(ENEMY, target(robot).name);
        assertEquals(2.2 * Math.PI / 4, (double) calls.get("setTurnRadar"), 1e-9);
        assertEquals(-Math.PI / 4, (double) calls.get("setTurnBody"), 1e-9);

        scan(robot, MATE, 100, 0, 50);
        assertEquals(ENEMY, target(robot).name);

        scan(robot, ENEMY, 50, Math.PI / 4, 500);
        assertEquals(500, target(robot).distance, 1e-9);
        assertEquals(50, target(robot).energy);
    }

    /**
     * From the rows: a rival 40 px nearer does not win but one 60 px nearer does. A much weaker
     * rival wins even when farther away. A nearer rival does not win over a target at energy 10 or
     * one only 70 px away. Each row uses a fresh robot, and the rival is scanned behind at bearing
     * π.
     */
    @Test
    void switchesToAnotherEnemyOnlyByTheRule() throws Exception {
        // target distance, target energy, candidate distance, candidate energy, switches
        double[][] cases = {
            {300, 100, 260, 50, 0}, {300, 100, 240, 50, 1}, {300, 100, 320, 10, 1},
            {300, 10, 200, 50, 0}, {70, 100, 10, 50, 0}};
        for (double[] c : cases) {
            GrubbmGrunt robot = robot();
            scan(robot, ENEMY, c[1], 0, c[0]);
            scan(robot, OTHER, c[3], Math.PI, c[2]);
            assertEquals(c[4] == 1 ? OTHER : ENEMY, target(robot).name, Arrays.toString(c));
        }
    }

    @Test
    void takesAnEnemyThatATeammateScannedFromItsMessage() throws Exception {
        GrubbmGrunt receiver = robot();
        scan(receiver, ENEMY, 100, 0, 500);
        // Moves the sender before building it; the receiver sees these coordinates too, so they
        // are restored before its message is handled.
        values.putAll(Map.of("getX", 100.0, "getY", 100.0));
        GrubbmGrunt sender = robot();
        scan(sender, OTHER, 100, Math.PI / 2, 400);
        // Robocode hands the receiver a serialized copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The sender's scan cleared calls first, so this is the message that scan broadcast.
        new ObjectOutputStream(bytes).writeObject(calls.get("broadcastMessage"));
        Object message = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        values.putAll(Map.of("getX", 400.0, "getY", 300.0));
        calls.clear();
        // The receiver switches from ENEMY at 500 px to the reported enemy about 224 px away. The
        // radar turn is twice the absolute bearing and the gun points straight at the still enemy.
        receiver.onMessageReceived(new MessageEvent(MATE, (Serializable) message));
        // The enemy stands at (500, 100), 100 px east and 200 px south of the receiver.
        assertEquals(OTHER, target(receiver).name);
        assertEquals(Math.hypot(100, 200), target(receiver).distance, 1e-9);
        assertEquals(2 * Math.atan2(100, -200), (double) calls.get("setTurnRadar"), 1e-9);
        assertEquals(Math.atan2(100, -200), (double) calls.get("setTurnGun"), 1e-9);

        // As the first target, and again as the current one, it keeps the receiver's distance too.
        GrubbmGrunt fresh = robot();
        for (int i = 0; i < 2; i++) {
            // Each round decodes a fresh copy of the same bytes, as a new message would be.
            fresh.onMessageReceived(new MessageEvent(MATE, (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()));
            assertEquals(Math.hypot(100, 200), target(fresh).distance, 1e-9);
        }
    }

    /**
     * On a 2000 px field with the robot at (1000, 500), an enemy straight north even 900 px away
     * stands inside it. With both energies at 100, power rises from 0.1 at 900 px to 3 at 200 px.
     * Own energy 5 or enemy energy 4 lowers the 200 px power to 1 and 1.2.
     */
    @Test
    void firesWithPowerByDistanceCappedByBothEnergies() {
        values.putAll(Map.of("getBattleFieldWidth", 2000.0, "getBattleFieldHeight", 2000.0, "getX", 1000.0, "getY", 500.0));
        GrubbmGrunt robot = robot();
        double[][] cases = {{900, 100, 100, 0.1}, {800, 100, 100, 0.49}, {500, 100, 100, 1.9},
                            {200, 100, 100, 3}, {200, 5, 100, 1}, {200, 100, 4, 1.2}};
        for (double[] c : cases) {
            values.put("getEnergy", c[1]);
            scan(robot, ENEMY, c[2], 0, c[0]);
            assertEquals(c[3], (double) calls.get("setFire"), 1e-9, Arrays.toString(c));
        }
    }

    @Test
    void holdsFireUnlessGunAimEnergyPowerAndTeammatesAllow() {
        values.putAll(Map.of("getBattleFieldWidth", 2000.0, "getBattleFieldHeight", 2000.0, "getX", 1000.0, "getY", 500.0));
        GrubbmGrunt robot = robot();
        values.put("getGunHeat", 0.5);
        scan(robot, ENEMY, 100, 0, 200);
        assertNull(calls.get("setFire"), "hot gun");
        values.put("getGunHeat", 0.0);

        scan(robot, ENEMY, 100, 0.3, 200);
        assertEquals(0.3, (double) calls.get("setTurnGun"), 1e-9);
        assertNull(calls.get("setFire"), "aim off by 0.3 rad");

        // Only this energy changes from the firing case just before, so it alone must stop the
        // shot.
        values.put("getEnergy", 0.1);
        scan(robot, ENEMY, 100, 0, 200);
        assertNull(calls.get("setFire"), "energy 0.1");
        values.put("getEnergy", 100.0);

        // The teammate and the enemy are scanned at the same getTime of 10; moving to time 11 lets
        // the next shot go, at full power 3.
        scan(robot, MATE, 100, 0, 100);
        scan(robot, ENEMY, 100, 0, 200);
        assertNull(calls.get("setFire"), "teammate scanned in the same tick");
        values.put("getTime", 11L);
        scan(robot, ENEMY, 100, 0, 200);
        assertEquals(3.0, calls.get("setFire"));

        // At the fire field's edge, driving out of it, 200 px away: no bullet gets there in time.
        values.put("getY", 1782.0);
        // Enemy heading 0 and velocity 8 means it drives north, towards the top wall about 18 px
        // beyond it.
        scan(robot, ENEMY, 100, 0, 200, 0, 8);
        assertNull(calls.get("setFire"), "power 0");
    }

    @Test
    void aimsWhereTheTargetWillBeWithItsHeadingChange() {
        values.putAll(Map.of("getBattleFieldWidth", 2000.0, "getBattleFieldHeight", 2000.0, "getX", 1000.0, "getY", 1000.0));
        GrubbmGrunt robot = robot();
        // Straight east at 8 px/tick, 400 px north: a power 1.9 bullet meets it about 34 ticks on.
        scan(robot, ENEMY, 100, 0, 400, Math.PI / 2, 8);
        // The assertion reads the gun turn from this second scan of an unchanged course, so its
        // heading change is zero.
        scan(robot, ENEMY, 100, 0, 400, Math.PI / 2, 8);
        assertEquals(Math.atan(8 * 33.75 / 400), (double) calls.get("setTurnGun"), 0.05);
        // Turning 0.1 rad a tick it stays on a circle of radius 80, so the lead is much smaller.
        scan(robot, ENEMY, 100, 0, 400, Math.PI / 2 + 0.1, 8);
        double aim = (double) calls.get("setTurnGun");
        // A circle of radius 80 never takes the target more than its diameter, 160 px, east of
        // where it started, which bounds the lead.
        assertTrue(aim > 0 && aim < Math.atan(160 / 400.0), "aim " + aim);
    }

    @Test
    void dropsTheLockAfterEightTicksWithoutAScanOrWhenTheTargetDies() throws Exception {
        GrubbmGrunt robot = robot();
        scan(robot, ENEMY, 100, 0, 300);
        // Eight ticks after the scan at time 10 the lock still holds and the radar is not set. At
        // time 19 it turns without end to search.
        values.put("getTime", 18L);
        tick(robot);
        assertNull(calls.get("setTurnRadar"));
        values.put("getTime", 19L);
        tick(robot);
        assertEquals(Double.POSITIVE_INFINITY, calls.get("setTurnRadar"));
        // A scan at 1250 px does not replace the held target, but one at 1100 px does.
        scan(robot, OTHER, 100, Math.PI, 1250);
        assertEquals(ENEMY, target(robot).name);
        scan(robot, OTHER, 100, Math.PI, 1100);
        assertEquals(OTHER, target(robot).name);

        // The death of a robot that is not the target keeps the lock; the target's death starts
        // the search again.
        robot.onRobotDeath(new RobotDeathEvent(ENEMY));
        tick(robot);
        assertNull(calls.get("setTurnRadar"));
        robot.onRobotDeath(new RobotDeathEvent(OTHER));
        tick(robot);
        assertEquals(Double.POSITIVE_INFINITY, calls.get("setTurnRadar"));
        scan(robot, ENEMY, 100, 0, 950);
        assertEquals(ENEMY, target(robot).name);
    }

    @Test
    void flipsTheNextLegOnlyAfterRammingByOwnFault() {
        // At time 22 a leg is sin(2) * cos(0) * 270 + [-50, 50): always ahead.
        values.put("getTime", 22L);
        GrubbmGrunt robot = robot();
        // The first turn starts a leg forward.
        assertTrue((double) calls.get("setMove") > 0);
        // A collision that is not the robot's fault leaves the next leg forward; one at fault
        // makes it back up.
        robot.onHitRobot(new HitRobotEvent(ENEMY, 0, 100, false));
        tick(robot);
        assertTrue((double) calls.get("setMove") > 0);
        robot.onHitRobot(new HitRobotEvent(ENEMY, 0, 100, true));
        tick(robot);
        assertTrue((double) calls.get("setMove") < 0);
        // Rammed while backing up: the next leg ahead is a different way and stays.
        robot.onHitRobot(new HitRobotEvent(ENEMY, 0, 100, true));
        tick(robot);
        assertTrue((double) calls.get("setMove") > 0);
    }

    @Test
    void turnsToTheNearestHeadingThatKeepsItOffTheWall() {
        // 65 px from the bottom wall, heading south, starting a leg ahead.
        values.putAll(Map.of("getTime", 22L, "getY", 65.0, "getBodyHeading", Math.PI));
        GrubbmGrunt robot = robot();
        assertNull(calls.get("setTurnBody"));
        // The leg is still under way, so the second turn checks the wall ahead.
        values.put("getDistanceRemaining", 100.0);
        tick(robot);
        // A 100 px probe turned 70 degrees would still end below y = 35; 75 degrees, right first, not.
        assertEquals(Math.toRadians(75), (double) calls.get("setTurnBody"), 1e-9);
    }
}
