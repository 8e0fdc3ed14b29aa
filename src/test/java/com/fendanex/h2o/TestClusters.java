/*
 * Holds the two clusters shared by all test classes; each is made on first use and kept for the
 * rest of the JVM. The first call to local starts H2O, and remote then connects over REST to that
 * same H2O, so both handles see the same frames. The methods are synchronized so concurrent first
 * calls cannot start or connect twice.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.server.StH2OCluster;

import java.net.ServerSocket;
import java.util.stream.Stream;

/**
 * The clusters of the tests: H2O started once in the test JVM through the project's own start,
 * and a remote cluster connected to that same H2O's REST port.
 */
public class TestClusters {
    private static StH2OCluster local = null;
    private static StH2OCluster remote = null;

    /** @return the local cluster, started on first use */
    public static synchronized StH2OCluster local() {
        if(local==null) {
            int port = 0;
            // Binding port 0 lets the OS pick a free port; the socket is closed again before H2O
            // is started on that port.
            try(ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
            local = StH2OCluster.start("127.0.0.1", port);
        }
        return local;
    }

    /** @return the remote cluster, connected to the local one's REST port */
    public static synchronized StH2OCluster remote() {
        if(remote==null)
            remote = StH2OCluster.connect(local().url);
        return remote;
    }

    /** @return both clusters, for parameterized tests */
    public static Stream<StH2OCluster> both() {
        return Stream.of(local(), remote());
    }
}
