package insight.compiler.prop

import insight.io.ast.{Assert, AstNode, Claim, Line, Model, Require, Space, Subject}
import insight.io.prop.AssertCounts.Asserts
import insight.iocache.{DerivedEdgeCache, LinkedAstCache, VnetPartitionedPropCache}
import insight.io.VnetId
import insight.iohelp.Ast

/** `insight.compiler.prop.AssertCountsProp`
  *
  * "Assert Counts" is a count of [[Assert]]s per [[Assert.Kind]], taken from derived edges.
  * It is the union of -
  * - the [[Assert.Kind]]s of Asserts on a [[Claim]] or a [[Require]]
  * - the [[Assert.Kind]]s of Asserts on an [[Assert]] and on its [[Claim]].
  */
object AssertCountsProp {

  import insight.iohelp.Edges._

  def mkComputeNodeLocal(deCache: DerivedEdgeCache): VnetProp.ComputeNodeLocal[Map[Assert.Kind, Int]] =
    (vnetId, pk, node, resolve) =>
      node match {
        case _: Claim =>
            derived(vnetId, pk)(resolve)(deCache).toAssertCountMap
        case a: Assert =>
            // A kind found on both the Assert and its Claim counts the sum.
            (derived(vnetId, a.pk)(resolve)(deCache).toAssertCountMap.toSeq ++
              (derived(vnetId, resolve(a, a.claim).pk)(resolve)(deCache)).toAssertCountMap.toSeq).groupMapReduce(_._1)(_._2)(_ + _)
        case require: Require =>
            (derived(vnetId, require.pk)(resolve)(deCache)).toAssertCountMap
        // Other nodes contribute no local counts.
        case _ => Map.empty
  }

  def mkGetDownstreams(deCache: DerivedEdgeCache): VnetProp.GetDownstreams =
    (vnetId: VnetId, node: AstNode, resolve: LinkedAstCache) =>
      node match {
        case n: Require =>
          Seq(resolve(n, n.required))

        case n: Line =>
          Ast.lineItems(n)(resolve)

        case n: Model =>
          declared(n, n.edges)(resolve).includes

        case n: Subject =>
          declared(n, n.edges)(resolve).includes

        case n: Space =>
          declared(n, n.edges)(resolve).includes

        case n: Assert =>
          // a single basis that is a Line expands to the line's items
          n.basis.map(resolve(n, _)).toSeq match {
            // Only exactly one basis is expanded; zero or several bases are returned resolved but
            // unexpanded.
            case lst @ Seq(resolved) =>
              resolved.node match {
                case line: Line => Ast.lineItems(line)(resolve)
                case _          => lst
              }
            case lst => lst
          }

        // Other nodes have no downstreams.
        case _ => Nil
      }

  def mkAggregate(cache: VnetPartitionedPropCache[Asserts]): VnetProp.Aggregate[Asserts] =
    (vnetId, downstreams) =>
      // Counts for the same kind add up across downstreams, e.g. k->2 from one and k->3 from
      // another give k->5; no downstreams give an empty map.
      downstreams.foldLeft(Map.empty[Assert.Kind, Int]) {
        case (acc, ds) =>
          cache.require(vnetId, ds).foldLeft(acc) {
            case (acc, (nextKey, nextV)) =>
              acc.get(nextKey) match {
                case Some(v) => acc + (nextKey -> (v + nextV))
                case None    => acc + (nextKey -> nextV)
              }
          }
    }

}
