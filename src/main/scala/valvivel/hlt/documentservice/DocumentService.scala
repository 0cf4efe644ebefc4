package valvivel.hlt.documentservice

import java.util.Date
import java.util.function.Function

import valvivel.hlt.documentservice.dm._
import valvivel.hlt.documentservice.model._
import valvivel.hlt.json.JSONSerializer
import org.apache.logging.log4j.{LogManager, Logger}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Top of the object hierarchy used to represent document-service application state.
 * Supports the storage and retrieval of localized Documents, DocumentRevisions, Projects, and Exams.
 * Supports selective export of Exams and their associated Documents.
 * Provides a DB-agnostic API; therefore, DB-specific code exists in this class's subclasses.
 */
abstract class DocumentService(val serializer: JSONSerializer) {

  /**
   * Subclasses supply each data manager, so this class stays free of storage code.
   */
  def attachmentDM: AttachmentDM
  def examDM: ExamDM
  def examExportDM: ExamExportDM
  def examExportDocumentDM: ExamExportDocumentDM
  def projectDM: ProjectDM

  /**
   * Subclasses do their storage-specific setup here.
   */
  def initialize: Unit

  /**
   * Closes the service instance - override for DB-specific functionality
   */
  def close: Unit = {
  }

  
  /**
   * Adds the given DDHeadDocument to the system
   */
  def addDocument(initialDoc: DDHeadDocument, comment: String): DDHeadDocument = {
    // New documents get the Add op, no original update time (nothing to check for conflicting
    // edits), always a new revision, and no validation hook.
    storeDocument(initialDoc, DocumentStoreOp.Add, None, makeNewVers = true, comment, None)
  }
  
  /**
   * Updates the given DDHeadDocument if it hasn't already been changed.
   */
  def saveDocument(updatedDoc: DDHeadDocument, originalUpdateTime: Date, allowMerge: Boolean, makeNewVers: Boolean, comment: String,
                   validateFn: Option[Function[DDHeadDocument, Boolean]]): DDHeadDocument = {
    // allowMerge only picks the store op. The original update time is always passed as Some here,
    // so storeDocument can always compare it with the tip revision.
    val storeType: DocumentStoreOp.Value = if (allowMerge) DocumentStoreOp.SaveWithMerge else DocumentStoreOp.SaveNoMerge
    // The validation function is passed through unchanged. Per storeDocument's contract, it runs
    // after the fields are set and before the commit, and returning false cancels the update.
    storeDocument(updatedDoc, storeType, Some(originalUpdateTime), makeNewVers, comment, validateFn)
  }

  /**
   * Attempts to remove the given DDHeadDocument from the system.  The document will be removed only if not tied to any existing Exams.  
   * Returns -1 if there was some problem with the removal operation, 0 if the document was not removed because it was associated with one or more 
   * Exams, or 1 if the document was successfully removed.
   */
  def removeDocument(projId: Int, docId: Int, removerId: Int, comment: String): Int

  /**
   * Attempts to remove each of the given documentIds.
   */
  def removeDocuments(projId: Int, docIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer] = {
    // The ascription boxes the Int to java.lang.Integer. Without it the set would be inferred as
    // Set[Int], which does not match the Set[Integer] overload and would pick the wrong overload
    // or fail to compile.
    removeDocuments(mutable.Set(projId: Integer), docIds, removerId, comment)
  }
  
  /**
   * Attempts to remove each of the given documentIds.
   */
  def removeDocuments(projId: mutable.Set[Integer], docIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer]

  /**
   * Attempts to copy the given DDHeadDocument to the specified destination project.  Any Attachments associated with the head document will NOT be copied; 
   * the new document will have its 'attachments' field populated with the existing Attachment ids.
   */
  def copyDocument(origProjId: Int, destProjId: Int, origDocId: Int, copyUserId: Int): Option[DDHeadDocument]

  /**
   * Attempts to copy each of the given DDHeadDocuments to the specified destination project.
   */
  def copyDocuments(origProjIds: mutable.Set[Integer], destProjId: Int, origDocIds: Seq[Integer], copyUserId: Int): Seq[DDHeadDocument]

  /**
   * Attempts to move the given DDHeadDocument to the specified destination project.  Any Attachments associated with the head document will NOT be copied; 
   * the new document will have its 'attachments' field populated with the existing Attachment ids.
   */
  def moveDocument(origProjId: Int, destProjId: Int, origDocId: Int, moveUserId: Int): Option[DDHeadDocument]

  /**
   * Attempts to move the each of the given DDHeadDocuments to the specified destination project.
   * Any Documents associated with an Exam in the 'ignoreExamIds' set will be copied - not moved.
   */
  def moveDocuments(origProjIds: mutable.Set[Integer], destProjId: Int, origDocIds: Seq[Integer], ignoreExamIds: mutable.Set[Integer], moveUserId: Int): Seq[DDHeadDocument]

  /**
   * Intended to be an internal method - clients should use 'addDocument' or 'saveDocument' instead.
   * Adds or updates the given document, depending on the *storeOp* value.  If *originalUpdateTime* is not None and
   * *allowMerge* is false, then an update will only be performed if the tip document has the same update
   * time as the given time.  If *makeNewVers* is false, then update will not make a new DocumentRevision, but instead
   * will update the 'tip' revision.
   * If *validateFn* is not None, then the function 'apply' method will be called AFTER the updatedDoc fields have been
   * set, but before the the change is actually committed to the database.  If apply returns false, the update operation will
   * be canceled.
   */
  protected def storeDocument(updatedDoc: DDHeadDocument, storeOp: DocumentStoreOp.Value, originalUpdateTime: Option[Date],
                    makeNewVers: Boolean, comment: String, validateFn: Option[Function[DDHeadDocument, Boolean]]): DDHeadDocument
  
  /**
   * Returns a new unique id of the specified 'idType'
   */
  protected def createId(idType: IdField.Value): Int
  
  /**
   * Returns a new unique project number of the specified 'numType' for the given project.
   */
  protected def createProjNum(projId: Int, numType: ProjectNumber.Value): Int

  /**
   * Finds the HeadDocument with the given docId
   */
  def findHeadDocument(id: Int): Option[DDHeadDocument]

  /**
   * Finds the HeadDocument with the given docId
   */
  def findHeadDocument(projId: Int, id: Int): Option[DDHeadDocument] = {
    // Single-project lookups are a one-element project set, so subclasses only implement the
    // set-based search.
    findHeadDocument(mutable.Set(projId: Integer), id)
  }

  /**
   * Finds the HeadDocument with the given docId
   */
  def findHeadDocument(projIds: mutable.Set[Integer], id: Int): Option[DDHeadDocument]

  /**
   * Finds all HeadDocuments
   */
  def findHeadDocuments(projId: Int): Seq[DDHeadDocument] = { findHeadDocuments(projId, DDFindOptions()) }

  /**
   * Finds all HeadDocuments with the specified ids.
   */
  def findHeadDocuments(projId: Int, docIds: Seq[Integer]): Seq[DDHeadDocument]

  /**
   * Finds all HeadDocuments with the specified ids.
   */
  def findHeadDocuments(docIds: Seq[Integer]): Seq[DDHeadDocument]

  /**
   * Finds all HeadDocuments in the given project.
   */
  def findHeadDocuments(projIds: mutable.Set[Integer], opts: DDFindOptions): Seq[DDHeadDocument]
  
  /**
   * Finds all HeadDocuments in the given project.
   */
  def findHeadDocuments(projId: Int, opts: DDFindOptions): Seq[DDHeadDocument] = { findHeadDocuments(mutable.Set(projId: Integer), opts) }

  /**
    * Finds all light HeadDocuments in the given project.
    */
  def findLightweightHeadDocuments(projId: Int, projectionTypeHint: String): Seq[DDHeadDocument] = {
    // Uses default DDFindOptions, so only the project and projection hint narrow the result.
    findLightweightHeadDocuments(projId, projectionTypeHint, DDFindOptions())
  }

  /**
   * Finds all light HeadDocuments in the given projects.
   */
  def findLightweightHeadDocuments(projIds: mutable.Set[Integer], projectionTypeHint: String, opts: DDFindOptions): Seq[DDHeadDocument]

  /**
   * Finds all light HeadDocuments in the given project.
   */
  def findLightweightHeadDocuments(projId: Int, projectionTypeHint: String, opts: DDFindOptions): Seq[DDHeadDocument] = {
    findLightweightHeadDocuments(mutable.Set(projId: Integer), projectionTypeHint, opts)
  }

  /**
   * Finds all light HeadDocuments with the specified ids.
   */
  def findLightweightHeadDocuments(docIds: Seq[Integer], projectionTypeHint: String): Seq[DDHeadDocument]

  /**
   * Finds all light HeadDocuments in the given project with the specified ids.
   */
  def findLightweightHeadDocuments(projId: Int, docIds: Seq[Integer], projectionTypeHint: String): Seq[DDHeadDocument]

  /**
    * Finds all HeadDocument Ids in the given project.
    */
  def findHeadDocumentIds(projIds: mutable.Set[Integer], opts: DDFindOptions): Seq[Integer]

  /**
   * Finds the revision with the specified revision id.
   */
  def findDocumentRevisionChangesByRevId(projId: Int, docId: Int, revId: Int): Option[ChangeList] = {
    findDocumentRevisionChangesByRevId(mutable.Set(projId: Integer), docId, revId)
  }
  
  /**
   * Finds the revision with the specified revision id.
   */
  def findDocumentRevisionChangesByRevId(projIds: mutable.Set[Integer], docId: Int, revId: Int): Option[ChangeList]
  
  /**
   * Finds the revision with the specified revision number.
   */
  def findDocumentRevisionChanges(projId: Int, docId: Int, revNum: Int): Option[ChangeList] = {
    // This overload takes a Seq, not a mutable.Set like its neighbours, so the single id is
    // wrapped in a Seq.
    findDocumentRevisionChanges(Seq(projId: Integer), docId, revNum)
  }
  
  /**
   * Finds the revision with the specified revision number.
   */
  def findDocumentRevisionChanges(projIds: Seq[Integer], docId: Int, revNum: Int): Option[ChangeList]  
  
  /**
   * Returns a list of change-list descriptors associated with the changes made to the given documentId. 
   */
  def findDocumentRevisionChangeList(projId: Int, docId: Int): Seq[ChangeListDescriptor] = { 
    findDocumentRevisionChangeList(mutable.Set(projId: Integer), docId) 
  }
   
  /**
   * Returns a list of change-list descriptors associated with the changes made to the given documentId.  
   */
  def findDocumentRevisionChangeList(projIds: mutable.Set[Integer], docId: Int): Seq[ChangeListDescriptor]
  
  /**
   * Returns a list of change-list descriptors associated with the changes made to the given documentId.  
   */
  def findDocumentRevisionChangeList(projId: Int, docId: Int, opts: DDFindOptions): Seq[ChangeListDescriptor] = {
    findDocumentRevisionChangeList(mutable.Set(projId: Integer), docId, opts)
  }
  
  /**
   * Returns a list of change-list descriptors associated with the changes made to the given documentId.  
   */
  def findDocumentRevisionChangeList(projIds: mutable.Set[Integer], docId: Int, opts: DDFindOptions): Seq[ChangeListDescriptor]
  
  /**
   * Returns a new document revision representing the state of the document with the given revisionId.
   */
  def recreateDocumentRevisionFromId(projId: Int, docId: Int, revId: Int): Option[DDDocumentRevision] = { 
    recreateDocumentRevisionFromId(mutable.Set(projId: Integer), docId, revId)
  }
  
  /**
   * Returns a new document revision representing the state of the document with the given revisionId.
   */
  def recreateDocumentRevisionFromId(projIds: mutable.Set[Integer], docId: Int, revId: Int): Option[DDDocumentRevision]

  /**
   * Returns a new document revision representing the state of the document with the given versionNumber.
   */
  def recreateDocumentRevisionFromVersionNum(projId: Int, docId: Int, versNum: Int): Option[DDDocumentRevision] = { 
    recreateDocumentRevisionFromVersionNum(mutable.Set(projId: Integer), docId, versNum)
  }
  
  /**
   * Returns a new document revision representing the state of the document with the given versionNumber.
   */
  def recreateDocumentRevisionFromVersionNum(projIds: mutable.Set[Integer], docId: Int, versNum: Int): Option[DDDocumentRevision]

  /**
   * Returns the number of documents in the document table, or 0 if an error occurs.
   */
  def getDocumentCount(): Long

  /**
   * Returns the number of revisions associated with the given docId that match the given query.
   */
  def getDocumentRevisionCount(projId: Int, docId: Int, query: String): Long = {
    getDocumentRevisionCount(mutable.Set(projId: Integer), docId, query)
  }

  /**
   * Returns the number of revisions associated with the given docId that match the given query.
   */
  def getDocumentRevisionCount(projIds: mutable.Set[Integer], docId: Int, query: String): Long

  /**
   * Returns the number of documents in the document table that match the given query, or 0 if an error occurs.
   */
  def getDocumentCount(projId: Int, query: String): Long = { getDocumentCount(mutable.Set(projId: Integer), query) }

  /**
   * Returns the number of documents in the document table that match the given query.
   */
  def getDocumentCount(projIds: mutable.Set[Integer], query: String): Long
  
  /**
   * Returns the result of performing the specified aggregation on the 'docNum' field of the 
   * Document table.
   */
  def getProjectSum(projId: Int, sumField: String): Int

  /**
   * Clears out all collections in the database
   */
  def clearDB(): Unit 
  
  
//=======================================================================
// Java conversion methods

  def jGetDocumentCount(projIds: java.util.Set[Integer], query: String): Long = {
    // asScala wraps the Java set as a Scala mutable.Set without copying it. The abstract method
    // sees the caller's set, and changes to one show in the other.
    getDocumentCount(projIds.asScala, query)
  }

  /**
   * Java callers get null, not None, when no document matches, so they must check for null.
   */
  def jFindHeadDocument(id: Int): DDHeadDocument = { findHeadDocument(id).getOrElse(null) }

  def jFindHeadDocument(projId: Int, id: Int): DDHeadDocument = { findHeadDocument(projId, id).getOrElse(null) }
  
  def jFindHeadDocument(projIds: java.util.Set[Integer], id: Int): DDHeadDocument = { 
    findHeadDocument(projIds.asScala, id).getOrElse(null) 
  }
  
  /**
   * asJava wraps the Scala result as a java.util.List without copying it.
   */
  def jFindHeadDocuments(projId: Int): java.util.List[DDHeadDocument] = { findHeadDocuments(projId).asJava }

  def jFindHeadDocuments(docIds: java.util.List[Integer]): java.util.List[DDHeadDocument] = {
    findHeadDocuments(docIds.asScala).asJava
  }
  
  def jFindHeadDocuments(projId: Int, opts: DDFindOptions): java.util.List[DDHeadDocument] = {
    findHeadDocuments(projId, opts).asJava 
  }
  
  def jFindHeadDocuments(projIds: java.util.Set[Integer], opts: DDFindOptions): java.util.List[DDHeadDocument] = { 
    findHeadDocuments(projIds.asScala, opts).asJava
  }

  def jFindLightweightHeadDocuments(projId: Int, projectionTypeHint: String): java.util.List[DDHeadDocument] = {
    findLightweightHeadDocuments(projId, projectionTypeHint).asJava
  }

  /**
   * The return type is inferred from asJava as java.util.List[DDHeadDocument], the same as the
   * explicitly typed overloads.
   */
  def jFindLightweightHeadDocuments(projId: Int, projectionTypeHint: String, opts: DDFindOptions) = {
    findLightweightHeadDocuments(projId, projectionTypeHint, opts).asJava
  }

  def jFindLightweightHeadDocuments(projIds: java.util.Set[Integer], projectionTypeHint: String, opts: DDFindOptions): java.util.List[DDHeadDocument] = {
    findLightweightHeadDocuments(projIds.asScala, projectionTypeHint, opts).asJava
  }

  /**
   * docIds is wrapped, not copied, before the project-scoped lookup. The return type is inferred
   * as java.util.List.
   */
  def jFindLightweightHeadDocuments(projId: Int, docIds: java.util.List[Integer], projectionTypeHint: String) = {
    findLightweightHeadDocuments(projId, docIds.asScala, projectionTypeHint).asJava
  }

  /**
   * This looks up by ids alone, with no project restriction. The return type is inferred as
   * java.util.List.
   */
  def jFindLightweightHeadDocuments(docIds: java.util.List[Integer], projectionTypeHint: String) = {
    findLightweightHeadDocuments(docIds.asScala, projectionTypeHint).asJava
  }

  def jFindHeadDocumentIds(projIds: java.util.Set[Integer], opts: DDFindOptions): java.util.List[Integer] = {
    findHeadDocumentIds(projIds.asScala, opts).asJava
  }

  /**
   * A revision id that is not found yields null, not an exception.
   */
  def jRecreateDocumentRevisionFromId(projId: Int, docId: Int, revId: Int): DDDocumentRevision = {
    recreateDocumentRevisionFromId(projId, docId, revId).getOrElse(null)
  }
  
  def jRecreateDocumentRevisionFromId(projIds: java.util.Set[Integer], docId: Int, revId: Int): DDDocumentRevision = {
    recreateDocumentRevisionFromId(projIds.asScala, docId, revId).getOrElse(null)
  }
  
  /**
   * A version number that is not found yields null, the same as the id-based overload.
   */
  def jRecreateDocumentRevisionFromVersionNum(projId: Int, docId: Int, versNum: Int): DDDocumentRevision = {
    recreateDocumentRevisionFromVersionNum(projId, docId, versNum).getOrElse(null)
  }
  
  def jRecreateDocumentRevisionFromVersionNum(projIds: java.util.Set[Integer], docId: Int, versNum: Int): DDDocumentRevision = {
    recreateDocumentRevisionFromVersionNum(projIds.asScala, docId, versNum).getOrElse(null)
  }

  def jFindDocumentRevisionChangeList(projId: Int, docId: Int): java.util.List[ChangeListDescriptor] = {
    findDocumentRevisionChangeList(projId, docId).asJava
  }
  
  def jFindDocumentRevisionChangeList(projIds: java.util.Set[Integer], docId: Int): java.util.List[ChangeListDescriptor] = {
    findDocumentRevisionChangeList(projIds.asScala, docId).asJava
  }
  
  def jFindDocumentRevisionChangeList(projId: Int, docId: Int, opts: DDFindOptions): java.util.List[ChangeListDescriptor] = {
    findDocumentRevisionChangeList(projId, docId, opts).asJava
  }
  
  def jFindDocumentRevisionChangeList(projIds: java.util.Set[Integer], docId: Int, opts: DDFindOptions): java.util.List[ChangeListDescriptor] = {
    findDocumentRevisionChangeList(projIds.asScala, docId, opts).asJava
  }

  def jGetDocumentRevisionCount(projIds: java.util.Set[Integer], docId: Int, query: String): Long = {
    getDocumentRevisionCount(projIds.asScala, docId, query)
  }
  
  /**
   * The single-project Java form still goes through the Int overload, which boxes the project id
   * into a one-element set.
   */
  def jRemoveDocuments(projId: Int, docIds: java.util.List[Integer], removerId: Int, comment: String): java.util.List[Integer] = {
    removeDocuments(projId, docIds.asScala, removerId, comment).asJava
  }
  
  /**
   * Both the project set and the id list are wrapped, not copied, so the abstract method works on
   * the caller's collections.
   */
  def jRemoveDocuments(projIds: java.util.Set[Integer], docIds: java.util.List[Integer], removerId: Int, comment: String): java.util.List[Integer] = {
    removeDocuments(projIds.asScala, docIds.asScala, removerId, comment).asJava
  }
    
  def jCopyDocuments(origProjIds: java.util.Set[Integer], destProjId: Int, origDocIds: java.util.List[Integer], copyUserId: Int): java.util.List[DDHeadDocument] = {
    copyDocuments(origProjIds.asScala, destProjId, origDocIds.asScala, copyUserId).asJava
  }
  
  /**
   * ignoreExamIds is converted the same way as the project ids. Documents tied to those exams are
   * copied, not moved, per moveDocuments.
   */
  def jMoveDocuments(origProjIds: java.util.Set[Integer], destProjId: Int, origDocIds: java.util.List[Integer], ignoreExamIds: java.util.Set[Integer], moveUserId: Int): java.util.List[DDHeadDocument] = {
    moveDocuments(origProjIds.asScala, destProjId, origDocIds.asScala, ignoreExamIds.asScala, moveUserId).asJava
  }
  
  /**
   * Java callers get null when the move produces no document.
   */
  def jMoveDocument(origProjId: Int, destProjId: Int, origDocId: Int, moveUserId: Int): DDHeadDocument = {
    moveDocument(origProjId, destProjId, origDocId, moveUserId).getOrElse(null)
  }
  
  /**
   * Java callers get null when the copy produces no document.
   */
  def jCopyDocument(origProjId: Int, destProjId: Int, origDocId: Int, copyUserId: Int): DDHeadDocument = {
    copyDocument(origProjId, destProjId, origDocId, copyUserId).getOrElse(null)
  }
}

/**
 * Enumeration ids follow declaration order (Add 0, SaveNoMerge 1, SaveWithMerge 2), so reordering
 * these changes each value's id.
 */
object DocumentStoreOp extends Enumeration {
  val Add, SaveNoMerge, SaveWithMerge = Value
}

/**
 * Logger used by DocumentService subclasses
 */
object DSLog {
  /**
   * The logger is named after DocumentService itself, so every subclass logs under the same
   * category.
   */
  val log: Logger = LogManager.getLogger(classOf[DocumentService])
}
