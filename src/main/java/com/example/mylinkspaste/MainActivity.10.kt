package com.example.mylinkspaste

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity(), CoroutineScope {
    // ========== PROPIEDADES GENERALES ==========
    private lateinit var txtCodigoActual: TextView

    private var isUpdatingCache = false

    // ========== MÉTODOS AUXILIARES ==========
    private fun performManualUpdate(codigo: String, btnUpdate: Button) {
        // Only one update may run at a time; a second tap while the flag is set just shows a toast
        // and returns.
        if (isUpdatingCache) {
            showToastSafe("La lista ya se está actualizando. Por favor, espere...", Toast.LENGTH_SHORT)
            return
        }

        // --- CAPTURA EL TEXTO ACTUAL COMPLETO ANTES DE CUALQUIER CAMBIO ---
        val textoOriginalCompleto = txtCodigoActual.text.toString()

        isUpdatingCache = true
        // Extraemos solo la clave base (ej: "AV++") para el estado inicial
        val claveParaMostrar = if (textoOriginalCompleto.contains("(")) {
            textoOriginalCompleto.substringBefore("(").trim()
        } else {
            textoOriginalCompleto.trim()
        }
        txtCodigoActual.text = "$claveParaMostrar (INICIANDO ACTUALIZACIÓN...)"

        // The flag is already set before this launch, so a tap arriving while the coroutine runs
        // is rejected by the check above.
        launch {
            try {
                val elementosActualizados = mutableListOf<ElementoStream>()
                val visitadosActualizados = mutableSetOf<String>()
                obtenerDatosRecursivo(codigo, elementosActualizados, visitadosActualizados, true, true)

                // List and label changes touch views, so they are switched to the main thread
                // whichever dispatcher ran the fetch.
                withContext(Dispatchers.Main) {
                    actualizarListaEnUi(elementosActualizados, codigo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    mostrarErrorActualizacion(textoOriginalCompleto, codigo, e)
                }
            }
        }
    }

    /**
     * The most specific choice wins: link name, then group, then scheme. A saved package that is
     * no longer installed is skipped and the next level is tried, and null means no usable
     * preference.
     */
    private fun obtenerAppPreferida(nombre: String, grupo: String?, scheme: String): String? {
        // Prioridad 1: Por Nombre del Link (Excepción específica)
        val pkgN = getPreferenciasCompartidas().getString("app_n_$nombre", null)
        if (!pkgN.isNullOrEmpty() && isAppInstalled(pkgN)) return pkgN

        // Prioridad 2: Por Grupo (ej: RTP)
        if (!grupo.isNullOrEmpty()) {
            val pkgG = getPreferenciasCompartidas().getString("app_g_$grupo", null)
            if (!pkgG.isNullOrEmpty() && isAppInstalled(pkgG)) return pkgG
        }

        // Prioridad 3: Global por Esquema (ej: iptv++)
        val pkgS = getPreferenciasCompartidas().getString("app_s_$scheme", null)
        if (!pkgS.isNullOrEmpty() && isAppInstalled(pkgS)) return pkgS

        return null
    }

    /**
     * getPackageInfo throws when the package is not installed, so any exception is read as "not
     * installed".
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun mostrarSelectorDeApps(intent: Intent, item: ElementoStream) {
        val pm = packageManager
        val esquema = intent.scheme?.lowercase() ?: ""

        // BÚSQUEDA POR CAPAS
        // 1. Obtener Reproductores (Player filtrado con video/*)
        val videoPlayers = if (esquema == "http" || esquema == "https") {
            val videoIntent = Intent(intent)
            videoIntent.setDataAndType(intent.data, "video/*")
            // Entries from the "android" package are dropped so the system's own resolver does not
            // appear as a choice.
            pm.queryIntentActivities(videoIntent, 0).filter { it.activityInfo.packageName != "android" }
        } else emptyList()

        // 2. Obtener Navegadores (consulta con una URL web genérica)
        val webBrowserPlayers = if (esquema == "http" || esquema == "https") {
            // A fixed web URL lists the installed browsers whatever host the real link points to.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
            pm.queryIntentActivities(browserIntent, 0).filter { it.activityInfo.packageName != "android" }
        } else emptyList()

        // 3. Obtener Todos (Filtrado con la intención original)
        val allApps = if (esquema == "http" || esquema == "https") {
            (videoPlayers + webBrowserPlayers).distinctBy { it.activityInfo.packageName + "/" + it.activityInfo.name }
        } else {
            pm.queryIntentActivities(intent, 0).filter { it.activityInfo.packageName != "android" }
        }.sortedBy { it.loadLabel(pm).toString().lowercase() }

        if (allApps.isEmpty()) {
            showToastSafe("No hay aplicaciones compatibles", Toast.LENGTH_SHORT)
            return
        }

        val builder = AlertDialog.Builder(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }

        val title = TextView(this).apply {
            text = "Abrir con:"
            textSize = 20f
            setPadding(0, 0, 0, 20)
            setTextColor(getColorFromRes(R.color.primary))
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(title)

        val checkName = CheckBox(this).apply { text = "Recordar para '${item.name}'" }
        val checkGroup = CheckBox(this).apply {
            text = "Recordar para el grupo '${item.parentName ?: ""}'"
            isVisible = item.parentName != null
        }
        val checkScheme = CheckBox(this).apply { text = "Recordar para todos los enlaces ${intent.scheme}" }

        layout.addView(checkName)
        layout.addView(checkGroup)
        layout.addView(checkScheme)

        val scroll = ScrollView(this).apply {
            // A fixed height of 800 px keeps long app lists scrolling inside the dialog instead of
            // pushing the buttons off screen.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800)
            setPadding(0, 20, 0, 0)
        }
        val listContent = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(listContent)
        layout.addView(scroll)

        builder.setNegativeButton("Cancelar", null)
        // The dialog is created before the rows exist so each row's click handler can dismiss it.
        val dialog = builder.setView(layout).create()

        val createAppButton = { context: Context, resolve: ResolveInfo, container: LinearLayout ->
            val itemLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setPadding(20, 15, 20, 15)

                // Definimos colores para las animaciones
                val colorNormal = Color.parseColor("#333333")
                // The focus colour and slight zoom mark the selected row, so moving focus between
                // rows shows which one is current.
                val colorFocus = Color.parseColor("#0066FF")

                setBackgroundColor(colorNormal)

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 5, 0, 5) }

                // ANIMACIÓN AL ENFOCAR
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.setBackgroundColor(colorFocus)
                        // Efecto de "zoom" ligero
                        v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
                    } else {
                        v.setBackgroundColor(colorNormal)
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }

                setOnClickListener {
                    val pkg = resolve.activityInfo.packageName
                    val comp = ComponentName(pkg, resolve.activityInfo.name)
                    val editor = getPreferenciasCompartidas().edit()
                    if (checkName.isChecked) editor.putString("app_n_${item.name}", pkg)
                    // A group preference is written only when the item has a parent; otherwise the
                    // checkbox is hidden and nothing is stored.
                    if (checkGroup.isChecked && item.parentName != null) editor.putString("app_g_${item.parentName}", pkg)
                    // This key must match the scheme string later passed to obtenerAppPreferida,
                    // or the saved choice is never found.
                    if (checkScheme.isChecked) editor.putString("app_s_${intent.scheme}", pkg)
                    editor.apply()

                    // The chosen component is set on the caller's intent itself, making it
                    // explicit before it is started.
                    intent.component = comp
                    startActivity(intent)
                    dialog.dismiss()
                }
            }

            val iconView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(64, 64)
                setImageDrawable(resolve.loadIcon(pm))
                setPadding(0, 0, 20, 0)
            }
            itemLayout.addView(iconView)

            val labelView = TextView(context).apply {
                text = resolve.loadLabel(pm).toString()
                textSize = 16f
                setTextColor(Color.WHITE)
            }
            itemLayout.addView(labelView)

            container.addView(itemLayout)
        }

        fun showGroupedView(container: LinearLayout) {
            container.removeAllViews()
            if (videoPlayers.isNotEmpty()) {
                val header = TextView(this).apply { text = "REPRODUCTORES"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                container.addView(header)
                // The grouped view keeps one entry per package, while "show all" lists every
                // matching activity.
                videoPlayers.distinctBy { it.activityInfo.packageName }.forEach { createAppButton(this, it, container) }
            }
            if (webBrowserPlayers.isNotEmpty()) {
                val header = TextView(this).apply { text = "NAVEGADORES / WEB"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                container.addView(header)
                webBrowserPlayers.distinctBy { it.activityInfo.packageName }.forEach { createAppButton(this, it, container) }
            }

            val btnVerTodos = Button(this).apply {
                text = "MOSTRAR TODAS LAS OPCIONES..."
                isAllCaps = false
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#555555")) // Color de fondo del botón
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 30, 0, 10) }

                // Color de fondo según el enfoque
                setOnFocusChangeListener { v, hasFocus ->
                    v.backgroundTintList = ColorStateList.valueOf(
                        if (hasFocus) Color.parseColor("#009900") else Color.parseColor("#555555")
                    )
                }

                setOnClickListener {
                    // The grouped rows and this button are replaced in place by the full list,
                    // without reopening the dialog.
                    container.removeAllViews()
                    val header = TextView(this@MainActivity).apply { text = "TODAS LAS APLICACIONES"; setPadding(10, 20, 0, 5); textSize = 12f; setTextColor(Color.GRAY) }
                    container.addView(header)
                    allApps.forEach { createAppButton(this@MainActivity, it, container) }
                }
            }
            container.addView(btnVerTodos)
        }

        // Other schemes have no player or browser grouping, so their matching apps are shown as a
        // single flat list.
        if (esquema == "http" || esquema == "https") {
            showGroupedView(listContent)
        } else {
            allApps.forEach { createAppButton(this, it, listContent) }
        }

        dialog.show()
    }
}
