package insight.iocache

import insight.io.{NodePublicKey, SubnetId}
import insight.io.route.Route

case class RouteCache(partitions: Map[SubnetId, RouteCachePartition])

/** Where each route of a subnet leads. */
case class RouteCachePartition(routes: Map[Route, NodePublicKey])
