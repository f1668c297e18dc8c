/*
 * Stand-in for the LEGIC mobile SDK: answers from the back end (registration, synchronisation,
 * file requests). Delivered on the main looper.
 */
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.SdkStatus

interface BackendEventListener {
    /** Answer to initiateRegistrationWithBackend. */
    fun backendRegistrationInitializedEvent(status: SdkStatus)

    /** Answer to registerWithBackend: success once the back end accepted the token. */
    fun backendRegistrationFinishedEvent(status: SdkStatus)

    fun backendSynchronizeStartEvent()

    /** The local files now match what the back end has deployed to this device. */
    fun backendSynchronizeDoneEvent(status: SdkStatus)

    fun backendRequestAddNeonFileDoneEvent(status: SdkStatus)

    /** Answer to requestRemoveNeonFile. */
    fun backendRequestRemoveNeonFileDoneEvent(status: SdkStatus)

    /** A synchronisation added or removed this file locally. */
    fun backendNeonFileChangedEvent(neonFile: NeonFile)

    fun backendUnregisteredEvent(status: SdkStatus)
}
