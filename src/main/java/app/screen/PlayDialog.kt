/*
 * Shows a level's details in a dialog before the level starts. showLevel fills the title and time
 * texts from a GameLevel, picks which action buttons and assist-item badges appear, and slides the
 * frame in from the left. drawScene then draws the frame each pass with blending on. Every click
 * handler stores a DialogResult and slides the frame out, so callers read result and gameLevel
 * after the hide. clear marks all seven text objects dirty so their text is rebuilt.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.atlas.TextureAtlas
import app.atlas.Textures
import app.deviceinfo.AppUtils
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.graphics.TextRenderer
import language.Language
import app.log.LogPriority
import app.property.AssistType
import com.talderix.easysudokuclassic.R.string as Strings
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.PlainTextAlt
import app.text.TextDirection
import app.texture.TextureRegion
import animation.Anchor
import graphics.sprites.FramePanel
import java.util.Locale
import javax.microedition.khronos.opengles.GL10
import sudoku.GameKind
import sudoku.MarkerMode
import sudoku.StarRating

/**
 * Layout coordinates below, such as the centre x of 640, sit inside the 1280 by 1920 extent passed
 * to FrameWidget.
 */
class PlayDialog(context: Context, typeface: Typeface, private val textSize: Float, lang: Language, private val numericType: FontFamily, width: Int, height: Int) :
		FrameWidget(context, width, height, 1280f, 1920f, 0.93f, 0f, 150f, Textures.common, numericType.boldStyle.atlas) {
	private val titleText: PlainTextAlt;
	private val detailText: PlainTextAlt;
	private val noteText: PlainTextAlt;
	private val playLabel: PlainTextAlt;
	private val leftLabel: PlainTextAlt;
	private val rightLabel: PlainTextAlt;
	private val centerLabel: PlainTextAlt;
	private val labelOffset: Float

	/**
	 * Stays null until the first showLevel call, which is also the only place it is set.
	 */
	var gameLevel: GameLevel? = null
		private set
	/**
	 * Starts as CLOSE from init; each click handler overwrites it before hiding, so it reflects
	 * the last button pressed.
	 */
	var result: DialogResult
		private set

	val leftButton: SideSprite;
	val rightButton: SideSprite;
	val closeButton: SideSprite;
	val playButton: SideSprite;
	val centerButton: SideSprite;
	private val autoPencilButton: ItemButton;
	private val markerButton: ItemButton;
	private val checkButton: ItemButton;
	private val hintButton: ItemButton;

	/**
	 * This, onExplainClicked, onWipClicked and onPlayClicked all end the same way (PLAY, slide out
	 * to the right); only their log text differs.
	 */
	fun onChangePuzzleClicked(): Unit {
		logClick("click ChangePuzzle [GameLevel:" + gameLevel + "/" + gameLevel?.gameKind() + "]")
		result = DialogResult.PLAY
		super.hideFrom(Anchor.RIGHT)
	}

	/**
	 * Close writes no log and slides out to the left, the opposite side from the PLAY handlers.
	 */
	fun onCloseClicked(): Unit {
		result = DialogResult.CLOSE;
		super.hideFrom(Anchor.LEFT);
	}

	fun onExplainClicked(): Unit {
		logClick("click Explain [GameLevel:" + gameLevel + "/" + gameLevel?.gameKind() + "]")
		result = DialogResult.PLAY
		super.hideFrom(Anchor.RIGHT)
	}

	fun onPlayClicked(): Unit {
		logClick("click Play [GameLevel:" + gameLevel + "/" + gameLevel?.starRating() + "]")
		result = DialogResult.PLAY
		super.hideFrom(Anchor.RIGHT)
	}

	fun onWipClicked(): Unit {
		logClick("click Wip [GameLevel:" + gameLevel + "/" + gameLevel?.gameKind() + "]")
		result = DialogResult.PLAY
		super.hideFrom(Anchor.RIGHT)
	}

	/**
	 * When active is true only the plain item background is drawn; otherwise the item icon is
	 * drawn with a corner badge, and hinted chooses a mark badge over the item's limit count.
	 */
	class ItemButton(@JvmField
                     val item: AssistType, x: Float, y: Float, width: Float, height: Float, vararg textures: TextureRegion) : SideSprite(x, y, width, height, *textures) {
		@JvmField
        var active: Boolean = false;
		@JvmField
        var hinted: Boolean = false;
	}
	/**
	 * Routes back through the close button's click path so it behaves like tapping close;
	 * returning true consumes the event.
	 */
	override fun onBackPressed(): Boolean {
		dispatchClick(closeButton);
		return true;
	}
	override fun clear(): Unit {
		titleText.markDirty();
		detailText.markDirty();
		noteText.markDirty();
		playLabel.markDirty();
		leftLabel.markDirty();
		rightLabel.markDirty();
		centerLabel.markDirty();
	}

	/**
	 * Later draws cover earlier ones, so text and buttons sit above the base frame; the GL_ONE
	 * source factor means drawn colours are blended as premultiplied alpha.
	 */
	override fun drawScene(gl: GL10): Unit {
		super.drawScene(gl);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		val textures: TextureAtlas = Textures.common;
		val animFrame = textures.getTextureId();
		drawString(gl, titleText, 640f, 1630f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		drawButtonImages(gl, closeButton, 1f, 0.2f, 0.2f, animFrame, 0, 0.7f);
		drawString(gl, detailText, 640f, 1300f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		drawString(gl, noteText, 640f, 1120f, TextDirection.CENTER, 0f, 0.2f, 0.7f, 0.9f, 1f);
		drawItemButton(gl, autoPencilButton);
		drawItemButton(gl, checkButton);
		drawItemButton(gl, markerButton);
		drawItemButton(gl, hintButton);
		drawButtonBorder(gl, leftButton);
		// labelOffset, derived from the left label's height in init, is the icon's first offset,
		// so a larger label font moves the icon with it.
		drawButtonTextureAnimated(gl, leftButton, labelOffset, 0f, 140f, 140f, animFrame, textures.leftButtonIcon(), 1f, 1f, 1f, 1f);
		drawButtonStringMirrored(gl, leftLabel, leftButton, -86.8f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		drawButtonBorder(gl, rightButton);
		drawButtonStringMirrored(gl, rightLabel, rightButton, 0f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		drawButtonBorder(gl, centerButton);
		drawButtonLabel(gl, centerLabel, centerButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		drawButtonBorder(gl, playButton);
		drawButtonLabel(gl, playLabel, playButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f);
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * The skipBaseDraw argument only reaches setSkipBaseDraw; the local is reassigned further
	 * down.
	 */
	fun showLevel(gameLevel: GameLevel, skipBaseDraw: Boolean): Unit {
		var skipBaseDraw = skipBaseDraw;
		setSkipBaseDraw(skipBaseDraw);
		this.gameLevel = gameLevel;
		titleText.text = gameLevel.title();
		val textWidth: Float = FramePanel.getTextWidth(titleText.text, titleText.typeface, 720f);
		// The size is capped at textSize: a measured 48 with textSize 60 gives 48, a measured 80
		// gives 60.
		setAbstractStringSize(titleText, textWidth.coerceAtMost(textSize));
		titleText.markDirty();
		val tutorial: Boolean = gameLevel.gameKind() === GameKind.TUTORIAL;
		val locale: Locale = Locale.getDefault()
		if (tutorial) {
			detailText.text = getString2(Strings.tutorialDetail)
		} else {
			// Non-tutorial levels show the time label followed by baseTime formatted as minutes
			// and seconds in the default locale.
			detailText.text = String.format(locale, "%s   %s", getString2(Strings.timeLabel), AppUtils.formatMinutesSecondsWithLocale(locale, gameLevel.baseTime.toLong()))
		}
		detailText.markDirty()
		// The note stays hidden unless the level has a star rating other than NOT_YET and is not a
		// tutorial.
		noteText.isVisible = false
		if (gameLevel.starRating() !== StarRating.NOT_YET && !tutorial) {
			noteText.text = String.format(locale, "%s   %s", getString2(Strings.bestTimeLabel), AppUtils.formatMinutesSecondsWithLocale(locale, gameLevel.bestTime))
			noteText.markDirty()
			noteText.isVisible = true
		}
		// From here skipBaseDraw is true only for tutorial levels and drives the button and badge
		// choices below.
		skipBaseDraw = gameLevel.gameKind() === GameKind.TUTORIAL
		val hintCount: Int = gameLevel.puzzleNo
		val hasHints: Boolean = hintCount != 0
		// With puzzleNo 0 only the play button shows. Otherwise the center button shows plus the
		// left button for normal levels or the right button for tutorials. Left and right share
		// one rectangle, so at most one of them is visible.
		playButton.setVisible(!hasHints)
		leftButton.setVisible(hasHints && !skipBaseDraw)
		rightButton.setVisible(hasHints && skipBaseDraw)
		centerButton.setVisible(hasHints)
		// active is true when the level lacks the assist, so only the background is drawn; when it
		// has it, tutorials get the mark badge and other levels the count.
		autoPencilButton.active = !gameLevel.hasAutoPencil()
		autoPencilButton.hinted = gameLevel.hasAutoPencil() && skipBaseDraw
		checkButton.active = !gameLevel.hasCheckMistake()
		checkButton.hinted = gameLevel.hasCheckMistake() && skipBaseDraw
		markerButton.active = gameLevel.markerMode === MarkerMode.NO_MARKER
		markerButton.hinted = gameLevel.markerMode !== MarkerMode.NO_MARKER && skipBaseDraw
		hintButton.active = !gameLevel.hasTechniqueHint()
		hintButton.hinted = gameLevel.hasTechniqueHint() && skipBaseDraw
		// Button state is reset before the slide-in so nothing carries over from the last time the
		// dialog was shown.
		resetButtons()
		super.showFrom(Anchor.LEFT);
	}

	private fun drawItemButton(gl: GL10, button: ItemButton) {
		val textures: TextureAtlas = Textures.common;
		val animFrame = textures.getTextureId();
		drawButtonBorder(gl, button);
		if (button.active) {
			drawButtonTextureAnimated(gl, button, 0f, 0f, 140f, 140f, animFrame, textures.itemBackground(), 1f, 1f, 1f, 1f);
		} else {
			drawButtonTextureAnimated(gl, button, 0f, 0f, 180f, 180f, animFrame, button.item.icon, 1f, 1f, 1f, 1f);
			if (button.hinted) {
				drawButtonTextureAnimated(gl, button, -72f, 90f, 120f, 120f, animFrame, textures.badgeBackground(), 1f, 1f, 1f, 1f);
				drawButtonTextureAnimated(gl, button, -72f, 90f, 70f, 70f, animFrame, textures.badgeMark(), 0.9f, 0.2f, 0.9f, 1f);
			} else {
				drawButtonTextureAnimated(gl, button, -72f, 90f, 120f, 120f, animFrame, textures.badgeBackground(), 1f, 1f, 1f, 1f);
				// The count badge shows the item's limit centred in the badge with the bold
				// numeric style.
				drawButtonText(gl, button, -72f, 90f, 70f, 70f, numericType.boldStyle, button.item.limit, true, TextRenderer.NumberAlign.CENTER, false, 0f, 0.2f, 0.2f, 0.2f, 1f);
			}
		}
	}

	private fun logClick(text: String) {
		Logging.logMessage(LogPriority.INFO, "PlayDialog", text);
	}
	enum class DialogResult {
		CLOSE, PLAY,
	}
	init {
		this.titleText = this.createPlainString("", textSize, typeface)
		this.detailText = this.createPlainString("", textSize, typeface)
		// The note text is drawn at 80% of textSize, e.g. 48 for a textSize of 60.
		this.noteText = this.createPlainString("", textSize * 0.8f, typeface)
		var squaredTextSize = textSize
		// Labels are drawn slightly smaller for these languages
		squaredTextSize = when (lang) {
			Language.fr, Language.it, Language.nl, Language.ru, Language.tr -> squaredTextSize * 0.9f
			else -> squaredTextSize
		}
		this.playLabel = this.createPlainString(this.getString2(Strings.playButton), squaredTextSize, typeface)
		this.leftLabel = this.createPlainString(this.getString2(Strings.leftButton), squaredTextSize, typeface)
		this.rightLabel = this.createPlainString(this.getString2(Strings.rightButton), squaredTextSize, typeface)
		this.centerLabel = this.createPlainString(this.getString2(Strings.centerButton), squaredTextSize, typeface)
		// For a left label measured 50 high this gives 25 + 16.8 = 41.8.
		this.labelOffset = this.measureUglStringHeight(this.leftLabel) / 2f + 16.8f
		this.result = DialogResult.CLOSE
		val textures: TextureAtlas = Textures.common;
		// The close button is sized from its height of 200 and scaled by 0.8 below.
		this.closeButton = SideSprite(1140f, 1630f, SizeAxis.HEIGHT, 200f, textures.closeIcon());
		this.playButton = SideSprite(640f, 470f, 1040f, 200f);
		this.leftButton = SideSprite(640f, 590f, 1040f, 200f);
		// Same rectangle as leftButton; showLevel keeps them from both being visible.
		this.rightButton = SideSprite(640f, 590f, 1040f, 200f);
		this.centerButton = SideSprite(640f, 350f, 1040f, 200f);
		this.closeButton.scaleMultiplier = 0.8f;
		// The four item buttons are 280 apart from x 220 to 1060, centred on 640 ((220 + 1060) /
		// 2).
		this.autoPencilButton = ItemButton(AssistType.AUTO_PENCILMARK, 220f, 860f, 240.00002f, 240.00002f, textures.itemBackground(), AssistType.AUTO_PENCILMARK.icon);
		this.markerButton = ItemButton(AssistType.MARKER, 500f, 860f, 240.00002f, 240.00002f, textures.itemBackground(), AssistType.MARKER.icon);
		this.checkButton = ItemButton(AssistType.CHECK_MISTAKE, 780f, 860f, 240.00002f, 240.00002f, textures.itemBackground(), AssistType.CHECK_MISTAKE.icon);
		this.hintButton = ItemButton(AssistType.TECHNIQUE_HINT, 1060f, 860f, 240.00002f, 240.00002f, textures.itemBackground(), AssistType.TECHNIQUE_HINT.icon);
		this.addButton(this.closeButton);
		this.addButton(this.playButton);
		this.addButton(this.leftButton);
		this.addButton(this.rightButton);
		this.addButton(this.centerButton);
		this.addButton(this.autoPencilButton);
		this.addButton(this.checkButton);
		this.addButton(this.markerButton);
		this.addButton(this.hintButton);
	}
	companion object {
	}
}
