/*
 * Random ids: an Int from 1 up to Int.MAX_VALUE minus one, and a random UUID string.
 */
package com.caltenor.utils

import java.util.UUID
import kotlin.random.Random

/** Identificadores aleatorios. */
object CronoSecurityUtil {

    // Entero positivo (id de una sincronización)
    fun generateIdentificationLessStrong(): Int = Random.nextInt(1, Int.MAX_VALUE)

    fun generateUUID(): String = UUID.randomUUID().toString()
}
