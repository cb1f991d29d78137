/*
 * Tests BackstackManager against the fragment manager of a freshly set-up main screen, whose back
 * stack starts with the batteries entry. Each test opens screens through setCurrentFragment and
 * then reads the back-stack entry names. The main looper is drained before each read, so the
 * committed transactions have been applied. The expected lists show the rule under test: opening a
 * screen pops every entry at or above its level before pushing it, and the batteries root stays at
 * the bottom.
 */
package com.misarex.tabli

import android.os.Bundle
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.fragment.helper.BackstackManager
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_BATTERIES
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_HELP
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_LANGUAGE_SELECTION
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_SETTINGS
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_TAB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackstackManagerTest {

    private val fragmentManager = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
    // A second manager over the main screen's stack, which already holds the batteries screen.
    private val manager = BackstackManager(fragmentManager)

    /**
     * The tags open one after another with no arguments, so each later tag meets the stack the
     * earlier ones left.
     */
    private fun open(vararg tags: String) = tags.forEach { manager.setCurrentFragment(it, Bundle.EMPTY) }

    private fun stack(): List<String?> {
        // Committed transactions reach the back stack only once the main looper runs, so the stack
        // is read after idling.
        idleMain()
        return (0 until fragmentManager.backStackEntryCount).map { fragmentManager.getBackStackEntryAt(it).name }
    }

    @Test
    fun openingAScreenDropsEverythingAtOrAboveItsLevel() {
        open(FRAGMENT_TAG_SETTINGS, FRAGMENT_TAG_LANGUAGE_SELECTION)
        assertEquals(listOf(FRAGMENT_TAG_BATTERIES, FRAGMENT_TAG_SETTINGS, FRAGMENT_TAG_LANGUAGE_SELECTION), stack())
        // Opening the tab twice leaves a single tab entry. It also drops settings and language
        // selection, which sat at or above the tab's level.
        open(FRAGMENT_TAG_TAB, FRAGMENT_TAG_TAB)
        assertEquals(listOf(FRAGMENT_TAG_BATTERIES, FRAGMENT_TAG_TAB), stack())
        open(FRAGMENT_TAG_HELP)
        assertEquals(listOf(FRAGMENT_TAG_BATTERIES, FRAGMENT_TAG_HELP), stack())
    }

    @Test
    fun unknownTagsChangeNothing() {
        // An unknown tag pushes nothing, and clearing for it pops nothing.
        open(FRAGMENT_TAG_SETTINGS, "FRAGMENT_TAG_UNKNOWN")
        manager.clearBackstackFor("FRAGMENT_TAG_UNKNOWN")
        assertEquals(listOf(FRAGMENT_TAG_BATTERIES, FRAGMENT_TAG_SETTINGS), stack())
    }

    @Test
    fun popFragmentNamesTheScreenBelowTheTopAndNullAtTheRoot() {
        // With only the batteries entry on the stack there is nothing below the top to name.
        assertNull(manager.popFragment())
        open(FRAGMENT_TAG_TAB, FRAGMENT_TAG_SETTINGS)
        // Called here only to drain the looper, so both opens are on the stack before the pop.
        stack()
        // popFragment returns the tag under the top, the tab that was opened before settings.
        assertEquals(FRAGMENT_TAG_TAB, manager.popFragment())
        assertEquals(3, stack().size)
    }
}
