// Stand-in for the ads library's internal future types: a source of a pending result and the failed-result factory.
package com.google.android.gms.internal.ads

import pending.PendingResult

interface zzhcf {
    fun zza(): PendingResult
}

object zzhcy {
    @JvmStatic
    fun zzc(e: Throwable) = PendingResult(null, e)
}
