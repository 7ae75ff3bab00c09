package com.example.mylinkspaste

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class MainActivity : Activity(), CoroutineScope {

    private lateinit var entradaCodigo: EditText
    private lateinit var botonBuscar: Button
    internal lateinit var contenedorResultados: LinearLayout
    internal lateinit var progressBar: ProgressBar
    private lateinit var barraAcciones: LinearLayout
    private lateinit var btnFavoritoGlobal: ImageButton
    private lateinit var btnEditarGlobal: ImageButton
    private lateinit var btnBorrarGlobal: ImageButton
    internal lateinit var txtCodigoActual: TextView

    private lateinit var btnConfiguracion: ImageButton
    private lateinit var mainScrollView: ScrollView

    private lateinit var cacheContainer: CacheContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()

        // Verificar integridad del APK antes de cualquier operación crítica
        if (!verifyAppIntegrity()) {
            Toast.makeText(this, "ERROR DE SEGURIDAD: La aplicación ha sido modificada. Por favor, reinstala la versión oficial.", Toast.LENGTH_LONG).show()
            // finishAffinity alone would leave the process alive, so it is killed as well, and the
            // return keeps the rest of onCreate from running.
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // Verificar integridad de los recursos
        if (!verifyResourcesIntegrity()) {
            Toast.makeText(this, "ERROR DE SEGURIDAD: La aplicación ha sido modificada. Por favor, reinstala la versión oficial.", Toast.LENGTH_LONG).show()
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // These checks run before setContentView, so no view field is initialized if the app is
        // closed here.
        if (!performSecurityChecks()) {
            // Si no pasa las verificaciones de seguridad, cerrar la app
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        setContentView(R.layout.activity_main)

        entradaCodigo = findViewById(R.id.entradaCodigoDns)
        botonBuscar = findViewById(R.id.botonBuscar)
        contenedorResultados = findViewById(R.id.contenedorResultados)
        progressBar = findViewById(R.id.progressBar)
        barraAcciones = findViewById(R.id.barraAcciones)
        btnFavoritoGlobal = findViewById(R.id.btnFavoritoGlobal)
        btnEditarGlobal = findViewById(R.id.btnEditarGlobal)
        btnBorrarGlobal = findViewById(R.id.btnBorrarGlobal)
        btnConfiguracion = findViewById(R.id.btnConfiguracion)
        mainScrollView = findViewById(R.id.mainScrollView)

        // The action bar and current-code label start hidden and are shown only once there is
        // something to act on.
        barraAcciones.visibility = View.GONE

        btnConfiguracion.setOnClickListener {
            mostrarDialogoConfiguracion()
        }

        txtCodigoActual = findViewById(R.id.txtCodigoActual)
        txtCodigoActual.visibility = View.GONE


        botonBuscar.setOnClickListener {
            // The code is trimmed so that whitespace-only input counts as empty and triggers the
            // toast instead of a search.
            val codigo = entradaCodigo.text.toString().trim()
            if (codigo.isNotEmpty()) buscarStreams(codigo) else showToastSafe("Introduce un código", Toast.LENGTH_SHORT)
        }

        // Focus visible en botón Buscar
        botonBuscar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                botonBuscar.text = "\u25ba BUSCAR"
                botonBuscar.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                botonBuscar.text = "BUSCAR"
                botonBuscar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }

        // Returning true only for the search action consumes it; other editor actions keep their
        // default handling.
        entradaCodigo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { botonBuscar.performClick(); true } else false
        }

        // Focus visible en campo entrada código
        entradaCodigo.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                entradaCodigo.hint = "\u25ba Introduce un código..."
            } else {
                entradaCodigo.hint = "Introduce un código..."
            }
        }


        // The cache system is initialized before the history and the deep link are handled, since
        // both run after it in onCreate.
        handleAppUpdate()
        initializeCacheSystem()
        cargarHistorial()
        procesarDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        procesarDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        L.d("Lifecycle", "onResume llamado")
    }

    override fun onPause() {
        super.onPause()
        L.d("Lifecycle", "onPause llamado")

        // Guardar cache en onPause
        try {
            // Saving is repeated in onPause, onStop and onDestroy because later callbacks may not
            // run once the process is killed; each failure falls back to the emergency save.
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onPause")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onPause: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    override fun onStop() {
        super.onStop()

        // Guardar cache en onStop
        try {
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onStop")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onStop: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelar las corrutinas de la actividad
        try {
            // Cancelling the scope's context stops pending lookups so they do not touch views
            // after the activity is destroyed.
            coroutineContext.cancel()
        } catch (e: Exception) {
            L.w("Lifecycle", "Error cancelando corrutinas: ${e.message}")
        }

        // Guardar cache en onDestroy
        try {
            saveCacheToPrefs()
            L.d("Lifecycle", "Cache saved on onDestroy")
        } catch (e: Exception) {
            L.e("Lifecycle", "Failed to save cache on onDestroy: ${e.message}")
            // Intentar guardado de emergencia
            performEmergencySave()
        }
    }

    /**
     * Guardado de emergencia del cache cuando falla el guardado normal.
     * Las entradas que no se pueden serializar se omiten.
     */
    private fun performEmergencySave() {
        try {
            // Crear backup simple del cache actual
            val cacheSnapshot = cacheContainer.entries.mapValues { (key, entry) ->
                try {
                    Gson().toJson(entry.data)
                } catch (e: Exception) {
                    L.e("Emergency", "Failed to serialize $key: ${e.message}")
                    null
                }
            }.filterValues { it != null }

            // The stored value is a map from key to an already-encoded JSON string, so reading it
            // back needs two decoding steps.
            val cacheJson = Gson().toJson(cacheSnapshot)
            val editor = getPreferenciasCompartidas().edit()
            editor.putString("emergency_cache_simple", cacheJson)

            // commit writes synchronously and reports success, unlike apply, so the outcome can be
            // logged before the activity goes away.
            if (editor.commit()) {
                L.d("Emergency", "Emergency cache saved successfully")
            } else {
                L.e("Emergency", "Emergency cache save failed")
            }
        } catch (e: Exception) {
            L.e("Emergency", "Emergency save completely failed: ${e.message}")
        }
    }

    private fun procesarDeepLink(intent: Intent) {
        if (intent.data?.scheme == SCHEME_OBFUSCATED) {
            // The host part of the URI is used as the code; a URI without a host gives an empty
            // string and is ignored.
            val codigo = intent.data?.host ?: ""
            if (codigo.isNotEmpty()) {
                entradaCodigo.setText(codigo)
                buscarStreams(codigo)
            }
        }
    }

    // LÓGICA DE DOBLE CAPA (JAVA + GOOGLE API)
    private suspend fun consultarDatos(dominio: String): List<String> = withContext(Dispatchers.IO) {
        // Both resolvers are always queried, each in its own try, so one failing resolver yields
        // an empty list instead of aborting the lookup; the API is reached only when both lists
        // are empty.
        val r1 = try { consultarDatosConDnsJava(dominio, DNS_SERVER_GOOGLE_OBFUSCATED) } catch (e: Exception) { emptyList() }
        val r2 = try { consultarDatosConDnsJava(dominio, DNS_SERVER_CLOUDFLARE_OBFUSCATED) } catch (e: Exception) { emptyList() }

        // Sin resultados DNS: recurrir a la API; si también falla, no hay conexión
        if (r1.isEmpty() && r2.isEmpty()) {
            try {
                // A non-empty API result is returned as is, without merging or deduplication; an
                // empty API result is also returned and is not treated as a failure.
                return@withContext consultarDatosConGoogleAPI(dominio)
            } catch (e: Exception) {
                // Any API exception is replaced by a generic message, so callers see one error for
                // "no DNS answers and no API answer" and lose the original cause.
                throw Exception("Sin conexión: No se pudo resolver los datos")
            }
        }

        // Merge DNS results and deduplicate
        return@withContext (r1 + r2).distinct()
    }

    private suspend fun consultarDatosConDnsJava(dominio: String, dnsServer: String): List<String> = withContext(Dispatchers.IO) {
        consultarDatosConDnsJavaWork(dnsServer, dominio)
    }

    private suspend fun consultarDatosConGoogleAPI(dominio: String): List<String> = withContext(Dispatchers.IO) {
        consultarDatosConGoogleAPIWork(dominio)
    }
}
