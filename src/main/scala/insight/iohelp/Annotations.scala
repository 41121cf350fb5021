package insight.iohelp

import insight.io.ast.Annotation
import insight.io.authors.Username
import insight.io.route.Route

/** A node's annotations, read by key. */
final class Annotations(annotations: Seq[Annotation]) {

  /** The first value given for the key. */
  def field(f: String): Option[String] = annotations.collectFirst { case (`f`, Some(v)) => v }

  def title: Option[String] = field(Field.Title)
  def lead: Option[String] = field(Field.Lead)
  def caption: Option[String] = field(Field.Caption)

  /** Every value given for the key, in order. */
  def getAll(f: String): Seq[Route] = annotations.collect { case (`f`, Some(v)) => v }

  def flag(f: String): Boolean = annotations.exists(_._1 == f)

  /** The users of the attribution lines (`@ann @bob`). */
  def usernames: Set[Username] =
    annotations.iterator.map(_._1).filter(_.startsWith("@"))
      .flatMap(_.split("\\s+")).filter(_.startsWith("@")).map(_.drop(1)).toSet

  def index: IndexValue = field(Field.Index) match {
    case Some("hide")  => IndexValue.Hide
    case Some("skip")  => IndexValue.Skip
    case Some("index") => IndexValue.Index
    case _             => IndexValue.Auto
  }
}

/** The `index:` annotation: hide the subtree, skip the node but keep its children, index it, or leave it to the subnet. */
sealed trait IndexValue

object IndexValue {
  case object Hide extends IndexValue
  case object Skip extends IndexValue
  case object Index extends IndexValue
  case object Auto extends IndexValue
}
