package insight.fs

import com.twitter.util.Future
import insight.source.{ManifestStreams, YamlStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption}

/**
 * The store in a git work tree (a development checkout). Live is the work tree as it is now; the
 * git command does the version work, and the real index and files are never changed.
 */
class MonoFs(root: String) extends Fs {
  private val dir = Path.of(root).toAbsolutePath
  private val store = new Fs.Store(dir)
  @volatile private var staged: Option[String] = None

  /** HEAD's commit. */
  def liveDbRev: String = git(Map.empty, "rev-parse", "HEAD")
  def authors: Seq[YamlStream] = store.authors
  def attributions: Seq[YamlStream] = store.attributions
  val manifests: Fs.ManifestFiles = new Fs.ManifestFiles {
    def live: ManifestStreams = store.streams()
    def staged(ids: Set[String]): ManifestStreams = store.streams()
  }
  def blacklist: Set[String] = store.blacklist
  def requiresIdentityVnets: Boolean = true
  def verifyXRefs: Boolean = true
  def compileProps: Boolean = true

  /** The last commit made by `stagePatch`, HEAD's before any. */
  def stagedRev(id: String): String = staged.getOrElse(liveDbRev)

  /** True unless the checked-out branch is master. */
  def isDevelopment: Boolean = git(Map.empty, "rev-parse", "--abbrev-ref", "HEAD") != "master"

  def activeSubnetIds: Set[String] = store.subnets.keySet.map("$" + _)

  /** What differs between the commit `since` and the work tree now, new files included. */
  def patch(since: String): MonoFs.Patch = {
    val paths = git(Map.empty, "diff", "--name-only", "--no-renames", "--relative", since, workTree())
      .linesIterator.filter(_.nonEmpty).map(_.split('/').toList).toSeq
    MonoFs.Patch(
      subnets = paths.collect { case "subnets" :: name :: _ :: _ => "$" + name }.toSet,
      authors = paths.collect { case (p @ ("authors" | "attributions") :: _ :: Nil) => p.mkString("/") }.toSet,
      vnets = paths.collect { case (p @ "vnets" :: _ :: Nil) => p.mkString("/") }.toSet)
  }

  /** Records the work tree as a commit on top of HEAD that no branch points at; answers its id. */
  def stagePatch(): Future[String] = Future {
    val commit = git(Map.empty, "-c", "user.name=insight", "-c", "user.email=insight@localhost",
      "commit-tree", workTree(), "-p", "HEAD", "-m", "insight: staged work tree")
    staged = Some(commit)
    commit
  }

  /** Writes the work tree's tree object through a temporary index (a copy of the real one). */
  private def workTree(): String = {
    val tmp = Files.createTempDirectory("insight-index")
    try {
      val index = tmp.resolve("index")
      val real = dir.resolve(git(Map.empty, "rev-parse", "--git-path", "index"))
      if (Files.isRegularFile(real)) Files.copy(real, index, StandardCopyOption.REPLACE_EXISTING)
      val env = Map("GIT_INDEX_FILE" -> index.toString)
      git(env, "add", "-A")
      git(env, "write-tree")
    } finally Fs.Store.delete(tmp)
  }

  private def git(env: Map[String, String], args: String*): String = {
    val err = Files.createTempFile("insight-git", ".err")
    try {
      val pb = new ProcessBuilder(("git" +: args)*).directory(dir.toFile).redirectError(err.toFile)
      env.foreach { case (k, v) => pb.environment().put(k, v) }
      val process = pb.start()
      process.getOutputStream.close()
      val out = new String(process.getInputStream.readAllBytes(), UTF_8)
      if (process.waitFor() != 0)
        throw new RuntimeException(s"git ${args.mkString(" ")} failed: ${Files.readString(err).trim}")
      out.trim
    } finally Files.delete(err)
  }
}

object MonoFs {
  /** Subnet ids (with `$`), and the author/attribution and vnet files, that changed. */
  final case class Patch(subnets: Set[String], authors: Set[String], vnets: Set[String]) {
    def isEmpty: Boolean = subnets.isEmpty && authors.isEmpty && vnets.isEmpty
  }
}
