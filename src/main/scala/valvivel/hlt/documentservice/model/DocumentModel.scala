/*
 * Plain data records for a document service: head documents, their revisions and change lists,
 * projects, exams, exam exports, attachments, query options and small wrappers. Most constructors
 * are private to the documentservice package, so code outside it can read these records but not
 * build them. Content fields are typed as AnyRef, so each holds any object with no type check
 * here.
 */
package valvivel.hlt.documentservice.model

import java.util.Date

abstract class AnnotatableDocContent {}

/**
 * Declares the fields that head documents and revisions share as abstract vals; each case class
 * parameter of the same name implements one of them.
 */
abstract class DocumentBase private[documentservice] {
  val _id: Int
  val versionNum: Int
  val updateTime: Date
  val updaterId: Int
  val docContent: AnyRef
  val name: String
  val active: Boolean
}

/**
 * Adds project, status, exam and move data to the shared fields; the copy-from fields and the
 * latest move are optional, while any other moves sit in a sequence.
 */
case class DDHeadDocument private[documentservice] (projId: Int, _id: Int, versionNum: Int, updateTime: Date, updaterId: Int, name: String, active: Boolean, docContent: AnyRef, wStatus: WrappedStatus, wExamInfo: WrappedExamInfo, projDocNum: Int, createTime: Date, creatorId: Int, copyFromProjId: Option[Int], copyFromDocId: Option[Int], copyFromDocVers: Option[Int], mostRecentMove: Option[DDMoveDetail], otherMoves: Seq[DDMoveDetail]) extends DocumentBase {}

/**
 * Differs from the head record by its versionComment and by having no project, status or move
 * data.
 */
case class DDDocumentRevision private[documentservice] (docId: Int, _id: Int, versionNum: Int, updateTime: Date, updaterId: Int, name: String, docContent: AnyRef, active: Boolean, versionComment: String) extends DocumentBase

/**
 * A plain class rather than a case class, so two descriptors with equal fields are not equal and
 * there is no copy method.
 */
class ChangeListDescriptor private[documentservice] (val docId: Int, val _id: Int, val versionNum: Int, val updateTime: Date, val updaterId: Int, val active: Boolean, val last: Boolean, val versionComment: String) {}

/**
 * Passes all inherited parameters straight to ChangeListDescriptor and adds only the changes
 * value.
 */
class ChangeList private[documentservice] (docId: Int, _id: Int, versionNum: Int, updateTime: Date, updaterId: Int, active: Boolean, last: Boolean, versionComment: String, val changes: ObjectChange) extends ChangeListDescriptor(docId, _id, versionNum, updateTime, updaterId, active, last, versionComment) {}

case class DDProject private[documentservice] (_id: Int, name: String, createTime: Date, creatorId: Int, updateTime: Date, updaterId: Int,
                                               content: AnyRef, copyFromProjId: Option[Int], active: Boolean)

/**
 * Every field has a default (-1 for offset and limit, no sort, query text {}), so DDFindOptions()
 * builds with no arguments.
 */
case class DDFindOptions(offset: Int = -1, limit: Int = -1, sort: Option[DDSortDetail] = None, query: String = "{}")

case class DDSortDetail(field: String, asc: Boolean)

case class DDExam private[documentservice] (projId: Int, _id: Int, projExamNum: Int, name: String, createTime: Date, creatorId: Int,
                                            updateTime: Date, updaterId: Int,
                                            content: AnyRef, copyFromProjId: Option[Int], copyFromExamId: Option[Int], active: Boolean)

case class DDExamTuple private[documentservice] (projId: Int, _id: Int, name: String)

case class DDExamExport private[documentservice] (examId: Int, _id: Int, createTime: Date, creatorId: Int, content: AnyRef, active: Boolean)

case class DDExamExportDocument private[documentservice] (exportId: Int, docId: Int, _id: Int, content: AnyRef, active: Boolean)

case class DDAttachment private[documentservice] (_id: Int, areaTypename: String, areaId: Int, name: String, active: Boolean,
                                                  createTime: Date, creatorId: Int, updateTime: Date, updaterId: Int, versionNum: Int,
                                                  content: AnyRef, prevVersions: Seq[DDAttachmentVersion], copyFromAreaId: Option[Int])

case class DDAttachmentVersion private[documentservice] (name: String, updateTime: Date, updaterId: Int, versionNum: Int, content: AnyRef)

/**
 * The default wraps null, not an Option, so status must be null-checked.
 */
case class WrappedStatus(status: AnyRef = null)

case class WrappedExamInfo(examInfo: AnyRef = null)

/**
 * Exam details of a document: one pair per exam, its first member the exam id. The pairs are
 * boxed so that lift-json writes and reads them as _1 and _2.
 */
case class DocumentExamItems(itemMap: List[(Integer, Integer)])

/**
 * Records one move of a document from project srcProjId to tgtProjId, with its date, user and
 * version.
 */
case class DDMoveDetail(mDate: Date, moveUserId: Int, mVersion: Int, srcProjId: Int, tgtProjId: Int)

case class TextDocument(text: String)
