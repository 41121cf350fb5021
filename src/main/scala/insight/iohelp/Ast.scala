package insight.iohelp

import insight.io.PathKey
import insight.io.ast._
import insight.io.link.TreeLink
import insight.iocache.{CaseInsensitiveAstCache, LinkedAstCache, PkCache}

/** Views of AST nodes that do not depend on their kind. */
object Ast {

  def pk(node: AstNode): PathKey = node.pk

  def meta(node: AstNode): Meta = node.meta

  /** The node's tree children (a sequence's segments, an edge group's items). */
  def children(node: AstNode): Seq[TreeLink] = node match {
    case n: Space       => n.children
    case n: Object      => n.children
    case n: Model       => n.children
    case n: Subject     => n.children
    case n: Story       => n.children
    case n: Claim       => n.children
    case n: Line        => n.children
    case n: Doc         => n.children
    case n: Segment     => n.children
    case n: Conjunction => n.children
    case n: Mount       => n.children
    case n: Sequence    => n.segments
    case n: EdgeGroup   => n.items
    case _              => Nil
  }

  /** The node's `in` scopes, in the order written. */
  def scopes(node: AstNode)(implicit ast: CaseInsensitiveAstCache): Seq[Scope] =
    children(node).flatMap(c => ast.get(c.pk)).collect { case PkCache.Value(s: Scope) => s }

  /** The node's texts. */
  def texts(node: AstNode)(implicit resolve: LinkedAstCache): Seq[Text] =
    resolve.as(node, children(node)).collect { case t: Text => t }

  /** The line's asserts and requires. */
  def lineItems(line: Line)(implicit resolve: LinkedAstCache): Seq[Link.Resolved] =
    resolve(line, line.children).collect { case l @ Link.Node(n) if isLineItem(n) => l }

  def isLineItem(node: AstNode): Boolean = node match {
    case _: Assert | _: Require => true
    case _                      => false
  }

  /** The children that count as content of a space, model or line. */
  def isCountableChild(node: AstNode): Boolean = node match {
    case _: Space | _: Object | _: Model | _: Subject | _: Story | _: Claim | _: Line | _: Doc | _: Sequence |
        _: Assert | _: Require => true
    case _ => false
  }

  /** The children that make a member of their model. */
  def isMemberEligible(node: AstNode): Boolean = node match {
    case _: Object | _: Model | _: Subject | _: Claim => true
    case _                                            => false
  }

  /** The kinds a subnet indexes by itself: those `Index.content` can show. */
  def autoIndex(node: AstNode): Boolean = Index.kind(node).isDefined

  def stepKind(name: String): Option[TextAction.Kind] =
    Seq(TextAction.Next, TextAction.Previous).find(_.name == name)

  /** Nodes that stand for another node: imports, aliases and the mounts of used subnets. */
  object Redirect {
    def unapply(node: AstNode): Option[AstNode] = node match {
      case _: Import | _: Alias      => Some(node)
      case m: Mount if m.link != null => Some(node)
      case _                         => None
    }
  }

  object NonRedirect {
    def unapply(node: AstNode): Option[AstNode] = if (Redirect.unapply(node).isEmpty) Some(node) else None
  }
}
