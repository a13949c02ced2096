/*
 * Maps names coming from Dart to the share SDK's platform constants and share-type codes, and
 * checks through MobSDK's context whether a package is installed. The functions hold no state;
 * SharePlugin calls them while handling channel methods.
 */
package sharelink

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import cn.sharesdk.alipay.friends.Alipay
import cn.sharesdk.alipay.moments.AlipayMoments
import cn.sharesdk.wechat.favorite.WechatFavorite
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import com.mob.MobSDK

object PlatformNames {
    /**
     * Matching ignores case, so "WeChatMoments" and "wechatmoments" map alike; any unlisted name
     * gives null.
     */
    fun toPlatformName(name: String): String? {
        return when (name.lowercase()) {
            "wechat" -> Wechat.NAME
            "wechatfavorite" -> WechatFavorite.NAME
            "wechatmoments" -> WechatMoments.NAME
            "alipay" -> Alipay.NAME
            "alipaymoments" -> AlipayMoments.NAME
            else -> null
        }
    }

    fun toShareType(name: String): Int {
        // Unlike toPlatformName, matching here is case-sensitive, and an unknown or empty name
        // falls back to 1, the same code as "shareText".
        return when (name) {
            "shareText" -> 1
            "shareImage" -> 2
            "shareWebpage" -> 4
            "shareMiniprogram" -> 11
            else -> 1
        }
    }

    @SuppressLint("WrongConstant")
    fun isAppInstalled(packageName: String): Boolean {
        // Any Throwable, such as the not-found exception from getPackageInfo, is caught and turns
        // into false.
        return try {
            val packageManager = MobSDK.getContext().packageManager
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }
}
