/*
 * Holds a slot's fixed description, its play record, and its place in the level list. The
 * constructor stores kind, ordinal, row, column, base time and pattern, and builds the StarRange
 * from the level kind. The bounds start as a zero rectangle until a subclass calls layoutCell from
 * its own initialiser. setNext links slots both ways, so a slot's previousLevel is set only when
 * the slot before it calls setNext. The record fields are plain get and set pairs with no checks,
 * and labels, names and flags are worked out from the ordinal and the counters each time they are
 * asked for.
 */
package app.gamelevel;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

import app.graphics.Rect2;
import app.level.LevelKind;
import h3.Part;
import sudoku.GameKind;
import sudoku.LogicStep;
import sudoku.MarkerMode;
import sudoku.PatternType;
import sudoku.StarRating;

/**
 * One puzzle slot of a level: its place in the level list, the difficulty range its puzzles are
 * picked from, and the play record kept for it (puzzle number, tries, ratings, times, items used
 * and the marker of a game in progress). The slot is also the scene drawn for it on the level
 * screen; subclasses draw it.
 */
public abstract class GameLevel extends Part {

    /**
     * The low and high LogicStep a puzzle of this level is picked between.
     */
    public static final class StarRange {
        /**
         * GameLevel's constructor fills this from the level kind: min from getAltRequirement and
         * max from getRequirement.
         */
        public final LogicStep min;
        public final LogicStep max;

        public StarRange(LogicStep min, LogicStep max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Decides the game kind, the tutorial key, the report name, the title and the star range.
     */
    private final LevelKind levelKind;
    /**
     * Counted from 0. getLevelNumber adds 1 to it, and for tutorial slots it is also the key
     * getTutorialKey returns.
     */
    private final int ordinalId;
    /**
     * layoutCell turns row and column into the cell's position: row counts up from the offset, and
     * column counts across from 0 to 2.
     */
    private final int rowNumber;
    private final int columnNumber;
    /** The target time in milliseconds; finishing within it earns three stars. */
    private final int baseTime;
    private final PatternType patternType;
    private final StarRange starRange;

    /**
     * Both links stay null until setNext is called. previousLevel is written only inside setNext,
     * on the slot being linked.
     */
    private GameLevel next;
    private GameLevel previousLevel;

    private int puzzleNo;
    private int tryCount;
    private long elapsedTime;
    /**
     * Starts at Long.MAX_VALUE until setBestTime is called, the same value markerElapsedTime
     * starts with.
     */
    private long bestTime = Long.MAX_VALUE;
    private long lastPlayTime;
    /**
     * Both ratings start as NOT_YET. The drawing subclasses compare starRating with NOT_YET by
     * identity to choose the cell colour.
     */
    private StarRating starRating = StarRating.NOT_YET;
    private StarRating clearRating = StarRating.NOT_YET;
    private int starDiff;

    /**
     * The item counters start at 0. The has* helpers count any value above 0 as used, so 0 and
     * negative values both read as unused.
     */
    private int autoPencilmarks;
    private int checkMistakes;
    private int markers;
    private int techniqueHints;
    private MarkerMode markerMode = MarkerMode.NO_MARKER;
    private long markerElapsedTime = Long.MAX_VALUE;

    protected GameLevel(Context context, LevelKind levelKind, int ordinalId, int rowNumber,
                        int columnNumber, int baseTime, PatternType patternType) {
        // The bounds start with zero area. layoutCell fills them in later, so a slot whose
        // subclass never calls it stays empty.
        super(context, new Rect2(0f, 0f, 0f, 0f));
        this.levelKind = levelKind;
        this.ordinalId = ordinalId;
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.baseTime = baseTime;
        this.patternType = patternType;
        // Built once per slot, so getStarRange returns this same instance every time.
        this.starRange = new StarRange(levelKind.getAltRequirement(), levelKind.getRequirement());
    }

    /**
     * Places the slot in a list three cells wide (a quarter of the screen width each, with gaps of
     * 0.15 cell): column picks the cell across, row the cell down, offset is the space before the
     * first row. The list grows upwards in y-up coordinates.
     */
    protected void layoutCell(float offset) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float width = metrics.widthPixels;
        float cell = width * 0.25f;
        float margin = cell * 0.15f;
        // Centres the three cells and two gaps, then steps across by cell plus gap. On a 1080 px
        // wide screen: cell 270, gap 40.5, row width 891, first left edge 94.5, and column 1
        // starts at 94.5 + 310.5 = 405.
        float left = (width - 3f * cell - 2f * margin) / 2f + columnNumber * (cell + margin);
        // With offset 100 and rowNumber 2, bottom = 100 + 2 × 310.5 = 721 and top = 991, since top
        // is bottom plus one cell.
        float bottom = offset + rowNumber * (cell + margin);
        Rect2 bounds = getBounds();
        bounds.setLeft(left);
        bounds.setRight(left + cell);
        bounds.setBottom(bottom);
        bounds.setTop(bottom + cell);
    }

    public LevelKind getLevelKind() {
        return levelKind;
    }

    public GameKind getGameKind() {
        // Only the TUTORIAL level kind gives a tutorial game; every other kind plays as GAME.
        return levelKind == LevelKind.TUTORIAL ? GameKind.TUTORIAL : GameKind.GAME;
    }

    /** Some callers read it in call form, gameKind(). */
    public GameKind gameKind() {
        return getGameKind();
    }

    public int getOrdinalId() {
        return ordinalId;
    }

    /** The number shown for the slot, counted from 1. */
    public int getLevelNumber() {
        return ordinalId + 1;
    }

    /** The name used in reports, such as "L3_0012". */
    public String getLevelName() {
        // Locale.US keeps ASCII digits whatever the device locale is. %04d pads to four digits, so
        // level 3, ordinal 11 gives "L3_0012", and numbers of 10000 and above simply get longer.
        return String.format(Locale.US, "L%d_%04d", levelKind.getLevelNo(), getLevelNumber());
    }

    /** The slot's number as shown to the player, such as "No. 12". */
    public String levelLabel(Locale locale) {
        // The caller picks the locale, so the digits follow it. title() passes the first locale in
        // the configuration.
        return String.format(locale, "No. %d", getLevelNumber());
    }

    /** The tutorial pages the slot shows: a tutorial slot's ordinal, else its level's referred tutorial. */
    public int getTutorialKey() {
        // For a non-tutorial slot every slot of the level gives the same key, the index of the
        // level kind's selector.
        return getGameKind() == GameKind.TUTORIAL ? ordinalId : levelKind.getSelector().getIndex();
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getBaseTime() {
        return baseTime;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    public StarRange getStarRange() {
        return starRange;
    }

    public GameLevel getNext() {
        return next;
    }

    /** Links the following slot; that slot's previous level becomes this one. */
    public void setNext(GameLevel next) {
        // Passing null only clears this link; the slot that used to follow keeps its
        // previousLevel.
        this.next = next;
        if (next != null) {
            next.previousLevel = this;
        }
    }

    public GameLevel getPreviousLevel() {
        return previousLevel;
    }

    /** Only a puzzle game restores the player's number-lock setting; tutorials start it off. */
    public boolean isNumLockRestorable() {
        // Because getGameKind returns only TUTORIAL or GAME, this is true exactly when the level
        // kind is not TUTORIAL.
        return getGameKind() == GameKind.GAME;
    }

    public int getPuzzleNo() {
        return puzzleNo;
    }

    public void setPuzzleNo(int puzzleNo) {
        this.puzzleNo = puzzleNo;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /** The time played on the current (or just finished) game, in milliseconds. */
    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /** Records the time played so far in this game and stamps the slot as played now. */
    public void setSessionTime(long elapsedTime) {
        // Unlike setElapsedTime, this also moves lastPlayTime to now, so the slot counts as just
        // played.
        this.elapsedTime = elapsedTime;
        this.lastPlayTime = System.currentTimeMillis();
    }

    public long getBestTime() {
        return bestTime;
    }

    public void setBestTime(long bestTime) {
        this.bestTime = bestTime;
    }

    /** When the slot was last played (System.currentTimeMillis), 0 if never. */
    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    /** The best rating the slot has been cleared with. */
    public StarRating getStarRating() {
        return starRating;
    }

    /** Some callers read it in call form, starRating(). */
    public StarRating starRating() {
        return starRating;
    }

    public void setStarRating(StarRating starRating) {
        this.starRating = starRating;
    }

    /** The rating of the latest clear. */
    public StarRating getClearRating() {
        return clearRating;
    }

    public void setClearRating(StarRating clearRating) {
        this.clearRating = clearRating;
    }

    /** How many stars the latest clear added to the slot's best rating. */
    public int getStarDiff() {
        return starDiff;
    }

    public void setStarDiff(int starDiff) {
        this.starDiff = starDiff;
    }

    public int getAutoPencilmarks() {
        return autoPencilmarks;
    }

    public void setAutoPencilmarks(int autoPencilmarks) {
        this.autoPencilmarks = autoPencilmarks;
    }

    public int getCheckMistakes() {
        return checkMistakes;
    }

    public void setCheckMistakes(int checkMistakes) {
        this.checkMistakes = checkMistakes;
    }

    public int getMarkers() {
        return markers;
    }

    public void setMarkers(int markers) {
        this.markers = markers;
    }

    public int getTechniqueHints() {
        return techniqueHints;
    }

    public void setTechniqueHints(int techniqueHints) {
        this.techniqueHints = techniqueHints;
    }

    /** The marker running in the saved game, NO_MARKER if none. */
    public MarkerMode getMarkerMode() {
        return markerMode;
    }

    public void setMarkerMode(MarkerMode markerMode) {
        this.markerMode = markerMode;
    }

    /** How long the saved marker had run, Long.MAX_VALUE if none. */
    public long getMarkerElapsedTime() {
        return markerElapsedTime;
    }

    public void setMarkerElapsedTime(long markerElapsedTime) {
        this.markerElapsedTime = markerElapsedTime;
    }

    /** The title the pre-game and cleared dialogs show: the level's title and the slot's number. */
    public String title() {
        // The first locale of the configuration's list picks the number format. The title and
        // label are joined by two spaces, as in "<title>  No. 12".
        Locale locale = getContext().getResources().getConfiguration().getLocales().get(0);
        return levelKind.getTitle(getContext()) + "  " + levelLabel(locale);
    }

    /** Whether the game used auto pencil marks (the pre-game dialog shows the item as in use). */
    public boolean hasAutoPencil() {
        return autoPencilmarks > 0;
    }

    /** Whether the game used mistake checks. */
    public boolean hasCheckMistake() {
        return checkMistakes > 0;
    }

    /** Whether the game used technique hints. */
    public boolean hasTechniqueHint() {
        return techniqueHints > 0;
    }

    /** The stars of the latest clear (0 to 3). */
    public int getStarCount() {
        // Read from clearRating, not starRating, so a weaker latest clear shows fewer stars than
        // the best.
        return clearRating.getStarCount();
    }

    /** How far into its level the slot lies, in percent (the last slot is 100). */
    public int getRatio() {
        // Integer division truncates: slot 12 with a star count of 40 gives 1200 / 40 = 30.
        // Math.max keeps the divisor at 1 or more when the star count is 0 or negative.
        return getLevelNumber() * 100 / Math.max(1, levelKind.getStarCount());
    }

    @Override
    public String toString() {
        // Shows the best rating (starRating), not the latest clearRating.
        return getClass().getSimpleName() + "{" + levelKind + "/" + ordinalId + " puzzleNo:" + puzzleNo
                + " try:" + tryCount + " star:" + starRating + "}";
    }
}
