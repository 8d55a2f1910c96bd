/*
 * Checks single members exposed on IntentSdkWorker only through their inputs and outputs. These
 * are a JSON method codec, a status-code marshaller, a first-strong-direction check, an empty
 * node, two Task continuations, an encoder configurator, buffer allocation, a nanosecond clock and
 * the log written for an SSLSession whose peer is unverified. The assertions are the behaviour
 * that any change to these members must keep.
 */
package sdk

import android.os.Bundle
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

@RunWith(RobolectricTestRunner::class)
class WorkerRolesTest {
    private val codec = IntentSdkWorker.jsonMethodCodec

    @Test
    fun jsonMethodCodecRoundTripsAndRefusesBadInput() {
        // The round trip keeps the method name "pay" in a, and keeps the arguments, including the
        // null list entry, in b.
        val call = codec.m(codec.p(q8.m_2(mapOf("amount" to 5, "tags" to listOf("a", null)), "pay")))
        assertEquals("pay", call.a)
        assertEquals("""{"amount":5,"tags":["a",null]}""", call.b.toString())
        assertEquals("done", codec.n(codec.d("done")))
        // A null result comes back as null.
        assertNull(codec.n(codec.d(null)))
        // The test expects the code, message and details to come back on the thrown q8.j_2.
        val error = assertThrows(q8.j_2::class.java) { codec.n(codec.h(listOf(1), "E1", "failed")) }
        assertEquals(listOf("E1", "failed", "[1]"), listOf(error.code, error.message, error.details.toString()))

        // Forms codec.n must reject: trailing text, arrays of two or four items, a three-item
        // array that starts with a number, and a bare string.
        for (bad in listOf("[1] x", "[1,2]", "[1,2,3,4]", "[5,\"m\",null]", "\"text\"")) {
            assertThrows(bad, IllegalArgumentException::class.java) { codec.n(q8.x_2.d(bad)) }
        }
        // Forms codec.m must reject: non-object args, a non-string method, trailing text and an
        // empty array.
        for (bad in listOf("""{"args":1}""", """{"method":1}""", "{} x", "[]")) {
            assertThrows(bad, IllegalArgumentException::class.java) { codec.m(q8.x_2.d(bad)) }
        }
        // The output of codec.g with these two arguments is also expected to be refused by
        // codec.n.
        assertThrows(IllegalArgumentException::class.java) { codec.n(codec.g("code", "details")) }
    }

    @Test
    fun statusCodesParseAndEncode() {
        val marshaller = IntentSdkWorker.statusCodeMarshaller
        // 0 maps to j9.a2_2.e, and 7 or 16 map to the matching entry of d.
        assertSame(j9.a2_2.e, marshaller.j("0".toByteArray()))
        assertSame(j9.a2_2.d[7], marshaller.j("7".toByteArray()))
        assertSame(j9.a2_2.d[16], marshaller.j("16".toByteArray()))
        // 17 lies past 16, the highest accepted code, and the other inputs are not plain digits or
        // are empty. Each of them yields a new value that carries g.a and the text "Unknown code"
        // followed by the input.
        for (bad in listOf("17", "a", "1a", "")) {
            val unknown = marshaller.j(bad.toByteArray()) as j9.a2_2
            assertSame(j9.a2_2.g.a, unknown.a)
            assertEquals("Unknown code $bad", unknown.description)
        }
        // Encoding d[16] gives back the ASCII bytes of 16.
        assertArrayEquals("16".toByteArray(), marshaller.i(j9.a2_2.d[16]))
    }

    @Test
    fun firstStrongDirectionScansOnlyTheFirstCountCharacters() {
        val direction = IntentSdkWorker.firstStrongDirection
        assertEquals(1, direction.e("12 abc", 6))
        assertEquals(0, direction.e("12 \u05d0bc", 6))
        assertEquals(2, direction.e("12 ?", 4))
        // With count 3 only "12 " is scanned, so abc is never reached and the result is 2, as with
        // no letter.
        assertEquals(2, direction.e("12 abc", 3))
    }

    @Test
    fun emptyNodeInsertsIntoANewNode() {
        val empty = IntentSdkWorker.emptyNode
        assertTrue(empty.isEmpty() && empty.size() == 0)
        // Expected: the empty node returns a new one-entry node that holds the key and value.
        val node = empty.c("key", "value", null)
        assertEquals(listOf("key", "value", 1, false), listOf(node.getKey(), node.getValue(), node.size(), node.isEmpty()))
    }

    @Test
    fun taskContinuations() {
        val bundle = Bundle().apply { putString("a", "b") }
        // A successful task's Bundle passes through unchanged.
        assertSame(bundle, IntentSdkWorker.rpcResultContinuation.then(Tasks.forResult(bundle)))
        val cause = IllegalStateException("down")
        // A failed task becomes an IOException with message SERVICE_NOT_AVAILABLE and the original
        // cause attached.
        val error = assertThrows(IOException::class.java) { IntentSdkWorker.rpcResultContinuation.then(Tasks.forException<Bundle>(cause)) }
        assertEquals("SERVICE_NOT_AVAILABLE", error.message)
        assertSame(cause, error.cause)

        val filter = IntentSdkWorker.messengerResponseFilter
        // A bundle with the google.messenger key gives a null result, and any other bundle is
        // returned as it is.
        assertNull(filter.then(Bundle().apply { putString("google.messenger", "x") }).result)
        assertSame(bundle, filter.then(bundle).result)
    }

    @Test
    fun configureEncodersRegistersEachPair() {
        val builder = m6.d_2()
        IntentSdkWorker.encoderConfigurator.configureEncoders(builder)
        // Twelve classes, each of the six encoders registered for exactly two of them.
        val expected = mapOf(
            l3.p_2::class.java to l3.c_2.a, l3.j_2::class.java to l3.c_2.a,
            l3.t_2::class.java to l3.f.a, l3.m_2::class.java to l3.f.a,
            l3.r_2::class.java to l3.d_2.a, l3.k_2::class.java to l3.d_2.a,
            l3.a_2::class.java to l3.b_2.a, l3.i_2::class.java to l3.b_2.a,
            l3.s_2::class.java to l3.e_2.a, l3.l_2::class.java to l3.e_2.a,
            l3.w_2::class.java to l3.g_2.a, l3.o_2::class.java to l3.g_2.a
        )
        assertEquals(expected, builder.encoders)
        val other = object : l6.a_2 {
            override fun a(type: Class<*>, encoder: Any) = this
        }
        // An l6.a_2 of another type is expected to fail with ClassCastException.
        assertThrows(ClassCastException::class.java) { IntentSdkWorker.encoderConfigurator.configureEncoders(other) }
    }

    @Test
    fun allocatedBufferCapacityIsClamped() {
        val capacities = listOf(100, 5000, 2_000_000).map { IntentSdkWorker.allocateBuffer(it).capacity }
        // Capacity is clamped to the range 4096 to 1048576: 100 rises to 4096, 5000 stays, and
        // 2,000,000 drops to 1048576.
        assertEquals(listOf(4096, 5000, 1048576), capacities)
    }

    @Test
    fun currentTimeNanosIsTheWallClockInNanoseconds() {
        val before = System.currentTimeMillis() * 1_000_000
        val now = IntentSdkWorker.systemTimeProvider.currentTimeNanos()
        // The millisecond wall clock times 1,000,000, read before and after, must bracket the
        // value.
        assertTrue(now >= before && now <= System.currentTimeMillis() * 1_000_000)
    }

    @Test
    fun sslSessionWithAnUnverifiedPeerIsLogged() {
        // A proxy session whose getPeerCertificates throws SSLPeerUnverifiedException and whose
        // peer host is peer.test. Every other method returns null.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, method, _ ->
            when (method.name) {
                "getPeerCertificates" -> throw SSLPeerUnverifiedException("unverified")
                "getPeerHost" -> "peer.test"
                else -> null
            }
        } as SSLSession
        val records = ArrayList<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records.add(record) }
            override fun flush() {}
            override fun close() {}
        }
        // Lowered to FINE so records at that level are not filtered out. The handler is removed in
        // finally so later tests don't collect records.
        j9.o0_2.d.level = Level.FINE
        j9.o0_2.d.addHandler(handler)
        try {
            IntentSdkWorker(session)
        } finally {
            j9.o0_2.d.removeHandler(handler)
        }
        // Exactly one record is expected, with the peer host in its message and the exception
        // attached.
        assertEquals("Peer cert not available for peerHost=peer.test", records.single().message)
        assertTrue(records.single().thrown is SSLPeerUnverifiedException)
    }
}
