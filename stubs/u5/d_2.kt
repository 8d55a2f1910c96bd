// Stand-in for a library's charset constants (shrunk name).
package u5

import java.nio.charset.Charset

object d_2 {
    @JvmField
    val a: Charset = Charsets.US_ASCII
}
