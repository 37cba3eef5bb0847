/*
 * Drives a first launch with nothing stored: the activity asks for a language in Italian, and
 * choosing English then Continue reaches the home screen in English and saves the choice.
 */
package com.example.calnevan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstStartAsksTheLanguageThenShowsHome() {
        // No PcFixture wraps this rule, so no language has been saved beforehand and the prompt
        // appears.
        rule.onNodeWithText("Scegli la lingua dell'app. Puoi cambiarla in seguito dalla Home.").assertIsDisplayed()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Connect to your PC").performScrollTo().assertIsDisplayed()
        assertEquals("en", AppLanguageStore.load(rule.activity))
    }
}
