/*
 * JsonTimeLogger with no body of its own; it holds a system time source, a Json instance and a
 * logger.
 */
package com.adyen.ipp.common

import com.adyen.ipp.core.api.android.SystemTime
import com.adyen.ipp.core.logging.api.Logger
import kotlinx.serialization.json.Json

internal class SystemTimeJsonLogger(
    @JvmField val systemTime: SystemTime,
    @JvmField val jsonParser: Json,
    @JvmField val logger: Logger
) : JsonTimeLogger
