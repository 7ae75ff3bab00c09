package com.example.mylinkspaste

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope

// This file shows part 8 of 12 of the MainActivity class. This part builds the results screen for a
// stream code: the header, the stream buttons, the action buttons and their click and focus handlers.
// Members used here and declared in other parts:
//   private fun getPreferenciasCompartidas(): SharedPreferences
//   fun getCachedData(codigo: String): CacheEntry?
//   fun cargarHistorial()
//   fun guardarHistorialAvanzado(historial: List<HistorialItem>)
//   private fun mostrarDialogoEditarNombre(item: HistorialItem, historial: List<HistorialItem>)
//   fun buscarDatosFrescos(codigo: String, cachedEntry: CacheEntry?)
//   fun crearBotonStream(stream: ElementoStream, z: Boolean = false): Button
//   private fun performManualUpdate(codigo: String, button: Button)
//   private fun procesarPropiedadesExpandibles(datos: List<ElementoStream>): List<ElementoStream>
//   fun getColorFromRes(resId: Int): Int
class MainActivity : Activity(), CoroutineScope {

    // --- Propiedades ---
    internal lateinit var contenedorResultados: LinearLayout
    private lateinit var entradaCodigo: EditText
    internal lateinit var txtCodigoActual: TextView
    private lateinit var botonBuscar: Button
    private lateinit var barraAcciones: LinearLayout
    private lateinit var btnFavoritoGlobal: ImageButton
    private lateinit var btnEditarGlobal: ImageButton
    private lateinit var btnBorrarGlobal: ImageButton
    private lateinit var mainScrollView: ScrollView
    private var mostrandoStreams = false
    private lateinit var codigoActualMostrado: String

    /**
     * Rebuilds the whole results screen for codigoActual; callers pass fromCache, isExpired and
     * updated, and when more than one is true the label and colour follow the order updated, then
     * isExpired, then fromCache.
     */
    private fun mostrarResultados(
        datosStream: List<ElementoStream>,
        codigoActual: String,
        fromCache: Boolean = false,
        isExpired: Boolean = false,
        updated: Boolean = false
    ) {
        mainScrollView.scrollTo(0, 0)

        mostrandoStreams = true
        codigoActualMostrado = codigoActual

        barraAcciones.visibility = View.VISIBLE
        txtCodigoActual.visibility = View.VISIBLE
        entradaCodigo.visibility = View.GONE
        botonBuscar.visibility = View.GONE


        val shared = getPreferenciasCompartidas()
        val jsonHistorial = shared.getString(historyKey, "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        // Reads a fresh copy of the history on every call; a missing key yields "[]", and a JSON
        // null falls back to an empty list so later lookups never see null.
        val historial = Gson().fromJson<MutableList<HistorialItem>>(jsonHistorial, tipoLista) ?: mutableListOf()

        // Only the first entry with this code is used; when the code is not in the history, item
        // is null and the favourite, edit and delete buttons do nothing when clicked.
        val item = historial.find { it.codigo == codigoActual }

        // An empty or missing name both fall back to showing the raw code, so the header is never
        // blank.
        item?.nombre?.let {
            if (it.isNotEmpty()) txtCodigoActual.text = it
            else txtCodigoActual.text = codigoActual
        } ?: run {
            txtCodigoActual.text = codigoActual
        }


        btnFavoritoGlobal.setImageResource(
            if (item?.favorito == true) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
        // The listeners close over this call's historial list, so toggling, renaming and deleting
        // all change and save that same list rather than a reloaded one.
        btnFavoritoGlobal.setOnClickListener {
            item?.let {
                // Toggles in memory first, then persists the whole list, then refreshes the star
                // so the icon matches what was saved.
                it.favorito = !it.favorito
                guardarHistorialAvanzado(historial)
                btnFavoritoGlobal.setImageResource(
                    if (it.favorito) android.R.drawable.btn_star_big_on
                    else android.R.drawable.btn_star_big_off
                )
            }
        }

        btnEditarGlobal.setOnClickListener {
            item?.let {
                mostrarDialogoEditarNombre(it, historial)
            }
        }

        btnBorrarGlobal.setOnClickListener {
            item?.let {
                // Removes the entry, saves, and rebuilds the history view; mostrandoStreams is
                // cleared so the rest of the activity no longer treats the results screen as
                // shown.
                historial.remove(it)
                guardarHistorialAvanzado(historial)
                cargarHistorial()
                barraAcciones.visibility = View.GONE
                mostrandoStreams = false
            }
        }

        // Clears the previous results before adding views, so calling this again for another code
        // does not stack screens.
        contenedorResultados.removeAllViews()

        val tituloResultados = TextView(this).apply {
            text = "Streams Disponibles"
            textSize = 18f
            setTextColor(getColorFromRes(R.color.primary))
            setPadding(0, 16, 0, 16)
        }
        contenedorResultados.addView(tituloResultados)

        if (datosStream.isEmpty()) {
            val sinResultados = TextView(this).apply {
                text = "No hay streams disponibles"
                textSize = 16f
                setTextColor(getColorFromRes(R.color.text_secondary))
                setPadding(16, 32, 16, 32)
                gravity = Gravity.CENTER
            }
            contenedorResultados.addView(sinResultados)
        } else {
            val textoCantidad = TextView(this).apply {
                val statusText = when {
                    updated -> " (Actualizados)"
                    isExpired -> " (Sin conexión - datos guardados)"
                    // Cached data counts as "saved" only when older than 2 minutes; a missing
                    // entry or an age of exactly 2 reads as current.
                    fromCache -> {
                        val cachedEntry = getCachedData(codigoActual)
                        if (cachedEntry != null && cachedEntry.ageMinutes > 2) " (Datos guardados)" else " (Datos actuales)"
                    }
                    else -> " (Datos actuales)"
                }
                text = "Se encontraron ${datosStream.size} streams" + statusText
                textSize = 14f
                // Mirrors the statusText branches one for one, so a change to either when block
                // needs the same change in the other.
                val colorRes = when {
                    updated -> R.color.primary
                    isExpired -> android.R.color.holo_orange_light
                    fromCache -> {
                        val cachedEntry = getCachedData(codigoActual)
                        if (cachedEntry != null && cachedEntry.ageMinutes > 2) R.color.accent else R.color.text_secondary
                    }
                    else -> R.color.text_secondary
                }
                setTextColor(getColorFromRes(colorRes))
                setPadding(16, 8, 16, 16)
                gravity = Gravity.CENTER
            }
            contenedorResultados.addView(textoCantidad)

            // Expired data gets an extra refresh button above the streams; the click re-reads the
            // cache so it passes the latest entry, not the one from when the screen was built.
            if (isExpired) {
                val btnActualizar = Button(this).apply {
                    text = "⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                    setOnClickListener {
                        buscarDatosFrescos(codigoActual, getCachedData(codigoActual))
                    }
                }

                btnActualizar.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF9800"))
                btnActualizar.setTextColor(Color.WHITE)
                btnActualizar.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 16)
                }

                // Focusable only outside touch mode, so D-pad navigation can reach it while a tap
                // still fires the click on the first touch.
                btnActualizar.isFocusable = true
                btnActualizar.isFocusableInTouchMode = false
                // Focus is shown by a leading arrow, a darker colour and a 5% grow, and all three
                // are undone on blur; the same pattern repeats on every button below.
                btnActualizar.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        btnActualizar.text = "► ⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                        btnActualizar.setBackgroundColor(Color.parseColor("#FF5722"))
                        btnActualizar.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        btnActualizar.text = "⚠️ DATOS ANTIGUOS - ACTUALIZAR"
                        btnActualizar.setBackgroundColor(Color.parseColor("#FF9800"))
                        btnActualizar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                contenedorResultados.addView(btnActualizar)
            }

            // Expandable properties are processed first, so the number of buttons can differ from
            // the count shown in the header.
            val datosProcesados = procesarPropiedadesExpandibles(datosStream)

            for (stream in datosProcesados) {
                val botonStream = crearBotonStream(stream)
                contenedorResultados.addView(botonStream)
            }
        }
        // SOLO agregar botón compartir si NO es Android TV
        val packageManager = packageManager
        // Devices with the leanback feature get no share button.
        val isAndroidTV = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        if (!isAndroidTV) {
            val textoCompartir = "Compartir este enlace"
            val btnCompartir = Button(this).apply {
                text = textoCompartir
                setBackgroundColor(Color.parseColor("#666666"))
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 24, 16, 24)
                }
                isFocusable = true
                isFocusableInTouchMode = false
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        text = "► $textoCompartir"
                        setBackgroundColor(Color.parseColor("#9C27B0"))
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = textoCompartir
                        setBackgroundColor(Color.parseColor("#666666"))
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                setOnClickListener {
                    val contentToShare = if (codigoActual.startsWith("acestream://")) {
                        codigoActual.removePrefix("acestream://")
                    } else {
                        codigoActual
                    }
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, contentToShare)
                        type = "text/plain"
                    }
                    startActivity(Intent.createChooser(shareIntent, "Compartir vía"))
                }
            }
            contenedorResultados.addView(btnCompartir)
        }

        // --- Lógica para actualizar datos con focus manual ---
        val cachedEntryForUpdate = getCachedData(codigoActual)
        // The update button appears only when a cache entry exists for this code, even when the
        // streams list is empty; its label depends on whether this screen came from cache.
        if (cachedEntryForUpdate != null) {
            val btnUpdateCache = Button(this).apply {
                val buttonText = if (fromCache) "Actualizar Datos" else "Forzar Actualización"
                text = buttonText
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 8, 16, 8)
                }
                setBackgroundColor(Color.parseColor("#666666"))
                setTextColor(Color.WHITE)

                isFocusable = true
                isFocusableInTouchMode = false


                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        text = "► $buttonText"
                        setBackgroundColor(Color.parseColor("#FF6600"))
                        animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    } else {
                        text = buttonText
                        setBackgroundColor(Color.parseColor("#666666"))
                        animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                setOnClickListener {
                    // The button itself is passed in so performManualUpdate can change it while
                    // the update runs.
                    performManualUpdate(codigoActual, this)
                }
            }
            contenedorResultados.addView(btnUpdateCache)
        }

        // Botón "Volver al Historial" con colores manuales
        val textoVolver = "Volver al Historial"
        val btnVolverHistorial = Button(this).apply {
            text = textoVolver
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 8, 16, 16)
            }
            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)

            isFocusable = true
            isFocusableInTouchMode = false

            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    text = "► $textoVolver"
                    setBackgroundColor(Color.parseColor("#0066FF"))
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = textoVolver
                    setBackgroundColor(Color.parseColor("#333333"))
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }

            // Going back only reloads the history view; mostrandoStreams and the action bar are
            // left for cargarHistorial to reset.
            setOnClickListener {
                cargarHistorial()
            }
        }
        contenedorResultados.addView(btnVolverHistorial)
    }


}
