/*
 * Checks SettingsStore on the app's preferences DataStore. The AI config is saved with its key
 * encrypted by the given AesGcmCipher and read back decrypted. Check-ins, the streak and other
 * settings round-trip, and SettingsHub follows the saved values.
 */
package com.brasania.rescuer.settings

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.domain.Streak
import javax.crypto.KeyGenerator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun aiKeyIsEncryptedAtRestAndReadsBackTheSame() = runBlocking {
        val cipher = AesGcmCipher(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey())
        val store = SettingsStore(context, cipher)
        store.saveAiConfig(AiConfig("qwen", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-vl-plus", "sk-abc123"))
        // Reading through the store decrypts the key.
        assertEquals("sk-abc123", store.aiConfig.first().apiKey)
        // Reads the raw stored JSON under ai_config directly, bypassing the store.
        val raw = context.settingsDataStore.data.first()[stringPreferencesKey("ai_config")].orEmpty()
        assertFalse(raw.contains("sk-abc123"))
        // Without the key the stored text can't be read: the key comes back empty, not as ciphertext.
        assertEquals("", SettingsStore(context, AesGcmCipher(KeyGenerator.getInstance("AES").generateKey())).aiConfig.first().apiKey)
    }

    @Test fun checkInsKeepTheStreakAndTheHubFollowsTheStore() = runBlocking {
        val store = SettingsStore(context)
        // The DataStore lives as long as the JVM: start from fresh settings whatever ran before.
        store.update { AppSettings() }
        // The day index for today; today - 1 is the day before.
        val today = Streak.normalizeDay(System.currentTimeMillis())
        // The first check-in of the day returns true, and a second returns false.
        assertTrue(store.checkInToday())
        assertFalse(store.checkInToday())
        // Making up yesterday returns true and joins it to today, for a streak of 2.
        assertTrue(store.makeUpCheckIn(today - 1))
        assertEquals(2, store.load().checkInStreak)
        store.update { it.copy(theme = "mint", lastDraftBase = "exam-1") }
        // SettingsHub reflects the update without a reload.
        assertEquals("mint", SettingsHub.value.theme)
        assertEquals("exam-1", store.load().lastDraftBase)
    }
}
