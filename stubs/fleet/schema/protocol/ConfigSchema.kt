// Stand-in for fleet.schema.protocol: the kinds of values a setting accepts.
package fleet.schema.protocol

interface ConfigSchema {
  fun accepts(value: Any?): Boolean

  data class FloatRange(val min: Float, val max: Float) : ConfigSchema {
    override fun accepts(value: Any?): Boolean = value is Float && value in min..max
  }
}
