/*
 * Parses CL source into AST cache partitions, from one mocked string or from a folder laid out as
 * a subnet, and checks the node, annotations, links and edges each expression form yields. The
 * checked helper also requires the node map to be closed: every key hangs under the subnet id or a
 * stored node, and every child link points at a stored node.
 */
package insight.compiler.ast

import insight.TestStore
import insight.compiler.CompileError
import insight.io.ast.*
import insight.io.link.{LinkRef, TreeLink}
import insight.io.manifest.{SubnetManifest, SubnetTheme}
import insight.io.mask.Mask
import insight.iocache.AstCachePartition
import insight.iohelp.{Ast, Field, Flag, Path}
import insight.source.SubnetSource
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ExpressionIndexTest {

  /**
   * One source holding each expression form once; the slash line names the following space, and
   * the trailing dotted line declares a second top-level space.
   */
  private val everyForm =
    """/ Physics
      |space P
      |  claim G = Things fall to 'Earth.
      |  model M
      |  module Mo
      |  concept C
      |  topic Tp
      |  section Sc
      |  image: /i.png
      |  book B
      |  line L
      |    assert G
      |    —
      |    assume G from B
      |    require B
      |  doc D >
      |    Some *text*
      |    more
      |  doc E
      |    = plain
      |    | <b>x</b>
      |    >
      |      one
      |      two
      |  path Q
      |    step S1
      |  import $o.x as X
      |  alias A G
      |  in M
      |  face G
      |  dispute G
      |  disclose G from L
      |  suspend G
      |  << up
      |    C
      |  ^^
      |    Q
      |  --
      |    G
      |  >>
      |    D
      |  ---
      |    B
      |  >>> ins
      |    hi
      |.. Outline Space=lead""".stripMargin

  /** The partition's db, after checking that every node hangs under a registered node and every link is registered. */
  private def checked(part: AstCachePartition, id: String): Map[String, AstNode] = {
    val db = part.db
    // Top-level keys such as $t.P have the partition id as parent; deeper keys need their parent
    // stored in the same map.
    db.keys.foreach(k => assertTrue(Path.parent(k).forall(p => p == id || db.contains(p)), k))
    db.values.flatMap(Ast.children).foreach(l => assertTrue(db.contains(l.pk), l.pk))
    db
  }

  /**
   * Joins a Text node's pieces: plain strings as they are, links through their toString.
   */
  private def str(n: AstNode) = n.asInstanceOf[Text].linkedText.map(_.fold(identity, _.toString)).mkString

  @Test def everyFormParsesIntoItsNode(): Unit = {
    val part = Parser.mock("$t", everyForm)
    val db = checked(part, "$t")
    def at(k: String) = db("$t.P." + k)
    def kids(n: AstNode) = Ast.children(n).map(l => db(l.pk))
    def anns(n: AstNode) = n.meta.annotations

    assertEquals(Seq("$t.P", "$t.OutlineSpace"), part.rootNodes.map(_.pk))
    val p = db("$t.P").asInstanceOf[Space]
    assertTrue(anns(p).contains(Field.Name -> Some("Physics")))
    // Children keep source order: model, module and concept become Model, topic Subject, section
    // Story, book Object, path Sequence, in Scope, the three assert-like lines Assert, the five
    // edge blocks EdgeGroup and the >>> block a Conjunction; the image line annotates book B
    // instead of making a node.
    assertEquals("Claim Model Model Model Subject Story Object Line Doc Doc Sequence Import Alias Scope Face " +
      "Assert Assert Assert EdgeGroup EdgeGroup EdgeGroup EdgeGroup EdgeGroup Conjunction",
      kids(p).map(_.getClass.getSimpleName).mkString(" "))
    assertEquals(Seq(Mask.Model, Mask.Module, Mask.Concept), Seq("M", "Mo", "C").map(at(_).asInstanceOf[Model].mask))
    assertEquals(Mask.Topic, at("Tp").asInstanceOf[Subject].mask)
    assertEquals(Mask.Section, at("Sc").asInstanceOf[Story].mask)
    assertEquals(Mask.Book, at("B").asInstanceOf[Object].mask)
    assertTrue(anns(at("B")).contains("image" -> Some("/i.png")))

    val claimText = kids(at("G")).head.asInstanceOf[Text]
    assertTrue(claimText.linkedText.contains(Right(TextLink("Earth", LinkRef("'Earth")))))

    val line = kids(at("L"))
    assertEquals(Seq((Assert.Assert, LinkRef("G"), None), (Assert.Assume, LinkRef("G"), Some(LinkRef("B")))),
      line.collect { case a: Assert => (a.kind, a.claim, a.basis) })
    // The dash line makes no node of its own; it flags the assume after it as a stub.
    assertTrue(anns(line(1)).contains(Flag.Stub -> None))
    // Equality with a Require built from the same meta and key shows it carries nothing beyond its
    // reference.
    assertEquals(Require(line(2).meta, LinkRef("B"))(line(2).pk), line(2))

    // the html lines of a block make one Text; the fragments are not registered
    assertEquals(6, db.values.count(_.isInstanceOf[Text]))
    val d = kids(at("D"))
    assertEquals(1, d.size)
    assertTrue(str(d.head).contains("<em>text</em>") && str(d.head).contains("more"))
    val e = kids(at("E"))
    // The block's html is reduced to its words by turning tags and newlines into spaces and
    // collapsing runs of spaces.
    assertEquals(Seq("plain", "one two"), Seq(str(e(0)), str(e(2)).replaceAll("<[^>]*>|\n", " ").trim.replaceAll(" +", " ")))

    assertEquals(Seq(TreeLink("$t.P.Q.S1")), at("Q").asInstanceOf[Sequence].segments)
    assertTrue(at("Q.S1").isInstanceOf[Segment])
    val imp = at("X").asInstanceOf[Import]
    assertEquals((LinkRef("$o.x"), "X"), (imp.ref, imp.as))
    assertEquals(LinkRef("G"), at("A").asInstanceOf[Alias].ref)
    assertEquals(Seq(LinkRef("M"), LinkRef("G"), LinkRef("G"), LinkRef("G"), LinkRef("G")), kids(p).collect {
      case s: Scope => s.ref
      case f: Face => f.ref
      case a: Assert => a.claim
    })
    assertEquals(Seq(Assert.Dispute, Assert.Disclose, Assert.Suspend), kids(p).collect { case a: Assert => a.kind })

    // Edge kinds follow the six edge lines in order; both >> and >>> give Inserts.
    assertEquals(Seq(Edge.Extends, Edge.Applies, Edge.Includes, Edge.Inserts, Edge.Embeds, Edge.Inserts), p.edges.map(_.kind))
    // The first five edges point at list items naming C, Q, G, D and B; the last points straight
    // at the Conjunction, so init leaves it out.
    assertEquals(Seq("C", "Q", "G", "D", "B"), p.edges.init.map(e => db(e.to.pk).asInstanceOf[ListItem].to.pk))
    assertTrue(anns(kids(p).collect { case g: EdgeGroup => g }.head).contains(Field.Name -> Some("up")))
    val conj = db(p.edges.last.to.pk).asInstanceOf[Conjunction]
    assertTrue(anns(conj).contains(Field.Name -> Some("ins")) && str(kids(conj).head).contains("hi"))

    val outline = db("$t.OutlineSpace")
    assertTrue(outline.isInstanceOf[Space])
    // The dotted line yields a Space keyed OutlineSpace, annotated with its name and the lead
    // after the equals sign.
    assertEquals(Seq(Field.Name -> Some("Outline Space"), Field.Lead -> Some("lead")), anns(outline))
  }

  @Test def unknownLineIsASyntaxError(): Unit = {
    val e = assertThrows(classOf[CompileError], () => Parser.mock("$t", "space P\n  space"))
    assertTrue(e.getMessage.contains("Syntax Error! Invalid expression"))
  }

  @Test def twoLevelIndentIsRefused(): Unit =
    // Children go exactly one level deeper than their parent; four spaces under P is refused.
    assertThrows(classOf[CompileError], () => Parser.mock("$t", "space P\n    space Q"))

  private def folder(root: java.nio.file.Path): AstCachePartition =
    // Wraps the directory in a manifest for subnet $d so it is parsed the way a stored subnet
    // would be.
    Parser.parse(SubnetSource.from(SubnetManifest("$d", "d", None, None, None, root.toString, None, None, None, Mask.Root,
      SubnetTheme.Default, true, Nil, "vnet:$d", Set(), Set(), Set(), Set(), Nil)))

  @Test def folderParsesIntoItsTree(): Unit = {
    // Physics.cl declares the space Physics, which the folder's other entries join as children:
    // Mech as a Space, Notes.md as a Doc whose leading key lines become annotations; skipped.txt
    // gives no node, and the comment before the space becomes its title.
    val root = TestStore(
      "Physics/Physics.cl" -> "// Phys\nspace Physics\n  claim G = falls",
      "Physics/Mech/skipped.txt" -> "",
      "Physics/Notes.md" -> "title: Notes\nlead: About\nSome *text*",
      "Top.cl" -> "doc Top\n  >\n    hello\n    world")
    val part = folder(root)
    val db = checked(part, "$d")
    def kids(pk: String) = Ast.children(db(pk)).map(l => db(l.pk))

    assertEquals(Seq("$d.Physics", "$d.Top"), part.rootNodes.map(_.pk))
    assertTrue(db("$d.Physics").meta.annotations.contains(Field.Title -> Some("Phys")))
    assertEquals(Seq("$d.Physics.G", "$d.Physics.Mech", "$d.Physics.Notes"), kids("$d.Physics").map(_.pk))
    assertEquals("Claim Space Doc", kids("$d.Physics").map(_.getClass.getSimpleName).mkString(" "))
    val notes = db("$d.Physics.Notes")
    assertEquals(Seq(Field.Title -> Some("Notes"), Field.Lead -> Some("About")), notes.meta.annotations)
    assertTrue(str(kids(notes.pk).head).contains("<em>text</em>"))
    val top = kids("$d.Top")
    assertEquals(1, top.size)
    assertTrue(str(top.head).contains("hello") && str(top.head).contains("world"))
  }

  @Test def aFileWithNoExpressionKeepsTheNextFileAtTheTop(): Unit = {
    val part = folder(TestStore("Alpha.cl" -> "space Alpha\n  claim A = a", "Middle.cl" -> "# nothing here yet",
      "Top.cl" -> "space Top\n  claim T = t"))
    // Middle.cl holds only a comment, so it adds no root node and Top still follows Alpha.
    assertEquals(Seq("$d.Alpha", "$d.Top"), part.rootNodes.map(_.pk))
  }
}
