/*
 * Runs the document service end to end against the MongoDB server named by the first argument,
 * with each step feeding the next: the stored document that addDocument returns supplies the _id,
 * versionNum and updateTime that the save, history, recreate and find calls use. The try/finally
 * clears the example database and closes the client even when a step throws, so a rerun starts
 * from empty collections.
 */
package examples

import com.mongodb.{MongoClient, MongoClientURI}
import valvivel.hlt.documentservice.model._
import valvivel.hlt.documentservice.model.mmexercise._
import valvivel.hlt.documentservice.mongo.MongoDocumentService
import valvivel.hlt.json.JSONSerializer

/**
 * Creates a project with one multimedia exercise, edits it, lists its history, recreates the
 * first version and renders the current one. Argument: the MongoDB URI (default
 * mongodb://127.0.0.1:27017).
 */
object DocumentServiceExample {
  def main(args: Array[String]): Unit = {
    val uri = if (args.nonEmpty) args(0) else "mongodb://127.0.0.1:27017"
    val client = new MongoClient(new MongoClientURI(uri))
    // The listed classes are the ones stored in AnyRef fields here. The serializer tags their JSON
    // with the short class name, which is what lets findHeadDocument hand back an MMExercise that
    // the cast below accepts.
    val serializer = new JSONSerializer(List(classOf[MMExercise], classOf[TextDocument], classOf[DocumentExamItems]))
    val service = new MongoDocumentService(client, "document_service_example", serializer)
    try {
      val project = service.projectDM.createProject(1, "Example project", TextDocument("A project"))
      println("Project: " + project)

      val exercise = MMExercise("Weather", "<p>It is <b>sunny</b> today.</p>",
        List(BilingualQA("q1", QA("¿Qué tiempo hace?", "Hace sol."), QA("What is the weather like?", "It is sunny."))), onlyFA = false)
      val added = service.addDocument(DDHeadDocument(project._id, 0, 0, null, 1, "Weather exercise", true, exercise,
        WrappedStatus(), WrappedExamInfo(), 0, null, 1, None, None, None, None, Nil), "created")
      println("Version " + added.versionNum + ": " + added.docContent)

      val edited = exercise.copy(qa = exercise.qa :+
        BilingualQA("q2", QA("¿Llueve?", "No."), QA("Is it raining?", "No.")))
      // The copy clears updateTime and passes the added document's time as the original, the same
      // way the test fixture's save does; makeNewVers raises the version to 2.
      val saved = service.saveDocument(added.copy(updateTime = null, docContent = edited), added.updateTime,
        allowMerge = true, makeNewVers = true, "added a question", None)
      println("Version " + saved.versionNum + ": " + saved.docContent)

      for (rev <- service.findDocumentRevisionChangeList(project._id, added._id))
        println("History: version " + rev.versionNum + " at " + rev.updateTime + " by " + rev.updaterId + ": " + rev.versionComment)

      val first = service.recreateDocumentRevisionFromVersionNum(project._id, added._id, 1)
      println("Recreated version 1: " + first.map(_.docContent).orNull)

      val current = service.findHeadDocument(project._id, added._id).get.docContent.asInstanceOf[MMExercise]
      println("Viewer: " + new MMExerciseViewBuilder()(current))
      println("Editor: " + new MMExAnnotator().buildEditor(current))
    } finally {
      service.clearDB()
      client.close()
    }
  }
}
