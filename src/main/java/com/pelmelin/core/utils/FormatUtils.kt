/*
 * Reorders date strings between compact and configured layouts, parses dd.MM.yyyy dates and masks
 * personal text, taking layouts from where the letters Y, M and D appear in a DateFormat.
 */
package com.pelmelin.core.utils

import com.pelmelin.core.configuration.DateFormat
import com.pelmelin.core.flows.base.Flow
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object FormatUtils {

    private const val TAG = "FormatUtils"

    /**
     * Offsets come from where Y, M and D first appear in the enum name, so the name must use two
     * letters per part at the same positions as the input; with a name of DDMMYY, 251299 becomes
     * 991225.
     */
    fun formatDateToYYMMDD(dateFormat: DateFormat, dateString: String): String {
        if (dateString.length != 6) {
            throw IllegalArgumentException("Unsupported date format \"$dateString\"!")
        }

        val dateFormatString = dateFormat.name
        val index: Int = dateFormatString.indexOf('Y')

        val year = dateString.substring(index, index + 2)
        val month = dateString.substring(dateFormatString.indexOf('M'), dateFormatString.indexOf('M') + 2)
        val day = dateString.substring(dateFormatString.indexOf('D'), dateFormatString.indexOf('D') + 2)

        return year + month + day
    }

    fun formatStringToDate(date: String?): Date? {
        // A null date also lands here, since null?.length is null and not 10.
        return if (date?.length != 10) {
            LogUtils.e(TAG, "formatStringToDate: Unsupported date format \"$date\"!")
            null
        } else try {
            val format =  SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            format.parse(date)
        } catch (parseException: ParseException) {
            LogUtils.e(TAG, "formatStringToDate: Unsupported date format \"$date\"!")
            null
        }
    }

    fun formatDate(flow: Flow, dateString: String?): String {
        if (dateString == null) return ""
        val dateFormatString = flow.dateFormat.toString()
        val separator = flow.dateSeparator.toString()

        // Halving a letter's position gives the slot for that part, assuming two letters per part;
        // with DDMMYY, D, M and Y land in slots 0, 1 and 2, so 991225 joined with a dot gives
        // 25.12.99. Input must be year first, as YYMMDD or YYYYMMDD; any other length is returned
        // unchanged.
        val indexY = dateFormatString.indexOf('Y') / 2
        val indexM = dateFormatString.indexOf('M') / 2
        val indexD = dateFormatString.indexOf('D') / 2

        val dateArray = arrayOfNulls<String>(3)

        return dateString.run {
            when (length) {
                6 -> {
                    dateArray[indexY] = dateString.substring(0, 2) // Year
                    dateArray[indexM] = dateString.substring(2, 4) // Month
                    dateArray[indexD] = dateString.substring(4, 6) // Day

                    dateArray.joinToString(separator = separator)
                }
                8 -> {
                    dateArray[indexY] = dateString.substring(0, 4) // Year
                    dateArray[indexM] = dateString.substring(4, 6) // Month
                    dateArray[indexD] = dateString.substring(6, 8) // Day

                    dateArray.joinToString(separator = separator)
                }
                else -> {
                    this
                }
            }
        }
    }

    fun String.mask(flow: Flow): String {
        return if (flow.shouldMaskPersonalData) {
            // Every character except line terminators, which the regex dot does not match, becomes
            // an asterisk, so the length stays the same.
            this.replace(Regex("."), "*")
        } else {
            this
        }
    }
}
