/*
 * Keeps one live Compilation built from a CloudFs and answers staged-preview and submit requests
 * against it. initialize must run first: liveCompilation throws until _live is set, and the
 * staged, submit and author paths all read it. stagedCompilation stages a rev, overlays that
 * subnet onto the live compilation and caches the result. submitRev stages, merges, submits, then
 * replaces the live compilation. Submits and recompiles clear the staged cache.
 */
package insight.graph.server

import com.github.benmanes.caffeine.cache.{Cache, Caffeine}
import com.twitter.logging.{Logger, NullLogger}
import insight.compiler.Compiler
import insight.fs.CloudFs
import insight.fs.cloud.action.{StageRev, SubmitRev}
import insight.graph.server.action._
import insight.io.SubnetId
import insight.iocache._
import insight.iohelp.SubnetFileId

case class CloudGraphServer(fs: CloudFs)(implicit logger: Logger = NullLogger, gcBeforeAndAfter: Boolean = false)
{
	/**
	 * Replaced as a whole by initialize, submitRev, recompileAll and recompileAuthors; everything
	 * else reads it through liveCompilation.
	 */
	private var _live: Option[Compilation] = None

	def isInitialized: Boolean = _live.isDefined

	case class StagedCompilation(rev: String, compilation: Compilation)

	/**
	 * Pairs the subnet with the rev, so the same subnet at a different rev misses the cache.
	 */
	type StageKey = (SubnetId, String)
	/**
	 * Holds only one staged compilation. Staging another subnet or rev evicts the previous one, so
	 * it must be rebuilt on its next request; a new live compilation evicts it too.
	 */
	private val stagedCompilationCache: Cache[StageKey, StagedCompilation] =
		Caffeine.newBuilder()
			.maximumSize(1)
			.build[StageKey, StagedCompilation]

	def liveCompilation: Compilation = _live.getOrElse(throw new RuntimeException("Live compilation is unavailable!"))

	/**
	  * @return Some if the subnet exists and the rev could be staged, otherwise None
	  */
	def stagedCompilation(subnetId: SubnetId, rev: String): Option[StagedCompilation] =
	{
		logger.ifInfo(s"Recieved staged compilation request: $subnetId~$rev")

		// Verify that the subnet exists
		if(!fs.subnets.contains(SubnetFileId(subnetId))) return None

		val key = (subnetId, rev)
		// getIfPresent returns null on a miss, which Option turns into None; on a hit, fs.stageRev
		// is not called again.
		Option(stagedCompilationCache.getIfPresent(key)) orElse {
			fs.stageRev(subnetId, rev) match {
				case _: StageRev.RevNotFound =>
					logger.ifInfo(s"Rev not found: $subnetId~$rev")
					None
				case StageRev.Success =>
					// Only this subnet is overlaid on the current live compilation; the result is
					// cached but never made live.
					val sc = StagedCompilation(rev, GraphServer.perform(() => Compiler.overlay(fs, liveCompilation, Set(subnetId)))(logger, gcBeforeAndAfter))
					stagedCompilationCache.put(key, sc)
					Some(sc)
			}
		}
	}

	def submitRev(subnetId: SubnetId, rev: String): SubmitResult =
	{
		logger.ifInfo(s"Recieved submit request for wip: ${subnetId}; Rev: $rev")

		// A missing rev returns Failure before any merge, leaving _live unchanged.
		fs.stageRev(subnetId, rev) match {
			case notStaged: StageRev.RevNotFound =>
				logger.ifInfo(s"Wip ${subnetId} submit failed on stage: $notStaged")
				return SubmitResult.Failure("Could not stage rev", notStaged)
			case StageRev.Success =>
		}

		val compilation = GraphServer.perform(() => Compiler.merge(fs, liveCompilation, Set(subnetId)))(logger, gcBeforeAndAfter)

		// The merge has already run; if submitting fails, the merged compilation is discarded and
		// _live keeps its old value.
		fs.submitRev(subnetId, rev) match {
			case notSubmitted: SubmitRev.RevNotFound =>
				logger.ifInfo(s"Wip ${subnetId} submit failed: $notSubmitted")
				return SubmitResult.Failure("Could not submit rev", notSubmitted)
			case SubmitRev.Success =>
		}

		// The version is stamped with fs.liveDbRev, read only after the submit succeeded.
		_live = Some(compilation.copy(version = Version.Live(fs.liveDbRev)))
		// Cached overlays were built on the old live compilation, so they are dropped.
		stagedCompilationCache.invalidateAll()

		logger.ifInfo(s"Wip ${subnetId} submitted successfully.")

		SubmitResult.Success(liveCompilation)
	}

	def recompileAll(): Compilation = {
		logger.ifInfo("Recompiling all...")
		_live = Some(GraphServer.perform(() => Compiler.compile(fs))(logger, gcBeforeAndAfter))
		stagedCompilationCache.invalidateAll()
		liveCompilation
	}

	def recompileAuthors(): Compilation =
	{
		logger.ifInfo("Recompiling authors...")
		// Builds from the current live compilation, so it throws before initialize; unlike the
		// other builds, it does not go through GraphServer.perform.
		_live = Some(Compiler.compileAuthors(fs, liveCompilation))
		stagedCompilationCache.invalidateAll()
		liveCompilation
	}

	/**
	  * Performs the initial compilation. This object is invalid until this method is ran.
	  */
	def initialize(): CloudGraphServer =
	{
		// A second call throws instead of rebuilding; recompileAll is the way to rebuild.
		if(_live.isDefined) throw new RuntimeException("CloudGraphServer has already been initialized!")
		logger.ifInfo("[cloud] Perfoming initial live compilation...")
		_live = Some(GraphServer.perform(() => Compiler.compile(fs))(logger, gcBeforeAndAfter))
		this
	}
}
