package insight

package object io {
  /** A node's key: its path segments joined with `.`, the subnet id first (`$docs.Physics.Gravity`). */
  type PathKey = String
  type SubnetId = PathKey
  type VnetId = PathKey
  /** The key of the node that a route points at. */
  type NodePublicKey = PathKey
  /** A key split into its segments; the parser hands its name stack here, so any collection.Seq will do. */
  type Path = scala.collection.Seq[String]
}
