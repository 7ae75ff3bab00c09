package com.example.mylinkspaste

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class MainActivity : Activity(), CoroutineScope by MainScope() {

    private fun applyTheme() {
        // Siempre usar tema oscuro
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_YES
        )
    }

    private data class ConfigRow(
        val toggle: Switch,
        val input: EditText,
        val keyEnabled: String,
        val keyValue: String
    )
    private fun addSection(
        ctx: Context,
        root: LinearLayout,
        rows: MutableList<ConfigRow>,
        title: String,
        keyEnabled: String,
        keyValue: String,
        defaultVal: String
    ) {
        val tv = TextView(ctx)
        tv.text = title
        tv.textSize = 18f
        tv.setPadding(0, 30, 0, 10)
        tv.setTextColor(getColorFromRes(R.color.primary))
        tv.setTypeface(null, android.graphics.Typeface.BOLD) // Hacer el texto en negrita
        root.addView(tv)

        /**
         * The switch and the field start from the same saved flag, so the field is editable only
         * while redirection is on.
         */
        val isEnabled = getPreferenciasCompartidas().getBoolean(keyEnabled, false)
        /**
         * The default value is used both when the key is absent and when the stored value is null.
         */
        val existingUrl = getPreferenciasCompartidas().getString(keyValue, defaultVal) ?: defaultVal

        val toggle = Switch(ctx).apply {
            text = "Redirigir a URL personalizada"
            isChecked = isEnabled
        }
        root.addView(toggle)

        val edit = EditText(ctx).apply {
            setText(existingUrl)
            hint = "Ej: http://servidor/get?id={id}"
            this.isEnabled = isEnabled
            maxLines = 2
        }
        root.addView(edit)

        /**
         * Only the enabled state is tied to the switch; the text and flag are saved elsewhere
         * through the ConfigRow added to rows.
         */
        toggle.setOnCheckedChangeListener { _, isChecked -> edit.isEnabled = isChecked }
        rows.add(ConfigRow(toggle, edit, keyEnabled, keyValue))
    }

    private fun refrescarListaApps(layout: LinearLayout, activity: MainActivity) {
        // Rebuilds from scratch on every call, so repeated calls never duplicate rows.
        layout.removeAllViews()
        val allPrefs = activity.getPreferenciasCompartidas().all
        // Claves de apps fijadas por nombre, grupo o tipo
        val keys = allPrefs.keys.filter {
            it.startsWith("app_n_") || it.startsWith("app_g_") || it.startsWith("app_s_")
        }.sorted()

        if (keys.isEmpty()) {
            val empty = TextView(activity).apply {
                text =
                    "No hay aplicaciones fijadas."; textSize = 13f; setPadding(20, 10, 0, 10); setTextColor(
                    Color.GRAY
                )
            }
            layout.addView(empty)
            return
        }

        keys.forEach { key ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(10, 5, 10, 5)
                background = ContextCompat.getDrawable(
                    activity,
                    android.R.drawable.list_selector_background
                )
                // Rows take focus only from key navigation, so the grey highlight shows the
                // current selection without stealing touch.
                isFocusable = true
                isFocusableInTouchMode = false
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) setBackgroundColor(Color.parseColor("#444444")) else setBackgroundColor(
                        Color.TRANSPARENT
                    )
                }
            }

            // Etiquetas dinámicas (Nombre, Grupo o Tipo)
            val tipoEtiqueta = when {
                key.startsWith("app_n_") -> "Nombre"
                key.startsWith("app_g_") -> "Grupo"
                key.startsWith("app_s_") -> "Tipo"
                else -> "App"
            }

            // The prefix is removed only for display; the full key stays in use for deletion.
            val valorLimpio = when {
                key.startsWith("app_n_") -> key.removePrefix("app_n_")
                key.startsWith("app_g_") -> key.removePrefix("app_g_")
                key.startsWith("app_s_") -> key.removePrefix("app_s_")
                else -> key
            }

            // A stored value of any type is shown through toString(); an absent value shows as
            // empty parentheses.
            val content = allPrefs[key]?.toString() ?: ""
            val tv = TextView(activity).apply {
                text = "$tipoEtiqueta: $valorLimpio\n($content)"
                textSize = 12f
                // Zero width with weight 1 lets the text fill the remaining space and keeps the
                // delete button at the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(10, 0, 10, 0);
            }

            val btnDel = ImageButton(activity).apply {
                setImageResource(android.R.drawable.ic_menu_delete)
                backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                setPadding(10, 10, 10, 10)
                setOnClickListener {
                    // The removal is applied before the list is rebuilt, and refrescarListaApps
                    // reads the preferences again, so the deleted key no longer appears.
                    activity.getPreferenciasCompartidas().edit().remove(key).apply()
                    refrescarListaApps(layout, activity)
                    activity.showToastSafe("Selección eliminada", Toast.LENGTH_SHORT)
                }
            }

            row.addView(tv)
            row.addView(btnDel)
            layout.addView(row)
        }
    }

    // Función auxiliar para obtener colores
    fun getColorFromRes(resId: Int): Int {
        return try {
            ContextCompat.getColor(this, resId)
        } catch (_: Exception) {
            // If the resource cannot be resolved, the primary colour falls back to a fixed blue
            // and every other colour to grey.
            if (resId == R.color.primary) Color.parseColor("#2196F3") else Color.GRAY
        }
    }

    // Contenedor de caché
    data class CacheContainer(
        @SerializedName("version") val version: Int = 2,
        @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
        @SerializedName("entries") val entries: Map<String, MainActivity.CacheEntry> = mutableMapOf(),
        @SerializedName("metadata") val metadata: MainActivity.CacheMetadata = MainActivity.CacheMetadata()
    ) {

        /**
         * Version 1 containers are rejected outright; an empty entries map is valid, but a single
         * bad checksum invalidates the whole container.
         */
        fun isValid(): Boolean {
            if (version < 2) return false
            // Si no hay entradas, el contenedor es válido (vacío pero válido)
            if (entries.isEmpty()) return true
            // Si hay entradas, deben ser todas válidas
            return entries.all { it.value.isValid() }
        }

        fun getTotalEntries(): Int = entries.size

        /**
         * Returns the map keys of entries whose checksum does not match, not their codigo values.
         */
        fun getCorruptedEntries(): List<String> {
            return entries.filter { !it.value.isValid() }.keys.toList()
        }
    }

    // Entrada individual de caché
    data class CacheEntry(
        @SerializedName("codigo") val codigo: String,
        @SerializedName("data") val data: List<MainActivity.ElementoStream>,
        @SerializedName("timestamp") val timestamp: Long,
        @SerializedName("version") val version: Int = 1,
        @SerializedName("checksum") val checksum: String,
        @SerializedName("lastAccessed") var lastAccessed: Long = System.currentTimeMillis(),
        @SerializedName("fromCache") var fromCache: Boolean = false
    ) {

        fun isExpired(): Boolean {
            val five_min = 5
            val now = System.currentTimeMillis()
            // Integer division truncates to whole minutes, so an entry expires once at least
            // 300000 ms have passed; at 299999 ms the age is 4 and it is still fresh. A timestamp
            // in the future gives a negative age and never expires.
            return ((now - timestamp) / (60 * 1000)) >= five_min
        }

        fun isValid(): Boolean {
            return try {
                val calculatedChecksum = calculateChecksum(data)
                calculatedChecksum == checksum
            } catch (e: Exception) {
                L.e("CacheEntry", "Error validating checksum: ${e.message}")
                false
            }
        }

        fun getAgeMinutes(): Long {
            val now = System.currentTimeMillis()
            return (now - timestamp) / (60 * 1000)
        }

        fun updateAccess() {
            lastAccessed = System.currentTimeMillis()
        }

        /**
         * The digest covers only the Gson JSON of data, so codigo, timestamp and the other fields
         * can change without affecting validity; any change in ElementoStream field names or order
         * changes the JSON and makes stored checksums stop matching.
         */
        private fun calculateChecksum(data: List<MainActivity.ElementoStream>): String {
            return try {
                val json = Gson().toJson(data)
                val bytes = json.toByteArray()
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(bytes)
                digest.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                // On failure this returns an empty string, which then matches only an entry whose
                // stored checksum is also empty.
                L.e("CacheEntry", "Error calculating checksum: ${e.message}")
                ""
            }
        }
    }

    // Metadatos de caché
    data class CacheMetadata(
        @SerializedName("totalEntries") var totalEntries: Int = 0,
        @SerializedName("lastCleanup") var lastCleanup: Long = System.currentTimeMillis(),
        @SerializedName("corruptedEntries") var corruptedEntries: MutableList<String> = mutableListOf()
    )
}
