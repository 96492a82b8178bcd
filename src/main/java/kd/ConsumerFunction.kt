package kd

/** The caller's function, handed a value. */
fun interface ConsumerFunction {
    fun invoke(value: Any?)
}
