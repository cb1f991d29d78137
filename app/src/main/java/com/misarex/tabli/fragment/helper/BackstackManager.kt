/*
 * Drives navigation between the app's screens on one FragmentManager, replacing the content of
 * R.id.fragment by tag and recording each replacement on the back stack under that same tag.
 * Screens are ranked into levels by levelFragmentTagList. Before a screen is shown,
 * clearBackstackFor cuts the stack back to that screen's level index. currentFragmentTag mirrors
 * the tag last shown. popFragment does not pop anything: it only returns the tag that sits beneath
 * the top entry.
 */
package com.misarex.tabli.fragment.helper

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.misarex.tabli.R
import com.misarex.tabli.fragment.batteries.BatteriesControlFragment
import com.misarex.tabli.fragment.batteries.BatteriesFragment
import com.misarex.tabli.fragment.help.HelpFragment
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_BATTERIES
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_BATTERIES_CONTROL
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_HELP
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_LANGUAGE_SELECTION
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_SETTINGS
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_TAB
import com.misarex.tabli.fragment.settings.LanguageSelectionFragment
import com.misarex.tabli.fragment.settings.SettingsFragment
import com.misarex.tabli.fragment.tab.TABFragment

class BackstackManager(val fragmentManager: FragmentManager) {

    /**
     * Null until the first screen is shown; it is compared against incoming tags so that repeated
     * requests for the same screen are ignored.
     */
    private var currentFragmentTag: String? = null

    /**
     * For an unknown tag, clearBackstackFor pops nothing because the level is Int.MAX_VALUE, so
     * only the error is logged. Only forward transitions get the enter/exit animations; the pop
     * animations are 0, meaning none.
     */
    fun setCurrentFragment(tag: String, bundle: Bundle, show: Boolean = true) {
        if(tag == currentFragmentTag) {
            Log.i(tag, "Fragment: $tag already shown.")
            return
        }

        // Example: with stack [BATTERIES, BATTERIES_CONTROL], showing TAB (level 1) pops index 1
        // inclusively, leaving [BATTERIES], then TAB is added, giving [BATTERIES, TAB].
        clearBackstackFor(tag)
        instantiateFragmentFromTag(tag)?.let {
            it.arguments = bundle

            fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, 0, 0)
                .replace(R.id.fragment, it, tag)
                .addToBackStack(tag)
                .commit()

            // Set right after commit() even though the transaction runs asynchronously.
            currentFragmentTag = tag
        } ?: Log.e(tag, "Cannot initialize Fragment from tag: $tag")
    }

    /**
     * Returns null when at most one entry exists, so the root screen is never reported as
     * poppable. Example: with size 3, it returns the name at index 1.
     */
    fun popFragment(): String? {
        val backstackSize = fragmentManager.backStackEntryCount
        if(backstackSize <= 1) { return null }

        currentFragmentTag = fragmentManager
            .getBackStackEntryAt(backstackSize-2)
            .name

        return currentFragmentTag
    }

    fun clearBackstackFor(fragmentTag: String) {
        val backstackSize = fragmentManager.backStackEntryCount

        if(backstackSize==0) { return }

        val destinationFragmentLevel = getFragmentLevel(fragmentTag)
        // Example: with size 2, SETTINGS (level 2) pops nothing and simply stacks on top.
        if(destinationFragmentLevel >= backstackSize) { return }

        fragmentManager
            .getBackStackEntryAt(destinationFragmentLevel)
            .let {
                // POP_BACK_STACK_INCLUSIVE removes this entry together with everything above it.
                fragmentManager.popBackStack(
                    it.id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
    }

    // Navigation level of the tag, or Int.MAX_VALUE for an unknown tag
    private fun getFragmentLevel(fragmentTag: String): Int =

                levelFragmentTagList.indices.firstOrNull {
                    // The first set containing the tag wins; here each tag appears in only one
                    // set.
                    levelFragmentTagList[it].contains(fragmentTag)
                } ?: Int.MAX_VALUE

    /**
     * Each call builds a fresh instance; a null result sends setCurrentFragment to its error log.
     */
    private fun instantiateFragmentFromTag(tag: String?): Fragment? {
        return when(tag) {
            FRAGMENT_TAG_LANGUAGE_SELECTION -> LanguageSelectionFragment()
            FRAGMENT_TAG_TAB -> TABFragment()
            FRAGMENT_TAG_SETTINGS -> SettingsFragment()
            FRAGMENT_TAG_HELP -> HelpFragment()
            FRAGMENT_TAG_BATTERIES -> BatteriesFragment()
            FRAGMENT_TAG_BATTERIES_CONTROL -> BatteriesControlFragment()
            else -> null
        }
    }

    companion object {

        /**
         * A set's index in this list is its level: BATTERIES is the root, and LANGUAGE_SELECTION
         * is the deepest.
         */
        val levelFragmentTagList: List<Set<String>> = listOf(
            hashSetOf(FRAGMENT_TAG_BATTERIES),
            hashSetOf(
                FRAGMENT_TAG_HELP,
                FRAGMENT_TAG_TAB,
                FRAGMENT_TAG_BATTERIES_CONTROL
            ),
            hashSetOf(FRAGMENT_TAG_SETTINGS),
            hashSetOf(FRAGMENT_TAG_LANGUAGE_SELECTION)
        )
    }
}
