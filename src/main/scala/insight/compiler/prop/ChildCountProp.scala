/*
 * Counts how many of a Space, Model or Line node's resolved children pass Ast.isCountableChild,
 * and returns those same filtered children as its downstream links. Any other node type counts as
 * 0 and has no downstreams.
 */
package insight.compiler.prop

import insight.io.ast._
import insight.iocache._
import insight.iohelp._

object ChildCountProp {

  /** Used to determine which node types should be counted */
  private def count(link: Link.Resolved): Boolean =
    Ast.isCountableChild(link.node)

  val ComputeNodeLocal: NodeLocalProp.ComputeNodeLocal[Int] =
    (node, resolve) =>
      node match {
        case input: Space =>
          // A Space with five resolved children, three of which pass count, yields 3.
          resolve(input, input.children).count(count)
        case input: Model =>
          resolve(input, input.children).count(count)
        case input: Line =>
          resolve(input, input.children).count(count)
        case _ => 0
    }

  val GetDownstreams: VnetProp.GetDownstreams =
    (_, node: AstNode, lAst: LinkedAstCache) =>
      node match {
        case input: Space =>
          lAst(input, input.children).filter(count)
        case input: Line =>
          lAst(input, input.children).filter(count)
        case input: Model =>
          lAst(input, input.children).filter(count)
        case _ =>
          Nil
    }

  def mkAggregate(
      cache: SubnetPartitionedPropCache[Int]): VnetProp.Aggregate[Int] = {
    (_, _) =>
      0
  }
}
