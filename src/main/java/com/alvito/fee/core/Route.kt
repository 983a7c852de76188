package com.alvito.fee.core

/** 路由命中结果。sealed 强制 when 覆盖，未来加新形态编译期报错 */
sealed interface Route {

    /** 资源相对路径 */
    data class Asset(val rel: String) : Route

    /** 被拒绝，附原因 */
    data class Deny(val reason: String) : Route

    /** 代理到目标地址 */
    data class Proxy(val target: String) : Route
}
