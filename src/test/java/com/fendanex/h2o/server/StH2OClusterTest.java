package com.fendanex.h2o.server;

import static org.junit.jupiter.api.Assertions.*;

import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.TestClusters;

import org.json.simple.JSONObject;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import water.DKV;
import water.H2O;
import water.Job;
import water.Key;
import water.fvec.Frame;

class StH2OClusterTest {
    static java.util.stream.Stream<StH2OCluster> both() {
        return TestClusters.both();
    }

    @ParameterizedTest
    @MethodSource("both")
    void rapidsMakesAFrameAndRmFrameRemovesIt(StH2OCluster cl) {
        String id = "t_" + (cl.is_local ? "local" : "remote");
        assertEquals(0, cl.rapids("(assign " + id + " (cbind 1 2 3))"));
        Frame fr = DKV.getGet(id);
        assertEquals(3, fr.numCols());
        assertEquals(0, cl.rmFrame(id));
        assertNull(DKV.get(id));
        assertNotEquals(0, cl.rapids("(nosuchop " + id + ")"));
        assertFalse(cl.getDatatimezone().isEmpty());
    }

    @ParameterizedTest
    @MethodSource("both")
    void jobsArePolledToTheirEnd(StH2OCluster cl) {
        assertEquals(0, poll(cl, start(false)));
        assertEquals(198, poll(cl, start(true)));
    }

    private static Job<Frame> start(boolean fail) {
        Job<Frame> job = new Job<>(Key.make(), Frame.class.getName(), "test");
        return job.start(new H2O.H2OCountedCompleter() {
            @Override
            public void compute2() {
                if(fail)
                    throw new IllegalStateException("broken on purpose");
                tryComplete();
            }
        }, 1);
    }

    @SuppressWarnings("unchecked")
    private static int poll(StH2OCluster cl, Job<Frame> job) {
        if(cl.is_local)
            return new StH2OJob(cl, job).poll();
        JSONObject key = new JSONObject();
        key.put("name", job._key.toString());
        JSONObject reply = new JSONObject();
        reply.put("key", key);
        return new StH2OJob(cl, reply).poll();
    }
}
