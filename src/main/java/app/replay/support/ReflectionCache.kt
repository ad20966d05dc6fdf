/*
 * Looks up Compose's internal classes, fields and methods by name. Each lookup sits behind a lazy
 * that runs once and keeps null if the lookup throws. Found fields and methods are made
 * accessible. Each member's lookup first resolves its owning class, so a missing class leaves all
 * of that class's members null. reflectionEnabled folds the members that the layout walk needs
 * into a single check.
 */
package app.replay.support

import android.util.Log
import app.attach.Logger
import java.lang.reflect.Field

/**
 * Compose's internals, found by their names on first use; each is null when it cannot be found.
 */
object ReflectionCache {
    /**
     * runCatching turns any exception, such as ClassNotFoundException or NoSuchFieldException,
     * into null. lazy then caches that null, so a failed lookup is not retried.
     */
    private fun <T> resolve(find: () -> T?): Lazy<T?> = lazy { runCatching(find).getOrNull() }

    private fun classNamed(name: String): Lazy<Class<*>?> = resolve { Class.forName(name) }

    private fun field(owner: Lazy<Class<*>?>, name: String): Lazy<Field?> =
        resolve { owner.value?.getDeclaredField(name)?.apply { isAccessible = true } }

    val rootOwnerClass = classNamed("androidx.compose.ui.platform.AndroidComposeView")
    val getRootMethod = resolve { rootOwnerClass.value?.getDeclaredMethod("getRoot")?.apply { isAccessible = true } }
    val layoutNodeClass = classNamed("androidx.compose.ui.node.LayoutNode")
    val composeCanvasClass = classNamed("androidx.compose.ui.graphics.AndroidCanvas")
    val childrenField = field(layoutNodeClass, "_foldedChildren")

    /** Compose adds a suffix to its internal names, so the getter is found by its prefix. */
    val childrenMethod = resolve {
        // Only the first declared method whose name matches is taken. Which suffix it carries does
        // not matter.
        layoutNodeClass.value?.declaredMethods?.firstOrNull { it.name.startsWith("getZSortedChildren") }
            ?.apply { isAccessible = true }
    }
    val measurePolicyField = field(layoutNodeClass, "measurePolicy")
    val nodesField = field(layoutNodeClass, "nodes")
    val nodeChainClass = classNamed("androidx.compose.ui.node.NodeChain")
    val headField = field(nodeChainClass, "head")
    val currentField = field(nodeChainClass, "current")
    private val modifierNodeClass = classNamed("androidx.compose.ui.Modifier\$Node")
    val childField = field(modifierNodeClass, "child")
    val kindSetField = field(modifierNodeClass, "kindSet")
    val backwardsCompatNodeClass = classNamed("androidx.compose.ui.node.BackwardsCompatNode")
    val elementField = field(backwardsCompatNodeClass, "element")
    val delegateField = field(classNamed("androidx.compose.ui.node.DelegatingNode"), "delegate")

    /** True when all that the walk of Compose layouts reads was found. */
    val reflectionEnabled = lazy {
        // Reading this forces each listed lazy, so it also runs those lookups. measurePolicy,
        // kindSet, element and delegate are not part of this check.
        listOf(getRootMethod, childrenMethod, nodesField, currentField, headField, childField).all { it.value != null }
    }

    /** On while the logger's tag is loggable at DEBUG; read anew each time. */
    val diagnosticsEnabled: Lazy<Boolean> = object : Lazy<Boolean> {
        // Not cached, so a change to the tag's log level takes effect on the next read.
        override val value: Boolean get() = Log.isLoggable(Logger.TAG, Log.DEBUG)

        // Always true, because there is no stored value waiting to be computed.
        override fun isInitialized(): Boolean = true
    }
}
