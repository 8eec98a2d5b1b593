/*
 * Lists the three selection shapes: circle, square and freehand.
 */
package com.solmerel.your.whatsappsticker

enum class SelectorType {
    Circle,
    Square,
    Freehand
}
