package insight.cloud

import com.twitter.util.Stopwatch

/** Runs `f`, prints `msg` with the elapsed milliseconds, and returns `f`'s value. */
def time[T](msg: String)(f: => T): T = {
  val elapsed = Stopwatch.start()
  val result = f
  println(msg + " " + elapsed().inMillis)
  result
}

/** Where the server runs. Locally the first failed compile is rethrown instead of retried. */
enum Environment {
  case Local, Deployed
}
