/*
 * Collects key=value lines in a public StringBuilder, and toString returns every line put so far.
 */
package app.util

class KeyValueBuilder {
    @JvmField
    val sb = StringBuilder()

    /**
     * Each call adds one line, so put("a", 1) adds "a=1\n"; a repeated key adds another line.
     */
    fun put(key: String, value: Any) {
        sb.append("$key=$value")
        sb.append("\n")
    }

    override fun toString() = sb.toString()
}
