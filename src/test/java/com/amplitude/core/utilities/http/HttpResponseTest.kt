/*
 * Checks that createHttpResponse maps status codes to response types and keeps the body as JSON.
 */
package com.amplitude.core.utilities.http

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpResponseTest {
    private val body = """{"code":1}"""

    @Test
    fun statusCodesGiveTheirResponses() {
        assertTrue(HttpResponse.createHttpResponse(200, null) is SuccessResponse)
        assertEquals(body, (HttpResponse.createHttpResponse(400, body) as BadRequestResponse).body.toString())
        assertEquals(body, (HttpResponse.createHttpResponse(413, body) as PayloadTooLargeResponse).body.toString())
        assertEquals(body, (HttpResponse.createHttpResponse(429, body) as TooManyRequestsResponse).body.toString())
        assertTrue(HttpResponse.createHttpResponse(408, null) is TimeoutResponse)
    }

    @Test
    fun otherCodesFailWithTheParsedBody() {
        // An unlisted code such as 502 gives a FailedResponse. A JSON body passes through, plain
        // text is wrapped under error, and null or empty becomes {}.
        fun failed(responseBody: String?) = (HttpResponse.createHttpResponse(502, responseBody) as FailedResponse).body.toString()
        assertEquals(body, failed(body))
        assertEquals("""{"error":"Bad Gateway"}""", failed("Bad Gateway"))
        assertEquals("{}", failed(null))
        assertEquals("{}", failed(""))
    }
}
