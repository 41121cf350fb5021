/*
 * Counts, for models masked Module or ModelModule, the declared include edges that lead to a Model
 * masked plain Model. Spaces and those two model kinds pass their declared includes on as
 * downstreams. The aggregate adds up each downstream's cached count within the same vnet.
 */
package insight.compiler.prop

import insight.io.ast._
import insight.io.mask._
import insight.iocache._
import insight.iohelp._

object ModelCountProp {

  def mkComputeNodeLocal(): VnetProp.ComputeNodeLocal[Int] = { (_, _, node, resolve) =>
    implicit val r = resolve

    node match {
      case ps: Model
          if ps.mask == Mask.Module || ps.mask == Mask.ModelModule =>
        Edges.declared(ps, ps.edges).includes.count {
          _.node match {
            case cm: Model => cm.mask == Mask.Model
            case _         => false
          }
        }
      case _ => 0
    }
  }

  def mkGetDownstreams(): VnetProp.GetDownstreams = (_, node, resolve) => {
    implicit val r = resolve
    node match {
      // A Space counts 0 locally, yet its includes are still followed, so it reaches the models
      // beneath it.
      case ps: Space => Edges.declared(ps, ps.edges).includes
      case cm: Model if cm.mask == Mask.Module =>
        Edges.declared(cm, cm.edges).includes
      case sm: Model if sm.mask == Mask.ModelModule =>
        Edges.declared(sm, sm.edges).includes
      case _ => Nil
    }
  }

  def mkAggregate(cache: VnetPartitionedPropCache[Int]): VnetProp.Aggregate[Int] = {
    (vnetId, downstreams) =>
      // Downstream counts of 2 and 3 sum to 5; an empty downstream list gives 0.
      downstreams.foldLeft(0) { (sum, dsPk) =>
        sum + cache.require(vnetId, dsPk)
      }
  }
}
