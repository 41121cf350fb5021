/*
 * Turns each indented source line into an optional Expression. It first counts the line's depth
 * from its two-space indentation, then tries each line kind in a fixed order: comments, block
 * markers, outline entries, edge groups, annotation lines and attributions, and finally statements
 * with an optional "=" text part or "|" html part. Annotation-like lines produce no expression;
 * they wait in an AnnotationBuffer and are attached to the next expression emitted, so lines must
 * reach one lexer in source order. A BlockHtmlDepthTracker remembers an open block, so that deeper
 * lines after it become html until a shallower non-blank line closes it.
 */
package insight.compiler.ast

import java.util.regex.Pattern

import scala.collection.mutable.ArrayBuffer
import scala.util.matching.Regex

import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.parser.Parser

import insight.compiler._
import insight.compiler.ast.Expression._
import insight.io.link.LinkRef
import insight.iohelp._
import insight.io.ast._
import insight.mustache.Template
import insight.source.FeedLine

/**
  * Lexer for generating Expression from abstract source lines.
  */
object Lexer {

  /**
   * Holds annotations between expressions; flush hands back a copy in insertion order and empties
   * the buffer, so each annotation is attached to at most one expression.
   */
  private[ast] case class AnnotationBuffer() {
    val buf = ArrayBuffer[insight.io.ast.Annotation]()
    def add(annotation: insight.io.ast.Annotation): Unit = synchronized {
      buf += annotation
    }
    def flush(): Seq[insight.io.ast.Annotation] = {
      val dup = buf.toArray
      buf.clear()
      dup.toSeq
    }
  }

  /**
   * Remembers the depth of the line that opened a block; None means no block is open, and depth
   * must only be read while isTracking is true, since it calls get on the Option.
   */
  private[ast] case class BlockHtmlDepthTracker() {

    private var _depth: Option[Int] = None

    def depth: Int = _depth.get

    def isTracking: Boolean = _depth.isDefined

    def startBlock(depth: Int) = {
      _depth = Some(depth)
    }

    /**
     * Only lines strictly deeper than the opener are inside: with a block opened at depth 1, a
     * depth 2 line is inside but another depth 1 line is not.
     */
    def isInBlock(depth: Int) = _depth.exists(_ < depth)

    def clearBlock() = {
      _depth = None
    }

  }

  /**
   * Matches a hint character from Expression.LinkedTextHints followed by letters, digits, hyphens
   * or underscores, only at the start or after a character that is not alphanumeric, a hyphen or a
   * dot; each hint is escaped for the regex.
   */
  val LinkedTextRefPattern: Regex = {
    "(?<=^|(?<=[^a-zA-Z0-9-\\.]))((%s)[A-Za-z0-9\\-_]+)".format(Expression.LinkedTextHints.map(c => s"\\${c}").mkString("|")).r
  }

  /**
   * Matches "{WIDTHxHEIGHT url}", for example "{1000x500 /a.png}", capturing width, height and a
   * url without double quotes.
   */
  val MarkdownImagePattern = "\\{([0-9]+)x([0-9]+)\\ ([^\\\"]+)\\}".r

  val MarkdownImageWidthLimit = 650

  val DefaultImageHost = "//static.assets.example/projects"

  /**
   * Matches "{directive:target text}": an optional lowercase directive with hyphens, a target that
   * may contain the markdown hint characters, and optional display text after one space.
   */
  val MarkdownMacroPattern: Regex = {
    "\\{(([a-z\\-]+):)?([%sA-Za-z0-9_\\.\\-]+)(\\ ([^\\{]+))?\\}".format(Expression.MarkdownLinkedTextHints.map(c => s"\\${c}").mkString).r
  }

  /**
   * A key of letters and digits, a colon, then an optional value; "author:" gives the key with no
   * value.
   */
  val AnnotationPattern = "^([a-zA-Z0-9]+):(.+)?$".r

  // Example: @author1 @Author2
  val AttributionPattern = "@[a-zA-Z0-9]+$".r

  val TextContainerPattern: Pattern = {
    """\=""".r.pattern
  }
  val HtmlContainerPattern: Pattern = {
    """(?<=^[^=]{0,})\|""".r.pattern
  }

  /**
    * Generate a new instance of Lexer with local states.
    */
  def mkStateful: Expression.Lexer = {
    // Each stateful lexer gets its own buffer and tracker, so separate sources never share queued
    // annotations or an open block; the returned function closes over both.
    implicit val ab = AnnotationBuffer()
    implicit val bt = BlockHtmlDepthTracker()
    apply
  }

  def apply(
      line: FeedLine
  )(implicit ab: AnnotationBuffer, bt: BlockHtmlDepthTracker): Option[Expression] = {
    val flatLine = line.text.dropWhile(_ == ' ')
    // two spaces per indentation level
    val depth    = (line.text.length - flatLine.length) / 2

    // Lazy, because several classifiers queue a name annotation as a side effect; only the branch
    // actually reached runs, in the order of the if chain below.
    lazy val blk = blockMarkdownDecl(flatLine)
    lazy val edg = nameableEdgeGroup(flatLine)
    lazy val abbr = abbreviatedAnnotations(flatLine)
    lazy val ann = annotation(flatLine)
    lazy val att = attribution(flatLine)
    lazy val one = oneOff(flatLine)

    // While a block is open, deeper lines become html one level below the opener, blank lines are
    // dropped without closing it, and any other line closes it and falls through to normal
    // classification.
    if (bt.isTracking) {
      if (bt.isInBlock(depth)) {
        // Keeps relative indentation past the first nested level for markdown: block at depth 1,
        // line at depth 4 gives four spaces of padding.
        val pad    = "  " * (depth - bt.depth - 1)
        val sig    = Seq(Token.Html)
        val state  = Seq(html(pad + flatLine, line))
        val indent = bt.depth + 1
        // Queued annotations are not flushed here; they stay for the next expression outside the
        // block.
        return Some(Expression(indent, sig, state, Nil, line))
      } else if (flatLine.trim.isEmpty) {
        // empty lines keep the block open
        return None
      } else {
        bt.clearBlock()
      }
    }

    // Comment lines produce nothing and leave queued annotations untouched.
    if (flatLine.startsWith("#")) {
      // ignores comment
      None
    } else if (blk.isDefined) {
      // The flush includes any name queued by a named block declaration on this same line.
      val props = ab.flush()
      bt.startBlock(depth)
      Some(
        Expression(depth = depth, tokens = Seq(blk.get), state = Nil, annotations = props, feedLine = line)
      )
    } else if (one.isDefined) {
      val props = ab.flush()
      Some(
        Expression(depth = depth, tokens = one.get._1, state = one.get._2, annotations = props, feedLine = line)
      )
    } else if (edg.isDefined) {
      val props = ab.flush()
      Some(
        Expression(depth = depth, tokens = Seq(edg.get), state = Nil, annotations = props, feedLine = line)
      )
    } else if (abbr.isDefined) {
      abbr.get.foreach(ab.add)
      None
    } else if (ann.isDefined) {
      ab.add(ann.get)
      None
    } else if (att.isDefined) {
      ab.add(att.get)
      None
    } else {
      // NOTE: in an expression signature tokens are processed before the text value
      val (left, right) = {
        // Checked before splitting on "=", so in "|a=b" the equals sign stays inside the html.
        if (flatLine.startsWith("|")) {
          // Html Container
          (None, Some(flatLine.drop(1) -> Token.Html))
        } else
          // Limit 2 splits only at the first "=": "x y = a = b" gives "x y " and " a = b". A line
          // without "=" yields one element, and an empty line gives a statement with no tokens,
          // hence None.
          TextContainerPattern.split(flatLine, 2) match {
            case Array("", t) => {
              // Text Container (without left part)
              (None, Some(t -> Token.Text))
            }
            case Array(s, t) => {
              // Text Container (with left part)
              (Some(s), Some(t -> Token.Text))
            }
            case Array(s) => (Some(s), None)
          }
      }

      val (leftTokens, leftValues) = left match {
        case Some(s) => statement(s)
        case None    => (Seq(), Seq())
      }

      val (rightTokens, rightValues) = right match {
        // Each container appends its marker token and value token after the statement tokens,
        // matching the signature order noted above.
        case Some((s, t)) if t == Token.Text => (Seq(Token.Equals, Token.Text), Seq(text(s)))
        case Some((s, t)) if t == Token.Html => (Seq(Token.Pipe, Token.Html), Seq(html(s, line)))
        case _                               => (Seq(), Seq())
      }

      val signature = leftTokens ++ rightTokens
      val state     = leftValues ++ rightValues

      // A line with no tokens emits nothing and leaves queued annotations for later.
      if (signature.nonEmpty) {
        // A statement ending in GreaterThan opens a block at its own depth, so following deeper
        // lines become html.
        if (signature.last == Token.GreaterThan) {
          bt.startBlock(depth)
        }
        val props = ab.flush()
        Some(Expression(depth = depth, tokens = signature, state = state, annotations = props, feedLine = line))
      } else {
        None
      }
    }
  }

  /**
   * Each prefix is a token's term plus one space; a bare term with nothing after it does not
   * match.
   */
  val NameableEdgeGroupPrefixes: Map[String, Token] = NameableEdgeGroupTokens.map(t => s"${t.term} " -> t).toMap
  /**
   * For "term name" returns the token and queues the text after the prefix as the name, if not
   * empty.
   */
  def nameableEdgeGroup(content: String)(implicit ab: AnnotationBuffer): Option[Token] = {
    NameableEdgeGroupPrefixes.collectFirst {
      case (p, t) if content.startsWith(p) => {
        val n = content.drop(p.length)
        if (n.nonEmpty) {
          ab.add(Field.Name -> Some(n))
        }
        t
      }
    }
  }

  val NamedInsertBlockPrefix = Token.TripleGT.term + " "
  /**
   * An exact GreaterThan or TripleGT term is a block marker; TripleGT followed by a space and text
   * also queues that text as the name.
   */
  def blockMarkdownDecl(content: String)(implicit ab: AnnotationBuffer): Option[Token] = {
    if (content == Token.GreaterThan.term) {
      Some(Token.GreaterThan)
    } else if (content == Token.TripleGT.term) {
      Some(Token.TripleGT)
    } else if (content.startsWith(NamedInsertBlockPrefix)) {
      val n = content.drop(NamedInsertBlockPrefix.length)
      if (n.nonEmpty) {
        ab.add(Field.Name -> Some(n))
      }
      Some(Token.TripleGT)
    } else None
  }

  def annotation(content: String): Option[Annotation] = {
    AnnotationPattern.findFirstMatchIn(content).map { md =>
      md.group(1) -> Option(md.group(2)).map(_.trim)
    }
  }

  val OutlineSpacePrefix = ".. "
  val OutlineSplitter    = Pattern.quote("=")
  val Stub               = Token.Bar.term
  /**
   * For ".. My Page = intro" queues name "My Page " and lead " intro" (split text is not trimmed
   * again) and emits a reference built only from letters and digits, "MyPage".
   */
  def oneOff(content: String)(implicit ab: AnnotationBuffer): Option[(Seq[Token], Seq[Value])] = {
    if (content.startsWith(OutlineSpacePrefix)) {
      val trimmed = content.drop(OutlineSpacePrefix.length).trim
      val (name, lead) = trimmed.split(OutlineSplitter, 2) match {
        case Array(n, l) => n -> Some(l)
        case Array(n)    => n -> None
      }
      ab.add(Field.Name -> Some(name))
      if (lead.isDefined) ab.add(Field.Lead -> lead)
      val srcName = name.filter { c =>
        c.isLetterOrDigit
      }
      Some(
        (
          Seq(Token.Dot, Token.Ref),
          Seq(Value.Ref(srcName))
        )
      )
    } else None
  }

  // ///  Lead
  // //   Title
  // /    Name
  val AbbreviatedNamePrefix = "/"
  val AbbreviatedTitlePrefix = "//"
  val AbbreviatedLeadPrefix = "///"
  /**
   * Longer prefixes are tested first so "///" is not read as "//" or "/"; a line exactly equal to
   * the Bar term becomes the stub flag.
   */
  def abbreviatedAnnotations(content: String): Option[Seq[Annotation]] = {
    if (content.startsWith(Token.Slash.term)) {
      if (content.startsWith(AbbreviatedLeadPrefix)) {
        val v = content.drop(AbbreviatedLeadPrefix.length).trim
        Some(
          Seq(Field.Lead -> Some(v))
        )
      } else if (content.startsWith(AbbreviatedTitlePrefix)) {
        val v = content.drop(AbbreviatedTitlePrefix.length).trim
        Some(
          Seq(Field.Title -> Some(v))
        )
      } else if (content.startsWith(AbbreviatedNamePrefix)) {
        val v = content.drop(AbbreviatedNamePrefix.length).trim
        Some(
          Seq(Field.Name -> Some(v))
        )
      } else None
    } else if (content == Stub) {
      Some(
        Seq(Flag.Stub -> None)
      )
    } else {
      None
    }
  }

  def attribution(content: String): Option[Annotation] = {
    if (content.startsWith("@")) {
      AttributionPattern.findFirstMatchIn(content).map { _ =>
        content -> None
      }
    } else {
      None
    }
  }

  /**
   * Splits on single spaces and drops empty pieces; keywords become their tokens and every other
   * word adds a Ref token and a Ref value, so values line up with the Ref tokens in order.
   */
  def statement(content: String): (Seq[Token], Seq[Value]) = {
    val terms = content.split(' ').toSeq.filter(!_.isEmpty)
    terms.foldLeft(Seq[Token]() -> Seq[Value]()) {
      case ((tokens, values), term) =>
        Keywords.get(term) match {
          case Some(kw) => (tokens :+ kw) -> values
          case None =>
            (tokens :+ Token.Ref) -> (values ++ (if (term.isEmpty) Seq() else Seq(Value.Ref(term))))
        }
    }
  }

  /**
   * Folds over matches carrying the end of the previous match: content of length 6 with one match
   * at 2 to 4 yields Left(0..2), the link, then Left(4..6).
   */
  def text(input: String): Value.Text = {
    val content = input.trim()
    val matches = LinkedTextRefPattern.findAllIn(content)
    val (lastEnd, values) = matches.matchData.foldLeft(0 -> Seq[Either[String, RichTextMacro]]()) {
      case ((i, ents), md) => {
        if (i != md.start) {
          val precedent = content.substring(i, md.start)
          val ref       = TextLink(Path.presentable(md.matched), LinkRef(md.matched))
          md.end -> ((ents :+ Left(precedent) :+ Right(ref)))
        } else {
          val ref = TextLink(Path.presentable(md.matched), LinkRef(md.matched))
          md.end -> (ents :+ Right(ref))
        }
      }
    }
    // With no matches the whole content becomes one Left, unless it is empty, which gives an empty
    // list.
    val linked = if (lastEnd == content.length) {
      values
    } else {
      values :+ Left(content.drop(lastEnd))
    }
    Value.Text(linked)
  }

  val options = FlexmarkOptions.mkOptions()

  /**
   * Renders the markdown with flexmark, rewrites images and tags, then expands macros with the
   * same interleaving fold as text.
   */
  def html(input: String, line: FeedLine): Value.Html = {
    val parser   = Parser.builder(options).build()
    val renderer = HtmlRenderer.builder(options).build()
    val doc      = parser.parse(input)
    val html     = renderer.render(doc)

    val content = process(html)
    val matches = MarkdownMacroPattern.findAllIn(content)
    val (lastEnd, values) =
      matches.matchData
        .map(
          md =>
            md -> {
              // subgroups is zero-based: index 1 is the directive, 2 the target, 4 the display
              // text; default text is the presentable last dot-separated segment of the target.
              val directive = Option(md.subgroups(1))
              val ref       = LinkRef(md.subgroups(2))
              val optText   = Option(md.subgroups(4))
              val text      = optText.getOrElse {
                Path.presentable(md.subgroups(2).split("\\.").last)
              }

              // Table directives map to the same ImageLink positions as image directives; an
              // unknown directive raises a compile error for this line.
              directive match {
                case None =>
                  TextLink(text, ref, None)
                case Some("hero") =>
                  TextLink(text, ref, Some(LinkStyle.EmbedHero))
                case Some("embed") =>
                  TextLink(text, ref, Some(LinkStyle.EmbedInline))
                case Some("image") =>
                  ImageLink(ref, Position.Full, optText)
                case Some("image-left") =>
                  ImageLink(ref, Position.Left, optText)
                case Some("image-right") =>
                  ImageLink(ref, Position.Right, optText)
                case Some("table") =>
                  ImageLink(ref, Position.Full, optText)
                case Some("table-left") =>
                  ImageLink(ref, Position.Left, optText)
                case Some("table-right") =>
                  ImageLink(ref, Position.Right, optText)
                case Some("step") => {
                  // The target of a step directive must name a known step kind, otherwise
                  // compilation fails for this line.
                  Ast.stepKind(md.subgroups(2)) match {
                    case Some(kind) => TextAction(kind, optText)
                    case None =>
                      CompileError.throwLine(
                        line, s"Invalid step action: ${md.subgroups(2)}"
                      )
                  }
                }
                case Some(wrong) =>
                  CompileError.throwLine(
                    line, s"Invalid markdown macro: ${wrong}"
                  )
              }
          }
        )
        .foldLeft(0 -> Seq[Either[String, RichTextMacro]]()) {
          case ((i, ents), (md, ref)) => {
            if (i != md.start) {
              val precedent = content.substring(i, md.start)
              md.end -> ((ents :+ Left(precedent) :+ Right(ref)))
            } else {
              md.end -> (ents :+ Right(ref))
            }
          }
        }
    val linked = if (lastEnd == content.length) {
      values
    } else {
      values :+ Left(content.drop(lastEnd))
    }
    Value.Html(linked)
  }

  /**
   * Images are replaced before paragraph tags become div.p and links gain target _blank; only
   * attribute-free "<p>" tags are matched.
   */
  private def process(html: String): String = {
    replaceImages(
      html
    ).replaceAll("<p>", """<div class="p">""").replaceAll("</p>", "</div>").replaceAll("""<a href=""", """<a target="_blank" href=""")
  }

  val UserImage = Template.inline(
    """<img class="UserImage" src="{{url}}" style="height: {{height}}px; width: {{width}}px;" />"""
  )
  private def replaceImages(html: String): String = {
    MarkdownImagePattern.replaceAllIn(html, mtch => {
      val origWidth  = mtch.subgroups.head.toInt
      val origHeight = mtch.subgroups(1).toInt
      val origUrl    = mtch.subgroups(2)

      // Urls starting "//" or "http" are kept, a single leading "/" gets DefaultImageHost
      // prepended, and anything else is a compile error.
      val url = if (origUrl.startsWith("//") || origUrl.startsWith("http")) {
        origUrl
      } else if (origUrl.startsWith("/")) {
        s"${DefaultImageHost}${origUrl}"
      } else {
        CompileError.oneOff(s"Invalid image url: ${origUrl}")
      }

      // Wider images are scaled to the limit keeping their ratio: 1000x500 becomes 650x325;
      // narrower ones keep their size.
      val (width, height) = if (origWidth > MarkdownImageWidthLimit) {
        val ratio       = origHeight.toDouble / origWidth.toDouble
        val targetWidth = MarkdownImageWidthLimit
        val targetHeight = (
          targetWidth * ratio
        ).toInt
        (targetWidth, targetHeight)
      } else {
        (origWidth, origHeight)
      }

      // Quoted so that "$" or backslashes in the rendered tag are not read as group references by
      // replaceAllIn.
      Regex.quoteReplacement(UserImage.render(Map("url" -> url, "height" -> height, "width" -> width)))
    })
  }

}
