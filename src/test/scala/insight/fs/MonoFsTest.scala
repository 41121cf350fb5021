/*
 * Drives MonoFs over a git repository in a temporary folder: patch compares the work tree with a
 * commit and names edited or new subnets and changed author files, staging commits the work tree
 * without moving HEAD, and any branch but master counts as development.
 */
package insight.fs

import com.twitter.util.Await
import java.nio.file.Files
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import insight.TestStore.{git, write}

class MonoFsTest {

  @Test def patchNamesEditedAndAddedSubnetsAndTouchedAuthors(): Unit = {
    val root = Files.createTempDirectory("mono")
    write(root,
      "authors/ann.yaml" -> "username: ann\nname: Ann\n",
      "vnets/v.yaml" -> "id: v\n",
      "subnets/a/manifest.yaml" -> "id: $a\n",
      "subnets/a/a.cl" -> "space A\n",
      "subnets/b/manifest.yaml" -> "id: $b\n")
    // The branch is set to master so isDevelopment starts false whatever git's configured default
    // is.
    git(root, "-c", "init.defaultBranch=master", "init", "-q")
    git(root, "add", "-A")
    git(root, "commit", "-q", "-m", "store")
    val fs = new MonoFs(root.toString)
    val head = fs.liveDbRev
    assertTrue(fs.patch(head).isEmpty)

    write(root,
      "subnets/a/a.cl" -> "space A2\n",
      "subnets/c/manifest.yaml" -> "id: $c\n",
      "authors/ann.yaml" -> "username: ann\nname: Anne\n")
    // $a was edited and $c added, while the unchanged $b is left out; the author file is named by
    // its path.
    assertEquals(MonoFs.Patch(Set("$a", "$c"), Set("authors/ann.yaml"), Set.empty), fs.patch(head))
    assertEquals(Set("$a", "$b", "$c"), fs.activeSubnetIds)

    // The staged commit holds the work tree; HEAD, the index and the files stay as they were.
    val staged = Await.result(fs.stagePatch())
    assertTrue(fs.patch(staged).isEmpty)
    assertEquals(staged, fs.stagedRev("$a"))
    assertEquals(head, fs.liveDbRev)
    // The new subnet is still untracked in the work tree after staging.
    assertTrue(git(root, "status", "--porcelain").contains("?? subnets/c/"))
  }

  @Test def developmentIsAnyBranchButMaster(): Unit = {
    val root = Files.createTempDirectory("mono")
    write(root, "subnets/a/manifest.yaml" -> "id: $a\n")
    git(root, "-c", "init.defaultBranch=master", "init", "-q")
    git(root, "add", "-A")
    git(root, "commit", "-q", "-m", "store")
    val fs = new MonoFs(root.toString)
    assertFalse(fs.isDevelopment)
    git(root, "checkout", "-q", "-b", "dev")
    assertTrue(fs.isDevelopment)
  }
}
