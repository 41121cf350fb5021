/*
 * Turns streamed source lines into expressions and passes each one to a consumer, with its depth
 * change from the previous expression. It returns the shift that steps back out of the last
 * expression's depth. The lexer runs per line and may yield several expressions or none, and a
 * local holder carries the last expression across lines. The companion builds the line stream from
 * a resource, a newline-split string or a zero-indexed sequence.
 */
package insight.compiler.ast

import insight.source.{FeedLine, Resource}

case class DocumentExpressionFeed(
    streamLines: DocumentExpressionFeed.LineStream,
    mkExpression: Expression.Lexer = Lexer.mkStateful
) extends ExpressionFeed:
    def consume[A](shift: Shift)(f: ExpressionFeed.Consumer[A]): Shift =
        var lastLine: Option[Expression] = None

        streamLines { (line) =>
            mkExpression(line).foreach { expr =>
                // Depth change against the previous expression; the first one gets the given shift
                val rel = lastLine.map(expr.depth - _.depth) match
                    case None => shift
                    case Some(0) => Shift.None
                    case Some(m) if m > 0 => Shift.In(m)
                    // Here m is negative, so Out gets its size: depth 1 after depth 4 gives m = -3
                    // and Out(3).
                    case Some(m) => Shift.Out(-m)

                f(rel, expr)
                lastLine = Some(expr)
            }
        }

        // Step back out of the last expression's depth
        lastLine match
            case Some(l) => Shift.Out(l.depth)
            // With no expressions, the given shift is passed back.
            case None => shift

object DocumentExpressionFeed:
    type LineStream = (FeedLine => Unit) => Unit

    def apply(source: Resource.Claimlang): DocumentExpressionFeed =
        new DocumentExpressionFeed({ streamLines => source.streamLines(streamLines) })
    def apply(text: String): DocumentExpressionFeed =
        apply(text.split('\n').toSeq)
    def apply(lines: Seq[String]): DocumentExpressionFeed =
        new DocumentExpressionFeed(sink =>
            lines.zipWithIndex.foreach { (line, i) =>
                sink(FeedLine(i, line))
            }
        )
