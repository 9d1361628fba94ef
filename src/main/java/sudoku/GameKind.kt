/*
 * Produces a game's display title. A regular game joins the level kind's title and the level
 * label, while a tutorial uses the string of the tutorial its level maps to.
 */
package sudoku

import app.analytics.Logging
import android.content.Context
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R
import com.talderix.MyFatalException
import app.gamelevel.GameLevel
import java.util.Locale

enum class GameKind {
    GAME {
		override fun getName(context: Context, locale: Locale, gameLevel: GameLevel) : String =
			String.format(locale, "%s - %s", gameLevel.levelKind.getTitle(context), gameLevel.levelLabel(locale))
    },

    TUTORIAL {
		override fun getName(context: Context, locale: Locale, gameLevel: GameLevel) : String {
			val tutorial = TutorialKind.fromGameLevel(gameLevel)
			// A level with no matching tutorial is logged and throws in debug builds; otherwise it
			// shows the generic tutorial title.
			if (tutorial == null) {
				val e = MyFatalException("GameKind TUTORIAL#getName tutorial is null.")
				Logging.logThrowable(e)
				if (BuildConfig.DEBUG) throw e
				return context.getString(R.string.app_tutorial)
			}
			return context.getString(tutorial.stringResId)
		}
	};

    abstract fun getName(context: Context, locale: Locale, gameLevel: GameLevel): String
}
