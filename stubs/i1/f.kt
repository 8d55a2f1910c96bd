// Stand-in for a text library's direction heuristic interface (shrunk name).
package i1

interface f {
    fun e(sequence: CharSequence, count: Int): Int
}
