/*
 * Wraps an Expression so its AST nodes can be collected, with source metadata taken from the
 * expression's feed line. The companion's apply creates a fresh buffer that both injected
 * functions close over, so nodes passed to append show up in nodes. mkNodes hands this builder to
 * the expression's handler.
 */
package insight.compiler.ast

import insight.io.Path
import scala.collection.mutable.ArrayBuffer

import insight.io.ast._
import insight.io.ast.Meta
import insight.io.ast.Src
import insight.iohelp.{Field => SrcField}
import insight.source.FeedLine
case class BlockBuilder(
  expression: Expression,
  private val addNode:    BlockBuilder.AddNode,
  private val getNodes:   BlockBuilder.GetNodes
) {
  def append(nodes: Seq[AstNode]): Unit = nodes.foreach(addNode)
  def nodes: Seq[AstNode]           = getNodes()
  def name:  String                 = expression.name
  def state: Expression.State       = expression.state
  def feedLine: FeedLine = expression.feedLine

  val src: Src = Src(
    feedLine.file.getOrElse(""),
    feedLine.number,
    feedLine.media
  )

  // keeps only the part of the file path after "subnets/"
  val meta: Meta = Meta(
    src.copy(file = src.file.split("subnets/").last),
    expression.annotations
  )

  /**
   * Drops any existing Name annotations and appends a single Name entry, so the result has exactly
   * one.
   */
  def metaWithName(name: String): Meta = meta.copy(
    annotations = meta.annotations.filterNot(_._1 == SrcField.Name) :+ (SrcField.Name -> Some(name))
  )

  def mkNodes(path: Path): ExpressionIndex.AstNodeFactoryResult = expression.handler.mkNodes(path, this)

}

/**
 * Extending the function type lets the companion itself be passed wherever a Factory is expected.
 */
object BlockBuilder extends (Expression => BlockBuilder) {
  type Factory = Expression => BlockBuilder
  type AddNode = AstNode => Unit
  type GetNodes = () => Seq[AstNode]
  def apply(
    line: Expression
  ): BlockBuilder = {
    // Each builder gets its own buffer, so nodes never mix between expressions.
    val nodes: ArrayBuffer[AstNode] = ArrayBuffer()
    BlockBuilder(
      line,
      addNode  = nodes += _,
      getNodes = () => nodes.toSeq
    )
  }
}
