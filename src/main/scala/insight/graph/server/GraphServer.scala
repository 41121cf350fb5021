/*
 * GraphServer pairs a mono and a cloud graph server and brings both up together. initialize keeps
 * calling each side's initialize, sleeping 15 seconds after a failure, until that side reports
 * isInitialized. In the Local environment the first failure propagates instead. The companion
 * builds servers with an implicit logger and GC flag. perform wraps a compilation thunk, timing it
 * and sampling heap use around it to log per-phase times and memory estimates, and
 * humanReadableSize formats those byte counts.
 */
package insight.graph.server

import com.twitter.logging.{Logger, NullLogger}
import com.twitter.util._
import insight.cloud.Environment
import insight.fs.{CloudFs, MonoFs}
import insight.iocache.{Compilation, CompileTimes}
import java.lang.Math

import com.twitter.conversions.DurationOps._

case class GraphServer(mono: MonoGraphServer, cloud: CloudGraphServer) {

  def initialize(env: Environment): Future[Unit] = {

    // whileDo checks isInitialized before every pass, so a pass that returns normally while the
    // flag stays false loops again at once, with no sleep.
    val attemptInitMonoUntilSuccess: Future[Unit] = Future.whileDo(!mono.isInitialized) {
      println("[mono] Attempting to initialize graph server...")

      Try { mono.initialize() } match {
        case Return(_) =>
          println("[mono] Graph server is initialized.")
          Future.Done

        case Throw(e) =>
          println("[mono] Failed to initialize mono graph server due to: \n%s".format(e.getMessage))
          // In Local the exception escapes the loop body, so startup fails fast rather than
          // waiting for compilation.
          if (env == Environment.Local) throw e

          println("[mono] Awaiting successful compilation to come online. Retry in 15 seconds...")
          // A new timer is made for each retry, and ensure stops it once the sleep ends so its
          // thread does not outlive the wait.
          implicit val timer: Timer = new JavaTimer()
          Future.sleep(15.seconds).ensure(timer.stop())
      }

    }

    // Same retry loop as the mono side, applied to the cloud server.
    val attemptInitCloudUntilSuccess: Future[Unit] = Future.whileDo(!cloud.isInitialized) {
      println("[cloud] Attempting to initialize graph server in the background...")

      Try { cloud.initialize() } match {
        case Return(_) =>
          println("[cloud] Graph server is initialized.")
          Future.Done

        case Throw(e) =>
          println("[cloud] Failed to initialize graph server due to: \n%s".format(e.getMessage))
          if (env == Environment.Local) throw e

          println("[cloud] Awaiting successful compilation to come online. Retry in 15 seconds...")
          implicit val timer: Timer = new JavaTimer()
          Future.sleep(15.seconds).ensure(timer.stop())
      }

    }

    // The joined future succeeds only when both loops finish, and fails if either fails.
    val r = Future.join(
      attemptInitMonoUntilSuccess,
      attemptInitCloudUntilSuccess
    ).unit

    // Blocks the caller until both sides are initialized, rethrowing any failure, so the Future
    // returned is already complete.
    Await.result(r)
    r
  }

}

object GraphServer {

  /**
   * Without implicits in scope these default to NullLogger and no forced GC.
   */
  def mono(monoFs: MonoFs)(implicit logger: Logger = NullLogger, gcBeforeAndAfter: Boolean = false) = new MonoGraphServer(monoFs)
  def cloud(cloudFs: CloudFs)(implicit logger: Logger = NullLogger, gcBeforeAndAfter: Boolean = false) = new CloudGraphServer(cloudFs)
  def cloud(fs: String): CloudGraphServer = cloud(new CloudFs(fs))

  def apply(monoFs: MonoFs, cloudFs: CloudFs)(implicit logger: Logger = NullLogger, gcBeforeAndAfter: Boolean = false): GraphServer = {
    GraphServer(
      mono = mono(monoFs),
      cloud = cloud(cloudFs)
    )
  }

  /**
   * Runs f exactly once and returns its Compilation unchanged; the rest only measures and logs.
   */
  def perform(f: () => Compilation)(implicit logger: Logger, gcBeforeAndAfter: Boolean): Compilation = {

    // Collecting first keeps leftover garbage out of the baseline.
    if (gcBeforeAndAfter) Runtime.getRuntime.gc()
    val memBefore = memoryUsage

    val compTimeElapsed = Stopwatch.start
    val comp = f()
    val compTime = compTimeElapsed()

    // Sampled before the second GC, so it still includes garbage that f created.
    val memPreGC = memoryUsage
    if (gcBeforeAndAfter) Runtime.getRuntime.gc()
    val memAfter = memoryUsage

    val memDiff = memAfter - memBefore
    // memGarb reduces to memPreGC minus memAfter, the amount the second GC freed. Example: before
    // 100 MiB, pre-GC 300, after 180 gives a diff of 80 and garbage of 120. Without the GC flag
    // garbage is near zero.
    val memGarb = memPreGC - memBefore - memDiff

    // Phase times arrive as milliseconds; the Total line is the stopwatch's wall-clock time.
    val t: CompileTimes = comp.stats.times
    logger.ifInfo("""

Successfully compiled %s authors, %s subnets, %s vnets: %s""".format(
      comp.stats.authors, comp.stats.subnets, comp.stats.vnets,
      """
          |
          |  Version: %s
          |  ---------------------------------------------------------
          |
          |  Authors: %s,
          |  Manifest: %s
          |  Ast: %s
          |  CI Ast: %s
          |  Link: %s
          |  Xref: %s
          |  Linked Ast: %s
          |  Annotations: %s
          |  Route: %s
          |  Index: %s
          |  Derived Edge: %s
          |  Properties: %s
          |  -----------------------------------
          |  Total: %s
          |
          |  Memory Before: %s
          |  Memory After: %s
          |  GC Before/After?: %s
          |  -----------------------------------
          |  Estimated Memory: %s
          |  Estimated Garbage: %s
        """.stripMargin.format(
          comp.version,
          Duration.fromMilliseconds(t.authors), Duration.fromMilliseconds(t.manifest),
          Duration.fromMilliseconds(t.ast), Duration.fromMilliseconds(t.caseInsensitiveAst),
          Duration.fromMilliseconds(t.link), Duration.fromMilliseconds(t.xref),
          Duration.fromMilliseconds(t.linkedAst), Duration.fromMilliseconds(t.annotation),
          Duration.fromMilliseconds(t.route), Duration.fromMilliseconds(t.index),
          Duration.fromMilliseconds(t.derivedEdge), Duration.fromMilliseconds(t.prop),
          Duration.fromMilliseconds(compTime.inMillis),
          humanReadableSize(memBefore), humanReadableSize(memPreGC),
          gcBeforeAndAfter, humanReadableSize(memDiff),
          humanReadableSize(memGarb)
        )
    ))

    comp
  }

  /**
   * Example: 1536 bytes, non-SI, gives exponent 1 and 1536/1024, so "1.5 KiB". Negative input,
   * such as a shrinking memDiff, stays at exponent 0 and prints in B.
   */
  def humanReadableSize(bytes: Long, si: Boolean = false): String = {

    val (baseValue, unitStrings) =
      if (si)
        (1000, Vector("B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"))
      else
        (1024, Vector("B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"))

    // Divides by the base until the value drops below it, counting the divisions.
    def getExponent(curBytes: Long, baseValue: Int, curExponent: Int = 0): Int =
      (curBytes < baseValue) match {
        case true =>
          curExponent
        case _    =>
          val newExponent = 1 + curExponent
          getExponent(curBytes / baseValue, baseValue, newExponent)
      }

    val exponent = getExponent(bytes, baseValue)

    val divisor = Math.pow(baseValue, exponent)
    val unitString = unitStrings(exponent)

    // Long divided by a Double gives a fractional value, printed to one decimal place.
    f"${bytes / divisor}%.1f $unitString"
  }

  /**
   * Used heap is total minus free at the moment of sampling.
   */
  private def memoryUsage: Long = {
    Runtime.getRuntime.totalMemory() - Runtime.getRuntime.freeMemory()
  }

}
