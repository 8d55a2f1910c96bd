// Stand-in for an RPC library's marshaller of status codes to and from bytes (shrunk name).
package l9

import java.io.Serializable

interface g6_2 {
    fun i(serializable: Serializable): ByteArray
    fun j(bytes: ByteArray): Any
}
