/*
 * Models one parsed line of a bullet point document as an Expression: its indent depth, the tokens
 * it matched, the values captured for its value tokens, its annotations and its source line. The
 * companion defines the keyword vocabulary, and Keywords maps each term string to its token so
 * terms can be looked up by text. A Signature is a token pattern with an optional name slot. The
 * shorter apply gets a Handler for the tokens from ExpressionIndex, and that handler's signature
 * later derives the expression's name from its state.
 */
package insight
package compiler
package ast

import ExpressionIndex.AstNodeFactory

import insight.iohelp._
import insight.io.ast._
import insight.source._

/**
 * Ast nodes that are lines in a bullet point document.
 * Some of their tokens carry a value: text, html or a reference.
 */
case class Expression(
  depth: Int,
  tokens: Expression.Tokens,
  state: Expression.State,
  annotations: Seq[Annotation],
  feedLine: FeedLine,
  handler: Expression.Handler) {

  /**
   * The name is computed on first use. When the signature has neither a fixed name nor a name
   * slot, it falls back to Path.systemName.
   */
  lazy val name = handler.signature.name(state).getOrElse(Path.systemName)
}

object Expression {
  /**
   * A lexer yields None for a feed line that does not form an expression.
   */
  type Lexer = FeedLine ⇒ Option[Expression]

  type Tokens = Seq[Token]
  sealed trait Token
  sealed trait ValueToken extends Token

  type State = Seq[Value]
  sealed trait Value
  object Value {
    case class Text(value: RichText) extends Value
    case class Html(value: RichText) extends Value
    case class Ref(value: String) extends Value
  }

  def apply(depth: Int, tokens: Expression.Tokens, state: Expression.State, annotations: Seq[Annotation], feedLine: FeedLine): Expression =
    // The handler is resolved by ExpressionIndex.getHandler from the tokens and feed line, so
    // callers pass only the parsed parts.
    Expression(depth, tokens, state, annotations, feedLine, ExpressionIndex.getHandler(tokens, feedLine))

  /**
   * Left wraps an ordinary token and Right a meta token. With these two implicits, a signature
   * such as Signature(Import, NameRef) can be written without wrapping each argument.
   */
  implicit def tokenToSToken(t: Token): SToken = Left(t)
  implicit def metaTokenToSToken(m: MetaToken): SToken = Right(m)

  object Token {
    abstract class Keyword(val term: String) extends Token

    case object Head extends Keyword("head")
    case object Face extends Keyword("face")
    case object Module extends Keyword("module")
    case object Revision extends Keyword("revision")
    case object Feed extends Keyword("feed")
    case object Item extends Keyword("item")
    case object Space extends Keyword("space")
    case object Import extends Keyword("import")
    case object As extends Keyword("as")
    case object Alias extends Keyword("alias")
    case object Mean extends Keyword("mean")
    case object Let extends Keyword("let")
    case object TextWord extends Keyword("text")
    case object Claim extends Keyword("claim")
    case object Model extends Keyword("model")
    case object Extend extends Keyword("extend")
    case object In extends Keyword("in")
    case object Apply extends Keyword("apply")
    case object Include extends Keyword("include")
    case object Insert extends Keyword("insert")
    case object Embed extends Keyword("embed")
    case object ExtendGrpSym extends Keyword("<<")
    case object ApplyGrpSym extends Keyword("^^")
    case object IncludeGrpSym extends Keyword("--")
    case object InsertGrpSym extends Keyword(">>")
    case object EmbedGrpSym extends Keyword("---")
    case object Story extends Keyword("story")
    case object Doc extends Keyword("doc")
    case object Position extends Keyword("position")
    case object Self extends Keyword("self")
    case object Line extends Keyword("line")
    case object Assume extends Keyword("assume")
    case object Assert extends Keyword("assert")
    case object Dispute extends Keyword("dispute")
    case object Disclose extends Keyword("disclose")
    case object Suspend extends Keyword("suspend")
    case object Path extends Keyword("path")
    case object Step extends Keyword("step")
    case object Require extends Keyword("require")
    case object Subject extends Keyword("subject")
    case object Object extends Keyword("object")
    case object ObjectRef extends Keyword("ref")
    case object Image extends Keyword("image")
    case object Dot extends Keyword(".")
    case object Star extends Keyword("*")
    case object DotSlash extends Keyword("./")
    case object Equals extends Keyword("=")
    case object Pipe extends Keyword("|")
    case object Hash extends Keyword("#")
    case object Pointer extends Keyword("->")
    case object Caret extends Keyword("^")

    case object From extends Keyword("from")
    case object For extends Keyword("for")
    case object LessThan extends Keyword("<")
    case object GreaterThan extends Keyword(">")
    case object TripleGT extends Keyword(">>>")
    case object Dash extends Keyword("-")
    case object Plus extends Keyword("+")
    case object PlusEquals extends Keyword("+=")
    case object Tilde extends Keyword("~")
    case object Tic extends Keyword("`")
    case object Question extends Keyword("?")
    case object BackSlash extends Keyword("\\")
    case object Slash extends Keyword("/")
    case object Colon extends Keyword(":")
    case object DoubleColon extends Keyword("::")
    case object Bar extends Keyword("—")
    /**
     * These three tokens carry a value in State. Name lookup assumes the state holds one value for
     * each value token, in token order.
     */
    case object Ref extends ValueToken
    case object Text extends ValueToken
    case object Html extends ValueToken
  }

  import Token._

  /**
   * Terms come from this set plus ExpressionMask.Keywords. If two keywords ever shared a term,
   * toMap would keep only one of them. For example, Keywords("<<") gives ExtendGrpSym.
   */
  val Keywords: Map[String, Token.Keyword] = {
    val kws = Set[Token.Keyword](
      Head, Face, Module, Revision,
      Feed, Item, Space,
      Import, As, Alias,
      Let, TextWord, Claim ,Mean, From, For,
      LessThan, GreaterThan,
      Model, Extend, In, Apply, Include, Insert, Embed,
      ExtendGrpSym, ApplyGrpSym, IncludeGrpSym, InsertGrpSym, EmbedGrpSym,
      Story, Doc, Position, Self, Line,
      Path, Step,
      Assume, Assert, Dispute, Suspend, Disclose, Require,
      Subject, Object, ObjectRef,
      Image, Dot, Star, Equals, Pipe, Hash, Pointer, Caret, Dash, Plus, PlusEquals, Tilde, Tic,
      Question, BackSlash, Colon, DoubleColon, Bar) ++ ExpressionMask.Keywords
    kws.map(kw ⇒ kw.term → kw).toMap
  }

  /**
   * The five group symbol keywords, from "<<" through "---".
   */
  val NameableEdgeGroupTokens: Set[Token.Keyword with Product with Serializable] =
    Set(ExtendGrpSym, ApplyGrpSym, IncludeGrpSym, InsertGrpSym, EmbedGrpSym)

  sealed trait MetaToken
  case object NameRef extends MetaToken

  type SToken = Either[Expression.Token, Expression.MetaToken]

  object Signature {
    /**
     * Keyed by the whole wrapped token sequence, so only an exact match such as a lone BackSlash
     * gets a fixed name.
     */
    val FixedNames: Map[Seq[SToken], String] = Map(
      Seq[SToken](BackSlash) → "\\")
  }

  case class Signature(eTokens: SToken*) {
    /**
     * NameRef is lowered to Ref, so a name slot is lexed like any other reference.
     */
    val tokens: Tokens = eTokens.map {
      case Left(t)        ⇒ t
      case Right(NameRef) ⇒ Ref
    }

    /**
     * Only value tokens and meta tokens are counted, because keywords hold no state. For example,
     * Signature(Import, Text, NameRef) collects [Left(Text), Right(NameRef)], giving index 1, so
     * the name is read from values(1).
     */
    private val nameValueIndex = {
      val indexOf = eTokens.collect {
        case l @ Left(_: ValueToken) ⇒ l
        case r @ Right(_)            ⇒ r
      }.indexOf(Right(NameRef))
      if (indexOf == -1) None else Some(indexOf)
    }

    def name(values: State): Option[String] = {
      // Fixed names are checked first, so a signature of just BackSlash is named "\\" whatever
      // the state holds.
      Signature.FixedNames.get(eTokens).orElse {
        nameValueIndex.map { i ⇒
          // A name slot whose value is not a Ref raises an internal compile error. A state shorter
          // than the index fails in Seq.apply.
          values(i) match {
            case Value.Ref(v) ⇒ v
            case _            ⇒ throw CompileError.internal(f"Invalid name value index for $this")
          }
        }
      }
    }
  }

  /**
   * Pairs the signature a line must match with the AstNodeFactory kept for it.
   */
  case class Handler(signature: Signature, mkNodes: AstNodeFactory)

  /**
   * For example, defaultIndex("notes") gives "space notes", the space keyword term followed by the
   * name.
   */
  def defaultIndex(name: String) = f"space $name"

  val LinkedTextHints = Set('\'', '@', '*', '!', '#')

  /**
   * The Markdown set is the same five characters with '$' added.
   */
  val MarkdownLinkedTextHints = LinkedTextHints + '$'
}
