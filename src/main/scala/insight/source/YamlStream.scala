package insight.source

import java.io.InputStream
import java.nio.file.{Files, Path}

/**
 * One YAML file of the store. `root` is the folder that holds it: for a subnet manifest
 * (`subnets/<name>/manifest.yaml`, or a staged copy) that is the folder of the subnet's sources.
 */
final case class YamlStream(file: Path) {
  def root: String = file.toAbsolutePath.getParent.toString

  /** Opens the file, applies `f` and closes the file, also when `f` throws. */
  def withStream[T](f: InputStream => T): T = {
    val is = Files.newInputStream(file)
    try f(is) finally is.close()
  }
}

/** The manifest files of one state of the store (live or staged): one stream per subnet and per vnet. */
final case class ManifestStreams(subnets: Seq[YamlStream], vnets: Seq[YamlStream])
