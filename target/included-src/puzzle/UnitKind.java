package puzzle;

/**
 * Order differs from PeerType, which lists ROW before COLUMN.
 */
enum UnitKind {
    COLUMN,
    ROW,
    SHAPE,
    COLOR,
    
}
