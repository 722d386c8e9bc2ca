/*
 * Launches PinActivity under Robolectric for a fixed test user with id 5 and drives it through its
 * PIN fields and enter button. A new-user launch with matching fields stores the PIN. A later
 * launch for an existing user that enters it finishes with RESULT_OK and the PIN in a "pin" extra.
 * The stored PIN survives across launches within a test, so tests create one before checking wrong
 * entries or the forgot-PIN flow. Idling the main looper runs posted work before dialogs and
 * started activities are inspected.
 */
package com.caltenor.multiui.views.common.login.presentation.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.TextView
import com.caltenor.multiui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the full create, start and resume lifecycle, so dialogs shown on start already
     * exist.
     */
    private fun open(isNew: Boolean) = Robolectric.buildActivity(PinActivity::class.java,
        PinActivity.createIntent(app, "Ana", "Ruiz", "aruiz", isNew, 5L)).setup().get()

    /**
     * The non-null assertion fails the test at once if the layout lacks the id.
     */
    private fun PinActivity.view(id: Int) = findViewById<TextView>(id)!!

    /**
     * repeat defaults to empty, which is how an existing user's launch is filled.
     */
    private fun enter(a: PinActivity, pin: String, repeat: String = "") {
        a.view(R.id.input_pin).text = pin
        a.view(R.id.input_repeat_pin).text = repeat
        a.view(R.id.activity_btn_enter).performClick()
    }

    private fun assertPinResult(a: PinActivity) {
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("1234", shadowOf(a).resultIntent.getStringExtra("pin"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensWithGreetingInPortraitOnPhone() {
        val a = open(true)
        assertEquals(app.getString(R.string.HELLO), a.view(R.id.hello_text).text.toString())
        assertEquals(app.getString(R.string.username_name_and_surname, "Ana", "Ruiz", "aruiz"),
            a.view(R.id.activity_input_pin_label_user_name).text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun newUserCreatesPinAndThenEntersIt() {
        open(true).also { enter(it, "1234", "1234"); assertPinResult(it) }
        // The second launch has no repeat, so it succeeds only by matching the PIN stored by the
        // first.
        open(false).also { enter(it, "1234"); assertPinResult(it) }
    }

    @Test
    fun wrongOrEmptyPinShowsErrorToast() {
        open(true).also { enter(it, "1234", "1234") }
        val a = open(false)
        enter(a, "9999")
        // A wrong PIN and an empty PIN give different messages, and the activity stays open after
        // both.
        assertEquals(app.getString(R.string.pin_error_wrong), ShadowToast.getTextOfLatestToast())
        enter(a, "")
        assertEquals(app.getString(R.string.pin_error_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun forgotPinDeletesItAndOpensLogin() {
        open(true).also { enter(it, "1234", "1234") }
        val a = open(false)
        a.view(R.id.activity_login_label_remember_pin_access_account).performClick()
        // The dialog is read only after idling, because it is shown through posted work.
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.sure_delete_pin), shadowOf(dialog).message.toString())
        // Confirming starts LoginActivity with PIN_RESTORE true and USER_ID_PIN 5, and sets
        // logoutAfterPinReset in secure_preferences.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("PIN_RESTORE", false))
        assertEquals(5L, login.getLongExtra("USER_ID_PIN", 0))
        assertTrue(app.getSharedPreferences("secure_preferences", 0).getBoolean("logoutAfterPinReset", false))
        assertTrue(a.isFinishing)
        // The old PIN no longer finishes the activity, so confirming deleted it.
        open(false).also { enter(it, "1234"); assertFalse(it.isFinishing) }
    }

    @Test
    fun infoDialogOnStartAndFromItsLabel() {
        val a = open(false)
        // An existing-user launch shows an info dialog at once, and its message mentions the
        // four-digit length.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        assertTrue(shadowOf(first).message.contains("4 dígitos"))
        first.dismiss()
        a.view(R.id.text_info_pin).performClick()
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // Clicking the label builds a new dialog rather than reshowing the dismissed one.
        assertNotSame(first, second)
        assertTrue(second.isShowing)
    }
}
