package com.example.mylinkspaste

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivity : Activity(), CoroutineScope {

    private var mostrandoStreams = false

    private fun abrirStream(item: ElementoStream) {
        try {
            // A null URL returns silently; only a blank one shows a toast.
            val streamUrl = item.url?.trim() ?: return
            if (streamUrl.isEmpty()) {
                showToastSafe("URL vacía", Toast.LENGTH_SHORT)
                return
            }

            // A URL that Uri cannot give a scheme for maps to "", which falls to the else branch
            // and is opened unchanged.
            val scheme = Uri.parse(streamUrl).scheme?.lowercase() ?: ""
            val finalUrl = when (scheme) {
                "acestream" -> {
                    if (preferenciasCompartidas.getBoolean("c_ace_e", false)) {
                        val id = streamUrl.replace("acestream://", "", ignoreCase = true)
                        // The template falls back to the local engine address both when the key is
                        // absent and when getString returns null; every "{id}" occurrence in the
                        // template is replaced.
                        val template = preferenciasCompartidas.getString(
                            "c_ace_t",
                            "http://127.0.0.1:6878/ace/getstream?id={id}"
                        ) ?: "http://127.0.0.1:6878/ace/getstream?id={id}"
                        template.replace("{id}", id)
                    } else {
                        streamUrl
                    }
                }

                "magnet" -> {
                    if (preferenciasCompartidas.getBoolean("c_mag_e", false)) {
                        val template = preferenciasCompartidas.getString(
                            "c_mag_t",
                            "http://remoto/add?uri={id}"
                        ) ?: "http://remoto/add?uri={id}"
                        // The whole magnet URI is percent-encoded before substitution, because its
                        // own "?", "&" and "=" would otherwise split into the remote server's
                        // query parameters.
                        template.replace("{id}", Uri.encode(streamUrl))
                    } else {
                        streamUrl
                    }
                }

                else -> streamUrl
            }

            L.d("AbrirStream", "Abriendo URL: $finalUrl (Original: $streamUrl)")

            val uri = Uri.parse(finalUrl)
            val baseIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // The scheme is read again from the rewritten URL, not the original: an acestream link
            // redirected to an http template is treated as http here, gets a MIME type, and is
            // looked up under "http" for the preferred app.
            val uriScheme = uri.scheme?.lowercase() ?: ""
            if (uriScheme == "http" || uriScheme == "https") {
                val mimeType = when {
                    // Order matters: ".m3u8" must be tested before ".m3u", because any URL
                    // containing ".m3u8" also contains ".m3u". The match is a substring anywhere
                    // in the URL, including the query string.
                    finalUrl.contains(".m3u8", ignoreCase = true) -> "application/vnd.apple.mpegurl"
                    finalUrl.contains(".m3u", ignoreCase = true) -> "audio/x-mpegurl"
                    finalUrl.contains(".mp4", ignoreCase = true) -> "video/mp4"
                    finalUrl.contains(".mkv", ignoreCase = true) -> "video/x-matroska"
                    else -> null
                }

                if (mimeType != null) {
                    // setDataAndType is used because setting data alone would clear any type; with
                    // no recognised extension only the data is set, leaving the type empty.
                    baseIntent.setDataAndType(uri, mimeType)
                } else {
                    baseIntent.data = uri
                }
            }

            // The custom selector defaults to enabled; only an explicit false stored under
            // "c_app_sel_e" sends the intent straight to the system.
            if (!preferenciasCompartidas.getBoolean("c_app_sel_e", true)) {
                startActivity(baseIntent)
                return
            }

            // The preferred app is looked up by link name, parent name and scheme, matching the
            // "app_n_", "app_g_" and "app_s_" keys listed in the configuration dialog.
            val preferred = obtenerAppPreferida(item.name, item.parentName, uriScheme)
            if (preferred != null) {
                L.d("AbrirStream", "Usando app preferida: $preferred")
                // Restricting to one package makes startActivity throw if that app was uninstalled
                // or cannot handle the intent; the catch below clears the package so the selector
                // gets an unrestricted intent.
                baseIntent.setPackage(preferred)
                try {
                    startActivity(baseIntent)
                    return
                } catch (e: Exception) {
                    L.w("AbrirStream", "Error al abrir con app preferida $preferred, reintentando selector")
                    baseIntent.setPackage(null)
                }
            }

            mostrarSelectorDeApps(baseIntent, item)

        } catch (e: Exception) {
            // Any failure, including a malformed URL or a missing handler when the selector is
            // off, ends as a short toast instead of crashing the activity.
            L.e("AbrirStream", "Error inesperado: ${e.message}")
            showToastSafe("Error al abrir el enlace", Toast.LENGTH_SHORT)
        }
    }

    private fun mostrarInfoStream(stream: ElementoStream) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(stream.name)

        // Crear información detallada
        val info = StringBuilder()
        info.append("Nombre: ${stream.name}\n\n")

        stream.url?.takeIf { it.isNotEmpty() }?.let { url ->
            val cleanUrl = url.trim()
            info.append("URL: $cleanUrl\n\n")

            // Análisis del tipo de URL
            val type = when {
                cleanUrl.startsWith("acestream://", ignoreCase = true) -> "AceStream"
                cleanUrl.startsWith("magnet:", ignoreCase = true) -> "Torrent (Magnet)"
                // http and https links fall through to the extension checks below; any other
                // scheme that is not AceStream or magnet is reported as "Otro tipo" regardless of
                // extension.
                !cleanUrl.startsWith("http://", ignoreCase = true) &&
                    !cleanUrl.startsWith("https://", ignoreCase = true) -> "Otro tipo"
                cleanUrl.contains(".m3u8", ignoreCase = true) -> "Stream HLS (M3U8)"
                cleanUrl.contains(".m3u", ignoreCase = true) -> "Lista de Reproducción (M3U)"
                cleanUrl.contains(".mp4", ignoreCase = true) -> "Video MP4"
                else -> "Stream HTTP/HTTPS"
            }

            info.append("Tipo: $type\n\n")
            // Length is measured after trimming, so surrounding whitespace is not counted.
            info.append("Longitud URL: ${cleanUrl.length} caracteres\n")
        } ?: run {
            info.append("URL: No disponible\n")
        }

        // Información adicional si es un stream normal
        stream.type?.let { type ->
            if (type.isNotEmpty()) {
                info.append("\nTipo interno: ${stream.type}\n")
            }
        }

        stream.subLinks?.let { sublinks ->
            if (sublinks.isNotEmpty()) {
                info.append("\nSublinks: ${sublinks.size} elemento(s)\n")
            }
        }

        dialogBuilder.setMessage(info.toString())

        // Botones del diálogo
        if (!stream.url.isNullOrEmpty()) {
            dialogBuilder.setPositiveButton("Copiar URL") { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The untrimmed stream.url is copied, unlike the trimmed value shown in the
                // message.
                val clip = ClipData.newPlainText("URL del stream", stream.url)
                clipboard.setPrimaryClip(clip)
                showToastSafe("URL copiada al portapapeles", Toast.LENGTH_SHORT)
            }

            dialogBuilder.setNeutralButton("Compartir") { _, _ ->
                compartirStream(stream)
            }
        }


        dialogBuilder.setNegativeButton("Cerrar", null)

        dialogBuilder.show()
    }

    private fun compartirStream(stream: ElementoStream) {
        stream.url?.let { url ->
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "${stream.name}: $url")
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, "Compartir vía"))
        }
    }

    /**
     * Procesa recursivamente las propiedades de expansión de los streams
     * - Marca como expandibles los streams con sublinks y sin URL propia
     * - Procesa los sublinks en todos los niveles
     */
    private fun procesarPropiedadesExpandibles(datos: List<ElementoStream>): List<ElementoStream> {
        return datos.map { stream -> procesarStreamRecursivo(stream) }
    }

    private fun procesarStreamRecursivo(stream: ElementoStream): ElementoStream {
        // Verificar si tiene URL propia
        val tieneURL = !stream.url.isNullOrEmpty() && stream.url!!.trim().isNotEmpty()

        // Procesar siempre los sublinks si existen, sin importar el tipo
        stream.subLinks?.let { sublinks ->
            if (sublinks.isNotEmpty()) {
                // Pasar el nombre del padre actual a cada hijo y procesarlo recursivamente
                sublinks.forEach { sublink ->
                    sublink.parentName = stream.name
                    procesarStreamRecursivo(sublink)
                }

                // Si el stream tiene sublinks pero NO TIENE URL, es expandible
                if (!tieneURL) {
                    stream.expandible = true
                    stream.expandido = false
                } else {
                    // Si tiene URL propia NO debe ser expandible
                    stream.expandible = false
                    stream.expandido = false
                }
            } else {
                stream.expandible = false
                stream.expandido = false
            }
        } ?: run {
            // Si no tiene sublinks, no debe ser expandible ni tener flag expandido
            stream.expandible = false
            stream.expandido = false
        }

        // Si es de tipo "category" y tiene referencia ("ref"), debe ser expandible
        // si tiene sublinks (ya se evaluaron antes), en otro caso debe ser NO expandible
        if (stream.type == "category" && stream.ref != null) {
            if (stream.subLinks?.isNotEmpty() == true) {
                // Mantener expandible según la lógica anterior
            } else {
                stream.expandible = false
                stream.expandido = false
            }
        }

        return stream
    }

    // Método para manejar el botón atrás
    override fun onBackPressed() {

        // Si estamos en la lista de streams, volver a la portada
        if (mostrandoStreams) {
            // Volver a la lista de historial
            cargarHistorial()
            // Returning here keeps the back key from reaching the exit dialog while the stream
            // list is shown.
            mostrandoStreams = false
            return
        }

        // Si estamos en la portada, mostrar diálogo de salida
        mostrarDialogoSalida()
    }

    // Método para mostrar diálogo de confirmación de salida
    private fun mostrarDialogoSalida() {
        val contenedorPrincipal = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.BLACK)
        }

        // Título del diálogo
        val titulo = TextView(this).apply {
            text = "¿Salir de la app?"
            textSize = if (esTablet) 24f else 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
            setTypeface(null, Typeface.BOLD)
        }
        contenedorPrincipal.addView(titulo)

        // Mensaje
        val mensaje = TextView(this).apply {
            text = "¿Seguro que quieres salir?"
            textSize = if (esTablet) 20f else 16f
            setTextColor(Color.parseColor("#CCCCCC"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }
        contenedorPrincipal.addView(mensaje)

        // Contenedor de botones
        val contenedorBotones = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val btnSalir = Button(this).apply {
            text = "Salir"
            textSize = if (esTablet) 20f else 16f
            setPadding(
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24
            )

            // Width 0 with weight 1 splits the row equally between the two buttons.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(24, 0, 0, 0)
            }

            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)
            isFocusable = true
            // Not focusable in touch mode, so a tap clicks immediately instead of first taking
            // focus.
            isFocusableInTouchMode = false

            // Efecto visual cuando tiene foco (rojo para Salir)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► Salir"
                    setBackgroundColor(Color.parseColor("#FF0000"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1.15f).scaleY(1.15f).setDuration(200).start()
                } else {
                    text = "Salir"
                    setBackgroundColor(Color.parseColor("#333333"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                }
            }
        }

        val btnCancelar = Button(this).apply {
            text = "Cancelar"
            textSize = if (esTablet) 20f else 16f
            setPadding(
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24,
                if (esTablet) 32 else 24
            )

            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(0, 0, 24, 0)
            }

            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = false

            // Efecto visual cuando tiene foco (verde para Cancelar)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    text = "► Cancelar"
                    setBackgroundColor(Color.GREEN)
                    setTextColor(Color.BLACK)
                    animate().scaleX(1.15f).scaleY(1.15f).setDuration(200).start()
                } else {
                    text = "Cancelar"
                    setBackgroundColor(Color.parseColor("#333333"))
                    setTextColor(Color.WHITE)
                    animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                }
            }
        }

        // Cancelar is added first, so it sits on the left and Salir on the right, matching the
        // DPAD_RIGHT/DPAD_LEFT moves below.
        contenedorBotones.addView(btnCancelar)
        contenedorBotones.addView(btnSalir)
        contenedorPrincipal.addView(contenedorBotones)

        // Crear el diálogo
        val dialog = AlertDialog.Builder(this)
            .setView(contenedorPrincipal)
            .setCancelable(true)
            .create()

        // Listeners de clic para los botones
        btnCancelar.setOnClickListener {
            dialog.dismiss()
        }

        btnSalir.setOnClickListener {
            dialog.dismiss()
            // Calls the superclass back handling directly; calling this class's onBackPressed
            // would reopen the exit dialog.
            super.onBackPressed()
        }

        dialog.show()
        // Focus goes to Cancelar after show(), so an accidental centre press on a remote cancels
        // instead of exiting.
        btnCancelar.requestFocus()

        // Navegación con DPAD para los botones
        btnCancelar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    // TAB moves only from Cancelar to Salir; from Salir it is not consumed.
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_TAB -> {
                        btnSalir.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        btnCancelar.performClick()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        btnSalir.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnCancelar.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        btnSalir.performClick()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    /**
     * DIÁLOGO DE CONFIGURACIÓN UNIFICADO
     */
    private fun mostrarDialogoConfiguracion() {
        val context = this
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Configuración de Redirección")

        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 40)
        }

        val scrollView = ScrollView(context).apply {
            addView(mainLayout)
        }

        class ConfigRow(
            val enabledKey: String,
            val templateKey: String,
            val switch: Switch,
            val editText: EditText
        )

        val rows = mutableListOf<ConfigRow>()

        fun addSection(
            activity: MainActivity,
            layout: LinearLayout,
            list: MutableList<ConfigRow>,
            label: String,
            enabledKey: String,
            templateKey: String,
            hint: String
        ) {
            val sw = Switch(activity).apply {
                text = label
                // Redirections default to off, matching the false default read in abrirStream.
                setChecked(activity.preferenciasCompartidas.getBoolean(enabledKey, false))
                setPadding(0, 10, 0, 10)
            }
            layout.addView(sw)

            val et = EditText(activity).apply {
                setHint(hint)
                // With no stored template, the hint text is prefilled as the value, so saving
                // without edits stores the default template.
                setText(activity.preferenciasCompartidas.getString(templateKey, hint))
                textSize = 13f
                setPadding(0, 5, 0, 20)
            }
            layout.addView(et)

            // listener: habilitar/deshabilitar EditText según el switch
            sw.setOnCheckedChangeListener { _, isChecked ->
                et.isEnabled = isChecked
                et.alpha = if (isChecked) 1f else 0.5f
            }
            // estado inicial
            et.isEnabled = sw.isChecked
            et.alpha = if (sw.isChecked) 1f else 0.5f

            list.add(ConfigRow(enabledKey, templateKey, sw, et))
        }

        // secciones de redirección
        addSection(
            this,
            mainLayout,
            rows,
            "AceStream (acestream://)",
            "c_ace_e",
            "c_ace_t",
            "http://127.0.0.1:6878/ace/getstream?id={id}"
        )
        addSection(
            this,
            mainLayout,
            rows,
            "Magnet (magnet:?)",
            "c_mag_e",
            "c_mag_t",
            "http://remoto/add?uri={id}"
        )

        // ==================== SECCIÓN: SELECCIÓN DE APP ====================
        // Header para la sección
        mainLayout.addView(TextView(context).apply {
            text = "Selector de Aplicaciones"
            textSize = 18f
            setPadding(0, 30, 0, 10)
            setTextColor(getColorFromRes(R.color.primary))
            setTypeface(null, Typeface.BOLD)
        })

        val appSelectorSwitch = Switch(context).apply {
            text = "Usar selector personalizado y memoria"
            isChecked = preferenciasCompartidas.getBoolean("c_app_sel_e", true)
            setPadding(0, 10, 0, 10)
        }
        mainLayout.addView(appSelectorSwitch)

        mainLayout.addView(TextView(context).apply {
            text = "Gestiona o borra las aplicaciones fijadas para abrir enlaces."
            textSize = 14f
            setPadding(0, 0, 0, 10)
            setTextColor(getColorFromRes(R.color.text_secondary))
        })

        preferenciasCompartidas.all

        // Contenedor para la lista de apps seleccionadas
        val appsListContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 10, 0, 20)
        }
        mainLayout.addView(appsListContainer)

        // Función para refrescar la lista dentro del diálogo
        fun refrescarListaApps(
            containerLayout: LinearLayout,
            activity: MainActivity
        ) {
            containerLayout.removeAllViews()
            val allPrefs = activity.preferenciasCompartidas.all
            // Only keys with the three app-selection prefixes are shown; all share a six-character
            // prefix, which substring(6) removes.
            val appPrefs = allPrefs.filter { it.key.startsWith("app_n_") || it.key.startsWith("app_g_") || it.key.startsWith("app_s_") }

            if (appPrefs.isEmpty()) {
                containerLayout.addView(TextView(activity).apply {
                    text = "No hay selecciones guardadas."
                    setTextColor(Color.GRAY)
                    textSize = 12f
                })
            } else {
                appPrefs.forEach { (key, value) ->
                    val readableKey = when {
                        key.startsWith("app_n_") -> "Enlace: ${key.substring(6)}"
                        key.startsWith("app_g_") -> "Padre: ${key.substring(6)}"
                        // Scheme entries show the bare scheme upper-cased, e.g. "app_s_http" shows
                        // as "HTTP".
                        key.startsWith("app_s_") -> key.substring(6).uppercase()
                        else -> key
                    }

                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(5, 5, 5, 5)
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    row.addView(TextView(activity).apply {
                        this.text = "$readableKey ($value)"
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        this.textSize = 12f
                    })

                    val delete = Button(activity).apply {
                        this.text = "X"
                        setBackgroundColor(Color.RED)
                        setTextColor(Color.WHITE)
                        layoutParams = LinearLayout.LayoutParams(-2, -2)
                        this.setOnClickListener {
                            // Deletion is applied immediately, not on Guardar; Cancelar does not
                            // undo it.
                            activity.preferenciasCompartidas.edit().remove(key).apply()
                            // The list is rebuilt from stored preferences; apply() updates the
                            // in-memory map synchronously, so the removed key is already gone.
                            refrescarListaApps(containerLayout, activity)
                        }
                    }

                    row.addView(delete)
                    containerLayout.addView(row)
                }
            }
        }

        // Cargar llamada inicial
        refrescarListaApps(appsListContainer, this)

        // Botón global para limpiar todo
        val btnClearAll = Button(context).apply {
            text = "BORRAR TODAS LAS SELECCIONES"
            setBackgroundColor(Color.parseColor("#666666"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Only app-selection keys are removed; redirection switches and templates remain.
                val editor = preferenciasCompartidas.edit()
                preferenciasCompartidas.all.keys.forEach {
                    if (it.startsWith("app_n_") || it.startsWith("app_g_") || it.startsWith("app_s_")) {
                        editor.remove(it)
                    }
                }
                editor.apply()
                refrescarListaApps(appsListContainer, this@MainActivity)
                showToastSafe("Todas las preferencias borradas", Toast.LENGTH_SHORT)
            }
        }
        mainLayout.addView(btnClearAll)
        // ========================================================================

        builder.setView(scrollView)
        // Switches and templates are written only here; closing with Cancelar discards those
        // edits, though deleted app selections stay deleted.
        builder.setPositiveButton("Guardar") { _, _ ->
            val ed = preferenciasCompartidas.edit()
            rows.forEach { row ->
                ed.putBoolean(row.enabledKey, row.switch.isChecked)
                ed.putString(row.templateKey, row.editText.text.toString())
            }
            // Guardar también el estado del selector
            ed.putBoolean("c_app_sel_e", appSelectorSwitch.isChecked)
            ed.apply()
            showToastSafe("Configuración guardada", Toast.LENGTH_SHORT)
        }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }
}
