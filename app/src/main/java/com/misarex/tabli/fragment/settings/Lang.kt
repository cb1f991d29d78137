/*
 * Pairs each language code with an id that the selection screen uses as its row position. getId
 * returns null for unknown codes, while getLanguage throws.
 */
package com.misarex.tabli.fragment.settings

enum class Lang(val id: Int, val language: String) {
    ENGLISH(0, "en"),
    SLOVENE(1, "sl");

    companion object {

        fun getId(language: String): Int? {
            values().forEach {
                if(it.language == language) { return it.id }
            }
            return null
        }

        fun getLanguage(id: Int): String {
            return values().first { it.id==id }.language
        }
    }
}
