/*
 * Decoded from the configuration's uiConfig object. Every field defaults to null, so readers must
 * handle each one being absent.
 */
package com.liveramp.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/**
 * Colours (as "#rrggbb") and fonts of the consent screens.
 */
@Serializable
data class UiConfig(
    val paragraphFontColor: String? = null,
    val accentFontColor: String? = null,
    val tabTitleFontColor: String? = null,
    val backgroundColor: String? = null,
    val globalUiConfig: GlobalUiConfig? = null
)

@Serializable
data class GlobalUiConfig(val androidCustomFont: AndroidCustomFont? = null)

/**
 * Screens read only androidRegularFontName from this class.
 */
@Serializable
data class AndroidCustomFont(
    val useCustomProvidedFont: Boolean? = null,
    val androidRegularFontName: String? = null
)
