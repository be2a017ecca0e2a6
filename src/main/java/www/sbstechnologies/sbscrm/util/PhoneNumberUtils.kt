package www.sbstechnologies.sbscrm.util

/**
 * Phone number normalization shared by leads, call logs and session notes.
 */
object PhoneNumberUtils {

    /**
     * Removes spaces, dashes and parentheses, the same characters LeadDao's REPLACE chain strips,
     * so "+1 (555) 010-0100" becomes "+15550100100" and finds the lead stored under either form.
     */
    fun normalize(number: String): String =
        number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "")
}
