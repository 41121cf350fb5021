package insight.iohelp

import java.util.concurrent.atomic.AtomicLong

import insight.compiler.CompileError
import insight.io.{PathKey, SubnetId}

/** Node keys and their segments: `$docs.Physics.Gravity` is `Seq("$docs", "Physics", "Gravity")`. */
object Path {

  def apply(pk: PathKey): insight.io.Path = pk.split('.').toSeq

  def key(path: insight.io.Path): PathKey = path.mkString(".")

  /** The hints a ref may start with in text (`'x`, `@x`, ...); `$` names a subnet and stays. */
  private val Hints = Set('\'', '@', '*', '!', '#')

  /** The ref without its one leading link hint. */
  def desugar(ref: String): String =
    if (ref.nonEmpty && Hints.contains(ref.head)) ref.drop(1) else ref

  /** System names start with `~`, which no written name or link can hold. */
  private val SystemPrefix = "~"
  private val counter = new AtomicLong()

  /** A fresh name for a line without a name slot: unique per call. */
  def systemName: String = SystemPrefix + counter.incrementAndGet()

  /** The key without its system-named segments, for messages. */
  def removeSystemNames(pk: PathKey): String = apply(pk).filterNot(_.startsWith(SystemPrefix)).mkString(".")

  /** A ref as shown in text: without its hint, `-` and `_` read as spaces. */
  def presentable(s: String): String = clean(s).map(c => if (c == '-' || c == '_') ' ' else c)

  /** A ref without its hint. */
  def clean(s: String): String = desugar(s)

  /** The ancestors of `pk`, the nearest first, down to the subnet id; not `pk` itself. */
  def lineage(pk: PathKey): Seq[PathKey] = {
    val path = apply(pk)
    (path.size - 1 to 1 by -1).map(n => key(path.take(n)))
  }

  /** None for a bare subnet id. */
  def parent(pk: PathKey): Option[PathKey] = {
    val path = apply(pk)
    if (path.size > 1) Some(key(path.dropRight(1))) else None
  }

  def requireParent(pk: PathKey): PathKey =
    parent(pk).getOrElse(CompileError.internal("%s has no parent".format(pk)))

  /** The scope a node sits in: its parent, or the subnet itself for a subnet id. */
  def scope(pk: PathKey): PathKey = parent(pk).getOrElse(pk)

  def subnetId(pk: PathKey): SubnetId = pk.takeWhile(_ != '.')
}
