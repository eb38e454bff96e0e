/* Stand-in for the UID2 SDK: use before initialisation. */
package com.uid2

class InitializationException(message: String) : Exception(message)
