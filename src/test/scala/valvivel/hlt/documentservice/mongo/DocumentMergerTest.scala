/*
 * Checks that DocumentMerger finds the changes between two versions of a document, applies them
 * back, and merges two concurrent edits of one base. Most cases go through storedAndApplied, which
 * passes the changes through ChangeSerializer to JSON text and back. That round trip must keep
 * every kind of change: primitive values including null, removed keys, positional list edits, and
 * lists keyed by each element's "name". The merge cases give two dated revisions and check both
 * the joined result and that clashing edits leave the base unchanged.
 */
package valvivel.hlt.documentservice.mongo

import java.util.Date

import com.mongodb.{BasicDBList, BasicDBObject}
import com.mongodb.util.JSON
import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.ServiceFixture
import valvivel.hlt.documentservice.model.{DeleteChange, IdListChange, ObjectChange, PrimitiveChange}

import scala.collection.mutable

class DocumentMergerTest {
  private val merger = new DocumentMerger()
  /**
   * The date format comes from the shared service fixture, so serialized changes use the same
   * format the service writes.
   */
  private val changeSerializer = new ChangeSerializer(ServiceFixture.service.serializer.dateFormat)

  private def dbo(json: String) = JSON.parse(json).asInstanceOf[BasicDBObject]

  /** Stores the changes as the history does and reads them back before applying them. */
  private def storedAndApplied(orig: BasicDBObject, rev: BasicDBObject): BasicDBObject = {
    // Rendering to a string and parsing it again means only what the serializer actually writes
    // reaches applyObjectChanges.
    val stored = dbo(changeSerializer.toDBObject(merger.findChanges(orig, rev)).toString)
    merger.applyObjectChanges(changeSerializer.oChangeFromDBO(stored), orig)
  }

  @Test def objectAndPositionalListChangesApplyAfterStorage(): Unit = {
    val orig = dbo("""{"name": "a", "docContent": {"title": "t", "tags": ["x", "y", "v"], "gone": 1}, "updaterId": 1}""")
    val rev = dbo("""{"name": "b", "docContent": {"title": "t", "tags": ["x", "z"], "added": true}, "updaterId": 2}""")
    val changes = merger.findChanges(orig, rev)
    assertEquals("ignored keys are not compared", Set("name", "docContent"), changes.cMap.keySet)
    // findChanges skips updaterId, so applying the changes keeps the original value 1, and the
    // expectation is set to match.
    rev.put("updaterId", int2Integer(1))
    assertEquals(rev, merger.applyObjectChanges(changes, orig))
    assertEquals(rev, storedAndApplied(orig, rev))
    val unnamed = dbo("""{"docContent": {"qa": [{"t": 1}, {"name": "q2"}]}}""")
    val named = dbo("""{"docContent": {"qa": [{"name": "q1"}, {"name": "q2"}]}}""")
    // The first original element has no "name" key, yet applying the stored changes must still
    // reproduce the revision exactly.
    assertEquals("id key missing in orig", named, storedAndApplied(unnamed, named))
    val setToNull = new ObjectChange(mutable.Map("title" -> PrimitiveChange(null)))
    assertEquals(dbo("""{"title": null}"""), merger.applyObjectChanges(
      changeSerializer.oChangeFromDBO(dbo(changeSerializer.toDBObject(setToNull).toString)), dbo("""{"title": "t"}""")))
    val grown = dbo("""{"name": "a", "docContent": {"title": "t", "tags": ["x", "y", "v", "w", "u"], "gone": 1}, "updaterId": 1}""")
    // Growing tags from 3 to 5 elements checks that appended positions beyond the original length
    // survive storage.
    assertEquals(grown, storedAndApplied(orig, grown))
  }

  @Test def idKeyedListsMatchElementsById(): Unit = {
    val orig = dbo("""{"qa": [{"name": "q1", "t": 1}, {"name": "q2", "t": 2}, {"name": "q3", "t": 3}]}""")
    val rev = dbo("""{"qa": [{"name": "q2", "t": 20}, {"name": "q3", "t": 3}, {"name": "q4", "t": 4}]}""")
    assertEquals(rev, storedAndApplied(orig, rev))
    val firstDeleted = dbo("""{"qa": [{"name": "q2", "t": 2}, {"name": "q3", "t": 3}]}""")
    val secondChanged = dbo("""{"qa": [{"name": "q1", "t": 1}, {"name": "q2", "t": 20}, {"name": "q3", "t": 3}]}""")
    // Deleting q1 and changing q2 touch different ids, so the merge raises no conflict and both
    // edits apply.
    val merged = merger.findAndMergeChanges(orig, firstDeleted, new Date(1000), secondChanged, new Date(2000)).mergedChanges
    assertFalse(merged.hasConflicts)
    assertEquals(dbo("""{"qa": [{"name": "q2", "t": 20}, {"name": "q3", "t": 3}]}"""), merger.applyObjectChanges(merged, orig))

    val restored = IdListChange("name")
    restored.put(2, "q3", DeleteChange())
    // The expected list still contains q3, so restore replaces the entry put at position 2 rather
    // than adding to it.
    restored.restore(mutable.Map("q1" -> DeleteChange()), mutable.Map(0 -> "q1"), Nil)
    assertEquals("restore replaces the positions", JSON.parse("""[{"name": "q2", "t": 2}, {"name": "q3", "t": 3}]"""),
      merger.applyIdListChanges(restored, orig.get("qa").asInstanceOf[BasicDBList]))
  }

  @Test def mergeJoinsDisjointChangesInTimeOrderAndKeepsConflictsOut(): Unit = {
    val base = dbo("""{"name": "a", "qa": [{"name": "q1", "t": 1}], "list": [1, 2]}""")
    val earlier = dbo("""{"name": "b", "qa": [{"name": "q1", "t": 1}], "list": [1, 2, "y"]}""")
    val later = dbo("""{"name": "a", "qa": [{"name": "q1", "t": 5}], "list": [1, 3, "x"]}""")
    // The later revision is passed first, yet "y" (dated 1000) lands before "x" (dated 2000), so
    // appends are ordered by date, not by argument order.
    val merged = merger.findAndMergeChanges(base, later, new Date(2000), earlier, new Date(1000))
    assertFalse(merged.mergedChanges.hasConflicts)
    assertEquals(dbo("""{"name": "b", "qa": [{"name": "q1", "t": 5}], "list": [1, 3, "y", "x"]}"""),
      merger.applyObjectChanges(merged.mergedChanges, base))

    val sameName = dbo("""{"name": "c", "qa": [{"name": "q1", "t": 1}], "list": [1, 2]}""")
    val sameElement = dbo("""{"name": "a", "qa": [{"name": "q1", "t": 6}], "list": [1, 2]}""")
    val elementDeleted = dbo("""{"name": "a", "qa": [], "list": [1, 2]}""")
    val samePosition = dbo("""{"name": "a", "qa": [{"name": "q1", "t": 1}], "list": [1, 4]}""")
    // Each pair edits the same key, the same id-keyed element (edit against edit, or edit against
    // delete), or the same list position.
    for ((one, other) <- Seq(earlier -> sameName, later -> sameElement, later -> elementDeleted, later -> samePosition)) {
      val conflicting = merger.findAndMergeChanges(base, one, new Date(1000), other, new Date(2000)).mergedChanges
      assertTrue(other.toString, conflicting.hasConflicts)
      // A conflicting change set returns the very same base instance, not a modified copy.
      assertSame(base, merger.applyObjectChanges(conflicting, base))
    }
  }
}
