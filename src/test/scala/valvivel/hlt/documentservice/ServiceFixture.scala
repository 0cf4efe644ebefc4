package valvivel.hlt.documentservice

import com.mongodb.{MongoClient, MongoClientURI}
import org.junit.Before
import valvivel.hlt.documentservice.model._
import valvivel.hlt.documentservice.model.mmexercise.{BilingualQA, MMExercise, MMExerciseDescriptor, QA}
import valvivel.hlt.documentservice.mongo.MongoDocumentService
import valvivel.hlt.json.JSONSerializer

import scala.collection.mutable

/**
 * One MongoDocumentService for all tests, on the MongoDB stand-in started in-process on a free
 * port, with short retries so that refused locks and stale times fail fast.
 */
object ServiceFixture {
  lazy val service: MongoDocumentService = {
    val standIn = new stubs.MongoStandIn(0)
    val serializer = new JSONSerializer(List(classOf[MMExercise], classOf[MMExerciseDescriptor],
      classOf[TextDocument], classOf[DocumentExamItems]))
    new MongoDocumentService(new MongoClient(new MongoClientURI(standIn.uri)), "document_service_test", serializer) {
      override def retryCount: Int = 2
      override def retryPauseMS: Int = 5
    }
  }
}

abstract class ServiceFixture {
  val svc: MongoDocumentService = ServiceFixture.service

  @Before def clearDB(): Unit = svc.clearDB()

  def set(ids: Int*): mutable.Set[Integer] = mutable.Set[Integer](ids.map(int2Integer): _*)

  def byId[V](pairs: (Int, V)*): Map[Integer, V] = pairs.map { case (id, v) => (id: Integer) -> v }.toMap

  def exercise(name: String, questions: String*): MMExercise =
    MMExercise(name, "<p>body</p>", questions.map(q => BilingualQA(q, QA("fl " + q, "fa"), QA("en " + q, "ea"))).toList, onlyFA = false)

  def addDoc(projId: Int, content: AnyRef, name: String = "doc", examIds: Seq[Int] = Nil): DDHeadDocument = {
    val examInfo = if (examIds.isEmpty) WrappedExamInfo() else
      WrappedExamInfo(DocumentExamItems(examIds.map(x => (x: Integer, 1: Integer)).toList))
    svc.addDocument(DDHeadDocument(projId, 0, 0, null, 1, name, true, content, WrappedStatus(), examInfo,
      0, null, 1, None, None, None, None, Nil), "add")
  }

  /** Saves doc with new content, as a caller does: no update time, the base's time as the original. */
  def save(doc: DDHeadDocument, base: DDHeadDocument, content: AnyRef, merge: Boolean = false,
           newVers: Boolean = true): DDHeadDocument = {
    Thread.sleep(2) // update times differ by at least a millisecond
    svc.saveDocument(doc.copy(updateTime = null, docContent = content), base.updateTime, merge, newVers, "edit", None)
  }
}
