/*
 * Turns snakeyaml documents of the store into vnet manifests and authors. StoreYaml casts each
 * document to the java.util.Map or List it must be, so another shape throws ClassCastException.
 * Null values are dropped from maps, so a key left empty reads as absent.
 */
package insight.iohelp

import scala.jdk.CollectionConverters._

import insight.io.authors.Author
import insight.io.manifest.VnetManifest

/** Store files as loaded by snakeyaml: mappings are java.util.Map, lists java.util.List. */
private[iohelp] object StoreYaml {
  def map(doc: AnyRef): Map[String, AnyRef] = doc.asInstanceOf[java.util.Map[String, AnyRef]].asScala.toMap.filter(_._2 != null)
  def list(doc: AnyRef): Seq[AnyRef] = doc.asInstanceOf[java.util.List[AnyRef]].asScala.toSeq
  def strings(value: Option[AnyRef]): Seq[String] = value.fold(Seq.empty[String])(list(_).map(_.toString))
  def author(doc: AnyRef): Author = {
    val m = map(doc)
    // A missing username throws NoSuchElementException; a missing name falls back to the username.
    val username = m("username").toString
    Author(username, m.get("name").fold(username)(_.toString))
  }
}

object Manifests {
  object vnet {
    /** `vnets/<name>.yaml`: id, name, hosts, subnets, featured. */
    def marshall(doc: AnyRef): VnetManifest = {
      val m = StoreYaml.map(doc)
      val id = m("id").toString
      VnetManifest(
        id = id,
        name = m.get("name").fold(id)(_.toString),
        hosts = StoreYaml.strings(m.get("hosts")),
        subnets = StoreYaml.strings(m.get("subnets")).toSet,
        featuredSubnets = m.get("featured").map(f => StoreYaml.strings(Some(f))))
    }
  }
}

/** `authors/<username>.yaml`: one author. */
object Authors {
  def marshall(doc: AnyRef): Author = StoreYaml.author(doc)
}

/** `attributions/<any>.yaml`: a list of credited people. */
object Attributed {
  def marshall(doc: AnyRef): Seq[Author] = StoreYaml.list(doc).map(StoreYaml.author)
}
