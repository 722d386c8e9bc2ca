/*
 * Each object names the file CustomLogger appends to; a new kind needs a new object.
 */
package com.caltenor.common.logger

// Tipo de registro de CustomLogger: cada tipo escribe en su propio fichero
sealed class LoggerType(val fileName: String)

object DownloadResourcesType : LoggerType("download_resources.log")

object DownloadResourcesFailedType : LoggerType("download_resources_failed.log")
