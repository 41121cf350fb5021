package insight.io

package object ast {
  /** The id of an AST partition: its subnet id. */
  type AstId = SubnetId
  /** `key: value` before a line; flags and `@user` lines have no value. */
  type Annotation = (String, Option[String])
  /** Text with its links: plain runs on the Left, links and actions on the Right. */
  type RichText = Seq[Either[String, RichTextMacro]]
}
