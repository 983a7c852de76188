/*
 * Holds one parsed update manifest entry; sizeText formats size through UpdateMeta.humanSize for
 * display.
 */
package com.alvito.fee.core

/** 远端的一条更新清单。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: String,
    val force: Boolean = false,
) {
    val sizeText: String get() = UpdateMeta.humanSize(size)
}
