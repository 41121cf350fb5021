/*
 * Submit outcomes: Success, or RevNotFound when no saved folder matches the rev.
 */
package insight.fs.cloud.action

/** The result of `CloudFs.submitRev`. */
sealed trait SubmitRev

object SubmitRev {
  case object Success extends SubmitRev
  final case class RevNotFound(subnetId: String, rev: String) extends SubmitRev
}
