/*
 * Integration tests for TestJPASession's knowledge base building and JPA-persisted sessions. All
 * tests share one instance and a JNDI UserTransaction, both set up once for the class. The tests
 * that create sessions begin a transaction first. One rolls back so nothing is kept. The others
 * commit so that ids can be compared, or so the session can be reloaded in a second transaction.
 */
package jpaSession;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.drools.KnowledgeBase;
import org.drools.conf.EventProcessingOption;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.conf.ClockTypeOption;
import org.drools.runtime.process.ProcessInstance;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestJPASessionTest {

    // The constructor registers the Bitronix resource, so one JVM holds one instance.
    static TestJPASession test;
    static UserTransaction ut;
    /**
     * One realtime clock option reused by every session these tests create.
     */
    static ClockTypeOption realtime = ClockTypeOption.get("realtime");

    @BeforeClass
    public static void setUp() throws Exception {
        test = new TestJPASession();
        // Fetched once from JNDI so each test can wrap its session work in a transaction.
        ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
    }

    static KnowledgeBase rules() {
        return test.createKnowledgeBase(EventProcessingOption.STREAM, "jpaSession/cepRules.drl");
    }

    @Test
    public void roundTripOfMain() throws Exception {
        // Runs the class's own insert, persist and reload scenario as a test.
        test.testLoadSessionWithFactsInEntryPoint();
    }

    @Test
    public void createKnowledgeBaseAddsDrlAndBpmn2AndSkipsOtherSuffixes() throws Exception {
        StringWriter logged = new StringWriter();
        // Captures this logger's output so the rejection of the .txt resource can be checked.
        // SimpleLayout prints "LEVEL - message", which is the form the assertion matches.
        Logger.getLogger(TestJPASession.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
        KnowledgeBase kbase = test.createKnowledgeBase(EventProcessingOption.STREAM,
                "jpaSession/cepRules.drl", "jpaSession/minimal.bpmn2", "jpaSession/notes.txt");
        assertTrue(logged.toString().contains("ERROR - jpaSession/notes.txt can not load to knowledge base"));
        ut.begin();
        try {
            StatefulKnowledgeSession ksession = test.createKnowledgeSession(realtime, kbase);
            // One string event inserted into the eventStream entry point is expected to trigger
            // exactly one rule activation.
            ksession.getWorkingMemoryEntryPoint("eventStream").insert("#x");
            assertEquals(1, ksession.fireAllRules());
            // The bpmn2 resource must have been added, or there would be no "minimal" process to
            // start. It is expected to complete as soon as it starts.
            assertEquals(ProcessInstance.STATE_COMPLETED, ksession.startProcess("minimal").getState());
            ksession.dispose();
        } finally {
            // Rolling back keeps this session from being stored.
            ut.rollback();
        }
    }

    @Test
    public void createKnowledgeSessionGivesPersistedSessionsDistinctIds() throws Exception {
        KnowledgeBase kbase = rules();
        int[] ids = new int[2];
        // The env holds one entity manager, so each session gets its own transaction.
        for (int i = 0; i < 2; i++) {
            ut.begin();
            StatefulKnowledgeSession ksession = test.createKnowledgeSession(realtime, kbase);
            ids[i] = ksession.getId();
            ksession.dispose();
            ut.commit();
        }
        assertTrue(ids[0] > 0);
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    public void loadKnowledgeSessionRestoresFactsInEntryPoint() throws Exception {
        KnowledgeBase kbase = rules();
        ut.begin();
        StatefulKnowledgeSession ksession = test.createKnowledgeSession(realtime, kbase);
        int id = ksession.getId();
        ksession.getWorkingMemoryEntryPoint("eventStream").insert("#a");
        ksession.getWorkingMemoryEntryPoint("eventStream").insert("#b");
        ksession.dispose();
        // Committing stores the session and its entry-point facts so the next transaction can
        // reload them by id.
        ut.commit();

        ut.begin();
        // Loading by the saved id must return the same session, facts included.
        ksession = test.loadKnowledgeSession(id, realtime, kbase);
        assertEquals(id, ksession.getId());
        // Copied into a set so the comparison ignores the order in which the facts come back.
        Set<Object> facts = new HashSet<Object>(ksession.getWorkingMemoryEntryPoint("eventStream").getObjects());
        ksession.dispose();
        ut.commit();
        assertEquals(new HashSet<Object>(Arrays.asList("#a", "#b")), facts);
    }
}
