/*
 * Helpers that every test in this package shares: they start the ApiServer, build a SearchConfig
 * for it, and wait for asynchronous answers. A test calls config(), which also starts the server,
 * and hands the config to a service. It then passes an Answer as the listener and calls its
 * await(). await() keeps idling the main looper on real time until a callback has filled in the
 * Answer.
 */
package com.galvanor.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvanor.service.data.Result;
import com.galvanor.stub.ApiServer;

import java.util.ArrayList;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the stand-in API server, a client of it, and a listener that keeps what a call
 * answered.
 */
public class Api
{
    public static final String CLIENT_ID = "localicious_android";
    public static final String SECRET = "l0cal1c10us-s3cret";

    public static ApiServer server()
    {
        // Tests call this again to reach the server's recorded lists (tokens, events, reports).
        // They rely on getting back the same running server whose lists the services write to.
        return ApiServer.start();
    }

    public static SearchConfig config()
    {
        // The server is started before the config is built, so every service made from the config
        // has something to talk to. The returned server is not needed here.
        server();
        return new SearchConfig(RuntimeEnvironment.getApplication(), CLIENT_ID, SECRET, "1.0");
    }

    /** Runs the main looper until the condition holds, for at most fifteen seconds. */
    public static void await(Callable<Boolean> condition) throws Exception
    {
        // the real time: Robolectric's clock stands still for the test's own calls
        long end = Instant.now().toEpochMilli() + 15000;
        // The condition is checked before each pause. The short sleep gives background work real
        // time to run, and idling the main looper runs the tasks posted to it, which is where
        // listener callbacks get delivered.
        while (!condition.call() && Instant.now().toEpochMilli() < end)
        {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so it still passes if it became true on the last
        // pass; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    public static class Answer<E> implements SearchListener<E>
    {
        public ArrayList<E> results;
        public ArrayList<Result> refinements;
        public Integer error;
        public Exception exception;

        public boolean done()
        {
            // A failure counts as done through error, which searchFailed always sets together with
            // the exception. exception alone is never checked.
            return results != null || refinements != null || error != null;
        }

        public Answer<E> await() throws Exception
        {
            Api.await(new Callable<Boolean>() {
                @Override
                public Boolean call()
                {
                    return done();
                }
            });
            return this;
        }

        @Override
        public void searchSucceeded(ArrayList<E> results)
        {
            this.results = results;
        }

        @Override
        public void searchFailed(int errorCode, Exception exception)
        {
            this.error = errorCode;
            this.exception = exception;
        }

        @Override
        public void searchRequiresRefinement(ArrayList<Result> refinements, int refinementDirective)
        {
            // Only the refinement list is kept; refinementDirective is dropped.
            this.refinements = refinements;
        }
    }
}
