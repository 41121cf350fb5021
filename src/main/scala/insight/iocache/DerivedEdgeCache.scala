package insight.iocache

import insight.io.{PathKey, VnetId}
import insight.io.edge.DerivedEdge

/** The derived edges of each vnet. */
case class DerivedEdgeCache(partitions: Map[VnetId, DerivedEdgeCachePartition])

/** A source node's key to the edges derived from it. */
case class DerivedEdgeCachePartition(edges: Map[PathKey, Set[DerivedEdge]])
