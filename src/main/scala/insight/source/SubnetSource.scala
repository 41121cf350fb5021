package insight.source

import insight.io.manifest.SubnetManifest
import java.nio.file.Path

/** A subnet's source tree; `resources` are the children of its root folder. */
final case class SubnetSource(id: String, root: Resource.Directory) {
  def resources: Seq[Resource] = root.resources
}

object SubnetSource {
  /** Reads the files under the manifest's `root` (the folder of its manifest.yaml). */
  def from(subnet: SubnetManifest): SubnetSource =
    SubnetSource(subnet.id, Resource.directory(Path.of(subnet.root).toAbsolutePath))
}
