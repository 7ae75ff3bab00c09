package com.example.mylinkspaste

import android.app.Activity
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity(), CoroutineScope {

    private lateinit var progressBar: ProgressBar
    private lateinit var contenedorResultados: LinearLayout

    // Sistema de cache
    private var isUpdatingCache = false
    private lateinit var cacheContainer: CacheContainer
    private val referenciasVisitadas = mutableSetOf<String>()

    // ============================
    //   Sistema de Cache
    // ============================

    /**
     * Actualiza el código en segundo plano cuando ya se tienen datos en cache.
     */
    private fun checkForUpdatesInBackground(codigo: String, cachedEntry: CacheEntry) {
        launch {
            try {
                val newData = mutableListOf<ElementoStream>()
                // The fifth argument present at 156 is left out here, so this call takes the
                // function's default for it.
                obtenerDatosRecursivo(codigo, newData, referenciasVisitadas, true)

                withContext(Dispatchers.Main) {
                    // An empty result leaves the current screen untouched, so a refresh that
                    // returns nothing never wipes cached content from view.
                    if (newData.isNotEmpty()) {
                        actualizarUiCache(codigo, this@MainActivity, newData)
                    }
                }

            } catch (e: Exception) {
                L.w("Cache", "Failed to get fresh data for $codigo: ${e.message}")
            }
        }
    }

    /**
     * Maneja el caso cuando no hay datos en cache
     */
    private fun handleNoCacheScenario(codigo: String) {
        // Passing null means a failed fetch has no cache to fall back on and ends on the error
        // screen.
        buscarDatosFrescos(codigo, null)
    }

    /**
     * Muestra mensaje cuando no hay conexión y no hay cache para el código
     */
    private fun mostrarMensajeOffline(codigo: String) {
        // Clears earlier results so the offline message is the only content shown; the count tells
        // the user how many codes can still be opened from history.
        contenedorResultados.removeAllViews()

        val totalCachedCodes = cacheContainer.entries.size

        contenedorResultados.addView(
            TextView(this).apply {
                text = """Sin conexión a internet

Este código ($codigo) no está guardado localmente.

Tienes $totalCachedCodes códigos guardados disponibles en el historial.

Necesitas conexión a internet para cargar códigos nuevos.""".trimIndent()
                textSize = 16f
                setTextColor(getColorFromRes(R.color.text_secondary))
                setPadding(16, 32, 16, 32)
                gravity = Gravity.CENTER
            }
        )

        contenedorResultados.addView(
            Button(this).apply {
                text = "INTENTAR DE NUEVO"
                setOnClickListener {
                    buscarDatosFrescos(codigo, null)
                }
                backgroundTintList = ColorStateList.valueOf(getColorFromRes(R.color.primary))
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 8)
                }
                this.layoutParams = layoutParams
            }
        )

        contenedorResultados.addView(
            Button(this).apply {
                text = "VOLVER AL HISTORIAL"
                setOnClickListener {
                    cargarHistorial()
                }
                backgroundTintList = ColorStateList.valueOf(0xFF666666.toInt())
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 16)
                }
                this.layoutParams = layoutParams
            }
        )
    }

    /**
     * Compara nuevos datos contra el cache; ante un error se considera que hay cambios
     */
    private fun hasSignificantChanges(newData: List<ElementoStream>, cachedData: List<ElementoStream>): Boolean {
        return try {
            // Equal checksums mean no change; if computing either one throws, the result is true,
            // so a broken comparison leans toward refreshing rather than hiding new data.
            calculateChecksum(newData) != calculateChecksum(cachedData)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Búsqueda de datos frescos (con opción de fallback al cache si falla la red)
     */
    private fun buscarDatosFrescos(codigo: String, cachedEntry: CacheEntry?) {
        // The spinner is made visible here, and the container is cleared before the placeholder
        // text is added. The text reads "Actualizando..." only when a cache entry was passed in.
        progressBar.visibility = View.VISIBLE
        contenedorResultados.removeAllViews()
        contenedorResultados.addView(TextView(this).apply {
            text = if (cachedEntry != null) "Actualizando..." else "Cargando..."
            gravity = Gravity.CENTER
            textSize = 16f
            setPadding(16, 32, 16, 32)
        })

        launch {
            try {
                // Set to true when the fetch starts; nothing shown here sets it back to false, on
                // success or on failure.
                isUpdatingCache = true
                val elementos = mutableListOf<ElementoStream>()
                // This local set shadows the member referenciasVisitadas, so every fresh search
                // starts with no visited references; the background check at 42 instead reuses the
                // member set, which keeps entries across calls.
                val referenciasVisitadas = mutableSetOf<String>()

                obtenerDatosRecursivo(
                    codigo,
                    elementos,
                    referenciasVisitadas,
                    true,
                    true
                )

                withContext(Dispatchers.Main) {
                    mostrarResultadoFrescos(
                        this@MainActivity,
                        elementos,
                        codigo
                    )
                }

            } catch (e: Exception) {
                // On any failure, cached content is shown when an entry was passed in; with null
                // the error screen with options appears instead. Every call site shown here passes
                // null, so those paths always end on the error screen.
                withContext(Dispatchers.Main) {
                    if (cachedEntry != null) {
                        mostrarDatosInmediatos(
                            codigo,
                            this@MainActivity,
                            cachedEntry.content
                        )
                    } else {
                        mostrarErrorConOpciones(codigo, e)
                    }
                }
            }
        }
    }

    /**
     * Muestra el error y botones de acción (actualizar / borrar historial / volver)
     */
    private fun mostrarErrorConOpciones(codigo: String, error: Exception) {
        contenedorResultados.removeAllViews()

        val errorType = detectarTipoError(error)

        contenedorResultados.addView(TextView(this).apply {
            text = when (errorType) {
                "timeout" ->
                    "Tiempo de espera agotado\n\nEl servidor tardó demasiado en responder.\n\nIntenta de nuevo en unos momentos."
                "sin_conexion" ->
                    "Sin conexión a internet\n\nVerifica tu conexión WiFi o datos móviles y vuelve a intentar."
                "servidor_error" ->
                    "Error del servidor\n\nEl servidor DNS no pudo procesar la solicitud.\n\nPuede ser un problema temporal."
                "no_existe" ->
                    "Código no encontrado\n\nEste código no existe o no tiene streams disponibles.\n\nVerifica que el código sea correcto."
                else ->
                    "Error al cargar datos\n\n" +
                        (error.message?.replace(DOMAIN_SUFFIX_OBFUSCATED, "[dominio]") ?: "Error desconocido") +
                        "\n\nIntenta de nuevo más tarde."
            }
            textSize = 14f
            setTextColor(getColorFromRes(R.color.text_secondary))
            setPadding(
                16,
                32,
                16,
                32
            )
            gravity = Gravity.CENTER
        })

        val btnRetry = Button(this).apply {
            text = "🔄 ACTUALIZAR"
            setOnClickListener {
                buscarDatosFrescos(codigo, null)
            }
            backgroundTintList = ColorStateList.valueOf(getColorFromRes(R.color.primary))
            setTextColor(0xFFFFFFFF.toInt())

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    16,
                    8,
                    16,
                    8
                )
            }
            this.layoutParams = layoutParams

            // Focusable but not in touch mode, so a D-pad or remote can move focus between buttons
            // without a first tap being spent on focus. On focus the label gains a "►" prefix and
            // the button grows to 105% over 150 ms; losing focus undoes both.
            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► 🔄 ACTUALIZAR"
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = "🔄 ACTUALIZAR"
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
        }
        contenedorResultados.addView(btnRetry)

        val sharedPref = getPreferenciasCompartidas()
        // A missing key reads as "[]", and a null parse result becomes an empty list, so the
        // delete button is simply not added in either case.
        val historialJson = sharedPref.getString(getHistoryKey(), "[]")
        val tipo = object : TypeToken<MutableList<HistorialItem>>() {}.type
        val historial =
            Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipo)
                ?: mutableListOf()

        // Only the first entry whose codigo matches is found and removed; any duplicates with the
        // same codigo stay in the saved history.
        val historialItem = historial.find { it.codigo == codigo }

        if (historialItem != null) {
            val btnDeleteHistory = Button(this).apply {
                text = "BORRAR DEL HISTORIAL"
                setOnClickListener {
                    // Order matters here: the item is dropped from the list, the list is saved,
                    // the cached data for this code is removed, and only then is the history
                    // reloaded, so the reloaded view no longer shows it.
                    historial.remove(historialItem)
                    guardarHistorialAvanzado(historial)
                    removeCachedData(codigo)
                    cargarHistorial()
                }
                backgroundTintList = ColorStateList.valueOf(0xFF666666.toInt())
                setTextColor(0xFFFFFFFF.toInt())

                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        16,
                        8,
                        16,
                        8
                    )
                }
                this.layoutParams = layoutParams

                isFocusable = true
                isFocusableInTouchMode = false

                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        text = "► BORRAR DEL HISTORIAL"
                        // setBackgroundColor replaces the tint set at 276, so after the first
                        // focus change the button shows these plain colors instead of the tinted
                        // style.
                        setBackgroundColor(0xFFFF6B6B.toInt())
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = "BORRAR DEL HISTORIAL"
                        setBackgroundColor(0xFF666666.toInt())
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }
            }
            contenedorResultados.addView(btnDeleteHistory)
        }

        val btnBack = Button(this).apply {
            text = "VOLVER AL HISTORIAL"
            setOnClickListener {
                cargarHistorial()
            }
            backgroundTintList = ColorStateList.valueOf(0xFF333333.toInt())
            setTextColor(0xFFFFFFFF.toInt())

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    16,
                    8,
                    16,
                    16
                )
            }
            this.layoutParams = layoutParams

            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► VOLVER AL HISTORIAL"
                    setBackgroundColor(0xFF4CAF50.toInt())
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = "VOLVER AL HISTORIAL"
                    setBackgroundColor(0xFF333333.toInt())
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
        }
        contenedorResultados.addView(btnBack)

        // Initial focus goes to retry so that a remote user can act without navigating first; this
        // runs after all buttons are added so the request targets an attached view.
        btnRetry.requestFocus()
    }
}
