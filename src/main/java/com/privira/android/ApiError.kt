/*
 * Failed HTTP response holding its status, server error code and display message.
 */
package com.privira.android

class ApiError(val status: Int, val code: String, message: String) : Exception(message)
