package insight.iohelp

/** Annotation keys with a value (`key: value` lines). */
object Field {
  val Name = "name"
  val Lead = "lead"
  val Title = "title"
  val Subtitle = "subtitle"
  val Author = "author"
  val Text = "text"
  val Public = "public"
  val Private = "private"
  val Caption = "caption"
  val Index = "index"
}

/** Annotation keys that count by being there (`home:`, `debug:`, and the `—` stub line). */
object Flag {
  val Stub = "stub"
  val Home = "home"
  val Debug = "debug"
}
