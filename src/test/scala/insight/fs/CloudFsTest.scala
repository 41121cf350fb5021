/*
 * Exercises CloudFs over a live tree with a REV file and a revs tree with one folder per subnet
 * rev: a missing rev is refused by both staging and submitting, while an existing one is staged
 * into its own folder and then made live.
 */
package insight.fs

import insight.fs.cloud.action.{StageRev, SubmitRev}
import insight.iohelp.SubnetFileId
import java.nio.file.Files
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import insight.TestStore.write

class CloudFsTest {

  @Test def stageAndSubmitOnlyRevsThatExist(): Unit = {
    val root = Files.createTempDirectory("cloud")
    write(root,
      "live/REV" -> "r0\n",
      "live/subnets/docs/manifest.yaml" -> "id: $docs\n",
      "live/subnets/docs/a.cl" -> "space A\n",
      "revs/docs/r1/manifest.yaml" -> "id: $docs\n",
      "revs/docs/r1/b.cl" -> "space B\n")
    val fs = new CloudFs(root.toString)
    assertEquals(Set(SubnetFileId("$docs")), fs.subnets)

    assertEquals(StageRev.RevNotFound("$docs", "r9"), fs.stageRev("$docs", "r9"))
    assertEquals(StageRev.Success, fs.stageRev("$docs", "r1"))
    assertEquals("r1", fs.stagedRev("$docs"))
    // Staged manifests are read from staged/docs, while the live one still comes from
    // live/subnets/docs.
    assertEquals(Seq(root.resolve("staged/docs").toString), fs.manifests.staged(Set("$docs")).subnets.map(_.root))
    assertEquals(Seq(root.resolve("live/subnets/docs").toString), fs.manifests.live.subnets.map(_.root))

    assertEquals(SubmitRev.RevNotFound("$docs", "r9"), fs.submitRev("$docs", "r9"))
    assertEquals("r0", fs.liveDbRev)
    assertEquals(SubmitRev.Success, fs.submitRev("$docs", "r1"))
    // Submitting writes a new live revision and replaces the subnet's live files with the rev's,
    // so a.cl is gone.
    assertNotEquals("r0", fs.liveDbRev)
    assertTrue(Files.exists(root.resolve("live/subnets/docs/b.cl")))
    assertFalse(Files.exists(root.resolve("live/subnets/docs/a.cl")))
  }
}
