/*
 * Defines marker modes, each with a stored code and an ARGB colour split into float channels in
 * 0..1. getNext cycles through the modes up to a limit the caller gives.
 */
package sudoku

import android.graphics.Color

enum class MarkerMode(val code: Int, argb: Int) {
    NO_MARKER(0, -1),
    MARKER_LEVEL1(1, Color.argb(112, 255, 0, 0)),
    MARKER_LEVEL2(2, Color.argb(255, 182, 230, 255)),
    MARKER_PAUSE(1000, 0xFFCCCCCC.toInt());

    val alpha: Float = Color.alpha(argb) / 255f
    val red: Float = Color.red(argb) / 255f
    val green: Float = Color.green(argb) / 255f
    val blue: Float = Color.blue(argb) / 255f

	/**
	 * With limit NO_MARKER the result is always NO_MARKER. With limit MARKER_LEVEL1 the cycle runs
	 * NO_MARKER, LEVEL1, PAUSE, LEVEL1 and skips LEVEL2.
	 */
	fun getNext(markerModeValidLimit: MarkerMode): MarkerMode {
		if (markerModeValidLimit == NO_MARKER) return NO_MARKER
		
		return when (this) {
			NO_MARKER -> MARKER_LEVEL1
			MARKER_LEVEL1 -> if (markerModeValidLimit == MARKER_LEVEL1) MARKER_PAUSE else MARKER_LEVEL2
			MARKER_LEVEL2 -> MARKER_PAUSE
			MARKER_PAUSE -> MARKER_LEVEL1
		}
	}

	companion object {
        fun fromCode(code: Int): MarkerMode? = MarkerMode.values().find { it.code == code }
    }
}
