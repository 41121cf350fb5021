package insight.io.prop

import insight.io.authors.Username

/** A node's props in one vnet: its own (local) values and those summed over its downstreams. */
case class Props(
  localLength: Int = 0,
  length: Int = 0,
  localAsserts: AssertCounts.Asserts = Map.empty,
  asserts: AssertCounts.Asserts = Map.empty,
  localModelCount: Int = 0,
  modelCount: Int = 0,
  localAttributions: Set[Username] = Set.empty,
  attributions: Seq[(Username, Int)] = Nil)

object Props {
  val Empty: Props = Props()
}

object AssertCounts {
  type Asserts = Map[insight.io.ast.Assert.Kind, Int]
}
