/*
 * Finds the next logical step for a Sudoku-style grid whose units are rows, columns, shapes and up
 * to two colors per cell, and draws that step on the game view. getHint and getSimpleHint store
 * the solver in a field, run finder methods in a fixed order and stop at the first that returns a
 * Deduction (one cell and value), a Branch (candidate eliminations) or a Snapshot2 (an XY-wing).
 * The matching apply method then changes the view's highlighted, selected, marked and conflict
 * cell sets, its label text and its pendingValue. Finders read candidates through GridSolver's
 * per-unit arrays, which are indexed by value from 1. They ask the solver which eliminations a
 * pattern allows and keep only patterns that remove something.
 */
package puzzle;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import game.GameBoardView;
import puzzle.GridSolver.PeerType;
import com.talderix.easysudokuclassic.R;
import sudoku.MarkerMode;

public class HintFinder {
    /**
     * View that receives every hint: the cell sets, label text and pendingValue are written on it
     * directly. Nothing in this class clears selectedCells, markedCells or conflictCells, so any
     * reset between hints has to happen outside it.
     */
    private final GameBoardView game;
    
    public HintFinder(GameBoardView game) {
        this.game = game;
    }

    /**
     * Solver for the current request. getHint and getSimpleHint assign it before anything else,
     * and every finder and apply method reads it, so those private methods depend on one of the
     * two public calls having run first.
     */
    private GridSolver board;

    /**
     * Tries techniques from simplest to hardest and applies only the first one that finds
     * something, so each call draws at most one hint. Pairs come before the size-2 and size-3 CCM
     * checks, and those come before triples and quads. When nothing matches, the label is built
     * from UNEXPECTED with the value 9999 and UNEXPECTED is returned, and no cell set is touched
     * in that case.
     */
    public Technique getHint(Context context, GridSolver board) {
        this.board = board;
        Deduction deduction;
        Branch branch;
        Snapshot2 snapshot;

        deduction = findNakedSingle();
        if (deduction != null) {
            Technique technique = Technique.NAKED_SINGLE;
            applySingle(context, technique, deduction);
            return technique;
        }
        deduction = findHiddenSingle();
        if (deduction != null) {
            Technique technique = Technique.HIDDEN_SINGLE;
            applySingle(context, technique, deduction);
            return technique;
        }
        branch = findNakedSubset(2);
        if (branch != null) {
            Technique technique = Technique.NAKED_PAIR;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findHiddenSubset(2);
        if (branch != null) {
            Technique technique = Technique.HIDDEN_PAIR;
            applyElimination(context, technique, branch);
            return technique;
        }
        // Both sizes report the same CCM technique. Size 2 is tried first, so a two-cell pattern
        // wins over a three-cell one.
        branch = findCcm(2);
        if (branch != null) {
            Technique technique = Technique.CCM;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findCcm(3);
        if (branch != null) {
            Technique technique = Technique.CCM;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findNakedSubset(3);
        if (branch != null) {
            Technique technique = Technique.NAKED_TRIPLE;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findHiddenSubset(3);
        if (branch != null) {
            Technique technique = Technique.HIDDEN_TRIPLE;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findNakedSubset(4);
        if (branch != null) {
            Technique technique = Technique.NAKED_QUAD;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findHiddenSubset(4);
        if (branch != null) {
            Technique technique = Technique.HIDDEN_QUAD;
            applyElimination(context, technique, branch);
            return technique;
        }
        // The fish size is passed straight through: 2 is the X-wing and 3 the swordfish. Size 4,
        // the jellyfish, is tried only after the XY-wing.
        branch = findXWing(2);
        if (branch != null) {
            Technique technique = Technique.X_WING;
            applyElimination(context, technique, branch);
            return technique;
        }
        branch = findXWing(3);
        if (branch != null) {
            Technique technique = Technique.SWORD_FISH;
            applyElimination(context, technique, branch);
            return technique;
        }
        // findXyWing returns a Snapshot2 rather than a Branch, so it has its own apply method.
        snapshot = findXyWing();
        if (snapshot != null) {
            Technique technique = Technique.XY_WING;
            applyXyWing(context, technique, snapshot);
            return technique;
        }
        branch = findXWing(4);
        if (branch != null) {
            Technique technique = Technique.JERRY_FISH;
            applyElimination(context, technique, branch);
            return technique;
        }
        Technique technique = Technique.UNEXPECTED;
        game.setLabelText(Technique.describeValue(technique, context, 9999));
        return technique;
    }

    /**
     * Lighter hint path with only two checks: a unit where one value is left to fill, then a cell
     * found by the CRBE search. Unlike getHint, it returns null instead of UNEXPECTED when neither
     * applies, and in that case it leaves the view untouched.
     */
    public Technique getSimpleHint(Context context, GridSolver board) {
        this.board = board;
        Deduction deduction;

        deduction = findFillLastOne();
        if (deduction != null) {
            Technique technique = Technique.FILL_LAST_ONE;
            applySingle(context, technique, deduction);
            return technique;
        }
        deduction = findCrbe();
        if (deduction != null) {
            Technique technique = Technique.CRBE;
            applySingle(context, technique, deduction);
            return technique;
        }
        return null;
    }

    /**
     * Shows a one-cell deduction. Every cell index goes into highlightedCells, then the cells that
     * explain the hint are taken out again; the target cell is selected and marked, and
     * pendingValue holds the digit to place. For hidden singles, fill-last-one and CRBE the
     * deciding unit is taken out. For a naked single only the cell itself is taken out, and the
     * unit kind is not read.
     */
    private void applySingle(Context context, HintFinder.Technique src, Deduction deduction) {
        int cell = deduction.getCell();
        int value = deduction.getDigit();
        UnitKind kind = deduction.getPeerType();

        // Cells are numbered row by row, so on a 9-wide grid cell 40 is row 4, column 4.
        int r = cell / board.getSide();
        int c = cell % board.getSide();
        int b =  board.getShapeIndex(cell);
        int sc = board.getColorCode(cell);
        // The color code packs two color numbers as decimal digits, with 0 meaning none: a code of
        // 52 gives c0 = 2 from the ones digit and c1 = 5 from the tens digit.
        int c0 = sc % 10;
        int c1 = (sc / 10) % 10;

        // Start with every cell highlighted; the cases below take out the cells that explain the
        // hint.
        for (int i = 0; i < board.getCellCount(); i++) {
            game.highlightedCells.add(i);
        }

        switch (src) {
            case CRBE:
                // CRBE also un-highlights every cell that already holds the value and switches the
                // marker mode. It has no break, so it falls through and clears the deciding unit
                // in the same way as the cases below.
                for (int i = 0; i < board.getCellCount(); i++) {
                    if (board.getValue(i) == value) {
                        game.highlightedCells.remove(i);
                    }
                }
                game.setMarkerMode(MarkerMode.MARKER_LEVEL1);
            case FILL_LAST_ONE:
            case HIDDEN_SINGLE:
                switch (kind) {
                    case ROW:
                        // Row r covers indices r*side up to (r+1)*side - 1, for example 18 to 26
                        // for r = 2 on a 9-wide grid.
                        for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                            game.highlightedCells.remove(i);
                        }
                        break;

                    case COLUMN:
                        // Column cells are c, c + side, c + 2*side and so on; for side 9 and c = 4
                        // that is 4, 13, 22 up to 76.
                        for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                            game.highlightedCells.remove(i);
                        }
                        break;

                    case SHAPE:
                        game.highlightedCells.removeAll(board.getShapeCells(b));
                        break;

                    case COLOR:
                        // A cell can belong to two colors, so the code must work out which of them
                        // the deduction came from. Each technique asks the solver in its own way
                        // whether the first color c0 is that unit; if not, the second color c1 is
                        // used.
                        List<Integer> c0c = board.getColorCells(c0);
                        List<Integer> c1c = board.getColorCells(c1);
                        boolean remove_c0 = false;
                        switch (src) {
                            case CRBE:
                                remove_c0 = board.uniqueColorCell(c0, value) == cell;
                                break;

                            case FILL_LAST_ONE:
                                Pair<Integer,Integer> pair = board.hiddenSingleColor(c0);
                                // hiddenSingleColor gives the cell in its first slot and can
                                // return null when the color has no such cell, so null counts as
                                // "not c0".
                                remove_c0 = (pair != null && pair.getFirst() == cell);
                                break;

                            case HIDDEN_SINGLE:
                                // The first color is the unit only if no other cell of it can hold the value
                                remove_c0 = true;
                                for (int i : c0c) {
                                    if (i != cell && board.candidatesOf(i).contains(value)) {
                                        remove_c0 = false;
                                        break;
                                    }
                                }
                                break;
                        }
                        if (remove_c0) {
                            game.highlightedCells.removeAll(c0c);
                        } else {
                            game.highlightedCells.removeAll(c1c);
                        }
                        break;
                }
                break;

            case NAKED_SINGLE:
                // A naked single is explained by the cell's own candidates, so only that cell is
                // left un-highlighted.
                game.highlightedCells.remove(cell);
                break;
        }
        // The label is formatted with the placed digit. selectedCells and markedCells gain the
        // cell and are not cleared first.
        game.setLabelText(Technique.describeValue(src, context, value));
        game.selectedCells.add(cell);
        game.markedCells.add(cell);

        game.pendingValue = value;
    }

    /**
     * Shows an XY-wing. The three two-candidate cells (pivot, then both wings) are marked, the
     * snapshot's remaining cells are selected, and its forced cells become conflicts. All cells
     * are then highlighted except the affected and forced ones. pendingValue gets the value the
     * wings share, which is the value the pattern removes.
     */
    private void applyXyWing(Context context, HintFinder.Technique src, Snapshot2 ss) {
        int value = ss.getDigit();
        game.setLabelText(Technique.describeValue(src, context, value));
        List<Integer> left1 = ss.getCells();
        Set<Integer> right = ss.getForced();

        game.markedCells.addAll(left1);
        game.selectedCells.addAll(ss.getRemaining());
        game.conflictCells.addAll(right);
        // The pivot sees both wings, so it belongs to the cells that see both. Taking the three
        // pattern cells out after the addAll keeps them out of conflictCells whatever the forced
        // set holds.
        game.conflictCells.removeAll(left1);

        for (int i = 0; i < board.getCellCount(); i++) {
            game.highlightedCells.add(i);
        }
        game.highlightedCells.removeAll(ss.getAffected());

        game.highlightedCells.removeAll(right);

        game.pendingValue = value;
    }

    /**
     * Shows any elimination Branch. It gathers the rows, columns, shapes and shared colors of the
     * pattern cells, highlights everything, then clears the units that explain the pattern and
     * flags cells as conflicts. Fish use their base and cover lines. Other techniques use the
     * branch's unit kind, plus an optional second kind that is cleared from both sets. Hidden
     * subsets show their own cells as conflicts and flag no unit cells, while the other techniques
     * mark their cells and flag the unit.
     */
    private void applyElimination(Context context, HintFinder.Technique src, Branch ss) {

        List<Integer> cells = ss.getCells();
        Set<Integer> values = ss.getValues();
        UnitKind k1 = ss.getKind();
        UnitKind k2 = ss.getSecondKind();

        Set<Integer> rows = new HashSet<>();
        Set<Integer> columns = new HashSet<>();
        Set<Integer> shapes = new HashSet<>();
        Set<Integer> colors = new HashSet<>();
        Set<Integer> s = new HashSet<>();

        for (int i = 0; i < cells.size(); i++) {
            int cell = cells.get(i);
            rows.add(cell / board.getSide());
            columns.add(cell % board.getSide());
            shapes.add(board.getShapeIndex(cell));

            int sc = board.getColorCode(cell);
            int c0 = sc % 10;
            int c1 = (sc / 10) % 10;
            // The first cell seeds the color set with both of its colors, and each later cell
            // intersects it, so only colors every pattern cell has survive. Codes 12 and 20 give
            // {2, 1}, then {2}.
            if (i == 0) {
                colors.add(c0);
                colors.add(c1);
            } else {
                s.clear();
                s.add(c0);
                s.add(c1);
                colors.retainAll(s);
            }
        }
        // 0 means no color and can survive the intersection: codes 3 and 5 give {3, 0} and {5, 0},
        // which leaves {0}. Dropping it means no uncolored group is treated as a color unit.
        colors.remove(0);

        for (int i = 0; i < board.getCellCount(); i++) {
            game.highlightedCells.add(i);
        }

        // For fish, every row and column touched by the pattern cells is un-highlighted, so both
        // the base lines and the cover lines stand out.
        if (src == Technique.X_WING || src == Technique.SWORD_FISH || src == Technique.JERRY_FISH) {
            for (int r : rows) {
                for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                    game.highlightedCells.remove(i);
                }
            }
            for (int c : columns) {
                for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                    game.highlightedCells.remove(i);
                }
            }
            // For kind COLUMN, every cell of the pattern's columns is flagged and then every cell
            // of its rows is unflagged; for ROW the roles swap. With value 4 in rows 1 and 5 at
            // columns 2 and 7, columns 2 and 7 stay flagged outside rows 1 and 5.
            switch (k1) {
                case ROW:
                    for (int r : rows) {
                        for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                            game.conflictCells.add(i);
                        }
                    }
                    for (int c : columns) {
                        for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                            game.conflictCells.remove(i);
                        }
                    }
                    break;
                case COLUMN:
                    for (int c : columns) {
                        for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                            game.conflictCells.add(i);
                        }
                    }
                    for (int r : rows) {
                        for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                            game.conflictCells.remove(i);
                        }
                    }
                    break;
            }
        } else {
            switch (k1) {
                case ROW:
                    for (int r : rows) {
                        for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                            game.highlightedCells.remove(i);
                            // Hidden subsets skip this step, so only naked subsets and CCM flag
                            // the cells of their unit.
                            if (src != Technique.HIDDEN_PAIR && src != Technique.HIDDEN_TRIPLE && src != Technique.HIDDEN_QUAD) {
                                game.conflictCells.add(i);
                            }
                        }
                    }
                    break;
                case COLUMN:
                    for (int c: columns) {
                        for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                            game.highlightedCells.remove(i);
                            if (src != Technique.HIDDEN_PAIR && src != Technique.HIDDEN_TRIPLE && src != Technique.HIDDEN_QUAD) {
                                game.conflictCells.add(i);
                            }
                        }
                    }
                    break;
                case SHAPE:
                    for (int b: shapes) {
                        List<Integer> sc = board.getShapeCells(b);
                        game.highlightedCells.removeAll(sc);
                        if (src != Technique.HIDDEN_PAIR && src != Technique.HIDDEN_TRIPLE && src != Technique.HIDDEN_QUAD) {
                            game.conflictCells.addAll(sc);
                        }
                    }
                    break;
                case COLOR:
                    // Only colors shared by every pattern cell are used, so if the intersection
                    // left the set empty, nothing is cleared here.
                    for (int c: colors) {
                        List<Integer> c1c = board.getColorCells(c);
                        game.highlightedCells.removeAll(c1c);
                        if (src != Technique.HIDDEN_PAIR && src != Technique.HIDDEN_TRIPLE && src != Technique.HIDDEN_QUAD) {
                            game.conflictCells.addAll(c1c);
                        }
                    }
                    break;
            }
            // The second kind is not set on every branch. When it is present, its units are
            // cleared from both sets, so the flagged cells end up being the first kind's units
            // minus the second kind's units.
            if (k2 != null) {
                switch (k2) {
                    case ROW:
                        for (int r : rows) {
                            for (int i = r * board.getSide(); i < (r + 1) * board.getSide(); i++) {
                                game.highlightedCells.remove(i);
                                game.conflictCells.remove(i);
                            }
                        }
                        break;
                    case COLUMN:
                        for (int c : columns) {
                            for (int i = c; i < board.getCellCount(); i += board.getSide()) {
                                game.highlightedCells.remove(i);
                                game.conflictCells.remove(i);
                            }
                        }
                        break;
                    case SHAPE:
                        for (int b: shapes) {
                            List<Integer> sc = board.getShapeCells(b);
                            game.highlightedCells.removeAll(sc);
                            game.conflictCells.removeAll(sc);
                        }
                        break;
                    case COLOR:
                        for (int c: colors) {
                            List<Integer> c1c = board.getColorCells(c);
                            game.highlightedCells.removeAll(c1c);
                            game.conflictCells.removeAll(c1c);
                        }
                        break;
                }
            }
        }
        // describeCells sorts the values, so {7, 3} is shown as 3,7.
        game.setLabelText(Technique.describeCells(src, context, values));
        game.selectedCells.addAll(ss.getOptions());
        // The unit passes may have flagged the pattern cells themselves. They are removed here,
        // and hidden subsets then add them back.
        game.conflictCells.removeAll(cells);

        if (src == Technique.HIDDEN_PAIR || src == Technique.HIDDEN_TRIPLE || src == Technique.HIDDEN_QUAD) {
            game.conflictCells.addAll(cells);
        } else  {
            game.markedCells.addAll(cells);
        }

        // Naked, CCM and fish hints store whatever value the values set yields last when iterated;
        // for a set holding one value, that is the value. Hidden subsets store 0.
        if (src == Technique.NAKED_PAIR || src == Technique.NAKED_TRIPLE || src == Technique.NAKED_QUAD || src == Technique.CCM || src == Technique.X_WING
                || src == Technique.SWORD_FISH || src == Technique.JERRY_FISH) {
            for (int n : values) {
                game.pendingValue = n;
            }
        } else if (src == Technique.HIDDEN_PAIR || src == Technique.HIDDEN_TRIPLE || src == Technique.HIDDEN_QUAD) {
            game.pendingValue = 0;
        }
    }

    /**
     * Scans empty cells in the solver's list order and returns the first with exactly one
     * candidate. applySingle does not read the kind for NAKED_SINGLE.
     */
    private Deduction findNakedSingle() {
        for (int i = 0; i < board.emptyCells.size(); i++) {
            int cell = board.emptyCells.get(i);
            if (board.candidatesOf(cell).size() == 1) {
                int value = board.candidatesOf(cell).get(0);
                return new Deduction(
                        cell, value, UnitKind.SHAPE);
            }
        }
        return null;
    }

    /**
     * Looks for a value with exactly one candidate cell in some unit. It checks every row, then
     * columns, then shapes, then colors, and returns the first hit together with the unit kind so
     * the view can show that unit. Rows and columns are numbered from 0, shapes and colors from 1.
     * Each candidates array is indexed by value, so slot 0 is never read.
     */
    private Deduction findHiddenSingle() {
        for (int r = 0; r < board.getSide(); r++) {
            List<Integer>[] candidates = board.rowCandidates(r);
            for (int n = 1; n <= board.getSide(); n++) {
                if (candidates[n].size() == 1) {
                    int cell = candidates[n].get(0);
                    return new Deduction(cell, n, UnitKind.ROW);
                }
            }
        }

        for (int c = 0; c < board.getSide(); c++) {
            List<Integer>[] candidates = board.columnCandidates(c);
            for (int n = 1; n <= board.getSide(); n++) {
                if (candidates[n].size() == 1) {
                    int cell = candidates[n].get(0);
                    return new Deduction(cell, n, UnitKind.COLUMN);
                }
            }
        }

        for (int b = 1; b <= board.getSide(); b++) {
            List<Integer>[] candidates = board.shapeCandidates(b);
            for (int n = 1; n <= board.getSide(); n++) {
                if (candidates[n].size() == 1) {
                    int cell = candidates[n].get(0);
                    return new Deduction(cell, n, UnitKind.SHAPE);
                }
            }
        }

        // Color numbers run from 1 to side, matching the digits stored in color codes, where 0 is
        // none.
        for (int c = 1; c <= board.getSide(); c++) {
            List<Integer>[] candidates = board.colorCandidates(c);
            for (int n = 1; n <= board.getSide(); n++) {
                if (candidates[n].size() == 1) {
                    int cell = candidates[n].get(0);
                    return new Deduction(cell, n, UnitKind.COLOR);
                }
            }
        }

        return null;
    }

    /**
     * Uses the same unit order and numbering as findHiddenSingle, but the solver's hiddenSingle
     * methods pick the cell and value. They return a Pair of cell then value, or null when that
     * unit has none.
     */
    private Deduction findFillLastOne() {
        for (int r = 0; r < board.getSide(); r++) {
            Pair<Integer,Integer> pair = board.hiddenSingleRow(r);
            if (pair != null) {
                return new Deduction(
                        pair.getFirst(), pair.getSecond(), UnitKind.ROW);
            }
        }

        for (int c = 0; c < board.getSide(); c++) {
            Pair<Integer,Integer> pair = board.hiddenSingleColumn(c);
            if (pair != null) {
                return new Deduction(
                        pair.getFirst(), pair.getSecond(), UnitKind.COLUMN);
            }
        }

        for (int b = 1; b <= board.getSide(); b++) {
            Pair<Integer,Integer> pair = board.hiddenSingleShape(b);
            if (pair != null) {
                return new Deduction(
                        pair.getFirst(), pair.getSecond(), UnitKind.SHAPE);
            }
        }

        for (int c = 1; c <= board.getSide(); c++) {
            Pair<Integer,Integer> pair = board.hiddenSingleColor(c);
            if (pair != null) {
                return new Deduction(
                        pair.getFirst(), pair.getSecond(), UnitKind.COLOR);
            }
        }

        return null;
    }

    /**
     * Value is the outer loop, so every unit is checked for digit 1 before any unit is checked for
     * digit 2; within one index the order is row, column, shape, color. A negative cell from the
     * unique methods means no cell, and cells that already hold a value are skipped. Shapes and
     * colors take i + 1 because they are numbered from 1.
     */
    private Deduction findCrbe() {
        for (int value = 1; value <= board.getSide(); value++) {
            for (int i = 0; i < board.getSide(); i++) {
                int cell = board.uniqueRowCell(i, value);
                if (cell >= 0 && board.isUnassigned(cell)) {
                    return new Deduction(cell, value, UnitKind.ROW);
                }
                cell = board.uniqueColumnCell(i, value);
                if (cell >= 0 && board.isUnassigned(cell)) {
                    return new Deduction(cell, value, UnitKind.COLUMN);
                }
                cell = board.uniqueShapeCell(i + 1, value);
                if (cell >= 0 && board.isUnassigned(cell)) {
                    return new Deduction(cell, value, UnitKind.SHAPE);
                }
                cell = board.uniqueColorCell(i + 1, value);
                if (cell >= 0 && board.isUnassigned(cell)) {
                    return new Deduction(cell, value, UnitKind.COLOR);
                }
            }
        }
        return null;
    }

    /**
     * For each unit, values with 1 to n candidate cells become Regions of (value, cells), and
     * trySubset looks for n of them that cover exactly n cells. Values with more than n cells
     * cannot belong to such a subset, and values with no cells are left out, so neither is added.
     * Units run in the order rows, columns, shapes, colors, and the first subset that removes
     * something wins.
     */
    private Branch findHiddenSubset(int n) {
        List<Region> regions = new ArrayList<>();
        for (int r = 0; r < board.getSide(); r++) {
            // The list is reused across units, so it must be cleared before each one.
            regions.clear();
            List<Integer>[] candidates = board.rowCandidates(r);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() > 0 && candidates[j].size() <= n) {
                    regions.add(new Region(j, candidates[j]));
                }
            }
            Branch branch = trySubset(n, regions, UnitKind.ROW);
            if (branch != null) {
                return branch;
            }
        }
        for (int c = 0; c < board.getSide(); c++) {
            regions.clear();
            List<Integer>[] candidates = board.columnCandidates(c);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() > 0 && candidates[j].size() <= n) {
                    regions.add(new Region(j, candidates[j]));
                }
            }
            Branch branch = trySubset(n, regions, UnitKind.COLUMN);
            if (branch != null) {
                return branch;
            }
        }
        for (int b = 1; b <= board.getSide(); b++) {
            regions.clear();
            List<Integer>[] candidates = board.shapeCandidates(b);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() > 0 && candidates[j].size() <= n) {
                    regions.add(new Region(j, candidates[j]));
                }
            }
            Branch branch = trySubset(n, regions, UnitKind.SHAPE);
            if (branch != null) {
                return branch;
            }
        }
        for (int c = 1; c <= board.getSide(); c++) {
            regions.clear();
            List<Integer>[] candidates = board.colorCandidates(c);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() > 0 && candidates[j].size() <= n) {
                    regions.add(new Region(j, candidates[j]));
                }
            }
            Branch branch = trySubset(n, regions, UnitKind.COLOR);
            if (branch != null) {
                return branch;
            }
        }
        return null;
    }

    // Looks for n values whose candidate cells in the unit are exactly n cells
    private Branch trySubset(int n, List<Region> regions, UnitKind kind) {
        // Every n-element combination of the values 1..side is tested: on a 9-wide grid that is 36
        // for pairs, 84 for triples and 126 for quads.
        List<Integer> values = new ArrayList<>(board.getSide());
        for (int i = 1; i <= board.getSide(); i++) {
            values.add(i);
        }
        List<List<Integer>> combs = new ArrayList<>();
        combineValues(combs, new ArrayList<>(), values, 0, n - 1, 0);

        Set<Integer> cells = new HashSet<>();
        for (List<Integer> ns : combs) {
            cells.clear();
            List<Integer> lefts = new ArrayList<>(ns);
            for (Region region : regions) {
                // Removing each region's value from the copy both checks that every chosen value
                // has a region and collects the union of their cells. The Integer.valueOf call
                // selects List.remove(Object); remove(int) would remove by position instead.
                if (lefts.remove(Integer.valueOf(region.index))) {
                    cells.addAll(region.cells);
                }
            }
            // For n = 2: value 3 in cells {10, 12} and value 7 in {10, 12} empty the copy and give
            // two cells, a hidden pair. If a chosen value had no region, or the union reached
            // three cells, the combination is skipped.
            if (lefts.size() == 0 && cells.size() == n) {
                // An empty result means the subset changes nothing, and the next combination is
                // tried.
                Set<Integer> eliminations = board.eliminateValues(cells, ns);
                if (eliminations.size() > 0) {
                    List<Integer> subsetCells = new ArrayList<>(cells);
                    // The cell set is copied into a new list because the set is cleared and reused
                    // for the next combination.
                    return new Branch(subsetCells, eliminations, new HashSet<>(ns), kind);
                }
            }
        }
        return null;
    }

    /**
     * Finds n empty cells in one unit whose candidates all come from the same n values. Cells with
     * more than n candidates are dropped first. Then, for each n-value combination, the cells
     * whose candidates all fall inside it are gathered, and the row, column, shape and color
     * helpers look for exactly n of them in one unit.
     */
    private Branch findNakedSubset(int n) {
        List<Integer> emptyCells = new ArrayList<>();
        for (int i = 0; i < board.emptyCells.size(); i++) {
            int cell = board.emptyCells.get(i);
            // Cells with fewer than n candidates also qualify, so with n = 2 the cells {4} and {4,
            // 8} can both fit the combination {4, 8}.
            if (board.candidatesOf(cell).size() <= n) {
                emptyCells.add(cell);
            }
        }

        List<Integer> values = new ArrayList<>(board.getSide());
        for (int i = 1; i <= board.getSide(); i++) {
            values.add(i);
        }
        List<List<Integer>> combs = new ArrayList<>();
        List<Integer> pick = new ArrayList<>();
        combineValues(combs, pick, values, 0, n - 1, 0);

        // The list is reused for every combination and cleared at the top of the loop.
        List<Integer> cs = new ArrayList<>();

        for (List<Integer> ns: combs) {
            cs.clear();
            for (int cell : emptyCells) {
                boolean isAdd = true;
                // Any candidate outside the combination rules the cell out.
                for (int value : board.candidatesOf(cell)) {
                    if (!ns.contains(value)) {
                        isAdd = false;
                        break;
                    }
                }
                if (isAdd) {
                    cs.add(cell);
                }
            }
            // Fewer than n fitting cells on the whole board means no unit can hold a subset for
            // this combination.
            if (cs.size() < n) {
                continue;
            }
            Branch branch = findRowSubset(cs, n);
            if (branch != null) {
                return branch;
            }
            branch = findColumnSubset(cs, n);
            if (branch != null) {
                return branch;
            }
            branch = findShapeSubset(cs, n);
            if (branch != null) {
                return branch;
            }
            branch = findColorSubset(cs, n);
            if (branch != null) {
                return branch;
            }
        }

        return null;
    }

    /**
     * Takes each cell of cs in turn as the start of a group that also holds the later cells of cs
     * in the same row, and tries only groups of exactly n. The union of the group's candidates is
     * checked against the row through eliminate. lcs and values are given to the Branch as they
     * are, and the method returns at once, so they are not cleared afterwards.
     */
    private Branch findRowSubset(List<Integer> cs, int n) {
        List<Integer> lcs = new ArrayList<>();
        Set<Integer> values = new HashSet<>();

        int i = 0;
        while (i < cs.size()) {
            lcs.clear();
            values.clear();
            int cell = cs.get(i);
            lcs.add(cell);
            values.addAll(board.candidatesOf(cell));
            int r = cell / board.getSide();
            for (int j = i + 1; j < cs.size(); j++) {
                int cell1 = cs.get(j);
                if (cell1 / board.getSide() == r) {
                    lcs.add(cell1);
                    values.addAll(board.candidatesOf(cell1));
                }
            }
            if (lcs.size() == n) {
                Set<Integer> eliminations = board.eliminate(PeerType.ROW, lcs, values);
                if (eliminations.size() > 0) {
                    return new Branch(lcs, eliminations, values, UnitKind.ROW);
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Column version of findRowSubset: it groups by cell % side and checks the column through
     * eliminate.
     */
    private Branch findColumnSubset(List<Integer> cs, int n) {
        List<Integer> lcs = new ArrayList<>();
        Set<Integer> values = new HashSet<>();

        int i = 0;
        while (i < cs.size()) {
            lcs.clear();
            values.clear();
            int cell = cs.get(i);
            lcs.add(cell);
            values.addAll(board.candidatesOf(cell));
            int c = cell % board.getSide();
            for (int j = i + 1; j < cs.size(); j++) {
                int cell1 = cs.get(j);
                if (cell1 % board.getSide() == c) {
                    lcs.add(cell1);
                    values.addAll(board.candidatesOf(cell1));
                }
            }
            if (lcs.size() == n) {
                Set<Integer> eliminations = board.eliminate(PeerType.COLUMN, lcs, values);
                if (eliminations.size() > 0) {
                    return new Branch(lcs, eliminations, values, UnitKind.COLUMN);
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Shape version of findRowSubset: it groups by the solver's shape index.
     */
    private Branch findShapeSubset(List<Integer> cs, int n) {
        List<Integer> lcs = new ArrayList<>();
        Set<Integer> values = new HashSet<>();

        int i = 0;
        while (i < cs.size()) {
            lcs.clear();
            values.clear();
            int cell = cs.get(i);
            lcs.add(cell);
            values.addAll(board.candidatesOf(cell));
            int b = board.getShapeIndex(cell);
            for (int j = i + 1; j < cs.size(); j++) {
                int cell1 = cs.get(j);
                if (board.getShapeIndex(cell1) == b) {
                    lcs.add(cell1);
                    values.addAll(board.candidatesOf(cell1));
                }
            }
            if (lcs.size() == n) {
                Set<Integer> eliminations = board.eliminate(PeerType.SHAPE, lcs, values);
                if (eliminations.size() > 0) {
                    return new Branch(lcs, eliminations, values, UnitKind.SHAPE);
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Colors go through filterColorCells instead of an index test, because a cell can belong to
     * two colors. Each color 1..side whose filtered cells number exactly n is tried.
     */
    private Branch findColorSubset(List<Integer> cs, int n) {
        Set<Integer> values = new HashSet<>();
        for (int j = 1; j <= board.getSide(); j++) {
            List<Integer> lcs = board.filterColorCells(cs, j);
            if (lcs.size() == n) {
                values.clear();
                for (int cell : lcs) {
                    values.addAll(board.candidatesOf(cell));
                }
                Set<Integer> eliminations = board.eliminate(PeerType.COLOR, lcs, values);
                if (eliminations.size() > 0) {
                    return new Branch(lcs, eliminations, values, UnitKind.COLOR);
                }
            }
        }
        return null;
    }

    // Collects all combinations of m + 1 elements of values into result
    private void combineValues(List<List<Integer>> result, List<Integer> lefts, List<Integer> values, int n, int m, int s) {
        // n is the current depth from 0, m is the last depth and s is the first index this depth
        // may use; callers start with n = 0, s = 0 and an empty lefts. Each branch copies the
        // prefix before appending, so every list in result is a separate object. The bound
        // values.size() - m + s is exact at depth 0 and loose deeper, where the i < size check
        // stops it. For [1,2,3,4] with m = 1 the result is [1,2], [1,3], [1,4], [2,3], [2,4],
        // [3,4].
        List<Integer> ls = new ArrayList<>(lefts);
        for (int i = s; i < values.size() - m + s; i++) {
            if (i < values.size()) {
                lefts = new ArrayList<>(ls);
                lefts.add(values.get(i));

                if (n < m) {
                    combineValues(result, lefts, values, n + 1, m, i + 1);
                } else if (n >= m) {
                    result.add(lefts);
                }
            }
        }
    }

    /**
     * Same recursion as combineValues, but over Regions. With m = n - 1 it returns every choice of
     * n regions in index order, and returns nothing when there are fewer than n regions.
     */
    private void combineCells(List<List<Region>> result, List<Region> lefts, List<Region> values, int n, int m, int s) {
        List<Region> ls = new ArrayList<>(lefts);
        for (int i = s; i < values.size() - m + s; i++) {
            if (i < values.size()) {
                lefts = new ArrayList<>(ls);
                lefts.add(values.get(i));

                if (n < m) {
                    combineCells(result, lefts, values, n + 1, m, i + 1);
                } else if (n >= m) {
                    result.add(lefts);
                }
            }
        }
    }

    /**
     * The regions are columns, each holding the cells where value can go. A choice of n columns is
     * a fish when all of its cells fall in exactly n rows. For n = 2, value 4 at rows 1 and 5 in
     * both column 2 and column 7 gives the rows {1, 5}. eliminateOne is then asked about those
     * rows, and an empty answer means the search continues.
     */
    private Branch findRowFish(int n, List<Region> regions, int value) {
        List<List<Region>> chosen = new ArrayList<>();
        List<Region> pick = new ArrayList<>();
        combineCells(chosen, pick, regions, 0, n - 1, 0);
        List<Integer> cells = new ArrayList<>();
        Set<Integer> rows = new HashSet<>();
        // The cells list and row set are reused for each choice and cleared first; the Branch
        // keeps the cells list only because the method returns immediately.
        for (int i = 0; i < chosen.size(); i++) {
            rows.clear();
            cells.clear();
            for (int j = 0; j < chosen.get(i).size(); j++) {
                for (int k = 0; k < chosen.get(i).get(j).cells.size(); k++) {
                    int cell = chosen.get(i).get(j).cells.get(k);
                    cells.add(cell);
                    rows.add(cell / board.getSide());
                }
            }
            if (rows.size() == n) {
                Set<Integer> eliminations = board.eliminateOne(PeerType.ROW, cells, value);
                if (eliminations.size() > 0) {
                    return new Branch(cells, eliminations, value, UnitKind.ROW);
                }
            }
        }
        return null;
    }

    /**
     * Column version of findRowFish: the regions are rows, and n of them form a fish when their
     * cells fall in exactly n columns.
     */
    private Branch findColumnFish(int n, List<Region> regions, int value) {
        List<List<Region>> chosen = new ArrayList<>();
        List<Region> pick = new ArrayList<>();
        combineCells(chosen, pick, regions, 0, n - 1, 0);
        List<Integer> cells = new ArrayList<>();
        Set<Integer> columns = new HashSet<>();
        for (int i = 0; i < chosen.size(); i++) {
            columns.clear();
            cells.clear();
            for (int j = 0; j < chosen.get(i).size(); j++) {
                for (int k = 0; k < chosen.get(i).get(j).cells.size(); k++) {
                    int cell = chosen.get(i).get(j).cells.get(k);
                    cells.add(cell);
                    columns.add(cell % board.getSide());
                }
            }
            if (columns.size() == n) {
                Set<Integer> eliminations = board.eliminateOne(PeerType.COLUMN, cells, value);
                if (eliminations.size() > 0) {
                    return new Branch(cells, eliminations, value, UnitKind.COLUMN);
                }
            }
        }
        return null;
    }

    /**
     * For each value, rows where it has 2..n candidate cells feed findColumnFish, then columns
     * feed findRowFish. Sizes 2, 3 and 4 give the X-wing, swordfish and jellyfish of getHint.
     */
    private Branch findXWing(int n) {
        List<Region> regions = new ArrayList<>();
        for (int value = 1; value <= board.getSide(); value++) {
            regions.clear();
            for (int r = 0; r < board.getSide(); r++) {
                List<Integer>[] candidates = board.rowCandidates(r);
                // A line with a single cell for the value is left out, because the value is then a
                // hidden single there.
                if (candidates[value].size() >= 2 && candidates[value].size() <= n) {
                    regions.add(new Region(r, candidates[value]));
                }
            }
            Branch branch = findColumnFish(n, regions, value);
            if (branch != null) {
                return branch;
            }
            regions.clear();
            for (int c = 0; c < board.getSide(); c++) {
                List<Integer>[] candidates = board.columnCandidates(c);
                if (candidates[value].size() >= 2 && candidates[value].size() <= n) {
                    regions.add(new Region(c, candidates[value]));
                }
            }
            branch = findRowFish(n, regions, value);
            if (branch != null) {
                return branch;
            }
        }
        return null;
    }

    /**
     * Collects every empty cell with two candidates, then tries every ordered triple: pivot i,
     * first wing j, second wing k. Values become bit masks, so {2, 5} is (1<<2)|(1<<5). The two
     * mask tests fix the values, and xyWingSets then checks that the pivot sees both wings and
     * that something is removed. The nested loops cost cubic time in the number of two-candidate
     * cells.
     */
    private Snapshot2 findXyWing() {
        List<BiValueCell> biCells = new ArrayList<>();
        for (int i = 0; i < board.emptyCells.size(); i++) {
            int cell = board.emptyCells.get(i);
            if (board.candidatesOf(cell).size() == 2) {
                int value1 = board.candidatesOf(cell).get(0);
                int value2 = board.candidatesOf(cell).get(1);
                biCells.add(new BiValueCell(board, cell, value1, value2));
            }
        }

        for (int i = 0; i < biCells.size(); i++) {
            int cell1 = biCells.get(i).cell;
            int mask1 = 1 << biCells.get(i).value1 | 1 << biCells.get(i).value2;
            for (int j = 0; j < biCells.size(); j++) {
                int cell2 = biCells.get(j).cell;
                if (cell2 != cell1) {
                    int mask2 = 1 << biCells.get(j).value1 | 1 << biCells.get(j).value2;
                    // The pivot shares exactly one value with each wing
                    if (Integer.bitCount(mask2 & mask1) == 1) {
                        for (int k = 0; k < biCells.size(); k++) {
                            int cell3 = biCells.get(k).cell;
                            if (cell3 != cell1 && cell3 != cell2) {
                                int mask3 = 1 << biCells.get(k).value1 | 1 << biCells.get(k).value2;
                                // The second wing holds both values the pivot and the first wing don't share
                                if (Integer.bitCount((mask1 ^ mask2) & mask3) == 2) {
                                    BiValueCell pivot = biCells.get(i);
                                    BiValueCell wing1 = biCells.get(j);
                                    BiValueCell wing2 = biCells.get(k);
                                    // The two wings share exactly one value, so mask3 & mask2 has
                                    // a single bit and the index of its highest bit is that value.
                                    // Pivot {1, 2}, wing {2, 5} and wing {1, 5} give 1<<5, so the
                                    // value is 5.
                                    int value = 31 - Integer.numberOfLeadingZeros(mask3 & mask2);
                                    List<Set<Integer>> sets = xyWingSets(pivot, wing1, wing2, value);
                                    if (sets != null) {
                                        List<Integer> cells = new ArrayList<>();
                                        cells.add(pivot.cell);
                                        cells.add(wing1.cell);
                                        cells.add(wing2.cell);
                                        // The three cells are listed pivot first, then the two
                                        // wings, and are passed with the three sets from
                                        // xyWingSets.
                                        return new Snapshot2(cells, sets.get(0), sets.get(1), sets.get(2), value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the pivot bi1 shares no unit with either wing, or when the cells that see
     * both wings bi2 and bi3 hold no candidate v to remove. Otherwise the list holds, in order:
     * the union of the pivot's shared units with each wing, the cells seeing both wings, and the
     * removals.
     */
    private List<Set<Integer>> xyWingSets(BiValueCell bi1, BiValueCell bi2, BiValueCell bi3, int v) {
        Set<Integer> peers12 = commonPeers(bi1, bi2);
        if (peers12.size() == 0) {
            return null;
        }
        Set<Integer> peers13 = commonPeers(bi1, bi3);
        if (peers13.size() == 0) {
            return null;
        }

        Set<Integer> peers = new HashSet<>(peers12);
        peers.addAll(peers13);

        // v is in one wing or the other, so a cell that sees both wings cannot hold it;
        // eliminateValue reports which of those cells still list it.
        Set<Integer> forced = sharedPeers(bi2, bi3);
        Set<Integer> removals = board.eliminateValue(forced, v);
        if (removals.size() > 0) {
            List<Set<Integer>> result = new ArrayList<>();
            result.add(peers);
            result.add(forced);
            result.add(removals);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns every cell of each unit the two cells share (row, column, shape and any color both
     * have), so an empty set means they do not see each other. Passing the same cell twice also
     * returns an empty set.
     */
    private Set<Integer> commonPeers(BiValueCell bi1, BiValueCell bi2) {
        Set<Integer> forced = new HashSet<>();

        int cell1 = bi1.cell;
        int r1 = bi1.row;
        int c1 = bi1.column;
        int b1 = bi1.shape;
        // Each cell's two color numbers become bits in a mask, so colors 3 and 0 give (1<<3)|1.
        int c_1 = 1 << bi1.colorA | 1 << bi1.colorB;

        int cell2 = bi2.cell;
        int r2 = bi2.row;
        int c2 = bi2.column;
        int b2 = bi2.shape;
        int c2_ = 1 << bi2.colorA| 1 << bi2.colorB;

        if (cell1 == cell2) {
            return forced;
        }

        if (r1 == r2) {
            for (int c = r1 * board.getSide(); c < (r1 + 1) * board.getSide(); c++) {
                forced.add(c);
            }
        }
        if (c1 == c2) {
            for (int r = c1; r < board.getCellCount(); r += board.getSide()) {
                forced.add(r);
            }
        }
        if (b1 == b2) {
            forced.addAll(board.getShapeCells(b1));
        }
        // Colors {3, 0} and {3, 5} leave 1<<3 once bit 0 is cleared, so only color 3's cells are
        // added. {0, 0} and {0, 4} share only bit 0 and add nothing.
        int common_colors = c_1 & c2_;
        common_colors &= ~1;    // Color zero is meaningless
        for (int c = 1; c <= board.getSide(); c++) {
            if ((common_colors & (1 << c)) != 0) {
                forced.addAll(board.getColorCells(c));
            }
        }
        return forced;
    }

    /**
     * Builds each cell's peer set from its row, column, shape and both color slots, keeps the
     * cells the two sets have in common, and drops the two cells themselves. The result is every
     * cell that sees both.
     */
    private Set<Integer> sharedPeers(BiValueCell bi1, BiValueCell bi2) {
        Integer cell1 = bi1.cell;
        int r1 = bi1.row;
        int c1 = bi1.column;
        int b1 = bi1.shape;
        int c1_1 = bi1.colorA;
        int c1_2 = bi1.colorB;

        Integer cell2 = bi2.cell;
        int r2 = bi2.row;
        int c2 = bi2.column;
        int b2 = bi2.shape;
        int c2_1 = bi2.colorA;
        int c2_2 = bi2.colorB;

        Set<Integer> cells_1 = new HashSet<>();
        Set<Integer> cells_2 = new HashSet<>();

        for (int c = r1 * board.getSide(); c < (r1 + 1) * board.getSide(); c++) {
            cells_1.add(c);
        }
        for (int c = r2 * board.getSide(); c < (r2 + 1) * board.getSide(); c++) {
            cells_2.add(c);
        }
        for (int c = c1; c < board.getCellCount(); c += board.getSide()) {
            cells_1.add(c);
        }
        for (int c = c2; c < board.getCellCount(); c += board.getSide()) {
            cells_2.add(c);
        }
        cells_1.addAll(board.getShapeCells(b1));
        cells_2.addAll(board.getShapeCells(b2));
        cells_1.addAll(board.getColorCells(c1_1));
        cells_2.addAll(board.getColorCells(c2_1));
        cells_1.addAll(board.getColorCells(c1_2));
        cells_2.addAll(board.getColorCells(c2_2));

        Set<Integer> common = new HashSet<>();
        for (int c : cells_1) {
            if (cells_2.contains(c)) {
                common.add(c);
            }
        }

        common.remove(cell1);
        common.remove(cell2);
        return common;
    }

    /**
     * For a value with exactly n candidate cells in a unit, checks whether those cells also lie
     * together in a unit of another kind; if so, that unit's other cells can lose the value. Rows
     * and columns try shapes and colors, shapes try rows, columns and colors, and colors try rows,
     * columns and shapes. Example: 6 in row 0 only at cells 1 and 2, both in shape 1, lets 6 go
     * from the rest of shape 1. The kind of the unit where the cells were found is passed on to
     * the Branch.
     */
    private Branch findCcm(int n) {
        for (int r = 0; r < board.getSide(); r++) {
            List<Integer>[] candidates = board.rowCandidates(r);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() == n) {
                    Branch branch = tryShape(candidates[j], j, UnitKind.ROW);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryColor(candidates[j], j, UnitKind.ROW);
                    if (branch != null) {
                        return branch;
                    }
                }
            }
        }
        for (int c = 0; c < board.getSide(); c++) {
            List<Integer>[] candidates = board.columnCandidates(c);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() == n) {
                    Branch branch = tryShape(candidates[j], j, UnitKind.COLUMN);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryColor(candidates[j], j, UnitKind.COLUMN);
                    if (branch != null) {
                        return branch;
                    }
                }
            }
        }
        for (int b = 1; b <= board.getSide(); b++) {
            List<Integer>[] candidates = board.shapeCandidates(b);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() == n) {
                    Branch branch = tryRow(candidates[j], j, UnitKind.SHAPE);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryColumn(candidates[j], j, UnitKind.SHAPE);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryColor(candidates[j], j, UnitKind.SHAPE);
                    if (branch != null) {
                        return branch;
                    }
                }
            }
        }
        for (int c = 1; c <= board.getSide(); c++) {
            List<Integer>[] candidates = board.colorCandidates(c);
            for (int j = 1; j <= board.getSide(); j++) {
                if (candidates[j].size() == n) {
                    Branch branch = tryRow(candidates[j], j, UnitKind.COLOR);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryColumn(candidates[j], j, UnitKind.COLOR);
                    if (branch != null) {
                        return branch;
                    }
                    branch = tryShape(candidates[j], j, UnitKind.COLOR);
                    if (branch != null) {
                        return branch;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * cells.get(0) fixes the row, so the list must not be empty; callers pass lists of n cells,
     * with n at least 2. Any cell in another row ends the check. Here n is the value, not a size.
     */
    private Branch tryRow(List<Integer> cells, int n, UnitKind k1) {
        int r = cells.get(0) / board.getSide();
        for (int i = 1; i < cells.size(); i++) {
            if (cells.get(i) / board.getSide() != r) {
                return null;
            }
        }
        Set<Integer> eliminations = board.eliminateOne(PeerType.ROW, cells, n);
        if (eliminations.size() > 0) {
            return new Branch(cells, eliminations, n, UnitKind.ROW, k1);
        } else {
            return null;
        }
    }

    /**
     * Column version of tryRow, using cell % side.
     */
    private Branch tryColumn(List<Integer> cells, int n, UnitKind k1) {
        int c = cells.get(0) % board.getSide();
        for (int i = 1; i < cells.size(); i++) {
            if (cells.get(i) % board.getSide() != c) {
                return null;
            }
        }
        Set<Integer> eliminations = board.eliminateOne(PeerType.COLUMN, cells, n);
        if (eliminations.size() > 0) {
            return new Branch(cells, eliminations, n, UnitKind.COLUMN, k1);
        } else {
            return null;
        }
    }

    /**
     * Shape version of tryRow, using the solver's shape index.
     */
    private Branch tryShape(List<Integer> cells, int n, UnitKind k1) {
        int b = board.getShapeIndex(cells.get(0));
        for (int i = 1; i < cells.size(); i++) {
            if (board.getShapeIndex(cells.get(i)) != b) {
                return null;
            }
        }
        Set<Integer> eliminations = board.eliminateOne(PeerType.SHAPE, cells, n);
        if (eliminations.size() > 0) {
            return new Branch(cells, eliminations, n, UnitKind.SHAPE, k1);
        } else {
            return null;
        }
    }

    /**
     * Decides whether all cells share one color. If any cell has two colors, the first such cell's
     * ones-digit color is tried, then its tens-digit color, since a color shared by all cells must
     * be one of those. Otherwise every code must be equal and non-zero: codes 3, 3 pass and 3, 0
     * fail.
     */
    private Branch tryColor(List<Integer> cells, int n, UnitKind k1) {
        boolean doubleColor = false;
        int ci = 0;
        // Because of the break, ci keeps the code of the first two-colored cell.
        for (int i: cells) {
            ci = board.getColorCode(i);
            if (ci % 10 != 0 && (ci / 10) % 10 != 0) {
                doubleColor = true;
                break;
            }
        }
        if (doubleColor) {
            // Both colors of the first two-colored cell are tried
            int c0 = ci;
            int c1 = c0;
            c0 %= 10;
            c1 = (c1 / 10) % 10;
            boolean allInC0 = true;
            for (int i = 0; i < cells.size(); i++) {
                ci = board.getColorCode(cells.get(i));
                int c2 = ci;
                c2 %= 10;
                int c3 = ci;
                c3 = (c3 / 10) % 10;
                if (!(c0 == c2 || c0 == c3)) {
                    allInC0 = false;
                    break;
                }
            }
            // Example: for codes 12, 20 and 21 the first two-colored code is 12. c0 = 2 appears in
            // all three cells, so c1 = 1 is never checked.
            if (!allInC0) {
                for (int i = 0; i < cells.size(); i++) {
                    ci = board.getColorCode(cells.get(i));
                    int c2 = ci;
                    c2 %= 10;
                    int c3 = ci;
                    c3 = (c3 / 10) % 10;
                    if (!(c1 == c2 || c1 == c3)) {
                        return null;
                    }
                }

            }
        } else {
            int c0 = board.getColorCode(cells.get(0));
            // A code of 0 means no color, so uncolored cells never count as a color unit.
            if (c0 == 0) {
                return null;
            }
            for (int i = 1; i < cells.size(); i++) {
                ci = board.getColorCode(cells.get(i));
                if (c0 != ci) {
                    return null;
                }
            }
        }
        // eliminateOne gets only the cells and the value, not which color matched.
        Set<Integer> eliminations = board.eliminateOne(PeerType.COLOR, cells, n);
        if (eliminations.size() > 0) {
            return new Branch(cells, eliminations, n, UnitKind.COLOR, k1);
        } else {
            return null;
        }
    }

    /**
     * Hint kinds, each tied to a string resource that takes one formatted argument. index equals
     * the ordinal, so reordering the constants changes it.
     */
    public enum Technique {
        FILL_LAST_ONE(R.string.HINT_FILL_LAST_ONE),
        CRBE(R.string.HINT_CRBE),
        NAKED_SINGLE(R.string.HINT_NAKED_SINGLE),
        HIDDEN_SINGLE(R.string.HINT_HIDDEN_SINGLE),
        NAKED_PAIR(R.string.HINT_NAKED_PAIR),
        HIDDEN_PAIR(R.string.HINT_HIDDEN_PAIR),
        CCM(R.string.HINT_CCM),
        NAKED_TRIPLE(R.string.HINT_NAKED_TRIPLE),
        HIDDEN_TRIPLE(R.string.HINT_HIDDEN_TRIPLE),
        NAKED_QUAD(R.string.HINT_NAKED_QUAD),
        HIDDEN_QUAD(R.string.HINT_HIDDEN_QUAD),
        X_WING(R.string.HINT_X_WING),
        SWORD_FISH(R.string.HINT_SWORD_FISH),
        XY_WING(R.string.HINT_XY_WING),
        JERRY_FISH(R.string.HINT_JERRY_FISH),
        UNEXPECTED(R.string.HINT_UNEXPECTED);

        public final int index;
        private final int labelRes;

        Technique(int labelRes) {
            this.index = ordinal();
            this.labelRes = labelRes;
        }

        private String formatValue(Context context, int value) {
            // The number is formatted with the default locale, so its digits follow the device's
            // locale.
            return context.getString(labelRes, String.format(Locale.getDefault(), "%d", value));
        }

        /**
         * Sorts through a TreeSet and joins with commas and no spaces: {9, 2, 5} becomes 2,5,9,
         * and an empty set gives an empty string.
         */
        private String formatCells(Context context, Set<Integer> values) {
            TreeSet<Integer> sortedSet = new TreeSet<>(values);
            StringBuilder sb = new StringBuilder();
            int count = 0, size = sortedSet.size();
            for (int i : sortedSet) {
                sb.append(String.format(Locale.getDefault(), "%d",i));
                count++;
                if (count < size) {
                    sb.append(",");
                }
            }

            return context.getString(labelRes, sb.toString());
        }

        /**
         * Static entry points used by HintFinder; listener is the technique whose label is used.
         */
        static String describeValue(Technique listener, Context context, int value) {
            return listener.formatValue(context, value);
        }

        static String describeCells(Technique listener, Context context, Set values) {
            return listener.formatCells(context, values);
        }
    }
}
