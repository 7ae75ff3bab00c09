package com.example.mylinkspaste

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.util.Base64
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope

class MainActivity : Activity(), CoroutineScope {
    
    // ========== COMPONENTES UI ==========
    lateinit var contenedorResultados: LinearLayout
    
    /**
     * Marks a node expandible only when it has children and its URL is null or blank, then
     * recurses. expandido always starts as false. Depth is limited only by how deeply the input is
     * nested.
     */
    private fun procesarSubLinkRecursivo(subLink: ElementoStream) {
        // Si tiene subLinks (array), procesarlos recursivamente
        val tieneSubLinksPropios = !subLink.subLinks.isNullOrEmpty()
        
        // Una URL es válida si existe y no está vacía después de trim
        val tieneUrl = !subLink.url.isNullOrEmpty() && subLink.url?.trim()?.isNotEmpty() == true
        
        if (tieneSubLinksPropios) {
            // Con subLinks propios solo es expandible si NO tiene URL
            if (!tieneUrl) {
                subLink.expandible = true
                subLink.expandido = false
            } else {
                subLink.expandible = false
                subLink.expandido = false
            }
            
            subLink.subLinks?.forEach { subSubLink ->
                // Heredar el nombre del padre
                subSubLink.parentName = subLink.name
                procesarSubLinkRecursivo(subSubLink)
            }
        } else {
            // Sin subLinks propios no es expandible
            subLink.expandible = false
            subLink.expandido = false
        }
    }
    
    @Throws(Exception::class)
    private fun decodificarDatos(registro: String): List<ElementoStream> {
        return try {
            // Removes every "text = " and every double quote anywhere in the input, not just
            // around it, before Base64 decoding.
            val cleaned = registro.replace("text = ", "").replace("\"", "").trim()
            val decodedBytes = Base64.decode(cleaned, Base64.DEFAULT)
            
            // Intentar descomprimir como GZIP; si falla, usar los bytes tal cual
            val jsonData = try {
                val bis: InputStream = ByteArrayInputStream(decodedBytes)
                GZIPInputStream(bis).readBytes().toString(Charsets.UTF_8)
            } catch (e: Exception) {
                decodedBytes.toString(Charsets.UTF_8)
            }
            
            val tipo = object : TypeToken<List<ElementoStream>>() {}.type
            // Gson returns null for empty input; that becomes an empty list.
            Gson().fromJson<List<ElementoStream>>(jsonData, tipo) ?: emptyList()
        } catch (e: Exception) {
            // Any Base64, GZIP or JSON failure is reported as one generic exception, and the cause
            // is not kept.
            throw Exception("Datos inválidos")
        }
    }
    
    private fun crearBotonStream(stream: ElementoStream, esSubLink: Boolean = false): Button {
        // Capturar la URL inmediatamente y de forma segura
        val streamUrl = stream.url?.trim() ?: ""
        
        val nombre = stream.name
        val tieneSubLinks = !stream.subLinks.isNullOrEmpty()
        
        // LOGGING EXTENSIVO para debuggear
        L.d("crearBotonStream", "=== CREANDO BOTÓN STREAM ===")
        L.d("crearBotonStream", "Nombre: $nombre")
        L.d("crearBotonStream", "Stream completo - name: ${stream.name}, url: ${stream.url}, type: ${stream.type}")
        L.d("crearBotonStream", "URL guardada (raw): '$streamUrl'")
        L.d("crearBotonStream", "URL guardada length: ${streamUrl.length}")
        L.d("crearBotonStream", "URL desde stream.url directo: '${stream.url ?: "NULL"}'")
        L.d("crearBotonStream", "URL después de trim: '${stream.url?.trim() ?: "NULL"}'")
        L.d("crearBotonStream", "esSubLink: $esSubLink")
        L.d("crearBotonStream", "tieneSubLinks: $tieneSubLinks")
        
        // Verificar si el stream tiene URL
        if (streamUrl.isEmpty()) {
            if (stream.url != null) {
                L.w("crearBotonStream", "ADVERTENCIA: streamUrl está vacía pero stream.url NO es null!")
                L.w("crearBotonStream", "stream.url valor original: '${stream.url}'")
                L.w("crearBotonStream", "stream.url después de trim: '${stream.url?.trim()}'")
            } else {
                L.w("crearBotonStream", "ADVERTENCIA: stream.url es NULL - el sublink NO tiene URL asignada")
            }
        } else {
            L.d("crearBotonStream", "✓ URL válida capturada: ${streamUrl.take(50)}...")
        }
        
        val button = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            // Fondo gris: hijos #666666, padres #333333
            backgroundTintList = ColorStateList.valueOf(
                if (esSubLink) android.graphics.Color.parseColor("#666666")  // Hijos gris medio
                else android.graphics.Color.parseColor("#333333")  // Padres #333333
            )
            setTextColor(getColorFromRes(R.color.button_text))
            textSize = if (esTablet) 18f else 16f
            setPadding(
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16,
                if (esTablet) 20 else 16
            )
            
            val margenH = if (esTablet) 12 else 8
            val margenV = if (esTablet) 6 else 4
            (layoutParams as LinearLayout.LayoutParams).setMargins(margenH, margenV, margenH, margenV)
            
            isAllCaps = false
            gravity = android.view.Gravity.CENTER
            ellipsize = android.text.TextUtils.TruncateAt.END
            maxLines = 2
            
            isFocusable = true
            // The button can be focused for D-pad navigation but is not focused on touch, so a
            // single tap clicks it instead of only moving focus.
            isFocusableInTouchMode = false
            
            // Una URL es válida si existe y no está vacía después de trim
            val tieneUrl = streamUrl.isNotEmpty()
            
            L.d("crearBotonStream", "tieneSubLinks: $tieneSubLinks, tieneUrl: $tieneUrl")
            
            // Con subLinks y sin URL válida el stream es expandible
            if (tieneSubLinks && !tieneUrl) {
                // This only ever sets expandible to true; a stream already marked expandible is
                // never reset here.
                stream.expandible = true
            }
            
            // Same rule as procesarSubLinkRecursivo: expandible only with children and a URL that
            // is blank after trim.
            val expandible = tieneSubLinks && !tieneUrl
            
            text = if (expandible) "▶ $nombre" else nombre
            
            // Aplicar margen izquierdo solo a sublinks (hijos)
            if (esSubLink) {
                // This replaces the margins set above with a larger left indent for child buttons,
                // e.g. 32 instead of 8 on phones.
                val layoutParams = this.layoutParams as LinearLayout.LayoutParams
                val margenIzq = if (esTablet) 48 else 32
                val margenVert = if (esTablet) 6 else 4
                layoutParams.setMargins(margenIzq, margenVert, if (esTablet) 12 else 8, margenVert)
                this.layoutParams = layoutParams
            }
            
            // Guardar referencias en variables finales para que el listener tenga acceso
            val streamUrlFinal = streamUrl
            val tieneSubLinksFinal = tieneSubLinks
            val expandibleFinal = expandible
            val esSubLinkFinal = esSubLink
            val nombreFinal = nombre  // Guardar nombre para usar en funciones de Focus
            
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The focused label adds "► " after the expand arrow; toggleSubLinks builds
                    // the same two forms and must match them.
                    text = if (expandibleFinal) {
                        // expandido is read from the stream at focus time, not captured, so the
                        // arrow follows the state that toggleSubLinks updates.
                        val indicador = if (stream.expandido == true) "▼ ► " else "▶ ► "
                        "$indicador$nombreFinal"
                    } else {
                        "► $nombreFinal"
                    }
                    
                    // Con foco: hijos naranja, padres azul
                    backgroundTintList = ColorStateList.valueOf(
                        if (esSubLinkFinal) android.graphics.Color.parseColor("#FF6600")  // Hijos naranja
                        else android.graphics.Color.parseColor("#0066FF")  // Padres azul
                    )
                    
                    animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    text = if (expandibleFinal) {
                        val indicador = if (stream.expandido == true) "▼ " else "▶ "
                        "$indicador$nombreFinal"
                    } else {
                        nombreFinal
                    }
                    
                    backgroundTintList = ColorStateList.valueOf(
                        if (esSubLinkFinal) android.graphics.Color.parseColor("#666666")  // Hijos vuelven a gris medio
                        else android.graphics.Color.parseColor("#333333")  // Padres vuelven a #333333
                    )
                    
                    animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
            
            // LISTENER: Click en botón de stream
            setOnClickListener { v ->
                L.d("StreamClick", "=== CLICK EN STREAM ===")
                L.d("StreamClick", "Nombre: $nombreFinal")
                L.d("StreamClick", "URL guardada (raw): '$streamUrlFinal'")
                L.d("StreamClick", "URL length: ${streamUrlFinal.length}")
                L.d("StreamClick", "URL vacía?: ${streamUrlFinal.isEmpty()}")
                L.d("StreamClick", "URL en blanco?: ${streamUrlFinal.isBlank()}")
                L.d("StreamClick", "Expandible: $expandibleFinal")
                L.d("StreamClick", "tieneSubLinks: $tieneSubLinksFinal")
                L.d("StreamClick", "esSubLink: $esSubLinkFinal")
                
                // Leer URL directamente del objeto stream también
                val urlDirecta = stream.url?.trim() ?: ""
                L.d("StreamClick", "URL directa del stream: '$urlDirecta'")
                
                // Usar la URL guardada primero, pero si está vacía intentar leer directamente
                val urlFinal = when {
                    streamUrlFinal.isNotEmpty() -> streamUrlFinal
                    urlDirecta.isNotEmpty() -> {
                        L.d("StreamClick", "Usando URL directa porque streamUrl está vacía")
                        urlDirecta
                    }
                    else -> ""
                }
                
                L.d("StreamClick", "URL final a usar: '$urlFinal'")
                
                when {
                    // A non-empty URL always wins over expansion, so an element with both a URL
                    // and sublinks opens the stream and is never expanded.
                    urlFinal.isNotEmpty() && urlFinal.isNotBlank() -> {
                        L.d("StreamClick", ">>> ABRIENDO STREAM CON URL: ${urlFinal.take(100)}")
                        abrirStream(stream)
                    }
                    // Only elements without a URL are expandible, so this branch runs only when
                    // the URL is empty and there are children.
                    expandibleFinal && tieneSubLinksFinal -> {
                        L.d("StreamClick", ">>> TOGGLE SUBLINKS para: $nombreFinal")
                        toggleSubLinks(stream, this)
                    }
                    else -> {
                        L.w("StreamClick", ">>> Stream sin URL ni sublinks: $nombreFinal")
                        showToastSafe("Este elemento no tiene enlace disponible", Toast.LENGTH_SHORT)
                    }
                }
            }
            
            // Long press for info is only set up off leanback devices.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                setOnLongClickListener {
                    mostrarInfoStream(stream)
                    true
                }
            }
        }
        
        return button
    }
    
    private fun toggleSubLinks(stream: ElementoStream, botonPadre: Button) {
        // Buscar el botón padre en el contenedor
        val indexPadre = contenedorResultados.indexOfChild(botonPadre)
        // A button that is no longer in the container has no position to insert children at, so
        // nothing changes.
        if (indexPadre == -1) {
            return
        }
        
        // Guardar el nombre del stream antes de cualquier operación para evitar problemas
        val nombreStream = stream.name
        // Focus is read before any views are added or removed, so the label keeps the "►" focus
        // marker that matches the parent's state at click time.
        val tieneFoco = botonPadre.hasFocus()
        
        if (stream.expandido == true) {
            // Contraer: remover todos los subLinks hijos
            var i = indexPadre + 1
            while (i < contenedorResultados.childCount) {
                val vistaHijo = contenedorResultados.getChildAt(i)
                val tag = vistaHijo.tag?.toString() ?: ""
                // Collapse matches children by the tag prefix "sublink_<name>_" set when they were
                // added, so sibling buttons that follow are kept. Only direct children carry this
                // prefix; grandchildren added by expanding a child carry the child's name and are
                // left in place. Two parents with the same name would share a prefix.
                if (tag.startsWith("sublink_${nombreStream}_")) {
                    // Removing shifts the next view down to index i, so i is only advanced when
                    // nothing was removed.
                    contenedorResultados.removeViewAt(i)
                } else {
                    i++
                }
            }
            
            stream.expandido = false
            botonPadre.text = if (tieneFoco) "▶ ► $nombreStream" else "▶ $nombreStream"
        } else {
            // Expandir: añadir subLinks con indentación
            stream.subLinks?.forEachIndexed { indice, subLink ->
                L.d("ToggleSubLinks", "=== CREANDO SUBLINK $indice ===")
                L.d("ToggleSubLinks", "Nombre: ${subLink.name}")
                L.d("ToggleSubLinks", "URL completa: ${subLink.url}")
                L.d("ToggleSubLinks", "URL después de trim: ${subLink.url?.trim()}")
                L.d("ToggleSubLinks", "URL es null?: ${subLink.url == null}")
                L.d("ToggleSubLinks", "URL está vacía?: ${subLink.url?.trim().isNullOrEmpty()}")
                L.d("ToggleSubLinks", "URL (primeros 100 chars): ${subLink.url?.take(100) ?: "NULL"}")
                L.d("ToggleSubLinks", "tieneSubLinks propios: ${!subLink.subLinks.isNullOrEmpty()}")
                
                // Verificar si el subLink tiene URL válida
                if (subLink.url.isNullOrEmpty()) {
                    L.w("ToggleSubLinks", "ADVERTENCIA: Sublink ${subLink.name} NO tiene URL!")
                } else {
                    L.d("ToggleSubLinks", "Sublink ${subLink.name} SÍ tiene URL: ${subLink.url?.take(50)}")
                }
                
                val subPosicion = crearBotonStream(subLink, esSubLink = true)
                // The tag format here must stay in step with the prefix check used to collapse.
                subPosicion.tag = "sublink_${nombreStream}_$indice"
                // Children go directly after the parent in order: with the parent at index 3,
                // sublinks 0, 1, 2 land at 4, 5, 6.
                contenedorResultados.addView(subPosicion, indexPadre + indice + 1)
                
                // Si el subLink también tiene subLinks propios, no los procesamos automáticamente
                // El usuario debe hacer clic en él para expandirlos si es necesario
                if (!subLink.subLinks.isNullOrEmpty()) {
                    L.d("ToggleSubLinks", "Sublink ${subLink.name} también tiene ${subLink.subLinks?.size} subLinks propios (anidados)")
                }
                
                L.d("ToggleSubLinks", "Sublink creado y añadido al contenedor - Índice: ${indexPadre + indice + 1}")
            }
            
            stream.expandido = true
            botonPadre.text = if (tieneFoco) "▼ ► $nombreStream" else "▼ $nombreStream"
        }
    }
}
