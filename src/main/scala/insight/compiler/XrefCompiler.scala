package insight.compiler

import insight.compiler.CompileError._
import insight.compiler.link.Verification
import insight.fs.Fs
import insight.io.manifest.SubnetManifest
import insight.io.xref.TypeRequirement
import insight.iocache
import insight.iocache.{AstCache, LinkCache, XrefCache}
import insight.iohelp.Ast

object XrefCompiler {

  /**
    * Verifies cross-references from one subnet to other.
    *
    * Verification Steps:
    *  (a) An xref from S1 to S2, indexed in S1, it should point to valid nodes in S2.
    *  (b) An xref from S1 to S2, indexed in S2, it should be point to valid nodes in S1
    *  (c) It should not have any dangling xrefs
    *
    *  (a) and (b) should hold. If an index in either S1 or S2, doesn't exists, it's (a) false, and (b) true. Simply,
    *  one side of linking is not activated.
    */
  def verify(astCache: AstCache, xrefCache: XrefCache, subnets: Set[SubnetManifest]): Unit =
    subnets foreach {
      // A subnet with no xref partition is skipped without error.
      subnet => xrefCache.partitions.get(subnet.id) foreach {
        partition => partition.nodes foreach {
          case (pk, xref) => astCache.get(pk) match {
            // The first key missing from the AST cache aborts the whole verification.
            case None => throw missingXref(pk, xref)
            case Some(node) => xref foreach {
              case t@(ns, id) =>
                // Referenced node has to pass the verification of its requirement kind
                val verify = Verification.byKey(id)
                verify.test(node.value) match {
                  case false => throw invalidXref(Ast.meta(node.value), pk, t)
                  case true => // Valid, no check further
                }
            }
          }
        }
      }
    }

  /**
    * Compile the xrefs into a regular form which makes further processing for tooling easier.
    *
    * @param linkCache compiled linkage cache
    * @return xrefs in the form subnet -> node -> set of (namespace -> id)
    */
  def compile(linkCache: LinkCache): XrefCache = XrefCache {
    linkCache.partitions.values.foldLeft(Map.empty[String, Map[String, Set[(String, TypeRequirement.Kind)]]]) {
      case (db, partition) =>
        partition.xRefs.foldLeft(db) {
          case (innerDb, (partPk, xRefSet)) =>
            innerDb.get(partPk) match {
              // Groups the (namespace, name, kind) triples by namespace, keeping (name, kind)
              // pairs as each value.
              case None => innerDb + (partPk -> xRefSet.groupBy(_._1).mapValues(_.map(xr => xr._2 -> xr._3)).toMap)
              // Merges into the existing entry for this key: namespaces already present get their
              // sets unioned, and new namespaces are added. For example, existing {a->{x}} plus
              // new {a->{y}, b->{z}} gives {a->{x,y}, b->{z}}.
              case Some(ex) => innerDb + (partPk -> (ex ++ xRefSet.groupBy(_._1).mapValues(_.map(xr => xr._2 -> xr._3)).toMap.map {
                case (k, v) => ex.get(k) match {
                  case Some(inEx) => k -> (inEx ++ v)
                  case None => k -> v
                }
              }))
            }
        }
    }.mapValues(iocache.XrefCachePartition).toMap
  }

  def compile(fs: Fs, linkCache: LinkCache): XrefCache = {
    fs.verifyXRefs match {
      case true => compile(linkCache)
      case false => XrefCache(Map.empty)
    }
  }
}
