/*
 * Checks MongoDocumentService's head documents and their revision history through the fixture's
 * addDoc and save. It covers version numbering, saves guarded by the original update time, merging
 * and validation, finds with options, history and recreation of past versions, counts, and
 * removal, copy and move with their exam checks. Each test starts from a cleared database, so ids
 * and per-project numbers begin at 1.
 */
package valvivel.hlt.documentservice

import com.mongodb.BasicDBObject
import com.mongodb.client.model.Filters
import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.model._
import valvivel.hlt.documentservice.model.mmexercise.MMExerciseDescriptor

import scala.collection.mutable

class DocumentServiceTest extends ServiceFixture {

  @Test def addDocumentStartsAtVersionOneWithAProjectNumberAndHistory(): Unit = {
    // projDocNum counts per project, so the second document in project 7 gets 2 while both start
    // at version 1.
    val first = addDoc(7, exercise("a", "q1"))
    val second = addDoc(7, exercise("b"))
    assertEquals(1, first.versionNum)
    assertEquals(Seq(1, 2), Seq(first.projDocNum, second.projDocNum))
    assertEquals(Some(first), svc.findHeadDocument(7, first._id))
    assertEquals(Seq(1), svc.findDocumentRevisionChangeList(7, first._id).map(_.versionNum))
  }

  @Test def saveWithoutMergeChecksTheOriginalTimeAndTheValidation(): Unit = {
    val doc = addDoc(1, exercise("a"))
    val v2 = save(doc, doc, exercise("b"))
    assertEquals((2, exercise("b")), (v2.versionNum, v2.docContent))
    // doc's time was replaced by v2's save, so passing it again as the original is refused with
    // null.
    assertNull("stale original update time", save(doc, doc, exercise("c")))
    val sameVers = save(v2, v2, exercise("d"), newVers = false)
    assertEquals(2, sameVers.versionNum)

    var seen: DDHeadDocument = null
    // The validator records the document it is shown and refuses it, so the test can see what a
    // refused save would have stored.
    val refuse = new java.util.function.Function[DDHeadDocument, Boolean] {
      def apply(d: DDHeadDocument): Boolean = { seen = d; false }
    }
    for (newVers <- Seq(true, false)) {
      Thread.sleep(2)
      assertNull(svc.saveDocument(sameVers.copy(updateTime = null, docContent = exercise("e")), sameVers.updateTime,
        false, newVers, "refused", Some(refuse)))
      // The refused candidate already carries the next version number when a new version was asked
      // for: 3, else 2.
      assertEquals((if (newVers) 3 else 2, exercise("e")), (seen.versionNum, seen.docContent))
      assertEquals("refusals leave the history", Seq(1, 2), svc.findDocumentRevisionChangeList(1, doc._id).map(_.versionNum))
    }
    val head = svc.findHeadDocument(doc._id).get
    assertEquals(sameVers, head)
    // A save after both refusals still succeeds at version 3, so a refused save leaves no lock
    // behind.
    assertEquals("unlocked after refusals", 3, save(head, head, exercise("f")).versionNum)
  }

  @Test def saveWithMergeJoinsEditsOfOtherPartsAndRefusesConflicts(): Unit = {
    val base = addDoc(1, exercise("a", "q1"))
    save(base, base, exercise("renamed", "q1"), merge = true)
    // This save starts from the stale base again. With merge, the added q2 joins the earlier
    // rename, giving version 3 with name renamed and questions q1 and q2.
    val merged = save(base, base, exercise("a", "q1", "q2"), merge = true)
    assertEquals((3, exercise("renamed", "q1", "q2")), (merged.versionNum, merged.docContent))
    assertEquals(merged, svc.findHeadDocument(base._id).get)
    // Renaming from the same base clashes with the stored rename, so the merge is refused and the
    // head stays as merged.
    assertNull(save(base, base, exercise("other", "q1"), merge = true))
    assertEquals(merged, svc.findHeadDocument(base._id).get)
  }

  @Test def findDocumentsByIdProjectIdsAndOptions(): Unit = {
    val a = addDoc(1, exercise("a"), "alpha")
    val b = addDoc(1, exercise("b"), "beta")
    val c = addDoc(2, exercise("c"), "gamma")
    assertEquals(Some(c), svc.findHeadDocument(c._id))
    assertEquals(None, svc.findHeadDocument(1, c._id))
    assertEquals(Seq(a, b), svc.findHeadDocuments(1))
    assertEquals(Seq(a, c), svc.findHeadDocuments(Seq[Integer](a._id, c._id)))
    assertEquals(Seq(b), svc.findHeadDocuments(1, Seq[Integer](b._id, c._id)))
    // Names gamma, beta and alpha sorted descending give c, b, a.
    assertEquals(Seq(c, b, a), svc.findHeadDocuments(set(1, 2), DDFindOptions(sort = Some(DDSortDetail("name", asc = false)))))
    // Skipping one and taking one, with no sort given, gives b, the second of the three.
    assertEquals(Seq(b), svc.findHeadDocuments(set(1, 2), DDFindOptions(offset = 1, limit = 1)))
    assertEquals(Seq(c), svc.findHeadDocuments(set(1, 2), DDFindOptions(query = """{"name": "gamma"}""")))
    assertEquals(Seq[Integer](a._id, b._id), svc.findHeadDocumentIds(set(1), DDFindOptions()))
  }

  @Test def lightweightDocumentsCarryTheHintedContentType(): Unit = {
    // The projection is keyed by the hint name passed to the lightweight finds and keeps only
    // three docContent fields. The result therefore equals the head with an MMExerciseDescriptor
    // built from those fields in place of the full exercise.
    svc.configureLWHDProjection("MMExerciseDescriptor",
      new BasicDBObject("docContent.name", 1).append("docContent.documentBody", 1).append("docContent.onlyFA", 1))
    val doc = addDoc(1, exercise("a", "q1"))
    val light = Seq(doc.copy(docContent = MMExerciseDescriptor("a", "<p>body</p>", onlyFA = false)))
    assertEquals(light, svc.findLightweightHeadDocuments(1, "MMExerciseDescriptor"))
    assertEquals(light, svc.findLightweightHeadDocuments(Seq[Integer](doc._id), "MMExerciseDescriptor"))
    assertEquals(light, svc.findLightweightHeadDocuments(1, Seq[Integer](doc._id), "MMExerciseDescriptor"))
  }

  @Test def revisionHistoryListsAndReturnsTheChanges(): Unit = {
    val doc = addDoc(1, exercise("a"))
    save(doc, doc, exercise("b"))
    val list = svc.findDocumentRevisionChangeList(1, doc._id)
    assertEquals(Seq((1, "add"), (2, "edit")), list.map(c => (c.versionNum, c.versionComment)))
    val newest = DDFindOptions(limit = 1, sort = Some(DDSortDetail("versionNum", asc = false)))
    assertEquals(Seq(2), svc.findDocumentRevisionChangeList(1, doc._id, newest).map(_.versionNum))
    val v2 = svc.findDocumentRevisionChanges(1, doc._id, 2).get
    // Version 2's change record holds only the changed path, docContent.name, with its new value
    // b.
    assertEquals(ObjectChange(mutable.Map("docContent" -> ObjectChange(mutable.Map("name" -> PrimitiveChange("b"))))), v2.changes)
    assertEquals(v2.changes, svc.findDocumentRevisionChangesByRevId(1, doc._id, list(1)._id).get.changes)
    assertEquals(None, svc.findDocumentRevisionChanges(2, doc._id, 2))
  }

  @Test def recreatePastRevisionsAcrossListEdits(): Unit = {
    val doc = addDoc(1, exercise("a", "q1", "q2"))
    val v2 = save(doc, doc, exercise("a", "q1", "q2", "q3"))
    val v3 = save(v2, v2, exercise("b", "q2", "q3"))
    // Version 2 appended q3, and version 3 renamed the exercise and dropped q1, so each earlier
    // list is rebuilt with its own questions.
    assertEquals(exercise("a", "q1", "q2"), svc.recreateDocumentRevisionFromVersionNum(1, doc._id, 1).get.docContent)
    assertEquals(exercise("a", "q1", "q2", "q3"), svc.recreateDocumentRevisionFromVersionNum(1, doc._id, 2).get.docContent)
    assertEquals(v3.docContent, svc.recreateDocumentRevisionFromVersionNum(1, doc._id, 3).get.docContent)
    val rev2 = svc.findDocumentRevisionChangeList(1, doc._id)(1)
    val byId = svc.recreateDocumentRevisionFromId(1, doc._id, rev2._id).get
    assertEquals((2, exercise("a", "q1", "q2", "q3")), (byId.versionNum, byId.docContent))
    assertEquals(None, svc.recreateDocumentRevisionFromVersionNum(2, doc._id, 1))
  }

  @Test def countsAndSums(): Unit = {
    addDoc(1, exercise("a"), "a")
    val b = addDoc(1, exercise("b"), "b")
    addDoc(2, exercise("c"))
    save(b, b, exercise("b2"))
    // Counts are of head documents: b's second version does not add to the 3.
    assertEquals(3L, svc.getDocumentCount())
    assertEquals(2L, svc.getDocumentCount(1, "{}"))
    assertEquals(1L, svc.getDocumentCount(1, """{"name": "b"}"""))
    assertEquals(2L, svc.getDocumentRevisionCount(1, b._id, "{}"))
    assertEquals(1L, svc.getDocumentRevisionCount(1, b._id, """{"versionComment": "edit"}"""))
    // b is in project 1, so counting its revisions under project 2 gives -1.
    assertEquals(-1L, svc.getDocumentRevisionCount(2, b._id, "{}"))
    // Sums versionNum over project 1's heads: a at 1 plus b at 2. A project with no documents
    // gives -1.
    assertEquals(3, svc.getProjectSum(1, "versionNum"))
    assertEquals(-1, svc.getProjectSum(9, "versionNum"))
  }

  @Test def removeDocumentsFromHeadAndHistoryUnlessOnAnExam(): Unit = {
    val free = addDoc(1, exercise("a"))
    val onExam = addDoc(1, exercise("b"), examIds = Seq(42))
    assertEquals(free._id, svc.removeDocument(1, free._id, 5, "gone"))
    assertEquals(None, svc.findHeadDocument(free._id))
    // No history record of the removed document stays active.
    assertEquals(0L, svc.documentHistoryDC.count(Filters.and(Filters.eq("docId", free._id), Filters.eq("active", true))))
    // onExam is listed on exam 42, so both single and batch removal refuse it and it stays in the
    // head.
    assertEquals(-1, svc.removeDocument(1, onExam._id, 5, "on an exam"))
    assertEquals(Nil, svc.removeDocuments(1, Seq[Integer](onExam._id), 5, "on an exam"))
    assertTrue(svc.findHeadDocument(onExam._id).isDefined)
  }

  @Test def copyDocumentsWithTheirRevisions(): Unit = {
    val doc = addDoc(1, exercise("a"), examIds = Seq(42))
    val v2 = save(doc, doc, exercise("b"))
    val copy = svc.copyDocument(1, 2, doc._id, 9).get
    assertEquals((2, 9, Some(1), Some(doc._id), Some(2), v2.docContent),
      (copy.projId, copy.creatorId, copy.copyFromProjId, copy.copyFromDocId, copy.copyFromDocVers, copy.docContent))
    // Exam listings are not copied: the copy's exam info is an empty list.
    assertEquals(WrappedExamInfo(DocumentExamItems(Nil)), copy.wExamInfo)
    assertEquals(Some(copy), svc.findHeadDocument(2, copy._id))
    // The revisions are copied too, so version 1 can be recreated in the new project.
    assertEquals(Seq(1, 2), svc.findDocumentRevisionChangeList(2, copy._id).map(_.versionNum))
    assertEquals(exercise("a"), svc.recreateDocumentRevisionFromVersionNum(2, copy._id, 1).get.docContent)
    assertEquals(None, svc.copyDocument(3, 2, doc._id, 9))
    assertEquals(Seq((2, 2)), svc.copyDocuments(set(1), 2, Seq[Integer](doc._id), 9).map(c => (c.projId, c.projDocNum)))
  }

  @Test def moveDocumentsRecordsTheMoveAndRefusesBadMoves(): Unit = {
    val doc = addDoc(1, exercise("a"))
    val onExam = addDoc(1, exercise("b"), examIds = Seq(42))
    val moved = svc.moveDocument(1, 2, doc._id, 8).get
    val move = moved.mostRecentMove.get
    // The move record holds the mover 8, the version moved (1) and the source and target projects.
    assertEquals((2, 8, 1, 1, 2), (moved.projId, move.moveUserId, move.mVersion, move.srcProjId, move.tgtProjId))
    assertEquals(Some(moved), svc.findHeadDocument(2, doc._id))
    assertEquals("same project", None, svc.moveDocument(2, 2, doc._id, 8))
    assertEquals("wrong source", None, svc.moveDocument(1, 3, doc._id, 8))
    assertEquals("on an exam", None, svc.moveDocument(1, 2, onExam._id, 8))
    // The batch move refuses a document listed on an exam unless that exam is in the given exam
    // set: set(7) moves nothing, while set(42) moves it.
    assertEquals(Nil, svc.moveDocuments(set(1), 2, Seq[Integer](onExam._id), set(7), 8))
    assertEquals(Seq(onExam._id), svc.moveDocuments(set(1), 2, Seq[Integer](onExam._id), set(42), 8).map(_._id))
    // Moving back makes the new move the most recent and keeps the first one in otherMoves.
    assertEquals(Seq(move), svc.moveDocument(2, 1, doc._id, 8).get.otherMoves)
  }

  @Test def clearDBEmptiesEveryCollection(): Unit = {
    val project = svc.projectDM.createProject(1, "p", TextDocument("p"))
    addDoc(project._id, exercise("a"))
    val exam = svc.examDM.createExam(project._id, 1, "x", TextDocument("x"))
    svc.examExportDM.createExamExport(exam._id, 1, 1, TextDocument("e"))
    svc.examExportDocumentDM.createExamExportDocuments(Seq(DDExamExportDocument(1, 1, 0, TextDocument("d"), active = true)))
    svc.attachmentDM.createAttachment("Project", project._id, "att", 1, TextDocument("a"))
    svc.clearDB()
    assertEquals(List(0L, 0L, 0L, 0L, 0L, 0L, 0L), List(svc.projectDM.getProjectCount(), svc.getDocumentCount(),
      svc.documentHistoryDC.count(), svc.examDM.getCount(), svc.examExportDM.getCount(), svc.examExportDocumentDM.getCount(),
      svc.attachmentDM.getCount().toLong))
    // After clearDB the next project gets _id 1, so id sequences are reset as well as collections.
    assertEquals("sequences start again", 1, svc.projectDM.createProject(1, "q", TextDocument("q"))._id)
  }
}
