/*
 * Fixes three interface methods to constant, final answers: d returns true, and e and h return
 * false.
 */
package plot;

import la.l;

public abstract class FixedFlagsBase implements l {

    @Override
    public final boolean d() {
        return true;
    }

    @Override
    public final boolean e() {
        return false;
    }

    @Override
    public final boolean h() {
        return false;
    }
}
