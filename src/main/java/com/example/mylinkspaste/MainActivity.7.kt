package com.example.mylinkspaste

import android.app.Activity
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : Activity(), CoroutineScope {
    var isUpdatingCache = false
    lateinit var txtCodigoActual: TextView
    private val referenciasVisitadas = mutableSetOf<String>()

    // Recursively fetch and flatten data, expanding category references
    suspend fun obtenerDatosRecursivo(codigo: String, acumulador: MutableList<ElementoStream>, 
                                             referenciasVisitadas: MutableSet<String>, 
                                             updateCache: Boolean = false, isManualForce: Boolean = false) {
        // The visited set is shared across the whole recursion, so a category that references
        // itself or an ancestor is expanded only once and cycles terminate. Duplicate references
        // later in the tree are skipped silently.
        if (referenciasVisitadas.contains(codigo)) return
        referenciasVisitadas.add(codigo)
        
        // Update status visualization if in background update
        if (isUpdatingCache) {
            // The TextView must be touched on the main thread, while this function may run on a
            // background dispatcher.
            withContext(Dispatchers.Main) {
                val currentText = txtCodigoActual.text.toString()
                // Any previous status in parentheses is stripped first, so repeated calls replace
                // the download note instead of stacking them.
                val currentBase = if (currentText.contains("(")) {
                    currentText.substringBefore("(").trim()
                } else {
                    currentText.trim()
                }
                
                // Codes longer than 8 characters are shortened to the first and last 4 around an
                // ellipsis. For example, a 12-character code shows as its first 4, then "...",
                // then its last 4.
                val truncatedCodigo = if (codigo.length > 8) {
                    "${codigo.take(4)}...${codigo.takeLast(4)}"
                } else {
                    codigo
                }
                txtCodigoActual.text = "$currentBase (DESCARGANDO: $truncatedCodigo...)"
            }
        }
        
        try {
            var data: List<ElementoStream>? = null
            var source = ""
            
            // 1. Busca en cache primero (si no es forzado)
            val cachedEntry = getCachedData(codigo)
            if (cachedEntry != null && !cachedEntry.isExpired && !isManualForce) {
                data = cachedEntry.data
                source = "valid_cache"
                L.d("Cache", "Using valid cache for $codigo (Age: ${cachedEntry.ageMinutes} min)")
            } else {
                // 2. Consulta fresca si no hay cache válida o si es forzado
                val dominioConsulta = "$codigo.$DOMAIN_SUFFIX_OBFUSCATED"
                try {
                    val registrosDns = consultarDatos(dominioConsulta)
                    if (registrosDns.isEmpty()) {
                        // An empty DNS answer falls back to the cache even when it has expired.
                        // Without any cache entry the reference contributes nothing and returns
                        // without throwing.
                        if (cachedEntry != null) {
                            data = cachedEntry.data
                            source = "expired_cache_fallback"
                            L.w("Cache", "DNS failed for $codigo, using expired cache")
                        } else {
                            L.e("Cache", "No DNS data and no cache for $codigo")
                            return
                        }
                    } else {
                        val candidates = mutableListOf<List<ElementoStream>>()
                        registrosDns.forEach { reg ->
                            try {
                                val dec = decodificarDatos(reg)
                                if (dec.isNotEmpty()) candidates.add(dec)
                            } catch (e: Exception) {
                                // Ignorar registros que fallen al decodificarse por separado
                            }
                        }
                        
                        // Among several decodable records, the one with the most elements wins.
                        data = if (candidates.isNotEmpty()) {
                            // Si hay varios, nos quedamos con el más grande
                            val selected = candidates.maxByOrNull { it.size } ?: candidates[0]
                            L.d("Cache", "Seleccionada mejor versión DNS entre ${candidates.size} opciones")
                            selected
                        } else {
                            // Si ninguno funcionó individualmente, intentar la unión de todos (posible fragmentación real)
                            val selected = try {
                                // When no single record decodes to a non-empty list, the records
                                // are treated as fragments of one payload and joined in the order
                                // returned. Any decode failure here becomes a generic exception,
                                // which the outer handler catches.
                                decodificarDatos(registrosDns.joinToString(""))
                            } catch (e: Exception) {
                                throw Exception("Datos corruptos o incompletos")
                            }
                            L.d("Cache", "Decodificado como mosaico de registros (fragmentos)")
                            selected
                        }
                        
                        val cachedSize = cachedEntry?.data?.size ?: 0
                        // Rollback guard: with more than 10 cached items, a fresh result under 80%
                        // of the cache size is discarded unless forced. For example, 20 cached
                        // items give a threshold of 16, so a DNS answer with 15 keeps the cached
                        // list. Small caches of 10 or fewer items are never protected.
                        if (!isManualForce && cachedSize > 10 && data.size < (cachedSize * 0.8).toInt()) {
                            L.w("Cache", "Rollback DNS detectado (${data.size} vs $cachedSize). Ignorando para mantener versión más completa.")
                            data = cachedEntry?.data
                            source = "rollback_prevention"
                        } else {
                            // The cache is only rewritten when forced, missing, expired or
                            // meaningfully changed. This avoids needless writes on every refresh
                            // with identical data.
                            val needsSave = isManualForce || cachedEntry == null || cachedEntry.isExpired || hasSignificantChanges(data!!, cachedEntry.data)
                            if (needsSave) {
                                setCachedData(codigo, data!!)
                                L.d("Cache", "Actualizado caché para $codigo (Forzado: $isManualForce)")
                            }
                            source = if (isManualForce) "dns_forced" else "dns_fresh"
                        }
                    }
                } catch (e: Exception) {
                    if (cachedEntry != null) {
                        data = cachedEntry.data
                        source = "cache_after_dns_error"
                        L.w("Cache", "DNS error for $codigo: ${e.message}, using cache")
                    } else {
                        L.e("Cache", "DNS error and no cache for $codigo: ${e.message}")
                        // A failure is rethrown only when nothing has been accumulated yet. Once
                        // earlier references produced elements, a failing reference is skipped so
                        // that partial results survive.
                        if (acumulador.isEmpty()) throw e
                        return
                    }
                }
            }

            if (data == null) return
            
            // Process the elements
            procesarElementosStream(data, acumulador, referenciasVisitadas, updateCache, source, isManualForce)
        } catch (e: Exception) {
            L.e("Cache", "Error in obtenerDatosRecursivo for $codigo: ${e.message}")
            val cachedData = getCachedData(codigo)
            if (cachedData == null) {
                if (acumulador.isEmpty()) throw e
                L.w("Cache", "Skipping failed reference $codigo")
            } else {
                // Last resort: process whatever is still cached for this reference
                L.d("Cache", "Using cache as last resort for $codigo")
                // The emergency path passes updateCache as false. Nested references reached from
                // here still check the shared visited set, so ones already expanded are not
                // fetched again.
                procesarElementosStream(cachedData.data, acumulador, referenciasVisitadas, false, "emergency_cache", isManualForce)
            }
        }
    }

    private suspend fun procesarElementosStream(elementos: List<ElementoStream>, acumulador: MutableList<ElementoStream>, 
                                              referenciasVisitadas: MutableSet<String>, updateCache: Boolean, 
                                              dataSource: String?, isManualForce: Boolean) {
        for (elemento in elementos) {
            // Category elements are never added themselves; only their expanded contents reach the
            // accumulator. A category with a null ref falls through and is added as a regular
            // element.
            if (elemento.type == "category" && elemento.ref != null) {
                // Recursive call for category references
                obtenerDatosRecursivo(elemento.ref, acumulador, referenciasVisitadas, updateCache, isManualForce)
            } else {
                // Procesar el expandible (sublinks) ANTES de añadirlo al acumulador.
                if (!elemento.subLinks.isNullOrEmpty()) {
                    // The sublinks are marked and parented before the element is added, so
                    // consumers of the accumulator always see a complete state.
                    elemento.expandible = true
                    // Colapsado por defecto
                    elemento.expandido = false
                    elemento.subLinks.forEach { subLink ->
                        subLink.parentName = elemento.name
                        procesarSubLinkRecursivo(subLink)
                    }
                } else {
                    elemento.expandible = false
                    elemento.expandido = false
                }
                // Add regular elements to accumulator
                acumulador.add(elemento)
            }
        }
    }

}
