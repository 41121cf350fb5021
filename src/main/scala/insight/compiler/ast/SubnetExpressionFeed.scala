/*
 * Combines several expression feeds into one that threads a Shift through them, and builds that
 * combination from a source's resources.
 */
package insight.compiler.ast

import insight.compiler.parser.DirectoryExpressionFeed
import insight.compiler.ast.ExpressionFeed.Consumer
import insight.source.{Resource, SubnetSource}

case class SubnetExpressionFeed(feeds: Seq[ExpressionFeed]) extends ExpressionFeed {
	def consume[A](shift: Shift)(f: Consumer[A]): Shift = {
		// Feeds run in order, each starting from the shift the previous feed returned.
		feeds.foldLeft(shift) { (next, dir) =>
			dir.consume(next)(f)
		}
	}
}

object SubnetExpressionFeed {
	def apply(repo: SubnetSource)(implicit cache: PreloadCache): SubnetExpressionFeed = SubnetExpressionFeed(
		repo.resources.collect {
			case d: Resource.Directory => DirectoryExpressionFeed(d)
			case c: Resource.Claimlang => DocumentExpressionFeed(c)
			case m: Resource.Markdown => MarkdownExpressionFeed(m)
		}
	)
}
