package puzzle;

/**
 * One value placed in one cell, with the kind of unit that forced it.
 */
class Deduction {

    private final int cell;
    private final int digit;
    private final UnitKind peerType;

    Deduction(int cellId, int digit, UnitKind peerType) {
        this.cell = cellId;
        this.digit = digit;
        this.peerType = peerType;
    }

    UnitKind getPeerType() {
        return peerType;
    }

    int getCell() {
        return cell;
    }

    int getDigit() {
        return digit;
    }
}
