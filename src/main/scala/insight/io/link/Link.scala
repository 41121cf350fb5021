package insight.io.link

import insight.io.PathKey

/** A reference as the user wrote it, resolved by the LinkCompiler from the referring node's scope. */
case class LinkRef(pk: String)

/** An absolute link to a node of the tree, by its key. */
case class TreeLink(pk: PathKey)
