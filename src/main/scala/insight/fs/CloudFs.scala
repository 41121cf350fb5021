package insight.fs

import insight.fs.cloud.action.{StageRev, SubmitRev}
import insight.iohelp.SubnetFileId
import insight.source.{ManifestStreams, YamlStream}
import java.nio.file.{Files, Path}
import java.util.UUID

/**
 * A folder standing for the cloud store: `live/` (the store, with its revision in `live/REV`),
 * `revs/<name>/<rev>/` (saved revisions of a subnet) and `staged/<name>/` (the revision staged for
 * a subnet, with the rev it came from in `staged/<name>/REV`).
 */
class CloudFs(root: String) extends Fs {
  private val dir = Path.of(root).toAbsolutePath
  private val live = dir.resolve("live")
  private val store = new Fs.Store(live)

  def liveDbRev: String = Files.readString(live.resolve("REV")).trim
  def authors: Seq[YamlStream] = store.authors
  def attributions: Seq[YamlStream] = store.attributions
  val manifests: Fs.ManifestFiles = new Fs.ManifestFiles {
    def live: ManifestStreams = store.streams()
    def staged(ids: Set[String]): ManifestStreams =
      store.streams(ids.map(SubnetFileId(_).name).map(n => n -> stagedDir(n)).filter(d => Files.isDirectory(d._2)).toMap)
  }
  def blacklist: Set[String] = store.blacklist
  def requiresIdentityVnets: Boolean = true
  def verifyXRefs: Boolean = true
  def compileProps: Boolean = true

  def stagedRev(id: String): String = Files.readString(stagedDir(SubnetFileId(id).name).resolve("REV")).trim

  def subnets: Set[SubnetFileId] = store.subnets.keySet.map(SubnetFileId(_))

  /** Copies `revs/<name>/<rev>` to `staged/<name>`. */
  def stageRev(subnetId: String, rev: String): StageRev = synchronized {
    val name = SubnetFileId(subnetId).name
    revDir(name, rev) match {
      case None => StageRev.RevNotFound(subnetId, rev)
      case Some(src) =>
        replace(stagedDir(name), src)
        Files.writeString(stagedDir(name).resolve("REV"), rev)
        StageRev.Success
    }
  }

  /** Puts `revs/<name>/<rev>` in place of `live/subnets/<name>` and writes a new `live/REV`. */
  def submitRev(subnetId: String, rev: String): SubmitRev = synchronized {
    val name = SubnetFileId(subnetId).name
    revDir(name, rev) match {
      case None => SubmitRev.RevNotFound(subnetId, rev)
      case Some(src) =>
        replace(live.resolve("subnets").resolve(name), src)
        Files.writeString(live.resolve("REV"), UUID.randomUUID().toString)
        SubmitRev.Success
    }
  }

  private def stagedDir(name: String): Path = dir.resolve("staged").resolve(name)

  /** The folder of a saved rev, if there is one. */
  private def revDir(name: String, rev: String): Option[Path] =
    Option(dir.resolve("revs").resolve(name).resolve(rev)).filter(Files.isDirectory(_))

  /** Makes `target` a copy of the tree `src`. */
  private def replace(target: Path, src: Path): Unit = {
    if (Files.exists(target)) Fs.Store.delete(target)
    Files.createDirectories(target.getParent)
    Fs.Store.walk(src).foreach(p => Files.copy(p, target.resolve(src.relativize(p).toString)))
  }
}
