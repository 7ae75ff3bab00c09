package com.example.mylinkspaste

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity(), CoroutineScope {

     private lateinit var barraAcciones: LinearLayout
     private lateinit var botonBuscar: Button
     lateinit var contenedorResultados: LinearLayout
     private lateinit var entradaCodigo: EditText
     lateinit var txtCodigoActual: TextView
     private val referenciasVisitadas = mutableSetOf<String>()
     private lateinit var cacheContainer: CacheContainer

     fun cargarHistorial() {
        // Esconder barra de acciones y código actual
        barraAcciones.visibility = View.GONE
        txtCodigoActual.visibility = View.GONE

        // Mostrar entrada de código
        entradaCodigo.visibility = View.VISIBLE
        botonBuscar.visibility = View.VISIBLE

        // Cargar el historial guardado
        val prefs = getPreferenciasCompartidas()
        val historialJson = prefs.getString(historyKey, "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        // Gson returns null for a stored value of "null", so the fallback keeps an empty list
        // instead of crashing later on isNotEmpty.
        var historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipoLista) ?: mutableListOf()

        contenedorResultados.removeAllViews()

        // Contadores de la caché: vigentes y caducados (sin conexión)
        val totalFollows = cacheContainer.entries.size
        // Expired entries are still counted as stored but reported as offline; with 5 entries of
        // which 2 have expired, the header reads "Historial (3 guardados, 2 sin conexión)".
        val follows = cacheContainer.entries.values.count { !it.isExpired() }
        val sinConexion = totalFollows - follows
        val cabeceraHistorial = TextView(this)
        cabeceraHistorial.text = when {
            totalFollows == 0 -> "Historial"
            sinConexion == 0 -> "Historial ($follows guardados)"
            follows == 0 -> "Historial ($sinConexion guardados - sin conexión)"
            else -> "Historial ($follows guardados, $sinConexion sin conexión)"
        }
        cabeceraHistorial.textSize = 18f
        cabeceraHistorial.setTextColor(getColorFromRes(R.color.primary))
        cabeceraHistorial.setPadding(0, 16, 0, 16)
        contenedorResultados.addView(cabeceraHistorial)

        if (historial.isNotEmpty()) {
            // Ordenar: favoritos primero, luego recientes
            val favoritos = historial.filter { it.favorito }
            val recientes = historial.filter { !it.favorito }
            // Favourites come first and keep their stored order; the rest follow in stored order,
            // which guardarEnHistorial keeps most-recent-first.
            val historialOrdenado = favoritos + recientes

            historialOrdenado.forEach { item ->
                val elemComun = crearElementoHistorialAvanzado(item,
                    {
                        // The flag is changed on the same object held by historial, so saving the
                        // whole list stores the change; the list is then rebuilt so the item moves
                        // between the favourites and recents groups.
                        item.favorito = !item.favorito
                        guardarHistorialAvanzado(historial)
                        cargarHistorial()
                    },
                    { mostrarDialogoEditarNombre(item, historial) },
                    {
                        // Removal matches by equals on the item taken from historial, so the entry
                        // that was tapped is the one dropped before saving and redrawing.
                        historial.remove(item)
                        guardarHistorialAvanzado(historial)
                        cargarHistorial()
                    }
                )
                contenedorResultados.addView(elemComun)
                val divider = View(this)
                divider.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                divider.setBackgroundColor(getColorFromRes(R.color.divider))
                contenedorResultados.addView(divider)
            }
        } else {
            val emptyView = TextView(this)
            emptyView.text = "No hay historial. Introduce un código para empezar."
            emptyView.textSize = 16f
            emptyView.setTextColor(getColorFromRes(R.color.text_secondary))
            emptyView.setPadding(16, 32, 16, 32)
            emptyView.gravity = Gravity.CENTER
            contenedorResultados.addView(emptyView)
        }
    }

    fun guardarHistorialAvanzado(historial: MutableList<HistorialItem>) {
        try {
            val json = Gson().toJson(historial)
            // commit writes synchronously and reports success, which is why a single retry is
            // possible when it returns false.
            val result = getPreferenciasCompartidas().edit().putString(historyKey, json).commit()

            if (result) {
                return
            } else {
                L.e("Historial", "Error guardando historial")
                getPreferenciasCompartidas().edit().putString(historyKey, json).commit()
            }
        } catch (e: Exception) {
            L.e("Historial", "Excepción guardando historial: ${e.message}")
        }
    }

    private fun guardarEnHistorial(codigo: String) {
        val prefs = getPreferenciasCompartidas()
        val historialJson = prefs.getString(historyKey, "[]")
        val tipoLista = object : TypeToken<MutableList<HistorialItem>>() {}.type
        val historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, tipoLista) ?: mutableListOf()

        // Reusing a code moves its entry to the front and keeps its name and favourite flag, so
        // the history never holds the same code twice.
        val existente = historial.find { it.codigo == codigo }
        if (existente != null) {
            historial.remove(existente)
            historial.add(0, existente)
        } else {
            historial.add(0, HistorialItem(codigo, "", false))
            // A list can never hold more than Int.MAX_VALUE items, so this trim never runs and the
            // history has no size cap.
            if (historial.size > Int.MAX_VALUE) {
                historial.removeAt(historial.size - 1)
            }
        }

        guardarHistorialAvanzado(historial)
    }

    private fun mostrarDialogoEditarNombre(item: HistorialItem, historial: MutableList<HistorialItem>) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Editar nombre")

        val input = EditText(this)
        input.setText(item.nombre)
        builder.setView(input)

        // The edit changes the shared item in place, so saving historial stores the new name;
        // Cancel leaves the item unchanged.
        builder.setPositiveButton("Guardar") { _, _ ->
            item.nombre = input.text.toString()
            guardarHistorialAvanzado(historial)
            cargarHistorial()
        }

        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

     private fun buscarStreams(codigo: String) {
        // Only codes of exactly 24 or 50 characters reach the search; any other length, including
        // empty, clears the results and shows the error with a way back to the history.
        val codigoValido = codigo.length == 24 || codigo.length == 50
        if (!codigoValido) {
            // LIMPIAR COMPLETAMENTE
            contenedorResultados.removeAllViews()

            // MENSAJE "No válido"
            val errorView = TextView(this)
            errorView.text = "No válido"
            errorView.textSize = 16f
            errorView.setTextColor(Color.RED)
            errorView.setPadding(16, 32, 16, 32)
            contenedorResultados.addView(errorView)

            // INCORPORAR BOTÓN "VOLVER AL HISTORIAL"
            val botonVolver = Button(this)
            botonVolver.text = "VOLVER AL HISTORIAL"
            botonVolver.setOnClickListener {
                cargarHistorial()
            }
            botonVolver.setBackgroundColor(Color.parseColor("#666666"))
            botonVolver.setTextColor(Color.WHITE)
            contenedorResultados.addView(botonVolver)

            return
        }

        // Visited references are reset per search so the recursive fetch can follow the same
        // references again for a new code.
        referenciasVisitadas.clear()

        // The code is recorded before the cache lookup and fetch, so a search that later fails
        // still appears in the history.
        guardarEnHistorial(codigo)

        val cachedEntry = getCachedData(codigo)

        // The fetch runs in this activity's coroutine scope, so its dispatcher and lifetime come
        // from that scope's context.
        launch {
            buscarStreamsEnSegundoPlano(cachedEntry, codigo, this@MainActivity)
        }
    }

    private fun updateCacheInBackground(codigo: String, cachedEntry: CacheEntry) {
        launch {
            try {
                // This shares referenciasVisitadas with any search in progress, so a refresh and a
                // search can affect which references each one follows.
                val elementos = mutableListOf<MainActivity.HistorialItem>()
                obtenerDatosRecursivo(codigo, elementos, referenciasVisitadas, true)
                // Cache and view updates are switched to the main thread because the results feed
                // UI code.
                withContext(Dispatchers.Main) {
                    actualizarCacheEnMain(this@MainActivity, elementos, cachedEntry, codigo)
                }
            } catch (e: Exception) {
                L.w("Cache", "Background update failed for $codigo: ${e.message}")
            }
        }
    }

    private fun crearElementoHistorialAvanzado(
        item: HistorialItem,
        onFavorito: (HistorialItem) -> Unit,
        onEditar: (HistorialItem) -> Unit,
        onBorrar: (HistorialItem) -> Unit
    ): View {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.item_history, null)

        val textView = view.findViewById<TextView>(R.id.textoElementoHistorial)
        // An empty name falls back to the code, so renaming to an empty string shows the code
        // again.
        var textoMostrado = if (item.nombre.isNotEmpty()) item.nombre else item.codigo

        // Mostrar estrella si es favorito
        if (item.favorito) textoMostrado = "★ $textoMostrado"

        //  Configurar texto inicial
        textView.text = textoMostrado
        textView.setTextColor(getColorFromRes(R.color.text_primary))

        //  HACER FOCUSABLE pero no en modo táctil
        view.isFocusable = true
        // Focus is only taken in non-touch mode, so D-pad navigation highlights rows while touch
        // taps go straight to the click listener.
        view.isFocusableInTouchMode = false

        //  LISTENER DE FOCO
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // The arrow is added to the already starred text, and losing focus restores that
                // exact text.
                textView.text = "► $textoMostrado"
                view.setBackgroundColor(Color.parseColor("#0066CC"))
                view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
            } else {
                textView.text = textoMostrado
                view.setBackgroundColor(Color.TRANSPARENT)
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        textView.setOnClickListener {
            entradaCodigo.setText(item.codigo)
            buscarStreams(item.codigo)
        }

        //  ENTER HABILITADO
        view.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                entradaCodigo.setText(item.codigo)
                buscarStreams(item.codigo)
                true
            } else {
                false
            }
        }

        //  CLICK IGUAL AL ENTER
        view.setOnClickListener {
            entradaCodigo.setText(item.codigo)
            buscarStreams(item.codigo)
        }

        return view
    }
}
