package galletix.Admin

/**
 * The one setting for the backend address: the system property `galletix.backend` (for example
 * http://127.0.0.1:8080/backend/) takes the place of everything up to "/backend/" in each address
 * the code builds. Unset or empty, every address stays the code's own.
 */
object Backend {
    fun url(address: String): String {
        val base = System.getProperty("galletix.backend")?.ifEmpty { null } ?: return address
        return base + address.substringAfter("/backend/")
    }
}
