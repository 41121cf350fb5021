/*
 * Derives edges between linked AST nodes and groups them by vnet. Every node in each of a vnet's
 * subnets is scanned, and Assert, Require and Model nodes yield pairs of a resolved source and an
 * edge pointing to a TreeLink. Edges are merged into sets keyed by the source's primary key,
 * across all subnets of that vnet.
 */
package insight.compiler

import insight.io.ast._
import insight.io.edge._
import insight.io.link._
import insight.io.manifest._
import insight.iocache._
import insight.iohelp._

object DerivedEdgeCompiler {

  def compile(mCache: ManifestCache, lAst: LinkedAstCache): DerivedEdgeCache =
    compile(lAst, mCache.vnets)

  def compile(lAst: LinkedAstCache, vnets: Set[VnetManifest]): DerivedEdgeCache =
    DerivedEdgeCache {
      vnets.foldLeft(Map.empty[String, DerivedEdgeCachePartition]) {
        case (vnetAcc, vnet) => vnetAcc + (vnet.id -> compile(vnet, lAst))
      }
    }

  def overlay(linkedAstCache: LinkedAstCache, base: DerivedEdgeCache, vnets: Set[VnetManifest]): DerivedEdgeCache =
    // With ++, freshly compiled partitions replace base partitions that have the same vnet id.
    DerivedEdgeCache(base.partitions ++ compile(linkedAstCache, vnets).partitions)

  def compile(vnet: VnetManifest, resolve: LinkedAstCache): DerivedEdgeCachePartition =
    DerivedEdgeCachePartition {
      vnet.subnets.foldLeft(Map.empty[String, Set[DerivedEdge]]) {
        case (subnetAcc, nextSubnetId) =>
          resolve.nodes.requirePartition(nextSubnetId).db.foldLeft(subnetAcc) {
            case (nodeAcc, (nodePk, node)) =>
              // These are lazy, so nodes that yield no edges never build them.
              lazy val nodeTl    = TreeLink(nodePk)
              lazy val resolved  = Link.Resolved(nodePk, Path.subnetId(nodePk), node)

              val des: Seq[(Link.Resolved, DerivedEdge)] = node match {
                // The claim target is the key, with the edge pointing back to the assert; basis
                // entries resolving to an Object are keyed on the assert itself.
                case assert: Assert =>
                  Seq(
                    resolve(assert, assert.claim)     -> DerivedEdge(nodeTl, DerivedEdge.ClaimToAssert)
                  ) ++ resolve(assert, assert.basis.toSeq) .collect {
                    case Link.Resolved(pk, _, _: Object) => resolved -> DerivedEdge(TreeLink(pk), DerivedEdge.LineItemToObject)
                  }
                case require: Require =>
                  resolve(require, require.required) match {
                    case Link.Resolved(pk, _, _: Object) => Seq(resolved -> DerivedEdge(TreeLink(pk), DerivedEdge.LineItemToObject))
                    case _ => Nil
                  }
                case model: Model =>
                  resolve(model, model.children).collect {
                    // Only eligible children get an edge, which is keyed by the child and points
                    // to the model.
                    case r if Ast.isMemberEligible(r.node) => r -> DerivedEdge(nodeTl, DerivedEdge.MemberToModel)
                  }
                case _ =>
                  Nil
              }

              des.foldLeft(nodeAcc) {
                case (inAcc, (fromLink, edge)) =>
                  // Edges under an existing key join its set, so several nodes, even from
                  // different subnets, can share one key.
                  inAcc.get(fromLink.pk) match {
                    case Some(v) => inAcc + (fromLink.pk -> (v + edge))
                    case None    => inAcc + (fromLink.pk -> Set(edge))
                  }
              }
          }
      }
    }

}
