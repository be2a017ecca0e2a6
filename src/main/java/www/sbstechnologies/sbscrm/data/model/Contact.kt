package www.sbstechnologies.sbscrm.data.model

/**
 * Data class representing a phone contact with basic information.
 */
data class Contact(
    val id: String,
    val name: String,
    val phoneNumber: String,
    val photoUri: String? = null
)
