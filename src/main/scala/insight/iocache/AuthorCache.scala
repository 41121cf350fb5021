package insight.iocache

import insight.io.authors.{Author, Username}

/** The known authors; of two records with one username, either may be kept. */
case class AuthorCache(authors: Set[Author]) {
  val byUsername: Map[Username, Author] = authors.map(a => a.username -> a).toMap
}
