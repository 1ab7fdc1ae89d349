/*
 * Tests withdrawing the mined balance. Each test plants a saved mining state for the signed-in
 * email with leftSaved before startApp, then opens WithdrawalActi from the dashboard's button and
 * submits a wallet address. Results are read from ConstantApp.MINUS_WITHDRAWAL_POINT, the saved
 * mining state, the withdrawData records in the database, and the counter text. eth turns points
 * into that text at 100,000,000 points per unit, so 150,000,000 shows as 1.50000000.
 */
package com.kotlin.ethereum

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.WithdrawalActi
import com.kotlin.ethereum.dialog.WithdrawSuccessFullDialog
import com.kotlin.ethereum.pojo.PaymentPojo
import com.kotlin.ethereum.session.ConstantApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Withdrawing the mined balance from the dashboard. */
class WithdrawTest : ScreenTest() {

    /**
     * One hour in milliseconds, used to place the planted session times around the current time.
     */
    private val hour = 3_600_000L

    private fun counter(dashboard: MainDashboardActi) = dashboard.findViewById<TextView>(R.id.txtCounter).text.toString()

    /**
     * The withdrawal screen is launched with the intent the dashboard's withdraw button started.
     */
    private fun openWithdrawal(dashboard: MainDashboardActi): WithdrawalActi {
        dashboard.findViewById<View>(R.id.btnWithdrawBottom).performClick()
        idle()
        return launch(WithdrawalActi::class.java, next(dashboard))
    }

    private fun withdraw(screen: WithdrawalActi, address: String) {
        screen.findViewById<EditText>(R.id.edtWalletAddress).setText(address)
        screen.findViewById<View>(R.id.btnWithdraw).performClick()
        idle()
    }

    /**
     * Finds the dialog by the tag equal to its class name; the result is null when no dialog was
     * shown.
     */
    private fun successDialog(screen: WithdrawalActi) =
        screen.supportFragmentManager.findFragmentByTag(WithdrawSuccessFullDialog::class.java.name) as DialogFragment?

    /** The dialog's OK (or close) opens the dashboard as a new task: the old one ends, the new one starts. */
    private fun okToDashboard(screen: WithdrawalActi, old: ActivityController<MainDashboardActi>, button: Int = R.id.btnOk): MainDashboardActi {
        // The dashboard is reopened as a new task, which Robolectric does not carry out. So the
        // test takes the old controller through pause, stop and destroy itself, then launches the
        // new dashboard from the intent the dialog started.
        successDialog(screen)!!.requireView().findViewById<View>(button).performClick()
        idle()
        val intent = next(screen)!!
        assertEquals(MainDashboardActi::class.java.name, intent.component!!.className)
        old.pause().stop().destroy()
        return launch(MainDashboardActi::class.java, intent)
    }

    /** The withdrawals of [email] recorded in the database under withdrawData. */
    private fun recorded(email: String): List<PaymentPojo> {
        // The list is cleared on every data change, so a repeated callback does not add
        // duplicates. idle lets the database deliver before the list is filtered by email.
        val list = ArrayList<PaymentPojo>()
        FirebaseDatabase.getInstance().getReference("withdrawData").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                list.clear()
                for (child in snapshot.children) list.add(child.getValue(PaymentPojo::class.java)!!)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return list.filter { it.email == email }
    }

    @Test
    fun withdrawalDuringARunningSessionIsTakenOffTheCounterOnce() {
        val email = signedInUser()
        val now = System.currentTimeMillis()
        leftSaved(email) {
            // A running session with 150,000,000 points: it started an hour ago, ends in an hour
            // and was last saved now.
            miningPoint = 150_000_000; isMining = true; startTime = now - hour; endTime = now + hour; currentEndTime = now
        }
        val controller = startApp()
        val dashboard = controller.get()
        // The balance is taken from what the dashboard saved, not assumed to be the planted value.
        val balance = saved().miningPoint
        assertEquals(eth(balance), counter(dashboard))

        val screen = openWithdrawal(dashboard)
        // On the free plan the withdrawal screen shows the whole balance and a minimum of 1.
        assertTrue(texts(screen).containsAll(listOf(eth(balance), "Minimum withdrawal: 1")))
        withdraw(screen, "0xWallet")
        assertTrue(successDialog(screen)!!.dialog!!.isShowing)
        // The whole balance waits in MINUS_WITHDRAWAL_POINT until the running dashboard takes it
        // off.
        assertEquals(balance, ConstantApp.MINUS_WITHDRAWAL_POINT)
        // single() requires exactly one record for this email. The amount is stored as the
        // displayed text, and the wallet address is kept in response.
        val record = recorded(email).single()
        assertEquals(eth(balance), record.paymentAmount)
        assertEquals("0xWallet", record.response)
        // The list shows it; the balance shown is what is left.
        assertTrue(texts(screen).containsAll(listOf(email, eth(balance), "0.00000000")))

        // The running dashboard takes it off on its next tick.
        idle(1)
        // After one tick the counter is B + 1 − B = 1 point, shown as 0.00000001, and the pending
        // amount is back to 0.
        assertEquals("0.00000001", counter(dashboard))
        assertEquals(0L, ConstantApp.MINUS_WITHDRAWAL_POINT)

        val lastSave = saved().currentEndTime
        val again = okToDashboard(screen, controller)
        val data = saved()
        val away = (data.startTime - lastSave) / 1000
        // The new session's points are the 1 point left, plus one per whole second between the
        // last save and the new start, plus one more.
        assertEquals(1 + away + 1, data.miningPoint)
        assertEquals(eth(data.miningPoint), counter(again))
        idle(2)
        // Two more idle seconds add 2 points, one per second at hash rate 1.
        assertEquals(eth(data.miningPoint + 2), counter(again))
    }

    @Test
    fun withdrawalAfterTheSessionEndedComesOffTheSavedPoints() {
        val email = signedInUser()
        val now = System.currentTimeMillis()
        leftSaved(email) {
            // A session that ended 6 hours ago with 120,000,000 points, shown as 1.20000000.
            miningPoint = 120_000_000; isMining = false; startTime = now - 30 * hour; endTime = now - 6 * hour; currentEndTime = now - 6 * hour
        }
        val controller = startApp()
        assertEquals("1.20000000", counter(controller.get()))

        val screen = openWithdrawal(controller.get())
        // The dialog closed at once, before its confetti starts.
        screen.findViewById<EditText>(R.id.edtWalletAddress).setText("0xWallet")
        screen.findViewById<View>(R.id.btnWithdraw).performClick()
        // No idle runs here: executePendingTransactions shows the dialog at once, so it is closed
        // before any timed step can run.
        screen.supportFragmentManager.executePendingTransactions()
        assertTrue(successDialog(screen)!!.dialog!!.isShowing)
        val again = okToDashboard(screen, controller, R.id.btnClose)
        assertEquals(0L, ConstantApp.MINUS_WITHDRAWAL_POINT)
        // The whole withdrawal comes straight off the saved points, leaving 0 and nothing pending.
        assertEquals(0L, saved().miningPoint)
        assertEquals("1.20000000", recorded(email).single().paymentAmount)
        idle(2)
        assertEquals("0.00000000", counter(again))
        // With the session over, the counter stays at zero after two seconds and the button offers
        // to start mining.
        assertEquals("Start Mining", again.findViewById<TextView>(R.id.txtStartNow).text.toString())
    }

    @Test
    fun withdrawalNeedsAnAddressAndThePlansMinimum() {
        val email = signedInUser()
        val now = System.currentTimeMillis()
        leftSaved(email) {
            // 50,000,000 points, shown as 0.50000000, is below the free plan's minimum of 1.
            miningPoint = 50_000_000; isMining = false; startTime = now - 30 * hour; endTime = now - 6 * hour; currentEndTime = now - 6 * hour
        }
        val screen = openWithdrawal(startApp().get())
        withdraw(screen, "")
        // An empty address only sets the field's error.
        assertEquals("Enter your wallet address", screen.findViewById<EditText>(R.id.edtWalletAddress).error.toString())
        withdraw(screen, "0xWallet")
        assertEquals("Minimum withdrawal is 1", ShadowToast.getTextOfLatestToast())
        assertNull(successDialog(screen))
        // A refused withdrawal leaves the saved points and the database unchanged.
        assertEquals(50_000_000L, saved().miningPoint)
        assertTrue(recorded(email).isEmpty())

        // A second account on the device has no balance of its own: the first user's stays theirs.
        val second = signedInUser()
        val other = openWithdrawal(startApp().get())
        assertTrue(texts(other).contains("0.00000000"))
        withdraw(other, "0xWallet")
        assertEquals("Minimum withdrawal is 1", ShadowToast.getTextOfLatestToast())
        assertNull(successDialog(other))
        assertTrue(recorded(second).isEmpty())
        // The second user's refused attempt leaves the first user's saved email and points
        // untouched.
        assertEquals(email, saved().userEmail)
        assertEquals(50_000_000L, saved().miningPoint)
    }
}
