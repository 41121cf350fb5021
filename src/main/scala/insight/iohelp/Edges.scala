package insight.iohelp

import insight.io.{PathKey, VnetId}
import insight.io.ast._
import insight.io.edge.DerivedEdge
import insight.io.prop.AssertCounts
import insight.iocache.{DerivedEdgeCache, LinkedAstCache}

/** A node's edges, resolved to their targets. */
object Edges {

  /** The targets of the declared edges, by kind, in the order written. */
  case class Declared(includes: Seq[Link.Resolved], inserts: Seq[Link.Resolved], embeds: Seq[Link.Resolved]) {
    /** What aggregate props follow from the node. */
    def downstreams: Seq[Link.Resolved] = includes
  }

  /** The node's own declared edges; none for a node without edges. */
  def declared(node: AstNode)(implicit resolve: LinkedAstCache): Declared = declared(node, node match {
    case n: Space    => n.edges
    case n: Object   => n.edges
    case n: Model    => n.edges
    case n: Subject  => n.edges
    case n: Story    => n.edges
    case n: Claim    => n.edges
    case n: Sequence => n.edges
    case n: Segment  => n.edges
    case n: Mount    => n.edges
    case _           => Nil
  })

  def declared(node: AstNode, edges: Seq[Edge])(implicit resolve: LinkedAstCache): Declared = {
    // An edge points at its list item, whose ref names the target, or at a node written in place.
    def target(edge: Edge): Link.Resolved = resolve(node, edge.to) match {
      case Link.Resolved(_, _, li: ListItem) => resolve(li, li.to)
      case direct                            => direct
    }
    def of(kind: Edge.Kind) = edges.filter(_.kind == kind).map(target)
    Declared(of(Edge.Includes), of(Edge.Inserts), of(Edge.Embeds))
  }

  /** The edges derived to the node in the vnet. */
  case class Derived(edges: Set[DerivedEdge], resolve: LinkedAstCache) {
    /** The asserts on the node, counted by kind. */
    def toAssertCountMap: AssertCounts.Asserts =
      edges.toSeq.filter(_.kind == DerivedEdge.ClaimToAssert).map(e => resolve(e.to.pk))
        .collect { case a: Assert => a.kind }
        .groupBy(identity).map { case (kind, as) => kind -> as.size }
  }

  def derived(vnetId: VnetId, pk: PathKey)(resolve: LinkedAstCache)(deCache: DerivedEdgeCache): Derived =
    Derived(deCache.partitions.get(vnetId).flatMap(_.edges.get(pk)).getOrElse(Set.empty), resolve)
}
