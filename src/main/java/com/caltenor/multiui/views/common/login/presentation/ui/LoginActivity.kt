/*
 * Login screen that, as shown, only displays the app name in a TextView built in code, with no
 * layout file.
 */
package com.caltenor.multiui.views.common.login.presentation.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.caltenor.multiui.R

/**
 * Pantalla de login a la que vuelve PinActivity (extras PIN_RESTORE y USER_ID_PIN tras borrar el PIN).
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
    }
}
