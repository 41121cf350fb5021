/*
 * Builds a per-subnet index tree from linked AST nodes, their annotations and props. compile runs
 * build from each subnet's root key, and build recurses through declared includes, gathering child
 * items and a lookup map keyed by path. Each node is then hidden, skipped (its children pass
 * upward) or emitted as an item that wraps its children. overlay recompiles chosen subnets over an
 * existing cache.
 */
package insight.compiler

import insight.io.index.IndexItem
import insight.io._
import insight.iocache._
import insight.iohelp._
import insight.io.manifest.SubnetManifest
import insight.io.ast.AstNode
import insight.io.prop.Props

object IndexCompiler {

  /**
    * Compiles the index for each subnet
    */
  def compile(
      subnets: Set[SubnetManifest],
      resolve: LinkedAstCache,
      annCache: AnnotationCache,
      propCache: PropCache,
  ): IndexCache = {
    new IndexCache(
      subnets
        .map(subnet => subnet.id -> build(subnet.id)(subnet, resolve, annCache, propCache))
        .toMap,
    )
  }

  def build(pk: PathKey, descend: Boolean = true)(implicit
      subnet: SubnetManifest,
      resolve: LinkedAstCache,
      annCache: AnnotationCache,
      propCache: PropCache,
  ): (Seq[IndexItem], Map[PathKey, IndexItem]) = {

    val node  = resolve(pk)
    val anns  = annCache.require(node)
    val props = propCache.require(subnet.defaultVnet, pk)

    // Lazy so the Hide branches never walk the subtree.
    lazy val (children, db) =
      if (descend)
        includeOrderedChildren(node).foldLeft((Seq.empty[IndexItem], Map.empty[PathKey, IndexItem])) {
          case ((inC, inDb), (child, des)) =>
            // A child is descended into only if the include is also a tree child of this node.
            val res = build(child.pk, des)
            (inC ++ res._1, inDb ++ res._2)
        }
      else (Nil, Map.empty[PathKey, IndexItem])

    // With autoIndex, nodes without an Index, Skip or Hide value are indexed when Ast.autoIndex
    // accepts them.
    if (subnet.autoIndex) {
      anns.index match {
        case IndexValue.Hide  => (Nil, Map.empty)
        case IndexValue.Skip  => (children, db)
        case IndexValue.Index => index(pk, node, anns, props, children, db)
        case _ if Ast.autoIndex(node) =>
          index(pk, node, anns, props, children, db)
        case _ => (children, db)
      }
    } else {
      anns.index match {
        case IndexValue.Index => index(pk, node, anns, props, children, db)
        case IndexValue.Hide  => (Nil, Map.empty)
        case _                => (children, db)
      }
    }
  }

  private def index(
      pk: PathKey,
      node: AstNode,
      anns: Annotations,
      props: Props,
      children: Seq[IndexItem],
      db: Map[PathKey, IndexItem],
  ): (Seq[IndexItem], Map[PathKey, IndexItem]) = {
    Index.content(pk, node, anns, props) match {
      case Some(content) =>
        val item = new IndexItem(content, children)
        (Seq(item), db + (pk -> item))
      // A node chosen for indexing must yield content, else compilation fails.
      case None => throw CompileError.invalidIndexNode(node)
    }
  }

  def overlay(
      resolve: LinkedAstCache,
      annotationCache: AnnotationCache,
      propCache: PropCache,
      base: IndexCache,
      subnets: Set[SubnetManifest],
  ): IndexCache = {
    // On a shared subnet id, the freshly compiled partition replaces the base one.
    new IndexCache(base.partitions ++ compile(subnets, resolve, annotationCache, propCache).partitions)
  }

  /**
    * Declared includes in order, each paired with whether it is also a tree child of the node
    */
  def includeOrderedChildren(node: AstNode)(implicit
      resolve: LinkedAstCache,
      annCache: AnnotationCache,
  ): Seq[(Link.Resolved, Boolean)] = {
    // A set makes each include's tree-child check a constant-time lookup.
    val cSet = Ast.children(node).map(_.pk).toSet
    Edges.declared(node).includes.map { lr =>
      lr -> cSet.contains(lr.pk)
    }
  }
}
