package app.property

import com.talderix.easysudokuclassic.R.string as Strings
import app.atlas.Textures
import app.core.App
import app.screen.PurchasePopup
import app.screen.PurchasePopup.PurchaseItem
import app.texture.TextureRegion

enum class AssistType(val icon: TextureRegion,
                      val nameRes: Int,
                      val setting: PurchasePopup.PurchaseItem) {
  /**
   * Icons and names are read when AssistType is first used, so Textures.common must be ready by
   * then.
   */
  AUTO_PENCILMARK(Textures.common.autoPencilmarkIcon, Strings.autoPencilmarkRes, PurchaseItem.AUTO_PENCILMARK) {
    override fun getLimit(): Int {
      return App.getInstance().awaitPropertyData().autoPencilmarks
    }
  },
  CHECK_MISTAKE(Textures.common.checkMistakeIcon, Strings.checkMistakeRes, PurchaseItem.CHECK_MISTAKE) {
    override fun getLimit(): Int {
      return App.getInstance().awaitPropertyData().checkMistakes
    }
  },
  MARKER(Textures.common.markerIcon, Strings.markerRes, PurchaseItem.MARKER) {
    override fun getLimit(): Int {
      return App.getInstance().awaitPropertyData().markers
    }
  },
  TECHNIQUE_HINT(Textures.common.techniqueHintIcon, Strings.techniqueHintRes, PurchaseItem.TECHNIQUE_HINT) {
    override fun getLimit(): Int {
      return App.getInstance().awaitPropertyData().techniqueHints
    }
  };

  /**
   * Each constant reads its limit from App.getInstance() on every call, so the value is current.
   * App.getInstance() must be set before the first call.
   */
  abstract fun getLimit(): Int

  // Callers also read it in property form (limit); the JVM name keeps clear of getLimit().
  val limit: Int @JvmName("limitValue") get() = getLimit()
}
