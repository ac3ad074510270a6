package cat.xoriguer.xorigu3r

// Una peça del dash.
data class Peca(
    val t: Char,                                 // tipus
    val d: Int = -1, val x: Int = 0, val y: Int = 0, val w: Int = 0, val h: Int = 0,
    val x2: Int = 0, val y2: Int = 0,
    val c: String = "F", val a: String = "C", val dec: Int = 0, val txt: String = "",
    val g: Int = 0, val r: Int = 0, val m: Int = 0,
    val mn: Int = 0, val mx: Int = 0, val a0: Int = 0,
    val sw: Int = 0, val op: Int = 0, val dir: Int = 0,
    val cf: String = "N", val ce: String = "F",
    val fm: Int = 0, val mv: Int = 0, val ml: Int = 0,
    val u: String = "",
    val d2: Int = -1, val txt2: String? = null, val u2: String? = null, // valor 2 (segon camp)
    val pe: Int = 0,
    val ic: Int = 0,
    val pts: IntArray = intArrayOf()
)
