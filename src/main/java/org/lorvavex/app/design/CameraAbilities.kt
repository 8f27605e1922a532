package org.lorvavex.app.design

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

/**
 * Что умеет камера аппарата: потолок высоты и готовность к 60 fps. Спрашивается фронтальная
 * камера, без неё первая из списка.
 */
object CameraAbilities {

    private const val TAG = "CameraAbilities"

    /** Спросили один раз: это решение аппарата, не настройка. */
    @Volatile
    private var cached: Abilities? = null

    /**
     * There is no lock here. Concurrent first calls may each query the camera, and the last result
     * stays cached. A fallback result is cached too.
     */
    fun of(context: Context): Abilities =
        cached ?: read(context).also { cached = it }

    private fun read(context: Context): Abilities = runCatching {
        val manager = context.applicationContext
            .getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ids = manager.cameraIdList
        val front = ids.firstOrNull { id ->
            manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: ids.firstOrNull() ?: return FALLBACK

        val chars = manager.getCameraCharacteristics(front)

        // When the stream map is missing, the list is empty and maxHeight falls back to 720.
        val sizes = chars
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java).orEmpty()
        // Высота это меньшая сторона кадра: так 1920x1440 и 1440x1920 дают один и тот же 1440p.
        val maxHeight = sizes.maxOfOrNull { minOf(it.width, it.height) } ?: FALLBACK.maxHeight

        val fpsRanges = chars
            .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
        // An upper bound of 59 also counts as 60 fps support.
        val supports60 = fpsRanges.any { it.upper >= 59 }

        Abilities(maxHeight = maxHeight, supports60 = supports60)
    }.onFailure {
        Log.w(TAG, "не спросили камеру о возможностях: ${it.message}")
    }.getOrDefault(FALLBACK)

    data class Abilities(val maxHeight: Int, val supports60: Boolean)

    /** Без камер или без ответа: берём осторожно, 720 и без 60 fps. */
    private val FALLBACK = Abilities(maxHeight = 720, supports60 = false)
}
