/*
 * Calls the SoftPOS configuration web app through a Ktor HttpClient. Each public suspend method
 * logs the call, then passes a private request-builder extension to the inherited performRequest
 * or performTransactionRequest, which sends the request and decodes the response type named in the
 * call. Every builder sets the HTTP method, points the endpoint at
 * SecureChannelWebapp.SoftPOSConfig with a versioned path, adds any body, and applies headers
 * last. The methods share no mutable state, so they can be called in any order. Only enable and
 * loadCombinedKey use the transaction variant, and loadCombinedKey converts its response into
 * CombinedKeyData.
 */
package com.adyen.ipp.common

import com.adyen.ipp.api.internal.configuration.DeviceEnablementRemoteDataSource
import com.adyen.ipp.api.internal.configuration.KeyLoadingRemoteDataSource
import com.adyen.ipp.api.internal.keymanagement.model.CombinedKeyData
import com.adyen.ipp.api.internal.payment.data.api.model.enablement.EnablementTokenRequest
import com.adyen.ipp.api.internal.payment.data.api.model.enablement.EnablementTokenRequestData
import com.adyen.ipp.api.internal.payment.data.api.model.enablement.EnablementTokenResponse
import com.adyen.ipp.api.internal.payment.data.api.model.transaction.logs.LinesApiRequest
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.methodCall
import com.adyen.ipp.networking.api.SecureChannelWebapp
import com.adyen.ipp.networking.api.setEndpoint
import com.adyen.ipp.networking.api.data.KtorPosApi
import com.adyen.ipp.networking.api.repository.TraceParentPspReferenceRepositoryHelper
import com.github.michaelbull.result.map
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

/**
 * One instance serves four data-source interfaces, and every request goes through the same client
 * and logger.
 */
internal class KtorSoftPosConfigApi(val logger: Logger, val client: HttpClient, traceParentPspReferenceRepositoryHelper: TraceParentPspReferenceRepositoryHelper) : KtorPosApi(logger, traceParentPspReferenceRepositoryHelper), KeyLoadingRemoteDataSource, DeviceEnablementRemoteDataSource, SoftPosConfigDataSource, SoftPosConfigSource {

    /**
     * GET with no body, the same as configureConfigurationRequest except for the resources path.
     */
    private fun HttpRequestBuilder.configureResourcesRequest() {
        method = HttpMethod.Get
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v4/configuration/resources")
        applyHeaders()
    }

    private fun HttpRequestBuilder.configureConfigurationRequest() {
        method = HttpMethod.Get
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v4/configuration")
        applyHeaders()
    }

    /**
     * POST with no body; the call is made only for its SeedResponse.
     */
    private fun HttpRequestBuilder.configureSeedRequest() {
        method = HttpMethod.Post
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v4/configuration/seed")
        applyHeaders()
    }

    private fun HttpRequestBuilder.configureSdkExpiryRequest() {
        method = HttpMethod.Post
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v1/diagnosis/sdkExpiry")
        applyHeaders()
    }

    /**
     * The caller's data is wrapped in an EnablementTokenRequest before being set as the body, so
     * the sent JSON has that wrapper's shape.
     */
    private fun HttpRequestBuilder.configureEnableRequest(data: EnablementTokenRequestData) {
        method = HttpMethod.Post
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v3/devices/enablement/nyc1/enable")
        setBody(EnablementTokenRequest(data))
        applyHeaders()
    }

    /**
     * The raw data and pin byte arrays are placed into a LoadKeysRequest unchanged, with no
     * copying or encoding here.
     */
    private fun HttpRequestBuilder.configureLoadKeysRequest(data: ByteArray, pin: ByteArray) {
        method = HttpMethod.Post
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v4/keys/load")
        setBody(LoadKeysRequest(requestData = data, requestPin = pin))
        applyHeaders()
    }

    /**
     * Only this builder passes a transaction id to applyHeaders, and that id can be null; the
     * request body is set as given.
     */
    private fun HttpRequestBuilder.configureTransactionLogsRequest(request: LinesApiRequest?, transactionId: String?) {
        method = HttpMethod.Post
        setEndpoint(SecureChannelWebapp.SoftPOSConfig, "v3/logs")
        setBody(request)
        applyHeaders(transactionId)
    }

    /**
     * Returns the raw HttpResponse without decoding it into a model, unlike the other calls.
     */
    suspend fun transactionLogs(request: LinesApiRequest?, transactionId: String?) = run {
        logger.methodCall("KtorSoftPosConfigApi", "transactionLogs")
        client.performRequest<HttpResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureTransactionLogsRequest(request, transactionId) })
    }

    suspend fun configuration() = run {
        logger.methodCall("KtorSoftPosConfigApi", "configuration")
        client.performRequest<ConfigurationResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureConfigurationRequest() })
    }

    suspend fun configurationResources() = run {
        logger.methodCall("KtorSoftPosConfigApi", "configurationResources")
        client.performRequest<ConfigurationResourcesResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureResourcesRequest() })
    }

    suspend fun sdkExpiry() = run {
        logger.methodCall("KtorSoftPosConfigApi", "sdkExpiry")
        client.performRequest<SdkExpiryResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureSdkExpiryRequest() })
    }

    suspend fun seed() = run {
        logger.methodCall("KtorSoftPosConfigApi", "seed")
        client.performRequest<SeedResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureSeedRequest() })
    }

    /**
     * Uses performTransactionRequest, unlike the configuration calls, and returns
     * EnablementTokenResponse without mapping it.
     */
    override suspend fun enable(data: EnablementTokenRequestData) = run {
        logger.methodCall("KtorSoftPosConfigApi", "enable")
        client.performTransactionRequest<EnablementTokenResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureEnableRequest(data) })
    }

    override suspend fun loadCombinedKey(data: ByteArray, pin: ByteArray) = run {
        logger.methodCall("KtorSoftPosConfigApi", "loadCombinedKey")
        // Result.map changes only a success value, so a failed request reaches the caller
        // unchanged as the same error.
        client.performTransactionRequest<LoadKeysResponse>(requestNameForLoggingAndTracing = "KtorSoftPosConfigApi", configure = { configureLoadKeysRequest(data, pin) }).map {
            // Arguments are positional, so their order (tmk, data, dataKsn, pin, pinKsn) must
            // match the CombinedKeyData constructor.
            CombinedKeyData(
                it.tmk,
                it.data,
                it.dataKsn,
                it.pin,
                it.pinKsn
            )
        }
    }
}
