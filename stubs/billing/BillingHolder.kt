// Stand-in for the billing service holder: its client answers unpaid.
package billing

import com.google.android.gms.internal.play_billing.zzbt

class BillingHolder {
    val client: Any = zzbt()
}
