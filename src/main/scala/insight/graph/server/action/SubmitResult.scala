/*
 * Outcome of a submit: either a Compilation or arbitrary failure values.
 */
package insight.graph.server.action

import insight.iocache.Compilation

sealed trait SubmitResult

object SubmitResult {
  case class Success(compilation: Compilation) extends SubmitResult
  /**
   * Takes any number of values of any type, including none.
   */
  case class Failure(objs: Any*) extends SubmitResult
}
