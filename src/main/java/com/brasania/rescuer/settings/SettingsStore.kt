/*
 * Stores app settings, the AI model configuration and an exam-draft base id under three string
 * keys of one Preferences DataStore, and exposes each as a Flow mapped from the store's data.
 * Settings are saved as whole JSON objects, and both saving and reading them push the value to
 * SettingsHub. When a cipher is supplied, the apiKey is encrypted just before writing and
 * decrypted right after reading, so callers only handle plaintext. Check-in helpers read the
 * current settings, add a day, and write back a recomputed streak.
 */
package com.brasania.rescuer.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.domain.Streak
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * DataStore allows one active instance per file, so "brasania_settings" is opened only through this
 * delegate.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "brasania_settings")

/**
 * DataStore 持久化仓库。
 *
 * - [settings]：应用设置。
 * - [aiConfig]：大模型配置（含 apiKey）。
 *
 * **密钥加密**：提供 [cipher] 时，持久化的 apiKey 以 [AesGcmCipher] 加密为密文；
 * 对外（[aiConfig] 流、调用方）始终返回解密后的明文，业务层无需感知加密存储细节。
 */
class SettingsStore(
    private val context: Context,
    /** 可选：非空时 apiKey 落盘加密；null 时以明文存储。 */
    internal val cipher: AesGcmCipher? = null,
) {
    private val dataStore: DataStore<Preferences> = context.settingsDataStore

    // ignoreUnknownKeys lets stored JSON with fields these classes no longer have still decode;
    // encodeDefaults writes every field, so stored objects stay complete.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** 应用设置流。缺省或解析失败时回退 [AppSettings]()。每次读到的值也同步给 [SettingsHub]。 */
    val settings: Flow<AppSettings> = dataStore.data.map { prefs ->
        prefs[KEY_SETTINGS]?.let { raw ->
            runCatching { json.decodeFromString<AppSettings>(raw) }.getOrNull()
        } ?: AppSettings()
    }.onEach { SettingsHub.update(it) }

    /** 读一次当前设置。 */
    suspend fun load(): AppSettings = settings.first()

    /** 在当前设置上改一处再整体写回。 */
    suspend fun update(change: (AppSettings) -> AppSettings) = saveSettings(change(settings.first()))

    /**
     * ai 配置流（加密读）。读取持久化配置中的 apiKey 密文 →
     * 经 [cipher] 解密成明文返回给业务层。解密失败回退空 key（不抛出）。
     * 密文与明文在此边界集中转换。
     */
    val aiConfig: Flow<AiConfig> = dataStore.data.map { prefs ->
        val c = prefs[KEY_AI_CONFIG]?.let { raw ->
            runCatching { json.decodeFromString<AiConfig>(raw) }.getOrNull()
        } ?: AiConfig()
        // Only non-blank keys are decrypted; a blank key passes through unchanged, and any key
        // whose decrypt throws is replaced by an empty string instead of failing the flow.
        cipher?.let { ciph ->
            if (c.apiKey.isNotBlank()) {
                runCatching { c.copy(apiKey = ciph.decrypt(c.apiKey)) }
                    .getOrElse { c.copy(apiKey = "") }
            } else {
                c
            }
        } ?: c
    }

    /**
     * 考试草稿 base 流：当前草稿卷所属基卷的 examId，无草稿时为 null。
     */
    val examDraftBase: Flow<String?> = dataStore.data.map { it[KEY_EXAM_DRAFT_BASE] }

    /** 写应用设置（整体替换，由调用方传入已修改的 [AppSettings]）。 */
    suspend fun saveSettings(s: AppSettings) {
        dataStore.edit { it[KEY_SETTINGS] = json.encodeToString(s) }
        // Updating the hub directly after the write means it gets the new value even when nothing
        // is collecting the settings flow; an active collector will deliver it again through
        // onEach.
        SettingsHub.update(s)
    }

    /**
     * 打卡：将当前时间经 [Streak.normalizeDay] 归一到天，再交给 [makeUpCheckIn]。
     * 已打卡当天再调是幂等的（同天归一后重复 → 同天数，不重复计）。
     */
    suspend fun checkInToday(): Boolean = makeUpCheckIn(Streak.normalizeDay(System.currentTimeMillis()))

    /**
     * 以**给定日**打卡 —— 便于测试时指定某天作为"今天"。
     * 新增该日后以 [Streak.computeFromDays] 重算连续日，并更新 lastCheckInDay / checkInDays。
     *
     * 返回**是否真打了新卡**（true=本次打的；false=当天已打、幂等不重复计，连续日不变）。
     */
    suspend fun makeUpCheckIn(day: Long): Boolean {
        val current = settings.first()
        // A day already in checkInDays returns false without writing, so repeated calls for the
        // same normalized day leave the streak unchanged.
        if (current.checkInDays.contains(day)) {
            // 当天已打卡 → 幂等不重复计（连续日不变）
            return false
        }
        val newDays = current.checkInDays + day
        // lastCheckInDay takes the larger value, so a back-dated make-up day cannot move it
        // backwards: with last = 20 and day = 18 it stays 20, while the streak is still recomputed
        // from the full day set.
        saveSettings(
            current.copy(
                checkInDays = newDays,
                lastCheckInDay = maxOf(current.lastCheckInDay, day),
                checkInStreak = Streak.computeFromDays(newDays),
            )
        )
        return true
    }

    /** 写 ai 配置（加密写）：apiKey 经 [cipher] 加密成密文后序列化写入。
     *  空 key 或无 [cipher] 时存明文；加密失败时回退明文。 */
    suspend fun saveAiConfig(c: AiConfig) {
        val toStore = cipher?.let { ciph ->
            if (c.apiKey.isNotBlank()) {
                // If encryption throws, getOrDefault keeps the original object, so the key is
                // stored as plaintext.
                runCatching { c.copy(apiKey = ciph.encrypt(c.apiKey)) }.getOrDefault(c)
            } else {
                c
            }
        } ?: c
        dataStore.edit { it[KEY_AI_CONFIG] = json.encodeToString(toStore) }
    }

    /**
     * 写（或清）考试草稿 base：[base] 为非空 examId → 记为当前草稿卷的基卷；null/空 → 清除。
     */
    suspend fun saveExamDraftBase(base: String?) {
        dataStore.edit {
            // Null or blank input removes the entry, so examDraftBase then emits null rather than
            // an empty string.
            if (base != null && base.isNotBlank()) it[KEY_EXAM_DRAFT_BASE] = base else it.remove(KEY_EXAM_DRAFT_BASE)
        }
    }

    // Each key names a separate entry in the same store, so settings, AI config and draft base are
    // written and read independently of one another.
    companion object {
        private val KEY_SETTINGS = stringPreferencesKey("app_settings")
        private val KEY_AI_CONFIG = stringPreferencesKey("ai_config")
        private val KEY_EXAM_DRAFT_BASE = stringPreferencesKey("exam_draft_base")
    }
}
