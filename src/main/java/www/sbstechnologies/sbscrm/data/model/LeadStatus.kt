package www.sbstechnologies.sbscrm.data.model

import androidx.compose.ui.graphics.Color

/**
 * Sealed class representing the possible states of a Lead in the CRM,
 * each with its display label and color.
 */
sealed class LeadStatus(val label: String, val color: Color) {

    /* Lead just created. */
    object New        : LeadStatus("New",        Color(0xFF2196F3))

    /* A follow-up is pending. */
    object FollowUp   : LeadStatus("Follow-Up",  Color(0xFF9C27B0))

    /* High-interest lead. */
    object Hot        : LeadStatus("Hot",         Color(0xFFFF9800))

    /* Lead converted into a customer. */
    object Customer   : LeadStatus("Customer",   Color(0xFF4CAF50))

    /* Lead is no longer pursued. */
    object Lost       : LeadStatus("Lost",        Color(0xFF9E9E9E))

    /**
     * The list is rebuilt on each read of all. fromLabel turns any unknown or changed stored label
     * into New, and labels must stay distinct because the first match wins.
     */
    companion object {

        /* Returns every defined status, in display order. */
        val all: List<LeadStatus>
            get() = listOf(New, FollowUp, Hot, Customer, Lost)

        /* Maps a stored String back to its LeadStatus object, defaulting to New. */
        fun fromLabel(label: String): LeadStatus =
            all.firstOrNull { it.label == label } ?: New
    }
}
