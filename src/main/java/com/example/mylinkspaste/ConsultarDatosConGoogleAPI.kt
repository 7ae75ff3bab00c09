/*
 * Looks up a domain's TXT records through a JSON-over-HTTP DNS endpoint and returns their text.
 * The request is blocking I/O on the calling thread, since nothing switches dispatcher, so callers
 * must run it off the main thread. The body is gunzipped when the server says so, parsed by Gson
 * into GoogleDnsResponse, then cleaned of quotes.
 */
package com.example.mylinkspaste

import com.example.mylinkspaste.MainActivity.GoogleDnsResponse
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

suspend fun consultarDatosConGoogleAPI(dominio: String): List<String> {
    try {
        val urlConsulta = getGoogleDnsUrl(dominio)
        val connection = URL(urlConsulta).openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT_OBFUSCATED + " (Android)")
            setRequestProperty("Accept-Encoding", "gzip, deflate")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Connection", "close")
        }

        // Any reply other than 200 stops here, though the outer catch replaces this message.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw Exception("Error de conexión")
        }

        // Only a Content-Encoding of exactly gzip is unwrapped; any other value is read as is.
        val inputStream = if (connection.contentEncoding == "gzip") {
            GZIPInputStream(connection.inputStream)
        } else {
            connection.inputStream
        }

        val respuesta = inputStream.bufferedReader().use { it.readText() }
        val googleResponse = Gson().fromJson(respuesta, GoogleDnsResponse::class.java)

        // Status 0 means the lookup worked; a null or empty Answer list falls through to the
        // throws below.
        if (googleResponse.Status == 0 && !googleResponse.Answer.isNullOrEmpty()) {
            // Solo registros TXT (tipo 16)
            val resultados = googleResponse.Answer
                .filter { it.type == 16 }
                .map { answer ->
                    var cleanData = (answer.data ?: "").trim()
                    // Example: "abc" "def" loses its outer quotes to become abc" "def, and the
                    // join below turns it into abcdef.
                    if (cleanData.startsWith("\"") && cleanData.endsWith("\"")) {
                        cleanData = cleanData.substring(1, cleanData.length - 1)
                    }
                    // Une los fragmentos de un TXT partido en varias cadenas
                    cleanData.replace("\" \"", "")
                }
                .filter { it.isNotEmpty() }

            if (resultados.isNotEmpty()) {
                return resultados
            }
        }

        // A successful status with no usable TXT text reaches the final throw instead.
        if (googleResponse.Status != 0) {
            throw Exception("Error de estado")
        }

        throw Exception("Sin datos disponibles")

    } catch (e: Exception) {
        // Every failure, including the throws above and Gson errors, ends as this one message, so
        // callers can't tell the causes apart.
        throw Exception("Error de red")
    }
}
