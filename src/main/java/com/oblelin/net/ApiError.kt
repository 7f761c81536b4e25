/*
 * An exception that carries an integer code alongside its optional message.
 */
package com.oblelin.net

class ApiError(val code: Int, message: String?) : Exception(message)
