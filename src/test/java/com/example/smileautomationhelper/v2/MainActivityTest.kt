package com.example.smileautomationhelper.v2

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ScreenReader.waitUntil { ScreenReader.isEnabled(activity, MainActivityUiText.BUTTON_CHECK_UPDATE) }
        return activity
    }

    @Test
    fun launcherStartsStatusScreenWithTitleAndVersion() {
        val texts = ScreenReader.texts(launch())
        assertTrue(texts.toString(), "사진전송 자동화 V2" in texts)
        assertTrue(texts.toString(), "v2.0.0" in texts)
    }
}
