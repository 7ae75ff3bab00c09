/*
 * Looks up TXT records for a domain through the given DNS server and returns the text of each
 * record. Every failure, including an empty answer, surfaces as one generic exception.
 */
package com.example.mylinkspaste

import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TXTRecord

internal fun consultarDatosConDnsJava(dnsServer: String, dominio: String): List<String> {
    try {
        // 1. Validación rápida
        try {
            // Fails early with "Incompatible" when java.time.Duration cannot be loaded.
            Class.forName("java.time.Duration")
        } catch (e: ClassNotFoundException) {
            throw Exception("Incompatible")
        }

        // 2. Configuración DNS
        val resolver = SimpleResolver(dnsServer)
        // A failure to set the timeout is ignored.
        try { resolver.setTimeout(5) } catch (e: Exception) {}

        val lookup = Lookup(dominio, org.xbill.DNS.Type.TXT)
        lookup.setResolver(resolver)

        // Ejecutamos la consulta
        val records = lookup.run()

        // 3. Procesar resultados
        if (records != null && records.isNotEmpty()) {
            val resultados = records.mapNotNull { record ->
                if (record is TXTRecord) {
                    /**
                     * The strings of a record are joined without a separator, so ["ab","cd"] gives
                     * "abcd". Records with no strings are dropped.
                     */
                    record.strings?.takeIf { it.isNotEmpty() }?.joinToString("")
                } else {
                    null
                }
            }
            if (resultados.isNotEmpty()) return resultados
        }
        throw Exception("Sin datos")
    } catch (e: Exception) {
        // Capturamos cualquier error
        throw Exception("Método no disponible")
    }
}
