package insight.io.index

import insight.io.PathKey
import insight.io.prop.Props

/** What the index shows of a node. */
case class IndexContent(pk: PathKey, kind: String, title: Option[String], lead: Option[String], props: Props)

case class IndexItem(content: IndexContent, children: Seq[IndexItem])
