/*
 * Joins the AST cache with the link cache so a node's refs and tree links can be followed to their
 * target nodes. A ref's target is found by position: its index among the node's refs picks the key
 * at the same index in the node's LinkDb entry, so `refs` and the link compiler must keep one
 * order. A tree link holds its target key itself.
 */
package insight.iocache

import insight.compiler.CompileError
import insight.io.PathKey
import insight.io.ast._
import insight.io.link.{LinkRef, TreeLink}
import insight.iohelp.{Link, Path}

/** The network with its links: nodes by key, refs by what they resolved to. */
class LinkedAstCache(val nodes: AstCache, links: LinkCache) {

  def apply(pk: PathKey): AstNode = nodes.get(pk).getOrElse(CompileError.internal("No node %s".format(pk))).value

  /** The target of one of the node's refs. */
  def apply(node: AstNode, ref: LinkRef): Link.Resolved = {
    // With no partition or no entry for the node, the target list is empty and any ref fails the
    // check below.
    val targets = links.partitions.get(Path.subnetId(node.pk)).flatMap(_.links.get(node.pk)).getOrElse(Nil)
    // indexOf takes the first equal ref, so two equal refs of one node both resolve to the first
    // target.
    val at = refs(node).indexOf(ref)
    // An index past the targets, such as 2 with two targets, is an internal error.
    if (at < 0 || at >= targets.size) CompileError.internal("No link %s from %s".format(ref.pk, node.pk))
    resolved(targets(at))
  }

  def apply(node: AstNode, link: TreeLink): Link.Resolved = resolved(link.pk)

  def apply(node: AstNode, refs: Seq[LinkRef]): Seq[Link.Resolved] = refs.map(apply(node, _))

  /**
   * DummyImplicit gives this overload a different erased signature from the Seq[LinkRef] one.
   */
  def apply(node: AstNode, tls: Seq[TreeLink])(implicit d: DummyImplicit): Seq[Link.Resolved] = tls.map(apply(node, _))

  def as(node: AstNode, ref: LinkRef): AstNode = apply(node, ref).node

  def as(node: AstNode, link: TreeLink): AstNode = apply(link.pk)

  def as(node: AstNode, refs: Seq[LinkRef]): Seq[AstNode] = refs.map(as(node, _))

  def as(node: AstNode, tls: Seq[TreeLink])(implicit d: DummyImplicit): Seq[AstNode] = tls.map(as(node, _))

  /**
   * A key with no node is an internal error through apply(pk).
   */
  private def resolved(pk: PathKey) = Link.Resolved(pk, Path.subnetId(pk), apply(pk))

  /** The node's refs in the order of `Verification.verifiableLinkRefs`, which is the order the LinkDb keeps. */
  private def refs(node: AstNode): Seq[LinkRef] = node match {
    case n: Scope    => Seq(n.ref)
    case n: Import   => Seq(n.ref)
    case n: Alias    => Seq(n.ref)
    case n: Face     => Seq(n.ref)
    // Only text and image links count; other parts of the text are skipped.
    case n: Text     => n.linkedText.collect {
      case Right(l: TextLink)  => l.to
      case Right(l: ImageLink) => l.to
    }
    // The claim is ref 0 and the basis refs follow, so a claim with one basis has indices 0 and 1.
    case n: Assert   => n.claim +: n.basis.toSeq
    case n: Require  => Seq(n.required)
    case n: ListItem => Seq(n.to)
    case _           => Nil
  }
}
