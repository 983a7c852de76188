package com.alvito.fee.update

import com.alvito.fee.core.UpdateInfo

/** 一次手动查询的结局。用密封类而不是"三态布尔 + 字符串"，状态就这三种、不会出现难以判定的组合。 */
sealed interface CheckResult {
    /** 有比自己新的版本 —— 弹窗让用户决定下不下。 */
    data class Newer(val info: UpdateInfo) : CheckResult

    /** 已经是最新 —— 给个轻提示就行，别弹窗打断用户。 */
    data class UpToDate(val remoteName: String) : CheckResult

    /** 没查到（断网/源挂了/内容读不懂……），告诉用户"没查到"，别假装成"已经是最新"。 */
    data class Failed(val reason: String) : CheckResult
}
