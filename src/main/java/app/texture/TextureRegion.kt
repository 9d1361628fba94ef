/*
 * Describes a rectangle of a texture in pixels and precomputes its UV origin, UV size and both
 * aspect ratios. The constructor rejects a zero width, height or texture size, which also keeps
 * the ratio divisions finite. create builds a region that crops an image to a requested aspect
 * ratio, centred. It asks BitmapRes for the image size and retries when that fails.
 */
package app.texture

import android.content.Context
import android.graphics.Point

/**
 * テクスチャを領域毎にまとめて呼び出しやすくするためのクラス
 */
class TextureRegion(_x: Int, _y: Int, _width: Int, _height: Int, _textureSize: Int) {
    /**
     * X座標
     */
    val x: Int = _x
        get

    /**
     * Y座標
     */
    val y: Int = _y
        get

    /**
     * 幅
     */
    val width: Int = _width
        get

    /**
     * 高さ
     */
    val height: Int = _height
        get

    /**
     * 左
     */
    val u0: Float

    /**
     * 上
     */
    val v0: Float

    /**
     * 幅 (UV)
     */
    val u1: Float

    /**
     * 高さ (UV)
     */
    val v1: Float

    val ratioHeightWidth: Float

    val ratioWidthHeight: Float

    init {
        // Only zero is rejected; negative values pass.
        if (_width == 0) {
            throw IllegalArgumentException("w is not allowed 0.")
        }
        if (_height == 0) {
            throw IllegalArgumentException("h is not allowed 0.")
        }
        if (_textureSize == 0) {
            throw IllegalArgumentException("textureSize is not allowed 0.")
        }
        // UV values divide pixels by textureSize, and u1 and v1 are sizes, not right and bottom
        // edges: x 64 and width 64 in a 256 texture give u0 0.25 and u1 0.25.
        u0 = _x.toFloat() / _textureSize
        v0 = _y.toFloat() / _textureSize
        u1 = _width.toFloat() / _textureSize
        v1 = _height.toFloat() / _textureSize
        ratioHeightWidth = _height.toFloat() / _width.toFloat()
        ratioWidthHeight = _width.toFloat() / _height.toFloat()
    }

    companion object {
        /**
         * アスペクト比からテクスチャ領域を定義する
         */
        fun create(
            context: Context,
            uvL: Float,
            uvT: Float,
            uvR: Float,
            uvB: Float,
            bitmapRes: BitmapRes
        ): TextureRegion {
            // t counts every attempt; after 100 attempts a throwing getSize or a size of zero or
            // less gives up.
            var t = 0
            // Retries run back to back with no delay; the 101st failed attempt throws, keeping the
            // last exception as the cause when getSize threw.
            while (true) {
                t++
                val point: Point = try {
                    bitmapRes.getSize(context)
                } catch (e: Exception) {
                    if (t > 100) {
                        val error = "'Sprite' Trying to get bitmap size $t times. FileName : ${bitmapRes.fileName}"
                        throw RuntimeException(error, e)
                    }
                    continue
                }
                val bitmapWidth = point.x
                val bitmapHeight = point.y
                if (bitmapWidth <= 0 || bitmapHeight <= 0) {
                    if (t > 100) throw RuntimeException("'Sprite' Trying to get bitmap size $t times. FileName : ${bitmapRes.fileName}")
                    continue
                }

                // アスペクト比
                val viewAspectRation = (uvR - uvL) / (uvT - uvB)
                val bitmapAspectRation = bitmapWidth.toFloat() / bitmapHeight

                // テクスチャ領域の幅・高さを決める
                val isUseBitmapSize = (viewAspectRation / bitmapAspectRation) > 1
                val textureWidth: Int = if (isUseBitmapSize) {
                    bitmapWidth
                } else {
                    (bitmapHeight * viewAspectRation).toInt()
                }
                val textureHeight: Int = if (isUseBitmapSize) {
                    (bitmapWidth / viewAspectRation).toInt()
                } else {
                    bitmapHeight
                }

                // ビットマップ座標
                val textureX: Int = if (isUseBitmapSize) {
                    0
                } else {
                    (bitmapWidth - textureWidth) / 2
                }
                val textureY: Int = if (isUseBitmapSize) {
                    (bitmapHeight - textureHeight) / 2
                } else {
                    0
                }
                // The texture size is the kept dimension, which equals the region's own width or
                // height, so in the 200x100 case u0 is 50 / 100 = 0.5, not 50 / 200.
                return TextureRegion(
                    textureX,
                    textureY,
                    textureWidth,
                    textureHeight,
                    if (isUseBitmapSize) {
                        textureWidth
                    } else {
                        textureHeight
                    }
                )
            }
        }
    }
}
