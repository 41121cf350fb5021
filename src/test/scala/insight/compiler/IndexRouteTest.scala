/*
 * Checks how index annotations shape a subnet's top-level index and how route annotations become
 * its route table.
 */
package insight.compiler

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import CompileStore.subnet

class IndexRouteTest {

  @Test def indexHidesSkipsAndRoutesFollowAnnotations(): Unit = {
    val c = CompileStore(subnet("$r", """index: hide
      |space H
      |  claim HC = x
      |index: skip
      |space K
      |  claim KC = y
      |  --
      |    KC
      |space V
      |public: /about
      |space P
      |private: /secret
      |space Q
      |home:
      |space R
      |""") ++ subnet("$s", "space A\n")*)
    val (top, db) = c.index.partitions("$r")
    // index: hide removes H together with its claim HC, while index: skip removes only K and
    // leaves its claim KC in the list.
    assertEquals(Seq("$r.K.KC", "$r.V", "$r.P", "$r.Q", "$r.R"), top.map(_.content.pk))
    assertEquals(top.map(_.content.pk).toSet, db.keySet)

    // Each route annotation applies to the space on the line after it, so /about maps to P, not V.
    assertEquals(Map("/about" -> "$r.P", "/secret" -> "$r.Q", "/" -> "$r.R"), c.routes.partitions("$r").routes)
    // without `home:` the subnet's root is home
    assertEquals(Map("/" -> "$s"), c.routes.partitions("$s").routes)
  }
}
