package app.replay.support

import androidx.compose.ui.Modifier

/** Tags a composable "amp-mask", "amp-unmask" or "amp-block". */
class ReplayTagElement(val tag: String) : Modifier.Element
