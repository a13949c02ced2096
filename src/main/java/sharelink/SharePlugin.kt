/*
 * Flutter plugin on the "share" method channel: it forwards policy consent to MobSDK, checks
 * whether share clients are installed or valid, builds share requests for ShareSDK and passes
 * scene-restore calls to SceneRestorer. onAttachedToEngine must run first, since it sets the
 * channel and context the handlers rely on. Share outcomes arrive later through
 * ShareActionListener, which answers the stored Result with a map from ShareResult.
 */
package sharelink

import android.content.Context
import android.util.Log
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.creazy.share.ShareState
import com.mob.MobSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This channel object is also handed to SceneRestorer, which sends "linkWeakUp" calls back
        // to Dart on it.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "share")
        Log.i("LinkPlugin", "init:--------$channel");
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i("LinkPlugin", "onMethodCall:--------${call.method}");
        when (call.method) {
            "submitPolicyGrantResult" -> handleSubmitPolicyGrantResult(call, result)
            "isClientValid" -> handleIsClientValid(call, result)
            "shareCommon" -> handleShareCommon(call, result)
            "isClientInstalled" -> handleIsClientInstalled(call, result)
            "restoreScene" -> handleRestoreScene(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * The channel is set just before restoreScene, so this call is always answered at once:
     * success after sending a stored scene, or error "1" when none is stored.
     */
    private fun handleRestoreScene(call: MethodCall, result: MethodChannel.Result) {
        SceneRestorer.channel = channel
        SceneRestorer.pendingResult = result
        SceneRestorer.restoreScene();
    }

    private fun handleIsClientInstalled(call: MethodCall, result: MethodChannel.Result) {
        // The name is matched by substring, so "wechatmoments" checks the same package as
        // "wechat"; a missing name, or one containing neither substring, gives false.
        val isInstalled = when (call.argument<String>("platformName")?.lowercase()) {
            null -> false
            else -> when {
                call.argument<String>("platformName")?.lowercase()
                    ?.contains("wechat") == true -> PlatformNames.isAppInstalled("com.tencent.mm")

                call.argument<String>("platformName")
                    ?.lowercase()?.contains("alipay") == true -> PlatformNames.isAppInstalled("com.eg.android.AlipayGphone")

                else -> false
            }
        }
        result.success(isInstalled)
    }

    private fun handleIsClientValid(call: MethodCall, result: MethodChannel.Result) {
        // A missing platformName gives false without asking ShareSDK; a null platform from
        // getPlatform also gives false.
        val isClientValid = when (call.argument<String>("platformName")?.lowercase()) {
            null -> false
            else -> ShareSDK.getPlatform(
                PlatformNames.toPlatformName(
                    call.argument<String>("platformName")?.lowercase()
                        ?: ""
                )
            )?.isClientValid ?: false
        }
        result.success(isClientValid)
    }

    private fun handleShareCommon(call: MethodCall, result: MethodChannel.Result) {
        // 获取分享平台和分享内容
        val platform = call.argument<String>("platformName")?.lowercase()
        val params = call.argument<HashMap<String, Any>>("shareParams")
        // Both a platformName and a non-empty shareParams map are needed; otherwise Dart gets an
        // error-state map and nothing is shared.
        if (platform != null && !params.isNullOrEmpty()) {
            val name = PlatformNames.toPlatformName(platform)

            val shareParams = Platform.ShareParams()

            val type = params["shareType"] as String?

            val shareType = PlatformNames.toShareType(type ?: "")
            shareParams.shareType = shareType
            shareParams.title = params["title"] as String?
            shareParams.text = params["text"] as String?
            shareParams.url = params["pageUrl"] as String?

            var imageUrl = params["imageUrl"] as String?
            val imagePath = params["imagePath"] as String?
            if (11 == shareType && Wechat.NAME == name) {
                // Only for type 11 on the Wechat platform, the mini-program keys replace the
                // common ones: thumbImage replaces imageUrl, webpageUrl replaces pageUrl and
                // description replaces text, even when those keys are absent, which leaves the
                // fields null. A "type" string such as "2" becomes the int 2, and 0 when absent.
                shareParams.wxUserName = params["userName"] as String?
                shareParams.wxPath = params["path"] as String?
                imageUrl = params["thumbImage"] as String?
                shareParams.url = params["webpageUrl"] as String?
                shareParams.text = params["description"] as String?
                shareParams.wxMiniProgramType =
                    if (params["type"] != null) (params["type"] as String).toInt() else 0
            }

            // A non-empty URL wins over a local path, so only one of them is set, and neither when
            // both are null or empty.
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                shareParams.imageUrl = imageUrl
            } else if (imagePath != null && imagePath.isNotEmpty()) {
                shareParams.imagePath = imagePath
            }
            // The listener keeps this call's Result, so Dart's reply comes only when ShareSDK
            // reports complete, cancel or error.
            val platformActionListener: PlatformActionListener = ShareActionListener(result)
            val sharePlatform = ShareSDK.getPlatform(name)
            sharePlatform.platformActionListener = platformActionListener
            sharePlatform.share(shareParams)
        } else {
            reply(result, ShareState.ERROR, "分享参数异常")
        }
    }

    private fun handleSubmitPolicyGrantResult(call: MethodCall, result: MethodChannel.Result) {
        val isGranted = call.argument<Boolean>("isGranted")
        // A missing isGranted submits nothing, yet Dart still gets success.
        if (isGranted != null) {
            MobSDK.submitPolicyGrantResult(isGranted)
        }
        result.success(null)
    }

    /**
     * Each callback sends one state map back on the Result it was built with.
     */
    inner class ShareActionListener(val result: MethodChannel.Result) : PlatformActionListener {
        override fun onCancel(platform: Platform?, action: Int) {
            Log.i("SharePlugin", "onCancel===> p0=${platform?.name} p1=$action")
            reply(result, ShareState.CANCEL, "取消分享")
        }

        override fun onComplete(platform: Platform?, action: Int, data: HashMap<String, Any>?) {
            Log.i("SharePlugin", "onComplete===> p0=${platform?.name} p1=$action  p2=${data.toString()}")
            reply(result, ShareState.COMPLETE, "分享成功")
        }

        override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
            // toString on a null Throwable yields "null", so the message is still built.
            val error = throwable.toString()
            Log.i("SharePlugin", "onError===> p0=${platform?.name} p1=$action error=$error")

            reply(result, ShareState.ERROR, "分享失败: $error")
        }
    }

    /**
     * Every share outcome, cancel and error included, goes through success, so Dart has to read
     * the "state" field rather than expect a platform exception.
     */
    private fun reply(result: MethodChannel.Result, state: ShareState, msg: String?) {
        val shareResult: ShareResult = ShareResult(state, msg)
        result.success(shareResult.toMap())
    }
}
