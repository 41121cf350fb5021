package insight.iohelp

import insight.io.PathKey
import insight.io.ast._
import insight.io.index.IndexContent
import insight.io.prop.Props

/** What the index shows of a node. */
object Index {

  /** None for a node of a kind the index cannot show. */
  def content(pk: PathKey, node: AstNode, anns: Annotations, props: Props): Option[IndexContent] =
    kind(node).map(k => IndexContent(pk, k, anns.title.orElse(anns.field(Field.Name)), anns.lead, props))

  /** The kinds CompileError.invalidIndexNode lists; a term is a model. */
  private[iohelp] def kind(node: AstNode): Option[String] = node match {
    case _: Space    => Some("space")
    case _: Object   => Some("object")
    case _: Model    => Some("model")
    case _: Claim    => Some("claim")
    case _: Line     => Some("line")
    case _: Assert   => Some("assert")
    case _: Doc      => Some("doc")
    case _: Sequence => Some("sequence")
    case _           => None
  }
}
