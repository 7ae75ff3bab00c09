/*
 * Pairs a switch and a text field with the two preference keys that hold the switch's enabled
 * state and the field's template text.
 */
package com.example.mylinkspaste

import android.widget.EditText
import android.widget.Switch

class ConfigRow(
    val switch: Switch,
    val editText: EditText,
    val enabledKey: String,
    val templateKey: String
)
