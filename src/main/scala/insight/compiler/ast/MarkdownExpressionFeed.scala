/*
 * Builds one Expression from a markdown resource. Leading lines that the Lexer accepts as
 * annotations become its annotations, and the remaining text is lexed as HTML. The feed reuses a
 * PreloadCache entry keyed by the file's absolute path when one exists, and otherwise builds the
 * expression, then passes it to the consumer once.
 */
package insight.compiler.ast

import insight.compiler.ast.Expression.{Token, Value}
import insight.io.ast.Annotation
import insight.source.{FeedLine, Resource}

import scala.collection.mutable

/** Reads one expression from a markdown file */
case class MarkdownExpressionFeed(source: Resource.Markdown)(implicit cache: PreloadCache) extends ExpressionFeed {

	override def consume[A](shift: Shift)(f: ExpressionFeed.Consumer[A]): Shift = {
		val expr = cache.get(source.absolute).getOrElse(MarkdownExpressionFeed.expression(source))

		f.apply(shift, expr)

		// The incoming shift goes to the consumer but is never carried forward.
		return Shift.None
	}
}

object MarkdownExpressionFeed {

	private val depth     = 0
	private val signature = Seq(Token.Let, Token.Ref, Token.Html)

	def expression(source: Resource.Markdown): Expression = {
		val feedLine = FeedLine(0, "", Some(source.absolute))
		val (lines, close) = source.read()
		
		val anns = mutable.ArrayBuffer.empty[Annotation]
		var parsingAnnotations = true
		var line: Option[String] = None
		
		// For two annotation lines followed by prose, both annotations are collected, and the
		// prose line stops the loop.
		while(parsingAnnotations && lines.hasNext) {
			line = Some(lines.next())
			
			Lexer.annotation(line.get) match {
				case Some(a) => anns += a
				case None => parsingAnnotations = false
			}
		}

		// The line that ended the loop, when the lexer rejected it, leads the unread rest.
		val md                  = (line.filter(_ => !parsingAnnotations).toSeq ++ lines.toSeq).mkString("\n")
		close()

		val html                = Lexer.html(md, feedLine)
		val state: Seq[Value]   = Seq(Value.Ref(source.name), html)

		Expression(depth, signature, state, anns.toSeq, feedLine)
	}
}
