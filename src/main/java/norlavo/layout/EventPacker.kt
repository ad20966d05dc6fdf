/*
 * Turns an RREvent into one storable text line. The injected toJson gives the JSON, which is
 * deflated and then Base64-encoded.
 */
package norlavo.layout

import android.util.Base64
import com.amplitude.sessionreplay.transform.rrweb.RREvent
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Packs an event for storage: its JSON, deflated and Base64-encoded on one line.
 */
class EventPacker(private val toJson: (RREvent) -> String) {
    fun pack(event: RREvent): String {
        val out = ByteArrayOutputStream()
        // Closing the stream through use flushes the final compressed block before out is read.
        DeflaterOutputStream(out).use { it.write(toJson(event).toByteArray()) }
        // NO_WRAP keeps the result on one line, so a file can hold one event per line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
