// Stand-in for an encoding library's encoder config builder (shrunk name).
package m6

class d_2 : l6.a_2 {
    /** The encoder registered for each class. */
    val encoders = LinkedHashMap<Class<*>, Any>()

    override fun a(type: Class<*>, encoder: Any): l6.a_2 = apply { encoders[type] = encoder }
}
