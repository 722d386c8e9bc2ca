package com.caltenor.common.extension

import android.content.Context

// Móvil: ancho mínimo de pantalla por debajo de 600dp
fun Context.isSmartphone(): Boolean = resources.configuration.smallestScreenWidthDp < 600
