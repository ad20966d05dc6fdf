/*
 * Privacy settings for masking. CONSERVATIVE masks views unless they are tagged amp-unmask.
 */
package com.amplitude.android.sessionreplay.config

enum class MaskLevel { LIGHT, CONSERVATIVE }

/** How much of the screen is masked; without a level, LIGHT applies. */
class PrivacyConfig(val maskLevel: MaskLevel? = null)
