package insight.io.manifest

import insight.io.{SubnetId, VnetId}
import insight.io.authors.Username
import insight.io.mask.Mask

/** A compiled subnet manifest; `root` is the folder of its sources. */
case class SubnetManifest(
  id: SubnetId,
  name: String,
  title: Option[String],
  lead: Option[String],
  desc: Option[String],
  root: String,
  seo: Option[String],
  gdoc: Option[String],
  gdrive: Option[String],
  mask: Mask,
  theme: SubnetTheme,
  autoIndex: Boolean,
  links: Seq[SubnetHeaderLink],
  defaultVnet: VnetId,
  /** the subnets this one uses */
  unet: Set[UseSubnet],
  /** the subnets that use this one */
  dnet: Set[SubnetId],
  /** every vnet this subnet is in */
  vnets: Set[VnetId],
  authorize: Set[Username],
  authors: Seq[Username])

/** A `use:` entry: the subnet used, through its identity vnet. */
case class UseSubnet(subnetId: SubnetId, vnet: VnetId)

case class SubnetHeaderLink(text: String, location: String)

case class SubnetColor(r: Int, g: Int, b: Int)

case class SubnetTheme(logo: String, profile: Boolean, bg: String, fg: String, color: SubnetColor)

object SubnetTheme {
  val DefaultLogo: String = "logo.png"
  val DefaultLogoProfile: Boolean = false
  val DefaultBg: String = "#ffffff"
  val DefaultFg: String = "#000000"
  val DefaultColor: SubnetColor = SubnetColor(0, 0, 0)
  val Default: SubnetTheme = SubnetTheme(DefaultLogo, DefaultLogoProfile, DefaultBg, DefaultFg, DefaultColor)
}
