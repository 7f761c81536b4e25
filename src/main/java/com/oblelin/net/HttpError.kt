/*
 * An exception that carries an integer code alongside its optional message, shaped like ApiError.
 */
package com.oblelin.net

class HttpError(val code: Int, message: String?) : Exception(message)
