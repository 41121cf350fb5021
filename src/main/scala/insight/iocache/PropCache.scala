package insight.iocache

import insight.compiler.CompileError
import insight.io.{PathKey, SubnetId, VnetId}
import insight.io.authors.Username
import insight.io.prop.{AssertCounts, Props}
import insight.iohelp.Path

/** The props of the network's nodes, by vnet. */
trait PropCache {
  def require(vnetId: VnetId, pk: PathKey): Props

  /** This cache with the subnets and vnets that `overlay` holds taken from it. */
  def withOverlay(overlay: PropCache): PropCache
}

/** Props not compiled: every node has the empty props. */
object NullPropCache extends PropCache {
  def require(vnetId: VnetId, pk: PathKey): Props = Props.Empty
  def withOverlay(overlay: PropCache): PropCache = overlay
}

/**
 * The eight prop caches, local and aggregate. A node or vnet that a cache lacks (one the last overlay did not
 * recompile) has that prop's empty value.
 */
class ComputedPropCache(
  val localLength: SubnetPartitionedPropCache[Int],
  val length: VnetPartitionedPropCache[Int],
  val localAsserts: VnetPartitionedPropCache[AssertCounts.Asserts],
  val asserts: VnetPartitionedPropCache[AssertCounts.Asserts],
  val localModelCount: VnetPartitionedPropCache[Int],
  val modelCount: VnetPartitionedPropCache[Int],
  val localAttributions: SubnetPartitionedPropCache[Set[Username]],
  val attributions: VnetPartitionedPropCache[Seq[(Username, Int)]]) extends PropCache {

  def require(vnetId: VnetId, pk: PathKey): Props = {
    def bySubnet[T](c: SubnetPartitionedPropCache[T], empty: T) =
      c.partitions.get(Path.subnetId(pk)).flatMap(_.values.get(pk)).getOrElse(empty)
    def byVnet[T](c: VnetPartitionedPropCache[T], empty: T) =
      c.partitions.get(vnetId).flatMap(_.values.get(pk)).getOrElse(empty)
    Props(
      bySubnet(localLength, 0), byVnet(length, 0), byVnet(localAsserts, Map.empty), byVnet(asserts, Map.empty),
      byVnet(localModelCount, 0), byVnet(modelCount, 0), bySubnet(localAttributions, Set.empty),
      byVnet(attributions, Nil))
  }

  def withOverlay(overlay: PropCache): PropCache = overlay match {
    case o: ComputedPropCache =>
      def s[T](a: SubnetPartitionedPropCache[T], b: SubnetPartitionedPropCache[T]) =
        new SubnetPartitionedPropCache(a.partitions ++ b.partitions)
      def v[T](a: VnetPartitionedPropCache[T], b: VnetPartitionedPropCache[T]) =
        new VnetPartitionedPropCache(a.partitions ++ b.partitions)
      new ComputedPropCache(
        s(localLength, o.localLength), v(length, o.length), v(localAsserts, o.localAsserts), v(asserts, o.asserts),
        v(localModelCount, o.localModelCount), v(modelCount, o.modelCount),
        s(localAttributions, o.localAttributions), v(attributions, o.attributions))
    case _ => this
  }
}

class PropCachePartition[T](val values: Map[PathKey, T])

/** A prop kept per subnet: a node's value is found by its key's subnet. */
class SubnetPartitionedPropCache[T](val partitions: Map[SubnetId, PropCachePartition[T]]) {
  def require(pk: PathKey): T =
    partitions.get(Path.subnetId(pk)).flatMap(_.values.get(pk)).getOrElse(CompileError.internal("No prop for %s".format(pk)))
}

/** A prop kept per vnet. */
class VnetPartitionedPropCache[T](val partitions: Map[VnetId, PropCachePartition[T]]) {
  def require(vnetId: VnetId, pk: PathKey): T =
    partitions.get(vnetId).flatMap(_.values.get(pk))
      .getOrElse(CompileError.internal("No prop for %s in %s".format(pk, vnetId)))
}
