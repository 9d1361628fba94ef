/*
 * Builds the game's GameConfig and its LevelCatalog of help and level entries from fixed values
 * and from small function objects that GameConfig can call later. Most of those functions are
 * singleton objects implementing Kotlin function types, held in private vals so createConfig can
 * pass them as plain functions. The settings lambdas capture the Context and go to SettingsStore
 * on every call, so they always see the current stored value rather than one read at build time.
 * LeaderboardSubmitter registers six leaderboards whose scores are read only when GameServices
 * calls each Callable, and LanguageFontSet picks title artwork for each language.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.graphics.Color
import app.atlas.Textures
import app.config2.TelsaLiaSaver
import app.core.App
import app.core.ScreenRender
import app.core.SettingsStore
import app.deviceinfo.Tuple4
import app.level.LevelKind
import language.Language
import app.settings.GameConfig
import app.settings.LevelCatalog
import app.settings.LevelInfo
import app.sound.VolumeSetting
import app.texture.BitmapRes
import app.texture.TextureRegion
import com.talderix.easysudokuclassic.R
import com.talderix.easysudokuclassic.core.Native
import game.GameEngine
import telsalia.GameServices
import java.util.concurrent.Callable
import sudoku.LogicStep.*
import sudoku.PatternType
import sudoku.TutorialKind.*

object GameConfigFactory {

    // Hands the same ScreenRender to GameServices directly, through its dialogResult, and inside
    // TelsaLiaSaver, so all three work against one render.
    private object ScreenSnapshotFactory : (Activity, ScreenRender) -> GameServices {
        /**
         * The temp name "snapshotTemp" is fixed, so every GameServices built here uses the same
         * one.
         */
        override fun invoke(activity: Activity, screenRender: ScreenRender): GameServices =
            GameServices(activity, screenRender, screenRender.dialogResult, "snapshotTemp", TelsaLiaSaver(screenRender))
    }

    // Typed as the function type, so GameConfig sees only a factory and not the singleton behind
    // it.
    private val snapshotFactory: (Activity, ScreenRender) -> GameServices =
        ScreenSnapshotFactory

    private object TokenProvider : (Context) -> String {
        override fun invoke(context: Context): String = Native.b(context)
    }
    private val tokenProvider: (Context) -> String = TokenProvider

    private object PublicKeyProvider : (Context) -> String {
        override fun invoke(context: Context): String = Native.publicKey(context)
    }
    private val publicKeyProvider: (Context) -> String = PublicKeyProvider

    // When invoked, registers one Callable per level instead of a number, so each cleared count is
    // read at the time GameServices asks for it, not when the boards are registered.
    private object LeaderboardSubmitter : (GameServices) -> Unit {
        /**
         * Counts cleared games of one level from the play data current at call time; the six
         * getters differ only in the LevelKind whose levelNo they pass.
         */
        private fun getLevel1Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L01.levelNo)
        }

        private fun getLevel2Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L02.levelNo)
        }

        private fun getLevel3Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L03.levelNo)
        }

        private fun getLevel4Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L04.levelNo)
        }

        private fun getLevel5Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L05.levelNo)
        }

        private fun getLevel6Score(): Int {
            return App.getInstance().awaitPlayData().clearedCount(LevelKind.L06.levelNo)
        }

        override fun invoke(services: GameServices) = submitLeaderboards(services)

        /**
         * Six registrations pair leaderboard_cleared_level_1 to 6 with LevelKind.L01 to L06 in
         * order; a new board needs both a string resource and a getter.
         */
        fun submitLeaderboards(services: GameServices) {
            services.registerScore(R.string.leaderboard_cleared_level_1, Callable { getLevel1Score() })
            services.registerScore(R.string.leaderboard_cleared_level_2, Callable { getLevel2Score() })
            services.registerScore(R.string.leaderboard_cleared_level_3, Callable { getLevel3Score() })
            services.registerScore(R.string.leaderboard_cleared_level_4, Callable { getLevel4Score() })
            services.registerScore(R.string.leaderboard_cleared_level_5, Callable { getLevel5Score() })
            services.registerScore(R.string.leaderboard_cleared_level_6, Callable { getLevel6Score() })
        }
    }
    private val leaderboardSetup: (GameServices) -> Unit = LeaderboardSubmitter

    // Picks the title sheets and cells shown for each language
    private object LanguageFontSet : (Language) ->
            Tuple4<BitmapRes, BitmapRes, TextureRegion, TextureRegion> {
        /**
         * The when is used as an expression with no else branch, so it must list every Language
         * case and adding a language will not compile until a branch is added. The third value is
         * always a region of the first bitmap and the fourth a region of the second; nl and tr use
         * titleTwo only as the second bitmap, for example nl gives titleOne.leftCell0 and
         * titleTwo.leftCell5.
         */
        override fun invoke(value: Language): Tuple4<BitmapRes, BitmapRes,
                TextureRegion, TextureRegion> {
            with(TitleImages) {
                return when (value) {
                    Language.ar -> Tuple4(titleTwo, titleTwo,
                        titleTwo.rightCell7, titleTwo.leftCell11)
                    Language.de -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.leftCell11)
                    Language.en -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.leftCell1)
                    Language.es -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.leftCell5)
                    Language.fr -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.leftCell9)
                    Language.hi -> Tuple4(titleOne, titleOne,
                        titleOne.rightCell4, titleOne.rightCell5)
                    Language.hu -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.rightCell3)
                    // Same pair as ms below, so both languages show identical title art.
                    Language.`in`-> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.rightCell7)
                    Language.it -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.rightCell11)
                    Language.ja -> Tuple4(titleOne, titleOne,
                        titleOne.rightCell0, titleOne.rightCell1)
                    Language.ko -> Tuple4(titleTwo, titleTwo,
                        titleTwo.rightCell11, titleTwo.leftCell1)
                    Language.ms -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.rightCell7)
                    Language.nl -> Tuple4(titleOne, titleTwo,
                        titleOne.leftCell0, titleTwo.leftCell5)
                    Language.pt -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell0, titleOne.leftCell7)
                    Language.ru -> Tuple4(titleOne, titleOne,
                        titleOne.leftCell2, titleOne.leftCell3)
                    Language.tr -> Tuple4(titleOne, titleTwo,
                        titleOne.leftCell0, titleTwo.leftCell9)
                    Language.zh_CN -> Tuple4(titleTwo, titleTwo,
                        titleTwo.rightCell1, titleTwo.rightCell5)
                    Language.zh_TW -> Tuple4(titleTwo, titleTwo,
                        titleTwo.leftCell7, titleTwo.rightCell3)
                }
            }
        }
    }
    private val languageFonts: (Language) ->
            Tuple4<BitmapRes, BitmapRes, TextureRegion, TextureRegion> = LanguageFontSet

    // Reads PrK1_Q on each call and yields true when the key was never written; createFlagP does
    // the same for PrK1_P.
    private fun createFlagQ(context: Context): () -> Boolean = {
        SettingsStore.obtain(context).getBoolean("PrK1_Q", true)
    }
    private fun createFlagP(context: Context): () -> Boolean = {
        SettingsStore.obtain(context).getBoolean("PrK1_P", true)
    }

    // GameConfig takes its arguments by position, so inserting or reordering any value here shifts
    // every later meaning. The two addresses are built from the same origin, which a
    // "studio.config.origin" system property overrides; the second ends with an open token=
    // parameter for a value to be appended. The ordinal ids are four distinct values followed by
    // sixteen repeats of id0, twenty in all.
    fun createConfig(context: Context) = GameConfig(
        System.getProperty("studio.config.origin", "https://www.studio-config.example") + "/apps/config/easysudokuclassic/esc1_config.txt", 19,
        snapshotFactory, leaderboardSetup, tokenProvider, publicKeyProvider, "A_ESC1.2056",
        PatternType.BASIC, Color.WHITE,
        Color.rgb(228, 228, 228),
        Color.rgb(38, 30, 20),
        Color.rgb(58, 50, 40),
        System.getProperty("studio.config.origin", "https://www.studio-config.example") + "/apps/config/easysudokuclassic/esc1_crash_comp.php?token=",
        true,
        R.string.app_es_auto_pencilmark_explain_for_crbe,
        createFlagQ(context),
        createFlagP(context),
        R.string.app_name,
        "YOUR_API_KEY",
        Array(1) { Textures.boardBase },
        GameEngine.keys.primaryKey(),
        GameEngine.keys.secondaryKey(),

        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id1,
        R.string.app_game_level_ordinal_id2,
        R.string.app_game_level_ordinal_id3,

        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,

        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,
        R.string.app_game_level_ordinal_id0,


        false,
        true,
        true,

        languageFonts,
        createLevelSupplier(context),
        createLevelSetter(context)
    )

    // Entries are passed in listed order: ids -1 and 0 use HOW_TO_PLAY, ids 1 to 6 use CRBE with
    // 7000 and true, negative ids -7 to -15 each name one logic step with false, and id 7 closes
    // the list pointing at app_more_games.
    fun createHelpItems() = LevelCatalog(
        LevelInfo(-1, HOW_TO_PLAY, A_1, A_3, 3, R.string.app_crbe, false),

        LevelInfo(0, HOW_TO_PLAY, A_m1, A_m1, 4, R.string.app_crbe, true),

        LevelInfo(1, CRBE, A_00, A_00, 7000, R.string.app_crbe, true),
        LevelInfo(2, CRBE, A_1, A_1, 7000, R.string.app_crbe, true),
        LevelInfo(3, CRBE, A_1, A_2, 7000, R.string.app_crbe, true),
        LevelInfo(4, CRBE, A_2, A_2, 7000, R.string.app_crbe, true),
        LevelInfo(5, CRBE, A_3, A_3, 7000, R.string.app_crbe, true),
        LevelInfo(6, CRBE, A_3, A_3, 7000, R.string.app_crbe, true),

        LevelInfo(-7, HIDDEN_PAIR, E_1, E_1, 7000, R.string.app_crbe, false),
        LevelInfo(-8, CCM, F_1, F_1, 7000, R.string.app_crbe, false),
        LevelInfo(-9, NAKED_TRIPLE, G_1, G_1, 7000, R.string.app_crbe, false),
        LevelInfo(-10, HIDDEN_TRIPLE, H_1, H_1, 7000, R.string.app_crbe, false),
        LevelInfo(-11, QUAD, I_1, J_1, 7000, R.string.app_crbe, false),
        LevelInfo(-12, X_WING, K_1, K_1, 7000, R.string.app_crbe, false),
        LevelInfo(-13, SWORD_FISH, L_1, L_1, 7000, R.string.app_crbe, false),

        LevelInfo(-14, XY_WING, M_1, N_1, 7000, R.string.app_crbe, false),

        LevelInfo(-15, JELLY_FISH, O_1, O_1, 7000, R.string.app_crbe, false),

        LevelInfo(7, HOW_TO_PLAY, A_3, A_3, 1, R.string.app_more_games, false),
    )


    // Returns VolumeSetting.LOW.index when PrK1_E is unset. The key is shared with
    // createLevelSetter, so both must change together.
    private fun createLevelSupplier(context: Context): () -> Int = {
        SettingsStore.obtain(context).getInt(
            "PrK1_E", VolumeSetting.LOW.index
        )
    }

    // Stores any Int under PrK1_E without range checks, so createLevelSupplier returns exactly
    // what was last written here.
    private fun createLevelSetter(context: Context): (Int) -> Unit = { value: Int ->
        SettingsStore.obtain(context).setInt("PrK1_E", value)
    }
}
