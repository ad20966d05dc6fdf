/*
 * Drives SessionReplay under Robolectric. Construction points curtains at the test's
 * WindowManagerGlobal, then creates the SessionReplay and an activity controller. open() shows and
 * draws the screen, settle() advances the main looper, and events() reads the session's file back.
 * The extension functions below walk the stored rrweb JSON: they pick full snapshots, flatten the
 * node tree, find elements by data-name, read attributes and decode pictures.
 */
package example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import android.view.WindowManagerGlobal
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import curtains.Curtains
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.zip.InflaterInputStream

/** Plays the host app: creates SessionReplay as an app does, opens the screen, reads what was stored. */
class ExampleHost(privacyConfig: PrivacyConfig = PrivacyConfig(), val sessionId: Long = 42L) {
    init {
        // Robolectric makes a new WindowManagerGlobal for each test, while curtains watches the root
        // views of the first one only: hand curtains' list to the new one, and drop the listeners
        // of earlier tests' SessionReplays.
        val spy = Curtains::class.java.getDeclaredField("rootViewsSpy\$delegate")
            .apply { isAccessible = true }.let { (it.get(null) as Lazy<*>).value!! }
        // This same list object becomes mViews, so root views the new global adds are visible to
        // curtains.
        val rootViews = spy.javaClass.getDeclaredField("delegatingViewList").apply { isAccessible = true }.get(spy)
        (rootViews as MutableList<*>).clear()
        WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .set(WindowManagerGlobal.getInstance(), rootViews)
        Curtains.onRootViewsChangedListeners.clear()
    }

    /**
     * Property initialisers run after the init block above, so this SessionReplay registers on the
     * already cleared curtains state.
     */
    val replay = SessionReplay(RuntimeEnvironment.getApplication(), sessionId, privacyConfig)
    val controller: ActivityController<ExampleActivity> = Robolectric.buildActivity(ExampleActivity::class.java)
    val activity: ExampleActivity get() = controller.get()

    /** Opens the screen; [prepare] runs on the created activity before it is shown. */
    fun open(prepare: (ExampleActivity) -> Unit = {}) = apply {
        // Only create() runs first, so prepare's changes are in place before the first snapshot.
        prepare(controller.create().get())
        // Robolectric lays the window out but never draws it: draw it after each pre-draw, as a device does.
        val decorView = activity.window.decorView
        decorView.viewTreeObserver.addOnPreDrawListener {
            // The draw is posted instead of done inside the pre-draw callback, onto a fresh bitmap
            // of the decor's size. Returning true lets the traversal continue.
            decorView.post {
                decorView.draw(Canvas(Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)))
            }
            true
        }
        // settle() after showing lets the first draw and the queued snapshot work run.
        controller.start().postCreate(null).resume().visible()
        settle()
    }

    /** Lets the screen draw and the replay's queue run. */
    fun settle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) }

    /** The stored events of the session, unpacked, oldest first. */
    fun events(): List<JsonObject> {
        // Waiting for an empty task on the store executor makes the read follow store work queued
        // before it.
        replay.storeExecutor.submit {}.get()
        // There is one file per session id. With no file yet, the result is empty.
        val file = File(File(RuntimeEnvironment.getApplication().filesDir, "session_replay"), "$sessionId")
        if (!file.exists()) return emptyList()
        return file.readLines().map { line ->
            val json = InflaterInputStream(Base64.decode(line, Base64.NO_WRAP).inputStream()).reader().readText()
            JsonParser.parseString(json).asJsonObject
        }
    }
}

/** The FullSnapshot events among [events]. */
fun List<JsonObject>.fullSnapshots() = filter { it["type"].asInt == 2 }

/** Every element of a FullSnapshot's tree, parents before children. */
fun JsonObject.elements(): List<JsonObject> {
    // Uses a snapshot event's data.node, or else the object itself, so it works on events and
    // elements alike.
    val node = getAsJsonObject("data")?.getAsJsonObject("node") ?: this
    return listOf(node) + (node.getAsJsonArray("childNodes")?.flatMap { it.asJsonObject.elements() } ?: emptyList())
}

fun JsonObject.named(name: String) = elements().filter { it.attribute("data-name") == name }

fun JsonObject.attribute(name: String): String? = getAsJsonObject("attributes")?.get(name)?.asString

fun JsonObject.children() = getAsJsonArray("childNodes").map { it.asJsonObject }

/** The element's picture, decoded, or null without one. */
fun JsonObject.picture(): Bitmap? {
    // The picture is the Base64 text after base64, in the style, up to the closing parenthesis. A
    // missing style or no match gives null.
    val base64 = Regex("base64,([^)]*)\\)").find(attribute("style") ?: "")?.groupValues?.get(1) ?: return null
    val bytes = Base64.decode(base64, Base64.NO_WRAP)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
