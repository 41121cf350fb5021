/*
 * Usernames are plain strings; Author, Props and manifests all share them.
 */
package insight.io

package object authors {
  type Username = String
}
