/*
 * Runs a PIN screen that either checks an existing user's PIN or creates a new one, and offers a
 * way to delete a forgotten PIN. onCreate reads the user's data from the launching Intent, sets up
 * the views, then builds PinViewModel from local PIN and session repositories and observes its
 * response. On success the PIN goes back to the caller as the activity result; on error a toast is
 * shown. Confirming the forgot-PIN dialog calls deletePin and, whatever the outcome, opens
 * LoginActivity with a PIN_RESTORE flag.
 */
package com.caltenor.multiui.views.common.login.presentation.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.caltenor.common.extension.isSmartphone
import com.caltenor.data.datasource.local.login.PinDataSourceImpl
import com.caltenor.data.datasource.local.login.SessionDataSourceImpl
import com.caltenor.data.repository.login.PinRepositoryImpl
import com.caltenor.data.repository.login.SessionRepositoryImpl
import com.caltenor.multiui.R
import com.caltenor.multiui.commons.UnoiApplication
import com.caltenor.multiui.databinding.ActivityPinBinding
import com.caltenor.multiui.managers.language.LanguageManager
import com.caltenor.multiui.views.common.login.presentation.viewmodel.PinResponse
import com.caltenor.multiui.views.common.login.presentation.viewmodel.PinViewModel
import com.caltenor.multiui.views.common.login.presentation.viewmodel.factory.PinViewModelFactory
import com.caltenor.multiui.views.tablet.common.dialog.DialogUtils
import com.caltenor.multiui.views.tablet.common.dialog.GenericDialog
import java.io.Serializable

/**
 * Screen state comes only from Intent extras written by createIntent; callers read the entered PIN
 * from the result Intent under "pin".
 */
class PinActivity : AppCompatActivity() {

    private val binding: ActivityPinBinding by lazy {
        ActivityPinBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate after init() has set up the click listeners; this works because the
     * listeners read it only when clicked.
     */
    var viewModel: PinViewModel? = null
    /**
     * Both PIN fields are captured from the inputs on each Enter click and passed as they are,
     * with no local validation.
     */
    private var pin: String? = null
    private var repeatPin: String? = null
    var securePreferences = UnoiApplication.securePreferences

    private var name: String? = ""
    private var surname1: String? = ""
    private var loginUser: String? = ""
    /**
     * Decides the mode: false means an existing user who has a PIN, true means a user who must
     * create one.
     */
    private var isNewUser: Boolean? = false
    /**
     * Keeps the 0L default from getLongExtra when the launcher gives no id.
     */
    var userId: Long? = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // RECOGEMOS DATOS
        name = intent.getStringExtra("name")
        // getStringExtra gives null for a missing key, and a null here later stops the Enter click
        // from calling checkPin.
        surname1 = intent.getStringExtra("surname1")
        loginUser = intent.getStringExtra("loginUser")
        isNewUser = intent.getBooleanExtra("isNewUser", false)
        userId = intent.getLongExtra("userId", 0)

        // Must run after the extras are read, because the greeting text and the mode branch use
        // name, surname1, loginUser and isNewUser.
        init()

        changeScreenOrientationAtStart()

        val dataSource = PinDataSourceImpl()
        val repository = PinRepositoryImpl(dataSource)

        val dataSourceSession = SessionDataSourceImpl()
        val repositorySession = SessionRepositoryImpl(dataSourceSession)
        val factory = PinViewModelFactory(repository, repositorySession)
        viewModel = ViewModelProvider(this, factory).get(PinViewModel::class.java)
        // The observer is tied to this activity's lifecycle, so results that arrive after destroy
        // are not delivered.
        viewModel?.response?.observe(this, Observer {
            when (it) {
                is PinResponse.Success -> {
                    // Returns the PIN from the Success response, not the raw field text, under the
                    // key "pin" with RESULT_OK.
                    val pin = it.pin
                    val resultIntent = Intent().apply {
                        putExtra("pin", pin)
                    }
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
                is PinResponse.Error -> {
                    DialogUtils.showToast(applicationContext,it.error, DialogUtils.ToastType.Error)
                }
            }
        })
    }

    private fun init() {
        with(binding) {

            helloText.text = LanguageManager.sharedInstance().localize(R.string.HELLO)
            activityInputPinLabelUserName.text =
                getString(R.string.username_name_and_surname, name, surname1, loginUser)

            // Only an explicit false picks the existing-user layout; any other value shows the
            // new-user setup.
            if (isNewUser == false){
                setInfoUserCreated()
            } else {
                setInfoNewUser()
            }

            activityBtnEnter.setOnClickListener {
                pin = inputPin.text.toString()
                repeatPin = inputRepeatPin.text.toString()

                // checkPin is called only when every listed field is non-null; if any extra was
                // missing the click does nothing. The PIN strings are passed through even if
                // empty.
                isNewUser?.also { newUser ->
                    userId?.also { userId ->
                        loginUser?.also { loginUser ->
                            name?.also { name ->
                                surname1?.also { surname1 ->
                                    viewModel?.checkPin(
                                        newUser,
                                        pin,
                                        repeatPin,
                                        loginUser,
                                        userId,
                                        name,
                                        surname1
                                    )
                                }
                            }
                        }
                    }
                }
            }


            activityLoginLabelRememberPinAccessAccount.setOnClickListener {
                // Confirmation dialog for the forgot-PIN label, which is visible only in
                // existing-user mode.
                val dialog = GenericDialog().apply {
                    setTitleText(
                        LanguageManager.sharedInstance().localize(R.string.INFORMATION)
                    )
                    setMessageText(
                        LanguageManager.sharedInstance().localize(R.string.sure_delete_pin)
                    )
                    setAcceptText(
                        LanguageManager.sharedInstance().localize(R.string.YES)
                    )
                    setCancelText(
                        LanguageManager.sharedInstance().localize(R.string.NO)
                    )
                    setListener(object : GenericDialog.GenericDialogListener {

                        override fun onAcceptClick() {
                            // The also parameter shadows the userId field, so deletePin gets the
                            // non-null value; a null id skips the call but the observer below is
                            // still attached.
                            userId?.also { userId ->
                                viewModel?.deletePin(userId)
                            }
                            // Reacts to the deletePin result: true means the PIN was removed, and
                            // any other value, null included, takes the else branch.
                            viewModel?.deletePin?.observe(this@PinActivity) {
                                if (it == true) {
                                    // The safe call skips writing the flag when securePreferences
                                    // is null; the flag is stored before LoginActivity starts.
                                    securePreferences?.put("logoutAfterPinReset", true)

                                    val intent =
                                        Intent(this@PinActivity, LoginActivity::class.java).apply {
                                            putExtra("PIN_RESTORE", true)
                                            // This userId is the activity field again, outside the
                                            // shadowing scope; casting to Serializable? picks the
                                            // putExtra overload that accepts a nullable Long.
                                            putExtra("USER_ID_PIN", userId as Serializable?)
                                        }
                                    startActivity(intent)
                                    finish()
                                } else {
                                    val intent = Intent(
                                        this@PinActivity,
                                        LoginActivity::class.java
                                    ).apply {
                                        putExtra("PIN_RESTORE", false)
                                    }
                                    startActivity(intent)
                                    finish()
                                }
                            }
                        }

                        // Cancel only dismisses the dialog and changes no state.
                        override fun onCancelClick() {

                        }
                    })
                }
                // The dialog is shown with an empty fragment tag.
                dialog.show(supportFragmentManager, "")
            }
        }
    }

    /**
     * Existing-user mode hides the repeat field, so only the first PIN input is used. It shows the
     * help dialog at once and again each time the info text is tapped.
     */
    private fun setInfoUserCreated() {
        createDialog("InforUserCreated")  // Mostrar el diálogo inicialmente

        binding.inputRepeatPin.visibility = View.GONE
        binding.activityLoginLabelRememberPinAccessAccount.visibility = View.VISIBLE
        binding.textInfoPin.visibility = View.VISIBLE

        binding.textInfoPin.setOnClickListener {
            createDialog("InforUserCreated")  // Mostrar el diálogo al hacer clic
        }
    }

    /**
     * New-user mode keeps the repeat field visible so the PIN can be confirmed, and hides the
     * forgot-PIN label since no PIN exists yet.
     */
    private fun setInfoNewUser() {
        createDialog("InforNewUser")  // Mostrar el diálogo inicialmente

        binding.activityLoginLabelRememberPinAccessAccount.visibility = View.GONE
        binding.textInfoPin.visibility = View.VISIBLE

        binding.textInfoPin.setOnClickListener {
            createDialog("InforNewUser")  // Mostrar el diálogo al hacer clic
        }
    }

    private fun changeScreenOrientationAtStart() {
        // Locks smartphones to portrait and all other devices to landscape for this screen.
        requestedOrientation = if (this.isSmartphone())
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    }

    /**
     * comeFrom picks the body text: only "InforUserCreated" and "InforNewUser" are recognised, and
     * any other value leaves the message null. A new dialog is built on every call.
     */
    private fun createDialog(comeFrom: String){
        var custombody: String? = null;


        if (comeFrom == "InforUserCreated"){
            custombody = "Introduce tu PIN de 4 dígitos para realizar un login offline. Si no recuerdas tu PIN, usa el botón 'No recuerdo mi pin' para eliminar tu usuario. Tendrá que realizar un login con conexión a internet para volver a crear tu nuevo PIN a través del astronáuta. Su avance en la aplicación no se perderá al resetar el pin"
        } else if (comeFrom == "InforNewUser") {
            custombody="Para autenticarse debes crear un pin. Debe ser de 4 cifras en cada campo. El pin que establezcas funcionará para autenticarse sin conexión a internet y será válido solo en este dispositivo. Si olvidas tu PIN, no es necesario eliminar la app. Solo borra tu usuario, inicia sesión con conexión a través del astronáuta y establece uno nuevo para tu acceso. El progreso en la aplicación no se perderá.";
        }

        // Title, body and button texts are fixed strings here, not values from LanguageManager;
        // the positive button only dismisses.
        val builder = AlertDialog.Builder(this)
            .setTitle("Información")
            .setMessage(custombody)
            .setPositiveButton("Entendido") { dialog, _ ->
                dialog.dismiss()
            }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    companion object {
        /**
         * Writes the same extra keys that onCreate reads, so each argument here fills the matching
         * field, for example surname becomes surname1.
         */
        fun createIntent(
            context: Context,
            name: String,
            surname: String,
            user: String,
            isNew: Boolean,
            id: Long
        ): Intent {
            return Intent(context, PinActivity::class.java).apply {
                putExtra("name", name)
                putExtra("surname1", surname)
                putExtra("loginUser", user)
                putExtra("isNewUser", isNew)
                putExtra("userId", id)
            }
        }
    }
}
