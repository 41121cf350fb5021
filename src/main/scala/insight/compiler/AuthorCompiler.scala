/*
 * Loads author and attribution YAML documents into one AuthorCache, marshalling each author stream
 * to one entry and each attribution stream to several.
 */
package insight.compiler

import insight.iocache.AuthorCache
import insight.iohelp._
import insight.source.YamlStream
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import scala.jdk.CollectionConverters._

object AuthorCompiler {
    def compile(authorStreams : Seq[YamlStream], attrStreams : Seq[YamlStream] = Nil) : AuthorCache = {
        // One Yaml instance is shared by all streams; SafeConstructor makes loads build only
        // standard YAML types such as maps, lists and strings.
        val yaml = new Yaml(new SafeConstructor)
        AuthorCache(
            authorStreams.map(_.withStream(is => Authors.marshall(yaml.load(is)))).toSet ++
            attrStreams.flatMap(_.withStream(is => Attributed.marshall(yaml.load(is))))
        )
    }
}
