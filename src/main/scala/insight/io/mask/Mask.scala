/*
 * The closed set of kinds a node or subnet shows itself as, each carrying its icon string.
 * fromIcon reads a mask back by exact, case-sensitive search of All, so a mask is only recoverable
 * from its string if All lists it.
 */
package insight.io.mask

/** What a node or a subnet shows itself as; `icon` is the name a manifest's `mask:` writes. */
sealed abstract class Mask(val icon: String)

object Mask {
  /**
   * Root is also what fromIcon answers when no icon matches.
   */
  case object Root extends Mask("root")
  case object Module extends Mask("module")
  case object ModelModule extends Mask("modelmodule")
  case object Model extends Mask("model")
  case object Conclusions extends Mask("conclusions")
  case object ReportSpace extends Mask("reportspace")
  case object ChapterSpace extends Mask("chapterspace")
  case object ReportStory extends Mask("reportstory")
  case object ChapterStory extends Mask("chapterstory")
  case object Section extends Mask("section")
  case object Topic extends Mask("topic")
  case object Book extends Mask("book")
  case object BookSec extends Mask("booksec")
  case object Chapter extends Mask("chapter")
  case object Article extends Mask("article")
  case object Report extends Mask("report")
  case object Essay extends Mask("essay")
  case object Person extends Mask("person")
  case object Letter extends Mask("letter")
  case object Dataset extends Mask("dataset")
  case object Concept extends Mask("concept")
  case object Algorithm extends Mask("algorithm")
  case object Datastruct extends Mask("datastruct")
  case object Theorem extends Mask("theorem")
  case object Measure extends Mask("measure")
  case object Term extends Mask("term")

  /**
   * Lists all 26 masks in declaration order. A mask left out would never come back from fromIcon,
   * and since every icon is distinct, the order does not change any lookup.
   */
  val All: Seq[Mask] = Seq(
    Root, Module, ModelModule, Model, Conclusions, ReportSpace, ChapterSpace, ReportStory, ChapterStory, Section,
    Topic, Book, BookSec, Chapter, Article, Report, Essay, Person, Letter, Dataset, Concept, Algorithm, Datastruct,
    Theorem, Measure, Term)

  /** An icon that names no mask gives Root. */
  def fromIcon(icon: String): Mask = All.find(_.icon == icon).getOrElse(Root)
}
