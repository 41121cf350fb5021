package insight.iohelp

/** A subnet's id in the file store: its folder name, the subnet id without the leading `$`. */
final case class SubnetFileId private (name: String)

object SubnetFileId {
  /** `SubnetFileId("$docs") == SubnetFileId("docs")`, whose name is `docs`. */
  def apply(subnetId: String): SubnetFileId = new SubnetFileId(subnetId.stripPrefix("$"))
}
