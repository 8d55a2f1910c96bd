// Stand-in for a transport library's writable buffer (shrunk name).
package m9

import okio.Buffer

/** A writable buffer over buffer that takes up to capacity bytes. */
class v_2(val buffer: Buffer, val capacity: Int)
