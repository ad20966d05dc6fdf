/*
 * Turns an HTTP status code and optional body into the matching AnalyticsResponse subtype; the
 * body is parsed as JSON only for the codes whose response carries it.
 */
package com.amplitude.core.utilities.http

import org.json.JSONObject

internal object HttpResponse {
    fun createHttpResponse(
        code: Int,
        responseBody: String?,
    ): AnalyticsResponse =
        when (code) {
            HttpStatus.SUCCESS.code -> SuccessResponse()
            HttpStatus.BAD_REQUEST.code -> BadRequestResponse(JSONObject(responseBody))
            HttpStatus.PAYLOAD_TOO_LARGE.code -> PayloadTooLargeResponse(JSONObject(responseBody))
            HttpStatus.TOO_MANY_REQUESTS.code -> TooManyRequestsResponse(JSONObject(responseBody))
            HttpStatus.TIMEOUT.code -> TimeoutResponse()
            else -> {
                // Any unlisted code becomes a FailedResponse with a body built by the fallback
                // parser.
                FailedResponse(parseResponseBodyOrGetDefault(responseBody))
            }
        }

    /**
     * A null or empty body gives an empty object, and a non-JSON body such as Bad gateway becomes
     * {"error": "Bad gateway"}.
     */
    private fun parseResponseBodyOrGetDefault(responseBody: String?): JSONObject {
        val jsonObject = JSONObject()

        if (responseBody.isNullOrEmpty()) {
            return jsonObject
        }

        try {
            return JSONObject(responseBody)
        } catch (_: Exception) {
            jsonObject.put("error", responseBody)
        }

        return jsonObject
    }
}
