/*
 * Turns compiler failures into exceptions whose messages are rendered from Mustache banner
 * templates. Every helper here throws and never returns. User-facing problems become a
 * CompileError with a starred banner: throwLine points at a source feed line, throwSrc points at
 * an AST source position, and oneOff or throwDepr wrap free text. The only path that skips the
 * banners is internal(message), which throws InternalCompileError with the raw text. The specific
 * helpers (links, cross references, index nodes) only build message text and then delegate to
 * throwSrc or oneOff.
 */
package insight.compiler

import insight.io.ast
import insight.io.ast.{Meta, Src}
import insight.io.link.LinkRef
import insight.io.xref.{TypeRequirement, Xref}
import insight.mustache.Template
import insight.compiler.ast.{BlockBuilder, Expression}
import insight.iohelp.{Ast, Path}
import insight.source.FeedLine
import insight.io.PathKey

/**
 * Kept separate from CompileError so that code can tell compiler faults apart from errors in the
 * user's input.
 */
case class InternalCompileError(message:String) extends RuntimeException(message)
case class CompileError(message:String) extends RuntimeException(message)

object CompileError {

  /**
   * Triple braces insert content without Mustache HTML-escaping, so quotes and angle brackets in
   * messages stay readable.
   */
  private val Generic = Template.inline("""
      |*
      |************************************************************
      |Unimplemented compile error:
      |
      |{{{content}}}
      |************************************************************
    """.stripMargin)

  private val OneOff = Template.inline("""
      |*
      |************************************************************
      |{{{content}}}
      |************************************************************
    """.stripMargin)

  private val WithLine = Template.inline("""
      |*
      |************************************************************
      |
      |  {{{message}}}
      |
      |    File: {{file}}
      |    Line: {{line}}
      |
      |      {{{text}}}
      |
      |************************************************************
    """.stripMargin)

  private val WithSrc = Template.inline("""
      |*
      |************************************************************
      |
      |  {{{message}}}
      |
      |    File: {{file}}
      |    Line: {{line}}
      |
      |************************************************************
    """.stripMargin)

  type Context = Map[String,Any]

  /**
   * Both depr and internal(block) go through throwDepr, so their text appears under the
   * "Unimplemented compile error" banner. depr renders its arguments as their Seq toString.
   */
  def depr(anys:Any*) = throwDepr(anys.toString)
  def internal(block:BlockBuilder) :Nothing = throwDepr(block.toString)
  def internal(message:String) :Nothing = throw InternalCompileError(message)

  def throwDepr(content:String): Nothing = {

    val message = Generic.render(Map("content" -> content))

    throw CompileError(message)

  }

  /**
   * A feed line with no file shows "?" in the banner. The line text is trimmed so its indentation
   * does not skew the layout.
   */
  def throwLine(feedLine:FeedLine, message:String): Nothing = {

    val context = Map(
      "file" -> feedLine.file.getOrElse("?"),
      "line" -> feedLine.number,
      "text" -> feedLine.text.trim,
      "message" -> message)

    throw new CompileError(WithLine.render(context))

  }

  def throwSrc(src:ast.Src, message:String): Nothing = {

    val context = Map(
      "file"    -> src.file,
      "line"    -> src.lineNumber,
      "message" -> message)

    throw new CompileError(WithSrc.render(context))

  }


  def oneOff(content:String): Nothing =
    throw CompileError(OneOff.render(Map("content" -> content)))

  def invalidExpression(tokens:Expression.Tokens, feedLine: FeedLine): Nothing =
    throwLine(feedLine, "Syntax Error! Invalid expression: %s".format(tokens))

  /**
   * Both branches throw, so the inferred result type is Nothing.
   */
  def linkNotFound(ref:LinkRef, src:Src) = {

    val path = Path(ref.pk)

    // When the first path segment starts with "$", for example "$foo", the message adds a hint to
    // add that segment to the project manifest.
    if(path.headOption.exists(_.startsWith("$")))
      throwSrc(src, """Link Error! "%s" could not be resolved.

  To use "%s" add it to your project manifest.""".format(ref.pk, path.head))

    else

      throwSrc(src, """Link Error! "%s" could not be resolved""".format(ref.pk))

  }

  def linkVerificationFailure(meta:Meta, message:String) =
    throwSrc(meta.src, s"Link Error! $message")

  /**
   * Each referencing xref is listed by its first element, with system names removed, as one "  - "
   * line.
   */
  def missingXref(pk:PathKey, xrefs:Set[Xref]): Nothing =
    oneOff("""
        |
        | Cannot remove %s; it is referenced by:
        |
        | %s
        |
      """.stripMargin.format(
      pk,
      xrefs.map( xr => "  - %s".format(Path.removeSystemNames(xr._1))).mkString("\n")))

  def invalidXref(meta: ast.Meta, pk: PathKey, req:Xref):Nothing = {

    // Maps the requirement in the xref's second element to a readable list of accepted kinds. For
    // example, IsBasis reads "line, assertion, model or doc".
    val k = req._2 match {
      // A requirement of None is reported as an internal fault, not a user error.
      case TypeRequirement.None      => internal("???")
      case TypeRequirement.IsScope   => "space, model or line"
      case TypeRequirement.IsBasis   => "line, assertion, model or doc"
      case TypeRequirement.IsDoc     => "doc"
      case TypeRequirement.IsClaim   => "claim"
      case TypeRequirement.IsAssert  => "assertion"
      case TypeRequirement.IsInsert  => "doc or insert"
      case TypeRequirement.IsImage   => "image"
      case TypeRequirement.IsModel   => "model"
      case TypeRequirement.IsSubject => "subject"
      case TypeRequirement.IsSpace   => "space"
      case TypeRequirement.IsSequence => "sequence"
    }

    // The trim drops the blank lines that the margin-stripped literal leaves at its start and end.
    throwSrc(meta.src, """
        |  %s must be a valid %s.
        |
        |  It is in use by %s
      """.stripMargin.format(
          pk,
          k,
          req._1
        ).trim)

  }

  /**
   * The error names the scope of the node's path key, with system names removed, rather than the
   * node itself.
   */
  def invalidIndexNode(node:ast.AstNode) = {
    val pk = Ast.pk(node)
    val meta = Ast.meta(node)

    throwSrc(meta.src, """
        | Invalid index item in: %s
        |
        | Only the following item types can be indexed:
        |
        |   - Spaces
        |   - Objects
        |   - Terms
        |   - Claims
        |   - Lines
        |   - Assertions
        |   - Models
        |   - Docs
        |   - Sequences
      """.stripMargin.format(Path.removeSystemNames(Path.scope(pk))))

  }

}
