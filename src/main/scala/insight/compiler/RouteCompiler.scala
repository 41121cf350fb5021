/*
 * Builds route tables for each subnet, mapping every route that a node's annotations declare to
 * that node's public key. A subnet with no declared Home route gets one pointing at the subnet id.
 * The overlay step recompiles only the given subnets on top of an existing cache.
 */
package insight.compiler
import insight.iocache._
import insight.io._
import insight.io.route._
import insight.io.manifest.SubnetManifest
import insight.iohelp.{Field, Flag}

object RouteCompiler {
    def compile(subnets: Set[SubnetManifest], astCache: AstCache, annCache: AnnotationCache): RouteCache =
        RouteCache(subnets.map(x => x.id -> compile(x, astCache, annCache)).toMap)

    def compile(subnet: SubnetManifest, astCache: AstCache, annCache: AnnotationCache): RouteCachePartition = {
        // If two nodes declare the same route, toMap keeps only the pair that comes last in
        // iteration order.
        val declaredMap: Map[Route, NodePublicKey] = astCache.requirePartition(subnet.id).nodes.keys.flatMap { pk =>
            val anns = annCache.require(pk)
            (anns.getAll(Field.Public) ++ anns.getAll(Field.Private)
                ++ (if (anns.flag(Flag.Home)) Seq(HomeRoute) else Nil)
                ++ (if (anns.flag(Flag.Debug)) Seq(DebugRoute) else Nil)).map(_ -> pk) }.toMap
        // Home route defaults to subnet entry point
        val map = if (declaredMap.contains(HomeRoute)) declaredMap else declaredMap + (HomeRoute -> subnet.id)
        RouteCachePartition(map)
    }

    def overlay(astCache: AstCache, annotationCache: AnnotationCache, base: RouteCache, subnets: Set[SubnetManifest]): RouteCache =
        // Map ++ lets the right side win, so recompiled partitions replace base partitions with
        // the same subnet id and leave the others unchanged.
        RouteCache(base.partitions ++ compile(subnets, astCache, annotationCache).partitions)
}
