/*
 * Renders a privacy policy as one scrollable page: a header row with a back button and title, a
 * fixed effective-date label, then the whole policy constant as a single text block. The screen
 * keeps no state beyond its scroll position and leaves navigation to its caller through the onBack
 * callback.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 隐私政策界面
 */
const val PRIVACY_POLICY_TEXT = "本政策适用于「高数拯救者」Android 应用（包名 com.brasania.rescuer.pro，以下简称「本应用」）。我们尽量用平实的话把「什么数据会被收集、用来做什么、存在哪里、你有哪些权利」说清楚。\n" +
        "\n" +
        "一、我们收集哪些信息\n" +
        "\n" +
        "1.1 你主动提供的信息\n" +
        "· 账号信息：注册时的用户名与密码。密码以加盐哈希（PBKDF2-SHA256，10 万次迭代）存储，我们无法还原你的原始密码。\n" +
        "· 你导入的内容：通过粘贴文本、手动录入、拍照识别、文件导入等方式添加的题目与资料。\n" +
        "\n" +
        "1.2 使用 AI 功能时传输的信息\n" +
        "· 当你使用 AI 功能（出题、讲题、答案核验、拍照识别、函数图像）时，相关题干文本、你的追问内容，以及你选择识别的图片，会通过加密连接（HTTPS）发送到我们自建的服务器，再由服务器转发给 AI 服务商处理，用于生成回答。\n" +
        "· 请勿在题目或追问中输入与学习无关的个人敏感信息（如身份证号、住址、银行卡号等）。\n" +
        "\n" +
        "1.3 自动产生的技术信息\n" +
        "· 调用记录：为统计免费额度，服务器会记录你的调用次数与 token 数（**不含题目内容**）。\n" +
        "· **安装标识**：应用首次启动时会生成一串随机字符（**不是设备号**，无法据此识别你的设备型号或身份），\n" +
        "  用于识别「同一次安装」，防止有人反复注册账号领取免费额度。卸载重装后会重新生成。\n" +
        "· **请求 IP**：为防范批量注册滥用免费额度，服务器会记录注册与登录请求的来源 IP 地址。\n" +
        "· 崩溃日志：应用崩溃时会在**本机**记录错误堆栈，供你自行查看与复制。\n" +
        "· 我们**不收集**：通讯录、短信、通话记录、精确地理位置、设备唯一标识（IMEI / Android ID 等）、已安装应用列表。\n" +
        "\n" +
        "二、信息如何使用\n" +
        "· 提供 AI 解题、出题与识别功能；\n" +
        "· 统计你的免费额度使用量，并**仅向你本人**展示；\n" +
        "· 排查故障、改进应用。\n" +
        "· 我们不会将你的信息用于广告投放，也不会向任何第三方出售你的个人信息。\n" +
        "\n" +
        "三、信息如何存储\n" +
        "· 题库、错题本、复习进度、草稿、打卡记录等，全部保存在**你的设备本地**（应用私有数据库），不会自动上传。\n" +
        "· 账号信息（用户名、加密后的密码）与调用计数保存在我们自建的服务器上（部署于 Cloudflare 的托管服务，数据库为 Cloudflare D1）。\n" +
        "· 你可随时通过「设置 → 本地文件备份」把整库数据导出为文件，存放在你自己选择的位置。\n" +
        "\n" +
        "四、第三方服务\n" +
        "· AI 推理：DeepSeek（深度求索）。为实现解题与出题，题干文本会传输至该服务商处理，适用其隐私政策。\n" +
        "· 云托管：Cloudflare, Inc.（服务器与数据库托管、网络加速）。\n" +
        "· 本应用**不包含**任何广告 SDK、统计 SDK（如友盟、神策）或社交分享 SDK。\n" +
        "\n" +
        "五、你的权利\n" +
        "· 查看：设置页可查看你的账号与本月用量。\n" +
        "· 导出：随时把全部本地数据导出为 JSON 文件。\n" +
        "· 删除：设置页「数据清理」可清空本地数据；如需**注销账号并删除服务端数据**，可通过下方联系方式提出，我们将在 15 个工作日内处理。\n" +
        "· 选择不使用：不登录即可正常使用刷题、错题本、复习等全部本地功能。\n" +
        "\n" +
        "六、未成年人\n" +
        "本应用面向在校学生。若你是未成年人，请在监护人指导下使用，并注意不要向 AI 输入任何个人敏感信息。\n" +
        "\n" +
        "七、政策的变更\n" +
        "如本政策发生重大变更，我们会在应用内以弹窗等方式告知。继续使用即视为接受变更后的政策。\n" +
        "\n" +
        "八、联系我们\n" +
        "· 邮箱：contact@mail.example\n" +
        "· 应用内：我的 → 页面底部「app_author」（点击可一键复制邮箱）"

/**
 * Stateless composable, so recomposition only redraws the same fixed content; the caller supplies
 * the back action.
 */
@Composable
fun PrivacyScreen(
    onBack: () -> Unit
) {
    // The whole column scrolls, header included. The scroll state is remembered across
    // recompositions but starts at the top again when the screen re-enters composition. Because
    // padding comes after verticalScroll, the 16 dp inset sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Vertical centering keeps the 48 dp icon button and the larger headline text on the same
        // visual line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button only invokes the callback; any popping of the back stack happens in the
            // caller.
            IconButton(onClick = onBack) {
                // With a null contentDescription, accessibility services get no spoken label for
                // this icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            Text("隐私政策", style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(6.dp))
        // The date label is a hard-coded literal separate from the policy constant, so both must
        // be edited together when the policy changes.
        Text(
            "生效日期：2026 年 10 月 8 日　·　最近更新：2026 年 10 月 8 日",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        // The 22 sp line height overrides the bodySmall default to space out the long paragraphs.
        // Line breaks come from the literal newlines in the constant.
        Text(PRIVACY_POLICY_TEXT, style = MaterialTheme.typography.bodySmall, lineHeight = 22.sp)
        // Adds trailing room below the last paragraph, 40 dp in total with the column's bottom
        // padding.
        Spacer(Modifier.height(24.dp))
    }
}
