/*
 * Chooses the first fragment for the current flow and answers questions about it that depend on
 * the flow. getStartingFragment first resets the internal document types and then dispatches on
 * the flow type. VIZ flows lead to document selection, the VIZ instructions animation or the VIZ
 * screen, and NFC-only flows lead to the NFC screen. Each path logs a start event when the flow
 * has a tracker. The other queries read flow or session settings and fall back to defaults when
 * none exists.
 */
package com.pelmelin.core.viewmodels

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.events.NFCProcessStarted
import com.pelmelin.core.events.VIZProcessStarted
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.flows.base.NFCOnlyFlowInterface
import com.pelmelin.core.flows.base.VIZFlowInterface
import com.pelmelin.core.fragments.BaseFragment
import com.pelmelin.core.repositories.FragmentClassRepository
import com.pelmelin.core.repositories.InstructionsRepository
import com.pelmelin.core.repositories.NFCInfoRepository
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.utils.ReflectionUtils

class ReadIDViewModel internal constructor(
        private val readIDDataRepository: ReadIDDataRepository = ServiceLocator.readIDDataRepository,
        private val fragmentClassRepository: FragmentClassRepository = ServiceLocator.fragmentClassRepository,
        private val instructionsRepository: InstructionsRepository = ServiceLocator.instructionsRepository,
        private val nfcInfoRepository: NFCInfoRepository = ServiceLocator.nfcInfoRepository
) : ViewModel() {

    /**
     * In this class it is only reached after the type check in getStartingFragment, so the
     * throwing branch is not hit from there.
     */
    private fun getNfcFragment(flow: Flow): Class<out BaseFragment> {
        if (flow is NFCOnlyFlowInterface) {
            flow.readIDTracker?.trackEvent(NFCProcessStarted())

            return fragmentClassRepository.getFragmentClass(ReflectionUtils.NFC.NFC)
        } else {
            throw IllegalStateException("Flow needs to be an instance of NFCOnlyFlowInterface!")
        }
    }

    private fun getVizFragment(flow: Flow): Class<out BaseFragment> {
        if (flow is VIZFlowInterface) {
            flow.readIDTracker?.trackEvent(VIZProcessStarted())

            return when {
                // Document selection wins over instructions. The instructions check uses the
                // internal document type as it stands after the reset in getStartingFragment.
                flow.shouldShowDocumentSelection -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.DOCUMENT_SELECTION)
                instructionsRepository.shouldShowVizInstructions(flow,
                        readIDDataRepository.getInternalDocumentType()) -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ_ANIMATION)
                else -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ)
            }
        } else {
            throw IllegalStateException("Flow needs to be an instance of VIZFlowInterface!")
        }
    }

    /**
     * False when no flow is set.
     */
    fun getAllowScreenshots(): Boolean {
        return readIDDataRepository.getFlow()?.shouldAllowScreenshots
                ?: false
    }

    fun getStartingFragment(): Class<out Fragment> {
        // Runs before dispatch, so getVizFragment reads the document type after this reset.
        readIDDataRepository.resetInternalDocumentTypes()

        val flow = readIDDataRepository.getFlow()

        // VIZFlowInterface is tested first, so a flow that implements both interfaces takes the
        // VIZ path. A null flow throws with the message "Unexpected flow: null".
        return when (flow) {
            is VIZFlowInterface -> getVizFragment(flow)
            is NFCOnlyFlowInterface -> getNfcFragment(flow)
            else -> throw IllegalStateException("Unexpected flow: ${flow?.javaClass?.simpleName}")
        }
    }

    fun getUIResources(): UIResources {
        return readIDDataRepository.getFlow()?.uiResources ?: UIResources()
    }

    /**
     * Tests NFCFlowInterface, not the NFCOnlyFlowInterface used for dispatch, and gives false when
     * there is no flow.
     */
    fun isNfcFlow() = readIDDataRepository.getFlow() is NFCFlowInterface

    /**
     * Does nothing when no session exists.
     */
    fun preloadDeviceNFCLocation() {
        readIDDataRepository.getReadIDSession()?.let {
            nfcInfoRepository.preloadDeviceNFCLocation(it)
        }
    }

    /**
     * True only for an NFC flow whose prevention flag is not set.
     */
    fun shouldShowRemoveDocumentDialog(): Boolean {
        return isNfcFlow() && !readIDDataRepository.getShouldPreventRemoveDocumentDialog()
    }
}
