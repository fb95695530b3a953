/*
 * Runs a real three-round Robocode battle of GrubbmTeam against the sample team on an 800 × 600
 * field. It then checks the team's movement and score from what a battle listener recorded. The
 * listener, at each turn end, counts for every living GrubbmGrunt its live ticks, its ticks
 * against a wall and each time its velocity changes sign. The completion callback keeps the first
 * indexed result. The engine home is written under target with a config whose development path
 * lets the engine find the freshly compiled robots and the sample robots.
 */
package gh.mini;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

import static org.junit.jupiter.api.Assertions.*;

class GrubbmTeamBattleTest {

    @Test
    void teamMovesInLegsAwayFromWallsAndScores() throws Exception {
        File home = new File("target/robocode-test");
        new File(home, "config").mkdirs();
        Files.writeString(new File(home, "config/robocode.properties").toPath(),
                "robocode.options.development.path=" + new File("target/classes").getAbsolutePath()
                + ":/usr/share/games/robocode/robots\n");
        Map<String, Integer> turnsBack = new HashMap<>(), wallTicks = new HashMap<>(), ticks = new HashMap<>();
        Map<String, Double> lastVelocity = new HashMap<>();
        // A one-element array lets the anonymous listener store the result.
        BattleResults[] results = new BattleResults[1];
        RobocodeEngine engine = new RobocodeEngine(home);
        engine.addBattleListener(new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                for (IRobotSnapshot r : e.getTurnSnapshot().getRobots()) {
                    // Only this team's living robots are counted.
                    if (!r.getName().startsWith("gh.mini.GrubbmGrunt") || r.getState().isDead()) {
                        continue;
                    }
                    ticks.merge(r.getName(), 1, Integer::sum);
                    if (r.getState().isHitWall()) {
                        wallTicks.merge(r.getName(), 1, Integer::sum);
                    }
                    double v = r.getVelocity();
                    // A zero velocity leaves the stored value alone, so a stop between legs still
                    // counts as a reversal. With 8, then 0, then -8, put returns 8 at the third
                    // tick and the product is negative.
                    Double last = v == 0 ? null : lastVelocity.put(r.getName(), v);
                    if (last != null && last * v < 0) {
                        turnsBack.merge(r.getName(), 1, Integer::sum);
                    }
                }
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                // Index 0 follows the order in the repository string, and the leader-name check
                // below confirms it is this team's entry.
                results[0] = e.getIndexedResults()[0];
            }
        });
        // The true argument makes runBattle wait until the battle is over, so every count is
        // complete before close.
        engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("gh.mini.GrubbmTeam*,sampleteam.MyFirstTeam")), true);
        engine.close();

        // All five robots must appear, each reversing more than five times. Over the whole team,
        // ticks spent against a wall must stay under one in fifty live ticks.
        assertEquals(5, ticks.size());
        for (String robot : ticks.keySet()) {
            assertTrue(turnsBack.getOrDefault(robot, 0) > 5, robot + " drove no legs back and forth");
        }
        // Counted over the team: one robot at times pinned against a wall by others is no fault.
        assertTrue(wallTicks.values().stream().mapToInt(Integer::intValue).sum() * 50
                < ticks.values().stream().mapToInt(Integer::intValue).sum(), "the team kept hitting walls");
        assertTrue(results[0].getTeamLeaderName().startsWith("gh.mini.GrubbmTeam"));
        assertTrue(results[0].getBulletDamage() > 0 && results[0].getScore() > 0);
    }
}
