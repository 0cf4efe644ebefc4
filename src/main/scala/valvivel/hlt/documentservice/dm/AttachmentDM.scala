/*
 * Defines attachment storage operations shared by data managers. The trait builds new and updated
 * DDAttachment records itself and hands them to the abstract doAddAttachment and doStoreAttachment
 * for persistence, while lookup, counting and removal are left abstract. Updates use optimistic
 * concurrency: the caller supplies the update time it last saw, and a new version is built only
 * when that time still matches the stored record, with the previous state kept as a history entry.
 * The j-prefixed methods wrap the Scala signatures for Java callers by converting collections and
 * mapping None to null.
 */
package valvivel.hlt.documentservice.dm

import java.util.Date

import scala.collection.JavaConverters._
import scala.collection.{Map => CMap}
import valvivel.hlt.documentservice.model.DDAttachment
import valvivel.hlt.documentservice.model.DDAttachmentVersion
import valvivel.hlt.documentservice.model.DDFindOptions

trait AttachmentDM extends DataManager {
  def createAttachment(
    areaTypename:     String,
    areaId:           Int,
    name:             String,
    creatorId:        Int,
    attachmentDetail: AnyRef
  ): DDAttachment = {
    // One timestamp fills both create and update time, so a new attachment's updateTime equals its
    // createTime until its first update.
    val createTime = new Date()
    val attachId = createId(IdField.Attachment)
    // New attachments start active, at version 1, with an empty history (Nil) and None in the last
    // slot.
    val attachment = new DDAttachment(
      attachId, areaTypename, areaId, name, true, createTime,
      creatorId, createTime, creatorId, 1, attachmentDetail, Nil, None
    )
    doAddAttachment(attachment)
  }

  /** Stores a new version only if the saved attachment's update time matches lastUpdateTime; otherwise returns null.
    */
  def updateAttachment(
    attId:          Int,
    lastUpdateTime: Date,
    currUpdaterId:  Int,
    updName:        String,
    updContent:     AnyRef
  ): DDAttachment = {
    val currUpdateTime = new Date()
    val lastSavedO = findAttachment(attId)
    // An absent record and a differing update time (another writer saved in between) both fall to
    // the null branch below.
    if (lastSavedO.exists(ls => ls.updateTime.equals(lastUpdateTime))) {
      val ls = lastSavedO.get
      // Snapshots the currently saved state; for example, a stored version 3 becomes a history
      // entry with versionNum 3, and the new record gets version 4.
      val version = new DDAttachmentVersion(ls.name, ls.updateTime, ls.updaterId, ls.versionNum, ls.content)
      // Prepending keeps the history newest-first.
      val newHistory = (version +: ls.prevVersions)
      val attachment = new DDAttachment(
        ls._id, ls.areaTypename, ls.areaId, updName, ls.active, ls.createTime, ls.creatorId,
        currUpdateTime, currUpdaterId, ls.versionNum + 1, updContent, newHistory, None
      )
      // The caller's lastUpdateTime is passed rather than currUpdateTime, giving the store the
      // same time that was just checked.
      doStoreAttachment(attachment, lastUpdateTime)
    } else {
      null
    }
  }

  def removeAttachment(
    areaTypename: String,
    areaId:       Int,
    attachId:     Int,
    removerId:    Int,
    comment:      String
  ): Int

  def removeAttachments(
    areaTypename: String,
    areaId:       Int,
    attachIds:    Seq[Integer],
    removerId:    Int,
    comment:      String
  ): Seq[Integer]

  protected def doAddAttachment(attachment: DDAttachment): DDAttachment

  protected def doStoreAttachment(attachment: DDAttachment, lastUpdateTime: Date): DDAttachment

  /** Returns None if the id is not found.
    */
  def findAttachment(id: Int): Option[DDAttachment]

  def findAttachments(
    areaTypename: String,
    areaId:       Int
  ): Seq[DDAttachment]

  /** Can provide query and paging.
    */
  def findAttachments(
    areaTypename: String,
    areaId:       Int,
    spec:         DDFindOptions
  ): Seq[DDAttachment]

  /** Can provide query and paging.
    */
  def findAttachments(
    areaTypename: String,
    areaIds:      Seq[Integer],
    spec:         DDFindOptions
  ): Seq[DDAttachment]

  /** Get (id, name) pairs
    */
  def findIDNamePairs(
    areaTypename: String,
    areaIds:      Seq[Integer],
    opts:         DDFindOptions
  ): CMap[Integer, String]

  /** Get the number of Attachments.
    */
  def getCount(): Int

  /** Get the number of Attachments.
    */
  def getCount(areaTypename: String, areaId: Int): Int

  /** Get the number of Attachments that match the query.
    */
  def getCount(areaTypename: String, areaId: Int, query: String): Int

  /** Get the number of Attachments that match the query.
    */
  def getCount(areaTypename: String, areaIds: Seq[Integer], query: String): Int

  // ------------------------------------------------------------
  // Java-friendly signatures
  // ------------------------------------------------------------

  def jGetCount(areaTypename: String, areaIds: java.util.List[Integer], query: String): Int = {
    // asScala wraps the Java list as a Scala Seq so the overload taking several area ids can be
    // used.
    getCount(areaTypename, areaIds.asScala, query)
  }

  /**
   * Maps a missing id to null for Java callers.
   */
  def jFindAttachment(id: Int): DDAttachment = findAttachment(id).getOrElse(null)

  def jFindAttachments(areaTypename: String, areaId: Int): java.util.List[DDAttachment] = {
    findAttachments(areaTypename, areaId).asJava
  }

  def jFindAttachments(areaTypename: String, areaId: Int, opts: DDFindOptions): java.util.List[DDAttachment] = {
    findAttachments(areaTypename, areaId, opts).asJava
  }

  def jFindAttachments(areaTypename: String, areaIds: java.util.List[Integer], opts: DDFindOptions): java.util.List[DDAttachment] = {
    findAttachments(areaTypename, areaIds.asScala, opts).asJava
  }

  def jFindIDNamePairs(areaTypename: String, areaIds: java.util.List[Integer], opts: DDFindOptions): java.util.Map[Integer, String] = {
    findIDNamePairs(areaTypename, areaIds.asScala, opts).asJava
  }

  def jRemoveAttachments(
    areaTypename: String,
    areaId:       Int,
    attachIds:    java.util.List[Integer],
    removerId:    Int,
    comment:      String
  ): java.util.List[Integer] = {
    removeAttachments(areaTypename, areaId, attachIds.asScala, removerId, comment).asJava
  }
}
