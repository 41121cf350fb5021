package insight.mustache

import com.github.mustachejava.{DefaultMustacheFactory, Mustache}
import java.io.{StringReader, StringWriter}
import scala.jdk.CollectionConverters._

/**
 * A compiled Mustache template: `{{x}}` is HTML-escaped, `{{{x}}}` is inserted raw, other values
 * render with `toString`. A compiled template can be rendered from several threads at once.
 */
final class Template private (mustache: Mustache) {
  def render(context: Map[String, Any]): String = {
    val writer = new StringWriter
    mustache.execute(writer, context.asJava).flush()
    writer.toString
  }
}

object Template {
  /** Compiles the template text itself (nothing is loaded from files). */
  def inline(text: String): Template =
    new Template(new DefaultMustacheFactory().compile(new StringReader(text), "inline"))
}
