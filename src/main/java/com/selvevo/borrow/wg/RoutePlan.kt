/*
 * Computes IPv4 tunnel route lists by parsing CIDR strings into closed uint32 ranges stored in
 * Long. The ranges are merged with normalize, cut with subtractSpans, and turned back into aligned
 * CIDR blocks with render. tunnelRoutes starts from the whole space minus ALWAYS_EXCLUDED_V4,
 * removes the caller's or mode's exclusions, and adds the tunnel subnet back. Invalid entries are
 * dropped by parseAll instead of raising errors.
 */
package com.selvevo.borrow.wg

/** 借机模式的 IPv4 路由规划：以 CIDR 列表做并集、差集运算。 */
object RoutePlan {
    const val ALL_V4 = "0.0.0.0/0"
    const val TUNNEL_SUBNET_V4 = "10.200.0.0/24"

    val ALWAYS_EXCLUDED_V4: List<String> = listOf("0.0.0.0/8", "127.0.0.0/8", "169.254.0.0/16", "224.0.0.0/4", "240.0.0.0/4")
    val PRIVATE_HINTS_V4: List<String> = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10")

    fun defaultExclude(mode: Mode): List<String> = when (mode) {
        Mode.FULL -> emptyList()
        Mode.PUBLIC_ONLY -> subtract(PRIVATE_HINTS_V4, listOf(TUNNEL_SUBNET_V4))
    }

    fun tunnelRoutes(
        mode: Mode = Mode.PUBLIC_ONLY,
        excludeCidrs: List<String>? = null,
        tunnelSubnet: String = TUNNEL_SUBNET_V4,
    ): List<String> {
        val base = subtract(listOf(ALL_V4), ALWAYS_EXCLUDED_V4)
        val exclude = subtract(excludeCidrs ?: defaultExclude(mode), listOf(tunnelSubnet))
        // 隧道网段本身始终保留在路由中
        return union(subtract(base, exclude), listOf(tunnelSubnet))
    }

    fun union(vararg groups: List<String>): List<String> {
        val spans = mutableListOf<Span>()
        for (group in groups) {
            spans.addAll(parseAll(group))
        }
        return render(normalize(spans))
    }

    fun subtract(base: List<String>?, minus: List<String>?): List<String> {
        if (base.isNullOrEmpty()) return emptyList()
        val targets = normalize(parseAll(minus))
        if (targets.isEmpty()) return render(normalize(parseAll(base)))
        return render(normalize(subtractSpans(normalize(parseAll(base)), targets)))
    }

    /**
     * An unparsable ip gives false, and a bare address in cidrs counts as a single-address range.
     */
    fun contains(cidrs: List<String>?, ip: String): Boolean {
        val value = toLong(ip) ?: return false
        return parseAll(cidrs).any { value >= it.from && value <= it.to }
    }

    // ── CIDR 地址区间算术（IPv4，uint32） ───────────────────────────────────────
    private fun toLong(ip: String): Long? {
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        var acc = 0L
        for (part in parts) {
            if (part.isEmpty() || part.length > 3) return null
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            acc = (acc shl 8) or value.toLong()
        }
        return acc
    }

    private fun toIp(value: Long): String = buildString {
        append((value ushr 24) and 0xFFL)
        append('.')
        append((value ushr 16) and 0xFFL)
        append('.')
        append((value ushr 8) and 0xFFL)
        append('.')
        append(value and 0xFFL)
    }

    private fun parseAll(items: List<String>?): List<Span> =
        (items ?: emptyList()).mapNotNull { parseOne(it) }

    /** 单个地址或 CIDR 转为闭区间；格式无效返回 null。 */
    private fun parseOne(raw: String): Span? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val slash = text.indexOf('/')
        if (slash < 0) {
            val addr = toLong(text) ?: return null
            return Span(addr, addr)
        }
        val addr = toLong(text.substring(0, slash)) ?: return null
        val prefix = text.substring(slash + 1).toIntOrNull() ?: return null
        if (prefix !in 0..32) return null
        val size = 1L shl (32 - prefix)
        val start = 0xFFFFFFFFL and (0xFFFFFFFFL shl (32 - prefix)) and addr
        return Span(start, start + size - 1L)
    }

    /** 排序并合并重叠或相邻的区间。 */
    private fun normalize(spans: List<Span>): List<Span> {
        val sorted = spans.sortedBy { it.from }
        val out = mutableListOf<Span>()
        for (span in sorted) {
            val last = out.lastOrNull()
            // The +1 also joins adjacent spans, so [0,9] and [10,19] become [0,19].
            if (last != null && span.from <= last.to + 1L) {
                out[out.size - 1] = Span(last.from, maxOf(last.to, span.to))
                continue
            }
            out.add(span)
        }
        return out
    }

    /** base 与 minus 均已排序合并；返回 base 中不被 minus 覆盖的部分。 */
    private fun subtractSpans(base: List<Span>, minus: List<Span>): List<Span> {
        val out = mutableListOf<Span>()
        for (b in base) {
            // cursor is the first base address not yet emitted or removed. Each overlapping minus
            // span emits the gap before it and moves cursor past its end. Because both lists are
            // sorted, minus spans ending before cursor are skipped, and the loop stops once a span
            // starts past b.to.
            var cursor = b.from
            for (m in minus) {
                if (m.to < cursor) continue
                if (m.from > b.to) break
                if (m.from > cursor) out.add(Span(cursor, minOf(m.from - 1L, b.to)))
                cursor = maxOf(cursor, m.to + 1L)
                if (cursor > b.to) break
            }
            if (cursor <= b.to) out.add(Span(cursor, b.to))
        }
        return out
    }

    /** 把区间拆成最少的对齐 CIDR 块。 */
    private fun render(spans: List<Span>): List<String> {
        val out = mutableListOf<String>()
        for (span in spans) {
            var cursor = span.from
            while (cursor <= span.to) {
                var size = if (cursor == 0L) 0x100000000L else (-cursor and cursor)
                while (size > span.to - cursor + 1L) size = size shr 1
                out.add(toIp(cursor) + "/" + (32 - trailingZeros(size)))
                cursor += size
            }
        }
        return out
    }

    /**
     * render only passes powers of two, so the count is log2 of size; 0x100000000 gives 32 and so
     * /0.
     */
    private fun trailingZeros(value: Long): Int {
        if (value == 0L) return 64
        var count = 0
        var x = value
        while ((1L and x) == 0L) {
            count++
            x = x shr 1
        }
        return count
    }

    enum class Mode {
        FULL,
        PUBLIC_ONLY,
    }

    /** IPv4 地址闭区间 [from, to]。 */
    private data class Span(val from: Long, val to: Long)
}
