/*
 * Ties each link opening mode to a text label that toString returns and fromString matches.
 */
package app.links

enum class LinkOpenMode(private val text: String) {
    IN_APP_WEBVIEW("webview"),
    BROWSER("browser"),
    REPLACE_CONTENT("replacement");

    override fun toString(): String {
        return text
    }

    companion object {
        /**
         * Label match ignores case; null or unknown names return null.
         */
        fun fromString(name: String?): LinkOpenMode? {
            for (value in values()) {
                if (value.text.equals(name, true)) {
                    return value
                }
            }
            return null
        }
    }
}
