/*
 * Wraps each expression an ExpressionFeed yields in a BlockBuilder before the callback sees it,
 * starting from a fresh Shift.
 */
package insight.compiler.ast

case class BlockBuilderFeed(
    expressionFeed: ExpressionFeed,
    mkBlockBuilder: BlockBuilder.Factory = BlockBuilder) {

  def consume[A](f: (Shift, BlockBuilder) => A): Shift =
    expressionFeed.consume(Shift()) { (shift, expression) =>
      f(shift, mkBlockBuilder(expression))
    }
}
