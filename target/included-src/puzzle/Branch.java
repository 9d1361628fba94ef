package puzzle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * secondKind stays null unless the five-argument constructor sets it.
 */
class Branch {

    private final UnitKind kind;
    private final UnitKind secondKind;
    private final List<Integer> cells;
    private final Set<Integer> options;
    private final Set<Integer> values;

    /**
     * cells, options and values are kept as the caller's collections, not copies.
     */
    Branch(List<Integer> cells, Set<Integer> options, Set<Integer> values, UnitKind kind) {
        this.cells = cells;
        this.options = options;
        this.values = values;
        this.kind = kind;
        this.secondKind = null;
    }

    Set<Integer> getOptions() {
        return options;
    }

    UnitKind getSecondKind() {
        return secondKind;
    }
    
    UnitKind getKind() {
        return kind;
    }
    List<Integer> getCells() {
        return cells;
    }

    Set<Integer> getValues() {
        return values;
    }

    Branch(List<Integer> cells, Set<Integer> options, int value, UnitKind kind) {
        this.cells = cells;
        this.options = options;
        // The single value is wrapped in a new one-element set, so getValues returns a set for
        // every constructor.
        Set<Integer> singleton = new HashSet<>(1);
        singleton.add(value);
        this.values = singleton;
        this.kind = kind;
        this.secondKind = null;
    }
    
    Branch(List<Integer> cells, Set<Integer> options, int value, UnitKind kind, UnitKind secondKind) {
        this.cells = cells;
        this.options = options;
        Set<Integer> singleton = new HashSet<>(1);
        singleton.add(value);
        this.values = singleton;
        this.kind = kind;
        this.secondKind = secondKind;
    }
}
