package valvivel.hlt.documentservice.dm

import java.util.Date

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.asScalaSetConverter
import scala.collection.JavaConverters.mapAsJavaMapConverter
import scala.collection.JavaConverters.seqAsJavaListConverter
import scala.collection.mutable

import valvivel.hlt.documentservice.model.DDFindOptions
import valvivel.hlt.documentservice.model.DDProject

trait ProjectDM extends DataManager {

  /**
    * <p>Create and store a new project.</p>
    *
    * <p>Outline:</p>
    * <ul>
    * <li>create new project with createTime = updateTime = now;</li>
    * <li>call doStoreProject()
    * </ul>
    *
    * @param name                 project name
    * @param creatorId            user id of project creator
    * @param projectSpecification project content
    * @return newly created project
    */
  def createProject(creatorId: Int, name: String, projectSpecification: AnyRef): DDProject = {
    // One timestamp is used as both createTime and updateTime, so a new project starts with equal
    // times.
    val createTime = new Date()
    val pid = createId(IdField.Project)
    val proj = DDProject(pid, name, createTime, creatorId, createTime, creatorId, projectSpecification, None, active = true)
    // For a new project the creation time is passed as lastUpdateTime, and newProj = true tells
    // the store to insert rather than update.
    doStoreProject(proj, createTime, true)
  }

  /**
    * <p>Update a project.</p>
    *
    * @param lastUpdateTime previous update time
    * @param currUpdaterId  id of user requesting update
    * @param updProj        project corresponding to update -- id doesn't change
    * @return project updated by request (with new updateTime, hence new project version)
    */
  def updateProject(lastUpdateTime: Date, currUpdaterId: Int, updProj: DDProject): DDProject = {
    // active is forced to true and the creator fields come from updProj, so an update can
    // reactivate a project but cannot change its creation data.
    val currUpdateTime = new Date()

    // add updateTime field, set active field to true.
    val preparedProj = DDProject(updProj._id, updProj.name, updProj.createTime, updProj.creatorId,
      currUpdateTime, currUpdaterId, updProj.content, updProj.copyFromProjId, active = true)
    // The caller's previous update time goes to the store, not currUpdateTime, which only becomes
    // the stored updateTime.
    doStoreProject(preparedProj, lastUpdateTime, false)
  }

  /**
    * <p>Copy an existing project.</p>
    *
    * <p>Outline
    * <ul>
    * <li>create new project as copy of the original with createTime = now, keeping its name and content</li>
    * <li>call doCopyProject() to do main work in implementation</li>
    * </ul>
    *
    * @return copy project
    */
  def copyProject(origProjId: Int, creatorId: Int, origProject: DDProject): DDProject = {
    val createTime = new Date()
    val newPid = createId(IdField.Project)
    // copyFromProjId records origProjId, which is taken from the separate argument rather than
    // origProject._id; creatorId, at the current time, is both creator and updater of the copy.
    val newProj = DDProject(newPid, origProject.name, createTime, creatorId, createTime,
      creatorId, origProject.content, Some(origProjId), active = true)
    // The copy is built here with a new id; the implementation decides how the original's contents
    // are copied.
    doCopyProject(origProjId, creatorId, newProj)
  }

  protected def doCopyProject(origProjId: Int, creatorId: Int, newProj: DDProject): DDProject

  /**
    * <p>Move document entries from one or more masters to a specified master.
    * The specified target master's attributes are updated when the move is performed.</p>
    *
    * @param srcProjIds  ids of source projects whose content is to be moved
    * @param destProjUpd update to destination project (id of resulting project should remain same)
    * @param moveUserId  id of user requesting the move
    * @return whether or not the move was successful
    */
  def moveProjectContents(srcProjIds: mutable.Set[Integer], destProjUpd: DDProject, moveUserId: Int): Boolean

  /**
    * <p>Remove an existing project</p>
    *
    * @param projectId projects identifier
    * @param removerId id of user requesting removal
    * @param comment   reason for removal
    * @return ID of removed project, else -1
    */
  def removeProject(projectId: Int, removerId: Int, comment: String): Int = {
    val result = removeProjects(Seq[Integer](projectId), removerId, comment)
    // -1 is returned both when nothing was removed and when more than one id came back.
    if (1 == result.size) result(0) else -1
  }

  /**
    * <p>Remove existing projects.</p>
    *
    * @param projectIds projects' identifiers
    * @param removerId  id of user requesting removal
    * @param comment    reason for removal
    * @return ids of removed projects
    */
  def removeProjects(projectIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer]

  /**
    * <p>Remove existing projects.</p>
    *
    * @param query     query (similar to Mongo query) specifying which projects are to be removed
    * @param removerId id of user requesting removal
    * @param comment   reason for removal
    * @return ids of removed projects
    */
  def removeProjects(query: String, removerId: Int, comment: String): Seq[Integer]

  // Stores a new or updated project in the backing store.
  protected def doStoreProject(project: DDProject, lastUpdateTime: Date, newProj: Boolean): DDProject

  /**
    * @param id projects identifer
    * @return option project. None if the project is not found
    */
  def findProject(id: Int): Option[DDProject]

  /**
    * <p>Get full projects data for projects with given IDs.</p>
    *
    * <p>Data could be large - see findLightweightProjects</p>
    *
    * @param projectIds ids of projects to fetch
    * @return full projects for given projects
    */
  def findProjects(projectIds: Seq[Integer]): Seq[DDProject]

  /**
    * <p>Get full project data for all projects.</p>
    *
    * <p>Note: the amount of data returned could be large.</p>
    *
    * @return full project for all projects
    */
  def findProjects(): Seq[DDProject]

  def findProjects(spec: DDFindOptions): Seq[DDProject]

  /**
    * <p>Get lightweight project data for all projects.</p>
    *
    * @return lightweight project for all projects
    */
  def findLightweightProjects(): Seq[DDProject]

  def findLightweightProjects(spec: DDFindOptions): Seq[DDProject]

  // ================================

  /**
    * Get a count of the number of things we have
    *
    * @return
    */
  def getProjectCount(): Long

  /**
    * Get a count of the number of things we have that match the adhoc query.
    *
    * @param query query selecting the projects to count
    * @return
    */
  def getProjectCount(query: String): Long

  /**
   * Keys are boxed Integer ids so the map can be handed to Java through jFindIDNamePairs.
   */
  def findIDNamePairs(opts: DDFindOptions): scala.collection.Map[Integer, String]

  /**
   * Java callers get null rather than None when the project is not found.
   */
  def jFindProject(id: Int): DDProject = findProject(id).getOrElse(null)
  def jFindProjects(): java.util.List[DDProject] = findProjects().asJava
  def jFindProjects(projIds: java.util.List[Integer]): java.util.List[DDProject] = findProjects(projIds.asScala).asJava
  def jFindProjects(opts: DDFindOptions): java.util.List[DDProject] = findProjects(opts).asJava

  def jFindLightweightProjects(): java.util.List[DDProject] = findLightweightProjects().asJava
  def jFindLightweightProjects(opts: DDFindOptions): java.util.List[DDProject] = findLightweightProjects(opts).asJava
  /**
   * The returned list wraps the Scala result, so it shares its elements and mutability.
   */
  def jRemoveProjects(projIds: java.util.List[Integer], removerId: Int, comment: String): java.util.List[Integer] = removeProjects(projIds.asScala, removerId, comment).asJava
  def jRemoveProjects(query: String, removerId: Int, comment: String): java.util.List[Integer] = removeProjects(query, removerId, comment).asJava
  def jFindIDNamePairs(opts: DDFindOptions): java.util.Map[Integer, String] = findIDNamePairs(opts).asJava

  /**
   * asScala wraps the Java set rather than copying it, so the implementation works on the caller's
   * set.
   */
  def jMoveProjectContents(srcProjIds: java.util.Set[Integer], destProjUpd: DDProject, moveUserId: Int): Boolean = moveProjectContents(srcProjIds.asScala, destProjUpd, moveUserId)
}
