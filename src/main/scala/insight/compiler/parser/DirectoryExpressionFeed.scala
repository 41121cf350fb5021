/*
 * Turns a directory resource into an expression feed that emits the directory's index document
 * first, then, one nesting level deeper, its subdirectories and its Claimlang or Markdown
 * documents. The companion's apply sorts the resources and builds subdirectory feeds recursively,
 * generating an index when none is named like the directory. consume threads one Shift through all
 * these feeds in that order.
 */
package insight.compiler.parser

import insight.compiler.ast._

import insight.source.Resource

case class DirectoryExpressionFeed(
    private val index: DocumentExpressionFeed,
    private val dirFeeds: Seq[DirectoryExpressionFeed],
    private val docFeeds: Seq[ExpressionFeed]
) extends ExpressionFeed:

    /**
     * Children start from the index's returned shift plus In(1), each taking the shift the
     * previous one returned, and the closing Out(1) undoes that nesting; subdirectories always
     * precede documents, whatever the listing order.
     */
    def consume[A](shift: Shift)(f: ExpressionFeed.Consumer[A]): Shift =
        val indexShift = index.consume(shift)(f)
        val insertions = dirFeeds ++ docFeeds
        insertions.foldLeft(indexShift + Shift.In(1)) { (next, feed) =>
            feed.consume(next)(f)
        } + Shift.Out(1)

object DirectoryExpressionFeed:
    def apply(
        source: Resource.Directory
    )(implicit cache: PreloadCache): DirectoryExpressionFeed =
        val (index, directories, documents) =
            source.resources.foldLeft(
              (
                Option.empty[DocumentExpressionFeed],
                Seq.empty[DirectoryExpressionFeed],
                Seq.empty[ExpressionFeed]
              )
            ) {
                // a Claimlang document named like the directory is its index
                case ((_, dirs, docs), claimlang: Resource.Claimlang)
                    // A later document with the same name replaces an earlier index, because this
                    // case drops the accumulated one.
                    if claimlang.name == source.name =>
                    (
                      Some(DocumentExpressionFeed(claimlang)),
                      dirs,
                      docs
                    )
                case ((idx, dirs, docs), claimlang: Resource.Claimlang) =>
                    (
                      idx,
                      dirs,
                      docs :+ DocumentExpressionFeed(claimlang)
                    )
                case ((idx, dirs, docs), dir: Resource.Directory) =>
                    (
                      idx,
                      dirs :+ DirectoryExpressionFeed(dir),
                      docs
                    )
                case ((idx, dirs, docs), md: Resource.Markdown) =>
                    (
                      idx,
                      dirs,
                      docs :+ MarkdownExpressionFeed(md)
                    )
                // Resources of any other kind are skipped.
                case (acc, _) => acc
            }
        // Without a matching document, the index is generated from the directory name.
        new DirectoryExpressionFeed(
          index.getOrElse(defaultIndex(source.name)),
          directories,
          documents
        )

    private def defaultIndex(space: String): DocumentExpressionFeed =
        DocumentExpressionFeed(Expression.defaultIndex(space))
