/*
 * Turns a share outcome into a map whose "state" is the lowercased enum name, such as "complete",
 * beside "msg".
 */
package sharelink

import com.creazy.share.ShareState

class ShareResult(val state: ShareState, val message: String?) {
    fun toMap(): Map<String, Any?> {
        return mapOf("state" to state.name.lowercase(), "msg" to message)
    }
}
