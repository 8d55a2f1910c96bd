// Stand-in for an RPC library's status (shrunk names): a numeric code 0 to 16 with an optional
// description, its logger, and a marker interface.
package j9

import java.io.Serializable
import java.util.logging.Logger

class a2_2(@JvmField val a: Code, val description: String? = null) : Serializable {
    /** A status code: b is its number as ASCII bytes, e.g. "16". */
    class Code(val number: Int) : Serializable {
        @JvmField
        val b: ByteArray = number.toString().toByteArray(Charsets.US_ASCII)
    }

    /** This status carrying description. */
    fun g(description: String?) = a2_2(a, description)

    companion object {
        /** The statuses by code number. */
        @JvmField
        val d: List<a2_2> = (0..16).map { a2_2(Code(it)) }

        /** Code 0: OK. */
        @JvmField
        val e = d[0]

        /** Code 2: unknown. */
        @JvmField
        val g = d[2]
    }
}

object o0_2 {
    @JvmField
    val d: Logger = Logger.getLogger(o0_2::class.java.name)
}

interface n1_2
