package insight.iocache

import insight.compiler.CompileError
import insight.io.PathKey
import insight.io.ast.AstNode
import insight.iohelp.Annotations

/** Every node's annotations, read once, by node key (node equality ignores the key). */
class AnnotationCache(astCache: AstCache) {
  private val byPk: Map[PathKey, Annotations] =
    astCache.partitions.values.flatMap(_.db.map { case (pk, n) => pk -> new Annotations(n.meta.annotations) }).toMap

  def require(pk: PathKey): Annotations = byPk.getOrElse(pk, CompileError.internal("No annotations for %s".format(pk)))

  def require(node: AstNode): Annotations = require(node.pk)

  def borrow[T](node: AstNode)(f: Annotations => T): T = f(require(node))
}
