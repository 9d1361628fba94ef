package app.settings

/** A collector of information about the levels. */
class LevelCatalog(
    val daily: LevelInfo,
    val tutorial: LevelInfo,
    val level01: LevelInfo,
    val level02: LevelInfo,
    val level03: LevelInfo,
    val level04: LevelInfo,
    val level05: LevelInfo,
    val level06: LevelInfo,
    val level07: LevelInfo,
    val level08: LevelInfo,
    val level09: LevelInfo,
    val level10: LevelInfo,
    val level11: LevelInfo,
    val level12: LevelInfo,
    val level13: LevelInfo,
    val level14: LevelInfo,
    val level15: LevelInfo,
    val houseAd: LevelInfo
)
