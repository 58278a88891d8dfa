/*
 * Answers two HTTP paths. /coin turns a coin amount into seconds and passes them to
 * onCoinsInserted. /status reports the timer from AppState as JSON, and any other path gets 404.
 */
package com.garbevel

import fi.iki.elonen.NanoHTTPD

/**
 * Embedded HTTP server.
 * Hardware reports a coin insertion with:
 *   GET /coin?amount=1
 * and GET /status returns the timer state as JSON.
 */
class CoinServer(
    port: Int,
    private val secondsPerPeso: Int,
    private val onCoinsInserted: (seconds: Int) -> Unit
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        return when {
            session.uri == "/coin" && session.method == Method.GET -> {
                // A missing or non-numeric amount counts as 1. For example, amount=3 with
                // secondsPerPeso 60 gives 180 and the reply "OK:180s".
                val amount = session.parameters["amount"]?.firstOrNull()?.toIntOrNull() ?: 1
                val secs = amount * secondsPerPeso
                onCoinsInserted(secs)
                newFixedLengthResponse(Response.Status.OK, "text/plain", "OK:${secs}s")
            }
            // Unlike /coin, this path answers any HTTP method.
            session.uri == "/status" -> {
                val secs = AppState.secondsLeft
                val running = AppState.timerRunning
                newFixedLengthResponse(
                    Response.Status.OK, "application/json",
                    """{"status":"${if (running) "running" else "stopped"}","seconds_left":$secs}"""
                )
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
        }
    }
}
