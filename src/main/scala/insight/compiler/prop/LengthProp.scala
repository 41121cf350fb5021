/*
 * LengthProp supplies three pieces of a length property over a node graph: a per-node local
 * length, the downstream nodes each node draws from, and an aggregate built by
 * VnetProp.mkSummation over a partitioned Int cache. The local length picks text sources by node
 * kind (annotation title, lead and caption, body texts, and content pulled in through declared
 * edges) and sums their character counts through compute. Downstreams follow declared edges and
 * resolved links, and an assertion whose basis is a Line is treated as depending on that line's
 * items. Each factory closure makes the passed LinkedAstCache implicit for the helper calls it
 * makes.
 */
package insight.compiler.prop

import insight.io.VnetId
import insight.io.ast._
import insight.iocache.{AnnotationCache, DerivedEdgeCache, LinkedAstCache, SubnetPartitionedPropCache}
import insight.iohelp.{Edges, Ast, Field, Link}

object LengthProp {
   // Local length of a node
   def mkComputeNodeLocal(annCache: AnnotationCache): NodeLocalProp.ComputeNodeLocal[Int] =
      (node: AstNode, resolve: LinkedAstCache) => {
         // Made implicit so the Edges and Ast calls below resolve links through the cache handed
         // to this call.
         implicit val _resolve: LinkedAstCache = resolve

         // Texts of inserts and includes, plus titles and leads of includes and embeds
         def includes(n: AstNode, edges: Seq[Edge]) = {
            // Inserts and includes add their body texts; includes and embeds add their title and
            // lead, so embeds never add body text.
            val declared = Edges.declared(n, edges)
            (declared.inserts ++ declared.includes).flatMap(doc => Ast.texts(doc.node)) ++
               declared.includes.flatMap(inc => annCache.borrow(inc.node)(ann => Seq(ann.title, ann.lead))) ++
               declared.embeds.flatMap(inc => annCache.borrow(inc.node)(ann => Seq(ann.title, ann.lead)))
         }

         node match {
            // Seg.segment
            case segment: Segment => annCache.borrow(segment)(ann =>
               compute(Seq(ann.title, ann.lead) ++ includes(segment, segment.edges))
            )

            // Seg.space
            case space: Space => annCache.borrow(space)(ann =>
               compute(Seq(ann.title, ann.lead) ++ includes(space, space.edges))
            )

            // Doc.doc
            case doc: Doc => annCache.borrow(doc)(ann =>
               compute(Seq(ann.title, ann.lead) ++ Ast.texts(doc))
            )

            case story: Story =>
               annCache.borrow(story) { ann =>
                  // A story counts its title but not its lead, plus its own texts and content
                  // pulled in by its edges; the order of the sequence does not change the sum.
                  compute(ann.title +: Ast.texts(story) ++: includes(story, story.edges))
               }

            // Doc.claim
            case claim: Claim => annCache.borrow(claim)(ann =>
               compute(Ast.texts(claim) ++ Seq(ann.title, ann.lead) ++ includes(claim, claim.edges))
            )

            // Doc.assert
            case assert: Assert => {
               // The assertion's own share is the length of its resolved claim's texts.
               val cLength = compute(Ast.texts(resolve.as(assert, assert.claim)))
               // The basis adds 0 when absent, the summed items when it resolves to a Line, and
               // otherwise the title, lead and caption of the resolved node.
               val bLength: Int = assert.basis match {
                  case None => 0
                  case Some(bLink) => resolve(assert, bLink).node match {
                     case l: Line => resolve.as(l, l.children)
                        .filter(Ast.isLineItem)
                        .foldLeft(0)((acc, ba) => {
                           ba match {
                              // Items whose basis or requirement points back to this same line add
                              // nothing, so the line is not counted again through its own members.
                              case a: Assert if a.basis.exists(_.pk == l.pk) => acc
                              case r: Require if r.required.pk == l.pk => acc
                              case a: Assert => acc + compute(
                                 Ast.texts(resolve.as(a, a.claim))
                              )
                              // A requirement on an assertion counts that assertion's claim; any
                              // other target counts its texts plus its title and lead. For
                              // example, a 20-character claim whose basis line holds an assertion
                              // with a 10-character claim and a requirement on a node titled
                              // "Intro" with no lead or texts gives 20 + 10 + 5 = 35.
                              case r: Require => resolve.as(r, r.required) match {
                                 case a: Assert => acc + compute(
                                    Ast.texts(resolve.as(a, a.claim))
                                 )
                                 case n => acc + annCache.borrow(n)(ann => compute(
                                    Ast.texts(n) ++ Seq(ann.title, ann.lead)
                                 ))
                              }
                              // Line items of any other kind add nothing.
                              case _ => acc
                           }
                        })
                     case n => annCache.borrow(n)( ann =>
                        compute(Seq(ann.title, ann.lead, ann.caption))
                     )
                  }
               }
               cLength + bLength
            }

            // Doc.line handled by Assert

            // Doc.bullets handled by Require.

            // Model.entity
            case obj: Object => annCache.borrow(obj)(ann =>
               compute(Seq(
                  ann.title, ann.lead, ann.caption, ann.field(Field.Subtitle), ann.field(Field.Author), ann.field(Field.Text)
               ) ++ includes(obj, obj.edges))
            )

            // Model.model
            case model: Model => annCache.borrow(model)(ann =>
               compute(Seq(ann.title, ann.lead) ++ includes(model, model.edges))
            )

            // TODO: Model.feature

            // TODO: Model.facet

            // TODO: Model.view

            // Misc.subject
            case subject: Subject => annCache.borrow(subject)(ann =>
               compute(Seq(ann.title, ann.lead) ++ includes(subject, subject.edges))
            )

            // Backstop: Consider only immediate content.
            case n => annCache.borrow(n)(ann => compute(Seq(ann.title, ann.lead)))
         }
      }

   // Immediate children
   def mkGetDownstreams(deCache: DerivedEdgeCache): VnetProp.GetDownstreams =
      (vnetId: VnetId, node: AstNode, resolve: LinkedAstCache) => {
      implicit val _resolve: LinkedAstCache = resolve
      node match {
         // Seg.space
         case space: Space =>
            Edges.declared(space, space.edges).downstreams

         // Misc.subject
         case subject: Subject =>
            Edges.declared(subject, subject.edges).downstreams

         // Model.model
         case model: Model =>
            Edges.declared(model, model.edges).downstreams

         case story: Story =>
            Edges.declared(story, story.edges).downstreams

         // Model.entity
         case obj: Object =>
            Edges.declared(obj, obj.edges).downstreams

         // Seg.segment
         case _: Segment => Nil

         // Seg.sequence
         case seq: Sequence => 
            // A sequence depends on its declared downstreams and on each of its segments, resolved
            // through the sequence.
            Edges.declared(seq, seq.edges).downstreams ++ seq.segments.map(resolve(seq, _))

         // Doc.assert
         case assert: Assert => 
            // A missing basis yields no downstreams; a basis resolving to a Line is replaced by
            // that line's items, and any other basis is kept as the single downstream.
            assert.basis.map(b => resolve(assert, b)).toSeq match {
               // If basis is a Line, it's transparent (all of the bullets are basis).
               case Seq(Link.Resolved(_, _, line: Line)) => Ast.lineItems(line)
               case basis => basis
            }
            
         // Doc.require
         case require: Require =>
            Seq(resolve(require, require.required))

         // Doc.line
         case line: Line => 
            // Only children that are line items count; other children are dropped.
            resolve(line, line.children)
               .collect { case link @ Link.Node(l) if Ast.isLineItem(l) => link }

         // Doc.claim
         case _: Claim => Nil

         // Fallback.
         case _ => Nil

      }
   }

   // Aggregate from immediate downstreams
   def mkAggregate(cache: SubnetPartitionedPropCache[Int]): VnetProp.Aggregate[Int] = 
      VnetProp.mkSummation(cache)

   private def compute(texts: Seq[Any]): Int = {
      // None adds 0 and a String or Some(String) adds its length; any other value, such as Some
      // holding a non-string, throws UnsupportedOperationException. For example, Seq(Some("ab"),
      // None, "cde") gives 5.
      texts.foldLeft(0)((s, t) => s + (t match {
         case None => 0
         case Some(v: String) => v.length
         case v: String => v.length
         case t: Text => textLength(t)
         case _ => throw new UnsupportedOperationException
      }))
   }

   private def textLength(text: Text): Int = {
      // Plain segments count their characters, text links their shown text, image links their
      // caption or 0 when it is absent, and actions 0.
      text.linkedText.foldLeft(0)((s, t) => s + (t match {
         case Left(v) => v.length
         case Right(l: TextLink) => l.text.length
         case Right(l: ImageLink) => l.caption.getOrElse("").length
         case Right(_: TextAction) => 0
      }))
   }
}
