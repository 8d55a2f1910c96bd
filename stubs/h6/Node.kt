// Stand-in for a sorted-map library's node types (shrunk names): the node interface that
// IntentSdkWorker implements as the empty node, and the one-entry node that inserting returns.
package h6

/** The node colour: only a parameter type of h_2.a. */
interface g_2

/** A child node: only a parameter type of h_2.a. */
interface j_2

interface h_2 {
    fun getKey(): Any?
    fun getValue(): Any?
    fun isEmpty(): Boolean
    fun size(): Int
    fun f(): Boolean
    fun a(color: g_2?, left: j_2?, right: j_2?): h_2
    fun b(): h_2
    fun c(key: Any?, value: Any?, comparator: Comparator<Any?>?): h_2
    fun k(): h_2
    fun l(key: Any?, comparator: Comparator<Any?>?): h_2
    fun o(): h_2
    fun q(): h_2
}

/** A node holding one key and value; beyond that a plain stand-in that returns itself. */
class i_2(private val key: Any?, private val value: Any?) : h_2 {
    override fun getKey() = key
    override fun getValue() = value
    override fun isEmpty() = false
    override fun size() = 1
    override fun f() = false
    override fun a(color: g_2?, left: j_2?, right: j_2?) = this
    override fun b() = this
    override fun c(key: Any?, value: Any?, comparator: Comparator<Any?>?) = this
    override fun k() = this
    override fun l(key: Any?, comparator: Comparator<Any?>?) = this
    override fun o() = this
    override fun q() = this
}
