/*
 * Kinds a cross-subnet target may be required to be, paired with the referring key to form an
 * Xref.
 */
package insight.io.xref

object TypeRequirement {
  sealed trait Kind
  /**
   * Within this object, None names this case, not Option's None.
   */
  case object None extends Kind
  case object IsScope extends Kind
  case object IsBasis extends Kind
  case object IsDoc extends Kind
  case object IsInsert extends Kind
  case object IsClaim extends Kind
  case object IsAssert extends Kind
  case object IsImage extends Kind
  case object IsModel extends Kind
  case object IsSubject extends Kind
  case object IsSpace extends Kind
  case object IsSequence extends Kind
}
