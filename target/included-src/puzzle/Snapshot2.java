package puzzle;

import java.util.List;
import java.util.Set;

/**
 * Holds the given collections themselves, not copies, so later changes by the caller show through
 * the getters. digit is one value for all the sets.
 */
class Snapshot2 {

    private final List<Integer> cells;
    private final Set<Integer> affected;
    private final Set<Integer> forced;
    private final Set<Integer> remaining;
    private final int digit;

    Snapshot2(List<Integer> cells,
            Set<Integer> affected,
            Set<Integer> forced,
            Set<Integer> remaining,
            int digit) {
        this.cells = cells;
        this.affected = affected;
        this.forced = forced;
        this.remaining = remaining;
        this.digit = digit;
    }

    Set<Integer> getRemaining() {
        return remaining;
    }

    Set<Integer> getForced() {
        return forced;
    }

    int getDigit() {
        return digit;
    }

    Set<Integer> getAffected() {
        return affected;
    }

    List<Integer> getCells() {
        return cells;
    }

    
}
