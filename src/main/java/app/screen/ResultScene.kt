/*
 * A framed pop-up that offers four purchase packs for one assist item, with one row per pack rank
 * showing the item icon, quantity, price and a rank decoration. setItem records the chosen item,
 * fills each row's quantity and price through applyItem, sizes the title and then slides the frame
 * in from the top. drawScene then draws the rows from those stored texts with blending on. A back
 * press is turned into a click on hintPanel, and clear marks all text objects dirty so they are
 * rebuilt.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import animation.Anchor
import app.property.AssistType
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.PlainTextAlt
import app.text.TextDirection
import app.texture.TextureRegion
import ranges.MathUtil
import graphics.sprites.FramePanel
import java.util.Locale
import javax.microedition.khronos.opengles.GL10

class ResultScene(
	context: Context,
	typeface: Typeface,
	private val textSize: Float,
	windowWidth: Int,
	windowHeight: Int
) : FrameWidget(context, windowWidth, windowHeight, 1280f, 1920f, 0.93f, 0f, 150f, Textures.common) {

	private val titleText = createPlainString("", textSize, typeface)
	private var selectedItem = AssistType.TECHNIQUE_HINT
	val hintPanel = SideSprite(1140f, 1630f, SizeAxis.HEIGHT, 200f, Textures.common.hintRegion).apply {
		scaleMultiplier = 0.8f
	}
	/**
	 * There is one row per Rank, in declaration order, and each row sits 320 units below the
	 * previous one: S at y 1344, A at 1024, B at 704 and C at 384.
	 */
	private val itemRows = Array(Rank.values().size) {
		ItemRow(640f, 1344f - 320f * it, 1040f, 240.00002f, Rank.values()[it], AssistType.TECHNIQUE_HINT,
			createPlainString("", textSize, typeface),
			createPlainString("", textSize, typeface))
	}

	init {
		addButton(hintPanel)
		itemRows.forEach {
			addButton(it)
		}
	}

	// Pack quantity and price depend on the item type and the pack rank.
	private fun applyItem(item: AssistType) {
		itemRows.forEach { row ->
			row.item = item
			// Every item branch covers all four ranks, so every row gets a quantity and a price.
			// For example, CHECK_MISTAKE with Rank B gives quantity 3 and price 80.
			when (row.item) {
				AssistType.TECHNIQUE_HINT ->
					when (row.itemPack) {
						Rank.S -> {
							row.quantity = 1
							row.price = 60
						}
						Rank.A -> {
							row.quantity = 1
							row.price = 40
						}
						Rank.B -> {
							row.quantity = 3
							row.price = 110
						}
						Rank.C -> {
							row.quantity = 9
							row.price = 320
						}
					}
				AssistType.CHECK_MISTAKE ->
					when (row.itemPack) {
						Rank.S -> {
							row.quantity = 1
							row.price = 50
						}
						Rank.A -> {
							row.quantity = 1
							row.price = 30
						}
						Rank.B -> {
							row.quantity = 3
							row.price = 80
						}
						Rank.C -> {
							row.quantity = 9
							row.price = 230
						}
					}
				AssistType.AUTO_PENCILMARK ->
					when (row.itemPack) {
						Rank.S -> {
							row.quantity = 1
							row.price = 40
						}
						Rank.A -> {
							row.quantity = 1
							row.price = 20
						}
						Rank.B -> {
							row.quantity = 3
							row.price = 50
						}
						Rank.C -> {
							row.quantity = 9
							row.price = 140
						}
					}
				AssistType.MARKER ->
					when (row.itemPack) {
						Rank.S -> {
							row.quantity = 1
							row.price = 40
						}
						Rank.A -> {
							row.quantity = 1
							row.price = 20
						}
						Rank.B -> {
							row.quantity = 3
							row.price = 50
						}
						Rank.C -> {
							row.quantity = 9
							row.price = 140
						}
					}
			}
		}
		// This second pass runs after all values are set. It resets each row and rewrites both
		// labels, so quantity 9 becomes "x 9", formatted with the default locale.
		itemRows.forEach { row ->
			row.reset()
			row.quantityText.text = String.format(Locale.getDefault(), "x %d", row.quantity)
			row.quantityText.markDirty()
			row.priceText.text = String.format(Locale.getDefault(), "%d", row.price)
			row.priceText.markDirty()
		}
	}

	override fun drawScene(gl: GL10) {
		super.drawScene(gl)
		// GL_ONE as the source factor means colours are expected to be premultiplied by alpha.
		// Blending is switched on only after the base frame is drawn and is switched off at the
		// end.
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		val textureId = Textures.common.textureId
		drawString(gl, titleText, 640f, 1630f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
		drawButtonImages(gl, hintPanel, 1f, 0.2f, 0.2f, textureId, 0, 0.7f)
		itemRows.forEach { row ->
			drawButtonBorder(gl, row)
			// The icon comes from selectedItem. That matches row.item only because setItem passes
			// the same value to applyItem.
			drawButtonTextureAnimated(gl, row, -320f, 0f, 180f, 180f, textureId, selectedItem.icon, 1f, 1f, 1f, 1f)
			drawButtonStringMirrored(gl, row.quantityText, row, -120f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
			drawButtonStringMirrored(gl, row.priceText, row, 180f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
			drawButtonTextureAnimated(gl, row, 360f, 0f, 120.00001f, 120.00001f, textureId, row.itemPack.decoration.sprite, 1f, 1f, 1f, 1f)
		}
		gl.glDisable(GL10.GL_BLEND)
	}

	fun resetScroll() {
		super.hideFrom(Anchor.TOP)
	}

	fun setItem(item: AssistType) {
		selectedItem = item
		setSkipBaseDraw(true)
		applyItem(selectedItem)
		titleText.text = getString2(selectedItem.nameRes)
		// The measured value is capped at textSize before it is applied, so the title size never
		// exceeds the constructor's text size.
		val titleTextWidth = FramePanel.getTextWidth(titleText.text, titleText.typeface, 720f)
		setAbstractStringSize(titleText, titleTextWidth.coerceAtMost(textSize))
		titleText.markDirty()
		resetButtons()
		// Buttons are reset before the frame is shown, so no earlier press state carries over into
		// the new display.
		super.showFrom(Anchor.TOP)
	}

	override fun onBackPressed(): Boolean {
		// The back event is always consumed. Whatever handles a hintPanel click decides what
		// happens next.
		dispatchClick(hintPanel)
		return true
	}

	override fun clear() {
		titleText.markDirty()
		itemRows.forEach { row ->
			row.quantityText.markDirty()
			row.priceText.markDirty()
		}
	}

	class ItemRow(
		x: Float,
		y: Float,
		width: Float,
		height: Float,
		val itemPack: Rank,
		var item: AssistType,
		val quantityText: PlainTextAlt,
		val priceText: PlainTextAlt,
		var quantity: Int = 0,
		var price: Int = 0
	) : SideSprite(x, y, width, height, *arrayOf())

	/**
	 * Rank S is decorated with the star. A, B and C all use the jewel.
	 */
	enum class Rank(val decoration: Decoration) {
		S(Decoration.STAR),
		A(Decoration.JEWEL),
		B(Decoration.JEWEL),
		C(Decoration.JEWEL);

		enum class Decoration(val sprite: TextureRegion) {
			JEWEL(Textures.common.jewelRegion),
			STAR(Textures.common.starRegion)
		}
	}

	companion object
}
