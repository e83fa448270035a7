/*
 * Clock-related security check detector with native name, evaluate and execute. The companion
 * loads the native code the first time the class is used.
 */
package com.adyen.ipp.maa

import com.adyen.ipp.core.api.android.SystemTime
import ipp_maa.Loader

class ClockCheckDetector(
    private val timestampSource: TimestampSource,
    systemTime: SystemTime,
) : SecurityCheckDetector {
    override val name: String
        external get

    /**
     * A null result is allowed, so callers must handle no verdict.
     */
    override external fun evaluate(input: CheckInput): Boolean?

    override suspend external fun execute(context: CheckContext): Any?

    companion object {
        init {
            // loads the native implementations of this class
            Loader.l(232549354)
        }
    }
}
