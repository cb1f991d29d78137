/*
 * String tags naming each navigable screen, which BackstackManager uses both as transaction tags
 * and back stack entry names and maps to fragment classes.
 */
package com.misarex.tabli.fragment.helper

class FragmentTags {
    companion object {
        const val FRAGMENT_TAG_TAB = "FRAGMENT_TAG_TAB"
        const val FRAGMENT_TAG_HELP = "FRAGMENT_TAG_HELP"
        const val FRAGMENT_TAG_SETTINGS = "FRAGMENT_TAG_SETTINGS"
        const val FRAGMENT_TAG_LANGUAGE_SELECTION = "FRAGMENT_TAG_LANGUAGE_SELECTION"
        const val FRAGMENT_TAG_BATTERIES = "FRAGMENT_TAG_BATTERIES"
        const val FRAGMENT_TAG_BATTERIES_CONTROL = "FRAGMENT_TAG_BATTERIES_CONTROL"
    }
}
