/*
 * Bundles a key, title and body into one immutable value.
 */
package com.alvito.fee.core

data class FeeIslandReq(val key: String, val title: String, val body: String)
