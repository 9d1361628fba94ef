package app.function

/**
 *  Represents a function that accepts one argument and produces a result.
 *
 *  @param <P1> the type of input to the operation
 *  @param <R> the type of result of the operation
 */
fun interface UnaryFunction<P1, R>: Function<R> {

    /**
     *  Returns the result of this function with the given argument
     *
     *  @param p the function argument
     *  @return the function result
     */
    fun apply(p: P1): R

}
