/*
 * A suspendable task that encrypts one remote log entry and writes the encrypted entity back to
 * the log database.
 */
package com.adyen.ipp.core

import com.adyen.ipp.core.logging.api.e
import com.adyen.ipp.core.logging.internal.remote.LogsStorageDatabase
import com.adyen.ipp.core.logging.internal.remote.RemoteLogWrapper
import kotlinx.coroutines.CoroutineScope

private class LogEncryptingLambda(
    private val database: LogsStorageDatabase,
    private val wrapper: RemoteLogWrapper,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null from encrypt ends the task with an error log, and the database is left untouched.
        val entity = database.encrypt(wrapper)
            ?: return e(
                database.logger,
                "LogsStorageDatabase",
                "Cannot encrypt log `${wrapper.log}`"
            )

        // This runs only after encryption has succeeded.
        database.updateDatabase(LogEntityUpdate(database, entity, null))
    }
}
