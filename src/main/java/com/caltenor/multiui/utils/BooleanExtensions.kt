package com.caltenor.multiui.utils

// true solo si el valor es true (null cuenta como false)
fun Boolean?.isTrue(): Boolean = this == true
