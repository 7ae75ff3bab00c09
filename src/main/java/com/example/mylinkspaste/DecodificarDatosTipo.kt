/*
 * Captures List<ElementoStream> as a full generic type, which a plain class reference can't carry,
 * so Gson can decode stream lists.
 */
package com.example.mylinkspaste

import com.example.mylinkspaste.MainActivity.ElementoStream
import com.google.gson.reflect.TypeToken

class DecodificarDatosTipo : TypeToken<List<ElementoStream>>()
