// Stand-in for noria's rendering contexts: the receiver of render functions and of closures they
// hand out. The console renders text, so they carry nothing.
package noria

open class NoriaContext

open class ClosureContext
