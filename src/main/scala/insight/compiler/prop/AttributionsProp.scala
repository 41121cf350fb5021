package insight.compiler.prop

import insight.io._
import insight.io.ast._
import insight.io.authors.Username
import insight.io.manifest.SubnetManifest
import insight.iocache.{AnnotationCache, AstCachePartition, LinkedAstCache, PropCachePartition, SubnetPartitionedPropCache}
import insight.iohelp.Path

/**
  * Attributions are directly derived from annotations. The attributions of a node are the union of the usernames
  * declared in its annotations and its parent's attributions, if it has a parent.
  *
  * Attributions are always on the form `Set[Username]`. There is no auxiliary information to carry.
  */
object AttributionsProp {

  // We must accumulate states, hence the `*Acc` types. This local accumulator is simply the accumulated properties
  // (locally).
  private type LocalAcc = Map[PathKey, Set[Username]]

  /** Computes all properties from the available AST and annotations.  */
  def computeAll()(
      implicit subnets: Set[SubnetManifest], lAst: LinkedAstCache, annotations: AnnotationCache
  ): SubnetPartitionedPropCache[Set[Username]] = {
    val partitions = for (subnet <- subnets) yield {
      // Compute AST nodeset for this subnet
      implicit val ast: AstCachePartition = lAst.nodes.requirePartition(subnet.id)

      /** Rich resolve, returns further cached results directly.  */
      def resolve(pk: PathKey, node: AstNode)(implicit db: LocalAcc): (Set[Username], LocalAcc) = db.get(pk) match {
        // A cached hit returns the accumulator unchanged, so each ancestor is computed once
        // however many descendants reach it.
        case Some(res) => (res, db)
        case None =>
          val local = annotations.require(pk).usernames
          // Resolve the parent first, caching its attributions along the way
          val (parent, db2) = Path.parent(pk) match {
            // Recursing into the parent fills ancestors first, so the fold below gives the same
            // result whatever order the nodes come in.
            case Some(ppk) => resolve(ppk, ast.require(ppk))(db)
            case None      => Set[Username]() -> db
          }
          // For example, local {u} with parent {u, v} gives {u, v}.
          val combined = local ++ parent
          (combined, db2 + (pk -> combined))
      }

      // Prepare the local database, fold over all AST nodes to compute the properties
      val db: LocalAcc = ast.nodes.foldLeft(Map[PathKey, Set[Username]]()) {
        // Only the accumulator is kept; the per-node result is already stored in it.
        case (acc, (pk, node)) => resolve(pk, node)(acc)._2
      }

      // Emit result partition
      subnet.id -> new PropCachePartition[Set[Username]](db)
    }
    new SubnetPartitionedPropCache[Set[Username]](partitions.toMap)
  }

  /** Provides a function that can be used to aggregate local properties to the vnet level. */
  def mkAggregate(
      locals: SubnetPartitionedPropCache[Set[Username]]
  ): VnetProp.Aggregate[Seq[(Username, Int)]] =
    (_: VnetId, downstreams: VnetProp.Downstreams) =>
      downstreams.foldLeft(Map[Username, Int]()) {
        // Usernames are a set per node, so each downstream adds at most one to a count. For
        // example, {x, y} and {x} give x -> 2, y -> 1.
        case (acc, pk) => locals.require(pk).foldLeft(acc) {
          case (inAcc, username) => inAcc.get(username) match {
              case Some(i) => inAcc + (username -> (i + 1))
              case None    => inAcc + (username -> 1)
            }
        }
      }.toSeq.sortBy(-_._2)

}
