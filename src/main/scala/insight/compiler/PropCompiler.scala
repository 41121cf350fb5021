/*
 * Builds a PropCache of per-node properties (length, assert counts, model counts and attributions)
 * from the linked AST, annotation and derived-edge caches, or returns NullPropCache when
 * fs.compileProps is off. Each property goes through two phases. First, a node-local pass runs
 * sequentially on the calling thread. Then an aggregate pass over vnets reads that finished local
 * cache and follows downstream edges. The four aggregate passes run concurrently on
 * FuturePool.unboundedPool and are awaited before the result is assembled. overlay compiles only
 * the given subnets and vnets and layers the result over an existing base cache.
 */
package insight.compiler

import com.twitter.util.FuturePool

import insight.iocache._
import insight.fs._
import insight.io.manifest._
import insight.compiler.prop._
import insight.compiler.debug.time

object PropCompiler {
  def compile(
    fs: Fs,
    manifestCache: ManifestCache,
    lAst: LinkedAstCache,
    annCache: AnnotationCache,
    deCache: DerivedEdgeCache
  ): PropCache = {
    // Full build: every subnet and vnet known to the manifest cache is compiled.
    if (fs.compileProps) {
      compile(
        lAst,
        annCache,
        deCache,
        manifestCache.subnets,
        manifestCache.vnets
      )
    } else {
      NullPropCache
    }
  }

  def overlay(
    fs: Fs,
    linkedAstCache: LinkedAstCache,
    annotationCache: AnnotationCache,
    derivedEdgeCache: DerivedEdgeCache,
    base: PropCache,
    subnets: Set[SubnetManifest],
    vnets: Set[VnetManifest]
  ): PropCache = {
    if (fs.compileProps) {
      // Only the passed subnets and vnets are recomputed, and base.withOverlay combines the fresh
      // cache with base.
      base.withOverlay(
        compile(
          linkedAstCache,
          annotationCache,
          derivedEdgeCache,
          subnets,
          vnets
        )
      )
    } else {
      // With props disabled, base is discarded as well, so callers get NullPropCache rather than
      // their old cache.
      NullPropCache
    }
  }

  def compile(
    lAst: LinkedAstCache,
    annCache: AnnotationCache,
    deCache: DerivedEdgeCache,
    subnets: Set[SubnetManifest],
    vnets: Set[VnetManifest]
  ): PropCache = {
    // In principle everything needed in an individual subnet or vnet
    // can flow in parallel, unsynchronized.

    // We have to insert some barriers between local and aggregate
    // phases, because local phases of each subnet or vnet can
    // contribute to aggregation results of unrelated vnets.

    val nodeLocalLengthCache =
      // Length and attribution local passes iterate over subnets, while assert counts and model
      // counts iterate over vnets.
      time("Local Length") { () =>
        NodeLocalProp.computeAll(LengthProp.mkComputeNodeLocal(annCache))(subnets, lAst)
      }

    val nodeLocalAssertCountsCache =
      time("Local Assert Counts") { () =>
        VnetProp.computeAll(
          AssertCountsProp.mkComputeNodeLocal(deCache)
        )(
          vnets,
          lAst
        )
      }

    val nodeLocalModelCountsCache =
      time("Local Model Counts") { () =>
        VnetProp.computeAll(
          ModelCountProp.mkComputeNodeLocal()
        )(
          vnets,
          lAst
        )
      }

    val nodeLocalAttributionsCache =
      time("Local Attrs") { () =>
        AttributionsProp.computeAll()(
          subnets,
          lAst, annCache
        )
      }

    // Each aggregate starts only after all four local caches are fully built, because its
    // aggregate function captures one of them. This ordering is the barrier between the local and
    // aggregate phases.
    val aggregateLengthsCacheF =
      FuturePool.unboundedPool {
        time("Agg Length") { () =>
          VnetProp.aggregateAll(
            LengthProp.mkGetDownstreams(deCache),
            LengthProp.mkAggregate(nodeLocalLengthCache)
          )(
            vnets,
            lAst
          )
        }
      }

    val aggregateAssertCountsCacheF =
      FuturePool.unboundedPool {
        time("Agg Assert Counts") { () =>
          VnetProp.aggregateAll(
            AssertCountsProp.mkGetDownstreams(deCache),
            AssertCountsProp.mkAggregate(nodeLocalAssertCountsCache)
          )(
            vnets,
            lAst
          )
        }
      }

    val aggregateModelCountsCacheF =
      FuturePool.unboundedPool {
        time("Agg Model Counts") { () =>
          VnetProp.aggregateAll(
            ModelCountProp.mkGetDownstreams(),
            ModelCountProp.mkAggregate(nodeLocalModelCountsCache)
          )(
            vnets,
            lAst
          )
        }
      }

    // (note: lengths are actually used here)
    val aggregateAttributionCacheF = FuturePool.unboundedPool {
        time("Agg Attrs") { () =>
          VnetProp.aggregateAll(
            LengthProp.mkGetDownstreams(deCache),
            AttributionsProp.mkAggregate(nodeLocalAttributionsCache)
          )(
            vnets,
            lAst
          )
        }
      }

    // The join covers lengths, assert counts and attributions. Model counts are waited on
    // separately below. If any joined aggregate fails, Await.result rethrows that failure here.
    com.twitter.util.Await.result(
      com.twitter.util.Future.join(
        aggregateLengthsCacheF,
        aggregateAssertCountsCacheF,
        aggregateAttributionCacheF
      )
    )

    // Model counts are still awaited here, so the constructor receives all four aggregate results.
    new ComputedPropCache(
      nodeLocalLengthCache,
      com.twitter.util.Await.result(aggregateLengthsCacheF),
      nodeLocalAssertCountsCache,
      com.twitter.util.Await.result(aggregateAssertCountsCacheF),
      nodeLocalModelCountsCache,
      com.twitter.util.Await.result(aggregateModelCountsCacheF),
      nodeLocalAttributionsCache,
      com.twitter.util.Await.result(aggregateAttributionCacheF)
    )
  }

  // Debug hook; the message is discarded.
  def debug(str: => String): Unit = {
  }
}
