package valvivel.hlt.documentservice.dm

import java.util.Date

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.{Map => CMap}
import valvivel.hlt.documentservice.model.DDExam
import valvivel.hlt.documentservice.model.DDExamTuple
import valvivel.hlt.documentservice.model.DDFindOptions

trait ExamDM extends DataManager {
  /**
   * An exam gets two numbers: a global id and a number counted within its project. It starts
   * active, with no copy source.
   */
  def createExam(projId: Int, creatorId: Int, name: String, examSpec: AnyRef): DDExam = {
    val createTime = new Date()
    val xid = createId(IdField.Exam)
    val projExamNum = createProjNum(projId, ProjectNumber.Exam)
    val exam = new DDExam(projId, xid, projExamNum, name, createTime, creatorId,
      createTime, creatorId, examSpec, None, None, true)
    doAddExam(exam)
  }

  /**
   * Every field except update time and updater is taken from updatedExam as given. lastUpdateTime
   * is passed to the store for its update check.
   */
  def updateUnlockedExam(lastUpdateTime: Date, currUpdaterId: Int, updatedExam: DDExam): DDExam = {
    val currUpdateTime = new Date()
    val exam = new DDExam(
      updatedExam.projId, updatedExam._id, updatedExam.projExamNum, updatedExam.name, updatedExam.createTime, updatedExam.creatorId,
      currUpdateTime, currUpdaterId, updatedExam.content, updatedExam.copyFromProjId, updatedExam.copyFromExamId, updatedExam.active
    )
    doStoreExam(exam, lastUpdateTime, lockedExam = false)
  }

  /**
   * Builds the same exam as updateUnlockedExam. The only difference is that the store is told the
   * exam is locked.
   */
  def unlockExamAndUpdate(lastUpdateTime: Date, currUpdaterId: Int, updatedExam: DDExam): DDExam = {
    val currUpdateTime = new Date()
    val exam = new DDExam(
      updatedExam.projId, updatedExam._id, updatedExam.projExamNum, updatedExam.name, updatedExam.createTime, updatedExam.creatorId,
      currUpdateTime, currUpdaterId, updatedExam.content, updatedExam.copyFromProjId, updatedExam.copyFromExamId, updatedExam.active
    )
    doStoreExam(exam, lastUpdateTime, lockedExam = true)
  }

  def copyExam(
    projId:      Int,
    origExamId:  Int,
    tgtProjId:   Int,
    copyUserId:  Int,
    name:        String,
    updExamSpec: AnyRef
  ): DDExam = {
    val createTime = new Date()
    val xid = createId(IdField.Exam)
    // Both the id and the project-scoped number come from the target project, not the source. So a
    // copy is numbered as a new exam of tgtProjId.
    val projExamNum = createProjNum(tgtProjId, ProjectNumber.Exam)
    val exam = new DDExam(
      tgtProjId, xid, projExamNum, name, createTime, copyUserId,
      createTime, copyUserId, updExamSpec, Some(projId), Some(origExamId), true
    )
    // The new exam is stored before completeExamCopy runs, and completeExamCopy receives the
    // stored result. The copy source is recorded in copyFromProjId and copyFromExamId.
    val newExam = doAddExam(exam)
    completeExamCopy(newExam, origExamId, copyUserId)
  }

  def completeExamCopy(newExam: DDExam, origExamId: Int, copyUserId: Int): DDExam

  def lockExamAndVerifyCurrent(xid: Int, lastUpdated: Date): DDExam

  def unlockExamAndUpdate(xid: Int, updaterId: Int): DDExam

  def unlockExam(xid: Int): DDExam

  def removeExam(projId: Int, examId: Int, removerId: Int, comment: String): Int

  def removeExams(projIds: mutable.Set[Integer], examIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer]

  /**
    * Updates the projId field on all exams with the given examIds.
    * Does not verify that all the examIds are found in the srcProjIds.
    *
    * @param srcProjIds Move exam only if it matches one of these source project ids.
    * @param examIds    Exams to be moved if they match one of the source project ids.
    * @return The number of exams that were updated.
    */
  def moveExams(srcProjIds: mutable.Set[Integer], tgtProjId: Int, examIds: mutable.Set[Integer]): Int

  protected def doAddExam(exam: DDExam): DDExam

  protected def doStoreExam(exam: DDExam, lastUpdateTime: Date, lockedExam: Boolean): DDExam

  /**
    * Returns None if the id is not found.
    */
  def findExam(id: Int): Option[DDExam]

  /**
    * Also see the other findExams() methods that allow paging, querying, etc.
    *
    * @return The exams in this project, not including content.
    */
  def findExams(projId: Int): Seq[DDExam]

  def findExams(projId: Int, spec: DDFindOptions): Seq[DDExam]

  /**
    * @return The exams in these projects, not including content.
    */
  def findExams(projIds: mutable.Set[Integer], spec: DDFindOptions): Seq[DDExam]

  /**
    * @return The exams with these ids, not including unlocked status.
    */
  def findExams(examIds: mutable.Set[Integer]): Seq[DDExam]

  /**
    * @return The exams in this project, not including content or unlocked status.
    */
  def findLightweightExams(projId: Int): Seq[DDExam]

  /**
    * @return The exams in this project, not including content or unlocked status.
    */
  def findLightweightExams(projId: Int, spec: DDFindOptions): Seq[DDExam]

  /**
    * Get (id, name) pairs
    */
  def findIDNamePairs(projIds: mutable.Set[Integer], opts: DDFindOptions): CMap[Integer, String]

  /**
    * @return The exam tuples in these projects, by exam id.
    */
  def findExamTuples(projIds: mutable.Set[Integer], opts: DDFindOptions): CMap[Integer, DDExamTuple]

  /**
    * @return The number of exams.
    */
  def getCount(): Long

  /**
    * @return The number of exams in this project.
    */
  def getCount(projId: Int): Long

  /** @return The number of exams in this project that match the query.
    */
  def getCount(projId: Int, query: String): Long

  /** @return The number of exams in these projects that match the query.
    */
  def getCount(projIds: mutable.Set[Integer], query: String): Long

  // ------------------------------------------------------------
  // Java-friendly signatures
  // ------------------------------------------------------------

  def jGetCount(projIds: java.util.Set[Integer], query: String): Long = {
    // asScala on a java.util.Set yields a mutable.Set, which is why the Scala signatures take
    // mutable.Set.
    getCount(projIds.asScala, query)
  }

  /**
   * Java callers get null in place of None when the id is not found.
   */
  def jFindExam(id: Int): DDExam = findExam(id).getOrElse(null)

  def jFindExams(projId: Int): java.util.List[DDExam] = {
    findExams(projId).asJava
  }

  def jFindExams(projId: Int, opts: DDFindOptions): java.util.List[DDExam] = {
    findExams(projId, opts).asJava
  }

  def jFindExams(projIds: java.util.Set[Integer], opts: DDFindOptions): java.util.List[DDExam] = {
    findExams(projIds.asScala, opts).asJava
  }

  def jFindExams(examIds: java.util.Set[Integer]): java.util.List[DDExam] = {
    findExams(examIds.asScala).asJava
  }

  def jFindLightweightExams(projId: Int): java.util.List[DDExam] = {
    findLightweightExams(projId).asJava
  }

  def jFindLightweightExams(projId: Int, opts: DDFindOptions): java.util.List[DDExam] = {
    findLightweightExams(projId, opts).asJava
  }

  def jFindIDNamePairs(projIds: java.util.Set[Integer], opts: DDFindOptions): java.util.Map[Integer, String] = {
    findIDNamePairs(projIds.asScala, opts).asJava
  }

  def jFindExamTuples(projIds: java.util.Set[Integer], opts: DDFindOptions): java.util.Map[Integer, DDExamTuple] = {
    findExamTuples(projIds.asScala, opts).asJava
  }

  def jRemoveExams(projIds: java.util.Set[Integer], examIds: java.util.List[Integer], removerId: Int, comment: String): java.util.List[Integer] = {
    removeExams(projIds.asScala, examIds.asScala, removerId, comment).asJava
  }

  def jMoveExams(srcProjIds: java.util.Set[Integer], tgtProjId: Int, examIds: java.util.Set[Integer]): Int = {
    moveExams(srcProjIds.asScala, tgtProjId, examIds.asScala)
  }
}
