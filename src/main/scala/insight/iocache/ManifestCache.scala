/*
 * Indexes the loaded subnet and vnet manifests by id; of two manifests with one id, either may be
 * kept.
 */
package insight.iocache

import insight.io.{SubnetId, VnetId}
import insight.io.manifest.{SubnetManifest, VnetManifest}

case class ManifestCache(subnets: Set[SubnetManifest], vnets: Set[VnetManifest]) {
  private val subnetsById = subnets.map(s => s.id -> s).toMap
  private val vnetsById = vnets.map(v => v.id -> v).toMap

  def subnet(id: SubnetId): Option[SubnetManifest] = subnetsById.get(id)
  def vnet(id: VnetId): Option[VnetManifest] = vnetsById.get(id)
}
