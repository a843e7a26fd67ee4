/*
 * One check's result: a display label, whether it fired, and optional detail text.
 */
package com.fenredex.verify

data class RootCheck(
    val label: String,
    val detected: Boolean,
    val detail: String? = null
)
