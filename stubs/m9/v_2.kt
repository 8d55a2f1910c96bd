// Stand-in for a transport library's writable buffer (shrunk name).
package m9

/** A writable buffer of capacity bytes, allocated through allocator. */
class v_2(allocator: xa.Allocator, capacity: Int) {
    val buffer = allocator.allocate(capacity)
}
