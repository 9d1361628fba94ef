package app.property

import app.Strings
import app.atlas.Textures
import app.core.AppBase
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
      return AppBase.instance.assistLimits.autoPencilmarkLimit
    }
  },
  CHECK_MISTAKE(Textures.common.checkMistakeIcon, Strings.checkMistakeRes, PurchaseItem.CHECK_MISTAKE) {
    override fun getLimit(): Int {
      return AppBase.instance.assistLimits.checkMistakeLimit
    }
  },
  MARKER(Textures.common.markerIcon, Strings.markerRes, PurchaseItem.MARKER) {
    override fun getLimit(): Int {
      return AppBase.instance.assistLimits.markerLimit
    }
  },
  TECHNIQUE_HINT(Textures.common.techniqueHintIcon, Strings.techniqueHintRes, PurchaseItem.TECHNIQUE_HINT) {
    override fun getLimit(): Int {
      return AppBase.instance.assistLimits.techniqueHintLimit
    }
  };

  /**
   * Each constant reads its limit from AppBase.instance on every call, so the value is current.
   * AppBase.instance must be set before the first call.
   */
  abstract fun getLimit(): Int
}
