/*
 * Loads and fetches Nyc info through suspend functions whose bodies are native. The Kotlin side
 * only holds the injected collaborators and a Json instance derived from the injected one. The
 * native library must be loaded by the companion initializer before any external member can run.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.api.android.HostAppInfo
import com.adyen.ipp.maa.api.NycInfoProvider
import ipp_maa.Loader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal class NycInfoService(
    private val repository: CertificateVerifier,
    private val hostAppInfo: HostAppInfo,
    private val cache: NycCache,
    private val client: HttpClient,
    json: Json,
    private val nycInfoProvider: NycInfoProvider,
) : NycInfoLoader {
    /**
     * Builds a new Json that inherits the injected instance's settings and adds configureJson on
     * top, which is native too, so the caller's instance is left as it was.
     */
    private val json: Json = Json(json) { configureJson() }

    external suspend fun loadNycInfo(): Any?

    external suspend fun fetchNycInfo(items: List<*>): Any?

    companion object {
        init {
            // loads the native implementations of this class
            Loader.l(1251373426)
        }

        @JvmStatic
        external fun JsonBuilder.configureJson()
    }
}
