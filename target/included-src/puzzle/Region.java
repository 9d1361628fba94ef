package puzzle;

import java.util.List;

/**
 * A unit number with its cells; the list is the caller's, not a copy.
 */
class Region {
    final int index;
    final List<Integer> cells;

    Region(int index, List<Integer> cells) {
        this.index = index;
        this.cells = cells;
    }
}
