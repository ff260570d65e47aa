/*
 * Groups static wrappers that each make one Android platform call, passing arguments straight
 * through with no checks, alongside three methods with empty bodies.
 */
package com.google.firebase

import android.database.sqlite.SQLiteDatabase
import android.media.MediaCodecInfo
import android.view.WindowManager
import dalvik.system.DelegateLastClassLoader

object ApiModelOutline0 {

    @JvmStatic
    fun doNothing(){
        // Intentionally empty.
    }

    @JvmStatic
    fun doNothingFirst() {
        // Intentionally empty.
    }
    @JvmStatic
    fun doNothingSecond() {
        // Intentionally empty.
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int){
        // Mutates the caller's params object in place and returns nothing.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun createPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    fun createDelegateLastClassLoader(dexPath: String, parent: ClassLoader): DelegateLastClassLoader {
        // The returned loader searches dexPath before delegating to parent, which is the lookup
        // order DelegateLastClassLoader defines.
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun createOpenParamsBuilder(): SQLiteDatabase.OpenParams.Builder {
        // Each call returns a new builder, so callers never share settings.
        return SQLiteDatabase.OpenParams.Builder()
    }
}
