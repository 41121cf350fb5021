/*
 * Parses each subnet manifest's source into an AST store and gathers the stores into an AstCache
 * keyed by subnet id. The overlay methods merge newly compiled subnets over an existing cache, and
 * the case-insensitive forms wrap each partition in CaseInsensitiveAstCachePartition.
 */
package insight.compiler

import scala.jdk.CollectionConverters._
import insight.io.manifest._
import insight.source._
import insight.iocache._
import com.twitter.util.{Future, Await}

object AstCompiler {
    def compile(manifestCache : ManifestCache) : AstCache = {
        compile(manifestCache.subnets)
    }

    def compile(sms : Set[SubnetManifest]) : AstCache = {
        val futures = 
            for (subnet <- sms.toSeq)
            yield Future.value(subnet.id -> ast.Parser.parse(SubnetSource.from(subnet)).asSubnetStore(subnet))
        Await.result(Future.join(futures))
        AstCache(futures.map(Await.result(_)) toMap)
    }

    def overlay(base : AstCache, sms : Set[SubnetManifest]) : AstCache = 
        // On a duplicate subnet id, Map ++ keeps the freshly compiled partition over the one in
        // base.
        AstCache(base.partitions ++ compile(sms).partitions)

    def compileCaseInsensitive(astCache : AstCache) : CaseInsensitiveAstCache = {
        CaseInsensitiveAstCache(astCache.partitions.mapValues(CaseInsensitiveAstCachePartition).toMap)
    }

    def overlayCaseInsensitive(
        astCache : AstCache,
        base : CaseInsensitiveAstCache,
        subnets : Set[SubnetManifest]
    ) :  CaseInsensitiveAstCache = {
        // astCache must already hold a partition for each subnet id, so it is usually the overlaid
        // cache; these wrapped partitions replace base's for the same ids.
        CaseInsensitiveAstCache(base.partitions ++ subnets.map(subnet => subnet.id -> CaseInsensitiveAstCachePartition(astCache.requirePartition(subnet.id))).toMap)
    }
}
