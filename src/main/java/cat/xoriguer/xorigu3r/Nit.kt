/*
 * Pairs a background string, fons, with a string-to-string map.
 */
package cat.xoriguer.xorigu3r

class Nit(val fons: String, val map: Map<String, String>)
