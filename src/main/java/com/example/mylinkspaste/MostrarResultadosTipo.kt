/*
 * Captures MutableList<HistorialItem> as a full generic type, so Gson can deserialize history
 * lists without losing the element type.
 */
package com.example.mylinkspaste

import com.example.mylinkspaste.MainActivity.HistorialItem
import com.google.gson.reflect.TypeToken

class MostrarResultadosTipo : TypeToken<MutableList<HistorialItem>>()
