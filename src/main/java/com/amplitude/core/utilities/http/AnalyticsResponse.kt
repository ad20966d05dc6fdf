/*
 * Models what an upload's HTTP response meant. It names the status codes that are told apart and
 * gives one response class per outcome. The error kinds keep the server's JSON body, while success
 * and timeout carry nothing.
 */
package com.amplitude.core.utilities.http

import org.json.JSONObject

enum class HttpStatus(val code: Int) {
    SUCCESS(200),
    BAD_REQUEST(400),
    TIMEOUT(408),
    PAYLOAD_TOO_LARGE(413),
    TOO_MANY_REQUESTS(429),
}

/** What an upload's HTTP response meant. */
sealed class AnalyticsResponse

class SuccessResponse : AnalyticsResponse()

class BadRequestResponse(val body: JSONObject) : AnalyticsResponse()

class PayloadTooLargeResponse(val body: JSONObject) : AnalyticsResponse()

class TooManyRequestsResponse(val body: JSONObject) : AnalyticsResponse()

class TimeoutResponse : AnalyticsResponse()

class FailedResponse(val body: JSONObject) : AnalyticsResponse()
