// Stand-in for Firebase's top-level Firebase object, which can't be had here; provideInstance()
// extends it and reads nothing from it.
package provider

object ServiceScope
