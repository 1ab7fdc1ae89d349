/*
 * Checks the splash's timing and routing by idling the looper. After 4 s nothing has been started,
 * and by 6 s the login screen has been opened when signed out. When a verified user is signed in,
 * the dashboard opens instead.
 */
package com.kotlin.ethereum

import com.kotlin.ethereum.activity.LoginActi
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.SplashScreenActi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The splash waits 5 s, then opens the login screen, or the dashboard when signed in. */
class StartTest : ScreenTest() {

    @Test
    fun splashOpensLoginWhenSignedOut() {
        val splash = launch(SplashScreenActi::class.java)
        idle(4)
        assertNull(next(splash))
        idle(2)
        assertEquals(LoginActi::class.java.name, next(splash)!!.component!!.className)
    }

    @Test
    fun splashOpensDashboardWhenSignedIn() {
        signedInUser()
        val splash = launch(SplashScreenActi::class.java)
        idle(6)
        assertEquals(MainDashboardActi::class.java.name, next(splash)!!.component!!.className)
    }
}
