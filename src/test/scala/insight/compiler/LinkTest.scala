/*
 * Checks that references in require and assert lines resolve to node keys, and that a reference
 * into a subnet that is not used, or an unknown author, fails the compile.
 */
package insight.compiler

import insight.io.ast.{Assert, Require}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import CompileStore.{error, subnet, titled}

class LinkTest {
  private val other = subnet("$b", "claim E = e\n")

  @Test def refsResolveOutwardThroughScopesRedirectsAndUsedSubnets(): Unit = {
    val c = CompileStore(subnet("$a", """space S
      |  claim C = hello
      |  space T
      |    title: outward
      |    require C
      |  title: cased
      |  require m.d
      |  title: based
      |  assert C from M
      |space M
      |  claim D = deep
      |space U
      |  in M
      |  title: scoped
      |  require D
      |  import M.D as DD
      |  alias AA M.D
      |  title: imported
      |  require DD
      |  title: aliased
      |  require AA
      |  title: other
      |  require $b.E
      |""", "use:\n  - $b\n") ++ other*)
    // Finds the require titled t and resolves its reference to the key of the node it links to.
    def target(t: String) = titled(c, "$a", t) match { case r: Require => c.linkedAst(r, r.required).pk }
    assertEquals("$a.S.C", target("outward"))
    // The lower-case m.d still reaches $a.M.D; the scoped, imported and aliased references reach
    // the same node through in M, the import name DD and the alias AA.
    assertEquals("$a.M.D", target("cased"))
    assertEquals("$a.M.D", target("scoped"))
    assertEquals("$a.M.D", target("imported"))
    assertEquals("$a.M.D", target("aliased"))
    assertEquals("$b.E", target("other"))
    val a = titled(c, "$a", "based").asInstanceOf[Assert]
    // The claim C is found by looking outward from S, and the basis M at the subnet's top.
    assertEquals(Seq("$a.S.C", "$a.M"), Seq(c.linkedAst(a, a.claim).pk, c.linkedAst(a, a.basis.get).pk))
  }

  @Test def anUnusedSubnetAndAnUnknownAuthorAreErrors(): Unit = {
    assertTrue(error(subnet("$a", "require $b.E\n") ++ other)
      .contains("To use \"$b\" add it to your project manifest."))
    assertTrue(error(subnet("$a", "@nobody\nspace S\n")).contains("Author nobody does not exist!"))
  }
}
