package insight.iocache

import java.nio.file.Paths

import insight.compiler.CompileError
import insight.io.{PathKey, SubnetId}
import insight.io.ast._
import insight.io.link.TreeLink
import insight.io.manifest.{SubnetManifest, SubnetTheme}
import insight.io.mask.Mask
import insight.iohelp.{Field, Path}

object PkCache {
  /** A node found by its key. */
  case class Value(value: AstNode)

  /** The id of the subnet partition that holds the key. */
  def subnetPartitionId(pk: PathKey): PathKey = Path.subnetId(pk)
}

/** The parsed network, one partition per subnet. Keys are exact. */
case class AstCache(partitions: Map[SubnetId, AstCachePartition]) {

  def requirePartition(id: SubnetId): AstCachePartition =
    partitions.getOrElse(id, CompileError.internal("No AST partition for %s".format(id)))

  def get(pk: PathKey): Option[PkCache.Value] =
    partitions.get(PkCache.subnetPartitionId(pk)).flatMap(_.db.get(pk)).map(PkCache.Value(_))
}

/** A subnet's nodes: the top-level nodes in source order and every node by its key. */
class AstCachePartition(val rootNodes: Seq[AstNode], val db: Map[PathKey, AstNode]) {

  def nodes: Map[PathKey, AstNode] = db

  def require(pk: PathKey): AstNode = db.getOrElse(pk, CompileError.internal("No node %s".format(pk)))

  /**
   * The partition with the nodes a subnet's manifest makes: its root, keyed by the subnet id, which has the
   * top-level nodes as children and includes, and a mount for each subnet it uses, keyed `<id>.<used id>`.
   */
  def asSubnetStore(subnet: SubnetManifest): AstCachePartition = {
    val meta = Meta(Src(Paths.get(subnet.root, "manifest.yaml").toString, 0, None), Nil)
    val attribution = if (subnet.authors.isEmpty) Nil else Seq(subnet.authors.map("@" + _).mkString(" ") -> None)
    val annotations =
      Seq(Field.Name -> Option(subnet.name), Field.Title -> subnet.title, Field.Lead -> subnet.lead).filter(_._2.isDefined) ++
        attribution
    val tops = rootNodes.map(n => TreeLink(n.pk))
    val root = Mount(meta.copy(annotations = annotations), null, subnet.name, subnet.title, subnet.lead, subnet.desc,
      subnet.mask, subnet.theme, subnet.authors, tops, tops.map(Edge(Edge.Includes, _)))(subnet.id)
    val mounts = subnet.unet.toSeq.map { used =>
      Mount(meta, TreeLink(used.subnetId), used.subnetId, None, None, None, Mask.Root,
        SubnetTheme.Default, Nil, Nil, Nil)(Path.key(Seq(subnet.id, used.subnetId)))
    }
    new AstCachePartition(rootNodes, db ++ (root +: mounts).map(n => n.pk -> n))
  }
}
