package com.wellenix.mjcs

import android.content.Context

/**
 * Carries the SDK's events to the host inside the app's process: the screens and the host each
 * register, the host sets its listeners, and the screens read them when something happens. The
 * one instance lives while anyone is registered. Registrations are counted, so a screen may leave
 * with another context than the one it came with (its activity, then the application).
 */
class MjcsEventService private constructor() {

    @Volatile
    internal var customerJourneyEventListener: CustomerJourneyEventListener? = null
        private set

    @Volatile
    internal var multiJourneyDefinitionListener: MultiJourneyDefinitionListener? = null
        private set

    fun setCustomerJourneyEventListener(listener: CustomerJourneyEventListener?) {
        customerJourneyEventListener = listener
    }

    fun setMultiJourneyDefinitionListener(listener: MultiJourneyDefinitionListener?) {
        multiJourneyDefinitionListener = listener
    }

    /** Ends one registration; the last one to leave takes the listeners with it. */
    @Suppress("UNUSED_PARAMETER")
    fun unregisterService(context: Context) {
        synchronized(MjcsEventService) {
            if (instance !== this) return
            registrations--
            if (registrations <= 0) {
                registrations = 0
                instance = null
            }
        }
    }

    companion object {
        private var instance: MjcsEventService? = null
        private var registrations = 0

        /** Registers [context] and hands it the running service, which is made on first use. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun registerService(context: Context, onRegistered: (MjcsEventService) -> Unit) {
            val service = synchronized(this) {
                registrations++
                instance ?: MjcsEventService().also { instance = it }
            }
            onRegistered(service)
        }
    }
}
