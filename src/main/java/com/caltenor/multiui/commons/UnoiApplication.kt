/*
 * Application start-up. It gives the storage paths and the language manager this context, and
 * starts Firebase once per process with fixed options. It then restarts Koin with single
 * SharedPreferencesRepository and CustomLogger instances, and publishes a SecurePreferences
 * through the companion. Code that resolves those Koin singletons, calls LanguageManager.localize
 * or reads securePreferences depends on onCreate having run first.
 */
package com.caltenor.multiui.commons

import android.app.Application
import com.caltenor.common.utils.CustomLogger
import com.caltenor.common.utils.SharedPreferencesRepository
import com.caltenor.crono.core.storage.CronoStoragePaths
import com.caltenor.multiui.managers.language.LanguageManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Arranque de la app: deja listo todo lo que el código alcanza de forma estática o con Koin
 * antes de abrir cualquier pantalla.
 */
class UnoiApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        CronoStoragePaths.init(this)
        LanguageManager.sharedInstance().init(this)

        // Opciones de marcador, sin claves reales; la recogida de Crashlytics está apagada en el manifiesto
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Guarded by the isEmpty check, because initializing the default FirebaseApp a second
            // time throws IllegalStateException.
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("placeholder-api-key")
                    .setProjectId("multiui-local")
                    .build()
            )
        }

        // Otra Application en el mismo proceso (p. ej. en las pruebas) arranca Koin de nuevo
        stopKoin()
        // startKoin throws if a Koin context is already running, which is why stopKoin must come
        // first.
        startKoin {
            modules(module {
                single { SharedPreferencesRepository(this@UnoiApplication) }
                single { CustomLogger(this@UnoiApplication) }
            })
        }

        securePreferences = SecurePreferences(this)
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    companion object {
        /**
         * Null until onCreate runs; it lives in the companion, so it outlives any one Activity.
         */
        var securePreferences: SecurePreferences? = null
    }
}
