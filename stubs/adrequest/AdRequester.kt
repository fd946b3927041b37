// Stand-in for the ad service's request builder: the request it would send, as a Bundle.
package adrequest

import android.content.Context
import android.os.Bundle
import com.google.android.gms.internal.ads.zzhcf
import pending.PendingResult

class AdRequester(val adContext: Context?) {
    fun request(context: Context?, adUnitId: String?, format: String, size: String?, extra: String?, extras: Bundle): zzhcf {
        val request = Bundle(extras)
        request.putString("package", context!!.packageName)
        request.putString("format", format)
        request.putString("ad_unit", adUnitId)
        request.putString("size", size)
        request.putString("extra", extra)
        return object : zzhcf {
            override fun zza() = PendingResult(request, null)
        }
    }
}
