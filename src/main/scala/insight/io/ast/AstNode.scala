package insight.io.ast

import insight.io.PathKey
import insight.io.authors.Username
import insight.io.link.{LinkRef, TreeLink}
import insight.io.manifest.SubnetTheme
import insight.io.mask.Mask

/** Where a node was written. */
case class Src(file: String, lineNumber: Int, media: Option[String])

case class Meta(src: Src, annotations: Seq[Annotation])

/**
 * A node of the tree. Its key and, for an Assert, its kind sit in a second parameter list, outside what the
 * patterns match.
 */
sealed trait AstNode {
  def meta: Meta
  def pk: PathKey
}

/** An edge declared under an edge group: `to` is its list item, or the Conjunction written in place. */
case class Edge(kind: Edge.Kind, to: TreeLink)

object Edge {
  sealed trait Kind
  case object Extends extends Kind
  case object Applies extends Kind
  case object Includes extends Kind
  case object Inserts extends Kind
  case object Embeds extends Kind
}

case class Space(meta: Meta, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Object(meta: Meta, mask: Mask, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Model(meta: Meta, mask: Mask, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Subject(meta: Meta, mask: Mask, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Story(meta: Meta, mask: Mask, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Claim(meta: Meta, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Line(meta: Meta, children: Seq[TreeLink])(val pk: PathKey) extends AstNode
case class Doc(meta: Meta, children: Seq[TreeLink])(val pk: PathKey) extends AstNode
case class Sequence(meta: Meta, segments: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
case class Segment(meta: Meta, children: Seq[TreeLink], edges: Seq[Edge])(val pk: PathKey) extends AstNode
/** An insert written in place (`>>>`); its children are its texts. */
case class Conjunction(meta: Meta, children: Seq[TreeLink])(val pk: PathKey) extends AstNode
case class Text(meta: Meta, linkedText: RichText)(val pk: PathKey) extends AstNode

case class Assert(meta: Meta, claim: LinkRef, basis: Option[LinkRef])(val pk: PathKey, val kind: Assert.Kind) extends AstNode

object Assert {
  sealed trait Kind
  case object Assume extends Kind
  case object Assert extends Kind
  case object Dispute extends Kind
  case object Disclose extends Kind
  case object Suspend extends Kind
}

case class Require(meta: Meta, required: LinkRef)(val pk: PathKey) extends AstNode
/** `in REF`: names under REF resolve from here on. */
case class Scope(meta: Meta, ref: LinkRef)(val pk: PathKey) extends AstNode
/** `import REF as NAME` */
case class Import(meta: Meta, ref: LinkRef, as: String)(val pk: PathKey) extends AstNode
/** `alias NAME REF` */
case class Alias(meta: Meta, ref: LinkRef)(val pk: PathKey) extends AstNode
case class Face(meta: Meta, ref: LinkRef)(val pk: PathKey) extends AstNode
/** A group of edges (`<<`, `^^`, `--`, `>>`, `---`); its items are its ListItems. */
case class EdgeGroup(meta: Meta, kind: Edge.Kind, items: Seq[TreeLink])(val pk: PathKey) extends AstNode
case class ListItem(meta: Meta, to: LinkRef)(val pk: PathKey) extends AstNode

/**
 * A subnet in the tree, built from a manifest rather than written in source: the subnet's own root (with no link)
 * or a subnet it uses, whose `link` points at that subnet's root.
 */
case class Mount(
  meta: Meta,
  link: TreeLink,
  name: String,
  title: Option[String],
  lead: Option[String],
  desc: Option[String],
  mask: Mask,
  theme: SubnetTheme,
  authors: Seq[Username],
  children: Seq[TreeLink],
  edges: Seq[Edge])(val pk: PathKey) extends AstNode

sealed trait RichTextMacro

case class TextLink(text: String, to: LinkRef, style: Option[LinkStyle] = None) extends RichTextMacro
case class ImageLink(to: LinkRef, position: Position, caption: Option[String]) extends RichTextMacro
/** `{step:KIND text}` */
case class TextAction(kind: TextAction.Kind, text: Option[String]) extends RichTextMacro

object TextAction {
  sealed abstract class Kind(val name: String)
  case object Next extends Kind("next")
  case object Previous extends Kind("previous")
}

sealed trait LinkStyle
object LinkStyle {
  case object EmbedHero extends LinkStyle
  case object EmbedInline extends LinkStyle
}

sealed trait Position
object Position {
  case object Full extends Position
  case object Left extends Position
  case object Right extends Position
}
