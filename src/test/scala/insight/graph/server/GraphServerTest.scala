/*
 * Runs a GraphServer over two copies of the example store, a committed git repository for MonoFs
 * and a live-plus-revs tree for CloudFs, and drives it through the HTTP routes and its public
 * compile calls. Each test gets fresh copies, since the fields are set up per instance; branch
 * tests switch the repository to dev before writing, because staged compiles are refused on
 * master.
 */
package insight.graph.server

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.Route
import akka.util.ByteString
import insight.TestStore
import insight.cloud.Environment
import insight.compiler.CompileError
import insight.fs.{CloudFs, MonoFs}
import insight.graph.server.http.GraphServerHttp
import insight.iocache.Version
import java.nio.file.{Files, Path, Paths}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.Await
import scala.concurrent.duration._

/** The server over the example store: each route through GraphServerHttp.routes, and the public calls. */
class GraphServerTest {
  import GraphServerTest._

  private val mono = copy("example/store", Files.createTempDirectory("mono"))
  TestStore.git(mono, "init", "-q")
  TestStore.git(mono, "add", "-A")
  TestStore.git(mono, "commit", "-q", "-m", "store")
  private val cloud = Files.createTempDirectory("cloud")
  copy("example/store", cloud.resolve("live"))
  copy("example/revs", cloud.resolve("revs"))
  // The live tree starts at revision r1; submitting a rev rewrites this file.
  Files.writeString(cloud.resolve("live/REV"), "r1")
  private val server = GraphServer(new MonoFs(mono.toString), new CloudFs(cloud.toString))
  server.initialize(Environment.Local)

  /**
   * Runs the request through the route in process, with no socket, and reads the whole response
   * body as UTF-8, waiting up to thirty seconds for each step.
   */
  private def get(uri: String): String = {
    val response = Await.result(Route.toFunction(GraphServerHttp.routes(server)).apply(HttpRequest(uri = uri)), 30.seconds)
    Await.result(response.entity.dataBytes.runFold(ByteString.empty)(_ ++ _), 30.seconds).utf8String
  }

  @Test def deployRecompilesTheMonoStore(): Unit =
    assertTrue(get("/graph/mono/deploy").contains("Successfully compiled 2 subnets, 4 vnets"))

  @Test def recompileAllRecompilesTheCloudStore(): Unit = {
    // Staging r2 first lets the end of this test see whether that staged compile is rebuilt over
    // the new live compilation.
    server.cloud.stagedCompilation("$physics", "r2")
    TestStore.write(cloud.resolve("live"), "subnets/chemistry/manifest.yaml" -> "id: $chemistry\nname: Chemistry\n")
    // Adding the chemistry manifest moves the counts from the example store's 2 subnets and 4
    // vnets, seen on deploy, to 3 and 5.
    assertTrue(get("/graph/cloud/recompile-all").contains("Successfully compiled 3 subnets, 5 vnets"))
    // a rev staged before is staged again over the new live compilation
    assertTrue(server.cloud.stagedCompilation("$physics", "r2").get.compilation.manifests.subnet("$chemistry").isDefined)
  }

  @Test def stageCompilesARevOrAnswersItsLinkError(): Unit = {
    assertTrue(get("/graph/cloud/stage/physics/r2").contains("Vnet: vnet:$physics"))
    assertTrue(server.cloud.stagedCompilation("$physics", "r2").get.compilation.ast.get("$physics.Mechanics.Energy").isDefined)
    // The broken rev refers to Nowhere, so staging answers with the link error instead of a vnet.
    assertTrue(get("/graph/cloud/stage/physics/broken").contains("Link Error! \"Nowhere\" could not be resolved"))
  }

  @Test def stageAnswersARevOrSubnetThatCouldNotBeStaged(): Unit = {
    assertTrue(get("/graph/cloud/stage/physics/r9").contains("Could not stage rev r9 of $physics"))
    assertTrue(get("/graph/cloud/stage/nosuch/r1").contains("Could not stage rev r1 of $nosuch"))
  }

  @Test def submitRevMakesTheRevLive(): Unit = {
    // A rev that cannot be staged fails submit-rev before anything goes live.
    assertTrue(get("/graph/cloud/submit-rev/physics/r9").contains("Result: Failure: Could not stage rev"))
    assertTrue(get("/graph/cloud/submit-rev/physics/r2").contains("Result: Success"))
    assertNotEquals("r1", Files.readString(cloud.resolve("live/REV")))
    assertTrue(server.cloud.liveCompilation.ast.get("$physics.Mechanics.Energy").isDefined)
  }

  @Test def recompileAuthorsTakesANewAuthor(): Unit = {
    TestStore.write(cloud.resolve("live"), "authors/bob.yaml" -> "username: bob\nname: Bob\n")
    assertTrue(server.cloud.recompileAuthors().authors.byUsername.contains("bob"))
  }

  @Test def stagedCompilationOnABranchIsPartialUnlessAuthorsChange(): Unit = {
    TestStore.git(mono, "checkout", "-q", "-b", "dev")
    TestStore.write(mono, "subnets/maths/Numbers.cl" -> "space Numbers\n  claim Two = Two.\n  claim Three = Three.\n")
    // On dev with only the maths files edited, just that subnet is compiled.
    val partial = server.mono.stagedCompilation()
    assertEquals(1, partial.stats.subnets)
    assertTrue(partial.ast.get("$maths.Numbers.Three").isDefined)
    // A changed author file makes the next staged compile rebuild both subnets.
    TestStore.write(mono, "authors/bob.yaml" -> "username: bob\nname: Bob\n")
    val full = server.mono.stagedCompilation()
    assertEquals(2, full.stats.subnets)
    assertTrue(full.authors.byUsername.contains("bob"))
    // the full compile is tagged with its staged commit, so the next edit is partial again
    assertEquals(Version.Staged(server.mono.fs.stagedRev("$maths")), full.version)
    TestStore.write(mono, "subnets/maths/Numbers.cl" -> "space Numbers\n  claim Two = Two.\n")
    assertEquals(1, server.mono.stagedCompilation().stats.subnets)
  }

  @Test def aFailedStagedCompileStagesNothing(): Unit = {
    TestStore.git(mono, "checkout", "-q", "-b", "dev")
    TestStore.write(mono, "subnets/maths/Numbers.cl" -> "space Numbers\n")
    server.mono.stagedCompilation()
    TestStore.write(mono, "subnets/maths/Numbers.cl" -> "space Numbers\n  assert Nowhere\n")
    // Run twice: the failed compile leaves nothing staged, so the second call hits the same link
    // error.
    for (_ <- 1 to 2) assertTrue(assertThrows(classOf[CompileError], () => { server.mono.stagedCompilation(); () })
      .getMessage.contains("Link Error!"))
    TestStore.git(mono, "checkout", "-q", "master")
    assertTrue(assertThrows(classOf[CompileError], () => { server.mono.stagedCompilation(); () })
      .getMessage.contains("Don't modify master"))
  }

  @Test def aDeployedStartRetriesUntilTheStoreIsThereAndLeavesNoTimer(): Unit = {
    // Counts live threads named like java.util.Timer threads, to check that none is left running
    // after the retries.
    def timers = Thread.getAllStackTraces.keySet.toArray.count(_.asInstanceOf[Thread].getName.startsWith("Timer-"))
    val before = timers
    val later = Files.createTempDirectory("cloud")
    // Fills the second cloud store two seconds after start, so the deployed initialize first finds
    // it empty.
    val fill: Runnable = () => { Thread.sleep(2000); copy("example/store", later.resolve("live")); Files.writeString(later.resolve("live/REV"), "r1") }
    new Thread(fill).start()
    val retried = GraphServer(new MonoFs(mono.toString), new CloudFs(later.toString))
    retried.initialize(Environment.Deployed)
    Thread.sleep(500)
    // Half a second after initialize returns the cloud side is ready, so initialize waited through
    // the retries until the store appeared.
    assertTrue(retried.cloud.isInitialized)
    assertEquals(before, timers)
  }

  @Test def stagedCompilationOnMasterIsRefused(): Unit = {
    TestStore.write(mono, "subnets/maths/Numbers.cl" -> "space Numbers\n")
    val error = assertThrows(classOf[CompileError], () => { server.mono.stagedCompilation(); () })
    assertTrue(error.getMessage.contains("Don't modify master"))
  }
}

/**
 * Holds the actor system that the body stream in get needs implicitly, shared by all tests.
 */
object GraphServerTest {
  implicit val system: ActorSystem = ActorSystem("test")

  def copy(from: String, to: Path): Path = {
    val src = Paths.get(from)
    // Files.walk visits a directory before its entries, so each folder exists before files are
    // copied into it; the source path is relative to the working directory.
    Files.walk(src).forEach { p =>
      val target = to.resolve(src.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(target) else Files.copy(p, target)
    }
    to
  }
}
