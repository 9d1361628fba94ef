/*
 * Caches a cell's position, shape and colors, so the search compares cells by reading fields
 * instead of querying the board.
 */
package puzzle;

/**
 * An empty cell with exactly two candidates, as the XY-Wing search collects them. It keeps the
 * cell's row, column, shape and its two color digits (the color code packs them as decimal
 * digits, the first in the ones place: 23 gives colorA = 3 and colorB = 2; 0 means no color).
 */
final class BiValueCell {
    final int cell;
    final int value1;
    final int value2;
    final int row;
    final int column;
    final int shape;
    final int colorA;
    final int colorB;

    BiValueCell(GridSolver board, int cell, int value1, int value2) {
        this.cell = cell;
        this.value1 = value1;
        this.value2 = value2;
        // The index is row-major: with side 9, cell 40 gives row 4, column 4.
        this.row = cell / board.getSide();
        this.column = cell % board.getSide();
        this.shape = board.getShapeIndex(cell);
        int sc = board.getColorCode(cell);
        this.colorA = sc % 10;
        // Only the tens digit survives: a code of 123 would give colorB 2.
        this.colorB = (sc / 10) % 10;
    }
}
