/*
 * Maps each tutorial to its index, the logic step it teaches and a string resource. A tutorial can
 * be resolved from a stored code, a game level's tutorial key or a hint technique. Every entry
 * reads its resource id from the app's DI container when the enum class initializes, so the App
 * instance must already exist before first access. fromTechnique maps the technique first, then
 * checks the container's isInterstitialEnabled flag before it returns.
 */
package sudoku

import app.analytics.Logging
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.MyFatalException
import app.core.App
import app.gamelevel.GameLevel
import puzzle.HintFinder

enum class TutorialKind(
	val index: Int,
	val technique: LogicStep,
	val stringResId: Int) {

    HOW_TO_PLAY(0, LogicStep.A_m1, App.getInstance().diContainer.colorLimit),
    CRBE(1, LogicStep.A_00, App.getInstance().diContainer.shapeLimit),
    NUMLOCK(2, LogicStep.A_1, App.getInstance().diContainer.limitY),
    MARKER_MODE_1(3, LogicStep.A_1, App.getInstance().diContainer.limitZ),

	NAKED_SINGLE(4, LogicStep.B_1, App.getInstance().diContainer.limitA),
	AUTO_PENCILMARK(5, LogicStep.B_2, App.getInstance().diContainer.limitB),

	HIDDEN_SINGLE(6, LogicStep.C_1, App.getInstance().diContainer.limitC),
	MARKER_MODE_2(7, LogicStep.C_2, App.getInstance().diContainer.limitD),

	NAKED_PAIR(8, LogicStep.D_1, App.getInstance().diContainer.limitE),
	HIDDEN_PAIR(9, LogicStep.E_1, App.getInstance().diContainer.limitF),
	CCM(10, LogicStep.F_1, App.getInstance().diContainer.limitG),
    NAKED_TRIPLE(11, LogicStep.G_1, App.getInstance().diContainer.limitH),

    NAKED_TRIPLE_2(12, LogicStep.I_1, App.getInstance().diContainer.limitI),
    HIDDEN_TRIPLE(13, LogicStep.H_1, App.getInstance().diContainer.limitJ),
    QUAD(14, LogicStep.J_1, App.getInstance().diContainer.limitK), // hidden quad, naked quad
    X_WING(15, LogicStep.K_1, App.getInstance().diContainer.limitL),

    SWORD_FISH(16, LogicStep.L_1, App.getInstance().diContainer.limitM),
    XY_WING(17, LogicStep.M_1, App.getInstance().diContainer.limitN),
    XY_WING_2(18, LogicStep.N_1, App.getInstance().diContainer.limitO),
    JELLY_FISH(19, LogicStep.O_1, App.getInstance().diContainer.limitP);

	/**
	 * altCode lets fromCode also accept the index minus 1000. For example, -1000 resolves to
	 * HOW_TO_PLAY and -995 resolves to AUTO_PENCILMARK, whose index is 5.
	 */
	val altCode = index - 1000

    companion object {
        val values = values()

        /**
         * Returns the first entry whose index or altCode equals the code. Any value outside 0..19
         * and -1000..-981, such as 20, gives null.
         */
        fun fromCode(codeParam: Int): TutorialKind? =
            values().firstOrNull { codeParam == it.index || codeParam == it.altCode }

        fun fromTechnique(technique: HintFinder.Technique): TutorialKind {
			// Both quad techniques map to QUAD, and FILL_LAST_ONE and UNEXPECTED both map to
			// HOW_TO_PLAY.
			when (technique) {
            	HintFinder.Technique.FILL_LAST_ONE -> TutorialKind.HOW_TO_PLAY
            	HintFinder.Technique.CRBE -> TutorialKind.CRBE
            	HintFinder.Technique.NAKED_SINGLE -> TutorialKind.NAKED_SINGLE
            	HintFinder.Technique.HIDDEN_SINGLE -> TutorialKind.HIDDEN_SINGLE
            	HintFinder.Technique.NAKED_PAIR -> TutorialKind.NAKED_PAIR
            	HintFinder.Technique.HIDDEN_PAIR -> TutorialKind.HIDDEN_PAIR
            	HintFinder.Technique.CCM -> TutorialKind.CCM
            	HintFinder.Technique.NAKED_TRIPLE -> TutorialKind.NAKED_TRIPLE
            	HintFinder.Technique.HIDDEN_TRIPLE -> TutorialKind.HIDDEN_TRIPLE
            	HintFinder.Technique.NAKED_QUAD -> TutorialKind.QUAD
            	HintFinder.Technique.HIDDEN_QUAD -> TutorialKind.QUAD
            	HintFinder.Technique.X_WING -> TutorialKind.X_WING
            	HintFinder.Technique.SWORD_FISH -> TutorialKind.SWORD_FISH
            	HintFinder.Technique.XY_WING -> TutorialKind.XY_WING
            	HintFinder.Technique.JERRY_FISH -> TutorialKind.JELLY_FISH
            	HintFinder.Technique.UNEXPECTED -> TutorialKind.HOW_TO_PLAY
        	}.let {
				// When the flag is off, every result except CRBE is logged and throws in debug
				// builds; otherwise it is replaced by HOW_TO_PLAY.
				if (!App.getInstance().diContainer.isInterstitialEnabled && it != TutorialKind.CRBE) {
					val e = MyFatalException("Tutorial getTutorial() ${technique}")
					Logging.logThrowable(e)
					if (BuildConfig.DEBUG) throw e
					return TutorialKind.HOW_TO_PLAY
				} else {
					// When the flag is on, a HOW_TO_PLAY result is still returned, but it is
					// logged first and throws in debug builds.
					if (it == TutorialKind.HOW_TO_PLAY) {
						val e = MyFatalException("Tutorial getTutorial() ${technique}")
						Logging.logThrowable(e)
						if (BuildConfig.DEBUG) throw e
					}
					return it
				}
			}
		}

		/**
		 * A key that matches neither an index nor an altCode gives null, which GameKind.TUTORIAL
		 * handles.
		 */
		fun fromGameLevel(gameLevel: GameLevel): TutorialKind? = TutorialKind.fromCode(gameLevel.tutorialKey)
    }
}
