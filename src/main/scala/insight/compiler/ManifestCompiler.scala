/*
 * Compiles YAML manifest streams into a ManifestCache of subnet and vnet manifests. compile parses
 * each subnet stream with rawSubnet and drops blacklisted ids. It then builds an optional global
 * vnet, one identity vnet per subnet, and the declared vnets from vnet, and merges them into an
 * index from subnet id to vnet ids. It also inverts each subnet's use list into a dnet set, picks
 * each subnet's default vnet and checks that this vnet lists the subnet. One implicit SnakeYAML
 * instance, created in compile, is shared by every parse.
 */
package insight.compiler

import insight.io.authors.Username
import insight.io.{PathKey, manifest}
import insight.io.manifest._
import insight.io.mask.Mask
import insight.iocache.{AuthorCache, ManifestCache}
import manifest.VnetManifest._
import insight.iohelp.Manifests
import insight.source.{ManifestStreams, YamlStream}

import org.yaml.snakeyaml.Yaml
import scala.jdk.CollectionConverters._

object ManifestCompiler {

  def compile(
      streams: ManifestStreams,
      authors: AuthorCache,
      blacklist: Set[String] = Set.empty,
      createGlobalVnet: Boolean = true,
      createIdentityVnets: Boolean = true
  ): ManifestCache = {
    // Picked up implicitly by rawSubnet and vnet, so every stream in one compile is loaded with
    // this instance.
    implicit val yaml = new Yaml()
    println(s"Blacklisted subnets: ${blacklist.mkString(", ")}")

    // rawSubnet runs before the blacklist test, so a blacklisted manifest is still parsed and
    // validated and can still raise a CompileError.
    val rawSubnets = streams.subnets.flatMap(sn => {
      val raw = rawSubnet(sn, authors)
      if (blacklist contains raw.id)
        None
      else
        Some(raw)
    })

    // When enabled, the global vnet lists every subnet that survived the blacklist.
    val globalVnet: Set[VnetManifest] =
      if (createGlobalVnet)
        Set(VnetManifest(
          id = GlobalVnetId,
          name = GlobalVnetId,
          hosts = GlobalVnetHosts,
          subnets = rawSubnets.map(_.id).toSet
        ))
      else
        Set.empty

    // An empty or one-element set, so it can be unioned into each identity entry below without
    // branching on createGlobalVnet.
    val globalVnetId = globalVnet.map(_.id)

    val subnetsNeedingIdentity: Seq[RawSubnetManifest] =
      if (createIdentityVnets)
        rawSubnets
      else
        Nil

    // Seeds the subnet-to-vnets index. For subnet "$a" with both flags on, the entry is "$a" ->
    // Set(identity("$a"), GlobalVnetId). With identity vnets off, the map starts empty and the
    // global id is not entered here.
    val (identityVnets, identityVnetsBySubnetId) =
      subnetsNeedingIdentity.foldLeft(
        (Seq.empty[VnetManifest], Map.empty[PathKey, Set[PathKey]])
      ) {
        case ((mans, nets), rs) => {
          val idVnet = VnetManifest.identity(rs.id)
          (mans :+ VnetManifest(
            id = idVnet,
            name = idVnet,
            hosts = IdentityVnetHosts,
            subnets = Set(rs.id),
            autoIndex = true
          ), nets + (rs.id -> (Set(idVnet) ++ globalVnetId)))
        }
      }

    val (vnetManifests, vnetsBySubnetId) =
      // Declared vnets are appended after the identity vnets. Each subnet they list gains the
      // vnet's id in the index, and a subnet not yet present gets a new one-element entry.
      streams.vnets.foldLeft((identityVnets, identityVnetsBySubnetId)) { case ((mans, nets), prov) => {
        val man = vnet(prov, blacklist)
        (
          mans :+ man,
          (man.subnets -- blacklist).foldLeft(nets) { case (acc, nextNet) => {
            // Reading nets instead of acc gives the same result, because each nextNet comes from a
            // Set and is visited only once in this inner fold.
            nets get nextNet match {
              case Some(sns) =>
                acc + (nextNet -> (sns + man.id))

              case None =>
                acc + (nextNet -> Set(man.id))
            }
          }}
        )
      }}

    val vnetsById: Map[PathKey, VnetManifest] =
      (vnetManifests ++ globalVnet).map(v => (v.id, v)).toMap

    // Inverts use statements into "used by". If "$b" uses "$a", the map gets "$a" -> Set("$b").
    // Keys can be ids that no compiled subnet has; those entries are never read.
    val dnetsBySubnetPk: Map[PathKey, Set[PathKey]] =
      rawSubnets.foldLeft(Map.empty[PathKey, Set[PathKey]]) { case (outerAcc, nextSubnet) =>
        nextSubnet.unet.foldLeft(outerAcc) { case (acc, nextUnet) =>
          acc get nextUnet.subnetId match {
            case Some(dnet) =>
              acc + (nextUnet.subnetId -> (dnet + nextSubnet.id))
            case None =>
              acc + (nextUnet.subnetId -> Set(nextSubnet.id))
          }
        }
      }

    val subnetManifests = rawSubnets.map { subnet =>
      val dnet = dnetsBySubnetPk.getOrElse(subnet.id, Set.empty)
      val vnets = vnetsBySubnetId.getOrElse(subnet.id, Set.empty)
      // Fallback order is the subnet's network key, then any vnet in the index, then its identity
      // vnet. With several vnets, headOption takes the Set's iteration order, not a declared
      // priority.
      val defaultVnet =
        subnet.vnet
          .orElse(vnets.headOption)
          .orElse({
            if (createIdentityVnets) {
              Some(VnetManifest.identity(subnet.id))
            } else {
              None
            }
          })
          .flatMap(vnetsById.get)
          .getOrElse (
            CompileError.oneOff (
              "Could not resolve default vnet for %s".format (
                subnet.id
              )
            )
          )

      // Only the default vnet's id is stored. The vnets and dnet sets come from the indexes built
      // above and are empty when the subnet has no entry.
      SubnetManifest(
        subnet.id, subnet.name, subnet.title, subnet.lead, subnet.desc, subnet.root, subnet.seo, subnet.gdoc, subnet.gdrive,
        subnet.mask, subnet.theme, subnet.autoIndex, subnet.links,
        defaultVnet = defaultVnet.id,
        unet = subnet.unet,
        dnet = dnet,
        vnets = vnets,
        authorize = subnet.auths,
        authors = subnet.attrs)
    }

    // Verify that all resolved default networks contain their subnet
    subnetManifests.foreach { subnet =>
      // This lookup cannot miss, since every default id was taken from vnetsById. The check
      // catches, for example, a network key naming a vnet whose subnet list lacks this subnet.
      val defaultVnet = vnetsById(subnet.defaultVnet)
      if (!defaultVnet.subnets.contains(subnet.id)) {
        CompileError.oneOff(
          "Resolved default vnet %s does not contain subnet %s".format(
            defaultVnet.id, subnet.id
          )
        )
      }
    }

    // The global vnet is in vnetsById too, so it can be a resolved default.
    ManifestCache(subnetManifests.toSet, vnetManifests.toSet ++ globalVnet)
  }

  /**
   * Loads one vnet manifest and strips blacklisted ids from its subnet set and from its featured
   * subnets, if present.
   */
  def vnet(prov: YamlStream, blacklist: Set[PathKey])(implicit yaml: Yaml): VnetManifest = {
    prov.withStream { stream =>
      val orig = Manifests.vnet.marshall(yaml.load(stream))
      orig.copy(
        subnets = orig.subnets -- blacklist,
        featuredSubnets = orig.featuredSubnets.map(_.filterNot(blacklist.contains))
      )
    }
  }

  /**
   * Holds a subnet as read from YAML, before its vnets, dnet and default vnet are resolved. vnet
   * is the optional network key and unet the parsed use entries.
   */
  case class RawSubnetManifest(
      id: String,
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
      vnet: Option[String],
      unet: Set[UseSubnet],
      auths: Set[Username],
      attrs: Seq[Username]
  )

  private def rawSubnet(prov: YamlStream, authors: AuthorCache)(implicit yaml: Yaml): RawSubnetManifest = {
    prov.withStream { stream =>
      // The document must be a YAML mapping. Optional keys below go through Option, so an absent
      // key becomes None instead of null.
      val manifest = yaml.load(stream).asInstanceOf[java.util.LinkedHashMap[String, AnyRef]]
      val id = manifest.get("id").asInstanceOf[String]
      val name = manifest.get("name").asInstanceOf[String]
      val title = Option(manifest.get("title")).map(_.asInstanceOf[String])
      val lead = Option(manifest.get("lead")).map(_.asInstanceOf[String])
      val desc = Option(manifest.get("description")).map(_.asInstanceOf[String])
      val seo = Option(manifest.get("seo")).map(_.asInstanceOf[String])
      val gdoc = Option(manifest.get("gdoc")).map(_.asInstanceOf[String])
      val gdrive = Option(manifest.get("gdrive")).map(_.asInstanceOf[String])
      val vnet = Option(manifest.get("network")).map(_.asInstanceOf[String])

      val unet: Set[UseSubnet] =
        Option(manifest.get("use")) match {
          case None =>
            Set.empty
          case Some(a) =>
            // Duplicate use entries collapse in the Set. split follows Java rules and drops
            // trailing empty parts, so "x@" still yields one part and is accepted as "x". Any
            // entry that keeps a part after "@" is rejected.
            a.asInstanceOf[java.util.ArrayList[String]].asScala.toSet.map((u: String) => {
              u.split('@') match {
                case Array(subnetId) =>
                  UseSubnet(subnetId, VnetManifest.identity(subnetId))
                case _ =>
                  CompileError.oneOff("Invalid use statement `%s` found in %s Manifest".format(u, id))
              }
            })
        }

      // Only a string value is used as an icon. A missing key or a value of any other type gives
      // Mask.Root.
      val mask = Option(manifest.get("mask")) match {
        case Some(icon: String) => Mask.fromIcon(icon)
        case _ => Mask.Root
      }

      val theme = Option(manifest.get("theme")).map(_.asInstanceOf[java.util.LinkedHashMap[String, AnyRef]]) match {
        case None =>
          SubnetTheme.Default
        case Some(t) =>
          val logo = Option(t.get("logo")).map(_.asInstanceOf[String]).getOrElse(SubnetTheme.DefaultLogo)
          val profile = Option(t.get("profile")).map(_.asInstanceOf[Boolean]).getOrElse(SubnetTheme.DefaultLogoProfile)
          val bg = Option(t.get("background")).map(_.asInstanceOf[String]).getOrElse(SubnetTheme.DefaultBg)
          val fg = Option(t.get("foreground")).map(_.asInstanceOf[String]).getOrElse(SubnetTheme.DefaultFg)

          // A color mapping must hold all of r, g and b. A missing one makes Map apply throw
          // NoSuchElementException.
          val color = Option(t.get("color")).map(_.asInstanceOf[java.util.LinkedHashMap[String, Int]]).map { lhm =>
            val rgb = lhm.asScala.toMap
            SubnetColor(rgb("r"), rgb("g"), rgb("b"))
          } getOrElse {
            SubnetTheme.DefaultColor
          }

          SubnetTheme(logo, profile, bg, fg, color)
      }

      // Indexing is automatic unless index is exactly "manual". A missing key also counts as
      // automatic.
      val autoIndex = Option(manifest.get("index")).map(_.asInstanceOf[String]) != Some("manual")

      val links =
        Option(manifest.get("links")) match {
          case None => Seq.empty
          case Some(cfgs) =>
            // Every link needs both text and location, or a CompileError is raised.
            cfgs.asInstanceOf[java.util.ArrayList[AnyRef]].asScala.map { cfg =>
              val c =
                cfg.asInstanceOf[java.util.LinkedHashMap[String, String]]
                    .asScala.toMap
              SubnetHeaderLink(
                c.getOrElse("text", CompileError.oneOff("Invalid link in Manifest")),
                c.getOrElse("location", CompileError.oneOff("Invalid link in Manifest"))
              )
            }.toSeq
        }

      // Checks each name against the author cache and returns the list unchanged, keeping order
      // and duplicates. A missing key gives an empty list.
      def validUsernames(obj: AnyRef): Seq[Username] =
        Option(obj) match {
          case None =>
            Seq.empty[Username]
          case Some(a) =>
            val as = a.asInstanceOf[java.util.ArrayList[String]].asScala.toSeq
            as.foreach { u =>
              if (!(authors.byUsername contains u))
                CompileError.oneOff(
                  """
                    |Invalid authorization in %s Manifest:
                    |
                    |  %s is not a valid author!
                  """.stripMargin.format(id, u)
                )
            }
            as
        }

      // Authorizations are deduplicated into a Set, while credited authors keep their order.
      val auths = validUsernames(manifest.get("authorize")).toSet
      val attrs = validUsernames(manifest.get("authors"))

      // The id prefix is checked only after every other field is parsed. root comes from the
      // stream, not from the YAML.
      if (id startsWith "$")
        RawSubnetManifest(
          id, name, title, lead, desc, prov.root, seo, gdoc, gdrive,
          mask, theme, autoIndex, links, vnet, unet, auths, attrs
        )
      else
        CompileError.oneOff("Invalid subnet id: %s; must begin with $".format(id))
    }
  }
}
