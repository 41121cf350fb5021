package insight.compiler

import insight.io.ast.Assert
import insight.io.edge.DerivedEdge
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PropTest {

  @Test def derivedEdgesAndPropsFollowTheNetwork(): Unit = {
    val c = CompileStore(CompileStore.subnet("$p", """claim C = abcde
      |line L
      |  assert C
      |  dispute C
      |model M1
      |model M2
      |module Mod
      |  --
      |    M1
      |    M2
      |@bob
      |space S
      |  --
      |    C
      |    L
      |    Mod
      |""", "authors: [ann]\n") ++ Seq(
      "authors/ann.yaml" -> "username: ann\nname: Ann\n", "authors/bob.yaml" -> "username: bob\nname: Bob\n")*)
    val edges = c.derivedEdges.partitions("vnet:$p").edges("$p.C")
    assertEquals(Set(DerivedEdge.ClaimToAssert), edges.map(_.kind))
    assertEquals(2, edges.size)

    def props(pk: String) = c.props.require("vnet:$p", pk)
    assertEquals(Map(Assert.Assert -> 1, Assert.Dispute -> 1), props("$p.C").localAsserts)
    // C, and each assert through its claim
    assertEquals(Map(Assert.Assert -> 3, Assert.Dispute -> 3), props("$p.S").asserts)
    // S counts the text of its include C; below it, C and the two asserts of L count "abcde" each
    assertEquals(5, props("$p.S").localLength)
    assertEquals(15, props("$p.S").length)
    assertEquals(2, props("$p.Mod").localModelCount)
    assertEquals(2, props("$p.S").modelCount)
    // the manifest's authors reach every node through the subnet's root
    assertEquals(Set("ann", "bob"), props("$p.S").localAttributions)
    assertEquals(Set("ann"), props("$p.L").localAttributions)
  }

  @Test def aLineBasisAddsEveryItemItHolds(): Unit = {
    val c = CompileStore(CompileStore.subnet("$a", "space Numbers\n  claim Two = One and one.\n  claim Three = Two and one!!\n") ++
      CompileStore.subnet("$b", """claim C1 = abcdefghij
      |line L2
      |  assert $a.Numbers.Two
      |  require $a.Numbers.Three
      |  assert C1
      |line L1
      |  title: d
      |  dispute C1 from L2
      |""", "use:\n  - $a\n")*)
    // C1, then the basis L2: Two, Three (a claim, counted through its require) and C1
    assertEquals(10 + 12 + 13 + 10, c.props.require("vnet:$b", CompileStore.titled(c, "$b", "d").pk).localLength)
  }

  @Test def spacesThatIncludeEachOtherCountWhatEitherHolds(): Unit = {
    val c = CompileStore(CompileStore.subnet("$c", """model M1
      |model M2
      |model M3
      |module Mod1
      |  --
      |    M1
      |module Mod2
      |  --
      |    M2
      |    M3
      |space A
      |  --
      |    B
      |    Mod1
      |space B
      |  --
      |    A
      |    Mod2
      |""")*)
    assertEquals(Seq(3, 3), Seq("$c.A", "$c.B").map(c.props.require("vnet:$c", _).modelCount))
  }
}
