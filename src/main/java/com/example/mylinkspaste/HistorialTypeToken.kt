/*
 * Captures the full generic type List<HistorialItem> so Gson can deserialize history lists.
 */
package com.example.mylinkspaste

import com.google.gson.reflect.TypeToken

internal class HistorialTypeToken : TypeToken<List<MainActivity.HistorialItem>>()
