/*
 * Builds the app's root composable. It opens the database-backed repository, tries to create a
 * keystore-backed cipher, and sets up the settings and auth stores. It then collects their flows
 * as Compose state and wraps the content in a theme chosen from the settings. The AI client is
 * rebuilt whenever the auth state changes, and it exists only while the user is logged in. The two
 * wrapper composables draw a back button over the library and settings screens.
 */
package com.brasania.rescuer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.ai.KeyStoreKeyProvider
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.CloudConfig
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.QuestionLibraryScreen
import com.brasania.rescuer.ui.screens.SettingsScreen
import com.brasania.rescuer.ui.theme.BrasaNiaTheme
import com.brasania.rescuer.ui.theme.ThemePalette

@Composable
fun AppScreen() {
    val context = LocalContext.current
    val db = remember { AppDatabase.get(context) }
    val repo = remember { Repository(db) }
    // If getting the key or building the cipher throws, cipher becomes null, and that null is what
    // the settings stores receive.
    val cipher = remember { try { AesGcmCipher(KeyStoreKeyProvider.getOrCreate()) } catch (e: Exception) { null } }
    val settingsStore = remember { SettingsStore(context, cipher) }
    // Until the store first emits, the default AppSettings is used, so the first frame renders
    // with the default theme and font size.
    val settingsState = settingsStore.settings.collectAsState(initial = AppSettings())
    val aiConfigState = settingsStore.aiConfig.collectAsState(initial = AiConfig())
    val authStore = remember { AuthStore(context) }
    val cloudApi = remember { CloudApi() }
    val authState = authStore.state.collectAsState(initial = AuthState())
    val auth = authState.value

    // 已登录则为 AI 生成配置托管代理
    val aiClient = remember(auth) {
        // remember(auth) keys on the whole AuthState, so any change in login or token creates a
        // new client, and logging out turns it back to null.
        if (auth.loggedIn)
            AiClient(AiConfig("proxy", CloudConfig.AI_PROXY_URL, "deepseek-flash", auth.token, true))
        else null
    }

    // The stored theme key picks the palette, and the font size comes from the same settings
    // snapshot.
    BrasaNiaTheme(ThemePalette.fromKey(settingsState.value.theme), settingsState.value.fontSize) {
        AppScreenContent(authStore, repo, context, settingsState, settingsStore, aiClient, authState, cloudApi, cipher, aiConfigState)
    }
}

/** 二级页（题库/设置）左上角加返回按钮 → 回到上一层 */
@Composable
internal fun QuestionLibraryScreenWithBack(repo: Repository, onOpen: (Question) -> Unit,
                                           onManageFolders: () -> Unit, onBack: () -> Unit) {
    // Box stacks children in declaration order, so the IconButton added after the screen sits on
    // top of it, at the top-left corner.
    Box(Modifier.fillMaxSize()) {
        QuestionLibraryScreen(repo, onOpen, onManageFolders)
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Uses the same back-button overlay as the library wrapper, and passes onOpenAuth to the settings
 * screen as its login callback.
 */
@Composable
internal fun SettingsScreenWithBack(repo: Repository, cipher: AesGcmCipher?, authStore: AuthStore,
                                    cloudApi: CloudApi, auth: AuthState, onOpenAuth: () -> Unit,
                                    onOpenPrivacy: () -> Unit, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        val ctx = LocalContext.current
        // A SettingsStore is remembered here from this composable's context and the given cipher,
        // separate from the instance created in AppScreen.
        val store = remember { SettingsStore(ctx, cipher) }
        SettingsScreen(store, repo, authStore, cloudApi, auth,
            onLogin = onOpenAuth, onOpenPrivacy = onOpenPrivacy)
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.primary)
        }
    }
}
