package insight.io.manifest

import insight.io.{SubnetId, VnetId}

/** A vnet: a set of subnets served together on its hosts. */
case class VnetManifest(
  id: VnetId,
  name: String,
  hosts: Seq[String] = Nil,
  subnets: Set[SubnetId] = Set.empty,
  autoIndex: Boolean = false,
  featuredSubnets: Option[Seq[SubnetId]] = None)

object VnetManifest {
  val GlobalVnetId: VnetId = "vnet:global"
  val GlobalVnetHosts: Seq[String] = Seq("*")
  val IdentityVnetHosts: Seq[String] = Nil

  /** The id of the vnet that holds only the given subnet. */
  def identity(subnetId: SubnetId): VnetId = s"vnet:$subnetId"
}
