package com.talvivan.ovfactoryconfig.model

/**
 * The outcome of a command sent to the device or the backend; message is the error text when it
 * failed.
 */
data class CommandResult(val success: Boolean, val message: String?)
