/*
 * Lists the three screens: main, detector and about.
 */
package com.fenredex.verify

enum class Screen {
    MAIN, DETECTOR, ABOUT
}
