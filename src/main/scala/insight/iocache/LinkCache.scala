package insight.iocache

import insight.io.{PathKey, SubnetId}
import insight.io.xref.{TypeRequirement, Xref}

/** The resolved links of the network, one partition per subnet. */
class LinkCache(val partitions: Map[SubnetId, LinkCachePartition])

object LinkCache {
  /** A node's key to the keys its refs resolve to, in the order `Verification.verifiableLinkRefs` gives them. */
  type LinkDb = Map[PathKey, Seq[PathKey]]
  /** A target subnet to the refs into it from another subnet: (target key, origin key, requirement). */
  type PartitionedXrefDb = Map[PathKey, Set[(PathKey, PathKey, TypeRequirement.Kind)]]

  val EmptyLinkDb: LinkDb = Map.empty
  val EmptyPartitionedXrefDb: PartitionedXrefDb = Map.empty
}

class LinkCachePartition(val links: LinkCache.LinkDb, val xRefs: LinkCache.PartitionedXrefDb)

/** The refs into each subnet from other subnets, by target subnet. */
case class XrefCache(partitions: Map[SubnetId, XrefCachePartition])

/** A target node's key to the refs that reach it: (origin key, requirement). */
class XrefCachePartition(val nodes: Map[PathKey, Set[Xref]])

object XrefCachePartition extends (Map[PathKey, Set[Xref]] => XrefCachePartition) {
  def apply(nodes: Map[PathKey, Set[Xref]]): XrefCachePartition = new XrefCachePartition(nodes)
}
