package insight.fs

import java.nio.file.{Files, Path}
import scala.sys.process.Process

/** Writes store files for the tests and runs git in a test work tree. */
object TestStore {
  def write(root: Path, files: (String, String)*): Unit = files.foreach { (name, text) =>
    Files.createDirectories(root.resolve(name).getParent)
    Files.writeString(root.resolve(name), text)
  }

  def git(root: Path, args: String*): String =
    Process("git" +: "-c" +: "user.name=t" +: "-c" +: "user.email=t@t" +: args, root.toFile).!!
}
