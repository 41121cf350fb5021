package insight.io

package object xref {
  /** A cross-subnet reference to a node: (the referring node's key, what the target must be). */
  type Xref = (PathKey, TypeRequirement.Kind)
}
