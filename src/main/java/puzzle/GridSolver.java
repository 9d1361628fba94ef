/*
 * Checks and narrows digit placements on a square grid where each cell belongs to a row, a column,
 * a shape and up to two colors. The constructor builds per-shape and per-color cell lists from two
 * lookup arrays. setState, or analyze which calls it, must run before any method that reads
 * values, candidates or emptyCells, since they are null or empty until then. Placement checks read
 * the values array. The eliminate methods clear flags in the candidate array shared with the
 * caller and report changed cells through one reused set. buildCandidateMap computes fresh
 * candidates from any grid without touching the stored state.
 */
package puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridSolver {
    /**
     * Replaced by a copy on each setState, and null before the first call.
     */
    private int[] values;                // aktuální stav mřížky
    /**
     * Indexed by cell, then digit 1..side; the loops here never read slot 0. Held by reference
     * from setState, so every removal changes the caller's array.
     */
    private boolean[][] candidates;      // candidate[cell][value]    
    
    /**
     * Rebuilt by loadGrid in ascending cell order; analyze walks only these cells.
     */
    final List<Integer> emptyCells = new ArrayList<>(); // prázdné buňky aktuálního stavu mřížky
    /**
     * One set reused by every elimination method. Each clears it first and returns it, so a caller
     * must copy a result before the next elimination call or lose it.
     */
    private final Set<Integer> changedCells = new HashSet<>();    
    private final int cellCount;                // počet buněk 
    private final int side;                    // strana čtverce
    private final int boxSide;              // strana boxu
    /**
     * Shape number per cell, copied from the constructor's first array. Only numbers 1..side get a
     * cell list.
     */
    private final int[] shapes; // lookup  - číslo shape přiřazené buňce
    /**
     * 0 means no color; otherwise up to two decimal digits, each naming a color. For example, 37
     * puts the cell in colors 7 and 3.
     */
    private final int[] colors; // lookup  - kód barvy přiřazený buňce
    /**
     * Indexed by shape number 0..side. Slot 0 stays empty, so a cell with shape 0 has no shape
     * peers.
     */
    private final List<List<Integer>> shapeCells;
    /**
     * Indexed by color 0..side. Slot 0 stays empty, so a zero digit in a color code matches no
     * cells.
     */
    private final List<List<Integer>> colorCells;
    
    /**
     * The grid length must be the square of the side; for example, 81 cells gives side 9. Each
     * cell is appended, in ascending index order, to its shape list and to the list of each digit
     * of its color code.
     */
    public GridSolver(int[] startGrid, int[] colorGrid) {
        this.cellCount = startGrid.length;
        this.side = (int)Math.sqrt(cellCount);
        this.boxSide = (int)Math.sqrt(side);
        
        this.shapes = Arrays.copyOf(startGrid, startGrid.length);
        this.colors = Arrays.copyOf(colorGrid, colorGrid.length);
        
        shapeCells = new ArrayList<>(side + 1);
        colorCells = new ArrayList<>(side + 1);

        // Side+1 lists let lookups index directly by shape or color number.
        for (int i = 0; i < side + 1; i++) {
            shapeCells.add(new ArrayList<>(side));
            colorCells.add(new ArrayList<>(side));
        }

        // Naplnění listů
        // 1. Naplnit seznamy buněk podle shape a barvy

        for (int i = 0; i < cellCount; i++) {
            // For code 5, color1 is 5 and color2 is 0. Since currentValue starts at 1, the cell
            // lands only in list 5, and digits above side are never matched.
            for (int currentValue = 1; currentValue <= side; currentValue++) {
                // přidat buňky do příslušných seznamů
                if(shapes[i] == currentValue) shapeCells.get(currentValue).add(i);
                
                // barva state - nula nebo číslo přiřazené color mřížce ve dvojicích číslic
                int color1 = colors[i]%10;                                          // první číslice
                int color2 = (colors[i]/10)%10;                    // druhá číslice
                if(color1 == currentValue || color2 == currentValue) colorCells.get(currentValue).add(i);
            }           
        }
        
    }
    
    /**
     * False for a value outside 1..side. Otherwise true unless another cell that shares either of
     * this cell's colors already holds the value. The cell itself is skipped, so a placed value
     * does not clash with itself.
     */
    private boolean colorAllows(int[] state, int cell, int value){    
        if(value < 1 || side < value) return false;
        int colors = this.colors[cell];
        // buňka není barvená                
        if(colors == 0) return true;
        int color1 = colors%10;                                          // první číslice
        int color2 = (colors/10)%10;                                   // druhá číslice

        // kolize v barvách
        for (int other : colorCells.get(color1)) {   
            if (state[other] == value && other != cell) return false;                 
            }
        
        // For a one-digit code, color2 is 0 and list 0 is empty, so this loop does nothing.
        for (int other : colorCells.get(color2)) {   
            if (state[other] == value && other != cell) return false;                 
            }
        
        // v barvě buňky nevzniká kolize
        return true;
    }
    
    private boolean columnAllows(int[] state, int cell, int value) {
        if(value < 1 || side < value) return false;
        // Stepping by side from cell % side walks one column top to bottom. For example, side 9
        // and cell 20 give column 2: cells 2, 11, 20 up to 74.
        int col = cell % side;
        for (int i = col; i < cellCount; i += side) {
            if (state[i] == value && i != cell) return false;
        }
        return true;
    }

    private boolean rowAllows(int[] state, int cell, int value){
        if(value < 1 || side < value) return false;
        // Row 2 of a 9-wide grid spans cells 18 to 26.
        int row = cell / side;
        for (int i = row * side; i < (row + 1) * side; i++) {
            if (state[i] == value && i != cell) return false;
        }
        return true;
    }
    
    private boolean shapeAllows(int[] state, int cell, int value) {
        if(value < 1 || side < value) return false;
        
        // A cell whose shape is 0 looks up the empty slot 0 and passes this check for any value in
        // range.
        int s = shapes[cell];
        List<Integer> cells = shapeCells.get(s);

        for (int other : cells) {
            if (state[other] == value && other != cell) {
                return false;
            }
        }
        return true;
    }
           
    private void loadGrid(int[] startState) {
        
        // Copying means later edits to the caller's array do not reach values. emptyCells is then
        // rebuilt from the copy's zeros.
        this.values = Arrays.copyOf(startState, startState.length);

        emptyCells.clear();
        
        for (int i = 0; i < cellCount; i++) {
            if (this.values[i] == 0) emptyCells.add(i);
        }
        
    }
    
    /**
     * Removes the given digits from every cell outside targets that shares a color with all the
     * targets; target cells keep theirs. With an empty target list, every color 1..side counts as
     * common. Returns the shared changedCells set, holding only cells that actually lost a digit.
     */
    private Set<Integer> eliminateColor(List<Integer> targets, Set<Integer> values) {
        changedCells.clear();
            for (int v : commonColors(targets)) {
                List<Integer> colors = colorCells.get(v);
                for (int colorCell : colors) {
                    if (targets.contains(colorCell)) {
                        continue;
                    }
                    for (Integer value : values) {
                        boolean removed = removeCandidate(colorCell, value);
                        if (removed) {
                            changedCells.add(colorCell);
                        }
                    }
                }
            }       
        return changedCells;
    }
    
    /**
     * Clears the given digits from every non-target cell in each target's column, so targets
     * spread over several columns clear all of them. The local named row holds the column index,
     * cell % side.
     */
    private Set<Integer> eliminateColumn(List<Integer> targets, Set<Integer> values) {
        changedCells.clear();
            for (int i = 0; i < targets.size(); i++) {
                int row = targets.get(i) % side;
                for (int j = row; j < cellCount; j += side) {
                    if (targets.contains(j)) continue;
                    for (Integer value : values) {
                        boolean removed = removeCandidate(j, value);
                        if (removed) {
                            changedCells.add(j);
                        }
                    }
                }
            }
        return changedCells;
    }  
    
    /**
     * Returns true only when the flag was set. This way changedCells collects only real changes,
     * and a repeated removal does nothing.
     */
    private boolean removeCandidate(int idx, int value) {
        if (candidates[idx][value]) {
            candidates[idx][value] = false;
            return true;
        }
        return false;
    }
    
    /**
     * Same scheme as the column case, over each target's row, cell / side.
     */
    private Set<Integer> eliminateRow(List<Integer> targets, Set<Integer> values) {
        changedCells.clear();
            for (int i = 0; i < targets.size(); i++) {
                int row = targets.get(i) / side;
                for (int j = row * side; j < side * (row + 1); j++) {
                    if (targets.contains(j)) continue;
                    for (Integer value : values) {
                        boolean removed = removeCandidate(j, value);
                        if (removed) {
                            changedCells.add(j);
                        }
                    }
                }
            }
        return changedCells;
    }
    
    /**
     * Same scheme over each target's shape list; targets in different shapes clear each of those
     * shapes.
     */
    private Set<Integer> eliminateShape(List<Integer> targets, Set<Integer> values) {
        changedCells.clear();
        for (int i = 0; i < targets.size(); i++) {
            int cell = targets.get(i);
            int shape = shapes[cell];
            for (int k = 0; k < shapeCells.get(shape).size(); k++) {
                int otherCell = shapeCells.get(shape).get(k);
                if (targets.contains(otherCell)) continue;
                for (Integer value : values) {
                    boolean removed = removeCandidate(otherCell, value);
                    if (removed) {
                        changedCells.add(otherCell);
                    }
                }
            }
        }
    return changedCells;
    }
    
    // barvy, do kterých patří všechny zadané buňky
    private List<Integer> commonColors(List<Integer> cellIdList) {
        // Checks colors 1..side in ascending order. An empty cell list matches every color, and
        // each contains call scans that color's whole list.
        List<Integer> result  = new ArrayList<>();

        for (int color = 1; color <= side; color++) {
            List<Integer> colorCellList = colorCells.get(color);
            boolean containsAll = true;
            for (int cell : cellIdList) {
                if (!colorCellList.contains(cell)) {
                    containsAll = false;
                    break;
                }
            }
            if (containsAll) {
                result.add(color);
            }
        }
        return result;
    }
    
    /**
     * Returns an array indexed by digit. Slot v lists the column's cells, top to bottom, whose
     * candidate flag for v is set, and slot 0 is left null. Reads the candidates installed by
     * setState.
     */
    List<Integer>[] columnCandidates(int col) {
        @SuppressWarnings("unchecked")
        List<Integer>[] candStacks = (List<Integer>[]) new ArrayList[side + 1];  // candidates/stack

        for (int v = 1; v <= side; v++) {
            candStacks[v] = new ArrayList<>();

            for (int idx = col; idx < cellCount; idx += side) {
                if (candidates[idx][v]) {
                    candStacks[v].add(idx);
                }
            }
        }
        return candStacks;
    }
    
    /**
     * Same digit-indexed layout as columnCandidates, for one row's cells from left to right.
     */
    List<Integer>[] rowCandidates(int row) {
        @SuppressWarnings("unchecked")
        List<Integer>[] candStacks = (List<Integer>[]) new ArrayList[side + 1];  // candidates/stack

        for (int v = 1; v <= side; v++) {
            candStacks[v] = new ArrayList<>();

            for (int idx = side * row; idx < side * (row + 1); idx++) {
                if (candidates[idx][v]) {
                    candStacks[v].add(idx);
                }
            }
        }
        return candStacks;
    }
    
    /**
     * Same layout, with cells in the shape list's ascending index order.
     */
    List<Integer>[] shapeCandidates(int shape) {
        @SuppressWarnings("unchecked")
        List<Integer>[] candStacks = (List<Integer>[]) new ArrayList[side + 1];  // candidates/stack

        for (int v = 1; v <= side; v++) {
            candStacks[v] = new ArrayList<>();
            for (int i = 0; i < shapeCells.get(shape).size(); i++) {
                int idx = shapeCells.get(shape).get(i);
                if (candidates[idx][v]) {
                    candStacks[v].add(idx);
                }
            }

        }
        return candStacks;
    }
    
    /**
     * Checks against the current values, not the candidate flags.
     */
    boolean canPlace(int index, int value) {
        return isValidPlacement(values, index, value);
    }
    
    /**
     * True only if no other cell in the same row, column, shape or either color already holds
     * value in the given grid. A value outside 1..side fails at the row check, and the cell's own
     * entry is ignored, so a filled cell can be rechecked.
     */
    boolean isValidPlacement(int[] startGrid, int index, int value) {
        // Validate row and column
        if (!rowAllows(startGrid, index, value)) return false;
        if (!columnAllows(startGrid, index, value)) return false;

        if (!shapeAllows(startGrid, index, value)) return false;
        if (!colorAllows(startGrid, index, value)) return false;

        return true;
    }
    
    boolean isUnassigned(int cell) {
        return values[cell] == 0;
    }

    /**
     * The digits whose flag is set for the cell, in ascending order; empty if there are none.
     */
    public List<Integer> candidatesOf(int cell) {
        List<Integer> result = new ArrayList<>();
        for (int v = 1; v <= side; v++) {
            if (candidates[cell][v]) result.add(v);
        }
        return result;
    }
    
    /**
     * Result of analyze. conflictCount counts blocked candidate digits, so one cell can add
     * several, while conflictCells marks each flagged cell once.
     */
    public static class ConflictReport {

        public final boolean hasConflicts;
        public final int conflictCount;
        public final int unfilledCount;
        public final boolean[] conflictCells;

        public ConflictReport(boolean hasConflicts,
                int conflictCount,
                int unfilledCount,
                boolean[] conflictCells) {
            this.hasConflicts = hasConflicts;
            this.conflictCount = conflictCount;
            this.unfilledCount = unfilledCount;
            this.conflictCells = conflictCells;
        }
    }
    
    /**
     * Installs values and candidates as the solver state, then checks each empty cell's candidate
     * digits. A candidate that canPlace rejects adds to conflictCount. A cell whose candidates
     * omit its solution digit adds to unfilledCount, as does a cell with no candidates when
     * considerUnfilled is set. Any of these flags the cell. Example: candidates {2,5}, solution 7,
     * and a row peer holding 5 give conflictCount 1, unfilledCount 1, and the cell flagged once.
     */
    public ConflictReport analyze(int[] values, byte[] solution, boolean[][] candidates, boolean considerUnfilled) {

        // Must run first, because emptyCells and canPlace read the state it installs.
        setState(values, candidates);

        Set<Integer> conflictSet = new HashSet<Integer>();
        int conflictCountValue = 0;
        int unfilledCountValue = 0;
        boolean hasConflictsValue = false;

        for (Integer idx : emptyCells) {

            boolean hasCandidate = false;
            boolean foundSolutionCandidate = false;

            for (int v = 1; v <= side; v++) {

                if (candidates[idx][v]) {
                    if (!canPlace(idx, v)) {
                        conflictCountValue++;
                        conflictSet.add(idx);
                    }

                    // solution holds one byte per cell, widened to int for the comparison with v.
                    if (solution[idx] == v) {
                        foundSolutionCandidate = true;
                    }
                    hasCandidate = true;
                }
            }
            if (considerUnfilled) {
                if (!hasCandidate) {
                    unfilledCountValue++;
                    conflictSet.add(idx);
                }
            }
            if (hasCandidate && !foundSolutionCandidate) {
                unfilledCountValue++;
                conflictSet.add(idx);
            }
        }
        // hasConflicts ends true exactly when at least one cell was flagged.
        boolean[] conflictCells = new boolean[cellCount];
        for (Integer idx : conflictSet) {
            conflictCells[idx] = true;
            hasConflictsValue = true;
        }
        return new ConflictReport(hasConflictsValue, conflictCountValue, unfilledCountValue, conflictCells);
    }
    
    /**
     * The grid is copied, but the candidate array is kept by reference and must be sized
     * [cellCount][side+1]; later eliminations write into it.
     */
    public void setState(int[] grid, boolean[][] loadedCandidates) {
        loadGrid(grid);
        this.candidates = loadedCandidates;
    }
    
    // GETTERS / SETTERS
    final int getSide() {
        return side;
    }
    
    public final int getCellCount() {
        return cellCount;
    }
    
    /**
     * Reads the state from the most recent setState.
     */
    public int getValue(int cell){return values[cell];}
    
    public final int getColorCode(int cell){return colors[cell];}
    
    public final int getShapeIndex(int cell){return shapes[cell];}
    
    // Multiple eliminations
    Set<Integer> eliminateValues(Set<Integer> targets, List<Integer> preserve) { 
        // Strips each target cell of every digit 1..side that is absent from preserve, and returns
        // the shared changedCells set.
        changedCells.clear();
        for (int peer : targets) {
            for (int v = 1; v <= side; v++) {
                if (preserve.contains(v)) {
                    continue;
                }
                boolean removed = removeCandidate(peer, v);                 
                if (removed) {
                    changedCells.add(peer);
                }
            }
        }       
        return changedCells;
    }
    
    Set<Integer> eliminateValue(Set<Integer> targets, int value) { 
        // Removes one digit from each target cell and returns the shared set of cells that had it.
        changedCells.clear();
        for (int peer : targets) {            
            boolean removed = removeCandidate(peer, value);               
                if (removed) {
                    changedCells.add(peer);
                }
        }
        return changedCells;
    }
    
    Set<Integer> eliminateOne(PeerType peerType, List<Integer> targets, int value) {
        // Wraps the digit in a one-element set and dispatches the same way as eliminate.
        Set<Integer> singleValue = new HashSet<>(1);
        singleValue.add(value);
        return eliminate(peerType, targets, singleValue);
    }

    Set<Integer> eliminate(PeerType peerType, List<Integer> targets, Set<Integer> values) {
        // Picks the row, column, shape or color elimination; each returns the shared changedCells
        // set.
        return switch (peerType) {
            case ROW ->
                eliminateRow(targets, values);
            case COLUMN ->
                eliminateColumn(targets, values);
            case SHAPE ->
                eliminateShape(targets, values);
            case COLOR ->
                eliminateColor(targets, values);
            default ->
                throw new RuntimeException("PeerType missing");
        };
    }

    /**
     * Keeps the cells of baseCells that belong to color, in their original order; duplicates in
     * baseCells are kept.
     */
    List<Integer> filterColorCells(List<Integer> baseCells, int color) {
        List<Integer> result = new ArrayList<>();
        for (Integer cell : baseCells) {
            if (colorCells.get(color).contains(cell)) {
                result.add(cell);
            }
        }
        return result;
    }
    
    final List<Integer> getColorCells(int color) {
        // Returns the solver's own list, so changes made by the caller alter the color lookup.
        return colorCells.get(color);
    }
    
    final List<Integer> getShapeCells(int shape) {
        return shapeCells.get(shape);
    }
     
    /**
     * If exactly one cell of the color is empty, returns that cell with the highest digit 1..side
     * that no filled cell of the color holds. Otherwise returns null, and always null for color 0.
     * Reads values only, not candidates.
     */
    Pair<Integer, Integer> hiddenSingleColor(int color) {
        if (color == 0) {
            return null;
        }
        // all has bits 0..side set, and each filled cell clears its digit's bit. Bit 0 is never
        // cleared, so free is never zero. Example, side 9: with every digit but 4 placed, free is
        // 0b10001 = 17, and 31 - numberOfLeadingZeros(17) = 31 - 27 = 4.
        int all = (1 << (side + 1)) - 1;
        int free = all;
        int cols = 0;
        int onlyCell = 0;

        for (int i = 0; i < colorCells.get(color).size(); i++) {
            int cell = colorCells.get(color).get(i);
            if (values[cell] == 0) {
                cols++;
                onlyCell = cell;
            } else {
                int v = values[cell];
                free &= ~(1 << v);
            }
        }
        if (cols == 1) {
            int singleValue = 31 - Integer.numberOfLeadingZeros(free);
            return new Pair<>(onlyCell, singleValue);
        }

        return null;
    }
    
    Pair<Integer, Integer> hiddenSingleColumn(int col) {
        // Same bitmask scheme over one column. cols counts the empty cells met, and the result is
        // null unless exactly one is empty.
        int all = (1 << (side + 1)) - 1;
        int free = all;
        int cols = 0;
        int onlyCell = 0;

        for (int i = col; i < cellCount; i += side) {
            if (values[i] == 0) {
                cols++;
                onlyCell = i;
            } else {
                int v = values[i];
                free &= ~(1 << v);
            }
        }
        if (cols == 1) {
            int singleValue = 31 - Integer.numberOfLeadingZeros(free);
            return new Pair<>(onlyCell, singleValue);
        }
        return null;
    }

    Pair<Integer, Integer> hiddenSingleRow(int row) {

        // Same bitmask scheme over one row, returning (cell, digit) or null.
        int all = (1 << (side + 1)) - 1;
        int free = all;
        int cols = 0;
        int idx = 0;

        for (int i = side * row; i < side * (row + 1); i++) {
            if (values[i] == 0) {
                cols++;
                idx = i;
            } else {
                int v = values[i];
                free &= ~(1 << v);
            }
        }
        if (cols == 1) {
            int only = 31 - Integer.numberOfLeadingZeros(free);
            return new Pair<>(idx, only);
        }

        return null;
    }

    Pair<Integer, Integer> hiddenSingleShape(int shape) {
        // Same bitmask scheme over the cells of one shape.
        int all = (1 << (side + 1)) - 1;
        int free = all;
        int cols = 0;
        int idx = 0;

        for (int i = 0; i < shapeCells.get(shape).size(); i++) {
            int cell = shapeCells.get(shape).get(i);
            if (values[cell] == 0) {
                cols++;
                idx = cell;
            } else {
                int v = values[cell];
                free &= ~(1 << v);
            }
        }
        if (cols == 1) {
            int only = 31 - Integer.numberOfLeadingZeros(free);
            return new Pair<>(idx, only);
        }
        return null;
    }
    
    int uniqueColorCell(int cl, int value) {
        // Returns the only empty cell of color cl where value passes every placement check.
        // Returns -100 when no cell or several cells qualify, and for color 0.
        if (cl == 0) {
            return -100;
        }

        int cols = 0;
        int onlyCell = 0;

        for (int i = 0; i < colorCells.get(cl).size(); i++) {
            int idx = colorCells.get(cl).get(i);

            if (isUnassigned(idx) && canPlace(idx, value)) {
                cols++;
                onlyCell = idx;
            }
        }
        if (cols == 1) {
            return onlyCell;
        }
        return -100;

    }
    
    int uniqueColumnCell(int col, int value) {
        // Same search over a column: -100 means no cell, or more than one cell, can take the
        // value.
        int cols = 0;
        int onlyCell = 0;
        for (int i = col; i < cellCount; i += side) {
            if (isUnassigned(i) && canPlace(i, value)) {
                cols++;
                onlyCell = i;
            }
        }
        if (cols == 1) {
            return onlyCell;
        }
        return -100;
    }
    
    int uniqueRowCell(int row, int value) {

        // Same search over one row.
        int cols = 0;
        int onlyCell = 0;

        for (int i = side * row; i < side * (row + 1); i++) {
            if (isUnassigned(i) && canPlace(i, value)) {
                cols++;
                onlyCell = i;
            }
        }

        if (cols == 1) {
            return onlyCell;
        }

        return -100;
    }
    
    int uniqueShapeCell(int shape, int value) {
        // Same search over one shape.
        int cols = 0;
        int onlyCell = 0;

        for (int i = 0; i < shapeCells.get(shape).size(); i++) {
            int cell = shapeCells.get(shape).get(i);

            if (isUnassigned(cell) && canPlace(cell, value)) {
                cols++;
                onlyCell = cell;
            }
        }
        if (cols == 1) {
            return onlyCell;
        }
        return -100;
    }
    
    /**
     * Build candidate map in the 'per-cell' form:
     * Map<cellIndex, List<Integer>> where each list contains allowed values.
     */
    public Map<Integer, List<Integer>> buildCandidateMap(int[] grid) {
        // Works only from grid and the shape and color lists, leaving values and candidates
        // untouched. Every empty cell starts with all digits 1..side, then loses each digit held
        // by a cell in its row, column, shape or either color.
        boolean[][] boolCand = new boolean[cellCount][side + 1];
        List<Integer> unassigned = new ArrayList<>();
        for (int i = 0; i < cellCount; i++) {
            if (grid[i] == 0) {
                for (int v = 1; v <= side; v++) {
                    boolCand[i][v] = true;
                }
                unassigned.add(i);
            }
        }

        for (int idx : unassigned) {
            int row = idx / side;
            int col = idx % side;
            int shape = shapes[idx];
            int color = colors[idx];
            int color1 = color % 10;
            int color2 = (color / 10) % 10;

            for (int j = side * row; j < side * (row + 1); j++) {
                // Empty peers have grid value 0, so they clear slot 0, which the conversion below
                // never reads.
                boolCand[idx][grid[j]] = false;
            }

            for (int j = col; j < cellCount; j += side) {
                boolCand[idx][grid[j]] = false;
            }

            for (int c = 0; c < shapeCells.get(shape).size(); c++) {
                int other = shapeCells.get(shape).get(c);
                boolCand[idx][grid[other]] = false;
            }

            // A zero color digit indexes the empty list 0, so a one-digit or zero code adds no
            // peers here.
            for (int k = 0; k < colorCells.get(color1).size(); k++) {
                boolCand[idx][grid[colorCells.get(color1).get(k)]] = false;
            }

            for (int k = 0; k < colorCells.get(color2).size(); k++) {
                boolCand[idx][grid[colorCells.get(color2).get(k)]] = false;
            }
        }

        // Convert boolean[][] to Map<Integer, List<Integer>>
        Map<Integer, List<Integer>> result = new HashMap<>();
        for (int idx : unassigned) {
            List<Integer> vals = new ArrayList<>(side);
            for (int v = 1; v <= side; v++) {
                if (boolCand[idx][v]) {
                    vals.add(v);
                }
            }
            // A cell left with no candidates is omitted, so a missing key can mean either a filled
            // cell or a cell with nothing possible.
            if(vals.size() > 0) {result.put(idx, vals);}
        }

        return result;
    }
        
    /**
     * Same digit-indexed layout as columnCandidates, over the cells of one color.
     */
    List<Integer>[] colorCandidates(int color) {
        @SuppressWarnings("unchecked")
        List<Integer>[] candidatesStack = (List<Integer>[]) new ArrayList[side + 1];

        for (int v = 1; v <= side; v++) {
            candidatesStack[v] = new ArrayList<>();
            for (int i = 0; i < colorCells.get(color).size(); i++) {
                int idx = colorCells.get(color).get(i);
                if (candidates[idx][v]) {
                    candidatesStack[v].add(idx);
                }
            }
        }
        return candidatesStack;
    }
    
    // TYPES
    
    enum PeerType {
        /**
         * Selects which elimination eliminate runs.
         */
        ROW, COLUMN, SHAPE, COLOR;
    }
    
}
