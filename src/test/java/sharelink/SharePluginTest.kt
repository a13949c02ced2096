/*
 * Drives SharePlugin's share channel through DartMessenger and checks the recorded lines, with
 * only com.tencent.mm installed. It covers client checks, shareCommon outcomes and the fields the
 * listener logs, and the MobSDK policy call. It also covers how restored scenes reach Dart through
 * SceneRestorer, whose static channel, pending result and stored params are reset before each
 * case.
 */
package sharelink

import android.content.pm.PackageInfo
import com.mob.moblink.MobLink
import com.mob.moblink.Scene
import host.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SharePluginTest {
    private val dart = DartMessenger()

    @Before
    fun attach() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        SharePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart))
        // These statics are reset after attaching, so no channel, waiting call or stored scene
        // carries over between cases.
        SceneRestorer.channel = null
        SceneRestorer.pendingResult = null
        SceneRestorer.restoreParams = HashMap()
    }

    @Test
    fun isClientInstalledChecksThePlatformsAppBySubstring() {
        dart.call("share", "isClientInstalled", """{"platformName":"WechatMoments"}""")
        dart.call("share", "isClientInstalled", """{"platformName":"alipay"}""")
        dart.call("share", "isClientInstalled", "{}")
        // WechatMoments matches the installed app by substring and alipay has no installed app.
        // Missing arguments also give false.
        assertEquals(listOf(true, false, false).map { "reply share isClientInstalled $it" }, dart.lines)
    }

    @Test
    fun isClientValidAsksThePlatformAndFailsForAnUnknownName() {
        dart.call("share", "isClientValid", """{"platformName":"wechat"}""")
        dart.call("share", "isClientValid", """{"platformName":"alipay"}""")
        dart.call("share", "isClientValid", """{"platformName":"weibo"}""")
        // An unknown name such as weibo is answered with false, not with an error.
        assertEquals(listOf(true, false, false).map { "reply share isClientValid $it" }, dart.lines)
    }

    @Test
    fun shareCommonRepliesWithTheListenersOutcome() {
        dart.call("share", "shareCommon", """{"platformName":"wechat","shareParams":{"shareType":"shareMiniprogram",
            "userName":"gh_1","path":"pages/a","thumbImage":"http://img/t.png","webpageUrl":"http://w","description":"d","type":"2"}}""")
        dart.call("share", "shareCommon", """{"platformName":"alipay","shareParams":{"shareType":"shareText","text":"hi"}}""")
        // Empty shareParams get state error with their own message, distinct from the message of a
        // failed share.
        dart.call("share", "shareCommon", """{"platformName":"wechat","shareParams":{}}""")
        assertEquals("""reply share shareCommon {"state":"complete","msg":"分享成功"}""", dart.lines[0])
        assertTrue(dart.lines[1].startsWith("""reply share shareCommon {"state":"error","msg":"分享失败: """))
        assertEquals("""reply share shareCommon {"state":"error","msg":"分享参数异常"}""", dart.lines[2])
        // The completed share logs its parameters. shareMiniprogram becomes shareType=11, and
        // userName, path, thumbImage, webpageUrl, description and type map to wxUserName, wxPath,
        // imageUrl, url, text and wxMiniProgramType.
        val shared = ShadowLog.getLogsForTag("SharePlugin").first { it.msg.startsWith("onComplete") }.msg
        for (field in listOf("shareType=11", "wxUserName=gh_1", "wxPath=pages/a", "imageUrl=http://img/t.png",
                "url=http://w", "text=d", "wxMiniProgramType=2")) {
            assertTrue(field, shared.contains(field))
        }
    }

    @Test
    fun submitPolicyGrantResultReachesMobSdkAndIsAnswered() {
        dart.call("share", "submitPolicyGrantResult", """{"isGranted":true}""")
        assertTrue(ShadowLog.getLogsForTag("MobSDK").any { it.msg == "submitPolicyGrantResult: true" })
        assertEquals(listOf("reply share submitPolicyGrantResult null"), dart.lines)
    }

    @Test
    fun restoredScenesReachDartOnceWhicheverComesFirst() {
        dart.call("share", "restoreScene")
        // With no scene stored, the call fails with code 1.
        assertEquals("error share restoreScene 1 no data", dart.lines.removeAt(0))

        MobLink.restoreScene(Scene("/lesson", hashMapOf("id" to "7")))
        // A scene arriving while a channel is set goes to Dart at once as linkWeakUp and is not
        // kept, so the next restoreScene finds nothing.
        assertEquals("""event share linkWeakUp {"path":"/lesson","params":{"id":"7"}}""", dart.lines.removeAt(0))
        dart.call("share", "restoreScene")
        assertEquals("error share restoreScene 1 no data", dart.lines.removeAt(0))

        SceneRestorer.channel = null
        MobLink.restoreScene(Scene("/book", hashMapOf("page" to 3)))
        // Without a channel, the scene is held and nothing is sent until Dart asks; then the event
        // and a null reply follow.
        assertEquals(emptyList<String>(), dart.lines)
        dart.call("share", "restoreScene")
        assertEquals(listOf("""event share linkWeakUp {"path":"/book","params":{"page":3}}""", "reply share restoreScene null"), dart.lines)
    }
}
