/*
 * Checks the project store. It covers updates guarded by the update time, finds and counts, and
 * copying a project with its documents, exams and attachments. It also covers moving project
 * contents into another project, and removal that takes the dependent records with the project.
 */
package valvivel.hlt.documentservice

import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.model._

class ProjectDMTest extends ServiceFixture {
  private val pdm = svc.projectDM

  @Test def createUpdateAndFindProjects(): Unit = {
    val p = pdm.createProject(1, "alpha", TextDocument("a"))
    val q = pdm.createProject(1, "beta", TextDocument("b"))
    Thread.sleep(2)
    val updated = pdm.updateProject(p.updateTime, 2, p.copy(name = "alpha2"))
    // The update takes the new name and updater but keeps the creation time.
    assertEquals(("alpha2", 2, p.createTime), (updated.name, updated.updaterId, updated.createTime))
    assertNull("stale update time", pdm.updateProject(p.updateTime, 2, p.copy(name = "stale")))
    assertEquals(Some(updated), pdm.findProject(p._id))
    assertEquals(Seq(updated, q), pdm.findProjects())
    assertEquals(Seq(q), pdm.findProjects(Seq[Integer](q._id)))
    assertEquals(Seq(q), pdm.findProjects(DDFindOptions(query = """{"name": "beta"}""")))
    // findLightweightProjects honours the sort as findProjects does, putting beta before alpha2
    // when descending.
    assertEquals(Seq(q, updated), pdm.findLightweightProjects(DDFindOptions(sort = Some(DDSortDetail("name", asc = false)))))
    assertEquals(Seq(updated, q), pdm.findLightweightProjects())
    assertEquals(byId(p._id -> "alpha2", q._id -> "beta"), pdm.findIDNamePairs(DDFindOptions()))
    assertEquals(2L, pdm.getProjectCount())
    assertEquals(1L, pdm.getProjectCount("""{"name": "beta"}"""))
  }

  @Test def copyProjectWithDocumentsExamsAndAttachments(): Unit = {
    val p = pdm.createProject(1, "p", TextDocument("p"))
    val doc = addDoc(p._id, exercise("a"), examIds = Seq(42))
    val exam = svc.examDM.createExam(p._id, 1, "x", TextDocument("x"))
    svc.attachmentDM.createAttachment("Exam", exam._id, "exam att", 1, TextDocument("xa"))
    svc.attachmentDM.createAttachment("Project", p._id, "project att", 1, TextDocument("pa"))

    val copy = pdm.copyProject(p._id, 5, p)
    assertEquals(Some(copy), pdm.findProject(copy._id))
    assertEquals((Some(p._id), 5), (copy.copyFromProjId, copy.creatorId))
    val docs = svc.findHeadDocuments(copy._id)
    // Unlike copyDocument, copying a whole project keeps each document's projDocNum and exam info.
    assertEquals(Seq((doc.docContent, doc.projDocNum, doc.wExamInfo)), docs.map(d => (d.docContent, d.projDocNum, d.wExamInfo)))
    val exams = svc.examDM.findExams(copy._id)
    assertEquals(Seq(("x", exam.projExamNum, Some(exam._id))), exams.map(x => (x.name, x.projExamNum, x.copyFromExamId)))
    // Attachments of the copied exam are found under the new exam's id, and project attachments
    // under the new project's.
    assertEquals(Seq("exam att"), svc.attachmentDM.findAttachments("Exam", exams.head._id).map(_.name))
    assertEquals(Seq("project att"), svc.attachmentDM.findAttachments("Project", copy._id).map(_.name))
    assertEquals("numbering goes on from the original", 2, addDoc(copy._id, exercise("b")).projDocNum)
  }

  @Test def moveProjectContentsRenumbersExamsAndUpdatesTheDestination(): Unit = {
    val src = pdm.createProject(1, "src", TextDocument("s"))
    val dest = pdm.createProject(1, "dest", TextDocument("d"))
    val docs = Seq(addDoc(src._id, exercise("a")), addDoc(src._id, exercise("b"), examIds = Seq(42)))
    val destExam = svc.examDM.createExam(dest._id, 1, "dest exam", TextDocument("x"))
    val srcExam = svc.examDM.createExam(src._id, 1, "src exam", TextDocument("y"))
    Thread.sleep(2)
    // A destination whose update time does not match the stored one makes the move return false,
    // and the source keeps both documents.
    assertFalse("stale destination", pdm.moveProjectContents(set(src._id), dest.copy(updateTime = new java.util.Date(0)), 9))
    assertEquals(docs.map(_._id), svc.findHeadDocuments(src._id).map(_._id))

    // The move also saves the given destination, here with a new name. It moves the documents even
    // when one is listed on an exam.
    assertTrue(pdm.moveProjectContents(set(src._id), dest.copy(name = "dest2"), 9))
    assertEquals("dest2", pdm.findProject(dest._id).get.name)
    assertEquals(docs.map(_._id), svc.findHeadDocuments(dest._id).map(_._id))
    assertEquals(Nil, svc.findHeadDocuments(src._id))
    val exams = svc.examDM.findExams(dest._id)
    // Source exams are renumbered after the destination's: dest exam keeps 1 and src exam becomes
    // 2.
    assertEquals(Seq((destExam._id, 1), (srcExam._id, 2)), exams.map(x => (x._id, x.projExamNum)))
    // Updating with srcExam's creation time succeeds, so the moved exam is unlocked and its update
    // time is unchanged.
    assertNotNull("moved exam is unlocked", svc.examDM.updateUnlockedExam(srcExam.updateTime, 9, exams(1)))
  }

  @Test def removeProjectsByIdsAndByQueryWithTheirContents(): Unit = {
    val p = pdm.createProject(1, "p", TextDocument("p"))
    val q = pdm.createProject(1, "q", TextDocument("q"))
    val doc = addDoc(p._id, exercise("a"))
    val exam = svc.examDM.createExam(p._id, 1, "x", TextDocument("x"))
    svc.examExportDM.createExamExport(exam._id, 100, 1, TextDocument("e"))
    svc.attachmentDM.createAttachment("Exam", exam._id, "xa", 1, TextDocument("xa"))
    svc.attachmentDM.createAttachment("Project", p._id, "pa", 1, TextDocument("pa"))

    // Removing p removes its documents, its exam, the exam's export and both attachments, leaving
    // q.
    assertEquals(p._id, pdm.removeProject(p._id, 1, "gone"))
    assertEquals((None, None, None, None), (pdm.findProject(p._id), svc.findHeadDocument(doc._id),
      svc.examDM.findExam(exam._id), svc.examExportDM.findExamExport(100)))
    assertEquals(0, svc.attachmentDM.getCount())
    // removeProjects selects projects by query and returns the removed ids.
    assertEquals(Seq[Integer](q._id), pdm.removeProjects("""{"name": "q"}""", 1, "gone"))
    assertEquals(0L, pdm.getProjectCount())
  }
}
