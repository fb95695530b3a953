/*
 * Wraps one Scan in a serializable message so teammates can broadcast it.
 */
package gh.shared;

import java.io.Serializable;

public class ScanMsg implements Serializable {
    public Scan scan;
    public ScanMsg(Scan scan) {
        this.scan = scan;
        }
}
