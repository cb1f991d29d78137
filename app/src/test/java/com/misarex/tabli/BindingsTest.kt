/*
 * Inflates each generated view binding and checks that one of its fields holds the view with the
 * matching id. It then binds one layout's root with a different binding to check the failure
 * message. Inflation happens outside any activity, so the theme comes from the wrapper around the
 * application.
 */
package com.misarex.tabli

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import com.misarex.tabli.databinding.FragmentBatteriesControlBinding
import com.misarex.tabli.databinding.FragmentHelpBinding
import com.misarex.tabli.databinding.FragmentLanguageSelectionBinding
import com.misarex.tabli.databinding.FragmentSettingsBinding
import com.misarex.tabli.databinding.FragmentTabBinding
import com.misarex.tabli.databinding.ImageTextLayoutBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TabTheme))

    @Test
    fun eachBindingInflatesAndBindsItsLayout() {
        assertEquals(R.id.voltage_layout, FragmentBatteriesControlBinding.inflate(inflater).voltageLayout.id)
        assertEquals(R.id.layout_developed_by, FragmentHelpBinding.inflate(inflater).layoutDevelopedBy.id)
        assertEquals(R.id.language_listview, FragmentLanguageSelectionBinding.inflate(inflater).languageListview.id)
        assertEquals(R.id.layout_language, FragmentSettingsBinding.inflate(inflater).layoutLanguage.id)
        assertEquals(R.id.separator_3, FragmentTabBinding.inflate(inflater).separator3.id)
        assertEquals(R.id.image, ImageTextLayoutBinding.inflate(inflater).image.id)
    }

    @Test
    fun bindingALayoutThatLacksAViewNamesTheMissingView() {
        // The tab layout has no layout_developed_by view, so binding it as the help layout throws.
        // The NullPointerException's message gives the missing id's full resource name.
        val tab = FragmentTabBinding.inflate(inflater).root
        val error = assertThrows(NullPointerException::class.java) { FragmentHelpBinding.bind(tab) }
        assertEquals("Missing required view with ID: com.misarex.tabli:id/layout_developed_by", error.message)
    }
}
