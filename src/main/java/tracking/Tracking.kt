package tracking

import android.content.Context
import org.json.JSONObject
import java.io.Closeable

open class TrackedEvent(val name: String) : Cloneable {
    var params: JSONObject? = null
    private var time = System.currentTimeMillis()

    fun setTime(value: Long) {
        time = value
    }

    // Deep copy of params, so changing the copy's JSON leaves this event as it was.
    public override fun clone(): Any =
        (super.clone() as TrackedEvent).also { c -> c.params = params?.let { JSONObject(it.toString()) } }

    fun toJson(): JSONObject = JSONObject().put("event", name).put("time", time).put("params", params)
}

class PageEvent(name: String) : TrackedEvent(name)

class OaidResult(val status: Int) {
    var value: String? = null
}

interface OaidProvider {
    fun getName(): String
    fun getOaid(context: Context): OaidResult?
}

// kind 3: the Meizu identifier service, present when its content provider resolves.
class SupportCheck(val kind: Int) {
    fun evaluate(context: Context): Any = when (kind) {
        3 -> context.packageManager.resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null
        else -> throw IllegalArgumentException("Unknown support check $kind")
    }
}

object IoUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
