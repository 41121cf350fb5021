/*
 * Holds markdown expressions prebuilt from a subnet's directory tree, keyed by absolute path, so
 * MarkdownExpressionFeed can skip reparsing those files.
 */
package insight.compiler.ast

import com.twitter.util.Await
import insight.cloud.time
import insight.source.{Resource, SubnetSource}

import scala.collection.mutable

case class PreloadCache() {

	import com.twitter.util.Future

	private val expressions = mutable.HashMap[String, Expression]()

	def get(key: String): Option[Expression] = expressions.get(key)

	def load(subnet: SubnetSource): Unit = {
		time(f"Preloaded ${subnet.id} markdown") {
			// Blocks until every file's expression is ready. The parsing itself runs eagerly
			// inside load, because Future.value takes an already computed value.
			val exprs = Await.result(Future.collect(load(subnet.root)))
			exprs.foreach(expressions += _)
		}
	}

	private def load(dir: Resource.Directory): Seq[Future[(String, Expression)]] = {
		dir.resources.flatMap {
			case child: Resource.Directory => load(child)
			case child: Resource.Markdown => Seq(Future.value((child.absolute, MarkdownExpressionFeed.expression(child))))
			case _ => Nil
		}
	}
}
