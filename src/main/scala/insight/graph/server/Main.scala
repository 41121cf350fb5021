/*
 * Builds a GraphServer over a git-checkout store and a folder-based cloud store, and initializes
 * it as Local. Only after that does it bind the HTTP routes on loopback at the given port.
 */
package insight.graph.server

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import com.twitter.logging.{ConsoleHandler, Level, Logger, LoggerFactory}
import insight.cloud.Environment
import insight.fs.{CloudFs, MonoFs}
import insight.graph.server.http.GraphServerHttp

/** Starts the graph server on 127.0.0.1: `Main <mono store: a git work tree> <cloud store folder> <port>`. */
object Main {
  def main(args: Array[String]): Unit = {
    // Anything but exactly three arguments throws a MatchError before either store is opened.
    val Array(monoStore, cloudStore, port) = args
    implicit val logger: Logger = LoggerFactory(level = Some(Level.INFO), handlers = List(ConsoleHandler()))()
    val server = GraphServer(new MonoFs(monoStore), new CloudFs(cloudStore))
    server.initialize(Environment.Local)
    implicit val system: ActorSystem = ActorSystem("insight")
    Http().newServerAt("127.0.0.1", port.toInt).bind(GraphServerHttp.routes(server))
    println(s"Serving on http://127.0.0.1:$port/graph")
  }
}
