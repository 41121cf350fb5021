package insight.source

import java.io.{BufferedReader, StringReader}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

/** A source file or folder of a subnet. */
sealed trait Resource {
  def name: String
}

object Resource {

  /** A folder; `resources` are its `.cl` and `.md` files and its folders, sorted by file name. */
  final case class Directory(name: String, resources: Seq[Resource]) extends Resource

  /** A claimlang document, `name` without `.cl`. */
  final class Claimlang private (val name: String, file: Option[String], firstLine: Int, open: () => BufferedReader)
      extends Resource {

    /** Feeds each line to `f` in order, then closes the source. */
    def streamLines(f: FeedLine => Unit): Unit = {
      val reader = open()
      try {
        var number = firstLine
        var line = reader.readLine()
        while (line != null) {
          f(FeedLine(number, line, file))
          number += 1
          line = reader.readLine()
        }
      } finally reader.close()
    }

    override def toString: String = s"Claimlang(${file.getOrElse(name)})"
  }

  object Claimlang {
    /** A file's lines are numbered from 1, as editors show them. */
    def apply(path: Path): Claimlang = {
      val absolute = path.toAbsolutePath
      new Claimlang(baseName(absolute, ".cl"), Some(absolute.toString), 1, () => Files.newBufferedReader(absolute, UTF_8))
    }

    /** In-memory text; its lines are numbered from 0, like `DocumentExpressionFeed(text)`. */
    def adhoc(text: String): Claimlang =
      new Claimlang("adhoc", None, 0, () => new BufferedReader(new StringReader(text)))
  }

  /** A Markdown document, `name` without `.md`; `absolute` is its absolute path. */
  final case class Markdown(name: String, absolute: String) extends Resource {
    /** The file's lines and the function that closes it. */
    def read(): (Iterator[String], () => Unit) = {
      val reader = Files.newBufferedReader(Path.of(absolute), UTF_8)
      (reader.lines().iterator().asScala, () => reader.close())
    }
  }

  /** Reads the tree under `dir`. Files other than `.cl` and `.md` are skipped. */
  def directory(dir: Path): Directory = {
    val children = Files.list(dir)
    val resources =
      try children.iterator().asScala.toSeq.sortBy(_.getFileName.toString).flatMap { p =>
        val file = p.getFileName.toString
        if (Files.isDirectory(p)) Some(directory(p))
        else if (file.endsWith(".cl")) Some(Claimlang(p))
        else if (file.endsWith(".md")) Some(Markdown(baseName(p, ".md"), p.toAbsolutePath.toString))
        else None
      } finally children.close()
    Directory(dir.getFileName.toString, resources)
  }

  private def baseName(path: Path, ext: String): String = path.getFileName.toString.stripSuffix(ext)
}
