package com.example.calnevan

import java.io.IOException

/**
 * The PC answered with an HTTP status other than the expected one. It is an IOException, so
 * request retries and recoverableConnectionFailure look at its code.
 */
class ServerResponseException(val code: Int) : IOException("Risposta del PC: HTTP $code")
