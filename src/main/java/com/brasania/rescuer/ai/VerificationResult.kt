package com.brasania.rescuer.ai

import com.brasania.rescuer.domain.VerifyStatus

/** 验证结果：裁决状态 + 各次有效答案。 */
data class VerificationResult(val status: VerifyStatus, val answers: List<String>)
