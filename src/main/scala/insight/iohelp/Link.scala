package insight.iohelp

import insight.io.{PathKey, SubnetId}
import insight.io.ast.AstNode

object Link {

  /** A resolved link: the target's key, its subnet and the target node. */
  case class Resolved(pk: PathKey, subnet: SubnetId, node: AstNode)

  /** Matches a resolved link by its node. */
  object Node {
    def unapply(r: Resolved): Option[AstNode] = Some(r.node)
  }
}
