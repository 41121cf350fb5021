package insight.io.authors

/** One author, from an author file or an attribution list. */
case class Author(username: Username, name: String)
