/*
 * Runs the metadata pipeline in a fixed order (authors, manifests, AST, annotations,
 * case-insensitive AST, links, xrefs, linked AST, routes, derived edges, props, index), each stage
 * consuming caches built by earlier ones. Every stage runs inside `time`, and the millisecond
 * results go into CompileStats beside the caches in a Compilation. `compile` builds everything
 * from live data. `overlay` and `merge` reuse a live Compilation's authors and caches and rebuild
 * only for a staged subnet set. `compileAuthors` swaps just the author cache into an existing
 * compilation.
 */
package insight.compiler

import com.twitter.util.Stopwatch
import insight.fs.{CloudFs, Fs}
import insight.io.SubnetId
import insight.io.manifest.{SubnetManifest, VnetManifest}
import insight.iocache._

/** The metadata compiler.  Turns raw metadata into a cohesive object model. */
object Compiler {

  /**
   * The thunk runs inside `insight.cloud.time`, started after the Stopwatch, so the returned
   * millisecond count covers only `f` itself; the pair is (result, elapsed millis).
   */
  def time[T](msg: String)(f: () => T): (T, Long) = insight.cloud.time(msg) {
    val elapsed = Stopwatch.start()
    val result = f()
    result -> elapsed().inMillis
  }

  /** Compile the live authors and manifests into a compilation cache. */
  def compile(fs: Fs) = {
    // The live version is tagged with the filesystem's live database revision only.
    val version = Version.Live(fs.liveDbRev)
    val (authorCache, authorTime) = time("AuthorCompiler") { () =>
      AuthorCompiler.compile(fs.authors, fs.attributions)
    }
    val (manifestCache, manifestTime) = time("ManifestCompiler") { () =>
      ManifestCompiler.compile(fs.manifests.live, authorCache, fs.blacklist, createIdentityVnets = fs.requiresIdentityVnets)
    }
    // Order matters from here on: annotations need the AST, links need the case-insensitive AST
    // and annotations, xrefs and the linked AST need links, derived edges need the linked AST,
    // props need derived edges, and the index needs props.
    val (astCache, astTime) = time("AstCompiler") { () =>
      AstCompiler.compile(manifestCache)
    }
    val (annotationCache, annotationTime) = time("AnnotationCache") { () =>
      new AnnotationCache(astCache)
    }
    val (caseInsensitiveAstCache, caseInsensitiveTime) = time("AstCompiler.caseInsensitive") { () =>
      AstCompiler.compileCaseInsensitive(astCache)
    }
    val (linkCache, linkTime) = time("LinkCompiler") { () =>
      LinkCompiler.compile(caseInsensitiveAstCache, annotationCache, authorCache)
    }
    val (xrefCache, xrefTime) = time("XrefCompiler") { () =>
      XrefCompiler.compile(fs, linkCache)
    }
    val (linkedAstCache, linkedAstTime) = time("LinkedAstCache") { () =>
      new LinkedAstCache(astCache, linkCache)
    }
    val (routeCache, routeTime) = time("RouteCompiler") { () =>
      RouteCompiler.compile(manifestCache.subnets, astCache, annotationCache)
    }
    val (derivedEdgeCache, derivedEdgeTime) = time("DerivedEdgeCompiler") { () =>
      DerivedEdgeCompiler.compile(manifestCache, linkedAstCache)
    }
    val (propCache, propTime) = time("PropCompiler") { () =>
      PropCompiler.compile(fs, manifestCache, linkedAstCache, annotationCache, derivedEdgeCache)
    }
    val (indexCache, indexTime) = time("IndexCompiler") { () =>
      IndexCompiler.compile(manifestCache.subnets, linkedAstCache, annotationCache, propCache)
    }

    // CompileTimes is built positionally and its argument order differs from execution order
    // (annotationTime follows linkedAstTime), so adding a stage means matching CompileTimes' own
    // parameter order.
    val stats = CompileStats(
      CompileTimes(authorTime, manifestTime, astTime, caseInsensitiveTime, linkTime, xrefTime, linkedAstTime, annotationTime, routeTime, indexTime, derivedEdgeTime, propTime),
      authors = authorCache.byUsername.size,
      subnets = manifestCache.subnets.size,
      vnets = manifestCache.vnets.size)

    Compilation(
      version,
      authorCache,
      manifestCache,
      astCache,
      caseInsensitiveAstCache,
      linkCache,
      xrefCache,
      linkedAstCache,
      annotationCache,
      routeCache,
      indexCache,
      derivedEdgeCache,
      propCache,
      stats)
  }

  /** Overlay the given set of subnets on the compilation */
  def overlay(fs: Fs, live: Compilation, staged: Set[SubnetId]) = {
    // The staged version concatenates each staged subnet's staged revision with no separator, in
    // the Set's iteration order; for two subnets with revisions "a1" and "b2" the result is "a1b2"
    // or "b2a1".
    val version = Version.Staged(staged map fs.stagedRev mkString)
    val authorCache = live.authors
    // Authors are reused from the live compilation, so no time is recorded for them.
    val authorTime = 0

    // Each staged id contributes its subnet manifest and its identity vnet; for staged {s1, s2}
    // the fold yields two subnets and the identity vnets of s1 and s2. A missing entry makes
    // `.get` throw NoSuchElementException.
    val ((manifestCache, (subnets, vnets)), manifestTime) = time("ManifestCompiler") { () =>
      val manifestStreams = fs.manifests.staged(staged)
      val cache = ManifestCompiler.compile(manifestStreams, authorCache, fs.blacklist, createIdentityVnets = fs.requiresIdentityVnets)
      cache -> staged.foldLeft((Set.empty[SubnetManifest], Set.empty[VnetManifest])) {
        case ((sms, vms), id) =>
          (sms + cache.subnet(id).get, vms + cache.vnet(VnetManifest.identity(id)).get)
      }
    }
    val (astCache, astTime) = time("AstCompiler") { () =>
      // The AST and later overlay steps start from the live caches and replace only what the
      // staged subnets cover.
      AstCompiler.overlay(live.ast, subnets)
    }
    val (annotationCache, annotationTime) = time("AnnotationCache") { () =>
      new AnnotationCache(astCache)
    }
    val (caseInsensitiveAstCache, caseInsensitiveTime) = time("AstCompiler.caseInsensitive") { () =>
      AstCompiler.overlayCaseInsensitive(astCache, live.caseInsensitiveAst, subnets)
    }
    // Only verifies the staged subnets against the live xrefs, which are kept as they are
    val (_, xrefTime) = time("XrefCompiler") { () =>
      XrefCompiler.verify(astCache, live.xrefs, subnets)
    }
    val (linkCache, linkTime) = time("LinkCompiler") { () =>
      LinkCompiler.overlay(caseInsensitiveAstCache, annotationCache, authorCache, live.links, subnets)
    }
    val (linkedAstCache, linkedAstTime) = time("LinkedAstCache") { () =>
      new LinkedAstCache(astCache, linkCache)
    }
    val (routeCache, routeTime) = time("RouteCompiler") { () =>
      RouteCompiler.overlay(astCache, annotationCache, live.routes, subnets)
    }
    val (derivedEdgeCache, derivedEdgeTime) = time("DerivedEdgeCompiler") { () =>
      // Only the identity vnets of the staged subnets are passed, not any other vnet a subnet may
      // list.
      DerivedEdgeCompiler.overlay(linkedAstCache, live.derivedEdges, vnets)
    }
    val (propCache, propTime) = time("PropCompiler") { () =>
      PropCompiler.overlay(fs, linkedAstCache, annotationCache, derivedEdgeCache, live.props, subnets, vnets)
    }
    val (indexCache, indexTime) = time("IndexCompiler") { () =>
      IndexCompiler.overlay(linkedAstCache, annotationCache, propCache, live.index, subnets)
    }

    // Subnets and vnets count only the staged entries, not the whole overlaid compilation.
    val stats = CompileStats(
      CompileTimes(authorTime, manifestTime, astTime, caseInsensitiveTime, linkTime, xrefTime, linkedAstTime, annotationTime, routeTime, indexTime, derivedEdgeTime, propTime),
      authors = authorCache.byUsername.size,
      subnets = subnets.size,
      vnets = vnets.size)

    // Xrefs are taken unchanged from the live compilation, matching the verify-only step above.
    Compilation(
      version,
      authorCache,
      manifestCache,
      astCache,
      caseInsensitiveAstCache,
      linkCache,
      live.xrefs,
      linkedAstCache,
      annotationCache,
      routeCache,
      indexCache,
      derivedEdgeCache,
      propCache,
      stats)
  }

  /** Merge the given set of subnets on the compilation. */
  def merge(fs: Fs, live: Compilation, staged: Set[SubnetId]) = {
    // Version is derived exactly as in `overlay`.
    val version = Version.Staged(staged map fs.stagedRev mkString)
    val authorCache = live.authors
    val authorTime = 0

    val ((manifestCache, subnets), manifestTime) = time("ManifestCompiler") { () =>
      val manifestStreams = fs.manifests.staged(staged)
      val cache = ManifestCompiler.compile(manifestStreams, authorCache, fs.blacklist, createIdentityVnets = fs.requiresIdentityVnets)
      // Unlike `overlay`, an unknown staged id raises an internal compile error naming the id
      // instead of a bare NoSuchElementException.
      cache -> staged.map(id => cache.subnet(id).getOrElse(CompileError.internal("Invalid subnet: %s".format(id))))
    }
    // These are the vnets each staged subnet declares; because the result is a Set, a vnet shared
    // by two staged subnets appears once. A declared vnet missing from the manifest cache makes
    // `.get` throw.
    val stagedVnets = subnets.flatMap(_.vnets.map(manifestCache.vnet(_).get))
    // Every subnet attached to those vnets is also collected, so props are rebuilt for subnets
    // that share a vnet with a staged one, not only for the staged ones.
    val sharingSubnets = stagedVnets.flatMap(_.subnets.map(manifestCache.subnet(_).get))

    val (astCache, astTime) = time("AstCompiler") { () =>
      AstCompiler.overlay(live.ast, subnets)
    }
    val (annotationCache, annotationTime) = time("AnnotationCache") { () =>
      new AnnotationCache(astCache)
    }
    val (caseInsensitiveAstCache, caseInsensitiveTime) = time("AstCompiler.caseInsensitive") { () =>
      AstCompiler.overlayCaseInsensitive(astCache, live.caseInsensitiveAst, subnets)
    }
    val (linkCache, linkTime) = time("LinkCompiler") { () =>
      LinkCompiler.overlay(caseInsensitiveAstCache, annotationCache, authorCache, live.links, subnets)
    }
    // Verification against the live xrefs runs first and its result is discarded; the xrefs are
    // then fully recompiled from the merged link cache rather than kept from live.
    val (xrefCache, xrefTime) = time("XrefCompiler") { () =>
      XrefCompiler.verify(astCache, live.xrefs, subnets)
      XrefCompiler.compile(fs, linkCache)
    }
    val (linkedAstCache, linkedAstTime) = time("LinkedAstCache") { () =>
      new LinkedAstCache(astCache, linkCache)
    }
    val (routeCache, routeTime) = time("RouteCompiler") { () =>
      RouteCompiler.overlay(astCache, annotationCache, live.routes, subnets)
    }
    val (derivedEdgeCache, derivedEdgeTime) = time("DerivedEdgeCompiler") { () =>
      DerivedEdgeCompiler.overlay(linkedAstCache, live.derivedEdges, stagedVnets)
    }
    val (propCache, propTime) = time("PropCompiler") { () =>
      // This uses the wider `sharingSubnets` and `stagedVnets` sets, while the AST, link, route
      // and index steps use only the staged subnets.
      PropCompiler.overlay(fs, linkedAstCache, annotationCache, derivedEdgeCache, live.props, sharingSubnets, stagedVnets)
    }
    val (indexCache, indexTime) = time("IndexCompiler") { () =>
      IndexCompiler.overlay(linkedAstCache, annotationCache, propCache, live.index, subnets)
    }

    val stats = CompileStats(
      CompileTimes(authorTime, manifestTime, astTime, caseInsensitiveTime, linkTime, xrefTime, linkedAstTime, annotationTime, routeTime, indexTime, derivedEdgeTime, propTime),
      authors = authorCache.byUsername.size,
      subnets = subnets.size,
      vnets = stagedVnets.size)

    Compilation(
      version,
      authorCache,
      manifestCache,
      astCache,
      caseInsensitiveAstCache,
      linkCache,
      xrefCache,
      linkedAstCache,
      annotationCache,
      routeCache,
      indexCache,
      derivedEdgeCache,
      propCache,
      stats)
  }

  /**
   * Recompiles authors from the cloud filesystem and copies them into the live compilation;
   * version, stats and every other cache, including links built against the old authors, stay as
   * they were.
   */
  def compileAuthors(fs: CloudFs, live: Compilation) = {
    val authorCache = AuthorCompiler.compile(fs.authors, fs.attributions)
    live.copy(authors = authorCache)
  }
}
