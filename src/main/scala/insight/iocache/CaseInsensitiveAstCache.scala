package insight.iocache

import scala.reflect.ClassTag

import insight.compiler.CompileError
import insight.io.{Path, PathKey, SubnetId}
import insight.io.ast.AstNode

/**
 * The network for link resolution: keys match in any case, and the nodes found are the canonical ones (their `pk`
 * as declared). Partitions keep their canonical keys.
 */
case class CaseInsensitiveAstCache(partitions: Map[SubnetId, CaseInsensitiveAstCachePartition]) {
  private val byLowerId = partitions.map { case (id, p) => id.toLowerCase -> p }

  def requirePartition(id: SubnetId): CaseInsensitiveAstCachePartition =
    partitions.getOrElse(id, CompileError.internal("No AST partition for %s".format(id)))

  def get(path: Path): Option[PkCache.Value] = get(insight.iohelp.Path.key(path))

  def get(pk: PathKey): Option[PkCache.Value] = {
    val lower = pk.toLowerCase
    byLowerId.get(PkCache.subnetPartitionId(lower)).flatMap(_.byLowerKey.get(lower)).map(PkCache.Value(_))
  }

  def require[T](pk: PathKey): T =
    get(pk).getOrElse(CompileError.internal("No node %s".format(pk))).value.asInstanceOf[T]

  def requireAs[T: ClassTag](path: Path): T = requireAs[T](insight.iohelp.Path.key(path))

  def requireAs[T: ClassTag](pk: PathKey): T = get(pk).map(_.value) match {
    case Some(n: T) => n
    case other      => CompileError.internal("%s is not a %s: %s".format(pk, summon[ClassTag[T]], other))
  }
}

/** A subnet's nodes, also under their lower-cased keys. */
class CaseInsensitiveAstCachePartition(partition: AstCachePartition) {
  val db: Map[PathKey, AstNode] = partition.db
  private[iocache] val byLowerKey: Map[String, AstNode] = db.map { case (pk, n) => pk.toLowerCase -> n }
}

object CaseInsensitiveAstCachePartition extends (AstCachePartition => CaseInsensitiveAstCachePartition) {
  def apply(partition: AstCachePartition): CaseInsensitiveAstCachePartition = new CaseInsensitiveAstCachePartition(partition)
}
