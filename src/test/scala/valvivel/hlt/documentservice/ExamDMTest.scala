/*
 * Checks the exam store and its exports. It covers per-project exam numbers and updates guarded by
 * the update time. It also covers a lock that blocks unlocked updates until one of the unlock
 * calls, and copying with attachments. Removal takes exports, export documents and attachments
 * with the exam, and export documents get their ids handed out in consecutive blocks.
 */
package valvivel.hlt.documentservice

import java.util.Date

import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.model._

class ExamDMTest extends ServiceFixture {
  private val edm = svc.examDM
  private val adm = svc.attachmentDM

  @Test def createUpdateAndFindExams(): Unit = {
    val x = edm.createExam(1, 1, "midterm", TextDocument("a"))
    val y = edm.createExam(1, 1, "final", TextDocument("b"))
    val z = edm.createExam(2, 1, "quiz", TextDocument("c"))
    // projExamNum counts per project: x and y in project 1 get 1 and 2, and z in project 2 gets 1.
    assertEquals(Seq(1, 2, 1), Seq(x, y, z).map(_.projExamNum))
    Thread.sleep(2)
    val u = edm.updateUnlockedExam(x.updateTime, 3, x.copy(name = "mid"))
    assertEquals(("mid", 3), (u.name, u.updaterId))
    assertNull("stale update time", edm.updateUnlockedExam(x.updateTime, 3, x.copy(name = "stale")))
    assertEquals(Some(u), edm.findExam(x._id))
    assertEquals(Seq(u, y), edm.findExams(1))
    assertEquals(Seq(u, z), edm.findExams(set(x._id, z._id)))
    assertEquals(Seq(y), edm.findExams(1, DDFindOptions(query = """{"name": "final"}""")))
    // Names quiz, mid and final sorted descending and cut to two give z then u.
    assertEquals(Seq(z, u), edm.findExams(set(1, 2), DDFindOptions(limit = 2, sort = Some(DDSortDetail("name", asc = false)))))
    assertEquals(Seq(u, y), edm.findLightweightExams(1))
    assertEquals(byId(x._id -> "mid", y._id -> "final"), edm.findIDNamePairs(set(1), DDFindOptions()))
    assertEquals(byId(x._id -> DDExamTuple(1, x._id, "mid"), z._id -> DDExamTuple(2, z._id, "quiz")),
      edm.findExamTuples(set(1, 2), DDFindOptions(query = """{"name": {"$ne": "final"}}""")))
    assertEquals(Seq(3L, 2L, 1L), Seq(edm.getCount(), edm.getCount(1), edm.getCount(1, """{"name": "final"}""")))
  }

  @Test def lockVerifyUpdateAndUnlock(): Unit = {
    val x = edm.createExam(1, 1, "x", TextDocument("a"))
    // A time one millisecond before the stored one is stale, so the lock is refused; the next line
    // shows that this refusal left the exam unlocked.
    assertNull("stale time", edm.lockExamAndVerifyCurrent(x._id, new Date(x.updateTime.getTime - 1)))
    assertEquals("the stale lock was released", x, edm.lockExamAndVerifyCurrent(x._id, x.updateTime))
    assertNull("already locked", edm.lockExamAndVerifyCurrent(x._id, x.updateTime))
    // While the exam is locked, updateUnlockedExam refuses even with the current time.
    assertNull("locked exams take no unlocked update", edm.updateUnlockedExam(x.updateTime, 2, x.copy(name = "no")))
    Thread.sleep(2)
    val updated = edm.unlockExamAndUpdate(x.updateTime, 2, x.copy(name = "done"))
    assertEquals(("done", 2), (updated.name, updated.updaterId))

    assertNotNull(edm.lockExamAndVerifyCurrent(x._id, updated.updateTime))
    Thread.sleep(2)
    // This unlock keeps the stored content and only sets the updater and a new update time.
    val touched = edm.unlockExamAndUpdate(x._id, 7)
    assertEquals(("done", 7), (touched.name, touched.updaterId))
    assertTrue(touched.updateTime.after(updated.updateTime))

    // With a null time the lock is taken without the time check.
    assertNotNull(edm.lockExamAndVerifyCurrent(x._id, null))
    assertEquals(touched, edm.unlockExam(x._id))
    // unlockExam returns the exam when it was locked and null otherwise.
    assertNull("not locked", edm.unlockExam(x._id))
  }

  @Test def copyExamWithItsAttachments(): Unit = {
    val x = edm.createExam(1, 1, "x", TextDocument("a"))
    adm.createAttachment("Exam", x._id, "att", 1, TextDocument("att"))
    // The copy goes to project 2 as its first exam, records its source, and takes the given name
    // and content. Its attachments are copied too, and they note the source exam as
    // copyFromAreaId.
    val copy = edm.copyExam(1, x._id, 2, 9, "copy", TextDocument("b"))
    assertEquals((2, 1, Some(1), Some(x._id), "copy", TextDocument("b")),
      (copy.projId, copy.projExamNum, copy.copyFromProjId, copy.copyFromExamId, copy.name, copy.content))
    assertEquals(Some(copy), edm.findExam(copy._id))
    assertEquals(Seq(("att", Some(x._id))), adm.findAttachments("Exam", copy._id).map(a => (a.name, a.copyFromAreaId)))
  }

  @Test def removeExamsWithExportsAndAttachmentsAndMoveExams(): Unit = {
    val x = edm.createExam(1, 1, "x", TextDocument("a"))
    val y = edm.createExam(1, 1, "y", TextDocument("b"))
    val z = edm.createExam(2, 1, "z", TextDocument("c"))
    svc.examExportDM.createExamExport(x._id, 100, 1, TextDocument("e"))
    svc.examExportDocumentDM.createExamExportDocuments(Seq(DDExamExportDocument(100, 1, 0, TextDocument("d"), active = true)))
    adm.createAttachment("Exam", x._id, "att", 1, TextDocument("att"))
    assertEquals(x._id, edm.removeExam(1, x._id, 1, "gone"))
    // Removing x also removes its export, the export documents of export 100, and its attachment.
    assertEquals((None, None, 0L, 0), (edm.findExam(x._id), svc.examExportDM.findExamExport(100),
      svc.examExportDocumentDM.getCount(), adm.getCount()))
    // Only y is in project 1, so one exam moves and project 2 then holds y and z.
    assertEquals(1, edm.moveExams(set(1), 2, set(y._id, z._id)))
    assertEquals(Seq(y._id, z._id), edm.findExams(2).map(_._id))
  }

  @Test def removingExamsFromAnotherProjectRemovesNothing(): Unit = {
    val x = edm.createExam(1, 1, "x", TextDocument("a"))
    val export = svc.examExportDM.createExamExport(x._id, 100, 1, TextDocument("e"))
    adm.createAttachment("Exam", x._id, "att", 1, TextDocument("att"))
    // x is in project 1, so removing it under project 2 removes nothing and keeps its export and
    // attachment.
    assertEquals(Nil, edm.removeExams(set(2), Seq[Integer](x._id), 1, "wrong project"))
    assertEquals((Some(x), Some(export), 1), (edm.findExam(x._id), svc.examExportDM.findExamExport(100), adm.getCount()))
  }

  @Test def createFindAndCountExamExports(): Unit = {
    val eedm = svc.examExportDM
    val a = eedm.createExamExport(5, 100, 1, TextDocument("a"))
    val b = eedm.createExamExport(5, 101, 1, TextDocument("b"))
    eedm.createExamExport(6, 102, 1, TextDocument("c"))
    assertEquals(Some(a), eedm.findExamExport(100))
    assertEquals(Seq(a, b), eedm.findExamExports(5))
    assertEquals(Seq(b), eedm.findExamExports(5, DDFindOptions(limit = 1, sort = Some(DDSortDetail("_id", asc = false)))))
    assertEquals(Seq(3L, 2L, 1L), Seq(eedm.getCount(), eedm.getCount(5), eedm.getCount(5, """{"content.text": "b"}""")))
  }

  @Test def examExportDocumentsClaimTheirIdsAsOneBlock(): Unit = {
    val eeddm = svc.examExportDocumentDM
    def exportDoc(exportId: Int, docId: Int) = DDExamExportDocument(exportId, docId, 0, TextDocument("d" + docId), active = true)
    assertEquals(3, eeddm.createExamExportDocuments(Seq(exportDoc(100, 1), exportDoc(100, 2), exportDoc(101, 1))))
    // The second batch gets _id 4, right after the three ids of the first, so export 100 lists ids
    // 1, 2 and 4.
    assertEquals(1, eeddm.createExamExportDocuments(Seq(exportDoc(100, 3))))
    assertEquals(Seq((1, 1), (2, 2), (4, 3)), eeddm.findExamExportDocuments(100, DDFindOptions()).map(d => (d._id, d.docId)))
    assertEquals(Seq(3), eeddm.findExamExportDocuments(101, 1).map(_._id))
    // The stored export document equals the one given, with the 0 _id replaced by the assigned 2.
    assertEquals(Some(exportDoc(100, 2).copy(_id = 2)), eeddm.findExamExportDocument(2))
    assertEquals(Seq(4L, 3L, 1L), Seq(eeddm.getCount(), eeddm.getCount(100), eeddm.getCount(100, """{"docId": 2}""")))
  }
}
