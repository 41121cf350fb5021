package insight.compiler.prop

import insight.compiler.PropCompiler
import insight.io._
import insight.io.ast._
import insight.io.manifest.VnetManifest
import insight.iocache._
import insight.iohelp.Link

object VnetProp {

  /**
   * Alias for a function which does all the "node-local" work of property calculations.
   *
   * The generic (T) type is the type of the property to be calculated.
   *
   * The node-local work is the work which can be done considering only
   * the individual node.
   */
  type ComputeNodeLocal[T] = (VnetId, PathKey, AstNode, LinkedAstCache) => T

  type Downstreams = Set[PathKey]

  // already computed downstreams cache DB
  // undefined means not-computed-yet
  type DcDb = Map[PathKey, DownstreamCache.State]
  object DownstreamCache {
    // -- value for Map[PathKey, ...]
    sealed trait State
    case class Computed(
      ds: Downstreams // set of downstreams
    ) extends State
    case object InProgress extends State // in-progress marker to prevent infinite recursion
    // -- end value for Map[PathKey, ...]

    val Empty: DcDb = Map.empty[PathKey, State]
  }

  type Filter = Link.Resolved => Boolean
  /**
   * Aliases for a function which get downstreams of a node.
   */
  type GetDownstreams = (VnetId, AstNode, LinkedAstCache) => Seq[Link.Resolved]

  /**
   * Returns pk's transitive downstreams, never including pk itself, together with the updated
   * cache.
   */
  private def compute(
    vnetId: VnetId,
    pk:  PathKey,
    node: AstNode,
    db: DcDb,
    filter: Filter,
    getDownstreams: GetDownstreams,
    resolve: LinkedAstCache): (Downstreams, DcDb) =
    db.get(pk) match {
      case Some(DownstreamCache.Computed(ds)) => (ds, db)
      case Some(DownstreamCache.InProgress)   => (Set.empty, db) // cycle: report no downstreams
      case None =>
        // cache the knowledge that we are in-progress
        // so that if we recursively request downstream of
        // this same node then we can stop recursion
        val db2 = db + (pk -> DownstreamCache.InProgress)

        // iterate over each downstream
        getDownstreams(vnetId, node, resolve).foldLeft((Set.empty[PathKey], db2)) { case(
          (accDs, accDb),
          resolvedDs) =>
          if (filter(resolvedDs)) {
            val dsPk = resolvedDs.pk
            val inNode = resolvedDs.node
            PropCompiler.debug(f"Downstream ${pk} -> ${dsPk}")

            // recursively compute the downstream nodes,
            // including updating the cache db
            val (newDs, nextAccDb) =
              // Adds the child and all of its downstreams, then removes pk so a cycle never lists
              // a node as its own downstream. For A -> B -> A, B yields {A} (A is in progress),
              // and A ends with {A, B} - A = {B}.
              compute(vnetId, dsPk, inNode, accDb, filter, getDownstreams, resolve)

            // return the set of downstream nodes
            val nextAccDs = (accDs ++ newDs + dsPk - pk)
            (nextAccDs, nextAccDb)

          } else {
            (accDs, accDb)
          }
        } match {
          // Replaces the InProgress marker with the finished set, so later lookups for pk reuse
          // it. A set that names a node still in progress met a cycle before that node was done,
          // so it may lack that node's other downstreams: the marker is dropped and pk is computed
          // again when next asked.
          case (ds, db3) =>
            (ds, if (ds.exists(db3.get(_).contains(DownstreamCache.InProgress))) db3 - pk
                 else db3 + (pk -> DownstreamCache.Computed(ds)))
        }

    }

  type Aggregate[T] = (VnetId, Downstreams) => T

  /**
   * Sums the property of every downstream, excluding the node itself. An empty set gives 0.
   */
  def mkSummation(cache: SubnetPartitionedPropCache[Int]): Aggregate[Int] = { case (_, downstreams) =>
    downstreams.foldLeft(0) { case (sum, dsPk) => sum + cache.require(dsPk) }
  }

  /**
   * Compute node-local property for all nodes.
   */
  def computeAll[T](compute: ComputeNodeLocal[T])(
    implicit
    vnets:  Set[VnetManifest],
    lAst: LinkedAstCache): VnetPartitionedPropCache[T] =
    new VnetPartitionedPropCache[T](
      vnets.foldLeft(Map.empty[VnetId, PropCachePartition[T]]) { case (vnetAcc, vnet) =>
        vnetAcc + (vnet.id -> new PropCachePartition[T](
          vnet.subnets.foldLeft(Map.empty[PathKey, T]) { case (subnetAcc, subnetId) =>
            val subnet = lAst.nodes.requirePartition(subnetId)
            // If two subnets hold the same PathKey, the later subnet's value replaces the earlier
            // one.
            subnetAcc ++ subnet.db.map { case (pk, node) =>
              pk -> compute(vnet.id, pk, node, lAst)
            }
          }))
      })

  /**
   * Compute aggregate property for all nodes.
   */
  def aggregateAll[T](
    getDownstreams: GetDownstreams,
    aggregate:      Aggregate[T])(
    implicit
    vnets:  Set[VnetManifest],
    lAst: LinkedAstCache): VnetPartitionedPropCache[T] =
    new VnetPartitionedPropCache[T](
      vnets.foldLeft(Map.empty[VnetId, PropCachePartition[T]]) { case (vnetAcc, vnet) =>
        PropCompiler.debug("**************************************")
        PropCompiler.debug(f"Compiling vnet: ${vnet.id}")
        val props =
          // The downstream cache is shared across all subnets of one vnet but starts empty for
          // each vnet, because the filter depends on that vnet's subnets.
          vnet.subnets.foldLeft((Map.empty[PathKey, T], DownstreamCache.Empty)) { case (acc @ (subnetPropAcc, dsCache0), subnetId) =>
            PropCompiler.debug(f"Compiling subnet: ${vnet.id}/${subnetId}")
            val partitionDb = lAst.nodes.requirePartition(subnetId).db
            partitionDb.foldLeft(acc) { case ((nodePropAcc, dsCache), (pk, node)) =>
              val (downstreams, nextDsCache) =
                compute(vnet.id, pk, node, dsCache,
                  filter = { link => vnet.subnets.contains(link.subnet) },
                  getDownstreams, lAst)

              PropCompiler.debug(f"* All Downstreams for ${pk}: ${downstreams}")
              val aggProp = aggregate(vnet.id, downstreams)

              val nextPropAcc = nodePropAcc + (pk -> aggProp)
              (nextPropAcc, nextDsCache)
            }
          }
        // Only the property map is kept. The downstream cache is discarded.
        vnetAcc + (vnet.id -> new PropCachePartition[T](props._1))
      })

}
