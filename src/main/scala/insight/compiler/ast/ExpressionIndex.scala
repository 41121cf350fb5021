package insight
package compiler
package ast

import insight.compiler.ast.Expression.{Handler, NameRef, Signature, Value, metaTokenToSToken, tokenToSToken}
import insight.compiler.ast.Expression.{Token => T}
import insight.io.PathKey
import insight.io.ast.*
import insight.io.link.{LinkRef, TreeLink}
import insight.io.mask.Mask
import insight.iohelp.Path
import insight.source.FeedLine

/**
 * The forms of claimlang: each lexed token sequence maps to the handler that turns its block into nodes.
 * A node's key is its enclosing path plus its name; its children are the nodes of its block, already built.
 */
object ExpressionIndex {

  type AstNodeFactory = (insight.io.Path, BlockBuilder) => AstNodeFactoryResult

  /** dbNodes are registered under their keys; blockNodes become children of the enclosing block. */
  case class AstNodeFactoryResult(dbNodes: Seq[AstNode], blockNodes: Seq[AstNode])

  def getHandler(tokens: Expression.Tokens, feedLine: FeedLine): Handler =
    Table.getOrElse(tokens, CompileError.invalidExpression(tokens, feedLine))

  def ObjectFactory(m: Mask): AstNodeFactory = owner(Object(_, m, _, _)(_))
  def StoryFactory(m: Mask): AstNodeFactory = owner(Story(_, m, _, _)(_))
  def SubjectFactory(m: Mask): AstNodeFactory = owner(Subject(_, m, _, _)(_))
  def ModelFactory(m: Mask): AstNodeFactory = owner(Model(_, m, _, _)(_))

  // Lazy: ExpressionMask.Index calls the factories above while it is built.
  private lazy val Table: Map[Expression.Tokens, Handler] =
    Forms.map(h => h.signature.tokens -> h).toMap ++ ExpressionMask.Index

  private lazy val Forms: Seq[Handler] = Seq(
    Handler(Signature(T.Space, NameRef), owner(Space(_, _, _)(_))),
    Handler(Signature(T.Dot, NameRef), owner(Space(_, _, _)(_))),
    Handler(Signature(T.Model, NameRef), ModelFactory(Mask.Model)),
    Handler(Signature(T.Module, NameRef), ModelFactory(Mask.Module)),
    Handler(Signature(T.Claim, NameRef, T.Equals, T.Text), build { (pk, b) =>
      val text = Text(Meta(b.meta.src, Nil), rich(b))(Path.key(Seq(pk, Path.systemName)))
      Seq(Claim(b.meta, TreeLink(text.pk) +: links(b.nodes), edges(b.nodes))(pk), text)
    }),
    Handler(Signature(T.Line, NameRef), build((pk, b) => Seq(Line(b.meta, links(b.nodes))(pk)))),
    Handler(Signature(T.Doc, NameRef), build((pk, b) => Seq(Doc(b.meta, links(b.nodes))(pk)))),
    Handler(Signature(T.Doc, NameRef, T.GreaterThan), withHtml(Doc(_, _)(_))),
    // A Markdown page: its html is the Doc's one Text.
    Handler(Signature(T.Let, NameRef, T.Html), build { (pk, b) =>
      val text = Text(Meta(b.meta.src, Nil), rich(b))(Path.key(Seq(pk, Path.systemName)))
      Seq(Doc(b.meta, Seq(TreeLink(text.pk)))(pk), text)
    }),
    Handler(Signature(T.Path, NameRef), build { (pk, b) =>
      Seq(Sequence(b.meta, links(b.nodes.collect { case s: Segment => s }), edges(b.nodes))(pk))
    }),
    Handler(Signature(T.Step, NameRef), owner(Segment(_, _, _)(_))),
    Handler(Signature(T.Import, T.Ref, T.As, NameRef), build((pk, b) => Seq(Import(b.meta, refs(b)(0), b.name)(pk)))),
    Handler(Signature(T.Alias, NameRef, T.Ref), build((pk, b) => Seq(Alias(b.meta, refs(b)(1))(pk)))),
    Handler(Signature(T.Require, T.Ref), build((pk, b) => Seq(Require(b.meta, refs(b)(0))(pk)))),
    Handler(Signature(T.In, T.Ref), build((pk, b) => Seq(Scope(b.meta, refs(b)(0))(pk)))),
    Handler(Signature(T.Face, T.Ref), build((pk, b) => Seq(Face(b.meta, refs(b)(0))(pk)))),
    Handler(Signature(T.Ref), build((pk, b) => Seq(ListItem(b.meta, refs(b)(0))(pk)))),
    Handler(Signature(T.Equals, T.Text), build((pk, b) => Seq(Text(b.meta, rich(b))(pk)))),
    Handler(Signature(T.Pipe, T.Html), build((pk, b) => Seq(Text(b.meta, rich(b))(pk)))),
    // The html lines of a block: handed up unregistered, their opener makes them one Text.
    Handler(Signature(T.Html), (path, b) =>
      AstNodeFactoryResult(Nil, Seq(Text(b.meta, rich(b))(Path.key(path :+ b.name))))),
    Handler(Signature(T.GreaterThan), build((pk, b) => Seq(Text(b.meta, texts(b.nodes).flatMap(_.linkedText))(pk)))),
    Handler(Signature(T.TripleGT), withHtml(Conjunction(_, _)(_))),
  ) ++ Seq(
    T.Assert -> Assert.Assert, T.Assume -> Assert.Assume, T.Dispute -> Assert.Dispute,
    T.Disclose -> Assert.Disclose, T.Suspend -> Assert.Suspend,
  ).flatMap { case (token, kind) =>
    val factory = build((pk, b) => Seq(Assert(b.meta, refs(b)(0), refs(b).lift(1))(pk, kind)))
    Seq(Handler(Signature(token, T.Ref), factory), Handler(Signature(token, T.Ref, T.From, T.Ref), factory))
  } ++ Seq(
    T.ExtendGrpSym -> Edge.Extends, T.ApplyGrpSym -> Edge.Applies, T.IncludeGrpSym -> Edge.Includes,
    T.InsertGrpSym -> Edge.Inserts, T.EmbedGrpSym -> Edge.Embeds,
  ).map { case (token, kind) =>
    Handler(Signature(token), build((pk, b) => Seq(EdgeGroup(b.meta, kind, links(b.nodes.collect { case i: ListItem => i }))(pk))))
  }

  /** The first node built goes to the enclosing block; all of them are registered. */
  private def build(mk: (PathKey, BlockBuilder) => Seq[AstNode]): AstNodeFactory = (path, b) => {
    val nodes = mk(Path.key(path :+ b.name), b)
    AstNodeFactoryResult(nodes, nodes.take(1))
  }

  private def owner(mk: (Meta, Seq[TreeLink], Seq[Edge], PathKey) => AstNode): AstNodeFactory =
    build((pk, b) => Seq(mk(b.meta, links(b.nodes), edges(b.nodes), pk)))

  /** A node whose html lines make its one Text child, keyed as the first line. */
  private def withHtml(mk: (Meta, Seq[TreeLink], PathKey) => AstNode): AstNodeFactory = build { (pk, b) =>
    val lines = texts(b.nodes)
    val text = lines.headOption.map(t => Text(t.meta, lines.flatMap(_.linkedText))(t.pk)).toSeq
    mk(b.meta, links(text), pk) +: text
  }

  private def texts(nodes: Seq[AstNode]): Seq[Text] = nodes.collect { case t: Text => t }

  private def links(nodes: Seq[AstNode]): Seq[TreeLink] = nodes.map(n => TreeLink(n.pk))

  /** An owner's edges: one per list item of its edge groups, and an insert for each Conjunction. */
  private def edges(nodes: Seq[AstNode]): Seq[Edge] = nodes.flatMap {
    case g: EdgeGroup   => g.items.map(Edge(g.kind, _))
    case c: Conjunction => Seq(Edge(Edge.Inserts, TreeLink(c.pk)))
    case _              => Nil
  }

  private def refs(b: BlockBuilder): Seq[LinkRef] = b.state.collect { case Value.Ref(r) => LinkRef(r) }

  private def rich(b: BlockBuilder): RichText = b.state.collectFirst {
    case Value.Text(t) => t
    case Value.Html(t) => t
  }.getOrElse(Nil)
}
