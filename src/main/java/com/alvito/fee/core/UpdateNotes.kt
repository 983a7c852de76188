package com.alvito.fee.core

/**
 * 更新说明（notes）的纯解析器。
 *
 * 字段是**纯文本**（不是 HTML）。每段 trim 并**剥掉前导项目符号**（· • ‧ ∙ ・ - 等），空段丢弃。
 * 不做 HTML、不做 Markdown 深度解析——只取下粗体包裹。
 */
object UpdateNotes {

    /** 前导项目符号 / 列表符的集合（剥掉它们取后面的正文）。 */
    private const val BULLETS = "·•‧∙・-–—"

    /** 把 notes 原文拆成要点列表：去项目符号、去空段。null / 空白 → 空表。 */
    fun parse(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw
            .replace("\r\n", "\n").replace('\r', '\n')
            .split('\n')
            .map { clean(it) }
            .filter { it.isNotEmpty() }
    }

    /** 单行清洗：trim → 去前导项目符号及后面的空白 → 取下 **粗体** 包裹。 */
    private fun clean(line: String): String {
        var s = line.trim()
        if (s.isEmpty()) return ""

        // 去前导项目符号（如 "· xxx" / "• xxx"），取后面的正文
        val first = s[0]
        if (first in BULLETS) {
            s = s.substring(1).trimStart()
        } else if (first == '*' && s.length > 1 && s[1] == ' ') {
            // Markdown 的 "* xxx" 无序列表分隔符（注意不是 **bold** 的开头）
            s = s.substring(2).trimStart()
        }

        return unBold(s).trim()
    }

    /** 含 `**` 时按正则取第一组替换，再去掉剩余的 `**`。 */
    private fun unBold(s: String): String {
        if (!s.contains("**")) return s
        val re = Regex("""\*\*(.+?)\*\*""")
        return re.replace(s) { it.groupValues[1] }.replace("**", "")
    }
}
