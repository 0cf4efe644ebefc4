/*
 * Checks the attachment store across areas named by a type string and an id. It covers versioned
 * updates guarded by the previous update time, finds and counts per area, and removals that skip
 * attachments of another area.
 */
package valvivel.hlt.documentservice

import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.model._

class AttachmentDMTest extends ServiceFixture {
  private val adm = svc.attachmentDM

  @Test def createUpdateFindCountAndRemoveAttachments(): Unit = {
    val a = adm.createAttachment("Exam", 1, "a", 1, TextDocument("v1"))
    val b = adm.createAttachment("Exam", 2, "b", 1, TextDocument("b"))
    val c = adm.createAttachment("Project", 1, "c", 1, TextDocument("c"))
    // Waits so the update gets a later time than creation, which makes a.updateTime stale
    // afterwards.
    Thread.sleep(2)
    val a2 = adm.updateAttachment(a._id, a.updateTime, 2, "a2", TextDocument("v2"))
    assertEquals((2, "a2", TextDocument("v2"), Seq(DDAttachmentVersion("a", a.updateTime, 1, 1, TextDocument("v1")))),
      (a2.versionNum, a2.name, a2.content, a2.prevVersions))
    assertNull("stale update time", adm.updateAttachment(a._id, a.updateTime, 2, "stale", TextDocument("x")))
    assertEquals(Some(a2), adm.findAttachment(a._id))
    assertEquals(Seq(a2), adm.findAttachments("Exam", 1))
    assertEquals(Seq(a2), adm.findAttachments("Exam", 1, DDFindOptions(query = """{"name": "a2"}""")))
    assertEquals(Seq(b, a2), adm.findAttachments("Exam", Seq[Integer](1, 2), DDFindOptions(sort = Some(DDSortDetail("name", asc = false)))))
    assertEquals(byId(a._id -> "a2", b._id -> "b"), adm.findIDNamePairs("Exam", Seq[Integer](1, 2), DDFindOptions()))
    // Expected counts: 3 in all, 1 in Exam 1, 0 named a since it was renamed, and 2 across Exam 1
    // and Exam 2.
    assertEquals(Seq(3, 1, 0, 2), Seq(adm.getCount(), adm.getCount("Exam", 1), adm.getCount("Exam", 1, """{"name": "a"}"""),
      adm.getCount("Exam", Seq[Integer](1, 2), "{}")))

    assertEquals(b._id, adm.removeAttachment("Exam", 2, b._id, 1, "gone"))
    // c lives in the Project area, so removing it through Exam 2 gives -1 and leaves it stored.
    assertEquals("another area", -1, adm.removeAttachment("Exam", 2, c._id, 1, "gone"))
    assertEquals(Seq[Integer](a._id), adm.removeAttachments("Exam", 1, Seq[Integer](a._id, c._id), 1, "gone"))
    assertEquals(Seq(c), adm.findAttachments("Project", Seq[Integer](1), DDFindOptions()))
    assertEquals(1, adm.getCount())
  }
}
