// Stand-in for an encoding library's encoder config interface (shrunk name).
package l6

interface a_2 {
    fun a(type: Class<*>, encoder: Any): a_2
}
