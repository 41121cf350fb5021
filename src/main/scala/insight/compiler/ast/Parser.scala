/*
 * Builds an AST cache partition by driving a block stack from indentation shifts: each shift
 * pushes a block, replaces the current one or closes several, and closing a block turns it into
 * nodes under its dotted name path. Closed nodes go into the parent block, or into the root list
 * when no parent is open, and each db node is recorded by key, with clashes printed. The companion
 * wires mutable stacks into closures that the case class calls, so apply must run before root
 * nodes or the node map are read.
 */
package insight.compiler.ast

import insight.compiler._
import insight.compiler.ast.Parser._
import insight.iocache.AstCachePartition
import insight.io.ast.AstNode
import insight.io.PathKey
import insight.iohelp.{Ast, Path}
import insight.source.{Resource, SubnetSource}

import scala.collection.mutable

object Parser {
    type HeadBlock  = () => Option[BlockBuilder]
    type PushBlock  = (BlockBuilder) => Unit
    type PopBlock   = () => BlockBuilder
    type ClearNodes = () => Unit
    type GetNodeDb  = () => Map[PathKey, AstNode]

    def mock(partitionId: PathKey, source: String): AstCachePartition =
        {
          val df = DocumentExpressionFeed(Resource.Claimlang.adhoc(source))
          Parser.parse(df, Some(partitionId))
        }

    def parse(subnet: SubnetSource): AstCachePartition =
        {
          val cache = PreloadCache()
          cache.load(subnet)
          // The cache is loaded before the feed is built, so the feed reads an already populated
          // cache.
          Parser.parse(SubnetExpressionFeed(subnet)(cache), Some(subnet.id))
        }
    def parse(feed: ExpressionFeed, partitionId: Option[PathKey]): AstCachePartition = {
        val parser = Parser(feed, partitionId)
        parser.apply()
        new AstCachePartition(parser.getRootNodes(), parser.getNodeDb())
    }

    def apply(expressionFeed: ExpressionFeed, partitionId: Option[PathKey]): Parser = {
        this(BlockBuilderFeed(expressionFeed), partitionId)
    }

    def apply(blockFeed: BlockBuilderFeed, partitionId: Option[PathKey]): Parser = {
        val nodes   = mutable.ArrayBuffer[AstNode]()
        val blocks  = mutable.Stack[BlockBuilder]()
        // Seeding with the partition id makes it the first path segment; with None, paths start at
        // the outermost block name.
        val names   = mutable.Stack[PathKey](partitionId.toSeq: _*)
        val nodeDb  = mutable.HashMap[PathKey, AstNode]()

        def popBlock(): BlockBuilder = {
            names.pop()
            // The block's own name is popped first, so the path is its parent chain, root first:
            // with p, a, b pushed, b's path is p.a.
            val path   = names.reverse
            val block  = blocks.pop()
            val append = block.mkNodes(path)
            // report nodes whose key is already registered, naming the oldest known ancestor duplicate
            append.dbNodes.foreach { n =>
              val pk = Ast.pk(n)
              nodeDb.get(pk).foreach { dup =>
                // Each lineage key present in nodeDb replaces the candidate, so the last match
                // wins and dup is kept when none match.
                val ogDup      = Path.lineage(pk).foldLeft(dup)((oldestDup, parentPk) => nodeDb.getOrElse(parentPk, oldestDup))
                val ogDupPk    = Ast.pk(ogDup)
                val ogDupSrc   = Ast.meta(ogDup).src
                val ogDupPath  = Path(ogDupPk)
                val ogDupName  = ogDupPath.last
                val ogDupParent = ogDupPath.dropRight(1).mkString(".")
                val msg        = "Duplicate reference %s within %s".format(ogDupName, ogDupParent)

                println(msg)
              }
            }
            blocks.headOption match {
              case None => append.blockNodes.foreach { nodes += _ }
              case Some(b) => b.append(append.blockNodes)
            }
            // Registration follows the duplicate check, so a block is checked only against earlier
            // blocks, and a clashing key is overwritten.
            append.dbNodes.foreach{ n => nodeDb += Ast.pk(n) -> n }
            block
        }

        Parser(blockFeed, () => blocks.headOption, (block: BlockBuilder) => {
          blocks.push(block)
          names.push(block.name)
        }, popBlock _, () => nodes.toSeq, () => nodeDb.toMap)
    }
}

case class Parser(
    private val blockFeed: BlockBuilderFeed,
    private val headBlock: HeadBlock,
    private val pushBlock: PushBlock,
    private val popBlock: PopBlock,
    private val getRootNodes: BlockBuilder.GetNodes,
    private val getNodeDb: GetNodeDb) {
    def apply(): Unit = {
        blockFeed.consume( (shift, block) => {
          shift match {
              // Shift.None means a sibling: the open block is closed, if any, before the new one
              // opens.
              case Shift.None   => { headBlock().foreach(b => popBlock()); pushBlock(block) }
              case Shift.In(1)  =>   pushBlock(block)
              case Shift.In(n)  =>   throw CompileError.depr(block)
              // The range 0 to n closes n+1 blocks: Out(1) closes the current block and its
              // parent.
              case Shift.Out(n) => { (0 to n).foreach(i => popBlock());    pushBlock(block) }
          }
        })
        // Closes every still-open block so its nodes reach the root list.
        while (headBlock().isDefined) { popBlock() }
        getRootNodes()
    }
}
