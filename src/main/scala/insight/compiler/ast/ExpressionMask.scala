/*
 * Defines the keyword tokens for document, model, space, story and subject declarations and binds
 * each one, followed by a name reference, to an AST node factory built from the matching mask in
 * insight.io.mask. Five lazy group maps are built the same way: keyword-to-mask pairs become
 * Signature(keyword, NameRef) keys mapped to a factory. Index merges all five groups and rekeys
 * them by each signature's token sequence, wrapping signature and factory in a Handler. Reading
 * Index forces every group map.
 */
package insight.compiler.ast

import insight.io.mask
import Expression.*

object ExpressionMask:
  /**
   * Each keyword object carries its source spelling, and each one appears in exactly one of the
   * group maps below.
   */
  object Tokens:
    case object Book      extends Token.Keyword("book")
    case object BookSec   extends Token.Keyword("booksec")
    case object Chapter   extends Token.Keyword("chapter")
    case object Article   extends Token.Keyword("article")
    case object Report    extends Token.Keyword("report")
    case object Essay     extends Token.Keyword("essay")
    case object Person    extends Token.Keyword("person")
    case object Letter    extends Token.Keyword("letter")
    case object Concept   extends Token.Keyword("concept")
    case object Algorithm extends Token.Keyword("algorithm")
    case object Datastruct extends Token.Keyword("datastruct")
    case object Term      extends Token.Keyword("term")
    case object Theorem   extends Token.Keyword("theorem")
    case object Dataset   extends Token.Keyword("dataset")
    case object Measure   extends Token.Keyword("measure")
    case object Conclusions extends Token.Keyword("conclusions")
    case object ReportSpace extends Token.Keyword("reportspace")
    case object ChapterSpace extends Token.Keyword("chapterspace")
    case object Section extends Token.Keyword("section")
    case object ReportStory extends Token.Keyword("reportstory")
    case object ChapterStory extends Token.Keyword("chapterstory")
    case object Topic extends Token.Keyword("topic")

  import Tokens.*

  /**
   * Lists all 22 keywords separately from the group maps, so adding a keyword means updating both
   * this set and one group map.
   */
  val Keywords: Set[Token.Keyword] = Set(
      Book,
      BookSec,
      Chapter,
      Article,
      Report,
      Essay,
      Person,
      Letter,
      Concept,
      Algorithm,
      Datastruct,
      Term,
      Theorem,
      Dataset,
      Measure,
      Conclusions,
      ReportSpace,
      ChapterSpace,
      ReportStory,
      ChapterStory,
      Section,
      Topic,
  )

  import ExpressionIndex.*

  /**
   * Space keywords share ObjectFactory with the document kinds and differ only in mask. The lambda
   * parameter named mask shadows the imported mask package, so mask.Mask lookups work only in the
   * map literal.
   */
  lazy val SpaceMasks = Map(
    Conclusions    -> mask.Mask.Conclusions,
    ReportSpace    -> mask.Mask.ReportSpace,
    ChapterSpace   -> mask.Mask.ChapterSpace,
  ).map[Signature, AstNodeFactory] { case (token, mask) =>
    Signature(
        token,
        NameRef
    ) -> ObjectFactory(mask)
  }

  /**
   * Example: ReportStory becomes Signature(ReportStory, NameRef) mapped to
   * StoryFactory(mask.Mask.ReportStory).
   */
  lazy val StoryMasks = Map(
    ReportStory -> mask.Mask.ReportStory,
    ChapterStory-> mask.Mask.ChapterStory,
    Section     -> mask.Mask.Section,
  ).map[Signature, AstNodeFactory] { case (token, mask) =>
    Signature(
        token,
        NameRef
    ) -> StoryFactory(mask)
  }

  lazy val SubjectMasks = Map(
    Topic    -> mask.Mask.Topic,
  ).map[Signature, AstNodeFactory] { case (token, mask) =>
    Signature(
        token,
        NameRef
    ) -> SubjectFactory(mask)
  }


  /**
   * These nine keywords all go through ObjectFactory, each with its own mask.
   */
  lazy val ObjectMasks = Map(
    Book    -> mask.Mask.Book,
    BookSec -> mask.Mask.BookSec,
    Chapter -> mask.Mask.Chapter,
    Article -> mask.Mask.Article,
    Report  -> mask.Mask.Report,
    Essay   -> mask.Mask.Essay,
    Person  -> mask.Mask.Person,
    Letter  -> mask.Mask.Letter,
    Dataset -> mask.Mask.Dataset,
  ).map[Signature, AstNodeFactory] { case (token, mask) =>
    Signature(
        token,
        NameRef
    ) -> ObjectFactory(mask)
  }

  lazy val ModelMasks: Map[Signature, AstNodeFactory] = Map(
    Concept    -> mask.Mask.Concept,
    Algorithm  -> mask.Mask.Algorithm,
    Datastruct -> mask.Mask.Datastruct,
    Theorem    -> mask.Mask.Theorem,
    Measure    -> mask.Mask.Measure,
    Term       -> mask.Mask.Term,
  ).map[Signature, AstNodeFactory] { case (token, mask) =>
    Signature(
        token,
        NameRef
    ) -> ModelFactory(mask)
  }

  // all masks, keyed by the token sequence of their signature
  lazy val Index: Map[Tokens, Handler] =
    (SpaceMasks ++
      ObjectMasks ++
      ModelMasks ++
      StoryMasks ++
      SubjectMasks ++
      Map[Signature, AstNodeFactory]()).map { case (sig, mkNode) =>
        // With ++, a later map replaces an earlier entry with an equal key, and equal token
        // sequences would collapse here too. Because no keyword sits in two groups, no group
        // overrides another, and the trailing empty map adds nothing.
        sig.tokens -> Handler(sig, mkNode)
      }

end ExpressionMask
