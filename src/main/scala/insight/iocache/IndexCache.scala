package insight.iocache

import insight.io.{PathKey, SubnetId}
import insight.io.index.IndexItem

/** Each subnet's index: its top items in include order, and every item by its node's key. */
class IndexCache(val partitions: Map[SubnetId, (Seq[IndexItem], Map[PathKey, IndexItem])])
