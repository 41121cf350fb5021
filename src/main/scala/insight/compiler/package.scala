/*
 * Debug helpers that time a thunk in milliseconds and print the result; nest also indents output
 * by the shared depth counter i.
 */
package insight

import com.twitter.util.Stopwatch

package object compiler {
  object debug {
    val Enabled: Boolean = true

    def time[T](message: String = "Time: ")(f: () => T): T =
      if (Enabled) {
        val elapsed = Stopwatch.start()
        val res = f()
        println(message + " " + elapsed().inMillis)
        res
      } else f()

    var i: Int = 0
    def nest[T](message: String)(f: () => T): T = {
      val buffer = "  " * i
      println(buffer + message)
      i = i + 1

      var millis = 0L
      val res = if (Enabled) {
        val elapsed = Stopwatch.start()
        val r = f()
        millis = elapsed().inMillis
        r
      } else {
        f()
      }

      // This line is reached only if f returns normally, so a throwing f leaves i raised and
      // indents later output more deeply.
      i = i - 1
      println(buffer + "= " + millis)

      res
    }
  }
}
