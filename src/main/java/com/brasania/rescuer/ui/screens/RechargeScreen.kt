/*
 * Renders a recharge page that lists fixed point packages, explains how to buy a code, and redeems
 * that code for points through CloudApi. A tap on the redeem button checks api, token and code in
 * that order. It then launches a coroutine on the composition's scope that calls redeem, turns the
 * result into a tip message and clears busy. The busy flag disables the button while a request is
 * running. A LaunchedEffect keyed on api, token and points reloads the point history. So if the
 * caller passes a new points value, for example after onRecharged, the list is fetched again.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.PointEntry
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import kotlinx.coroutines.launch

// 套餐(价格/积分/赠送积分)
private val PACKAGES = listOf(
    Triple(1, 100, 0),    // ¥1 → 100 积分(约 33 道题)
    Triple(6, 600, 0),
    Triple(30, 3300, 300),
    Triple(68, 8000, 1200),
    Triple(128, 16000, 3200),
)

/**
 * 充值页：展示套餐，输入兑换码兑换积分。
 */
@Composable
fun RechargeScreen(
    api: CloudApi?,
    token: String,
    points: Int?,                          // 当前积分(可 null)
    onBack: () -> Unit,
    onRecharged: () -> Unit = {},
) {
    // The scope belongs to this composition, so a pending redeem coroutine is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // While true, the button is disabled, so a second tap cannot start another redeem.
    var busy by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←") }
            Text("充值积分", style = MaterialTheme.typography.headlineMedium)
        }
        // 当前积分
        Text(
            if (points != null) "当前积分：$points" else "当前积分：登录后可见",
            style = MaterialTheme.typography.titleMedium,
        )

        Text("套餐", style = MaterialTheme.typography.titleSmall)
        // Each Triple is destructured as price in yuan, base points and bonus points.
        for ((price, pts, bonus) in PACKAGES) {
            BrutalCard(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("¥$price", style = MaterialTheme.typography.titleLarge)
                        // The bonus is only shown, never added to pts. For example, Triple(30,
                        // 3300, 300) shows "3300 积分（多送 300 分）".
                        val pointsText = if (bonus > 0) "$pts 积分（多送 $bonus 分）" else "$pts 积分"
                        Text(pointsText, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Integer division by 3 drops the remainder. For example, 100 gives 33 and
                    // 8000 gives 2666, matching the 3-point follow-up cost stated below.
                    Text("约 ${pts / 3} 道题", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "⭐ 充过值的用户**追问不限次**（没充值的用户每次追问要 3 积分）。\n" +
                "刷题、错题本、复习、模拟卷、草稿这些本地功能永远免费。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(6.dp))
        Text("怎么买", style = MaterialTheme.typography.titleSmall)
        BrutalCard(Modifier.fillMaxWidth()) {
            Text(
                "📱 在抖音小游戏内点击\"充值\"购买\n" +
                    "   支付后抖音会自动给你\"CK-XXXXXXXX\"格式兑换码\n" +
                    "📋 复制兑换码 → 切回来 → 粘贴到下方 → 兑换\n" +
                    "⭐ 积分**立即到账**，本人独享（绑定你的账号）",
                Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Text("兑换码", style = MaterialTheme.typography.titleSmall)
        // Each edit is trimmed and uppercased, so a pasted " ck-ab12 " is stored as "CK-AB12".
        // Editing also clears any old tip.
        OutlinedTextField(
            value = code, onValueChange = { code = it.trim().uppercase(); tip = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("CK-XXXXXXXX") },
            singleLine = true,
        )
        // Rebuilt only when api, token, scope or onRecharged change. code, busy and tip are read
        // and written through their state holders, so the lambda always sees current values.
        val redeemClick = remember<() -> Unit>(api, token, scope, onRecharged) {{
            // The first failing check only sets a tip and sends no request. A null api is reported
            // before a blank token or a blank code.
            when {
                api == null -> tip = "网络组件未就绪"
                token.isBlank() -> tip = "请先登录"
                code.isBlank() -> tip = "先输入兑换码"
                else -> {
                    // Busy is set synchronously, before launch, so the button is disabled on the
                    // next recomposition even before the request starts.
                    busy = true; tip = "兑换中…"
                    scope.launch {
                        when (val r = api.redeem(code, token)) {
                            is ApiResult.Ok -> { code = ""; onRecharged(); tip = r.value.message.ifBlank { "兑换成功" } }
                            is ApiResult.Fail -> tip = r.friendly
                            // An expired login is reported by its own message instead of the
                            // generic failure text.
                            ApiResult.Unauthorized -> tip = "登录状态过期了，重新登一下"
                            ApiResult.QuotaExceeded -> tip = "额度异常"
                        }
                        // This runs after whichever result branch matched, which re-enables the
                        // button.
                        busy = false
                    }
                }
            }
        }}
        // The label switches with busy, so it repeats the in-progress wording from the tip while a
        // request runs.
        BrutalButton(redeemClick, Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "兑换中…" else "兑换")
        }
        // The tip is hidden when blank, so it disappears as soon as the user edits the code.
        if (tip.isNotBlank()) Text(tip, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)

        // 积分明细：随当前积分（签到、兑换、AI 消耗后）刷新
        var history by remember { mutableStateOf(emptyList<PointEntry>()) }
        // A change of any key cancels the running fetch and starts a new one. Any result other
        // than Ok leaves the previous history in place.
        LaunchedEffect(api, token, points) {
            if (api != null && token.isNotBlank()) (api.points(token) as? ApiResult.Ok)?.let { history = it.value.history }
        }
        // The heading appears only once at least one entry has loaded.
        if (history.isNotEmpty()) Text("积分明细", style = MaterialTheme.typography.titleSmall)
        // Only positive deltas get a "+" prefix. For example, 100 shows "+100", -3 already shows
        // "-3", and 0 shows "0".
        history.forEach { e ->
            Text("${e.label}  ${if (e.delta > 0) "+" else ""}${e.delta}", style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(20.dp))
    }
}
