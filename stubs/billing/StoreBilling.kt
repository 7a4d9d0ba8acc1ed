/*
 * Stand-in for the app store's billing service and the web pay providers, neither of which runs on this host. Every
 * purchase is answered unpaid; only a test's own call to answerNextPaid() makes the next purchase answer paid. A paid
 * purchase stays pending until the app acknowledges it (after the server has credited it).
 */
package billing

import android.os.Handler
import android.os.Looper
import java.util.UUID

object StoreBilling {
    /** A purchase answer: paid ones carry the token the server is shown. */
    class Purchase(val orderId: String, val productId: String?, val paid: Boolean, val token: String?)

    private var paidAnswers = 0
    private val pending = mutableListOf<Purchase>()

    /** For tests: the next purchase is answered paid. */
    @Synchronized
    fun answerNextPaid() {
        paidAnswers++
    }

    /** Asks the user to pay the order; the answer comes on the main thread. */
    fun purchase(orderId: String, productId: String?, done: (Purchase) -> Unit) {
        val purchase = synchronized(this) {
            val paid = paidAnswers > 0
            if (paid) paidAnswers--
            Purchase(orderId, productId, paid, if (paid) UUID.randomUUID().toString() else null)
                .also { if (paid) pending.add(it) }
        }
        Handler(Looper.getMainLooper()).post { done(purchase) }
    }

    /** Paid purchases not yet acknowledged. */
    @Synchronized
    fun pendingPurchases(): List<Purchase> = pending.toList()

    @Synchronized
    fun acknowledge(purchase: Purchase) {
        pending.remove(purchase)
    }
}
