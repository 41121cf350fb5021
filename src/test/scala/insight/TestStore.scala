/*
 * Writes test stores: files, margins stripped, under a fresh temporary folder or a given root, and
 * runs git there with a fixed identity and default branch.
 */
package insight

import java.nio.file.{Files, Path}

/** Writes small stores for the tests: files under a new temporary folder, and git in it. */
object TestStore {
  def apply(files: (String, String)*): Path = write(Files.createTempDirectory("store"), files*)

  def write(root: Path, files: (String, String)*): Path = {
    files.foreach { case (name, text) =>
      val file = root.resolve(name)
      // Parent folders are created, so names may include subfolders.
      Files.createDirectories(file.getParent)
      Files.writeString(file, text.stripMargin)
    }
    root
  }

  def git(dir: Path, args: String*): String = {
    val cmd = Seq("git", "-c", "user.name=test", "-c", "user.email=test@localhost", "-c", "init.defaultBranch=master") ++ args
    val p = new ProcessBuilder(cmd*).directory(dir.toFile).redirectErrorStream(true).start()
    val out = new String(p.getInputStream.readAllBytes())
    // A nonzero exit fails with git's merged output as the message.
    assert(p.waitFor() == 0, out)
    out.trim
  }
}
