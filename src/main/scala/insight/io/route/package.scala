package insight.io

package object route {
  /** A route is the path a node is served at, as its `public:` or `private:` annotation writes it. */
  type Route = String
  val HomeRoute: Route = "/"
  val DebugRoute: Route = "/debug"
}
