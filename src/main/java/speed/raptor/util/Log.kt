/*
 * Prints console messages with a fixed emoji prefix and ANSI colours, and shows debug lines only
 * while debugEnabled is true. table() renders a three-level map as a box-drawn table, and every
 * line of it goes out through info.
 */
package speed.raptor.util

/**
 * Unified logging with emoji and colors for better readability.
 */
class Log(var debugEnabled: Boolean = false) {
    fun debug(msg: String) { if (debugEnabled) println("\uD83E\uDD85 ${msg.gray}") }
    /**
     * Unlike warn and error, this colours the whole line, emoji prefix included.
     */
    fun info(msg: String) = println("\uD83E\uDD85 $msg".yellow)
    fun warn(msg: String) = println("\uD83E\uDD85 ${msg.lightYellow}")
    fun error(msg: String) = println("\uD83E\uDD85 ${msg.red}")

    /**
     * 三层结构表格：外层 Group、内层 Key、内容 Set<String>
     * data: Map<group, Map<key, Set<String>>>
     * 超出列宽的内容会被截断。
     */
    fun table(
        title: String,
        data: Map<String, Map<String, Set<String>>>,
        headers: Triple<String, String, String> = Triple("group", "key", "values"),
        color: (String) -> String = { s -> s.purple }
    ) {
        // Empty data prints one line instead of an empty box.
        if (data.isEmpty()) {
            info("$title: (empty)".yellow)
            return
        }

        val col1 = 20
        val col2 = 24
        val col3 = 50
        // Eight extra columns cover the two inner " │ " separators and the space inside each outer
        // border, so the title row spans the full box width.
        val totalWidth = col1 + col2 + col3 + 8

        // Truncates and then right-pads to exactly w characters: "abcdef".pad(3) gives "abc", and
        // "ab".pad(3) gives "ab ".
        fun String.pad(w: Int): String = take(w).padEnd(w)

        val sb = buildString {
            appendLine("┌─" + "─".repeat(col1) + "─┬─" + "─".repeat(col2) + "─┬─" + "─".repeat(col3) + "─┐")
            // The title is padded to 102 - 2 = 100 characters, and "│ " plus " │" bring it to 104,
            // matching the border rows (2+20+3+24+3+50+2).
            appendLine("│ " + "$title  ─  ${data.size} groups".pad(totalWidth - 2) + " │")
            appendLine("├─" + "─".repeat(col1) + "─┼─" + "─".repeat(col2) + "─┼─" + "─".repeat(col3) + "─┤")
            appendLine("│ " + headers.first.pad(col1) + " │ " + headers.second.pad(col2) + " │ " + headers.third.pad(col3) + " │")
            appendLine("├─" + "─".repeat(col1) + "─┼─" + "─".repeat(col2) + "─┼─" + "─".repeat(col3) + "─┤")
            // Groups and keys are sorted by name, and values are sorted and comma-joined; the
            // group name appears only on its first key row.
            data.entries.sortedBy { it.key }.forEachIndexed { idx, (group, configs) ->
                configs.entries.sortedBy { it.key }.forEachIndexed { i, (key, values) ->
                    val g = if (i == 0) group else ""
                    val vs = values.sorted().joinToString(", ")
                    appendLine("│ " + g.pad(col1) + " │ " + key.pad(col2) + " │ " + vs.pad(col3) + " │")
                }
                // Adds a separator between groups but not after the last one, where the bottom
                // border follows.
                if (idx < data.size - 1) {
                    appendLine("├─" + "─".repeat(col1) + "─┼─" + "─".repeat(col2) + "─┼─" + "─".repeat(col3) + "─┤")
                }
            }
            appendLine("└─" + "─".repeat(col1) + "─┴─" + "─".repeat(col2) + "─┴─" + "─".repeat(col3) + "─┘")
        }
        // Each line goes through color first and then through info, which wraps it in yellow
        // again.
        sb.trimEnd('\n').lines().forEach { info(color(it)) }
    }
}
