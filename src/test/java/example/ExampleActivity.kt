/*
 * Builds the screen every test records, in a white vertical root. It holds a yellow panel with a
 * title, a button, a blocked frame and a masked field, then a Compose view with a red title layout
 * and a blocked layout, then an unmasked WebView. Tests reach the parts they change through the
 * lateinit fields, which are set in onCreate.
 */
package example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutIdElement
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidComposeView
import app.replay.support.ReplayTagElement

/** The host app of the example and the tests: one screen of plain views, Compose and a WebView. */
class ExampleActivity : Activity() {
    lateinit var title: TextView
    lateinit var secret: EditText
    lateinit var panel: LinearLayout
    lateinit var compose: AndroidComposeView
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = TextView(this).apply { text = "Hello replay"; setTextColor(Color.BLACK); textSize = 24f }
        // The amp-mask tag makes the field's text masked in its picture.
        secret = EditText(this).apply { setText("secret"); tag = "amp-mask" }
        // The amp-block tag makes the frame a plain block, without its hidden text child.
        val blocked = FrameLayout(this).apply { tag = "amp-block"; addView(TextView(context).apply { text = "hidden" }) }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(Color.YELLOW) }
            // Heights of 60, 60, 40 and 60 exactly fill the panel's 220.
            addView(title, MATCH_PARENT, 60)
            addView(Button(context).apply { text = "Go" }, MATCH_PARENT, 60)
            addView(blocked, MATCH_PARENT, 40)
            addView(secret, MATCH_PARENT, 60)
        }
        compose = AndroidComposeView(this).apply {
            // ComposeTest expects this layout at left 0, top 0, 200 by 40, named title and drawn
            // red.
            root.insertAt(0, LayoutNode(0, 0, 200, 40).apply {
                modifier = LayoutIdElement("title") then Fill(Color.RED)
            })
            root.insertAt(1, LayoutNode(0, 40, 200, 40).apply {
                // Blocked by its tag, so its 100 by 20 child is not expected among its children.
                modifier = ReplayTagElement("amp-block")
                insertAt(0, LayoutNode(0, 0, 100, 20))
            })
        }
        // The amp-unmask tag is what gives this WebView a page recorder.
        webView = WebView(this).apply { tag = "amp-unmask" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // The three children stack to 220 + 80 + 100 pixels.
            addView(panel, MATCH_PARENT, 220)
            addView(compose, MATCH_PARENT, 80)
            addView(webView, MATCH_PARENT, 100)
        })
    }

    /** A draw element that fills its layout with one colour. */
    class Fill(private val color: Int) : DrawModifier {
        /**
         * Paints the whole canvas clip with one colour, so a picture's centre pixel equals color
         * exactly.
         */
        override fun draw(scope: ContentDrawScope) = scope.drawContext.canvas.nativeCanvas.drawColor(color)
    }
}
