/*
 * Compiles single subnet manifests against an author cache, checking the message of each rejected
 * manifest and that a subnet may take vnet:global as its default network.
 */
package insight.fs

import insight.compiler.{CompileError, ManifestCompiler}
import insight.io.authors.Author
import insight.iocache.AuthorCache
import insight.source.{ManifestStreams, YamlStream}
import java.nio.file.Files
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import insight.TestStore

class ManifestErrorTest {

  @Test def wrongSubnetManifestsGiveTheirErrors(): Unit = {
    val root = Files.createTempDirectory("manifests")
    val authors = AuthorCache(Set(Author("ann", "Ann")))
    // Writes the manifest under subnets/name, compiles a stream list holding only that file and
    // returns the message of the expected CompileError.
    def error(name: String, yaml: String): String = {
      val file = root.resolve(s"subnets/$name/manifest.yaml")
      TestStore.write(root, s"subnets/$name/manifest.yaml" -> yaml)
      val streams = ManifestStreams(Seq(YamlStream(file)), Nil)
      assertThrows(classOf[CompileError], () => { ManifestCompiler.compile(streams, authors); () }).getMessage
    }
    assertTrue(error("a", "id: a\nname: A\n").contains("Invalid subnet id: a; must begin with $"))
    // ann is in the author cache but bob is not, so the authorize list fails on bob.
    assertTrue(error("b", "id: $b\nauthorize: [ann, bob]\n").contains("bob is not a valid author!"))
    assertTrue(error("c", "id: $c\nuse: [$d@1]\n").contains("Invalid use statement `$d@1` found in $c Manifest"))
  }

  @Test def aSubnetMayNameTheGlobalVnetAsItsNetwork(): Unit = {
    val root = TestStore("subnets/g/manifest.yaml" -> "id: $g\nname: G\nnetwork: vnet:global\n")
    val streams = ManifestStreams(Seq(YamlStream(root.resolve("subnets/g/manifest.yaml"))), Nil)
    assertEquals("vnet:global", ManifestCompiler.compile(streams, AuthorCache(Set.empty)).subnet("$g").get.defaultVnet)
  }
}
