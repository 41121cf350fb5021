/*
 * Keeps a live compilation, built by initialize or rebuilt by recompileAll, and a staged
 * compilation refreshed from file-system patches. Under the object's lock, stagedCompilation waits
 * up to one minute for any compile already in flight. Otherwise it asks fs for changes since the
 * last staged ref, then either compiles fully or merges only the changed subnets. The staged
 * compilation falls back to the live one, so initialize must run first or liveCompilation throws.
 */
package insight.graph.server

import com.twitter.conversions.DurationOps._
import com.twitter.logging.Logger
import com.twitter.util.{Promise, Future, Await}
import insight.compiler.{CompileError, Compiler}
import insight.fs.MonoFs
import insight.iocache.{Version, Compilation}
import GraphServer._
import scala.util.control.NonFatal

case class MonoGraphServer(fs: MonoFs)(implicit logger: Logger, gcBeforeAndAfter: Boolean) {

  @volatile private var _live    : Option[Compilation]        = None
  @volatile private var _last    : Option[Compilation]        = None
  /**
   * Holds a promise while a recompile is in flight so other callers wait on it. It is cleared once
   * staging finishes or the compile fails.
   */
  @volatile private var _ongoing : Option[Future[Compilation]] = None

  def isInitialized: Boolean = _live.isDefined

  def liveCompilation: Compilation = _live.getOrElse(throw new RuntimeException("Live compilation is unavailable!"))

  private def lastStagedCompilation = _last.getOrElse(liveCompilation)

  def stagedCompilation(recompile : Boolean = true): Compilation = synchronized {
    if (!recompile) {
      // With recompile false, the file system is never consulted.
      _ongoing.map(Await.result(_, 1 minute)).getOrElse(lastStagedCompilation)
    } else {
      _ongoing.map(Await.result(_, 1 minute)).getOrElse {
        val since = lastStagedCompilation.version.ref
        val patch = fs.patch(since)
        if (patch.isEmpty) {
          logger.ifInfo(s"[mono] no recompile required...")
        } else {
          val p = new Promise[Compilation]()
          _ongoing = Some(p)
          try {
            if (fs.isDevelopment) {

              val lastSubnets = lastStagedCompilation.manifests.subnets.map(_.id)
              val addedSubnets = patch.subnets -- lastSubnets
              // Patched subnets that are no longer active count as deleted.
              val deletedSubnets = patch.subnets -- fs.activeSubnetIds

              // For example, a patch touching only known, active subnets with no author or vnet
              // changes takes the merge path.
              val needsRecompile =
                addedSubnets.nonEmpty ||
                  deletedSubnets.nonEmpty ||
                  patch.authors.nonEmpty ||
                  patch.vnets.nonEmpty
              if (needsRecompile) {
                logger.ifInfo(s"[mono] detected full recompile required...")
                _last = Some(perform(() => Compiler.compile(fs))(logger, gcBeforeAndAfter))
              } else {
                logger.ifInfo(s"[mono] partial recompile available for ${patch.subnets.mkString(", ")}...")
                _last = Some(perform(() => Compiler.merge(fs, lastStagedCompilation, patch.subnets))(logger, gcBeforeAndAfter))
              }

              // once the patch is staged, tag the last compilation with the staged ref
              fs.stagePatch().map { ref =>
                // Once stagePatch yields a ref, the staged result is retagged with it.
                _last = _last.map(_.copy(version = Version.Staged(ref)))
              } ensure {
                // Runs whether staging succeeds or fails.
                _ongoing = None
              }
            } else {
              throw CompileError.oneOff("Don't modify master. Switch to a development branch.")
            }
          } catch {
            case NonFatal(e) =>
              // Waiters receive the same failure before it is rethrown.
              p.setException(e)
              _ongoing = None
              throw e
          }
          p.setValue(lastStagedCompilation)
        }
        lastStagedCompilation
      }
    }
  }

  def recompileAll(): Compilation = {
    logger.ifInfo(s"Recompiling all...")
    _live = Some(perform(() => Compiler.compile(fs))(logger, gcBeforeAndAfter))
    liveCompilation
  }

  def initialize() : MonoGraphServer = {
    // Initializing a second time is rejected; use recompileAll to rebuild.
    if (_live.isDefined) {
      throw new RuntimeException("MonoGraphServer has already been initialized!")
    }
    logger.ifInfo(s"[mono] Perfoming initial live compilation...")
    _live = Some(perform(() => Compiler.compile(fs))(logger, gcBeforeAndAfter))
    this
  }
}
