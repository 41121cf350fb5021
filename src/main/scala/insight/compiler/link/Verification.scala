/*
 * Checks that each link reference in the syntax tree points at a node of the kind its context
 * demands, and reports a compile error when it does not. verifiableLinkRefs turns a node into
 * triples of reference, Meta and the Verification to apply. The caller resolves each reference to
 * its target node and calls apply on that triple's Verification. byKey maps a TypeRequirement.Kind
 * to the matching Verification, and list items choose their check from their parent edge group in
 * the implicit case-insensitive AST cache.
 */
package insight.compiler.link

import insight.compiler.CompileError
import insight.io.ast
import insight.io.ast._
import insight.io.link.LinkRef
import insight.io.xref.TypeRequirement
import insight.iohelp.Ast._
import insight.iohelp.Path
import insight.iocache._

case class Verification(
  key: TypeRequirement.Kind,
  test: AstNode ⇒ Boolean,
  error: (LinkRef, Meta, AstNode) ⇒ Unit) {
  /**
   * The error callback runs only when test rejects the resolved node, and it receives (ref, meta,
   * res) in that order. The result is Unit whether or not the check passes.
   */
  def apply(ref: LinkRef, res: AstNode, meta: Meta) = if (!test(res)) error(ref, meta, res)
}

object Verification {

  /**
   * A kind not listed here raises a MatchError at runtime.
   */
  def byKey(key: TypeRequirement.Kind): Verification = key match {
    case TypeRequirement.None ⇒ None
    case TypeRequirement.IsScope ⇒ IsScope
    case TypeRequirement.IsBasis ⇒ IsBasis
    case TypeRequirement.IsDoc ⇒ IsDoc
    case TypeRequirement.IsInsert ⇒ IsInsert
    case TypeRequirement.IsClaim ⇒ IsClaim
    case TypeRequirement.IsAssert ⇒ IsAssert
    case TypeRequirement.IsImage ⇒ IsImage
    case TypeRequirement.IsModel ⇒ IsModel
    case TypeRequirement.IsSubject ⇒ IsSubject
    case TypeRequirement.IsSpace ⇒ IsSpace
    case TypeRequirement.IsSequence ⇒ IsSequence
  }

  /**
   * Import, Alias, Face and Require accept any target. An Assert gives its claim first and then
   * one IsBasis triple per basis entry, so an Assert with one basis yields two triples. Any other
   * node kind yields Nil.
   */
  def verifiableLinkRefs(node: AstNode)(implicit ast: CaseInsensitiveAstCache): Seq[(LinkRef, Meta, Verification)] = node match {
    case Scope(m, ref) ⇒ Seq((ref, m, IsScope))
    case Import(m, ref, _) ⇒ Seq((ref, m, None))
    case Alias(m, ref) ⇒ Seq((ref, m, None))
    case Face(m, ref) ⇒ Seq((ref, m, None))
    case Text(m, lt) ⇒ macroRefs(lt, m)
    case Assert(m, claim, basis) ⇒ (claim, m, IsClaim) +: basis.toSeq.map((_, m, IsBasis))
    case Require(m, required) ⇒ Seq((required, m, None))
    case li: ListItem ⇒ Seq(verifiableListItem(li))
    case _ ⇒ Nil
  }

  /**
   * Only Right entries that are TextLink or ImageLink are kept, and all other entries are dropped.
   * Text links accept any target, while image links must point at an image Object.
   */
  def macroRefs(text: RichText, m: Meta): Seq[(LinkRef, Meta, Verification)] =
    text collect {
      case Right(TextLink(_, to, _)) ⇒ (to, m, None)
      case Right(ImageLink(to, _, _)) ⇒ (to, m, IsImage)
    }

  def verifiableListItem(li: ListItem)(implicit ast: CaseInsensitiveAstCache) = (li.to, li.meta, {
    // The check depends on the list item's parent, found from the item's key and fetched through
    // the cache.
    val node = ast.require[AstNode](Path.requireParent(li.pk))
    node match {
      // A list item under an Applies group must point at a sequence, and one under an Inserts
      // group must point at a doc or conjunction. Any other parent imposes no check.
      case g: EdgeGroup if g.kind == Edge.Applies ⇒ IsSequence
      case g: EdgeGroup if g.kind == Edge.Inserts ⇒ IsInsert
      case _ ⇒ None
    }
  })

  /**
   * Inside this object, None names this pass-through Verification and shadows scala.None. Its test
   * always passes, and its error callback does nothing.
   */
  val None = Verification(TypeRequirement.None,
    _ ⇒ true,
    (_, _, _) ⇒ ())

  val IsScope = Verification(TypeRequirement.IsScope,
    _ match {
      case _: Space | _: Line | _: Model | _: Subject | _: Object | _: Story | _: Claim | _: Sequence ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a valid scope"))

  val IsBasis = Verification(TypeRequirement.IsBasis,
    _ match {
      case _: Assert | _: Line | _: Model | _: Doc | _: Object | _: Space ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a valid basis"))

  val IsDoc = Verification(TypeRequirement.IsDoc,
    _ match {
      case _: Doc ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a doc"))

  val IsInsert = Verification(TypeRequirement.IsInsert,
    _ match {
      case _: Doc | _: Conjunction ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) cannot be used as an insert"))

  val IsClaim = Verification(TypeRequirement.IsClaim,
    _ match {
      case _: Claim ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a claim"))

  val IsAssert = Verification(TypeRequirement.IsAssert,
    _ match {
      case _: Assert ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not an assertion"))

  val IsModel = Verification(TypeRequirement.IsModel,
    _ match {
      case _: Model ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a model"))

  val IsSubject = Verification(TypeRequirement.IsSubject,
    _ match {
      case _: Subject ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a subject"))

  val IsSpace = Verification(TypeRequirement.IsSpace,
    _ match {
      case _: Space ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a space"))

  val IsSequence = Verification(TypeRequirement.IsSequence,
    _ match {
      case _: ast.Sequence ⇒ true
      case _ ⇒ false
    },
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not a sequence"))

  /**
   * The && short-circuits, so annotations are read only for Object nodes. The check passes only
   * when some annotation key equals "image".
   */
  val IsImage = Verification(TypeRequirement.IsImage,
    node ⇒ node.isInstanceOf[Object] && meta(node).annotations.exists(_._1 == "image"),
    (ref, meta, node) ⇒ CompileError.linkVerificationFailure(meta, f"${ref.pk} (${node.getClass.getName}) is not an image"))

}
