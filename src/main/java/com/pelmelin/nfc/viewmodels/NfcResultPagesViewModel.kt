/*
 * Decides the heading and the tabs of the NFC result screen from the document type, session, flow
 * and NFC result held in the shared repository. Both public properties are computed once, when the
 * view model is constructed, so a later change in the repository does not show here. The two
 * navigation methods pass a request naming Finish to navigateTo.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.fragments.BasePagerFragment.Page
import com.pelmelin.core.fragments.Finish
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.utils.NavigationRequest
import com.pelmelin.core.viewmodels.NavigatableViewModel
import com.pelmelin.nfc.R
import com.pelmelin.nfc.fragments.NfcDataResultFragment
import com.pelmelin.nfc.fragments.NfcResultPageFragment
import com.pelmelin.nfc.utils.getNFCResult
import com.pelmelin.nfc.utils.isNfcResultVisible
import com.pelmelin.nfc.utils.isSecurityResultVisible

internal class NfcResultPagesViewModel(
    private val repository: ReadIDDataRepository = ServiceLocator.readIDDataRepository
) : NavigatableViewModel() {

    /**
     * Property initializers run in declaration order after the constructor property is set, so
     * repository is ready here and the title is resolved before the pages.
     */
    val titleResId: Int = resolveTitleResId()
    val pages: List<Page> = buildPages()

    /**
     * The data page always comes before the security page; with a null flow both checks fail and
     * the list is empty.
     */
    private fun buildPages(): List<Page> {
        val pages = mutableListOf<Page>()
        val session = repository.getReadIDSession()

        val flow = repository.getFlow()

        if (flow?.isNfcResultVisible(session, repository.getNFCResult()) == true) {
            pages.add(Page(R.string.readid_data, NfcDataResultFragment::class.java))
        }

        if (flow?.isSecurityResultVisible() == true) {
            pages.add(Page(R.string.readid_security, NfcResultPageFragment::class.java))
        }

        return pages
    }

    /**
     * Any type not listed, including a null type, falls back to the passport title; e.g. a TD2
     * identity card gets the identity card title.
     */
    private fun resolveTitleResId(): Int = when (repository.getInternalDocumentType()) {
        InternalDocumentType.PASSPORT -> R.string.readid_nfc_result_title_passport
        InternalDocumentType.IDENTITY_CARD_TD1,
        InternalDocumentType.IDENTITY_CARD_TD2 -> R.string.readid_nfc_result_title_identity_card
        InternalDocumentType.EU_DRIVING_LICENCE,
        InternalDocumentType.DRIVING_LICENCE -> R.string.readid_nfc_result_title_driving_licence
        else -> R.string.readid_nfc_result_title_passport
    }

    fun navigateToFinish() {
        navigateTo(NavigationRequest.NextToFragment(Finish::class.java))
    }

    fun navigateBack() {
        navigateTo(NavigationRequest.BackToFragment(Finish::class.java))
    }
}
