// Stand-in for MongoDB: mongo-java-server with its in-memory backend on localhost:27017
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerMain {

    public static void main(String[] args) throws InterruptedException {
        // Data lives only in memory, unlike MongoDB, and ends with this process.
        new MongoServer(new MemoryBackend()).bind("localhost", 27017);
        Thread.currentThread().join();
    }
}
