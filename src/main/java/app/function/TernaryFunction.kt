package app.function

/**
 *  Represents a function that accepts three arguments and produces a result.
 *
 *  @param <P1> the type of first argument to the function
 *  @param <P2> the type of second argument to the function
 *  @param <P3> the type of third argument to the function
 *  @param <R> the type of result of the function
 */
interface TernaryFunction<P1, P2, P3, R>: Function<R>
