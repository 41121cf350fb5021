package insight.fs

import insight.source.{ManifestStreams, YamlStream}
import java.nio.file.{Files, Path}
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import scala.jdk.CollectionConverters._

/** The store the compiler reads (README, "The store"). */
trait Fs {
  /** The live db revision, read again at each call. */
  def liveDbRev: String
  def authors: Seq[YamlStream]
  def attributions: Seq[YamlStream]
  def manifests: Fs.ManifestFiles
  /** Subnet ids, with their `$`, left out of every compile. */
  def blacklist: Set[String]
  def requiresIdentityVnets: Boolean
  def verifyXRefs: Boolean
  def compileProps: Boolean
  /** The revision staged for the subnet `id`. */
  def stagedRev(id: String): String
}

object Fs {

  trait ManifestFiles {
    def live: ManifestStreams
    /** Every live manifest, with those of the subnets `ids` replaced by their staged versions. */
    def staged(ids: Set[String]): ManifestStreams
  }

  /** The store layout under `root`: authors/, attributions/, vnets/, subnets/<name>/, blacklist.yaml. */
  private[fs] final class Store(root: Path) {
    def authors: Seq[YamlStream] = yamls(root.resolve("authors"))
    def attributions: Seq[YamlStream] = yamls(root.resolve("attributions"))
    def vnets: Seq[YamlStream] = yamls(root.resolve("vnets"))

    /** The subnet folders, by name: those under subnets/ that hold a manifest.yaml. */
    def subnets: Map[String, Path] =
      list(root.resolve("subnets")).filter(d => Files.isRegularFile(Store.manifest(d)))
        .map(d => d.getFileName.toString -> d).toMap

    /** The manifests, with `replace` giving a subnet folder by name in place of this store's. */
    def streams(replace: Map[String, Path] = Map.empty): ManifestStreams =
      ManifestStreams((subnets ++ replace).toSeq.sortBy(_._1).map(d => YamlStream(Store.manifest(d._2))), vnets)

    def blacklist: Set[String] = {
      val file = root.resolve("blacklist.yaml")
      if (!Files.isRegularFile(file)) Set.empty
      else YamlStream(file).withStream(is => new Yaml(new SafeConstructor).load[java.util.List[String]](is)) match {
        case null => Set.empty
        case ids => ids.asScala.toSet
      }
    }

    private def yamls(dir: Path): Seq[YamlStream] =
      list(dir).filter(_.getFileName.toString.endsWith(".yaml")).map(YamlStream(_))

    private def list(dir: Path): Seq[Path] =
      if (!Files.isDirectory(dir)) Nil
      else {
        val children = Files.list(dir)
        try children.iterator().asScala.toSeq.map(_.toAbsolutePath).sortBy(_.getFileName.toString)
        finally children.close()
      }
  }

  private[fs] object Store {
    def manifest(subnetDir: Path): Path = subnetDir.resolve("manifest.yaml")

    /** The paths of the tree under `dir`, children after their folder. */
    def walk(dir: Path): Seq[Path] = {
      val paths = Files.walk(dir)
      try paths.iterator().asScala.toSeq finally paths.close()
    }

    def delete(dir: Path): Unit = walk(dir).reverse.foreach(Files.delete)
  }
}
