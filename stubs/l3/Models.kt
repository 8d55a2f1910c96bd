// Stand-in for a library's generated models and their encoders (shrunk names): configureEncoders
// registers one encoder, its instance `a`, for each pair of model classes.
package l3

class p_2
class j_2
class t_2
class m_2
class r_2
class k_2
class a_2
class i_2
class s_2
class l_2
class w_2
class o_2

class c_2 { companion object { @JvmField val a = c_2() } }
class f { companion object { @JvmField val a = f() } }
class d_2 { companion object { @JvmField val a = d_2() } }
class b_2 { companion object { @JvmField val a = b_2() } }
class e_2 { companion object { @JvmField val a = e_2() } }
class g_2 { companion object { @JvmField val a = g_2() } }
