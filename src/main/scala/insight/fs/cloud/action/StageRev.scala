/*
 * Staging outcomes: Success, or RevNotFound with the requested subnet and rev.
 */
package insight.fs.cloud.action

/** The result of `CloudFs.stageRev`. */
sealed trait StageRev

object StageRev {
  case object Success extends StageRev
  final case class RevNotFound(subnetId: String, rev: String) extends StageRev
}
