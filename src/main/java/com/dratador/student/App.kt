/*
 * Sets up the Flutter application process: MultiDex is installed once the base context is
 * attached, and onCreate registers a MobLink scene-restore listener before pre-initialising Umeng.
 * The Umeng channel comes from resolveChannel, which prefers the channel saved by
 * JustRecordManager and otherwise reads it from the manifest meta-data.
 */
package com.dratador.student

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.multidex.MultiDex

import com.mob.moblink.MobLink
import com.umeng.commonsdk.UMConfigure

import io.flutter.app.FlutterApplication

import justrecord.JustRecordManager

import sharelink.SceneRestorer

class App : FlutterApplication() {

    @JvmField
    val logTag = "application"

    /**
     * 先取已保存的渠道，为空时读取 OEM 渠道
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun resolveChannel(): String {
        // Null or blank saved channels fall through to the manifest value.
        val savedChannel = JustRecordManager.getChannel(applicationContext)
        if (!savedChannel.isNullOrBlank()) return savedChannel
        return readOemChannel()
    }

    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex.install needs the attached base context, so it must come after
        // super.attachBaseContext.
        MultiDex.install(this)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun readOemChannel(): String {
        val metaData =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // A missing app_oem_channel key yields the fixed default channel string.
        return metaData.getString("app_oem_channel") ?: "efly_main"
    }

    fun initMobLinkListener() {
        MobLink.setRestoreSceneListener(SceneRestorer())
    }

    fun initUmeng() {
        // Any exception, such as a failed package lookup, is only logged and printed, so startup
        // continues without Umeng pre-init.
        try {
            val channel = resolveChannel()
            val metaData =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
            val appKey = metaData.getString("umengkey") ?: ""
            Log.i(logTag, "UMLog 进入:$channel appkey: =============")
            UMConfigure.setLogEnabled(false)
            UMConfigure.preInit(applicationContext, appKey, channel)
        } catch (e: Exception) {
            Log.i(logTag, "UMLog: e: $e")
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        super.onCreate()
        initMobLinkListener()
        initUmeng()
    }
}
