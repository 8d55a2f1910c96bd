// Stand-in for a buffer library's allocator (shrunk name): f() gives the default allocator.
package xa

import java.nio.ByteBuffer

class Allocator {
    fun allocate(capacity: Int): ByteBuffer = ByteBuffer.allocate(capacity)
}

fun f() = Allocator()
