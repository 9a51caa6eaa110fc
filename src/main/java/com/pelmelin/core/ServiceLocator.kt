/*
 * Keeps one lazily built set of repositories in a process-wide object, so code in the module can
 * reach them without passing a Context around. init must run before any getter except
 * fragmentClassRepository, or requireContainer throws IllegalStateException. A Container holds the
 * application context and one ReadIDDataRepository, and builds each other repository on first
 * access. Repositories that need the ReadIDDataRepository or the NFCInfoRepository all share the
 * same instance. destroy drops the container, so the next init starts from scratch.
 */
package com.pelmelin.core

import android.annotation.SuppressLint
import android.content.Context

import com.pelmelin.core.repositories.FailureRepository
import com.pelmelin.core.repositories.FragmentClassRepository
import com.pelmelin.core.repositories.InstructionsRepository
import com.pelmelin.core.repositories.LoggingRepository
import com.pelmelin.core.repositories.NFCInfoRepository
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.repositories.ResourcesRepository
import com.pelmelin.core.repositories.SessionRepository

/**
 * The lint warning is suppressed because the object keeps a Context; init stores the application
 * context taken from whatever Context it is given.
 */
@SuppressLint("StaticFieldLeak")
internal object ServiceLocator {
    /**
     * Null before init and after destroy; a forced init replaces it wholesale.
     */
    private var container: Container? = null

    val loggingRepository: LoggingRepository
        get() {
            return requireContainer().loggingRepository2
        }

    /**
     * Makes Java callers see getNFCInfoRepository instead of the default getNfcInfoRepository.
     */
    @get:JvmName("getNFCInfoRepository")
    val nfcInfoRepository: NFCInfoRepository
        get() {
            return requireContainer().nfcInfoRepository2
        }

    val resourcesRepository: ResourcesRepository
        get() {
            return requireContainer().resourcesRepository2
        }

    val readIDDataRepository: ReadIDDataRepository
        get() {
            return requireContainer().readIDDataRepository2
        }

    val sessionRepository: SessionRepository
        get() {
            return requireContainer().sessionRepository2
        }

    val failureRepository: FailureRepository
        get() {
            return requireContainer().failureRepository2
        }

    val instructionsRepository: InstructionsRepository
        get() {
            return requireContainer().instructionsRepository2
        }

    val applicationContext: Context
        get() {
            return requireContainer().applicationContext
        }

    /**
     * Unlike the other getters, this works without init and builds a new instance on every access.
     */
    val fragmentClassRepository: FragmentClassRepository
        get() {
            return FragmentClassRepository()
        }

    private class Container(
        val applicationContext: Context,
        private val readIDDataRepository: ReadIDDataRepository
    ) {
        private val instructionsRepository = lazy { InstructionsRepository(this.applicationContext) }
        private val loggingRepository =
            lazy { LoggingRepository(this.applicationContext, this.readIDDataRepository) }
        private val nfcInfoRepository = lazy { NFCInfoRepository(this.applicationContext) }
        /**
         * Reading nfcInfoRepository.value here means the first session access also creates the NFC
         * repository, and both getters then share that instance.
         */
        private val sessionRepository =
            lazy {
                SessionRepository(
                    this.applicationContext,
                    this.nfcInfoRepository.value,
                    this.readIDDataRepository
                )
            }
        private val resourcesRepository = lazy { ResourcesRepository(this.applicationContext) }
        private val failureRepository = lazy { FailureRepository(this.readIDDataRepository) }

        internal val loggingRepository2: LoggingRepository
            get() = this.loggingRepository.value

        internal val nfcInfoRepository2: NFCInfoRepository
            get() = this.nfcInfoRepository.value

        internal val resourcesRepository2: ResourcesRepository
            get() = this.resourcesRepository.value

        /**
         * Not lazy, because init passes it in ready-made.
         */
        internal val readIDDataRepository2: ReadIDDataRepository
            get() = this.readIDDataRepository

        internal val sessionRepository2: SessionRepository
            get() = this.sessionRepository.value

        internal val failureRepository2: FailureRepository
            get() = this.failureRepository.value

        internal val instructionsRepository2: InstructionsRepository
            get() = this.instructionsRepository.value
    }

    /**
     * After this, every getter except fragmentClassRepository throws until init runs again;
     * repositories already handed out stay with their holders.
     */
    internal fun destroy() {
        this.container = null
    }

    /**
     * With force false, a repeated call keeps the existing container and its cached repositories.
     * With force true, it builds a new container around a fresh ReadIDDataRepository.
     */
    internal fun init(context: Context, force: Boolean) {
        if (force || this.container == null) {
            val application = context.getApplicationContext()
            val repository = ReadIDDataRepository()
            this.container = Container(application, repository)
        }
    }

    private fun requireContainer(): Container {
        // Reads the field once, so the null check and the return see the same value.
        val localContainer = container
        if (localContainer == null) {
            throw IllegalStateException("Service locator not initialized".toString())
        }
        return localContainer
    }
}
