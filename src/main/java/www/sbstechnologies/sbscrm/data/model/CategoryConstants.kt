/*
 * Holds the fixed category code strings and maps each one to a description, emoji, status list and
 * colors, with helpers that pick a default status, color or priority for a given code. Every
 * lookup is an exact string match by map key or when branch, so an unknown or differently cased
 * code gets each helper's fallback rather than an error. IGNORE is predefined but not
 * user-selectable.
 */
package www.sbstechnologies.sbscrm.data.model

import androidx.compose.ui.graphics.Color

/**
 * Lead categories, their statuses, colors and descriptions.
 */
object CategoryConstants {
    
    // ============ CATEGORY CODES ============
    const val CAT_LEAD = "LEAD"
    const val CAT_CLIENT = "CLIENT"
    const val CAT_TEAM = "TEAM"
    const val CAT_PARTNER = "PARTNER"
    const val CAT_PERSONAL = "PERSONAL"
    const val CAT_IGNORE = "IGNORE"
    /**
     * UNCATEGORIZED has an emoji, statuses and colors but no description, and it is in neither
     * category list below.
     */
    const val CAT_UNCATEGORIZED = "UNCATEGORIZED"
    
    // ============ USER-SELECTABLE CATEGORIES ============
    /** Categories the user can explicitly choose */
    val selectableCategories = listOf(
        CAT_LEAD,
        CAT_CLIENT,
        CAT_TEAM,
        CAT_PARTNER,
        CAT_PERSONAL
    )
    
    // ============ ALL PREDEFINED CATEGORIES ============
    val predefinedCategories = listOf(
        CAT_LEAD,
        CAT_CLIENT,
        CAT_TEAM,
        CAT_PARTNER,
        CAT_PERSONAL,
        CAT_IGNORE
        // UNCATEGORIZED is not included here
    )
    
    // ============ CATEGORY DESCRIPTIONS ============
    val categoryDescriptions = mapOf(
        CAT_LEAD to "Potential customers in sales pipeline",
        CAT_CLIENT to "Active and past customers",
        CAT_TEAM to "Internal company contacts",
        CAT_PARTNER to "External business relationships",
        CAT_PERSONAL to "Family, friends, personal services",
        CAT_IGNORE to "Spam, blocked, and unwanted calls"
    )
    
    // Dot emojis for each category
    val categoryEmojis = mapOf(
        CAT_LEAD to "\uD83D\uDFE2",
        CAT_CLIENT to "\uD83D\uDD35",
        CAT_TEAM to "\uD83D\uDFE3",
        CAT_PARTNER to "\uD83D\uDFE0",
        CAT_PERSONAL to "\uD83E\uDE77",
        CAT_IGNORE to "\u26AB",
        CAT_UNCATEGORIZED to "\u26AA"
    )
    
    // ============ PREDEFINED STATUSES BY CATEGORY ============
    val categoryStatusMap = mapOf(
        CAT_LEAD to listOf("New", "Contacted", "Hot", "Cold"),
        CAT_CLIENT to listOf("Active", "VIP", "At Risk", "Past"),
        CAT_TEAM to listOf("Admin", "Sales", "Tech", "Staff"),
        CAT_PARTNER to listOf("Vendor", "Investor", "Affiliate"),
        CAT_PERSONAL to listOf("Family", "Friend", "Service"),
        CAT_IGNORE to listOf("Spam", "Blocked", "Wrong Number"),
        CAT_UNCATEGORIZED to listOf("New", "Processing")
    )
    
    // ============ COLOR HELPERS ============
    fun getCategoryColor(category: String): Color = categoryColors[category] ?: Color(0xFF9E9E9E)
    
    /**
     * Any key missing here, such as a lowercase "lead", gets grey 0xFF9E9E9E from
     * getCategoryColor.
     */
    private val categoryColors = mapOf(
        CAT_LEAD to Color(0xFF4CAF50),
        CAT_CLIENT to Color(0xFF2196F3),
        CAT_TEAM to Color(0xFF9C27B0),
        CAT_PARTNER to Color(0xFFFF9800),
        CAT_PERSONAL to Color(0xFFE91E63),
        CAT_IGNORE to Color(0xFF757575),
        CAT_UNCATEGORIZED to Color(0xFF9E9E9E)
    )

    
    /**
     * Same RGB values as categoryColors, as text; UNCATEGORIZED and unknown codes share the else
     * value "#9E9E9E", which matches the UNCATEGORIZED Color.
     */
    fun getCategoryColorHex(category: String): String = when (category) {
        CAT_LEAD -> "#4CAF50"
        CAT_CLIENT -> "#2196F3"
        CAT_TEAM -> "#9C27B0"
        CAT_PARTNER -> "#FF9800"
        CAT_PERSONAL -> "#E91E63"
        CAT_IGNORE -> "#757575"
        else -> "#9E9E9E"
    }
    
    /**
     * Light tint per category; UNCATEGORIZED has its own near-white, while unknown codes share the
     * IGNORE grey 0xFFF5F5F5.
     */
    fun getCategoryBgColor(category: String): Color = when (category) {
        CAT_LEAD -> Color(0xFFE8F5E9)
        CAT_CLIENT -> Color(0xFFE3F2FD)
        CAT_TEAM -> Color(0xFFF3E5F5)
        CAT_PARTNER -> Color(0xFFFFF3E0)
        CAT_PERSONAL -> Color(0xFFFCE4EC)
        CAT_IGNORE -> Color(0xFFF5F5F5)
        CAT_UNCATEGORIZED -> Color(0xFFFAFAFA)
        else -> Color(0xFFF5F5F5)
    }
    
    // ============ DEFAULT STATUS HELPERS ============
    fun getDefaultStatus(category: String): String = when (category) {
        // Each default is in that category's categoryStatusMap list; UNCATEGORIZED falls to "New",
        // which is also in its list.
        CAT_LEAD -> "New"
        CAT_CLIENT -> "Active"
        CAT_TEAM -> "Staff"
        CAT_PARTNER -> "Vendor"
        CAT_PERSONAL -> "Friend"
        CAT_IGNORE -> "Spam"
        else -> "New"
    }
    
    // ============ BUSINESS CATEGORIES ============
    fun isBusinessCategory(category: String): Boolean = category in listOf(CAT_LEAD, CAT_CLIENT, CAT_TEAM, CAT_PARTNER)
    
    /**
     * Only these three category and status pairs count; the match is case-sensitive, so ("LEAD",
     * "hot") returns false.
     */
    fun isHighPriority(category: String, status: String): Boolean = when {
        category == CAT_LEAD && status == "Hot" -> true
        category == CAT_CLIENT && status == "VIP" -> true
        category == CAT_CLIENT && status == "At Risk" -> true
        else -> false
    }
    
    fun getStatusesForCategory(category: String): List<String> {
        // An unknown category gets the generic list Active, Inactive instead of an empty list.
        return categoryStatusMap[category] ?: listOf("Active", "Inactive")
    }
    
    fun isValidStatusForCategory(category: String, status: String): Boolean {
        // Reads only categoryStatusMap, so an unknown category gives false for every status,
        // including Active and Inactive.
        return categoryStatusMap[category]?.contains(status) ?: false
    }
}
