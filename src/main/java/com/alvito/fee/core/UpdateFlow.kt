/*
 * Pure decision functions for app self-update: whether to prompt, whether skipping is allowed,
 * whether a foreground check is due, and how to continue after returning from the
 * install-permission screen. Each decision is driven by a Stage value that the caller stores.
 */
package com.alvito.fee.core

/**
 * APK 自更新流程的纯决策层（零 Android 依赖 → 可单测）。
 *
 *  - 强更不可跳过 → [canIgnore]；
 *  - 前台查版本限频 [GAP_MS]；
 *  - 回前台续跑按 [Stage] 严格分支（WAIT_PERM 返回不代表已授权）。
 */
object UpdateFlow {

    /** 更新阶段。IDLE=无进行中更新。 */
    enum class Stage { IDLE, ASKED, WAIT_PERM, DOWNLOADING }

    /** 回前台时该如何续跑（由阶段 + 是否已允许"安装未知来源"决定）。 */
    enum class Resume { NOTHING, CONTINUE, ASK_PERM }

    /** 是否允许"本次跳过"；强更（force）时不允许。 */
    fun canIgnore(force: Boolean): Boolean = !force

    /** 宿主销毁时是否丢弃当前更新流程（仅 ASKED 阶段） */
    fun shouldDropOnHostDestroy(stage: Stage): Boolean = stage == Stage.ASKED

    /**
     * 弹更新提示的决策。
     * 手动(force)总是弹，即便曾"跳过"该版本；
     * 否则仅当远端 code 大于已跳过的 code 时弹。
     */
    fun shouldPrompt(remoteCode: Int, ignoredCode: Int, force: Boolean): Boolean =
        force || remoteCode > ignoredCode

    /**
     * 前台自动检查的节流门控。
     *  - 本会话已查过则不再查；
     *  - 否则距上次 >= [GAP_MS] 才放行；
     *  - nowMs < lastCheckMs（时钟回拨）直接放行，防回拨把限频锁死。
     */
    fun shouldCheckOnForeground(nowMs: Long, lastCheckMs: Long, checkedThisSession: Boolean): Boolean {
        // The per-session flag overrides the timing entirely.
        if (checkedThisSession) return false
        val elapsed = nowMs - lastCheckMs
        // With a last check at 10000 ms, a now of 35000 gives an elapsed time of 25000 and is
        // blocked; a now of 40000 passes; a now of 5000 gives -5000 and also passes.
        return elapsed >= GAP_MS || elapsed < 0
    }

    /** 自动检查间隔（30s）。 */
    const val GAP_MS = 30_000L

    /**
     * 权限往返回来后的续跑决策。
     * WAIT_PERM：已允许安装未知来源→CONTINUE；否则 ASK_PERM。
     * 其余阶段：不续跑。
     */
    fun resume(stage: Stage, canInstall: Boolean): Resume = when (stage) {
        Stage.WAIT_PERM -> if (canInstall) Resume.CONTINUE else Resume.ASK_PERM
        Stage.DOWNLOADING, Stage.ASKED, Stage.IDLE -> Resume.NOTHING
    }
}
