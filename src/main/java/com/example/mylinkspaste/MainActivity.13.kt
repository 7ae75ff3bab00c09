package com.example.mylinkspaste

import android.app.Activity
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope

class MainActivity : Activity(), CoroutineScope {

    // ====================== MODELOS ======================

    data class ElementoStream(
        @SerializedName("name") val name: String,
        @SerializedName("url") val url: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("ref") val ref: String? = null,
        @SerializedName("subLinks") val subLinks: List<ElementoStream>? = null,
        // Campos de control (solo runtime)
        @Transient var expandido: Boolean? = false,
        @Transient var expandible: Boolean? = false,
        // Para recordar de qué grupo vienen (opcional)
        @Transient var parentName: String? = null
    )

    /**
     * Gson maps the capitalised JSON keys "Status" and "Answer" by name, so they must not be
     * renamed. Answer is nullable because a response with no records may omit it.
     */
    data class GoogleDnsResponse(
        @SerializedName("Status") val Status: Int,
        @SerializedName("Answer") val Answer: List<DnsAnswer>?
    )

    /**
     * Type holds the numeric DNS record type, not a name. Data is nullable, so read it only after
     * checking it is present.
     */
    data class DnsAnswer(
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: Int,   // 1 = A, 5 = CNAME
        @SerializedName("data") val data: String?
    )

    /**
     * The fields are mutable with defaults, so an entry can be built from a code alone and renamed
     * or starred later.
     */
    data class HistorialItem(
        var codigo: String,
        var nombre: String = "",
        var favorito: Boolean = false
    )

}
