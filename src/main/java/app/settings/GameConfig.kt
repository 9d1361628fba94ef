/*
 * Holds the game-wide settings as one immutable object. These cover remote URLs, game-service and
 * leaderboard hooks, key providers that take a Context, ad and feature flags, many integer limits,
 * board bitmaps, puzzle byte arrays and callbacks that load and save the sound-effect volume.
 * Every property is a constructor val, so values are fixed at creation. Anything that needs
 * Android objects or runtime state is passed in as a function and called later. The one member
 * function returns a constant font file name.
 */
package app.settings

import android.app.Activity
import android.content.Context
import app.core.ScreenRender
import app.deviceinfo.Tuple4
import app.texture.BitmapRes
import app.texture.TextureRegion
import telsalia.GameServices
import language.Language
import sudoku.PatternType

/** Configuration of the game. */
class GameConfig(
    val remoteCfgUrl: String,
    val variant: Int,
    val getGameServices: (Activity, ScreenRender) -> GameServices,
    val setLeaderboard: (GameServices) -> Unit,
    val secondaryKeyProvider: ContextThunk,
    val publicKey: ContextThunk,
    val inquiryId: String,
    val sudokuType: PatternType,
    val firstLimit: Int,
    val hintLimit: Int,
    val undoLimit: Int,
    val eraseLimit: Int,
    val crashCompensationUrl: String,
    val isAutoNoteEnabled: Boolean,
    val pencilmarkLimit: Int,
    val esAutoPencilmarkExplainAskNextCrbe: () -> Boolean,
    val esAutoPencilmarkExplainAskNext: () -> Boolean,
    val bannerCount: Int,
    val flurryInitializerApiKey: String,
    val boardBitmapRes: Array<BitmapRes>,
    val puzzleDataConstArrayShape: ByteArray,
    val puzzleDataConstArrayColor: ByteArray,
    val colorLimit: Int,
    val shapeLimit: Int,
    val limitY: Int,
    val limitZ: Int,
    val limitA: Int,
    val limitB: Int,
    val limitC: Int,
    val limitD: Int,
    val limitE: Int,
    val limitF: Int,
    val limitG: Int,
    val limitH: Int,
    val limitI: Int,
    val limitJ: Int,
    val limitK: Int,
    val limitL: Int,
    val limitM: Int,
    val limitN: Int,
    val limitO: Int,
    val limitP: Int,
    val isInterstitialEnabled: Boolean,
    val isBannerEnabled: Boolean,
    val isAdsEnabled: Boolean,
    val openingScreenImg: (Language) -> Tuple4<BitmapRes, BitmapRes, TextureRegion, TextureRegion>,
    val prefLoadSeVolume: () -> Int,
    val prefSaveSeVolume: (Int) -> Unit
)
{
    /** The font file (under assets/font/) the screens draw their text with. */
    fun defaultFontName(): String = "NotoSans-Regular.ttf"
}


/**
 * A function from an Android Context to a String, so the key values are produced only when called
 * with a Context.
 */
public typealias ContextThunk = (Context) -> String
