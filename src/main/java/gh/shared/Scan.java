/*
 * Holds one scanned robot's name, position, distance and energy, and is serializable so it can
 * travel in team messages.
 */
package gh.shared;

import java.io.Serializable;

public class Scan implements Serializable {
    public String name;
    public double x;
    public double y;
    public double distance;
    public double energy;
}
