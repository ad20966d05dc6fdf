/*
 * Builds and logs one multi-line report of the reflected Compose classes, fields and methods that
 * the replay reads, guarded by a diagnostics flag. Each line prints one ReflectionCache value. The
 * final line reports the time spent building the report, which includes reading every listed
 * value.
 */
package norlavo.layout

import app.replay.support.ReflectionCache
import com.amplitude.android.sessionreplay.SessionReplay
import kotlin.time.TimeSource

/**
 * Logs reflection availability diagnostics.
 */
class ReflectionDiagnostics(private val replay: SessionReplay) {

    /**
     * Emits diagnostics only when reflection diagnostics are enabled.
     */
    fun run() {
        val logger = replay.norlaVoLogger
        // When the flag is false, no reflection value is read and nothing is logged.
        if (ReflectionCache.diagnosticsEnabled.value) {
            val message = buildString {
                // The mark is taken inside buildString, so the elapsed time covers the value
                // lookups and string building but not the logging.
                val mark = TimeSource.Monotonic.markNow()
                append("Reflection utils")
                append('\n')
                // A member that was not found prints as the text null, because string templates
                // render null that way.
                append("Root Owner class: ${ReflectionCache.rootOwnerClass.value}")
                append('\n')
                append("getRoot Method: ${ReflectionCache.getRootMethod.value}")
                append('\n')
                append("LayoutNode class: ${ReflectionCache.layoutNodeClass.value}")
                append('\n')
                append("ComposeCanvas class: ${ReflectionCache.composeCanvasClass.value}")
                append('\n')
                append("LayoutNode children Field: ${ReflectionCache.childrenField.value}")
                append('\n')
                append("LayoutNode children Method: ${ReflectionCache.childrenMethod.value}")
                append('\n')
                append("LayoutNode measure policy: ${ReflectionCache.measurePolicyField.value}")
                append('\n')
                append("NodeChain class: ${ReflectionCache.nodeChainClass.value}")
                append('\n')
                append("NodeChain head field: ${ReflectionCache.headField.value}")
                append('\n')
                append("LayoutNode nodes field: ${ReflectionCache.nodesField.value}")
                append('\n')
                append("Node chain current field: ${ReflectionCache.currentField.value}")
                append('\n')
                append("Modifier.Node child field: ${ReflectionCache.childField.value}")
                append('\n')
                append("Modifier.Node kindSet field: ${ReflectionCache.kindSetField.value}")
                append('\n')
                append("BackwardsCompatNode class: ${ReflectionCache.backwardsCompatNodeClass.value}")
                append('\n')
                append("BackwardsCompatNode.Element field: ${ReflectionCache.elementField.value}")
                append('\n')
                append("Reflection utils time: ${mark.elapsedNow()}")
            }
            // The message is built before this call and the lambda only returns it, so the cost is
            // paid whether or not the logger uses it.
            logger.log { message }
        }
    }
}
