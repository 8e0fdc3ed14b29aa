/*
 * Starts a local cluster, reconnects to its URL as a remote handle, and checks that connecting
 * where nothing listens gives null.
 */
package com.fendanex.h2o.server;

import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.TestClusters;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** The start and the connect */
class StH2OClusterTest {
    @Test
    void startServesRestThatConnectReaches() {
        StH2OCluster local = TestClusters.local();
        assertTrue(local.is_local);
        // With the trailing slash added, the URL equality below holds only if connect strips it.
        StH2OCluster remote = StH2OCluster.connect(local.url + "/");
        assertNotNull(remote);
        assertFalse(remote.is_local);
        assertEquals(local.url, remote.url);
        assertNotNull(remote.stconn.session_id);
    }

    @Test
    void connectFailsWhereNoClusterListens() throws Exception {
        int port;
        // Closing the socket at the end of the try frees the port again, so no server listens
        // there.
        try(ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertNull(StH2OCluster.connect("http://127.0.0.1:" + port));
    }
}
