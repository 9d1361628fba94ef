/*
 * Provides two shared NumericStyle instances, each pairing a key icon with a count that is read
 * from the app's property data every time size is accessed. The large style reads jewels and the
 * small style reads stars. The private constructor makes the two objects in the companion the only
 * instances.
 */
package app.ui.keypad

import app.atlas.Textures
import app.texture.TextureRegion
import app.core.App

abstract class NumericStyle private constructor(val source: TextureRegion) {
	abstract val size: Int

	companion object NumericStyleFactory {
		private val largeStyle: NumericStyle = object : NumericStyle(Textures.common.largeKeyIcon) {
			override val size: Int
				get() = App.getInstance().awaitPropertyData().jewels
		}

		private val smallStyle: NumericStyle = object : NumericStyle(Textures.common.smallKeyIcon) {

			override val size: Int
				get() = App.getInstance().awaitPropertyData().stars
		}

		fun smallStyle(): NumericStyle {
			return smallStyle
		}

		fun largeStyle(): NumericStyle {
			return largeStyle
		}
	}
}
