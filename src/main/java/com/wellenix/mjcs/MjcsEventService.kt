package com.wellenix.mjcs

import android.content.Context

/**
 * Carries the SDK's events to the host inside the app's process: the screens and the host each
 * register, the host sets its listeners, and the screens read them when something happens. The
 * one instance lives while anyone is registered.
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

    /** Ends [context]'s registration; the last one to leave takes the listeners with it. */
    fun unregisterService(context: Context) {
        synchronized(MjcsEventService) {
            registered.remove(context)
            if (registered.isEmpty() && instance === this) instance = null
        }
    }

    companion object {
        private var instance: MjcsEventService? = null
        private val registered = mutableSetOf<Context>()

        /** Registers [context] and hands it the running service, which is made on first use. */
        @JvmStatic
        fun registerService(context: Context, onRegistered: (MjcsEventService) -> Unit) {
            val service = synchronized(this) {
                registered.add(context)
                instance ?: MjcsEventService().also { instance = it }
            }
            onRegistered(service)
        }
    }
}
