/*
 * Writes the given path and content pairs into a temporary store, commits them to a fresh git
 * repository and compiles it through a MonoFs. The other helpers lay out one subnet's files, find
 * a node by its title annotation and return the message of a compile that must fail.
 */
package insight.compiler

import insight.TestStore
import insight.fs.MonoFs
import insight.io.ast.AstNode
import insight.iocache.Compilation

/** Compiles small stores through `Compiler.compile`. */
object CompileStore {
  def apply(files: (String, String)*): Compilation = {
    val dir = TestStore(files*)
    TestStore.git(dir, "init")
    TestStore.git(dir, "add", "-A")
    TestStore.git(dir, "commit", "-m", "x")
    Compiler.compile(new MonoFs(dir.toString))
  }

  /** A subnet's manifest and its one source file. */
  def subnet(id: String, source: String, manifest: String = ""): Seq[(String, String)] = {
    // The id's first character, the dollar sign, is dropped, so "$a" is laid out under subnets/a
    // with its source in a.cl.
    val dir = "subnets/" + id.drop(1)
    Seq(s"$dir/manifest.yaml" -> s"id: $id\nname: ${id.drop(1)}\n$manifest", s"$dir/${id.drop(1)}.cl" -> source)
  }

  /** The node annotated `title: t`. */
  def titled(c: Compilation, subnet: String, t: String): AstNode =
    c.ast.requirePartition(subnet).db.values.find(_.meta.annotations.contains("title" -> Some(t))).get

  def error(files: Seq[(String, String)]): String =
    org.junit.jupiter.api.Assertions.assertThrows(classOf[CompileError], () => { apply(files*); () }).getMessage
}
