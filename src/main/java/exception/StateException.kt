package exception

/**
 * Extends Throwable directly, so catch blocks for Exception will not catch it.
 */
class StateException : Throwable {
   constructor(state: String) : super(state) {
   }
}
