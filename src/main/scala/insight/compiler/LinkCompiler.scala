/*
 * Builds link caches for an AST network by resolving each node's link references to target keys,
 * one partition at a time. The compile overloads fold over every node of a partition: they first
 * check the node's annotated usernames against the author cache, then call resolveNode.
 * resolveNode, resolveRef, resolveScope and resolveRedirect thread two immutable maps through
 * every call: the link db of resolved keys, and the xref db of references that cross into another
 * partition. A key already in the link db is skipped, so scopes and redirects resolved along the
 * way are reused. A reference that cannot be resolved throws a compile error.
 */
package insight.compiler

import insight.compiler.link.Verification
import insight.io._
import insight.io.ast._
import insight.iocache._
import insight.iohelp._

object LinkCompiler {

  /**
   * Each partition is compiled against the whole cache as its network, so references may resolve
   * into other partitions.
   */
  def compile(astCache: CaseInsensitiveAstCache, annCache: AnnotationCache, authorCache: AuthorCache): LinkCache = {

    val partitionCaches =
      for ((subnetId, partition) <- astCache.partitions)
      yield subnetId -> compile(subnetId, partition, astCache, annCache, authorCache)
      
    new LinkCache(partitionCaches)
  }

  /**
   * Only the listed subnets are compiled, each looked up by id through requirePartition.
   */
  def compile(astCache: CaseInsensitiveAstCache, annCache: AnnotationCache, authorCache: AuthorCache, subnets: Set[manifest.SubnetManifest]): LinkCache = {
    val partitionCaches =
      (for (subnet <- subnets)
        yield subnet.id -> compile(subnet.id, astCache.requirePartition(subnet.id), astCache, annCache, authorCache)
        ).toMap

    new LinkCache(partitionCaches)
  }

  /**
   * Map ++ lets recompiled partitions replace base partitions with the same id, while other base
   * partitions are kept unchanged.
   */
  def overlay(astCache: CaseInsensitiveAstCache, annCache: AnnotationCache, authorCache: AuthorCache, base: LinkCache, subnets: Set[manifest.SubnetManifest]): LinkCache = {
    new LinkCache(base.partitions ++ compile(astCache, annCache, authorCache, subnets).partitions)
  }

  def compile(partitionId: insight.io.PathKey, partition: CaseInsensitiveAstCachePartition, network: CaseInsensitiveAstCache, annCache: AnnotationCache, authorCache: AuthorCache): LinkCachePartition = {
    // Both dbs start empty for each partition and carry over from node to node, so nodes already
    // resolved as scopes or redirect targets are not resolved again.
    val (links, uLinks) = partition.db.foldLeft((LinkCache.EmptyLinkDb, LinkCache.EmptyPartitionedXrefDb))({
      case ((db, udb), (pk,node)) =>
        // Attribution is checked before resolution, so an unknown author fails the node even if
        // its links would resolve.
        verifyAttributions(node, annCache, authorCache)
        resolveNode(pk, node, db, udb)(network, partitionId)
    })

    new LinkCachePartition(links, uLinks)
  }

  /**Builds all outbound links for a given AstNode by resolving its verifiable link refs relative to `node`.
   * Nodes that already have a link mapping are left unchanged.
   * @param pk The key where resolution should begin
   * @return `(db + resolvedRefsForAllScopes, xdb + resolvedXrefsForAllScopes)`
   */
  def resolveNode(
    pk: PathKey,
    node: AstNode,
    db: LinkCache.LinkDb,
    xdb: LinkCache.PartitionedXrefDb
  )(implicit ast: CaseInsensitiveAstCache, partitionId: insight.io.PathKey): (LinkCache.LinkDb,LinkCache.PartitionedXrefDb) = {
    if (db.contains(pk)) {
      debug("Node %s already resolved" format pk)
      // Node has already been resolved
      return (db, xdb)
    }

    // The parent path is our starting scope for checking inner scopes
    val scope = Path(pk).dropRight(1)


    // Resolved target keys are collected in the order of the node's verifiable refs.
    val (reses, nextDb, nextXdb) = Verification.verifiableLinkRefs(node).foldLeft[(Seq[PathKey],LinkCache.LinkDb,LinkCache.PartitionedXrefDb)]((Seq.empty[PathKey], db, xdb))({
      case ((_reses, _db, _udb), (ref, meta, verify)) =>
        debug("resolveNode: resolveRef(%s/%s)"
          format(Ast.pk(node), ref.pk))

        val (res, __db, __udb) = resolveRef(Path(Path.desugar(ref.pk)), scope, pk, _db, _udb) getOrElse {
          throw CompileError.linkNotFound(ref, Ast.meta(node).src)
        }

        val n = ast.require[AstNode](res)
        verify(ref, n, meta)

        // When the target lies in another partition, the triple (target, origin key, verifier key)
        // is added to that partition's set, so duplicate triples collapse.
        val refPartId = PkCache.subnetPartitionId(res)
        (_reses :+ res,
         __db,
         if (refPartId == partitionId)
           __udb
         else {
           val xref = (res, pk, verify.key)
           __udb.get(refPartId) match {
             case Some(xs) => __udb + (refPartId -> (xs + xref))
             case None => __udb + (refPartId -> Set(xref))
           }
         })
    })

    // Only nodes with at least one resolved ref get a link entry.
    if (reses.nonEmpty)
      (nextDb + (pk -> reses), nextXdb)
    else (nextDb, nextXdb)
  }

  /**Resolves the given reference by searching outward from `scope` until a match is found
   * @return `(resolvedPathMatch, db + resolvedRefsForAllScopes, xdb + resolvedXrefsForAllScopes)`
   */
  def resolveRef(ref: Path, scope: Path, originPk: PathKey, db: LinkCache.LinkDb, xdb: LinkCache.PartitionedXrefDb)(implicit ast: CaseInsensitiveAstCache, partitionId: insight.io.PathKey): Option[(PathKey, LinkCache.LinkDb, LinkCache.PartitionedXrefDb)] = {
    debug("Trying %s" format Path.key(scope++ref))

    /*
     1. Attempt to resolve ref directly at current scope
     */

    ast.get(scope++ref) match {
      // A direct hit that is a redirect is followed to its target rather than returned itself.
      case Some(PkCache.Value(Ast.Redirect(redir))) => {
        debug("Found redirect: %s" format (Ast.pk(redir)))
        resolveRedirect(redir, db, xdb)
      }
      case Some(PkCache.Value(n)) => {
        debug("Found simple: %s" format (Ast.pk(n)))
        Some((Ast.pk(n), db, xdb))
      }
      case None => {
        /*
         2. If the reference is complex, check for matching redirects
         */
        debug("Not found. Checking for root redirects on complex refs...")
        // For a ref x/y in scope s, if s/x is a redirect to t, the match is t/y. If s/x is not a
        // redirect, the original dbs are kept; if the redirect resolves but t/y is absent, the dbs
        // it updated are still passed on.
        val (complexRedirMatch, db1, xdb1) = (ref.toList match {
          case head :: tail => {
            debug("Checking for redirect from root of ref %s at %s" format (Path.key(ref), Path.key(scope:+head)))

            for {
              rootRedir <- ast.get(scope:+head) collect {
                case PkCache.Value(Ast.Redirect(redir)) =>
                  debug("Redirect match found at %s" format Path.key(scope:+head))
                  redir
              }

              (toPk, db1, xdb1) <- resolveRedirect(rootRedir, db, xdb)
            } yield {
              val rpk = Path.key(Path(toPk) ++ tail)

              ast.get(rpk) match {
                case Some(PkCache.Value(redir)) => {
                  debug("Final match found under redirect tree: %s" format (rpk))
                  (Some(Ast.pk(redir)), db1, xdb1)
                }
                case None => {
                  debug("No match found under redirect tree.")
                  (None, db1, xdb1)
                }
              }
            }
          }.getOrElse((None,db,xdb))
          // An empty ref has no root segment to check for a redirect.
          case Nil => {
            debug("Ref is not complex")
            (None,db,xdb)
          }
        })

        complexRedirMatch.map(pk => (pk, db1, xdb1)) orElse {
          /*
           3. Check for an inner scope match
           Failing that, then check for a match in each outward scope,
           nearest to furthest
           */
          debug("Not found. Trying scopes in %s:" format (Path.key(scope)))

          val ancestor = ast.requireAs[AstNode](scope)

          // Stopping before the origin key keeps a scope node from being resolved through itself
          // while its own resolution is still in progress.
          val (scopePaths, db3, xdb3) = Ast.scopes(ancestor)
            // Never check beyond origin scope
            .takeWhile(_.pk != originPk)

            .foldLeft((Seq.empty[Path], db1, xdb1)) {
              case ((innerScopePaths, innerDb, innerXdb), nextScope) =>
                debug("\t%s" format (nextScope.pk))
                val sNode = ast.requireAs[Scope](nextScope.pk)
                // Each scope node is resolved to the single path it links to; this may add entries
                // to the dbs.
                val (resolvedScopePath, nextDb, nextXdb) = resolveScope(sNode, innerDb, innerXdb)
                (innerScopePaths :+ resolvedScopePath, nextDb, nextXdb)
            }

          // The first scope path p for which p plus the ref names a non-redirect node wins.
          // Redirects found at this step are ignored.
          val found = scopePaths
            .map(p => {
              ast.get(Path.key(p++ref)) match {
                case Some(PkCache.Value(Ast.NonRedirect(n))) => Some(n)
                case _ => None
              }
            })
            .find(_.isDefined)
            .flatten

          found match {
            case Some(n) => {
              debug("Scope match found: %s" format (Ast.pk(n)))
              Some((Ast.pk(n), db3, xdb3))
            }
            // The search then ascends one level, for example from scope a/b to a. A single-segment
            // scope that fails ends the search with None.
            case None if scope.size > 1 => {
              debug("Scope match not found. Ascending to %s" format (scope.dropRight(1)))
              resolveRef(ref, scope.dropRight(1), originPk, db3, xdb3)
            }
            case _ => {
              debug("Link error. No scopes remaining")
              None
            }
          }

        }
      }
    }
  }

  /**
   * A scope must resolve to exactly one key; if no link entry is recorded for it, an internal
   * error is raised.
   */
  def resolveScope(scope: Scope, db: LinkCache.LinkDb, xdb: LinkCache.PartitionedXrefDb)(implicit ast: CaseInsensitiveAstCache, partitionId: insight.io.PathKey): (Path, LinkCache.LinkDb, LinkCache.PartitionedXrefDb) = {
    val (db1, xdb1) = resolveNode(scope.pk, scope, db, xdb)

    db1.get(scope.pk) match {
      case Some(Seq(resPk)) => (Path(resPk), db1, xdb1)
      case None => throw CompileError.internal("Shouldn't get here...")
    }
  }

  /** Resolves the given redirect node to the key of its target */
  def resolveRedirect(redirNode: AstNode, db: LinkCache.LinkDb, xdb: LinkCache.PartitionedXrefDb)(implicit ast: CaseInsensitiveAstCache, partitionId: insight.io.PathKey): Option[(PathKey, LinkCache.LinkDb, LinkCache.PartitionedXrefDb)] = {
    redirNode match {
      // Return direct refs immediately
      case Mount(_,link,_,_,_,_,_,_,_,_,_) if link != null => {
        Some((link.pk,db,xdb))
      }

      // For all other redirections, resolve the node and return its single link target
      case redir => {
        val redirPk = Ast.pk(redir)

        // Any other redirect is resolved like an ordinary node, and it must produce exactly one
        // target key.
        val (db1, xdb1) = resolveNode(redirPk, redir, db, xdb)

        db1.get(redirPk) match {
          case Some(Seq(pk)) => Some((pk, db1, xdb1))
          case resp => throw CompileError.internal(
            "Error computing redirect %s; Found link: %s" format (redirPk, resp)
          )
        }
      }
    }
  }

  /**
   * Every username in the node's annotation must be a key of authorCache.byUsername; the first
   * missing one throws, citing the node's source.
   */
  def verifyAttributions(node: AstNode, annCache: AnnotationCache, authorCache: AuthorCache): Unit = {
    for {
      name <- annCache.require(node).usernames
    } {
      if (!authorCache.byUsername.contains(name))
        CompileError.throwSrc(Ast.meta(node).src, "Author %s does not exist!" format name)
    }
  }

  /**
   * Because msg is passed by name and never evaluated, the format calls at the call sites do no
   * work.
   */
  def debug(msg: => String): Unit = {
    // Debug output is disabled
  }
}
