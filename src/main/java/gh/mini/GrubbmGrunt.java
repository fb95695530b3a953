package gh.mini;

import gh.shared.Scan;
import gh.shared.ScanMsg;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;

import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * Team robot that picks an enemy target from its own scans and teammates' messages, moves in
 * pseudo-random legs, steers away from walls and fires with a heading-change prediction.
 */
public class GrubbmGrunt extends TeamRobot {

    // data structure for the target
    private Scan target;
    // ticks without a scan of the target before the lock is dropped
    private final long SCANTIMEOUT = 8;

   // constant for wall avoidance
    private final int WALLAVOID = 35;

    // distance to check whether it is safe to move
    private final double BLINDMANSTICK = 120;

    // whether this robot ran into another robot
    private boolean robothit;

    // movement direction
    private double direction;

    // hit direction
    private double hitdir;

    // current coordinates
    private double posx, posy;

    // new coordinates to check for walls
    private double newposx, newposy;

    // heading of the robot
    private double myHeading;

    // distance remaning
    private double myDistance;

    // offset used for wall avoidance
    private double myCheckDistance;

    // current time
    private long currTime;

    // can be used inern for storing distances
    private double distance;

    // time of the last scan of the target
    private long lastscan;

    // time of the last scan of a teammate
    private long friendscan;

    // Whether an target has been found
    private boolean lockFound;

    // Heading of a target in the past
    private double oldHeading;

    // Width of the battlefield
    private double fieldWidth;


    // Height of the battlefield
    private double fieldHeight;


    // define a rectangle with which to the wall check
    private RoundRectangle2D.Double playField;

    // define a rectangle in which to do firing
    private Rectangle2D.Double fireField;


    public void run() {
        // setting robot colours
        setColors(Color.red.darker(), Color.black, Color.red.darker());
        
        
        // initialize performance critical variables
        fieldWidth = getBattleFieldWidth();

        // playField below is inset 35 on each side with rounded corners; fireField uses int
        // division, so its margin is 17.
        fieldHeight = getBattleFieldHeight();

        // define a rectangle with which to the wall check
        playField = new RoundRectangle2D.Double(WALLAVOID, WALLAVOID,
                                               (fieldWidth - WALLAVOID*2),
                                               (fieldHeight - WALLAVOID*2),
                                               50, 50);

        // define a rectangle in which to do firing
        fireField = new Rectangle2D.Double((WALLAVOID/2), (WALLAVOID/2), (fieldWidth - (WALLAVOID/2)*2), (fieldHeight - (WALLAVOID/2)*2));

        // keep the gun independent of the body turn
        setAdjustGunForRobotTurn(true);

        // keep the radar independent of the gun turn
        setAdjustRadarForGunTurn(true);

        while(true) {

            // retrieve the current time from robocode interpreter
            currTime = getTime();

            // drop the lock if the target has not been scanned for too long
            if (lockFound && (currTime - lastscan > SCANTIMEOUT)) {
                // A distance of 9999 lets almost any enemy within 1200 win the comparison in
                // doChangeTarget and replace this target.
                target.distance = 9999;
                lockFound = false;
            }

            if (lockFound == false) {
                // Spin the radar without end until a scan of the target sets lockFound again.
                setTurnRadarRight(Double.POSITIVE_INFINITY);
            }

            // calculate the new target position if there is no distance remaining
            if (Math.abs(getDistanceRemaining()) < 1) {
                // create a random distance to move
                distance = (Math.sin(currTime / 11) * Math.cos(currTime/29) * 270) + (Math.random() * 100 - 50);

                // Set the direction to the sign of the distance
                direction = distance > 0? 1:-1;

                // a robot has been hit
                if (robothit) {
                    // reverse if moving in the same direction as when the hit occurred
                    if (direction == hitdir) {
                        // Flip the new leg so the robot does not drive again into the robot it hit
                        // last leg.
                        direction = -direction;
                        distance = -distance;
                    }
                    // Set the robot has not been hit
                    robothit = false;
                }

                // set the hit direction to the direction of the move
                hitdir = direction;

                // set the new destination
                setAhead(distance);
            }

            // retrieve the current heading
            myHeading = getHeadingRadians();

            // retrieve the remaining distance
            myDistance = Math.abs(getDistanceRemaining());

            // set the check distance if the remaining distance is smaller than the blind spot
            myCheckDistance = Math.min(BLINDMANSTICK, myDistance) * direction;

            // calculate the new x and y coordinates

            posx = getX();
            // Sin gives x and cos gives y because Robocode headings run clockwise from north.
            // myCheckDistance carries the travel sign, so heading east with -120 probes 120 px
            // west.
            newposx = posx + (Math.sin(myHeading) * myCheckDistance);
            posy = getY();
            newposy = posy + (Math.cos(myHeading) * myCheckDistance);

            // wall check
            if (!playField.contains(newposx, newposy)) {
                // turn toward the nearest safe heading
                setTurnRightRadians(Math.atan(Math.tan(calcAngleToWall())));
            }

            // tell the interpretor to execute all move commands. These do not actually execute until this command has been called
            execute();
        }
    }

    // determain the angle to the wall that has to be crossed if robot does a smooth turn, also takes blindspot into account
    public double calcAngleToWall() {
        double di;
        // Tries offsets 0, ±5°, ±10° and so on, right before left, and returns the first one whose
        // probe point lies in playField. If none fits, the loop value at exit, about π, is
        // returned.
        for (di=0; di < Math.PI; di+=(Math.PI/36)) {
            if (checkInPlayField(di)) {
                return di;
            }
            if (checkInPlayField(-di)) {
                return -di;
            }
        }
        return di;
    }

    // is the given angle safe (not in wall) to do smooth turn to
    public boolean checkInPlayField(double di) {
        double px, py;
        // Relies on posx, posy, myHeading and myCheckDistance from the current run tick.
        px = posx + (Math.sin(myHeading + di) * myCheckDistance);
        py = posy + (Math.cos(myHeading + di) * myCheckDistance);
        return playField.contains(px, py);
}


    // defines the behaviour when the robot scans another object
    public void onScannedRobot(ScannedRobotEvent e) {

        Scan scanned = new Scan();

        // Absolute bearing to the scanned robot.
        double tmpBearing = getHeadingRadians() + e.getBearingRadians();

        double myX = getX();
        double myY = getY();

        scanned.name = e.getName();
        scanned.x = myX + e.getDistance() * Math.sin(tmpBearing);
        scanned.y = myY + e.getDistance() * Math.cos(tmpBearing);
        scanned.distance = e.getDistance();
        scanned.energy = e.getEnergy();
        // Teammate scans are passed too; doChangeTarget ignores them.
        doChangeTarget(scanned);
        // send the scan to the teammates
        try {
            broadcastMessage(new ScanMsg(scanned));
        } catch (IOException ex) {
        }
        if (isTeammate(e.getName())) {
            friendscan = getTime();

        }

        if (target == null) {
            return;
        }

        if (!scanned.name.equals(target.name)) {
            return;
        }

        lastscan = getTime();
        lockFound = true;

        // Turns the body perpendicular to the target. atan(tan(..)) folds the turn into ±90°, so
        // the nearer perpendicular heading is used.
        setTurnRightRadians(Math.atan(Math.tan(Utils.normalRelativeAngle(e.getBearingRadians() + Math.PI/2))));
        // The 2.2 factor turns the radar past the target, so the sweep keeps crossing it.
        setTurnRadarRightRadians(2.2 * Utils.normalRelativeAngle(tmpBearing - getRadarHeadingRadians()));

        double power;
            if ( e.getDistance() > 850 ) {
                 power = 0.1;
            } else
            if ( e.getDistance() > 700 ) {
                 power = 0.49;
            } else
            if ( e.getDistance() > 250) {
                 power = 1.9;
            } else {
                 power = 3;
            }

            // Caps power at a fifth of own energy and at a quarter of the target's energy plus
            // 0.2, e.g. target energy 4 gives 1.2.
            power = Math.min(getEnergy() / 5, Math.min((e.getEnergy()/4) + .2, power));

            Point2D.Double point = new Point2D.Double();
            double tmpx, tmpy;

            tmpx = myX + Math.sin(tmpBearing)*e.getDistance();
            tmpy = myY + Math.cos(tmpBearing)*e.getDistance();

            double head = e.getHeadingRadians();
            // Heading change between the last two target scans, applied as a per-tick turn rate.
            double chead = (head - oldHeading);

            double speed = e.getVelocity();

            point.setLocation(tmpx, tmpy);

            long deltahittime = 0;

            // Step the target one tick at a time until the bullet flight time, distance / (20 -
            // 3*power), no longer exceeds the ticks stepped. Power 3 at 330 px is 30 ticks.
            do {
                tmpx = tmpx + (Math.sin(head) * speed);
                tmpy = tmpy + (Math.cos(head) * speed);
                head += chead;
                deltahittime++;

                // Check if the predicted position leaves the fire field
                if (!fireField.contains(tmpx, tmpy)) {

                    // if true, figure out how much power to put into the outgoing shot
                     double bspeed = (point.distance(myX, myY) / deltahittime);
                     // Choose the power whose bullet speed matches distance / ticks, e.g. 300 px
                     // in 20 ticks gives speed 15, power 1.67. If even 19.7 px/tick arrives over 5
                     // ticks late, power 0 means no shot.
                     if (bspeed < 19.7) {
                         power = (20 - bspeed)/3;
                     } else
                     if ((point.distance(myX, myY) / 19.7) > deltahittime + 5) {
                         power = 0;
                     } else {
                         power = .1;
                     }

                    break;
                }

                point.setLocation(tmpx, tmpy);
            } while (Math.round((point.distance(myX, myY) /
                     (20 - (3 * power)))) > deltahittime
                     );
            oldHeading = e.getHeadingRadians();

            // π/2 - atan2(dy, dx) turns a math angle into a clockwise-from-north heading, taken
            // relative to the gun.
            tmpBearing = Utils.normalRelativeAngle(Math.PI/2 -
                                                    Math.atan2(point.y - myY,
                                                               point.x - myX)
                                                    - getGunHeadingRadians());

            setTurnGunRightRadians(tmpBearing);
            // Fires only with a cool gun, aim within 0.17 rad, positive power, energy above 0.1,
            // and no teammate scanned in the same tick as the target.
            if (getGunHeat() == 0 &&
                Math.abs(tmpBearing) < .17 && power > 0 &&
                getEnergy() > .1 && lastscan != friendscan){
                setFire(power);

            }
    }

    public void onRobotDeath(RobotDeathEvent e) {

        if (target != null && target.name.equals(e.getName())) {

            lockFound = false;

            target.distance = 9999;
        }
    }

    public void onHitRobot(HitRobotEvent e) {
        if(e.isMyFault()){
            // Only collisions caused by this robot's own movement count.
            robothit = true;
        }
    }

    public void onMessageReceived(MessageEvent e) {

        // Every team message is cast to ScanMsg; any other type throws.
        ScanMsg received = (ScanMsg) e.getMessage();

        // The scan holds the sender's distance; use the distance from this robot.
        received.scan.distance = Point2D.Double.distance(getX(), getY(), received.scan.x, received.scan.y);
        doChangeTarget(received.scan);

    }

    /**
     * Never targets teammates. A different enemy scores distance*0.9 if energy < 20, else *1.2,
     * against the target's distance, *0.75 if weak. Switch only on a lower score, target beyond 80
     * and candidate within 1200.
     */
    void doChangeTarget(Scan bot) {
        if (!isTeammate(bot.name)) {
            if (target == null) {
                target = bot;
            } else {

                if (!bot.name.equals(target.name)) {

                    double dist = Point2D.Double.distance(getX(), getY(), bot.x, bot.y);

                    double battrac =  dist;
                    if (bot.energy < 20 ) {
                        battrac = dist * .9;
                    } else {
                        battrac = dist * 1.2;
                    }


                    double tattrac =  target.distance;
                    if (target.energy < 20 ) {
                        tattrac = target.distance * .75;
                    }


                    if ( battrac < tattrac) {
                        if (target.distance > 80 && dist < 1200) {
                        target = bot;
                        // Store the distance from this robot.
                        target.distance = dist;
                        dist = Math.atan2(target.x - posx, target.y - posy);
                        setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(dist - getRadarHeadingRadians()));
                        setTurnGunRightRadians(Utils.normalRelativeAngle(dist - getGunHeadingRadians()));

                        }
                    }
                } else {

                    // Same robot: keep the newest data.
                    target = bot;
                }
            }
        }
    }
}
