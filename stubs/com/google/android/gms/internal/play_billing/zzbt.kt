// Stand-in for the billing library's client: it holds no purchases, so everything is unpaid.
package com.google.android.gms.internal.play_billing

class zzbt {
    val purchases: List<String> = emptyList()
}
