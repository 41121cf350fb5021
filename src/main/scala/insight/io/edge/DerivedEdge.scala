package insight.io.edge

import insight.io.link.TreeLink

/** An edge the compiler derives from the links, stored under the key of its source node. */
case class DerivedEdge(to: TreeLink, kind: DerivedEdge.Kind)

object DerivedEdge {
  sealed trait Kind
  case object ClaimToAssert extends Kind
  case object LineItemToObject extends Kind
  case object MemberToModel extends Kind
}
