/*
 * Stand-in for tests and local runs: a MongoDB server on 127.0.0.1 built on mongo-java-server's
 * in-memory backend. On top of that package it answers the `hello` command (with localTime) and
 * serves change streams from ChangeStreamLog, which records the inserts, updates and deletes made
 * through this server. Start it by hand with `java stubs.mongo.MongoStandIn [port]` (0 = any free
 * port), or in process with start(port) and stop().
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

public final class MongoStandIn {
  private final MongoServer server;
  private final int port;

  private MongoStandIn(MongoServer server, int port) {
    this.server = server;
    this.port = port;
  }

  /** Binds 127.0.0.1 on the given port (0 = any free port); getPort() tells the port bound. */
  public static MongoStandIn start(int port) {
    Backend backend = new Backend();
    MongoServer server = new MongoServer(backend);
    // enableOplog asks the backend for its oplog, which is the change-stream log below.
    server.enableOplog();
    server.bind("127.0.0.1", port);
    return new MongoStandIn(server, server.getLocalAddress().getPort());
  }

  public int getPort() {
    return port;
  }

  public String getConnectionString() {
    return "mongodb://127.0.0.1:" + port + "/";
  }

  public void stop() {
    server.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    MongoStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("MongoDB stand-in listening on " + s.getConnectionString());
    Thread.currentThread().join();
  }

  /** The in-memory backend with `hello` and a change-stream log added. */
  static final class Backend extends MemoryBackend {
    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
      if (command.equalsIgnoreCase("hello")) {
        // hello is isMaster under its newer name: same fields, with isWritablePrimary for ismaster.
        Document reply = super.handleCommand(channel, db, "isMaster", query);
        reply.put("isWritablePrimary", reply.remove("ismaster"));
        return reply;
      }
      return super.handleCommand(channel, db, command, query);
    }

    @Override
    protected Oplog createOplog() {
      return new ChangeStreamLog(this, getCursorRegistry());
    }
  }
}
