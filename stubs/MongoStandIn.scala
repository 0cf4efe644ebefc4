// Stand-in for a MongoDB server, used by the tests and the example: no registry here serves a
// MongoDB server, so this starts mongo-java-server's in-memory backend on 127.0.0.1.
// It adds the `explain` command, which that backend lacks, answering it from the command received.
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel

class MongoStandIn(port: Int) {

  private val backend = new MemoryBackend {
    override def handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
      if (command == "explain") explain(databaseName, query.get("explain").asInstanceOf[Document])
      else super.handleCommand(channel, databaseName, command, query)
  }

  private val server = new MongoServer(backend)
  server.bind("127.0.0.1", port)

  /** The address clients connect to: mongodb://127.0.0.1:port */
  def uri: String = "mongodb://127.0.0.1:" + server.getLocalAddress.getPort

  def stop(): Unit = server.shutdownNow()

  // The in-memory backend answers every find with a scan of the whole collection.
  private def explain(databaseName: String, cmd: Document): Document = {
    val filter = Option(cmd.get("filter")).getOrElse(new Document())
    val plan = new Document("stage", "COLLSCAN").append("filter", filter).append("direction", "forward")
    val planner = new Document("plannerVersion", 1)
      .append("namespace", databaseName + "." + cmd.get(cmd.keySet.iterator.next))
      .append("parsedQuery", filter)
      .append("winningPlan", plan)
      .append("rejectedPlans", new java.util.ArrayList[Document]())
    new Document("queryPlanner", planner).append("ok", 1.0)
  }
}

object MongoStandIn {
  /** Starts the stand-in on the port given (default 27017) and keeps it running. */
  def main(args: Array[String]): Unit = {
    val standIn = new MongoStandIn(if (args.nonEmpty) args(0).toInt else 27017)
    println("MongoDB stand-in listening at " + standIn.uri)
    Thread.currentThread().join()
  }
}
