/*
 * For each subnet, looks up its partition of linked AST nodes, runs the per-node computation on
 * every node concurrently on an unbounded thread pool, and waits for that partition to finish
 * before moving to the next subnet. The results are kept under the same subnet ids, so the output
 * is partitioned like the input.
 */
package insight.compiler.prop

import com.twitter.util.{Await, Future, FuturePool}
import insight.compiler.CompileError
import insight.io.ast.{AstId, AstNode}
import insight.io.manifest.SubnetManifest
import insight.iocache.{LinkedAstCache, PropCachePartition, SubnetPartitionedPropCache}

object NodeLocalProp {
  type ComputeNodeLocal[T] = (AstNode, LinkedAstCache) => T

  /**
    * Performs property computation keeping partitioning of linked ast cache
    */
  def computeAll[T](compute: ComputeNodeLocal[T])
                   (implicit subnets: Set[SubnetManifest], lAst: LinkedAstCache): SubnetPartitionedPropCache[T] = {
    val r = subnets.foldLeft(Map[AstId, PropCachePartition[T]]()) {
      case (outerAcc, subnet) =>
        // The error branch runs only when the subnet id has no partition.
        val partition = lAst.nodes.partitions.getOrElse(subnet.id, CompileError.internal("Ast partition not found for subnet %s in %s".format(subnet.id, lAst.nodes.partitions.keys)))
        // Await.result blocks until every node's future completes, and rethrows if any computation
        // failed.
        val computed = Await.result(Future.collect(partition.nodes.mapValues {
          case v =>
            // asynchronously produce T for each v in a different thread
            FuturePool.unboundedPool {
              compute(v, lAst)
            }
        }.toMap))
        outerAcc + (subnet.id -> new PropCachePartition(computed))
    }
    new SubnetPartitionedPropCache(r)
  }
}
