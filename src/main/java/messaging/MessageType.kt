package messaging

enum class MessageType(private val nameValue: String) {
	IAM("iam"),
	NOTIFICATION("notification");

	/**
	 * Compares name of the MessageType with provided string
	 */
	fun equalsName(otherName: String): Boolean {
		return nameValue == otherName
	}

	/**
	 * Returns a name of MessageType in lower case
	 */
	override fun toString(): String {
		return nameValue
	}

	companion object {
		/**
		 * Returns a matched entity of MessageType from provided string.
		 * If no entity is matched then returns MessageType.NOTIFICATION entity.
		 */
		@JvmStatic
		fun fromString(s: String?): MessageType {
			// Null and unknown names both fall back to NOTIFICATION, so parsing never fails;
			// matching is exact and case-sensitive.
			when (s) {
				null -> {
					return NOTIFICATION
				}

				NOTIFICATION.nameValue -> {
					return NOTIFICATION
				}

				IAM.nameValue -> {
					return IAM
				}
				else -> {
					return NOTIFICATION
				}
			}
		}
	}
}
