package insight.iocache

/** One compiled state of the whole network: every cache, as built together. */
case class Compilation(
  version: Version,
  authors: AuthorCache,
  manifests: ManifestCache,
  ast: AstCache,
  caseInsensitiveAst: CaseInsensitiveAstCache,
  links: LinkCache,
  xrefs: XrefCache,
  linkedAst: LinkedAstCache,
  annotations: AnnotationCache,
  routes: RouteCache,
  index: IndexCache,
  derivedEdges: DerivedEdgeCache,
  props: PropCache,
  stats: CompileStats)

/** What a compile took and how much it compiled. */
case class CompileStats(times: CompileTimes, authors: Int, subnets: Int, vnets: Int)

/** The milliseconds each step of a compile took. */
case class CompileTimes(
  authors: Long,
  manifest: Long,
  ast: Long,
  caseInsensitiveAst: Long,
  link: Long,
  xref: Long,
  linkedAst: Long,
  annotation: Long,
  route: Long,
  index: Long,
  derivedEdge: Long,
  prop: Long)

/** The revision a compilation was made from: the live db revision, or the staged revisions. */
sealed trait Version {
  def ref: String
}

object Version {
  case class Live(ref: String) extends Version
  case class Staged(ref: String) extends Version
}
