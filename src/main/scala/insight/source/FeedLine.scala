package insight.source

/**
 * One physical source line: `text` keeps its leading indentation and has no newline. `file` is the
 * absolute path of the file it came from (None for in-memory text); `media` is carried into
 * `insight.io.ast.Src`.
 */
case class FeedLine(number: Int, text: String, file: Option[String] = None, media: Option[String] = None)
