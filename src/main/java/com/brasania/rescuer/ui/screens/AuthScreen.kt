/*
 * Renders one scrollable form that either logs in or registers through CloudApi, depending on the
 * isRegister flag. The form fields, a busy flag and an error message live in remembered local
 * state. The submit button validates locally first and only then launches the network call in the
 * composition's coroutine scope. On ApiResult.Ok the token and username go to AuthStore before
 * onDone is invoked, while every other outcome becomes an error message shown under the fields.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.InstallId
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.launch

/**
 * 登录 / 注册（一个页面，用开关切换）。成功后自动登录并回调。
 */
@Composable
fun AuthScreen(
    api: CloudApi,
    authStore: AuthStore,
    onDone: (username: String) -> Unit,
    onCancel: () -> Unit,
) {
    // Plain remember is used here, not rememberSaveable, so all of this form state starts over
    // whenever the composable re-enters composition.
    var isRegister by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // in-flight request is dropped along with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(if (isRegister) "注册账号" else "登录高数拯救者", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text(
            "登录后才能用 AI 功能（讲解、出题、拍照识别）。\n" +
            "题库、草稿、错题本这些不登录也能用。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(18.dp))

        // The name is trimmed on every keystroke, so a space typed at the end is removed at once:
        // typing "a", space, "b" stores "ab". Editing any field clears the error message.
        OutlinedTextField(
            value = name, onValueChange = { name = it.trim(); error = "" },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("用户名（2 位以上）") },
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it; error = "" },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("密码（6 位以上）") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The confirm value is kept when switching modes, but it is only shown and compared while
        // registering.
        if (isRegister) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = confirm, onValueChange = { confirm = it; error = "" },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("再次输入密码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }
        if (error.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(18.dp))
        // enabled is tied to busy, so the button cannot start a second request while one is
        // running.
        BrutalButton(
            onClick = {
                error = when {
                    // The checks run in order and only the first failing one is reported: name "a"
                    // with password "123" shows just the name message. Lengths count UTF-16
                    // characters, so a two-character Chinese name passes.
                    name.length < 2 -> "用户名至少 2 个字符"
                    password.length < 6 -> "密码至少 6 位"
                    isRegister && password != confirm -> "两次输入的密码不一样"
                    else -> ""
                }
                if (error.isNotBlank()) return@BrutalButton
                busy = true; error = ""
                scope.launch {
                    val result = if (isRegister) {
                        // Any exception from InstallId.get becomes an empty string, so
                        // registration is still attempted without an install id.
                        val device = runCatching { InstallId.get(context) }.getOrElse { "" }
                        api.register(name, password, installId = device)
                    } else {
                        api.login(name, password)
                    }
                    // busy is cleared before the result is examined, so the button re-enables for
                    // every outcome, success included.
                    busy = false
                    when (result) {
                        is ApiResult.Ok -> {
                            // The credentials are saved before onDone runs, so the caller is
                            // notified only after the store has been written.
                            authStore.save(result.value.token, result.value.username)
                            onDone(result.value.username)
                        }
                        is ApiResult.Fail -> error = result.friendly
                        // Unauthorized becomes a wrong-credentials message and QuotaExceeded a
                        // monthly-quota message, while Fail shows its own friendly text.
                        ApiResult.Unauthorized -> error = "用户名或密码不对"
                        ApiResult.QuotaExceeded -> error = "本月免费额度用完了"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text(if (busy) "请稍候…" else if (isRegister) "注册并登录" else "登录") }

        Spacer(Modifier.height(8.dp))
        // Switching modes clears only the error; the typed name and password carry over to the
        // other mode.
        BrutalOutlinedButton(
            onClick = { isRegister = !isRegister; error = "" },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isRegister) "已有账号？去登录" else "还没有账号？注册一个") }
        Spacer(Modifier.height(6.dp))
        // Cancelling calls onCancel directly and skips any validation or network call.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("返回") }
        Spacer(Modifier.height(2.dp))
        Text(
            "AI 功能由官方统一提供，登录后即可使用 —— 不需要任何配置。",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
