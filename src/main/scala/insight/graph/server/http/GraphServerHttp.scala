/*
 * Builds an Akka HTTP route tree under "graph" that triggers compilation work on the given
 * GraphServer and answers every request with a plain-text report. The "mono/deploy" path
 * recompiles everything on the mono side. Under "cloud", "recompile-all" does the same on the
 * cloud side, "stage" compiles one revision of one subnet, and "submit-rev" submits such a
 * revision. Each handler catches CompileError and replies with its message instead of a summary.
 */
package insight.graph.server.http

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import insight.compiler.CompileError
import insight.graph.server.action.SubmitResult
import insight.graph.server.GraphServer
import insight.io.manifest.VnetManifest

object GraphServerHttp {

  /**
   * The wildcard import of server members brings mono and cloud into scope for the handlers below.
   */
  def routes(server: GraphServer): Route = {
    import server._

    pathPrefix("graph") {
      pathPrefix("mono") {
        path("deploy") {
          try {
            // The returned value's manifests supply both the counts and the id lists in the
            // summary, one "    - id" line per subnet or vnet.
            val live = mono.recompileAll()

            complete(
              """
                |Successfully compiled %s subnets, %s vnets:
                |
                |  Subnets:
                |%s
                |
                |  Vnets:
                |%s
                |
                |""".stripMargin.format(
                live.manifests.subnets.size,
                live.manifests.vnets.size,
                live.manifests.subnets.map(s => f"    - ${s.id}") mkString "\n",
                live.manifests.vnets.map(v => f"    - ${v.id}") mkString "\n"
              )
            )

          } catch {
            // Only CompileError is caught here, so any other exception propagates out of the
            // route.
            case e: CompileError =>
              complete(e.message)

          }
        }
      } ~ pathPrefix("cloud") {
        path("recompile-all") {
          try {
            val live = cloud.recompileAll()
            complete(
              """
                  |Successfully compiled %s subnets, %s vnets:
                  |
                  |  Subnets:
                  |%s
                  |
                  |  Vnets:
                  |%s
                  |
                  |""".stripMargin.format(
                live.manifests.subnets.size,
                live.manifests.vnets.size,
                live.manifests.subnets.map(s => f"    - ${s.id}") mkString "\n",
                live.manifests.vnets.map(v => f"    - ${v.id}") mkString "\n"
              )
            )

          } catch {
            case e: CompileError =>
              complete(e.message)

          }
        } ~ path("stage" / Segment / Segment) {
          case (subnetId, rev) =>
            try {
              // In an f-interpolator "$$" is a literal dollar sign, so subnetId "abc" becomes the
              // key "$abc".
              val pk = f"$$$subnetId"

              // An empty result from stagedCompilation yields the "Could not stage" text;
              // otherwise the reply names the key and its vnet, taken from
              // VnetManifest.identity(pk).
              if (cloud.stagedCompilation(pk, rev).isEmpty) complete(
                """
                    |Could not stage rev %s of %s.
                    |
                    |""".stripMargin.format(rev, pk)
              ) else complete(
                """
                    |Successfully compiled 1 subnet, 1 vnet:
                    |
                    |  Subnet: %s
                    |  Vnet: %s
                    |
                    |""".stripMargin.format(pk, VnetManifest.identity(pk))
              )

            } catch {
              case e: CompileError =>
                complete(e.message)
            }
        } ~ path("submit-rev" / Segment /Segment) {
          case (subnetId, rev) =>
            try {
              val pk = f"$$$subnetId"

              val result = cloud.submitRev(pk, rev)

              // A Failure's values are joined with ": ", so Failure("x", "y") is reported as
              // "Failure: x: y".
              val res = result match {
                case SubmitResult.Success(_) => "Success"
                case SubmitResult.Failure(a*) => f"Failure: ${a.mkString(": ")}"
              }

              complete(
                """
                    |Submitting %s...
                    |
                    |Result: %s
                    |
                    |""".stripMargin.format(pk, res)
              )

            } catch {
              case e: CompileError =>
                complete(e.message)
            }
        }
      }
    }
  }
}
