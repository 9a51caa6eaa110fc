/*
 * Builds the ordered list of rows for the page that shows the result of a document read, using the
 * flow, session and NFC result held by the repository. The list is computed once, when the view
 * model is created, and published through a read-only LiveData. buildItems calls the section
 * builders in a fixed order, and each one appends to the same mutable list. Each builder returns
 * early when its data is absent or the flow does not allow it. The personal and document builders
 * end by calling removeTrailingSectionHeader on the shared list.
 */
package com.pelmelin.nfc.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.NFCResultDataMode
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.resultpage.model.ResultPageDrivingLicenceCategory
import com.pelmelin.core.resultpage.model.ResultPageDrivingLicenceHeader
import com.pelmelin.core.resultpage.model.ResultPageImage
import com.pelmelin.core.resultpage.model.ResultPageItem
import com.pelmelin.core.resultpage.model.ResultPageLabelText
import com.pelmelin.core.resultpage.model.ResultPageMrzText
import com.pelmelin.core.resultpage.model.ResultPageSectionHeader
import com.pelmelin.core.utils.FormatUtils
import com.pelmelin.nfc.R
import com.pelmelin.nfc.flows.base.NFCFlow
import com.pelmelin.nfc.results.NFCResult
import com.pelmelin.nfc.utils.getDocumentLines
import com.pelmelin.nfc.utils.getNFCResult
import com.pelmelin.nfc.utils.hasDocumentDataToShow
import com.pelmelin.nfc.utils.hasFaceImageToShow
import com.pelmelin.nfc.utils.hasSignatureImageToShow
import com.pelmelin.nfc.utils.hasVerificationResultToShow
import nl.galtatia.mrtd.model.CategoryInfo
import nl.galtatia.mrtd.model.DocumentContent
import nl.galtatia.mrtd.model.EDLDocumentContent
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * The repository defaults to the one from ServiceLocator, but any ReadIDDataRepository can be
 * passed to the constructor.
 */
internal class ResultPageViewModel(
    private val readIDDataRepository: ReadIDDataRepository = ServiceLocator.readIDDataRepository
) : ViewModel() {

    /**
     * Observers get the list as LiveData and cannot change it. Only this class writes to
     * mutableItems.
     */
    val items: LiveData<List<ResultPageItem>>
        get() = mutableItems

    private val mutableItems = MutableLiveData<List<ResultPageItem>>()

    /**
     * Kotlin runs initializers and init blocks in declaration order. This block must stay below
     * mutableItems, or that field would still be null here.
     */
    init {
        // Assigning value (rather than posting it) asserts the main thread, so the view model must
        // be created on the main thread.
        mutableItems.value = buildItems()
    }

    private fun buildItems(): List<ResultPageItem> {
        // Without a flow the page gets an empty list, not even the placeholder, because every
        // later step needs the flow or its uiResources.
        val flow = readIDDataRepository.getFlow() ?: return listOf()
        val readIDSession = readIDDataRepository.getReadIDSession()
        val nfcResult = readIDDataRepository.getNFCResult()
        val items = mutableListOf<ResultPageItem>()

        addFaceImageItems(items, flow, nfcResult)
        addVerificationItems(items, flow, readIDSession)
        // The data mode is read only for an NFCFlow. Any other flow, or a missing configuration or
        // mode, falls to the else branch, and no personal or document rows are added. The other
        // sections still run.
        when ((flow as? NFCFlow)?.nfcResultScreenConfiguration?.getNFCResultDataMode()) {
            NFCResultDataMode.ALL -> addFullItems(items, flow, readIDSession)
            NFCResultDataMode.SIMPLE -> addSimpleItems(items, flow, readIDSession)
            else -> {}
        }
        // Signature, chip lines and the placeholder always come after the data sections, whatever
        // the data mode.
        addSignatureItems(items, flow, nfcResult)
        addMrzItems(items, flow, readIDSession)
        addEmptyPlaceholder(items, flow.uiResources)
        return items
    }

    // Add items for important information
    private fun addSimpleItems(items: MutableList<ResultPageItem>, flow: Flow, readIDSession: ReadIDSession?) {
        // With no session or no document content, the simple data sections are skipped entirely.
        val documentContent = readIDSession?.documentContent ?: return

        addSimplePersonalItems(items, flow, documentContent)
        addSimpleDocumentItems(items, flow, documentContent)
    }

    private fun addSimplePersonalItems(
        items: MutableList<ResultPageItem>,
        flow: Flow,
        documentContent: DocumentContent
    ) {
        val uiResources = flow.uiResources
        items.add(ResultPageSectionHeader(uiResources, R.string.readid_personal_information))

        // The first name comes from secondaryIdentifier and the last name from primaryIdentifier.
        addLabelValue(items, uiResources, R.string.readid_first_name, documentContent.secondaryIdentifier)
        addLabelValue(items, uiResources, R.string.readid_last_name, documentContent.primaryIdentifier)
        // Gender and nationality are added only for ICAO content. Gender is passed as a string
        // resource from getGenderStringRes rather than as text.
        if (documentContent is ICAODocumentContent) {
            addLabelResValue(items, uiResources, R.string.readid_gender, getGenderStringRes(documentContent.gender))
            addLabelValue(items, uiResources, R.string.readid_nationality, documentContent.interpretedNationality)
        }
        addLabelValue(
            items, uiResources, R.string.readid_date_of_birth, FormatUtils.formatDate(flow, documentContent.dateOfBirth)
        )
        // Place and country of birth are shown in the simple view only for driving licence
        // content.
        if (documentContent is EDLDocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_place_of_birth, documentContent.placeOfBirth)
            addLabelValue(items, uiResources, R.string.readid_country_of_birth, documentContent.countryOfBirth)
        }
        // The personal number goes through FormatUtils' mask extension with the flow. A null
        // number stays null.
        addLabelValue(
            items, uiResources, R.string.readid_personal_number,
            documentContent.personalNumber?.let { FormatUtils.run { it.mask(flow) } }
        )
        removeTrailingSectionHeader(items)
    }

    // Add items for detailed information
    private fun addPersonalItems(items: MutableList<ResultPageItem>, flow: Flow, documentContent: DocumentContent) {
        val uiResources = flow.uiResources

        items.add(ResultPageSectionHeader(uiResources, R.string.readid_personal_information))
        // Title is checked in its own ICAO block so that it comes before name of holder.
        if (documentContent is ICAODocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_title, documentContent.title)
        }
        addLabelValue(items, uiResources, R.string.readid_name_of_holder, documentContent.nameOfHolder)
        addLabelValue(items, uiResources, R.string.readid_first_name, documentContent.secondaryIdentifier)
        addLabelValue(items, uiResources, R.string.readid_last_name, documentContent.primaryIdentifier)
        if (documentContent is ICAODocumentContent) {
            // otherNames is joined with the default ", " separator, so ["Ann", "Marie"] becomes
            // "Ann, Marie".
            addLabelValue(items, uiResources, R.string.readid_other_names, documentContent.otherNames?.joinToString())
            addLabelResValue(items, uiResources, R.string.readid_gender, getGenderStringRes(documentContent.gender))
            addLabelValue(items, uiResources, R.string.readid_nationality, documentContent.interpretedNationality)
        }

        addLabelValue(items, uiResources, R.string.readid_date_of_birth, FormatUtils.formatDate(flow, documentContent.dateOfBirth))
        // Driving licence content has single place and country values. For ICAO content, place of
        // birth and address are lists joined with ", ".
        if (documentContent is EDLDocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_place_of_birth, documentContent.placeOfBirth)
            addLabelValue(items, uiResources, R.string.readid_country_of_birth, documentContent.countryOfBirth)
        } else if (documentContent is ICAODocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_place_of_birth, documentContent.placeOfBirth?.joinToString())
            addLabelValue(items, uiResources, R.string.readid_address, documentContent.permanentAddress?.joinToString())
            addLabelValue(items, uiResources, R.string.readid_profession, documentContent.profession)
            addLabelValue(items, uiResources, R.string.readid_telephone, documentContent.telephone)
            addLabelValue(items, uiResources, R.string.readid_custodian, documentContent.custodian)
        }

        addLabelValue(
            items, uiResources, R.string.readid_personal_number,
            documentContent.personalNumber?.let { FormatUtils.run { it.mask(flow) } }
        )
        removeTrailingSectionHeader(items)
    }

    private fun addSimpleDocumentItems(
        items: MutableList<ResultPageItem>,
        flow: Flow,
        documentContent: DocumentContent
    ) {
        val uiResources = flow.uiResources

        // This holds only the document code, number, issuing country, expiry and categories. The
        // full variant adds issuing authority and date of issue.
        items.add(ResultPageSectionHeader(uiResources, R.string.readid_document_information))
        if (documentContent is ICAODocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_document_code, documentContent.documentCode)
        }
        // The document number is masked the same way as the personal number.
        addLabelValue(items, uiResources, R.string.readid_document_number, documentContent.documentNumber?.let { FormatUtils.run { it.mask(flow) } })
        addLabelValue(items, uiResources, R.string.readid_issuing_country, documentContent.interpretedIssuingCountry)
        addLabelValue(items, uiResources, R.string.readid_date_of_expiry, FormatUtils.formatDate(flow, documentContent.dateOfExpiry))
        if (documentContent is EDLDocumentContent) {
            // Categories collapse to one string. For example, dated A, B and BE plus an undated AM
            // go through these steps: AM is dropped for lacking dates, B is dropped because BE
            // exists, and the rest are sorted to give "A-BE".
            addLabelValue(items, uiResources, R.string.readid_driving_licences, formatCategories(documentContent.categories))
        }
        removeTrailingSectionHeader(items)
    }

    // Add items for document information
    private fun addDocumentItems(items: MutableList<ResultPageItem>, flow: Flow, documentContent: DocumentContent) {
        val uiResources = flow.uiResources

        items.add(ResultPageSectionHeader(uiResources, R.string.readid_document_information))
        if (documentContent is ICAODocumentContent) {
            addLabelValue(items, uiResources, R.string.readid_document_code, documentContent.documentCode)
        }
        addLabelValue(items, uiResources, R.string.readid_document_number, documentContent.documentNumber?.let { FormatUtils.run { it.mask(flow) } })
        addLabelValue(items, uiResources, R.string.readid_issuing_authority, documentContent.issuingAuthority)
        addLabelValue(items, uiResources, R.string.readid_issuing_country, documentContent.interpretedIssuingCountry)
        // Date of issue appears only in the full view, formatted per flow like the other dates.
        addLabelValue(items,  uiResources, R.string.readid_date_of_issue, FormatUtils.formatDate(flow, documentContent.dateOfIssue))
        addLabelValue(items, uiResources, R.string.readid_date_of_expiry, FormatUtils.formatDate(flow, documentContent.dateOfExpiry))
        if (documentContent is EDLDocumentContent) {
            // This uses the same compressed category string as the simple view. The full view also
            // adds a per-category table afterwards.
            addLabelValue(items, uiResources, R.string.readid_driving_licences, formatCategories(documentContent.categories))
        }
        removeTrailingSectionHeader(items)
    }

    private fun addFullItems(items: MutableList<ResultPageItem>, flow: Flow, readIDSession: ReadIDSession?) {
        // Like the simple variant, this does nothing when there is no document content.
        val documentContent = readIDSession?.documentContent ?: return

        addPersonalItems(items, flow, documentContent)
        addDocumentItems(items, flow, documentContent)
        // Only driving licence content gets the category table, placed after the document section.
        if (documentContent is EDLDocumentContent) {
            addDrivingLicenceItems(items, flow, documentContent.categories)
        }
    }

    // Add items for verification information
    private fun addVerificationItems(items: MutableList<ResultPageItem>, flow: Flow, readIDSession: ReadIDSession?) {
        // The section needs a session, and the flow must allow verification results to be shown.
        if (readIDSession == null || !flow.hasVerificationResultToShow(readIDSession)) {
            return
        }
        // A session without a verification status adds nothing, not even the header.
        val verificationStatus = readIDSession.nfcSession.verificationStatus ?: return
        // getVerificationResult yields a pair: a success flag and a string resource id used as the
        // row value.
        val (success, message) = getVerificationResult(verificationStatus, readIDSession)
        // A null color keeps the default styling. On failure, both the header and the value use
        // the error color.
        val color = if (success) null else UIResources.ReadIDColor.ERROR_COLOR
        items.add(ResultPageSectionHeader(flow.uiResources, R.string.readid_verification_information, color))
        items.add(
            ResultPageLabelText(
                flow.uiResources,
                R.string.readid_verification_result,
                valueResId = message,
                valueColor = color,
                addTopDivider = false
            )
        )
    }

    // Add items for face image information
    private fun addFaceImageItems(items: MutableList<ResultPageItem>, flow: Flow, nfcResult: NFCResult?) {
        if (nfcResult == null || !flow.hasFaceImageToShow(nfcResult)) {
            return
        }
        // Even when the flow allows it, a missing face image leaves out the whole section, header
        // included.
        val faceImage = nfcResult.faceImage ?: return
        items.add(
            ResultPageSectionHeader(flow.uiResources, R.string.readid_face_image)
        )
        items.add(
            ResultPageImage(
                faceImage,
                R.dimen.readid_face_image_width,
                contentDescriptionResId = R.string.readid_face_image_description,
                transitionName = "transition_name_face_image",
                screenName = "nfc_face_image"
            )
        )
    }

    // Add items for signature image information
    private fun addSignatureItems(items: MutableList<ResultPageItem>, flow: Flow, nfcResult: NFCResult?) {
        if (nfcResult == null || !flow.hasSignatureImageToShow(nfcResult)) {
            return
        }
        // The signature section works like the face image section: it needs an NFC result, the
        // flow's permission, and a non-null image.
        val signatureImage = nfcResult.signatureImage ?: return
        items.add(
            ResultPageSectionHeader(flow.uiResources, R.string.readid_signature)
        )
        items.add(
            ResultPageImage(
                signatureImage,
                R.dimen.readid_signature_image_width,
                contentDescriptionResId = R.string.readid_signature,
                transitionName = "transition_name_signature_image",
                screenName = "nfc_signature_image"
            )
        )
    }

    // Add items for mrz chip information
    private fun addMrzItems(items: MutableList<ResultPageItem>, flow: Flow, readIDSession: ReadIDSession?) {
        // getDocumentLines takes a nullable session as its receiver, so it is called before the
        // null check below.
        val lines = readIDSession.getDocumentLines()
        if (readIDSession == null || lines == null || !flow.hasDocumentDataToShow(readIDSession)) {
            return
        }
        // Only ICAO and driving licence content get a header. Any other content type returns with
        // nothing added.
        val headerRes = when (readIDSession.documentContent) {
            is ICAODocumentContent -> R.string.readid_mrz_from_chip
            is EDLDocumentContent -> R.string.readid_sai_from_chip
            else -> return
        }
        items.add(ResultPageSectionHeader(flow.uiResources, headerRes))
        // Each line is masked per the flow, and only the first line gets a top margin.
        lines.forEachIndexed { i, line ->
            items.add(ResultPageMrzText(flow.uiResources, FormatUtils.run { line.mask(flow) }, addTopMargin = i == 0))
        }
    }

    // Format driving categories for display e.g. with AM-A2-A
    private fun formatCategories(categoryInfoList: List<CategoryInfo?>?): String = categoryInfoList.orEmpty()
        .asSequence()
        .filterNotNull()
        // Skip categories without any validity dates
        .filter { !it.dateOfIssuance.isNullOrEmpty() || !it.dateOfExpiry.isNullOrEmpty() }
        .mapNotNull { it.drivingCategory }
        .distinct()
        // Drop a category when its E variant (e.g. BE for B) is also present
        .let { sequence ->
            sequence.filter { category -> sequence.none { otherCategory -> otherCategory == "${category}E" } }
        }
        .sorted()
        .joinToString("-")

    /**
     * Add a section with one row per driving licence category to the list, if there are any categories.
     */
    private fun addDrivingLicenceItems(
        items: MutableList<ResultPageItem>,
        flow: Flow,
        categories: List<CategoryInfo?>?
    ) {
        // A null or empty list adds nothing. A non-empty list whose entries all lack dates still
        // adds both headers, with no category rows.
        if (categories.isNullOrEmpty()) {
            return
        }

        items.add(ResultPageSectionHeader(flow.uiResources, R.string.readid_driving_licences))
        items.add(ResultPageDrivingLicenceHeader(flow.uiResources))
        // Unlike the string built for the document section, this has no distinct step and no
        // E-variant removal, so every dated entry gets its own row. compareBy sorts null
        // categories first.
        val sortedItems = categories
            .filterNotNull()
            // Skip categories without any validity dates
            .filter { !it.dateOfIssuance.isNullOrEmpty() || !it.dateOfExpiry.isNullOrEmpty() }
            // Sort them by category name
            .sortedWith(compareBy { it?.drivingCategory })
        // Only the last row gets a bottom margin, and a null category name shows as an empty
        // string.
        sortedItems.forEachIndexed { i, item ->
            items.add(
                ResultPageDrivingLicenceCategory(
                    uiResources = flow.uiResources,
                    imageResId = getDrivingCategoryIcon(item),
                    name = item.drivingCategory.orEmpty(),
                    dateOfIssuance = FormatUtils.formatDate(flow, item.dateOfIssuance),
                    dateOfExpiry = FormatUtils.formatDate(flow, item.dateOfExpiry),
                    addBottomMargin = i == sortedItems.size - 1
                )
            )
        }
    }
}
