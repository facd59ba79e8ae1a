/*
 * Lets any ServiceScope obtain the instance returned by SharedInstance.getInstance().
 */
package provider

fun ServiceScope.provideInstance(): SharedInstance = SharedInstance.getInstance()
