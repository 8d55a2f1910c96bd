// Stand-in for a platform-channel library's method codec types (shrunk names): the codec
// interface, the UTF-8 text helper, the method call and the error a decoded envelope carries.
package q8

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

interface q_2 {
    fun d(result: Any?): ByteBuffer?
    fun g(s: String?, s1: String?): ByteBuffer?
    fun h(details: Any?, code: String?, message: String?): ByteBuffer?
    fun m(byteBuffer: ByteBuffer?): m_2
    fun n(byteBuffer: ByteBuffer?): Any?
    fun p(methodCall: m_2): ByteBuffer?
}

object x_2 {
    /** The UTF-8 text in the buffer's remaining bytes. */
    fun c(byteBuffer: ByteBuffer): String = StandardCharsets.UTF_8.decode(byteBuffer).toString()

    fun d(s: String): ByteBuffer = ByteBuffer.wrap(s.toByteArray(StandardCharsets.UTF_8))
}

/** A method call: a is the method name, b the arguments. */
class m_2(@JvmField val b: Any?, @JvmField val a: String)

/** An error envelope: its code, message and details. */
class j_2(val details: Any?, val code: String, message: String?) : RuntimeException(message)
