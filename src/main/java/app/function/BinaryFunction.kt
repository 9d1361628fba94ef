package app.function

/**
 *  Represents a function that accepts two arguments and produces a result.
 *
 *  @param <P1> the type of first argument to the function
 *  @param <P2> the type of second argument to the function
 *  @param <R> the type of result of the function
 */
fun interface BinaryFunction<P1, P2, R>: Function<R> {

    /**
     *  Returns the result of this function with the given arguments
     *
     *  @param p1 the function first argument
     *  @param p2 the function second argument
     *  @return the function result
     */
    fun apply(p1: P1, p2: P2): R

}
